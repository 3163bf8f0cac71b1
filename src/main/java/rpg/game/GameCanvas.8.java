package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    // Screen width
    static final int SCREEN_WIDTH = 240;
    // Screen height
    static final int SCREEN_HEIGHT = 320;

    static final Font smallFont;
    static final Font largeFont;
    static int gameState;
    static final byte PHASE_REVEAL = 3;
    static int loadStep;
    static final byte PHASE_COVERED = 2;
    static int menuMode2;
    static final byte PHASE_IDLE = 0;
    static final byte FIGHT_OVER = 7;
    static final byte MODE_COUNTDOWN = 9;
    static int alertType;
    static final byte SCREEN_MENU = 3;
    static final byte FIGHT_WON = 6;
    static int battleOutcome;
    static int baseY;
    static final int KEY_UP = 1;
    static final int FIGHT_RUNNING = 1;
    static final int KEY_BACK = 6;
    static final int KEY_SKIP = 7;
    static boolean bagFull;
    static boolean holdFlag;
    static int[] counters;
    static int frameTick;
    static ChaseController camera2;
    static ResourceLoader battleManager;
    static BattleUnit[] heroes;
    static BattleUnit2[] enemies;
    static int stepCount;
    static boolean doneFlag;
    static boolean animating;
    static int enemyCount;
    static int chapter;
    static int expGain;
    static boolean cartoonReady;
    static int frameCounter2;
    static boolean readyFlag;
    static int imageX;
    static int screenWidth;
    static int arcAngle;
    static int cursorIndex2;
    static int cursorRow;
    static int scrollDir;
    static int offsetY;
    static int offsetX;
    static int menuIndex;
    static int tick;
    static boolean needRedraw;
    static int returnState;
    static int gold;
    static boolean firstTurn;
    static int blinkTimer;
    static int targetMode;
    // Fade phase: 0 idle, 1 covering, 2 covered, 3 uncovering
    static byte phase;
    static boolean lockFlag;
    static int markCount;
    static int rangeValue;
    static int listIndex;
    static boolean busy;
    static final int[] frameTable;
    static int pageIndex;
    static int actionIndex;
    // Pixels of the fade overlay
    static int[] expTable;
    static int fadeAlpha;
    static boolean captureScreen;
    static boolean captureRequested;
    static int keyState;
    static String[] messages;
    static boolean autoBattle;
    static final byte SCREEN_PLAY = 4;
    static final byte MODE_DIALOG = 6;
    static int[] spareTable;
    static int loadedSlots;
    static byte[] gameFlag;
    static String[][] dialogLines;
    static final int PHASE_FADE_IN = 1;
    static String savedText;
    static int spareValue;

    /**
     * Dispatches per-frame logic by menu mode. Modes 0, 1, 10, 12 and 13 share the in-game update.
     */
    public void tick() {
        switch (menuMode2) {
            case 8:
                updateScroll();
                break;
            case 2:
                loadMenuResources();
                break;
            case 3:
                updateMenu();
                break;
            case 10:
            case 0:
            case 1:
            case 12:
            case 13:
                updateGame2();
                break;
            case 5:
                // Waits until the fade fully covers the screen before leaving and releasing the
                // fail image, so the switch is never visible.
                if (phase == 2) {
                    GameCanvas.changeState(3);
                    loadStep = 0;
                    ResourceLoader.failImage = null;
                    ResourceLoader.stageId = 0;
                    System.gc();
                }
                break;
            case 9:
                if (needRedraw) {
                    GameCanvas.setLevel(229);
                    setSubState(6);
                }
                // The arc shrinks one step every two ticks and stops at 5. At that point the mode
                // falls back to sub-state 1.
                if (tick % 2 == 0) {
                    arcAngle--;
                }
                if (arcAngle <= 5) {
                    arcAngle = 5;
                    setSubState(1);
                }
                break;
            case 14:
                updateIntro();
                break;
            case 4:
                updateTitleSlide();
                break;
            case 6:
                drawMarkers();
                break;
        }
        // The tick counter stands still while any fade runs, so timed sequences pause under the
        // overlay. Mode 2 advances five times faster than the others.
        if (phase == 0) {
            if (menuMode2 == 2) {
                this.tick += 10;
            } else {
                this.tick += 2;
            }
        }

        frameCounter2++;
    }

    /**
     * Runs the intro in two halves. While gold is 0 to 3 the image scrolls; while gold is 4 to 7
     * it stays put. A fade separates each half from the next screen.
     */
    private void updateIntro() {
        if (phase == 0) {
            // A new page appears every 3 ticks and stops at the end of frameTable. At 2 ticks per
            // frame, that is one page about every 1.5 frames.
            if (this.tick != 0 && this.tick % 3 == 0 && pageIndex < frameTable.length) {
                pageIndex++;
            }
            if (gold <= 3) {
                imageX--;
                // Clamp so the image's right edge stays on the 240 px screen. For example, a 400
                // px wide image stops at x = -160.
                if (imageX <= 240 - ResourceLoader.introImages[0].getWidth()) {
                    imageX = 240 - ResourceLoader.introImages[0].getWidth();
                }
                // Each page group lasts 84 ticks, which is 42 frames at +2 per frame. gold counts
                // the finished groups.
                if (this.tick >= 84) {
                    this.tick = 0;
                    pageIndex = 0;
                    gold++;
                    if (gold == 3) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
            } else {
                if (this.tick >= 84) {
                    this.tick = 0;
                    pageIndex = 0;
                    gold++;
                    if (gold == 7) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
            }
        } else if (phase == 2) {
            // Covered after the first half: gold moves to 4 so the second half runs, and the
            // screen uncovers.
            if (gold == 3) {
                gold = 4;
                phase = 3;
            } else if (gold == 7) {
                // Covered after the second half: the intro images are released before the battle
                // loads, and the overlay starts from fully opaque.
                ResourceLoader.introImages[0] = ResourceLoader.introImages[1] = null;
                startBattle();
                phase = 3;
                fadeAlpha = 255;
                this.tick = gold = imageX = 0;
                screenWidth = 240;
            }
        }
    }

    /**
     * Title sequence. gold 0 scrolls text off to the left, gold 1 slides the image in, gold 2
     * moves the text to x = 10, and gold 3 fades out to the menu.
     */
    private void updateTitleSlide() {
        if (phase == 0) {
            if (gold == 0 || gold == 2) {
                screenWidth -= 3;
                // With gold 0 the text must be fully off screen. The limit is the line's character
                // count times the width of one wide glyph; for example, 10 characters at 12 px
                // wide gives -120.
                if (screenWidth <= (gold == 0 ? -dialogLines[10][0].length() * smallFont.stringWidth("汪") : 10)) {
                    screenWidth = gold == 0 ? 240 : 10;
                    gold = gold == 0 ? 1 : 3;
                    if (gold == 3) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
            } else if (gold == 1) {
                imageX -= 3;
                if (imageX <= 240 - ResourceLoader.winImage.getWidth()) {
                    imageX = 240 - ResourceLoader.winImage.getWidth();
                    gold = 2;
                }
            }
        } else if (phase == 2) {
            // Leaving the title while covered: the title image and the dialog text are dropped so
            // their memory can be reclaimed.
            if (gold == 3) {
                changeState(3);
                loadStep = 0;
                gold = 2;
                ResourceLoader.winImage = null;
                dialogLines = null;
                System.gc();
            }
        }
    }

    /**
     * Each list step moves the view by 22 px vertically and 16 px horizontally. Row 0 and row 5
     * are the top and bottom visible rows, so six rows show at a time.
     */
    private void updateScroll() {
        // Cursor on the top visible row
        if (cursorRow == 0) {
            if (cursorIndex2 <= ResourceLoader.levelTable.length - 6) {
                scrollDir = 0;
            }
        } else if (cursorRow == 5) {
            // Cursor on the bottom visible row
            if (cursorIndex2 >= 5) {
                scrollDir = 1;
            }
        } else {
            scrollDir = 2; // No scrolling
        }
        // Scroll the list to keep the cursor visible
        if (counters[1] == 1 || counters[1] == 50) {
            // Up key
            if (scrollDir == 0) {
                offsetY = -cursorIndex2 * 22;
                offsetX = cursorIndex2 * 16;
            }
        } else if (counters[1] == 2 || counters[1] == 56) {
            // Down key
            if (scrollDir == 1) {
                // The bottom row is row 5, so the view starts five entries above the cursor. For
                // example, cursor 8 gives offsetY -66 and offsetX 48.
                offsetY = -(cursorIndex2 - 5) * 22;
                offsetX = (cursorIndex2 - 5) * 16;
            }
        }
    }

    public void onPointer(int keyCode, int keyExtra) {
        switch (menuMode2) {
            case 0:
            case 1:
                handleKeyCommand(keyCode, keyExtra);
                break;

            case 11:
            case 6:
                handleLongKey(keyCode);
                keyReleased(keyCode);
                break;

            case 3:
                handleInput(keyCode);
                break;

            case 2:
                handleKeyAction(keyCode);
                break;

            case 5:
                if (keyCode != 0) {
                    if (phase == 0) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
                break;

            case 8:
                handleMenuKey(keyCode);
                break;

            case 7:
                handleKey(keyCode);
                break;

            case 9:
                if (keyCode == 7) {
                    setSubState(1);
                }
                break;

            // While the coin box is shown, any key closes it and returns to play. Otherwise a key
            // press does something only while busy is set.
            case 13:
                if (keyCode != 0) {
                    if (Trap.showCoinBox) {
                        menuMode2 = 1;
                        gameState = 4;
                        Trap.showCoinBox = false;
                        return;
                    }
                    if (!busy)
                        return;
                    busy = false;
                    setSubState(10);
                }
                break;

            case 14:
                if (keyCode == 7) {
                    startBattle();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Both the list index and the visible row are clamped separately. The row stays in 0 to 5 and
     * the index stays within levelTable.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case 1:
                cursorIndex2 = cursorIndex2 > 0 ? --cursorIndex2 : 0;
                cursorRow = cursorRow > 0 ? --cursorRow : 0;
                break;
            case 2:
                cursorIndex2 = cursorIndex2 < ResourceLoader.levelTable.length - 1 ? ++cursorIndex2
                        : ResourceLoader.levelTable.length - 1;
                cursorRow = cursorRow < 5 ? ++cursorRow : 5;
                break;
            case 5:
                // Stays -1 unless a stage change happens, and it decides the menu mode picked
                // below.
                int previousStage = -1;
                // Only an unlocked stage other than the current one
                if (ResourceLoader.stateFlags[cursorIndex2] != 0) {
                    if (ResourceLoader.stageId != ResourceLoader.levelTable[cursorIndex2]) {
                        Trap.saveRoute();
                        // Free transient images
                        ResourceLoader.clearTransImages();
                        // Remember the current stage
                        previousStage = ResourceLoader.stageId;
                        ResourceLoader.stageId = ResourceLoader.levelTable[cursorIndex2];
                        // Start position
                        camera2.posX = ResourceLoader.spawnTable[cursorIndex2 * 3];
                        camera2.posY = ResourceLoader.spawnTable[cursorIndex2 * 3 + 1];
                        // Player frame set
                        camera2.frameSet = ResourceLoader.spawnTable[cursorIndex2 * 3 + 2];
                        changeState(4);
                        // First stage
                        if (cursorIndex2 == 0) {
                            menuMode2 = 1;
                            setSubState(0);
                            return;
                        }
                        // Coming from stage 1 selects mode 0. Any other earlier stage selects mode
                        // 1.
                        menuMode2 = previousStage != 1 ? 1 : 0;
                        setSubState(1);
                    }
                }
                break;
            case 6:
                // Return to previous screen
                ResourceLoader.clearTransImages();
                menuMode2 = returnState;
                // Leaving resets the cursor and scroll so the list reopens at the top.
                cursorRow = cursorIndex2 = 0;
                scrollDir = 0;
                returnState = 0;
                offsetY = 0;
                break;
            default:
                break;
        }
    }

    public void onHide() {
    }

    /**
     * Sets up a new game. The global reset must run before the heroes and tables are loaded,
     * because it clears the caches and actor images they use.
     */
    void startBattle() {
        resetGame();
        ChaseController.resetTables();
        camera2.begin(35, 100, 2, 100);
        // The three heroes are initialised with fixed argument lists; only the first value, the y
        // value and a few stats differ between them.
        heroes[0].reset(1, 150, 205, 236, 999, 999, 210, 100, 6, 10, 0, 999, 999, 0, 100, 100, 84, 8);
        heroes[1].reset(3, 150, 212, 205, 999, 999, 110, 100, 6, 2, 0, 999, 999, 1, 100, 100, 84, 8);
        heroes[2].reset(4, 150, 212, 267, 999, 999, 155, 100, 7, 7, 0, 999, 999, 2, 100, 100, 84, 8);
        ResourceLoader.stateFlags[0] = 1;
        battleManager.loadSkipTables();
        battleManager.loadRoleData();
        battleManager.loadFrameData();
        battleManager.loadEffectData();
        firstTurn = true;
        enemyCount = 1;
        chapter = 50;
        ResourceLoader.mapIndex = 6;
        changeState(5);
    }

    /**
     * Clears the per-run state: play time, route and switch caches, and event flags. Only actor
     * image 0 is reloaded.
     */
    static void resetGame() {
        startTimer();
        ResourceLoader.playSeconds = 0;
        Trap.routeCache = new int[7][5];
        Trap.stateCache = new short[26][6];
        Trap.cacheCount = 0;
        Trap.switchValues = new short[22];
        gameFlag = null;
        gameFlag = new byte[15];
        actionIndex = 0;
        loadedSlots = 0;
        keyState = 0;
        for (int i = 0; i < 2; i++) {
            ResourceLoader.actorImages[i] = null;
        }
        ResourceLoader.loadActorImage(0);
    }

    static void beginStage() {
        resetActors();
        ResourceLoader.clearFightImages();
        ResourceLoader.resetMapState();
        ResourceLoader.loadScriptArrays(3);
        // The row for the current demo phase supplies the position (5, 6), the frame set (7) and
        // the stage id (4).
        short[] row = Creature.ACTIONS[Creature.demoPhase];
        camera2.setPosition(row[5], row[6]);
        camera2.setFrameSet(row[7]);
        ResourceLoader.stageId = row[4];
        menuMode2 = 0;
        changeState(4);
    }

    void drawCartoon(Graphics g) {
    }

    public void paintOptions(Graphics g) {

        // A 15-step vertical gradient that is symmetric around its middle.
        int[] rgbBackground = { 0x0C0808, 0x150D0D, 0x1D1212, 0x281919, 0x392323, 0x4A2D2D, 0x4A2D2D, 0x4A2D2D,
                0x4A2D2D, 0x4A2D2D, 0x392323, 0x281919, 0x1D1212, 0x150D0D, 0x0C0808 };

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Black background
        g.setColor(0x0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Background
        for (int i = 0; i < rgbBackground.length; i++) {
            // RGB value
            g.setColor(rgbBackground[i]);
            // Paint 5 pixel high strips
            g.fillRect(0, 17 + i * 5, SCREEN_WIDTH, 5);
        }

        // Highlight the selected option
        drawButton(g, (SCREEN_WIDTH >> 1) - 17, ResourceLoader.cursorIndex == 0 ? 123 : 159, 0x4A2D2D);
        drawShadowText(g, "音乐设置", SCREEN_WIDTH >> 1, 45, 0xB88989, 17);
        drawShadowText(g, "开启", SCREEN_WIDTH >> 1, 125, 0xB88989, 17);
        drawShadowText(g, "关闭", SCREEN_WIDTH >> 1, 161, 0xB88989, 17);
    }

    /**
     * Draws the box plus two 2 px rules, one above it and one under it.
     */
    private void drawButton(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.fillRect(x, y, 35, 20);
        g.fillRect(0, y - 1, x + 33, 2);
        g.fillRect(x + 1, y + 19, x + 33, 2);
    }

    public void onShow() {
    }

    public void onMenuSelect(int menuId) {
        switch (menuId) {
            case 1:
            case 2:
                // There are only two options, so up and down both toggle between 0 and 1.
                ResourceLoader.cursorIndex = ResourceLoader.cursorIndex > 0 ? 0 : 1;
                break;
            case 5:
            case 6:
                if (ResourceLoader.cursorIndex == 0) {
                    ResourceLoader.musicReady = true;
                    ResourceLoader.playMusicForStage(-1);
                } else {
                    ResourceLoader.musicReady = false;
                }
                changeState(3);
                break;
        }
    }

    /**
     * Battle banner. Mode 2 slides two coloured copies towards each other; mode 3 flashes the text
     * in random orange tones and then clears.
     */
    void paintMenu(Graphics g) {
        switch (targetMode) {
            case 2:
                g.setFont(largeFont);
                g.setColor(0xFF);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawString(messages[BattleUnit.mode], blinkTimer, 40, 17);
                g.setColor(0xFFFF);
                g.drawString(messages[BattleUnit.mode], SCREEN_WIDTH - blinkTimer, 40, 17);
                // At 11 px per frame the copies meet after 11 frames, when blinkTimer goes from 0
                // to 121.
                if (blinkTimer < 120) {
                    blinkTimer += 11;
                } else {
                    targetMode = 3;
                    blinkTimer = 0;
                }
                break;

            case 3:
                g.setFont(largeFont);
                g.setColor(200, ResourceLoader.randomRange(100, 200), 50);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawString(messages[BattleUnit.mode], 120, 40, 17);
                blinkTimer++;
                // The flash lasts 15 frames before the banner ends.
                if (blinkTimer > 14) {
                    targetMode = blinkTimer = 0;
                }
                break;
        }
    }

    static void clearFlags() {
        targetMode = blinkTimer = 0;
    }

    void paintBattle2(Graphics g) {
        // Records how far drawing got, so the log line shows which step threw.
        int flag = 0;

        try {
            switch (alertType) {
                case 8: // Escape
                    paintEscape(g);
                    break;

                case 0:
                case 10:
                    drawMenuPanel(g);
                    drawEffects(g);
                    break;

                case 1:
                case 7:
                    if (!ResourceLoader.loading) {
                        // Draw battle background
                        flag = 1;
                        drawBattleBase(g);
                        // Draw effects
                        flag = 2;
                        drawEffects(g);
                        // Draw snapshot
                        drawSnapshot(g, 0x50FF0000);
                    }
                    flag = 3;
                    paintMenu(g);
                    break;

                case 3:
                case 11:
                    // Draw battle command menu
                    flag = 4;
                    drawCommandPanel(g);
                    break;

                case 4:
                    flag = 5;
                    drawTargetCursor(g);
                    drawEffects(g);

                    paintMenu(g);
                    break;

                case 5:
                    drawFightGoods(g);
                    break;

                case 6:
                    drawBattleBase(g);
                    drawEffects(g);
                    paintResult(g);
                    break;

                case 9:
                    drawSelectionCursor(g);
                    break;

                case 12:
                    drawSelectionCursor(g);
                    break;
            }

            drawOverlays(g);

            drawHud(g);
        } catch (Exception e) {
            System.out.println(" drawGameFight er : " + e + " bug :" + flag);
        }
    }

    public void paintEscape(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawFrame(g, 71, 96, 86, 26);
        if (battleOutcome == 0) {
            g.drawString("顺利逃脱！", SCREEN_WIDTH >> 1, 104, 17);
        } else {
            g.drawString("逃跑失败！", SCREEN_WIDTH >> 1, 104, 17);
        }
    }

    void paintResult(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawQueuedSprites(g);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Anchor 20 is TOP | LEFT. The mirrored tiles below complete the symmetric frame around x
        // = 120.
        g.drawImage(ResourceLoader.winImages[1], 57, 0, 20);
        g.drawImage(ResourceLoader.winImages[0], 20, 40, 20);

        ResourceLoader.drawMirroredTile(g, 120, 00, 63, 25, 0, ResourceLoader.winImages[1]);
        ResourceLoader.drawMirroredTile(g, 120, 40, 100, 120, 0, ResourceLoader.winImages[0]);

        // frameTick past 2 switches the title colour.
        if (frameTick > 2) {
            g.setColor(0xFFF6);
        } else {
            g.setColor(0xFFE900);
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawString("战斗胜利", SCREEN_WIDTH >> 1, 3, 17);

        if (battleOutcome == 0) {
            // In auto battle the reward lines appear one after another, as expGain passes 6, 12
            // and 18. Otherwise all of them show at once.
            if (expGain > 6 || !autoBattle) {
                g.drawString("经验+" + ResourceLoader.fightTurn, SCREEN_WIDTH >> 1, 51, 17);
            }
            if (expGain > 12 || !autoBattle) {
                g.drawString("金币+" + ResourceLoader.saveSlot, SCREEN_WIDTH >> 1, 91, 17);
            }
            if (expGain > 18 || !autoBattle) {
                if (bagFull) {
                    g.drawString("背包已满！", SCREEN_WIDTH >> 1, 131, 17);
                } else {
                    if (ResourceLoader.pendingEvent != -1) {
                        // Event ids above 40 also show a quantity.
                        if (ResourceLoader.pendingEvent > 40) {
                            g.drawString(ResourceLoader.stringTable[ResourceLoader.pendingEvent] + "+"
                                    + ResourceLoader.pendingRewards, SCREEN_WIDTH >> 1, 131, 17);
                        } else {
                            g.drawString(ResourceLoader.stringTable[ResourceLoader.pendingEvent], SCREEN_WIDTH >> 1, 131,
                                    17);
                        }
                    } else {
                        // No item
                        g.drawString("物品无", SCREEN_WIDTH >> 1, 131, 17);
                    }
                }
            }
        } else if (battleOutcome == 1) {
            if (heroes[0].startLevel < heroes[0].power) {
                g.drawString("兰斯升至" + heroes[0].power + "级", SCREEN_WIDTH >> 1, 51, 17);
            }
            if (heroes[1].startLevel < heroes[1].power) {
                g.drawString("蒙克升至" + heroes[1].power + "级", SCREEN_WIDTH >> 1, 91, 17);
            }
            if (heroes[2].startLevel < heroes[2].power) {
                g.drawString("弗雷姆升至" + heroes[2].power + "级", SCREEN_WIDTH >> 1, 131, 17);
            }
        } else if (battleOutcome == 2) {
            if (heroes[0].leveled) {
                // dialogLines[5] holds 8 skills per hero. levelUps starts at 1, so hero 1 reads
                // indices 8 to 15 and hero 2 reads indices 16 to 23.
                g.drawString("兰斯习得" + dialogLines[5][heroes[0].levelUps - 1], SCREEN_WIDTH >> 1, 51, 17);
            }
            if (heroes[1].leveled) {
                g.drawString("蒙克习得" + dialogLines[5][heroes[1].levelUps + 8 - 1], SCREEN_WIDTH >> 1, 91, 17);
            }
            if (heroes[2].leveled) {
                g.drawString("弗雷姆习得" + dialogLines[5][heroes[2].levelUps + 16 - 1], SCREEN_WIDTH >> 1, 131, 17);
            }
        }
    }

    void drawSplash2(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0x0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.failImage, SCREEN_WIDTH >> 1, 80, 17);
        g.setColor(0xFF0000);
        g.drawString("行动失败，全员阵亡", SCREEN_WIDTH >> 1, 180, 17);
        g.drawString("按任意键返回菜单", SCREEN_WIDTH >> 1, 220, 17);
    }

    /**
     * Drives the fade overlay through its phases. While covering, alpha rises 15 per call, so a
     * full cover from 0 takes 17 calls (17 × 15 = 255); uncovering takes another 17.
     */
    void updateFade() {
        if (phase > 0) {
            if (captureRequested) {
                fadeAlpha += 15;
                if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                    // Phase 2 means the screen is fully covered. The state code sees this and
                    // swaps content, then sets phase 3 to ask for the uncover. Phase 3 must not be
                    // pushed back to 2 here.
                    if (phase != 3) {
                        phase = 2;
                    }
                    // Uncovering starts only once the state code has set phase 3. Until then alpha
                    // stays held at 255.
                    if (phase == 3) {
                        captureRequested = false;
                        captureScreen = true;
                    }
                }
            }
            if (captureScreen) {
                fadeAlpha -= 15;
                // The fade is finished. Phase returns to 0 so tick() starts advancing the tick
                // counter again, and the pending event runs only after the screen is visible.
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    captureScreen = false;
                    frameTick = 0;
                    phase = 0;
                    if (actionIndex < gameFlag.length) {
                        runEvent(actionIndex, -1);
                        if (gameFlag[12] == 2 && gameFlag[13] == 0) {
                            setLevel(38);
                            setSubState(6);
                        }
                    }
                }
            }
            // The overlay pixels are rebuilt every frame while a fade runs, because the alpha
            // changes each step.
            expTable = createAlphaFill(240, 320, fadeAlpha);
        }
    }

    static void updateBattle() {
        switch (alertType) {
            case 8:
                // The escape message stays up for 30 frames before the outcome is applied.
                if (frameTick == 30) {
                    if (battleOutcome == 0) {
                        tick = 0;
                        menuIndex = 12;
                    } else {
                        heroes[BattleUnit.mode].actionTimer = 0;
                        heroes[BattleUnit.mode].tickTimers();
                        heroes[BattleUnit.mode].setState2((byte) 0);
                        animating = false;
                        loadMap(1);
                    }
                }
                frameTick++;
                break;

            case 6:
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].active) {
                        heroes[i].update();
                    }
                }
                updateBattle2();
                break;

            case 4:
            case 9:
            case 12:
                updateUnits();
                pauseGame();
                break;

            case 0:
                updateUnits();
                break;

            case 1:
                try {
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].active) {
                            if (heroes[i].state == 0) {
                                switch (heroes[i].actionMode) {
                                    case 0:
                                    case 1:
                                        if (BattleUnit2.actionCount != enemyCount) {
                                            if (heroes[i].canAct(222)) {
                                                cartoonReady = false;
                                                animating = true;
                                                BattleUnit.mode = i;
                                                tick = 0;
                                                menuIndex = 14;
                                                clearFlags();
                                                loadMap(0);
                                            }
                                        }
                                        break;
                                }
                            }
                            heroes[i].update();
                        }
                    }

                    pauseGame();

                    // Every enemy has acted and the current hero is idle. The turn ends only once
                    // all overlays are free.
                    if (BattleUnit2.actionCount == enemyCount) {
                        if (heroes[BattleUnit.mode].state == 0) {
                            if (allOverlaysFree()) {
                                // The first round is scripted: it enters the stage and then resets
                                // the heroes to their real stats.
                                if (firstTurn) {
                                    enterStage(0);
                                    firstTurn = false;
                                    initUnits();
                                } else {
                                    autoBattle = true;
                                    loadMap(6);
                                }
                            }
                        }
                    }

                    // Update enemies
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i].active) {
                            enemies[i].update(i);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(" updateGameFight er : " + ex);
                }
                break;

            case 7:
                if (phase == 2) {
                    setSubState(5);
                    gameState = 4;
                }
                break;

            default:
                break;
        }

        // Idle battle time runs 4 times faster and the victory screen 2 times faster than other
        // states.
        if (alertType == 0) {
            tick += 4;
        } else if (alertType == 6) {
            tick += 2;
        } else {
            tick++;
        }
        resetSession();
    }

    static void initUnits() {
        // 8 bytes per hero: hp, two paired stats, attack, defense, speed, power and level-ups.
        // Hero 1 starts at byte 8 and hero 2 at byte 16.
        byte[] unitStats = { 58, 12, 100, 7, 0, 6, 1, 1, 25, 33, 100, 2, 0, 6, 1, 1, 40, 20, 100, 5, 0, 7, 1, 1 };
        for (int i = 0; i < heroes.length; i++) {
            int b = i * 8;
            heroes[i].hp = heroes[i].maxHp = unitStats[b];
            heroes[i].spare3 = heroes[i].spare4 = unitStats[b + 1];
            heroes[i].spare5 = heroes[i].spare6 = unitStats[b + 2];
            heroes[i].attack = unitStats[b + 3];
            heroes[i].defense = unitStats[b + 4];
            heroes[i].speed = unitStats[b + 5];
            heroes[i].power = unitStats[b + 6];
            heroes[i].levelUps = unitStats[b + 7];
        }
    }

    static void updateUnits() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].active) {
                heroes[i].update();
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active) {
                enemies[i].update(i);
            }
        }
    }

    /**
     * Units in state 8 return to state 0 with 1 hp.
     */
    static void resetBattle() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].state == 8) {
                heroes[i].setState2((byte) 0);
                heroes[i].hp = 1;
            }
        }
    }

    static void resetUnitStats() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].bonusAttack = heroes[i].spare12 = heroes[i].spare8 = heroes[i].extraSpeed = heroes[i].spare9 = 0;
            heroes[i].spare10 = 10;
            heroes[i].spare11 = 0;
        }
    }
}
