/*
 * Plays from startup, with music on, to the title menu and picks cursor entry 5, then checks that
 * the city tune's player is no longer started and GameMIDlet's static instance is null.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitStopsTheMusicAndDestroysTheMidlet() throws Exception {
		Game.start();
		Game.waitForState(1);
		Game.press(Game.OK);
		Game.waitForState(3);
		Player city = (Player) Game.get("ResourceLoader.musicPlayers[0]");
		// Looked up before exiting, because Game.type goes through the current MIDlet's class
		// loader.
		Field instance = Game.type("GameMIDlet").getDeclaredField("instance");
		instance.setAccessible(true);
		Game.press(Game.UP);
		assertEquals(5, Game.num("ResourceLoader.cursorIndex"));
		Game.press(Game.OK);
		Game.sleep(1000);
		assertTrue(city.getState() != Player.STARTED);
		assertNull(instance.get(null));
	}
}
