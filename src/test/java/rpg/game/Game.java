package rpg.game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher, in this JVM, and plays it with keys.
 * MicroEmulator loads the game through its own class loader (it rewrites the game's resource
 * calls as it loads each class), so the game's state is read by name from the classes of that
 * loader: "GameCanvas.gameState", "GameCanvas.heroes[0].hp".
 */
class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7, KEY0 = '0';

	interface Condition {
		boolean holds();
	}

	static void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
						"rpg.game.GameMIDlet" });
			}
		});
		t.setDaemon(true);
		t.start();
		waitFor("the game canvas", 30000, new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != null && get("GameMIDlet.instance") != null
						&& get("GameMIDlet.instance.canvas") != null;
			}
		});
	}

	/** From the title menu: a new game, the intro skipped, through the loading screen to the prologue battle. */
	static void newGame() {
		waitForState(3);
		press(OK);
		waitFor("the intro", 10000, new Condition() {
			public boolean holds() {
				return num("GameCanvas.subState") == 14 && num("GameCanvas.phase") == 0;
			}
		});
		press(KEY0);
		waitForState(7);
		waitForState(5);
	}

	/** From startup, music off: a new game through the prologue and its cutscenes to the first map. */
	static void firstMap() {
		start();
		waitForState(1);
		press(RSK);
		newGame();
		winBattle();
		talkUntil("the first map", new Condition() {
			public boolean holds() {
				return num("GameCanvas.gameState") == 4 && num("GameCanvas.subState") == 0;
			}
		});
		settleMap();
	}

	/** From startup to the town, stage 1, south of the first map. */
	static void town() {
		firstMap();
		walk(DOWN, "stage 1", onStage(1));
		settleMap();
	}

	/** Sets the player's position on the current stage. */
	static void place(int x, int y) {
		set("GameCanvas.player.posX", x);
		set("GameCanvas.player.posY", y);
	}

	/** Walks up to the town NPC that stands at (x, y) and holds 5 to talk. */
	static void talkTo(int x, int y) {
		place(x, y + 50);
		hold(UP, 1200);
		hold(OK, 300);
	}

	/** Plays the battle with the first command and target until it ends. */
	static void winBattle() {
		waitFor("the battle's end", 90000, new Condition() {
			public boolean holds() {
				int state = num("GameCanvas.gameState"), alert = num("GameCanvas.battleState");
				if (state == 5 && (alert == 0 || alert == 4 || alert == 6)) {
					press(OK);
				}
				return state != 5 && state != 7;
			}
		});
	}

	/** Waits on the map until no wipe or fade runs, so the player can move. */
	static void settleMap() {
		waitFor("the map to settle", 20000, new Condition() {
			public boolean holds() {
				return num("GameCanvas.gameState") == 4 && num("GameCanvas.wipeType") == 0
						&& num("GameCanvas.phase") == 0;
			}
		});
	}

	/** Closes each dialog as it comes, until the condition holds. */
	static void talkUntil(String what, Condition c) {
		long end = System.currentTimeMillis() + 60000;
		while (!c.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			int sub = num("GameCanvas.subState");
			if (num("GameCanvas.gameState") == 4 && (sub == 6 || sub == 11 || sub == 13)) {
				press(OK);
			}
			sleep(50);
		}
	}

	static Class<?> type(String name) {
		try {
			return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("rpg.game." + name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The value at a path of fields and indexes, starting from a class's static field. */
	static Object get(String path) {
		String[] parts = path.split("\\.");
		Object value = null;
		Class<?> c = type(parts[0]);
		try {
			for (int p = 1; p < parts.length; p++) {
				String[] index = parts[p].split("\\[");
				value = field(c, index[0]).get(value);
				for (int k = 1; k < index.length; k++) {
					value = Array.get(value, Integer.parseInt(index[k].replace("]", "")));
				}
				c = value == null ? null : value.getClass();
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return value;
	}

	static int num(String path) {
		return ((Number) get(path)).intValue();
	}

	static boolean bool(String path) {
		return (Boolean) get(path);
	}

	/** Sets a field: the owner is everything before the last dot. */
	static void set(String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
		Class<?> c = owner == null ? type(path.substring(0, dot)) : owner.getClass();
		try {
			Field f = field(c, path.substring(dot + 1));
			if (value instanceof Integer && f.getType() == byte.class) {
				value = ((Integer) value).byteValue();
			} else if (value instanceof Integer && f.getType() == short.class) {
				value = ((Integer) value).shortValue();
			}
			f.set(owner, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a static method of the game with int arguments. */
	static Object call(String path, int... args) {
		int dot = path.lastIndexOf('.');
		for (Method m : type(path.substring(0, dot)).getDeclaredMethods()) {
			if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				Object[] values = new Object[args.length];
				for (int k = 0; k < args.length; k++) {
					values[k] = args[k];
				}
				try {
					return m.invoke(null, values);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(path);
	}

	/** Presses and releases a key, each held for a few frames as a player's would be. */
	static void press(int keyCode) {
		hold(keyCode, 150);
	}

	static void hold(int keyCode, long ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		sleep(ms);
		display.keyReleased(keyCode);
		sleep(150);
	}

	/** Holds a key until the condition holds. */
	static void walk(int keyCode, String what, Condition c) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		try {
			waitFor(what, 20000, c);
		} finally {
			display.keyReleased(keyCode);
		}
		sleep(150);
	}

	static Condition onStage(final int stage) {
		return new Condition() {
			public boolean holds() {
				return num("ResourceLoader.stageId") == stage && num("GameCanvas.gameState") == 4;
			}
		};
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
				return num("GameCanvas.gameState") == state;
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
