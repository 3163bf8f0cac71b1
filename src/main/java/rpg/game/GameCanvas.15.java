package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    static final Font smallFont;
    static int gameOverType;
    static int controlMode;
    static final byte SCENE_RESULT = 9;
    static int frameCount;
    static int cameraX;
    static int nextMapEntry;
    static final int ACTION_FLEE = 7;
    static int nextMapId;
    static int sceneTimer;
    static Hero player;
    static Creature[][] actors;
    static Trap[] mapObjects;
    static int scrollY;
    static int scene;
    static int sceneStep;
    static boolean menuEnabled;
    static byte phase;
    static boolean redraw;
    static int worldX;
    static int countdownTicks;
    static int offsetY;
    static boolean questUpdated;
    static int selection;
    static boolean atExitObject;
    static int countdownSeconds;
    static boolean countdownActive;
    static boolean questDialogShown;
    static int currentQuest;
    static int portraitIndex;
    static int speakerIndex;
    static int[] flags;
    static boolean phaseChanged;
    static int menuType;
    static int[] slotValues;
    static int[] visitedNpcs;
    static int talkingNpc;
    static int questCount;
    static boolean questFlag;
    static byte[] questStates;
    public static final short[][] QUESTS;
    public static final byte[][] QUEST_START_CONDITIONS;
    public static final byte[][] QUEST_END_CONDITIONS;
    public static final short[][] QUEST_REWARDS;
    static String[][] textTables;
    public static String[] dialogs;
    public static int dialogId;
    static final int DEFAULT_MODE = 1;
    static String remainingText;
    static String pageText;
    static int linesPerPage;
    static int currentPage;
    static int currentLine;
    static int visibleChars;
    static boolean pageDone;
    static int lineCount;
    static String[] textLines;
    static boolean dialogActive;
    static int pendingDialog;

    // Rectangles as {x, y, width, height}
    static boolean rectsOverlap(int[] first, int[] second) {
        if (first != null && second != null) {
            int x = 0;
            int y = 1;
            int width = 2;
            int height = 3;
            return first[x] < second[x] + second[width] && first[x] + first[width] > second[x] && first[y] < second[y] + second[height]
                    && first[y] + first[height] > second[y];
        }
        return false;
    }

    static void updateObjectContacts() {
        int untouched = 0;
        if (mapObjects == null) {
            return;
        }
        for (int index = 0; index < mapObjects.length; index++) {
            if (mapObjects[index] != null) {
                // Non-blocking closed objects use the plain overlap test, except kinds 14 and 15.
                // Kinds 8 and 9 are tested against their inner box instead of their full box.
                if (!mapObjects[index].blocking && !mapObjects[index].open && mapObjects[index].kind != 14 && mapObjects[index].kind != 15) {
                    if (mapObjects[index].kind != 8 && mapObjects[index].kind != 9) {
                        mapObjects[index].touched = touchesPlayer(mapObjects[index].x, mapObjects[index].y, mapObjects[index].width, mapObjects[index].height, false);
                    } else {
                        mapObjects[index].touched = touchesPlayer(mapObjects[index].innerX, mapObjects[index].innerY, mapObjects[index].innerWidth, mapObjects[index].innerHeight, false);
                    }
                } else {
                    mapObjects[index].touched = touchesPlayer(mapObjects[index].x, mapObjects[index].y, mapObjects[index].width, mapObjects[index].height, true);
                }
                // untouched counts every non-null object that is not a touched exit, kind 16. The
                // flag is cleared only when that count equals the array length, so any null slot
                // keeps a previously set flag in place.
                if (mapObjects[index].touched && mapObjects[index].kind == 16) {
                    atExitObject = true;
                } else {
                    untouched++;
                    if (untouched == mapObjects.length) {
                        atExitObject = false;
                    }
                }
            }
        }
    }

    // With useReach the player's box is shifted by its reach offsets
    static boolean touchesPlayer(int objX, int objY, int objWidth, int objHeight, boolean useReach) {
        // Object and player x values are horizontal centres, and y values are bottom edges. The
        // box's left edge is x minus half the width, and its top is y minus the height.
        int playerLeft = player.x - (player.width >> 1);
        int playerTop = player.y - player.height;
        int playerWidth = player.width;
        int playerHeight = player.height;
        int objLeft = objX - (objWidth >> 1);
        if (playerLeft + (useReach ? player.reachX : 0) <= objLeft + objWidth && playerLeft + playerWidth + (useReach ? player.reachX : 0) >= objLeft
                && playerTop + (useReach ? player.reachY : 0) <= objY && playerTop + playerHeight + (useReach ? player.reachY : 0) >= objY - objHeight) {
            return true;
        }
        return false;
    }

    static void addEffectAt(int x, int y, int type) {
        addEffect(x - 10, y - 45, type, true);
    }

    static void updateCountdown() {
        // Ticks count up to 16 before one second is taken off. The check uses a post-increment, so
        // one second lasts 17 calls.
        if (countdownActive && countdownTicks++ >= 16) {
            countdownTicks = 0;
            countdownSeconds--;
        }
        // Runs even when the countdown is inactive, so countdownSeconds must stay above zero
        // whenever no countdown is running.
        if (countdownSeconds <= 0) {
            changeState(5);
            gameOverType = 4;
        }
    }

    static void drawCountdown(Graphics graphics) {
        if (countdownActive) {
            int offset = 0;
            StringBuffer buffer = new StringBuffer();
            // Formats as minutes:seconds with the seconds padded to two digits. For example, 75
            // becomes "1:15" and 65 becomes "1:05".
            buffer.append(countdownSeconds / 60);
            buffer.append(":");
            int seconds = countdownSeconds % 60;
            if (seconds < 10) {
                buffer.append("0");
            }
            buffer.append(seconds);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(240 - 50, 20, 40, 20);
            graphics.setColor(16773120);
            graphics.drawRect(240 - 50, 20, 40, 20);
            // Blink red during the last minute
            if (countdownSeconds < 60 && (countdownTicks & 1) == 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(buffer.toString(), 240 - 45, 22, 20);
        }
    }

    static void drawSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawLabel(graphics, "\u786e\u5b9a", 9, 320 - 30, 12640373, 20);
        drawLabel(graphics, "\u8fd4\u56de", 240 - 40, 320 - 30, 12640373, 20);
    }

    public static void checkQuests(int item) {
        checkQuestCompletion(item);
        if (!questDialogShown) {
            checkQuestStart(item);
        }
        questDialogShown = false;
    }

    public static void checkQuestCompletion(int item) {
        for (int quest = 0; quest < QUESTS.length; quest++) {
            // Only quests in state 1 (running) are checked. State 0 means not started and 2 means
            // finished. Quest columns 4 and 8 decide whether completion comes from an item or from
            // an event.
            if (questStates[quest] == 1) {
                if (item != -1) {
                    if (QUESTS[quest][4] == item) {
                        if (QUESTS[quest][2] != -1) {
                            if (isQuestFulfilled(quest, item)) {
                                questStates[quest] = 2;
                                if (quest != 8) {
                                    questUpdated = true;
                                }
                                resetQuestProgress();
                                if (QUESTS[quest][7] != -1 && isFacingNpc(true)) {
                                    showDialog(QUESTS[quest][7]);
                                    changeState(6);
                                    questDialogShown = true;
                                }
                                if (QUESTS[quest][9] != -1) {
                                    giveQuestReward(quest);
                                }
                            } else if (QUESTS[quest][6] != -1) {
                                if (QUESTS[quest][3] == item && isFacingNpc(true)) {
                                    showDialog(QUESTS[quest][6]);
                                    changeState(6);
                                } else {
                                    if (isFacingNpc(true)) {
                                        if (quest == 5) {
                                            showDialog(16);
                                        } else {
                                            showDialog(actors[0][talkingNpc].defaultDialog);
                                        }
                                    }
                                    changeState(6);
                                }
                            }
                        } else {
                            questStates[quest] = 2;
                            questUpdated = true;
                            if (QUESTS[quest][7] != -1 && isFacingNpc(true)) {
                                showDialog(QUESTS[quest][7]);
                                changeState(6);
                                questDialogShown = true;
                            }
                            if (QUESTS[quest][9] != -1) {
                                giveQuestReward(quest);
                            }
                        }
                    } else if (QUESTS[quest][3] == item && isFacingNpc(true)) {
                        showDialog(QUESTS[quest][6]);
                        changeState(6);
                    } else if (isFacingNpc(true)) {
                        showDialog(actors[0][talkingNpc].defaultDialog);
                        changeState(6);
                    }
                } else if (questStates[quest] == 1 && QUESTS[quest][4] <= 0 && Math.abs(QUESTS[quest][4]) == QUESTS[quest][8] && isQuestFulfilled(quest, item)) {
                    questStates[quest] = 2;
                    questUpdated = true;
                    resetQuestProgress();
                    if (QUESTS[quest][8] != -1) {
                        triggerEvent(QUESTS[quest][8]);
                    }
                }
            }
        }
    }

    public static void checkQuestStart(int item) {
        for (int quest = 0; quest < QUESTS.length; quest++) {
            if (questStates[quest] == 0) {
                // Only one quest runs at a time
                if (quest != 0 && questStates[quest - 1] == 1) {
                    return;
                }
                if (item != -1) {
                    if (QUESTS[quest][3] == item) {
                        if (QUESTS[quest][1] != -1) {
                            if (canStartQuest(quest)) {
                                questStates[quest] = 1;
                                currentQuest = quest;
                                if (quest != 8) {
                                    questUpdated = true;
                                }
                                if (QUESTS[quest][5] != -1 && isFacingNpc(true)) {
                                    showDialog(QUESTS[quest][5]);
                                    changeState(6);
                                }
                            } else if (isFacingNpc(true)) {
                                showDialog(actors[0][talkingNpc].defaultDialog);
                                changeState(6);
                            }
                        } else {
                            questStates[quest] = 1;
                            questUpdated = true;
                            if (QUESTS[quest][5] != -1 && isFacingNpc(true)) {
                                showDialog(QUESTS[quest][5]);
                                changeState(6);
                            }
                        }
                    } else if (isFacingNpc(true)) {
                        showDialog(actors[0][talkingNpc].defaultDialog);
                        changeState(6);
                    }
                } else if (questStates[quest - 1] == 2 && QUESTS[quest][3] <= 0 && Math.abs(QUESTS[quest][3]) == QUESTS[quest][8] && QUESTS[quest][1] != -1 && canStartQuest(quest)) {
                    questStates[quest] = 1;
                    currentQuest = quest;
                    questUpdated = true;
                    if (QUESTS[quest][8] != -1) {
                        triggerEvent(QUESTS[quest][8]);
                    }
                }
            }
        }
    }

    private static void resetQuestProgress() {
        questCount = 0;
        questFlag = false;
        Events.triggered = false;
    }

    public static void giveQuestReward(int quest) {
        GameData.rewardItem = QUESTS[quest][9];
        GameData.rewardAmount = QUEST_REWARDS[quest][1];
        switch (QUEST_REWARDS[quest][0]) {
            case 1:
                GameData.money += QUEST_REWARDS[quest][1];
                break;
            case 2:
                // Kind 2 adds the item once per unit of the reward amount. Kind 1 adds money, and
                // kind 3 adds a single item, or a fixed set of three when the item id is 0.
                for (int count = 0; count < GameData.rewardAmount; count++) {
                    Hero.addItem(GameData.rewardItem, GameData.itemTable[GameData.rewardItem][1], GameData.itemTable[GameData.rewardItem][2], GameData.itemTable[GameData.rewardItem][GameData.itemTable[GameData.rewardItem].length - 1], true, -1);
                }
                break;
            case 3:
                {
                    if (QUESTS[quest][9] == 0) {
                        Hero.addItem(26, GameData.itemTable[26][1], GameData.itemTable[26][2], GameData.itemTable[GameData.rewardItem][GameData.itemTable[GameData.rewardItem].length - 1], false, -1);
                        Hero.addItem(99, GameData.itemTable[99][1], GameData.itemTable[99][2], GameData.itemTable[GameData.rewardItem][GameData.itemTable[GameData.rewardItem].length - 1], false, -1);
                        Hero.addItem(104, GameData.itemTable[104][1], GameData.itemTable[104][2], GameData.itemTable[GameData.rewardItem][GameData.itemTable[GameData.rewardItem].length - 1], false, -1);
                        break;
                    }
                    Hero.addItem(GameData.rewardItem, GameData.itemTable[GameData.rewardItem][1], GameData.itemTable[GameData.rewardItem][2], GameData.itemTable[GameData.rewardItem][GameData.itemTable[GameData.rewardItem].length - 1], true, -1);
                    break;
                }
            default:
                break;
        }
    }

    private static boolean canStartQuest(int quest) {
        switch (QUEST_START_CONDITIONS[quest][0]) {
            case 0:
                // Kind 0 requires the quest before this one to be finished, so it must not be used
                // for quest 0.
                if (questStates[quest - 1] == 2) {
                    if (quest == 8) {
                        for (int slot = 0; slot < Hero.inventory.length; slot++) {
                            // For quest 8, the item that quest 7 needed is taken out of the
                            // inventory, one removal for each counted step.
                            if (Hero.inventory[slot][0] == QUEST_END_CONDITIONS[7][1] && Hero.inventory[slot][4] >= QUEST_END_CONDITIONS[7][2]) {
                                for (int count = 0; count < questCount; count++) {
                                    Hero.removeItem(slot, 12);
                                }
                            }
                        }
                        return true;
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public static boolean isQuestFulfilled(int quest, int item) {
        switch (QUEST_END_CONDITIONS[quest][0]) {
            case 0:
                if (item != -1 && item == QUEST_END_CONDITIONS[quest][1]) {
                    return true;
                }
                break;
            case 1:
                for (int slot = 0; slot < Hero.inventory.length; slot++) {
                    if (Hero.inventory[slot][0] == QUEST_END_CONDITIONS[quest][1] && Hero.inventory[slot][4] >= QUEST_END_CONDITIONS[quest][2]) {
                        System.out.println("jjjjjjjjjjjjjjjjjjjjjjjj");
                        if (item != -1 && item == QUESTS[quest][4] && quest != 7) {
                            for (int count = 0; count < questCount; count++) {
                                Hero.removeItem(slot, 12);
                            }
                            return true;
                        }
                        return true;
                    }
                }
                break;
            case 2:
                // Kind 2 finishes on a flag set elsewhere, and kind 3 finishes once enough NPC
                // visits are counted. Kind 4 never reports success here and only opens a dialog.
                if (questFlag) {
                    return true;
                }
                break;
            case 3:
                if (questCount >= QUEST_END_CONDITIONS[quest][2]) {
                    return true;
                }
                break;
            case 4:
                if (phase == 0) {
                    if (quest == 8) {
                        showDialog(26);
                    }
                    changeState(6);
                }
                break;
            case 6:
                {
                    // Required item ids and the amount needed of each
                    byte[] itemIds = {57, 68, 44, 51};
                    byte[] amounts = {10, 10, 10, 10};
                    int[] slots = new int[itemIds.length];
                    int found = 0;
                    for (int slot = 0; slot < Hero.inventory.length; slot++) {
                        for (int need = 0; need < itemIds.length; need++) {
                            if (Hero.inventory[slot][0] == itemIds[need] && Hero.inventory[slot][4] >= amounts[need]) {
                                slots[need] = slot;
                                found++;
                            }
                        }
                    }
                    // found counts every slot that matches, so duplicate stacks can reach the
                    // total even when one of the needed items is missing.
                    if (found >= itemIds.length) {
                        int used = 0;
                        // Items are only consumed when the quest's hand-in item is offered. Either
                        // way, the condition is reported as met.
                        if (item != -1 && item == QUESTS[quest][4]) {
                            for (int need = 0; need < itemIds.length; need++) {
                                for (int count = 0; count < amounts[need]; count++) {
                                    Hero.removeItem(slots[need], 11);
                                }
                            }
                            return true;
                        }
                        return true;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    // Checks that the player stands next to and faces its target NPC; optionally turns the NPC around
    public static boolean isFacingNpc(boolean turnNpc) {
        int playerLeft = player.x - (player.width >> 1);
        int npcLeft = player.target.x - (player.target.width >> 1);
        switch (player.direction) {
            case 0:
                if (player.y > player.target.y && playerLeft <= npcLeft + player.target.width && playerLeft + player.width >= npcLeft) {
                    if (turnNpc) {
                        Npc npc = player.target;
                        player.target.facing = 1;
                        npc.direction = 1;
                    }
                    return true;
                }
                break;
            case 1:
                if (player.y < player.target.y - player.target.height && playerLeft <= npcLeft + player.target.width && playerLeft + player.width >= npcLeft) {
                    if (turnNpc) {
                        Npc npc = player.target;
                        player.target.facing = 0;
                        npc.direction = 0;
                    }
                    return true;
                }
                break;
            case 2:
                if (playerLeft >= npcLeft + player.target.width && player.y >= player.target.y - player.target.height && player.y - player.height <= player.target.y) {
                    if (turnNpc) {
                        Npc npc = player.target;
                        player.target.facing = 3;
                        npc.direction = 3;
                    }
                    return true;
                }
                break;
            case 3:
                if (playerLeft <= npcLeft && player.y >= player.target.y - player.target.height && player.y - player.height <= player.target.y) {
                    if (turnNpc) {
                        Npc npc = player.target;
                        player.target.facing = 2;
                        npc.direction = 2;
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // Failing the facing test clears the saved direction, so resetDialog will not restore the
        // NPC's facing.
        player.target.savedDirection = -1;
        return false;
    }

    public static void showDialog(int id) {
        dialogActive = true;
        dialogId = id;
        remainingText = dialogs[dialogId];
        pageText = nextDialogSegment();
        GameData.openDialog();
    }

    static void handleDialogKey(int key) {
        if (key == 5 && dialogActive) {
            // First press reveals the whole page at once
            if (!pageDone) {
                // Jumps the cursor to the page's last line. That is the last line of the text when
                // it ends on this page, or else the page's own final row. With 3 lines per page on
                // page 1, this is line 5.
                if (lineCount <= linesPerPage * (currentPage + 1)) {
                    currentLine = lineCount - 1;
                } else {
                    currentLine = (currentPage + 1) * linesPerPage - 1;
                }
                visibleChars = textLines[currentLine].length();
                return;
            }
            // currentPage moves on while pages are left, going by integer division. For example, 7
            // lines at 3 per page allow pages 0 to 2.
            if (lineCount != -1 && currentPage < lineCount / linesPerPage) {
                currentPage++;
                pageDone = false;
            }
            // The segment ends only once the cursor reaches the last wrapped line. After that,
            // either the dialog closes or the next newline-separated segment is loaded.
            if (currentLine == lineCount - 1) {
                if (isDialogFinished()) {
                    if (controlMode == 11) {
                        changeState(10);
                    } else {
                        GameData.closeDialog();
                        dialogActive = false;
                        // The cutscene for quest 2 done with quest 3 not yet started takes
                        // priority over every NPC-specific follow-up below.
                        if (questStates[2] == 2 && questStates[3] == 0) {
                            scene = 10;
                            sceneStep = 0;
                            sceneTimer = 0;
                        } else {
                            if (actors[0][talkingNpc].getRole() == 1) {
                                if (menuType != 9) {
                                    actors[0][talkingNpc].hasNews = false;
                                    countQuestVisit();
                                    changeState(1);
                                }
                            } else if (pendingDialog != -1) {
                                changeState(1);
                            } else if (GameData.mapId >= 3 && GameData.mapId <= 62) {
                                controlMode = 1;
                            } else {
                                controlMode = 0;
                            }
                            if (actors[0][talkingNpc].id == 2 && dialogId == 228 && questStates[1] == 2) {
                                changeState(7);
                            } else if (actors[0][talkingNpc].id == 4) {
                                nextMapId = 0;
                                nextMapEntry = 8;
                                changeState(3);
                            } else if (actors[0][talkingNpc].id == 6) {
                                nextMapId = 8;
                                nextMapEntry = 8;
                                changeState(3);
                            } else if (actors[0][talkingNpc].id == 13) {
                                nextMapId = 1;
                                nextMapEntry = 8;
                                changeState(3);
                            }
                            // Dialogs 25 and 37 move the game into phase 3. The other listed ids
                            // start their own follow-ups, such as paying quest 8's reward or
                            // starting the countdown.
                            if (dialogId != 25 && dialogId != 37) {
                                if (dialogId == 26) {
                                    giveQuestReward(8);
                                    questStates[8] = 2;
                                    questUpdated = true;
                                } else if (dialogId == 229) {
                                    menuEnabled = false;
                                    changeState(9);
                                } else if (dialogId == 252) {
                                    countdownActive = true;
                                }
                            } else {
                                phase = 3;
                                phaseChanged = true;
                            }
                        }
                    }
                } else {
                    pageText = nextDialogSegment();
                }
                // Runs after both closing and paging, so each new segment starts wrapping and
                // typing from scratch.
                resetDialog();
            }
        }
    }

    public static void drawDialog(Graphics graphics) {
        if (dialogActive) {
            drawDialogFrame(graphics);
            drawTypewriterText(graphics, pageText, 8, 257, 3, 225, -2, 0, 16773120);
        }
    }

    static void countQuestVisit() {
        if (questStates[currentQuest] == 1 && QUEST_END_CONDITIONS[currentQuest][0] == 3) {
            questCount++;
            // NPC ids from 29 upward map to visitedNpcs slots starting at 0.
            visitedNpcs[actors[0][talkingNpc].id - 29] = 1;
            if (questCount >= QUEST_END_CONDITIONS[currentQuest][2]) {
                if (currentQuest == 3) {
                    pendingDialog = 245;
                } else if (currentQuest == 13) {
                    pendingDialog = 251;
                }
                return;
            }
        }
    }

    public static void drawDialogFrame(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameData.uiImages[2], 0, 320 - GameData.uiImages[2].getHeight(), 20);
        // Portraits are 20x20 cells, six per row
        GameData.drawClip(graphics, 20 * (portraitIndex % 6), 20 * (portraitIndex / 6), 20, 20, 14, 320 - 78 - 12, GameData.uiImages[3]);
        drawTitle(graphics, textTables[3][speakerIndex], 89, 233, 10, 17);
    }

    // The first two characters of a segment encode the portrait and the speaker name
    public static String nextDialogSegment() {
        Object segment = null;
        // Each pass re-reads the two header characters: a digit or 'I'..'P' picks the portrait,
        // 'a'..'z' or 'A'..'H' picks the speaker. For example "3b" gives portrait 3 and speaker 1,
        // and "Jc" gives portrait 11 and speaker 2. The text must hold at least two characters or
        // charAt(1) throws.
        for (int pos = 0; pos < remainingText.length(); pos++) {
            if (remainingText.charAt(0) <= '9') {
                portraitIndex = remainingText.charAt(0) - 48;
            } else if (remainingText.charAt(0) >= 'I' && remainingText.charAt(0) <= 'P') {
                portraitIndex = remainingText.charAt(0) - 63;
            }
            if (remainingText.charAt(1) >= 'a' && remainingText.charAt(1) <= 'z') {
                speakerIndex = remainingText.charAt(1) - 97;
            } else if (remainingText.charAt(1) >= 'A' && remainingText.charAt(1) <= 'H') {
                speakerIndex = remainingText.charAt(1) - 39;
            }
            if (remainingText.charAt(pos) == '\n') {
                // The two header characters are dropped only when a newline ends the segment. The
                // last segment, which has no newline, is returned whole with its header still in
                // it.
                String result = remainingText.substring(2, pos);
                remainingText = remainingText.substring(pos + 1);
                return result;
            }
            if (pos == remainingText.length() - 1) {
                String result = remainingText.substring(0);
                remainingText = "";
                return result;
            }
        }
        // Reached only when remainingText is empty, so the empty string comes back as it is.
        return remainingText;
    }

    // Draws the text one more character per call, with a shadow
    public static final void drawTypewriterText(Graphics graphics, String text, int x, int y, int lines, int maxWidth, int lineSpacing, int mode, int color) {
        linesPerPage = lines;
        // Wrapping runs once per page, the first time it is drawn. resetDialog sets lineCount back
        // to 0 so the next page is split again.
        if (lineCount == 0) {
            splitLines(text, smallFont, maxWidth);
        }
        if (mode == 1) {
            visibleChars = textLines[currentLine].length();
        } else if (mode == 2) {
            currentLine = linesPerPage - 1 + currentPage * linesPerPage;
            if (currentLine >= lineCount) {
                currentLine = lineCount - 1;
                visibleChars = textLines[currentLine].length();
            } else {
                visibleChars = textLines[currentLine].length();
            }
        }
        // When a line is fully shown, the cursor moves to the next line within the current page.
        // When the page's last line is reached, or the text runs out, the page is marked done.
        if (visibleChars >= textLines[currentLine].length()) {
            if (currentLine < linesPerPage - 1 + currentPage * linesPerPage) {
                currentLine++;
                visibleChars = 0;
            } else {
                pageDone = true;
            }
            if (currentLine >= lineCount) {
                currentLine = lineCount - 1;
                visibleChars = textLines[currentLine].length();
                pageDone = true;
            }
        } else {
            visibleChars++;
        }
        String shown = textLines[currentLine].substring(0, visibleChars);
        // Lines of the current page before the cursor are drawn in full. Only the cursor line is
        // cut to visibleChars.
        int row = currentLine % linesPerPage;
        for (int line = 0; line < row; line++) {
            graphics.setColor(0);
            graphics.drawString(textLines[line + currentPage * linesPerPage], x + 1, y + line * (smallFont.getHeight() + lineSpacing) + 1, 20);
            graphics.setColor(color);
            graphics.drawString(textLines[line + currentPage * linesPerPage], x, y + line * (smallFont.getHeight() + lineSpacing), 20);
        }
        graphics.setColor(0);
        graphics.drawString(shown, x + 1, y + row * (smallFont.getHeight() + lineSpacing) + 1, 20);
        graphics.setColor(color);
        graphics.drawString(shown, x, y + row * (smallFont.getHeight() + lineSpacing), 20);
    }

    // Breaks the text into lines that fit maxWidth, honouring line breaks
    public static void splitLines(String text, Font font, int maxWidth) {
        String rest = text;
        // lastCut carries the previous line's length over as the starting guess for the next wrap
        // point, so lines of about equal width take few stringWidth calls.
        int lastCut = 1;
        int count = 0;
        while (!rest.equals("")) {
            int indexOf = rest.indexOf("\n");
            // A forced line break is honoured only when the text before it fits. Otherwise the
            // line is wrapped by width as though no break were there.
            if (indexOf > 0 && font.stringWidth(rest.substring(0, indexOf - 1)) >= maxWidth) {
                indexOf = -1;
            }
            if (indexOf == -1) {
                if (lastCut > rest.length()) {
                    indexOf = rest.length();
                } else {
                    indexOf = lastCut;
                    // The step walks the cut point down while the prefix is too wide and up while
                    // it fits. It stops at the last length that still fits, or at the end of the
                    // text.
                    int step = font.stringWidth(rest.substring(0, indexOf)) > maxWidth ? -1 : 1;
                    if (indexOf < rest.length()) {
                        do {
                            if (font.stringWidth(rest.substring(0, indexOf)) <= maxWidth
                                    && font.stringWidth(rest.substring(0, indexOf + 1)) > maxWidth) {
                                break;
                            }
                            indexOf += step;
                        } while (indexOf != rest.length());
                    }
                }
            }
            lastCut = indexOf;
            lineCount++;
            // textLines holds 20 entries, because resetDialog allocates it that way. A page whose
            // text wraps to more than 20 lines overflows the array.
            textLines[lineCount - 1] = rest.substring(0, indexOf);
            if (indexOf == rest.length()) {
                rest = "";
                continue;
            }
            rest = rest.substring(indexOf);
            // After a cut, one leading newline is dropped so the next line does not start with an
            // empty break.
            if (rest.substring(0, 1).equals("\n")) {
                rest = rest.substring(1);
            }
        }
    }

    static boolean isDialogFinished() {
        if (remainingText.equals("")) {
            return true;
        }
        return false;
    }

    static void resetDialog() {
        linesPerPage = 0;
        currentPage = 0;
        currentLine = 0;
        visibleChars = 0;
        pageDone = false;
        lineCount = 0;
        textLines = null;
        // Restores the NPC's saved facing before the target is released.
        if (player.target != null && player.target.savedDirection != -1) {
            player.target.direction = player.target.facing = player.target.savedDirection;
        }
        textLines = new String[20];
        player.target = null;
        System.gc();
    }
}
