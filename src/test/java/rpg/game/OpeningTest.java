/*
 * Plays one new game through its opening by key presses, reading and writing game fields by their
 * path strings through the Game helper. The tests run in name order and share the single game
 * started in start(), so each one begins exactly where the previous one stopped. Fields are
 * sometimes set directly (quest number, quest state bytes, player position) so that a test can
 * reach a trigger without playing the steps before it. Waits use polling conditions with a time
 * limit, and talkUntil keeps the dialog moving until its condition holds.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played in order: J5 intro, J13 prologue battle, J14 opening cutscenes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpeningTest {
	/**
	 * Every test relies on this prefix: launch, reach state 1 (the prompt that TitleMenuTest
	 * answers with OK), press the right soft key there instead, then wait for state 3.
	 */
	@BeforeClass
	public static void start() {
		Game.start();
		Game.waitForState(1);
		Game.press(Game.RSK);
		Game.waitForState(3);
	}

	@Test
	public void a_introPagesPanAndEndInThePrologue() {
		// OK from state 3 starts the intro; the wait polls for up to 20000 ms until sequenceStep
		// reaches 1.
		Game.press(Game.OK);
		Game.waitFor("the second page", 20000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.sequenceStep") == 1;
			}
		});
		assertEquals(14, Game.num("GameCanvas.subState"));
		// A negative imageX shows the page image has been panned left by the time the second page
		// is on.
		assertTrue(Game.num("GameCanvas.imageX") < 0);
		// State 5 is the battle state, the same value the boss-fight test waits for.
		Game.waitForState(5);
		assertEquals(50, Game.num("GameCanvas.encounterId"));
		assertEquals(34, Game.num("GameCanvas.enemies[0].actionId"));
		assertEquals(999, Game.num("GameCanvas.heroes[0].hp"));
	}

	@Test
	public void b_prologueWonStartsTheOpeningCutscene() {
		// Winning the prologue swaps in the real hero: maxHp is 58 here, while the prologue showed
		// hp 999.
		Game.winBattle();
		assertEquals(10, Game.num("GameCanvas.subState"));
		assertEquals(63, Game.num("ResourceLoader.stageId"));
		assertEquals(58, Game.num("GameCanvas.heroes[0].maxHp"));
		// Rows of entryTable are bag entries with the item id in column 0, as giveMaterials in
		// ShopTest writes them.
		assertEquals(0, Game.num("ChaseController.entryTable[0][0]"));
		assertEquals(2, Game.num("ChaseController.entryTable[1][0]"));
		assertEquals(75, Game.num("ChaseController.entryTable[2][0]"));
		// the actors of Creature.PATHS[0]
		assertEquals(31, Game.num("GameCanvas.actors[0][0].kind"));
		assertEquals(32, Game.num("GameCanvas.actors[0][4].kind"));
		assertTrue(Game.bool("GameCanvas.actors[0][4].fresh"));
	}

	@Test
	public void c_cutscenesSpeakAndLeadToTheFirstMap() {
		// subState goes from 10 to 11 once the first dialog line, dialogId 45, is up.
		Game.waitFor("the first line", 20000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.subState") == 11;
			}
		});
		assertEquals(45, Game.num("GameCanvas.dialogId"));
		assertTrue(Game.bool("GameCanvas.dialogActive"));
		// Creature.scripts[1], while the kind-32 actor moves on the other axis: up to y 225, left to
		// x 146, up to y 187, then right until it meets the player at step 11 and leaves the scene
		Game.talkUntil("the kind-31 actor to meet the player", new Game.Condition() {
			public boolean holds() {
				// The actor's fresh flag clears when its script ends, and by then scriptStep must
				// be exactly 11.
				return !Game.bool("GameCanvas.actors[0][0].fresh");
			}
		});
		assertEquals(11, Game.num("GameCanvas.actors[0][0].scriptStep"));
		Game.talkUntil("the first map", new Game.Condition() {
			public boolean holds() {
				// gameState 4 with subState 0 is free movement on the map, the same pair
				// MapTest.mapMode(0) is used for.
				return Game.num("GameCanvas.gameState") == 4 && Game.num("GameCanvas.subState") == 0;
			}
		});
		assertEquals(69, Game.num("ResourceLoader.stageId"));
		assertEquals(false, Game.bool("GameCanvas.dialogActive"));
		// settleMap comes before the key hold; holding DOWN for 500 ms must then increase posY, so
		// y grows downward.
		Game.settleMap();
		int y = Game.num("GameCanvas.player.posY");
		Game.hold(Game.DOWN, 500);
		assertTrue(Game.num("GameCanvas.player.posY") > y);
	}

	@Test
	public void d_taskCutsceneSetsItsTaskAndShowsThePopup() {
		// walk into stage 1 by the door south of stage 69, then into the east trigger while task 6
		// is running
		Game.walk(Game.DOWN, "stage 1", Game.onStage(1));
		Game.settleMap();
		// Task 6 is forced to running (state byte 1) instead of being played, and the player is
		// placed just below the east trigger so that holding UP for 600 ms walks into it.
		Game.set("GameCanvas.currentQuest", 6);
		((byte[]) Game.get("GameCanvas.questStates"))[6] = 1;
		Game.set("GameCanvas.player.posX", 664);
		Game.set("GameCanvas.player.posY", 310);
		Game.hold(Game.UP, 600);
		Game.waitFor("cutscene 5", 20000, new Game.Condition() {
			public boolean holds() {
				// Both conditions must hold: section index 5 marks this cutscene, and a subState
				// of at least 10 means it is playing.
				return Game.num("Creature.sectionIdIndex") == 5 && Game.num("GameCanvas.subState") >= 10;
			}
		});
		Game.talkUntil("the task popup", new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.subState") == 13;
			}
		});
		// Once the popup shows, task 6's byte has moved from 1 to 2; after the scene, task 7 is
		// current with state 1.
		assertEquals(2, ((byte[]) Game.get("GameCanvas.questStates"))[6]);
		assertTrue(Game.bool("GameCanvas.questPopupOn"));
		Game.talkUntil("the map", new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.gameState") == 4 && Game.num("GameCanvas.subState") == 0;
			}
		});
		assertEquals(7, Game.num("GameCanvas.currentQuest"));
		assertEquals(1, ((byte[]) Game.get("GameCanvas.questStates"))[7]);
		Game.settleMap();
		assertTrue(Game.bool("GameCanvas.questPopupOn")); // "new task" over the map
		// The right soft key closes the "new task" popup over the map.
		Game.press(Game.RSK);
		assertEquals(false, Game.bool("GameCanvas.questPopupOn"));
	}

	@Test
	public void e_bossDoorPlaysItsCutsceneThenTheBossFight() {
		// from stage 1 through the west door into the dungeon, then into the door of code -4
		Game.set("GameCanvas.player.posX", 70);
		// The position puts the player by stage 1's west door; walking LEFT enters stage 3, and
		// the second position plus DOWN for 800 ms reaches the door.
		Game.set("GameCanvas.player.posY", 400);
		Game.walk(Game.LEFT, "stage 3", Game.onStage(3));
		Game.settleMap();
		Game.set("GameCanvas.player.posX", 200);
		Game.set("GameCanvas.player.posY", 730);
		Game.hold(Game.DOWN, 800);
		Game.talkUntil("the boss fight", new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.gameState") == 5;
			}
		});
		assertEquals(27, Game.num("ResourceLoader.stageId"));
		assertEquals(44, Game.num("GameCanvas.encounterId"));
		assertEquals(1, Game.num("GameCanvas.enemyCount"));
		// Battle command 5 is issued against the single boss, and battleOutcome must read 1
		// afterwards.
		BattleTest.command(5);
		assertEquals(1, Game.num("GameCanvas.battleOutcome")); // no flight from a boss
	}
}
