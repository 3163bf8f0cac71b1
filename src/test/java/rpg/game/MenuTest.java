/*
 * Plays the in-game menu of the emulated game in the town, after setup finishes task 0 so the bag
 * holds weapon 26. JUnit runs the tests in name order against one game: e_ saves slot 0, f_ leaves
 * the system tab open, and g_ starts from that menu and continues from the saved slot. openTab,
 * openMenu and closeMenu wrap the soft keys and cursor so each test starts and ends on the map.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, J40-J51, and J6 continue, in the town after task 0 (whose reward is weapon 26). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Game.town();
		Game.hold(Game.DOWN, 1000); // the zone dialog
		Game.talkUntil("the map", MapTest.mapMode(0));
		// npc takes 300 then 420: NPC 1 gives task 0 and NPC 2 finishes it, so questStates[0] must
		// read 2.
		for (int npc = 300; npc <= 420; npc += 120) { // NPC 1 gives task 0, NPC 2 finishes it
			Game.talkTo(npc, 330);
			Game.talkUntil("the map", MapTest.mapMode(0));
			Game.press(Game.RSK); // the task popup
		}
		assertEquals(2, ((byte[]) Game.get("GameCanvas.questStates"))[0]);
	}

	/** From the map: opens the menu and the tab at index tab. */
	static void openTab(int tab) {
		openMenu();
		// Seven tabs, 0 to 6, so at most seven RIGHT presses reach any tab from any cursor
		// position.
		for (int k = 0; k < 7 && Game.num("ResourceLoader.cursorIndex") != tab; k++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.OK);
	}

	/** The left soft key, then a wait for the menu's images, which take keys only once loaded. */
	static void openMenu() {
		Game.press(Game.LSK);
		Game.waitFor("the menu", 5000, new Game.Condition() {
			public boolean holds() {
				// subState 2 is the menu; frameTick 0 marks its images loaded, before which keys
				// would be lost.
				return Game.num("GameCanvas.subState") == 2 && Game.num("GameCanvas.frameTick") == 0;
			}
		});
	}

	static void closeMenu() {
		// RSK at most four times, enough to back out of nested pages; the assertion fails if the
		// menu is still open.
		for (int k = 0; k < 4 && Game.num("GameCanvas.subState") == 2; k++) {
			Game.press(Game.RSK);
		}
		assertEquals(false, Game.num("GameCanvas.subState") == 2);
	}

	@Test
	public void a_theLeftSoftKeyOpensTheTabsAndBackCloses() {
		openMenu();
		Game.press(Game.LEFT);
		// The cursor wraps: LEFT from tab 0 gives 6, and two RIGHTs give 0 then 1.
		assertEquals(6, Game.num("ResourceLoader.cursorIndex"));
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.num("ResourceLoader.cursorIndex"));
		Game.press(Game.RSK);
		assertEquals(0, Game.num("GameCanvas.subState"));
	}

	@Test
	public void b_aWeaponIsEquippedFromTheBagWhenTheLevelIsReachedAndTakenOff() {
		int attack = Game.num("GameCanvas.heroes[0].attack");
		openTab(0);
		Game.press(Game.OK); // hero 0
		Game.press(Game.OK); // the weapon slot
		Game.press(Game.OK); // 装备: the bag's weapons
		assertEquals(2, Game.num("GameCanvas.menuMode"));
		Game.press(Game.OK);
		// Power 0 is below the weapon's level, so equipping is refused (menuMode 4); with power 1
		// it succeeds and adds 10 to the attack, for example 20 to 30.
		Game.set("GameCanvas.heroes[0].power", 0);
		Game.press(Game.OK); // 装备
		assertEquals(4, Game.num("GameCanvas.menuMode")); // 级别不够
		Game.press(Game.OK);
		Game.set("GameCanvas.heroes[0].power", 1);
		Game.press(Game.OK);
		Game.press(Game.OK);
		assertEquals(26, Game.num("ChaseController.slotFlags[0][0]"));
		assertEquals(attack + 10, Game.num("GameCanvas.heroes[0].attack"));
		Game.press(Game.RSK);
		// activeSlots is the game's live bag; every empty row (-1) gets item 6 and is noted in
		// filled, so the bag is full and unequipping has nowhere to put the weapon. The noted rows
		// are then set back to -1 and unequipping succeeds.
		int[][] bag = (int[][]) Game.get("ChaseController.activeSlots");
		boolean[] filled = new boolean[bag.length];
		for (int k = 0; k < bag.length; k++) { // a full bag
			filled[k] = bag[k][0] == -1;
			bag[k][0] = filled[k] ? 6 : bag[k][0];
		}
		Game.press(Game.OK);
		Game.press(Game.DOWN);
		Game.press(Game.OK); // 卸下 finds no room: the weapon and its attack stay
		assertEquals(26, Game.num("ChaseController.slotFlags[0][0]"));
		assertEquals(attack + 10, Game.num("GameCanvas.heroes[0].attack"));
		for (int k = 0; k < bag.length; k++) {
			bag[k][0] = filled[k] ? -1 : bag[k][0];
		}
		Game.press(Game.OK);
		Game.press(Game.DOWN);
		Game.press(Game.OK); // 卸下
		assertEquals(-1, Game.num("ChaseController.slotFlags[0][0]"));
		assertEquals(attack, Game.num("GameCanvas.heroes[0].attack"));
		closeMenu();
	}

	@Test
	public void c_aPotionHealsTheChosenHero() {
		Game.set("GameCanvas.heroes[0].hp", 5);
		openTab(1);
		Game.press(Game.OK); // the potion
		Game.press(Game.OK); // 使用
		Game.press(Game.OK); // hero 0
		// The potion takes hero 0 from 5 to 55 hp and, the only one in the bag, leaves entry -1.
		assertEquals(55, Game.num("GameCanvas.heroes[0].hp"));
		assertEquals(-1, Game.num("ChaseController.entryTable[0][0]"));
		closeMenu();
	}

	@Test
	public void d_statusSkillsAndTaskTabsOpenTheMaterialsTabOnlyWithAMaterial() {
		// Each pair is a tab and the menuPage expected after opening it: tab 2 gives 3, tab 4
		// gives 5, tabs 3 and 5 give 0.
		int[][] pages = { { 2, 3 }, { 3, 0 }, { 4, 5 }, { 5, 0 } };
		for (int[] page : pages) {
			openTab(page[0]);
			assertEquals(page[1], Game.num("GameCanvas.menuPage"));
			closeMenu();
		}
	}

	@Test
	public void e_aSavedSlotIsLoadedBackAndAnEmptyOneChangesNothing() {
		Game.place(360, 450);
		openTab(6);
		Game.press(Game.OK); // 保存
		Game.press(Game.OK); // slot 0
		assertEquals(1, Game.num("GameCanvas.saveLoadState")); // 保存成功
		// Saving sets saveLoadState 1 and timeRecord[0] 1. The gold and hp are then changed, so
		// loading empty slot 1 must keep the new gold and loading slot 0 must bring back the saved
		// gold, hp, position and weapon.
		assertEquals(1, Game.num("ResourceLoader.timeRecord[0]"));
		Game.press(Game.OK);
		Game.press(Game.RSK);
		int gold = Game.num("ResourceLoader.money");
		Game.set("ResourceLoader.money", gold + 500);
		int hp = Game.num("GameCanvas.heroes[1].hp");
		Game.set("GameCanvas.heroes[1].hp", 3);
		Game.press(Game.DOWN);
		Game.press(Game.OK); // 读取
		Game.press(Game.DOWN);
		Game.press(Game.OK); // slot 1, empty
		assertEquals(1, Game.num("GameCanvas.saveLoadState"));
		assertEquals(gold + 500, Game.num("ResourceLoader.money"));
		Game.press(Game.OK);
		Game.press(Game.UP);
		Game.press(Game.OK); // slot 0
		Game.waitFor("the map", 10000, MapTest.mapMode(0));
		assertEquals(gold, Game.num("ResourceLoader.money"));
		assertEquals(360, Game.num("GameCanvas.player.posX"));
		assertEquals(hp, Game.num("GameCanvas.heroes[1].hp"));
		assertEquals(26, Game.num("ChaseController.activeSlots[0][0]"));
		Game.settleMap();
	}

	@Test
	public void f_theSystemTabTogglesTheMusicAndShowsTheHelpPages() {
		openTab(6);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		// The third row of the system tab toggles musicReady; the next row opens the help pages,
		// where UP from the first page wraps to index 2.
		boolean music = Game.bool("ResourceLoader.musicReady");
		Game.press(Game.OK);
		assertEquals(!music, Game.bool("ResourceLoader.musicReady"));
		Game.press(Game.RSK);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(4, Game.num("GameCanvas.menuMode"));
		Game.press(Game.UP);
		assertEquals(2, Game.num("GameCanvas.cursorIndex")); // the last of the three pages
		Game.press(Game.RSK);
	}

	@Test
	public void g_returningToTheTitleThenContinueRestoresTheSavedRun() {
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		// The title is gameState 3 with stageId 0; continue is pressed only after the wipe ends,
		// and titlePage 2 is the slot list.
		Game.waitForState(3);
		assertEquals(0, Game.num("ResourceLoader.stageId"));
		Game.waitFor("the title's wipe", 5000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.wipeType") == 0;
			}
		});
		Game.press(Game.DOWN);
		Game.press(Game.OK); // 继续
		Game.waitFor("the slots", 5000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.titlePage") == 2 && Game.num("GameCanvas.wipeType") == 0;
			}
		});
		// At most four DOWNs bring the cursor to slot 0, the one saved in e_.
		for (int k = 0; k < 4 && Game.num("ResourceLoader.cursorIndex") != 0; k++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.OK);
		Game.waitFor("the map", 10000, Game.onStage(1));
		assertEquals(360, Game.num("GameCanvas.player.posX"));
		assertEquals(26, Game.num("ChaseController.activeSlots[0][0]"));
	}

	@Test
	public void h_theDialogAfterTask2WipesIntoTask3sCutscene() {
		Game.settleMap();
		byte[] events = (byte[]) Game.get("GameCanvas.questStates");
		// Tasks 1 and 2 are marked done in the live array, so NPC 1's dialog sets task 3 to 1 and
		// wipes into its cutscene (subState 10) at section index 3.
		events[1] = events[2] = 2;
		Game.talkTo(300, 330);
		Game.talkUntil("the cutscene", new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.subState") == 10;
			}
		});
		assertEquals(1, events[3]);
		assertEquals(3, Game.num("Creature.sectionIdIndex"));
	}
}
