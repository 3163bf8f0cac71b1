package rpg.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
	@Test
	public void startupScreenLeadsToTheMusicPrompt() {
		Game.start();
		Game.waitForState(1);
		assertFalse(GameCanvas.verifyDigest3());
		assertFalse(GameCanvas.verifyDigest11());
		assertFalse(GameCanvas.verifyDigest17());
		assertNotNull(GameMIDlet.instance);
	}
}
