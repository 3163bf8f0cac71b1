package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
	static final byte MENU_LEVEL = 1;
	static final byte MENU_SHOP = 3;
	static int frameCounter;
	static int tickCounter;
	static final int TYPE_GAME = 3;
	static int menuState;
	static int currentMenu;
	static int cursorPos;
	static int cursorColumn;
	static int[] slotIds;
	static int itemCount;
	static int cursorRow;
	static int listScrollY;
	static int offsetX;
	static int experience;
	static int menuIndex;
	static int[] stateValues;
	static final byte MENU_LOAD = 4;
	static final byte[] bossPhases;
	static final short[][] hitBoxes;
	static final byte[][] pathPoints;

	private void drawOverlay(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(ResourceLoader.transImages[0], 240 >> 1, 30, Graphics.HCENTER | Graphics.TOP);
		// cursor
		g.setColor(0xF887BB);
		g.fillRect(75, 59 + 8 + cursorRow * 22, 7, 7);
		g.drawImage(ResourceLoader.transImages[1], 85, 53 + 6 + cursorRow * 22, Graphics.LEFT | Graphics.TOP);

		// draw level list
		g.setClip(70, 59, 101, 129);
		for (int i = 0; i < ResourceLoader.levelTable.length; i++) {
			// unlocked?
			if (ResourceLoader.stateFlags[i] == 1) {
				// shadow
				g.setColor(0x000000);
				g.drawString(i == 0 ? "" : ("" + i + ""), 113, 55 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
				// text
				if (ResourceLoader.stageId == ResourceLoader.levelTable[i]) {
					g.setColor(0xC3C2C5); // selected
				} else {
					g.setColor(0x68F8F8); // normal
				}
				g.drawString(i == 0 ? "" : ("" + i + ""), 112, 54 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
			} else {
				// shadow
				g.setColor(0x000000);
				g.drawString("？？？", 113, 55 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
				// locked
				g.setColor(0x68F8F8);
				g.drawString("？？？", 112, 54 + 6 + 22 * i + listScrollY, Graphics.HCENTER | Graphics.TOP);
			}
		}

		// draw scrollbar
		g.setClip(0, 0, 240, 320);
		g.setColor(0x3E7AF6);
		g.fillRect(174, 67 + offsetX, 3, 8);
		g.setColor(0x00F8F8);
		g.drawLine(175, 68 + offsetX, 175, 73 + offsetX);
	}

	void drawSprites(Graphics g, int spriteId) {
		if (spriteId < bossPhases.length) {
			byte[] parts = pathPoints[bossPhases[spriteId]];
			for (int i = 0; i < parts.length / 3; i++) {
				int flip = 0;
				if (parts[3 * i] < 0) {
					flip = 1;
				}
				int m = Math.abs(parts[3 * i]);
				short[] tileInfo = hitBoxes[m - 1];
				switch (flip) {
					case 0:
						ResourceLoader.drawTransformed(g, tileInfo, 240 / 2 + parts[i * 3 + 1], 320 / 2 + parts[i * 3 + 2], 0, ResourceLoader.menuImages[2]);
						break;
					case 1:
						ResourceLoader.drawTransformed(g, tileInfo, 240 / 2 - parts[i * 3 + 1], 320 / 2 + parts[i * 3 + 2], 1, ResourceLoader.menuImages[2]);
						break;
				}
			}

		}
	}

	// -----------draw menu -----------
	public void drawTitle(Graphics g) {
		// bg
		paintBackground(g);

		switch (currentMenu) {
			case 0:
				drawMainScreen(g);
				break;
			case 8:
				drawItemScreen(g);
				break;
			default:
				drawDefaultScreen(g);
		}
	}

	void drawMainScreen(Graphics g) {
		switch (menuState) {
			case 2:
			case 7:
			case 9:
				drawGridPanel(g);
				drawExtraButtons(g);
				break;

			case 8:
				drawShadowText(g, "", 240 >> 1, (320 >> 1) - 20, ResourceLoader.cursorIndex == 0 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				drawShadowText(g, "", 240 >> 1, (320 >> 1) + 20, ResourceLoader.cursorIndex == 1 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				g.setClip(0, 0, 240, 320);
				g.drawImage(ResourceLoader.gameImages[6], 14, 185, Graphics.LEFT | Graphics.TOP);
				g.setColor(0x8b0b0);
				g.fillRect(17, 208, 143, 20);
				drawShadowText(g, ResourceLoader.gameTurn + "", 173, 186, 0xFFFF00, Graphics.HCENTER | Graphics.TOP);
				switch (menuState) {
					case 1:
					case 3:
					case 5:
					case 6:
						g.setClip(0, 0, 240, 320);
						drawMenuRow(g, 16, 47, 95, 30, 10, true, ResourceLoader.cursorIndex, false);
						// draw items list
						drawBar(g, currentMenu, true);
						g.setClip(0, 0, 240, 320);
						if (ResourceLoader.cursorIndex < (ResourceLoader.shopBlobs[currentMenu]).length) {
							short[] offsetTable =
									ResourceLoader.itemTable[ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex]];
							drawShadowText(g, offsetTable[3] + "", 60, 187, 0xF8F098, Graphics.LEFT | Graphics.TOP);
							drawPanelFrame(g, 2, 28, 230);
							ResourceLoader.drawTileCell(g, 20, 210, 16, 16, offsetTable[2] - 1, ResourceLoader.menuImages[0]);
							drawTextBox(g, ResourceLoader.stringTable[(ResourceLoader.stringTable.length + 1) / 2 + offsetTable[0]], 30, 234, 10,
									Graphics.LEFT | Graphics.TOP);
						}
						drawBottomButtons(g);
						break;
					case 4:
						drawPanelFrame(g, 1, 28, 298);
						g.setClip(0, 0, 240, 320);
						drawShadowText(g, "", 240 >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
						break;
				}
		}
	}

	void drawItemScreen(Graphics g) {
		switch (menuState) {
			case 2:
			case 7:
			case 9:
				drawGridPanel(g);
				drawExtraButtons(g);
				break;

			case 8:
				drawShadowText(g, "", 240 >> 1, (320 >> 1) - 20, ResourceLoader.cursorIndex == 0 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				drawShadowText(g, "", 240 >> 1, (320 >> 1) + 20, ResourceLoader.cursorIndex == 1 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				switch (menuState) {
					case 1:
					case 3:
					case 5:
					case 6:
						g.setClip(0, 0, 240, 320);
						drawMenuRow(g, 9, 46, 110, 30, 10, true, ResourceLoader.cursorIndex, true);
						int divider1 = 10;
						int r;
						int yOffset;
						if (ResourceLoader.cursorIndex < divider1) {
							r = 0;
							yOffset = 0;
							drawAt(g, r, divider1);
						} else if (ResourceLoader.cursorIndex < divider1 * 2) {
							r = 1;
							yOffset = 30 + 6;
							drawAt(g, r, divider1);
						} else {
							r = 2;
							yOffset = 30 + 6 + 36;
							drawAt(g, r, divider1);
						}
						g.setClip(0, 0, 240, 320);
						// selected item
						short[] offsetTable =
								ResourceLoader.itemTable[ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex]];
						drawShadowText(g, offsetTable[3] + "", 132, 222, 0xF8F098, Graphics.LEFT | Graphics.TOP);
						drawShadowText(g, ResourceLoader.gameTurn + "", 25, 222, 0xF8F098, Graphics.LEFT | Graphics.TOP);

						drawTextBox(g, ResourceLoader.stringTable[offsetTable[offsetTable.length - 1]], 29, 240, 10,
								Graphics.LEFT | Graphics.TOP);
						drawBottomButtons(g);
						break;
					case 4:
						drawPanelFrame(g, 1, 28, 298);
						g.setClip(0, 0, 240, 320);
						drawShadowText(g, "", 240 >> 1, 300, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
						break;
				}
		}
	}

	void drawDefaultScreen(Graphics g) {
		switch (menuState) {
			case 2:
			case 7:
			case 9:
				g.setClip(0, 0, 240, 320);
				drawMenuRow(g, 16, 47, 95, 30, 10, true, ResourceLoader.cursorIndex, false);
				g.drawImage(ResourceLoader.gameImages[6], 14, 183, Graphics.LEFT | Graphics.TOP);
				drawShadowText(g, " " + ResourceLoader.gameTurn, 152, 185, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
				drawPanelFrame(g, 2, 28, 230);
				g.setClip(0, 0, 240, 320);

				int divider = 10;
				int numberPage = itemCount / divider;
				if (itemCount % divider != 0) {
					numberPage++;
				}
				// draw items list
				int thisPage = ResourceLoader.cursorIndex;
				if (thisPage < divider) {
					drawGridItems(g, 0, 9, 0, divider);
				} else if (thisPage < divider * 2) {
					drawGridItems(g, divider, 9 * 2 + 1, 1, divider);
				} else if (thisPage < divider * 3) {
					drawGridItems(g, divider * 2, 9 * 3 + 2, 2, divider);
				} else {
					drawGridItems(g, divider * 3, 9 * 4 + 3, 3, divider);
				}

				break;

			case 8:
				drawShadowText(g, "", 240 >> 1, (320 >> 1) - 20, ResourceLoader.cursorIndex == 0 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				drawShadowText(g, "", 240 >> 1, (320 >> 1) + 20, ResourceLoader.cursorIndex == 1 ? 0xffffff : 0x75A4EF,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				drawTopBar(g);
				switch (menuState) {
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
						g.setClip(0, 0, 240, 320);
						drawMenuRow(g, 16, 47, 95, 30, 10, true, ResourceLoader.cursorIndex, false);

						// draw items list
						drawBar(g, currentMenu, true);
						if (ResourceLoader.cursorIndex < (ResourceLoader.shopBlobs[currentMenu]).length) {
							short[] offsetTable =
									ResourceLoader.itemTable[ResourceLoader.shopBlobs[currentMenu][ResourceLoader.cursorIndex]];
							drawShadowText(g, offsetTable[3] + "", 60, 187, 0xF8F098, Graphics.LEFT | Graphics.TOP);
							drawPanelFrame(g, 2, 28, 230);
							g.setClip(0, 0, 240, 320);
							drawDetail(g, offsetTable);
						}
						drawBottomButtons(g);
						if (menuState == 4) {
							drawPanelFrame(g, 1, 28, 296);
							g.setClip(0, 0, 240, 320);
							drawShadowText(g, "", 240 >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
						}
						break;
				}
		}
	}

	void drawBottomButtons(Graphics g) {
		if (menuState != 1) {
			drawPanelFrame(g, 1, 28, 296);
		}
		g.setClip(0, 0, 240, 320);
		if (menuState == 3) {
			drawShadowText(g, "", 80, 298, cursorPos == 0 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
			drawShadowText(g, "", 240 >> 1, 298, cursorPos == 1 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		}

		if (menuState == 5) {
			drawShadowText(g, "", 240 >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
		}

		if (menuState == 6) {
			drawShadowText(g, "", 240 >> 1, 298, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
		}
	}

	void drawExtraButtons(Graphics g) {
		if (menuState == 7) {
			drawPanelFrame(g, 1, 28, 298);
			g.setClip(0, 0, 240, 320);
			drawShadowText(g, "", 80, 300, cursorPos == 0 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
			drawShadowText(g, "", 240 >> 1, 300, cursorPos == 1 ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		} else if (menuState == 9) {
			drawPanelFrame(g, 1, 28, 298);
			g.setClip(0, 0, 240, 320);
			drawShadowText(g, "", 240 >> 1, 298, 0xffffff,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	void drawGridPanel(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// grid list item
		int divider = 5;
		drawScrollList(g, 15, 52, 150, 30, divider, true, ResourceLoader.cursorIndex, true);
		// page count
		int numberPage = itemCount == 0 ? 1 : itemCount / divider;
		if (itemCount % divider != 0) {
			numberPage++;

		}
		// draw items
		if (ResourceLoader.cursorIndex < 1 * divider) {
			// page 1
			drawBuyList(g, divider - 1, 0, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < divider * 2) {
			// page 2
			drawBuyList(g, divider * 2 - 1, divider, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);

		} else if (ResourceLoader.cursorIndex < divider * 3) {
			// page 3
			drawBuyList(g, divider * 3 - 1, divider * 2, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < divider * 4) {
			// page 4
			drawBuyList(g, divider * 4 - 1, divider * 3, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < divider * 5) {
			// page 5
			drawBuyList(g, divider * 5 - 1, divider * 4, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < divider * 6) {
			// page 6
			drawBuyList(g, divider * 6 - 1, divider * 5, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else if (ResourceLoader.cursorIndex < divider * 7) {
			// page 7
			drawBuyList(g, divider * 7 - 1, divider * 6, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		} else {
			// page 8
			drawBuyList(g, divider * 8 - 1, divider * 7, ResourceLoader.cursorIndex, ResourceLoader.menuImages[0]);
		}
	}

	void drawMenuRow(Graphics g, int x, int y, int space, int spaceHeight, int numbers, boolean focus, int currentRow, boolean item) {
		for (int i = 0; i < numbers; i++) {
			g.setColor(0x002852);
			g.fillRect(x + i % 2 * space, y + (i >> 1) * spaceHeight, 6, 6);

			g.setColor(0x264F94);
			g.drawLine(x + i % 2 * space, y + (i >> 1) * spaceHeight + 11, x + i % 2 * space +
					space, (y + (i >> 1) * spaceHeight + 11));
			g.setColor(0x4C75BA);
			g.drawLine(x + i % 2 * space, y + (i >> 1) * spaceHeight + 12, x + i % 2 * space +
					space, (y + (i >> 1) * spaceHeight + 12));
		}
		// draw cursor
		if (focus) {
			g.drawImage(ResourceLoader.gameImages[3], x - 1 + (currentRow % 2 == 0 ? 0 : space), y - 1 + spaceHeight *
					(currentRow <= numbers - 1 ? (currentRow / 2) : (currentRow % numbers) / 2), Graphics.LEFT | Graphics.TOP);
			g.setColor(0x30A0D8);
			g.fillRoundRect(x + (item ? 24 : 12) + (currentRow % 2 == 0 ? 0 : space), y + 1 + spaceHeight *
					(currentRow <= numbers - 1 ? (currentRow / 2) : (currentRow % numbers) / 2) - 10, space - (item ? 27 : 15), 20, 20, 20);
		}
	}

	void drawTopBar(Graphics g) {
		// draw top bar
		g.setClip(0, 0, 240, 320);
		g.drawImage(ResourceLoader.gameImages[6], 17, 183, Graphics.LEFT | Graphics.TOP);
		g.drawImage(ResourceLoader.gameImages[8], 6, 11, Graphics.LEFT | Graphics.TOP);
		ResourceLoader.drawMirroredTile(g, 228, 11, 6, 10, 0, ResourceLoader.gameImages[8]);
		// draw menu row
		g.setClip(0, 0, 240, 320);
		drawMenuRow(g, 16, 47, 95, 30,
				10, false, -1, false);
		int tempIndex1 = cursorColumn - 1;
		int tempIndex2 = cursorColumn;
		int tempIndex3 = cursorColumn + 1;
		if (tempIndex1 < 0) {
			tempIndex1 = 7;
		}
		if (tempIndex3 > 7) {
			tempIndex3 = 0;
		}
		ResourceLoader.drawImageRegion(g, 0, tempIndex1 * 13, 13 * 2 - 1, 13, 39, 10, ResourceLoader.gameImages[7]);
		ResourceLoader.drawImageRegion(g, 13 * 2 - 1, tempIndex2 * 13, 13 * 2 - 1, 13, 105, 10, ResourceLoader.gameImages[7]);
		ResourceLoader.drawImageRegion(g, 0, tempIndex3 * 13, 13 * 2 - 1, 13, 175, 10, ResourceLoader.gameImages[7]);
		g.setClip(0, 0, 240, 320);
		drawShadowText(g, " " + ResourceLoader.gameTurn, 155, 184, 0xF8F098, Graphics.HCENTER | Graphics.TOP);

		switch (cursorColumn) {
			case 0:
				drawBar(g, new byte[]{}[experience], false);
				break;
			case 1:
				drawBar(g, new byte[]{}[experience], false);
				break;
			case 2:
				drawBar(g, new byte[]{}[experience], false);
				break;
			case 3:
				drawBar(g, new byte[]{}[experience], false);
				break;
			case 4:
				drawBar(g, new byte[]{}[experience], false);
				break;
			case 5:
				drawBar(g, new byte[]{}[experience], false);
				break;
			case 6:
				drawBar(g, 1, false);
		}

	}

	boolean isSpecialMode(int menu) {
		switch (menu) {
			case 0:
			case 8:
				return true;

		}
		return false;
	}

	void drawGridItems(Graphics g, int begin, int end, int page, int divider) {
		int packet = 6;
		int thisEnd = itemCount >= end ? end : itemCount;
		for (int i = begin; i <= thisEnd; i++) {

			if (slotIds[i] == -1) {
				// empty slot
				continue;

			}
			int local = i - page * divider;
			// draw name
			if (!isSpecialMode(currentMenu)) {
				drawShadowText(g, ResourceLoader.stringTable[ChaseController.activeSlots[slotIds[i]][0]], 32 + local % 2 * 95, 44 + (local >> 1) * 30 - packet,
						i == ResourceLoader.cursorIndex ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);

				if (i == ResourceLoader.cursorIndex) {
					drawTextBox(g, (ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]][3] >> 1) + "", 60, 187, 11, Graphics.LEFT | Graphics.TOP);
					drawDetail(g, ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]]);
				}
			} else {
				// draw only name
				drawTextBox(g, ResourceLoader.stringTable[ChaseController.activeSlots[slotIds[i]][3]], 32 + local % 2 * 95, 44 + (local >> 1) * 30 - packet,
						i == ResourceLoader.cursorIndex ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
				if (i == ResourceLoader.cursorIndex) {
					drawTextBox(g, ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]][3] / 2 + "", 60, 187 - packet / 1, 11, Graphics.LEFT | Graphics.TOP);
					drawDetail(g, ResourceLoader.itemTable[ChaseController.activeSlots[slotIds[i]][0]]);
				}
			}
		}
	}

	void drawAt(Graphics g, int page, int divider) {
		int yOffset1 = 35;
		for (int i = page * divider; i < (page + 1) * divider; i++) {
			ResourceLoader.drawTileCell(g, 18 + (i - page * divider) % 2 * 110, yOffset1 + 4 + (i - page * divider >> 1) * 30, 16, 16,
					ResourceLoader.itemTable[ResourceLoader.shopBlobs[8][i]][2] - 1, ResourceLoader.menuImages[0]);
			g.setClip(0, 0, 240, 320);
			drawShadowText(g, ResourceLoader.stringTable[ResourceLoader.itemTable[ResourceLoader.shopBlobs[8][i]][0]], 18 + 18 + (i - page * divider) % 2 * 110, yOffset1 + 2 + (i - page * divider >> 1) * 30,
					i == ResourceLoader.cursorIndex ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		}
	}

	void drawBar(Graphics g, int menu, boolean focus) {
		// draw items list
		for (int i = 0; i < (ResourceLoader.shopBlobs[menu]).length; i++) {
			drawShadowText(g, ResourceLoader.stringTable[ResourceLoader.itemTable[ResourceLoader.shopBlobs[menu][i]][0]], 32 + i % 2 * 95 - 1, 44 + (i >> 1) * 30 - 4,
					(focus && i == ResourceLoader.cursorIndex) ? 0xffffff : 0x75A4EF, Graphics.LEFT | Graphics.TOP);
		}
	}

	void drawDetail(Graphics g, short[] offsetTable) {
		g.setClip(0, 0, 240, 320);
		if (offsetTable[0] < 11) {
			String[] title = {"", "",
							 "",
							 "", ""};
			short[] tempValue = {
					offsetTable[7],
					offsetTable[8],
					offsetTable[9],
					offsetTable[6],
					offsetTable[5],
			};
			drawShadowText(g, title[offsetTable[0] - 6]
							+ tempValue[offsetTable[0] - 6] + "%",
					64 + 16, 207, 0xF8F098, Graphics.LEFT | Graphics.TOP);
			drawTextBox(g, ResourceLoader.stringTable[offsetTable[10]], 28 + 1, 218 + 16, 10, Graphics.LEFT | Graphics.TOP);
		} else {
			switch (offsetTable[1]) {
				case 5:
				case 6:
				case 7:
					drawShadowText(g, "", 64, 207, 0xF8F098,
							Graphics.LEFT | Graphics.TOP);
					drawTextBox(g, offsetTable[5] + "", 94, 207, 0xF8F098, Graphics.HCENTER | Graphics.TOP);
					drawTextBox(g, ResourceLoader.stringTable[offsetTable[9]], 28 + 1, 218 + 16, 10, Graphics.LEFT | Graphics.TOP);
					drawShadowText(g, offsetTable[4] + "", 122, 207,
							0xF8F098, Graphics.LEFT | Graphics.TOP);
					break;

				case 8:
				case 9:
				case 10:
					drawShadowText(g, "", 64, 207, 0xF8F098,
							Graphics.LEFT | Graphics.TOP);
					drawShadowText(g, offsetTable[5] + "~" + offsetTable[6], 104, 207, 0xF8F098, Graphics.HCENTER | Graphics.TOP);

					drawShadowText(g, offsetTable[4] + "", 122 + 10, 207,
							0xF8F098, Graphics.LEFT | Graphics.TOP);

					drawTextBox(g, ResourceLoader.stringTable[offsetTable[13]], 28 + 1, 218 + 16, 10, Graphics.LEFT | Graphics.TOP);
					break;

			}
		}

	}
}
