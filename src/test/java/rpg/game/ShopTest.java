/*
 * Tests the town's goods shop, equipment shop and smith by key presses, in name order, on one game
 * set up by start(). Gold and the bag carry over from test to test, so the expected sums chain
 * together. a_ leaves 10 gold, which b_ adds its sale to; c_ sets 1000 and spends 150; the smith
 * then charges 100 per hole or forge, starting from 850. Name order also settles the duplicate
 * prefixes: a_buying runs before a_upOn, and e_forging runs before e_theSecond. gold() and state()
 * read the money and the shop's menu screen, and enterShop and leave open and close a shop by
 * talking and by the right soft key.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town's shops and smithy, J52-J56: NPC 4 (goods), 13 (equipment) and 2 (the smith). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	@BeforeClass
	public static void start() {
		Game.town();
		// Holding DOWN triggers the zone dialog, which must be talked through before free map mode
		// 0 returns.
		Game.hold(Game.DOWN, 1000); // the zone dialog
		Game.talkUntil("the map", MapTest.mapMode(0));
	}

	static int gold() {
		return Game.num("ResourceLoader.money");
	}

	static int state() {
		return Game.num("GameCanvas.menuState");
	}

	/** Talks to the shop NPC standing at (x, 220) until its buy/sell prompt shows. */
	static void enterShop(int x) {
		Game.talkTo(x, 220);
		// Map mode 3 is the shop, and its buy/sell prompt is menuState 8.
		Game.talkUntil("the shop", MapTest.mapMode(3));
		assertEquals(8, state());
	}

	static void leave(int mode) {
		// Presses the right soft key at most 6 times while subState still equals mode, so a screen
		// that never closes ends in the failed assertion below rather than an endless loop.
		for (int k = 0; k < 6 && Game.num("GameCanvas.subState") == mode; k++) {
			Game.press(Game.RSK);
		}
		assertEquals(0, Game.num("GameCanvas.subState"));
	}

	@Test
	public void a_buyingTakesThePriceAndRefusesWithoutGold() {
		enterShop(300);
		Game.press(Game.OK); // 购买
		assertEquals(1, state());
		int gold = gold();
		Game.press(Game.OK); // the potion, item 0
		Game.press(Game.OK); // 是
		// The potion costs 20, and bag row 0's column 4 counts it, going up to 2.
		assertEquals(gold - 20, gold());
		assertEquals(2, Game.num("ChaseController.entryTable[0][4]"));
		// Money is forced below the price, so OK opens the refusal screen, menuState 5, and OK
		// returns to list 1.
		Game.set("ResourceLoader.money", 10);
		Game.press(Game.OK);
		assertEquals(5, state()); // 金币不足
		Game.press(Game.OK);
		assertEquals(1, state());
	}

	@Test
	public void a_upOnAOneItemListKeepsTheCursor() {
		byte[][] lists = (byte[][]) Game.get("ResourceLoader.shopLists");
		byte[] goods = lists[Game.num("GameCanvas.currentMenu")];
		// The current list is swapped for a one-item array; UP must leave the cursor at 0 rather
		// than wrap, and then the real list is put back.
		lists[Game.num("GameCanvas.currentMenu")] = new byte[] { 0 };
		Game.press(Game.UP);
		assertEquals(0, Game.num("ResourceLoader.cursorIndex"));
		lists[Game.num("GameCanvas.currentMenu")] = goods;
	}

	@Test
	public void b_sellingPaysHalfThePrice() {
		// The right soft key returns to the prompt, and DOWN then OK picks selling, menuState 2
		// and then 7.
		Game.press(Game.RSK);
		Game.press(Game.DOWN);
		Game.press(Game.OK); // 出售
		assertEquals(2, state());
		Game.press(Game.OK);
		assertEquals(7, state());
		Game.press(Game.OK);
		// a_ left 10 gold, and the potion sells for half its price of 20, so the total is 20 and
		// the potion count drops back to 1.
		assertEquals(10 + 10, gold());
		assertEquals(1, Game.num("ChaseController.entryTable[0][4]"));
		leave(3);
	}

	@Test
	public void c_theEquipmentShopChecksTheLevel() {
		Game.set("ResourceLoader.money", 1000);
		enterShop(540);
		Game.press(Game.OK); // 购买: the tabs
		assertEquals(0, state());
		// OK on tab 0 opens list 13.
		Game.press(Game.OK); // tab 0 at tier 0
		assertEquals(13, Game.num("GameCanvas.currentMenu"));
		// With power 0, the purchase is refused with menuState 6; with power 1 it goes through,
		// and item 26 lands in equipment slot 0 for 150 gold. Each change is followed by a 200 ms
		// wait before the key press.
		Game.set("GameCanvas.heroes[0].power", 0);
		Game.sleep(200);
		Game.press(Game.OK);
		assertEquals(6, state()); // 级别不够
		Game.press(Game.OK);
		Game.set("GameCanvas.heroes[0].power", 1);
		Game.sleep(200);
		Game.press(Game.OK);
		Game.press(Game.OK);
		assertEquals(26, Game.num("ChaseController.activeSlots[0][0]"));
		assertEquals(1000 - 150, gold()); // its price
		leave(3);
	}

	@Test
	public void d_theSmithPunchesHolesUpToTheCap() {
		byte[] events = (byte[]) Game.get("GameCanvas.questStates");
		// Tasks 0 and 1 are marked done (2) and quest 1 is made current, so the smith at (420,
		// 330) opens dialog 228 and then the smithy, map mode 7.
		events[0] = events[1] = 2; // task 1 done
		Game.set("GameCanvas.currentQuest", 1);
		Game.talkTo(420, 330);
		assertEquals(228, Game.num("GameCanvas.dialogId"));
		Game.talkUntil("the smithy", MapTest.mapMode(7));
		// Two DOWNs move the cursor to the hole-punching entry.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.OK); // 武器打孔
		Game.press(Game.OK); // weapon 26, one hole of three
		// Column 10 of the weapon's slot row counts holes: it goes from 1 to 2 to 3, each punch
		// with engraveResult 0. A fourth attempt gets result 1 with no charge, so 850 minus two
		// punches of 100 leaves 650.
		for (int holes = 2; holes <= 3; holes++) {
			Game.press(Game.OK); // 是
			assertEquals(0, Game.num("GameCanvas.engraveResult")); // 打孔成功
			assertEquals(holes, Game.num("ChaseController.activeSlots[0][10]"));
			Game.press(Game.OK);
		}
		Game.press(Game.OK);
		assertEquals(1, Game.num("GameCanvas.engraveResult")); // 孔已满
		assertEquals(850 - 200, gold());
		// Three right soft key presses back out to the smithy's entry list, where the next test's
		// presses start.
		for (int k = 0; k < 3; k++) {
			Game.press(Game.RSK);
		}
	}

	@Test
	public void e_forgingNeedsTheRecipesMaterialsAndRaisesTheHole() {
		// Two UPs go from punching back to forging; the first try fails with forgeMessage 3
		// because the bag lacks the materials.
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.OK); // 武器锻造
		Game.press(Game.OK); // the weapon
		Game.press(Game.OK); // hole 0
		Game.press(Game.OK); // recipe 0: items 44 x2, 52 x4, 55 x3
		assertEquals(3, Game.num("GameCanvas.forgeMessage")); // 材料不足
		Game.press(Game.OK);
		giveMaterials();
		Game.press(Game.OK);
		// A successful forge sets column 7 to 0 and column 11 to 1 and costs 100, leaving 550.
		assertEquals(5, Game.num("GameCanvas.forgeMessage")); // 属性嵌入成功
		assertEquals(0, Game.num("ChaseController.activeSlots[0][7]"));
		assertEquals(1, Game.num("ChaseController.activeSlots[0][11]"));
		assertEquals(650 - 100, gold());
		Game.press(Game.OK);
		for (int k = 0; k < 3; k++) {
			Game.press(Game.RSK);
		}
	}

	/** Recipe 0's materials, into free bag rows 5 to 7. */
	static void giveMaterials() {
		// Column 0 gets the item id, column 4 the count, and column 1 is set to 11 for every row;
		// rows 5 to 7 are overwritten whatever they held.
		int[][] materials = { { 44, 2 }, { 52, 4 }, { 55, 3 } };
		int[][] bag = (int[][]) Game.get("ChaseController.entryTable");
		for (int k = 0; k < 3; k++) {
			bag[5 + k][0] = materials[k][0];
			bag[5 + k][1] = 11;
			bag[5 + k][4] = materials[k][1];
		}
	}

	@Test
	public void e_theSecondHoleIsChosenWithDown() {
		// The cursor is still on forging after e_forging's three backs, so OK alone reopens it;
		// DOWN picks hole 1, whose columns 8 and 12 change while column 11 keeps its 1.
		Game.press(Game.OK); // 武器锻造
		Game.press(Game.OK); // the weapon
		Game.press(Game.DOWN);
		Game.press(Game.OK); // hole 1
		giveMaterials();
		Game.press(Game.OK); // recipe 0
		assertEquals(5, Game.num("GameCanvas.forgeMessage")); // 属性嵌入成功
		assertEquals(0, Game.num("ChaseController.activeSlots[0][8]"));
		assertEquals(1, Game.num("ChaseController.activeSlots[0][12]"));
		assertEquals(1, Game.num("ChaseController.activeSlots[0][11]"));
		Game.press(Game.OK);
		for (int k = 0; k < 3; k++) {
			Game.press(Game.RSK);
		}
	}

	@Test
	public void f_smeltingDestroysTheWeaponForAMaterial() {
		// DOWN from forging goes to smelting. Success leaves smeltMode 2, puts material 44 or 52
		// in resultItem, and empties slot 0 to -1.
		Game.press(Game.DOWN);
		Game.press(Game.OK); // 武器熔解
		Game.press(Game.OK); // the weapon's preview
		Game.press(Game.OK);
		assertEquals(2, Game.num("GameCanvas.smeltMode")); // 恭喜熔解成功
		int material = Game.num("GameCanvas.resultItem");
		assertTrue(material == 44 || material == 52);
		assertEquals(-1, Game.num("ChaseController.activeSlots[0][0]"));
		Game.press(Game.OK);
		leave(7);
	}
}
