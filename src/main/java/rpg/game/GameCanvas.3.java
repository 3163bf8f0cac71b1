package rpg.game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends FullCanvas
        implements Runnable {
    /** 最近一次按下的键码 */
    int frameCounter5;
    Thread gameThread;
    ///////////////////////////////////////////////////////////////////////
    // 字体
    ///////////////////////////////////////////////////////////////////////
    static final Font smallFont;
    static final Font largeFont;
    static int tickCount;
    ///////////////////////////////////////////////////////////////////////
    // 系统变量
    ///////////////////////////////////////////////////////////////////////
    static int gameState;
    static final byte STATE_SCENE = 3;
    static int sceneCounter;
    /** 暂停前的状态,恢复时使用 */
    static int nextScreen;
    static final byte STATE_MAIN_MENU = 1;
    static int phase;
    static final byte STATE_ENDING = 9;
    static final byte PHASE_FADE_IN = 12;
    static int alertType;
    static final byte STATE_PAUSE = 6;
    static final byte SCREEN_MAIN = 8;
    static final byte SCENE_CUTSCENE = 9;
    static int frameCounter4;
    static final int ACTION_CONFIRM = 1;
    String[] helpPages;
    static final int ACTION_BACK = 5;
    static final int ACTION_ITEM2 = 6;
    static final int ACTION_FLEE = 7;
    static int frameIndex;
    /** 按键状态: [0]当前按住的动作, [1]本帧的动作, [2]新按下的动作, [3]按住的动作 */
    static int[] counters;
    static int frameTick;
    static ChaseController camera2;
    static ResourceLoader battleManager;
    static Creature[][] actors;
    static int selectedIndex;
    static int hintIndex;
    /** 游戏载入的进度计数器, 范围0-200 */
    static int animCounter2;
    static int currentStage;
    static int flashTimer;
    static int damageFrame;
    static int damageX;
    static int damageY;
    static int damageValue;
    static boolean damageFlag;
    static byte menuMode2;
    static boolean toggleFlag;
    static int levelIndex;
    static boolean busyFlag;
    /** 屏幕快照像素 */
    static int[] expTable;
    static boolean cutscene;
    static boolean aborted;
    static int stageNumber;
    static int previousPhase;
    static int nextState;
    static int previousState;
    String[] aboutTexts;
    static int[] valueTable;
    public static final short[][] eventData;
    public static final byte[][] charData;
    static String[][] gameTexts;
    static int menuCursor;
    static String[] messageLines;
    ///////////////////////////////////////////////////////////////////////
    // 内部数据
    ///////////////////////////////////////////////////////////////////////
    private static String[] strings;
    private int decodeIndex = 0;
    /** 每帧的时间间隔 */
    private int bufferSize;
    private long runLimit;
    private static long elapsedMs;
    private Image splashImage;
    private byte formatVersion = 2;
    private int frameCount;
    private int idleCounter;
    private long lastIdleTime;
    private static int ks2;

    public GameCanvas() {
        gameThread = new Thread(this);
        helpPages = new String[]{"这是一个发生在神秘魔塔&中的冒险故事，玩家要操&作战士、弓箭手与法师组&成的三人团队来进行奇妙&的探险。其中战士以其强&大的物理攻击和辅助魔法&抗敌，弓箭手则以敏捷著&称，而法师能操纵强大的&元素系魔法。游戏以流行&的“怪物行走”遇敌模式&替代了传统RPG中枯燥的&“踩地雷”模式,可以让玩&", "家小心避开怪物的视线，&避免无谓的战斗。其中怪&物们都有着自己的视野，&一旦玩家被发现，它们就&会死死的追着不放。值得&一提的是，每个怪物都会&掉落各种奇特的材料，利&用这些材料可以在铁匠处&利用游戏中独特的锻造系&统来打造出更强大的武器&游戏中有着数十种丰富的&武器装备，它们的数量会&", "根据剧情的深入而不断的&增加。& &操作说明：&左软键：确定/弹出菜单&右软键：返回/关闭菜单&方向键：人物行走&“0”键：开启/关闭缩略&地图（只在迷宫中显示）&“5”键/中间键：与人物对话&"};
        aboutTexts = new String[]{"关于", "示例公司独家发行", "publisher.example", "客服电话：010-00000000", "客服信箱：",
                "service@support.example"};
        // The canvas is registered in GameContext before the first state change and before the
        // thread starts.
        GameContext.canvas = this;
        changeState(0);
        gameThread.start();
        initObjects();
        setFullScreenMode(true);
    }

    /**
     * 游戏状态转移
     * <p/>
     *
     * @param state
     *           目标状态
     */
    public static void changeState(int state) {
        // During loading (state 7), the request is the deferred target. Play its music and enter
        // it directly; previousState is left unchanged.
        if (gameState == 7) {
            ResourceLoader.playMusicForStage(state);
            enterState(state);
        } else {
            previousState = gameState;
            switch (state) {
                case 0:
                case 1:
                case 3:
                case 6:
                case 8:
                    enterState(state);
                    break;
                // 需要先进入载入状态
                case 4:
                case 5:
                case 9:
                    nextState = state;
                    gameState = 7;
                    hintIndex = -1;
                    if (!ResourceLoader.loading) {
                        battleManager.startLoadTask(state);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void setSubState(int i) {
        previousPhase = phase;
        phase = i;
        ResourceLoader.handleFightResult(i);
    }

    public static void playMusic(int i) {
        frameCounter4 = i;
        ResourceLoader.dispatchEvent(i);
    }

    public static void loadMap(int i) {
        alertType = i;
        ResourceLoader.loadMapData(i);
    }

    /**
     * This enters state 4 directly, without onStateEnter, so the view setup in onStateEnter's
     * state 4 branch is skipped here.
     */
    static void beginTransition(int x1, int y1, int x2, int y2) {
        camera2.startPursuit(x1, y1, x2, y2);
        phase = 12;
        gameState = 4;
    }

    /**
     * 更新载入进度
     */
    void updateProgress() {
        // Progress speeds up each frame: the step currentStage grows by 1 per frame once loading
        // has finished. Example: with steps 1, 2, 3, ... the counter reaches 200 after about 20
        // frames.
        animCounter2 += currentStage;
        if (!ResourceLoader.loading) {
            currentStage++;
        }
        // Progress is capped at 200. If data is still loading, the last step is undone, so the bar
        // waits just below full and never finishes early.
        if (animCounter2 >= 200) {
            animCounter2 = 200;
            if (!ResourceLoader.loading) {
                repaint();
                serviceRepaints();
                // Show the full bar for half a second before switching state.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Leave loading state 7. changeState sees state 7 and enters nextState directly.
                // Then the counters are reset for the next load.
                changeState(nextState);
                if (menuMode2 == 2) {
                    menuMode2 = 3;
                }
                animCounter2 = 0;
                currentStage = 1;
                if (phase != 10) {
                    Creature.demoPhase = -1;
                }
            } else {
                animCounter2 -= currentStage;
            }
        }
    }

    /**
     * 状态跳转
     * <p/>
     *
     * @param state
     *           下一状态
     */
    static void enterState(int state) {
        // The state is stored cast to byte, so values must fit in a byte.
        gameState = (byte) state;
        onStateEnter(state);
    }

    /**
     * 进入状态时的初始化
     * <p/>
     *
     * @param state
     *           下一状态
     */
    protected static void onStateEnter(int state) {
        switch (state) {
            case 0:
                ResourceLoader.loadLogoImages();
                ResourceLoader.initMusicPlayers();
                break;
            case 3:
            case 8:
                ResourceLoader.releaseMapResources();
                ResourceLoader.loadLoadingImages();
                if (menuMode2 == 2) {
                    menuMode2 = 3;
                }
                // Every entry in Trap.usedFlags is reset to -1 on entering state 3 or 8.
                for (int i = 0; i < Trap.usedFlags.length; i++) {
                    Trap.usedFlags[i] = -1;
                }
                break;
            case 4:
                // Center the view on the camera. The offsets of 120 and 160 are half of the
                // 240x320 screen.
                ResourceLoader.viewX = camera2.posX - 120;
                ResourceLoader.viewY = camera2.posY - 160;
                ResourceLoader.initView();
                break;
            case 5:
            case 9:
                ResourceLoader.cursorIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * 处理输入
     */
    protected void handleInput() {
        // Take this frame's new press into slot [1] and the held action into slot [0]. Then clear
        // slot [2], so each press is handled exactly once even though slot [3] stays set while the
        // key is held.
        counters[1] = counters[2];
        counters[0] = counters[3];
        counters[2] = 0;
        try {
            switch (gameState) {
                case 1:
                    onMenuSelect(counters[1]);
                    break;
                case 3:
                    if (menuMode2 == 0) {
                        handleKey2(counters[1]);
                    }
                    break;
                case 4:
                    handleMapKeys(counters[1], counters[0]);
                    break;
                case 5:
                    handleBattleKey(counters[1]);
                    break;
                case 6:
                    // 暂停中,任意键恢复
                    if (counters[1] != 0) {
                        gameState = nextScreen;
                        ResourceLoader.playMusicForStage(nextScreen);
                    }
                    break;
                case 9:
                    handleBattleInput();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println("input error , ex = " + ex);
        }
    }

    /**
     * 更新游戏逻辑
     */
    protected void updateGame() {
        try {
            updateFade();
            switch (gameState) {
                case 0:
                    updateSplash();
                    break;
                case 1:
                    onShow();
                    break;
                case 3:
                    onHide();
                    break;
                case 4:
                    tick();
                    break;
                case 5:
                case 9:
                    updateBattle();
                    break;
                case 7:
                    updateProgress();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println("update error , ex = " + ex);
        }
    }

    /**
     * 绘制当前画面
     * <p/>
     *
     * @param g
     *           画笔
     */
    public void paint(Graphics g) {
        // Until ks2 reaches 1, only the startup screen is painted. Each paint decodes one more
        // entry of strings, up to 20 entries.
        if (ks2 < 1) {
            if (decodeIndex < 20) {
                strings[decodeIndex] = decodeName(strings[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            if (splashImage != null) {
                Image i = splashImage;
                g.setColor(51, 255, 51);
                g.drawString("示例站点 以游会友", 120, 80, Graphics.HCENTER | Graphics.TOP);
                g.setColor(51, 255, 51);
                g.drawString("wap.site.example", 120, 120, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(i, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        try {
            g.setFont(smallFont);
            switch (gameState) {
                case 0:
                    drawSplash(g);
                    break;
                case 1:
                    paintOptions(g);
                    break;
                case 3:
                    drawScreen(g);
                    break;
                case 4:
                    drawScene(g);
                    break;
                case 5:
                case 9:
                    paintBattle2(g);
                    break;
                case 6:
                    drawPauseScreen(g);
                    break;
                case 7:
                    drawHintScreen(g);
                    break;
                case 8:
                    drawCartoon(g);
                    break;
                default:
                    break;
            }
            drawScreenCapture(g);
        } catch (Exception ex) {
            System.out.println("paint error , ex = " + ex);
        }
    }

    /**
     * 绘制暂停画面
     * <p/>
     *
     * @param g
     *           画笔
     */
    static void drawPauseScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFF000);
        g.drawString("暂停中，按任意键继续", 240 >> 1, 320 >> 1, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 绘制数字
     * <p/>
     *
     * @param g
     *           画笔
     * @param image
     *           图片
     * @param str
     *           字符串
     * @param x
     *           屏幕x坐标
     * @param y
     *           屏幕y坐标
     */
    public static final void drawDigits(Graphics g, Image image, String str, int x, int y) {
        // The digit image is a strip of 11 equal cells: 0 through 9, with '-' in cell 10. Each
        // glyph is clipped to one cell, and the strip is shifted left by n cells to show cell n.
        // Example: for '3', the strip is drawn 3*w to the left of the cell.
        int w = image.getWidth() / 11;
        int h = image.getHeight();
        for (int i = 0; i < str.length(); i++) {
            int pad = 0;
            int n;
            switch (str.charAt(i)) {
                case '-':
                    n = 10;
                    break;
                default:
                    n = (int) str.charAt(i) - '0';
            }
            g.setClip(x + (i * w), y, w, h);
            g.drawImage(image, x + (i * w) - (n * w), y, Graphics.LEFT | Graphics.TOP);
        }
        // Restore the full-screen clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 绘制伤害数字
     * <p/>
     *
     * @param g
     *           画笔
     */
    public static void drawDamageNumber(Graphics g) {
        if (damageFlag) {
            // The float-up frame advances every 4 paints, so the number shows for 5 frames (20
            // paints) and rises 14 px per frame.
            if (++flashTimer % 4 == 0) {
                damageFrame++;
            }
            if (damageFrame < 5) {
                // This assumes 9 px per digit for centering. Example: damageValue -123 is shown as
                // "123", and halfWidth = 3*9>>1 = 13.
                int halfWidth = String.valueOf(-damageValue).length() * 9 >> 1;
                drawDigits(g, ResourceLoader.digitsImage, String.valueOf(-damageValue), damageX - halfWidth,
                        damageY - 30 - (damageFrame * 7) * 2 - 9);
            } else {
                // When the animation ends, all fields are reset so the next hit starts from frame
                // 0.
                damageFlag = false;
                flashTimer = 0;
                damageFrame = 0;
                damageValue = 0;
            }
        }
    }

    /**
     * 绘制快照
     * <p/>
     *
     * @param g
     *           画笔
     */
    private void drawScreenCapture(Graphics g) {
        if (gameState != 7 && menuMode2 > 0) {
            g.setClip(0, 0, 240, 320);
            // The snapshot pixels are drawn once and then dropped, so later frames do not redraw
            // them.
            if ((cutscene || aborted) && expTable != null) {
                g.drawRGB(expTable, 0, 240, 0, 0, 240, 320, true);
                expTable = null;
            }
        }
    }

    void onLoadHook() {
    }

    /**
     * Main loop. While ks2 is below 1, only the startup screen runs. The thread then calls
     * incrementReadyLevel and initGame and exits, so it never reaches the frame loop below.
     */
    public void run() { // main game loop
        int m;
        if (ks2 < 1) {
            // 启动画面阶段,按固定帧间隔运行
            while (elapsedMs < runLimit) {
                if (isShown()) {
                    long startTime = System.currentTimeMillis();
                    onIdle();
                    repaint();
                    serviceRepaints();
                    // If a frame took less than bufferSize, sleep for the rest of it. Either way
                    // elapsedMs grows by exactly bufferSize, not by the real time spent.
                    if ((m = (int) ((System.currentTimeMillis()) - startTime)) < bufferSize) {
                        try {
                            Thread.sleep(bufferSize - m);
                        } catch (Exception e) {
                        }
                        elapsedMs += bufferSize;
                    } else {
                        elapsedMs += bufferSize;
                    }
                }
            }
            incrementReadyLevel();
            try {
                initGame();
            } catch (Exception e) {
            }
            return;
        }
        // Each frame lasts at least 50 ms. Setting gameState to -1 ends the loop and quits the
        // MIDlet.
        while (gameState != -1) {
            try {
                long startTime = System.currentTimeMillis() + 50;
                handleInput(); // Check inputs
                updateGame();
                repaint();
                serviceRepaints();
                // Busy-wait until the 50 ms deadline set before input handling.
                while (startTime > System.currentTimeMillis()) {
                    ;
                }
            } catch (Exception e) {
                System.out.println(" run er : " + e);
            }
        }
        GameMIDlet.quit();
    }

    public void hideNotify() {
        // When ks2 is 1, this hide only raises ks2 to 2 and does not pause.
        if (ks2 == 1) {
            ks2++;
            return;
        }
        // Remember the interrupted state in nextScreen and pause. Music is stopped here and
        // restarted on resume.
        if (gameState != 6) {
            ResourceLoader.stopAllMusic();
            nextScreen = gameState;
            changeState(6);
        }
    }

    public void showNotify() {
    }

    /**
     * 按键按下
     * <p/>
     *
     * @param keyCode
     */
    public void keyPressed(int keyCode) {
        frameCounter5 = keyCode;
        // A press sets both the one-shot slot [2] and the held slot [3]. keyReleased clears only
        // [3].
        counters[2] = counters[3] = mapKeyToAction(keyCode);
    }

    /**
     * 将键码映射到游戏动作
     * <p/>
     *
     * @param keyCode
     *           the key code
     *
     * @return the byte
     */
    protected byte mapKeyToAction(int keyCode) {
        // Negative codes are the platform's soft and direction keys, mapped alongside their
        // number-key equivalents. 0 means no action.
        switch (keyCode) {
            // 右软键
            case -7:
                return 6;

            // 左软键/中间键/5
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                return 5;

            case -4:
            case Canvas.KEY_NUM6:
                return 4;

            case -3:
            case Canvas.KEY_NUM4:
                return 3;

            case -2:
            case Canvas.KEY_NUM8:
                return 2;

            case -1:
            case Canvas.KEY_NUM2:
                return 1;

            case Canvas.KEY_POUND:
                return 11;

            case Canvas.KEY_STAR:
                return 12;

            case Canvas.KEY_NUM0:
                return 7;

            default:
                return 0;
        }
    }

    /**
     * 按键重复
     * <p/>
     *
     * @param keyCode
     *           按键事件
     */
    public void keyRepeated(int keyCode) {
    }

    /**
     * 释放键盘
     * <p/>
     *
     * @param keyCode
     *           the key code
     */
    public void keyReleased(int keyCode) {
        counters[3] = 0;
        int u = 0;
    }

    void onStart() {
    }

    /**
     * 绘制载入提示画面
     * <p/>
     *
     * @param g
     *           画笔
     */
    public void drawHintScreen(Graphics g) {
        if (phase == 10) {
            switch (Creature.demoPhase) {
                case 2:
                case 4:
                case 5:
                case 6:
                    drawLoadingScreen(g);
                    g.setColor(0xFFF000);
                    g.drawString("动画加载中", 120, 90, Graphics.HCENTER | Graphics.TOP);
                    break;
                default:
                    drawProgressBar(g);
            }
        } else if (nextState == 5 || nextState == 9) {
            drawLoadingScreen(g);
            drawFontText(g, "准备战斗...", 0xFFFFFF, 0xFF0000, 120, 90,
                    Graphics.HCENTER | Graphics.TOP, largeFont);
        } else if (Creature.demoPhase == 3 || Creature.demoPhase == 1) {
            drawProgressBar(g);
        } else {
            if (hintIndex == -1) {
                // A hint is picked once per load and kept until changeState sets hintIndex back to
                // -1.
                hintIndex = ResourceLoader.randomRange(0, gameTexts[8].length);
            }
            drawLoadingScreen(g);
            g.setColor(0xFFF000);
            g.drawString("小提示", 120, 30, Graphics.HCENTER | Graphics.TOP);
            if (hintIndex != -1) {
                drawTextBox(g, gameTexts[8][hintIndex], 120, 60, 10, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * 绘制描边文本
     * <p/>
     *
     * @param g
     *           画笔
     * @param s
     *           字符串
     * @param fontColor
     *           字体颜色
     * @param borderColor
     *           描边颜色
     * @param x
     *           x坐标
     * @param y
     *           y坐标
     * @param anchor
     *           位置
     * @param font
     *           字体
     */
    static void drawFontText(Graphics g, String s, int fontColor, int borderColor, int x, int y, int anchor, Font font) {
        // Outline: the border color is drawn at the four 1 px offsets, then the text on top.
        g.setFont(font);
        g.setColor(borderColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fontColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * 绘制进度条
     * <p/>
     *
     * @param g
     *           画笔
     */
    void drawProgressBar(Graphics g) {
        final int progressBarY = 290;
        final int progressBarWidth = 100;
        final int progressBarX = 80;
        final int progressBarHeight = 6;
        // Maps progress 0-200 to 0-100 px, the bar width. Example: 150 gives 150*1000/200/10 = 75
        // px.
        final int x = animCounter2 * 1000 / 200 / 10;
        g.setColor(0x000000);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);

        g.setColor(0x95750D);
        g.fillRect(progressBarX - 2, progressBarY, progressBarWidth + 2 + 2, progressBarHeight + 4);
        g.setColor(0x000000);
        g.fillRect(progressBarX - 1, progressBarY + 1, progressBarWidth + 2, progressBarHeight + 2);

        g.setColor(0x282828);
        g.fillRect(progressBarX, progressBarY + 2, x, progressBarHeight);

        g.setColor(0x666666);
        g.fillRect(progressBarX, progressBarY + 3, x, progressBarHeight - 2);

        g.setColor(0x999999);
        g.fillRect(progressBarX, progressBarY + 4, x, progressBarHeight - 4);
    }

    /**
     * 绘制加载画面背景
     * <p/>
     *
     * @param g
     *           画笔
     */
    void drawLoadingScreen(Graphics g) {
        final short[] loadingData = {0, 0, 85, 78};
        g.setClip(0, 0, 240, 320);
        g.setColor(0x202020);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.loadImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The same corner graphic is drawn at the other three corners, each with a different
        // transform.
        ResourceLoader.drawTransformed(g, loadingData, 155, 0, 1, ResourceLoader.loadImage);
        ResourceLoader.drawTransformed(g, loadingData, 0, 242, 2, ResourceLoader.loadImage);
        ResourceLoader.drawTransformed(g, loadingData, 155, 242, 3, ResourceLoader.loadImage);
        g.setColor(5526738);
        // Maps progress 0-200 to a width of 0-230 px. Example: 100 gives 230*1000/200*100/1000 =
        // 115 px. The percent text uses the same division as the progress bar, so 200 shows 100%.
        int barWidth = (240 - 10) * 1000 / 200 * animCounter2 / 1000;
        g.setClip(0, 0, 240, 320);
        g.fillRect(5, 320 - 4, barWidth, 3);
        g.setColor(0xFFF000);
        g.drawString((animCounter2 * 1000 / 200 / 10) + "%", 240 >> 1, 320 - 40,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 更新启动动画
     */
    public void updateSplash() {
        frameTick++;
        // After 60 frames, go to the main menu and drop the two intro images. drawSplash is only
        // called in state 0, so it no longer uses them.
        if (frameTick > 60) {
            changeState(1);
            frameTick = 0;
            ResourceLoader.introImages[0] = null;
            ResourceLoader.introImages[1] = null;
        }
    }

    /**
     * 绘制启动动画
     * <p/>
     *
     * @param g
     *           画笔
     */
    public void drawSplash(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        // Frames 0-30 show the first intro image, and frames 31-60 show the second, each centered
        // vertically.
        if (frameTick <= 30) {
            g.drawImage(ResourceLoader.introImages[0], 240 >> 1, (320 >> 1) - (ResourceLoader.introImages[0].getHeight() >> 1),
                    Graphics.HCENTER | Graphics.TOP);
        } else if (frameTick > 30 && frameTick <= 60) {
            g.drawImage(ResourceLoader.introImages[1], (240 >> 1),
                    (320 >> 1) - (ResourceLoader.introImages[1].getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
        }
    }
}
