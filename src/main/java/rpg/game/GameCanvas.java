package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is a full-screen Nokia canvas and runs its own loop as a Runnable. Almost all game
 * state lives in static fields, so every instance shares it, and it persists for as long as the
 * class stays loaded.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    int lastKeyCode;

    /**
     * These negative codes are device key codes that arrive in the key callbacks in place of
     * printable characters. Compare raw key codes against them before any game-action mapping is
     * applied.
     */
    public static final int KEY_SOFTKEY1   = -6;

  public static final int KEY_SOFTKEY2   = -7;

  public static final int KEY_SEND       = -10;

  public static final int KEY_END        = -11;

  public static final int KEY_SOFTKEY3   = -5;

  public static final int KEY_UP_ARROW    = -1;

  public static final int KEY_DOWN_ARROW  = -2;

  public static final int KEY_LEFT_ARROW  = -3;

  public static final int KEY_RIGHT_ARROW = -4;


  Thread gameThread;

    /**
     * Font.getFont may return the nearest font the device has, so the height can differ between
     * handsets. Anything laid out from it should ask the font for its size rather than assume a
     * pixel value.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
static int frameCounter = smallFont.getHeight() + 2;


  static int gameState;


  /**
   * These command ids share one number space with MAX_CARDS (3). A byte compared against this
   * group must not also be treated as a card limit.
   */
  static final byte CMD_NONE = 0;

  static final byte CMD_MOVE = 1;

  static final byte CMD_WAIT = 2;

  static final byte MAX_CARDS = 3;

  static final byte CMD_SKILL = 4;

  static final byte CMD_GUARD = 5;

  static final byte CMD_TALK = 6;

  static final byte CMD_SEARCH = 7;

  static final byte CMD_SAVE = 8;

  static final byte CMD_EXIT = 9;


  static int loadFlag;

  static int nextScreen;


  static int noRecordFlag;


  /**
   * Mode ids 0 to 5 reuse the same numbers as the scene and page ids. A value is only meaningful
   * next to the field it is stored in, such as subState or menuMode.
   */
  static final byte MODE_NONE = 0;

  static final byte MODE_LIST = 1;

  static final byte MODE_BATTLE = 2;

  static final byte MODE_SHOP = 3;

  static final byte MODE_SAVE = 4;

  static final byte MODE_HELP = 5;


  static int subState;


  /**
   * Scene ids run from 0 to 14, but SKILL_COUNT (6), STATE_MAX (10) and PHASE_FADE_IN (12) sit in
   * the same sequence. A switch on gameState cannot tell 6, 10 or 12 apart from those constants.
   */
  static final byte SCENE_SPLASH = 0;

  static final byte SCENE_MENU = 1;


  static final byte SCENE_MAP = 2;

  static final byte SCENE_SHOP = 3;


  static final byte SCENE_LOAD = 4;

  static final byte SCENE_CONFIG = 5;


  static final byte SKILL_COUNT = 6;

  static final byte SCENE_INTRO = 7;


  static final byte SCENE_CARTOON = 8;

  static final byte SCENE_RESULT = 9;

  static final byte STATE_MAX = 10;


  static final byte SCENE_CREDIT = 11;


  static final byte PHASE_FADE_IN = 12;


  static final byte SCENE_OVER = 13;

  static final byte SCENE_HINT = 14;


  static int battleState;


  /**
   * Page ids 0 to 12 overlap the scene ids numerically. Store them in their own field and do not
   * assign them to gameState.
   */
  static final byte PAGE_ITEMS = 0;

  static final byte PAGE_EQUIP = 1;


  static final byte PAGE_STATUS = 2;


  static final byte CHANNEL_SOUND = 3;


  static final byte ITEM_COUNT = 4;


  static final byte STATE_MAP = 5;

  static final byte SCENE_ENDING = 6;

  static final byte PAGE_MAP = 7;

  static final byte SCREEN_MAIN = 8;

  static final byte STATE_ENDING = 9;

  static final byte PAGE_HELP2 = 10;

  static final byte PAGE_QUIT = 11;

  static final byte PAGE_CREDIT = 12;


  static int battleOutcome;


  static int frameCounter4;


  static int cursorIndex;


  static int itemCursor;


  static int listCursor;


  static int actionCursor;


  static int equipActionCursor;


  /**
   * Item slot ids run from 0 to 7. An array indexed by these ids needs at least 8 entries.
   */
  static final byte ITEM_WEAPON = 0;

  static final byte ITEM_ARMOR = 1;

  static final byte ITEM_SHIELD = 2;

  static final byte ITEM_HELMET = 3;

  static final byte ITEM_BOOTS = 4;

  static final byte ITEM_RING = 5;

  static final byte ITEM_POTION = 6;

  static final byte ITEM_KEY = 7;


  static int menuMode;


  static int smithyScreen;


  /**
   * ACTION_ATTACK (1) shares its value with the message and target constants around it. These ints
   * are told apart only by the field that holds them.
   */
  static final int MSG_INFO = 0;

  static final int ACTION_ATTACK = 1;

  static final int MSG_WARN = 2;

  static final int MSG_ERROR = 3;


  static int forgeMode;


  static int x;


  static int slotIndex;


  static int gridCursor;

  /**
   * TARGET_ALLY is 2 and ACTION_ITEM is 3, which leaves the int constants here overlapping one
   * another.
   */
  static final int TARGET_SELF = 0;

  static final int TARGET_ENEMY = 1;

  static final int TARGET_ALLY = 2;

  static final int ACTION_ITEM = 3;


  static int engraveMode;


  static int engraveResult;


  static int confirmCursor;

  static final int ACTION_NONE = 0;

  static final int ACTION_CONFIRM = 1;

    /**
     * Nine rows of six bytes, read as three pairs per row. Values must stay within -128..127
     * because the element type is byte.
     */
    static final byte[][] recipes = {
        {44, 2, 52, 4, 55, 3},
        {42, 3, 45, 5, 60, 2},
        {53, 2, 69, 6, 48, 4},
        {54, 5, 67, 4, 49, 3},
        {56, 4, 63, 5, 41, 2},
        {59, 3, 47, 5, 62, 4},
        {64, 5, 70, 5, 46, 3},
        {66, 2, 57, 5, 65, 4},
        {43, 5, 58, 5, 61, 5},
    };


  String[] helpPages;


  static int smeltMode;


  static int scrollOffset;


  static int menuState;

  /**
   * These flags and actions share values 1 to 9 with the other int groups. Keep each one in its
   * own state variable.
   */
  static final int FLAG_READY = 1;

  static final int FLAG_DONE = 2;

  static final int FLAG_CLOSED = 3;

  static final int FLAG_LOCKED = 4;

  static final int ACTION_BACK = 5;

  static final int ACTION_ITEM2 = 6;

  static final int ACTION_FLEE = 7;

  static final int FLAG_SAVED = 8;

  static final int FLAG_LOADED = 9;


  static int currentMenu;


  static int cursorPos;


  static int cursorColumn;


  static boolean bagFull;


  static boolean canProceed;

    /**
     * Zero-filled at class load, like the other new int arrays here, until code writes to it.
     */
    static int[] keyActions = new int[4];


  static int frameTick;


  static ChaseController player;


  static ResourceLoader loader;

    
    /**
     * Three slots, the same count as enemies and order, so code that pairs them by index expects all
     * three to stay at length 3. Elements start as null until they are filled.
     */
    static BattleUnit[] heroes = new BattleUnit[3];


    /**
     * Two groups of 15. The inner length matches the 15 rows of eventData and the other 15-entry
     * tables below. Elements start as null.
     */
    static Creature[][] actors = new Creature[2][15];

    
    static BattleUnit2[] enemies = new BattleUnit2[3];

    /**
     * effects and overlays have the same length (6), as does goodsSlots. Any copy between the
     * two skill arrays by index depends on that match.
     */
    static Effect[] effects = new Effect[6];

    static Effect[] overlays = new Effect[6];

    /**
     * Starts as null rather than an empty array, so any reader must check for null or run after it
     * has been assigned.
     */
    static Trap[] mapObjects = null;

  static int[][] drawQueue = new int[64][3];

  static int drawQueueSize;


  /**
   * TRANSITION_LIMIT (222) and BLINK_LIMIT (200) are frame-count ceilings for counters such as
   * frameTick and blinkTimer.
   */
  static final int TRANSITION_LIMIT = 222;


  static boolean hitFlash;


  static boolean animating;

    static int[] slotIds = new int[40];

  static int itemCount;


  static int enemyCount;


  static int encounterId;


  static int selectedSlot;


  static int resultFrame;


  static boolean resultActive;


  static boolean cartoonReady;


  static int resultItem;

    static byte[] order = new byte[3];


  static int teleportFrame;


  static int hintIndex;


  static int loadingProgress;

static int progressStep = 1;


  static final short BLINK_LIMIT = 200;


  static int flashTimer;


  static int damageFrame;


  static int damageX;


  static int damageY;


  static int damageValue;


  static boolean aborted;


  static long startTime;


  static long endTime;


  static int pathX;

static int captionX = 240;

static int arcAngle = 360;

  static int stageCursor;

  static int cursorRow;

  static int scrollDir;

  static int listScrollY;


  static int scrollThumbY;

static int wipeType = 0;

static int tick = 0;

static boolean mapReady = true;


  static int returnSubState;

static int sequenceStep = 0;

static int rankTier = 0;

  static boolean prologueBattle;


  static int blinkTimer;


  static int turnCount;


  static byte phase;


  static boolean needRedraw;

/**
 * 24 cost entries. Every value fits in a signed byte (the largest is 100). A price above 127 would
 * need a wider element type, or it would wrap to a negative number.
 */
static byte[] skillCosts = {
				5, 7, 10, 15, 15, 15, 15, 15, 10, 15, 
				25, 25, 30, 35, 50, 70, 10, 15, 20, 40, 
				60, 50, 60, 100,
			};

static int blinkPhase = 0;


  static int countdown;


  static int delayCounter;

    static byte[] goodsSlots = new byte[6];

    static int animCounter = 0;

    static int blinkFrame = 0;

  static int frameCount2;

  static int scrollY;


  static boolean busy;

  int menuRow;

/**
 * 14 entries, laid out symmetrically: black to white, a run of white, then back to black. Stepping
 * an index through the whole table therefore rises and falls back.
 */
static final int[] captionColors = {
				0x000000, 0x4D4D4D, 0x999999, 0xFFFFFF, 0xFFFFFF,
				0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
				0xFFFFFF, 0x999999, 0x4D4D4D, 0x000000
			};

/**
 * 12 colour entries. This is a different length from captionColors, so one index cannot be used
 * safely for both tables.
 */
static final int[] palette = {
				0xB5B5B5, 0x633963, 0x4A184A, 0x311031, 
				0x290029, 
				0x290029, 0x290029, 0x290029, 0x290029, 0x290029, 
				0x310831, 0x391039, 
			};

  static int captionFadeStep;


  static int npcCursor;

static boolean noEncounters = false;

/**
 * Twice the screen width (240 × 2 = 480).
 */
static int worldHeight = 480;

  static boolean ready;


  static boolean pauseFlag;


  static int currentQuest;


  static int damageCount;

  static int spriteCount;

/**
 * Null until assigned, like dialogLines and dialogTexts. Readers must not index it before then.
 */
static int[] overlayPixels = null;


  static int fadeAlpha;


  static boolean captureScreen;


  static boolean captureRequested;


  static int fadeProgress;


  static int shakeStepX;

  static int shakeStepY;

  static int shakeFramesX;

  static int shakeFramesY;


  static int battleScriptStep;


  static boolean actionPending;

/**
 * Static initialisers run in textual order. frameCounter reads smallFont, so that font must stay
 * declared above this line, or it is still null here and class loading fails. For example, a
 * 12-pixel font gives 12 + 2 = 14.
 */
static byte[] script = {2,9,2,9,2,2,2,11,9,2,11,2,2,11,2,2};

    /**
     * Three entries, the same count as heroes.
     */
    static String[] specialNames = {"火鸟冲击", "地狱烈火", "箭雨重重"};

  static boolean resultAnimating;


  static int mapType;


  static int nextState;


  static int previousState;


  static Graphics graphics;


  /**
   * Button ids 0 to 12 again reuse the numbers of the page and scene constants. MODE_OPTION,
   * STATE_MENU and MODE_SUMMARY2 occupy slots 4 to 6 inside the button range.
   */
  static final byte BTN_NONE = 0;

  static final byte BTN_LEFT = 1;

  static final byte BTN_RIGHT = 2;

  static final byte BTN_UP = 3;

  static final byte MODE_OPTION = 4;

  static final byte STATE_MENU = 5;

  static final byte MODE_SUMMARY2 = 6;

  static final byte BTN_OK = 7;

  static final byte BTN_CANCEL = 8;

  static final byte BTN_HELP = 9;

  static final byte BTN_MENU = 10;

  static final byte BTN_PAUSE = 11;

  static final byte BTN_EXIT = 12;


  String[] aboutTexts;


  static int cursorFrame;

  static byte[] enemyTypes;

/**
 * 0xEB is written in hex but is simply 235. The six values line up in count with effects.
 */
static int[] heroPositions = {205, 0xEB, 212, 205, 212, 265};


    static int[] visitedNpcs = new int[10];


  static int partnerIndex;


  static int questProgress;


  static boolean questGoalMet;

    static byte[] questStates = new byte[15];


    /**
     * 15 rows of 12 shorts. The row count must stay equal to questStates, questStartRules, questGoals,
     * questRewards and teleportFrames, because all of them hold 15 entries. In each row, the first value
     * equals the row's own index. Several columns use -1, and some values go past 255, which is
     * why the element type is short and not byte.
     */
    public static final short[][] eventData = {
            {0, -1, 0, 1, 2, 0, 1, 2, -1, 0, 255, -1},
            {1, 1, 1, 2, 2, 3, 4, 5, -1, 0, 256, -1},
            {2, 2, 2, 1, 1, 6, 7, 8, -1, 0, 257, 270},
            {3, 3, 3, -3, 1, -1, 10, 11, 3, 76, -1, -1},
            {4, 4, 4, 1, 1, 12, 13, 14, -1, 69, 258, 268},
            {5, 5, 5, -4, 1, -1, 16, 17, 4, 0, -1, -1},
            {6, 6, 6, 1, -5, 18, 19, -1, 5, -1, 259, 269},
            {7, 7, 7, -5, 1, -1, 22, 23, 5, 0, -1, -1},
            {8, 8, 8, 7, 7, 25, -1, 26, -1, 77, 260, 253},
            {9, 9, 9, -6, 1, -1, -1, 28, 6, -1, 261, -1},
            {10, 10, 10, 1, 1, 29, 30, 31, -1, 59, 263, -1},
            {11, 11, 11, 1, 2, 32, 33, 34, -1, 0, 264, -1},
            {12, 12, 12, 2, 2, 35, 36, 37, -1, 30, 265, 268},
            {13, 13, 13, 1, 1, 39, 40, 41, -1, 0, 266, 270},
            {14, 14, 14, 1, -8, 42, 43, -1, 8, -1, 267, 271},
    };


    /**
     * 15 rows, each {0, -1}. The length must follow eventData.
     */
    public static final byte[][] questStartRules = {
            {0, -1}, {0, -1}, {0, -1}, {0, -1},
            {0, -1}, {0, -1}, {0, -1}, {0, -1},
            {0, -1}, {0, -1}, {0, -1}, {0, -1},
            {0, -1}, {0, -1}, {0, -1},
    };

    /**
     * 15 rows of three bytes, one per eventData row. -1 appears in the second and third columns.
     */
    public static final byte[][] questGoals = {
            {0, 2, -1},
{1, 71, 1},
{2, 22, 8},
{3, -1, 5},
{1, 72, 7},
{2, 32, 1},
{5, 4, -1},
{1, 73, 7},
{4, -1, -1},
{0, 1, -1},
{2, 4, 8},
{6, -1, -1},
{1, 74, 3},
{3, -1, 5},
{2, 33, 1},
    };

    /**
     * 15 pairs, one per eventData row. The first value in a pair is -1, 1, 2 or 3. The second goes
     * up to 2000, which is past the byte range, so the element type has to stay short.
     */
    public static final short[][] questRewards = {
            {3, 0},
    {1, 500},
    {1, 800},
    {2, 1},
    {2, 3},
    {1, 1000},
    {-1, 0},
    {1, 1200},
    {2, 1},
    {-1, 0},
    {2, 3},
    {1, 1500},  
    {3, 1},    
    {1, 2000}, 
    {-1, 0},
    };

static String[][] dialogLines = null;

public static String[] dialogTexts = null;


  public static int frameCounter3;

  /**
   * TAB_SHOP, MODE_SUMMARY and TAB_SKILL are ints 0 to 2, distinct in type from the byte groups
   * above but equal in value.
   */
  static final int TAB_SHOP = 0;

  static final int MODE_SUMMARY = 1;

  static final int TAB_SKILL = 2;


  static String playerName;

  static String message;


  static int hintCount;


  static int subFlag;

static int mainMenuIndex = 0;

static int cameraX = 0;


  static boolean loadingDone;


  static int introStep;

    static String[] logLines = new String[20];


  static boolean paused;

    static int pendingDialog = -1;

/**
 * 15 entries, one per eventData row. The values run from 0 to 8.
 */
static final byte[] teleportFrames = {0, 1, 2, 3, 4, 5, 6, 0, 6, 0, 6, 7, 8, 8, 8};

/**
 * Seven rows of four non-negative shorts.
 */
static final short[][] teleportParts = {
            {31, 13, 16, 19},   
            {31,  1,  9,  9},   
            { 0,  0, 15,  7},   
            {15,  0, 16,  7},   
            {40,  0, 10,  9},   
            {15,  7, 16, 25},   
            { 0,  7, 15, 25}    
    };

/**
 * Every row has a length that is a multiple of three, so it reads as triples. Each row before the
 * last adds one more triple than the row above. The exception is the seventh and eighth rows,
 * which are identical. Every one of those rows ends in the triple 6, -8, -33. The last row holds
 * only the triple 7, -8, -33. Negative values are valid here and must stay within the signed byte
 * range.
 */
static final byte[][] teleportPoses = {
            {1, -16, -19, -1, 0, -19, 6, -8, -33},
            {1, -16, -19, -1, 0, -19, 2, -9, -9, 6, -8, -33},
            {1, -16, -19, -1, 0, -19, 2, -9, -9, 3, -16, -9, 6, -8, -33},
            {1, -16, -19, -1, 0, -19, 2, -9, -9, 3, -16, -9, 4, -16, -16, 6, -8, -33},
            {1, -16, -19, -1, 0, -19, 2, -9, -9, 3, -16, -9, 4, -16, -16, -4, 0, -16, 6, -8, -33},
            {1, -16, -19, -1, 0, -19, 2, -9, -9, 3, -16, -9, 4, -16, -16, -4, 0, -16, -3, 0, -9, 6, -8, -33},
            {1, -16, -19, -1, 0, -19, 2, -9, -9, 3, -16, -9, 4, -16, -16, -4, 0, -16, -3, 0, -9, -2, 0, -9, 6, -8, -33},
            {1, -16, -19, -1, 0, -19, 2, -9, -9, 3, -16, -9, 4, -16, -16, -4, 0, -16, -3, 0, -9, -2, 0, -9, 6, -8, -33},
            {7, -8, -33},   
    };

    /**
     * Twenty slots, each null until assigned.
     */
    private static String[] strings = new String[20];

    /**
     * 0x4B3 is 1203 bytes. The static block below fills indices 0 through 1202, so the size and
     * the last index written must change together. Writing past 1202 would throw
     * ArrayIndexOutOfBoundsException during class initialisation.
     */
    private static byte[] data = new byte[0x4B3];

  /**
   * decodeIndex starts at 0 on each new instance. dataIndex is static, so it is not reset when a
   * new canvas is created.
   */
  private int decodeIndex = 0;

    private int bufferSize = 64;

    private long runLimit = 2048L;

  private static long elapsedMs;

  private static MIDlet midlet;

  private Image splashImage;

  /**
   * formatVersion starts at 2 for every instance.
   */
  private byte formatVersion = 2;

  /**
   * keyBuffer is fixed at 256 bytes and final. Any index written into it must stay in the range 0
   * to 255.
   */
  private final byte[] keyBuffer = new byte[256];

  private int frameCount;

  private int cleanupStep;

  private int hashA;

  private int hashB;

  private int hashC;

  private int hashD;

  private int frame;

  private long decodeTime;

  private int hashPendingLength;

  private byte[] dataBytes;

  private int[] dataInts;

    /**
     * Read position into data. It starts at 0 and is not reset by anything shown, so a reader that
     * walks the table moves forward from wherever the last read stopped.
     */
    private static int dataIndex = 0;

  /**
   * The expectedDigest values are fixed comparison constants. They alternate between int and long
   * fields, and some values repeat: 0 and 4 match, 6 matches 1, and 18 matches 19. Changing one of
   * them alters every check that reads it.
   */
  private static int expectedDigest0 = 1402502940;

  private static long expectedDigest1 = 466603866;

  private static int expectedDigest2 = 299094750;

  private static long expectedDigest3 = 1788025160;

  private static int expectedDigest4 = 1402502940;

  private static long expectedDigest5 = 456141970;

  private static int expectedDigest6 = 466603866;

  private static long expectedDigest7 = -1882539872;

  private static int expectedDigest8 = -278977838;

  private static long expectedDigest9 = 1779230842;

  private static int expectedDigest10 = -845342785;

  private static long expectedDigest11 = 521513640;

  private static int expectedDigest12 = -1484669029;

  private static long expectedDigest13 = 11038906;

  private static int expectedDigest14 = 163930757;

  private static long expectedDigest15 = 1304850268;

  private static int expectedDigest16 = 19526;

  private static long expectedDigest17 = -1357924649;

  private static int expectedDigest18 = -639770874;

  private static long expectedDigest19 = -639770874;

    /**
     * 35 rows of 3 ints, all zero until filled.
     */
    static int[][] spawnTable = new int[35][3];

static int imageX = 0;

static int thresholdY = 0;

static int flashAlpha = 0;

static int flashProgress = 0;

    static int tickCount;

    static final byte STATE_SCENE = 3;

    static int sceneCounter;

    static final byte STATE_MAIN_MENU = 1;

    static final byte STATE_PAUSE = 6;

    static final byte SCENE_CUTSCENE = 9;

    static int frameIndex;

    static int selectedIndex;

    static boolean damageFlag;

    static boolean toggleFlag;

    static int levelIndex;

    static boolean busyFlag;

    static boolean cutscene;

    static int stageNumber;

    static int previousSubState;

    static int[] valueTable;

    static int menuCursor;

    static String[] messageLines;

    private int idleCounter;

    private long lastIdleTime;

   static int titlePage;

   static final byte ACTION_MAGIC = 5;

   static final int MAX_STEPS = 6;

   static boolean npcAnimPhase;

   static int sceneBoxLeftX;

   static int sceneBoxRightX;

   static int npcFrameTick;

   static int offset3;

   static int[] mapNpcColors;

   public static int vramOffsetY;

	static final byte MENU_LEVEL = 1;

	static final byte MENU_SHOP = 3;

	static int tickCounter;

	static final int TYPE_GAME = 3;

	static int[] stateValues;

	static final byte MENU_LOAD = 4;

    static final byte MENU_BAG = 3;

    static int heroState;

    static final byte MENU_WILL = 6;

  static int forgeMessage;

    // Screen width
    static final int SCREEN_WIDTH = 240;

    // Screen height
    static final int SCREEN_HEIGHT = 320;

    static final byte PHASE_REVEAL = 3;

    static final byte PHASE_COVERED = 2;

    static final byte PHASE_IDLE = 0;

    static final byte FIGHT_OVER = 7;

    static final byte MODE_COUNTDOWN = 9;

    static final byte SCREEN_MENU = 3;

    static final byte FIGHT_WON = 6;

    static int baseY;

    static final int KEY_UP = 1;

    static final int FIGHT_RUNNING = 1;

    static final int KEY_BACK = 6;

    static final int KEY_SKIP = 7;

    static boolean holdFlag;

    static int stepCount;

    static boolean doneFlag;

    static boolean readyFlag;

    static int offsetY;

    static int bannerMode;

    static boolean lockFlag;

    static int markCount;

    static int rangeValue;

    static int listIndex;

    static final byte SCREEN_PLAY = 4;

    static final byte MODE_DIALOG = 6;

    static int[] spareTable;

    static String savedText;

    static int spareValue;

    static final int ACTION_CANCEL = 6;

    static boolean commandMenuOpen;

    static int keyHold;

    static int[] statTable;

    static int viewOffset;

    static final int DEFAULT_STEP = 1;

    static int delayTimer;

    static int animTimer;

    static boolean soundEnabled;

    static boolean inputLocked;

    static byte sceneType;

    static int marqueeX;

    static int lastGoodsIndex;

    static int markerTimer;

    static int markerFrame;

    int pendingSlot;

    static int[] keyStates;

    static boolean running;

    static int worldTick;

    static int[] partyOrder;

    static final int DEFAULT_SPEED = 1;

    static int loadProgress;

    static int state;

    static final byte FLAG_COMPLETED = 3;

    static int hight;

    static final byte STATE_SPLASH = 0;

    static int subCursor;

    static int eno3;

    static int eno2;

    static int y;

    static final int FLAG_ACCEPTABLE = 1;

    static final int SUB_STATE_EVENT = 6;

    static boolean activeFlag;

    static int wavei;

    static int auxCounter;

    static int eno;

    static int nth;

    static boolean questPopupOn;

    static int[] params;

    static int[] extraValues;

    static int auxValue;

    static int choosemap;

  int viewState;

  static int musicId;

  static final byte MOVE_SPEED = 3;

  static int storyProgress;

  static int saveLoadState;

  static final byte TEXT_LINE_LIMIT = 8;

  static int menuPage;

  static final int FIRST_LEVEL = 1;

  static int stateTimer;

  static int gameMode;

  static int loadCounter;

  static int layerIndex;

  static boolean saveLocked;

  static int[] flagValues;

    static int timerCount;

    static int pauseCount;

    static int waitCount;

    static String statusText;


    static boolean chaseCam;

    static final byte SCENE_BATTLE = 7;

    static final byte ENTRY_SIZE = 6;

    static int gameOverType;

    static boolean menuEnabled;

    static boolean redraw;

    static int worldX;

    static int countdownTicks;

    static boolean questUpdated;

    static int selection;

    static boolean atExitObject;

    static int countdownSeconds;

    static boolean countdownActive;

    static boolean questDialogShown;

    static int portraitIndex;

    static int speakerIndex;

    static int[] flags;

    static boolean phaseChanged;

    static int menuType;

    static int[] slotValues;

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

    static String[] textLines = new String[20];

    static boolean dialogActive;

// Encoded table contents.
static 
 {
  // The bytes are assigned one index at a time in ascending order. Values are signed bytes, so
  // anything above 127 is stored as its negative two's-complement form.
  data[0] = 2;
  data[1] = 62;
  data[2] = 110;
  data[3] = 96;
  data[4] = 98;
  data[5] = 54;
  data[6] = -47;
  data[7] = 75;
  data[8] = 121;
  data[9] = 126;
  data[10] = 27;
  data[11] = -127;
  data[12] = 51;
  data[13] = -81;
  data[14] = -80;
  data[15] = 53;
  data[16] = 3;
  data[17] = 121;
  data[18] = 38;
  data[19] = -19;
  data[20] = -23;
  data[21] = -84;
  data[22] = 75;
  data[23] = -113;
  data[24] = 83;
  data[25] = 99;
  data[26] = -57;
  data[27] = -62;
  data[28] = -83;
  data[29] = -82;
  data[30] = 91;
  data[31] = 17;
  data[32] = -8;
  data[33] = 25;
  data[34] = -14;
  data[35] = -43;
  data[36] = 11;
  data[37] = -55;
  data[38] = 13;
  data[39] = 99;
  data[40] = 13;
  data[41] = -96;
  data[42] = 43;
  data[43] = 46;
  data[44] = -101;
  data[45] = -12;
  data[46] = 33;
  data[47] = -30;
  data[48] = 103;
  data[49] = -66;
  data[50] = -115;
  data[51] = 21;
  data[52] = -52;
  data[53] = 78;
  data[54] = 64;
  data[55] = -40;
  data[56] = -109;
  data[57] = -48;
  data[58] = 3;
  data[59] = 72;
  data[60] = 67;
  data[61] = 25;
  data[62] = 116;
  data[63] = -124;
  data[64] = 124;
  data[65] = 103;
  data[66] = 51;
  data[67] = 21;
  data[68] = -115;
  data[69] = -81;
  data[70] = -90;
  data[71] = -120;
  data[72] = -64;
  data[73] = 68;
  data[74] = 58;
  data[75] = -102;
  data[76] = -24;
  data[77] = 19;
  data[78] = 52;
  data[79] = 37;
  data[80] = 123;
  data[81] = 119;
  data[82] = -48;
  data[83] = -40;
  data[84] = -23;
  data[85] = 55;
  data[86] = 116;
  data[87] = -82;
  data[88] = -74;
  data[89] = -43;
  data[90] = 103;
  data[91] = 100;
  data[92] = 95;
  data[93] = -6;
  data[94] = 50;
  data[95] = 43;
  data[96] = 120;
  data[97] = 55;
  data[98] = 4;
  data[99] = 106;
  data[100] = -69;
  data[101] = -50;
  data[102] = -1;
  data[103] = 110;
  data[104] = 46;
  data[105] = 29;
  data[106] = -93;
  data[107] = -28;
  data[108] = -12;
  data[109] = 86;
  data[110] = -86;
  data[111] = 36;
  data[112] = 8;
  data[113] = 13;
  data[114] = -23;
  data[115] = -29;
  data[116] = -68;
  data[117] = -14;
  data[118] = -24;
  data[119] = 36;
  data[120] = 70;
  data[121] = 51;
  data[122] = -101;
  data[123] = 33;
  data[124] = 117;
  data[125] = -28;
  data[126] = -90;
  data[127] = 54;
  data[128] = 58;
  data[129] = -122;
  data[130] = 47;
  data[131] = -29;
  data[132] = -43;
  data[133] = 100;
  data[134] = 34;
  data[135] = 97;
  data[136] = -75;
  data[137] = -14;
  data[138] = 73;
  data[139] = -108;
  data[140] = -94;
  data[141] = 67;
  data[142] = -12;
  data[143] = 92;
  data[144] = 75;
  data[145] = 56;
  data[146] = 41;
  data[147] = -113;
  data[148] = 67;
  data[149] = 97;
  data[150] = 4;
  data[151] = -102;
  data[152] = 2;
  data[153] = -14;
  data[154] = -68;
  data[155] = -108;
  data[156] = -24;
  data[157] = -94;
  data[158] = 89;
  data[159] = -26;
  data[160] = -53;
  data[161] = -108;
  data[162] = 54;
  data[163] = -126;
  data[164] = -125;
  data[165] = -122;
  data[166] = 101;
  data[167] = 112;
  data[168] = 38;
  data[169] = -20;
  data[170] = 19;
  data[171] = 84;
  data[172] = -76;
  data[173] = -19;
  data[174] = 74;
  data[175] = 18;
  data[176] = -15;
  data[177] = 25;
  data[178] = 27;
  data[179] = 49;
  data[180] = -58;
  data[181] = 41;
  data[182] = -84;
  data[183] = 32;
  data[184] = -107;
  data[185] = 60;
  data[186] = 3;
  data[187] = -110;
  data[188] = 104;
  data[189] = 58;
  data[190] = -84;
  data[191] = 81;
  data[192] = -4;
  data[193] = -98;
  data[194] = 65;
  data[195] = 117;
  data[196] = -47;
  data[197] = 69;
  data[198] = 3;
  data[199] = 43;
  data[200] = 85;
  data[201] = -120;
  data[202] = -48;
  data[203] = 63;
  data[204] = 126;
  data[205] = 110;
  data[206] = 25;
  data[207] = -25;
  data[208] = 35;
  data[209] = 86;
  data[210] = 41;
  data[211] = 34;
  data[212] = -54;
  data[213] = 3;
  data[214] = 56;
  data[215] = -112;
  data[216] = -26;
  data[217] = 15;
  data[218] = -123;
  data[219] = -21;
  data[220] = -91;
  data[221] = 65;
  data[222] = -8;
  data[223] = -18;
  data[224] = 31;
  data[225] = -115;
  data[226] = 20;
  data[227] = 54;
  data[228] = 65;
  data[229] = 122;
  data[230] = 88;
  data[231] = 36;
  data[232] = 53;
  data[233] = 108;
  data[234] = -93;
  data[235] = 74;
  data[236] = -52;
  data[237] = 28;
  data[238] = -75;
  data[239] = -2;
  data[240] = 94;
  data[241] = 15;
  data[242] = -11;
  data[243] = 107;
  data[244] = -89;
  data[245] = 109;
  data[246] = -29;
  data[247] = -79;
  data[248] = -126;
  data[249] = 20;
  data[250] = 7;
  data[251] = -15;
  data[252] = 82;
  data[253] = 51;
  data[254] = -88;
  data[255] = 19;
  data[256] = -26;
  data[257] = 89;
  data[258] = -53;
  data[259] = -74;
  data[260] = -63;
  data[261] = -50;
  data[262] = -118;
  data[263] = 88;
  data[264] = -60;
  data[265] = -44;
  data[266] = 107;
  data[267] = 84;
  data[268] = 99;
  data[269] = 90;
  data[270] = 18;
  data[271] = -79;
  data[272] = 30;
  data[273] = 63;
  data[274] = 99;
  data[275] = -114;
  data[276] = 15;
  data[277] = -57;
  data[278] = 34;
  data[279] = -115;
  data[280] = 40;
  data[281] = -68;
  data[282] = 107;
  data[283] = 53;
  data[284] = -111;
  data[285] = -127;
  data[286] = 126;
  data[287] = -122;
  data[288] = -69;
  data[289] = -101;
  data[290] = -47;
  data[291] = -78;
  data[292] = 127;
  data[293] = -91;
  data[294] = 34;
  data[295] = -70;
  data[296] = -95;
  data[297] = 84;
  data[298] = 100;
  data[299] = -28;
  data[300] = 27;
  data[301] = 93;
  data[302] = 91;
  data[303] = -85;
  data[304] = -74;
  data[305] = -11;
  data[306] = 54;
  data[307] = -58;
  data[308] = 46;
  data[309] = 1;
  data[310] = -91;
  data[311] = -84;
  data[312] = -65;
  data[313] = -83;
  data[314] = -83;
  data[315] = 97;
  data[316] = -8;
  data[317] = -37;
  data[318] = 65;
  data[319] = -56;
  data[320] = -47;
  data[321] = -53;
  data[322] = -50;
  data[323] = -38;
  data[324] = -27;
  data[325] = -99;
  data[326] = 20;
  data[327] = -32;
  data[328] = 105;
  data[329] = -118;
  data[330] = -77;
  data[331] = -16;
  data[332] = 55;
  data[333] = 45;
  data[334] = -62;
  data[335] = -101;
  data[336] = 11;
  data[337] = 105;
  data[338] = -87;
  data[339] = 33;
  data[340] = -52;
  data[341] = 122;
  data[342] = 79;
  data[343] = -100;
  data[344] = -38;
  data[345] = -26;
  data[346] = 68;
  data[347] = -39;
  data[348] = 64;
  data[349] = 7;
  data[350] = -83;
  data[351] = 110;
  data[352] = 52;
  data[353] = -66;
  data[354] = -18;
  data[355] = -19;
  data[356] = 104;
  data[357] = -34;
  data[358] = 78;
  data[359] = 56;
  data[360] = -18;
  data[361] = -14;
  data[362] = -7;
  data[363] = -67;
  data[364] = 82;
  data[365] = -18;
  data[366] = 70;
  data[367] = 22;
  data[368] = 46;
  data[369] = 72;
  data[370] = 22;
  data[371] = -110;
  data[372] = -33;
  data[373] = -28;
  data[374] = 92;
  data[375] = 24;
  data[376] = 62;
  data[377] = -118;
  data[378] = -84;
  data[379] = 30;
  data[380] = -111;
  data[381] = -121;
  data[382] = 108;
  data[383] = 122;
  data[384] = 5;
  data[385] = -41;
  data[386] = 47;
  data[387] = 93;
  data[388] = 119;
  data[389] = -82;
  data[390] = -12;
  data[391] = 58;
  data[392] = -70;
  data[393] = -92;
  data[394] = -105;
  data[395] = -66;
  data[396] = -47;
  data[397] = -31;
  data[398] = -44;
  data[399] = 63;
  data[400] = 43;
  data[401] = -87;
  data[402] = -29;
  data[403] = 38;
  data[404] = -103;
  data[405] = -55;
  data[406] = -82;
  data[407] = -93;
  data[408] = 84;
  data[409] = 38;
  data[410] = 97;
  data[411] = -22;
  data[412] = 38;
  data[413] = -54;
  data[414] = -87;
  data[415] = -56;
  data[416] = 68;
  data[417] = 98;
  data[418] = 45;
  data[419] = -87;
  data[420] = -95;
  data[421] = 31;
  data[422] = 39;
  data[423] = -74;
  data[424] = -65;
  data[425] = -60;
  data[426] = 19;
  data[427] = -45;
  data[428] = 34;
  data[429] = -71;
  data[430] = -106;
  data[431] = 74;
  data[432] = -68;
  data[433] = -92;
  data[434] = -8;
  data[435] = -5;
  data[436] = 4;
  data[437] = 73;
  data[438] = -61;
  data[439] = -83;
  data[440] = -41;
  data[441] = 44;
  data[442] = -7;
  data[443] = 23;
  data[444] = -7;
  data[445] = -103;
  data[446] = -70;
  data[447] = -29;
  data[448] = -87;
  data[449] = 102;
  data[450] = -73;
  data[451] = -89;
  data[452] = 4;
  data[453] = 52;
  data[454] = 115;
  data[455] = 119;
  data[456] = 30;
  data[457] = -91;
  data[458] = 57;
  data[459] = -17;
  data[460] = -84;
  data[461] = -94;
  data[462] = -51;
  data[463] = -83;
  data[464] = -40;
  data[465] = 25;
  data[466] = 72;
  data[467] = 51;
  data[468] = 36;
  data[469] = 28;
  data[470] = -4;
  data[471] = 11;
  data[472] = 113;
  data[473] = -119;
  data[474] = -46;
  data[475] = -35;
  data[476] = 52;
  data[477] = 124;
  data[478] = -9;
  data[479] = -20;
  data[480] = -94;
  data[481] = 5;
  data[482] = 45;
  data[483] = -124;
  data[484] = 100;
  data[485] = 25;
  data[486] = 1;
  data[487] = -6;
  data[488] = 34;
  data[489] = 65;
  data[490] = -64;
  data[491] = -34;
  data[492] = -110;
  data[493] = 43;
  data[494] = -83;
  data[495] = 28;
  data[496] = -53;
  data[497] = -6;
  data[498] = 43;
  data[499] = 125;
  data[500] = 26;
  data[501] = -97;
  data[502] = 94;
  data[503] = 88;
  data[504] = 21;
  data[505] = 109;
  data[506] = 40;
  data[507] = -82;
  data[508] = 95;
  data[509] = -55;
  data[510] = 4;
  data[511] = -67;
  data[512] = 95;
  data[513] = 65;
  data[514] = 86;
  data[515] = -26;
  data[516] = -78;
  data[517] = -43;
  data[518] = -25;
  data[519] = 109;
  data[520] = 33;
  data[521] = -119;
  data[522] = -86;
  data[523] = 97;
  data[524] = 32;
  data[525] = -119;
  data[526] = -107;
  data[527] = 92;
  data[528] = 63;
  data[529] = 14;
  data[530] = 110;
  data[531] = 125;
  data[532] = -81;
  data[533] = -48;
  data[534] = -22;
  data[535] = 62;
  data[536] = -113;
  data[537] = -14;
  data[538] = -62;
  data[539] = -40;
  data[540] = 69;
  data[541] = -29;
  data[542] = 75;
  data[543] = -21;
  data[544] = 110;
  data[545] = -73;
  data[546] = -49;
  data[547] = -95;
  data[548] = -64;
  data[549] = 54;
  data[550] = 0;
  data[551] = -101;
  data[552] = -101;
  data[553] = -82;
  data[554] = 8;
  data[555] = 40;
  data[556] = -7;
  data[557] = -122;
  data[558] = 56;
  data[559] = -38;
  data[560] = 17;
  data[561] = -102;
  data[562] = -34;
  data[563] = -113;
  data[564] = -49;
  data[565] = -31;
  data[566] = -117;
  data[567] = -98;
  data[568] = 63;
  data[569] = 33;
  data[570] = -14;
  data[571] = 69;
  data[572] = -10;
  data[573] = 84;
  data[574] = -64;
  data[575] = -40;
  data[576] = -57;
  data[577] = 94;
  data[578] = 122;
  data[579] = 4;
  data[580] = 111;
  data[581] = 31;
  data[582] = 86;
  data[583] = 72;
  data[584] = -92;
  data[585] = -73;
  data[586] = -2;
  data[587] = -4;
  data[588] = -8;
  data[589] = 36;
  data[590] = 40;
  data[591] = 9;
  data[592] = -6;
  data[593] = 41;
  data[594] = -37;
  data[595] = -50;
  data[596] = 38;
  data[597] = 3;
  data[598] = 120;
  data[599] = 32;
  data[600] = -16;
  data[601] = 115;
  data[602] = 71;
  data[603] = -91;
  data[604] = 126;
  data[605] = 80;
  data[606] = -68;
  data[607] = -94;
  data[608] = 125;
  data[609] = 17;
  data[610] = 120;
  data[611] = 46;
  data[612] = -38;
  data[613] = 60;
  data[614] = -67;
  data[615] = -82;
  data[616] = -81;
  data[617] = -90;
  data[618] = 52;
  data[619] = -79;
  data[620] = 96;
  data[621] = -66;
  data[622] = -27;
  data[623] = 95;
  data[624] = 6;
  data[625] = 61;
  data[626] = 42;
  data[627] = -10;
  data[628] = -112;
  data[629] = -70;
  data[630] = 37;
  data[631] = -7;
  data[632] = 120;
  data[633] = -86;
  data[634] = 125;
  data[635] = -75;
  data[636] = 117;
  data[637] = 62;
  data[638] = -121;
  data[639] = -110;
  data[640] = 4;
  data[641] = 75;
  data[642] = -83;
  data[643] = 86;
  data[644] = 66;
  data[645] = -47;
  data[646] = 60;
  data[647] = -6;
  data[648] = 29;
  data[649] = 90;
  data[650] = -13;
  data[651] = -54;
  data[652] = 16;
  data[653] = 57;
  data[654] = 28;
  data[655] = -91;
  data[656] = 74;
  data[657] = -101;
  data[658] = 95;
  data[659] = 54;
  data[660] = 56;
  data[661] = 122;
  data[662] = 30;
  data[663] = 21;
  data[664] = -104;
  data[665] = 112;
  data[666] = -79;
  data[667] = -34;
  data[668] = -70;
  data[669] = 17;
  data[670] = -9;
  data[671] = 64;
  data[672] = -7;
  data[673] = 94;
  data[674] = -77;
  data[675] = -16;
  data[676] = -34;
  data[677] = -69;
  data[678] = -53;
  data[679] = -34;
  data[680] = -92;
  data[681] = 15;
  data[682] = 2;
  data[683] = -103;
  data[684] = -85;
  data[685] = 71;
  data[686] = 52;
  data[687] = 48;
  data[688] = -56;
  data[689] = -48;
  data[690] = -42;
  data[691] = 52;
  data[692] = 72;
  data[693] = 98;
  data[694] = -45;
  data[695] = -60;
  data[696] = 120;
  data[697] = 113;
  data[698] = 40;
  data[699] = -5;
  data[700] = -53;
  data[701] = 52;
  data[702] = 32;
  data[703] = 100;
  data[704] = -77;
  data[705] = -7;
  data[706] = -122;
  data[707] = -52;
  data[708] = -91;
  data[709] = -62;
  data[710] = 36;
  data[711] = -11;
  data[712] = -33;
  data[713] = 114;
  data[714] = 79;
  data[715] = 67;
  data[716] = -74;
  data[717] = -126;
  data[718] = 31;
  data[719] = -77;
  data[720] = -22;
  data[721] = 63;
  data[722] = 8;
  data[723] = -123;
  data[724] = 77;
  data[725] = 40;
  data[726] = -122;
  data[727] = 89;
  data[728] = 123;
  data[729] = 15;
  data[730] = -29;
  data[731] = -81;
  data[732] = 76;
  data[733] = 10;
  data[734] = -109;
  data[735] = 31;
  data[736] = 17;
  data[737] = -26;
  data[738] = 3;
  data[739] = 115;
  data[740] = -55;
  data[741] = 7;
  data[742] = 96;
  data[743] = 72;
  data[744] = 52;
  data[745] = 30;
  data[746] = 124;
  data[747] = 33;
  data[748] = 98;
  data[749] = -73;
  data[750] = 25;
  data[751] = -97;
  data[752] = 116;
  data[753] = -80;
  data[754] = 9;
  data[755] = -110;
  data[756] = 79;
  data[757] = 8;
  data[758] = -2;
  data[759] = -100;
  data[760] = 115;
  data[761] = -121;
  data[762] = -33;
  data[763] = -74;
  data[764] = -96;
  data[765] = 118;
  data[766] = 79;
  data[767] = 14;
  data[768] = 39;
  data[769] = -16;
  data[770] = 2;
  data[771] = -4;
  data[772] = -9;
  data[773] = 27;
  data[774] = -76;
  data[775] = 51;
  data[776] = 22;
  data[777] = -59;
  data[778] = 121;
  data[779] = 84;
  data[780] = 87;
  data[781] = 75;
  data[782] = 121;
  data[783] = 117;
  data[784] = 18;
  data[785] = -45;
  data[786] = -117;
  data[787] = 59;
  data[788] = -104;
  data[789] = -87;
  data[790] = 55;
  data[791] = -90;
  data[792] = -116;
  data[793] = -107;
  data[794] = 105;
  data[795] = 119;
  data[796] = 81;
  data[797] = -113;
  data[798] = -120;
  data[799] = -26;
  data[800] = -91;
  data[801] = -58;
  data[802] = 73;
  data[803] = 24;
  data[804] = -15;
  data[805] = -109;
  data[806] = -45;
  data[807] = -29;
  data[808] = -110;
  data[809] = 121;
  data[810] = 18;
  data[811] = 32;
  data[812] = 113;
  data[813] = 127;
  data[814] = -82;
  data[815] = 124;
  data[816] = -13;
  data[817] = 65;
  data[818] = 36;
  data[819] = 110;
  data[820] = 78;
  data[821] = 102;
  data[822] = 35;
  data[823] = -53;
  data[824] = -90;
  data[825] = 100;
  data[826] = 105;
  data[827] = -128;
  data[828] = 57;
  data[829] = 52;
  data[830] = 26;
  data[831] = -75;
  data[832] = 122;
  data[833] = -57;
  data[834] = -97;
  data[835] = -118;
  data[836] = 102;
  data[837] = 76;
  data[838] = -77;
  data[839] = -118;
  data[840] = -40;
  data[841] = 66;
  data[842] = -101;
  data[843] = 107;
  data[844] = 15;
  data[845] = -64;
  data[846] = -51;
  data[847] = 76;
  data[848] = -95;
  data[849] = 111;
  data[850] = 46;
  data[851] = 83;
  data[852] = 126;
  data[853] = 48;
  data[854] = 101;
  data[855] = 11;
  data[856] = 89;
  data[857] = -39;
  data[858] = 85;
  data[859] = -47;
  data[860] = -118;
  data[861] = 117;
  data[862] = 70;
  data[863] = -82;
  data[864] = 25;
  data[865] = -73;
  data[866] = -92;
  data[867] = 50;
  data[868] = -125;
  data[869] = -86;
  data[870] = -92;
  data[871] = -101;
  data[872] = -66;
  data[873] = -103;
  data[874] = 118;
  data[875] = 54;
  data[876] = 31;
  data[877] = -6;
  data[878] = 10;
  data[879] = 21;
  data[880] = -123;
  data[881] = -34;
  data[882] = -112;
  data[883] = 53;
  data[884] = -96;
  data[885] = 111;
  data[886] = -126;
  data[887] = -111;
  data[888] = -120;
  data[889] = 88;
  data[890] = -103;
  data[891] = 61;
  data[892] = -125;
  data[893] = 125;
  data[894] = 30;
  data[895] = -93;
  data[896] = 91;
  data[897] = -108;
  data[898] = -71;
  data[899] = -73;
  data[900] = -82;
  data[901] = -38;
  data[902] = 10;
  data[903] = -42;
  data[904] = -60;
  data[905] = 36;
  data[906] = -7;
  data[907] = 115;
  data[908] = -23;
  data[909] = 6;
  data[910] = -117;
  data[911] = 71;
  data[912] = -96;
  data[913] = 61;
  data[914] = 39;
  data[915] = 59;
  data[916] = 125;
  data[917] = -113;
  data[918] = -28;
  data[919] = -26;
  data[920] = -76;
  data[921] = 16;
  data[922] = 16;
  data[923] = -45;
  data[924] = 52;
  data[925] = 118;
  data[926] = -128;
  data[927] = 40;
  data[928] = 3;
  data[929] = 103;
  data[930] = -57;
  data[931] = 108;
  data[932] = -4;
  data[933] = 90;
  data[934] = -27;
  data[935] = 53;
  data[936] = -90;
  data[937] = 32;
  data[938] = 53;
  data[939] = 13;
  data[940] = 4;
  data[941] = -15;
  data[942] = 11;
  data[943] = 10;
  data[944] = -89;
  data[945] = -14;
  data[946] = -9;
  data[947] = -103;
  data[948] = -1;
  data[949] = 94;
  data[950] = -112;
  data[951] = -26;
  data[952] = -98;
  data[953] = -63;
  data[954] = -25;
  data[955] = -49;
  data[956] = 43;
  data[957] = 17;
  data[958] = -46;
  data[959] = 54;
  data[960] = 87;
  data[961] = 57;
  data[962] = -108;
  data[963] = 28;
  data[964] = 58;
  data[965] = 120;
  data[966] = -101;
  data[967] = 97;
  data[968] = -121;
  data[969] = 95;
  data[970] = -23;
  data[971] = -34;
  data[972] = -53;
  data[973] = 28;
  data[974] = 39;
  data[975] = -38;
  data[976] = 82;
  data[977] = 70;
  data[978] = 63;
  data[979] = -57;
  data[980] = 2;
  data[981] = 106;
  data[982] = -64;
  data[983] = -3;
  data[984] = -79;
  data[985] = -102;
  data[986] = -107;
  data[987] = 2;
  data[988] = 64;
  data[989] = 90;
  data[990] = 52;
  data[991] = 55;
  data[992] = -20;
  data[993] = -110;
  data[994] = 11;
  data[995] = -121;
  data[996] = 87;
  data[997] = 67;
  data[998] = -42;
  data[999] = -19;
  data[1000] = 11;
  data[1001] = -10;
  data[1002] = 68;
  data[1003] = 25;
  data[1004] = 102;
  data[1005] = 91;
  data[1006] = 126;
  data[1007] = -105;
  data[1008] = -58;
  data[1009] = -113;
  data[1010] = 51;
  data[1011] = -7;
  data[1012] = -56;
  data[1013] = 76;
  data[1014] = -86;
  data[1015] = 4;
  data[1016] = 21;
  data[1017] = 57;
  data[1018] = -97;
  data[1019] = 16;
  data[1020] = -90;
  data[1021] = -27;
  data[1022] = 37;
  data[1023] = -9;
  data[1024] = 18;
  data[1025] = 13;
  data[1026] = -81;
  data[1027] = 26;
  data[1028] = 73;
  data[1029] = 22;
  data[1030] = -62;
  data[1031] = 22;
  data[1032] = -86;
  data[1033] = -120;
  data[1034] = -115;
  data[1035] = -15;
  data[1036] = -14;
  data[1037] = -110;
  data[1038] = 38;
  data[1039] = -62;
  data[1040] = -37;
  data[1041] = -28;
  data[1042] = -98;
  data[1043] = -29;
  data[1044] = 2;
  data[1045] = 112;
  data[1046] = -52;
  data[1047] = 73;
  data[1048] = -17;
  data[1049] = -85;
  data[1050] = 39;
  data[1051] = -98;
  data[1052] = -30;
  data[1053] = -7;
  data[1054] = -26;
  data[1055] = 34;
  data[1056] = -10;
  data[1057] = 40;
  data[1058] = 88;
  data[1059] = -33;
  data[1060] = -99;
  data[1061] = 103;
  data[1062] = 13;
  data[1063] = 1;
  data[1064] = 34;
  data[1065] = 77;
  data[1066] = 11;
  data[1067] = -45;
  data[1068] = 61;
  data[1069] = -28;
  data[1070] = -49;
  data[1071] = 33;
  data[1072] = -30;
  data[1073] = -52;
  data[1074] = 12;
  data[1075] = 47;
  data[1076] = -115;
  data[1077] = -61;
  data[1078] = -106;
  data[1079] = -71;
  data[1080] = -37;
  data[1081] = -11;
  data[1082] = 29;
  data[1083] = -43;
  data[1084] = -4;
  data[1085] = 111;
  data[1086] = 96;
  data[1087] = -13;
  data[1088] = 41;
  data[1089] = -59;
  data[1090] = -7;
  data[1091] = 46;
  data[1092] = -39;
  data[1093] = 64;
  data[1094] = -75;
  data[1095] = 25;
  data[1096] = -57;
  data[1097] = -115;
  data[1098] = 15;
  data[1099] = -94;
  data[1100] = 49;
  data[1101] = 10;
  data[1102] = 19;
  data[1103] = -1;
  data[1104] = 7;
  data[1105] = 85;
  data[1106] = 110;
  data[1107] = 97;
  data[1108] = -109;
  data[1109] = 22;
  data[1110] = 67;
  data[1111] = -59;
  data[1112] = 90;
  data[1113] = 116;
  data[1114] = 116;
  data[1115] = 79;
  data[1116] = -73;
  data[1117] = 111;
  data[1118] = -106;
  data[1119] = 105;
  data[1120] = 9;
  data[1121] = -95;
  data[1122] = -27;
  data[1123] = -84;
  data[1124] = -82;
  data[1125] = -98;
  data[1126] = 83;
  data[1127] = -43;
  data[1128] = -17;
  data[1129] = 84;
  data[1130] = -42;
  data[1131] = 58;
  data[1132] = 65;
  data[1133] = 7;
  data[1134] = -50;
  data[1135] = -71;
  data[1136] = 99;
  data[1137] = -80;
  data[1138] = 27;
  data[1139] = 36;
  data[1140] = -98;
  data[1141] = -121;
  data[1142] = 80;
  data[1143] = 77;
  data[1144] = -19;
  data[1145] = -36;
  data[1146] = -35;
  data[1147] = 123;
  data[1148] = 84;
  data[1149] = -116;
  data[1150] = 86;
  data[1151] = 27;
  data[1152] = 105;
  data[1153] = 15;
  data[1154] = 33;
  data[1155] = -36;
  data[1156] = 31;
  data[1157] = 64;
  data[1158] = 67;
  data[1159] = -112;
  data[1160] = -88;
  data[1161] = -52;
  data[1162] = 25;
  data[1163] = -52;
  data[1164] = 39;
  data[1165] = 11;
  data[1166] = -125;
  data[1167] = 107;
  data[1168] = -33;
  data[1169] = 55;
  data[1170] = 52;
  data[1171] = 46;
  data[1172] = -111;
  data[1173] = -96;
  data[1174] = -6;
  data[1175] = 62;
  data[1176] = 18;
  data[1177] = 65;
  data[1178] = 62;
  data[1179] = 68;
  data[1180] = 72;
  data[1181] = -14;
  data[1182] = 109;
  data[1183] = 57;
  data[1184] = 118;
  data[1185] = -63;
  data[1186] = -14;
  data[1187] = -73;
  data[1188] = -122;
  data[1189] = -100;
  data[1190] = 57;
  data[1191] = 20;
  data[1192] = 67;
  data[1193] = -40;
  data[1194] = 26;
  data[1195] = -80;
  data[1196] = -114;
  data[1197] = 85;
  data[1198] = -53;
  data[1199] = 17;
  data[1200] = -12;
  data[1201] = 69;
  data[1202] = -42;
 }


    public GameCanvas() {
        gameThread = new Thread(this);
        helpPages = new String[]{"这是一个发生在神秘魔塔&中的冒险故事，玩家要操&作战士、弓箭手与法师组&成的三人团队来进行奇妙&的探险。其中战士以其强&大的物理攻击和辅助魔法&抗敌，弓箭手则以敏捷著&称，而法师能操纵强大的&元素系魔法。游戏以流行&的“怪物行走”遇敌模式&替代了传统RPG中枯燥的&“踩地雷”模式,可以让玩&", "家小心避开怪物的视线，&避免无谓的战斗。其中怪&物们都有着自己的视野，&一旦玩家被发现，它们就&会死死的追着不放。值得&一提的是，每个怪物都会&掉落各种奇特的材料，利&用这些材料可以在铁匠处&利用游戏中独特的锻造系&统来打造出更强大的武器&游戏中有着数十种丰富的&武器装备，它们的数量会&", "根据剧情的深入而不断的&增加。& &操作说明：&左软键：确定/弹出菜单&右软键：返回/关闭菜单&方向键：人物行走&“0”键：开启/关闭缩略&地图（只在迷宫中显示）&“5”键/中间键：与人物对话&"};
        aboutTexts = new String[]{"关于", "示例公司独家发行", "publisher.example", "客服电话：010-00000000", "客服信箱：",
                "service@support.example"};
        // The canvas is registered in GameContext before the first state change and before the
        // thread starts.
        Sprite.game = this;
        changeState(STATE_SPLASH);
        gameThread.start();
        createObjects();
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
            ResourceLoader.playMusicForState(state);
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
                        loader.startLoadTask(state);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    public static void setSubState(int newMode) {
        previousSubState = subState;
        subState = newMode;
        ResourceLoader.loadResourceSet(newMode);
    }


    public static void openMenuPage(int page) {
        menuPage = page;
        ResourceLoader.dispatchEvent(page);
    }


    public static void setBattleState(int newState) {
        battleState = newState;
        ResourceLoader.handleFightResult(newState);
    }


    /**
     * This enters state 4 directly, without onStateEnter, so the view setup in onStateEnter's
     * state 4 branch is skipped here.
     */
    static void beginTransition(int targetX, int targetY, int id, int trapKind) {
        player.startPursuit(targetX, targetY, id, trapKind);
        subState = 12;
        gameState = 4;
    }


    /**
     * 更新载入进度
     */
    void updateProgress() {
        // Progress speeds up each frame: the step progressStep grows by 1 per frame once loading
        // has finished. Example: with steps 1, 2, 3, ... the counter reaches 200 after about 20
        // frames.
        loadingProgress += progressStep;
        if (!ResourceLoader.loading) {
            progressStep++;
        }
        // Progress is capped at 200. If data is still loading, the last step is undone, so the bar
        // waits just below full and never finishes early.
        if (loadingProgress >= 200) {
            loadingProgress = 200;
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
                if (phase == PHASE_COVERED) {
                    phase = PHASE_REVEAL;
                }
                loadingProgress = 0;
                progressStep = 1;
                if (subState != 10) {
                    Creature.sectionIdIndex = -1;
                }
            } else {
                loadingProgress -= progressStep;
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
            case STATE_SPLASH:
                ResourceLoader.loadLogoImages();
                ResourceLoader.initMusicPlayers();
                break;
            case 3:
            case 8:
                ResourceLoader.releaseMapResources();
                ResourceLoader.loadLoadingImages();
                if (phase == PHASE_COVERED) {
                    phase = PHASE_REVEAL;
                }
                // Every entry in Trap.usedFlags is reset to -1 on entering state 3 or 8.
                for (int i = 0; i < Trap.usedFlags.length; i++) {
                    Trap.usedFlags[i] = -1;
                }
                break;
            case 4:
                // Center the view on the camera. The offsets of 120 and 160 are half of the
                // 240x320 screen.
                ResourceLoader.viewX = player.posX - 120;
                ResourceLoader.viewY = player.posY - 160;
                ResourceLoader.initView();
                // The map counts its ticks from 0 in steps of 2, which the tick % 4 and tick % 50
                // timers of updateWorld rely on.
                tick = 0;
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
        keyActions[1] = keyActions[2];
        keyActions[0] = keyActions[3];
        keyActions[2] = 0;
        try {
            switch (gameState) {
                case 1:
                    handleOptionsKey(keyActions[1]);
                    break;
                case 3:
                    if (phase == PHASE_IDLE) {
                        handleTitleKey(keyActions[1]);
                    }
                    break;
                case 4:
                    handleSceneKey(keyActions[1], keyActions[0]);
                    break;
                case 5:
                    handleBattleKey(keyActions[1]);
                    break;
                case STATE_PAUSE:
                    // 暂停中,任意键恢复
                    if (keyActions[1] != 0) {
                        gameState = nextScreen;
                        ResourceLoader.playMusicForState(nextScreen);
                    }
                    break;
                case 9:
                    processScript();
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
                case STATE_SPLASH:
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
        // Until dataIndex reaches 1, only the startup screen is painted. Each paint decodes one more
        // entry of strings, up to 20 entries.
        if (dataIndex < 1) {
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
                case STATE_SPLASH:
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
                    paintBattleScreen(g);
                    break;
                case STATE_PAUSE:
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
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xFFF000);
        g.drawString("暂停中，按任意键继续", SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.TOP);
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
                    n = str.charAt(i) - '0';
            }
            g.setClip(x + (i * w), y, w, h);
            g.drawImage(image, x + (i * w) - (n * w), y, Graphics.LEFT | Graphics.TOP);
        }
        // Restore the full-screen clip for later drawing.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
        if (gameState != 7 && phase > 0) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // The snapshot pixels are drawn once and then dropped, so later frames do not redraw
            // them.
            if ((cutscene || aborted) && overlayPixels != null) {
                g.drawRGB(overlayPixels, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                overlayPixels = null;
            }
        }
    }


    void onLoadHook() {
    }


    /**
     * Main loop. While dataIndex is below 1, only the startup screen runs. The thread then calls
     * incrementReadyLevel and initGame and exits, so it never reaches the frame loop below.
     */
    public void run() { // main game loop
        int m;
        if (dataIndex < 1) {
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
                } else {
                    // Until the canvas is shown, sleep a frame instead of spinning on isShown.
                    try {
                        Thread.sleep(bufferSize);
                    } catch (Exception e) {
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
        // When dataIndex is 1, this hide only raises dataIndex to 2 and does not pause.
        if (dataIndex == 1) {
            dataIndex++;
            return;
        }
        // Remember the interrupted state in nextScreen and pause. Music is stopped here and
        // restarted on resume.
        if (gameState != STATE_PAUSE) {
            ResourceLoader.stopAllMusic();
            nextScreen = gameState;
            changeState(STATE_PAUSE);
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
        lastKeyCode = keyCode;
        // A press sets both the one-shot slot [2] and the held slot [3]. keyReleased clears only
        // [3].
        keyActions[2] = keyActions[3] = mapKeyToAction(keyCode);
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
            case KEY_SOFTKEY2:
                return 6;

            // 左软键/中间键/5
            case KEY_SOFTKEY1:
            case KEY_SOFTKEY3:
            case Canvas.KEY_NUM5:
                return 5;

            case KEY_RIGHT_ARROW:
            case Canvas.KEY_NUM6:
                return 4;

            case KEY_LEFT_ARROW:
            case Canvas.KEY_NUM4:
                return 3;

            case KEY_DOWN_ARROW:
            case Canvas.KEY_NUM8:
                return 2;

            case KEY_UP_ARROW:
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
        keyActions[3] = 0;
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
        if (subState == 10) {
            switch (Creature.sectionIdIndex) {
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
        } else if (Creature.sectionIdIndex == 3 || Creature.sectionIdIndex == 1) {
            drawProgressBar(g);
        } else {
            if (hintIndex == -1) {
                // A hint is picked once per load and kept until changeState sets hintIndex back to
                // -1.
                hintIndex = ResourceLoader.randomRange(0, dialogLines[8].length);
            }
            drawLoadingScreen(g);
            g.setColor(0xFFF000);
            g.drawString("小提示", 120, 30, Graphics.HCENTER | Graphics.TOP);
            if (hintIndex != -1) {
                drawTextBox(g, dialogLines[8][hintIndex], 120, 60, 10, Graphics.HCENTER | Graphics.TOP);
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
        final int fillWidth = loadingProgress * 1000 / 200 / 10;
        g.setColor(0x000000);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(0x95750D);
        g.fillRect(progressBarX - 2, progressBarY, progressBarWidth + 2 + 2, progressBarHeight + 4);
        g.setColor(0x000000);
        g.fillRect(progressBarX - 1, progressBarY + 1, progressBarWidth + 2, progressBarHeight + 2);

        g.setColor(0x282828);
        g.fillRect(progressBarX, progressBarY + 2, fillWidth, progressBarHeight);

        g.setColor(0x666666);
        g.fillRect(progressBarX, progressBarY + 3, fillWidth, progressBarHeight - 2);

        g.setColor(0x999999);
        g.fillRect(progressBarX, progressBarY + 4, fillWidth, progressBarHeight - 4);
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
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0x202020);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The same corner graphic is drawn at the other three corners, each with a different
        // transform.
        ResourceLoader.drawTransformed(g, loadingData, 155, 0, 1, ResourceLoader.loadingImage);
        ResourceLoader.drawTransformed(g, loadingData, 0, 242, 2, ResourceLoader.loadingImage);
        ResourceLoader.drawTransformed(g, loadingData, 155, 242, 3, ResourceLoader.loadingImage);
        g.setColor(5526738);
        // Maps progress 0-200 to a width of 0-230 px. Example: 100 gives 230*1000/200*100/1000 =
        // 115 px. The percent text uses the same division as the progress bar, so 200 shows 100%.
        int barWidth = (SCREEN_WIDTH - 10) * 1000 / 200 * loadingProgress / 1000;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect(5, SCREEN_HEIGHT - 4, barWidth, 3);
        g.setColor(0xFFF000);
        g.drawString((loadingProgress * 1000 / 200 / 10) + "%", SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 40,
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
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Frames 0-30 show the first intro image, and frames 31-60 show the second, each centered
        // vertically.
        if (frameTick <= 30) {
            g.drawImage(ResourceLoader.introImages[0], SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - (ResourceLoader.introImages[0].getHeight() >> 1),
                    Graphics.HCENTER | Graphics.TOP);
        } else if (frameTick > 30 && frameTick <= 60) {
            g.drawImage(ResourceLoader.introImages[1], (SCREEN_WIDTH >> 1),
                    (SCREEN_HEIGHT >> 1) - (ResourceLoader.introImages[1].getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
        }
    }


   public void drawScreen(Graphics g) {
      int row;
      switch(titlePage) {
      case 0:
         String[] labels = new String[]{"新的开始", "继续游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
         int rowHeight = 20;
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         g.drawImage(ResourceLoader.actorImages[0], 0, 0, 20);
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			// Two short bars, left at x 0 to 75 and right at x 162 to 240, frame the selected row
			// in alternating colored and black lines.
			for(int i = 0; i < 2; ++i) {
            g.setColor(12640373);
            g.drawLine(162 * i, 106 + ResourceLoader.cursorIndex * rowHeight + 3 + 10, 75 + 165 * i, 106 + ResourceLoader.cursorIndex * rowHeight + 3 + 10);
            g.drawLine(162 * i, 108 + ResourceLoader.cursorIndex * rowHeight + 3 + 10, 75 + 165 * i, 108 + ResourceLoader.cursorIndex * rowHeight + 3 + 10);
            g.drawLine(162 * i, 110 + ResourceLoader.cursorIndex * rowHeight + 3 + 10, 75 + 165 * i, 110 + ResourceLoader.cursorIndex * rowHeight + 3 + 10);
            g.setColor(0);
            g.drawLine(162 * i, 107 + ResourceLoader.cursorIndex * rowHeight + 3 + 10, 75 + 165 * i, 107 + ResourceLoader.cursorIndex * rowHeight + 3 + 10);
            g.drawLine(162 * i, 109 + ResourceLoader.cursorIndex * rowHeight + 3 + 10, 75 + 165 * i, 109 + ResourceLoader.cursorIndex * rowHeight + 3 + 10);
         }

         // Each label is drawn twice, black one pixel right and down, then grey on top, to give a
         // shadow; the selected label is redrawn in its highlight color afterwards.
         for(row = 0; row < labels.length; ++row) {
            g.setColor(0);
            g.drawString(labels[row], 120 + 1, 104 + row * rowHeight + 10, 17);
            g.setColor(8947848);
            g.drawString(labels[row], 120, 103 + row * rowHeight + 10, 17);
         }

         g.setColor(12837749);
         g.drawString(labels[ResourceLoader.cursorIndex], 120, 103 + ResourceLoader.cursorIndex * rowHeight + 10, 17);
         break;
      case 1:
      default:
         break;
      case 2:
         int[] hms = new int[3];
         int slotHeight = 20;
         g.drawImage(ResourceLoader.actorImages[0], 0, 0, 20);

         for(row = 0; row < 4; ++row) {
            // Seconds split into hours, minutes and seconds; e.g. 3725 gives 1, 2 and 5, shown as
            // "01：02：05". timeRecord holds pairs per slot: even index is the saved flag, odd index
            // the seconds.
            hms[0] = ResourceLoader.timeRecord[row * 2 + 1] / 3600;
            hms[1] = (ResourceLoader.timeRecord[row * 2 + 1] - hms[0] * 3600) / 60;
            hms[2] = ResourceLoader.timeRecord[row * 2 + 1] - hms[0] * 3600 - hms[1] * 60;
            if(ResourceLoader.cursorIndex == row) {
               g.setColor(2702402);
               g.fillRect(0, 136 + ResourceLoader.cursorIndex * slotHeight, SCREEN_WIDTH, slotHeight);
               g.setColor(14569728);
            } else {
               g.setColor(16706746);
            }

            // A slot counts as saved only when its flag equals 1; any other value shows the
            // empty-slot text.
            if(ResourceLoader.timeRecord[row * 2] == 1) {
               g.drawString("" + (hms[0] < 10?"0":"") + "" + hms[0] + "：" + (hms[1] < 10?"0":"") + "" + hms[1] + "：" + (hms[2] < 10?"0":"") + "" + hms[2], 120, 139 + row * slotHeight, 17);
            } else {
               g.drawString("无记录", 120, 140 + row * slotHeight - 3, 17);
            }
         }

         // While saveLoadState is 1 a notice box covers the slot list; handleTitleKey clears it on the
         // next key other than 0 before any other input is handled.
         if(saveLoadState == 1) {
            drawFrame(g, 80, 133, 76, 26);
            g.drawString("无纪录", 93, 140, 20);
         }

			drawSoftKeys(g);
         break;

      case 3:
         drawBackground(g, 20, 34, 1);
         drawArrow(g, 65, ResourceLoader.cursorIndex == 0?85:126);
         drawShadowText(g, "音乐设置", 120, 14, 12640373, 17);
         drawShadowText(g, "开启", 120, 80, 9687194, 17);
         drawShadowText(g, "关闭", 120, 120, 211013786, 17);
         drawShadowText(g, "确定", 9, 295, 12640373, 20);
         drawShadowText(g, "返回", SCREEN_WIDTH - 40, 295, 12640373, 20);
         break;

      case 4:
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         g.setColor(8041866);
         g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         g.setColor(5800048);
         g.fillRect(7, 9, 226, 302);
         drawShadowText(g, "游戏帮助", SCREEN_WIDTH >> 1, 14, 12640373, 17);
         drawHelpPage(g, ResourceLoader.cursorIndex);
         drawShadowText(g, "返回", SCREEN_WIDTH - 40, SCREEN_HEIGHT - 25, 12640373, 20);
         break;

      case 5:
         drawBackground(g, 20, 34, 1);
         drawLines(g);
         drawShadowText(g, "关于", SCREEN_WIDTH >> 1, 14, 12640373, 17);
         drawShadowText(g, "返回", SCREEN_WIDTH - 40, 295, 12640373, 20);
      }

		drawTransition(g);
   }


   private void drawLines(Graphics g) {
      int lineHeight = 20;
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(12640373);

      for(int i = 0; i < this.aboutTexts.length; ++i) {
         g.drawString(this.aboutTexts[i], 120, 50 + i * lineHeight, 17);
      }

   }


   private void drawHelpPage(Graphics g, int page) {
      int lineHeight = 20;
      String[] lines = splitLines(this.helpPages[page]);

      for(int i = 0; i < lines.length; ++i) {
         drawTextBox(g, lines[i], 20, 48 + i * lineHeight, 12, 20);
      }

      // The page counter shows a fixed total of 3, matching the cursor range 0 to 2 used for the
      // help screen in handleTitleKey.
      drawShadowText(g, page + 1 + " / 3", 120, SCREEN_HEIGHT - 30, 16314520, 17);
   }


   // Splits text at each '&'; text after the last '&' is dropped.
   static String[] splitLines(String text) {
      try {
         Vector parts = new Vector();
         int count = 0;
         int start = 0;
			// Character 38 is '&'. Each '&' ends a line, so a string without any '&' yields an
			// empty array, and the last line must also end in '&' to appear.
			for(int i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == 38) {
               parts.addElement(text.substring(start, i));
               start = i + 1;
               ++count;
            }
         }

         String[] result = new String[parts.size()];
         parts.copyInto(result);
         return result;
      } catch (Exception ex) {
         System.out.println("retunStr error  = " + ex);
         return null;
      }
   }


   static void drawFrame(Graphics g, int x, int y, int w, int h) {
      g.setColor(15440139);
      g.fillRect(x, y, w + 8, h + 8);
      g.setColor(8077832);
      g.fillRect(x + 2, y + 2, w + 4, h + 4);
      g.setColor(5727526);
      g.fillRect(x + 4, y + 4, w, h);
      g.setColor(16777215);
   }


   static void drawBackground(Graphics g, int x, int y, int rowCount) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(8041866);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(5800048);
      g.fillRect(7, 9, 226, 302);
      if(rowCount != 0) {
         for(int line = 0; line < rowCount; ++line) {
            g.setColor(4479056);
            g.drawLine(x, y + line * 18, SCREEN_WIDTH - x, y + line * 18);
            g.setColor(4479056);
            g.drawLine(x, y - 1 + line * 18, x, y + 2 + line * 18);
            g.drawLine(SCREEN_WIDTH - x, y - 1 + line * 18, SCREEN_WIDTH - x, y + 2 + line * 18);
            g.setColor(7844742);
            g.drawLine(x + 1, y + 1 + line * 18, SCREEN_WIDTH - x - 1, y + 1 + line * 18);
         }
      }

   }


   static void drawArrow(Graphics g, int x, int y) {
      g.setColor(12640373);
      g.drawLine(x, y, x, y + 7);
      g.drawLine(x + 1, y + 1, x + 1, y + 6);
      g.drawLine(x + 2, y + 2, x + 2, y + 5);
      g.drawLine(x + 3, y + 3, x + 3, y + 4);
   }


   static void startTimer() {
      Object first = null;
      long elapsed = 0L;
      Object second = null;
      startTime = currentTimeGated();
   }


   static void stopTimer() {
      Object first = null;
      long elapsed = 0L;
      Object second = null;
      endTime = currentTimeGated();
      // Only whole seconds of the interval are added; the remainder below one second of each start
      // and stop pair is lost.
      ResourceLoader.playSeconds += (int)((endTime - startTime) / 1000L);
   }


   /**
    * Input only acts while wipeType is 0; tick still advances by 2 on every call, whatever the
    * state.
    */
   public void handleTitleKey(int key) {
      if(wipeType == 0) {
         switch(titlePage) {
         case 0:
            switch(key) {
            case 1:
               // Up and down wrap the cursor across the six title entries, 0 to 5.
               ResourceLoader.stepCursorBackwardTo(0, 5);
               break;
            default:
               break;
            case 2:
               ResourceLoader.stepCursorForwardTo(5, 0);
               break;
            case 5:
               switch(ResourceLoader.cursorIndex) {
               // New game frees the two title images, loads the text tables, and starts the intro
               // in mode 14 with a full fade and the scene box spanning the whole 240 pixel width.
               case 0:
                  for(int i = 0; i < 2; ++i) {
                     ResourceLoader.actorImages[i] = null;
                  }

                  dialogTexts = ResourceLoader.readStringTable(0);
                  ResourceLoader.itemTexts = ResourceLoader.readStringTable(1);
                  ResourceLoader.loadDialogLines(2);
                  gameState = 4;
                  setSubState(14);
                  phase = PHASE_REVEAL;
                  captureRequested = true;
                  fadeAlpha = 255;
						tick = 0;
                  sequenceStep = 0;
                  imageX = 0;
						captionX = SCREEN_WIDTH;
                  break;
               case 1:
                  if(wipeType == 0) {
                     ResourceLoader.loadTimeRecord();
                     wipeType = 2;
                     tick = 0;
                     nextScreen = 2;
                     saveLoadState = 0;
                  }
                  break;
               case 2:
                  if(wipeType == 0) {
                     wipeType = 4;
                     tick = 0;
							nextScreen = 3;
						}
                  break;
               case 3:
                  if(wipeType == 0) {
                     wipeType = 4;
                     tick = 0;
                     nextScreen = 4;
                  }
                  break;
               case 4:
                  if(wipeType == 0) {
                     wipeType = 2;
                     tick = 0;
                     nextScreen = 5;
                  }
                  break;
               case 5:
                  ResourceLoader.stopAllMusic();
                  gameState = -1;
               }
            }
            break;
         case 2:
            // While the no-record notice is up, keys only dismiss it, so a slot cannot be loaded
            // until then.
            if(saveLoadState != 0) {
               if(key != 0) {
                  saveLoadState = 0;
               }
            } else {
               switch(key) {
               case 1:
                  ResourceLoader.stepCursorBackwardTo(0, 3);
                  break;
               case 2:
                  ResourceLoader.stepCursorForwardTo(3, 0);
                  break;
               case 5:
                  this.loadSavedGame(ResourceLoader.cursorIndex);
                  sequenceStep = 0;
						imageX = 0;
						captionX = SCREEN_WIDTH;
                  break;
               case 6:
                  if(wipeType == 0) {
                     wipeType = 4;
                     tick = 0;
                     nextScreen = 0;
                  }
               }
            }
            break;
         case 3:
            switch(key) {
            case 1:
               ResourceLoader.stepCursorBackwardTo(0, 1);
               break;
            case 2:
               ResourceLoader.stepCursorForwardTo(1, 0);
               break;
            case 5:
               // Music state changes only when the choice differs from the current musicReady
               // value, so confirming the active option does nothing.
               if(ResourceLoader.cursorIndex == 0 && !ResourceLoader.musicReady) {
                  ResourceLoader.musicReady = true;
                  ResourceLoader.playMusicForState(gameState);
               } else if(ResourceLoader.cursorIndex == 1 && ResourceLoader.musicReady) {
                  ResourceLoader.musicReady = false;
                  ResourceLoader.stopAllMusic();
               }
               break;
            case 6:
               if(wipeType == 0) {
                  wipeType = 2;
                  tick = 0;
                  nextScreen = 0;
               }

               // The cursor is reset on back so the next screen starts on its first entry.
               ResourceLoader.cursorIndex = 0;
            }
            break;
         case 4:
            switch(key) {
            case 1:
               ResourceLoader.stepCursorBackwardTo(0, 2);
               break;
            case 2:
               ResourceLoader.stepCursorForwardTo(2, 0);
               break;
            case 6:
               if(wipeType == 0) {
                  wipeType = 2;
                  tick = 0;
                  nextScreen = 0;
               }

               ResourceLoader.cursorIndex = 0;
            }
            break;
         case 5:
            switch(key) {
            case 6:
               wipeType = 4;
               tick = 0;
               nextScreen = 0;
               ResourceLoader.cursorIndex = 0;
            }
         }
      }

		tick += 2;
   }


   public void loadSavedGame(int slot) {
      int i;
      // A slot with no record leaves every state untouched and only raises the notice.
      if(!ResourceLoader.loadGameRecord(slot)) {
         saveLoadState = 1;
      } else {
         for(i = 0; i < 2; ++i) {
            ResourceLoader.actorImages[i] = null;
         }

         prologueBattle = false;
         ready = false;
         ResourceLoader.loadScriptArrays(3);
         dialogTexts = ResourceLoader.readStringTable(0);
         ResourceLoader.itemTexts = ResourceLoader.readStringTable(1);
         ResourceLoader.loadDialogLines(2);
         // The play timer continues from the saved seconds of the chosen slot.
         ResourceLoader.playSeconds = ResourceLoader.timeRecord[slot * 2 + 1];
         captionFadeStep = 0;
         menuRow = 0;
         ResourceLoader.loadActorImage(0);
         player.reset();
         // Four ints per creature of group 0: x, y, frame set and path index, in that order.
         ResourceLoader.savedNpcPositions = new int[actors[0].length * 4];

			for(i = 0; i < actors[0].length; ++i) {
            ResourceLoader.savedNpcPositions[i * 4] = actors[0][i].posX;
            ResourceLoader.savedNpcPositions[i * 4 + 1] = actors[0][i].posY;
            ResourceLoader.savedNpcPositions[i * 4 + 2] = actors[0][i].frameSet;
            ResourceLoader.savedNpcPositions[i * 4 + 3] = actors[0][i].pathIndex;
         }

         // Stages 3 to 62 inclusive start in scene mode 1, all others in mode 0; both draw the
         // same background in drawScene.
         if(ResourceLoader.stageId >= 3 && ResourceLoader.stageId <= 62) {
            subState = 1;
         } else {
            subState = 0;
         }

         changeState(4);
      }

   }


   public void drawScene(Graphics g) {
      switch(subState) {
      case 0:
      case 1:
      case 10:
      case 12:
      case 13:
         drawGameWorld(g);
         break;
      case 2:
			drawGameMenu(g);
         break;
      case 3:
			drawShop(g);
         break;
      case 4:
			drawEnd(g);
         break;
      case 5:
         drawGameOver(g);
         break;
      case 6:
      case 11:
			drawGameWorld(g);
         if(mapReady && mapType == 9) {
            drawMap(g);
         }
			drawBossImage(g);
         break;
      case 7:
			drawSmithy(g);
         break;
      case 8:
			drawGameWorld(g);
         drawOverlay(g);
         break;
      case 9:
			drawGameWorld(g);
         drawMap(g);
         break;
      case 14:
			drawIntro(g);
      }

		drawTransition(g);
   }


   private void drawIntro(Graphics g) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(0);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Intro pages 0 to 3 slide the first image by imageX; from page 4 the second image is
      // drawn as a mirrored pair around x 120, and its text uses index sequenceStep - 1 up to page 6.
      if(sequenceStep <= 3) {
         g.drawImage(ResourceLoader.introImages[0], imageX, 40, 20);
         if(phase == PHASE_IDLE) {
            drawTextBox(g, dialogLines[9][sequenceStep], 120, 242, 13, 17);
         }
      } else {
         g.setColor(16777215);
         // A white flash covers the top 280 pixels when tick is a multiple of 30 or 32.
         if(phase == PHASE_IDLE && (tick % 30 == 0 || tick % 32 == 0)) {
            g.fillRect(0, 0, SCREEN_WIDTH, 280);
         }

         g.drawImage(ResourceLoader.introImages[1], 120 - ResourceLoader.introImages[1].getWidth(), 30, 20);
         ResourceLoader.drawMirroredTile(g, 120, 30, 76, 125, 0, ResourceLoader.introImages[1]);
         if(phase == PHASE_IDLE && sequenceStep < 7) {
            drawTextBox(g, dialogLines[9][sequenceStep - 1], 120, 233, 13, 17);
         }
      }

      drawShadowText(g, "按“0”键跳过", SCREEN_WIDTH / 2, SCREEN_HEIGHT - 30, 16773120, 17);
   }


   private void drawEnd(Graphics g) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(0);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.drawImage(ResourceLoader.winImage, -2, 24, 20);
      g.setColor(16777215);
      // The first line shows only on page 0 with phase 0, the second from page 2 on, both at x
      // captionX.
      if(phase == PHASE_IDLE && sequenceStep == 0) {
         g.drawString(dialogLines[10][0], captionX, SCREEN_HEIGHT - 20, 20);
      }

      if(sequenceStep >= 2) {
         g.drawString(dialogLines[10][1], captionX, SCREEN_HEIGHT - 20, 20);
      }

   }


   // Minimap: player dot, both creature groups, then a timer arc.
	private void drawMap(Graphics g) {
      int[] firstX = new int[actors[0].length];
      int[] firstY = new int[actors[0].length];
      int[] secondX = new int[actors[1].length];
      int[] secondY = new int[actors[1].length];
      // Map coordinates use 3 map pixels per 16 pixel tile, plus 1 or 2 for the offset inside the
      // tile; e.g. x 37 is tile 2 with offset 5, giving 6 + 2 = 8.
      int playerX = player.posX / 16 * 3 + (player.posX % 16 == 0?0:(player.posX % 16 < 5?1:2));
      int playerY = player.posY / 16 * 3 + (player.posY % 16 == 0?0:(player.posY % 16 < 5?1:2));
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // The minimap is centered on the 240 by 320 screen; every dot uses the same centering
      // offset.
      g.drawImage(ResourceLoader.minimap, SCREEN_WIDTH - ResourceLoader.minimap.getWidth() >> 1, SCREEN_HEIGHT - ResourceLoader.minimap.getHeight() >> 1, 20);
      g.setColor(16711680);
      g.fillRect(playerX + (SCREEN_WIDTH - ResourceLoader.minimap.getWidth() >> 1) + 1 - 2, playerY + (SCREEN_HEIGHT - ResourceLoader.minimap.getHeight() >> 1) + 1 - 3, 4, 4);

      // The loop runs over group 0's length while indexing group 1 too, so group 1 must hold at
      // least as many creatures as group 0.
      for(int i = 0; i < actors[0].length; ++i) {
         g.setColor(3575042);
         firstX[i] = actors[0][i].posX / 16 * 3 + (actors[0][i].posX % 16 == 0?0:(actors[0][i].posX % 16 < 5?1:2));
         firstY[i] = actors[0][i].posY / 16 * 3 + (actors[0][i].posY % 16 == 0?0:(actors[0][i].posY % 16 < 5?1:2));
         // A creature at map x or y 0 is not drawn, which also hides any creature standing in the
         // first tile column or row.
         if(firstX[i] != 0 && firstY[i] != 0 && actors[0][i].fresh) {
            g.fillRect(firstX[i] + (SCREEN_WIDTH - ResourceLoader.minimap.getWidth() >> 1) + 1 - 2, firstY[i] + (SCREEN_HEIGHT - ResourceLoader.minimap.getHeight() >> 1) + 1 - 3, 4, 4);
         }

         g.setColor(10701504);
         secondX[i] = actors[1][i].posX / 16 * 3 + (actors[1][i].posX % 16 == 0?0:(actors[1][i].posX % 16 < 5?1:2));
         secondY[i] = actors[1][i].posY / 16 * 3 + (actors[1][i].posY % 16 == 0?0:(actors[1][i].posY % 16 < 5?1:2));
         if(secondX[i] != 0 && secondY[i] != 0 && actors[1][i].fresh) {
            g.fillRect(secondX[i] + (SCREEN_WIDTH - ResourceLoader.minimap.getWidth() >> 1) + 1 - 2, secondY[i] + (SCREEN_HEIGHT - ResourceLoader.minimap.getHeight() >> 1) + 1 - 3, 4, 4);
         }
      }

      g.setColor(0);
      g.fillArc(SCREEN_WIDTH - 30, SCREEN_HEIGHT - 60, 21, 21, 0, 360);
      g.setColor(16773120);
      // The arc starts at 12 o'clock, 90 degrees, and arcAngle sets how far it sweeps over the
      // black disc.
      g.fillArc(SCREEN_WIDTH - 30, SCREEN_HEIGHT - 60, 21, 21, 90, arcAngle);
      g.setColor(16777215);
      g.drawArc(SCREEN_WIDTH - 30, SCREEN_HEIGHT - 60, 20, 20, 0, 360);
   }


	private void drawOverlay(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(ResourceLoader.transImages[0], SCREEN_WIDTH >> 1, 30, Graphics.HCENTER | Graphics.TOP);
		// cursor
		g.setColor(0xF887BB);
		g.fillRect(75, 59 + 8 + cursorRow * 22, 7, 7);
		g.drawImage(ResourceLoader.transImages[1], 85, 53 + 6 + cursorRow * 22, Graphics.LEFT | Graphics.TOP);

		// draw level list
		g.setClip(70, 59, 101, 129);
		for (int i = 0; i < ResourceLoader.warpStages.length; i++) {
			// unlocked?
			if (ResourceLoader.warpUnlocked[i] == 1) {
				// shadow
				g.setColor(0x000000);
				g.drawString(i == 0 ? "" : ("" + i + ""), 113, 55 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
				// text
				if (ResourceLoader.stageId == ResourceLoader.warpStages[i]) {
					g.setColor(0xC3C2C5); // selected
				} else {
					g.setColor(0x68F8F8); // normal
				}
				g.drawString(i == 0 ? "" : ("" + i + ""), 112, 54 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
			} else {
				// shadow
				g.setColor(0x000000);
				g.drawString("？？？", 113, 55 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
				// locked
				g.setColor(0x68F8F8);
				g.drawString("？？？", 112, 54 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
			}
		}

		// draw scrollbar
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x3E7AF6);
		g.fillRect(174, 67 + scrollThumbY, 3, 8);
		g.setColor(0x00F8F8);
		g.drawLine(175, 68 + scrollThumbY, 175, 73 + scrollThumbY);
	}


	void drawSprites(Graphics g, int spriteId) {
		if (spriteId < teleportFrames.length) {
			byte[] parts = teleportPoses[teleportFrames[spriteId]];
			for (int i = 0; i < parts.length / 3; i++) {
				int flip = 0;
				if (parts[3 * i] < 0) {
					flip = 1;
				}
				int m = Math.abs(parts[3 * i]);
				short[] tileInfo = teleportParts[m - 1];
				switch (flip) {
					case 0:
						ResourceLoader.drawTransformed(g, tileInfo, SCREEN_WIDTH / 2 + parts[i * 3 + 1], SCREEN_HEIGHT / 2 + parts[i * 3 + 2], 0, ResourceLoader.menuImages[2]);
						break;
					case 1:
						ResourceLoader.drawTransformed(g, tileInfo, SCREEN_WIDTH / 2 - parts[i * 3 + 1], SCREEN_HEIGHT / 2 + parts[i * 3 + 2], 1, ResourceLoader.menuImages[2]);
						break;
				}
			}

		}
	}


	// -----------draw menu -----------
	public void drawShop(Graphics g) {
		// bg
		paintBackground(g);

		switch (currentMenu) {
			case 0:
				drawMainScreen(g);
				break;
			case 8:
				drawItemScreen(g);
				break;
			default:
				drawDefaultScreen(g);
		}
	}


	void drawMainScreen(Graphics g) {
		switch (menuState) {
			case 2:
			case 7:
			case 9:
				drawGridPanel(g);
				drawExtraButtons(g);
				break;

			case 8:
				drawShadowText(g, "", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 20, ResourceLoader.cursorIndex == 0 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				drawShadowText(g, "", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) + 20, ResourceLoader.cursorIndex == 1 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.drawImage(ResourceLoader.gameImages[6], 14, 185, Graphics.LEFT | Graphics.TOP);
				g.setColor(0x8b0b0);
				g.fillRect(17, 208, 143, 20);
				drawShadowText(g, ResourceLoader.money + "", 173, 186, 0xFFFF00, Graphics.HCENTER | Graphics.TOP);
				switch (menuState) {
					case 1:
					case 3:
					case 5:
					case 6:
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawMenuRow(g, 16, 47, 95, 30, 10, true, ResourceLoader.cursorIndex, false);
						// draw items list
						drawBar(g, currentMenu, true);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						if (ResourceLoader.cursorIndex < (ResourceLoader.shopLists[currentMenu]).length) {
							short[] itemRow =
									ResourceLoader.itemTable[ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex]];
							drawShadowText(g, itemRow[3] + "", 60, 187, 0xF8F098, Graphics.LEFT | Graphics.TOP);
							drawPanelFrame(g, 2, 28, 230);
							ResourceLoader.drawTileCell(g, 20, 210, 16, 16, itemRow[2] - 1, ResourceLoader.menuImages[0]);
							drawTextBox(g, ResourceLoader.itemTexts[(ResourceLoader.itemTexts.length + 1) / 2 + itemRow[0]], 30, 234, 10,
									Graphics.LEFT | Graphics.TOP);
						}
						drawBottomButtons(g);
						break;
					case 4:
						drawPanelFrame(g, 1, 28, 298);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawShadowText(g, "", SCREEN_WIDTH >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
						break;
				}
		}
	}


	void drawItemScreen(Graphics g) {
		switch (menuState) {
			case 2:
			case 7:
			case 9:
				drawGridPanel(g);
				drawExtraButtons(g);
				break;

			case 8:
				drawShadowText(g, "", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 20, ResourceLoader.cursorIndex == 0 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				drawShadowText(g, "", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) + 20, ResourceLoader.cursorIndex == 1 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				switch (menuState) {
					case 1:
					case 3:
					case 5:
					case 6:
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawMenuRow(g, 9, 46, 110, 30, 10, true, ResourceLoader.cursorIndex, true);
						int pageSize = 10;
						int page;
						int yOffset;
						if (ResourceLoader.cursorIndex < pageSize) {
							page = 0;
							yOffset = 0;
							drawAt(g, page, pageSize);
						} else if (ResourceLoader.cursorIndex < pageSize * 2) {
							page = 1;
							yOffset = 30 + 6;
							drawAt(g, page, pageSize);
						} else {
							page = 2;
							yOffset = 30 + 6 + 36;
							drawAt(g, page, pageSize);
						}
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						// selected item
						short[] itemRow =
								ResourceLoader.itemTable[ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex]];
						drawShadowText(g, itemRow[3] + "", 132, 222, 0xF8F098, Graphics.LEFT | Graphics.TOP);
						drawShadowText(g, ResourceLoader.money + "", 25, 222, 0xF8F098, Graphics.LEFT | Graphics.TOP);

						drawTextBox(g, ResourceLoader.itemTexts[itemRow[itemRow.length - 1]], 29, 240, 10,
								Graphics.LEFT | Graphics.TOP);
						drawBottomButtons(g);
						break;
					case 4:
						drawPanelFrame(g, 1, 28, 298);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawShadowText(g, "", SCREEN_WIDTH >> 1, 300, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
						break;
				}
		}
	}


	void drawDefaultScreen(Graphics g) {
		switch (menuState) {
			case 2:
			case 7:
			case 9:
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawMenuRow(g, 16, 47, 95, 30, 10, true, ResourceLoader.cursorIndex, false);
				g.drawImage(ResourceLoader.gameImages[6], 14, 183, Graphics.LEFT | Graphics.TOP);
				drawShadowText(g, " " + ResourceLoader.money, 152, 185, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
				drawPanelFrame(g, 2, 28, 230);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

				int pageSize = 10;
				int numberPage = itemCount / pageSize;
				if (itemCount % pageSize != 0) {
					numberPage++;
				}
				// draw items list
				int cursor = ResourceLoader.cursorIndex;
				if (cursor < pageSize) {
					drawGridItems(g, 0, 9, 0, pageSize);
				} else if (cursor < pageSize * 2) {
					drawGridItems(g, pageSize, 9 * 2 + 1, 1, pageSize);
				} else if (cursor < pageSize * 3) {
					drawGridItems(g, pageSize * 2, 9 * 3 + 2, 2, pageSize);
				} else {
					drawGridItems(g, pageSize * 3, 9 * 4 + 3, 3, pageSize);
				}

				break;

			case 8:
				drawShadowText(g, "", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 20, ResourceLoader.cursorIndex == 0 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				drawShadowText(g, "", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) + 20, ResourceLoader.cursorIndex == 1 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				drawTopBar(g);
				switch (menuState) {
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawMenuRow(g, 16, 47, 95, 30, 10, true, ResourceLoader.cursorIndex, false);

						// draw items list
						drawBar(g, currentMenu, true);
						if (ResourceLoader.cursorIndex < (ResourceLoader.shopLists[currentMenu]).length) {
							short[] itemRow =
									ResourceLoader.itemTable[ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex]];
							drawShadowText(g, itemRow[3] + "", 60, 187, 0xF8F098, Graphics.LEFT | Graphics.TOP);
							drawPanelFrame(g, 2, 28, 230);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							drawDetail(g, itemRow);
						}
						drawBottomButtons(g);
						if (menuState == 4) {
							drawPanelFrame(g, 1, 28, 296);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							drawShadowText(g, "", SCREEN_WIDTH >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
						}
						break;
				}
		}
	}


	void drawBottomButtons(Graphics g) {
		if (menuState != 1) {
			drawPanelFrame(g, 1, 28, 296);
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (menuState == 3) {
			drawShadowText(g, "", 80, 298, cursorPos == 0 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
			drawShadowText(g, "", SCREEN_WIDTH >> 1, 298, cursorPos == 1 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		}

		if (menuState == 5) {
			drawShadowText(g, "", SCREEN_WIDTH >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
		}

		if (menuState == 6) {
			drawShadowText(g, "", SCREEN_WIDTH >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
		}
	}


	void drawExtraButtons(Graphics g) {
		if (menuState == 7) {
			drawPanelFrame(g, 1, 28, 298);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawShadowText(g, "", 80, 300, cursorPos == 0 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
			drawShadowText(g, "", SCREEN_WIDTH >> 1, 300, cursorPos == 1 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		} else if (menuState == 9) {
			drawPanelFrame(g, 1, 28, 298);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawShadowText(g, "", SCREEN_WIDTH >> 1, 298, 0xffffff,
					Graphics.HCENTER | Graphics.TOP);
		}
	}


	void drawGridPanel(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// grid list item
		int pageSize = 5;
		drawScrollList(g, 15, 52, 150, 30, pageSize, true, ResourceLoader.cursorIndex, true);
		// page count
		int numberPage = itemCount == 0 ? 1 : itemCount / pageSize;
		if (itemCount % pageSize != 0) {
			numberPage++;

		}
		// draw items
		if (ResourceLoader.cursorIndex < 1 * pageSize) {
			// page 1
			drawBuyList(g, pageSize - 1, 0, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < pageSize * 2) {
			// page 2
			drawBuyList(g, pageSize * 2 - 1, pageSize, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);

		} else if (ResourceLoader.cursorIndex < pageSize * 3) {
			// page 3
			drawBuyList(g, pageSize * 3 - 1, pageSize * 2, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < pageSize * 4) {
			// page 4
			drawBuyList(g, pageSize * 4 - 1, pageSize * 3, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < pageSize * 5) {
			// page 5
			drawBuyList(g, pageSize * 5 - 1, pageSize * 4, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < pageSize * 6) {
			// page 6
			drawBuyList(g, pageSize * 6 - 1, pageSize * 5, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < pageSize * 7) {
			// page 7
			drawBuyList(g, pageSize * 7 - 1, pageSize * 6, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else {
			// page 8
			drawBuyList(g, pageSize * 8 - 1, pageSize * 7, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		}
	}


	void drawMenuRow(Graphics g, int x, int y, int space, int spaceHeight, int numbers, boolean focus, int currentRow, boolean item) {
		for (int i = 0; i < numbers; i++) {
			g.setColor(0x002852);
			g.fillRect(x + i % 2 * space, y + (i >> 1) * spaceHeight, 6, 6);

			g.setColor(0x264F94);
			g.drawLine(x + i % 2 * space, y + (i >> 1) * spaceHeight + 11, x + i % 2 * space +
					space, (y + (i >> 1) * spaceHeight + 11));
			g.setColor(0x4C75BA);
			g.drawLine(x + i % 2 * space, y + (i >> 1) * spaceHeight + 12, x + i % 2 * space +
					space, (y + (i >> 1) * spaceHeight + 12));
		}
		// draw cursor
		if (focus) {
			g.drawImage(ResourceLoader.gameImages[3], x - 1 + (currentRow % 2 == 0 ? 0 : space), y - 1 + spaceHeight *
					(currentRow <= numbers - 1 ? (currentRow / 2) : (currentRow % numbers) / 2), Graphics.LEFT | Graphics.TOP);
			g.setColor(0x30A0D8);
			g.fillRoundRect(x + (item ? 24 : 12) + (currentRow % 2 == 0 ? 0 : space), y + 1 + spaceHeight *
					(currentRow <= numbers - 1 ? (currentRow / 2) : (currentRow % numbers) / 2) - 10, space - (item ? 27 : 15), 20, 20, 20);
		}
	}


	void drawTopBar(Graphics g) {
		// draw top bar
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(ResourceLoader.gameImages[6], 17, 183, Graphics.LEFT | Graphics.TOP);
		g.drawImage(ResourceLoader.gameImages[8], 6, 11, Graphics.LEFT | Graphics.TOP);
		ResourceLoader.drawMirroredTile(g, 228, 11, 6, 10, 0, ResourceLoader.gameImages[8]);
		// draw menu row
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawMenuRow(g, 16, 47, 95, 30,
				10, false, -1, false);
		int prevColumn = cursorColumn - 1;
		int currentColumn = cursorColumn;
		int nextColumn = cursorColumn + 1;
		if (prevColumn < 0) {
			prevColumn = 7;
		}
		if (nextColumn > 7) {
			nextColumn = 0;
		}
		ResourceLoader.drawImageRegion(g, 0, prevColumn * 13, 13 * 2 - 1, 13, 39, 10, ResourceLoader.gameImages[7]);
		ResourceLoader.drawImageRegion(g, 13 * 2 - 1, currentColumn * 13, 13 * 2 - 1, 13, 105, 10, ResourceLoader.gameImages[7]);
		ResourceLoader.drawImageRegion(g, 0, nextColumn * 13, 13 * 2 - 1, 13, 175, 10, ResourceLoader.gameImages[7]);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawShadowText(g, " " + ResourceLoader.money, 155, 184, 0xF8F098, Graphics.HCENTER | Graphics.TOP);

		switch (cursorColumn) {
			case 0:
				drawBar(g, new byte[]{13, 19, 25, 5}[rankTier], false);
				break;
			case 1:
				drawBar(g, new byte[]{14, 20, 26, 6}[rankTier], false);
				break;
			case 2:
				drawBar(g, new byte[]{15, 21, 27, 7}[rankTier], false);
				break;
			case 3:
				drawBar(g, new byte[]{10, 16, 22, 2}[rankTier], false);
				break;
			case 4:
				drawBar(g, new byte[]{11, 17, 23, 3}[rankTier], false);
				break;
			case 5:
				drawBar(g, new byte[]{12, 18, 24, 4}[rankTier], false);
				break;
			case 6:
				drawBar(g, 1, false);
		}

	}


	boolean isSpecialMode(int menu) {
		switch (menu) {
			case 0:
			case 8:
				return true;

		}
		return false;
	}


	void drawGridItems(Graphics g, int begin, int end, int page, int pageSize) {
		int packet = 6;
		int thisEnd = itemCount >= end ? end : itemCount;
		for (int i = begin; i <= thisEnd; i++) {

			if (slotIds[i] == -1) {
				// empty slot
				continue;

			}
			int local = i - page * pageSize;
			// draw name
			if (!isSpecialMode(currentMenu)) {
				drawShadowText(g, ResourceLoader.itemTexts[ChaseController.activeSlots[slotIds[i]][0]], 32 + local % 2 * 95, 44 + (local >> 1) * 30 - packet,
						i == ResourceLoader.cursorIndex ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);

				if (i == ResourceLoader.cursorIndex) {
					drawTextBox(g, (ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]][3] >> 1) + "", 60, 187, 11, Graphics.LEFT | Graphics.TOP);
					drawDetail(g, ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]]);
				}
			} else {
				// draw only name
				drawTextBox(g, ResourceLoader.itemTexts[ChaseController.activeSlots[slotIds[i]][3]], 32 + local % 2 * 95, 44 + (local >> 1) * 30 - packet,
						i == ResourceLoader.cursorIndex ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
				if (i == ResourceLoader.cursorIndex) {
					drawTextBox(g, ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]][3] / 2 + "", 60, 187 - packet / 1, 11, Graphics.LEFT | Graphics.TOP);
					drawDetail(g, ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]]);
				}
			}
		}
	}


	void drawAt(Graphics g, int page, int pageSize) {
		int yOffset = 35;
		for (int i = page * pageSize; i < (page + 1) * pageSize; i++) {
			ResourceLoader.drawTileCell(g, 18 + (i - page * pageSize) % 2 * 110, yOffset + 4 + (i - page * pageSize >> 1) * 30, 16, 16,
					ResourceLoader.itemTable[ResourceLoader.shopLists[8][i]][2] - 1, ResourceLoader.menuImages[0]);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawShadowText(g, ResourceLoader.itemTexts[ResourceLoader.itemTable[ResourceLoader.shopLists[8][i]][0]], 18 + 18 + (i - page * pageSize) % 2 * 110, yOffset + 2 + (i - page * pageSize >> 1) * 30,
					i == ResourceLoader.cursorIndex ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		}
	}


	void drawBar(Graphics g, int menu, boolean focus) {
		// draw items list
		for (int i = 0; i < (ResourceLoader.shopLists[menu]).length; i++) {
			drawShadowText(g, ResourceLoader.itemTexts[ResourceLoader.itemTable[ResourceLoader.shopLists[menu][i]][0]], 32 + i % 2 * 95 - 1, 44 + (i >> 1) * 30 - 4,
					(focus && i == ResourceLoader.cursorIndex) ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		}
	}


	void drawDetail(Graphics g, short[] itemRow) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (itemRow[0] < 11) {
			String[] title = {"", "",
							 "",
							 "", ""};
			short[] percents = {
					itemRow[7],
					itemRow[8],
					itemRow[9],
					itemRow[6],
					itemRow[5],
			};
			drawShadowText(g, title[itemRow[0] - 6]
							+ percents[itemRow[0] - 6] + "%",
					64 + 16, 207, 0xF8F098, Graphics.LEFT | Graphics.TOP);
			drawTextBox(g, ResourceLoader.itemTexts[itemRow[10]], 28 + 1, 218 + 16, 10, Graphics.LEFT | Graphics.TOP);
		} else {
			switch (itemRow[1]) {
				case 5:
				case 6:
				case 7:
					drawShadowText(g, "", 64, 207, 0xF8F098,
							Graphics.LEFT | Graphics.TOP);
					drawTextBox(g, itemRow[5] + "", 94, 207, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
					drawTextBox(g, ResourceLoader.itemTexts[itemRow[9]], 28 + 1, 218 + 16, 10, Graphics.LEFT | Graphics.TOP);
					drawShadowText(g, itemRow[4] + "", 122, 207,
							0xF8F098, Graphics.LEFT | Graphics.TOP);
					break;

				case 8:
				case 9:
				case 10:
					drawShadowText(g, "", 64, 207, 0xF8F098,
							Graphics.LEFT | Graphics.TOP);
					drawShadowText(g, itemRow[5] + "~" + itemRow[6], 104, 207, 0xF8F098, Graphics.HCENTER | Graphics.TOP);

					drawShadowText(g, itemRow[4] + "", 122 + 10, 207,
							0xF8F098, Graphics.LEFT | Graphics.TOP);

					drawTextBox(g, ResourceLoader.itemTexts[itemRow[13]], 28 + 1, 218 + 16, 10, Graphics.LEFT | Graphics.TOP);
					break;

			}
		}

	}


    /**
     * 检查当前选中物品是否满足使用条件
     */
    public void checkSelectedItem() {
        // canProceed is left untouched when the cursor is past the end of the list or the item's
        // column 0 value falls in 70 to 77, so it keeps its previous result.
        if (ResourceLoader.cursorIndex < ResourceLoader.shopLists[currentMenu].length) {
            final byte itemId = ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex];
            // Column 0 below 10, or from 41 to 69, always passes; the other listed ranges must
            // meet the level stored in column 4.
            if (ResourceLoader.itemTable[itemId][0] < 10) {
                canProceed = true;
            } else if (ResourceLoader.itemTable[itemId][0] < 26) {
                checkLevelReached(ResourceLoader.itemTable[itemId][4]);
            } else if (ResourceLoader.itemTable[itemId][0] < 41) {
                checkLevelReached(ResourceLoader.itemTable[itemId][4]);
            } else if (ResourceLoader.itemTable[itemId][0] < 70) {
                canProceed = true;
            } else if (ResourceLoader.itemTable[itemId][0] > 77 && ResourceLoader.itemTable[itemId][0] < 93) {
                checkLevelReached(ResourceLoader.itemTable[itemId][4]);
            } else if (ResourceLoader.itemTable[itemId][0] > 92) {
                checkLevelReached(ResourceLoader.itemTable[itemId][4]);
            }
        }
    }


    /**
     * 如果 1号队员 达到指定值
     */
    public static void checkLevelReached(int level) {
        // The level requirement is checked against the first hero's level (power), using >=, so
        // equal values pass.
        if ((heroes[0].power >= level)) {
            canProceed = true;
        } else {
            canProceed = false;
        }
    }



    /**
     * 根据 currentQuest 换算成档位
     */
    void updateRankTier() {
        rankTier = 0;
        // currentQuest values up to 3 map to tier 0, 4 and 5 to tier 1, 6 through 11 to tier 2, and
        // 12 or more to tier 3. Negative values also give 0.
        if (currentQuest > 3 && currentQuest < 6) {
            rankTier = 1;
        } else if (currentQuest >= 6 && currentQuest < 12) {
            rankTier = 2;
        } else if (currentQuest >= 12) {
            rankTier = 3;
        }
    }


    /**
     * 处理玩家的按键事件
     *
     * @param direction 按键编号
     */
    public void handleShopKey(int key) {
        switch (menuState) {
            case 1:
                int count = ResourceLoader.shopLists[currentMenu].length;
                switch (key) {
                    case 1:
                        // The shop grid has two columns, so up moves back by 2. A cursor past the
                        // last entry steps back one more.
                        if (ResourceLoader.cursorIndex >= 2 && ResourceLoader.cursorIndex < count) {
                            ResourceLoader.cursorIndex -= 2;
                        }
                        if (ResourceLoader.cursorIndex > count - 1) {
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
                        if (ResourceLoader.cursorIndex < ResourceLoader.shopLists[currentMenu].length) {
                            if (currentMenu == 8) {
                                // In the menu-8 branch the canProceed check is skipped, so only
                                // the itemTable column 3 requirement is tested against money
                                // before moving to the confirm state 3; any shortfall leads to
                                // state 5.
                                if (ResourceLoader.money >= ResourceLoader.itemTable[ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex]][3]) {
                                    cursorPos = 0;
                                    menuState = 3;
                                } else {
                                    menuState = 5;
                                }
                            } else {
                                // Outside menu 8, canProceed from checkSelectedItem gates the
                                // purchase first, and failing it leads to state 6 before the
                                // money cost is even compared.
                                if (canProceed) {
                                    if (ResourceLoader.money >= ResourceLoader.itemTable[ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex]][3]) {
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
                switch (key) {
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
                switch (key) {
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
                            // itemId stays -1 when the cursor is past the shop list or
                            // currentMenu is -1, and it is then used as an array index in the
                            // registerSlot call below.
                            byte itemId = -1;
                            if (ResourceLoader.cursorIndex < ResourceLoader.shopLists[currentMenu].length) {
                                if (currentMenu != -1) {
                                    itemId = ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex];
                                }
                            }
                            // Only when registerSlot returns true does the cost in itemTable
                            // column 3 get subtracted; a false return goes to state 4 and charges
                            // nothing.
                            if (!ChaseController.registerSlot(itemId, ResourceLoader.itemTable[itemId][1],
                                    ResourceLoader.itemTable[itemId][2], ResourceLoader.itemTable[itemId][ResourceLoader.itemTable[itemId].length - 1],
                                    false, -1)) {
                                menuState = 4;
                                break;
                            }
                            menuState = 1;
                            ChaseController.subtractMoney((ResourceLoader.itemTable[ResourceLoader.shopLists[currentMenu][ResourceLoader.cursorIndex]][3]));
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
                if (key != 0) {
                    menuState = 1;
                }
                break;
            case 7:
                switch (key) {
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
                            ChaseController.addMoney(((ResourceLoader.itemTable[itemId][3]) >> 1));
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
                switch (key) {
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
                                filterItemsOfKind(-1);
                            } else if (currentMenu == 8) {
                                filterItemsOfKind(11);
                            } else {
                                filterBattleRows(6);
                            }
                            menuState = 2;
                        }
                        break;
                    case 6:
                        ResourceLoader.cursorIndex = 0;
                        setSubState(0);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                if (key != 5 && key != 6) {
                    break;
                }
                cursorPos = 0;
                menuState = 2;
                break;
            default:
                switch (key) {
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
                                // rankTier, set by updateRankTier, must stay in the range 0 to 3
                                // because it indexes these four-entry arrays; for example,
                                // currentQuest 7 gives 2, which picks menu 25 in this column.
                                currentMenu = (new byte[] {13, 19, 25, 5})[rankTier];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 1:
                                currentMenu = (new byte[] {14, 20, 26, 6})[rankTier];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 2:
                                currentMenu = (new byte[] {15, 21, 27, 7})[rankTier];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 3:
                                currentMenu = (new byte[] {10, 16, 22, 2})[rankTier];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 4:
                                currentMenu = (new byte[] {11, 17, 23, 3})[rankTier];
                                ResourceLoader.cursorIndex = 0;	//  清零
                                menuState = 1;
                                break;
                            case 5:
                                currentMenu = (new byte[] {12, 18, 24, 4})[rankTier];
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
    static int lastOccupiedSlot() {
        int lastIndex = 0;
        int occupied = 0;
        // currentMenu below 1 scans entryTable; any other menu scans activeSlots.
        if (currentMenu < 1) {
            for (int index = 0; index < ChaseController.entryTable.length; ++index) {
                if (ChaseController.entryTable[index][0] == -1) {
                    continue;
                }
                ++occupied;
                lastIndex = index;
            }
            // This returns the index of the last occupied entry, except when the occupied count
            // equals that index, in which case the count is returned. For example, occupied
            // entries at 0 and 2 give count 2 and index 2, so 2 is returned.
            return occupied != lastIndex ? lastIndex : occupied;
        } else {
            for (int index = 0; index < ChaseController.activeSlots.length; ++index) {
                if (ChaseController.activeSlots[index][0] == -1) {
                    continue;
                }
                ++occupied;
                lastIndex = index;
            }
            return occupied != lastIndex ? lastIndex : occupied;
        }
    }


    static void drawSpotlight(Graphics g) {
        if (ResourceLoader.circleImage != null) {
            // radius is half the circle image's width. The four black
            // rectangles around it cover the rest of the 240x320 screen.
            final int radius = ResourceLoader.circleImage.getWidth() >> 1;
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (subState != 12) {
                g.drawImage(ResourceLoader.circleImage, ResourceLoader.toScreenX(player.posX - radius), ResourceLoader.toScreenY(player.posY - radius), 20);
                g.setColor(0x0);
                g.fillRect(0,
                        0,
                        SCREEN_WIDTH,
                        player.posY < radius ? 0 : Math.abs(ResourceLoader.viewY - (player.posY - radius)));
                g.fillRect(
                        0,
                        ResourceLoader.toScreenY(player.posY + radius),
                        SCREEN_WIDTH,
                        SCREEN_HEIGHT - ResourceLoader.toScreenY(player.posY + radius));
                g.fillRect(0, 0, player.posX < radius ? 0 : Math.abs(ResourceLoader.viewX - (player.posX - radius)), SCREEN_HEIGHT);
                g.fillRect(ResourceLoader.toScreenX(player.posX + radius), 0, SCREEN_WIDTH - Math.abs(ResourceLoader.viewX - (player.posX + radius)), SCREEN_HEIGHT);
            } else {
                // Mode 12 uses the cursor's screen coordinates directly, without any camera
                // conversion.
                g.drawImage(ResourceLoader.circleImage, player.cursorX - radius, player.cursorY - radius, 20);
                g.setColor(0x0);
                g.fillRect(0, 0, SCREEN_WIDTH, player.cursorY - radius); 			// 屏幕上边
                g.fillRect(0, player.cursorY + radius, SCREEN_WIDTH, SCREEN_HEIGHT - (player.cursorY + radius)); // 屏幕下边
                g.fillRect(0, 0, player.cursorX - radius, SCREEN_HEIGHT);             // 屏幕左边
                g.fillRect(player.cursorX + radius, 0, SCREEN_WIDTH - (player.cursorX + radius), SCREEN_HEIGHT);			// 屏幕右边
            }
        }
    }


    static void drawSnapshot(Graphics g, int strength) {
        if (hitFlash) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            // The tint fill is built for each snapshot and dropped right after drawing, so the
            // full 240x320 int array is not kept in memory between frames. The hitFlash flag makes
            // this happen once per request.
            overlayPixels = createTintFill(SCREEN_WIDTH, SCREEN_HEIGHT, 100);
            if (overlayPixels != null) g.drawRGB(overlayPixels, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
            overlayPixels = null;
            hitFlash = false;
        }
    }


    /**
     * 绘制场景切换的条纹/圆形过渡效果
     */
    private final void drawTransition(Graphics g) {
        // bar starts at the current tick and changes by 1 and 2 in turn for each stripe, so the
        // stripes open in a staggered way. Negative values are clamped to 0.
        int bar = tick;
        int line = 1;
        int stripeRows = 14;
        int stripeColumns = 11;

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0x0);

        switch (wipeType) {
            case 1:
                // This draws 14 horizontal stripes 24 pixels apart, from the bottom of the screen
                // up; 14 times 24 is 336, which covers the 320-pixel height.
                for (int x = 0, y = (stripeRows - 1) * 24; x < stripeRows; x++, y -= 24) {
                    g.fillRect(0, y + bar - 20, SCREEN_WIDTH, 38 - bar);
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
                    wipeType = 0;
                }
                break;
            case 2:
                for (int x = 0, y = 0; x < stripeRows; x++, y += 24) {
                    g.fillRect(0, y, SCREEN_WIDTH, bar);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                // Once the screen is covered, the closing wipe switches titlePage to nextScreen and
                // starts the matching opening wipe, 1 for horizontal and 3 for vertical.
                if (bar >= 24) {
                    titlePage = nextScreen;
                    wipeType = 1;
                    tick = 0;
                    ResourceLoader.cursorIndex = 0;
                }
                break;
            case 3:
                for (int x = 0, y = (stripeColumns - 1) * 22; x < stripeColumns; x++, y -= 22) {
                    g.fillRect(y + bar - 10, 0, 30 - bar, SCREEN_HEIGHT);
                    bar += (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 50) {
                    wipeType = 0;
                }
                break;
            case 4:
                // This draws 11 vertical stripes 22 pixels apart; 11 times 22 is 242, which covers
                // the 240-pixel width.
                for (int x = 0, y = 0; x < stripeColumns; x++, y += 22) {
                    g.fillRect(y, 0, bar, SCREEN_HEIGHT);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    titlePage = nextScreen;
                    wipeType = 3;
                    tick = 0;
                    ResourceLoader.cursorIndex = 0;
                }
                break;
            case 5:
                for (int x = 0, y = (stripeRows - 1) * 24; x < stripeRows; x++, y -= 24) {
                    g.fillRect(0, y, SCREEN_WIDTH, 24 - bar);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 24) {
                    wipeType = 0;
                }
                break;
            case 6:
                for (int x = 0, y = (stripeColumns - 1) * 22; x < stripeColumns; x++, y -= 22) {
                    g.fillRect(y, 0, 22 - bar, SCREEN_HEIGHT);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    wipeType = 0;
                }
                break;
            case 8:
                g.setColor(0);
                // The circle's diameter is 10 times tick, centered on the screen. At tick 30 it is
                // 300 wide, and then the scene switches to state 4.
                g.fillArc(SCREEN_WIDTH - tick * 10 >> 1, SCREEN_HEIGHT - tick * 10 >> 1, tick * 10, tick * 10, 0, 360);
                if (tick >= 30) {
                    animating = false;
                    ResourceLoader.clearFightImages();
                    ResourceLoader.loadNpcImages();
                    subState = 1;
                    gameState = 4;
                    ResourceLoader.playMusicForState(4);
                    wipeType = 1;
                    tick = 0;
                    blinkFrame = 0;
                }
                break;
            case 9:
                for (int x = 0, y = 0; x < stripeColumns; x++, y += 22) {
                    g.fillRect(y, 0, bar, SCREEN_HEIGHT);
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
                    subState = 1;
                    gameState = 4;
                    ResourceLoader.playMusicForState(4);
                    wipeType = 3;
                    tick = 0;
                }
                break;
            case 10:
                for (int x = 0, y = 0; x < stripeRows; x++, y += 24) {
                    g.fillRect(0, y, SCREEN_WIDTH, bar);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 24) {
                    titlePage = nextScreen;
                    wipeType = 1;
                    tick = 0;
                    checkQuests(-1);
                }
                break;
            case 11:
                for (int x = 0, y = 0; x < stripeColumns; x++, y += 22) {
                    g.fillRect(y, 0, bar, SCREEN_HEIGHT);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    // The door table entry supplies columns 5 and 6 as the position, 7 as the
                    // frame set and 4 as the stage id. These are applied before changeState(4).
                    player.setPosition(Creature.ACTIONS[Creature.sectionIdIndex][5], Creature.ACTIONS[Creature.sectionIdIndex][6]);
                    player.setFrameSet(Creature.ACTIONS[Creature.sectionIdIndex][7]);
                    ResourceLoader.stageId = Creature.ACTIONS[Creature.sectionIdIndex][4];
                    subState = 0;
                    changeState(4);
                    wipeType = 3;
                    tick = 0;
                }
                break;
            case 12:
                for (int x = 0, y = 0; x < stripeColumns; x++, y += 22) {
                    g.fillRect(y, 0, bar, SCREEN_HEIGHT);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    reviveFallenHeroes();
                    ResourceLoader.clearFightImages();
                    ResourceLoader.loadNpcImages();
                    animating = false;
                    // selectedSlot must index a creature in actors[1] here, because the call runs
                    // right after the battle reset.
                    actors[1][selectedSlot].fresh = true;
                    actors[1][selectedSlot].setState((byte) 2);
                    setSubState(1);
                    gameState = 4;
                    ResourceLoader.playMusicForState(gameState);
                    wipeType = 3;
                    tick = 0;
                }
                break;
            case 13:
                for (int x = 0, y = (stripeColumns - 1) * 22; x < stripeColumns; x++, y -= 22) {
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
                    wipeType = 0;
                    if (gameState == 9) {
                        actionPending = true;
                    }
                }
                break;
            case 14:
                for (int x = 0, y = 0; x < stripeColumns; x++, y += 22) {
                    g.fillRect(y, 24, bar, 30);
                    bar -= (line != 0) ? 1 : 2;
                    line = (line == 0) ? 1 : 0;
                    if (bar < 0) {
                        bar = 0;
                    }
                }
                if (bar >= 22) {
                    titlePage = nextScreen;
                    wipeType = 13;
                    tick = 0;
                }
                break;
            default:
                break;
        }
    }


  static void drawSmithy(Graphics g)
  {
    paintBackground(g);

    switch (smithyScreen) {
    case 0:
      String[] options = { "武器锻造", "武器熔解", "武器打孔", "退出冶炼" };

      for (int m = 0; m < options.length; m++) {
        drawShadowText(g, options[m], 120, 100 + m * 20, m == ResourceLoader.cursorIndex ? 16777215 : 7709935, 17);
      }
      if (itemCount == 0) {
        drawShadowText(g, "背包中没有武器！", 120, 270, 16314520, 17);
      }
      break;
    case 1:
      // The recipe grid in forgeMode 2 fills the screen, so the item page and hole bars are left
      // out there.
      if (forgeMode != 2) {
        drawItemPage(g, ResourceLoader.cursorIndex);
      }
      switch (forgeMode) {
      case 1:
        // blink the selected slot marker every other frame
        blinkPhase = (blinkPhase > 0) ? 0 : 1;

        if (blinkPhase == 0) {
          int markerWidth = 60;
          g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
          g.setColor(8173238);
          g.fillRect(145, 223 + slotIndex * 17, markerWidth, 12);
          g.setColor(0);
          g.drawRect(145, 223 + slotIndex * 17, markerWidth, 12);
          g.setColor(18504);
          g.fillRect(145 + markerWidth - 32, 225 + slotIndex * 17, 30, 8);
          g.setColor(537679);
          g.drawRect(145 + markerWidth - 32, 225 + slotIndex * 17, 30, 8);
        }
        break;
      case 2:
        g.setColor(3186904);
        ResourceLoader.drawImageRegion(g, 0, 0, 87, 16, 75, 8, ResourceLoader.gameImages[6]);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.gameImages[8], 120, 105, 17);

        // dialogLines[7] holds the nine recipe names in its first half and their descriptions in
        // the second half, so the description for a cell sits length/2 entries later.
        for (int j = 0; j < dialogLines[7].length / 2; j++) {
          g.setColor(10322);
          g.fillRect(j % 3 * 60 + 20, j / 3 * 22 + 41, 6, 6);
          g.setColor(14998741);
          drawTextBox(g, dialogLines[7][j], j % 3 * 60 + 35, j / 3 * 22 + 37, 11, 20);
          if (j == gridCursor) {
            drawTextBox(g, dialogLines[7][(gridCursor + dialogLines[7].length / 2)], 120, 108, 11, 17);
          }
        }
        g.drawImage(ResourceLoader.gameImages[7], 120, 130, 17);
        g.drawImage(ResourceLoader.gameImages[3], gridCursor % 3 * 60 + 19, gridCursor / 3 * 22 + 40, 20);

        byte[] owned = computeCosts(true, recipes[gridCursor][0], recipes[gridCursor][2], recipes[gridCursor][4]);

        String[] resultTexts = { "已经镶嵌特殊属性！", "金币不足！", "材料不足！", "级别已满！", "属性嵌入成功", "级别提升" };

        for (int j = 0; j < 3; j++) {
          // Each recipe entry stores id, amount three times; even positions are material ids and
          // odd positions are the amounts needed. An amount shows red when the owned count from
          // computeCosts falls short.
          drawShadowText(g, new StringBuffer().append(ResourceLoader.itemTexts[recipes[gridCursor][(2 * j)]]).append(" × ").append(owned[j]).toString(), 60, j * 27 + SCREEN_HEIGHT - 183, recipes[gridCursor][(2 * j)] > 0 ? 16777215 : 7709935, 20);
          drawShadowText(g, new StringBuffer().append("-").append(recipes[gridCursor][(2 * j + 1)]).toString(), 196, j * 27 + SCREEN_HEIGHT - 183, recipes[gridCursor][(2 * j + 1)] <= owned[j] ? 16777215 : 16711680, 20);
        }

        switch (forgeMessage) {
        case 0:
          break;
        default:
          g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
          g.setColor(1054761);
          g.fillRect(0, 290, SCREEN_WIDTH, 30);
          g.setColor(3233131);
          g.fillRect(2, 292, 236, 26);
          drawShadowText(g, resultTexts[(forgeMessage - 1)], 120, SCREEN_HEIGHT - 23, 16314520, 17);
        }break;
      case 3:
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(1054761);
        g.fillRect(0, 290, SCREEN_WIDTH, 30);
        g.setColor(3233131);
        g.fillRect(2, 292, 236, 26);

        drawTextBox(g, "武器需要打孔才可锻造", 120, SCREEN_HEIGHT - 22, 16314520, 17);
      }

      if (forgeMode != 2) {
        paintSlotBars(g, ResourceLoader.cursorIndex);
      }
      break;
    case 2:
      switch (smeltMode) {
      case 0:
        drawItemPage(g, ResourceLoader.cursorIndex);
        paintSlotBars(g, ResourceLoader.cursorIndex);
        break;
      case 1:
        ResourceLoader.drawImageRegion(g, 0, 16, 58, 16, 90, 8, ResourceLoader.gameImages[6]);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.gameImages[5], 13, 37, 20);
        g.drawImage(ResourceLoader.gameImages[7], 13, 129, 20);

        drawShadowText(g, ResourceLoader.itemTexts[ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][0]], 120, 43, 16314520, 17);

        drawShadowText(g, "攻", 38, 93, 16314520, 20);
        drawShadowText(g, new StringBuffer().append(ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][5]).append("~").append(ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][6]).toString(), 44, 108, 16314520, 17);

        if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] != 0) {
          for (int hole = 0; hole < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10]; hole++) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + hole)] != -1) {
              drawShadowText(g, dialogLines[7][ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + hole)]], 112, 94 + 17 * hole, 16314520, 20);
            }
            for (int step = 0; step < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][15]; step++) {
              int level = 0;
              if (hole == 0) {
                level = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][11];
              }
              else if (hole == 1) {
                level = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][12];
              } else {
                level = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][13];
              }
              if (step < level) {
                // The bar length is 28 divided by the cap, then times the level, using integer
                // division; with a cap of 3 and level 2 that is 9 * 2 = 18 pixels. It is drawn
                // once per filled step with the same width, so repeats only redraw it.
                int barWidth = 28 / ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][15] * level;
                g.setColor(16142132);
                g.fillRect(140, 87 + 17 * hole, barWidth, 6);
              }
            }
          }
        }
        int recipe = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][7];
        // Column 7 is the first hole's recipe; if set, smelting yields one of that recipe's
        // materials, otherwise one of the three fixed bars listed below.
        if (recipe != -1) {
          drawShadowText(g, ResourceLoader.itemTexts[recipes[recipe][0]], 52, 138, 16314520, 20);
          drawShadowText(g, ResourceLoader.itemTexts[recipes[recipe][2]], 52, 164, 16314520, 20);
          drawShadowText(g, ResourceLoader.itemTexts[recipes[recipe][4]], 52, 192, 16314520, 20);
        }
        else
        {
          drawShadowText(g, "炙热铁锭", 52, 138, 16314520, 20);
          drawShadowText(g, "上古绿铜", 52, 164, 16314520, 20);
          drawShadowText(g, "秘炼黄金", 52, 192, 16314520, 20);
        }
        break;
      case 2:
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawShadowText(g, "恭喜熔解成功！", 120, 150, 16777215, 17);
        drawShadowText(g, new StringBuffer().append("获得").append(ResourceLoader.itemTexts[resultItem]).toString(), 120, 170, 16777215, 17);
      }

      break;
    case 3:
      drawItemPage(g, ResourceLoader.cursorIndex);

      switch (engraveMode) {
      case 1:
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.gameImages[4], 24, 77, 20);

        g.setColor(10322);
        g.fillRect(76, 111, 6, 6);
        g.fillRect(76, 130, 6, 6);

        g.drawImage(ResourceLoader.gameImages[3], 75, 110 + confirmCursor * 19, 20);

        drawShadowText(g, "将该武器打孔？", 41, 86, 16314520, 20);
        drawShadowText(g, "是", 86, 106, 16314520, 20);
        drawShadowText(g, "否", 86, 124, 16314520, 20);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(1054761);
        g.fillRect(0, 290, SCREEN_WIDTH, 30);
        g.setColor(3233131);
        g.fillRect(2, 292, 236, 26);

        drawShadowText(g, "需要消费金币100", 120, SCREEN_HEIGHT - 23, 16314520, 17);

        break;
      case 2:
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.gameImages[4], 24, 77, 20);
        if (engraveResult == 0)
          drawShadowText(g, "打孔成功！", 55, 105, 16314520, 20);
        else if (engraveResult == 1)
          drawShadowText(g, "孔已满！", 55, 105, 16314520, 20);
        else
          drawShadowText(g, "金币不足！", 55, 105, 16314520, 20);
      }
    }
  }


  static void paintBackground(Graphics g)
  {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.drawImage(ResourceLoader.gameImages[0], 0, 0, 20);
    g.drawImage(ResourceLoader.gameImages[17], 0, 160, 20);
    g.drawImage(ResourceLoader.gameImages[11], 0, 4, 20);
  }


  static void paintSlotBars(Graphics g, int cursor)
  {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    // A row whose weapon has been smelted holds -1 and is skipped, as is a weapon without holes.
    if ((slotIds[cursor] == -1) ||
      (ChaseController.activeSlots[slotIds[cursor]][10] == 0)) {
      return;
    }
    for (int i = 0; i < ChaseController.activeSlots[slotIds[cursor]][10]; i++) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      int j;
      if (ChaseController.activeSlots[slotIds[cursor]][(7 + i)] != -1) {
        drawShadowText(g, dialogLines[7][ChaseController.activeSlots[slotIds[cursor]][(7 + i)]], 175, 203 + 18 * i, 16314520, 17);
      }
      for (j = 0; j < ChaseController.activeSlots[slotIds[cursor]][15]; j++) {
        int level = 0;
        if (i == 0)
          level = ChaseController.activeSlots[slotIds[cursor]][11];
        else if (i == 1)
          level = ChaseController.activeSlots[slotIds[cursor]][12];
        else {
          level = ChaseController.activeSlots[slotIds[cursor]][13];
        }
        if (j < level) {
          // Same integer scaling as the smelt panel, so a cap above 28 gives zero-width bars, and
          // a cap of 0 leaves the loop empty so the division never runs.
          int barWidth = 28 / ChaseController.activeSlots[slotIds[cursor]][15] * level;
          g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
          g.setColor(16139828);
          g.fillRect(174, 226 + 17 * i, barWidth, 7);
        }
      }
    }
  }


  static boolean canAffordRecipe()
  {
    byte[] owned = computeCosts(true, recipes[gridCursor][0], recipes[gridCursor][2], recipes[gridCursor][4]);

    for (int i = 0; i < 3; i++) {
      if (owned[i] < recipes[gridCursor][(2 * i + 1)])
        return false;
    }
    return true;
  }


  // Looks up the three material ids in the entry table; yields their stored amounts
  // when amounts is set, otherwise their table indexes.
  static byte[] computeCosts(boolean amounts, int firstId, int secondId, int thirdId)
  {
    byte[] result = { 0, 0, 0 };

    for (int i = 0; i < ChaseController.entryTable.length; i++) {
      if (ChaseController.entryTable[i][0] == firstId) {
        // A row matches at most one of the three ids because of the else-if chain; if two of the
        // requested ids are equal, only the first position is filled and the later position stays
        // 0.
        if (amounts)
          result[0] = (byte)ChaseController.entryTable[i][4];
        else
          result[0] = (byte)i;
      }
      else if (ChaseController.entryTable[i][0] == secondId) {
        if (amounts)
          result[1] = (byte)ChaseController.entryTable[i][4];
        else
          result[1] = (byte)i;
      }
      else {
        // computeCosts scans every entry and a later match overwrites an earlier one; a material
        // id with no entry leaves its slot at 0, so an absent material reads as zero owned in
        // amount mode and as index 0 in index mode.
        if (ChaseController.entryTable[i][0] != thirdId)
          continue;
        if (amounts)
          result[2] = (byte)ChaseController.entryTable[i][4];
        else
          result[2] = (byte)i;
      }
    }

    return result;
  }


  static void handleSmithyKey(int key)
  {
    switch (smithyScreen) {
    case 0:
      switch (key) {
      case 1:
        ResourceLoader.stepCursorBackward(0);
        break;
      case 2:
        ResourceLoader.stepCursorForward(3);
        break;
      case 6:
        setSubState(0);
        break;
      case 5:
        switch (ResourceLoader.cursorIndex) {
        case 0:
          // Every sub-screen indexes slotIds by the cursor, so the menu is entered only when the
          // bag holds at least one weapon.
          if (itemCount != 0) {
            smithyScreen = 1;
            ResourceLoader.cursorIndex = 0;
          }
          break;
        case 1:
          if (itemCount != 0) {
            smeltMode = 0;
            ResourceLoader.cursorIndex = 0;
            smithyScreen = 2;
          }
          break;
        case 2:
          if (itemCount != 0) {
            smithyScreen = 3;
            engraveMode = 0;
            ResourceLoader.cursorIndex = 0;
          }
          break;
        case 3:
          setSubState(0);
          ResourceLoader.cursorIndex = 0;
          // Leaving the smithy menu also resets keyActions[3] along with the cursor.
          keyActions[3] = 0;
        }

      }

      break;
    case 1:
      switch (forgeMode) {
      case 0:
        switch (key) {
        case 1:
          ResourceLoader.stepCursorBackward(0);
          break;
        case 2:
          ResourceLoader.stepCursorForward(itemCount - 1);
          break;
        case 5:
          // A weapon with no holes (column 10 is 0) cannot be forged and goes straight to the
          // "needs a hole first" notice in forgeMode 3.
          if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] != 0) {
            forgeMode = 1;
            slotIndex = 0;
          }
          else
          {
            forgeMode = 3;
          }break;
        case 6:
          smithyScreen = 0;
          ResourceLoader.cursorIndex = 0;
        }

        break;
      case 1:
        switch (key) {
        case 1:
          slotIndex = (slotIndex != 0) ? --slotIndex : 0;
          break;
        case 2:
          // column 10 is the weapon's number of holes
          slotIndex = (slotIndex < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] - 1) ? ++slotIndex : slotIndex;
          break;
        case 5:
          forgeMode = 2;
          gridCursor = 0;
          forgeMessage = 0;
          break;
        case 6:
          forgeMode = 0;
          slotIndex = 0;
        }

        break;
      case 2:
        if (forgeMessage == 0) {
          int cellCount = 9;
          switch (key) {
          case 3:
            // The nine-cell grid is three columns wide; left and right wrap across the ends of the
            // whole grid rather than within a row.
            gridCursor = (gridCursor != 0) ? --gridCursor : cellCount - 1;
            break;
          case 4:
            gridCursor = (gridCursor != cellCount - 1) ? ++gridCursor : 0;
            break;
          case 1:
            // Moving up steps back one row of three; cells in the top row stay where they are.
            if (gridCursor >= 3) {
              if (gridCursor < cellCount) {
                gridCursor -= 3;
              }
            }
            if (gridCursor >= cellCount - 1) {
              gridCursor -= 1;
            }
            break;
          case 2:
            // Moving down is only allowed above the last row, so the cursor never goes past cell
            // 8.
            if (gridCursor < cellCount - 3)
              if ((gridCursor - 1) % 3 <= 2) {
                gridCursor += 3;
              }
              else if (gridCursor % 3 >= 3) {
                gridCursor = 0;
              }
            break;
          case 5:
            // Column 7 + slotIndex holds the recipe index engraved in that hole, or -1 for empty;
            // a hole can only be raised again with the same recipe, otherwise message 1 (already
            // engraved) is shown.
            int holeRecipe = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + slotIndex)];
            if ((holeRecipe == -1) || (holeRecipe == gridCursor)) {
              // The checks run in order gold, materials, level cap, and forgeMessage records the
              // first one that fails; its value minus one indexes the message array in drawSmithy,
              // so 2..4 and 5..6 must stay in step with that array.
              if (ResourceLoader.money >= 100) {
                if (canAffordRecipe()) {
                  // Column 11 + slotIndex is the hole's level and column 15 is the cap shared by
                  // all holes; the level is raised only below that cap.
                  if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(11 + slotIndex)] < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][15]) {
                    ResourceLoader.money -= 100;

                    // Index mode is needed here because releaseSlot takes the entry's table
                    // position, not the item id; each call removes one unit, so the inner loop
                    // runs once per unit the recipe costs.
                    byte[] entryIndexes = computeCosts(false, recipes[gridCursor][0], recipes[gridCursor][2], recipes[gridCursor][4]);

                    for (int k = 0; k < 3; k++) {
                      for (int m = 0; m < recipes[gridCursor][(2 * k + 1)]; m++) {
                        ChaseController.releaseSlot(entryIndexes[k], 11);
                      }
                    }
                    ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + slotIndex)] = gridCursor;
                    // A level of 0 before the raise means the hole was just filled, so the message
                    // is "embedded" (5); otherwise it is "level up" (6).
                    if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(11 + slotIndex)] == 0) forgeMessage = 5;
                    else {
                      forgeMessage = 6;
                    }
                    ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(11 + slotIndex)] += 1;
                  }
                  else forgeMessage = 4;
                }
                else {
                  forgeMessage = 3;
                }
              }
              else forgeMessage = 2;
            }
            else {
              forgeMessage = 1;
            }break;
          case 6:
            forgeMode = 1;
            gridCursor = 0;
          }

        }
        else if (key != 0) {
          forgeMessage = 0;
        }
        break;
      case 3:
        if (key != 0)
          forgeMode = 0;
        break;
      }
      break;
    case 2:
      if (smeltMode == 0) {
        switch (key) {
        case 1:
          ResourceLoader.stepCursorBackward(0);
          break;
        case 2:
          ResourceLoader.stepCursorForward(itemCount - 1);
          break;
        case 5:
          if (slotIds[ResourceLoader.cursorIndex] != -1) {
            smeltMode = 1;
            scrollOffset = 0;
          }
          break;
        case 6:
          // The smelt screen calls filterBattleRows(25) on the way out, before returning to the
          // menu.
          filterBattleRows(25);
          smithyScreen = 0;
          ResourceLoader.cursorIndex = 0;
        }
      }
      else if (smeltMode == 1) {
        switch (key) {
        case 5:
          if (scrollOffset == 0) {
            int recipe = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][7];
            int count;
            int m;
            if (recipe != -1) {
              // an engraved weapon yields one to three of one of its recipe materials
              count = ResourceLoader.randomRange(1, 3);
              // randomRange(1, 3) gives count in 1..3, and count both picks the recipe entry and sets
              // the yield: count 1 gives one of the first material (index 0), count 2 two of the second
              // (index 2), count 3 three of the third (index 4). Element 0 of this array is never
              // read.
              byte[] materialColumns = { 0, 0, 2, 4 };
              byte material = recipes[recipe][materialColumns[count]];
              resultItem = material;
              for (m = 0; m < count; m++)
                ChaseController.registerSlot(material, ResourceLoader.itemTable[material][1], ResourceLoader.itemTable[material][2], ResourceLoader.itemTable[material][(ResourceLoader.itemTable[material].length - 1)], false, -1);
            }
            else {
              count = 1;
              // A plain weapon yields one bar plus one per hole, so a weapon with two holes gives
              // three of the same randomly chosen bar.
              if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] > 0) count += ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10];
              int j = ResourceLoader.randomRange(0, 2);
              byte[] barIds = { 56, 57, 58 };
              resultItem = barIds[j];
              for (int n = 0; n < count; n++) {
                ChaseController.registerSlot(barIds[j], ResourceLoader.itemTable[barIds[j]][1], ResourceLoader.itemTable[barIds[j]][2], ResourceLoader.itemTable[barIds[j]][(ResourceLoader.itemTable[barIds[j]].length - 1)], false, -1);
              }
            }
            // The weapon is released only after the materials are registered, and its id in
            // slotIds is set to -1 so the smelt screen and paintSlotBars treat the row as empty.
            ChaseController.releaseSlot(slotIds[ResourceLoader.cursorIndex], ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][1]);
            slotIds[ResourceLoader.cursorIndex] = -1;
            smeltMode = 2;
          } else {
            smeltMode = 0;
          }break;
        case 6:
          smeltMode = 0;
        }

      }
      else if (key != 0)
        smeltMode = 0;
      break;
    case 3:
      if (engraveMode == 0) {
        switch (key) {
        case 1:
          ResourceLoader.stepCursorBackward(0);
          break;
        case 2:
          ResourceLoader.stepCursorForward(itemCount - 1);
          break;
        case 5:
          engraveMode = 1;
          confirmCursor = 0;
          break;
        case 6:
          smithyScreen = 0;
          ResourceLoader.cursorIndex = 0;
        }

      }
      else if (engraveMode == 1) {
        switch (key) {
        case 1:
        case 2:
          confirmCursor = (confirmCursor == 0) ? 1 : 0;
          break;
        case 5:
          if (confirmCursor == 0) {
            if (ResourceLoader.money >= 100) {
              // Column 10 counts the holes and column 14 caps them; 100 gold is taken only when a
              // hole is actually added.
              if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][14]) {
                ResourceLoader.money -= 100;
                ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] += 1;
                engraveResult = 0;
              } else {
                engraveResult = 1;
              }
            }
            else {
              engraveResult = 2;
            }
            // The result screen is entered whatever the outcome; engraveResult 0, 1 and 2 pick the
            // success, full and not-enough-gold texts.
            engraveMode = 2;
          } else {
            engraveMode = 0;
            confirmCursor = 0;
          }break;
        case 6:
          engraveMode = 0;
          confirmCursor = 0;
        }

      }
      else if (key != 0)
        engraveMode = 1;
    }
  }


    /**
     * Dispatches per-frame logic by menu mode. Modes 0, 1, 10, 12 and 13 share the in-game update.
     */
    public void tick() {
        switch (subState) {
            case 8:
                updateScroll();
                break;
            case 2:
                loadMenuResources();
                break;
            case 3:
                checkSelectedItem();
                break;
            case 10:
            case 0:
            case 1:
            case 12:
            case 13:
                updateWorld();
                break;
            case 5:
                // Waits until the fade fully covers the screen before leaving and releasing the
                // fail image, so the switch is never visible.
                if (phase == PHASE_COVERED) {
                    GameCanvas.changeState(3);
                    titlePage = 0;
                    ResourceLoader.failImage = null;
                    ResourceLoader.stageId = 0;
                    System.gc();
                }
                break;
            case 9:
                if (needRedraw) {
                    GameCanvas.showDialog(229);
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
                collectUnitTiles();
                break;
        }
        // The tick counter stands still while any fade runs, so timed sequences pause under the
        // overlay. Mode 2 advances five times faster than the others.
        if (phase == PHASE_IDLE) {
            if (subState == 2) {
                this.tick += 10;
            } else {
                this.tick += 2;
            }
        }

        teleportFrame++;
    }


    /**
     * Runs the intro in two halves. While sequenceStep is 0 to 3 the image scrolls; while sequenceStep is 4 to 7
     * it stays put. A fade separates each half from the next screen.
     */
    private void updateIntro() {
        if (phase == PHASE_IDLE) {
            // The caption colour steps through captionColors every 3 ticks and stops at its last
            // entry.
            if (this.tick != 0 && this.tick % 3 == 0 && captionFadeStep < captionColors.length - 1) {
                captionFadeStep++;
            }
            if (sequenceStep <= 3) {
                imageX--;
                // Clamp so the image's right edge stays on the 240 px screen. For example, a 400
                // px wide image stops at x = -160.
                if (imageX <= SCREEN_WIDTH - ResourceLoader.introImages[0].getWidth()) {
                    imageX = SCREEN_WIDTH - ResourceLoader.introImages[0].getWidth();
                }
                // Each page group lasts 84 ticks, which is 42 frames at +2 per frame. sequenceStep counts
                // the finished groups.
                if (this.tick >= 84) {
                    this.tick = 0;
                    captionFadeStep = 0;
                    sequenceStep++;
                    if (sequenceStep == 3) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
            } else {
                if (this.tick >= 84) {
                    this.tick = 0;
                    captionFadeStep = 0;
                    sequenceStep++;
                    if (sequenceStep == 7) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
            }
        } else if (phase == PHASE_COVERED) {
            // Covered after the first half: sequenceStep moves to 4 so the second half runs, and the
            // screen uncovers.
            if (sequenceStep == 3) {
                sequenceStep = 4;
                phase = PHASE_REVEAL;
            } else if (sequenceStep == 7) {
                // Covered after the second half: the intro images are released before the battle
                // loads, and the overlay starts from fully opaque.
                ResourceLoader.introImages[0] = ResourceLoader.introImages[1] = null;
                startBattle();
                phase = PHASE_REVEAL;
                fadeAlpha = 255;
                this.tick = sequenceStep = imageX = 0;
                captionX = SCREEN_WIDTH;
            }
        }
    }


    /**
     * Title sequence. sequenceStep 0 scrolls text off to the left, sequenceStep 1 slides the image in, sequenceStep 2
     * moves the text to x = 10, and sequenceStep 3 fades out to the menu.
     */
    private void updateTitleSlide() {
        if (phase == PHASE_IDLE) {
            if (sequenceStep == 0 || sequenceStep == 2) {
                captionX -= 3;
                // With sequenceStep 0 the text must be fully off screen. The limit is the line's character
                // count times the width of one wide glyph; for example, 10 characters at 12 px
                // wide gives -120.
                if (captionX <= (sequenceStep == 0 ? -dialogLines[10][0].length() * smallFont.stringWidth("汪") : 10)) {
                    captionX = sequenceStep == 0 ? SCREEN_WIDTH : 10;
                    sequenceStep = sequenceStep == 0 ? 1 : 3;
                    if (sequenceStep == 3) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
            } else if (sequenceStep == 1) {
                imageX -= 3;
                if (imageX <= SCREEN_WIDTH - ResourceLoader.winImage.getWidth()) {
                    imageX = SCREEN_WIDTH - ResourceLoader.winImage.getWidth();
                    sequenceStep = 2;
                }
            }
        } else if (phase == PHASE_COVERED) {
            // Leaving the title while covered: the title image and the dialog text are dropped so
            // their memory can be reclaimed.
            if (sequenceStep == 3) {
                changeState(3);
                titlePage = 0;
                sequenceStep = 2;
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
            if (stageCursor <= ResourceLoader.warpStages.length - 6) {
                scrollDir = 0;
            }
        } else if (cursorRow == 5) {
            // Cursor on the bottom visible row
            if (stageCursor >= 5) {
                scrollDir = 1;
            }
        } else {
            scrollDir = 2; // No scrolling
        }
        // Scroll the list to keep the cursor visible
        if (keyActions[1] == 1 || keyActions[1] == 50) {
            // Up key
            if (scrollDir == 0) {
                offsetY = -stageCursor * 22;
                scrollThumbY = stageCursor * 16;
            }
        } else if (keyActions[1] == 2 || keyActions[1] == 56) {
            // Down key
            if (scrollDir == 1) {
                // The bottom row is row 5, so the view starts five entries above the cursor. For
                // example, cursor 8 gives offsetY -66 and scrollThumbY 48.
                offsetY = -(stageCursor - 5) * 22;
                scrollThumbY = (stageCursor - 5) * 16;
            }
        }
    }


    public void handleSceneKey(int key, int heldKey) {
        switch (subState) {
            case 0:
            case 1:
                handleKeyCommand(key, heldKey);
                break;

            case 11:
            case 6:
                handleDialogKey(key);
                keyReleased(key);
                break;

            case 3:
                handleShopKey(key);
                break;

            case 2:
                handleKeyAction(key);
                break;

            case 5:
                if (key != 0) {
                    if (phase == PHASE_IDLE) {
                        phase = 1;
                        captureRequested = true;
                    }
                }
                break;

            case 8:
                handleMenuKey(key);
                break;

            case 7:
                handleSmithyKey(key);
                break;

            case 9:
                if (key == 7) {
                    setSubState(1);
                }
                break;

            // While the coin box is shown, any key closes it and returns to play. Otherwise a key
            // press does something only while the task popup (questPopupOn) is up.
            case 13:
                if (key != 0) {
                    if (Trap.showCoinBox) {
                        subState = 1;
                        gameState = 4;
                        Trap.showCoinBox = false;
                        return;
                    }
                    if (!questPopupOn)
                        return;
                    questPopupOn = false;
                    setSubState(10);
                }
                break;

            case 14:
                if (key == KEY_SKIP) {
                    startBattle();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Both the list index and the visible row are clamped separately. The row stays in 0 to 5 and
     * the index stays within warpStages.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 1:
                stageCursor = stageCursor > 0 ? --stageCursor : 0;
                cursorRow = cursorRow > 0 ? --cursorRow : 0;
                break;
            case 2:
                stageCursor = stageCursor < ResourceLoader.warpStages.length - 1 ? ++stageCursor
                        : ResourceLoader.warpStages.length - 1;
                cursorRow = cursorRow < 5 ? ++cursorRow : 5;
                break;
            case 5:
                // Stays -1 unless a stage change happens, and it decides the menu mode picked
                // below.
                int previousStage = -1;
                // Only an unlocked stage other than the current one
                if (ResourceLoader.warpUnlocked[stageCursor] != 0) {
                    if (ResourceLoader.stageId != ResourceLoader.warpStages[stageCursor]) {
                        Trap.saveRoute();
                        // Free transient images
                        ResourceLoader.clearTransImagesAll();
                        // Remember the current stage
                        previousStage = ResourceLoader.stageId;
                        ResourceLoader.stageId = ResourceLoader.warpStages[stageCursor];
                        // Start position
                        player.posX = ResourceLoader.warpSpawns[stageCursor * 3];
                        player.posY = ResourceLoader.warpSpawns[stageCursor * 3 + 1];
                        // Player frame set
                        player.frameSet = ResourceLoader.warpSpawns[stageCursor * 3 + 2];
                        changeState(4);
                        // First stage
                        if (stageCursor == 0) {
                            subState = 1;
                            setSubState(0);
                            return;
                        }
                        // Coming from stage 1 selects mode 0. Any other earlier stage selects mode
                        // 1.
                        subState = previousStage != 1 ? 1 : 0;
                        setSubState(1);
                    }
                }
                break;
            case 6:
                // Return to previous screen
                ResourceLoader.clearTransImagesAll();
                subState = returnSubState;
                // Leaving resets the cursor and scroll so the list reopens at the top.
                cursorRow = stageCursor = 0;
                scrollDir = 0;
                returnSubState = 0;
                offsetY = scrollThumbY = 0;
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
        player.begin(35, 100, 2, 100);
        // The three heroes are initialised with fixed argument lists; only the first value, the y
        // value and a few stats differ between them.
        heroes[0].reset(1, 150, 205, 236, 999, 999, 210, 100, 6, 10, 0, 999, 999, 0, 100, 100, 84, 8);
        heroes[1].reset(3, 150, 212, 205, 999, 999, 110, 100, 6, 2, 0, 999, 999, 1, 100, 100, 84, 8);
        heroes[2].reset(4, 150, 212, 267, 999, 999, 155, 100, 7, 7, 0, 999, 999, 2, 100, 100, 84, 8);
        ResourceLoader.warpUnlocked[0] = 1;
        loader.loadSkipTables();
        loader.loadRoleData();
        loader.loadFrameData();
        loader.loadEffectData();
        prologueBattle = true;
        enemyCount = 1;
        encounterId = 50;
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
        questStates = null;
        questStates = new byte[15];
        currentQuest = 0;
        questProgress = 0;
        battleScriptStep = 0;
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
        short[] row = Creature.ACTIONS[Creature.sectionIdIndex];
        player.setPosition(row[5], row[6]);
        player.setFrameSet(row[7]);
        ResourceLoader.stageId = row[4];
        subState = 0;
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


    public void handleOptionsKey(int key) {
        switch (key) {
            case 1:
            case 2:
                // There are only two options, so up and down both toggle between 0 and 1.
                ResourceLoader.cursorIndex = ResourceLoader.cursorIndex > 0 ? 0 : 1;
                break;
            case 5:
            case 6:
                if (ResourceLoader.cursorIndex == 0) {
                    ResourceLoader.musicReady = true;
                    ResourceLoader.playMusicForState(-1);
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
    void paintBanner(Graphics g) {
        switch (bannerMode) {
            case 2:
                g.setFont(largeFont);
                g.setColor(0xFF);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawString(specialNames[BattleUnit.activeHero], blinkTimer, 40, 17);
                g.setColor(0xFFFF);
                g.drawString(specialNames[BattleUnit.activeHero], SCREEN_WIDTH - blinkTimer, 40, 17);
                // At 11 px per frame the copies meet after 11 frames, when blinkTimer goes from 0
                // to 121.
                if (blinkTimer < 120) {
                    blinkTimer += 11;
                } else {
                    bannerMode = 3;
                    blinkTimer = 0;
                }
                break;

            case 3:
                g.setFont(largeFont);
                g.setColor(200, ResourceLoader.randomRange(100, 200), 50);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawString(specialNames[BattleUnit.activeHero], 120, 40, 17);
                blinkTimer++;
                // The flash lasts 15 frames before the banner ends.
                if (blinkTimer > 14) {
                    bannerMode = blinkTimer = 0;
                }
                break;
        }
    }


    static void clearFlags() {
        bannerMode = blinkTimer = 0;
    }


    void paintBattleScreen(Graphics g) {
        // Records how far drawing got, so the log line shows which step threw.
        int flag = 0;

        try {
            switch (battleState) {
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
                        drawBattleScene(g);
                        // Draw effects
                        flag = 2;
                        drawEffects(g);
                        // Draw snapshot
                        drawSnapshot(g, 0x50FF0000);
                    }
                    flag = 3;
                    paintBanner(g);
                    break;

                case 3:
                case 11:
                    // Draw battle command menu
                    flag = 4;
                    drawSkillMenu(g);
                    break;

                case 4:
                    flag = 5;
                    drawTargetCursor(g);
                    drawEffects(g);

                    paintBanner(g);
                    break;

                case 5:
                    drawFightGoods(g);
                    break;

                case 6:
                    drawBattleScene(g);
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

            drawTransition(g);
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
        drawBattleUnits(g);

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
            // While resultAnimating is set the reward lines appear one after another, as resultFrame passes 6, 12
            // and 18. Otherwise all of them show at once.
            if (resultFrame > 6 || !resultAnimating) {
                g.drawString("经验+" + ResourceLoader.fightExp, SCREEN_WIDTH >> 1, 51, 17);
            }
            if (resultFrame > 12 || !resultAnimating) {
                g.drawString("金币+" + ResourceLoader.fightGold, SCREEN_WIDTH >> 1, 91, 17);
            }
            if (resultFrame > 18 || !resultAnimating) {
                if (bagFull) {
                    g.drawString("背包已满！", SCREEN_WIDTH >> 1, 131, 17);
                } else {
                    if (ResourceLoader.rewardItem != -1) {
                        // Event ids above 40 also show a quantity.
                        if (ResourceLoader.rewardItem > 40) {
                            g.drawString(ResourceLoader.itemTexts[ResourceLoader.rewardItem] + "+"
                                    + ResourceLoader.rewardCount, SCREEN_WIDTH >> 1, 131, 17);
                        } else {
                            g.drawString(ResourceLoader.itemTexts[ResourceLoader.rewardItem], SCREEN_WIDTH >> 1, 131,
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


    void drawGameOver(Graphics g) {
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
                    if (phase != PHASE_REVEAL) {
                        phase = PHASE_COVERED;
                    }
                    // Uncovering starts only once the state code has set phase 3. Until then alpha
                    // stays held at 255.
                    if (phase == PHASE_REVEAL) {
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
                    phase = PHASE_IDLE;
                    if (currentQuest < questStates.length) {
                        isQuestFulfilled(currentQuest, -1);
                        if (questStates[12] == 2 && questStates[13] == 0) {
                            showDialog(38);
                            setSubState(6);
                        }
                    }
                }
            }
            // The overlay pixels are rebuilt every frame while a fade runs, because the alpha
            // changes each step.
            overlayPixels = createAlphaFill(SCREEN_WIDTH, SCREEN_HEIGHT, fadeAlpha);
        }
    }


    static void updateBattle() {
        switch (battleState) {
            case 8:
                // The escape message stays up for 30 frames before the outcome is applied.
                if (frameTick == 30) {
                    if (battleOutcome == 0) {
                        tick = 0;
                        wipeType = 12;
                    } else {
                        heroes[BattleUnit.activeHero].actionTimer = 0;
                        heroes[BattleUnit.activeHero].tickTimers();
                        heroes[BattleUnit.activeHero].setHeroState((byte) 0);
                        animating = false;
                        setBattleState(FIGHT_RUNNING);
                    }
                }
                frameTick++;
                break;

            case FIGHT_WON:
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].fresh) {
                        heroes[i].update();
                    }
                }
                updateResult();
                break;

            case 4:
            case 9:
            case 12:
                updateUnits();
                updateEffects();
                break;

            case 0:
                updateUnits();
                break;

            case FIGHT_RUNNING:
                try {
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].fresh) {
                            if (heroes[i].state == 0) {
                                switch (heroes[i].actionMode) {
                                    case 0:
                                    case 1:
                                        if (BattleUnit2.defeatedCount != enemyCount) {
                                            if (heroes[i].canAct(222)) {
                                                cartoonReady = false;
                                                animating = true;
                                                BattleUnit.activeHero = i;
                                                tick = 0;
                                                wipeType = 14;
                                                clearFlags();
                                                setBattleState(0);
                                            }
                                        }
                                        break;
                                }
                            }
                            heroes[i].update();
                        }
                    }

                    updateEffects();

                    // Every enemy has acted and the current hero is idle. The turn ends only once
                    // all overlays are free.
                    if (BattleUnit2.defeatedCount == enemyCount) {
                        if (heroes[BattleUnit.activeHero].state == 0) {
                            if (allOverlaysFree()) {
                                // The first round is scripted: it enters the stage and then resets
                                // the heroes to their real stats.
                                if (prologueBattle) {
                                    enterStage(0);
                                    prologueBattle = false;
                                    initUnits();
                                } else {
                                    resultAnimating = true;
                                    setBattleState(FIGHT_WON);
                                }
                            }
                        }
                    }

                    // Update enemies
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i].fresh) {
                            enemies[i].update(i);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(" updateGameFight er : " + ex);
                }
                break;

            case FIGHT_OVER:
                if (phase == PHASE_COVERED) {
                    setSubState(5);
                    gameState = 4;
                }
                break;

            default:
                break;
        }

        // Idle battle time runs 4 times faster and the victory screen 2 times faster than other
        // states.
        if (battleState == 0) {
            tick += 4;
        } else if (battleState == FIGHT_WON) {
            tick += 2;
        } else {
            tick++;
        }
        updateOverlays();
    }


    static void initUnits() {
        // 8 bytes per hero: hp, two paired stats, attack, defense, speed, power and level-ups.
        // Hero 1 starts at byte 8 and hero 2 at byte 16.
        byte[] unitStats = { 58, 12, 100, 7, 0, 6, 1, 1, 25, 33, 100, 2, 0, 6, 1, 1, 40, 20, 100, 5, 0, 7, 1, 1 };
        for (int i = 0; i < heroes.length; i++) {
            int b = i * 8;
            heroes[i].hp = heroes[i].maxHp = unitStats[b];
            heroes[i].mana = heroes[i].maxMana = unitStats[b + 1];
            heroes[i].rage = heroes[i].maxRage = unitStats[b + 2];
            heroes[i].attack = unitStats[b + 3];
            heroes[i].defense = unitStats[b + 4];
            heroes[i].speed = unitStats[b + 5];
            heroes[i].power = unitStats[b + 6];
            heroes[i].levelUps = unitStats[b + 7];
        }
    }


    static void updateUnits() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].fresh) {
                heroes[i].update();
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].fresh) {
                enemies[i].update(i);
            }
        }
    }


    /**
     * Units in state 8 return to state 0 with 1 hp.
     */
    static void reviveFallenHeroes() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].state == 8) {
                heroes[i].setHeroState((byte) 0);
                heroes[i].hp = 1;
            }
        }
    }


    static void resetUnitStats() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].bonusAttack = heroes[i].bonusTurns = heroes[i].guardTurns = heroes[i].extraSpeed = heroes[i].speedTurns = 0;
            heroes[i].dodgeRange = 10;
            heroes[i].dodgeTurns = 0;
        }
    }


    /**
     * Drives the timed end-of-battle sequence, with resultFrame counting frames. At frames 1, 7 and 13
     * of auto-battle, an overlay is placed at three rows in turn. At frame 80 the outcome is
     * decided. Frames 130 and 170 close the battle and hand over to menu 8.
     */
    static void updateResult() {
        // frameTick cycles through 0 to 6. It is reset only after the post-increment has seen a
        // value greater than 5.
        if (frameTick++ > 5) {
            frameTick = 0;
        }
        resultFrame++;
        if (resultAnimating) {
            if (resultFrame == 1) {
                int overlay = findFreeOverlay();
                // findFreeOverlay returns -1 when every overlay is busy. In that case this step's
                // overlay is skipped rather than queued.
                if (overlay != -1) {
                    overlays[overlay].resetAt(120 + ResourceLoader.viewX, 90 + ResourceLoader.viewY, 7);
                }
            } else if (resultFrame == 7) {
                int overlay = findFreeOverlay();
                if (overlay != -1) {
                    overlays[overlay].resetAt(120 + ResourceLoader.viewX, 125 + ResourceLoader.viewY, 7);
                }
            } else if (resultFrame == 13) {
                int overlay = findFreeOverlay();
                if (overlay != -1) {
                    overlays[overlay].resetAt(120 + ResourceLoader.viewX, 162 + ResourceLoader.viewY, 7);
                }
            }
        }
        if (resultFrame == 80) {
            // If any hero ends the battle with gauge above startLevel, this counts as outcome 1.
            // The value is only set when the outcome is still 0, so an earlier result is not
            // overwritten.
            if (heroes[0].power > heroes[0].startLevel || heroes[1].power > heroes[1].startLevel || heroes[2].power > heroes[2].startLevel) {
                if (battleOutcome == 0) {
                    battleOutcome = 1;
                }
            } else if (wipeType == 0) {
                resultActive = false;
                wipeType = 8;
                tick = 0;
                frameTick = 0;
            }
        }
        // When the outcome is already 2, the battle closes at frame 170. Otherwise, at frame 130,
        // a still-active hero promotes the outcome to 2, which delays closing until frame 170.
        // With no hero active, the battle closes immediately.
        if (battleOutcome == 2) {
            if (resultActive && resultFrame == 170) {
                resultActive = false;
                wipeType = 8;
                tick = 0;
                frameTick = 0;
            }
        } else if (resultActive && resultFrame == 130) {
            if (anyHeroActive()) {
                if (battleOutcome != 2) {
                    battleOutcome = 2;
                }
            } else {
                resultActive = false;
                wipeType = 8;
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
     * 8 are ignored, and overlays count regardless of state.
     */
    static boolean hasNewUnits() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].fresh && enemies[i].state != 0) {
                return true;
            }
        }
        for (int i = 0; i < overlays.length; i++) {
            if (overlays[i].fresh) {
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
     * Only the first enemyCount - defeatedCount entries of targetSlots are valid targets. A stored
     * target outside that prefix is treated as gone.
     */
    static boolean isInSlotList(int slot) {
        int n = enemyCount - BattleUnit2.defeatedCount;
        for (int i = 0; i < n; i++) {
            if (slot == ResourceLoader.targetSlots[i]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs at most one scripted command per pending request. Commands are only handled while no
     * alert is shown. battleScriptStep advances even when the command is not recognised, and actionPending
     * is always cleared.
     */
    static void processScript() {
        if (!actionPending) {
            return;
        }
        switch (battleState) {
            case 0: {
                if (battleScriptStep < script.length) {
                    // The hero's last target is reused only if it is still in the slot list.
                    // Otherwise the first listed slot, targetSlots[0], is used.
                    int heroTarget = heroes[BattleUnit.activeHero].targetSlot;

                    switch (script[battleScriptStep]) {

                    /* ---------------- ATTACK ---------------- */
                        case 2: {
                            BattleUnit2.battleMode = 2;

                            if (heroTarget == -1)
                                ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                            else if (!isInSlotList(heroTarget))
                                ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                            else
                                ResourceLoader.chosenTarget = heroTarget;

                            confirmTarget();
                            break;
                        }

                    /* ---------------- SPECIAL ---------------- */
                        case 9: {
                            BattleUnit2.battleMode = 9;

                            if (heroTarget == -1)
                                ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                            else if (!isInSlotList(heroTarget))
                                ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                            else
                                ResourceLoader.chosenTarget = heroTarget;

                        /* ---------- hero 0 ---------- */
                            if (BattleUnit.activeHero == 0) {
                                if (heroes[0].rage == heroes[0].maxRage)
                                    confirmTarget();
                                else
                                    battleState = 10;
                            }

                        /* ---------- hero 1 ---------- */
                            else if (BattleUnit.activeHero == 1) {
                                if (heroes[1].rage == heroes[1].maxRage)
                                    confirmTarget();
                                else
                                    battleState = 10;
                            }

                        /* ---------- hero 2 ---------- */
                            else {
                                if (heroes[2].rage == heroes[2].maxRage) {
                                    bannerMode = 2;
                                    ResourceLoader.selectedIndex = 2;
                                    BattleUnit.hitsAll = true;
                                    cartoonReady = true;
                                    heroes[2].setHeroState((byte) 9);
                                    setBattleState(FIGHT_RUNNING);
                                } else {
                                    battleState = 10;
                                }
                            }
                            break;
                        }

                    /* ---------------- SKILL ---------------- */
                        case 11: {
                            BattleUnit2.battleMode = 11;
                            countdown = 30;

                            if (heroTarget == -1)
                                ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                            else if (!isInSlotList(heroTarget))
                                ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                            else
                                ResourceLoader.chosenTarget = heroTarget;

                            // The skill index is picked at random from the range 4 to the hero's
                            // levelUps. The range semantics belong to randomRange.
                            ResourceLoader.chosenSkill =
                                    ResourceLoader.randomRange(4, heroes[BattleUnit.activeHero].levelUps);

                            confirmSelection();
                            break;
                        }
                    }

                    battleScriptStep++;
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
        BattleUnit2.targetEnemy = ResourceLoader.chosenTarget;
        switch (BattleUnit.activeHero) {
            case 0: {
                // Only hero 0 moves toward the target. It stops one attack range to the left of
                // the enemy, and is shifted vertically by the target offset.
                heroes[0].aimAt(enemies[ResourceLoader.chosenTarget].posX - getAttackRange(), enemies[ResourceLoader.chosenTarget].posY + getTargetOffsetY());

                heroes[0].targetSlot = ResourceLoader.chosenTarget;
                BattleUnit.hitsAll = false;
                if (BattleUnit2.battleMode == 11) {
                    heroes[0].setHeroState((byte) 11);
                } else if (BattleUnit2.battleMode == 9) {
                    cartoonReady = true;
                    ResourceLoader.selectedIndex = 0;
                    bannerMode = 2;
                    heroes[0].setHeroState((byte) 9);
                } else {
                    heroes[0].setHeroState((byte) 1);
                    break;
                }
                break;
            }
            case 1: {
                heroes[1].targetSlot = ResourceLoader.chosenTarget;
                BattleUnit.hitsAll = false;
                if (BattleUnit2.battleMode == 11) {
                    cartoonReady = true;
                    heroes[1].setHeroState((byte) 11);
                } else if (BattleUnit2.battleMode == 9) {
                    cartoonReady = true;
                    ResourceLoader.selectedIndex = 1;
                    bannerMode = 2;
                    heroes[1].setHeroState((byte) 13);
                } else {
                    heroes[1].setHeroState((byte) 13);
                }
                break;
            }
            case 2: {
                BattleUnit.hitsAll = false;
                heroes[2].targetSlot = ResourceLoader.chosenTarget;
                if (BattleUnit2.battleMode == 11) {
                    heroes[2].setHeroState((byte) 11);
                    break;
                } else if (BattleUnit2.battleMode == 9) {
                    cartoonReady = true;
                    ResourceLoader.selectedIndex = 2;
                    BattleUnit.hitsAll = true;
                    heroes[2].setHeroState((byte) 9);
                    break;
                } else {
                    heroes[2].setHeroState((byte) 10);
                }
                break;
            }
        }
        setBattleState(FIGHT_RUNNING);
    }


    /**
     * Handles input according to the open alert or menu. Key codes used here are: 1 up, 2 down, 3
     * left, 4 right, 5 confirm, 6 back.
     */
    static void handleBattleKey(int key) {
        switch (battleState) {
            case 0: {
                if (wipeType == 0) {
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
                            int heroTarget = heroes[BattleUnit.activeHero].targetSlot;
                            switch (ResourceLoader.cursorIndex) {
                                case 0: {
                                    BattleUnit2.battleMode = 2;
                                    setBattleState(4);
                                    if (heroTarget == -1) {
                                        ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                                        break;
                                    }
                                    if (!isInSlotList(heroTarget)) {
                                        ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                                        break;
                                    }
                                    ResourceLoader.chosenTarget = heroTarget;
                                    break;
                                }
                                case 1: {
                                    BattleUnit2.battleMode = 9;
                                    if (heroTarget == -1) {
                                        ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                                    } else if (!isInSlotList(heroTarget)) {
                                        ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                                    } else {
                                        ResourceLoader.chosenTarget = heroTarget;
                                    }
                                    if (BattleUnit.activeHero == 0) {
                                        if (heroes[0].rage == heroes[0].maxRage) {
                                            setBattleState(4);
                                        } else {
                                            battleState = 10;
                                        }
                                    } else if (BattleUnit.activeHero == 1) {
                                        if (heroes[1].rage == heroes[1].maxRage) {
                                            setBattleState(4);
                                        } else {
                                            battleState = 10;
                                        }
                                    } else if (heroes[2].rage == heroes[2].maxRage) {
                                        bannerMode = 2;
                                        ResourceLoader.selectedIndex = 2;
                                        BattleUnit.hitsAll = true;
                                        cartoonReady = true;
                                        heroes[2].setHeroState((byte) 9);
                                        setBattleState(FIGHT_RUNNING);
                                    } else {
                                        battleState = 10;
                                    }

                                    break;
                                }
                                case 2: {
                                    BattleUnit2.battleMode = 11;
                                    countdown = 30;
                                    setBattleState(3);
                                    if (heroTarget == -1) {
                                        ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                                        break;
                                    }
                                    if (!isInSlotList(heroTarget)) {
                                        ResourceLoader.chosenTarget = ResourceLoader.targetSlots[0];
                                        break;
                                    }
                                    ResourceLoader.chosenTarget = heroTarget;
                                    break;
                                }
                                case 3: {
                                    setBattleState(5);
                                    break;
                                }
                                case 4: {
                                    // Guard resets the action timer and stores the current gauge
                                    // as guard. It then ends the hero's turn with state 5.
                                    heroes[BattleUnit.activeHero].actionTimer = 0;
                                    heroes[BattleUnit.activeHero].tickTimers();
                                    heroes[BattleUnit.activeHero].guard = heroes[BattleUnit.activeHero].power;
                                    heroes[BattleUnit.activeHero].guardTurns++;
                                    heroes[BattleUnit.activeHero].setHeroState((byte) 5);
                                    commandMenuOpen = false;
                                    setBattleState(FIGHT_RUNNING);
                                    break;
                                }
                                case 5: {
                                    // Escape fails, with outcome 0, about one time in seven via
                                    // the random draw, but never in chapters 44 and 50, where it
                                    // always gives outcome 1.
                                    if (ResourceLoader.randomRange(0, 6) == 3 && encounterId != 44 && encounterId != 50) {
                                        battleOutcome = 0;
                                    } else {
                                        battleOutcome = 1;
                                    }
                                    frameTick = 0;
                                    setBattleState(8);
                                }
                            }
                        }
                    }
                }

                // Any confirm press in the top-level command view resets wipeType to 0, including
                // presses that opened a submenu.
                if (key == 5) {
                    wipeType = 0;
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
                                cursorIndex <= maxIndex[BattleUnit.activeHero]) {
                            cursorIndex -= 2;
                        }
                        // Subtracting 0 leaves the cursor unchanged.
                        if (cursorIndex >= maxIndex[BattleUnit.activeHero]) {
                            cursorIndex -= 0;
                        }
                        countdown = 30;
                        break;
                    }

                    /* ---------- DOWN ---------- */
                    case 2: {
                        if (cursorIndex < maxIndex[BattleUnit.activeHero] - 1) {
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
                                (cursorIndex != maxIndex[BattleUnit.activeHero])
                                        ? ++cursorIndex
                                        : maxIndex[BattleUnit.activeHero];
                        countdown = 30;
                        break;
                    }

                    /* ---------- CONFIRM ---------- */
                    case 5: {
                        ResourceLoader.chosenSkill = cursorIndex;
                        cursorIndex = 0;
                        confirmSelection();
                        break;
                    }

                    /* ---------- BACK ---------- */
                    case 6: {
                        battleState = 0;
                        cursorIndex = 0;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // The index of the last valid target, matching the prefix checked by isInSlotList.
                int lastIndex = enemyCount - BattleUnit2.defeatedCount - 1;
                switch (key) {
                    case 1: {
                        ResourceLoader.nextTarget(lastIndex, 0);
                        break;
                    }
                    case 2: {
                        ResourceLoader.previousTarget(lastIndex, 0);
                        break;
                    }
                    case 5: {
                        confirmTarget();
                        break;
                    }
                    case 6: {
                        setBattleState(0);
                        break;
                    }
                }
                return;
            }
            case 5: {
                switch (key) {
                    case 1: {
                        countdown = 25;
                        // A lastGoodsIndex of -1 means the item list is empty, so no cursor
                        // movement or selection happens. Up and down wrap between 0 and
                        // lastGoodsIndex.
                        if (lastGoodsIndex != -1) {
                            cursorIndex =
                                    (cursorIndex != 0)
                                            ? --cursorIndex
                                            : lastGoodsIndex;
                        }
                        break;
                    }

                    case 2: {
                        countdown = 25;
                        if (lastGoodsIndex != -1) {
                            cursorIndex =
                                    (cursorIndex != lastGoodsIndex)
                                            ? ++cursorIndex
                                            : 0;
                        }
                        break;
                    }

                    case 5: {
                        // An empty slot is stored as -1 and cannot be selected. needRedraw marks
                        // type-14 items so that the next screen handles them differently.
                        if (lastGoodsIndex != -1 && goodsSlots[cursorIndex] != -1) {
                            ResourceLoader.selectedIndex = BattleUnit.activeHero;
                            int[] entry = ChaseController.entryTable[goodsSlots[cursorIndex]];
                            if (entry[1] == 14) {
                                needRedraw = true;
                            } else {
                                needRedraw = false;
                            }
                            setBattleState(12);
                        }
                        break;
                    }

                    case 6: {
                        setBattleState(0);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (key) {

                    /* ---------- CONFIRM ---------- */
                    case 5: {
                        resultAnimating = false;
                        // Confirming closes auto-battle. The first branch that applies settles the
                        // outcome. The battle is only closed, going to menu 9, once no hero is
                        // active and every overlay is free.
                        if (!prologueBattle && resultActive) {
                            if (battleOutcome == 0
                                    && (heroes[0].power > heroes[0].startLevel
                                    || heroes[1].power > heroes[1].startLevel
                                    || heroes[2].power > heroes[2].startLevel)) {
                                battleOutcome = 1;
                            } else if (anyHeroActive()) {
                                battleOutcome = 2;
                            } else if (allOverlaysFree()) {
                                resultActive = false;
                                tick = 0;
                                frameTick = 0;
                                wipeType = 9;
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
                        heroes[BattleUnit.activeHero].setHeroState((byte) 11);
                        setBattleState(FIGHT_RUNNING);
                        return;
                    }
                    case 6: {
                        countdown = 30;
                        setBattleState(3);
                        return;
                    }
                }
                return;
            }
            case 10: {
                // Key 0 means no key was pressed. Any real key dismisses the alert.
                if (key == 0) return;
                battleState = 0;
                return;
            }
            case 11: {
                // Alert 11 means not enough mp. Dismissing it returns to the skill list with the
                // countdown restarted.
                if (key != 0) {
                    battleState = 3;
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
                        int[] entry = ChaseController.entryTable[goodsSlots[cursorIndex]];
                        if (entry[1] == 3) {
                            // Restores energy
                            heroes[ResourceLoader.selectedIndex].rage += ResourceLoader.itemTable[entry[0]][4];
                            if (heroes[ResourceLoader.selectedIndex].rage >= heroes[ResourceLoader.selectedIndex].maxRage) {
                                heroes[ResourceLoader.selectedIndex].rage = heroes[ResourceLoader.selectedIndex].maxRage;
                            }
                        } else if (entry[1] == 14) {
                            System.out.println("use rebirth");
                        } else {
                            // Restores hp and mp
                            heroes[ResourceLoader.selectedIndex].hp += ResourceLoader.itemTable[entry[0]][4];
                            heroes[ResourceLoader.selectedIndex].mana += ResourceLoader.itemTable[entry[0]][5];
                            if (heroes[ResourceLoader.selectedIndex].hp >= heroes[ResourceLoader.selectedIndex].maxHp) {
                                heroes[ResourceLoader.selectedIndex].hp = heroes[ResourceLoader.selectedIndex].maxHp;
                            }
                            if (heroes[ResourceLoader.selectedIndex].mana >= heroes[ResourceLoader.selectedIndex].maxMana) {
                                heroes[ResourceLoader.selectedIndex].mana = heroes[ResourceLoader.selectedIndex].maxMana;
                            }
                        }
                        // The number shown for the heal prefers the hp amount, then the mp amount.
                        // A value of -1 means no number is shown.
                        if (ResourceLoader.itemTable[entry[0]][4] > 0) {
                            heroes[ResourceLoader.selectedIndex].pendingHeal = ResourceLoader.itemTable[entry[0]][4];// HP recovery
                        } else if (ResourceLoader.itemTable[entry[0]][5] > 0) {
                            heroes[ResourceLoader.selectedIndex].pendingHeal = ResourceLoader.itemTable[entry[0]][5];// MP recovery
                        } else {
                            heroes[ResourceLoader.selectedIndex].pendingHeal = -1;
                        }
                        ChaseController.releaseSlot(goodsSlots[cursorIndex], entry[1]);

                        // The slot is cleared only when entry[4] is -1, which the stack handling
                        // uses to mean this was the last one. Otherwise the slot stays filled.
                        if (entry[4] == -1) {
                            goodsSlots[cursorIndex] = -1;
                        }
                        heroes[BattleUnit.activeHero].actionTimer = 0;
                        heroes[BattleUnit.activeHero].setHeroState((byte) 15);
                        setBattleState(FIGHT_RUNNING);
                        return;
                    }
                    case 6: {
                        setBattleState(5);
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


    static int getTargetOffsetY() {
        // The vertical aim offset depends on how many enemies there are and which one is targeted.
        // For example, with three enemies and a height of 40, slots 0 and 1 get -20 and slot 2
        // gets 60.
        int offset = enemies[ResourceLoader.chosenTarget].height / 2;
        switch (enemyCount) {
            case 1:
                if (enemies[ResourceLoader.chosenTarget].kind == 19) {
                    offset = -offset;
                } else {
                    offset = 0;
                }
                break;
            case 2:
                if (ResourceLoader.chosenTarget == 0) {
                    switch (enemies[ResourceLoader.chosenTarget].kind) {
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
                if (ResourceLoader.chosenTarget == 0) {
                    offset = -offset;
                } else if (ResourceLoader.chosenTarget == 1) {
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
        int range = enemies[ResourceLoader.chosenTarget].width;
        switch (enemies[ResourceLoader.chosenTarget].kind) {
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
     * skillCosts holds 8 entries per hero, so hero n's cost for skill s is at index n*8+s.
     * Skill s must be 0 to 7. When mp is short, alert 11 is shown and nothing is spent here.
     */
    static void confirmSelection() {
        ResourceLoader.selectedIndex = BattleUnit.activeHero;
        needRedraw = false;
        switch (BattleUnit.activeHero) {
            case 0: {
                if (heroes[BattleUnit.activeHero].mana >= skillCosts[ResourceLoader.chosenSkill]) {
                    // Hero 0's skills above index 3 act immediately. Lower skills open menu 9 to
                    // pick an ally.
                    if (ResourceLoader.chosenSkill > 3) {
                        heroes[BattleUnit.activeHero].setHeroState((byte) 11);
                        setBattleState(FIGHT_RUNNING);
                    } else {
                        setBattleState(9);
                    }
                } else {
                    battleState = 11;
                }
                return;
            }
            case 1: {
                if (heroes[1].mana >= skillCosts[ResourceLoader.chosenSkill + 8]) {
                    switch (ResourceLoader.chosenSkill) {
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                            BattleUnit.hitsAll = true;
                            cartoonReady = true;
                            heroes[1].setHeroState((byte) 11);
                            setBattleState(FIGHT_RUNNING);
                            break;
                        default:
                            // In state 9 a targeted skill skips the target menu and uses the
                            // current target.
                            if (isFinalLevel()) {
                                confirmTarget();
                            } else {
                                setBattleState(4);
                            }
                            break;
                    }
                } else {
                    battleState = 11;
                }
                return;
            }
            case 2: {
                if (heroes[2].mana >= skillCosts[ResourceLoader.chosenSkill + 16]) {
                    if (ResourceLoader.chosenSkill == 3 || ResourceLoader.chosenSkill == 7) {
                        needRedraw = true;
                    }
                    switch (ResourceLoader.chosenSkill) {
                        case 1:
                            if (isFinalLevel()) {
                                confirmTarget();
                                break;
                            } else {
                                setBattleState(4);
                                return;
                            }
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            BattleUnit.hitsAll = true;
                            heroes[2].setHeroState((byte) 11);
                            setBattleState(FIGHT_RUNNING);
                            break;
                        default:
                            setBattleState(9);
                            break;
                    }
                } else {
                    battleState = 11;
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
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (!cartoonReady) {
            if (ResourceLoader.introImages[3] != null) {
                graphics.drawImage(ResourceLoader.introImages[3], 0, 18, 20);
                // The right half of the backdrop is the left 120-pixel half drawn mirrored.
                ResourceLoader.drawMirroredTile(graphics, 120, 18, 120, 264, 0, ResourceLoader.introImages[3]);
            }
        } else {
            if (BattleUnit2.battleMode == 9 && BattleUnit.activeHero != 2) {
                drawMenuBackground(graphics);
            } else if (tick % 10 == 0 || tick % 12 == 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 24, SCREEN_WIDTH, 286);
            }
        }
        drawBattleUnits(graphics);
        for (int ci = 0; ci < 3; ci++) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
        // One full pattern is twelve stripes wide, which assumes a palette of 12 colours. repeatCount
        // is the number of repeats needed to cover the 240-pixel width. For example, with
        // stripeWidth 8 a pattern is 96 pixels, giving 240/96+1 = 3 repeats, and the loop draws 4
        // because of <=.
        int patternWidth = 12 * stripeWidth;
        int repeatCount = SCREEN_WIDTH / patternWidth + 1;
        for (int ci = 0; ci <= repeatCount; ci++) {
            drawStripes(graphics, x + ci * patternWidth + (layer == 0 ? animCounter : frameCount2), y, stripeWidth, stripeHeight, colorIndex);
        }
        // The layer offset only ever decreases. Once the first repeat has scrolled fully off the
        // left edge, the offset moves back by one pattern width. The extra repeat drawn by the
        // loop hides the step, because it is identical to the one it replaces.
        if (x + patternWidth + (layer == 0 ? animCounter : frameCount2) <= 0) {
            if (layer == 0) {
                animCounter += patternWidth;
            } else {
                frameCount2 += patternWidth;
            }
        }
    }


    static void drawMenuBackground(Graphics graphics) {
        // Layer 0, the wide stripes, scrolls by 15 pixels per frame and layer 1 by 7, which gives
        // a parallax effect. These counters are only advanced while this background is being
        // drawn.
        animCounter -= 15;
        frameCount2 -= 7;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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


    static void drawBattleStats(Graphics g, int barMax, boolean compact) {
        // Toggles every call, so a full experience bar flashes at half the frame rate.
        blinkPhase = blinkPhase > 0 ? 0 : 1;
        for (int i = 0; i < 3; i++) {
            // The bar length scales the value to barMax, so a full value gives barMax pixels. For
            // example barMax 40 with hp 30 of 120 gives 10. A hero whose maxHp, maxMp or maxSp is
            // zero makes this divide by zero.
            int hpBar = (barMax * heroes[i].hp) / heroes[i].maxHp;
            int mpBar = (barMax * heroes[i].mana) / heroes[i].maxMana;
            int expBar = (barMax * heroes[i].rage) / heroes[i].maxRage;
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Numbers are right-aligned: each digit moves the start 4 pixels left (length <<
                // 2). A three-digit value starts 12 pixels left of numOrigin, and the max column
                // sits 18 pixels further right.
                ResourceLoader.drawNumber(g, heroes[i].hp, ((numOrigin - (String.valueOf(heroes[i].hp).length() << 2)) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxHp, (((numOrigin - (String.valueOf(heroes[i].maxHp).length() << 2)) + 18) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].mana, ((numOrigin - (String.valueOf(heroes[i].mana).length() << 2)) + (i * numGap)), (labelY - 9) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxMana, (((numOrigin - (String.valueOf(heroes[i].maxMana).length() << 2)) + 18) + (i * numGap)), (labelY - 9) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
            } else {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                ResourceLoader.drawNumber(g, heroes[i].hp, ((numOrigin - (String.valueOf(heroes[i].hp).length() << 2)) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxHp, (((numOrigin - (String.valueOf(heroes[i].maxHp).length() << 2)) + 18) + (i * numGap)), (labelY - 18) + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                // In the wide layout the MP numbers sit 2 pixels lower, matching the MP bar, which
                // is drawn at barY-7 instead of barY-9.
                ResourceLoader.drawNumber(g, heroes[i].mana, ((numOrigin - (String.valueOf(heroes[i].mana).length() << 2)) + (i * numGap)), ((labelY - 9) + scrollY) + 2, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxMana, (((numOrigin - (String.valueOf(heroes[i].maxMana).length() << 2)) + 18) + (i * numGap)), ((labelY - 9) + scrollY) + 2, 4, 5, ResourceLoader.fightFrames[2]);
            }
            if (compact) {
                ResourceLoader.drawNumber(g, heroes[i].rage, ((numOrigin - (String.valueOf(heroes[i].rage).length() << 2)) + (i * numGap)), labelY + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
                ResourceLoader.drawNumber(g, heroes[i].maxRage, (((numOrigin - (String.valueOf(heroes[i].maxRage).length() << 2)) + 18) + (i * numGap)), labelY + scrollY, 4, 5, ResourceLoader.fightFrames[2]);
            }
        }
    }


    void drawUnitsLayer(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.fightIcons[3], 0, 0, 20);
        ResourceLoader.drawMirroredTile(g, 120, 0, 120, 24, 0, ResourceLoader.fightIcons[3]);
        if (battleState != FIGHT_WON) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].fresh && heroes[i].state != 8) {
                    heroes[i].drawCell(g, 222 - heroes[i].actionTimer, 4, heroes[i].level, ResourceLoader.fightFrames[0]);
                }
            }
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].fresh) {
                    enemies[i].drawCell(g, 222 - enemies[i].actionTimer, 4, enemies[i].level, ResourceLoader.fightFrames[5]);
                }
            }
        }
    }


    void drawMenuPanel(Graphics g) {
        paintBattle(g);
        drawUnitsLayer(g);
        if (wipeType != 14) {
            g.setColor(0);
            g.fillRect(0, 24, SCREEN_WIDTH, 30);
            int iconTop = 26;
            for (int i = 0; i < 6; i++) {
                if (ResourceLoader.cursorIndex == i) {
                    ResourceLoader.drawTileCell(g, 36 + (i * 28), iconTop, 26, 26, 0, ResourceLoader.fightIcons[1]);
                } else {
                    ResourceLoader.drawTileCell(g, 36 + (i * 28), iconTop, 26, 26, 1, ResourceLoader.fightIcons[1]);
                }
                ResourceLoader.drawTileCell(g, 39 + (i * 28), iconTop + 4, 20, 20, i, ResourceLoader.fightFrames[4]);
            }
            if (wipeType == 0) {
                ResourceLoader.drawTileCell(g, 36 + (ResourceLoader.cursorIndex * 28), iconTop + 30, 27, 13, ResourceLoader.cursorIndex, ResourceLoader.fightFrames[3]);
            }
        }
        // The x position comes from hero BattleUnit.activeHero but the height from hero selectedIndex, so the
        // marker tracks two heroes whenever those indices differ.
        ResourceLoader.drawMirroredTile(g, ((heroes[BattleUnit.activeHero].posX - heroes[BattleUnit.activeHero].width) - 8) - ResourceLoader.viewX, ((heroes[BattleUnit.activeHero].posY - heroes[ResourceLoader.selectedIndex].height) + 15) - ResourceLoader.viewY, 16, 16, 0, ResourceLoader.hudImages[0]);
        if (battleState == 10) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.fightIcons[2], 35, 53, 20);
        ResourceLoader.drawMirroredTile(g, 120, 53, 85, 130, 0, ResourceLoader.fightIcons[2]);
        // each hero's skills occupy a block of 8 entries in the name and description tables
        switch (BattleUnit.activeHero) {
            case 0:
                for (int i = 0; i < heroes[0].levelUps; i++) {
                    ResourceLoader.drawImageRegion(g, 14 * i, 0, 14, 14, 44 + i % 2 * 78, 65 + i / 2 * 18, ResourceLoader.fightFrames[6]);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (i != cursorIndex) {
                        g.setColor(6710886);
                    } else {
                        g.setColor(65535);
                    }
                    g.drawString(dialogLines[5][i], 64 + i % 2 * 78, 63 + i / 2 * 18, 20);
                }
                g.setColor(9998456);
                g.setClip(38, 153, 160, 24);
                // Hero 0 and hero 2 draw the description at marqueeX + 20, while hero 1 draws it
                // at marqueeX.
                g.drawString(dialogLines[6][cursorIndex], marqueeX + 20, 158, 20);
                // scroll the description left and restart once it has fully passed
                if (marqueeX > -smallFont.stringWidth("好") * dialogLines[6][cursorIndex].length() + 30) {
                    marqueeX--;
                    break;
                }
                // After the text has passed, it restarts from the right edge of the 160-pixel
                // clip.
                marqueeX = 160;
                break;
            case 1:
                for (int i = 8; i < 8 + heroes[1].levelUps; i++) {
                    ResourceLoader.drawImageRegion(g, 14 * (i - 8), 14, 14, 14, 44 + (i - 8) % 2 * 78, 65 + (i - 8) / 2 * 18, ResourceLoader.fightFrames[6]);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (i != cursorIndex + 8) {
                        g.setColor(6710886);
                    } else {
                        g.setColor(65535);
                    }
                    g.drawString(dialogLines[5][i], 64 + (i - 8) % 2 * 78, 63 + (i - 8) / 2 * 18, 20);
                }
                g.setColor(9998456);
                g.setClip(38, 153, 160, 24);
                g.drawString(dialogLines[6][cursorIndex + 8], marqueeX, 158, 20);
                if (marqueeX > -smallFont.stringWidth("好") * dialogLines[6][cursorIndex + 8].length() + 30) {
                    marqueeX--;
                    break;
                }
                marqueeX = 160;
                break;
            case 2:
                for (int i = 16; i < 16 + heroes[2].levelUps; i++) {
                    ResourceLoader.drawImageRegion(g, 14 * (i - 16), 28, 14, 14, 44 + (i - 16) % 2 * 78, 65 + (i - 16) / 2 * 18, ResourceLoader.fightFrames[6]);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (i != cursorIndex + 16) {
                        g.setColor(6710886);
                    } else {
                        g.setColor(65535);
                    }
                    g.drawString(dialogLines[5][i], 64 + (i - 16) % 2 * 78, 63 + (i - 16) / 2 * 18, 20);
                }
                g.setColor(9998456);
                g.setClip(38, 153, 160, 24);
                g.drawString(dialogLines[6][cursorIndex + 16], marqueeX + 20, 158, 20);
                if (marqueeX > -smallFont.stringWidth("好") * dialogLines[6][cursorIndex + 16].length() + 30) {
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
        // The cursor position uses cursorIndex, which is relative to the current hero's block, so
        // it needs no 8 or 16 offset.
        ResourceLoader.drawImageRegion(g, cursorFrame * 16, 0, 16, 16, 43 + cursorIndex % 2 * 78, 64 + cursorIndex / 2 * 18, ResourceLoader.fightFrames[7]);
        if (battleState == 11) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawFrame(g, 75, 96, 90, 26);
            g.drawString("魔力不足", 120, 98, 17);
        }
    }


    void drawTargetCursor(Graphics g) {
        paintBattle(g);
        drawUnitsLayer(g);
        // battlePositions holds enemy positions grouped by enemy count: the group for n enemies starts
        // at (n-1)*n and stores an x,y pair per enemy. With 3 enemies the group starts at 6, and
        // enemy 1 reads its pair from 8 and 9.
        ResourceLoader.drawHudIcon(g, ResourceLoader.battlePositions[((enemyCount - 1) * enemyCount) + (ResourceLoader.chosenTarget * 2)] + 8 + enemies[ResourceLoader.chosenTarget].width, ResourceLoader.battlePositions[((enemyCount - 1) * enemyCount) + (ResourceLoader.chosenTarget * 2) + 1] - (enemies[ResourceLoader.chosenTarget].height >> 1) - 5);
    }


    void drawSelectionCursor(Graphics g) {
        paintBattle(g);
        drawUnitsLayer(g);
        // BattleUnit positions are read as x,y pairs starting at battlePositions index 12, which lies past
        // the enemy groups for up to three enemies (0..11).
        ResourceLoader.drawMirroredTile(g, (ResourceLoader.battlePositions[12 + (ResourceLoader.selectedIndex * 2)] - heroes[ResourceLoader.selectedIndex].width) - 8, ResourceLoader.battlePositions[12 + (ResourceLoader.selectedIndex * 2) + 1] - heroes[ResourceLoader.selectedIndex].height, 16, 16, 0, ResourceLoader.hudImages[0]);
    }


    void drawFightGoods(Graphics g) {
        try {
            drawMenuPanel(g);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(ResourceLoader.fightIcons[2], 35, 53, 20);
            ResourceLoader.drawMirroredTile(g, 120, 53, 85, 130, 0, ResourceLoader.fightIcons[2]);
            int left = 40;
            int top = 65;
            // lastGoodsIndex of -1 means that no goods matched, so the list and description are
            // skipped.
            if (lastGoodsIndex != -1 && ResourceLoader.shopLists != null && ResourceLoader.itemTable != null) {
                // the list shows four rows; the cursor picks the first or second page
                if (cursorIndex < 4) {
                    g.setColor(9133849);
                    g.fillRect(left, top + cursorIndex * 20, 136, 17);
                    g.setColor(10842136);
                    g.fillRect(left + 1, top + 2 + cursorIndex * 20, 134, 14);
                    g.setColor(12550423);
                    g.fillRect(left + 2, top + 4 + cursorIndex * 20, 132, 11);
                    g.setColor(14258710);
                    g.fillRect(left + 2, top + 6 + cursorIndex * 20, 132, 8);
                    g.setColor(15966997);
                    g.fillRect(left + 2, top + 8 + cursorIndex * 20, 132, 5);
                    // The first page shows at most slots 0..3 even when more goods exist.
                    int last = lastGoodsIndex <= 3 ? lastGoodsIndex : 3;
                    for (int i = 0; i <= last; i++) {
                        if (goodsSlots[i] != -1) {
                            if (i == cursorIndex) {
                                g.setColor(16120515);
                            } else {
                                g.setColor(11971479);
                            }
                            // Column 2 of the entry holds a 1-based icon number; subtracting 1
                            // gives the tile cell.
                            ResourceLoader.drawTileCell(g, left + 9, i * 20 + top, 10, 16, ChaseController.entryTable[goodsSlots[i]][2] - 1, ResourceLoader.winImages[2]);
                            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g.drawString(ResourceLoader.itemTexts[ChaseController.entryTable[goodsSlots[i]][0]], left + 40, i * 20 + top - 1, 20);
                            g.drawString(new StringBuffer().append(" * ").append(ChaseController.entryTable[goodsSlots[i]][4]).toString(), left + 100, i * 20 + top, 20);
                        }
                    }
                } else {
                    g.setColor(9133849);
                    g.fillRect(left, top + (cursorIndex - 4) * 20, 136, 17);
                    g.setColor(10842136);
                    g.fillRect(left + 1, top + 2 + (cursorIndex - 4) * 20, 134, 14);
                    g.setColor(12550423);
                    g.fillRect(left + 2, top + 4 + (cursorIndex - 4) * 20, 132, 11);
                    g.setColor(14258710);
                    g.fillRect(left + 2, top + 6 + (cursorIndex - 4) * 20, 132, 8);
                    g.setColor(15966997);
                    g.fillRect(left + 2, top + 8 + (cursorIndex - 4) * 20, 132, 5);
                    for (int i = 4; i <= lastGoodsIndex; i++) {
                        if (goodsSlots[i] != -1) {
                            if (i == cursorIndex) {
                                g.setColor(16120515);
                            } else {
                                g.setColor(11971479);
                            }
                            ResourceLoader.drawTileCell(g, left + 9, (i - 4) * 20 + top, 10, 16, ChaseController.entryTable[goodsSlots[i]][2] - 1, ResourceLoader.winImages[2]);
                            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g.drawString(ResourceLoader.itemTexts[ChaseController.entryTable[goodsSlots[i]][0]], left + 40, (i - 4) * 20 + top, 20);
                            g.drawString(new StringBuffer().append("* ").append(ChaseController.entryTable[goodsSlots[i]][4]).toString(), left + 100, (i - 4) * 20 + top, 20);
                        }
                    }
                }
                g.setColor(16120515);
                g.setClip(38, 153, 160, 24);
                // The description reads from slot cursorIndex, so cursorIndex must point to a filled
                // slot; a slot holding -1 would index entryTable with -1.
                String description = ResourceLoader.itemTexts[ChaseController.entryTable[goodsSlots[cursorIndex]][3]];
                if (marqueeX > -smallFont.stringWidth("好") * description.length() + 30) {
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
        for (int i = 0; i < goodsSlots.length; i++) {
            if (goodsSlots[i] == -1) {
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
        for (int i = 0; i < goodsSlots.length; i++) {
            goodsSlots[i] = -1;
        }
        lastGoodsIndex = -1;
        if (ResourceLoader.shopLists == null || ChaseController.entryTable == null) {
            System.out.println(" shop null or goods null");
            return;
        }
        for (int row = 0; row < ChaseController.entryTable.length; row++) {
            if (ChaseController.entryTable[row][0] != -1) {
                for (int j = 0; j < ResourceLoader.shopLists[9].length; j++) {
                    // An id that appears twice in the shop list fills two slots with the same row.
                    if (ChaseController.entryTable[row][0] == ResourceLoader.shopLists[9][j]) {
                        int slot = findFreeGoodsSlot();
                        // Once every slot is full, further matches are dropped without notice.
                        if (slot != -1) {
                            goodsSlots[slot] = (byte) row;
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
            if (heroes[i].fresh) {
                // Kind 1 means a hero and kind 2 means an enemy. posY is used as the depth, so
                // units lower on the screen are drawn over those above them.
                setDrawEntry(count, 1, i, heroes[i].posY);
                count++;
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].fresh) {
                setDrawEntry(count, 2, i, enemies[i].posY);
                count++;
            }
        }
        sortDrawEntries(count);
    }


    void drawBattleUnits(Graphics g) {
        collectBattleEntries();
        for (int i = 0; i < drawQueueSize; i++) {
            switch (drawQueue[i][0]) {
                case 1:
                    heroes[drawQueue[i][1]].paint(g);
                    break;
                case 2:
                    enemies[drawQueue[i][1]].paint(g);
                    break;
                default:
                    break;
            }
        }
    }


    void setDrawEntry(int slot, int kind, int index, int depth) {
        drawQueue[slot][0] = kind;
        drawQueue[slot][1] = index;
        drawQueue[slot][2] = depth;
    }


    // bubble sort of the first entries by depth so that nearer units are drawn last
    void sortDrawEntries(int count) {
        // Only the first count entries take part; entries past count keep stale data from an
        // earlier frame and are neither sorted nor drawn.
        drawQueueSize = count;
        int end = count;
        while (--end >= 0) {
            for (int i = 0; i < end; i++) {
                // Strict greater-than keeps equal depths in their collected order, so when two
                // units share a posY the one collected first is drawn first.
                if (drawQueue[i][0] != 0 && drawQueue[i][2] > drawQueue[i + 1][2]) {
                    int[] tmp = new int[3];
                    tmp[0] = drawQueue[i][0];
                    tmp[1] = drawQueue[i][1];
                    tmp[2] = drawQueue[i][2];
                    drawQueue[i][0] = drawQueue[i + 1][0];
                    drawQueue[i + 1][0] = tmp[0];
                    drawQueue[i][1] = drawQueue[i + 1][1];
                    drawQueue[i + 1][1] = tmp[1];
                    drawQueue[i][2] = drawQueue[i + 1][2];
                    drawQueue[i + 1][2] = tmp[2];
                }
            }
        }
    }


    void collectMapEntries() {
        int count = 0;
        if (player != null) {
            setDrawEntry(count, 1, 0, player.posY);
            count++;
        }
        for (int i = 0; i < actors[0].length; i++) {
            if (actors[0][i].fresh) {
                setDrawEntry(count, 2, i, actors[0][i].posY);
                count++;
            }
            if (actors[1][i].fresh) {
                setDrawEntry(count, 3, i, actors[1][i].posY);
                count++;
            }
        }
        // Map objects are left out of the draw list in cutscenes (subState 10 and 11).
        if (subState != 10 && subState != 11 && mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i] != null && mapObjects[i].fresh) {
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
        if (questGoals[currentQuest][0] == 0) {
            return true;
        }
        if (questGoals[currentQuest][0] != 4) {
            return isQuestFulfilled(currentQuest, -1);
        }
        return false;
    }


    void drawMapEntries(Graphics g) {
        collectMapEntries();
        for (int i = 0; i < drawQueueSize; i++) {
            switch (drawQueue[i][0]) {
                case 1:
                    player.render(g);
                    break;
                case 2:
                    actors[0][drawQueue[i][1]].render(g);
                    // blinking marker above the sprite the current event points at
                    if (currentQuest < questStates.length && (questStates[currentQuest] == 0 && actors[0][drawQueue[i][1]].actionId == eventData[currentQuest][3]
                            || questStates[currentQuest] == 1 && actors[0][drawQueue[i][1]].actionId == eventData[currentQuest][4] && isEventReady()
                            || questStates[currentQuest] == 2 && actors[0][drawQueue[i][1]].actionId == eventData[currentQuest + 1][3])) {
                        // Flips the marker frame every 5 calls. Every marked sprite shares this
                        // timer, so two markers on screen advance it twice per frame.
                        markerTimer++;
                        if (markerTimer == 5) {
                            markerFrame = 1;
                        } else if (markerTimer == 10) {
                            markerFrame = 0;
                            markerTimer = 0;
                        }
                        ResourceLoader.drawTileCell(g, actors[0][drawQueue[i][1]].posX - ResourceLoader.viewX - 7, actors[0][drawQueue[i][1]].posY - ResourceLoader.viewY - 35,
                                14, 16, markerFrame, ResourceLoader.questMarkerImage);
                    }
                    break;
                case 3:
                    actors[1][drawQueue[i][1]].render(g);
                    break;
                case 4:
                    mapObjects[drawQueue[i][1]].draw(g);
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
            ResourceLoader.renderMap(g);
            ResourceLoader.drawPendingTiles(g);
            drawMapEntries(g);
            ResourceLoader.drawMapForeground(g);
            ResourceLoader.drawAnimOverlay(g);
            drawHudIcons(g);
            drawSpotlight(g);
            // The counters advance only when the world has been drawn, so anything driven by them
            // stops while this method is not called.
            ResourceLoader.animFrame++;
            worldTick++;
            ChaseController.drawFade(g);
            Trap.drawWallet(g);
            drawDialog(g);
            drawTransition(g);
            drawTaskPopup(g);
            drawStatusBar(g);
            drawTitleBanner(g);
            drawCountdown(g);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(" game world draw err: ").append(ex).toString());
        }
    }


    static void drawHudIcons(Graphics graphics) {
        if(ResourceLoader.stageId == 1) {
            ResourceLoader.drawImageRegion(graphics, 0, 0, 18, 18, ResourceLoader.toScreenX(575), ResourceLoader.toScreenY(145), ResourceLoader.signImage);
            ResourceLoader.drawImageRegion(graphics, 36, 0, 18, 18, ResourceLoader.toScreenX(143), ResourceLoader.toScreenY(449), ResourceLoader.signImage);
            ResourceLoader.drawImageRegion(graphics, 18, 0, 18, 18, ResourceLoader.toScreenX(607), ResourceLoader.toScreenY(449), ResourceLoader.signImage);
        }

        // The assignment to player.partner happens before the other tests, so it is refreshed on
        // every frame even when the hint is not drawn.
        if(((player.partner = player.findVisibleActor()) != null && isFacingNpc(false) && subState != 10) || touchesUsableObject()) {
            // The hint blinks on a ten-frame cycle: frame 1 from tick 5 to tick 9, frame 0
            // otherwise, then the timer wraps.
            blinkTimer++;
            if(blinkTimer == 5)
                blinkFrame = 1;
            else if(blinkTimer == 10) {
                blinkFrame = 0;
                blinkTimer = 0;
            }
            ResourceLoader.drawTileCell(graphics, player.posX - ResourceLoader.viewX - 6, player.posY - ResourceLoader.viewY - 40, 15, 14, blinkFrame, ResourceLoader.pressImage);
        }
    }


    static boolean touchesUsableObject() {
        if(mapObjects != null) {
            for(int i = 0; i < mapObjects.length; i++)
                if((mapObjects[i].kind == 0 || mapObjects[i].kind == 5 || mapObjects[i].kind == 13) && mapObjects[i].contacted)
                    return true;

            return false;
        } else
            return false;
    }


    static void drawStatusBar(Graphics graphics) {
        if(subState == 0 || subState == 1) {
            // Once the player has stood still for 40 frames (frameCount2) the bar slides up one
            // pixel per frame into view; on moving it slides back down until scrollY is 0.
            if(frameCount2 >= 40) {
                scrollY--;
                // Clamped so scrollY never goes past minus the bar height.
                if(scrollY <= -ResourceLoader.statusBarImage.getHeight())
                    scrollY = -ResourceLoader.statusBarImage.getHeight();
            } else if(scrollY < 0)
                ++scrollY;
            else
                scrollY = 0;

            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Anchor 20 is TOP|LEFT, so the bar's top edge sits at 320 + scrollY, sliding up from
            // the bottom edge.
            graphics.drawImage(ResourceLoader.statusBarImage, 0, SCREEN_HEIGHT + scrollY, 20);
            drawBattleStats(graphics, 45, false);
        }
    }


    void drawTaskPopup(Graphics graphics) {
        if((questPopupOn && subState != 6 && subState != 11 && subState != 10 && wipeType == 0 && phase == PHASE_IDLE) || (questPopupOn && subState == 10 && Creature.sectionIdIndex == 5)) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            GameCanvas.drawFrame(graphics, 50, 96, 140, 26);
            // questStates holds 1 for a newly accepted task and 2 for a finished one.
            if(questStates[currentQuest] == 1)
                GameCanvas.drawTextBox(graphics, "接到新任务", 120, 105, 11, 17);
            else if(questStates[currentQuest] == 2)
                if(eventData[currentQuest][9] != -1) {
                    if(currentQuest == 0)
                        GameCanvas.drawTextBox(graphics, "得到武器", 120, 105, 11, 17);
                    else if(questRewards[currentQuest][0] == 1)
                        GameCanvas.drawTextBox(graphics, new StringBuffer().append("得到").append(questRewards[currentQuest][1]).append("金钱").toString(), 120, 105, 11, 17);
                    else
                        GameCanvas.drawTextBox(graphics, new StringBuffer().append("得到").append(ResourceLoader.itemTexts[ResourceLoader.rewardItem]).append("*").append(ResourceLoader.rewardCount).toString(), 120, 105, 11, 17);
                } else
                    GameCanvas.drawTextBox(graphics, "任务完成", 120, 105, 11, 17);
        }
    }


    void drawBossImage(Graphics graphics) {
        if((subState == 10 || subState == 11) && ResourceLoader.bossImage != null) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if(Creature.sectionIdIndex == 7)
                graphics.drawImage(ResourceLoader.bossImage, 100 - ResourceLoader.viewX, 75 - ResourceLoader.viewY, 20);
            else if(Creature.sectionIdIndex == 8)
                graphics.drawImage(ResourceLoader.bossImage, 104 - ResourceLoader.viewX, 135 - ResourceLoader.viewY, 20);
        }
    }


    static void updateWorld()
    {
        try
        {
            if(wipeType == 0)
            {
                if(player != null)
                    player.act();
                updateMapObjects();
                if(subState != 13 && subState != 12)
                {
                    // actors[0] and actors[1] are walked with one index, so the second row must be
                    // at least as long as the first.
                    for(int i = 0; i < actors[0].length; i++)
                    {
                        if(actors[0][i].fresh)
                            if(subState == 10)
                                actors[0][i].update();
                            else
                                actors[0][i].update();
                        if(actors[1][i].fresh)
                            actors[1][i].update();
                    }

                }
            }
            collectUnitTiles();
            if(subState == 12)
                player.updatePhase();
            // A queued follow-up dialog (pendingDialog, set by quest progress) is shown only while the
            // game is running, then cleared so it fires once.
            if(wipeType == 0 && pendingDialog != -1)
            {
                GameCanvas.showDialog(pendingDialog);
                GameCanvas.setSubState(6);
                pendingDialog = -1;
            }
            // When task 14 is done while it is current, the story moves to task 16 and stage 9 is
            // entered.
            if(questStates[14] == 2 && currentQuest == 14)
            {
                currentQuest = 16;
                GameCanvas.enterStage(9);
            }
            // Setting phase to 3 keeps this transition from firing again.
            if(phase == PHASE_COVERED && ResourceLoader.stageId == 62)
            {
                GameCanvas.setSubState(4);
                phase = PHASE_REVEAL;
            }
            // usedFlags[5] starts at -1 and is set to 1, so this stage-58 event plays only once
            // and waits until loading finishes.
            if(ResourceLoader.stageId == 58 && Trap.usedFlags[5] == -1 && !ResourceLoader.loading)
            {
                GameCanvas.showDialog(252);
                GameCanvas.setSubState(6);
                Trap.usedFlags[5] = 1;
            }
            if(Trap.cooldown > 0)
                Trap.cooldown--;
            // The minimap charge grows by one every fourth tick and stops after passing 360.
            if(arcAngle <= 360 && tick % 4 == 0)
                arcAngle++;
            regenerateParty();
            fadeProgress++;
            updateCountdown();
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
        if(subState == 0 && tick % 50 == 0)
        {
            // Assumes heroes holds at least three entries.
            for(int i = 0; i < 3; i++)
            {
                // Regen per tick is maxHp/10, snapped to maxHp when the gap is at most that step;
                // e.g. maxHp 95, hp 80: step 9, gap 15, so hp becomes 89, then 95 on the next
                // pass. A maxHp below 10 gives a step of 0, so such a hero never regains hp here.
                heroes[i].hp = heroes[i].hp >= heroes[i].maxHp || heroes[i].maxHp - heroes[i].hp <= (heroes[i].maxHp / 10) ? heroes[i].maxHp : heroes[i].hp + (heroes[i].maxHp / 10);
                // Same rule for mana, capped by maxMana: a value already at or above maxMana is
                // set back to maxMana, never left above it.
                heroes[i].mana = heroes[i].mana >= heroes[i].maxMana || heroes[i].maxMana - heroes[i].mana <= (heroes[i].maxMana / 10) ? heroes[i].maxMana : heroes[i].mana + (heroes[i].maxMana / 10);
            }

        }
    }


    public void handleKeyCommand(int key, int code)
    {
        if(phase == PHASE_IDLE && wipeType == 0)
        {
            switch(key)
            {
            case 5: // '\005'
                // Key 5 opens the menu only when lastKeyCode is -6; the key actions are reset so the menu
                // starts on its first page.
                if(lastKeyCode == KEY_SOFTKEY1)
                {
                    menuPage = 0;
                    ResourceLoader.cursorIndex = 0;
                    cursorRow = 0;
                    tick = 0;
                    frameTick = 1;
                    if(currentQuest < eventData.length)
                    {
                        // When the current event is type 1 and its id matches an entryTable row,
                        // that row's fifth column becomes questProgress; the last match wins.
                        for(int i = 0; i < ChaseController.entryTable.length; i++)
                            if(questGoals[currentQuest][0] == 1 && ChaseController.entryTable[i][0] == questGoals[currentQuest][1])
                                questProgress = ChaseController.entryTable[i][4];

                    }
                    GameCanvas.setSubState(2);
                }
                break;

            case 7: // '\007'
                // Key 7 works only on sub-state 1 and only while the minimap has charge left.
                if(subState == 1 && arcAngle > 0)
                {
                    tick = 0;
                    GameCanvas.setSubState(9);
                }
                break;

            default:
                player.onCommand(code);
                break;
            }
            // Any key press closes the popup; if task 8 is done and task 9 is untouched, the
            // level-261 event starts.
            if(questPopupOn && subState != 6 && key != 0)
            {
                questPopupOn = false;
                keyReleased(key);
                if(questStates[8] == 2 && questStates[9] == 0)
                {
                    GameCanvas.showDialog(261);
                    GameCanvas.setSubState(6);
                }
            }
        }
    }


    static void collectUnitTiles()
    {
        for(int i = 0; i < drawQueueSize; i++)
        {
            // Each queue row is a kind (1 player, 2 or 3 an actor in row 0 or 1) plus an actor
            // index in column 1; other kinds are skipped.
            switch(drawQueue[i][0])
            {
            case 1: // '\001'
                ResourceLoader.collectLayeredTiles(player.posX - 8, player.posY - 26, player.posX + 8, player.posY);
                break;

            case 2: // '\002'
                ResourceLoader.collectLayeredTiles(actors[0][drawQueue[i][1]].posX - 8, actors[0][drawQueue[i][1]].posY - 16, actors[0][drawQueue[i][1]].posX + 8, actors[0][drawQueue[i][1]].posY);
                break;

            case 3: // '\003'
                ResourceLoader.collectLayeredTiles(actors[1][drawQueue[i][1]].posX - 8, actors[1][drawQueue[i][1]].posY - 16, actors[1][drawQueue[i][1]].posX + 8, actors[1][drawQueue[i][1]].posY);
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
            ResourceLoader.drawImageRegion(graphics, 0, ResourceLoader.cursorIndex * ResourceLoader.gameImages[2].getHeight() / 7, ResourceLoader.gameImages[2].getWidth(), ResourceLoader.gameImages[2].getHeight() / 7, 9, 5, ResourceLoader.gameImages[2]);
            ResourceLoader.drawImageRegion(graphics, (ResourceLoader.gameImages[1].getWidth() / 7) * ResourceLoader.cursorIndex, 0, ResourceLoader.gameImages[1].getWidth() / 7, ResourceLoader.gameImages[1].getHeight(), 65 + ResourceLoader.cursorIndex * 25, 5, ResourceLoader.gameImages[1]);
            switch(menuPage)
            {
            case 0: // '\0'
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                switch(ResourceLoader.cursorIndex)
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
                switch(menuMode)
                {
                case 0: // '\0'
                    drawEquipment(graphics, true, false);
                    break;

                case 1: // '\001'
                case 5: // '\005'
                    drawEquipment(graphics, true, true);
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if(ChaseController.slotFlags[cursorIndex][itemCursor] != -1)
                    {
                        short textIndex = ResourceLoader.itemTable[ChaseController.slotFlags[cursorIndex][itemCursor]][ResourceLoader.itemTable[ChaseController.slotFlags[cursorIndex][itemCursor]].length - 1];
                        GameCanvas.drawTextBox(graphics, ResourceLoader.itemTexts[textIndex], 20, 200, 11, 20);
                    }
                    if(menuMode == 5)
                        drawMenuItems(graphics, new String[] {
                            "装备", "卸下", "返回"
                        }, 51, 68, equipActionCursor);
                    break;

                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                    GameCanvas.drawItemPage(graphics, listCursor);
                    paintSlotBars(graphics, listCursor);
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if(menuMode == 3)
                        drawMenuItems(graphics, new String[] {
                            "装备", "丢弃", "返回"
                        }, 51, 68, actionCursor);
                    else if(menuMode == 4)
                    {
                        graphics.setColor(0x101829);
                        graphics.fillRect(0, 290, SCREEN_WIDTH, 30);
                        graphics.setColor(0x31556b);
                        graphics.fillRect(2, 292, 236, 26);
                        drawShadowText(graphics, "级别不够", 88, 300, 0xf8f098, 17);
                    }
                    break;
                }
                break;

            case 2: // '\002'
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                int listY = 71;
                if(menuMode != 2)
                    drawBagList(graphics, true);
                if(menuMode == 1)
                    drawMenuItems(graphics, new String[] {
                        "使用", "丢弃", "返回"
                    }, 54, listY, itemCursor);
                else if(menuMode == 2)
                    drawPartyCards(graphics, listCursor);
                else if(menuMode == 3 || menuMode == 5)
                {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(0x101829);
                    graphics.fillRect(0, 290, SCREEN_WIDTH, 30);
                    graphics.setColor(0x31556b);
                    graphics.fillRect(2, 292, 236, 26);
                    drawShadowText(graphics, menuMode == 3 ? "不可以使用" : "无法丢弃", 120, 300, 0xf8f098, 17);
                } else if(menuMode == 4)
                {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawShadowText(graphics, "回城了！", 120, 200, 0xf8f098, 17);
                    drawSprites(graphics, teleportFrame);
                }
                break;

            case 3: // '\003'
                if(menuMode == 0)
                    drawPartyCards(graphics, cursorIndex);
                else
                    GameCanvas.drawStatsPanel(graphics);
                break;

            case 4: // '\004'
                drawInventoryPanel(graphics, true);
                break;

            case 5: // '\005'
                if(menuMode == 0)
                {
                    drawPartyCards(graphics, cursorIndex);
                    break;
                }
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                GameCanvas.drawScrollList(graphics, 15, 52, 200, 30, 5, true, menuRow, false);
                drawPanelFrame(graphics, 2, 28, 200);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if(menuRow < 5)
                {
                    // At most five skill rows fit on a page; levelUps decides how many of this
                    // hero's eight entries are shown.
                    int visibleRows = heroes[cursorIndex].levelUps > 5 ? 5 : heroes[cursorIndex].levelUps;
                    // Each hero owns a block of eight entries in dialogLines[5] and skillCosts,
                    // starting at cursorIndex * 8; the second page writes the same offset as
                    // cursorIndex << 3.
                    for(int j = 0; j < visibleRows; j++)
                        drawShadowText(graphics, new StringBuffer().append(dialogLines[5][j + cursorIndex * 8]).append("    / ").append(skillCosts[j + cursorIndex * 8]).toString(), 48, 42 + j * 30, j != menuRow ? 0x75a4ef : 0xffffff, 20);
                } else
                {
                    // Second page: rows 5 and up are drawn from the top again, so row i shows
                    // entry i + 5.
                    for(int i = 0; i < heroes[cursorIndex].levelUps - 5; i++)
                        drawShadowText(graphics, new StringBuffer().append(dialogLines[5][i + 5 + (cursorIndex << 3)]).append("    / ").append(skillCosts[i + 5 + (cursorIndex << 3)]).toString(), 48, 42 + i * 30, i + 5 != menuRow ? 0x75a4ef : 0xffffff, 20);

                }
                // menuRow indexes the whole eight-entry block, not the visible page, so it must
                // stay below 8.
                GameCanvas.drawTextBox(graphics, dialogLines[6][menuRow + (cursorIndex << 3)], 29, 204, 10, 20);
                break;

            case 7: // '\007'
                switch(menuMode)
                {
                case 0: // '\0'
                    for(int i = 0; i < 5; i++)
                    {
                        ResourceLoader.drawImageRegion(graphics, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (SCREEN_WIDTH >> 1) - (ResourceLoader.gameImages[8].getWidth() >> 1), 58 + 45 * i, ResourceLoader.gameImages[8]);
                        ResourceLoader.drawImageRegion(graphics, 0, (ResourceLoader.gameImages[10].getHeight() / 5) * i, ResourceLoader.gameImages[10].getWidth(), ResourceLoader.gameImages[10].getHeight() / 5, 83, 67 + 45 * i, ResourceLoader.gameImages[10]);
                    }

                    for(int i = 0; i < 2; i++)
                    {
                        // Two cursor arrows mark the chosen row, one at each side of the panel.
                        graphics.setClip(40 + 149 * i, 72 + 45 * menuRow, 13, 10);
                        graphics.drawImage(ResourceLoader.gameImages[9], 40 + 149 * i, 72 + 45 * menuRow, 20);
                    }

                    break;

                case 1: // '\001'
                {
                    // timeRecord is read as four pairs: the even index is a used flag (1 means a
                    // save exists) and the odd index is the elapsed seconds.
                    int sec[] = new int[3];
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    for(int i = 0; i < 4; i++)
                    {
                        // Splits a stored second count into h:m:s; e.g. 3725 gives 1, 2 and 5,
                        // shown as 01：02：05. Hours are not capped, so 100 hours or more prints
                        // three digits.
                        sec[0] = ResourceLoader.timeRecord[i * 2 + 1] / 3600;
                        sec[1] = (ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600) / 60;
                        sec[2] = ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600 - sec[1] * 60;
                        ResourceLoader.drawImageRegion(graphics, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (SCREEN_WIDTH >> 1) - (ResourceLoader.gameImages[8].getWidth() >> 1), 55 + 45 * i, ResourceLoader.gameImages[8]);
                        if(ResourceLoader.timeRecord[i * 2] == 1)
                            drawShadowText(graphics, new StringBuffer().append((new StringBuffer().append(sec[0] < 10 ? "0" : "").append(sec[0]).append("：")).append(sec[1] < 10 ? "0" : "").append(sec[1]).append("：").append(sec[2] < 10 ? "0" : "").append(sec[2]).toString()).toString(), 120, 64 + i * 45, 0xffffff, 17);
                        else
                            drawShadowText(graphics, "无记录", 120, 63 + i * 45, 0xffffff, 17);
                    }

                    for(int i = 0; i < 2; i++)
                    {
                        graphics.setClip(40 + 149 * i, 68 + 45 * cursorIndex, 13, 10);
                        graphics.drawImage(ResourceLoader.gameImages[9], 40 + 149 * i, 68 + 45 * cursorIndex, 20);
                    }

                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // saveLoadState holds the result of the last save: 1 success, 2 failure, 3 invalid;
                    // other values show no message.
                    if(saveLoadState == 1 || saveLoadState == 2 || saveLoadState == 3)
                    {
                        GameCanvas.drawFrame(graphics, 76, 96, 76, 26);
                        if(saveLoadState == 1)
                            drawShadowText(graphics, "保存成功", 120, 103, 0xffffff, 17);
                        else if(saveLoadState == 2)
                            drawShadowText(graphics, "保存失败", 120, 103, 0xffffff, 17);
                        else if(saveLoadState == 3)
                            drawShadowText(graphics, "存储无效", 120, 103, 0xffffff, 17);
                    }
                    break;
                }

                case 2: // '\002'
                {
                    int sec[] = new int[3];
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    for(int i = 0; i < 4; i++)
                    {
                        // Same h:m:s split as the save screen; the load list shows the same four
                        // slots.
                        sec[0] = ResourceLoader.timeRecord[i * 2 + 1] / 3600;
                        sec[1] = (ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600) / 60;
                        sec[2] = ResourceLoader.timeRecord[i * 2 + 1] - sec[0] * 3600 - sec[1] * 60;
                        ResourceLoader.drawImageRegion(graphics, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (SCREEN_WIDTH >> 1) - (ResourceLoader.gameImages[8].getWidth() >> 1), 55 + 45 * i, ResourceLoader.gameImages[8]);
                        if(ResourceLoader.timeRecord[i * 2] == 1)
                            drawShadowText(graphics, new StringBuffer().append((new StringBuffer().append(sec[0] < 10 ? "0" : "").append(sec[0]).append("：")).append(sec[1] < 10 ? "0" : "").append(sec[1]).append("：").append(sec[2] < 10 ? "0" : "").append(sec[2]).toString()).toString(), 120, 64 + i * 45, 0xffffff, 17);
                        else
                            drawShadowText(graphics, "无记录", 120, 63 + i * 45, 0xffffff, 17);
                    }

                    for(int i = 0; i < 2; i++)
                    {
                        graphics.setClip(40 + 149 * i, 68 + 45 * cursorIndex, 13, 10);
                        graphics.drawImage(ResourceLoader.gameImages[9], 40 + 149 * i, 68 + 45 * cursorIndex, 20);
                    }

                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // On the load screen saveLoadState 1 means the chosen slot is empty.
                    if(saveLoadState == 1)
                    {
                        GameCanvas.drawFrame(graphics, 76, 96, 76, 26);
                        drawShadowText(graphics, "无存档", 120, 103, 0xffffff, 17);
                    }
                    break;
                }

                case 3: // '\003'
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawShadowText(graphics, "音乐设置", SCREEN_WIDTH >> 1, 100, 0xffffff, 17);
                    if(ResourceLoader.musicReady)
                        drawShadowText(graphics, "按确定键关闭音乐", SCREEN_WIDTH >> 1, 135, 0xffffff, 17);
                    else
                        drawShadowText(graphics, "按确定键开启音乐", SCREEN_WIDTH >> 1, 135, 0xffffff, 17);
                    break;

                case 4: // '\004'
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawHelpPage(graphics, cursorIndex);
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


    /**
     * Draws rowCount row markers with a two-tone underline. When isActive is set, it also draws
     * the cursor icon and a highlight bar on the cursor's row.
     */
    static void drawScrollList(Graphics g, int left, int top, int rowHeight,
                               int rowSpacing,
                               int rowCount, boolean isActive, int cursor,
                               boolean useExtendedBar) {
        for (int i = 0; i < rowCount; ++i) {
            g.setColor(10322);
            g.fillRect(left, top + rowSpacing * i, 6, 6);
            g.setColor(2510740);
            g.drawLine(left, top + i * rowSpacing + 9,
                       left + rowHeight, top + i * rowSpacing + 9);
            g.setColor(5010874);
            g.drawLine(left, top + i * rowSpacing + 10,
                       left + rowHeight, top + i * rowSpacing + 10);
        }
        if (isActive) {
            // A cursor beyond the visible rows wraps with modulo onto the current page. With 7
            // rows, cursor 9 highlights row 2.
            g.drawImage(ResourceLoader.gameImages[3], left - 1, top - 1 +
                        rowSpacing *
                        ( (cursor <= rowCount - 1) ? cursor : cursor % rowCount), 20);
            g.setColor(3186904);
            // The bar starts 35 px right of left and is 40 px shorter when useExtendedBar is set.
            // Otherwise it starts 12 px in and is 18 px shorter. The terms left + 35 - left and
            // left + 12 - left reduce to 35 and 12.
            g.fillRoundRect(left +
                            ( (useExtendedBar) ? (left + 35 - left) : (left + 12 - left)),
                            top +
                            rowSpacing *
                            ( (cursor <= rowCount - 1) ? cursor : cursor % rowCount) - 10,
                            rowHeight -
                            ( (useExtendedBar) ? 40 : 18), 20, 20, 20);
        }
    }


    /**
     * Draws text with a one-pixel black drop shadow. The clip is narrowed only for anchor 20
     * (TOP|LEFT) and 17 (TOP|HCENTER). Any other anchor keeps the caller's clip.
     */
    static void drawShadowText(Graphics g, String text, int x, int y, int color,
                               int anchor) {
        // 以一个全角字符的宽度估算裁剪区宽度
        int textWidth = smallFont.stringWidth("\u6c6a") * text.length();
        if (anchor == 20) {
            g.setClip(x, y, textWidth, smallFont.getHeight());
        }
        else if (anchor == 17) {
            // For a centred anchor the clip starts half the estimated width left of x, so the box
            // is centred on x as well.
            g.setClip(x - textWidth / 2, y, textWidth, smallFont.getHeight());
        }
        // The shadow goes first at +1,+1, so the coloured pass covers all of it except the
        // lower-right edge.
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }


    /**
     * Draws the menu background, then each item 20 px below the previous one. Only the item at
     * cursor gets the rounded highlight and white text.
     */
    static void drawMenuItems(Graphics g, String[] items, int x, int y,
                              int cursor) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(ResourceLoader.gameImages[13], x, y, 20);
        for (int i = 0; i < items.length; ++i) {
            if (i == cursor) {
                // drawShadowText narrows the clip on every call, so it is reset to the full
                // 240x320 screen before the highlight is filled.
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(3186904);
                g.fillRoundRect(x + 27 - 6, y + 7 + 20 * i, 45, 20, 15, 15);
            }
            drawShadowText(g, items[i], x + 27, y + 7 + 20 * i,
                           (i == cursor) ? 16777215 : 7709935, 20);
        }
    }


    /**
     * Draws nine stat rows 25 px apart for the hero at cursorIndex. The label strip is image 7 cut
     * into nine equal horizontal slices, one per row.
     */
    static void drawStatsPanel(Graphics g) {
        int[] values = {
            heroes[cursorIndex].power, heroes[cursorIndex].exp,
            heroes[cursorIndex].hp, heroes[cursorIndex].mana,
            heroes[cursorIndex].rage, heroes[cursorIndex].resistance,
            heroes[cursorIndex].speed, heroes[cursorIndex].attack,
            heroes[cursorIndex].defense};
        int[] limits = {
            heroes[cursorIndex].expToNext, heroes[cursorIndex].maxHp,
            heroes[cursorIndex].maxMana, heroes[cursorIndex].maxRage};
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int i = 0; i < 9; ++i) {
            g.drawImage(ResourceLoader.gameImages[6], 70, 55 + i * 25, 20);
            ResourceLoader.drawImageRegion(
                g, 0, i * (ResourceLoader.gameImages[7].getHeight() / 9),
                ResourceLoader.gameImages[7].getWidth(),
                ResourceLoader.gameImages[7].getHeight() / 9, 24,
                53 + i * 25, ResourceLoader.gameImages[7]);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Rows 1 to 4 show "value / limit", pairing values[i] with limits[i - 1]. Row 0 and
            // rows 5 to 8 show a single number.
            if (i <= 0 || i > 4) {
                drawTextBox(g, values[i] + "", 120, 55 + i * 25 - 3, 11, 17);
            }
            else {
                drawTextBox(g, values[i] + " / " + limits[i - 1],
                            120, 55 + i * 25 - 3, 11, 17);
            }
        }
    }


    /**
     * Items are paged 7 at a time, and the page is chosen from cursor / 7. Pages 0 to 4 pass a
     * fixed last row, page start + 6. Every cursor from 35 up uses the sixth page, which is
     * bounded by itemCount.
     */
    static void drawItemPage(Graphics g, int cursor) {
        int pageSize = 7;
        // This is a rounded-up page count. For example, 17 items give 2 pages plus 1 for the
        // remainder, so 3.
        int pageCount = itemCount / pageSize;
        if (itemCount % pageSize != 0) {
            ++pageCount;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawScrollList(g, 15, 47, 15 + 90, 30, pageSize, true, cursor, false);

        g.drawImage(ResourceLoader.gameImages[14], 175, 40, 17);
        if (cursor < pageSize) {
            drawItemRows(g, cursor, 0, 6);
        }
        else if (cursor < 2 * pageSize) {
            drawItemRows(g, cursor, pageSize, 13);
        }
        else if (cursor < 3 * pageSize) {
            drawItemRows(g, cursor, 2 * pageSize, 20);
        }
        else if (cursor < 4 * pageSize) {
            drawItemRows(g, cursor, 3 * pageSize, 27);
        }
        else if (cursor < 5 * pageSize) {
            drawItemRows(g, cursor, 4 * pageSize, 34);
        }
        else {
            drawItemRows(g, cursor, 5 * pageSize, itemCount);
        }
    }


    /**
     * Draws item names for rows startRow up to endRow, skipping slots marked -1. Each row sits 30
     * px below the page's first row. Only the row under the cursor also gets its detail panel.
     */
    static void drawItemRows(Graphics g, int cursor, int startRow,
                             int maxEntries) {
        // When more items exist than maxEntries, the bound becomes maxEntries + 1, so the row at
        // maxEntries is still drawn. For page 0 that is rows 0 to 6, which is seven rows.
        int endRow = (itemCount > maxEntries) ? maxEntries + 1 : itemCount;
        for (int row = startRow; row < endRow; ++row) {
            if (slotIds[row] != -1) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (slotIds[row] != -1) {
                    drawShadowText(
                        g,
                        ResourceLoader.
                        itemTexts[
                        (ChaseController.activeSlots[slotIds[row]][0])],
                        31, 38 + 30 * (row - startRow),
                        (row == cursor) ? 16777215 : 7709935, 20);
                }
                if (cursor == row && slotIds[row] != -1) {
                    drawItemDetail(g,
                                   ChaseController.activeSlots[slotIds[row]][1],
                                   slotIds[row]);
                }
            }
        }
    }


    /**
     * Shows the stat lines, owner name and icon for one slot. category decides which columns are
     * read and how they are labelled.
     */
    static void drawItemDetail(Graphics g, int category, int slotIndex) {
        int itemId = ChaseController.activeSlots[slotIndex][0];
        switch (category) {
            // Any category other than 4 to 7 lands here. It shows the attack range from item
            // columns 5 and 6 and the level from slot column 4.
            default:

                drawShadowText(g, "攻 " +
                               ResourceLoader.itemTable[itemId][5] + "~" +
                               ResourceLoader.itemTable[itemId][6], 175, 134,
                               16314520, 17);
                drawShadowText(g,
                               "等级："
                               + ChaseController.activeSlots[slotIndex][4], 175,
                               152,
                               16314520, 17);

                if (slotIndex != -1) {
                    // Categories 8 to 10 also draw one box per entry in slot column 14. The first
                    // column-10 boxes use the filled style, and the rest use the empty style.
                    if (category >= 8 && category <= 10) {
                        for (int i = 0;
                                     i < ChaseController.activeSlots[slotIndex][14];
                                     ++i) {
                            if (ChaseController.activeSlots[slotIndex][10] > i) {
                                g.setColor(18504);
                                g.fillRect(139, 167 + i * 17 + 25, 62, 14);
                                g.setColor(0);
                                g.drawRect(139, 167 + i * 17 + 25, 62, 14);
                                g.setColor(18504);
                                g.fillRect(168, 170 + i * 17 + 25, 30, 8);
                                g.setColor(537679);
                                g.drawRect(168, 170 + i * 17 + 25, 30, 8);
                            }
                            else {
                                g.setColor(569520);
                                g.fillRect(139, 167 + i * 17 + 25, 62, 14);
                                g.setColor(18504);
                                g.drawRect(139, 167 + i * 17 + 25, 62, 14);
                            }
                        }
                    }
                }
                break;
            case 5:
            case 6:
            case 7:

                drawShadowText(g, "防 " +
                               ResourceLoader.itemTable[itemId][5], 175,
                               134, 16314520,
                               17);
                drawShadowText(g,
                               "等级："
                               + ChaseController.activeSlots[slotIndex][4], 175,
                               152,
                               16314520, 17);
                break;
            case 4:

                // Only the first positive column among 5 to 9 is shown, in that order of priority.
                // If none is positive, no stat line is drawn.
                if (ChaseController.activeSlots[slotIndex][5] > 0) {
                    drawShadowText(g,
                                   "防 " +
                                   ResourceLoader.itemTable[itemId][5], 175,
                                   134, 16314520,
                                   17);
                }
                else if (ChaseController.activeSlots[slotIndex][6] > 0) {
                    drawShadowText(g,
                                   "攻 " +
                                   ResourceLoader.itemTable[itemId][6], 175,
                                   134, 16314520,
                                   17);
                }
                else if (ChaseController.activeSlots[slotIndex][7] > 0) {
                    drawShadowText(g,
                                   "生命上限 +" +
                                   ChaseController.activeSlots[slotIndex][7] + "%",
                                   175, 134,
                                   16314520, 17);
                }
                else if (ChaseController.activeSlots[slotIndex][8] > 0) {
                    drawShadowText(g,
                                   "魔法上限 +" +
                                   ChaseController.activeSlots[slotIndex][8] + "%",
                                   175, 134,
                                   16314520, 17);
                }
                else if (ChaseController.activeSlots[slotIndex][9] > 0) {
                    drawShadowText(g,
                                   "怒气 " +
                                   ChaseController.activeSlots[slotIndex][9], 175,
                                   134, 16314520, 17);
                }
                break;
        }
        // This owner line is independent of the stat switch above. Categories 8, 9 and 10 each
        // name one character, and everything else shows "全部".
        switch (category) {
            case 8:
                drawShadowText(g, "兰斯", 175, 84, 16314520, 17);
                break;
            case 10:
                drawShadowText(g, "弗雷姆", 175, 84, 16314520, 17);
                break;
            case 9:
                drawShadowText(g, "蒙克", 175, 84, 16314520, 17);
                break;
            default:
                drawShadowText(g, "全部", 175, 84, 16314520, 17);
                break;
        }
        // Icon indices in column 2 are 1-based, so 1 is subtracted to get the tile cell.
        ResourceLoader.drawTileCell(
            g, 150 + 15, 45, 16, 16,
            ChaseController.activeSlots[slotIndex][2] - 1,
            ResourceLoader.menuImages[0]);
    }


    /**
     * Lists the hero's five equipment slots. A slot holding -1 shows its category's "未装备" text in
     * place of an icon and name.
     */
    void drawEquipment(Graphics g, boolean cursorVisibleInPane, boolean listFocused) {
        String[] categoryNames = {
            "武器未装备", "头部未装备", "身体未装备", "足部未装备", "饰品未装备"};
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        drawScrollList(g, 15, 52, 150, 30, 5, listFocused, itemCursor, true);

        for (int i = 0; i < 5; ++i) {
            if (ChaseController.slotFlags[cursorIndex][i] != -1) {
                byte item = ChaseController.slotFlags[cursorIndex][i];

                ResourceLoader.
                    drawTileCell(g, 15 + 14, 40 + 30 * i, 16, 16,
                                 ResourceLoader.itemTable[item][2] - 1,
                                 ResourceLoader.menuImages[0]);
                drawShadowText(g,
                               ResourceLoader.
                               itemTexts[ResourceLoader.itemTable[item][0]], 54,
                               45 + 30 * i,
                               (listFocused && i == itemCursor) ? 16777215 : 7709935,
                               20);
            }
            else {
                drawShadowText(g, categoryNames[i], 54, 42 + 30 * i,
                               (listFocused && i == itemCursor) ? 16777215 : 7709935,
                               20);
            }
        }
        // In menu modes 1 and 5, only the selected hero's portrait is drawn. In every other mode,
        // all heroes are drawn 50 px apart, and the highlight frame appears only when
        // cursorVisibleInPane is set.
        if (menuMode == 1 || menuMode == 5) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(ResourceLoader.gameImages[4], 167, 46 + cursorIndex * 50, 20);
            // Image 16 holds three portraits side by side. cursorIndex picks which third is cut
            // out.
            ResourceLoader.
                drawImageRegion(g,  (cursorIndex * ResourceLoader.gameImages[16].getWidth() / 3), 0,
                                ResourceLoader.gameImages[16].getWidth() / 3,
                                ResourceLoader.gameImages[16].getHeight(), 172, 51 + cursorIndex * 50,
                                ResourceLoader.gameImages[16]);
        }
        else {
            for (int i = 0; i < heroes.length; ++i) {
                ResourceLoader.drawImageRegion(g, 3, 3, 56, 49, 170, 49 + i * 50,
                                               ResourceLoader.gameImages[4]);
                if (cursorVisibleInPane && i == cursorIndex) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(ResourceLoader.gameImages[4], 167, 46 + cursorIndex * 50, 20);
                }

                ResourceLoader.
                    drawImageRegion(g,  (i * ResourceLoader.gameImages[16].getWidth() / 3), 0,
                                    ResourceLoader.gameImages[16].getWidth() / 3,
                                    ResourceLoader.gameImages[16].getHeight(), 172, 51 + i * 50,
                                    ResourceLoader.gameImages[16]);
            }
        }
    }


    // 面板框绘制，x/y 为屏幕位置
    // mode: -1=整张框图下移 10 绘制, 1=上部 23 行加 3 行底边, 2=上部 61 行加 3 行底边
    void drawPanelFrame(Graphics g, int mode, int x, int y) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (mode) {
            case -1: {
                g.drawImage(ResourceLoader.gameImages[12], x, y + (62 - 52), 20);
                break;
            }
            case 1: {
                // Mode 1 draws the top 23 rows of the frame. The 3-row bottom edge follows
                // immediately at y + 23.
                ResourceLoader.drawImageRegion(g, 0, 0, ResourceLoader.gameImages[12].getWidth(), (92 - 69), x, y, ResourceLoader.gameImages[12]);
                // 底边：取自框图第 119 行起的 3 行
                ResourceLoader.drawImageRegion(g, 0, (187 - 68), ResourceLoader.gameImages[12].getWidth(), ((187 - 68) + 3) - (187 - 68), x, y + (92 - 69), ResourceLoader.gameImages[12]);
                break;
            }
            case 2: {
                ResourceLoader.drawImageRegion(g, 0, 0, ResourceLoader.gameImages[12].getWidth(), (129 - 68), x, y, ResourceLoader.gameImages[12]);
                // In mode 2 the bottom edge is placed at y + 60, so it overlaps the last of the 61
                // top rows by one row.
                ResourceLoader.drawImageRegion(g, 0, (187 - 68), ResourceLoader.gameImages[12].getWidth(), ((187 - 68) + 3) - (187 - 68), x, y + 60, ResourceLoader.gameImages[12]);
                break;
            }
            default:
                break;
        }
    }


    /**
     * When the list is not focused, this shows the first five entries whose type is not 11. When
     * it is focused, it pages through slotIds five at a time around cursorIndex.
     */
    void drawBagList(Graphics g, boolean cursorVisibleInPane) {
        drawPanelFrame(g, 2, 28, 200);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int maxVisibleItems = 5;
        int itemY = 0;
        drawScrollList(g, 15, 50, 200, 30, maxVisibleItems, cursorVisibleInPane, cursorIndex, true);

        int rowHeight = (itemCount != 0) ? 92 / itemCount : 0;
        if (!cursorVisibleInPane) {
            int row = 0;
            for (int i = 0; i < ChaseController.entryTable.length; ++i) {
                if (ChaseController.entryTable[i][0] != -1) {
                    if (row < 5) {
                        if (ChaseController.entryTable[i][1] != 11) {
                            ResourceLoader.drawTileCell(g, 15 + 14, row * 30 + 38 + 5, 16, 16, ChaseController.entryTable[i][2] - 1, ResourceLoader.menuImages[1]);
                            drawShadowText(g, ResourceLoader.itemTexts[ChaseController.entryTable[i][0]] + " * " +
                                           ChaseController.entryTable[i][4], 39 + 14, row * 30 + 41, 7709935, 20);
                            ++row;
                        }
                    }
                }
            }
        }
        else {

            // Each branch passes the page's last index, page * 5 + 4, and its first index. Cursor
            // values of 40 or more match no branch, so no rows are drawn.
            if (cursorIndex < 5) {
                drawBagPage(g, maxVisibleItems - 1, 0, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 2 * 5) {
                drawBagPage(g, 2 * maxVisibleItems - 1, maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 3 * 5) {
                drawBagPage(g, 3 * maxVisibleItems - 1, 2 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 4 * 5) {
                drawBagPage(g, 4 * maxVisibleItems - 1, 3 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 5 * 5) {
                drawBagPage(g, 5 * maxVisibleItems - 1, 4 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 6 * 5) {
                drawBagPage(g, 6 * maxVisibleItems - 1, 5 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 7 * 5) {
                drawBagPage(g, 7 * maxVisibleItems - 1, 6 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 8 * 5) {
                drawBagPage(g, 8 * maxVisibleItems - 1, 7 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }

        }
    }


    /**
     * lastIndex is the last index to draw, and the loop runs with <=. For example, the second page
     * with itemCount 12 draws indices 5 through 9. With itemCount 7 it draws indices 5 through 7.
     */
    void drawBagPage(Graphics g, int lastIndex, int startIndex, int cursorIndex,
                      Image iconImage) {
        int endIndex = (itemCount > lastIndex) ? lastIndex :
            itemCount;

        for (int i = startIndex; i <= endIndex; ++i) {
            if (slotIds[i] != -1) {
                int[] entry = ChaseController.entryTable[slotIds[i]];

                ResourceLoader.drawTileCell(g, 15 + 14, (i - startIndex) * 30 + 38 + 5, 16, 16, entry[2] - 1, iconImage);
                drawShadowText(g, ResourceLoader.itemTexts[entry[0]] + " * " + entry[4], 53, (i - startIndex) * 30 + 41, (i == cursorIndex) ? 16777215 : 7709935, 20);

                // 选中项显示描述文字
                if (i == cursorIndex) {
                    // The description is drawn only for the cursor row, in the box below the list.
                    drawTextBox(g, ResourceLoader.itemTexts[entry[3]], 30, 204, 10, 20);
                }
            }
        }
    }


    /**
     * This is the same paging as drawBagPage, but the cursor row shows the sale price in place of
     * the description. Any exception is caught and logged, so the rest of the frame still draws.
     */
    void drawBuyList(Graphics g, int lastIndex, int startIndex, int cursorIndex,
                     Image iconImage) {
        try {
            int endIndex = (itemCount > lastIndex) ? lastIndex :
                itemCount;
            for (int i = startIndex; i <= endIndex; ++i) {
                if (slotIds[i] != -1) {
                    int[] entry = ChaseController.entryTable[slotIds[i]];
                    ResourceLoader.drawTileCell(g, 15 + 14, (i - startIndex) * 30 + 45, 16, 16, entry[2] - 1, iconImage);

                    drawShadowText(g, ResourceLoader.itemTexts[entry[0]] + " * " + entry[4], 53, (i - startIndex) * 30 + 42, (i == cursorIndex) ? 16777215 : 7709935, 20);

                    // 金币，以及选中项的出售价格（标价的一半）
                    drawShadowText(g, "金币："
                                   + ResourceLoader.money, 18 + 15, 204,
                                   16314520, 20);
                    if (i == cursorIndex) {
                        // The sale price is half the listed price, rounded down by the shift. A
                        // price of 150 sells for 75, and 151 also gives 75.
                        drawShadowText(g, "出售价格："
                                       + (ResourceLoader.itemTable[entry[0]][3] >> 1),
                                       18 + 15, 222, 16314520, 20);
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println(" drawGoodMode2 er : " + ex);
        }
    }


    /**
     * Draws three party cards 78 px apart, each with its bars and one third of image 15 as a
     * portrait. Only the card at cursorIndex gets the full frame image drawn over it.
     */
    void drawPartyCards(Graphics g, int cursorIndex) {
        for (int i = 0; i < 3; ++i) {
            ResourceLoader.drawImageRegion(g, 3, 3, 210 - 3, 70, 15, 50 + i * 78, ResourceLoader.gameImages[5]);
            if (i == cursorIndex) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(ResourceLoader.gameImages[5], 10 + 2, 45 + 2 + i * 78, 20);
            }
            drawHeroBars(g, 105 - 15, 78 - 2 + i * 78, i, 105);
            ResourceLoader.drawImageRegion(g, i * (ResourceLoader.gameImages[15].getWidth() / 3), 0, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight(),
                                           43, 65 + 2 + i * 78, ResourceLoader.gameImages[15]);
        }
    }


    /**
     * This mirrors drawBagList but keeps only entries whose type is 11. In the focused branch,
     * drawBagPage is called once for every type-11 entry, each time with the same page arguments.
     */
    void drawInventoryPanel(Graphics g, boolean cursorVisible) {
        drawPanelFrame(g, 2, 28, 200);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawScrollList(g, 15, 50, 200, 30, 5, cursorVisible, cursorIndex, true);
        int maxVisibleItems = 5;
        int itemY = 0;

        int rowHeight = (itemCount != 0) ? 92 / itemCount : 0;

        if (!cursorVisible) {
            int row = 0;
            for (int i = 0; i < ChaseController.entryTable.length; ++i) {
                if (ChaseController.entryTable[i][0] != -1) {
                    if (row < maxVisibleItems) {

                        if (ChaseController.entryTable[i][1] == 11) {
                            ResourceLoader.drawTileCell(g, 15 + 14, row * 30 + 38 + 7, 16, 16, ChaseController.entryTable[i][2] - 1, ResourceLoader.menuImages[1]);
                            g.setColor(16777215);
                            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            drawShadowText(g, ResourceLoader.itemTexts[ChaseController.entryTable[i][0]] + " * " +
                                           ChaseController.entryTable[i][4], 39 + 14, row * 30 + 41, 7709935, 20);
                            ++row;
                        }
                    }
                }
            }
        }
        else {

            for (int i = 0; i < ChaseController.entryTable.length; ++i) {
                if (ChaseController.entryTable[i][0] != -1) {

                    if (ChaseController.entryTable[i][1] == 11) {
                        if (cursorIndex < 5) {
                            drawBagPage(g, maxVisibleItems - 1, 0, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 2 * 5) {
                            drawBagPage(g, 2 * maxVisibleItems - 1, maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 3 * 5) {
                            drawBagPage(g, 3 * maxVisibleItems - 1, 2 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 4 * 5) {
                            drawBagPage(g, 4 * maxVisibleItems - 1, 3 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 5 * 5) {
                            drawBagPage(g, 5 * maxVisibleItems - 1, 4 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 6 * 5) {
                            drawBagPage(g, 6 * maxVisibleItems - 1, 5 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 7 * 5) {
                            drawBagPage(g, 7 * maxVisibleItems - 1, 6 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 8 * 5) {
                            drawBagPage(g, 8 * maxVisibleItems - 1, 7 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                    }
                }

            }
        }
    }


    /**
     * left is the left x of the bars and width is their full width. Each bar paints only the missing
     * part, from the filled width to the right end, in the dark colour.
     */
    void drawHeroBars(Graphics g, int left, int top, int heroIndex, int width) {
        // This uses integer division, and maxHp must not be 0. With width 105 and 30/120 HP,
        // hpWidth is 26, so the right 79 px are darkened.
        int hpWidth = width * heroes[heroIndex].hp /
            heroes[heroIndex].maxHp;

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(3215629);
        g.fillRect(left + hpWidth, top, width - hpWidth, 6);

        // maxMana is divided by without a check, so it must be non-zero.
        int mpWidth = width * heroes[heroIndex].mana /
            heroes[heroIndex].maxMana;

        g.setColor(3215629);
        g.fillRect(left + mpWidth, top + 11, width - mpWidth, 6);

        // A zero maxRage means the hero has no third bar. The division is skipped and nothing is
        // drawn.
        int spWidth = (heroes[heroIndex].maxRage != 0) ? width * heroes[heroIndex].rage /
            heroes[heroIndex].maxRage : 0;

        g.setColor(3215629);
        if (heroes[heroIndex].maxRage != 0) {
            g.fillRect(left + spWidth, top + 22, width - spWidth, 6);
        }
    }


  void drawTaskPanel(Graphics g) {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    // The full task text is shown only for an index that is still inside questStates and whose
    // state is 1. Any other index falls back to the texts stored at 15, or at 16 when currentQuest
    // is 16.
    if ((currentQuest < questStates.length) && (questStates[currentQuest] == 1)) {
      // The title and body need dialogLines. The heading and goal lines below index it without
      // this check, so they still need it set.
      if (dialogLines != null) {
        drawTextBox(g, dialogLines[0][currentQuest], SCREEN_WIDTH / 2, 65, 10, 17);
        drawTextBox(g, dialogLines[1][currentQuest], 31, 99, 10, 20);
      }
      drawTextBox(g, "\u4efb\u52a1\u76ee\u6807", SCREEN_WIDTH / 2, 228, 10, 17);
      // Goal types 1 to 3 show a counter: questProgress against the target in
      // questGoals[currentQuest][2], for example "  3 / 5". Tasks 11 and 14 show only the plain goal
      // text even when their type is in that range.
      if (((questGoals[currentQuest][0] >= 1) && (questGoals[currentQuest][0] <= 3)) && ((currentQuest != 11) && (currentQuest != 14))) {
        drawTextBox(g, new StringBuffer().append(dialogLines[2][currentQuest]).append("  ").append(questProgress).append(" / ").append(questGoals[currentQuest][2]).toString(), SCREEN_WIDTH / 2, 249, 20, 17);
      } else {
        drawTextBox(g, dialogLines[2][currentQuest], SCREEN_WIDTH / 2, 249, 10, 17);
      }
    } else {
      if (currentQuest == 16) {
        drawTextBox(g, dialogLines[0][16], SCREEN_WIDTH / 2, 66, 10, 17);
        drawTextBox(g, dialogLines[1][16], 31, 99, 10, 20);
      } else {
        drawTextBox(g, dialogLines[0][15], SCREEN_WIDTH / 2, 66, 10, 17);
        drawTextBox(g, dialogLines[1][15], 31, 99, 10, 20);
      }
    }
  }


  // Draws text with a shadow, breaking lines at '&' or after width characters.
  static void drawTextBox(Graphics g, String str, int x, int y, int width, int anchor) {
    int len = str.length();
    String[] lines = new String[50];
    int count = 0;
    int index = 0;
    for (int i = 0; i < len; i++) {
      if ((str.charAt(i) == '&') || (count == width)) {
        count = 0;
        index++;
      }
      if (str.charAt(i) != '&') {
        if (lines[index] == null) {
          lines[index] = str.substring(i, i + 1);
        } else {
          lines[index] = new StringBuffer().append(lines[index]).append(str.charAt(i)).toString();
        }
        count++;
      }
    }
    // Counts the last, partly filled line. If str is empty or ends in '&', nothing more is added.
    if ((count > 0) && (count <= width)) {
      index++;
    }
    int height = 19;
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    // Each line is drawn twice. First comes a black copy one pixel right and down as the shadow,
    // then the colored text on top. Lines are 19 pixels apart.
    for (int j = 0; j < index; j++) {
      g.setColor(0);
      g.drawString(lines[j], x + 1, y + (j * height) + 1, anchor);
      // In subState 14 the text color comes from captionColors at captionFadeStep. Any other mode uses the
      // fixed light color.
      if (subState == 14) {
        g.setColor(captionColors[captionFadeStep]);
      } else {
        g.setColor(0xf8f098);
      }
      g.drawString(lines[j], x, y + (j * height), anchor);
    }
  }


  public void loadMenuResources() {
    try {
      // frameTick 1 means menu images are still to be loaded. Setting it to 0 afterwards lets
      // handleKeyAction act on keys again. If a load throws first, frameTick stays 1 and keys stay
      // ignored until a later call gets through.
      if (frameTick == 1) {
        // Only game images 5 to 15 are loaded, and each only while its slot is still null. Calling
        // this again does not reload them.
        for (int i = 5; i < 16; i++) {
          if (ResourceLoader.gameImages[i] == null) {
            ResourceLoader.gameImages[i] = ResourceLoader.loadImageFromResource(ResourceLoader.getResourcePath(4, new StringBuffer().append("g").append(i).toString()));
          }
        }
        // The two menu images are loaded as a pair, and only when both slots are empty.
        if ((ResourceLoader.menuImages[1] == null) && (ResourceLoader.menuImages[2] == null)) {
          ResourceLoader.menuImages[1] = ResourceLoader.loadImageFromResource(ResourceLoader.getResourcePath(3, "s1"));
          ResourceLoader.menuImages[2] = ResourceLoader.loadImageFromResource(ResourceLoader.getResourcePath(3, "deliver"));
        }
        frameTick = 0;
      } else {
        return;
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append("game menu update error , ex = ").append(ex).toString());
    }
  }


  // key: 1 and 2 move the cursor, 5 confirms, 6 goes back
  public void handleKeyAction(int key) {
    // No key is handled until loadMenuResources has finished and reset frameTick to 0.
    if (frameTick == 0) {
      switch (menuPage) {
        case 0:
          switch (key) {
            // On the main page, keys 3 and 4 step ResourceLoader.cursorIndex over the entries 0 to
            // 6. Key 5 opens the entry under that cursor. Entry 5 opens nothing.
            case 3:
              ResourceLoader.stepCursorBackwardTo(0, 6);
              break;
            case 4:
              ResourceLoader.stepCursorForwardTo(6, 0);
              break;
            case 5:
              switch (ResourceLoader.cursorIndex) {
                case 0:
                  cursorIndex = 0;
                  menuMode = 0;
                  openMenuPage(1);
                  break;
                case 1:
                  cursorIndex = 0;
                  menuMode = 0;
                  filterItemsNotOfKind(11);
                  openMenuPage(2);
                  break;
                case 2:
                  cursorIndex = 0;
                  menuMode = 0;
                  openMenuPage(3);
                  break;
                case 3:
                  // The item page opens only when filterItemsOfKind left at least one item. menuMode
                  // keeps its current value here, unlike the other entries.
                  filterItemsOfKind(11);
                  if (itemCount != 0) {
                    cursorIndex = 0;
                    openMenuPage(4);
                  }
                  break;
                case 4:
                  cursorIndex = 0;
                  menuMode = 0;
                  openMenuPage(5);
                  break;
                case 6:
                  menuMode = 0;
                  cursorIndex = 0;
                  openMenuPage(7);
                  break;
                default:
                  break;
              }
              break;
            case 6:
              cursorIndex = 0;
              menuMode = 0;
              ResourceLoader.releaseGameImages();
              // Leaving the menu releases the game images. Stages 3 to 62 return with subState 1,
              // all others with 0.
              if ((ResourceLoader.stageId >= 3) && (ResourceLoader.stageId <= 62)) {
                subState = 1;
                break;
              }
              subState = 0;
              break;
            default:
              break;
          }
          break;
        case 1:
          switch (menuMode) {
            case 0:
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                  break;
                case 2:
                  cursorIndex = (cursorIndex >= 2) ? 2 : ++cursorIndex;
                  break;
                case 5:
                  itemCursor = 0;
                  menuMode = 1;
                  break;
                case 6:
                  cursorIndex = 0;
                  menuPage = 0;
                  break;
                default:
                  break;
              }
              break;
            case 1:
              switch (key) {
                case 1:
                  itemCursor = (itemCursor <= 0) ? 0 : --itemCursor;
                  break;
                case 2:
                  // Equipment slots run 0 to 4. slotTypes below maps each slot to the equipment
                  // type that gets listed.
                  itemCursor = (itemCursor >= 4) ? 4 : ++itemCursor;
                  break;
                case 5:
                  equipActionCursor = 0;
                  menuMode = 5;
                  break;
                case 6:
                  menuMode = 0;
                  break;
                default:
                  break;
              }
              break;
            case 2:
              switch (key) {
                case 1:
                  listCursor = (listCursor <= 0) ? 0 : --listCursor;
                  break;
                case 2:
                  if (itemCount == 0) {
                    listCursor = 0;
                    break;
                  }
                  listCursor = (listCursor >= itemCount - 1) ? itemCount - 1 : ++listCursor;
                  break;
                case 5:
                  // An entry of -1 in slotIds is an empty or discarded slot and cannot be opened.
                  if (slotIds[listCursor] != -1) {
                    actionCursor = 0;
                    menuMode = 3;
                  }
                  break;
                case 6:
                  menuMode = 1;
                  break;
                default:
                  break;
              }
              break;
            case 3:
              switch (key) {
                case 1:
                  actionCursor = (actionCursor <= 0) ? 0 : --actionCursor;
                  break;
                case 2:
                  actionCursor = (actionCursor >= 2) ? 2 : ++actionCursor;
                  break;
                case 5:
                  if (actionCursor == 0) {
                    // Equipping needs the hero's level (power) to be at least the item's value at
                    // index 4. If it is lower, menuMode 4 shows a notice, and any nonzero key
                    // returns to the list.
                    if (heroes[cursorIndex].power >= ChaseController.activeSlots[slotIds[listCursor]][4]) {
                      equipSelectedItem();
                      break;
                    }
                    menuMode = 4;
                    break;
                  }
                  if (actionCursor == 1) {
                    // After discarding, the list entry is marked -1 so it can no longer be chosen.
                    ChaseController.releaseSlot(slotIds[listCursor], ChaseController.activeSlots[slotIds[listCursor]][1]);
                    slotIds[listCursor] = -1;
                    menuMode = 2;
                    break;
                  }
                  menuMode = 2;
                  break;
                case 6:
                  menuMode = 2;
                  break;
                default:
                  break;
              }
              break;
            case 4:
              if (key != 0) {
                menuMode = 2;
              }
              break;
            case 5:
              switch (key) {
                case 1:
                  equipActionCursor = (equipActionCursor <= 0) ? 0 : --equipActionCursor;
                  break;
                case 2:
                  equipActionCursor = (equipActionCursor >= 2) ? 2 : ++equipActionCursor;
                  break;
                case 5:
                  {
                    byte[] slotTypes = {8, 5, 6, 7, 4};
                    if (equipActionCursor == 0) {
                      listCursor = 0;
                      if (itemCursor != 0) {
                        // Slot 0 does not use slotTypes. Its type is cursorIndex + 8, so each hero
                        // lists a type of its own.
                        filterByType(slotTypes[itemCursor]);
                      } else {
                        filterByType(cursorIndex + 8);
                      }
                      menuMode = 2;
                      break;
                    }
                    if (equipActionCursor == 1) {
                      byte wornId = ChaseController.slotFlags[cursorIndex][itemCursor];
                      if (wornId != -1) {
                        Object removed = null;
                        // The 11 extra bytes from index 5 of the worn row are copied first. They
                        // then travel with the item into the bag slot.
                        byte[] extraData = new byte[11];
                        System.arraycopy(ChaseController.slotFlags[cursorIndex], 5, extraData, 0, 11);
                        if (itemCursor == 0) {
                          // the first slot's extra data moves with the item into the bag
                          int freeSlot = ChaseController.findFreeSlot();
                          // When findFreeSlot returns -1, only a message is printed. The worn
                          // entry, its extra bytes and its bonus are left in place.
                          if (freeSlot != -1) {
                            applyItemBonus(slotTypes[itemCursor], -1, wornId, cursorIndex);
                            ChaseController.registerSlot(wornId, ResourceLoader.itemTable[wornId][1], ResourceLoader.itemTable[wornId][2],
                                ResourceLoader.itemTable[wornId][ResourceLoader.itemTable[wornId].length - 1], false, freeSlot);
                            for (int i = 0; i < extraData.length; i++) {
                              ChaseController.activeSlots[freeSlot][5 + i] = extraData[i];
                              ChaseController.slotFlags[cursorIndex][5 + i] = -1;
                            }
                            ChaseController.slotFlags[cursorIndex][0] = -1;
                          } else {
                            System.out.println("bei bao man");
                          }
                        } else {
                          // Other slots are added with slot -1, so addItem chooses where they go,
                          // and once the bag takes the item the worn entry is cleared.
                          if (ChaseController.registerSlot(wornId, ResourceLoader.itemTable[wornId][1], ResourceLoader.itemTable[wornId][2],
                              ResourceLoader.itemTable[wornId][ResourceLoader.itemTable[wornId].length - 1], false, -1)) {
                            applyItemBonus(slotTypes[itemCursor], -1, wornId, cursorIndex);
                            ChaseController.slotFlags[cursorIndex][itemCursor] = -1;
                          }
                        }
                      }
                      menuMode = 1;
                      break;
                    }
                    menuMode = 1;
                    break;
                  }
                case 6:
                  menuMode = 1;
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
          break;
        case 2:
          switch (menuMode) {
            case 0:
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                  break;
                case 2:
                  if (itemCount == 0) {
                    cursorIndex = 0;
                    break;
                  }
                  // The cursor stays within the filtered list, from 0 to itemCount - 1. An empty
                  // list keeps it at 0.
                  cursorIndex = (cursorIndex >= itemCount - 1) ? itemCount - 1 : ++cursorIndex;
                  break;
                case 5:
                  if (slotIds[cursorIndex] != -1) {
                    itemCursor = 0;
                    menuMode = 1;
                  }
                  break;
                case 6:
                  cursorIndex = 0;
                  menuPage = 0;
                  break;
                default:
                  break;
              }
              break;
            case 1:
              switch (key) {
                case 1:
                  itemCursor = (itemCursor <= 0) ? 0 : --itemCursor;
                  break;
                case 2:
                  itemCursor = (itemCursor >= 2) ? 2 : ++itemCursor;
                  break;
                case 5:
                  if (itemCursor == 0) {
                    int[] item = ChaseController.entryTable[slotIds[cursorIndex]];
                    // Kinds below 4 go to hero selection in mode 2. Kind 13 teleports, but only
                    // while currentQuest is still inside eventData; otherwise it opens the mode 3
                    // notice like the other kinds.
                    if (item[1] < 4) {
                      listCursor = 0;
                      menuMode = 2;
                      break;
                    }
                    if (item[1] == 13) {
                      if (currentQuest < eventData.length) {
                        teleportFrame = 0;
                        listCursor = 0;
                        menuMode = 4;
                        break;
                      }
                      listCursor = 0;
                      menuMode = 3;
                      break;
                    }
                    listCursor = 0;
                    menuMode = 3;
                    break;
                  }
                  if (itemCursor == 1) {
                    // Items of kind 12 cannot be discarded and only open the mode 5 notice. Other
                    // items lose one count, and the list entry is cleared once the count at index
                    // 4 drops below 1.
                    if (ChaseController.entryTable[slotIds[cursorIndex]][1] != 12) {
                      ChaseController.releaseSlot(slotIds[cursorIndex], ChaseController.entryTable[slotIds[cursorIndex]][1]);
                      if (ChaseController.entryTable[slotIds[cursorIndex]][4] < 1) {
                        slotIds[cursorIndex] = -1;
                      }
                      itemCursor = 0;
                      menuMode = 0;
                      break;
                    }
                    menuMode = 5;
                    break;
                  }
                  itemCursor = 0;
                  menuMode = 0;
                  break;
                case 6:
                  itemCursor = 0;
                  menuMode = 0;
                  break;
                default:
                  break;
              }
              break;
            case 2:
              switch (key) {
                case 1:
                  listCursor = (listCursor <= 0) ? 0 : --listCursor;
                  break;
                case 2:
                  listCursor = (listCursor >= 2) ? 2 : ++listCursor;
                  break;
                case 5:
                  if (slotIds[cursorIndex] != -1) {
                    int[] item = ChaseController.entryTable[slotIds[cursorIndex]];
                    // Values 13 to 15 at index 2, and any value of 4 or more, are not used from
                    // this list. The item stays in the bag.
                    switch (item[2]) {
                      case 13:
                      case 14:
                      case 15:
                        break;
                      default:
                        if (item[2] < 4) {
                          // Kind 3 restores energy by the value at itemData index 4. Other kinds
                          // restore hp by index 4 and mp by index 5. Every stat is capped at its
                          // maximum.
                          if (item[1] == 3) {
                            heroes[listCursor].rage += ResourceLoader.itemTable[item[0]][4];
                            if (heroes[listCursor].rage >= heroes[listCursor].maxRage) {
                              heroes[listCursor].rage = heroes[listCursor].maxRage;
                            }
                          } else {
                            heroes[listCursor].hp += ResourceLoader.itemTable[item[0]][4];
                            heroes[listCursor].mana += ResourceLoader.itemTable[item[0]][5];
                            if (heroes[listCursor].hp >= heroes[listCursor].maxHp) {
                              heroes[listCursor].hp = heroes[listCursor].maxHp;
                            }
                            if (heroes[listCursor].mana >= heroes[listCursor].maxMana) {
                              heroes[listCursor].mana = heroes[listCursor].maxMana;
                            }
                          }
                          ChaseController.releaseSlot(slotIds[cursorIndex], item[1]);
                          if (ChaseController.entryTable[slotIds[cursorIndex]][4] < 1) {
                            slotIds[cursorIndex] = -1;
                          }
                        }
                        break;
                    }
                  }
                  break;
                case 6:
                  listCursor = 0;
                  itemCursor = 0;
                  menuMode = 0;
                  break;
                default:
                  break;
              }
              break;
            case 3:
              if (key != 0) {
                menuMode = 0;
              }
              break;
            case 4:
              {
                int pending = -1;
                // Nothing happens, keys included, until teleportFrame has reached
                // teleportFrames.length. Only then does the teleport run.
                if (teleportFrame >= teleportFrames.length) {
                  int[] item = ChaseController.entryTable[slotIds[cursorIndex]];
                  Trap.saveRoute();
                  ResourceLoader.clearTransImagesAll();
                  // The old stage is kept so subState can be 1 after arriving from any stage
                  // other than 1. The player always lands on stage 1 at 380, 400 and the item
                  // loses one use.
                  int oldStage = ResourceLoader.stageId;
                  ResourceLoader.stageId = 1;
                  player.posX = 380;
                  player.posY = 400;
                  ChaseController.releaseSlot(slotIds[cursorIndex], item[1]);
                  if (item[4] < 1) {
                    slotIds[cursorIndex] = -1;
                  }
                  cursorIndex = 0;
                  menuMode = 0;
                  changeState(4);
                  subState = oldStage != 1 ? 1 : 0;
                  setSubState(0);
                }
                break;
              }
            case 5:
              if (key != 5 && key != 6) {
                break;
              }
              listCursor = 0;
              itemCursor = 0;
              menuMode = 0;
              break;
            default:
              break;
          }
          break;
        case 3:
          if (menuMode == 0) {
            switch (key) {
              case 1:
                cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                break;
              case 2:
                cursorIndex = (cursorIndex >= 2) ? 2 : ++cursorIndex;
                break;
              case 5:
                menuMode = 1;
                break;
              case 6:
                cursorIndex = 0;
                menuPage = 0;
                break;
              default:
                break;
            }
            break;
          }
          switch (key) {
            case 6:
              menuMode = 0;
              break;
            default:
              break;
          }
          break;
        case 4:
          switch (key) {
            case 1:
              cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
              break;
            case 2:
              if (itemCount == 0) {
                cursorIndex = 0;
                break;
              }
              cursorIndex = (cursorIndex >= itemCount - 1) ? itemCount - 1 : ++cursorIndex;
              break;
            case 6:
              cursorIndex = 0;
              menuPage = 0;
              break;
            default:
              break;
          }
          break;
        case 5:
          {
            if (menuMode == 0) {
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                  break;
                case 2:
                  cursorIndex = (cursorIndex >= 2) ? 2 : ++cursorIndex;
                  break;
                case 5:
                  menuMode = 1;
                  break;
                case 6:
                  cursorIndex = 0;
                  menuPage = 0;
                  break;
                default:
                  break;
              }
              break;
            }
            // Each hero's last index is its roleId - 1. menuRow wraps from 0 to that last index
            // and back, so roleId must be at least 1.
            int[] lastIndex = {heroes[0].levelUps - 1, heroes[1].levelUps - 1, heroes[2].levelUps - 1};
            switch (key) {
              case 1:
                {
                  int next;
                  if (this.menuRow != 0) {
                    this.menuRow = next = this.menuRow - 1;
                  } else {
                    next = lastIndex[cursorIndex];
                  }
                  this.menuRow = next;
                  break;
                }
              case 2:
                {
                  int next;
                  if (this.menuRow != lastIndex[cursorIndex]) {
                    this.menuRow = next = this.menuRow + 1;
                  } else {
                    next = 0;
                  }
                  this.menuRow = next;
                  break;
                }
              case 6:
                menuMode = 0;
                this.menuRow = 0;
                break;
              default:
                break;
            }
            break;
          }
        case 7:
          if (menuMode == 0) {
            switch (key) {
              case 1:
                {
                  int next;
                  if (this.menuRow != 0) {
                    this.menuRow = next = this.menuRow - 1;
                  } else {
                    next = 0;
                  }
                  this.menuRow = next;
                  break;
                }
              case 2:
                {
                  int next;
                  // The system list has five entries, 0 to 4, and the cursor stops at both ends. 0
                  // is save, 1 is load, 2 is sound, 3 opens mode 4, and 4 returns to the title.
                  if (this.menuRow != 4) {
                    this.menuRow = next = this.menuRow + 1;
                  } else {
                    next = 4;
                  }
                  this.menuRow = next;
                  break;
                }
              case 5:
                cursorIndex = 0;
                if (this.menuRow == 0) {
                  // When no save info can be read, eight empty slot values are used so the slot
                  // list can still be drawn.
                  if (!ResourceLoader.loadTimeRecord()) {
                    ResourceLoader.timeRecord = new int[8];
                  }
                  menuMode = 1;
                  saveLoadState = 0;
                  break;
                }
                if (this.menuRow == 1) {
                  if (!ResourceLoader.loadTimeRecord()) {
                    ResourceLoader.timeRecord = new int[8];
                  }
                  menuMode = 2;
                  saveLoadState = 0;
                  break;
                }
                if (this.menuRow == 2) {
                  menuMode = 3;
                  break;
                }
                if (this.menuRow == 3) {
                  menuMode = 4;
                  break;
                }
                // back to the title: reset progress and take off all equipment
                ResourceLoader.cursorIndex = 0;
                this.menuRow = 0;
                storyProgress = 0;
                gameMode = 2;
                ResourceLoader.stageId = 0;
                ResourceLoader.warpUnlocked = new int[13];
                // Every worn slot, extra bytes included, is set to -1. A new game then starts with
                // nothing equipped.
                for (int i = 0; i < ChaseController.slotFlags.length; i++) {
                  for (int j = 0; j < ChaseController.slotFlags[i].length; j++) {
                    ChaseController.slotFlags[i][j] = -1;
                  }
                }
                changeState(3);
                break;
              case 6:
                menuPage = 0;
                this.menuRow = 0;
                menuMode = 0;
                cursorIndex = 0;
                break;
              default:
                break;
            }
            break;
          }
          if (menuMode == 1) {
            if (saveLoadState == 0) {
              switch (key) {
                case 1:
                  // Save slots are 0 to 3, and the cursor stops at both ends.
                  cursorIndex = (cursorIndex != 0) ? --cursorIndex : 0;
                  break;
                case 2:
                  cursorIndex = (cursorIndex != 3) ? ++cursorIndex : 3;
                  break;
                case 5:
                  // saveLocked blocks saving and shows state 3. saveGame runs only after checkSlot
                  // and saveToSlot have both succeeded, and then shows state 1. Any failure shows
                  // state 2.
                  if (!saveLocked) {
                    if (ResourceLoader.saveGameRecord(cursorIndex) && ResourceLoader.saveTimeRecord(cursorIndex)) {
                      startTimer();
                      saveLoadState = 1;
                    } else {
                      saveLoadState = 2;
                    }
                  } else {
                    saveLoadState = 3;
                  }
                  this.menuRow = 0;
                  break;
                case 6:
                  menuMode = 0;
                  cursorIndex = 0;
                  saveLoadState = 0;
                  openMenuPage(7);
                  break;
                default:
                  break;
              }
              break;
            }
            // A result message closes on a nonzero key, but only if loadSaveInfo then succeeds. If
            // it fails, the message stays up.
            if (key != 0 && ResourceLoader.loadTimeRecord()) {
              saveLoadState = 0;
            }
            break;
          }
          if (menuMode == 2) {
            if (saveLoadState == 0) {
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex != 0) ? --cursorIndex : 0;
                  break;
                case 2:
                  cursorIndex = (cursorIndex != 3) ? ++cursorIndex : 3;
                  break;
                case 5:
                  loadSavedGame(cursorIndex);
                  break;
                case 6:
                  menuMode = 0;
                  cursorIndex = 0;
                  saveLoadState = 0;
                  openMenuPage(7);
                  break;
                default:
                  break;
              }
              break;
            }
            if (key != 0) {
              saveLoadState = 0;
            }
            break;
          }
          if (menuMode == 3) {
            switch (key) {
              case 5:
                // Sound toggles on key 5. Turning it back on restarts the track stored in musicId.
                if (ResourceLoader.musicReady) {
                  ResourceLoader.musicReady = false;
                  ResourceLoader.stopAllMusic();
                  break;
                }
                ResourceLoader.musicReady = true;
                ResourceLoader.playMusicForState(musicId);
                break;
              case 6:
                menuMode = 0;
                cursorIndex = 0;
                openMenuPage(7);
                break;
              default:
                break;
            }
            break;
          }
          if (menuMode == 4) {
            switch (key) {
              case 1:
                // This page wraps the cursor over 0 to 2 instead of stopping at the ends.
                cursorIndex = (cursorIndex != 0) ? --cursorIndex : 2;
                break;
              case 2:
                cursorIndex = (cursorIndex != 2) ? ++cursorIndex : 0;
                break;
              case 6:
                menuMode = 0;
                cursorIndex = 0;
                openMenuPage(7);
                break;
              default:
                break;
            }
          }
          break;
        default:
          break;
      }
    }
  }


    private static void loadTraps(int len) {
        npcCursor = 0;

        short[] list = new short[ResourceLoader.trapRowSize];

        for (int i = 0; i < len; i++) {

            for (int j = 0; j < ResourceLoader.trapRowSize; j++) {
                // The visibility test only decides whether row values are copied; each trap is
                // rebuilt from npcCursor's row of trapData either way.
                if (!mapObjects[i].fresh) {

                    list[j] = ResourceLoader.trapData[npcCursor
                      * ResourceLoader.trapRowSize + j];
                }

            }
            mapObjects[i] = new Trap(list);
            ResourceLoader.loadTrapImages(list[1]);
            npcCursor++;
        }
    }


    static void addGate(short[] doorRow) {
        for (int i = 0; i < mapObjects.length; i++) {
            if (!mapObjects[i].fresh) {
                mapObjects[i].setup(doorRow, i);
                return;
            }
        }
    }


    static void loadDoors(int row, int rows) {
        short[] doorRow = new short[ResourceLoader.doorRowSize];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < ResourceLoader.doorRowSize; j++) {
                doorRow[j] = ResourceLoader.doorData[row
                  * ResourceLoader.doorRowSize + j];
            }
            addGate(doorRow);
            // Every door row loads trap image 16.
            ResourceLoader.loadTrapImages(16);

            row++;
        }
    }


    static void loadSprites() {
        // Trap rows come first in mapObjects, followed by the door rows whose column 9 matches
        // the current stage.
        int len = ResourceLoader.trapData.length / ResourceLoader.trapRowSize;
        int row = -1;
        int rows = 0;
        // count the door rows of the current stage and remember the first one
        for (int i = 0; i < ResourceLoader.doorData.length / ResourceLoader.doorRowSize; i++) {
            if (ResourceLoader.stageId == ResourceLoader.doorData[9 + i * ResourceLoader.doorRowSize]) {
                rows++;
                if (row == -1) {
                    row = i;
                }
            }
        }

        mapObjects = new Trap[len + rows];

        for (int i = 0; i < len + rows; i++) {
            mapObjects[i] = new Trap();
        }

        if (mapObjects == null) {
            return;
        }

        loadTraps(len);
        // If no door row matches, row stays -1 and rows is 0, so nothing is read.
        loadDoors(row, rows);
        System.gc();
    }


    static void loadScene() {
        try {
            loader.loadSkipTables();
            ResourceLoader.findMapIndex();

            loader.loadMapData();
            loader.loadRoleData();
            loader.loadFrameData();
            loader.loadEffectData();

            ResourceLoader.loadScriptArrays(0);
            ResourceLoader.loadScriptArrays(2);
            if (subState != 10) {
                loader.loadNpcData();
                loader.loadTrapData();
                loader.loadDoorData();
                loadSprites();
                createNpcs();
                loader.loadShopData();

                if (subState == 1) {
                    loader.buildMinimap();
                }
            } else {
                loadCartoonActors();
                if (Creature.sectionIdIndex == 5
                  || Creature.sectionIdIndex == 7
                  || Creature.sectionIdIndex == 8) {
                    loader.loadTrapData();
                    loader.loadDoorData();
                    loadSprites();
                }
            }
            ResourceLoader.loadStatusImages();

            fadeProgress = 0;
            System.gc();

        } catch (Exception e) {
            System.out.println(" load scene res : " + e);
        }
    }


    static void applyItemBonus(int kind, int newItem, int oldItem, int heroIndex) {
        switch (kind) {
            case 10:
            case 9:
            case 8:
                if (newItem != -1) {
                    if (oldItem != -1) {
                        // Slot kinds 8 to 10 change attack by column 5 of the item table, and
                        // kinds 5 to 7 change defense by the same column; a swap applies only the
                        // difference, so equipping then unequipping returns the stat to its start.
                        heroes[heroIndex].attack += ResourceLoader.itemTable[newItem][5] - ResourceLoader.itemTable[oldItem][5];
                    } else {
                        heroes[heroIndex].attack += ResourceLoader.itemTable[newItem][5];
                    }
                } else {
                    // A null-to-null change (both -1) would index row -1 and throw, so callers
                    // must pass at least one real item.
                    heroes[heroIndex].attack -= ResourceLoader.itemTable[oldItem][5];
                }
                break;
            case 7:
            case 6:
            case 5:
                if (newItem != -1) {
                    if (oldItem != -1) {
                        heroes[heroIndex].defense += ResourceLoader.itemTable[newItem][5] - ResourceLoader.itemTable[oldItem][5];
                    } else {
                        heroes[heroIndex].defense += ResourceLoader.itemTable[newItem][5];
                    }
                } else {
                    heroes[heroIndex].defense -= ResourceLoader.itemTable[oldItem][5];
                }
                break;
            case 4:
                if (newItem != -1) {
                    if (oldItem != -1) {
                        // Kind 4 adds column 7 to maxHp and column 8 to magic in full, but only
                        // 10% of column 6 to attack and of column 5 to defense; a swap applies the
                        // difference of the two truncated shares, so unequipping removes what was
                        // added.
                        heroes[heroIndex].maxHp += (ResourceLoader.itemTable[newItem][7] - ResourceLoader.itemTable[oldItem][7]) * 100 / 100;
                        heroes[heroIndex].maxMana += ResourceLoader.itemTable[newItem][8] - ResourceLoader.itemTable[oldItem][8];
                        heroes[heroIndex].attack += ResourceLoader.itemTable[newItem][6] * 10 / 100 - ResourceLoader.itemTable[oldItem][6] * 10 / 100;
                        heroes[heroIndex].defense += ResourceLoader.itemTable[newItem][5] * 10 / 100 - ResourceLoader.itemTable[oldItem][5] * 10 / 100;
                    } else {
                        heroes[heroIndex].maxHp += ResourceLoader.itemTable[newItem][7] * 100 / 100;
                        heroes[heroIndex].maxMana += ResourceLoader.itemTable[newItem][8] * 100 / 100;
                        heroes[heroIndex].attack += ResourceLoader.itemTable[newItem][6] * 10 / 100;
                        heroes[heroIndex].defense += ResourceLoader.itemTable[newItem][5] * 10 / 100;
                    }
                } else {
                    heroes[heroIndex].maxHp -= ResourceLoader.itemTable[oldItem][7] * 100 / 100;
                    heroes[heroIndex].maxMana -= ResourceLoader.itemTable[oldItem][8];
                    heroes[heroIndex].attack -= ResourceLoader.itemTable[oldItem][6] * 10 / 100;
                    heroes[heroIndex].defense -= ResourceLoader.itemTable[oldItem][5] * 10 / 100;
                }
                break;
        }
    }


    void equipSelectedItem() {

        int[] slot = ChaseController.activeSlots[slotIds[listCursor]];
        // The previous item id is read before the slot is overwritten, because it decides both the
        // stat delta and whether the old item is returned to the list.
        byte oldItem = ChaseController.slotFlags[cursorIndex][itemCursor];
        byte[] oldExtra = new byte[11];

        ChaseController.slotFlags[cursorIndex][itemCursor] = (byte) slot[0];

        if (oldItem != -1) {
            // Bytes 5 to 15 of the equipped slot hold the item's eleven extra fields; they are
            // saved before being overwritten so they can follow the old item back into the list.
            System.arraycopy(ChaseController.slotFlags[cursorIndex], 5,
              oldExtra, 0, oldExtra.length);
        }

        for (int j = 5; j < 16; j++) {
            ChaseController.slotFlags[cursorIndex][j] = (byte) slot[j];
        }
        applyItemBonus(slot[1], slot[0], oldItem, cursorIndex);

        // The chosen list entry is released first and the old item is registered afterwards,
        // giving it the same list index; its saved extra fields are then written back into that
        // entry.
        ChaseController.releaseSlot(slotIds[listCursor], slot[1]);
        if (oldItem != -1) {

            ChaseController.registerSlot(oldItem, ResourceLoader.itemTable[oldItem][1],
              ResourceLoader.itemTable[oldItem][2],
              ResourceLoader.itemTable[oldItem][ResourceLoader.itemTable[oldItem].length - 1],
              false, slotIds[listCursor]);

            for (int j = 0; j < oldExtra.length; j++) {

                ChaseController.activeSlots[slotIds[listCursor]][5 + j] = oldExtra[j];
            }
        } else {
            for (int j = 0; j < 11; j++) {

                ChaseController.activeSlots[slotIds[listCursor]][5 + j] = -1;
            }
            // With nothing to swap back, the list position is cleared so the menu no longer shows
            // the item.
            slotIds[listCursor] = -1;
        }
        menuMode = 2;
    }


    public static void createObjects() {
        player = new ChaseController();
        loader = new ResourceLoader();
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new BattleUnit();
            heroes[i].fresh = false;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect();
        }
        for (int i = 0; i < overlays.length; i++) {
            overlays[i] = new Effect();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new BattleUnit2();
        }
        ChaseController.resetTables();
        ResourceLoader.cursorIndex = 0;
    }


    static void createNpcs() {
        try {
            // Stage 57 during task 16 creates no NPCs at all.
            if (ResourceLoader.stageId == 57 && currentQuest == 16) {
                return;
            }
            if (subState == 1) {
                ResourceLoader.restoreNpcPositions = false;
            }
            npcCursor = 0;
            for (int i = 0; i < ResourceLoader.npcData.length / ResourceLoader.npcRowSize; i++) {
                int group = 0;
                short[] npc = new short[ResourceLoader.npcRowSize];
                // Types above 38 go to actor group 1, all others to group 0.
                if (ResourceLoader.npcData[0 + i * ResourceLoader.npcRowSize] > 38) {
                    group = 1;
                }
                int slot = findFreeNpcSlot(group);
                if (slot > -1) {
                    // types 29..38 are only created while their flag is clear
                    if (ResourceLoader.npcData[0 + i * ResourceLoader.npcRowSize] <= 28
                      || ResourceLoader.npcData[0 + i * ResourceLoader.npcRowSize] > 38
                      || ResourceLoader.npcData[0 + i * ResourceLoader.npcRowSize] > 28
                      && ResourceLoader.npcData[0 + i * ResourceLoader.npcRowSize] <= 38
                      && visitedNpcs[ResourceLoader.npcData[0 + i * ResourceLoader.npcRowSize] - 29] == 0) {
                        for (int j = 0; j < ResourceLoader.npcRowSize; j++) {
                            // The copy reads by npcCursor, not by i, so the row copied only
                            // matches row i while npcCursor advances once for every row that found
                            // a free slot; a row with no free slot advances i alone.
                            npc[j] = ResourceLoader.npcData[npcCursor * ResourceLoader.npcRowSize + j];
                        }
                        // Saved positions are four ints per NPC (x, y, third field, facing) and
                        // are applied only on a normal stage entry to group-0 NPCs; they are
                        // dropped after the last row so they are applied once.
                        if (ResourceLoader.restoreNpcPositions && subState == 0 && group == 0) {
                            npc[2] = (short) ResourceLoader.savedNpcPositions[i * 4];
                            npc[3] = (short) ResourceLoader.savedNpcPositions[i * 4 + 1];
                            npc[4] = (short) ResourceLoader.savedNpcPositions[i * 4 + 2];
                            // Facing is written to the actor that the NPC is initialised in.
                            actors[0][slot].pathIndex = ResourceLoader.savedNpcPositions[i * 4 + 3];
                            if (i == ResourceLoader.npcData.length / ResourceLoader.npcRowSize - 1) {
                                ResourceLoader.restoreNpcPositions = false;
                                ResourceLoader.savedNpcPositions = null;
                            }
                        }
                        actors[group][slot].init(npc, slot);
                        // Types 2, 27 and 28 use recolored actor images; the color tables are
                        // indexed from actor image 6, so their image id must be 6 or more.
                        if (npc[0] != 2 && npc[0] != 27 && npc[0] != 28) {
                            ResourceLoader.loadActorImage(npc[1]);
                        } else {
                            ResourceLoader.loadColorArrays(3);
                            if (ResourceLoader.actorImages[npc[1]] == null) {
                                ResourceLoader.actorImages[npc[1]] = ResourceLoader.loadRecoloredImage("/res/actor/p"
                                  + npc[1] + ".png", ResourceLoader.npcColorA[npc[1] - 6],
                                  ResourceLoader.npcColorB[npc[1] - 6], false);
                            }
                        }
                        // The task message is built once, the first time an NPC matches the
                        // current task's state: state 0 and 2 compare field 3 of this and the next
                        // task row, state 1 compares field 4. After the last task there is none.
                        if (currentQuest < questStates.length && (questStates[currentQuest] == 0 && npc[0] == eventData[currentQuest][3]
                          || questStates[currentQuest] == 2 && npc[0] == eventData[currentQuest + 1][3]
                          || questStates[currentQuest] == 1 && npc[0] == eventData[currentQuest][4])
                          && ResourceLoader.questMarkerImage == null) {
                            ResourceLoader.questMarkerImage = ResourceLoader.loadImageFromResource(ResourceLoader.getResourcePath(3, "taskmsg"));
                        }
                        npcCursor++;
                        continue;
                    }
                    npcCursor++;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("create NPC error ,ex = " + e);
        }
    }


    static void loadCartoonActors() {
        try {
            if (Creature.PATHS[Creature.sectionIdIndex] != null) {

                int len = Creature.PATHS[Creature.sectionIdIndex].length / ENTRY_SIZE;

                for (int i = 0; i < len; i++) {
                    short[] routeSlot = new short[ENTRY_SIZE];
                    for (int j = 0; j < ENTRY_SIZE; j++) {
                        routeSlot[j] = Creature.PATHS[Creature.sectionIdIndex][j + i
                          * ENTRY_SIZE];
                    }
                    int slot = findFreeNpcSlot(routeSlot[0]);
                    if (slot != -1) {
                        actors[routeSlot[0]][slot].restart(routeSlot);
                        if ((Creature.sectionIdIndex == 2 || Creature.sectionIdIndex == 4)
                          && routeSlot[1] == 7) {
                            ResourceLoader.loadColorArrays(3);
                            if (ResourceLoader.actorImages[routeSlot[1]] == null) {
                                ResourceLoader.actorImages[routeSlot[1]] = ResourceLoader.loadRecoloredImage("/res/actor/p"
                                  + routeSlot[1] + ".png", ResourceLoader.npcColorA[routeSlot[1] - 6],
                                  ResourceLoader.npcColorB[routeSlot[1] - 6], false);
                            }
                        } else {
                            ResourceLoader.loadActorImage(routeSlot[1]);
                        }
                    }
                }
            }
            if (Creature.sectionIdIndex == 7) {
                ResourceLoader.bossImage = Image.createImage("/res/boss.png");
            }
            if (Creature.sectionIdIndex == 8) {
                ResourceLoader.bossImage = Image.createImage("/res/boss1.png");
            }

            System.gc();
        } catch (Exception e) {
            System.out.println(" load cartoon actor er : " + e);
        }
    }


    static void resetActors() {
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < actors[i].length; j++) {
                // A null actor stops the whole reset early, so counters after the loops are left
                // unchanged; actors must be filled before the first call.
                if (actors[i][j] == null) {
                    return;
                }
                if (actors[i][j].fresh) {
                    actors[i][j].frameIndex = 0;
                    actors[i][j].fresh = false;
                }
            }
        }
        frameCount2 = 0;
        shakeStepX = 0;
        shakeStepY = 0;
        shakeFramesX = 0;
        shakeFramesY = 0;
        frameTick = 0;
    }


    static void enterStage(int section) {
        resetActors();
        if (section == 0) {
            ResourceLoader.loadActorImage(0);
        }

        Creature.sectionIdIndex = section;
        ResourceLoader.stageId = Creature.ACTIONS[section][0];

        player.setPosition(Creature.ACTIONS[section][1], Creature.ACTIONS[section][2]);
        player.setFrameSet(Creature.ACTIONS[section][3]);
        player.frameIndex = 0;
        player.nextState = player.state = 1;
        player.startScript(Creature.ACTIONS[section][8]);

        subState = 10;
        // subState 10 marks a cutscene stage, where loadScene creates route
        // actors instead of NPCs.
        changeState(4);
    }


    static int countFallenHeroes() {
        int count = 0;
        for (int i = 0; i < heroes.length; i++) if (heroes[i].state == 8) {
            count++;
        }
        return count;
    }


    static int findFreeNpcSlot(int group) {
        for (int i = 0; i < actors[group].length; i++) if (!actors[group][i].fresh) {
            return i;
        }
        return -1;
    }


    static void loadFight() {
        clearFlags();

        for (int i = 0; i < order.length; i++) {

            order[i] = (byte) i;
        }

        animCounter = 0;
        frameCount2 = 0;

        ResourceLoader.cursorIndex = 0;
        ResourceLoader.fightExp = 0;
        ResourceLoader.fightGold = 0;
        ResourceLoader.weaponSpecial = ChaseController.slotFlags[0][7];

        enemyTypes = new byte[enemyCount];

        byte[] lancerList = new byte[]{14, 18, 20};

        try {
            for (int i = 0; i < heroes.length; i++) {
                // The first hero gets id 1 and the others i+2, so id 2 is never used by a hero;
                // damage values are stored as two entries per hero.
                heroes[i].reset(i == 0 ? 1 : i + 2, heroes[i].power,
                  heroPositions[i * 2], heroPositions[i * 2 + 1],
                  heroes[i].hp,
                  heroes[i].maxHp,
                  heroes[i].attack,
                  heroes[i].defense,
                  heroes[i].speed,
                  heroes[i].resistance,
                  heroes[i].exp,
                  heroes[i].mana,
                  heroes[i].maxMana, i,
                  heroes[i].rage,
                  heroes[i].maxRage,
                  heroes[i].expToNext, heroes[i].levelUps);
            }

            for (int i = 0; i < 4; i++) {
                ResourceLoader.targetSlots[i] = (byte) i;
            }

            // Chapters 44 (intro not skipped, event 5 in state 1) and 50 are fixed single-enemy
            // fights: type 34 on stage 0, otherwise 32 or 33.
            if ((encounterId == 44 && !questGoalMet && questStates[5] == 1) || encounterId == 50) {
                if (ResourceLoader.stageId == 0) {
                    enemies[0].init(ResourceLoader.enemyStats[34], 0, ResourceLoader.battlePositions[0],
                      ResourceLoader.battlePositions[1], 34, false);
                    ResourceLoader.loadEnemyImages(34);
                } else {
                    int eId = encounterId == 44 ? 32 : 33;
                    enemies[0].init(ResourceLoader.enemyStats[eId],
                      0, ResourceLoader.battlePositions[0], ResourceLoader.battlePositions[1], eId, false);
                    ResourceLoader.loadEnemyImages(eId);
                }
            } else {
                byte enemyType = 0;
                for (int i = 0; i < enemyCount; i++) {
                    // The map index is one-based here, so mapIndex 0 would index -1 and throw,
                    // which the catch below only logs.
                    enemyType = ResourceLoader.mapEnemies[ResourceLoader.mapIndex - 1][ResourceLoader.randomRange(0,
                      ResourceLoader.mapEnemies[ResourceLoader.mapIndex - 1].length)];

                    enemyTypes[i] = enemyType;
                    if (enemyCount == 3) {
                        // In a three-enemy fight, a 25 or 26 in slot 1 or 2 makes slots 1 and 2 be
                        // rewritten from lancerList, so those two types are replaced instead of
                        // kept as rolled.
                        if (enemyTypes[1] == 25 || enemyTypes[1] == 26
                          || enemyTypes[2] == 25 || enemyTypes[2] == 26) {
                            if (i == 1) {
                                // A 25 in slot 1 becomes 14 or 18 depending on whether a roll from
                                // randomRange(1, 11) is even; any other value there becomes 20.
                                enemyType = enemyTypes[i] == 25 ? lancerList[(ResourceLoader.randomRange(1,
                                  11) % 2) == 0 ? 0 : 1] : lancerList[2];
                            } else if (i == 2) {
                                // A 25 in slot 2 copies the already rewritten slot 1, otherwise
                                // slot 2 becomes 20; this relies on slot 1 having been rewritten
                                // on the previous pass.
                                enemyType = enemyTypes[i] == 25
                                  ? enemyTypes[1]
                                  : lancerList[2];
                            }
                            enemyTypes[i] = enemyType;
                        } else {
                            // Without types 25 or 26, the third enemy is pulled toward matching
                            // the second: if the first two differ and the third equals the first,
                            // or if the first two match and the third differs, it takes slot 1's
                            // type.
                            if (i == 2) {
                                if (enemyTypes[0] != enemyTypes[1]) {
                                    if (enemyType == enemyTypes[0]
                                      && enemyType != enemyTypes[1]) {
                                        enemyType = enemyTypes[1];
                                    }
                                } else if (enemyType != enemyTypes[1]) {
                                    enemyType = enemyTypes[1];
                                }
                            }
                        }
                    }
                    enemies[i].init(ResourceLoader.enemyStats[enemyType], i,
                      ResourceLoader.battlePositions[(enemyCount - 1) * enemyCount + i * 2], ResourceLoader.battlePositions[(enemyCount - 1)
                        * enemyCount + (i * 2 + 1)], enemyType, encounterId > 39);

                    ResourceLoader.loadEnemyImages(enemyType);
                }
            }
            cursorFrame = 0;
            resetUnitStats();
            ResourceLoader.loadFightImages();

        } catch (Exception e) {
            System.out.println(" load fight res err : " + e);
        }
    }


    static int findFreeSlot() {
        for (int i = 0; i < slotIds.length; i++) {
            if (slotIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }


    static void filterBattleRows(int minType) {
        smithyScreen = 0;
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
        itemCount = 0;
        for (int i = 0; i < ChaseController.activeSlots.length; i++) {
            if (minType == 25) {
                // With minType 25 the list keeps types 26 to 40 and those above 92; any other
                // minType keeps everything at or above it.
                if ((ChaseController.activeSlots[i][0] > minType
                  && ChaseController.activeSlots[i][0] <= 40) || ChaseController.activeSlots[i][0] > 92) {
                    int slot = findFreeSlot();
                    if (slot != -1) {
                        slotIds[slot] = i;
                    }
                    // itemCount counts every match even after slotIds is full, so it can exceed
                    // the number of usable entries.
                    itemCount++;
                }
            } else if (ChaseController.activeSlots[i][0] >= minType) {
                int slot = findFreeSlot();
                if (slot != -1) {
                    slotIds[slot] = i;
                }
                itemCount++;
            }
        }
    }


    static void filterByType(int type) {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
        itemCount = 0;
        for (int i = 0; i < ChaseController.activeSlots.length; i++) {
            if (ChaseController.activeSlots[i][1] == type) {
                int slot = findFreeSlot();
                if (slot != -1) {
                    slotIds[slot] = i;
                }
                itemCount++;
            }
        }
    }


    static void filterItemsOfKind(int kind) {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }

        itemCount = 0;
        for (int i = 0; i < ChaseController.entryTable.length; i++) {
            if (ChaseController.entryTable[i][0] != -1) {
                int slot = findFreeSlot();
                // kind -1 lists every occupied entry.
                if (kind == -1) {
                    if (slot != -1) {
                        slotIds[slot] = i;
                    }
                    itemCount++;
                } else {
                    if (ChaseController.entryTable[i][1]
                      == kind) {
                        if (slot != -1) {
                            slotIds[slot] = i;
                        }
                        itemCount++;
                    }
                }
            }
        }
    }


    static void filterItemsNotOfKind(int kind) {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }

        itemCount = 0;
        for (int i = 0; i < ChaseController.entryTable.length; i++) {
            if (ChaseController.entryTable[i][0] != -1) {
                int slot = findFreeSlot();
                if (ChaseController.entryTable[i][1]
                  != kind) {
                    if (slot != -1) {
                        slotIds[slot] = i;
                    }
                    itemCount++;
                }
            }
        }
    }


    // the last element of the array is never handed out
    static Sprite findFreeSprite(Sprite[] spriteArray) {
        for (int i = 0; i < spriteArray.length - 1; i++) {
            if (!spriteArray[i].fresh) {
                return spriteArray[i];
            }
        }
        return null;
    }


    static int findFreeEffect() {
        for (int i = 0; i < effects.length; i++) if (!effects[i].fresh) {
            return i;
        }
        return -1;
    }


    static void updateEffects() {
        if (effects == null) {
            return;
        }

        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                if (effects[i].fresh) {
                    effects[i].nextFrame();

                    // An effect whose target enemy went inactive is stopped and releases that
                    // enemy's action mode; inactive effects still holding a target release it too.
                    if (effects[i].targetIndex != -1 && !enemies[effects[i].targetIndex].fresh) {
                        effects[i].fresh = false;

                        enemies[effects[i].targetIndex].actionMode = 0;
                        effects[i].targetIndex = -1;
                    }
                } else {
                    if (effects[i].targetIndex != -1) {
                        enemies[effects[i].targetIndex].actionMode = 0;
                        effects[i].targetIndex = -1;
                    }
                }
            }
        }
    }


    static void updateOverlays() {
        // Only the first length-3 overlays animate; the last three serve as bubbles.
        for (int i = 0; i < overlays.length - 3; i++) if (overlays[i].fresh) {
            overlays[i].nextFrameOrStop();
        }
    }


    static void drawEffects(Graphics graphics) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].fresh) {
                effects[i].update(graphics);
            }
        }
    }


    static int findFreeOverlay() {
        for (int i = 0; i < overlays.length - 3; i++) if (!overlays[i].fresh) {
            return i;
        }
        return -1;
    }


    // the slots from index 3 on hold the bubbles
    static int findFreeOverlayFromThree() {
        for (int i = 3; i < overlays.length; i++) {
            if (!overlays[i].fresh) {
                return i;
            }
        }
        return -1;
    }


    static void drawOverlays(Graphics graphics) {
        for (int i = 0; i < overlays.length - 3; i++) {
            if (overlays[i].fresh) {
                // The clip is reset to the full 240x320 screen because earlier drawing may have
                // narrowed it.
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                overlays[i].update(graphics);
            }
            // Each loop pass also draws the bubble three slots ahead, so the bubble slots must
            // number exactly three for every index to be covered.
            overlays[3 + i].drawBubble(graphics);
        }
    }


    static void addOverlay(int bubbleX, int bubbleY, int number, boolean important) {
        int slot = findFreeOverlayFromThree();
        if (slot != -1) {
            overlays[slot].showBubble(bubbleX, bubbleY, number, important);
        }
    }


    static boolean allOverlaysFree() {
        for (int i = 0; i < overlays.length; i++) {
            if (overlays[i].fresh) {
                return false;
            }
        }
        return true;
    }


    static void updateMapObjects() {
        if (subState == 10 || subState == 11 || mapObjects == null) {
            return;
        }

        for (int i = 0; i < mapObjects.length; i++) {
            if (mapObjects[i] == null || !mapObjects[i].fresh) {
                continue;
            }
            mapObjects[i].update();
        }
    }


    static int findActorInRect(int[] rect, int group) {
        for (int i = 0; i < actors[group].length; i++) {
            // Only live actors not in state 2 are tested; the updated flag is cleared on actors
            // that miss the rectangle.
            if (!actors[group][i].fresh || actors[group][i].nextState == 2) {
                continue;
            }
            if (actors[group][i].overlapsRect(rect)) {
                return i;
            }
            actors[group][i].updated = false;
        }
        return -1;
    }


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
                if (!mapObjects[index].triggered && !mapObjects[index].opened && mapObjects[index].kind != 14 && mapObjects[index].kind != 15) {
                    if (mapObjects[index].kind != 8 && mapObjects[index].kind != 9) {
                        mapObjects[index].contacted = touchesPlayer(mapObjects[index].posX, mapObjects[index].posY, mapObjects[index].width, mapObjects[index].height, false);
                    } else {
                        mapObjects[index].contacted = touchesPlayer(mapObjects[index].innerX, mapObjects[index].innerY, mapObjects[index].innerWidth, mapObjects[index].innerHeight, false);
                    }
                } else {
                    mapObjects[index].contacted = touchesPlayer(mapObjects[index].posX, mapObjects[index].posY, mapObjects[index].width, mapObjects[index].height, true);
                }
                // untouched counts every non-null object that is not a touched exit, kind 16. The
                // flag is cleared only when that count equals the array length, so any null slot
                // keeps a previously set flag in place.
                if (mapObjects[index].contacted && mapObjects[index].kind == 16) {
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
        int playerLeft = player.posX - (player.width >> 1);
        int playerTop = player.posY - player.height;
        int playerWidth = player.width;
        int playerHeight = player.height;
        int objLeft = objX - (objWidth >> 1);
        if (playerLeft + (useReach ? player.dx : 0) <= objLeft + objWidth && playerLeft + playerWidth + (useReach ? player.dx : 0) >= objLeft
                && playerTop + (useReach ? player.dy : 0) <= objY && playerTop + playerHeight + (useReach ? player.dy : 0) >= objY - objHeight) {
            return true;
        }
        return false;
    }


    static void addEffectAt(int x, int y, int number) {
        addOverlay(x - 10, y - 45, number, true);
    }


    static void updateCountdown() {
        // Ticks count up to 16 before one second is taken off. The check uses a post-increment, so
        // one second lasts 17 calls.
        if (countdownActive && countdownTicks++ >= 16) {
            countdownTicks = 0;
            countdownSeconds--;
        }
        // At zero the running countdown ends in the game over screen.
        if (countdownActive && countdownSeconds <= 0) {
            countdownActive = false;
            setSubState(5);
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
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            graphics.fillRect(SCREEN_WIDTH - 50, 20, 40, 20);
            graphics.setColor(16773120);
            graphics.drawRect(SCREEN_WIDTH - 50, 20, 40, 20);
            // Blink red during the last minute
            if (countdownSeconds < 60 && (countdownTicks & 1) == 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(buffer.toString(), SCREEN_WIDTH - 45, 22, 20);
        }
    }


    static void drawSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawShadowText(graphics, "\u786e\u5b9a", 9, SCREEN_HEIGHT - 30, 12640373, 20);
        drawShadowText(graphics, "\u8fd4\u56de", SCREEN_WIDTH - 40, SCREEN_HEIGHT - 30, 12640373, 20);
    }


    public static void checkQuests(int item) {
        checkQuestCompletion(item);
        if (!questDialogShown) {
            checkQuestStart(item);
        }
        questDialogShown = false;
    }


    public static void checkQuestCompletion(int item) {
        for (int quest = 0; quest < eventData.length; quest++) {
            // Only quests in state 1 (running) are checked. State 0 means not started and 2 means
            // finished. Quest columns 4 and 8 decide whether completion comes from an item or from
            // an event.
            if (questStates[quest] == 1) {
                if (item != -1) {
                    if (eventData[quest][4] == item) {
                        if (eventData[quest][2] != -1) {
                            if (isQuestFulfilled(quest, item)) {
                                questStates[quest] = 2;
                                if (quest != 8) {
                                    questPopupOn = true;
                                }
                                resetQuestProgress();
                                if (eventData[quest][7] != -1 && isFacingNpc(true)) {
                                    showDialog(eventData[quest][7]);
                                    setSubState(6);
                                    questDialogShown = true;
                                }
                                if (eventData[quest][9] != -1) {
                                    giveQuestReward(quest);
                                }
                            } else if (eventData[quest][6] != -1) {
                                if (eventData[quest][3] == item && isFacingNpc(true)) {
                                    showDialog(eventData[quest][6]);
                                    setSubState(6);
                                } else {
                                    if (isFacingNpc(true)) {
                                        if (quest == 5) {
                                            showDialog(16);
                                        } else {
                                            showDialog(actors[0][partnerIndex].defaultDialog);
                                        }
                                    }
                                    setSubState(6);
                                }
                            }
                        } else {
                            questStates[quest] = 2;
                            questPopupOn = true;
                            if (eventData[quest][7] != -1 && isFacingNpc(true)) {
                                showDialog(eventData[quest][7]);
                                setSubState(6);
                                questDialogShown = true;
                            }
                            if (eventData[quest][9] != -1) {
                                giveQuestReward(quest);
                            }
                        }
                    } else if (eventData[quest][3] == item && isFacingNpc(true)) {
                        showDialog(eventData[quest][6]);
                        setSubState(6);
                    } else if (isFacingNpc(true)) {
                        showDialog(actors[0][partnerIndex].defaultDialog);
                        setSubState(6);
                    }
                } else if (questStates[quest] == 1 && eventData[quest][4] <= 0 && Math.abs(eventData[quest][4]) == eventData[quest][8] && isQuestFulfilled(quest, item)) {
                    questStates[quest] = 2;
                    questPopupOn = true;
                    resetQuestProgress();
                    if (eventData[quest][8] != -1) {
                        enterStage(eventData[quest][8]);
                    }
                }
            }
        }
    }


    public static void checkQuestStart(int item) {
        for (int quest = 0; quest < eventData.length; quest++) {
            if (questStates[quest] == 0) {
                // Only one quest runs at a time
                if (quest != 0 && questStates[quest - 1] == 1) {
                    return;
                }
                if (item != -1) {
                    if (eventData[quest][3] == item) {
                        if (eventData[quest][1] != -1) {
                            if (canStartQuest(quest)) {
                                questStates[quest] = 1;
                                currentQuest = quest;
                                if (quest != 8) {
                                    questPopupOn = true;
                                }
                                if (eventData[quest][5] != -1 && isFacingNpc(true)) {
                                    showDialog(eventData[quest][5]);
                                    setSubState(6);
                                }
                            } else if (isFacingNpc(true)) {
                                showDialog(actors[0][partnerIndex].defaultDialog);
                                setSubState(6);
                            }
                        } else {
                            questStates[quest] = 1;
                            questPopupOn = true;
                            if (eventData[quest][5] != -1 && isFacingNpc(true)) {
                                showDialog(eventData[quest][5]);
                                setSubState(6);
                            }
                        }
                    } else if (isFacingNpc(true)) {
                        showDialog(actors[0][partnerIndex].defaultDialog);
                        setSubState(6);
                    }
                } else if (questStates[quest - 1] == 2 && eventData[quest][3] <= 0 && Math.abs(eventData[quest][3]) == eventData[quest][8] && eventData[quest][1] != -1 && canStartQuest(quest)) {
                    questStates[quest] = 1;
                    currentQuest = quest;
                    questPopupOn = true;
                    if (eventData[quest][8] != -1) {
                        enterStage(eventData[quest][8]);
                    }
                }
            }
        }
    }


    private static void resetQuestProgress() {
        questProgress = 0;
        questGoalMet = false;
        BattleUnit2.eventFired = false;
    }


    public static void giveQuestReward(int quest) {
        ResourceLoader.rewardItem = eventData[quest][9];
        ResourceLoader.rewardCount = questRewards[quest][1];
        switch (questRewards[quest][0]) {
            case 1:
                ResourceLoader.money += questRewards[quest][1];
                break;
            case 2:
                // Kind 2 adds the item once per unit of the reward amount. Kind 1 adds money, and
                // kind 3 adds a single item, or a fixed set of three when the item id is 0.
                for (int count = 0; count < ResourceLoader.rewardCount; count++) {
                    ChaseController.registerSlot(ResourceLoader.rewardItem, ResourceLoader.itemTable[ResourceLoader.rewardItem][1], ResourceLoader.itemTable[ResourceLoader.rewardItem][2], ResourceLoader.itemTable[ResourceLoader.rewardItem][ResourceLoader.itemTable[ResourceLoader.rewardItem].length - 1], true, -1);
                }
                break;
            case 3:
                {
                    if (eventData[quest][9] == 0) {
                        ChaseController.registerSlot(26, ResourceLoader.itemTable[26][1], ResourceLoader.itemTable[26][2], ResourceLoader.itemTable[ResourceLoader.rewardItem][ResourceLoader.itemTable[ResourceLoader.rewardItem].length - 1], false, -1);
                        ChaseController.registerSlot(99, ResourceLoader.itemTable[99][1], ResourceLoader.itemTable[99][2], ResourceLoader.itemTable[ResourceLoader.rewardItem][ResourceLoader.itemTable[ResourceLoader.rewardItem].length - 1], false, -1);
                        ChaseController.registerSlot(104, ResourceLoader.itemTable[104][1], ResourceLoader.itemTable[104][2], ResourceLoader.itemTable[ResourceLoader.rewardItem][ResourceLoader.itemTable[ResourceLoader.rewardItem].length - 1], false, -1);
                        break;
                    }
                    ChaseController.registerSlot(ResourceLoader.rewardItem, ResourceLoader.itemTable[ResourceLoader.rewardItem][1], ResourceLoader.itemTable[ResourceLoader.rewardItem][2], ResourceLoader.itemTable[ResourceLoader.rewardItem][ResourceLoader.itemTable[ResourceLoader.rewardItem].length - 1], true, -1);
                    break;
                }
            default:
                break;
        }
    }


    private static boolean canStartQuest(int quest) {
        switch (questStartRules[quest][0]) {
            case 0:
                // Kind 0 requires the quest before this one to be finished, so it must not be used
                // for quest 0.
                if (questStates[quest - 1] == 2) {
                    if (quest == 8) {
                        for (int slot = 0; slot < ChaseController.entryTable.length; slot++) {
                            // For quest 8, the item that quest 7 needed is taken out of the
                            // inventory, one removal for each counted step.
                            if (ChaseController.entryTable[slot][0] == questGoals[7][1] && ChaseController.entryTable[slot][4] >= questGoals[7][2]) {
                                for (int count = 0; count < questProgress; count++) {
                                    ChaseController.releaseSlot(slot, 12);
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
        switch (questGoals[quest][0]) {
            case 0:
                if (item != -1 && item == questGoals[quest][1]) {
                    return true;
                }
                break;
            case 1:
                for (int slot = 0; slot < ChaseController.entryTable.length; slot++) {
                    if (ChaseController.entryTable[slot][0] == questGoals[quest][1] && ChaseController.entryTable[slot][4] >= questGoals[quest][2]) {
                        System.out.println("jjjjjjjjjjjjjjjjjjjjjjjj");
                        if (item != -1 && item == eventData[quest][4] && quest != 7) {
                            for (int count = 0; count < questProgress; count++) {
                                ChaseController.releaseSlot(slot, 12);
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
                if (questGoalMet) {
                    return true;
                }
                break;
            case 3:
                if (questProgress >= questGoals[quest][2]) {
                    return true;
                }
                break;
            case 4:
                if (phase == PHASE_IDLE) {
                    if (quest == 8) {
                        showDialog(26);
                    }
                    setSubState(6);
                }
                break;
            case 6:
                {
                    // Required item ids and the amount needed of each
                    byte[] itemIds = {57, 68, 44, 51};
                    byte[] amounts = {10, 10, 10, 10};
                    int[] slots = new int[itemIds.length];
                    int found = 0;
                    for (int slot = 0; slot < ChaseController.entryTable.length; slot++) {
                        for (int need = 0; need < itemIds.length; need++) {
                            if (ChaseController.entryTable[slot][0] == itemIds[need] && ChaseController.entryTable[slot][4] >= amounts[need]) {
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
                        if (item != -1 && item == eventData[quest][4]) {
                            for (int need = 0; need < itemIds.length; need++) {
                                for (int count = 0; count < amounts[need]; count++) {
                                    ChaseController.releaseSlot(slots[need], 11);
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
        int playerLeft = player.posX - (player.width >> 1);
        int npcLeft = player.partner.posX - (player.partner.width >> 1);
        switch (player.frameSet) {
            case 0:
                if (player.posY > player.partner.posY && playerLeft <= npcLeft + player.partner.width && playerLeft + player.width >= npcLeft) {
                    if (turnNpc) {
                        player.partner.baseFrame = 1;
                        player.partner.frameSet = 1;
                    }
                    return true;
                }
                break;
            case 1:
                if (player.posY < player.partner.posY - player.partner.height && playerLeft <= npcLeft + player.partner.width && playerLeft + player.width >= npcLeft) {
                    if (turnNpc) {
                        player.partner.baseFrame = 0;
                        player.partner.frameSet = 0;
                    }
                    return true;
                }
                break;
            case 2:
                if (playerLeft >= npcLeft + player.partner.width && player.posY >= player.partner.posY - player.partner.height && player.posY - player.height <= player.partner.posY) {
                    if (turnNpc) {
                        player.partner.baseFrame = 3;
                        player.partner.frameSet = 3;
                    }
                    return true;
                }
                break;
            case 3:
                if (playerLeft <= npcLeft && player.posY >= player.partner.posY - player.partner.height && player.posY - player.height <= player.partner.posY) {
                    if (turnNpc) {
                        player.partner.baseFrame = 2;
                        player.partner.frameSet = 2;
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // Failing the facing test clears the saved direction, so resetDialog will not restore the
        // NPC's facing.
        player.partner.savedDirection = -1;
        return false;
    }


    public static void showDialog(int id) {
        dialogActive = true;
        dialogId = id;
        remainingText = dialogTexts[dialogId];
        pageText = nextDialogSegment();
        ResourceLoader.loadTransImages();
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
                    if (subState == 11) {
                        dialogActive = false;
                        setSubState(10);
                    } else {
                        ResourceLoader.clearTransImagesAll();
                        dialogActive = false;
                        // The cutscene for quest 2 done with quest 3 not yet started takes
                        // priority over every NPC-specific follow-up below: wipe 10, which then
                        // starts quest 3 through checkQuests(-1).
                        if (questStates[2] == 2 && questStates[3] == 0) {
                            wipeType = 10;
                            tick = 0;
                            frameTick = 0;
                        } else {
                            if (actors[0][partnerIndex].getRange() == 1) {
                                if (menuType != 9) {
                                    actors[0][partnerIndex].hasNews = false;
                                    countQuestVisit();
                                    setSubState(1);
                                }
                            } else if (pendingDialog != -1) {
                                setSubState(1);
                            } else if (ResourceLoader.stageId >= 3 && ResourceLoader.stageId <= 62) {
                                subState = 1;
                            } else {
                                subState = 0;
                            }
                            if (actors[0][partnerIndex].actionId == 2 && dialogId == 228 && questStates[1] == 2) {
                                setSubState(7);
                            } else if (actors[0][partnerIndex].actionId == 4) {
                                currentMenu = 0;
                                menuState = 8;
                                setSubState(3);
                            } else if (actors[0][partnerIndex].actionId == 6) {
                                currentMenu = 8;
                                menuState = 8;
                                setSubState(3);
                            } else if (actors[0][partnerIndex].actionId == 13) {
                                currentMenu = 1;
                                menuState = 8;
                                setSubState(3);
                            }
                            // Dialogs 25 and 37 move the game into phase 3. The other listed ids
                            // start their own follow-ups, such as paying quest 8's reward or
                            // starting the countdown.
                            if (dialogId != 25 && dialogId != 37) {
                                if (dialogId == 26) {
                                    giveQuestReward(8);
                                    questStates[8] = 2;
                                    questPopupOn = true;
                                } else if (dialogId == 229) {
                                    menuEnabled = false;
                                    setSubState(9);
                                } else if (dialogId == 252) {
                                    countdownActive = true;
                                    countdownSeconds = 180;
                                }
                            } else {
                                phase = PHASE_REVEAL;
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
        if (questStates[currentQuest] == 1 && questGoals[currentQuest][0] == 3) {
            questProgress++;
            // NPC ids from 29 upward map to visitedNpcs slots starting at 0.
            visitedNpcs[actors[0][partnerIndex].actionId - 29] = 1;
            if (questProgress >= questGoals[currentQuest][2]) {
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
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(ResourceLoader.transImages[2], 0, SCREEN_HEIGHT - ResourceLoader.transImages[2].getHeight(), 20);
        // Portraits are 20x20 cells, six per row
        ResourceLoader.drawImageRegion(graphics, 20 * (portraitIndex % 6), 20 * (portraitIndex / 6), 20, 20, 14, SCREEN_HEIGHT - 78 - 12, ResourceLoader.transImages[3]);
        drawTextBox(graphics, dialogLines[3][speakerIndex], 89, 233, 10, 17);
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
            int cut = rest.indexOf("\n");
            // A forced line break is honoured only when the text before it fits. Otherwise the
            // line is wrapped by width as though no break were there.
            if (cut > 0 && font.stringWidth(rest.substring(0, cut - 1)) >= maxWidth) {
                cut = -1;
            }
            if (cut == -1) {
                if (lastCut > rest.length()) {
                    cut = rest.length();
                } else {
                    cut = lastCut;
                    // The step walks the cut point down while the prefix is too wide and up while
                    // it fits. It stops at the last length that still fits, or at the end of the
                    // text.
                    int step = font.stringWidth(rest.substring(0, cut)) > maxWidth ? -1 : 1;
                    if (cut < rest.length()) {
                        do {
                            if (font.stringWidth(rest.substring(0, cut)) <= maxWidth
                                    && font.stringWidth(rest.substring(0, cut + 1)) > maxWidth) {
                                break;
                            }
                            cut += step;
                        } while (cut != rest.length());
                    }
                }
            }
            lastCut = cut;
            lineCount++;
            // textLines holds 20 entries, because resetDialog allocates it that way. A page whose
            // text wraps to more than 20 lines overflows the array.
            textLines[lineCount - 1] = rest.substring(0, cut);
            if (cut == rest.length()) {
                rest = "";
                continue;
            }
            rest = rest.substring(cut);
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
        if (player.partner != null && player.partner.savedDirection != -1) {
            player.partner.frameSet = player.partner.baseFrame = player.partner.savedDirection;
        }
        textLines = new String[20];
        player.partner = null;
        System.gc();
    }


    /**
     * Builds a w*h ARGB buffer of black pixels that all share alpha a, which should be 0-255. For
     * example, w=2, h=1, a=128 gives two pixels of 0x80000000.
     */
    static int[] createAlphaFill(int w, int h, int a) {
        int[] argb = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            argb[i] = a << 24 | 0x000000;
        }
        return argb;
    }


    /**
     * Builds a w*h ARGB buffer that all shares alpha a. The OR keeps the 0x50 alpha bits of the
     * constant, so the result alpha is a|0x50, not a alone.
     */
    static int[] createTintFill(int w, int h, int a) {
        int[] argb = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            argb[i] = a << 24 | 0x50ff0000;
        }
        return argb;
    }


    static void drawTitleBanner(Graphics g) {
        String text = "";
        // Only menu modes 0 and 1 draw anything. Any other mode leaves the screen untouched.
        if (subState == 0 || subState == 1) {
            if (subState == 1) {
                // The stage number is shown relative to its map, five stages per map, offset by 2.
                // For example, mapIndex=2 and stageId=9 gives "2 - 2".
                text = new StringBuffer().append("封印神殿 ").append(ResourceLoader.mapIndex).append(" - ").append(ResourceLoader.stageId - 5 * (ResourceLoader.mapIndex - 1) - 2).toString();
            } else {
                // Map 1 indexes the dialog row directly by stageId. Other maps subtract 60, so
                // stageId must be at least 60 there.
                text = ResourceLoader.mapIndex == 1 ? dialogLines[4][ResourceLoader.stageId] : dialogLines[4][ResourceLoader.stageId - 60];
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // While fadeProgress is below 25 the stage title banner is shown. After that only the
            // turn counter is drawn.
            if (fadeProgress < 25) {
                g.setColor(16777215);
                g.fillRoundRect(60, 8, 120, 25, 10, 10);
                g.setColor(3684560);
                g.fillRoundRect(60 + 3, 8 + 3, 114, 19, 10, 10);
                g.setColor(0);
                g.drawRoundRect(60, 8, 120, 25, 10, 10);
                g.drawRoundRect(60 + 3, 8 + 3, 114, 19, 10, 10);
                drawShadowText(g, text, 120, 12, 16777215, 17);
            } else {
                g.drawImage(ResourceLoader.goldImage, 180, 1, 20);
                g.setColor(0);
                // The count is drawn twice, one pixel apart, in black then yellow, which gives it
                // a drop shadow.
                g.drawString(new StringBuffer().append("").append(ResourceLoader.money).toString(), 180 + 14, 2, 20);
                g.setColor(16773120);
                g.drawString(new StringBuffer().append("").append(ResourceLoader.money).toString(), 180 + 14, 3, 20);
            }
        }
    }


    /**
     * Arms a screen shake. shakeStepX and shakeStepY are the x and y step sizes, and shakeFramesX
     * and shakeFramesY are how many frames each axis still shakes.
     */
    static void setShake(int stepX, int stepY, int framesX, int framesY) {
        shakeStepX = stepX;
        shakeStepY = stepY;
        shakeFramesX = framesX;
        shakeFramesY = framesY;
    }


    /**
     * Each frame moves the view by the step and then negates the step, so the view jitters back
     * and forth. With an even count it ends where it started.
     */
    static void updateShake() {
        if (shakeFramesY > 0) {
            ResourceLoader.viewY += shakeStepY;
            shakeStepY = -shakeStepY;
            shakeFramesY--;
        }
        if (shakeFramesX > 0) {
            ResourceLoader.viewX += shakeStepX;
            shakeStepX = -shakeStepX;
            shakeFramesX--;
        }
    }


    // RC4 key schedule
    private void initRc4(byte[] bArr) {
        for (int i = 0; i < 256; i++) {
            keyBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The key byte is used cyclically, so any key length from 1 to 256 is accepted. An
            // empty key throws on the modulo.
            j = ((j + keyBuffer[i]) + bArr[i % bArr.length]) & 255;
            byte b = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = b;
        }
        // Resets the stream position so the keystream starts fresh for this key.
        frameCount = 0;
        cleanupStep = 0;
    }


    /**
     * Hashes the bytes from last to first, starting from 147 and multiplying by 147. This is the
     * value the expectedDigest fields are compared against.
     */
    private static final int hashString(String s) {
        byte[] chars = s.getBytes();
        int hash = 147;
        try {
            int length = chars.length;
            while (length > 0) {
                length--;
                hash = (hash * 147) ^ chars[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }


    /**
     * Returns 0 until incrementReadyLevel has run at least once.
     */
    public static long currentTimeGated() {
        if (dataIndex < 1) {
            return 0L;
        }
        return System.currentTimeMillis();
    }


    /**
     * Returns null until the ready level is at least 1. Without a class, the path is made absolute
     * so it resolves from the jar root.
     */
    public static InputStream getResourceStream(Class cls, String path) {
        if (dataIndex < 1) {
            return null;
        }
        if (cls != null) {
            return cls.getResourceAsStream(path);
        }
        if (!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
        }
        return "".getClass().getResourceAsStream(path);
    }


    private String decodeName(String str) {
        char[] cArr = new char[str.length()];
        str.getChars(0, str.length(), cArr, 0);
        int i = 0;
        for (int i2 = 0; i2 < cArr.length; i2++) {
            // Each char is decremented and then XORed with its position.
            cArr[i2] = (char) ((cArr[i2] - 1) ^ i);
            i++;
        }
        return new String(cArr);
    }


    // RC4 keystream applied to len bytes
    private void rc4Crypt(byte[] input, int offset, byte[] output, int i, int len) {
        // The state is kept in locals and written back at the end. This lets successive calls
        // continue one keystream.
        int iFrameCount = frameCount;
        int iCleanupStep = cleanupStep;
        for (int start = 0; start < len; start++) {
            iFrameCount = (iFrameCount + 1) & 255;
            iCleanupStep = (iCleanupStep + keyBuffer[iFrameCount]) & 255;
            byte tmp = keyBuffer[iFrameCount];
            keyBuffer[iFrameCount] = keyBuffer[iCleanupStep];
            keyBuffer[iCleanupStep] = tmp;
            output[i + start] = (byte) (input[offset + start]
                    ^ keyBuffer[(keyBuffer[iFrameCount] + keyBuffer[iCleanupStep]) & 255]);
        }
        frameCount = iFrameCount;
        cleanupStep = iCleanupStep;
    }


    /**
     * Loads the standard SHA-1 initial state into hashA-hashD and frame. decodeTime counts the
     * bits hashed so far.
     */
    private final void resetSha1() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        frame = 0;
        decodeTime = 0L;
        hashPendingLength = 0;
        frame = -1009589776;
        // Fresh buffers are needed because finishSha1 nulls them. Hashing again without this reset
        // throws.
        dataBytes = new byte[64];
        dataInts = new int[80];
    }


    private static void writeInt(byte[] block, int i, int value) {
        block[i] = (byte) (value >>> 24);
        block[i + 1] = (byte) (value >>> 16);
        block[i + 2] = (byte) (value >>> 8);
        block[i + 3] = (byte) value;
    }


    // SHA-1 compression of one 64-byte block
    private void processSha1Block(byte[] block, int i) {
        int[] w = dataInts;
        for (int t = 0; t < 16; t++) {
            w[t] = (block[i] << 24)
                    | ((block[i + 1] & 255) << 16)
                    | ((block[i + 2] & 255) << 8)
                    | (block[i + 3] & 255);
            i += 4;
        }
        // Message schedule: each word is the XOR of four earlier words, rotated left by 1.
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = (x << 1) | (x >>> 31);
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = frame;
        int t = 0;
        for (; t < 20; t++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        frame += e;
        // Adds one 64-byte block's worth of bits to the length count.
        decodeTime += 512L;
    }


    private final void finishSha1(byte[] digest, int off) {
        byte[] block = dataBytes;
        if (block != null) {
            int pending = hashPendingLength;
            // Total message length in bits. For example, 3 blocks plus 5 pending bytes gives
            // 1536+40=1576.
            long bits = decodeTime + (pending << 3);
            block[pending++] = (byte) 128;
            // More than 56 bytes leaves no room for the 8-byte length, so an extra padding block
            // is hashed first.
            if (pending > 56) {
                while (pending < 64) {
                    block[pending++] = 0;
                }
                processSha1Block(block, 0);
                pending = 0;
            }
            while (pending < 56) {
                block[pending++] = 0;
            }
            writeInt(block, 56, (int) (bits >> 32));
            writeInt(block, 60, (int) bits);
            processSha1Block(block, 0);
            // After this point the digest is fixed. A second call only rewrites the same 20 bytes.
            dataBytes = null;
            dataInts = null;
        }
        writeInt(digest, off, hashA);
        writeInt(digest, off + 4, hashB);
        writeInt(digest, off + 8, hashC);
        writeInt(digest, off + 12, hashD);
        writeInt(digest, off + 16, frame);
    }


    private final byte[] digest() {
        byte[] out = new byte[20];
        finishSha1(out, 0);
        return out;
    }


    private final void updateSha1(byte[] input, int offset, int len) {
        int fill;
        // First tops up the partly filled block. If len cannot fill it, the bytes are appended
        // below instead.
        if (hashPendingLength > 0) {
            fill = 64 - hashPendingLength;
            if (len >= fill) {
                System.arraycopy(input, offset, dataBytes, hashPendingLength, fill);
                processSha1Block(dataBytes, 0);
                hashPendingLength = 0;
                offset += fill;
                len -= fill;
            }
        }
        // Whole blocks are hashed straight from the input without copying.
        while (len >= 64) {
            processSha1Block(input, offset);
            offset += 64;
            len -= 64;
        }
        System.arraycopy(input, offset, dataBytes, hashPendingLength, len);
        hashPendingLength += len;
    }


    public static Displayable getCurrentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        if (dataIndex < 1) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }


    private void incrementReadyLevel() {
        dataIndex++;
    }


    private static int readInt(byte[] block, int offset) {
        return ((block[offset] & 255) << 24)
                | ((block[offset + 1] & 255) << 16)
                | ((block[offset + 2] & 255) << 8)
                | (block[offset + 3] & 255);
    }


    // Decrypts and checks the payload: RC4 keyed by SHA-1 of header and password, SHA-1 trailer
    private byte[] decryptPayload(byte[] password, byte[] encrypted) {
        int length = encrypted.length;
        // Layout: a version byte, 7 header bytes, then the RC4 body. The body's last 20 bytes are
        // a SHA-1 trailer. The 36-byte minimum is 8 header + 8 length/sentinel + 20 trailer.
        if (length < 36 || encrypted[0] != formatVersion) {
            throw new IllegalArgumentException();
        }
        resetSha1();
        updateSha1(encrypted, 1, 7);
        updateSha1(password, 0, password.length);
        // The RC4 key is SHA-1 over the 7 header bytes after the version, plus the password.
        initRc4(digest());
        byte[] plain = new byte[length - 8];
        rc4Crypt(encrypted, 8, plain, 0, length - 8);
        resetSha1();
        updateSha1(encrypted, 0, 8);
        // The check covers the full 8-byte header and the plaintext minus its trailer. For
        // example, length 100 gives a 92-byte plaintext, 72 bytes hashed, and a trailer at 72..91.
        updateSha1(plain, 0, length - 28);
        byte[] check = digest();
        for (int i = 0; i < 20; i++) {
            if (check[i] != plain[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // The plaintext opens with the content length and a -1 sentinel. Any other sentinel
        // rejects the data.
        int contentLength = readInt(plain, 0);
        int sentinel = readInt(plain, 4);
        byte[] output = new byte[contentLength];
        if (sentinel != -1) {
            throw new IllegalArgumentException();
        }
        // Copies length-36 bytes. A stored content length smaller than that throws here.
        System.arraycopy(plain, 8, output, 0, length - 36);
        return output;
    }


    private byte[] decryptKeyData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeName("17b6a=?@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeName(":hb4>2d@").getBytes(), 0, key, 8, 8);
            // Any failure, including a bad format, digest or sentinel, yields null.
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }


    private void loadResources() {
        try {
            data = decryptKeyData();
            int offset = 0;
            for (int index = 0; index < strings.length; index++) {
                // Each string holds a 4-byte big-endian int from the decrypted data, stored as
                // decimal text.
                strings[index] = new StringBuffer().append("").append(((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255)).toString();
                offset += 4;
            }
            // The image bytes start at offset 80 of the decrypted data.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            // Both a null image and any exception end the MIDlet, so the canvas never runs without
            // its resources.
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }


    /**
     * Draws the string in black at four one-pixel offsets and then in white on top, which gives an
     * outlined look.
     */
    private static final void DrawEffect(Graphics g, String str, int xTwo, int yThree) {
        g.setColor(0);
        g.drawString(str, xTwo, yThree - 1, 20);
        g.drawString(str, xTwo - 1, yThree, 20);
        g.drawString(str, xTwo + 1, yThree, 20);
        g.drawString(str, xTwo, yThree + 1, 20);
        g.setColor(16777215);
        g.drawString(str, xTwo, yThree, 20);
    }


    public void initGame() throws Exception {
        ((GameMIDlet) midlet).initialize();
        ((GameMIDlet) midlet).resume();
    }


    private void onIdle() {
    }


    public GameCanvas(MIDlet midlet2) {
        // Resets the offset subtracted in the digest checks before the resources load.
        elapsedMs = 0L;
        midlet = midlet2;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }


    public void startThread() {
        new Thread(this).start();
    }


    // Returns true when the stored digest does not match
    public static boolean verifyDigest11() {
        // The check holds only if loadResources filled strings[11] and elapsedMs is still 0.
        return expectedDigest11 != hashString(strings[11]) - elapsedMs;
    }


    // Returns true when the stored digest does not match
    public static boolean verifyDigest3() {
        return expectedDigest3 != hashString(strings[3]) - elapsedMs;
    }


    // Returns true when the stored digest does not match
    public static boolean verifyDigest17() {
        return expectedDigest17 != hashString(strings[17]) - elapsedMs;
    }
}
