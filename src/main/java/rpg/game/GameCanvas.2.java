package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;

/**
 * Full-screen canvas that also runs as a Runnable. Nearly all game state is held in static fields,
 * so every instance shares one copy and the values last as long as the class stays loaded.
 */
public class GameCanvas extends FullCanvas implements Runnable 
{
    /**
     * Font.getFont may return the nearest font the device has, so the height can differ between
     * handsets. Anything laid out from it should ask the font for its size rather than assume a
     * pixel value.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Nine rows of six bytes, read as three pairs per row. Values must stay within -128..127
     * because the element type is byte.
     */
    static final byte[][] COORDx = {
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
    /**
     * Zero-filled at class load, like the other new int arrays here, until code writes to it.
     */
    static int[] counters = new int[4];
    
    /**
     * Three slots, the same count as Units and order, so code that pairs them by index expects all
     * three to stay at length 3. Elements start as null until they are filled.
     */
    static Hero[] heroes = new Hero[3];

    /**
     * Two groups of 15. The inner length matches the 15 rows of eventData and the other 15-entry
     * tables below. Elements start as null.
     */
    static Creature[][] creatures = new Creature[2][15];
    
    static BattleUnit2[] Units = new BattleUnit2[3];
    /**
     * skills and skillsBuffer have the same length (6), as does equipSlots. Any copy between the
     * two skill arrays by index depends on that match.
     */
    static Effect[] skills = new Effect[6];
    static Effect[] skillsBuffer = new Effect[6];
    /**
     * Starts as null rather than an empty array, so any reader must check for null or run after it
     * has been assigned.
     */
    static Trap[] Effects = null;
    /**
     * 35 rows of 3 ints, all zero until filled.
     */
    static int[][] spawnTable = new int[35][3];
    static int[] slotIds = new int[40];
    static byte[] order = new byte[3];
static int currentStage = 1;
static int imageX = 0;
static int screenWidth = 240;
static int arcAngle = 360;
static int menuIndex = 0;
static int tick = 0;
static boolean mapReady = true;
static int gold = 0;
static int experience = 0;
/**
 * 24 cost entries. Every value fits in a signed byte (the largest is 100). A price above 127 would
 * need a wider element type, or it would wrap to a negative number.
 */
static byte[] costTable = {
				5, 7, 10, 15, 15, 15, 15, 15, 10, 15, 
				25, 25, 30, 35, 50, 70, 10, 15, 20, 40, 
				60, 50, 60, 100,
			};
static int blinkPhase = 0;
    static byte[] equipSlots = new byte[6];
    static int animCounter = 0;
    static int blinkFrame = 0;
/**
 * 14 entries, laid out symmetrically: black to white, a run of white, then back to black. Stepping
 * an index through the whole table therefore rises and falls back.
 */
static final int[] colorTable1 = {
				0x000000, 0x4D4D4D, 0x999999, 0xFFFFFF, 0xFFFFFF,
				0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
				0xFFFFFF, 0x999999, 0x4D4D4D, 0x000000
			};
/**
 * 12 colour entries. This is a different length from colorTable1, so one index cannot be used
 * safely for both tables.
 */
static final int[] colorTable2 = {
				0xB5B5B5, 0x633963, 0x4A184A, 0x311031, 
				0x290029, 
				0x290029, 0x290029, 0x290029, 0x290029, 0x290029, 
				0x310831, 0x391039, 
			};
static boolean gameOver = false;
/**
 * Twice screenWidth (240 × 2 = 480).
 */
static int worldHeight = 480;
/**
 * Null until assigned, like dialogLines and dialogSpeakers. Readers must not index it before then.
 */
static int[] expTable = null;
static int thresholdY = 0;
static int flashAlpha = 0;
static int flashProgress = 0;
/**
 * Static initialisers run in textual order. frameCounter reads smallFont, so that font must stay
 * declared above this line, or it is still null here and class loading fails. For example, a
 * 12-pixel font gives 12 + 2 = 14.
 */
static byte[] script = {2,9,2,9,2,2,2,11,9,2,11,2,2,11,2,2};static int frameCounter = smallFont.getHeight() + 2;
    /**
     * Three entries, the same count as heroes.
     */
    static String[] messages = {"火鸟冲击", "地狱烈火", "箭雨重重"};
/**
 * 0xEB is written in hex but is simply 235. The six values line up in count with skills.
 */
static int[] damageValues = {205, 0xEB, 212, 205, 212, 265};

    static int[] cooldowns = new int[10];
    static byte[] eventStates = new byte[15];

    /**
     * 15 rows of 12 shorts. The row count must stay equal to eventStates, npcFrames, charData,
     * priceTable and bossPhases, because all of them hold 15 entries. In each row, the first value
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
    public static final byte[][] npcFrames = {
            {0, -1}, {0, -1}, {0, -1}, {0, -1},
            {0, -1}, {0, -1}, {0, -1}, {0, -1},
            {0, -1}, {0, -1}, {0, -1}, {0, -1},
            {0, -1}, {0, -1}, {0, -1},
    };
    /**
     * 15 rows of three bytes, one per eventData row. -1 appears in the second and third columns.
     */
    public static final byte[][] charData = {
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
    public static final short[][] priceTable = {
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
public static String[] dialogSpeakers = null;
public static int frameCounter3;
static int mainMenuIndex = 0;
static int cameraX = 0;
    static String[] logLines = new String[20];
    static int lastKey = -1;
/**
 * 15 entries, one per eventData row. The values run from 0 to 8.
 */
static final byte[] bossPhases = {0, 1, 2, 3, 4, 5, 6, 0, 6, 0, 6, 7, 8, 8, 8};
/**
 * Seven rows of four non-negative shorts.
 */
static final short[][] hitBoxes = {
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
static final byte[][] pathPoints = {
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
     * Read position into data. It starts at 0 and is not reset by anything shown, so a reader that
     * walks the table moves forward from wherever the last read stopped.
     */
    private static int dataIndex = 0;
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
}
