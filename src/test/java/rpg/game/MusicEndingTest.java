/*
 * Checks which of three music players is started at each point of one game session with the music
 * on, then walks to the goal on stage 62. The tests share that one session. The start method runs
 * once, and NAME_ASCENDING makes the letter prefixes set the order. Each test begins where the one
 * before left off, so none of them can run alone.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J57, the tunes as the game changes state with the music on, and J15, the ending on stage 62. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicEndingTest {
	/**
	 * Indexes of the tunes, as TitleMenuTest.player takes them.
	 */
	static final int CITY = 0, FIGHT = 1, FIELD = 2;

	@BeforeClass
	public static void start() {
		Game.start();
		Game.waitForState(1);
		Game.press(Game.OK); // 开启
	}

	/** Asserts that the tune plays and the other two don't. */
	static void playing(final int tune) {
		// The wanted tune gets up to 5 seconds to start before the other two are checked.
		Game.waitFor("tune " + tune, 5000, new Game.Condition() {
			public boolean holds() {
				return TitleMenuTest.player(tune) == Player.STARTED;
			}
		});
		for (int other = 0; other < 3; other++) {
			assertTrue(other == tune || TitleMenuTest.player(other) != Player.STARTED);
		}
	}

	@Test
	public void a_theCityTunePlaysOnTheTitleAndTheFightTuneInBattle() {
		Game.waitForState(3);
		playing(CITY);
		Game.newGame();
		playing(FIGHT);
	}

	@Test
	public void b_theCityTunePlaysInTownsAndTheFieldTuneInTheDungeon() {
		Game.winBattle();
		Game.talkUntil("the first map", MapTest.mapMode(0));
		Game.settleMap();
		playing(CITY);
		Game.walk(Game.DOWN, "stage 1", Game.onStage(1));
		Game.settleMap();
		MapTest.toDungeon();
		playing(FIELD);
	}

	@Test
	public void c_theMenuTurnsTheMusicOffAndOn() {
		MenuTest.openTab(6);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		// Two presses of OK leave all three players stopped, and a third starts the field tune
		// again, since the map is still the dungeon.
		Game.press(Game.OK);
		for (int tune = 0; tune < 3; tune++) {
			assertTrue(TitleMenuTest.player(tune) != Player.STARTED);
		}
		Game.press(Game.OK);
		playing(FIELD);
		MenuTest.closeMenu();
	}

	@Test
	public void d_theGoalOnStage62EndsTheGameAtTheTitle() {
		Game.place(400, 730);
		Game.walk(Game.DOWN, "stage 58", Game.onStage(58));
		Game.talkUntil("the escape", MapTest.mapMode(1)); // dialog 252
		Game.place(400, 70);
		Game.walk(Game.UP, "stage 62", Game.onStage(62));
		Game.settleMap();
		Game.place(400, 340);
		// The ending has to begin on stage 62 itself and then return to the title at gameState 3.
		Game.walk(Game.UP, "the ending", MapTest.mapMode(4));
		assertEquals(62, Game.num("ResourceLoader.stageId"));
		Game.waitForState(3);
	}
}
