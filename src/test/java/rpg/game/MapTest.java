/*
 * Plays the map systems of the emulated game in one session started at the town: dialogs, NPCs,
 * tasks, map objects, doors, the return scroll, the crystal warp, a moving platform and the escape
 * timer. JUnit runs the tests in name order and each one starts where the last left the player, so
 * they cannot be run alone. Game moves the player by placing it and holding keys; touching,
 * mapMode and the door helpers supply the waits. afterTheLastTask rewrites the task states in
 * place and puts them back when its steps end.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map jobs J16-J25 and J27-J30, played in order from the town (stage 1) into the dungeon hub (stage 3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	@BeforeClass
	public static void start() {
		Game.town();
	}

	/**
	 * Game.get returns the game's own array, not a copy, so writes through it change the game.
	 */
	static byte[] events() {
		return (byte[]) Game.get("GameCanvas.questStates");
	}

	/**
	 * Passes once the map object's contacted flag is set, which the walks use to stop in front of
	 * levers, plates, chests and crystals.
	 */
	static Game.Condition touching(final int object) {
		return new Game.Condition() {
			public boolean holds() {
				return Game.bool("GameCanvas.mapObjects[" + object + "].contacted");
			}
		};
	}

	@Test
	public void a_zoneTriggerStartsItsStoryDialog() {
		// From the town's start, a second walking down enters a zone that opens dialog 254
		// (subState 6); talkUntil closes it back to map mode 0.
		Game.hold(Game.DOWN, 1000);
		assertEquals(6, Game.num("GameCanvas.subState"));
		assertEquals(254, Game.num("GameCanvas.dialogId"));
		Game.talkUntil("the map", mapMode(0));
	}

	@Test
	public void b_walkingStopsAtAnNpc() {
		Game.place(300, 380);
		Game.hold(Game.UP, 1200);
		int y = Game.num("GameCanvas.player.posY");
		// The NPC stands at (300, 330), so walking up from y 380 must move the player but stop it
		// at y 336 or below.
		assertTrue("moved up to " + y, y < 380 && y >= 336);
	}

	@Test
	public void c_talkingGivesATaskThatTheNextNpcFinishes() {
		Game.hold(Game.OK, 300); // facing NPC 1 after the last test
		assertEquals(6, Game.num("GameCanvas.subState"));
		assertEquals(0, Game.num("GameCanvas.dialogId"));
		Game.talkUntil("the map", mapMode(0));
		// questStates[0] is 1 once NPC 1 gives task 0 and 2 once NPC 2 at (420, 330) finishes it;
		// RSK closes the task popup.
		assertEquals(1, events()[0]);
		assertTrue(Game.bool("GameCanvas.questPopupOn"));
		Game.press(Game.RSK);
		Game.talkTo(420, 330);
		assertEquals(2, Game.num("GameCanvas.dialogId"));
		Game.talkUntil("the map", mapMode(0));
		assertEquals(2, events()[0]);
		// the reward of task 0: the set of weapon 26 and armour 99, 104
		assertEquals(26, Game.num("ChaseController.activeSlots[0][0]"));
		assertEquals(99, Game.num("ChaseController.activeSlots[1][0]"));
		Game.press(Game.RSK);
	}

	/** Plays the steps with every task done (the story at task 16), then puts the tasks back. */
	static void afterTheLastTask(Runnable steps) {
		// The saved copy is copied back into the same live array in the finally block, so later
		// tests see the old task states even if an assertion fails.
		byte[] saved = events().clone();
		int task = Game.num("GameCanvas.currentQuest");
		java.util.Arrays.fill(events(), (byte) 2);
		Game.set("GameCanvas.currentQuest", 16);
		try {
			steps.run();
		} finally {
			System.arraycopy(saved, 0, events(), 0, saved.length);
			Game.set("GameCanvas.currentQuest", task);
		}
	}

	@Test
	public void c_theNpcsDialogIsChosenAfterTheLastTask() {
		afterTheLastTask(new Runnable() {
			public void run() {
				String npc = "GameCanvas.actors[0][0]."; // NPC 1, the first row
				assertEquals(1, Game.num(npc + "actionId"));
				// -1 is a mark: the talk must overwrite it with dialogData[0][14], the dialog
				// taken after the last task.
				Game.set(npc + "defaultDialog", -1);
				Game.talkTo(300, 330);
				assertEquals(Game.num("ResourceLoader.dialogData[0][14]"), Game.num(npc + "defaultDialog"));
			}
		});
	}

	@Test
	public void d_standingStillSlidesTheStatusBarIn() {
		Game.waitFor("the status bar", 8000, new Game.Condition() {
			public boolean holds() {
				// scrollY reaches -40 only while the player stands still; a walk down must raise
				// it again.
				return Game.num("GameCanvas.scrollY") == -40;
			}
		});
		Game.hold(Game.DOWN, 600);
		assertTrue(Game.num("GameCanvas.scrollY") > -40);
	}

	@Test
	public void e_theTownHealsTheParty() {
		Game.set("GameCanvas.heroes[0].hp", 5);
		// Four seconds in the town must restore some of hero 0's hp from 5.
		Game.sleep(4000);
		assertTrue(Game.num("GameCanvas.heroes[0].hp") > 5);
	}

	@Test
	public void f_doorLeadsToTheDungeonWhereKey0ShowsTheMinimap() {
		toDungeon();
		Game.press(Game.KEY0);
		// KEY0 opens the minimap (subState 9), whose arcAngle falls over time; a second KEY0
		// returns to subState 1.
		assertEquals(9, Game.num("GameCanvas.subState"));
		int charge = Game.num("GameCanvas.arcAngle");
		Game.sleep(500);
		assertTrue(Game.num("GameCanvas.arcAngle") < charge);
		Game.press(Game.KEY0);
		assertEquals(1, Game.num("GameCanvas.subState"));
	}

	@Test
	public void g_aPlateHurtsEveryHeroButLeavesOneHp() {
		Game.set("GameCanvas.heroes[1].hp", 2);
		int hp = Game.num("GameCanvas.heroes[0].hp");
		Game.place(200, 540);
		Game.walk(Game.UP, "the plate", touching(3));
		Game.sleep(300);
		// The plate takes 15 from each hero, but hero 1 at 2 hp ends at 1 instead of -13.
		assertEquals(hp - 15, Game.num("GameCanvas.heroes[0].hp"));
		assertEquals(1, Game.num("GameCanvas.heroes[1].hp"));
	}

	@Test
	public void h_aLeverBringsDownItsWallWhileTheCameraPans() {
		Game.place(500, 330);
		Game.walk(Game.UP, "the lever", touching(5));
		Game.hold(Game.OK, 200);
		// The lever puts the map into subState 12 while the camera pans; afterwards the lever has
		// state 1 and wall object 6 is no longer fresh.
		assertEquals(12, Game.num("GameCanvas.subState"));
		Game.waitFor("the pan back", 15000, mapMode(1));
		assertEquals(1, Game.num("GameCanvas.mapObjects[5].state"));
		assertEquals(false, Game.bool("GameCanvas.mapObjects[6].fresh"));
	}

	@Test
	public void i_aChestGivesItsItemOnce() {
		Game.place(300, 230);
		Game.walk(Game.UP, "the chest", touching(1));
		Game.hold(Game.OK, 200);
		// The chest opens popup 13 with item 41; the second OK at the same chest must leave
		// subState 1, giving nothing again.
		assertEquals(13, Game.num("GameCanvas.subState"));
		assertEquals(41, Game.num("ChaseController.entryTable[3][0]"));
		Game.press(Game.OK);
		Game.hold(Game.OK, 200);
		assertEquals(1, Game.num("GameCanvas.subState"));
		assertEquals(1, Game.num("ChaseController.entryTable[3][4]"));
	}

	@Test
	public void j_theReturnScrollTakesThePartyToTown() {
		MenuTest.openTab(1); // the item page
		Game.press(Game.DOWN);
		Game.press(Game.DOWN); // the scroll, item 75
		// Two DOWNs reach the third row of the item page; after use the scroll's entry is -1 and
		// the party stands at x 380 in the town.
		assertEquals(75, Game.num("ChaseController.entryTable[2][0]"));
		Game.press(Game.OK);
		Game.press(Game.OK); // 使用
		assertEquals(4, Game.num("GameCanvas.menuMode"));
		Game.waitFor("the town", 10000, Game.onStage(1));
		assertEquals(380, Game.num("GameCanvas.player.posX"));
		assertEquals(-1, Game.num("ChaseController.entryTable[2][0]"));
		Game.settleMap();
	}

	@Test
	public void k_theCrystalUnlocksItsStageAndWarpsWhileTheObjectsKeepTheirState() {
		toDungeon();
		// Object state survives leaving the stage: the wall lowered in h_ still has state 1.
		assertEquals(1, Game.num("GameCanvas.mapObjects[6].state")); // the wall stays down
		Game.place(600, 240);
		Game.walk(Game.UP, "the crystal", touching(0));
		Game.hold(Game.OK, 200);
		assertEquals(8, Game.num("GameCanvas.subState"));
		// Stage 1 is the only stage unlocked, so OK warps straight to the town.
		Game.press(Game.OK); // stage 1, the only one open
		Game.waitFor("the town", 10000, Game.onStage(1));
		Game.settleMap();
	}

	@Test
	public void k_thePlatformCarriesTheIdlePlayer() {
		toDungeon();
		Game.place(740, 400);
		Game.walk(Game.RIGHT, "stage 4", Game.onStage(4));
		Game.settleMap();
		// direction 3 is the platform moving right; the player is placed on it only then.
		Game.set("GameCanvas.mapObjects[0].state", 1); // the platform runs, as after the lever
		Game.waitFor("the platform to move right", 5000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.mapObjects[0].direction") == 3;
			}
		});
		// at y 398 the player's 10x10 box is inside the 32x32 platform's zone only with no vertical step
		final int x = Game.num("GameCanvas.mapObjects[0].posX");
		Game.place(x, 398);
		Game.waitFor("the platform to move on", 10000, new Game.Condition() {
			public boolean holds() {
				// With the platform starting at x 420 the wait ends at 460, and the player must
				// have been carried to x 450 or beyond while y stays 398.
				return Game.num("GameCanvas.mapObjects[0].posX") >= x + 40; // the path ends at x 500
			}
		});
		int carried = Game.num("GameCanvas.player.posX") - x;
		assertTrue("carried " + carried, carried >= 30);
		assertEquals(398, Game.num("GameCanvas.player.posY"));
		// Back through the west doors: stage 4 to the hub, then the hub to the town.
		westDoor(3);
		westDoor(1);
	}

	@Test
	public void k_theStagesKeepTheirActorsAfterTheLastTask() {
		afterTheLastTask(new Runnable() {
			public void run() {
				westDoor(3);
				for (int m = 0; m < 3; m++) {
					// Even with every task done, the hub's three monsters must still be fresh.
					assertTrue(Game.bool("GameCanvas.actors[1][" + m + "].fresh"));
				}
				westDoor(1);
			}
		});
	}

	@Test
	public void l_theEscapeTimerEndsInGameOver() {
		toDungeon();
		Game.place(400, 730);
		// Walking down from (400, 730) in the hub reaches stage 58, whose dialog 252 starts a
		// 180-second countdown; setting it to 1 must end in subState 5.
		Game.walk(Game.DOWN, "stage 58", Game.onStage(58));
		Game.waitFor("dialog 252", 10000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.dialogId") == 252 && Game.num("GameCanvas.subState") == 6;
			}
		});
		Game.talkUntil("the map", mapMode(1));
		assertTrue(Game.bool("GameCanvas.countdownActive"));
		assertEquals(180, Game.num("GameCanvas.countdownSeconds"));
		Game.set("GameCanvas.countdownSeconds", 1);
		Game.waitFor("game over", 5000, mapMode(5));
	}

	/** From the town's west door into the dungeon hub. */
	static void toDungeon() {
		// The hub is stage 3, reached through the town's west door.
		westDoor(3);
	}

	/** Through the door at (40, 400) on the west edge, to the given stage. */
	static void westDoor(int stage) {
		// The player starts 30 pixels east of the door and walks left until the stage changes; the
		// same spot serves the town, the hub and stage 4.
		Game.place(70, 400);
		Game.walk(Game.LEFT, "stage " + stage, Game.onStage(stage));
		Game.settleMap();
	}

	static Game.Condition mapMode(final int mode) {
		return new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.gameState") == 4 && Game.num("GameCanvas.subState") == mode;
			}
		};
	}
}
