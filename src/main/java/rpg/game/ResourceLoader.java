/*
 * Loads, caches and frees the game's images, binary data tables, map data, MIDI music and save
 * records, and draws the scrolling tile map. Every field is static, so GameCanvas and the other
 * classes read arrays such as mapTiles, actorImages or itemTable directly once a loader has filled
 * them. Map loading has an order: loadSkipTables reads the file offsets, findMapIndex turns
 * stageId into mapIndex and mapStageIndex, and then loadMapData and the door, trap and npc loaders
 * skip to those offsets. Rendering keeps a screen-sized buffer that is shifted as the camera
 * moves, and only the newly exposed tile strips are redrawn. The release methods null references
 * and call System.gc so memory can be reclaimed between scenes.
 */
package rpg.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that startLoadTask can run dispatchLoad on a worker thread while the
 * caller keeps running.
 */
public class ResourceLoader implements Runnable {
	/**
	 * Set by loadGameRecord to the store named after the save slot.
	 */
	static RecordStore recordStore;
	/**
	 * Reassigned on each loadMapData call and closed once the map section has been read.
	 */
	static DataInputStream dataStream;
	/**
	 * Camera top-left in map pixels. toScreenX and toScreenY subtract these values, and initView
	 * clamps them to the map.
	 */
	static int viewX;
	static int viewY;
	/**
	 * Screen size in pixels, used for the map buffer, for clips and for the visibility test in
	 * isOnScreen.
	 */
	static final int screenWidth = 240;
	static final int screenHeight = 320;
	/**
	 * Tile edge in pixels. Much of the code shifts by 4 instead of dividing, so those shifts only
	 * hold while this stays 16.
	 */
	static final byte tileSize = 16;
	static int viewMode;
	/**
	 * Camera position at the time mapBuffer was last drawn. renderMap compares it with viewX/viewY
	 * to find which strips changed, and the foreground and pending-tile draws position tiles with
	 * it.
	 */
	static int prevViewX;
	static int prevViewY;
	/**
	 * Inclusive range of visible tile columns and rows, set by updateViewBounds and clamped to the
	 * map.
	 */
	static int tileStartX;
	static int tileEndX;
	static int tileStartY;
	static int tileEndY;
	/**
	 * Set before the worker thread starts and cleared only after dispatchLoad returns.
	 */
	static boolean loading;
	/**
	 * Hands the task id to run(), which takes no arguments. A second startLoadTask overwrites it.
	 */
	static byte loadAction;
	/**
	 * mapGraphics draws into the 240x320 mapBuffer; stackGraphics draws into the 120-pixel-wide
	 * stackBuffer that renderMap uses to shift the buffer in halves.
	 */
	static Graphics mapGraphics;
	static Graphics stackGraphics;
	static Random random = new Random();
	/**
	 * One player per track, indexed as musicPaths in initMusicPlayers: 0 city, 1 fight, 2 outside.
	 */
	static Player[] musicPlayers = new Player[3];
	static boolean musicReady;
	static int stageId;
	/**
	 * Thirteen ints written to and read from the save record in the same order.
	 */
	static int[] warpUnlocked = new int[13];
	static Image mapBuffer = null;
	static Image stackBuffer = null;
	static Image mapImage;
	static Image[] introImages = new Image[4];
	static Image[] fightIcons = new Image[4];
	static Image[] fightFrames = new Image[8];
	static Image[] menuImages = new Image[3];
	static Image[] gameImages = new Image[18];
	static Image[] transImages = new Image[4];
	static Image[] hudImages = new Image[3];
	static Image[] winImages = new Image[3];
	static Image signImage;
	static Image circleImage;
	static Image loadingImage;
	static Image failImage;
	static Image winImage;
	static Image questMarkerImage;
	static Image bossImage;
	static Image digitsImage = null;
	static Image statusBarImage;
	static Image pressImage;
	static Image goldImage;
	/**
	 * Actor sheets by number, loaded from /res/actor/p<n>.png. resetMapState keeps slot 0,
	 * releaseFightImages keeps slots 0 and 10, and loadWinImages and clearFightImages free slots
	 * 11 to 39.
	 */
	static final Image[] actorImages = new Image[40];
	static short[][] roleData = null;
	static short[][][] frameData = null;
	static short[][][] roleFrames = null;
	static short[] tileFrames;
	/**
	 * Tile codes by [row][col]. From -99 to 99 a code is an index into tileFrames, where a
	 * negative code is drawn mirrored and 0 means defaultTile. From 100 up it names animTiles row
	 * code-100, and from -127 to -100 it names mapLayers row code+127. For example -120 uses
	 * mapLayers[7].
	 */
	static byte[][] mapTiles;
	/**
	 * Two entries per row: [0] is the lower layer and [1] the upper one. Each entry is either a
	 * tileFrames index or, from 100 up, an animTiles row plus 100.
	 */
	static byte[][] mapLayers;
	/**
	 * Codes that count as walkable. isPassableTile compares absolute tile values with them, and
	 * buildMinimap uses only the codes below 100.
	 */
	static byte[] passableCodes;
	/**
	 * One row per animated tile, one entry per frame; nextAnimFrame picks column 0 to 3.
	 */
	static byte[][] animTiles;
	static short defaultTile;
	/**
	 * Step in the 12-step order of nextAnimFrame. That method only wraps it to 0 at 12; it does
	 * not advance it.
	 */
	static int animFrame;
	/**
	 * Shared menu cursor moved by the step methods below. Many loaders reset it to 0 when a new
	 * screen opens.
	 */
	static int cursorIndex;
	/**
	 * Flat short arrays read per map group (doors) or per stage (traps, npcs), each from its own
	 * resource after an offset skip.
	 */
	static short[] doorData;
	static short[] trapData;
	static short[] npcData;
	static int money;
	static int randomMonsterIndex;
	static int randomMonsterType;
	static boolean isSaving;
	static int fightGold;
	static int fightExp;
	static int rewardItem;
	static int rewardCount;
	static int chosenSkill;
	static int weaponSpecial = -1;
	static int selectedIndex;
	static boolean eventPending;
	/**
	 * Four target entries read through cursorIndex by nextTarget and previousTarget and compacted
	 * by removeTarget.
	 */
	static byte[] targetSlots = new byte[4];
	static int chosenTarget;
	static final Image[] fightEffectImages = new Image[25];
	static short[][] effectData = null;
	static short[][][] effectFrames = null;
	static short[][][] effectSprites = null;
	static final Image[] trapImages = new Image[18];
	static short[][] trapBoxes = null;
	static short[][][] trapParts = null;
	static byte[][][] trapFrames;
	/**
	 * mapIndex is the 1-based group row found by findMapIndex, so arrays are indexed with
	 * mapIndex-1. mapStageIndex is the stage's column inside that group.
	 */
	static int mapIndex;
	static int mapStageIndex;
	/**
	 * One row per map group, each listing the stage ids that belong to it.
	 */
	static byte[][] mapIndexTable = null;
	/**
	 * Per cell of the current map: 1 walkable, 0 blocked, filled by buildMinimap.
	 */
	static int[][] minimapMask;
	static int minimapCols;
	static int minimapRows;
	static Image minimap;
	static Graphics miniMapOS;
	/**
	 * Byte offsets into /res/map/<mapIndex>, by [mapIndex-1][mapStageIndex]. They are shorts, so
	 * one file section can start at most 32767 bytes in.
	 */
	static short[][] mapOffsets = null;
	/**
	 * doorOffsets is indexed by mapIndex-1, and trapOffsets and npcOffsets by stageId-1.
	 */
	static short[] doorOffsets = null;
	static int doorRowSize = 11;
	static short[] trapOffsets = null;
	static int trapRowSize = 7;
	static short[] npcOffsets = null;
	static int npcRowSize = 6;
	static short[] warpSpawns = {0x180, 0x213, 1, 0x198, 0x18A, 1, 0x11E,
			0x174, 0, 0xC0, 0x125, 1, 0x1BF, 0x1F9, 0, 0x10F, 0x82, 0, 0x6F,
			0x4D, 1, 0xA7, 0xF5, 1, 0x142, 0xB1, 1, 0x9D, 0x2C9, 1, 0x127,
			0x154, 1, 0x30, 0x122, 0, 0x188, 0xC8, 1,};
	static byte[] warpStages = {1, 6, 10, 16, 20, 25, 31, 35, 40, 45, 50, 55, 62};
	/**
	 * x,y tile pairs of layered cells whose upper layer must be drawn again. There is room for 30
	 * pairs, but addPendingTile stops at 29.
	 */
	static short[] pendingTiles = new short[2 * 30];
	static byte pendingTileCount;
	/**
	 * Four slots of two ints each: a used flag of 1, then playSeconds. Slot s sits at indexes 2s
	 * and 2s+1.
	 */
	static int[] timeRecord = new int[4 * 2];
	static int playSeconds;
	static boolean restoreNpcPositions;
	static int[] savedNpcPositions;
	/**
	 * Forty steps of one full wave with amplitude 64: index 0 is 64, 10 is 0, 20 is -64 and 30 is
	 * 0. computeDirection returns an index into it.
	 */
	static final byte[] sinTable = {64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52,
			-57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61,
			63};
	static byte[][] shopLists = null;
	static short[][] itemTable = null; // trade list of market
	static String[] itemTexts = null;
	static short[][] dialogData = null;
	static byte[][] mapEnemies = null;
	static short[][] enemyStats = null;
	static final short[] battlePositions = {25, 235, 25, 205, 25, 265, 25, 238, 25, 205, 31, 265, 205, 236, 212, 205,
      212, 267};
	static byte[][] mapDrops = null;
	/**
	 * Per recoloured map group, indexed by mapIndex-7: entry i of A is the palette colour to
	 * replace and entry i of B its replacement, both 0xRRGGBB.
	 */
	static int[][] mapColorA = null;
	static int[][] mapColorB = null;
	static int[][] enemyColorA = null;
	static int[][] enemyColorB = null;
	static int[][] pkColorA = null;// pk img colors
	static int[][] pkColorB = null;
	static int[][] npcColorA = null;
	static int[][] npcColorB = null;
	/**
	 * The standard eight-byte PNG signature, copied over the first eight bytes of every image
	 * buffer before decoding.
	 */
	static byte[] pngHeader = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A,
      0x0A};

	/**
	 * Sets loading and loadAction before start(), so the new thread sees both. Nothing waits for
	 * the thread to finish here.
	 */
	public void startLoadTask(int task) {
		Thread loadThread = new Thread(this);
		loading = true;
		loadAction = (byte) task;
		loadThread.start();
	}

	/**
	 * loading goes false only after dispatchLoad returns, even if that left data partly loaded.
	 */
	public void run() {
		dispatchLoad(loadAction);
		loading = false;
	}

	/**
	 * Task 4 frees the map state and builds the scene; tasks 5 and 9 prepare a fight. Any other id
	 * does nothing.
	 */
	public static void dispatchLoad(int id) {
		switch (id) {
		case 4:
			resetMapState();
			GameCanvas.loadScene();
			break;
		case 5: // ready for fight
		case 9:
			// Fight images are freed before the enemy colours and the enemy/drop tables are read,
			// so memory is free when GameCanvas.loadFight runs.
			GameCanvas.loadingProgress = 0;
			GameCanvas.battleState = 1;
			releaseFightImages();
			loadColorArrays(1);
			loadScriptArrays(1);
			GameCanvas.loadFight();
			break;
		}
	}

	/**
	 * Loads the art for one screen by id. After every id, including ids with no case, phase 2
	 * becomes 3, unless a load threw first.
	 */
	public static void loadResourceSet(int id) {
		try {
			switch (id) {
			case 0:
				releaseGameImages();
				break;
			case 2:// menu of game
				loadGameMenuImages();
				break;
			case 3: // open shop
				cursorIndex = 0;
				loadShopImages();
				break;
			case 4:
				releaseMapResources();
				// The map resources are released before the result art is decoded, which frees
				// memory for it.
				winImage = loadImageFromResource(getResourcePath(3, "win"));
				break;
			case 5: // be killed
				releaseMapResources();
				failImage = loadImageFromResource(getResourcePath(3,
						"fail"));
				break;
			case 7:// smeltry
				cursorIndex = 0;
				GameCanvas.filterBattleRows(25);
				loadSmeltImages();
				break;
			case 14: // loading opening img
				introImages[0] = introImages[1] = null;
				if (introImages[0] == null || introImages[1] == null) {
					introImages[0] = loadImageFromResource(getResourcePath(3,
							"introduce0"));
					introImages[1] = loadImageFromResource(getResourcePath(3,
							"introduce1"));
				}
				break;
			}
			// Skipped when anything above threw, because control jumps to the catch.
			if (GameCanvas.phase == 2) {
				GameCanvas.phase = 3;
			}
		} catch (Exception e) {
			System.out.println("load gameres er:"
					+ e);
		}
	}

	/**
	 * Each pass loads g<id> into gameImages[id] and s<i+1> into gameImages[4+i]. For example i=2
	 * puts g11 in slot 11 and s3 in slot 6. s5 goes to slot 8, and menuImages[0] only loads when
	 * itemCount is not 0.
	 */
	public static void loadSmeltImages() {
		try {
			byte[] id = {0, 3, 11, 14};
			for (int i = 0; i < id.length; i++) {
				gameImages[id[i]] = loadImageFromResource(getResourcePath(4,
						"g" + id[i]));
				gameImages[4 + i] = loadImageFromResource(getResourcePath(4,
						"s" + (i + 1)));
			}
			gameImages[8] = loadImageFromResource(getResourcePath(4, "s5"));
			gameImages[17] = loadImageFromResource(getResourcePath(4, "g17"));
			if (GameCanvas.itemCount != 0) {
				menuImages[0] = loadImageFromResource(getResourcePath(3, "s0"));
			}
		} catch (Exception e) {
			System.out.println(" load smelt img er: "
					+ e);
		}
	}

	/**
	 * Fills gameImages 0 to 4 from g0 to g4, plus slots 16 and 17 and menuImages[0].
	 */
	public static void loadGameMenuImages() {
		try {
			for (int i = 0; i < 5; i++) {
				gameImages[i] = loadImageFromResource(getResourcePath(4, "g" + i));
			}
			gameImages[16] = loadImageFromResource(getResourcePath(4, "g16"));
			gameImages[17] = loadImageFromResource(getResourcePath(4, "g17"));
			menuImages[0] = loadImageFromResource(getResourcePath(3, "s0"));
		} catch (Exception e) {
			System.out.println(" load game menu er: "
					+ e);
		}
	}

	/**
	 * Resets the cursor for the chosen result screen. Case 6 (a win) frees enemy colours, loads
	 * the win art, and may roll a drop: a random entry from mapDrops for this map, or a random
	 * enemy's item from enemyStats when the entry is -2. It then grants the reward and adds the
	 * experience to heroes whose state is not 8.
	 */
	public static void handleFightResult(int state) {
		// Both counters restart for every result state, before the per-state work.
		GameCanvas.animCounter = 0;
		GameCanvas.frameCount2 = 0;
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 7:
			// Cases 0 to 7 reset this class's cursorIndex, but cases 3 and 5 reset
			// GameCanvas.cursorIndex, a different field.
			cursorIndex = 0;
			break;
		case 3:
			GameCanvas.cursorIndex = 0;
			break;
		case 5:
			GameCanvas.refreshGoodsSlots();
			GameCanvas.cursorIndex = 0;
			break;
		case 6: // win
			cursorIndex = 0;
			try {
				// The enemy colour tables are dropped before the win art loads, to free memory.
				enemyColorA = null;
				enemyColorB = null;
				System.gc();
				GameCanvas.resetUnitStats();
				GameCanvas.frameTick = 0;
				GameCanvas.resultFrame = 0;
				GameCanvas.resultActive = true;
				GameCanvas.battleOutcome = 0;
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					GameCanvas.heroes[i].leveled = false;
				}
				loadWinImages();
				// dropItem stays -1 when the selected enemy slot's actionId is 0, so there is no
				// item drop in that case.
				int dropPick = 0;
				int dropItem = -1;
				if (GameCanvas.actors[1][GameCanvas.selectedSlot].actionId != 0) {
					// Needs mapDrops, loaded by loadScriptArrays(1), and a mapIndex of 1 or
					// more. The chosen entry must be a valid row in itemTable.
					dropPick = randomRange(0, mapDrops[mapIndex - 1].length);
					// Encounters 44 and 50 never drop an item, and encounter 50 gets no gold or
					// experience either (see below).
					if (GameCanvas.encounterId == 44 || GameCanvas.encounterId == 50) {
						dropItem = -1;
					} else {
						dropItem = mapDrops[mapIndex - 1][dropPick];
						if (dropItem == -2) {
							// A -2 entry picks one of the first enemyCount enemy types at random
							// and uses column 11 of its stats row as the item.
							byte enemyType = GameCanvas.enemyTypes[randomIndex(GameCanvas.enemyCount)];
							dropItem = enemyStats[enemyType][11];
						}
					}
				}
				// Cleared so that the result screen shows no item unless one of the branches below
				// sets it.
				rewardItem = -1;
				// Quest drop 71 on stage 7 is given once. hasQuestDrop stops a second copy, and
				// bigFrameIndex=-1 cancels the random drop.
				if (ResourceLoader.stageId == 7
						&& GameCanvas.questStates[1] == 1 && !hasQuestDrop()) {
					rewardItem = 71;
					ChaseController.registerSlot(rewardItem, itemTable[rewardItem][1],
							itemTable[rewardItem][2], itemTable[rewardItem][4], true, -1);
					GameCanvas.questProgress++;
					rewardCount = 1;
					GameCanvas.pendingDialog = 243;
					dropItem = -1;
				}
				if (dropItem >= 0) {
					// Quest drops 72, 73 and 74 count towards a collection total that questGoals
					// sets. pendingDialog is set only when the count reaches that target.
					if (mapIndex == 4
							&& GameCanvas.questStates[4] == 1
							&& dropItem == 72) {
						GameCanvas.questProgress++;
						if (!hasQuestDrop()) {
							rewardItem = 72;
							rewardCount = 1;
							ChaseController.registerSlot(rewardItem,
									itemTable[rewardItem][1], itemTable[rewardItem][2],
									itemTable[rewardItem][4], true, -1);
							if (GameCanvas.questProgress == GameCanvas.questGoals[GameCanvas.currentQuest][2]) {
								GameCanvas.pendingDialog = 246;
							}
						}
					} else if (mapIndex == 6
							&& GameCanvas.questStates[7] == 1
							&& dropItem == 73) {
						GameCanvas.questProgress++;
						if (!hasQuestDrop()) {
							rewardItem = 73;
							rewardCount = 1;
							ChaseController.registerSlot(rewardItem,
									itemTable[rewardItem][1], itemTable[rewardItem][2],
									itemTable[rewardItem][4], true, -1);
							if (GameCanvas.questProgress == GameCanvas.questGoals[GameCanvas.currentQuest][2]) {
								GameCanvas.pendingDialog = 248;
							}
						}
					} else if (mapIndex == 9
							&& GameCanvas.questStates[12] == 1
							&& dropItem == 74) {
						GameCanvas.questProgress++;
						if (!hasQuestDrop()) {
							rewardItem = 74;
							rewardCount = 1;
							ChaseController.registerSlot(rewardItem,
									itemTable[rewardItem][1], itemTable[rewardItem][2],
									itemTable[rewardItem][4], true, -1);
							if (GameCanvas.questProgress == GameCanvas.questGoals[GameCanvas.currentQuest][2]) {
								GameCanvas.pendingDialog = 250;
							}
						}
					} else {
						// Item rows 72, 73 and 74 outside their quest conditions give nothing. Any
						// other row is granted here.
						if ((dropItem != 72 && dropItem != 73 && dropItem != 74)) {

							// Unlike the quest branches, which store the row number, this stores
							// column 0 of the row.
							rewardItem = itemTable[dropItem][0];
							rewardCount = 1;
							// Rows above 40 give randomRange(1, 4) copies, so 1, 2 or 3. Each copy
							// is registered on its own, and bagFull keeps the result of the last
							// attempt.
							if (dropItem > 40) {
								rewardCount = randomRange(1, 4);
							}
							for (int index = 0; index < rewardCount; index++) {
								// Passes the row's last column as the fourth argument, where the
								// quest branches pass column 4.
								if (!ChaseController.registerSlot(dropItem,
										itemTable[dropItem][1], itemTable[dropItem][2],
										itemTable[dropItem][itemTable[dropItem].length
												- 1],
										true, -1)) {
									GameCanvas.bagFull = true;
								} else {
									GameCanvas.bagFull = false;
								}
							}
						}
					}
				}
				// Heroes in state 8 get no experience; gold is added once for the whole party.
				if (GameCanvas.encounterId != 50) {
					ChaseController.addMoney(fightGold);
					for (int index = 0; index < GameCanvas.heroes.length; index++) {
						if (GameCanvas.heroes[index].state != 8) {
							GameCanvas.heroes[index].addExp(ResourceLoader.fightExp);
						}
					}
				}
				// Runs after the rewards, so experience has already been added by the time the
				// fallen heroes are revived.
				GameCanvas.reviveFallenHeroes();
			} catch (Exception e) {
				System.out.println(" load fight win : "
						+ e);
			}
			break;
		}
	}

	/**
	 * Returns true when entry 71 is present. Cases 72 and 73 do not break, so entry 72 also runs
	 * the checks for 73 and 74, clamping questProgress to the target and returning true only when it
	 * went over.
	 */
	static boolean hasQuestDrop() {
		for (int index = 0; index < ChaseController.entryTable.length; index++) {
			switch (ChaseController.entryTable[index][0]) {
			case 71:
				return true;
			case 72:
				if (GameCanvas.questProgress > GameCanvas.questGoals[GameCanvas.currentQuest][2]) {
					GameCanvas.questProgress = GameCanvas.questGoals[GameCanvas.currentQuest][2];
					return true;
				}
			case 73:
				if (GameCanvas.questProgress > GameCanvas.questGoals[GameCanvas.currentQuest][2]) {
					GameCanvas.questProgress = GameCanvas.questGoals[GameCanvas.currentQuest][2];
					return true;
				}
			case 74:
				if (GameCanvas.questProgress > GameCanvas.questGoals[GameCanvas.currentQuest][2]) {
					GameCanvas.questProgress = GameCanvas.questGoals[GameCanvas.currentQuest][2];
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Keeps actor slots 0 to 10 and frees the rest, then runs the collector before the two win
	 * images are decoded.
	 */
	public static void loadWinImages() {
		try {
			for (int index = 11; index < actorImages.length; index++) {
				actorImages[index] = null;
			}
			System.gc();
			winImages[0] = loadImageFromResource(getResourcePath(1, "w0"));
			winImages[1] = loadImageFromResource(getResourcePath(1, "w1"));
		} catch (Exception e) {
			System.out.println(" load win er:" + e);
		}
	}

	/**
	 * Loads g0, g3, g11 and g12 into their own slots and sp6 to sp8 into gameImages 6 to 8 (only
	 * the first three passes).
	 */
	public static void loadShopImages() {
		try {
			byte[] id = {0, 3, 11, 12};
			for (int i = 0; i < id.length; i++) {
				gameImages[id[i]] = loadImageFromResource(getResourcePath(4,
						"g" + id[i]));
				if (i < 3) {
					gameImages[i + 6] = loadImageFromResource(getResourcePath(4,
							"sp" + (i + 6)));
				}
			}
			// Menus 0 and 8 get the s1 header; every other menu gets s0.
			if (GameCanvas.currentMenu == 0 || GameCanvas.currentMenu == 8) {
				menuImages[0] = loadImageFromResource(getResourcePath(3, "s1"));
			} else {
				menuImages[0] = loadImageFromResource(getResourcePath(3, "s0"));
			}
			gameImages[17] = loadImageFromResource(getResourcePath(4, "g17"));
		} catch (Exception e) {
			System.out.println(" load shop res err: "
					+ e);
		}
	}

	/**
	 * Has only an empty default branch, so it does nothing for any event.
	 */
	public static void dispatchEvent(int event) {
		switch (event) {
		default:
		}
	}

	/**
	 * Scans every group without stopping, so if a stage id appears twice the last match wins. With
	 * no match, mapIndex and mapStageIndex keep their old values. For example a match in row 2,
	 * column 4 gives mapIndex 3 and mapStageIndex 4.
	 */
	static void findMapIndex() {
		for (int i = 0; i < mapIndexTable.length; i++) {
			for (int j = 0; j < mapIndexTable[i].length; j++) {
				if (stageId == mapIndexTable[i][j]) {
					mapIndex = (i + 1);
					mapStageIndex = j;
				}
			}
		}
	}

	/**
	 * Needs GameCanvas.frameTick to hold the count that loadMapData makes when subState is 1. That
	 * count sizes codes, and only the first frameTick entries of passableCodes are copied; entries
	 * of 100 or more leave a 0 in codes.
	 */
	void buildMinimap() {
		byte[] codes = new byte[GameCanvas.frameTick];
		for (int i = 0; i < GameCanvas.frameTick; i++) {
			if (passableCodes[i] < 100) {
				codes[i] = passableCodes[i];
			}
		}
		minimapCols = mapTiles[0].length;
		minimapRows = mapTiles.length;
		// The image is made once and reused. resetMapState nulls minimap, so each new map gets an
		// image of its own size.
		if (minimap == null) {
			minimap = Image.createImage(minimapCols * 3 + 2, minimapRows * 3 + 2);
			miniMapOS = minimap.getGraphics();
		}
		// Each cell is 3x3 pixels inside a 1-pixel border. For example 40 columns by 30 rows gives
		// a 122x92 image.
		miniMapOS.setClip(0, 0, minimapCols * 3 + 2, minimapRows * 3 + 2);
		miniMapOS.setColor(0xFFFFFF);
		miniMapOS.drawRect(0, 0, minimapCols * 3 + 2, minimapRows * 3 + 2);
		miniMapOS.setColor(0xFFF000);
		miniMapOS.fillRect(1, 1, minimapCols * 3, minimapRows * 3);
		minimapMask = new int[minimapRows][minimapCols];
		miniMapOS.setColor(0);
		for (int row = 0; row < minimapRows; row++) {
			for (int col = 0; col < minimapCols; col++) {
				// A plain cell is walkable when its absolute code is in codes. The inner loop
				// writes 0 after each miss and breaks on a hit, leaving 1. With an empty codes the
				// loop never runs, and the new array's 0 stays.
				if (mapTiles[row][col] > -99 && mapTiles[row][col] < 100) {
					for (int k = 0; k < codes.length; k++) {
						if (Math.abs(mapTiles[row][col]) == codes[k]) {
							minimapMask[row][col] = 1;
							break;
						}
						minimapMask[row][col] = 0;
					}
				} else if (mapTiles[row][col] > 99) {
					minimapMask[row][col] = 0;
				} else if (mapTiles[row][col] >= -127 && mapTiles[row][col] < -99) {
					minimapMask[row][col] = 1;
				}
				// blocked cells are drawn as black 3x3 dots
				if (minimapMask[row][col] == 0) {
					miniMapOS.fillRect(1 + col * 3, 1 + row * 3, 3, 3);
				}
			}
		}
		// frameTick is a shared counter, so it is cleared once the count has been used.
		GameCanvas.frameTick = 0;
	}

	/**
	 * Reads map mapIndex, skipping to mapStageIndex's offset in its file. The read order is fixed:
	 * default tile, tileFrames, mapTiles, mapLayers, animTiles, then passableCodes, each preceded
	 * by byte-sized dimensions. loadSkipTables and findMapIndex must run first.
	 */
	void loadMapData() {
		// Stages that also need the circle image.
		byte[] circleStages = {30, 39, 51, 58, 59, 60, 61, 62};
		try {
			dataStream = null;
			dataStream = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/map/" + mapIndex));
			// Skips earlier stage sections of this group's file. mapOffsets comes from
			// loadSkipTables, and mapIndex and mapStageIndex from findMapIndex.
			dataStream.skipBytes(mapOffsets[mapIndex - 1][mapStageIndex]);
			defaultTile = dataStream.readShort();
			tileFrames = null;
			// The frame count is a short, but the grid sizes below are signed bytes. A size of 128
			// or more would read as negative, the allocation would throw, and the catch would
			// leave the map partly loaded.
			tileFrames = new short[dataStream.readShort()];
			for (int i = 0; i < tileFrames.length; i++) {
				tileFrames[i] = dataStream.readShort();
			}
			mapTiles = null;
			byte rows = dataStream.readByte();
			byte cols = dataStream.readByte();
			mapTiles = new byte[rows][cols];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					mapTiles[i][j] = dataStream.readByte();
				}
			}
			byte layerRows = dataStream.readByte();
			byte layerCols = dataStream.readByte();
			mapLayers = null;
			mapLayers = new byte[layerRows][layerCols];
			for (int i = 0; i < layerRows; i++) {
				for (int j = 0; j < layerCols; j++) {
					mapLayers[i][j] = dataStream.readByte();
				}
			}
			byte animRows = dataStream.readByte();
			byte animCols = dataStream.readByte();
			animTiles = null;
			// Every animTiles row gets the same animCols length, so the frame columns that
			// nextAnimFrame returns (0 to 3) need animCols of at least 4.
			animTiles = new byte[animRows][];
			for (int i = 0; i < animRows; i++) {
				animTiles[i] = new byte[animCols];
				for (int j = 0; j < animCols; j++) {
					animTiles[i][j] = dataStream.readByte();
				}
			}
			passableCodes = null;
			passableCodes = new byte[dataStream.readByte()];
			for (int i = 0; i < passableCodes.length; i++) {
				passableCodes[i] = dataStream.readByte();
				// Counts the walkable codes below 100 for buildMinimap, but only when subState is
				// 1.
				if (GameCanvas.subState == 1 && passableCodes[i] < 100) {
					GameCanvas.frameTick++;
				}
			}
			dataStream.close();
			// stageId 1 and 2 are checked before mapIndex. Groups up to 6 use map<mapIndex+2>,
			// group 13 uses map9, and other groups recolour map<mapIndex-4>.png with colour row
			// mapIndex-7. For example group 8 uses map4.png with mapColorA[1].
			if (stageId == 1) {
				mapImage = loadImageFromResource(getResourcePath(5, "map1"));
				signImage = loadImageFromResource(getResourcePath(3, "sign"));
			} else if (stageId == 2) {
				mapImage = loadImageFromResource(getResourcePath(5, "map2"));
			} else if (mapIndex <= 6) {
				mapImage = loadImageFromResource(getResourcePath(5, "map" + (mapIndex + 2)));
			} else if (mapIndex == 13) {
				mapImage = loadImageFromResource(getResourcePath(5, "map9"));
			} else {
				loadColorArrays(0);
				mapImage = loadRecoloredImage("/res/map/map" + (mapIndex - 4) + ".png",
						mapColorA[mapIndex - 7], mapColorB[mapIndex - 7], false);
			}
			// The circle image is loaded once and kept until resetMapState nulls it.
			for (int i = 0; i < circleStages.length; i++) {
				if (stageId == circleStages[i] && circleImage == null) {
					circleImage = loadImageFromResource(getResourcePath(3, "circle"));
					break;
				}
			}
			// Both buffers are created once and reused. releaseMapResources nulls mapBuffer but
			// not stackBuffer.
			if (mapBuffer == null) {
				mapBuffer = Image.createImage(screenWidth, screenHeight);
				mapGraphics = mapBuffer.getGraphics();
			}
			if (stackBuffer == null) {
				stackBuffer = Image.createImage(120, screenHeight);
				stackGraphics = stackBuffer.getGraphics();
			}
			System.gc();
		} catch (Exception e) {
			System.out.println(" load map res err: " + e);
		}
	}

	/**
	 * Reads the file only once, since a non-null doorOffsets means the tables are loaded, and
	 * releaseMapResources never clears them. The file order is door, npc and trap offsets (byte
	 * count, then shorts), then map offsets per group, then the group table.
	 */
	public void loadSkipTables() {
		try {
			if (doorOffsets != null) {
				return;
			}
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/skip"));
			doorOffsets = null;
			doorOffsets = new short[in.readByte()];
			for (int index = 0; index < doorOffsets.length; index++) {
				doorOffsets[index] = in.readShort();
			}
			npcOffsets = null;
			npcOffsets = new short[in.readByte()];
			for (int index = 0; index < npcOffsets.length; index++) {
				npcOffsets[index] = in.readShort();
			}
			trapOffsets = null;
			trapOffsets = new short[in.readByte()];
			for (int index = 0; index < trapOffsets.length; index++) {
				trapOffsets[index] = in.readShort();
			}
			mapOffsets = null;
			// Rows are map groups in file order, matching mapIndex-1.
			mapOffsets = new short[in.readByte()][];
			for (int index = 0; index < mapOffsets.length; index++) {
				mapOffsets[index] = new short[in.readByte()];
				for (int j = 0; j < mapOffsets[index].length; j++) {
					mapOffsets[index][j] = in.readShort();
				}
			}
			mapIndexTable = null;
			mapIndexTable = new byte[in.readByte()][]; // map group
			for (int v = 0; v < mapIndexTable.length; v++) {
				mapIndexTable[v] = new byte[in.readByte()];
				in.readFully(mapIndexTable[v]);
			}
			in.close();
			System.gc();
		} catch (IOException e) {
			System.out.println(" read skip file err: "
					+ e);
		}
	}

	/**
	 * Not guarded, so every call reads the file again. The three nesting levels each have a byte
	 * count, and the values are shorts.
	 */
	public void loadFrameData() {
		try {
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/frame"));
			frameData = null;
			frameData = new short[in.readByte()][][];
			for (int index = 0; index < frameData.length; index++) {
				frameData[index] = new short[in.readByte()][];
				for (int v = 0; v < frameData[index].length; v++) {
					frameData[index][v] = new short[in.readByte()];
					for (int j = 0; j < frameData[index][v].length; j++) {
						frameData[index][v][j] = in.readShort();
					}
				}
			}
			in.close();
			System.gc();
		} catch (IOException e) {
			System.out.println(" read Actor frame er: "
					+ e);
		}
	}

	/**
	 * Reads nothing when GameCanvas.verifyDigest11() returns true, and also when roleData is
	 * already loaded.
	 */
	public void loadRoleData() {
		if (GameCanvas.verifyDigest11()) {
			return;
		}
		try {
			if (roleData != null) {
				return;
			}
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/role"));
			roleData = null;
			// Row lengths here are shorts. In roleFrames below, the values are stored as bytes and
			// widened to short.
			roleData = new short[in.readByte()][];
			for (int index = 0; index < roleData.length; index++) {
				roleData[index] = new short[in.readShort()];
				for (int j = 0; j < roleData[index].length; j++) {
					roleData[index][j] = in.readShort();
				}
			}
			roleFrames = null;
			roleFrames = new short[in.readByte()][][];
			for (int index = 0; index < roleFrames.length; index++) {
				roleFrames[index] = new short[in.readByte()][];
				for (int j = 0; j < roleFrames[index].length; j++) {
					roleFrames[index][j] = new short[in.readByte()];
					for (int k = 0; k < roleFrames[index][j].length; k++) {
						roleFrames[index][j][k] = in.readByte();
					}
				}
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			System.out.println(" read role file er : "
					+ e);
		}
	}

	/**
	 * Read only once. Four sections come in a fixed order, and Effect.transitions is filled from
	 * the last one.
	 */
	public void loadEffectData() {
		try {
			if (effectData != null) {
				return;
			}
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/effect"));
			effectData = null;
			effectData = new short[in.readByte()][];
			for (int index = 0; index < effectData.length; index++) {
				effectData[index] = new short[in.readShort()];
				for (int j = 0; j < effectData[index].length; j++) {
					effectData[index][j] = in.readShort();
				}
			}
			effectFrames = null;
			effectFrames = new short[in.readByte()][][];
			for (int index = 0; index < effectFrames.length; index++) {
				// Frame counts in this section are shorts, unlike the byte counts of the next one.
				effectFrames[index] = new short[in.readShort()][];
				for (int j = 0; j < effectFrames[index].length; j++) {
					effectFrames[index][j] = new short[in.readByte()];
					for (int k = 0; k < effectFrames[index][j].length; k++) {
						effectFrames[index][j][k] = in.readShort();
					}
				}
			}
			effectSprites = null;
			effectSprites = new short[in.readByte()][][];
			for (int index = 0; index < effectSprites.length; index++) {
				effectSprites[index] = new short[in.readByte()][];
				for (int j = 0; j < effectSprites[index].length; j++) {
					effectSprites[index][j] = new short[in.readByte()];
					for (int k = 0; k < effectSprites[index][j].length; k++) {
						effectSprites[index][j][k] = in.readShort();
					}
				}
			}
			Effect.transitions = null;
			Effect.transitions = new byte[in.readByte()][];
			for (int index = 0; index < Effect.transitions.length; index++) {
				Effect.transitions[index] = new byte[in.readByte()];
				in.readFully(Effect.transitions[index]);
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			System.out.println(" read effect file er :"
					+ e);
		}
	}

	/**
	 * Read only once, because a non-null shopLists marks the data as loaded. itemTable, whose
	 * count is a short, is the table searched by findItemIndex and by the reward code.
	 */
	public void loadShopData() {
		try {
			if (shopLists != null) {
				return;
			}
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/shop"));
			shopLists = null;
			shopLists = new byte[in.readByte()][];
			for (int index = 0; index < shopLists.length; index++) {
				shopLists[index] = new byte[in.readByte()];
				in.readFully(shopLists[index]);
			}
			itemTable = null;
			itemTable = new short[in.readShort()][];
			for (int index = 0; index < itemTable.length; index++) {
				itemTable[index] = new short[in.readByte()];
				for (int j = 0; j < itemTable[index].length; j++) {
					itemTable[index][j] = in.readShort();
				}
			}
			trapBoxes = null;
			trapBoxes = new short[in.readByte()][];
			for (int index = 0; index < trapBoxes.length; index++) {
				trapBoxes[index] = new short[in.readShort()];
				for (int j = 0; j < trapBoxes[index].length; j++) {
					trapBoxes[index][j] = in.readShort();
				}
			}
			trapParts = null;
			trapParts = new short[in.readByte()][][];
			for (int index = 0; index < trapParts.length; index++) {
				trapParts[index] = new short[in.readByte()][];
				for (int j = 0; j < trapParts[index].length; j++) {
					trapParts[index][j] = new short[in.readByte()];
					for (int k = 0; k < trapParts[index][j].length; k++) {
						// Stored as bytes in the file and widened into the short arrays.
						trapParts[index][j][k] = in.readByte();
					}
				}
			}
			trapFrames = null;
			trapFrames = new byte[in.readByte()][][];
			for (int index = 0; index < trapFrames.length; index++) {
				trapFrames[index] = new byte[in.readByte()][];
				for (int j = 0; j < trapFrames[index].length; j++) {
					trapFrames[index][j] = new byte[in.readByte()];
					in.readFully(trapFrames[index][j]);
				}
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			System.out.println(" read Shop file er : "
					+ e);
		}
	}

	/**
	 * Doors are kept per map group (mapIndex-1), while traps and npcs are kept per stage. The
	 * record is a 4-byte count followed by that many shorts. If reading fails before the
	 * assignment, the previous doorData stays.
	 */
	public void loadDoorData() {
		int len = 0;
		try {
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/door"));
			// skipBytes may skip fewer bytes than asked; the return value is not checked here.
			in.skipBytes(doorOffsets[mapIndex - 1]);
			len = in.readInt();
			doorData = null;
			doorData = new short[len];
			for (int i = 0; i < len; i++) {
				doorData[i] = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			System.out.println("read door file error , "
					+ e);
		}
	}

	public void loadTrapData() {
		int len = 0;
		try {
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/trap"));
			in.skipBytes(trapOffsets[stageId - 1]);
			len = in.readInt();
			trapData = null;
			trapData = new short[len];
			for (int i = 0; i < len; i++) {
				trapData[i] = in.readShort();
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("read trap file error , "
					+ e);
		}
	}

	public void loadNpcData() {
		int len = 0;
		try {
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(getClass(),
					"/res/data/npc"));
			in.skipBytes(npcOffsets[stageId - 1]);
			len = in.readInt();
			npcData = null;
			npcData = new short[len];
			for (int i = 0; i < len; i++) {
				npcData[i] = in.readShort();
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("read npc file error , "
					+ e);
		}
	}

	/**
	 * Reads the whole resource into a byte array, then a short count and that many UTF strings. It
	 * returns null when anything fails.
	 */
	static String[] readStringTable(int scriptId) {
		DataInputStream dis = null;
		try {
			InputStream is = "".getClass().getResourceAsStream(
					"/res/data/" + scriptId);
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bis);
			// The count is a short, so a table can hold at most 32767 strings.
			String[] table = new String[dis.readShort()];
			for (int i = 0; i < table.length; i++) {
				table[i] = dis.readUTF();
			}
			dis.close();
			bis.close();
			is.close();
			System.gc();
			return table;
		} catch (Exception e) {
			System.out.println("Read Dialog Error: "
					+ e);
		}
		return null;
	}

	/**
	 * Replaces GameCanvas.dialogLines with a two-level table of UTF strings. Both counts are
	 * shorts. If reading fails partway, the new table stays half filled.
	 */
	static void loadDialogLines(int scriptId) {
		DataInputStream dis = null;
		try {
			InputStream is = "".getClass().getResourceAsStream(
					"/res/data/" + scriptId);
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bis);
			GameCanvas.dialogLines = new String[dis.readShort()][];
			for (int i = 0; i < GameCanvas.dialogLines.length; i++) {
				GameCanvas.dialogLines[i] = new String[dis.readShort()];
				for (int j = 0; j < GameCanvas.dialogLines[i].length; j++) {
					GameCanvas.dialogLines[i][j] = dis.readUTF();
				}
			}
			dis.close();
			bis.close();
			is.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("Read loadDialogLines Error: "
					+ e);
		}
	}

	/**
	 * Each mode reads one A/B pair of colour tables from its own resource. The row counts are
	 * bytes, the row lengths shorts, and the colours ints. A mode outside 0 to 3 reads nothing,
	 * and the other pairs are left as they were.
	 */
	static void loadColorArrays(int mode) {
		try {
			DataInputStream readerColor = null;
			switch (mode) {
			case 0:
				readerColor = new DataInputStream("".getClass()
						.getResourceAsStream("/res/data/mapColor"));
				mapColorA = null;
				mapColorA = new int[readerColor.readByte()][];
				for (int index = 0; index < mapColorA.length; index++) {
					mapColorA[index] = new int[readerColor.readShort()];
					for (int j = 0; j < mapColorA[index].length; j++) {
						mapColorA[index][j] = readerColor.readInt();
					}
				}
				mapColorB = null;
				mapColorB = new int[readerColor.readByte()][];
				for (int index = 0; index < mapColorB.length; index++) {
					mapColorB[index] = new int[readerColor.readShort()];
					for (int j = 0; j < mapColorB[index].length; j++) {
						mapColorB[index][j] = readerColor.readInt();
					}
				}
				break;
			case 1:
				readerColor = new DataInputStream("".getClass()
						.getResourceAsStream("/res/data/enemyColor"));
				enemyColorA = null;
				enemyColorA = new int[readerColor.readByte()][];
				for (int index = 0; index < enemyColorA.length; index++) {
					enemyColorA[index] = new int[readerColor.readShort()];
					for (int j = 0; j < enemyColorA[index].length; j++) {
						enemyColorA[index][j] = readerColor.readInt();
					}
				}
				enemyColorB = null;
				enemyColorB = new int[readerColor.readByte()][];
				for (int index = 0; index < enemyColorB.length; index++) {
					enemyColorB[index] = new int[readerColor.readShort()];
					for (int j = 0; j < enemyColorB[index].length; j++) {
						enemyColorB[index][j] = readerColor
								.readInt();
					}
				}
				break;
			case 2:
				readerColor = new DataInputStream("".getClass()
						.getResourceAsStream("/res/data/pkMapColor"));
				pkColorA = null;
				pkColorA = new int[readerColor.readByte()][];
				for (int index = 0; index < pkColorA.length; index++) {
					pkColorA[index] = new int[readerColor.readShort()];
					for (int j = 0; j < pkColorA[index].length; j++) {
						pkColorA[index][j] = readerColor
								.readInt();
					}
				}
				pkColorB = null;
				pkColorB = new int[readerColor.readByte()][];
				for (int index = 0; index < pkColorB.length; index++) {
					pkColorB[index] = new int[readerColor.readShort()];
					for (int j = 0; j < pkColorB[index].length; j++) {
						pkColorB[index][j] = readerColor
								.readInt();
					}
				}
				break;
			case 3:
				readerColor = new DataInputStream("".getClass()
						.getResourceAsStream("/res/data/npcColor"));
				npcColorA = null;
				npcColorA = new int[readerColor.readByte()][];
				for (int index = 0; index < npcColorA.length; index++) {
					npcColorA[index] = new int[readerColor.readShort()];
					for (int j = 0; j < npcColorA[index].length; j++) {
						npcColorA[index][j] = readerColor
								.readInt();
					}
				}
				npcColorB = null;
				npcColorB = new int[readerColor.readByte()][];
				for (int index = 0; index < npcColorB.length; index++) {
					npcColorB[index] = new int[readerColor.readShort()];
					for (int j = 0; j < npcColorB[index].length; j++) {
						npcColorB[index][j] = readerColor
								.readInt();
					}
				}
				break;
			}
			if (readerColor != null) {
				readerColor.close();
			}
			System.gc();
		} catch (Exception e) {
			System.out.println(" read readColorArray file er : "
					+ e);
		}
	}

	static void loadScriptArrays(int scriptId) {
		try {
			DataInputStream readerScript = null;
			switch (scriptId) {
			case 0:
				// Dialog data loads only for stages 1, 2 and stages above 62. For other stages the
				// earlier dialogData is kept.
				if (ResourceLoader.stageId > 62
						|| ResourceLoader.stageId == 1 || ResourceLoader.stageId == 2) {
					readerScript = new DataInputStream("".getClass()
							.getResourceAsStream("/res/data/dialog"));
					dialogData = null;
					dialogData = new short[readerScript.readByte()][];
					for (int index = 0; index < dialogData.length; index++) {
						dialogData[index] = new short[readerScript.readShort()];
						for (int v = 0; v < dialogData[index].length; v++) {
							dialogData[index][v] = readerScript.readShort();
						}
					}
				}
				break;
			case 1:
				readerScript = new DataInputStream("".getClass()
						.getResourceAsStream("/res/data/otherArray"));
				mapEnemies = null;
				mapEnemies = new byte[readerScript.readByte()][];
				for (int index = 0; index < mapEnemies.length; index++) {
					mapEnemies[index] = new byte[readerScript.readByte()];
					readerScript.readFully(mapEnemies[index]);
				}
				enemyStats = null;
				enemyStats = new short[readerScript.readByte()][];
				for (int index = 0; index < enemyStats.length; index++) {
					enemyStats[index] = new short[readerScript.readShort()];
					for (int k = 0; k < enemyStats[index].length; k++) {
						enemyStats[index][k] = readerScript.readShort();
					}
				}
				// Rows are indexed by mapIndex-1 in handleFightResult, where a -2 entry means a
				// random enemy's item.
				mapDrops = null;
				mapDrops = new byte[readerScript.readByte()][];
				for (int index = 0; index < mapDrops.length; index++) {
					mapDrops[index] = new byte[readerScript.readByte()];
					readerScript.readFully(mapDrops[index]);
				}
				break;
			case 2:
				// Trap paths load only for stages 3 to 62. Otherwise Trap.paths is left as it was.
				if (stageId <= 62 && stageId > 2) {
					readerScript = new DataInputStream("".getClass()
							.getResourceAsStream("/res/data/traptrack"));
					Trap.paths = null;
					Trap.paths = new short[readerScript.readByte()][];
					for (int k = 0; k < Trap.paths.length; k++) {
						Trap.paths[k] = new short[readerScript
								.readShort()];
						for (int l = 0; l < Trap.paths[k].length; l++) {
							Trap.paths[k][l] = readerScript
									.readShort();
						}
					}
				}
				break;
			case 3: // setEnemyTrack
				readerScript = new DataInputStream("".getClass()
						.getResourceAsStream("/res/data/enemyTrack"));
				Creature.patrolRoutes = null;
				Creature.patrolRoutes = new short[readerScript.readByte()][];
				for (int index = 0; index < Creature.patrolRoutes.length; index++) {
					Creature.patrolRoutes[index] = new short[readerScript.readShort()];
					for (int l = 0; l < Creature.patrolRoutes[index].length; l++) {
						Creature.patrolRoutes[index][l] = readerScript
								.readShort();
					}
				}
				break;
			}
			if (readerScript != null) {
				readerScript.close();
			}
			System.gc();
		} catch (Exception e) {
			System.out.println(" read readColorArray file er : "
					+ e);
		}
	}

	/**
	 * Cached: the sheet is decoded only when its slot is empty.
	 */
	static void loadActorImage(int index) {
		try {
			if (actorImages[index] == null) {
				actorImages[index] = loadImageFromResource(getResourcePath(0,
						"p" + index));
			}
		} catch (Exception e) {
			System.out.println("loadActor img err: "
					+ e);
		}
	}

	/**
	 * The two logo images go into the same slots that the intro and fight name images use.
	 */
	static void loadLogoImages() {
		try {
			introImages[0] = loadImageFromResource(getResourcePath(3, "logo"));
			introImages[1] = loadImageFromResource(getResourcePath(3, "logo1"));
		} catch (Exception e) {
			System.out.println(" load logo img err : "
					+ e);
		}
	}

	/**
	 * The loop runs once, so each call reloads actorImages[0] from m0. loadingImage is cached, and
	 * any failure here is ignored without a message.
	 */
	static void loadLoadingImages() {
		try {
			for (int i = 0; i < 1; i++) {
				actorImages[i] = null;
				if (actorImages[i] == null) {
					actorImages[i] = loadImageFromResource(getResourcePath(3, "m"
							+ i));
				}
			}
			if (loadingImage == null) {
				loadingImage = loadImageFromResource(getResourcePath(3, "load"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads /res/0.png to /res/3.png into empty slots only. Each failure is caught on its own, so
	 * the other slots still load.
	 */
	static void loadTransImages() {
		for (int i = 0; i < transImages.length; i++) {
			if (transImages[i] == null) {
				try {
					transImages[i] = loadImageFromResource(getResourcePath(3, ""
							+ i));
				} catch (Exception e) {
					System.out.println("load transImg error , ex = "
							+ e + " , i = " + i);
				}
			}
		}
	}

	/**
	 * Each image is loaded only when its field is null. fightFrames[2] survives resetMapState, so
	 * it is usually loaded just once.
	 */
	static void loadStatusImages() {
		try {
			if (statusBarImage == null) {
				statusBarImage = loadImageFromResource(getResourcePath(3,
						"statusbar"));
			}
			if (pressImage == null) {
				pressImage = loadImageFromResource(getResourcePath(3, "press5"));
			}
			// Loads fightFrames[2] only when it is empty.
			if (fightFrames[2] == null) {
				fightFrames[2] = loadImageFromResource(getResourcePath(1,
						"pk6"));
			}
			if (goldImage == null) {
				goldImage = loadImageFromResource(getResourcePath(3, "gold"));
			}
		} catch (Exception e) {
			System.out.println(" load game status img er:"
					+ e);
		}
	}

	static void clearTransImagesAll() {
		for (int i = 0; i < transImages.length; i++) {
			transImages[i] = null;
		}
	}

	/**
	 * Also loads the digits image shared by all traps, once.
	 */
	static void loadTrapImages(int index) {
		try {
			if (trapImages[index] == null) {
				trapImages[index] = loadImageFromResource(getResourcePath(3,
						"t" + index));
			}
			if (digitsImage == null) {
				digitsImage = loadImageFromResource(getResourcePath(3, "shuzi"));
			}
		} catch (Exception e) {
			System.out.println(" load trap image err : "
					+ e);
		}
	}

	/**
	 * Loads the battle HUD, effects, map name image, fight frames pk4 to pk8, icons pk0 to pk3,
	 * and actor sheets 1 to 4. Any failure stops the rest, because everything is in one try.
	 */
	static void loadFightImages() {
		try {
			hudImages[0] = loadImageFromResource(getResourcePath(1, "finger"));
			hudImages[1] = loadImageFromResource(getResourcePath(1, "num"));
			hudImages[2] = loadImageFromResource(getResourcePath(1, "gnum"));
			byte[] effectIds = {7, 8, 9, 12, 13, 14, 19, 20, 21, 22, 23, 24};
			for (int index = 0; index < effectIds.length; index++) {
				fightEffectImages[effectIds[index]] = loadImageFromResource(getResourcePath(3,
						"mg" + effectIds[index]));
			}
			// Groups below 7 use pm<mapIndex>.png. Later groups recolour pm<mapIndex-6>.png with
			// pk colour row mapIndex-7. For example group 9 uses pm3.png with pkColorA[2].
			if (mapIndex < 7) {
				if (introImages[3] == null) {
					introImages[3] = loadImageFromResource(getResourcePath(1,
							"pm" + mapIndex)); // mapname
				}
			} else {
				ResourceLoader.loadColorArrays(2);
				if (introImages[3] == null) {
					introImages[3] = ResourceLoader.loadRecoloredImage("/res/pk/pm"
									+ (mapIndex - 6) + ".png",
							pkColorA[mapIndex - 7], pkColorB[mapIndex - 7], false);
				}
			}
			// Passes 0 to 3 also load icons pk0 to pk3 and actor slots 1 to 4; pass 4 loads only
			// pk8 into fightFrames[4] and effect mg4.
			for (int index = 0; index < 5; index++) {
				fightFrames[index] = loadImageFromResource(getResourcePath(1, "pk"
						+ (index + 4)));
				if (index < 4) {
					fightIcons[index] = loadImageFromResource(getResourcePath(1, "pk"
							+ index));
					actorImages[index + 1] = loadImageFromResource(getResourcePath(0,
							"p" + (index + 1)));
				}
				fightEffectImages[index] = loadImageFromResource(getResourcePath(3,
						"mg" + index));
			}
			fightFrames[6] = loadImageFromResource(getResourcePath(1, "pk9"));
			fightFrames[7] = loadImageFromResource(getResourcePath(1, "pk10"));
			winImages[2] = loadImageFromResource(getResourcePath(1, "w2"));
		} catch (Exception e) {
			System.out.println(" laodFightRes er:" + e);
		}
	}

	/**
	 * Loads the actor sheet of enemy type index, recoloured when enemyStats[index][9] is not 0,
	 * plus the extra sheets and effects each type needs. enemyColorA/B must be loaded first
	 * (loadColorArrays(1)).
	 */
	static void loadEnemyImages(int enemyType) {
		try {
			// Column 8 of the stats row picks the actor slot, and a non-zero column 9 means the
			// sheet is recoloured with this enemy type's colour row.
			short imageIndex = enemyStats[enemyType][8];
			if (actorImages[imageIndex] == null) {
				if (enemyStats[enemyType][9] == 0) {
					actorImages[imageIndex] = loadImageFromResource(getResourcePath(0,
							"p" + imageIndex));
				} else {
					actorImages[imageIndex] = loadRecoloredImage(("/res/actor/p"
									+ imageIndex + ".png"),
							enemyColorA[enemyType], enemyColorB[enemyType], false);
				}
			}
			// Sheets 28, 29 and 30 are recoloured again on every call, so the enemy type loaded
			// last decides their colours.
			switch (enemyType) {
			case 4:
			case 5:
				actorImages[28] = loadRecoloredImage("/res/actor/p28.png",
						enemyColorA[enemyType], enemyColorB[enemyType], false);
				break;
			case 8:
				if (fightEffectImages[15] == null) {
					fightEffectImages[15] = loadImageFromResource(getResourcePath(3,
							"mg15"));
				}
				break;
			case 9:
			case 10:
			case 32:
				actorImages[30] = loadRecoloredImage("/res/actor/p30.png",
						enemyColorA[enemyType], enemyColorB[enemyType], false);
				if (fightEffectImages[15] == null) {
					fightEffectImages[15] = loadImageFromResource(getResourcePath(3,
							"mg15"));
				}
				break;
			case 11:
			case 12:
			case 13:
				if (fightEffectImages[17] == null) {
					fightEffectImages[17] = loadImageFromResource(getResourcePath(3,
							"mg17"));
				}
				break;
			case 30:
			case 31:
				actorImages[29] = loadRecoloredImage("/res/actor/p29.png",
						enemyColorA[enemyType], enemyColorB[enemyType], false);
				if (fightEffectImages[16] == null) {
					fightEffectImages[16] = loadImageFromResource(getResourcePath(3,
							"mg16"));
				}
				break;
			case 33:
			case 34:
				fightEffectImages[18] = loadImageFromResource(getResourcePath(3,
						"mg18"));
				fightEffectImages[11] = loadImageFromResource(getResourcePath(3,
						"mg11"));
				break;
			}
			// Type 34 gets bossHead. Every other type gets /res/pk/<mapIndex>.png, so mapIndex 3
			// gives /res/pk/3.png.
			if (enemyType == 34) {
				fightFrames[5] = loadImageFromResource(getResourcePath(1,
						"bossHead"));
			} else {
				fightFrames[5] = loadImageFromResource(getResourcePath(1, ""
						+ mapIndex));
			}
			// These effects are decoded again on every call, even when the slot is already filled.
			switch (enemyType) {
			case 0:
			case 14:
				fightEffectImages[5] = loadImageFromResource(getResourcePath(3,
						"mg5"));
				break;
			case 1:
				fightEffectImages[10] = loadImageFromResource(getResourcePath(3,
						"mg10"));
				break;
			case 2:
			case 13:
				fightEffectImages[6] = loadImageFromResource(getResourcePath(3,
						"mg6"));
				break;
			case 3:
			case 20:
				fightEffectImages[11] = loadImageFromResource(getResourcePath(3,
						"mg11"));
				break;
			}
		} catch (Exception e) {
			System.out.println("load fight enemy error , ex = " + e);
		}
	}

	/**
	 * Keeps actor slots 0 and 5 to 10, fightFrames 2 to 7 and hudImages[2]. It also drops the
	 * enemy and drop tables, so loadScriptArrays(1) must run again before the next fight result.
	 */
	static void clearFightImages() {
		introImages[3] = null;
		for (int k = 0; k < 4; k++) {
			fightIcons[k] = null;
		}
		actorImages[1] = null;
		actorImages[2] = null;
		actorImages[3] = null;
		actorImages[4] = null;
		for (int k = 11; k < actorImages.length; k++) {
			actorImages[k] = null;
		}
		for (int index = 0; index < fightEffectImages.length; index++) {
			fightEffectImages[index] = null;
		}
		winImages[0] = null;
		winImages[1] = null;
		winImages[2] = null;
		fightFrames[0] = null;
		fightFrames[1] = null;
		hudImages[0] = null;
		hudImages[1] = null;
		mapEnemies = null;
		enemyStats = null;
		mapDrops = null;
		cursorIndex = 0;
		System.gc();
	}

	/**
	 * Stages 13 to 16 reload sheet 7, and stages 48 to 51 reload sheets 8 and 9. The old image is
	 * nulled first, so its memory can be reclaimed before the new one is decoded.
	 */
	static void loadNpcImages() {
		try {
			switch (ResourceLoader.stageId) {
			case 13:
			case 14:
			case 15:
			case 16:
				actorImages[7] = null;
				actorImages[7] = loadImageFromResource(getResourcePath(0, "p7"));
				break;
			case 48:
			case 49:
			case 50:
			case 51:
				actorImages[8] = null;
				actorImages[9] = null;
				actorImages[8] = loadImageFromResource(getResourcePath(0, "p8"));
				actorImages[9] = loadImageFromResource(getResourcePath(0, "p9"));
				break;
			}
		} catch (Exception e) {
			System.out.println(" load adventure npc er :"
					+ e);
		}
	}

	/**
	 * A full teardown on top of resetMapState and releaseGameImages. It also clears actor slot 0
	 * and the once-only tables (role, effect, shop), so their loaders read them again next time.
	 * The skip tables are kept, and so are the dialog lines when subState is 4.
	 */
	static void releaseMapResources() {
		resetMapState();
		releaseGameImages();
		mapImage = null;
		mapBuffer = null;
		loadingImage = null;
		cursorIndex = 0;
		for (int index = 0; index < actorImages.length; index++) {
			actorImages[index] = null;
		}
		roleData = null;
		frameData = null;
		roleFrames = null;
		tileFrames = null;
		mapTiles = null;
		mapLayers = null;
		passableCodes = null;
		animTiles = null;
		doorData = null;
		trapData = null;
		npcData = null;
		effectData = null;
		effectFrames = null;
		effectSprites = null;
		trapBoxes = null;
		trapParts = null;
		trapFrames = null;
		shopLists = null;
		itemTable = null;
		GameCanvas.dialogTexts = null;
		Creature.patrolRoutes = null;
		ResourceLoader.itemTexts = null;
		// In sub-state 4 the dialog lines survive the release.
		if (GameCanvas.subState != 4) {
			GameCanvas.dialogLines = null;
		}
		statusBarImage = null;
		pressImage = null;
		goldImage = null;
		GameCanvas.ready = false;
		GameCanvas.worldHeight = 480;
		System.gc();
	}

	/**
	 * menuImages is shorter, so it is cleared in the same loop only while index is below 3.
	 */
	static void releaseGameImages() {
		for (int index = 0; index < gameImages.length; index++) {
			gameImages[index] = null;
			if (index < menuImages.length) {
				menuImages[index] = null;
			}
		}
		System.gc();
	}

	/**
	 * Keeps actor slots 0 and 10. The loop runs over all 40 slots, so it also clears every shorter
	 * image array it checks.
	 */
	static void releaseFightImages() {
		for (int index = 0; index < actorImages.length; index++) {
			if (index != 0 && index != 10) {
				actorImages[index] = null;
			}
			if (index < introImages.length) {
				introImages[index] = null;
			}
			if (index < fightIcons.length) {
				fightIcons[index] = null;
			}
			if (index < fightFrames.length) {
				fightFrames[index] = null;
			}
		}
		System.gc();
	}

	/**
	 * Keeps actor slot 0 and fightFrames[2], and drops the colour and script tables and the
	 * per-map images. Both actor rows are filled with new Creature objects, so nothing from the
	 * earlier map carries over. actors[1] must be at least as long as actors[0].
	 */
	static void resetMapState() {
		for (int index = 0; index < actorImages.length; index++) {
			if (index != 0) {
				actorImages[index] = null;
			}
			if (index < introImages.length) {
				introImages[index] = null;
			}
			if (index < fightIcons.length) {
				fightIcons[index] = null;
			}
			if (index < fightFrames.length && index != 2) {
				fightFrames[index] = null;
			}
			if (index < trapImages.length) {
				trapImages[index] = null;
			}
		}
		// Allocates a fresh Creature for each slot in both rows.
		for (int i = 0; i < GameCanvas.actors[0].length; i++) {
			GameCanvas.actors[0][i] = null;
			GameCanvas.actors[1][i] = null;
			GameCanvas.actors[0][i] = new Creature();
			GameCanvas.actors[1][i] = new Creature();
		}
		GameCanvas.noEncounters = false;
		mapColorA = null;
		mapColorB = null;
		enemyColorA = null;
		enemyColorB = null;
		pkColorA = null;
		pkColorB = null;
		npcColorA = null;
		npcColorB = null;
		dialogData = null;
		Trap.paths = null;
		mapEnemies = null;
		enemyStats = null;
		mapDrops = null;
		bossImage = null;
		circleImage = null;
		signImage = null;
		minimap = null;
		questMarkerImage = null;
		GameCanvas.shakeStepX = 0;
		GameCanvas.shakeStepY = 0;
		GameCanvas.shakeFramesX = 0;
		GameCanvas.shakeFramesY = 0;
		GameCanvas.frameTick = 0;
		digitsImage = null;
		System.gc();
	}

	/**
	 * Map-to-screen conversion against the current camera; it may give negative or off-screen
	 * values.
	 */
	static int toScreenX(int x) {
		return x - viewX;
	}

	static int toScreenY(int y) {
		return y - viewY;
	}

	/**
	 * Holds each of frames 0 to 3 for three steps. For example animFrame 7 gives frame 2. A
	 * negative animFrame would index out of range.
	 */
	static int nextAnimFrame() {
		byte[] animOrder = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
		if (animFrame >= animOrder.length) {
			animFrame = 0;
		}
		return animOrder[animFrame];
	}

	/**
	 * Masking off the sign bit gives a value from 0 to range-1. A range of 0 throws
	 * ArithmeticException.
	 */
	static int randomIndex(int range) {
		return ((random.nextInt()) & 0x7fffffff) % range;
	}

	/**
	 * min is included and max excluded. For example (1, 4) gives 1, 2 or 3. min equal to max
	 * throws ArithmeticException.
	 */
	static int randomRange(int min, int max) {
		return ((random.nextInt()) & 0x7fffffff) % (max - min) + min;
	}

	/**
	 * The integer square root: how many of the odd numbers 1, 3, 5... fit in value. Example: 8
	 * gives 2 and 9 gives 3. A value of 0 or less gives 0.
	 */
	static int intSqrt(int value) {
		int root = 0, odd = 3;
		// Subtracting 1 first accounts for the odd number 1. For example 9 goes 8, 5, 0, -7, so
		// four subtractions are tried, and the count stops at 3 because the loop exits once value
		// drops below 0.
		value -= 1;
		while (value >= 0) {
			value = value - odd;
			odd += 2;
			root++;
		}
		return root;
	}

	/**
	 * Returns x to the power n for n of 1 or more. For n of 0 or less it returns x unchanged, and
	 * overflow wraps silently. For example power(3, 4) = 81.
	 */
	static int power(int x, int n) {
		int k = x;
		for (int num = 1; num < n; num++) {
			x *= k;
		}
		return x;
	}

	/**
	 * The clip is the destination rectangle, and the whole source image is offset so the wanted
	 * region lands there. When the image is flipped, the region's left edge becomes imageWidth -
	 * startX - width. For example, in a 100-pixel image, a region at x 10 with width 20 starts at
	 * 70 once flipped.
	 */
	static void drawTransformed(Graphics g, short[] options, int destX,
			int destY, int transform, Image srcImg) { // options = {src x, src y, width, height}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		short startX = options[0];
		short startY = options[1];
		short width = options[2];
		short height = options[3];
		// Set before the switch, so a transform value other than 0 to 4 draws nothing but still
		// leaves this clip set.
		g.setClip(destX, destY, width, height);
		switch (transform) {
		case 0x00: // normal
			g.drawImage(srcImg, destX - startX, destY - startY, Graphics.TOP
					| Graphics.LEFT);
			break;
		// Cases 1 to 4 draw through DirectGraphics because they need a flip or a rotation.
		case 0x01:
			g.clipRect(destX, destY, width, height);
			dg.drawImage(srcImg, destX
					- (srcImg.getWidth() - startX - width), destY - startY,
					Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 0x02:
			g.clipRect(destX, destY, width, height);
			dg.drawImage(srcImg, destX - startX, destY
					- (srcImg.getHeight() - startY - height), Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
			break;
		case 0x03:
			g.clipRect(destX, destY, width, height);
			dg.drawImage(srcImg, destX
					- (srcImg.getWidth() - startX - width), destY
					- (srcImg.getHeight() - startY - height), Graphics.TOP
					| Graphics.LEFT, DirectGraphics.ROTATE_180);
			break;
		// Rotating by 90 degrees swaps the region's width and height, so the clip is sized height
		// by width.
		case 0x04:
			g.setClip(destX, destY, height, width);
			g.clipRect(destX, destY, height, width);
			dg.drawImage(srcImg, destX - startY, destY
					- (srcImg.getWidth() - startX - width), Graphics.TOP | Graphics.LEFT,
					DirectGraphics.ROTATE_90);
			break;
		}
	}

	/**
	 * A frame of 0 draws nothing. tileFrames maps the map code to a cell number in mapImage.
	 */
	static void drawTileFrame(Graphics g, int frame, int destX, int destY) {
		if (frame > 0) {
			drawTileCell(g, destX, destY, tileSize, tileSize, ResourceLoader.tileFrames[frame],
					ResourceLoader.mapImage);
		} else if (frame < 0) {
			drawMirroredTile(g, destX, destY, tileSize, tileSize,
					ResourceLoader.tileFrames[Math.abs(frame)], ResourceLoader.mapImage);
		}
	}

	/**
	 * Cells are numbered row by row. For example, a 128-pixel-wide image has 8 columns, so frame
	 * 19 is column 3, row 2, and the image is drawn at destX-48, destY-32. The clip is left set
	 * for the caller.
	 */
	static void drawTileCell(Graphics g, int destX, int destY, int cellW,
			int cellH, int frame, Image srcImg) {
		int cols = srcImg.getWidth() / cellW;
		g.setClip(destX, destY, cellW, cellH);
		g.drawImage(srcImg, destX - (frame % cols) * cellW,
				destY - (frame / cols) * cellH, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * In the flipped image, cell column c starts at imageWidth - (c+1)*cellW. The draw x reduces
	 * to destX + (c+1)*cellW - imageWidth.
	 */
	static void drawMirroredTile(Graphics g, int destX, int destY, int cellW,
			int cellH, int frame, Image srcImg) {
		int cols = srcImg.getWidth() / cellW;
		int sx = destX - (frame % cols) * cellW;
		int sy = destY - (frame / cols) * cellH;
		g.setClip(destX, destY, cellW, cellH);
		g.clipRect(destX, destY, cellW, cellH);
		DirectUtils.getDirectGraphics(g).drawImage(srcImg,
				(destX + cellW) + (destX - sx) - srcImg.getWidth(), sy,
				Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		// Unlike drawTileCell, this resets the clip to the full screen after drawing.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Copies a regionW x regionH area starting at srcX,srcY to destX,destY, using only a clip and
	 * an offset.
	 */
	static void drawImageRegion(Graphics g, int srcX, int srcY, int regionW,
			int regionH, int destX, int destY, Image srcImg) {
		g.setClip(destX, destY, regionW, regionH);
		g.drawImage(srcImg, destX - srcX, destY - srcY, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Cells are numbered row by row, as in drawTileCell.
	 */
	static void drawSpriteCell(Graphics g, int destX, int destY, int cellW,
			int cellH, int frame, Image srcImg) {
		int cols = srcImg.getWidth() / cellW;
		int row = frame / cols;
		g.setClip(destX, destY, cellW, cellH);
		g.drawImage(srcImg, destX - (frame % cols) * cellW,
				destY - row * cellH, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The start columns and rows round down, and the ends round up over a partial tile. For
	 * example viewX 100 gives start 6 and end 22, since 340>>4 is 21 and 340%16 is 4. The ends are
	 * then clamped to the last column and row.
	 */
	static final void updateViewBounds() {
		tileStartX = viewX >> 4;
		if (tileStartX < 0) {
			tileStartX = 0;
		}
		tileStartY = viewY >> 4;
		if (tileStartY < 0) {
			tileStartY = 0;
		}
		// Only the end values are clamped to the map size; the start values are clamped only at 0.
		tileEndX = (viewX + screenWidth) >> 4;
		if ((viewX + screenWidth) % tileSize != 0) {
			tileEndX++;
		}
		if (tileEndX > mapTiles[0].length - 1) {
			tileEndX = mapTiles[0].length - 1;
		}
		tileEndY = (viewY + screenHeight) >> 4;
		if ((viewY + screenHeight) % tileSize != 0) {
			tileEndY++;
		}
		if (tileEndY > mapTiles.length - 1) {
			tileEndY = mapTiles.length - 1;
		}
		GameCanvas.updateShake();
	}

	/**
	 * Shifts last frame's buffer by the camera movement, redraws only the exposed tiles, then
	 * copies the buffer to g. The buffer is both source and target, so it is copied in 120-pixel
	 * halves through stackBuffer. When moving left the content moves right, so the right half is
	 * copied first, before it can be overwritten.
	 */
	static void renderMap(Graphics g) {
		updateViewBounds();
		mapGraphics.setClip(0, 0, screenWidth, screenHeight);
		// scroll the previous frame through the half-width stack buffer
		if (viewX < prevViewX) {
			stackGraphics.drawImage(mapBuffer, -120, 0,
					Graphics.TOP | Graphics.LEFT);
			mapGraphics.drawImage(stackBuffer, (prevViewX + 120) - viewX,
					prevViewY - viewY, Graphics.TOP | Graphics.LEFT);
			stackGraphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			mapGraphics.drawImage(stackBuffer, prevViewX - viewX, prevViewY
					- viewY, Graphics.TOP | Graphics.LEFT);
		} else {
			stackGraphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			mapGraphics.drawImage(stackBuffer, prevViewX - viewX, prevViewY
					- viewY, Graphics.TOP | Graphics.LEFT);
			stackGraphics.drawImage(mapBuffer, -120, 0,
					Graphics.TOP | Graphics.LEFT);
			mapGraphics.drawImage(stackBuffer, (prevViewX + 120) - viewX,
					prevViewY - viewY, Graphics.TOP | Graphics.LEFT);
		}
		// Moving right exposes columns from the old right edge. For example, prevViewX 100 to
		// viewX 104 redraws from column 340/16 = 21 to tileEndX. A diagonal move redraws both a
		// column strip and a row strip.
		if (prevViewX < viewX) {
			drawMapLayer((prevViewX + screenWidth) / tileSize,
					tileStartY, tileEndX, tileEndY);
		} else if (prevViewX > viewX) {
			drawMapLayer(tileStartX, tileStartY, prevViewX / tileSize,
					tileEndY);
		}
		// Vertical movement is handled the same way with rows, using prevViewY and screenHeight.
		if (prevViewY < viewY) {
			drawMapLayer(tileStartX, (prevViewY + screenHeight)
					/ tileSize, tileEndX, tileEndY);
		} else if (prevViewY > viewY) {
			drawMapLayer(tileStartX, tileStartY, tileEndX, prevViewY
					/ tileSize);
		}
		// The previous position is updated only after the blit, so this frame's foreground calls
		// still see the values the buffer was drawn with.
		g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		prevViewX = viewX;
		prevViewY = viewY;
	}

	/**
	 * Always draws into mapGraphics, with inclusive bounds. Callers must keep the rows and columns
	 * inside mapTiles.
	 */
	static void drawMapLayer(int startCol, int startRow, int endCol, int endRow) {
		int x = 0, y = 0;
		int col, row, tileId;
		for (row = startRow; row <= endRow; row++) {
			y = (row << 4) - viewY;
			for (col = startCol; col <= endCol; col++) {
				x = (col << 4) - viewX;
				tileId = mapTiles[row][col];
				// Code 0 means defaultTile, which is drawn through the same range checks as a
				// stored code.
				if (tileId == 0) {
					tileId = defaultTile;
				}
				if (tileId > -99 && tileId < 100) {
					drawTileFrame(mapGraphics, tileId, x, y);
				} else if (tileId >= -127 && tileId < -99) {
					// Layer values of 100 and above are animated. An animated lower layer puts its
					// frame 0 here, as a plain animated tile does, and drawMapForeground draws its
					// other frames; an animated upper layer is drawn every frame by drawAnimOverlay.
					if (mapLayers[tileId + 127][0] < 100) {
						drawTileFrame(mapGraphics, mapLayers[tileId + 127][0], x, y);
					} else {
						drawTileFrame(mapGraphics, animTiles[mapLayers[tileId + 127][0] - 100][0], x, y);
					}
					if (mapLayers[tileId + 127][1] < 100) {
						drawTileFrame(mapGraphics, mapLayers[tileId + 127][1], x, y);
					}
				} else if (tileId > 99) {
					// Only frame 0 goes into the buffer. drawMapForeground draws the other frames
					// over it each frame.
					drawTileFrame(mapGraphics, animTiles[tileId - 100][0], x, y);
				}
			}
		}
	}

	/**
	 * Clamps the camera into the map, then draws the whole visible area into the buffer.
	 */
	public static void initView() {
		try {
			int mapWidth = mapTiles[0].length * tileSize;
			int mapHeight = mapTiles.length * tileSize;

			if (viewX < 0) {
				viewX = 0;
			} else if (viewX > mapWidth - screenWidth) {
				viewX = (short) (mapWidth - screenWidth);
			}
			if (viewY < 0) {
				viewY = 0;
			} else if (viewY > mapHeight - screenHeight) {
				viewY = (short) (mapHeight - screenHeight);
			}
			int endX;
			if ((viewX + screenWidth) / tileSize > mapTiles[0].length - 1) {
				endX = mapTiles[0].length - 1;
			} else {
				endX = (viewX + screenWidth) / tileSize;
			}
			int endY;
			if ((viewY + screenHeight) / tileSize > mapTiles.length - 1) {
				endY = mapTiles.length - 1;
			} else {
				endY = (viewY + screenHeight) / tileSize;
			}
			// Setting the previous position to the current one means the next renderMap finds no
			// movement and redraws no strip.
			prevViewX = viewX;
			prevViewY = viewY;

			drawMapLayer(viewX / tileSize, viewY / tileSize, endX, endY);
		} catch (Exception ex) {
			System.out.println(" Buffer Init err:"
					+ ex);
		}
	}

	/**
	 * collect the layered tiles of mapTiles inside the given pixel area
	 *
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 */
	static void collectLayeredTiles(int startX, int startY, int endX, int endY) {
		// Turns a pixel rectangle into tile bounds, rounding the end up over a partial tile and
		// clamping to the map. Each layered cell inside it is queued for drawPendingTiles. For
		// example x 20 to 50 covers columns 1 to 4, since 50>>4 is 3 and 50%16 is 2.
		if (endX > (mapTiles[0].length * tileSize)) { // over the right
      endX = mapTiles[0].length * tileSize;
    }
		int startTX = startX >> 4;
		int startTY = startY >> 4;
		int endTX = endX >> 4;
		int endTY = endY >> 4;
		if (endX % tileSize != 0) {
			endTX++;
		}
		if (endY % tileSize != 0) {
			endTY++;
		}
		if (startTX < 0) {
			startTX = 0;
		}
		if (startTY < 0) {
			startTY = 0;
		}
		if (endTX >= mapTiles[0].length) {
			endTX = mapTiles[0].length - 1;
		}
		if (endTY >= mapTiles.length) {
			endTY = mapTiles.length - 1;
		}
		int i, j;
		byte tileId = 0;
		for (i = startTY; i <= endTY; i++) {
			for (j = startTX; j <= endTX; j++) {
				tileId = mapTiles[i][j];
				if (tileId >= -127 && tileId < -99) {
					addPendingTile(j, i);
				}
			}
		}
	}

	/**
	 * Duplicates are skipped, and once 29 pairs are queued further tiles are dropped. With 30
	 * pairs of room, (60>>1)-1 = 29.
	 */
	static void addPendingTile(int x, int y) {
		// The limit is one less than the array's pair count.
		if (pendingTileCount < (pendingTiles.length >> 1) - 1) {
			boolean accept = true;
			for (int k = 0; k < pendingTileCount; k++) { // skip tiles already recorded
				if (pendingTiles[k * 2] == x
						&& pendingTiles[k * 2 + 1] == y) {
					accept = false;
					break;
				}
			}
			if (accept) {
				pendingTiles[pendingTileCount * 2] = (short) x;
				pendingTiles[pendingTileCount * 2 + 1] = (short) y;
				pendingTileCount++;
			}
		}
	}

	/**
	 * Draws the upper layer of each queued cell over the sprites, then empties the queue.
	 * Positions use prevViewX/Y, which renderMap has already set to this frame's camera.
	 */
	static void drawPendingTiles(Graphics g) {
		try {
			int n = 0;
			int tileId = 0;
			int x = 0;
			int y = 0;
			for (n = 0; n < pendingTileCount; n++) {
				x = pendingTiles[n * 2];
				y = pendingTiles[n * 2 + 1];

				if (y >= mapTiles.length
						|| x >= mapTiles[0].length) {
					System.out.println(" draw map top er...");
					break;
				}
				tileId = mapTiles[y][x];
				if (tileId < -127 || tileId >= -99) {
					continue;
				}
				// Converts the tile column and row to screen pixels.
				x = (x << 4) - prevViewX;
				y = (y << 4) - prevViewY;
				if (mapLayers[tileId + 127][1] < 100) {
					drawTileFrame(g, mapLayers[tileId + 127][1], x,
							y);
				}
			}
			// Also reached after the out-of-range break, so the queue is emptied either way.
			pendingTileCount = 0;
		} catch (Exception e) {
			System.out.println(" draw map top err : "
					+ e);
		}
	}

	/**
	 * Animates plain animated cells and cells whose lower layer is animated, on top of the static
	 * buffer.
	 */
	static void drawMapForeground(Graphics g) {
		int col = 0;
		int row = 0;
		int y = 0;
		for (row = tileStartY; row <= tileEndY; row++) {
			y = row * tileSize - prevViewY;
			for (col = tileStartX; col <= tileEndX; col++) {
				int x = col * tileSize - prevViewX;
				int tileId = mapTiles[row][col];
				if (tileId < -99) { // layerId
					tileId = mapLayers[tileId + 127][0];
					if (tileId > 99) {
						drawAnimTile(g, tileId, x, y);
					}
				} else if (tileId > 99) {
					drawAnimTile(g, tileId, x, y);
				}
			}
		}
	}

	/**
	 * Frame 0 is already in the buffer, so it is not drawn again.
	 */
	static void drawAnimTile(Graphics g, int animId, int destX, int destY) {
		int frameIndex = ResourceLoader.nextAnimFrame();
		if (ResourceLoader.animTiles[animId - 100][frameIndex] != ResourceLoader.animTiles[animId - 100][0]) {
			drawTileFrame(g, ResourceLoader.animTiles[animId - 100][frameIndex], destX, destY);
		}
	}

	/**
	 * Upper layers of 100 and above are never put into the buffer by drawMapLayer, so this draws
	 * each of their frames, frame 0 included.
	 */
	static void drawAnimOverlay(Graphics g) {
		int col = 0;
		int row = 0;
		for (row = tileStartY; row < tileEndY; row++) {
			int y = row * tileSize - prevViewY;
			for (col = tileStartX; col < tileEndX; col++) {
				int x = col * tileSize - prevViewX;
				int tileId = mapTiles[row][col];
				if (tileId < -127 || tileId >= -99) {

					continue;
				}
				if (mapLayers[tileId + 127][1] <= 99) {
					continue;
				}
				drawTileFrame(g, animTiles[mapLayers[tileId + 127][1] - 100][nextAnimFrame()],
						x, y);
			}
		}
	}

	/**
	 * Index 0 to 5 picks the folder. For example (3, "win") gives "/res/win.png".
	 */
	static String getResourcePath(int dirIndex, String name) {
		String[] dirs = {"/res/actor/", "/res/pk/", "/other/", "/res/",
        "/res/gmenu/", "/res/map/"};
		return dirs[dirIndex] + name + ".png";
	}

	/**
	 * Resets the clip to the full screen first, since the tile helpers leave small clips behind.
	 */
	static void drawHudIcon(Graphics g, int destX, int destY) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(ResourceLoader.hudImages[0], destX, destY, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Draws black copies down-right as a shadow, then shadowColor copies one pixel left, right, up
	 * and down as an outline, then the text in fillColor on top.
	 */
	static void drawOutlinedString(Graphics g, String txt, int x, int y,
			int anchor, int shadowColor, int fillColor) {
		// The first three black copies are offset by (1,1), (2,1) and (1,2).
		g.setColor(0x0);
		g.drawString(txt, x + 1, y + 1, anchor);
		g.drawString(txt, x + 2, y + 1, anchor);
		g.drawString(txt, x + 1, y + 2, anchor);
		byte[] offsets = {-1, 0, 1, 0, 0, -1, 0, 1};
		for (int k = 1; k < 4; k++) {
			g.drawString(txt, x + offsets[k] + 1, y
					+ offsets[k + 1] + 1, anchor);
		}
		// The offsets are read as x,y pairs: (-1,0), (1,0), (0,-1), (0,1).
		for (int k = 0; k < offsets.length / 2; k++) {
			g.setColor(shadowColor);
			g.drawString(txt, x + offsets[k * 2], y + offsets[k
			* 2 + 1], anchor);
		}
		g.setColor(fillColor);
		g.drawString(txt, x, y, anchor);
	}

	/**
	 * Shifts entries in targetSlots towards the front, depending on the case. Index 3 is never
	 * cleared, so the last value ends up repeated.
	 */
	static void removeTarget(int slot) {
		switch (slot) {
		case 0:
			targetSlots[0] = targetSlots[1];
			targetSlots[1] = targetSlots[2];
			targetSlots[2] = targetSlots[3];

			break;
		case 1:
			if (targetSlots[0] != 0) {
				targetSlots[0] = targetSlots[1];
			}
			targetSlots[1] = targetSlots[2];
			targetSlots[2] = targetSlots[3];
			break;
		case 2:
			if (targetSlots[0] == 2)
			{
				targetSlots[0] = (targetSlots[3]);
			}
			if (targetSlots[1] == 2) {
				targetSlots[1] = (targetSlots[2]);
			}
			targetSlots[2] = targetSlots[3];
			break;

		}
	}

	/**
	 * Writes the decimal digits left to right, using each digit as the cell number in srcImg. For
	 * example 305 draws cells 3, 0 and 5 at destX, destX+cellW and destX+2*cellW. Negative numbers
	 * draw nothing.
	 */
	static void drawNumber(Graphics g, int num, int destX, int destY,
			int cellW, int cellH, Image srcImg) {
		if (num >= 0) {
			String numStr = String.valueOf(num);
			int i = 0, digit = 0;
			for (i = 0; i < numStr.length(); i++) {
				digit = Integer.parseInt(numStr.substring(i, i + 1));
				drawTileCell(g, destX + i * cellW, destY, cellW, cellH,
						digit, srcImg);
			}
		}
	}

	/**
	 * At bound the cursor stays put. The To variants jump to target instead, which gives
	 * wrap-around: stepCursorForwardTo(3, 0) moves 3 to 0.
	 */
	static void stepCursorBackward(int bound) {
		cursorIndex = (cursorIndex != bound) ? --cursorIndex : bound;
	}

	static void stepCursorForward(int bound) {
		cursorIndex = (cursorIndex != bound) ? ++cursorIndex : bound;
	}

	/**
	 * Wraps to target when the cursor is already at bound.
	 */
	static void stepCursorBackwardTo(int bound, int target) {
		cursorIndex = (cursorIndex != bound) ? --cursorIndex : target;
	}

	static void stepCursorForwardTo(int bound, int target) {
		cursorIndex = (cursorIndex != bound) ? ++cursorIndex : target;
	}

	/**
	 * Wraps like stepCursorForwardTo, then copies the target entry under the cursor into
	 * chosenTarget.
	 */
	static void nextTarget(int bound, int target) {
		cursorIndex = cursorIndex != bound ? ++cursorIndex : target;
		// cursorIndex must stay within 0..3 because it indexes the four-entry targetSlots.
		chosenTarget = targetSlots[cursorIndex];
	}

	/**
	 * Takes target before bound, the reverse of nextTarget's order.
	 */
	static void previousTarget(int target, int bound) {
		cursorIndex = (cursorIndex != bound) ? --cursorIndex : target;
		chosenTarget = targetSlots[cursorIndex];
	}

	/**
	 * With needRedraw set this is a plain wrap from end to start. Otherwise it skips -1 entries in
	 * GameCanvas.order: it tries +1, then +2, and else steps back one. At end it wraps to start,
	 * or to start+1 when start is empty. For example, with order[3] = -1 and order[4] set, index 2
	 * moves to 4.
	 */
	static void moveSelectionForward(int start,
			int end) {

		// Reading order[selectedIndex+1] and [selectedIndex+2] needs order to reach end, and
		// reaching back one needs an index above 0.
		if (GameCanvas.needRedraw) {
			selectedIndex = (selectedIndex < end) ? ++selectedIndex
					: start;
		} else {
			// skip over empty (-1) entries
			if (selectedIndex < end) {
				if (GameCanvas.order[selectedIndex + 1] != -1) {
					selectedIndex++;
				} else if ((selectedIndex + 1) < end) {
					if (GameCanvas.order[selectedIndex + 2] != -1) {
						selectedIndex += 2;
					} else {
						selectedIndex = selectedIndex;
					}
				} else if (GameCanvas.order[selectedIndex
						- 1] != -1) {
					selectedIndex--;
				} else {
					selectedIndex = selectedIndex;
				}
			} else {
				// Wrap-around: only start and start+1 are tried. If both are empty, the selection
				// stays where it is.
				if (GameCanvas.order[start] != -1) {
					selectedIndex = start;
				} else if (GameCanvas.order[start + 1] != -1) {
					selectedIndex = start + 1;
				} else {
					selectedIndex = selectedIndex;
				}
			}
		}
	}

	/**
	 * Mirrors moveSelectionForward: it tries -1, then -2, and else steps forward one. Past start
	 * it wraps to end or end-1.
	 */
	static void moveSelectionBack(int start, int end) {

		if (GameCanvas.needRedraw) {
			selectedIndex = (selectedIndex > start) ? --selectedIndex
					: end;
		} else {
			if (selectedIndex > start) {
				if (GameCanvas.order[selectedIndex - 1] != -1) {
					selectedIndex--;
				} else if ((selectedIndex - 1) > start) {
					if (GameCanvas.order[selectedIndex - 2] != -1) {
						selectedIndex -= 2;
					} else {
						selectedIndex = selectedIndex;
					}
				} else if (GameCanvas.order[selectedIndex + 1] != -1) {
					selectedIndex++;
				} else {
					selectedIndex = selectedIndex;
				}
			} else {
				if (GameCanvas.order[end] != -1) {
					selectedIndex = end;
				} else if (GameCanvas.order[end - 1] != -1) {
					selectedIndex = end - 1;
				} else {
					selectedIndex = selectedIndex;
				}
			}
		}
	}

	/**
	 * rect is {x, y, width, height} in map pixels. The four corners are inset by one pixel, so a
	 * box that only touches a tile edge does not count that tile. For example x 31 and width 18
	 * check columns 2 and 3. A corner outside the map gives false.
	 */
	static boolean canPlaceRect(int[] rect) {
		int[] tileEdges = new int[4];// tile columns and rows of the corners
		int[] cornerTiles = new int[4];
		// Adding 1 to the left edge means x 31 maps to column 2, not 1.
		tileEdges[0] = (rect[0] + 1) >> 4;// left column
		tileEdges[1] = (rect[0] + (rect[2] - 1)) >> 4;// right column
		tileEdges[2] = (rect[1] + 1) >> 4;// top row
		tileEdges[3] = (rect[1] + (rect[3] - 1)) >> 4;// bottom row
		if (tileEdges[0] < 0 || tileEdges[1] >= mapTiles[0].length
				|| tileEdges[2] < 0 || tileEdges[3] >= mapTiles.length) {
			return false;
		}
		cornerTiles[0] = mapTiles[tileEdges[2]][tileEdges[0]];
		cornerTiles[1] = mapTiles[tileEdges[2]][tileEdges[1]];
		cornerTiles[2] = mapTiles[tileEdges[3]][tileEdges[0]];
		cornerTiles[3] = mapTiles[tileEdges[3]][tileEdges[1]];
		for (int k = 0; k < 4; k++) {
			// Absolute values are compared, so a mirrored code such as -5 passes when 5 is
			// walkable.
			if (!isPassableTile(Math.abs(cornerTiles[k]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A linear search of the current map's walkable codes. It needs passableCodes loaded.
	 */
	static boolean isPassableTile(int value) {
		for (int index = 0; index < passableCodes.length; index++) {
			if (value == passableCodes[index]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The edges are inclusive, so an object exactly touching the screen border counts as visible.
	 */
	static final boolean isOnScreen(int x, int y, int width, int height) {
		if (toScreenX(x + width) >= 0 && toScreenX(x) <= screenWidth
				&& toScreenY(y + height) >= 0
				&& toScreenY(y) <= screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Creates one MIDI player per track, indexed the same as musicPaths: 0 for city, 1 for fight, 2
	 * for outside. Each player is realized and prefetched up front so it can start without delay.
	 * A player that already exists is kept. One failure stops the setup of any remaining players.
	 */
	static void initMusicPlayers() {
		DataInputStream in = null;
		String[] musicPaths = {"city.mid", "fight.mid", "outside.mid"};

		try {
			for (int index = 0; index < musicPlayers.length; index++) {
				if (musicPlayers[index] == null) {
					in = new DataInputStream("".getClass()
							.getResourceAsStream("/res/" + musicPaths[index]));
					musicPlayers[index] = Manager
							.createPlayer(in, "audio/midi");
					musicPlayers[index].realize();
					musicPlayers[index].prefetch();
					// The source stream is closed once the player has prefetched it.
					if (musicPlayers[index] != null && in != null) {
						in.close();
						in = null;
						System.gc();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("set music err is " + e);
		}
	}

	/**
	 * True for sub-state 0 on map type 1 or sub-state 1 on map type 0. playMusicForState then
	 * restarts the track even when the state has not changed.
	 */
	static boolean shouldResumeMusic() {
		switch (GameCanvas.subState) {
		case 0:
			if (GameCanvas.mapType == 1) {
				return true;
			}
			break;
		case 1:
			if (GameCanvas.mapType == 0) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Stops and rewinds every playing track when the state changed or shouldResumeMusic asks for
	 * it, then loops the track for this state. States 5 and 9 get the fight track; stages 3 to 62
	 * get the outside track; anything else gets the city track.
	 */
	static void playMusicForState(int state) {
		// State 6 leaves whatever is playing untouched.
		if (state == 6) {
			return;
		}
		int musicIndex = 0;
		try {
			// Nothing plays until musicReady is set, since the players may not exist yet.
			if (!musicReady) {
				return;
			}
			for (int index = 0; index < musicPlayers.length; index++) {
				if (musicPlayers[index].getState() == Player.STARTED) {
					if (GameCanvas.previousState != state
							|| shouldResumeMusic())
					{
						musicPlayers[index].stop();
						musicPlayers[index].setMediaTime(0);
					}
				}
			}
			// Example: stageId 40 in state 4 picks track 2, and stageId 63 picks track 0.
			if (state == 5 || state == 9) {
				musicIndex = 1;
			} else if (stageId != 0 && stageId != 1 && stageId != 2
					&& stageId < 63) {
				musicIndex = 2;
			}

			if (musicPlayers[musicIndex].getState() != Player.STARTED) {
				musicPlayers[musicIndex].setLoopCount(-1);
				musicPlayers[musicIndex].start();
			}
			// After this, the next call with any non-zero state counts as a state change.
			GameCanvas.previousState = 0;

		} catch (Exception e) {
			System.out.println(" start music er:"
					+ e);
		}
	}

	/**
	 * Stops only tracks that are playing, without rewinding them. Each player must already exist.
	 */
	static void stopAllMusic() {
		for (int index = 0; index < musicPlayers.length; index++) {
			if (musicPlayers[index].getState() == Player.STARTED) {
				try {
					musicPlayers[index].stop();
				} catch (MediaException e) {
					System.out.println(" stop music er: "
							+ e);
				}
			}
		}
	}

	/**
	 * Marks the slot used, stores playSeconds, and writes all eight ints (32 bytes) as record 1 of
	 * the "time" store. slot must be 0 to 3.
	 */
	static boolean saveTimeRecord(int slot) {
		DataOutputStream out = null;
		ByteArrayOutputStream bytes = null;
		try {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			// Stops the timer first, so the stored playSeconds is final.
			GameCanvas.stopTimer();
			timeRecord[slot * 2] = 1;
			timeRecord[slot * 2 + 1] = playSeconds;
			for (int i = 0; i < timeRecord.length; i++) {
				out.writeInt(timeRecord[i]);
			}
			byte[] record = bytes.toByteArray();
			bytes.close();
			out.close();
			// The first save adds the record, which becomes id 1 in the new store. Later saves
			// overwrite id 1.
			RecordStore rs = RecordStore.openRecordStore("time", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("save time error , " + e);
			return false;
		}
	}

	/**
	 * Returns false when the store is missing or unreadable, because opening without create
	 * throws. On success all four slots are refilled.
	 */
	static final boolean loadTimeRecord() {
		try {
			// With create false, a missing store throws, which the catch turns into false.
			RecordStore rs = RecordStore.openRecordStore("time", false);
			if (rs == null) {
				return false;
			}
			ByteArrayInputStream bia = new ByteArrayInputStream(rs
					.getRecord(1));
			DataInputStream in = new DataInputStream(bia);
			for (int i = 0; i < timeRecord.length; i++) {
				timeRecord[i] = in.readInt();
			}
			bia.close();
			in.close();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the whole game state as record 1 of a store named by the slot number. The field order
	 * must match loadGameRecord exactly, so a change here needs the same change there, and older
	 * saves would then fail to load.
	 */
	public static boolean saveGameRecord(int slot) {
		String recordName = String.valueOf(slot);
		ByteArrayOutputStream bytes;
		DataOutputStream out;
		try {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeInt(stageId);
			out.writeInt(GameCanvas.player.posX);
			out.writeInt(GameCanvas.player.posY);
			out.writeInt(GameCanvas.player.frameSet);
			out.writeInt(GameCanvas.player.baseFrame);
			out.writeInt(money);

			for (int k = 0; k < 3; k++) {
				out.writeInt(GameCanvas.heroes[k].power);
				out.writeInt(GameCanvas.heroes[k].hp);
				out.writeInt(GameCanvas.heroes[k].maxHp);
				out.writeInt(GameCanvas.heroes[k].mana);
				out.writeInt(GameCanvas.heroes[k].maxMana);
				out.writeInt(GameCanvas.heroes[k].speed);
				out.writeInt(GameCanvas.heroes[k].resistance);
				out.writeInt(GameCanvas.heroes[k].defense);
				out.writeInt(GameCanvas.heroes[k].exp);
				out.writeInt(GameCanvas.heroes[k].expToNext);
				out.writeInt(GameCanvas.heroes[k].attack);
				out.writeInt(GameCanvas.heroes[k].rage);
				out.writeInt(GameCanvas.heroes[k].maxRage);
				out.writeInt(GameCanvas.heroes[k].levelUps);
			}
			for (int k = 0; k < GameCanvas.questStates.length; k++) {
				out.writeByte(GameCanvas.questStates[k]);
			}
			out.writeInt(GameCanvas.questProgress);
			out.writeBoolean(GameCanvas.questGoalMet);
			out.writeBoolean(BattleUnit2.eventFired);
			for (int k = 0; k < GameCanvas.visitedNpcs.length; k++) {
				out.writeInt(GameCanvas.visitedNpcs[k]);
			}
			out.writeInt(GameCanvas.currentQuest);
			// Called before the Trap fields are written, so the saved caches are current.
			Trap.saveRoute();
			out.writeInt(Trap.cacheCount);
			for (int k = 0; k < Trap.stateCache.length; k++) {
				for (int m = 0; m < Trap.stateCache[k].length; m++) {
					out.writeShort(Trap.stateCache[k][m]);
				}
			}
			for (int k = 0; k < Trap.switchValues.length; k++) {
				out.writeShort(Trap.switchValues[k]);
			}
			for (int k = 0; k < warpUnlocked.length; k++) {
				out.writeInt(warpUnlocked[k]);
			}
			for (int k = 0; k < Trap.routeCache.length; k++) {
				for (int m = 0; m < Trap.routeCache[ m].length; m++) {
					out.writeInt(Trap.routeCache[k][m]);
				}
			}

			for (int k = 0; k < Trap.usedFlags.length; k++) {
				out.writeByte(Trap.usedFlags[k]);
			}
			for (int k = 0; k < ChaseController.entryTable.length; k++) {
				for (int m = 0; m < ChaseController.entryTable[ k].length; m++) {
					out.writeInt(ChaseController.entryTable[k][m]);
				}
			}
			for (int k = 0; k < ChaseController.activeSlots.length; k++) {
				for (int m = 0; m < ChaseController.activeSlots[k].length; m++) {
					out.writeInt(ChaseController.activeSlots[k][m]);
				}
			}
			for (int k = 0; k < ChaseController.slotFlags.length; k++) {
				for (int m = 0; m < ChaseController.slotFlags[k].length; m++) {
					out.writeByte(ChaseController.slotFlags[k][m]);
				}
			}

			out.writeBoolean(GameCanvas.mapReady);

			for (int k = 0; k < GameCanvas.actors[0].length; k++) {
				out.writeInt(GameCanvas.actors[0][k].posX);
				out.writeInt(GameCanvas.actors[0][k].posY);
				out.writeInt(GameCanvas.actors[0][k].frameSet);
				out.writeInt(GameCanvas.actors[0][k].pathIndex);
			}
			byte[] record = bytes.toByteArray();
			bytes.close();
			out.close();
			// As in saveTimeRecord, the first save adds the record and later saves overwrite
			// record 1.
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads fields back in the exact order saveGameRecord wrote them and applies each one straight
	 * to the live objects. If it fails partway, everything read up to then stays changed.
	 */
	public static boolean loadGameRecord(int slot) {
		String recordName = String.valueOf(slot);
		// Marks the last section reached, so a failed load names where it stopped in the log.
		int errorNum = 0;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			if (recordStore == null) {
				return false;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);
			stageId = in.readInt();
			errorNum = 1;
			GameCanvas.player.posX = in.readInt();
			GameCanvas.player.posY = in.readInt();
			GameCanvas.player.frameSet = in.readInt();
			GameCanvas.player.baseFrame = in.readInt();
			errorNum = 2;
			money = in.readInt();
			errorNum = 3;
			for (int k = 0; k < 3; k++) {
				GameCanvas.heroes[k].power = in.readInt();
				GameCanvas.heroes[k].hp = in.readInt();
				GameCanvas.heroes[k].maxHp = in.readInt();
				GameCanvas.heroes[k].mana = in.readInt();
				GameCanvas.heroes[k].maxMana = in.readInt();
				GameCanvas.heroes[k].speed = in.readInt();
				GameCanvas.heroes[k].resistance = in.readInt();
				GameCanvas.heroes[k].defense = in.readInt();
				GameCanvas.heroes[k].exp = in.readInt();
				GameCanvas.heroes[k].expToNext = in.readInt();
				GameCanvas.heroes[k].attack = in.readInt();
				GameCanvas.heroes[k].rage = in.readInt();
				GameCanvas.heroes[k].maxRage = in.readInt();
				GameCanvas.heroes[k].levelUps = in.readInt();
			}
			for (int k = 0; k < GameCanvas.questStates.length; k++) {
				GameCanvas.questStates[k] = in.readByte();
			}
			GameCanvas.questProgress = in.readInt();
			GameCanvas.questGoalMet = in.readBoolean();
			BattleUnit2.eventFired = in.readBoolean();
			for (int k = 0; k < GameCanvas.visitedNpcs.length; k++) {
				GameCanvas.visitedNpcs[k] = in.readInt();
			}
			GameCanvas.currentQuest = in.readInt();
			Trap.cacheCount = in.readInt();
			for (int k = 0; k < Trap.stateCache.length; k++) {
				for (int m = 0; m < Trap.stateCache[k].length; m++) {
					Trap.stateCache[k][m] = in
							.readShort();
				}
			}
			for (int k = 0; k < Trap.switchValues.length; k++) {
				Trap.switchValues[k] = in.readShort();
			}
			for (int k = 0; k < warpUnlocked.length; k++) {
				warpUnlocked[k] = in.readInt();
			}
			for (int k = 0; k < Trap.routeCache.length; k++) {
				for (int m = 0; m < Trap.routeCache[m].length; m++) {
					Trap.routeCache[k][m] = in.readInt();
				}
			}
			for (int k = 0; k < Trap.usedFlags.length; k++) {
				Trap.usedFlags[k] = in.readByte();
			}
			for (int k = 0; k < ChaseController.entryTable.length; k++) {
				for (int m = 0; m < ChaseController.entryTable[k].length; m++) {
					ChaseController.entryTable[k][m] = in
							.readInt();
				}
			}
			for (int k = 0; k < ChaseController.activeSlots.length; k++) {
				for (int m = 0; m < ChaseController.activeSlots[k].length; m++) {
					ChaseController.activeSlots[k][m] = in
							.readInt();
				}
			}
			for (int k = 0; k < ChaseController.slotFlags.length; k++) {
				for (int m = 0; m < ChaseController.slotFlags[k].length; m++) {
					ChaseController.slotFlags[k][m] = in
							.readByte();
				}
			}
			GameCanvas.mapReady = in.readBoolean();
			for (int k = 0; k < GameCanvas.actors[0].length; k++) {
				GameCanvas.actors[0][k].posX = in.readInt();
				GameCanvas.actors[0][k].posY = in.readInt();
				GameCanvas.actors[0][k].frameSet = in.readInt();
				GameCanvas.actors[0][k].pathIndex = in.readInt();
			}
			bytes.close();
			in.close();
			recordStore.closeRecordStore();

		} catch (Exception e) {
			System.out.println(" load record err:" + e
					+ " bug : " + errorNum);
			return false;
		}
		// The timer starts only after a complete load.
		GameCanvas.startTimer();
		return true;
	}

	/**
	 * Turns a vector into a sinTable index from 0 to 39. +x gives 0, -y gives 10, -x gives 20 and
	 * +y gives 30, with the exact diagonals at 5, 15, 25 and 35. Other vectors are matched by
	 * their squared cosine within the sector that their signs pick.
	 */
	static int computeDirection(int x, int y) {

		// A zero vector has no direction and returns 0, the same as +x.
		if (x == 0 && y == 0) {
			return 0x00;
		}
		if (x == 0) {
			if (y < 0) {
				return 0x0A;
			} else {
				return 0x1E;
			}
		} else if (y == 0) {
			if (x < 0) {
				return 0x14;
			} else {
				return 0x00;
			}
		}
		int absX = Math.abs(x);
		int absY = Math.abs(y);
		if (absX == absY) {
			if (x > 0) {
				if (y > 0) {
					return 0x23;
				} else {
					return 0x05;
				}
			} else {
				if (y > 0) {
					return 0x19;
				} else {
					return 0x0F;
				}
			}
		}
		// First picks the 5-step sector [sectorStart, sectorEnd] from the signs and from whether |x| or |y| is
		// larger. Then it searches only inside that sector, because squared cosine cannot tell the
		// quadrants apart.
		int sectorStart = 0;
		int sectorEnd = 0;
		if (x > 0) {
			if (y > 0) {
				if (absX > absY) {
					sectorStart = 0x23;
					sectorEnd = 0x28;
				} else {
					sectorStart = 0x1E;
					sectorEnd = 0x23;
				}
			} else {
				if (absX > absY) {
					sectorStart = 0x00;
					sectorEnd = 0x05;
				} else {
					sectorStart = 0x05;
					sectorEnd = 0x0A;
				}
			}
		} else {
			if (y > 0) {
				if (absX > absY) {
					sectorStart = 0x14;
					sectorEnd = 0x19;
				} else {
					sectorStart = 0x19;
					sectorEnd = 0x1E;
				}
			} else {
				if (absX > absY) {
					sectorStart = 0x0F;
					sectorEnd = 0x14;
				} else {
					sectorStart = 0x0A;
					sectorEnd = 0x0F;
				}
			}
		}
		// search the sector [sectorStart, sectorEnd] for the entry whose squared cosine is closest to x^2 / (x^2 + y^2)
		int xSquared = x * x;
		// The squared cosine is scaled by 4096: wanted = 4096·x²/(x²+y²). The sinTable entries have
		// amplitude 64, so 64² = 4096 lands on the same scale. For example, x=3, y=4 gives wanted =
		// 4096·9/25 = 1474.
		long wanted = (xSquared << 12) / (xSquared + y * y);
		long prevSquare = sinTable[sectorStart] * sinTable[sectorStart];
		int k = sectorStart + 1;
		boolean beforeWrap = true;
		long square;
		do {
			// The sector starting at 0x23 ends at 40, which wraps to index 0. beforeWrap stops the loop
			// after the wrap.
			if (k >= 40) {
				k -= 40;
				beforeWrap = false;
			}
			square = sinTable[k] * sinTable[k];
			// Stops when wanted sits between the previous squared value prevSquare and this one, or equals it.
			// Then k or k-1 is the closest step.
			if (wanted == square || ((square - wanted) * (wanted - prevSquare) > 0L)) {
				break;
			}
			k++;
			prevSquare = square;
		} while (k <= sectorEnd && beforeWrap);
		// Of the two neighbouring steps, picks the one whose squared cosine is closer to wanted. k-1
		// can go to -1 after a wrap, and the next check fixes that.
		if (Math.abs(square - wanted) > Math.abs(prevSquare - wanted)) {
			k--;
		}
		if (k < 0) {
			k += 40;
		}

		// Example: x=3, y=4 uses sector 30 to 35 with wanted 1474. The squares 0, 100, 400, 841
		// and 1369 pass until 2025 at k=35 brackets it. 1369 is closer, so the result is 34.
		return k;

	}

	/**
	 * Returns the first row whose column 0 equals itemId, or -1 when none does. It needs
	 * loadShopData to have run.
	 */
	static int findItemIndex(int itemId) {
		for (int i = 0; i < itemTable.length; i++) {
			if (itemTable[i][0] == itemId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same decode as loadImageFromResource, plus palette swaps from srcColors to dstColors before
	 * decoding. Returns null on any failure.
	 */
	static Image loadRecoloredImage(String path, int[] srcColors, int[] dstColors, boolean fillAll) {
		int index = 0;

		try {
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
			// The resource begins with a 4-byte big-endian total length, and the PNG body follows.
			// The body is read in at offset 8, which leaves room for the 8-byte signature written
			// further down. readFully reads on until the whole body is in.
			byte[] dat = new byte[dis.readInt()];
			dis.readFully(dat, 8, dat.length - 8);
			dis.close();
			dis = null;
			System.gc();

			// undo the length-keyed scramble and restore the PNG signature
			int len = dat.length;
			dat[len >> 2] ^= (len >>> 24);
			dat[(len >> 2) + 1] ^= (len >>> 16);
			dat[(len >> 2) + 2] ^= (len >>> 8);
			dat[(len >> 2) + 3] ^= (len);
			System.arraycopy(pngHeader, 0, dat, 0, 8);
			recolorPngBytes(dat, srcColors, dstColors, fillAll);
			return Image.createImage(dat, 0, dat.length);
		} catch (Exception e) {
			System.out.println("getColoredImage error " + e + ", bug = " + index);
			return null;
		}
	}

	/**
	 * The resource holds a 4-byte total length N followed by N-8 bytes. The buffer is N bytes
	 * long, with the signature placed in its first eight. Only IOException is caught, so a missing
	 * resource throws a NullPointerException to the caller, and the loaders' own catches handle
	 * it.
	 */
	static Image loadImageFromResource(String path) {
		DataInputStream dis;
		byte[] dat;
		try {
			dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
			// The length read here sizes the whole buffer, signature included.
			dat = new byte[dis.readInt()];
			dis.readFully(dat, 8, dat.length - 8);
			dis.close();
			dis = null;
			System.gc();

			// undo the length-keyed scramble and restore the PNG signature
			int len = dat.length;
			// For example, N = 1000 XORs bytes 250 to 253 with the four bytes of 1000, highest
			// first.
			dat[len >> 2] ^= (len >>> 24);
			dat[(len >> 2) + 1] ^= (len >>> 16);
			dat[(len >> 2) + 2] ^= (len >>> 8);
			dat[(len >> 2) + 3] ^= (len);
			System.arraycopy(pngHeader, 0, dat, 0, 8);
			return Image.createImage(dat, 0, dat.length);
		} catch (IOException ex) {
			System.out.println("create image error ex = " + ex);
			return null;
		}

	}

	/**
	 * Rewrites RGB entries in the first PLTE chunk and then recomputes that chunk's CRC, so the
	 * decoder still accepts the file. srcColors[i] and dstColors[i] are 0xRRGGBB pairs. With fillAll
	 * every palette entry becomes dstColors[0].
	 */
	public static void recolorPngBytes(final byte[] dat, final int[] srcColors, final int[] dstColors, final boolean fillAll) {
		try {
			int offs = 0;
			// Finds the first "PLTE" chunk type. If there is none, offs stays 0, offs-4 is out of
			// range, and the catch leaves the bytes as they were.
			for (int j = 0; j < dat.length; j++) {
				if (dat[j] == 'P' && dat[j + 1] == 'L' && dat[j + 2] == 'T' && dat[j + 3] == 'E') {
					offs = j;
					break;
				}
			}
			// The four bytes before the chunk type hold the palette data length, big-endian as in
			// any PNG chunk. len/3 is the number of RGB entries.
			int len = ((dat[offs - 4] & 0xFF) << 24) | ((dat[offs - 3] & 0xFF) << 16)
					| ((dat[offs - 2] & 0xFF) << 8) | (dat[offs - 1] & 0xFF);

			int crcUpdate = 0xffffffff;
			if (fillAll == false) {
				// The pairs are applied in order, so a later pair can remap a colour that an
				// earlier pair produced. With red to blue and then blue to green, red ends up
				// green.
				for (int i = 0; i < srcColors.length; i++) { // Mark to replace color

					for (int j = 0; j < len / 3; j++) {
						int r = dat[offs + 4 + j * 3] & 0xFF;
						int g = dat[offs + 4 + j * 3 + 1] & 0xFF;
						int b = dat[offs + 4 + j * 3 + 2] & 0xFF;
						if (r == (srcColors[i] >> 16 & 0xFF) && g == (srcColors[i] >> 8 & 0xFF) && b == (srcColors[i] & 0xFF)) {
							dat[offs + 4 + j * 3] = (byte) (dstColors[i] >> 16 & 0xFF);
							dat[offs + 4 + j * 3 + 1] = (byte) (dstColors[i] >> 8 & 0xFF);
							dat[offs + 4 + j * 3 + 2] = (byte) (dstColors[i] & 0xFF);
						}
					}
				}

			} else {
				// Constant mode, all replaced by a color
				for (int i = 0; i < len / 3; i++) {
					dat[offs + 4 + i * 3] = (byte) (dstColors[0] >> 16 & 0xFF);
					dat[offs + 4 + i * 3 + 1] = (byte) (dstColors[0] >> 8 & 0xFF);
					dat[offs + 4 + i * 3 + 2] = (byte) (dstColors[0] & 0xFF);
				}
			}

			// recompute the PLTE chunk CRC
			for (int j = offs; j < offs + len + 4; j++) {
				crcUpdate = crc32Update(dat[j], crcUpdate);
			}
			int crc = crcUpdate ^ 0xffffffff;
			dat[offs + 4 + len] = (byte) (crc >> 24);
			dat[offs + 4 + len + 1] = (byte) (crc >> 16);
			dat[offs + 4 + len + 2] = (byte) (crc >> 8);
			dat[offs + 4 + len + 3] = (byte) (crc);
		} catch (Exception ex) {
			System.out.println("imgConvert error " + ex);
		}
	}

	/**
	 * One byte of the bit-wise reflected CRC-32 with polynomial 0xEDB88320, the one PNG uses. The
	 * caller starts from 0xffffffff and XORs the final value with 0xffffffff.
	 */
	public static int crc32Update(byte value, int crc) {
		int i = crc;
		i ^= value & 0xFF;
		for (int j = 0; j < 8; j++) {
			if ((i & 1) != 0) {
				i = (i >>> 1) ^ 0xEDB88320;
			} else {
				i = i >>> 1;
			}
		}
		return i;
	}
}
