/*
 * Plays the battle system of the emulated game from the dungeon hub, reading and writing its
 * fields by name through Game. JUnit runs the tests in name order against one running game, so a_
 * starts a battle with monster 0, the tests through f_ act inside that same battle, g_ flees it,
 * h_ wins a second battle with monster 1 and i_ loses a third with monster 2. command and choose
 * drive the command bar by cursor and OK, and commandBarUp is the shared check that a hero is
 * ready to take a command.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Monsters and battle, J26 and J31-J38, on the dungeon hub's three monsters (types 39, 40, 41). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Runs once for the class, before any test: the game is started, played to the town and walked
	 * through the west door into the dungeon hub.
	 */
	@BeforeClass
	public static void start() {
		Game.town();
		MapTest.toDungeon();
	}

	/**
	 * activeHero indexes GameCanvas.heroes, so ofHero builds paths to the ready hero's fields;
	 * both read the index anew on every call.
	 */
	static int hero() {
		return Game.num("BattleUnit.activeHero");
	}

	static String ofHero(String field) {
		return "GameCanvas.heroes[" + hero() + "]." + field;
	}

	/** Waits for a hero's command bar, keeps the party alive, and confirms command n. */
	static void command(int n) {
		awaitCommandBar();
		// Refilling every hero's hp before each command keeps the enemies from ending the fight
		// while later tests still need it; i_ calls choose instead, so its party can fall.
		for (int i = 0; i < 3; i++) {
			Game.set("GameCanvas.heroes[" + i + "].hp", Game.num("GameCanvas.heroes[" + i + "].maxHp"));
		}
		choose(n);
	}

	static boolean commandBarUp() {
		// All five must hold at once: gameState 5, battleState 0, no wipe, animating set, and the
		// active hero's actionTimer at 222 or more, so keys are only pressed once the bar can take
		// them.
		return Game.num("GameCanvas.gameState") == 5 && Game.num("GameCanvas.battleState") == 0
				&& Game.num("GameCanvas.wipeType") == 0 && Game.bool("GameCanvas.animating")
				&& Game.num(ofHero("actionTimer")) >= 222;
	}

	static void awaitCommandBar() {
		Game.waitFor("a ready hero", 30000, new Game.Condition() {
			public boolean holds() {
				return commandBarUp();
			}
		});
	}

	static void choose(int n) {
		// Presses RIGHT at most six times until the cursor reaches n, then OK; with the cursor at
		// 0 and n 4 that is four presses, and if n is never reached OK still confirms whatever is
		// selected.
		for (int k = 0; k < 6 && Game.num("ResourceLoader.cursorIndex") != n; k++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.OK);
	}

	/** Chooses command n whenever a hero is ready, until the battle is over. */
	static void untilTheBattleEnds(final int n) {
		Game.waitFor("the battle's end", 90000, new Game.Condition() {
			public boolean holds() {
				// Each poll chooses at most once, and only when a hero is ready; the wait passes
				// as soon as gameState leaves 5.
				if (commandBarUp()) {
					choose(n);
				}
				return Game.num("GameCanvas.gameState") != 5;
			}
		});
	}

	static int enemyHp() {
		int sum = 0;
		// enemyCount is read on each pass, and the sum falls when any enemy takes damage, which is
		// what the attack tests compare.
		for (int i = 0; i < Game.num("GameCanvas.enemyCount"); i++) {
			sum += Game.num("GameCanvas.enemies[" + i + "].hp");
		}
		return sum;
	}

	/** Puts the player into the view box in front of monster m until it starts to chase. */
	static void showTo(final int m) {
		Game.waitFor("the chase", 20000, new Game.Condition() {
			public boolean holds() {
				String monster = "GameCanvas.actors[1][" + m + "].";
				// moveMode 2 ends the wait, as the chase has begun.
				if (Game.num(monster + "moveMode") == 2) {
					return true;
				}
				int[][] offsets = { { 0, -30 }, { 0, 20 }, { -40, 0 }, { 40, 0 } };
				// frameSet picks the offset and so must be 0 to 3: for frameSet 2 and a monster at
				// (100, 200) the player is placed at (60, 200). The player is placed again on
				// every poll, following the monster's current facing and position.
				int[] offset = offsets[Game.num(monster + "frameSet")];
				Game.place(Game.num(monster + "posX") + offset[0], Game.num(monster + "posY") + offset[1]);
				Game.sleep(100);
				return false;
			}
		});
	}

	static void battleWith(int m) {
		// Puts the player 12 pixels below the monster's position, then waits for gameState 5, the
		// battle.
		Game.place(Game.num("GameCanvas.actors[1][" + m + "].posX"), Game.num("GameCanvas.actors[1][" + m + "].posY") + 12);
		Game.waitForState(5);
	}

	@Test
	public void a_aMonsterThatSeesThePlayerChasesItIntoBattle() {
		showTo(0);
		Game.waitForState(5); // the monster walks into the player
		assertEquals(39, Game.num("GameCanvas.encounterId"));
		int count = Game.num("GameCanvas.enemyCount");
		assertTrue(count >= 1 && count <= 3);
		// After the encounter, monster 0's fresh flag is cleared.
		assertEquals(false, Game.bool("GameCanvas.actors[1][0].fresh"));
	}

	@Test
	public void b_aReadyHeroAttacksTheChosenEnemy() {
		int hp = enemyHp();
		// battleState 4 after command 0 is the target choice, OK takes the one under the cursor,
		// and 2500 ms lets the attack play before the sum is read again.
		for (int tries = 0; tries < 5 && enemyHp() == hp; tries++) { // the enemy dodges one hit in ten
			command(0);
			assertEquals(4, Game.num("GameCanvas.battleState"));
			Game.press(Game.OK);
			Game.sleep(2500);
		}
		assertTrue(enemyHp() < hp);
	}

	@Test
	public void b_theMagesBoltLandsToo() {
		int hp = enemyHp();
		for (int tries = 0; tries < 5 && enemyHp() == hp; tries++) {
			awaitCommandBar();
			// Heroes 0 and 1 guard with command 4 until hero 2 holds the bar, so the attack is
			// hers.
			while (hero() != 2) { // the others guard
				command(4);
				awaitCommandBar();
			}
			command(0);
			Game.press(Game.OK);
			Game.sleep(2500);
		}
		assertTrue(enemyHp() < hp);
	}

	@Test
	public void c_theRageSpecialNeedsAFullGauge() {
		awaitCommandBar();
		// A gauge of 10 is below the maximum, so command 1 is refused with battleState 10 and LEFT
		// returns to the bar.
		Game.set(ofHero("rage"), 10);
		command(1);
		assertEquals(10, Game.num("GameCanvas.battleState")); // 怒气不足
		Game.press(Game.LEFT);
		assertEquals(0, Game.num("GameCanvas.battleState"));
		Game.set(ofHero("rage"), Game.num(ofHero("maxRage")));
		for (int i = 0; i < Game.num("GameCanvas.enemyCount"); i++) { // the special must not end the fight
			Game.set("GameCanvas.enemies[" + i + "].hp", 999);
		}
		// who is taken before the command, so the gauge path names the hero who used the special
		// even after the turn passes.
		int who = hero();
		command(1);
		if (who != 2) {
			Game.press(Game.OK); // heroes 0 and 1 choose a target, hero 2 strikes all
		}
		final String gauge = "GameCanvas.heroes[" + who + "].rage";
		Game.waitFor("the gauge spent as the special plays", 3000, new Game.Condition() {
			public boolean holds() {
				return Game.num(gauge) == 0;
			}
		});
	}

	@Test
	public void d_aSkillSpendsMpAndIsRefusedWhenShort() {
		command(2);
		// battleState 3 is the skill list; with mana 0 the skill is refused (11) and OK returns to
		// the list.
		assertEquals(3, Game.num("GameCanvas.battleState"));
		Game.set(ofHero("mana"), 0);
		Game.press(Game.OK);
		assertEquals(11, Game.num("GameCanvas.battleState")); // 魔力不足
		Game.press(Game.OK);
		assertEquals(3, Game.num("GameCanvas.battleState"));
		Game.set(ofHero("mana"), 40);
		// skillCosts holds eight entries per hero, so this reads the first skill of the hero:
		// index 16 for hero 2. With a cost of 12 the mana must end at 28; the two OKs that follow
		// cast it.
		int cost = Game.num("GameCanvas.skillCosts[" + hero() * 8 + "]");
		int who = hero();
		Game.press(Game.OK);
		Game.press(Game.OK);
		Game.sleep(300);
		assertEquals(40 - cost, Game.num("GameCanvas.heroes[" + who + "].mana"));
	}

	@Test
	public void e_aManaPotionOnTheSecondRowIsReachedAndUsed() {
		command(3);
		assertEquals(2, Game.num("ChaseController.entryTable[1][0]")); // the mana potion, one in the bag
		// DOWN moves to the second row, where the mana potion sits, and OK opens the hero choice,
		// battleState 12.
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(12, Game.num("GameCanvas.battleState"));
		int target = Game.num("ResourceLoader.selectedIndex");
		// Emptying the target's mana first makes any restore visible; the entry then reads -1, the
		// bag's only one used.
		Game.set("GameCanvas.heroes[" + target + "].mana", 0);
		Game.press(Game.OK);
		assertTrue(Game.num("GameCanvas.heroes[" + target + "].mana") > 0);
		assertEquals(-1, Game.num("ChaseController.entryTable[1][0]"));
	}

	@Test
	public void e_aPotionHealsTheChosenHeroAndIsUsedUp() {
		command(3);
		// battleState 5 is the item list; hp is set to 1 so that any heal shows.
		assertEquals(5, Game.num("GameCanvas.battleState"));
		assertEquals(0, Game.num("ChaseController.entryTable[0][0]")); // the potion, one in the bag
		Game.press(Game.OK);
		assertEquals(12, Game.num("GameCanvas.battleState"));
		int target = Game.num("ResourceLoader.selectedIndex");
		Game.set("GameCanvas.heroes[" + target + "].hp", 1);
		Game.press(Game.OK);
		assertTrue(Game.num("GameCanvas.heroes[" + target + "].hp") > 1);
		assertEquals(-1, Game.num("ChaseController.entryTable[0][0]"));
	}

	@Test
	public void f_guardEndsTheTurnWithTheGuardRaised() {
		command(4);
		int who = Game.num("BattleUnit.activeHero");
		// Guarding sets the hero's guard to its power and resets actionTimer to 0, ending its
		// turn.
		assertEquals(Game.num("GameCanvas.heroes[" + who + "].power"), Game.num("GameCanvas.heroes[" + who + "].guard"));
		assertEquals(0, Game.num("GameCanvas.heroes[" + who + "].actionTimer"));
	}

	@Test
	public void g_aFledMonsterStartsNoSecondFight() {
		Object random = Game.get("ResourceLoader.random");
		// The game's generator is swapped for one whose nextInt always returns 3, and put back in
		// the finally block so later draws use the game's own generator even if the command fails.
		Game.set("ResourceLoader.random", new Random() {
			public int nextInt() {
				return 3; // the one flee draw in six that works
			}
		});
		try {
			command(5);
		} finally {
			Game.set("ResourceLoader.random", random);
		}
		// gameState 4 is the map again; monster 0 then has state 2, and standing 12 pixels below
		// it for a second must leave the map running.
		Game.waitForState(4);
		Game.settleMap();
		assertEquals(2, Game.num("GameCanvas.actors[1][0].state"));
		Game.place(Game.num("GameCanvas.actors[1][0].posX"), Game.num("GameCanvas.actors[1][0].posY") + 12);
		Game.sleep(1000);
		assertEquals(4, Game.num("GameCanvas.gameState"));
	}

	@Test
	public void h_victoryPaysExperienceGoldAndLevels() {
		int gold = Game.num("ResourceLoader.money");
		int level = Game.num("GameCanvas.heroes[0].power");
		int exp = Game.num("GameCanvas.heroes[0].exp"), next = Game.num("GameCanvas.heroes[0].expToNext");
		// Two enemies for monster 1, matching the loop of two below; each is set to 1 hp so
		// winBattle ends the fight quickly.
		Game.set("GameCanvas.actors[1][1].enemyCount", 2);
		battleWith(1);
		assertEquals(40, Game.num("GameCanvas.encounterId")); // above 39: enhanced enemies, each share doubled
		int shares = 0;
		for (int i = 0; i < 2; i++) {
			Game.set("GameCanvas.enemies[" + i + "].hp", 1);
			int power = Game.num("GameCanvas.enemies[" + i + "].power");
			// With hero power 1: an enemy of power 1 gives 3*(3-1)+3*0 = 6, one of power 2 gives
			// 3*(6-1)+3*1 = 18. Two enemies of power 1 make shares 12 and an expected fightExp of
			// 24.
			shares += level < 3 * power ? 3 * (3 * power - level) + 3 * Math.abs(level - power) : 3 * power;
		}
		Game.winBattle();
		assertEquals(2 * shares, Game.num("ResourceLoader.fightExp"));
		assertEquals(gold + Game.num("ResourceLoader.fightGold"), Game.num("ResourceLoader.money"));
		assertEquals(level + 1, Game.num("GameCanvas.heroes[0].power"));
		// one level a fight, the surplus kept
		assertEquals(exp + Game.num("ResourceLoader.fightExp") - next, Game.num("GameCanvas.heroes[0].exp"));
		Game.settleMap();
	}

	@Test
	public void i_whenAllHeroesFallTheRunEndsAtTheTitle() {
		battleWith(2);
		// Heroes at 1 hp with speed 0 let the enemies win, as untilTheBattleEnds chooses without
		// refilling hp.
		for (int i = 0; i < 3; i++) { // too weak and too slow to act
			Game.set("GameCanvas.heroes[" + i + "].hp", 1);
			Game.set("GameCanvas.heroes[" + i + "].speed", 0);
		}
		untilTheBattleEnds(4); // guard until the enemies win
		// subState 5 with phase 0 is the failure screen settled; OK leaves it, and the run ends at
		// the title (gameState 3) with stageId 0.
		Game.waitFor("行动失败", 10000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.subState") == 5 && Game.num("GameCanvas.phase") == 0;
			}
		});
		Game.press(Game.OK);
		Game.waitFor("the title, the run left", 10000, new Game.Condition() {
			public boolean holds() {
				return Game.num("GameCanvas.gameState") == 3 && Game.num("ResourceLoader.stageId") == 0;
			}
		});
	}
}
