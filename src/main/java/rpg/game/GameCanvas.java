package rpg.game;

import com.nokia.mid.ui.FullCanvas;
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
    int frameCounter5;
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

  static final Font smallFont;
  static final Font largeFont;
  static int frameCounter;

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
   * next to the field it is stored in, such as menuMode2 or menuMode.
   */
  static final byte MODE_NONE = 0;
  static final byte MODE_LIST = 1;
  static final byte MODE_BATTLE = 2;
  static final byte MODE_SHOP = 3;
  static final byte MODE_SAVE = 4;
  static final byte MODE_HELP = 5;

  static int menuMode2;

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

  static int alertType;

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

  static int menuIndex2;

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

  static int battleCount;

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

  static final byte[][] blockLayouts;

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

  static int[] counters;

  static int frameTick;

  static ChaseController camera2;

  static BattleManager battleManager;

  /**
   * These parallel actor arrays are static and shared. drawQueueSize counts the used rows of
   * drawQueue, so rows at or past it must not be read.
   */
  static BattleUnit[] heroes;
  static Creature[][] actors;
  static BattleUnit2[] enemies;
  static Effect[] effects;
  static Effect[] allies;
  static Trap[] effectSprites;
  static int[][] drawQueue;
  static int drawQueueSize;

  /**
   * TRANSITION_LIMIT (222) and BLINK_LIMIT (200) are frame-count ceilings for counters such as
   * frameTick and blinkTimer.
   */
  static final int TRANSITION_LIMIT = 222;

  static boolean done;

  static boolean animating;

  static int[] slotIds;
  static int itemCount;

  static int enemyCount;

  static int chapter;

  static int selectedSlot;

  static int expGain;

  static boolean battleActive;

  static boolean cartoonReady;

  static int resultItem;

  static byte[] order;

  static int frameCounter2;

  static int hintIndex;

  static int animCounter2;
  static int currentStage;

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

  static int screenWidth;
  static int arcAngle;
  static int cursorIndex2;
  static int cursorRow;
  static int scrollDir;
  static int listScrollY;

  static int offsetX;
  static int menuIndex;
  static int tick;

  static boolean mapReady;

  static int returnState;
  static int gold;
  static int experience;
  static boolean firstTurn;

  static int blinkTimer;

  static int turnCount;

  static byte phase;

  static boolean needRedraw;

  static byte[] costTable;
  static int blinkPhase;

  static int countdown;

  static int delayCounter;

  static byte[] equipSlots;

  static int animCounter;

  static int blinkFrame;
  static int frameCount2;
  static int scrollY;

  static boolean busy;
  int mapIndex;

  static final int[] frameTable;

  static final int[] palette;
  static int pageIndex;

  static int npcCursor;
  static boolean gameOver;

  static int worldHeight;
  static boolean ready;

  static boolean pauseFlag;

  static int actionIndex;

  static int damageCount;
  static int spriteCount;

  static int[] expTable;

  static int fadeAlpha;

  static boolean captureScreen;

  static boolean captureRequested;

  static int fadeProgress;

  static int colTotal;
  static int bonusCounter;
  static int dropCounter;
  static int hitCounter;

  static int keyState;

  static boolean actionPending;

  static byte[] script;

  static String[] messages;
  static boolean autoBattle;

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
  static byte[] battleOrder;
  static int[] damageValues;

  static int[] cooldowns;

  static int scriptCounter;

  static int loadedSlots;

  static boolean skipIntro;
  static byte[] eventStates;

  public static final short[][] eventData;

  public static final byte[][] npcFrames;

  public static final byte[][] charData;

  public static final short[][] priceTable;
  static String[][] dialogLines;
  public static String[] dialogSpeakers;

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

  static int mainMenuIndex;

  static int cameraX;

  static boolean loadingDone;

  static int introStep;

  static String[] logLines;

  static boolean paused;

  static int lastKey;

  static final byte[] bossPhases;

  static final short[][] hitBoxes;

  static final byte[][] pathPoints;

  private static String[] stringTable;
  private static byte[] data;
  /**
   * decodeIndex starts at 0 on each new instance. dataIndex is static, so it is not reset when a
   * new canvas is created.
   */
  private int decodeIndex = 0;
  private int bufferSize;
  private long runLimit;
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
  private static int dataIndex;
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
}
