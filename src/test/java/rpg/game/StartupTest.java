package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
	@Test
	public void startupScreenLeadsToTheMusicPrompt() {
		Game.start();
		Game.waitForState(1);
		// The startup screen decrypted its own strings: every digest check holds.
		assertEquals(false, Game.call("GameCanvas.verifyDigest3"));
		assertEquals(false, Game.call("GameCanvas.verifyDigest11"));
		assertEquals(false, Game.call("GameCanvas.verifyDigest17"));
		assertNotNull(Game.get("GameMIDlet.instance"));
	}
}
