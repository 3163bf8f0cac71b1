package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    static int gameState;
    static final byte CHANNEL_SOUND = 3;
    static int loadStep;
    static int nextScreen;
    static int menuMode2;
    static final byte MENU_BAG = 3;
    static int menuIndex2;
    static int menuState;
    static int currentMenu;
    static int cursorPos;
    static int cursorColumn;
    static boolean canProceed;
    static int blinkFrame;
    static ChaseController camera2;
    static BattleUnit[] heroes;
    static Creature[][] actors;
    static boolean done;
    static boolean animating;
    static int[] slotIds;
    static int itemCount;
    static int selectedSlot;
    static int menuIndex;
    static int tick;
    static int experience;
    static boolean captureRequested;
    static int heroState;
    static int actionIndex;
    static int[] expTable;
    static boolean needRedraw;
    static boolean actionPending;
    static final byte MENU_WILL = 6;
    static int[] damageValues;
    public static int frameTick;

    /**
     * 检查当前选中物品是否满足使用条件
     */
    public void checkCurrentStep() {
        // canProceed is left untouched when the cursor is past the end of the list or the item's
        // column 0 value falls in 70 to 77, so it keeps its previous result.
        if (ResourceLoader.cursorIndex < ResourceLoader.shopBlobs[currentMenu].length) {
            final byte actionId = ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex];
            // Column 0 below 10, or from 41 to 69, always passes; the other listed ranges must
            // meet the level stored in column 4.
            if (ResourceLoader.itemTable[actionId][0] < 10) {
                canProceed = true;
            } else if (ResourceLoader.itemTable[actionId][0] < 26) {
                checkLevelReached(ResourceLoader.itemTable[actionId][4]);
            } else if (ResourceLoader.itemTable[actionId][0] < 41) {
                checkLevelReached(ResourceLoader.itemTable[actionId][4]);
            } else if (ResourceLoader.itemTable[actionId][0] < 70) {
                canProceed = true;
            } else if (ResourceLoader.itemTable[actionId][0] > 77 && ResourceLoader.itemTable[actionId][0] < 93) {
                checkLevelReached(ResourceLoader.itemTable[actionId][4]);
            } else if (ResourceLoader.itemTable[actionId][0] > 92) {
                checkLevelReached(ResourceLoader.itemTable[actionId][4]);
            }
        }
    }

    /**
     * 如果 1号队员 达到指定值
     */
    public static void checkLevelReached(int level) {
        // The level requirement is checked against the first hero's hp field, using >=, so equal
        // values pass.
        if ((heroes[0].hp >= level)) {
            canProceed = true;
        } else {
            canProceed = false;
        }
    }


    /**
     * 根据 actionIndex 换算成档位
     */
    void updateRankTier() {
        experience = 0;
        // actionIndex values up to 3 map to tier 0, 4 and 5 to tier 1, 6 through 11 to tier 2, and
        // 12 or more to tier 3. Negative values also give 0.
        if (actionIndex > 3 && actionIndex < 6) {
            experience = 1;
        } else if (actionIndex >= 6 && actionIndex < 12) {
            experience = 2;
        } else if (actionIndex >= 12) {
            experience = 3;
        }
    }

    /**
     * 处理玩家的按键事件
     *
     * @param direction 按键编号
     */
    public void handleInput(int direction) {
        switch (menuState) {
            case 1:
                int count = ResourceLoader.shopBlobs[currentMenu].length;
                switch (direction) {
                    case 1:
                        // The shop grid has two columns, so up moves back by 2. When the cursor
                        // lands on or past the last entry it steps back one more.
                        if (ResourceLoader.cursorIndex >= 2 && ResourceLoader.cursorIndex < count) {
                            ResourceLoader.cursorIndex -= 2;
                        }
                        if (ResourceLoader.cursorIndex >= count - 1) {
                            ResourceLoader.cursorIndex = ResourceLoader.cursorIndex - 1;
                        }
                        tick = 0;
                        break;
                    case 2:
                        if (ResourceLoader.cursorIndex < count - 2) {
                            // In Java, % keeps the sign of the dividend, so (cursorIndex - 1) % 2
                            // is -1, 0 or 1 and this test always passes. The else branch, which
                            // needs a remainder of at least 2, can never run.
                            if ((ResourceLoader.cursorIndex - 1) % 2 <= 1) {
                                ResourceLoader.cursorIndex = ResourceLoader.cursorIndex + 2;
                            } else if (ResourceLoader.cursorIndex % 2 >= 2) {
                                ResourceLoader.cursorIndex = 0;
                            }
                        }
                        tick = 0;
                        break;
                    case 3:
                        ResourceLoader.stepCursorBackwardTo(0, count - 1);
                        tick = 0;
                        break;
                    case 4:
                        ResourceLoader.stepCursorForwardTo(count - 1, 0);
                        tick = 0;
                        break;
                    case 5:
                        if (ResourceLoader.cursorIndex < ResourceLoader.shopBlobs[currentMenu].length) {
                            if (currentMenu == 8) {
                                // In the menu-8 branch the canProceed check is skipped, so only
                                // the itemTable column 3 requirement is tested against gameTurn
                                // before moving to the confirm state 3; any shortfall leads to
                                // state 5.
                                if (ResourceLoader.gameTurn >= ResourceLoader.itemTable[ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex]][3]) {
                                    cursorPos = 0;
                                    menuState = 3;
                                } else {
                                    menuState = 5;
                                }
                            } else {
                                // Outside menu 8, canProceed from checkCurrentStep gates the
                                // purchase first, and failing it leads to state 6 before the
                                // gameTurn cost is even compared.
                                if (canProceed) {
                                    if (ResourceLoader.gameTurn >= ResourceLoader.itemTable[ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex]][3]) {
                                        cursorPos = 0;
                                        menuState = 3;
                                    } else {
                                        menuState = 5;
                                    }
                                } else {
                                    menuState = 6;
                                }
                            }

                        }
                        break;
                    case 6:
                        ResourceLoader.cursorIndex = 0;
                        if (isSpecialMode(currentMenu)) {
                            menuState = 8;
                            break;
                        }
                        menuState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (direction) {
                    case 1:
                        if (!isSpecialMode(currentMenu)) {
                            if (ResourceLoader.cursorIndex >= 2 && ResourceLoader.cursorIndex < itemCount) {
                                ResourceLoader.cursorIndex -= 2;
                            }
                            // The itemCount != 0 guard keeps the cursor from being moved to -1
                            // when the list is empty.
                            if (ResourceLoader.cursorIndex > itemCount - 1 && itemCount != 0) {
                                ResourceLoader.cursorIndex--;
                            }
                            tick = 0;
                            break;
                        }
                        ResourceLoader.cursorIndex = ResourceLoader.cursorIndex <= 0 ? 0 : --ResourceLoader.cursorIndex;
                        break;
                    case 2: {
                        if (!isSpecialMode(currentMenu)) {
                            if (ResourceLoader.cursorIndex < itemCount - 2) {
                                if ((ResourceLoader.cursorIndex - 1) % 2 <= 1) {
                                    ResourceLoader.cursorIndex += 2;
                                } else if (ResourceLoader.cursorIndex % 2 >= 2) {
                                    ResourceLoader.cursorIndex = 0;
                                }
                            }
                            tick = 0;
                            break;
                        }
                        // The cursor is clamped to the last item, or to 0 when the list is empty,
                        // so it never goes past itemCount - 1 in the single-column mode.
                        int last = itemCount == 0 ? 0 : itemCount - 1;
                        ResourceLoader.cursorIndex = ResourceLoader.cursorIndex >= last ? last : ++ResourceLoader.cursorIndex;
                        break;
                    }
                    case 3:
                        ResourceLoader.cursorIndex = ResourceLoader.cursorIndex <= 0 ? 0 : --ResourceLoader.cursorIndex;
                        tick = 0;
                        break;
                    case 4: {
                        int last = itemCount == 0 ? 0 : itemCount - 1;
                        ResourceLoader.cursorIndex = ResourceLoader.cursorIndex >= last ? last : ++ResourceLoader.cursorIndex;
                        break;
                    }
                    case 5:
                        if (isSpecialMode(currentMenu)) {
                            // slotIds uses -1 to mark an empty slot; only occupied slots open the
                            // confirm state 7.
                            if (slotIds[ResourceLoader.cursorIndex] != -1) {
                                menuState = 7;
                            }
                            break;
                        }
                        if (slotIds[ResourceLoader.cursorIndex] != -1) {
                            menuState = 7;
                        }
                        break;
                    case 6:
                        ResourceLoader.cursorIndex = 0;
                        menuState = 8;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (direction) {
                    case 3:
                        // Confirm dialogs have two buttons, 0 and 1. Position 0 means yes in
                        // states 3 and 7.
                        cursorPos = cursorPos != 0 ? --cursorPos : 0;
                        break;
                    case 4:
                        cursorPos = cursorPos != 1 ? ++cursorPos : 1;
                        break;
                    case 5:
                        if (cursorPos == 0) {
                            // actionId stays -1 when the cursor is past the shop list or
                            // currentMenu is -1, and it is then used as an array index in the
                            // registerSlot call below.
                            byte actionId = -1;
                            if (ResourceLoader.cursorIndex < ResourceLoader.shopBlobs[currentMenu].length) {
                                if (currentMenu != -1) {
                                    actionId = ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex];
                                }
                            }
                            // Only when registerSlot returns true does the cost in itemTable
                            // column 3 get subtracted; a false return goes to state 4 and charges
                            // nothing.
                            if (!ChaseController.registerSlot(actionId, ResourceLoader.itemTable[actionId][1],
                                    ResourceLoader.itemTable[actionId][2], ResourceLoader.itemTable[actionId][ResourceLoader.itemTable[actionId].length - 1],
                                    false, -1)) {
                                menuState = 4;
                                break;
                            }
                            menuState = 1;
                            ChaseController.subtractAmount((ResourceLoader.itemTable[ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex]][3]));
                        } else {
                            cursorPos = 0;
                            menuState = 1;
                        }
                        break;
                    case 6:
                        cursorPos = 0;
                        menuState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 5:
            case 6:
                if (direction != 0) {
                    menuState = 1;
                }
                break;
            case 7:
                switch (direction) {
                    case 3:
                        cursorPos = cursorPos != 0 ? --cursorPos : 0;
                        break;
                    case 4:
                        cursorPos = cursorPos != 1 ? ++cursorPos : 1;
                        break;
                    case 5:
                        if (cursorPos == 0) {
                            int itemId;		// 该值用于查表
                            if (isSpecialMode(currentMenu)) {
                                itemId = ChaseController.entryTable[slotIds[ResourceLoader.cursorIndex]][0];
                            } else {
                                itemId = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][0];
                            }

                            // Items whose itemTable column 1 is 12 are not sold here; the flow
                            // goes to state 9, which waits for key 5 or 6 and then returns to
                            // state 2.
                            if (ResourceLoader.itemTable[itemId][1] == 12) {
                                menuState = 9;
                                break;
                            }
                            // Selling refunds half the cost by shifting right once, rounding down:
                            // a cost of 25 returns 12, and a cost of 1 returns 0.
                            ChaseController.addAmount(((ResourceLoader.itemTable[itemId][3]) >> 1));
                            ChaseController.releaseSlot(slotIds[ResourceLoader.cursorIndex], ResourceLoader.itemTable[itemId][1]);
                            // For column 1 values 4 through 10 the slot is always emptied after
                            // release; for other types it is emptied only once the entryTable
                            // count in column 4 falls below 1.
                            switch (ResourceLoader.itemTable[itemId][1]) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                    slotIds[ResourceLoader.cursorIndex] = -1;
                                    break;
                                default:
                                    // This reads entryTable even when the item was looked up
                                    // through activeSlots, so both tables are indexed by the same
                                    // slotIds value here.
                                    if (ChaseController.entryTable[slotIds[ResourceLoader.cursorIndex]][4] < 1) {		// 数量用完时清空槽位
                                        slotIds[ResourceLoader.cursorIndex] = -1;
                                    }
                                    break;
                            }
                            menuState = 2;
                        } else {
                            cursorPos = 0;
                            menuState = 2;
                        }
                        break;
                    case 6:
                        cursorPos = 0;
                        menuState = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (direction) {
                    case 1:
                        ResourceLoader.stepCursorBackward(0);
                        break;
                    case 2:
                        ResourceLoader.stepCursorForward(1);
                        break;
                    case 5:
                        // Entry 0 of this two-choice prompt returns to the menu root or shop list,
                        // and entry 1 builds the sell list with a filter chosen by currentMenu.
                        if (ResourceLoader.cursorIndex == 0) {
                            ResourceLoader.cursorIndex = 0;
                            updateRankTier();
                            if (isSpecialMode(currentMenu)) {
                                tick = 0;
                                menuState = 1;
                            } else {
                                menuState = 0;
                            }
                        } else {
                            ResourceLoader.cursorIndex = 0;
                            if (currentMenu == 0) {
                                filterEffects(-1);
                            } else if (currentMenu == 8) {
                                filterEffects(11);
                            } else {
                                filterBattleRows(6);
                            }
                            menuState = 2;
                        }
                        break;
                    case 6:
                        ResourceLoader.cursorIndex = 0;
                        setPhase(0);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                if (direction != 5 && direction != 6) {
                    break;
                }
                cursorPos = 0;
                menuState = 2;
                break;
            default:
                switch (direction) {
                    case 3:
                        // cursorColumn wraps across eight columns, 0 to 7, where column 7 opens
                        // state 8 and the others open a shop list.
                        cursorColumn = cursorColumn <= 0 ? 7 : --cursorColumn;
                        updateRankTier();
                        break;
                    case 4:
                        cursorColumn = cursorColumn >= 7 ? 0 : ++cursorColumn;
                        updateRankTier();
                        break;
                    case 5:
                        switch (cursorColumn) {
                            case 0:
                                // experience, set by updateRankTier, must stay in the range 0 to 3
                                // because it indexes these four-entry arrays; for example,
                                // actionIndex 7 gives 2, which picks menu 25 in this column.
                                currentMenu = (new byte[] {13, 19, 25, 5})[experience];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 1:
                                currentMenu = (new byte[] {14, 20, 26, 6})[experience];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 2:
                                currentMenu = (new byte[] {15, 21, 27, 7})[experience];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 3:
                                currentMenu = (new byte[] {10, 16, 22, 2})[experience];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 4:
                                currentMenu = (new byte[] {11, 17, 23, 3})[experience];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 5:
                                currentMenu = (new byte[] {12, 18, 24, 4})[experience];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 6:
                                currentMenu = 1;
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 7:
                                menuState = 8;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        menuState = 8;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * 返回最后一个非空槽位的下标
     */
    static int countAvailableSlots() {
        int span = 0;
        int counter2 = 0;
        // currentMenu below 1 scans entryTable; any other menu scans activeSlots.
        if (currentMenu < 1) {
            for (int index = 0; index < ChaseController.entryTable.length; ++index) {
                if (ChaseController.entryTable[index][0] == -1) {
                    continue;
                }
                ++counter2;
                span = index;
            }
            // This returns the index of the last occupied entry, except when the occupied count
            // equals that index, in which case the count is returned. For example, occupied
            // entries at 0 and 2 give count 2 and index 2, so 2 is returned.
            return counter2 != span ? span : counter2;
        } else {
            for (int index = 0; index < ChaseController.activeSlots.length; ++index) {
                if (ChaseController.activeSlots[index][0] == -1) {
                    continue;
                }
                ++counter2;
                span = index;
            }
            return counter2 != span ? span : counter2;
        }
    }

    static void drawSpotlight(Graphics g) {
        if (ResourceLoader.circleImage != null) {
            // width is half the circle image's width, used as its radius. The four black
            // rectangles around it cover the rest of the 240x320 screen.
            final int width = ResourceLoader.circleImage.getWidth() >> 1;
            g.setClip(0, 0, 240, 320);
            if (menuMode2 != 12) {
                g.drawImage(ResourceLoader.circleImage, ResourceLoader.toScreenX(camera2.focusX - width), ResourceLoader.toScreenY(camera2.focusY - width), 20);
                g.setColor(0x0);
                g.fillRect(0,
                        0,
                        240,
                        camera2.focusY < width ? 0 : Math.abs(ResourceLoader.viewY - (camera2.focusY - width)));
                g.fillRect(
                        0,
                        ResourceLoader.toScreenY(camera2.focusY + width),
                        240,
                        320 - ResourceLoader.toScreenY(camera2.focusY + width));
                g.fillRect(0, 0, camera2.focusX < width ? 0 : Math.abs(ResourceLoader.viewX - (camera2.focusX - width)), 320);
                g.fillRect(ResourceLoader.toScreenX(camera2.focusX + width), 0, 240 - Math.abs(ResourceLoader.viewX - (camera2.focusX + width)), 320);
            } else {
                // Mode 12 uses the cursor's screen coordinates directly, without any camera
                // conversion.
                g.drawImage(ResourceLoader.circleImage, camera2.cursorX - width, camera2.cursorY - width, 20);
                g.setColor(0x0);
                g.fillRect(0, 0, 240, camera2.cursorY - width); 			// 屏幕上边
                g.fillRect(0, camera2.cursorY + width, 240, 320 - (camera2.cursorY + width)); // 屏幕下边
                g.fillRect(0, 0, camera2.cursorX - width, 320);             // 屏幕左边
                g.fillRect(camera2.cursorX + width, 0, 240 - (camera2.cursorX + width), 320);			// 屏幕右边
            }
        }
    }

    static void drawSnapshot(Graphics g, int strength) {
        if (done) {
            g.setClip(0, 0, 240, 320);
            g.clipRect(0, 0, 240, 320);

            // The tint fill is built for each snapshot and dropped right after drawing, so the
            // full 240x320 int array is not kept in memory between frames. The done flag makes
            // this happen once per request.
            expTable = createTintFill(240, 320, 100);
            if (expTable != null) g.drawRGB(expTable, 0, 240, 0, 0, 240, 320, true);
            expTable = null;
            done = false;
        }
    }

    /**
     * 绘制场景切换的条纹/圆形过渡效果
     */
    private final void drawHud(Graphics g) {
        // bar starts at the current tick and changes by 1 and 2 in turn for each stripe, so the
        // stripes open in a staggered way. Negative values are clamped to 0.
        int bar = tick;
        int line = 1;
        int size = 14;
        int wide_time = 11;

        g.setClip(0, 0, 240, 320);
        g.setColor(0x0);

        switch (menuIndex) {
            case 1:
                // This draws 14 horizontal stripes 24 pixels apart, from the bottom of the screen
                // up; 14 times 24 is 336, which covers the 320-pixel height.
                for (int x = 0, y = (size - 1) * 24; x < size; x++, y -= 24) {
                    g.fillRect(0, y + bar - 20, 240, 38 - bar);
                    bar += (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                // The loop adds about 21 to bar, so this ends once the starting tick is roughly 29
                // or more. Closing effects test bar after it has shrunk, so they wait for a larger
                // tick.
                if (bar >= 50) {
                    menuIndex = 0;
                }
                break;
            case 2:
                for (int x = 0, y = 0; x < size; x++, y += 24) {
                    g.fillRect(0, y, 240, bar);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                // Once the screen is covered, the closing wipe switches loadStep to nextScreen and
                // starts the matching opening wipe, 1 for horizontal and 3 for vertical.
                if (bar >= 24) {
                    loadStep = nextScreen;
                    menuIndex = 1;
                    tick = 0;
                    ResourceLoader.cursorIndex = 0;
                }
                break;
            case 3:
                for (int x = 0, y = (wide_time - 1) * 22; x < wide_time; x++, y -= 22) {
                    g.fillRect(y + bar - 10, 0, 30 - bar, 320);
                    bar += (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 50) {
                    menuIndex = 0;
                }
                break;
            case 4:
                // This draws 11 vertical stripes 22 pixels apart; 11 times 22 is 242, which covers
                // the 240-pixel width.
                for (int x = 0, y = 0; x < wide_time; x++, y += 22) {
                    g.fillRect(y, 0, bar, 320);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    loadStep = nextScreen;
                    menuIndex = 3;
                    tick = 0;
                    ResourceLoader.cursorIndex = 0;
                }
                break;
            case 5:
                for (int x = 0, y = (size - 1) * 24; x < size; x++, y -= 24) {
                    g.fillRect(0, y, 240, 24 - bar);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 24) {
                    menuIndex = 0;
                }
                break;
            case 6:
                for (int x = 0, y = (wide_time - 1) * 22; x < wide_time; x++, y -= 22) {
                    g.fillRect(y, 0, 22 - bar, 320);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    menuIndex = 0;
                }
                break;
            case 8:
                g.setColor(0);
                // The circle's diameter is 10 times tick, centered on the screen. At tick 30 it is
                // 300 wide, and then the scene switches to state 4.
                g.fillArc(240 - tick * 10 >> 1, 320 - tick * 10 >> 1, tick * 10, tick * 10, 0, 360);
                if (tick >= 30) {
                    animating = false;
                    ResourceLoader.clearFightImages();
                    ResourceLoader.loadNpcImages();
                    menuMode2 = 1;
                    gameState = 4;
                    ResourceLoader.playMusicForStage(4);
                    menuIndex = 1;
                    tick = 0;
                    blinkFrame = 0;
                }
                break;
            case 9:
                for (int x = 0, y = 0; x < wide_time; x++, y += 22) {
                    g.fillRect(y, 0, bar, 320);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    ResourceLoader.loadNpcImages();
                    animating = false;
                    ResourceLoader.clearFightImages();
                    menuMode2 = 1;
                    gameState = 4;
                    ResourceLoader.playMusicForStage(4);
                    menuIndex = 3;
                    tick = 0;
                }
                break;
            case 10:
                for (int x = 0, y = 0; x < size; x++, y += 24) {
                    g.fillRect(0, y, 240, bar);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 24) {
                    loadStep = nextScreen;
                    menuIndex = 1;
                    tick = 0;
                    enterScene(-1);
                }
                break;
            case 11:
                for (int x = 0, y = 0; x < wide_time; x++, y += 22) {
                    g.fillRect(y, 0, bar, 320);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    // The door table entry supplies columns 5 and 6 as the position, 7 as the
                    // frame set and 4 as the stage id. These are applied before changeState(4).
                    camera2.setPosition(Creature.doorTable[Creature.doorIndex][5], Creature.doorTable[Creature.doorIndex][6]);
                    camera2.setFrameSet(Creature.doorTable[Creature.doorIndex][7]);
                    ResourceLoader.stageId = Creature.doorTable[Creature.doorIndex][4];
                    menuMode2 = 0;
                    changeState(4);
                    menuIndex = 3;
                    tick = 0;
                }
                break;
            case 12:
                for (int x = 0, y = 0; x < wide_time; x++, y += 22) {
                    g.fillRect(y, 0, bar, 320);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    resetBattle();
                    ResourceLoader.clearFightImages();
                    ResourceLoader.loadNpcImages();
                    animating = false;
                    // selectedSlot must index a creature in actors[1] here, because the call runs
                    // right after the battle reset.
                    actors[1][selectedSlot].isNew = true;
                    actors[1][selectedSlot].setState((byte) 2);
                    setPhase(1);
                    gameState = 4;
                    ResourceLoader.playMusicForStage(gameState);
                    menuIndex = 3;
                    tick = 0;
                }
                break;
            case 13:
                for (int x = 0, y = (wide_time - 1) * 22; x < wide_time; x++, y -= 22) {
                    // This is a small version of the vertical wipe limited to a 30-pixel band
                    // starting at y 24. When it finishes in game state 9, it sets actionPending.
                    g.fillRect(y + bar - 10, 24, 30 - bar, 30);
                    bar += (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 50) {
                    menuIndex = 0;
                    if (gameState == 9) {
                        actionPending = true;
                    }
                }
                break;
            case 14:
                for (int x = 0, y = 0; x < wide_time; x++, y += 22) {
                    g.fillRect(y, 24, bar, 30);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    loadStep = nextScreen;
                    menuIndex = 13;
                    tick = 0;
                }
                break;
            default:
                break;
        }
    }
}
