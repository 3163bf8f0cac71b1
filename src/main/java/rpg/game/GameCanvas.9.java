package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    static int gameState;
    static int alertType;
    static final byte STATE_MAP = 5;
    static int battleOutcome;
    static int cursorIndex;
    static final int ACTION_ATTACK = 1;
    static final int ACTION_ITEM = 3;
    static final int ACTION_CONFIRM = 1;
    static final int ACTION_BACK = 5;
    static final int ACTION_CANCEL = 6;
    static int frameTick;
    static BattleUnit[] heroes;
    static BattleUnit2[] enemies;
    static Effect[] allies;
    static int blinkFrame;
    static boolean commandMenuOpen;
    static int enemyCount;
    static int chapter;
    static int expGain;
    static boolean battleActive;
    static boolean cartoonReady;
    static int cursorFrame;
    static int menuIndex;
    static int tick;
    static boolean firstTurn;
    static int targetMode;
    static boolean needRedraw;
    static byte[] costTable;
    static int countdown;
    static int selectionLimit;
    static byte[] equipSlots;
    static int animCounter;
    static int keyHold;
    static int frameCount2;
    static boolean busy;
    static final int[] frameTable;
    static final int[] palette;
    static int[] cooldowns;
    static boolean animating;
    static int keyState;
    static boolean actionPending;
    static byte[] script;
    static boolean autoBattle;
    static int[] statTable;

    /**
     * Drives the timed end-of-battle sequence, with expGain counting frames. At frames 1, 7 and 13
     * of auto-battle, an overlay is placed at three rows in turn. At frame 80 the outcome is
     * decided. Frames 130 and 170 close the battle and hand over to menu 8.
     */
    static void updateBattle2() {
        // frameTick cycles through 0 to 6. It is reset only after the post-increment has seen a
        // value greater than 5.
        if (frameTick++ > 5) {
            frameTick = 0;
        }
        expGain++;
        if (autoBattle) {
            if (expGain == 1) {
                int overlay = findFreeOverlay();
                // findFreeOverlay returns -1 when every overlay is busy. In that case this step's
                // overlay is skipped rather than queued.
                if (overlay != -1) {
                    allies[overlay].resetAt(120 + ResourceLoader.viewX, 90 + ResourceLoader.viewY, 7);
                }
            } else if (expGain == 7) {
                int overlay = findFreeOverlay();
                if (overlay != -1) {
                    allies[overlay].resetAt(120 + ResourceLoader.viewX, 125 + ResourceLoader.viewY, 7);
                }
            } else if (expGain == 13) {
                int overlay = findFreeOverlay();
                if (overlay != -1) {
                    allies[overlay].resetAt(120 + ResourceLoader.viewX, 162 + ResourceLoader.viewY, 7);
                }
            }
        }
        if (expGain == 80) {
            // If any hero ends the battle with gauge above startLevel, this counts as outcome 1.
            // The value is only set when the outcome is still 0, so an earlier result is not
            // overwritten.
            if (heroes[0].gauge > heroes[0].startLevel || heroes[1].gauge > heroes[1].startLevel || heroes[2].gauge > heroes[2].startLevel) {
                if (battleOutcome == 0) {
                    battleOutcome = 1;
                }
            } else if (menuIndex == 0) {
                battleActive = false;
                menuIndex = 8;
                tick = 0;
                frameTick = 0;
            }
        }
        // When the outcome is already 2, the battle closes at frame 170. Otherwise, at frame 130,
        // a still-active hero promotes the outcome to 2, which delays closing until frame 170.
        // With no hero active, the battle closes immediately.
        if (battleOutcome == 2) {
            if (battleActive && expGain == 170) {
                battleActive = false;
                menuIndex = 8;
                tick = 0;
                frameTick = 0;
            }
        } else if (battleActive && expGain == 130) {
            if (anyHeroActive()) {
                if (battleOutcome != 2) {
                    battleOutcome = 2;
                }
            } else {
                battleActive = false;
                menuIndex = 8;
                tick = 0;
                frameTick = 0;
            }
        }
    }
    /**
     * Once battleOutcome is 2, every hero is skipped. This means the method always returns false
     * in that state, which stops the outcome from being re-promoted.
     */
    static boolean anyHeroActive() {
        int i = 0;
        while (i < heroes.length) {
            if (!heroes[i].leveled || battleOutcome == 2) {
                i++;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether any unit is still flagged fresh. Enemies in state 0 and heroes in state 0 or
     * 8 are ignored, and allies count regardless of state.
     */
    static boolean hasNewUnits() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].fresh && enemies[i].state != 0) {
                return true;
            }
        }
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].fresh) {
                return true;
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].fresh && heroes[i].state != 0 && heroes[i].state != 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first enemyCount - actionCount entries of keyHistory are valid targets. A stored
     * target outside that prefix is treated as gone.
     */
    static boolean isInSlotList(int slot) {
        int n = enemyCount - BattleUnit2.actionCount;
        for (int i = 0; i < n; i++) {
            if (slot == ResourceLoader.keyHistory[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs at most one scripted command per pending request. Commands are only handled while no
     * alert is shown. keyState advances even when the command is not recognised, and actionPending
     * is always cleared.
     */
    static void processScript() {
        if (!actionPending) {
            return;
        }
        switch (alertType) {
            case 0: {
                if (keyState < script.length) {
                    // The hero's last target is reused only if it is still in the slot list.
                    // Otherwise the first listed slot, keyHistory[0], is used.
                    int heroTarget = heroes[BattleUnit.mode].targetSlot;

                    switch (script[keyState]) {

                    /* ---------------- ATTACK ---------------- */
                        case 2: {
                            BattleUnit2.battleMode = 2;

                            if (heroTarget == -1)
                                ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                            else if (!isInSlotList(heroTarget))
                                ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                            else
                                ResourceLoader.currentKeyCode = heroTarget;

                            confirmTarget();
                            break;
                        }

                    /* ---------------- SPECIAL ---------------- */
                        case 9: {
                            BattleUnit2.battleMode = 9;

                            if (heroTarget == -1)
                                ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                            else if (!isInSlotList(heroTarget))
                                ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                            else
                                ResourceLoader.currentKeyCode = heroTarget;

                        /* ---------- hero 0 ---------- */
                            if (BattleUnit.mode == 0) {
                                if (heroes[0].energy == heroes[0].maxEnergy)
                                    confirmTarget();
                                else
                                    alertType = 10;
                            }

                        /* ---------- hero 1 ---------- */
                            else if (BattleUnit.mode == 1) {
                                if (heroes[1].energy == heroes[1].maxEnergy)
                                    confirmTarget();
                                else
                                    alertType = 10;
                            }

                        /* ---------- hero 2 ---------- */
                            else {
                                if (heroes[2].energy == heroes[2].maxEnergy) {
                                    targetMode = 2;
                                    ResourceLoader.selectedIndex = 2;
                                    ResourceLoader.musicPaused = true;
                                    cartoonReady = true;
                                    heroes[2].setState2((byte) 9);
                                    loadMap(1);
                                } else {
                                    alertType = 10;
                                }
                            }
                            break;
                        }

                    /* ---------------- SKILL ---------------- */
                        case 11: {
                            BattleUnit2.battleMode = 11;
                            countdown = 30;

                            if (heroTarget == -1)
                                ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                            else if (!isInSlotList(heroTarget))
                                ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                            else
                                ResourceLoader.currentKeyCode = heroTarget;

                            // The skill index is picked at random from the range 4 to the hero's
                            // levelUps. The range semantics belong to randomRange.
                            int on = heroes[BattleUnit.mode].levelUps;
                            ResourceLoader.pendingDrops =
                                    ResourceLoader.randomRange(4, on);

                            confirmSelection();
                            break;
                        }
                    }

                    keyState++;
                }
                break;
            }
        }
        actionPending = false;
    }

    /**
     * Commits the chosen target for the active hero. Each hero maps battleMode to its own
     * animation state: hero 1 uses 13 for both normal and special, and hero 2 uses 10 for normal.
     * Every path ends by returning to menu 1.
     */
    static void confirmTarget() {
        BattleUnit2.playerSlot = ResourceLoader.currentKeyCode;
        switch (BattleUnit.mode) {
            case 0: {
                // Only hero 0 moves toward the target. It stops one attack range to the left of
                // the enemy, and is shifted vertically by the target offset.
                heroes[0].aimAt(enemies[ResourceLoader.currentKeyCode].posX - getAttackRange(), enemies[ResourceLoader.currentKeyCode].posY + getTargetOffsetX());

                heroes[0].targetSlot = ResourceLoader.currentKeyCode;
                ResourceLoader.musicPaused = false;
                if (BattleUnit2.battleMode == 11) {
                    heroes[0].setState2((byte) 11);
                } else if (BattleUnit2.battleMode == 9) {
                    cartoonReady = true;
                    ResourceLoader.selectedIndex = 0;
                    targetMode = 2;
                    heroes[0].setState2((byte) 9);
                } else {
                    heroes[0].setState2((byte) 1);
                    break;
                }
                break;
            }
            case 1: {
                heroes[1].targetSlot = ResourceLoader.currentKeyCode;
                ResourceLoader.musicPaused = false;
                if (BattleUnit2.battleMode == 11) {
                    cartoonReady = true;
                    heroes[1].setState2((byte) 11);
                } else if (BattleUnit2.battleMode == 9) {
                    cartoonReady = true;
                    ResourceLoader.selectedIndex = 1;
                    targetMode = 2;
                    heroes[1].setState2((byte) 13);
                } else {
                    heroes[1].setState2((byte) 13);
                }
                break;
            }
            case 2: {
                ResourceLoader.musicPaused = false;
                heroes[2].targetSlot = ResourceLoader.currentKeyCode;
                if (BattleUnit2.battleMode == 11) {
                    heroes[2].setState2((byte) 11);
                    break;
                } else if (BattleUnit2.battleMode == 9) {
                    cartoonReady = true;
                    ResourceLoader.selectedIndex = 2;
                    ResourceLoader.musicPaused = true;
                    heroes[2].setState2((byte) 9);
                    break;
                } else {
                    heroes[2].setState2((byte) 10);
                }
                break;
            }
        }
        loadMap(1);
    }

    /**
     * Handles input according to the open alert or menu. Key codes used here are: 1 up, 2 down, 3
     * left, 4 right, 5 confirm, 6 back.
     */
    static void handleKey3(int key) {
        switch (alertType) {
            case 0: {
                if (menuIndex == 0) {
                    switch (key) {
                        case 3: {
                            // The command cursor runs across entries 0 to 5, matching the six
                            // cases handled below.
                            ResourceLoader.stepCursorBackwardTo(0, 5);
                            break;
                        }
                        case 4: {
                            ResourceLoader.stepCursorForwardTo(5, 0);
                            break;
                        }
                        case 5: {
                            int heroTarget = heroes[BattleUnit.mode].targetSlot;
                            switch (ResourceLoader.cursorIndex) {
                                case 0: {
                                    BattleUnit2.battleMode = 2;
                                    loadMap(4);
                                    if (heroTarget == -1) {
                                        ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                                        break;
                                    }
                                    if (!isInSlotList(heroTarget)) {
                                        ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                                        break;
                                    }
                                    ResourceLoader.currentKeyCode = heroTarget;
                                    break;
                                }
                                case 1: {
                                    BattleUnit2.battleMode = 9;
                                    if (heroTarget == -1) {
                                        ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                                    } else if (!isInSlotList(heroTarget)) {
                                        ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                                    } else {
                                        ResourceLoader.currentKeyCode = heroTarget;
                                    }
                                    if (BattleUnit.mode == 0) {
                                        if (heroes[0].energy == heroes[0].maxEnergy) {
                                            loadMap(4);
                                        } else {
                                            alertType = 10;
                                        }
                                    } else if (BattleUnit.mode == 1) {
                                        if (heroes[1].energy == heroes[1].maxEnergy) {
                                            loadMap(4);
                                        } else {
                                            alertType = 10;
                                        }
                                    } else if (heroes[2].energy == heroes[2].maxEnergy) {
                                        targetMode = 2;
                                        ResourceLoader.selectedIndex = 2;
                                        ResourceLoader.musicPaused = true;
                                        cartoonReady = true;
                                        heroes[2].setState2((byte) 9);
                                        loadMap(1);
                                    } else {
                                        alertType = 10;
                                    }

                                    break;
                                }
                                case 2: {
                                    BattleUnit2.battleMode = 11;
                                    countdown = 30;
                                    loadMap(3);
                                    if (heroTarget == -1) {
                                        ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                                        break;
                                    }
                                    if (!isInSlotList(heroTarget)) {
                                        ResourceLoader.currentKeyCode = ResourceLoader.keyHistory[0];
                                        break;
                                    }
                                    ResourceLoader.currentKeyCode = heroTarget;
                                    break;
                                }
                                case 3: {
                                    loadMap(5);
                                    break;
                                }
                                case 4: {
                                    // Guard resets the action timer and stores the current gauge
                                    // as guard. It then ends the hero's turn with state 5.
                                    heroes[BattleUnit.mode].actionTimer = 0;
                                    heroes[BattleUnit.mode].tickTimers();
                                    heroes[BattleUnit.mode].guard = heroes[BattleUnit.mode].gauge;
                                    BattleUnit heroUnit = heroes[BattleUnit.mode];
                                    heroUnit.useCount++;
                                    heroes[BattleUnit.mode].setState2((byte) 5);
                                    commandMenuOpen = false;
                                    loadMap(1);
                                    break;
                                }
                                case 5: {
                                    // Escape fails, with outcome 0, about one time in seven via
                                    // the random draw, but never in chapters 44 and 50, where it
                                    // always gives outcome 1.
                                    if (ResourceLoader.randomRange(0, 6) == 3 && chapter != 44 && chapter != 50) {
                                        battleOutcome = 0;
                                    } else {
                                        battleOutcome = 1;
                                    }
                                    frameTick = 0;
                                    loadMap(8);
                                }
                            }
                        }
                    }
                }

                // Any confirm press in the top-level command view resets menuIndex to 0, including
                // presses that opened a submenu.
                if (key == 5) {
                    menuIndex = 0;
                }
                return;
            }

            case 3: {
                // Skills are laid out in two columns, and maxIndex is each hero's last valid skill
                // index. Up moves back one row, while left and right step through entries and
                // clamp at the ends.
                int[] maxIndex = {
                        heroes[0].levelUps - 1,
                        heroes[1].levelUps - 1,
                        heroes[2].levelUps - 1
                };

                switch (key) {

                    /* ---------- UP ---------- */
                    case 1: {
                        if (cursorIndex >= 2 &&
                                cursorIndex <= maxIndex[BattleUnit.mode]) {
                            cursorIndex -= 2;
                        }
                        // Subtracting 0 leaves the cursor unchanged.
                        if (cursorIndex >= maxIndex[BattleUnit.mode]) {
                            cursorIndex -= 0;
                        }
                        countdown = 30;
                        break;
                    }

                    /* ---------- DOWN ---------- */
                    case 2: {
                        if (cursorIndex < maxIndex[BattleUnit.mode] - 1) {
                            // In Java, (cursorIndex - 1) % 2 is always 1 or less, so this branch
                            // always moves down one row while it stays below the limit. The else
                            // branch is unreachable, because % 2 never yields 2 or more.
                            if ((cursorIndex - 1) % 2 <= 1) {
                                cursorIndex += 2;
                            } else if (cursorIndex % 2 >= 2) {
                                cursorIndex = 0;
                            }
                        }
                        countdown = 30;
                        break;
                    }

                    /* ---------- LEFT ---------- */
                    case 3: {
                        cursorIndex =
                                (cursorIndex != 0)
                                        ? --cursorIndex
                                        : 0;
                        countdown = 30;
                        break;
                    }

                    /* ---------- RIGHT ---------- */
                    case 4: {
                        cursorIndex =
                                (cursorIndex != maxIndex[BattleUnit.mode])
                                        ? ++cursorIndex
                                        : maxIndex[BattleUnit.mode];
                        countdown = 30;
                        break;
                    }

                    /* ---------- CONFIRM ---------- */
                    case 5: {
                        ResourceLoader.pendingDrops = cursorIndex;
                        cursorIndex = 0;
                        confirmSelection();
                        break;
                    }

                    /* ---------- BACK ---------- */
                    case 6: {
                        alertType = 0;
                        cursorIndex = 0;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // The index of the last valid target, matching the prefix checked by isInSlotList.
                int lastIndex = enemyCount - BattleUnit2.actionCount - 1;
                switch (key) {
                    case 1: {
                        ResourceLoader.advanceCursorKey(lastIndex, 0);
                        break;
                    }
                    case 2: {
                        ResourceLoader.retreatCursorKey(lastIndex, 0);
                        break;
                    }
                    case 5: {
                        confirmTarget();
                        break;
                    }
                    case 6: {
                        loadMap(0);
                        break;
                    }
                }
                return;
            }
            case 5: {
                switch (key) {
                    case 1: {
                        countdown = 25;
                        // A selectionLimit of -1 means the item list is empty, so no cursor
                        // movement or selection happens. Up and down wrap between 0 and
                        // selectionLimit.
                        if (selectionLimit != -1) {
                            cursorIndex =
                                    (cursorIndex != 0)
                                            ? --cursorIndex
                                            : selectionLimit;
                        }
                        break;
                    }

                    case 2: {
                        countdown = 25;
                        if (selectionLimit != -1) {
                            cursorIndex =
                                    (cursorIndex != selectionLimit)
                                            ? ++cursorIndex
                                            : 0;
                        }
                        break;
                    }

                    case 5: {
                        // An empty slot is stored as -1 and cannot be selected. needRedraw marks
                        // type-14 items so that the next screen handles them differently.
                        if (selectionLimit != -1 && equipSlots[cursorIndex] != -1) {
                            ResourceLoader.selectedIndex = BattleUnit.mode;
                            int[] entry = ChaseController.entryTable[equipSlots[cursorIndex]];
                            if (entry[1] == 14) {
                                needRedraw = true;
                            } else {
                                needRedraw = false;
                            }
                            loadMap(12);
                        }
                        break;
                    }

                    case 6: {
                        loadMap(0);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (key) {

                    /* ---------- CONFIRM ---------- */
                    case 5: {
                        autoBattle = false;
                        // Confirming closes auto-battle. The first branch that applies settles the
                        // outcome. The battle is only closed, going to menu 9, once no hero is
                        // active and every overlay is free.
                        if (!firstTurn && battleActive) {
                            if (battleOutcome == 0
                                    && (heroes[0].gauge > heroes[0].startLevel
                                    || heroes[1].gauge > heroes[1].startLevel
                                    || heroes[2].gauge > heroes[2].startLevel)) {
                                battleOutcome = 1;
                            } else if (anyHeroActive()) {
                                battleOutcome = 2;
                            } else if (allOverlaysFree()) {
                                battleActive = false;
                                tick = 0;
                                frameTick = 0;
                                menuIndex = 9;
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 9: {
                switch (key) {
                    case 1: {
                        ResourceLoader.moveSelectionForward(0, 2);
                        return;
                    }
                    case 2: {
                        ResourceLoader.moveSelectionBack(0, 2);
                        return;
                    }
                    case 5: {
                        heroes[BattleUnit.mode].setState2((byte) 11);
                        loadMap(1);
                        return;
                    }
                    case 6: {
                        countdown = 30;
                        loadMap(3);
                        return;
                    }
                }
                return;
            }
            case 10: {
                // Key 0 means no key was pressed. Any real key dismisses the alert.
                if (key == 0) return;
                alertType = 0;
                return;
            }
            case 11: {
                // Alert 11 means not enough mp. Dismissing it returns to the skill list with the
                // countdown restarted.
                if (key != 0) {
                    alertType = 3;
                    countdown = 30;
                }
                return;
            }
            case 12: {
                switch (key) {
                    case 1: {
                        ResourceLoader.moveSelectionForward(0, 2);
                        return;
                    }
                    case 2: {
                        ResourceLoader.moveSelectionBack(0, 2);
                        return;
                    }
                    case 5: {
                        // Type 3 items restore energy up to maxEnergy. Other items restore hp from
                        // column 4 and mp from column 5, each capped at its maximum. Type 14 only
                        // logs here.
                        int[] entry = ChaseController.entryTable[equipSlots[cursorIndex]];
                        if (entry[1] == 3) {
                            // Restores energy
                            heroes[ResourceLoader.selectedIndex].energy += ResourceLoader.itemTable[entry[0]][4];
                            if (heroes[ResourceLoader.selectedIndex].energy >= heroes[ResourceLoader.selectedIndex].maxEnergy) {
                                heroes[ResourceLoader.selectedIndex].energy = heroes[ResourceLoader.selectedIndex].maxEnergy;
                            }
                        } else if (entry[1] == 14) {
                            System.out.println("use rebirth");
                        } else {
                            // Restores hp and mp
                            heroes[ResourceLoader.selectedIndex].hp += ResourceLoader.itemTable[entry[0]][4];
                            heroes[ResourceLoader.selectedIndex].mp += ResourceLoader.itemTable[entry[0]][5];
                            if (heroes[ResourceLoader.selectedIndex].hp >= heroes[ResourceLoader.selectedIndex].maxHp) {
                                heroes[ResourceLoader.selectedIndex].hp = heroes[ResourceLoader.selectedIndex].maxHp;
                            }
                            if (heroes[ResourceLoader.selectedIndex].mp >= heroes[ResourceLoader.selectedIndex].maxMp) {
                                heroes[ResourceLoader.selectedIndex].mp = heroes[ResourceLoader.selectedIndex].maxMp;
                            }
                        }
                        // The number shown for the heal prefers the hp amount, then the mp amount.
                        // A value of -1 means no number is shown.
                        if (ResourceLoader.itemTable[entry[0]][4] > 0) {
                            heroes[ResourceLoader.selectedIndex].pendingDamage = ResourceLoader.itemTable[entry[0]][4];// HP recovery
                        } else if (ResourceLoader.itemTable[entry[0]][5] > 0) {
                            heroes[ResourceLoader.selectedIndex].pendingDamage = ResourceLoader.itemTable[entry[0]][5];// MP recovery
                        } else {
                            heroes[ResourceLoader.selectedIndex].pendingDamage = -1;
                        }
                        ChaseController.releaseSlot(equipSlots[cursorIndex], entry[1]);

                        // The slot is cleared only when entry[4] is -1, which the stack handling
                        // uses to mean this was the last one. Otherwise the slot stays filled.
                        if (entry[4] == -1) {
                            equipSlots[cursorIndex] = -1;
                        }
                        heroes[BattleUnit.mode].actionTimer = 0;
                        heroes[BattleUnit.mode].setState2((byte) 15);
                        loadMap(1);
                        return;
                    }
                    case 6: {
                        loadMap(5);
                        return;
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    static int getTargetOffsetX() {
        // The vertical aim offset depends on how many enemies there are and which one is targeted.
        // For example, with three enemies and a height of 40, slots 0 and 1 get -20 and slot 2
        // gets 60.
        int offset = enemies[ResourceLoader.currentKeyCode].height / 2;
        switch (enemyCount) {
            case 1:
                if (enemies[ResourceLoader.currentKeyCode].kind == 19) {
                    offset = -offset;
                } else {
                    offset = 0;
                }
                break;
            case 2:
                if (ResourceLoader.currentKeyCode == 0) {
                    switch (enemies[ResourceLoader.currentKeyCode].kind) {
                        case 14:
                        case 15:
                            offset = -offset;
                            break;
                        case 28:
                            offset = -2 * offset + 10;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (ResourceLoader.currentKeyCode == 0) {
                    offset = -offset;
                } else if (ResourceLoader.currentKeyCode == 1) {
                    offset = -offset;
                } else {
                    offset = 2 * offset + offset;
                }
                break;
        }
        return offset;
    }

    static int getAttackRange() {
        // Enemy kinds 11 and 18 keep the attacker at twice their width.
        int range = enemies[ResourceLoader.currentKeyCode].width;
        switch (enemies[ResourceLoader.currentKeyCode].kind) {
            case 11:
            case 18:
                range = 2 * range;
                break;
        }
        return range;
    }

    static int getCurrentStat(int statIndex) {
        int stat = heroes[BattleUnit2.targetIndex].width;
        switch (BattleUnit2.targetIndex) {
            default:
                return stat;
        }
    }

    /**
     * A positional bonus from formation size, the target index and the skill. Skill 15 never
     * receives the bonus in formations of three or more, and that case gives nothing for any type
     * other than 0 or 1.
     */
    static int getSkillBonus(int skillId, int type) {
        int bonus = 0;
        if (enemyCount == 1) {
            if (BattleUnit2.targetIndex == 2) {
                switch (skillId) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 18:
                    case 19:
                    case 25:
                    case 26:
                    case 28:
                        bonus = 20;
                        break;
                }
            }
        } else if (enemyCount == 2) {
            if (type == 0) {
                if (BattleUnit2.targetIndex == 0) {
                    bonus = 20;
                } else if (BattleUnit2.targetIndex == 1) {
                    bonus = 0;
                } else {
                    bonus = 20;
                }
            } else if (BattleUnit2.targetIndex == 0) {
                bonus = 3;
            } else if (BattleUnit2.targetIndex == 1) {
                bonus = 0;
            } else {
                bonus = 5;
            }
        } else if (type == 0) {
            if (BattleUnit2.targetIndex == 2 && skillId != 15) {
                bonus = 15;
            }
        } else if (type == 1) {
            if (BattleUnit2.targetIndex == 0) {
                if (skillId != 15) {
                    bonus = 20;
                }
            } else if (BattleUnit2.targetIndex == 2 && skillId != 15) {
                bonus = 20;
            }
        }
        return bonus;
    }

    /**
     * The costTable holds 8 entries per hero, so hero n's cost for skill s is at index n*8+s.
     * Skill s must be 0 to 7. When mp is short, alert 11 is shown and nothing is spent here.
     */
    static void confirmSelection() {
        ResourceLoader.selectedIndex = BattleUnit.mode;
        needRedraw = false;
        switch (BattleUnit.mode) {
            case 0: {
                if (heroes[BattleUnit.mode].mp >= costTable[ResourceLoader.pendingDrops]) {
                    // Hero 0's skills above index 3 act immediately. Lower skills open menu 9 to
                    // pick an ally.
                    if (ResourceLoader.pendingDrops > 3) {
                        heroes[BattleUnit.mode].setState2((byte) 11);
                        loadMap(1);
                    } else {
                        loadMap(9);
                    }
                } else {
                    alertType = 11;
                }
                return;
            }
            case 1: {
                if (heroes[1].mp >= costTable[ResourceLoader.pendingDrops + 8]) {
                    switch (ResourceLoader.pendingDrops) {
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                            ResourceLoader.musicPaused = true;
                            cartoonReady = true;
                            heroes[1].setState2((byte) 11);
                            loadMap(1);
                            break;
                        default:
                            // In state 9 a targeted skill skips the target menu and uses the
                            // current target.
                            if (isFinalLevel()) {
                                confirmTarget();
                            } else {
                                loadMap(4);
                            }
                            break;
                    }
                } else {
                    alertType = 11;
                }
                return;
            }
            case 2: {
                if (heroes[2].mp >= costTable[ResourceLoader.pendingDrops + 16]) {
                    if (ResourceLoader.pendingDrops == 3 || ResourceLoader.pendingDrops == 7) {
                        needRedraw = true;
                    }
                    switch (ResourceLoader.pendingDrops) {
                        case 1:
                            if (isFinalLevel()) {
                                confirmTarget();
                                break;
                            } else {
                                loadMap(4);
                                return;
                            }
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            ResourceLoader.musicPaused = true;
                            heroes[2].setState2((byte) 11);
                            loadMap(1);
                            break;
                        default:
                            loadMap(9);
                            break;
                    }
                } else {
                    alertType = 11;
                }
                return;
            }
        }
    }

    static boolean isFinalLevel() {
        if (gameState == 9) return true;
        return false;
    }

    void paintBattle(Graphics graphics) {
        graphics.setColor(0);
        // The screen is 240 by 320. Each frame is cleared to black before layers are drawn.
        graphics.fillRect(0, 0, 240, 320);
        if (!cartoonReady) {
            if (ResourceLoader.introImages[3] != null) {
                graphics.drawImage(ResourceLoader.introImages[3], 0, 18, 20);
                // The right half of the backdrop is the left 120-pixel half drawn mirrored.
                ResourceLoader.drawMirroredTile(graphics, 120, 18, 120, 264, 0, ResourceLoader.introImages[3]);
            }
        } else {
            if (BattleUnit2.battleMode == 9 && BattleUnit.mode != 2) {
                drawMenuBackground(graphics);
            } else if (tick % 10 == 0 || tick % 12 == 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 24, 240, 286);
            }
        }
        drawQueuedSprites(graphics);
        for (int ci = 0; ci < 3; ci++) {
            graphics.setClip(0, 0, 240, 320);
            // Draws three hero panels, 81 pixels apart, across the bottom of the screen. Each
            // portrait is an 18 by 26 frame taken from the strip.
            graphics.drawImage(ResourceLoader.fightIcons[0], 3 + ci * 79 + (ci << 1), 286, 20);
            ResourceLoader.drawImageRegion(graphics, ci * 18, 0, 18, 26, ci * 79 + (ci << 1) + 7, 290, ResourceLoader.fightFrames[1]);
        }
        drawBattleStats(graphics, 49, true);
    }

    static void drawStripes(Graphics graphics, int x, int y, int stripeWidth, int stripeHeight, int colorIndex) {
        // Fills one stripe per palette entry, starting at colorIndex and wrapping back to entry 0
        // after the last. For example, with 12 colours and colorIndex 10, the stripes use colours
        // 10, 11, 0, 1 and so on. colorIndex must be within palette.length on entry.
        for (int ci = 0; ci < palette.length; ci++) {
            graphics.setColor(palette[colorIndex]);
            // The index is reset to -1 here so that the increment at the end of the loop brings it
            // to 0. The current colour has already been set above, so resetting before the fill
            // does not change this stripe.
            if (colorIndex >= palette.length - 1) {
                colorIndex = -1;
            }
            graphics.fillRect(x + ci * stripeWidth, y, stripeWidth, stripeHeight);
            colorIndex++;
        }
    }

    static void drawScrollingStripes(Graphics graphics, int x, int y, int stripeWidth, int stripeHeight, int colorIndex, int layer) {
        // One full pattern is twelve stripes wide, which assumes a palette of 12 colours. frameH
        // is the number of repeats needed to cover the 240-pixel width. For example, with
        // stripeWidth 8 a pattern is 96 pixels, giving 240/96+1 = 3 repeats, and the loop draws 4
        // because of <=.
        int frameW = 12 * stripeWidth;
        int frameH = 240 / frameW + 1;
        for (int ci = 0; ci <= frameH; ci++) {
            drawStripes(graphics, x + ci * frameW + (layer == 0 ? animCounter : frameCount2), y, stripeWidth, stripeHeight, colorIndex);
        }
        // The layer offset only ever decreases. Once the first repeat has scrolled fully off the
        // left edge, the offset resets to 0. The extra repeat drawn by the loop hides the jump,
        // because it is identical to the one it replaces.
        if (x + frameW + (layer == 0 ? animCounter : frameCount2) <= 0) {
            if (layer == 0) {
                animCounter = 0;
            } else {
                frameCount2 = 0;
            }
        }
    }

    static void drawMenuBackground(Graphics graphics) {
        // Layer 0, the wide stripes, scrolls by 15 pixels per frame and layer 1 by 7, which gives
        // a parallax effect. These counters are only advanced while this background is being
        // drawn.
        animCounter -= 15;
        frameCount2 -= 7;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollingStripes(graphics, 0, 45, 8, 1, 0, 1);
        drawScrollingStripes(graphics, 0, 70, 8, 1, 10, 1);
        drawScrollingStripes(graphics, 0, 95, 8, 1, 5, 1);
        drawScrollingStripes(graphics, 0, 120, 8, 1, 2, 1);
        drawScrollingStripes(graphics, 0, 137, 8, 1, 6, 1);
        drawScrollingStripes(graphics, 0, 50, 24, 2, 7, 0);
        drawScrollingStripes(graphics, 0, 82, 24, 2, 4, 0);
        drawScrollingStripes(graphics, 0, 114, 24, 2, 9, 0);
        drawScrollingStripes(graphics, 0, 155, 24, 2, 3, 0);
    }
}
