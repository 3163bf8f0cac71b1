/*
 * Drives the title front end from the music prompt: the toggle, the wrapping menu, settings, help,
 * about, pausing and the new game. The tests share one game and run in name order, each returning
 * to title page 0 for the next one. settle() waits out the stripe wipe before and after every page
 * change, because keys pressed during a wipe are ignored. open() walks the cursor down to an entry
 * and checks the page it opens, back() returns to page 0, and player() reads the state of a music
 * player.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The front end, played in order from the music prompt: J3, J4, J7, J8, J9, J11, J12. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	/**
	 * Index of the title's tune in musicPlayers; the battle tune checked at the end is index 1.
	 */
	static final int CITY = 0;

	@BeforeClass
	public static void start() {
		Game.start();
		Game.waitForState(1);
	}

	static int player(int index) {
		// Returns the javax.microedition.media Player state, compared against Player.STARTED.
		return ((Player) Game.get("ResourceLoader.musicPlayers[" + index + "]")).getState();
	}

	/** Waits for the title's stripe wipe to end. */
	static void settle() {
		Game.waitFor("the wipe", 10000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.wipeType") == 0;
			}
		});
	}

	static void open(int entry, int screen) {
		settle();
		assertEquals(0, Game.num("GameCanvas.titlePage"));
		// DOWN wraps from 5 to 0, so any entry from 0 to 5 is reached.
		while (Game.num("ResourceLoader.cursorIndex") != entry) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.OK);
		settle();
		assertEquals(screen, Game.num("GameCanvas.titlePage"));
	}

	static void back() {
		Game.press(Game.RSK);
		settle();
		assertEquals(0, Game.num("GameCanvas.titlePage"));
	}

	@Test
	public void a_musicPromptTogglesAndStartsTheCityTune() {
		// DOWN then UP moves the cursor 0 to 1 and back; OK on 0 turns music on, so musicReady is
		// true and the city tune plays.
		Game.press(Game.DOWN);
		assertEquals(1, Game.num("ResourceLoader.cursorIndex"));
		Game.press(Game.UP);
		assertEquals(0, Game.num("ResourceLoader.cursorIndex"));
		Game.press(Game.OK);
		Game.waitForState(3);
		assertTrue(Game.bool("ResourceLoader.musicReady"));
		assertEquals(Player.STARTED, player(CITY));
	}

	@Test
	public void b_titleMenuWrapsAndIgnoresKeysDuringTheWipe() {
		settle();
		// UP from 0 wraps to 5, and DOWN from 5 wraps to 0.
		Game.press(Game.UP);
		assertEquals(5, Game.num("ResourceLoader.cursorIndex"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.num("ResourceLoader.cursorIndex"));
		// Three DOWNs reach entry 3, and OK starts the help page's wipe.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		// the help screen's wipe is running: a key now changes nothing
		Game.press(Game.DOWN);
		assertEquals(3, Game.num("ResourceLoader.cursorIndex"));
		settle();
		back();
	}

	@Test
	public void c_settingsStopAndStartTheMusic() {
		open(2, 3);
		// In settings, entry 0 turns music on and entry 1 (after DOWN) turns it off, clearing
		// musicReady and stopping the player.
		Game.press(Game.OK); // music is on already: nothing changes
		assertEquals(Player.STARTED, player(CITY));
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertFalse(Game.bool("ResourceLoader.musicReady"));
		assertTrue(player(CITY) != Player.STARTED);
		Game.press(Game.UP);
		Game.press(Game.OK);
		assertEquals(Player.STARTED, player(CITY));
		back();
	}

	@Test
	public void d_helpTurnsItsThreePages() {
		open(3, 4);
		// The help page cursor goes 0, 1, 2, and a third DOWN wraps it to 0.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, Game.num("ResourceLoader.cursorIndex"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.num("ResourceLoader.cursorIndex"));
		back();
	}

	@Test
	public void e_aboutShowsAndGoesBack() {
		open(4, 5);
		back();
	}

	@Test
	public void f_hidingTheCanvasPausesUntilAKey() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Displayable canvas = (Displayable) Game.get("GameMIDlet.instance.canvas");
		// Showing a Form hides the canvas, which moves the game to state 6 and stops the music;
		// putting the canvas back and pressing OK returns it to state 3 with the tune playing
		// again.
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		Game.waitForState(6);
		assertTrue(player(CITY) != Player.STARTED);
		Display.getDisplay(midlet).setCurrent(canvas);
		Game.press(Game.OK);
		Game.waitForState(3);
		assertEquals(Player.STARTED, player(CITY));
	}

	@Test
	public void g_loadingScreenLeadsIntoTheFirstBattle() {
		settle();
		// UP wraps too, so the loop always gets back to entry 0 before newGame, which must end in
		// a one-enemy battle with player 1 started.
		while (Game.num("ResourceLoader.cursorIndex") != 0) {
			Game.press(Game.UP);
		}
		Game.newGame();
		assertEquals(1, Game.num("GameCanvas.enemyCount"));
		assertEquals(Player.STARTED, player(1));
	}
}
