package rpg.game;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless launcher, in this JVM, and plays it with keys. */
class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;

	interface Condition {
		boolean holds();
	}

	static void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
						"rpg.game.GameMIDlet" });
			}
		});
		t.setDaemon(true);
		t.start();
		waitFor("the game canvas", 20000, new Condition() {
			public boolean holds() {
				return GameMIDlet.instance != null && GameMIDlet.instance.canvas != null;
			}
		});
	}

	static GameCanvas canvas() {
		return GameMIDlet.instance.canvas;
	}

	/** Presses and releases a key, each held for a few frames as a player's would be. */
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		sleep(150);
		canvas().keyReleased(keyCode);
		sleep(150);
	}

	static void waitFor(String what, long ms, Condition c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void waitForState(final int state) {
		waitFor("gameState " + state, 30000, new Condition() {
			public boolean holds() {
				return GameCanvas.gameState == state;
			}
		});
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
