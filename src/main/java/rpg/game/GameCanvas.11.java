package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    int actkey;
    static int state;
    static final byte FLAG_COMPLETED = 3;
    static int hight;
    static int st;
    static final byte STATE_SPLASH = 0;
    static int frameCounter4;
    static int cursorRow;
    static int subCursor;
    static int cursorIndex2;
    static int eno3;
    static int eno2;
    static int menuState;
    static int y;
    static int x;
    static final int FLAG_ACCEPTABLE = 1;
    static final int SUB_STATE_EVENT = 6;
    static int frameTick;
    static ChaseController camera;
    static Hero[] heroes;
    static Creature[][] actors;
    static Entity[] entities;
    static Trap[] traps;
    static int[][] drawQueue;
    static int drawCount;
    static boolean activeFlag;
    static int frameCounter2;
    static int wavei;
    static int auxCounter;
    static int gameOnStat;
    static int tick;
    static int blinkTimer;
    static byte dir;
    static byte[] costTable;
    static int blinkFrame;
    static int eno;
    static int nth;
    static boolean eventOn;
    int cursorRow2;
    static int actionIndex;
    static int[] params;
    static final byte STATE_MENU = 5;
    static int[] extraValues;
    static int loadedSlots;
    static byte[] eventStates;
    public static final short[][] eventData;
    public static final byte[][] charData;
    public static final short[][] priceTable;
    static String[][] dialogLines;
    static int auxValue;
    static int choosemap;

    static void drawHudIcons(Graphics graphics) {
        if(ResourceLoader.stageId == 1) {
            ResourceLoader.drawImageRegion(graphics, 0, 0, 18, 18, ResourceLoader.toScreenX(575), ResourceLoader.toScreenY(145), ResourceLoader.signImage);
            ResourceLoader.drawImageRegion(graphics, 36, 0, 18, 18, ResourceLoader.toScreenX(143), ResourceLoader.toScreenY(449), ResourceLoader.signImage);
            ResourceLoader.drawImageRegion(graphics, 18, 0, 18, 18, ResourceLoader.toScreenX(607), ResourceLoader.toScreenY(449), ResourceLoader.signImage);
        }

        // The assignment to camera.partner happens before the other tests, so it is refreshed on
        // every frame even when the hint is not drawn.
        if(((camera.partner = camera.findVisibleActor()) != null && isNpcNear(false) && state != 10) || hasAwakeEnemy()) {
            // The hint blinks on a ten-frame cycle: frame 1 from tick 5 to tick 9, frame 0
            // otherwise, then the timer wraps.
            blinkTimer++;
            if(blinkTimer == 5)
                blinkFrame = 1;
            else if(blinkTimer == 10) {
                blinkFrame = 0;
                blinkTimer = 0;
            }
            ResourceLoader.drawTileCell(graphics, camera.posX - ResourceLoader.viewX - 6, camera.posY - ResourceLoader.viewY - 40, 15, 14, blinkFrame, ResourceLoader.pressImage);
        }
    }

    static boolean hasAwakeEnemy() {
        if(traps != null) {
            for(int i = 0; i < traps.length; i++)
                if((traps[i].type == 0 || traps[i].type == 5 || traps[i].type == 13) && traps[i].active)
                    return true;

            return false;
        } else
            return false;
    }

    static void drawScrollingBackground(Graphics graphics) {
        if(st == 0 || st == 1) {
            // Once eno reaches 40 the bar slides down one pixel per frame until fully hidden;
            // below 40 it slides back up until nth returns to 0.
            if(eno >= 40) {
                nth--;
                // Clamped so nth never goes past minus the bar height.
                if(nth <= -ResourceLoader.statusBarImage.getHeight())
                    nth = -ResourceLoader.statusBarImage.getHeight();
            } else if(nth < 0)
                ++nth;
            else
                nth = 0;

            graphics.setClip(0, 0, 240, 320);
            // Anchor 20 is TOP|LEFT, so the bar's top edge sits at 320 + nth, sliding up from the
            // bottom edge.
            graphics.drawImage(ResourceLoader.statusBarImage, 0, 320 + nth, 20);
            drawBattleStats(graphics, 45, false);
        }
    }

    void drawTaskPopup(Graphics graphics) {
        if((eventOn && st != 6 && st != 11 && st != 10 && gameOnStat == 0 && dir == 0) || (eventOn && st == 10 && Creature.demoPhase == 5)) {
            graphics.setClip(0, 0, 240, 320);
            GameCanvas.drawFrame(graphics, 50, 96, 140, 26);
            // eventStates holds 1 for a newly accepted task and 2 for a finished one.
            if(eventStates[actionIndex] == 1)
                GameCanvas.drawTextBox(graphics, "接到新任务", 120, 105, 11, 17);
            else if(eventStates[actionIndex] == 2)
                if(eventData[actionIndex][9] != -1) {
                    if(actionIndex == 0)
                        GameCanvas.drawTextBox(graphics, "得到武器", 120, 105, 11, 17);
                    else if(priceTable[actionIndex][0] == 1)
                        GameCanvas.drawTextBox(graphics, new StringBuffer().append("得到").append(priceTable[actionIndex][1]).append("金钱").toString(), 120, 105, 11, 17);
                    else
                        GameCanvas.drawTextBox(graphics, new StringBuffer().append("得到").append(ResourceLoader.stringTable[ResourceLoader.pendingEvent]).append("*").append(ResourceLoader.pendingRewards).toString(), 120, 105, 11, 17);
                } else
                    GameCanvas.drawTextBox(graphics, "任务完成", 120, 105, 11, 17);
        }
    }

    void drawActionHint(Graphics graphics) {
        if((st == 10 || st == 11) && ResourceLoader.extraImage != null) {
            graphics.setClip(0, 0, 240, 320);
            if(Creature.demoPhase == 7)
                graphics.drawImage(ResourceLoader.extraImage, 100 - ResourceLoader.viewX, 75 - ResourceLoader.viewY, 20);
            else if(Creature.demoPhase == 8)
                graphics.drawImage(ResourceLoader.extraImage, 104 - ResourceLoader.viewX, 135 - ResourceLoader.viewY, 20);
        }
    }

    static void updateGame2()
    {
        try
        {
            if(gameOnStat == 0)
            {
                if(camera != null)
                    camera.act();
                updateNpcs();
                if(st != 13 && st != 12)
                {
                    // actors[0] and actors[1] are walked with one index, so the second row must be
                    // at least as long as the first.
                    for(int i = 0; i < actors[0].length; i++)
                    {
                        if(actors[0][i].visible)
                            if(st == 10)
                                actors[0][i].update();
                            else
                                actors[0][i].update();
                        if(actors[1][i].visible)
                            actors[1][i].update();
                    }

                }
            }
            drawMarkers();
            if(st == 12)
                camera.updatePhase();
            // A queued map change is applied only while the game is running, then cleared so it
            // fires once.
            if(gameOnStat == 0 && choosemap != -1)
            {
                GameCanvas.setLevel(choosemap);
                GameCanvas.setSubState(6);
                choosemap = -1;
            }
            // When task 14 is done while it is current, the story moves to task 16 and stage 9 is
            // entered.
            if(eventStates[14] == 2 && actionIndex == 14)
            {
                actionIndex = 16;
                GameCanvas.enterStage(9);
            }
            // Setting dir to 3 keeps this transition from firing again.
            if(dir == 2 && ResourceLoader.stageId == 62)
            {
                GameCanvas.setSubState(4);
                dir = 3;
            }
            // usedFlags[5] starts at -1 and is set to 1, so this stage-58 event plays only once
            // and waits until loading finishes.
            if(ResourceLoader.stageId == 58 && Trap.usedFlags[5] == -1 && !ResourceLoader.loading)
            {
                GameCanvas.setLevel(252);
                GameCanvas.setSubState(6);
                Trap.usedFlags[5] = 1;
            }
            if(Trap.cooldown > 0)
                Trap.cooldown--;
            // wavei grows by one every fourth tick and stops after passing 360.
            if(wavei <= 360 && tick % 4 == 0)
                wavei++;
            regenerateParty();
            updateTimers();
        }
        catch(Exception err)
        {
            System.out.println(new StringBuffer().append(" game word update er : ").append(err).toString());
        }
    }

    // Every 50 ticks on the map, restore a tenth of each hero's two capped stats
    static void regenerateParty()
    {
        // Runs only on sub-state 0 and only on ticks divisible by 50; handleKeyCommand resets tick
        // to 0 when opening the menu, which restarts this countdown.
        if(st == 0 && tick % 50 == 0)
        {
            // Assumes heroes holds at least three entries.
            for(int i = 0; i < 3; i++)
            {
                // Regen per tick is maxHp/10, snapped to maxHp when the gap is at most that step;
                // e.g. maxHp 95, hp 80: step 9, gap 15, so hp becomes 89, then 95 on the next
                // pass. A maxHp below 10 gives a step of 0, so such a hero never regains hp here.
                heroes[i].hp = heroes[i].hp >= heroes[i].maxHp || heroes[i].maxHp - heroes[i].hp <= (heroes[i].maxHp / 10) ? heroes[i].maxHp : heroes[i].hp + (heroes[i].maxHp / 10);
                // Same rule for spare3, capped by spare4: a value already at or above spare4 is
                // set back to spare4, never left above it.
                heroes[i].spare3 = heroes[i].spare3 >= heroes[i].spare4 || heroes[i].spare4 - heroes[i].spare3 <= (heroes[i].spare4 / 10) ? heroes[i].spare4 : heroes[i].spare3 + (heroes[i].spare4 / 10);
            }

        }
    }

    public void handleKeyCommand(int key, int code)
    {
        if(dir == 0 && gameOnStat == 0)
        {
            switch(key)
            {
            case 5: // '\005'
                // Key 5 opens the menu only when actkey is -6; the counters are reset so the menu
                // starts on its first page.
                if(actkey == -6)
                {
                    frameCounter4 = 0;
                    ResourceLoader.itemCursor = 0;
                    cursorRow = 0;
                    tick = 0;
                    frameTick = 1;
                    if(actionIndex < eventData.length)
                    {
                        // When the current event is type 1 and its id matches an entryTable row,
                        // that row's fifth column becomes loadedSlots; the last match wins.
                        for(int i = 0; i < ChaseController.entryTable.length; i++)
                            if(charData[actionIndex][0] == 1 && ChaseController.entryTable[i][0] == charData[actionIndex][1])
                                loadedSlots = ChaseController.entryTable[i][4];

                    }
                    GameCanvas.setSubState(2);
                }
                break;

            case 7: // '\007'
                // Key 7 works only on sub-state 1 and only after wavei has grown past 0.
                if(st == 1 && wavei > 0)
                {
                    tick = 0;
                    GameCanvas.setSubState(9);
                }
                break;

            default:
                camera.onCommand(code);
                break;
            }
            // Any key press closes the popup; if task 8 is done and task 9 is untouched, the
            // level-261 event starts.
            if(eventOn && st != 6 && key != 0)
            {
                eventOn = false;
                keyReleased(key);
                if(eventStates[8] == 2 && eventStates[9] == 0)
                {
                    GameCanvas.setLevel(261);
                    GameCanvas.setSubState(6);
                }
            }
        }
    }

    static void drawMarkers()
    {
        for(int i = 0; i < drawCount; i++)
        {
            // Each queue row is a kind (1 camera, 2 or 3 an actor in row 0 or 1) plus an actor
            // index in column 1; other kinds are skipped.
            switch(drawQueue[i][0])
            {
            case 1: // '\001'
                ResourceLoader.collectSpecialTiles(camera.posX - 8, camera.posY - 26, camera.posX + 8, camera.posY);
                break;

            case 2: // '\002'
                ResourceLoader.collectSpecialTiles(actors[0][drawQueue[i][1]].posX - 8, actors[0][drawQueue[i][1]].posY - 16, actors[0][drawQueue[i][1]].posX + 8, actors[0][drawQueue[i][1]].posY);
                break;

            case 3: // '\003'
                ResourceLoader.collectSpecialTiles(actors[1][drawQueue[i][1]].posX - 8, actors[1][drawQueue[i][1]].posY - 16, actors[1][drawQueue[i][1]].posX + 8, actors[1][drawQueue[i][1]].posY);
                break;
            }
        }

    }

    public void drawGameMenu(Graphics graphics)
    {
        try
        {
            graphics.drawImage(ResourceLoader.gameImages[0], 0, 0, 20);
            graphics.drawImage(ResourceLoader.gameImages[17], 0, 160, 20);
            // gameImages[2] is cut into seven equal horizontal strips and gameImages[1] into seven
            // equal columns, one per top-menu entry; itemCursor must therefore stay between 0 and
            // 6.
            ResourceLoader.drawImageRegion(graphics, 0, ResourceLoader.itemCursor * ResourceLoader.gameImages[2].getHeight() / 7, ResourceLoader.gameImages[2].getWidth(), ResourceLoader.gameImages[2].getHeight() / 7, 9, 5, ResourceLoader.gameImages[2]);
            ResourceLoader.drawImageRegion(graphics, (ResourceLoader.gameImages[1].getWidth() / 7) * ResourceLoader.itemCursor, 0, ResourceLoader.gameImages[1].getWidth() / 7, ResourceLoader.gameImages[1].getHeight(), 65 + ResourceLoader.itemCursor * 25, 5, ResourceLoader.gameImages[1]);
            switch(frameCounter4)
            {
            case 0: // '\0'
                graphics.setClip(0, 0, 240, 320);
                switch(ResourceLoader.itemCursor)
                {
                case 0: // '\0'
                    drawEquipment(graphics, false, false);
                    break;

                case 1: // '\001'
                    drawBagList(graphics, false);
                    break;

                case 2: // '\002'
                    drawPartyCards(graphics, -1);
                    break;

                case 3: // '\003'
                    drawInventoryPanel(graphics, false);
                    break;

                case 4: // '\004'
                    drawPartyCards(graphics, -1);
                    break;

                case 5: // '\005'
                    drawPanelFrame(graphics, 1, 28, 62);
                    drawPanelFrame(graphics, -1, 28, 86);
                    drawPanelFrame(graphics, 2, 28, 226);
                    drawTaskPanel(graphics);
                    break;

                case 6: // '\006'
                    for(int i = 0; i < 5; i++)
                    {
                        // Five save/load slot frames, stacked 45 pixels apart.
                        ResourceLoader.drawImageRegion(graphics, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), 26, 58 + 45 * i, ResourceLoader.gameImages[8]);
                        // gameImages[10] is used as five 19-pixel strips here, while case 7
                        // divides its height by 5; both agree only if the image is 95 pixels high.
                        ResourceLoader.drawImageRegion(graphics, 0, 19 * i, ResourceLoader.gameImages[10].getWidth(), ResourceLoader.gameImages[10].getHeight() / 5, 83, 67 + 45 * i, ResourceLoader.gameImages[10]);
                    }

                    break;
                }
                break;

            case 1: // '\001'
                switch(menuState)
                {
                case 0: // '\0'
                    drawEquipment(graphics, true, false);
                    break;

                case 1: // '\001'
                case 5: // '\005'
                    drawEquipment(graphics, true, true);
                    graphics.setClip(0, 0, 240, 320);
                    if(ChaseController.heroSlots[cursorRow][subCursor] != -1)
                    {
                        short textIndex = ResourceLoader.itemTable[ChaseController.heroSlots[cursorRow][subCursor]][ResourceLoader.itemTable[ChaseController.heroSlots[cursorRow][subCursor]].length - 1];
                        GameCanvas.drawTextBox(graphics, ResourceLoader.stringTable[textIndex], 20, 200, 11, 20);
                    }
                    if(menuState == 5)
                        drawMenuItems(graphics, new String[] {
                            "装备", "卸下", "返回"
                        }, 51, 68, eno2);
                    break;

                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                    GameCanvas.drawItemPage(graphics, cursorIndex2);
                    paintSlotBars(graphics, cursorIndex2);
                    graphics.setClip(0, 0, 240, 320);
                    if(menuState == 3)
                        drawMenuItems(graphics, new String[] {
                            "装备", "丢弃", "返回"
                        }, 51, 68, eno3);
                    else if(menuState == 4)
                    {
                        graphics.setColor(0x101829);
                        graphics.fillRect(0, 290, 240, 30);
                        graphics.setColor(0x31556b);
                        graphics.fillRect(2, 292, 236, 26);
                        drawShadowText(graphics, "级别不够", 88, 300, 0xf8f098, 17);
                    }
                    break;
                }
                break;

            case 2: // '\002'
                graphics.setClip(0, 0, 240, 320);
                int listY = 71;
                if(menuState != 2)
                    drawBagList(graphics, true);
                if(menuState == 1)
                    drawMenuItems(graphics, new String[] {
                        "使用", "丢弃", "返回"
                    }, 54, listY, subCursor);
                else if(menuState == 2)
                    drawPartyCards(graphics, cursorIndex2);
                else if(menuState == 3 || menuState == 5)
                {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0x101829);
                    graphics.fillRect(0, 290, 240, 30);
                    graphics.setColor(0x31556b);
                    graphics.fillRect(2, 292, 236, 26);
                    drawShadowText(graphics, menuState == 3 ? "不可以使用" : "无法丢弃", 120, 300, 0xf8f098, 17);
                } else if(menuState == 4)
                {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawShadowText(graphics, "回城了！", 120, 200, 0xf8f098, 17);
                    drawSprites(graphics, frameCounter2);
                }
                break;

            case 3: // '\003'
                if(menuState == 0)
                    drawPartyCards(graphics, cursorRow);
                else
                    GameCanvas.drawStatsPanel(graphics);
                break;

            case 4: // '\004'
                drawInventoryPanel(graphics, true);
                break;

            case 5: // '\005'
                if(menuState == 0)
                {
                    drawPartyCards(graphics, cursorRow);
                    break;
                }
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.drawScrollList(graphics, 15, 52, 200, 30, 5, true, cursorRow2, false);
                drawPanelFrame(graphics, 2, 28, 200);
                graphics.setClip(0, 0, 240, 320);
                if(cursorRow2 < 5)
                {
                    // At most five skill rows fit on a page; levelUps decides how many of this
                    // hero's eight entries are shown.
                    int visibleRows = heroes[cursorRow].levelUps > 5 ? 5 : heroes[cursorRow].levelUps;
                    // Each hero owns a block of eight entries in dialogLines[5] and costTable,
                    // starting at cursorRow * 8; the second page writes the same offset as
                    // cursorRow << 3.
                    for(int j = 0; j < visibleRows; j++)
                        drawShadowText(graphics, new StringBuffer().append(dialogLines[5][j + cursorRow * 8]).append("    / ").append(costTable[j + cursorRow * 8]).toString(), 48, 42 + j * 30, j != cursorRow2 ? 0x75a4ef : 0xffffff, 20);
                } else
                {
                    // Second page: rows 5 and up are drawn from the top again, so row i shows
                    // entry i + 5.
                    for(int i = 0; i < heroes[cursorRow].levelUps - 5; i++)
                        drawShadowText(graphics, new StringBuffer().append(dialogLines[5][i + 5 + (cursorRow << 3)]).append("    / ").append(costTable[i + 5 + (cursorRow << 3)]).toString(), 48, 42 + i * 30, i + 5 != cursorRow2 ? 0x75a4ef : 0xffffff, 20);

                }
                // cursorRow2 indexes the whole eight-entry block, not the visible page, so it must
                // stay below 8.
                GameCanvas.drawTextBox(graphics, dialogLines[6][cursorRow2 + (cursorRow << 3)], 29, 204, 10, 20);
                break;

            case 7: // '\007'
                switch(menuState)
                {
                case 0: // '\0'
                    for(int i = 0; i < 5; i++)
                    {
                        ResourceLoader.drawImageRegion(graphics, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (240 >> 1) - (ResourceLoader.gameImages[8].getWidth() >> 1), 58 + 45 * i, ResourceLoader.gameImages[8]);
                        ResourceLoader.drawImageRegion(graphics, 0, (ResourceLoader.gameImages[10].getHeight() / 5) * i, ResourceLoader.gameImages[10].getWidth(), ResourceLoader.gameImages[10].getHeight() / 5, 83, 67 + 45 * i, ResourceLoader.gameImages[10]);
                    }

                    for(int i = 0; i < 2; i++)
                    {
                        // Two cursor arrows mark the chosen row, one at each side of the panel.
                        graphics.setClip(40 + 149 * i, 72 + 45 * cursorRow2, 13, 10);
                        graphics.drawImage(ResourceLoader.gameImages[9], 40 + 149 * i, 72 + 45 * cursorRow2, 20);
                    }

                    break;

                case 1: // '\001'
                {
                    // timeRecord is read as four pairs: the even index is a used flag (1 means a
                    // save exists) and the odd index is the elapsed seconds.
                    int sec[] = new int[3];
                    graphics.setClip(0, 0, 240, 320);
                    for(int i = 0; i < 4; i++)
                    {
                        // Splits a stored second count into h:m:s; e.g. 3725 gives 1, 2 and 5,
                        // shown as 01：02：05. Hours are not capped, so 100 hours or more prints
                        // three digits.
                        sec[0] = ResourceLoader.timeRecord[i * 2 + 1] / 3600;
                        sec[1] = (ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600) / 60;
                        sec[2] = ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600 - sec[1] * 60;
                        ResourceLoader.drawImageRegion(graphics, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (240 >> 1) - (ResourceLoader.gameImages[8].getWidth() >> 1), 55 + 45 * i, ResourceLoader.gameImages[8]);
                        if(ResourceLoader.timeRecord[i * 2] == 1)
                            drawShadowText(graphics, new StringBuffer().append((new StringBuffer().append(sec[0] < 10 ? "0" : "").append(sec[0]).append("：")).append(sec[1] < 10 ? "0" : "").append(sec[1]).append("：").append(sec[2] < 10 ? "0" : "").append(sec[2]).toString()).toString(), 120, 64 + i * 45, 0xffffff, 17);
                        else
                            drawShadowText(graphics, "无记录", 120, 63 + i * 45, 0xffffff, 17);
                    }

                    for(int i = 0; i < 2; i++)
                    {
                        graphics.setClip(40 + 149 * i, 68 + 45 * cursorRow, 13, 10);
                        graphics.drawImage(ResourceLoader.gameImages[9], 40 + 149 * i, 68 + 45 * cursorRow, 20);
                    }

                    graphics.setClip(0, 0, 240, 320);
                    // hight holds the result of the last save: 1 success, 2 failure, 3 invalid;
                    // other values show no message.
                    if(hight == 1 || hight == 2 || hight == 3)
                    {
                        GameCanvas.drawFrame(graphics, 76, 96, 76, 26);
                        if(hight == 1)
                            drawShadowText(graphics, "保存成功", 120, 103, 0xffffff, 17);
                        else if(hight == 2)
                            drawShadowText(graphics, "保存失败", 120, 103, 0xffffff, 17);
                        else if(hight == 3)
                            drawShadowText(graphics, "存储无效", 120, 103, 0xffffff, 17);
                    }
                    break;
                }

                case 2: // '\002'
                {
                    int sec[] = new int[3];
                    graphics.setClip(0, 0, 240, 320);
                    for(int i = 0; i < 4; i++)
                    {
                        // Same h:m:s split as the save screen; the load list shows the same four
                        // slots.
                        sec[0] = ResourceLoader.timeRecord[i * 2 + 1] / 3600;
                        sec[1] = (ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600) / 60;
                        sec[2] = ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600 - sec[1] * 60;
                        ResourceLoader.drawImageRegion(graphics, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (240 >> 1) - (ResourceLoader.gameImages[8].getWidth() >> 1), 55 + 45 * i, ResourceLoader.gameImages[8]);
                        if(ResourceLoader.timeRecord[i * 2] == 1)
                            drawShadowText(graphics, new StringBuffer().append((new StringBuffer().append(sec[0] < 10 ? "0" : "").append(sec[0]).append("：")).append(sec[1] < 10 ? "0" : "").append(sec[1]).append("：").append(sec[2] < 10 ? "0" : "").append(sec[2]).toString()).toString(), 120, 64 + i * 45, 0xffffff, 17);
                        else
                            drawShadowText(graphics, "无记录", 120, 63 + i * 45, 0xffffff, 17);
                    }

                    for(int i = 0; i < 2; i++)
                    {
                        graphics.setClip(40 + 149 * i, 68 + 45 * cursorRow, 13, 10);
                        graphics.drawImage(ResourceLoader.gameImages[9], 40 + 149 * i, 68 + 45 * cursorRow, 20);
                    }

                    graphics.setClip(0, 0, 240, 320);
                    // On the load screen hight 1 means the chosen slot is empty.
                    if(hight == 1)
                    {
                        GameCanvas.drawFrame(graphics, 76, 96, 76, 26);
                        drawShadowText(graphics, "无存档", 120, 103, 0xffffff, 17);
                    }
                    break;
                }

                case 3: // '\003'
                    graphics.setClip(0, 0, 240, 320);
                    drawShadowText(graphics, "音乐设置", 240 >> 1, 100, 0xffffff, 17);
                    if(ResourceLoader.musicReady)
                        drawShadowText(graphics, "按确定键关闭音乐", 240 >> 1, 135, 0xffffff, 17);
                    else
                        drawShadowText(graphics, "按确定键开启音乐", 240 >> 1, 135, 0xffffff, 17);
                    break;

                case 4: // '\004'
                    graphics.setClip(0, 0, 240, 320);
                    drawHelpPage(graphics, cursorRow);
                    break;
                }
                break;
            }
        }
        catch(Exception err)
        {
            System.out.println(new StringBuffer().append(" draw game menu er: ").append(err).toString());
        }
    }
}
