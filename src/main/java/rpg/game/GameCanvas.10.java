package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    static final Font font;
    static int gameState;
    static int alertType;
    static int listCursor;
    static int viewOffset;
    static final int DEFAULT_STEP = 1;
    static int frameIndex;
    static int delayTimer;
    static int animTimer;
    static boolean paused;
    static ChaseController mapPlayer;
    static Hero[] heroes;
    static MapSprite[][] mapSprites;
    static Enemy[] enemies;
    static MapObject[] mapObjects;
    // each entry: kind, index, depth used for back-to-front ordering
    static int[][] drawOrder;
    static int drawCount;
    static boolean soundEnabled;
    static boolean inputLocked;
    static int enumTotal;
    static int menuIndex;
    static byte sceneType;
    static int blinkPhase;
    static int marqueeX;
    static int lastGoodsIndex;
    static byte[] equipSlots;
    static int markerTimer;
    static int markerFrame;
    static int scrollY;
    int pendingSlot;
    static int eventIndex;
    static int[] keyStates;
    static boolean running;
    static int worldTick;
    static int cursorFrame;
    static int[] partyOrder;
    static byte[] eventTypes;
    public static final short[][] eventData;
    public static final byte[][] charData;
    static String[][] texts;
    static final int DEFAULT_SPEED = 1;
    static int loadProgress;

    static void drawBattleStats(Graphics g, int barMax, boolean compact) {
        // Toggles every call, so a full experience bar flashes at half the frame rate.
        blinkPhase = blinkPhase > 0 ? 0 : 1;
        for (int i = 0; i < 3; i++) {
            // The bar length scales the value to barMax, so a full value gives barMax pixels. For
            // example barMax 40 with hp 30 of 120 gives 10. A hero whose maxHp, maxMp or maxSp is
            // zero makes this divide by zero.
            int hpBar = (barMax * heroes[i].hp) / heroes[i].maxHp;
            int mpBar = (barMax * heroes[i].mp) / heroes[i].maxMp;
            int expBar = (barMax * heroes[i].sp) / heroes[i].maxSp;
            g.setClip(0, 0, 240, 320);
            int barX = compact ? 26 : 43;
            int barGap = compact ? 81 : 74;
            int barY = compact ? 314 : 350;
            int labelY = compact ? 308 : 344;
            int numOrigin = compact ? 47 : 62;
            int numGap = compact ? 81 : 74;
            if (hpBar > 0) {
                g.setColor(16722176);
                g.fillRect((barX + (i * barGap)), (barY - 18) + scrollY, hpBar, 2);
            }
            if (mpBar > 0) {
                if (compact) {
                    g.setColor(40682);
                    g.fillRect((barX + (i * barGap)), (barY - 9) + scrollY, mpBar, 2);
                } else {
                    g.setColor(40682);
                    g.fillRect((barX + (i * barGap)), (barY - 7) + scrollY, mpBar, 2);
                }
            }
            if (compact && expBar > 0) {
                // The blink appears only when the bar is exactly full, which needs sp equal to
                // maxSp, since integer division drops any remainder below that.
                if (expBar == barMax) {
                    g.setColor(blinkPhase == 0 ? 5816587 : 16777215);
                    g.fillRect((barX + (i * barGap)), barY + scrollY, expBar, 2);
                } else {
                    g.setColor(5816587);
                    g.fillRect((barX + (i * barGap)), barY + scrollY, expBar, 2);
                }
            }
            if (compact) {
                g.setClip(0, 0, 240, 320);
                // Numbers are right-aligned: each digit moves the start 4 pixels left (length <<
                // 2). A three-digit value starts 12 pixels left of numOrigin, and the max column
                // sits 18 pixels further right.
                ResourceLoader.drawNumber(g, heroes[i].hp, ((numOrigin - (String.valueOf(heroes[i].hp).length() << 2)) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxHp, (((numOrigin - (String.valueOf(heroes[i].maxHp).length() << 2)) + 18) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].mp, ((numOrigin - (String.valueOf(heroes[i].mp).length() << 2)) + (i * numGap)), (labelY - 9) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxMp, (((numOrigin - (String.valueOf(heroes[i].maxMp).length() << 2)) + 18) + (i * numGap)), (labelY - 9) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
            } else {
                g.setClip(0, 0, 240, 320);
                ResourceLoader.drawNumber(g, heroes[i].hp, ((numOrigin - (String.valueOf(heroes[i].hp).length() << 2)) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxHp, (((numOrigin - (String.valueOf(heroes[i].maxHp).length() << 2)) + 18) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                // In the wide layout the MP numbers sit 2 pixels lower, matching the MP bar, which
                // is drawn at barY-7 instead of barY-9.
                ResourceLoader.drawNumber(g, heroes[i].mp, ((numOrigin - (String.valueOf(heroes[i].mp).length() << 2)) + (i * numGap)), ((labelY - 9) + scrollY) + 2, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxMp, (((numOrigin - (String.valueOf(heroes[i].maxMp).length() << 2)) + 18) + (i * numGap)), ((labelY - 9) + scrollY) + 2, 4, 5, ResourceLoader.fightFrames[2]);
            }
            if (compact) {
                ResourceLoader.drawNumber(g, heroes[i].sp, ((numOrigin - (String.valueOf(heroes[i].sp).length() << 2)) + (i * numGap)), labelY + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxSp, (((numOrigin - (String.valueOf(heroes[i].maxSp).length() << 2)) + 18) + (i * numGap)), labelY + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
            }
        }
    }

    void drawUnitsLayer(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.fightIcons[3], 0, 0, 20);
        ResourceLoader.drawMirroredTile(g, 120, 0, 120, 24, 0, ResourceLoader.fightIcons[3]);
        if (alertType != 6) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].visible && heroes[i].state != 8) {
                    heroes[i].drawStatus(g, 222 - heroes[i].statusOffset, 4, heroes[i].statusValue, ResourceLoader.fightFrames[0]);
                }
            }
            for (int i = 0; i < enumTotal; i++) {
                if (enemies[i].visible) {
                    enemies[i].drawStatus(g, 222 - enemies[i].statusOffset, 4, enemies[i].statusValue, ResourceLoader.fightFrames[5]);
                }
            }
        }
    }

    void drawMenuPanel(Graphics g) {
        paintBattle(g);
        drawUnitsLayer(g);
        if (menuIndex != 14) {
            g.setColor(0);
            g.fillRect(0, 24, 240, 30);
            int iconTop = 26;
            for (int i = 0; i < 6; i++) {
                if (ResourceLoader.cursorIndex == i) {
                    ResourceLoader.drawTileCell(g, 36 + (i * 28), iconTop, 26, 26, 0, ResourceLoader.fightIcons[1]);
                } else {
                    ResourceLoader.drawTileCell(g, 36 + (i * 28), iconTop, 26, 26, 1, ResourceLoader.fightIcons[1]);
                }
                ResourceLoader.drawTileCell(g, 39 + (i * 28), iconTop + 4, 20, 20, i, ResourceLoader.fightFrames[4]);
            }
            if (menuIndex == 0) {
                ResourceLoader.drawTileCell(g, 36 + (ResourceLoader.cursorIndex * 28), iconTop + 30, 27, 13, ResourceLoader.cursorIndex, ResourceLoader.fightFrames[3]);
            }
        }
        // The x position comes from hero Hero.mode but the height from hero selectedIndex, so the
        // marker tracks two heroes whenever those indices differ.
        ResourceLoader.drawMirroredTile(g, ((heroes[Hero.mode].posX - heroes[Hero.mode].width) - 8) - ResourceLoader.viewX, ((heroes[Hero.mode].posY - heroes[ResourceLoader.selectedIndex].height) + 15) - ResourceLoader.viewY, 16, 16, 0, ResourceLoader.hudImages[0]);
        if (alertType == 10) {
            g.setClip(0, 0, 240, 320);
            drawFrame(g, 79, 96, 76, 26);
            g.drawString("怒气不足", 120, 105, 17);
        }
    }

    void drawBattleScene(Graphics g) {
        paintBattle(g);
        drawUnitsLayer(g);
    }

    void drawSkillMenu(Graphics g) {
        drawMenuPanel(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.fightIcons[2], 35, 53, 20);
        ResourceLoader.drawMirroredTile(g, 120, 53, 85, 130, 0, ResourceLoader.fightIcons[2]);
        // each hero's skills occupy a block of 8 entries in the name and description tables
        switch (Hero.mode) {
            case 0:
                for (int i = 0; i < heroes[0].skillCount; i++) {
                    ResourceLoader.drawImageRegion(g, 14 * i, 0, 14, 14, 44 + i % 2 * 78, 65 + i / 2 * 18, ResourceLoader.fightFrames[6]);
                    g.setClip(0, 0, 240, 320);
                    if (i != listCursor) {
                        g.setColor(6710886);
                    } else {
                        g.setColor(65535);
                    }
                    g.drawString(texts[5][i], 64 + i % 2 * 78, 63 + i / 2 * 18, 20);
                }
                g.setColor(9998456);
                g.setClip(38, 153, 160, 24);
                // Hero 0 and hero 2 draw the description at marqueeX + 20, while hero 1 draws it
                // at marqueeX.
                g.drawString(texts[6][listCursor], marqueeX + 20, 158, 20);
                // scroll the description left and restart once it has fully passed
                if (marqueeX > -font.stringWidth("好") * texts[6][listCursor].length() + 30) {
                    marqueeX--;
                    break;
                }
                // After the text has passed, it restarts from the right edge of the 160-pixel
                // clip.
                marqueeX = 160;
                break;
            case 1:
                for (int i = 8; i < 8 + heroes[1].skillCount; i++) {
                    ResourceLoader.drawImageRegion(g, 14 * (i - 8), 14, 14, 14, 44 + (i - 8) % 2 * 78, 65 + (i - 8) / 2 * 18, ResourceLoader.fightFrames[6]);
                    g.setClip(0, 0, 240, 320);
                    if (i != listCursor + 8) {
                        g.setColor(6710886);
                    } else {
                        g.setColor(65535);
                    }
                    g.drawString(texts[5][i], 64 + (i - 8) % 2 * 78, 63 + (i - 8) / 2 * 18, 20);
                }
                g.setColor(9998456);
                g.setClip(38, 153, 160, 24);
                g.drawString(texts[6][listCursor + 8], marqueeX, 158, 20);
                if (marqueeX > -font.stringWidth("好") * texts[6][listCursor + 8].length() + 30) {
                    marqueeX--;
                    break;
                }
                marqueeX = 160;
                break;
            case 2:
                for (int i = 16; i < 16 + heroes[2].skillCount; i++) {
                    ResourceLoader.drawImageRegion(g, 14 * (i - 16), 28, 14, 14, 44 + (i - 16) % 2 * 78, 65 + (i - 16) / 2 * 18, ResourceLoader.fightFrames[6]);
                    g.setClip(0, 0, 240, 320);
                    if (i != listCursor + 16) {
                        g.setColor(6710886);
                    } else {
                        g.setColor(65535);
                    }
                    g.drawString(texts[5][i], 64 + (i - 16) % 2 * 78, 63 + (i - 16) / 2 * 18, 20);
                }
                g.setColor(9998456);
                g.setClip(38, 153, 160, 24);
                g.drawString(texts[6][listCursor + 16], marqueeX + 20, 158, 20);
                if (marqueeX > -font.stringWidth("好") * texts[6][listCursor + 16].length() + 30) {
                    marqueeX--;
                    break;
                }
                marqueeX = 160;
                break;
            default:
                break;
        }
        // Cycles the cursor animation through frames 0, 1 and 2.
        cursorFrame = cursorFrame < 2 ? ++cursorFrame : 0;
        // The cursor position uses listCursor, which is relative to the current hero's block, so
        // it needs no 8 or 16 offset.
        ResourceLoader.drawImageRegion(g, cursorFrame * 16, 0, 16, 16, 43 + listCursor % 2 * 78, 64 + listCursor / 2 * 18, ResourceLoader.fightFrames[7]);
        if (alertType == 11) {
            g.setClip(0, 0, 240, 320);
            drawFrame(g, 75, 96, 90, 26);
            g.drawString("魔力不足", 120, 98, 17);
        }
    }

    void drawTargetCursor(Graphics g) {
        paintBattle(g);
        drawUnitsLayer(g);
        // hudOffsets holds enemy positions grouped by enemy count: the group for n enemies starts
        // at (n-1)*n and stores an x,y pair per enemy. With 3 enemies the group starts at 6, and
        // enemy 1 reads its pair from 8 and 9.
        ResourceLoader.drawHudIcon(g, ResourceLoader.hudOffsets[((enumTotal - 1) * enumTotal) + (ResourceLoader.currentKeyCode * 2)] + 8 + enemies[ResourceLoader.currentKeyCode].width, ResourceLoader.hudOffsets[((enumTotal - 1) * enumTotal) + (ResourceLoader.currentKeyCode * 2) + 1] - (enemies[ResourceLoader.currentKeyCode].height >> 1) - 5);
    }

    void drawSelectionCursor(Graphics g) {
        paintBattle(g);
        drawUnitsLayer(g);
        // Hero positions are read as x,y pairs starting at hudOffsets index 12, which lies past
        // the enemy groups for up to three enemies (0..11).
        ResourceLoader.drawMirroredTile(g, (ResourceLoader.hudOffsets[12 + (ResourceLoader.selectedIndex * 2)] - heroes[ResourceLoader.selectedIndex].width) - 8, ResourceLoader.hudOffsets[12 + (ResourceLoader.selectedIndex * 2) + 1] - heroes[ResourceLoader.selectedIndex].height, 16, 16, 0, ResourceLoader.hudImages[0]);
    }

    void drawFightGoods(Graphics g) {
        try {
            drawMenuPanel(g);
            g.setClip(0, 0, 240, 320);
            g.drawImage(ResourceLoader.fightIcons[2], 35, 53, 20);
            ResourceLoader.drawMirroredTile(g, 120, 53, 85, 130, 0, ResourceLoader.fightIcons[2]);
            int left = 40;
            int top = 65;
            // lastGoodsIndex of -1 means that no goods matched, so the list and description are
            // skipped.
            if (lastGoodsIndex != -1 && ResourceLoader.shopBlobs != null && ResourceLoader.shopGoods != null) {
                // the list shows four rows; the cursor picks the first or second page
                if (listCursor < 4) {
                    g.setColor(9133849);
                    g.fillRect(left, top + listCursor * 20, 136, 17);
                    g.setColor(10842136);
                    g.fillRect(left + 1, top + 2 + listCursor * 20, 134, 14);
                    g.setColor(12550423);
                    g.fillRect(left + 2, top + 4 + listCursor * 20, 132, 11);
                    g.setColor(14258710);
                    g.fillRect(left + 2, top + 6 + listCursor * 20, 132, 8);
                    g.setColor(15966997);
                    g.fillRect(left + 2, top + 8 + listCursor * 20, 132, 5);
                    // The first page shows at most slots 0..3 even when more goods exist.
                    int last = lastGoodsIndex <= 3 ? lastGoodsIndex : 3;
                    for (int i = 0; i <= last; i++) {
                        if (equipSlots[i] != -1) {
                            if (i == listCursor) {
                                g.setColor(16120515);
                            } else {
                                g.setColor(11971479);
                            }
                            // Column 2 of the entry holds a 1-based icon number; subtracting 1
                            // gives the tile cell.
                            ResourceLoader.drawTileCell(g, left + 9, i * 20 + top, 10, 16, ChaseController.entryTable[equipSlots[i]][2] - 1, ResourceLoader.goodsIcons[2]);
                            g.setClip(0, 0, 240, 320);
                            g.drawString(ResourceLoader.itemTexts[ChaseController.entryTable[equipSlots[i]][0]], left + 40, i * 20 + top - 1, 20);
                            g.drawString(new StringBuffer().append(" * ").append(ChaseController.entryTable[equipSlots[i]][4]).toString(), left + 100, i * 20 + top, 20);
                        }
                    }
                } else {
                    g.setColor(9133849);
                    g.fillRect(left, top + (listCursor - 4) * 20, 136, 17);
                    g.setColor(10842136);
                    g.fillRect(left + 1, top + 2 + (listCursor - 4) * 20, 134, 14);
                    g.setColor(12550423);
                    g.fillRect(left + 2, top + 4 + (listCursor - 4) * 20, 132, 11);
                    g.setColor(14258710);
                    g.fillRect(left + 2, top + 6 + (listCursor - 4) * 20, 132, 8);
                    g.setColor(15966997);
                    g.fillRect(left + 2, top + 8 + (listCursor - 4) * 20, 132, 5);
                    for (int i = 4; i <= lastGoodsIndex; i++) {
                        if (equipSlots[i] != -1) {
                            if (i == listCursor) {
                                g.setColor(16120515);
                            } else {
                                g.setColor(11971479);
                            }
                            ResourceLoader.drawTileCell(g, left + 9, (i - 4) * 20 + top, 10, 16, ChaseController.entryTable[equipSlots[i]][2] - 1, ResourceLoader.goodsIcons[2]);
                            g.setClip(0, 0, 240, 320);
                            g.drawString(ResourceLoader.itemTexts[ChaseController.entryTable[equipSlots[i]][0]], left + 40, (i - 4) * 20 + top, 20);
                            g.drawString(new StringBuffer().append("* ").append(ChaseController.entryTable[equipSlots[i]][4]).toString(), left + 100, (i - 4) * 20 + top, 20);
                        }
                    }
                }
                g.setColor(16120515);
                g.setClip(38, 153, 160, 24);
                // The description reads from slot listCursor, so listCursor must point to a filled
                // slot; a slot holding -1 would index entryTable with -1.
                String description = ResourceLoader.itemTexts[ChaseController.entryTable[equipSlots[listCursor]][3]];
                if (marqueeX > -font.stringWidth("好") * description.length() + 30) {
                    marqueeX--;
                } else {
                    marqueeX = 160;
                }
                g.drawString(description, marqueeX + 20, 158, 20);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(" drawFightGoods er : ").append(ex).toString());
        }
    }

    /**
     * Returns the first empty (-1) slot, or -1 when all slots are full.
     */
    static int findFreeGoodsSlot() {
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the slot list from scratch: it keeps every entryTable row whose item id appears in
     * shop list 9, in entryTable order. lastGoodsIndex ends up as the index of the last filled
     * slot, or -1 when none match.
     */
    static void refreshGoodsSlots() {
        for (int i = 0; i < equipSlots.length; i++) {
            equipSlots[i] = -1;
        }
        lastGoodsIndex = -1;
        if (ResourceLoader.shopBlobs == null || ChaseController.entryTable == null) {
            System.out.println(" shop null or goods null");
            return;
        }
        for (int i2 = 0; i2 < ChaseController.entryTable.length; i2++) {
            if (ChaseController.entryTable[i2][0] != -1) {
                for (int j = 0; j < ResourceLoader.shopBlobs[9].length; j++) {
                    // An id that appears twice in the shop list fills two slots with the same row.
                    if (ChaseController.entryTable[i2][0] == ResourceLoader.shopBlobs[9][j]) {
                        int slot = findFreeGoodsSlot();
                        // Once every slot is full, further matches are dropped without notice.
                        if (slot != -1) {
                            equipSlots[slot] = (byte) i2;
                            lastGoodsIndex++;
                        }
                    }
                }
            }
        }
    }

    void collectBattleEntries() {
        int count = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].visible) {
                // Kind 1 means a hero and kind 2 means an enemy. posY is used as the depth, so
                // units lower on the screen are drawn over those above them.
                setDrawEntry(count, 1, i, heroes[i].posY);
                count++;
            }
        }
        for (int i = 0; i < enumTotal; i++) {
            if (enemies[i].visible) {
                setDrawEntry(count, 2, i, enemies[i].posY);
                count++;
            }
        }
        sortDrawEntries(count);
    }

    void drawBattleUnits(Graphics g) {
        collectBattleEntries();
        for (int i = 0; i < drawCount; i++) {
            switch (drawOrder[i][0]) {
                case 1:
                    heroes[drawOrder[i][1]].draw(g);
                    break;
                case 2:
                    enemies[drawOrder[i][1]].draw(g);
                    break;
                default:
                    break;
            }
        }
    }

    void setDrawEntry(int slot, int kind, int index, int depth) {
        drawOrder[slot][0] = kind;
        drawOrder[slot][1] = index;
        drawOrder[slot][2] = depth;
    }

    // bubble sort of the first entries by depth so that nearer units are drawn last
    void sortDrawEntries(int count) {
        // Only the first count entries take part; entries past count keep stale data from an
        // earlier frame and are neither sorted nor drawn.
        drawCount = count;
        int end = count;
        while (--end >= 0) {
            for (int i = 0; i < end; i++) {
                // Strict greater-than keeps equal depths in their collected order, so when two
                // units share a posY the one collected first is drawn first.
                if (drawOrder[i][0] != 0 && drawOrder[i][2] > drawOrder[i + 1][2]) {
                    int[] tmp = new int[3];
                    tmp[0] = drawOrder[i][0];
                    tmp[1] = drawOrder[i][1];
                    tmp[2] = drawOrder[i][2];
                    drawOrder[i][0] = drawOrder[i + 1][0];
                    drawOrder[i + 1][0] = tmp[0];
                    drawOrder[i][1] = drawOrder[i + 1][1];
                    drawOrder[i + 1][1] = tmp[1];
                    drawOrder[i][2] = drawOrder[i + 1][2];
                    drawOrder[i + 1][2] = tmp[2];
                }
            }
        }
    }

    void collectMapEntries() {
        int count = 0;
        if (mapPlayer != null) {
            setDrawEntry(count, 1, 0, mapPlayer.posY);
            count++;
        }
        for (int i = 0; i < mapSprites[0].length; i++) {
            if (mapSprites[0][i].visible) {
                setDrawEntry(count, 2, i, mapSprites[0][i].posY);
                count++;
            }
            if (mapSprites[1][i].visible) {
                setDrawEntry(count, 3, i, mapSprites[1][i].posY);
                count++;
            }
        }
        // Map objects are left out of the draw list in game states 10 and 11.
        if (gameState != 10 && gameState != 11 && mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i] != null && mapObjects[i].visible) {
                    // Objects sort by their top edge (posY minus height) rather than their foot,
                    // so a tall object sorts ahead of a unit standing at the same posY.
                    setDrawEntry(count, 4, i, mapObjects[i].posY - mapObjects[i].height);
                    count++;
                }
            }
        }
        sortDrawEntries(count);
    }

    boolean isEventReady() {
        // Event condition type 0 is always ready. Type 4 never is. Any other type is checked by
        // checkEventCondition.
        if (charData[eventIndex][0] == 0) {
            return true;
        }
        if (charData[eventIndex][0] != 4) {
            return checkEventCondition(eventIndex, -1);
        }
        return false;
    }

    void drawMapEntries(Graphics g) {
        collectMapEntries();
        for (int i = 0; i < drawCount; i++) {
            switch (drawOrder[i][0]) {
                case 1:
                    mapPlayer.draw(g);
                    break;
                case 2:
                    mapSprites[0][drawOrder[i][1]].draw(g);
                    // blinking marker above the sprite the current event points at
                    if (eventIndex < eventTypes.length && (eventTypes[eventIndex] == 0 && mapSprites[0][drawOrder[i][1]].eventId == eventData[eventIndex][3]
                            || eventTypes[eventIndex] == 1 && mapSprites[0][drawOrder[i][1]].eventId == eventData[eventIndex][4] && isEventReady()
                            || eventTypes[eventIndex] == 2 && mapSprites[0][drawOrder[i][1]].eventId == eventData[eventIndex + 1][3])) {
                        // Flips the marker frame every 5 calls. Every marked sprite shares this
                        // timer, so two markers on screen advance it twice per frame.
                        markerTimer++;
                        if (markerTimer == 5) {
                            markerFrame = 1;
                        } else if (markerTimer == 10) {
                            markerFrame = 0;
                            markerTimer = 0;
                        }
                        ResourceLoader.drawTileCell(g, mapSprites[0][drawOrder[i][1]].posX - ResourceLoader.viewX - 7, mapSprites[0][drawOrder[i][1]].posY - ResourceLoader.viewY - 35,
                                14, 16, markerFrame, ResourceLoader.questMarker);
                    }
                    break;
                case 3:
                    mapSprites[1][drawOrder[i][1]].draw(g);
                    break;
                case 4:
                    mapObjects[drawOrder[i][1]].draw(g);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layers are painted back to front: map, then sorted entities, then foreground, effects, and
     * finally UI. Reordering these calls changes what covers what.
     */
    public void drawGameWorld(Graphics g) {
        try {
            ResourceLoader.drawMapBackground(g);
            ResourceLoader.drawMapLayer(g);
            drawMapEntries(g);
            ResourceLoader.drawMapForeground(g);
            ResourceLoader.drawMapOverlay(g);
            drawSceneEffects(g);
            drawWeather(g);
            // The counters advance only when the world has been drawn, so anything driven by them
            // stops while this method is not called.
            ResourceLoader.frameCounter++;
            worldTick++;
            ChaseController.drawEffects(g);
            MapObject.drawAll(g);
            drawDialog(g);
            drawHud(g);
            drawPopups(g);
            drawTransition(g);
            drawOverlayText(g);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(" game world draw err: ").append(ex).toString());
        }
    }
}
