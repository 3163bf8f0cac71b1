package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
    extends FullCanvas
    implements Runnable {

    static final Font textFont;

    static int cursorIndex;

    static int itemCursor;

    static int menuMode;

    static BattleUnit[] heroes;

    static int[] slotIds;

    static int itemCount;

    static int[] expTable;

    /**
     * Draws rowCount row markers with a two-tone underline. When isActive is set, it also draws
     * the cursor icon and a highlight bar on the cursor's row.
     */
    static void drawScrollList(Graphics g, int left, int top, int rowHeight,
                               int rowSpacing,
                               int rowCount, boolean isActive, int cursor,
                               boolean useExtendedBar) {
        for (int i = 0; i < rowCount; ++i) {
            g.setColor(10322);
            g.fillRect(left, top + rowSpacing * i, 6, 6);
            g.setColor(2510740);
            g.drawLine(left, top + i * rowSpacing + 9,
                       left + rowHeight, top + i * rowSpacing + 9);
            g.setColor(5010874);
            g.drawLine(left, top + i * rowSpacing + 10,
                       left + rowHeight, top + i * rowSpacing + 10);
        }
        if (isActive) {
            // A cursor beyond the visible rows wraps with modulo onto the current page. With 7
            // rows, cursor 9 highlights row 2.
            g.drawImage(ResourceLoader.gameImages[3], left - 1, top - 1 +
                        rowSpacing *
                        ( (cursor <= rowCount - 1) ? cursor : cursor % rowCount), 20);
            g.setColor(3186904);
            // The bar starts 35 px right of left and is 40 px shorter when useExtendedBar is set.
            // Otherwise it starts 12 px in and is 18 px shorter. The terms left + 35 - left and
            // left + 12 - left reduce to 35 and 12.
            g.fillRoundRect(left +
                            ( (useExtendedBar) ? (left + 35 - left) : (left + 12 - left)),
                            top +
                            rowSpacing *
                            ( (cursor <= rowCount - 1) ? cursor : cursor % rowCount) - 10,
                            rowHeight -
                            ( (useExtendedBar) ? 40 : 18), 20, 20, 20);
        }
    }

    /**
     * Draws text with a one-pixel black drop shadow. The clip is narrowed only for anchor 20
     * (TOP|LEFT) and 17 (TOP|HCENTER). Any other anchor keeps the caller's clip.
     */
    static void drawShadowText(Graphics g, String text, int x, int y, int color,
                               int anchor) {
        // 以一个全角字符的宽度估算裁剪区宽度
        int textWidth = textFont.stringWidth("\u6c6a") * text.length();
        if (anchor == 20) {
            g.setClip(x, y, textWidth, textFont.getHeight());
        }
        else if (anchor == 17) {
            // For a centred anchor the clip starts half the estimated width left of x, so the box
            // is centred on x as well.
            g.setClip(x - textWidth / 2, y, textWidth, textFont.getHeight());
        }
        // The shadow goes first at +1,+1, so the coloured pass covers all of it except the
        // lower-right edge.
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the menu background, then each item 20 px below the previous one. Only the item at
     * cursor gets the rounded highlight and white text.
     */
    static void drawMenuItems(Graphics g, String[] items, int x, int y,
                              int cursor) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.gameImages[13], x, y, 20);
        for (int i = 0; i < items.length; ++i) {
            if (i == cursor) {
                // drawShadowText narrows the clip on every call, so it is reset to the full
                // 240x320 screen before the highlight is filled.
                g.setClip(0, 0, 240, 320);
                g.setColor(3186904);
                g.fillRoundRect(x + 27 - 6, y + 7 + 20 * i, 45, 20, 15, 15);
            }
            drawShadowText(g, items[i], x + 27, y + 7 + 20 * i,
                           (i == cursor) ? 16777215 : 7709935, 20);
        }
    }

    /**
     * Draws nine stat rows 25 px apart for the hero at cursorIndex. The label strip is image 7 cut
     * into nine equal horizontal slices, one per row.
     */
    static void drawStatsPanel(Graphics g) {
        int[] values = {
            heroes[cursorIndex].power, heroes[cursorIndex].spare1,
            heroes[cursorIndex].hp, heroes[cursorIndex].spare3,
            heroes[cursorIndex].spare5, heroes[cursorIndex].resistance,
            heroes[cursorIndex].speed, heroes[cursorIndex].attack,
            heroes[cursorIndex].defense};
        int[] parts = {
            heroes[cursorIndex].spare2, heroes[cursorIndex].maxHp,
            heroes[cursorIndex].spare4, heroes[cursorIndex].spare6};
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 9; ++i) {
            g.drawImage(ResourceLoader.gameImages[6], 70, 55 + i * 25, 20);
            ResourceLoader.drawImageRegion(
                g, 0, i * (ResourceLoader.gameImages[7].getHeight() / 9),
                ResourceLoader.gameImages[7].getWidth(),
                ResourceLoader.gameImages[7].getHeight() / 9, 24,
                53 + i * 25, ResourceLoader.gameImages[7]);
            g.setClip(0, 0, 240, 320);
            // Rows 1 to 4 show "value / limit", pairing values[i] with parts[i - 1]. Row 0 and
            // rows 5 to 8 show a single number.
            if (i <= 0 || i > 4) {
                drawTextBox(g, values[i] + "", 120, 55 + i * 25 - 3, 11, 17);
            }
            else {
                drawTextBox(g, values[i] + " / " + parts[i - 1],
                            120, 55 + i * 25 - 3, 11, 17);
            }
        }
    }

    /**
     * Items are paged 7 at a time, and the page is chosen from cursor / 7. Pages 0 to 4 pass a
     * fixed last row, page start + 6. Every cursor from 35 up uses the sixth page, which is
     * bounded by itemCount.
     */
    static void drawItemPage(Graphics g, int cursor) {
        int pageSize = 7;
        // This is a rounded-up page count. For example, 17 items give 2 pages plus 1 for the
        // remainder, so 3.
        int pageCount = itemCount / pageSize;
        if (itemCount % pageSize != 0) {
            ++pageCount;
        }
        g.setClip(0, 0, 240, 320);
        drawScrollList(g, 15, 47, 15 + 90, 30, pageSize, true, cursor, false);

        g.drawImage(ResourceLoader.gameImages[14], 175, 40, 17);
        if (cursor < pageSize) {
            drawItemRows(g, cursor, 0, 6);
        }
        else if (cursor < 2 * pageSize) {
            drawItemRows(g, cursor, pageSize, 13);
        }
        else if (cursor < 3 * pageSize) {
            drawItemRows(g, cursor, 2 * pageSize, 20);
        }
        else if (cursor < 4 * pageSize) {
            drawItemRows(g, cursor, 3 * pageSize, 27);
        }
        else if (cursor < 5 * pageSize) {
            drawItemRows(g, cursor, 4 * pageSize, 34);
        }
        else {
            drawItemRows(g, cursor, 5 * pageSize, itemCount);
        }
    }

    /**
     * Draws item names for rows startRow up to endRow, skipping slots marked -1. Each row sits 30
     * px below the page's first row. Only the row under the cursor also gets its detail panel.
     */
    static void drawItemRows(Graphics g, int cursor, int startRow,
                             int maxEntries) {
        // When more items exist than maxEntries, the bound becomes maxEntries + 1, so the row at
        // maxEntries is still drawn. For page 0 that is rows 0 to 6, which is seven rows.
        int endRow = (itemCount > maxEntries) ? maxEntries + 1 : itemCount;
        for (int row = startRow; row < endRow; ++row) {
            if (slotIds[row] != -1) {
                g.setClip(0, 0, 240, 320);
                if (slotIds[row] != -1) {
                    drawShadowText(
                        g,
                        ResourceLoader.
                        stringTable[
                        (ChaseController.activeSlots[slotIds[row]][0])],
                        31, 38 + 30 * (row - startRow),
                        (row == cursor) ? 16777215 : 7709935, 20);
                }
                if (cursor == row && slotIds[row] != -1) {
                    drawItemDetail(g,
                                   ChaseController.activeSlots[slotIds[row]][1],
                                   slotIds[row]);
                }
            }
        }
    }

    /**
     * Shows the stat lines, owner name and icon for one slot. category decides which columns are
     * read and how they are labelled.
     */
    static void drawItemDetail(Graphics g, int category, int slotIndex) {
        int itemId = ChaseController.activeSlots[slotIndex][0];
        switch (category) {
            // Any category other than 4 to 7 lands here. It shows the attack range from item
            // columns 5 and 6 and the level from slot column 4.
            default:

                drawShadowText(g, "攻 " +
                               ResourceLoader.itemTable[itemId][5] + "~" +
                               ResourceLoader.itemTable[itemId][6], 175, 134,
                               16314520, 17);
                drawShadowText(g,
                               "等级："
                               + ChaseController.activeSlots[slotIndex][4], 175,
                               152,
                               16314520, 17);

                if (slotIndex != -1) {
                    // Categories 8 to 10 also draw one box per entry in slot column 14. The first
                    // column-10 boxes use the filled style, and the rest use the empty style.
                    if (category >= 8 && category <= 10) {
                        for (int i = 0;
                                     i < ChaseController.activeSlots[slotIndex][14];
                                     ++i) {
                            if (ChaseController.activeSlots[slotIndex][10] > i) {
                                g.setColor(18504);
                                g.fillRect(139, 167 + i * 17 + 25, 62, 14);
                                g.setColor(0);
                                g.drawRect(139, 167 + i * 17 + 25, 62, 14);
                                g.setColor(18504);
                                g.fillRect(168, 170 + i * 17 + 25, 30, 8);
                                g.setColor(537679);
                                g.drawRect(168, 170 + i * 17 + 25, 30, 8);
                            }
                            else {
                                g.setColor(569520);
                                g.fillRect(139, 167 + i * 17 + 25, 62, 14);
                                g.setColor(18504);
                                g.drawRect(139, 167 + i * 17 + 25, 62, 14);
                            }
                        }
                    }
                }
                break;
            case 5:
            case 6:
            case 7:

                drawShadowText(g, "防 " +
                               ResourceLoader.itemTable[itemId][5], 175,
                               134, 16314520,
                               17);
                drawShadowText(g,
                               "等级："
                               + ChaseController.activeSlots[slotIndex][4], 175,
                               152,
                               16314520, 17);
                break;
            case 4:

                // Only the first positive column among 5 to 9 is shown, in that order of priority.
                // If none is positive, no stat line is drawn.
                if (ChaseController.activeSlots[slotIndex][5] > 0) {
                    drawShadowText(g,
                                   "防 " +
                                   ResourceLoader.itemTable[itemId][5], 175,
                                   134, 16314520,
                                   17);
                }
                else if (ChaseController.activeSlots[slotIndex][6] > 0) {
                    drawShadowText(g,
                                   "攻 " +
                                   ResourceLoader.itemTable[itemId][6], 175,
                                   134, 16314520,
                                   17);
                }
                else if (ChaseController.activeSlots[slotIndex][7] > 0) {
                    drawShadowText(g,
                                   "生命上限 +" +
                                   ChaseController.activeSlots[slotIndex][7] + "%",
                                   175, 134,
                                   16314520, 17);
                }
                else if (ChaseController.activeSlots[slotIndex][8] > 0) {
                    drawShadowText(g,
                                   "魔法上限 +" +
                                   ChaseController.activeSlots[slotIndex][8] + "%",
                                   175, 134,
                                   16314520, 17);
                }
                else if (ChaseController.activeSlots[slotIndex][9] > 0) {
                    drawShadowText(g,
                                   "怒气 " +
                                   ChaseController.activeSlots[slotIndex][9], 175,
                                   134, 16314520, 17);
                }
                break;
        }
        // This owner line is independent of the stat switch above. Categories 8, 9 and 10 each
        // name one character, and everything else shows "全部".
        switch (category) {
            case 8:
                drawShadowText(g, "兰斯", 175, 84, 16314520, 17);
                break;
            case 10:
                drawShadowText(g, "弗雷姆", 175, 84, 16314520, 17);
                break;
            case 9:
                drawShadowText(g, "蒙克", 175, 84, 16314520, 17);
                break;
            default:
                drawShadowText(g, "全部", 175, 84, 16314520, 17);
                break;
        }
        // Icon indices in column 2 are 1-based, so 1 is subtracted to get the tile cell.
        ResourceLoader.drawTileCell(
            g, 150 + 15, 45, 16, 16,
            ChaseController.activeSlots[slotIndex][2] - 1,
            ResourceLoader.menuImages[0]);
    }

    /**
     * Lists the hero's five equipment slots. A slot holding -1 shows its category's "未装备" text in
     * place of an icon and name.
     */
    void drawEquipment(Graphics g, boolean cursorVisibleInPane, boolean listFocused) {
        String[] categoryNames = {
            "武器未装备", "头部未装备", "身体未装备", "足部未装备", "饰品未装备"};
        g.setClip(0, 0, 240, 320);

        drawScrollList(g, 15, 52, 150, 30, 5, listFocused, itemCursor, true);

        for (int i = 0; i < 5; ++i) {
            if (ChaseController.slotFlags[cursorIndex][i] != -1) {
                byte item = ChaseController.slotFlags[cursorIndex][i];

                ResourceLoader.
                    drawTileCell(g, 15 + 14, 40 + 30 * i, 16, 16,
                                 ResourceLoader.itemTable[item][2] - 1,
                                 ResourceLoader.menuImages[0]);
                drawShadowText(g,
                               ResourceLoader.
                               stringTable[ResourceLoader.itemTable[item][0]], 54,
                               45 + 30 * i,
                               (listFocused && i == itemCursor) ? 16777215 : 7709935,
                               20);
            }
            else {
                drawShadowText(g, categoryNames[i], 54, 42 + 30 * i,
                               (listFocused && i == itemCursor) ? 16777215 : 7709935,
                               20);
            }
        }
        // In menu modes 1 and 5, only the selected hero's portrait is drawn. In every other mode,
        // all heroes are drawn 50 px apart, and the highlight frame appears only when
        // cursorVisibleInPane is set.
        if (menuMode == 1 || menuMode == 5) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(ResourceLoader.gameImages[4], 167, 46 + cursorIndex * 50, 20);
            // Image 16 holds three portraits side by side. cursorIndex picks which third is cut
            // out.
            ResourceLoader.
                drawImageRegion(g,  (cursorIndex * ResourceLoader.gameImages[16].getWidth() / 3), 0,
                                ResourceLoader.gameImages[16].getWidth() / 3,
                                ResourceLoader.gameImages[16].getHeight(), 172, 51 + cursorIndex * 50,
                                ResourceLoader.gameImages[16]);
        }
        else {
            for (int i = 0; i < heroes.length; ++i) {
                ResourceLoader.drawImageRegion(g, 3, 3, 56, 49, 170, 49 + i * 50,
                                               ResourceLoader.gameImages[4]);
                if (cursorVisibleInPane && i == cursorIndex) {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(ResourceLoader.gameImages[4], 167, 46 + cursorIndex * 50, 20);
                }

                ResourceLoader.
                    drawImageRegion(g,  (i * ResourceLoader.gameImages[16].getWidth() / 3), 0,
                                    ResourceLoader.gameImages[16].getWidth() / 3,
                                    ResourceLoader.gameImages[16].getHeight(), 172, 51 + i * 50,
                                    ResourceLoader.gameImages[16]);
            }
        }
    }

    // 面板框绘制，x/y 为屏幕位置
    // mode: -1=整张框图下移 10 绘制, 1=上部 23 行加 3 行底边, 2=上部 61 行加 3 行底边
    void drawPanelFrame(Graphics g, int mode, int x, int y) {
        g.setClip(0, 0, 240, 320);
        switch (mode) {
            case -1: {
                g.drawImage(ResourceLoader.gameImages[12], x, y + (62 - 52), 20);
                break;
            }
            case 1: {
                // Mode 1 draws the top 23 rows of the frame. The 3-row bottom edge follows
                // immediately at y + 23.
                ResourceLoader.drawImageRegion(g, 0, 0, ResourceLoader.gameImages[12].getWidth(), (92 - 69), x, y, ResourceLoader.gameImages[12]);
                // 底边：取自框图第 119 行起的 3 行
                ResourceLoader.drawImageRegion(g, 0, (187 - 68), ResourceLoader.gameImages[12].getWidth(), ((187 - 68) + 3) - (187 - 68), x, y + (92 - 69), ResourceLoader.gameImages[12]);
                break;
            }
            case 2: {
                ResourceLoader.drawImageRegion(g, 0, 0, ResourceLoader.gameImages[12].getWidth(), (129 - 68), x, y, ResourceLoader.gameImages[12]);
                // In mode 2 the bottom edge is placed at y + 60, so it overlaps the last of the 61
                // top rows by one row.
                ResourceLoader.drawImageRegion(g, 0, (187 - 68), ResourceLoader.gameImages[12].getWidth(), ((187 - 68) + 3) - (187 - 68), x, y + 60, ResourceLoader.gameImages[12]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * When the list is not focused, this shows the first five entries whose type is not 11. When
     * it is focused, it pages through slotIds five at a time around cursorIndex.
     */
    void drawBagList(Graphics g, boolean cursorVisibleInPane) {
        drawPanelFrame(g, 2, 28, 200);
        g.setClip(0, 0, 240, 320);
        int maxVisibleItems = 5;
        int itemY = 0;
        drawScrollList(g, 15, 50, 200, 30, maxVisibleItems, cursorVisibleInPane, cursorIndex, true);

        int rowHeight = (itemCount != 0) ? 92 / itemCount : 0;
        if (!cursorVisibleInPane) {
            int row = 0;
            for (int i = 0; i < ChaseController.entryTable.length; ++i) {
                if (ChaseController.entryTable[i][0] != -1) {
                    if (row < 5) {
                        if (ChaseController.entryTable[i][1] != 11) {
                            ResourceLoader.drawTileCell(g, 15 + 14, row * 30 + 38 + 5, 16, 16, ChaseController.entryTable[i][2] - 1, ResourceLoader.menuImages[1]);
                            drawShadowText(g, ResourceLoader.stringTable[ChaseController.entryTable[i][0]] + " * " +
                                           ChaseController.entryTable[i][4], 39 + 14, row * 30 + 41, 7709935, 20);
                            ++row;
                        }
                    }
                }
            }
        }
        else {

            // Each branch passes the page's last index, page * 5 + 4, and its first index. Cursor
            // values of 40 or more match no branch, so no rows are drawn.
            if (cursorIndex < 5) {
                drawSellList(g, maxVisibleItems - 1, 0, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 2 * 5) {
                drawSellList(g, 2 * maxVisibleItems - 1, maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 3 * 5) {
                drawSellList(g, 3 * maxVisibleItems - 1, 2 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 4 * 5) {
                drawSellList(g, 4 * maxVisibleItems - 1, 3 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 5 * 5) {
                drawSellList(g, 5 * maxVisibleItems - 1, 4 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 6 * 5) {
                drawSellList(g, 6 * maxVisibleItems - 1, 5 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 7 * 5) {
                drawSellList(g, 7 * maxVisibleItems - 1, 6 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }
            else if (cursorIndex < 8 * 5) {
                drawSellList(g, 8 * maxVisibleItems - 1, 7 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
            }

        }
    }

    /**
     * maxCount is the last index to draw, and the loop runs with <=. For example, the second page
     * with itemCount 12 draws indices 5 through 9. With itemCount 7 it draws indices 5 through 7.
     */
    void drawSellList(Graphics g, int maxCount, int startIndex, int cursorIndex,
                      Image iconImage) {
        int endExclusive = (itemCount > maxCount) ? maxCount :
            itemCount;

        for (int i = startIndex; i <= endExclusive; ++i) {
            if (slotIds[i] != -1) {
                int[] entry = ChaseController.entryTable[slotIds[i]];

                ResourceLoader.drawTileCell(g, 15 + 14, (i - startIndex) * 30 + 38 + 5, 16, 16, entry[2] - 1, iconImage);
                drawShadowText(g, ResourceLoader.stringTable[entry[0]] + " * " + entry[4], 53, (i - startIndex) * 30 + 41, (i == cursorIndex) ? 16777215 : 7709935, 20);

                // 选中项显示描述文字
                if (i == cursorIndex) {
                    // The description is drawn only for the cursor row, in the box below the list.
                    drawTextBox(g, ResourceLoader.stringTable[entry[3]], 30, 204, 10, 20);
                }
            }
        }
    }

    /**
     * This is the same paging as drawSellList, but the cursor row shows the sale price in place of
     * the description. Any exception is caught and logged, so the rest of the frame still draws.
     */
    void drawBuyList(Graphics g, int maxCount, int startIndex, int cursorIndex,
                     Image iconImage) {
        try {
            int endExclusive = (itemCount > maxCount) ? maxCount :
                itemCount;
            for (int i = startIndex; i <= endExclusive; ++i) {
                if (slotIds[i] != -1) {
                    int[] entry = ChaseController.entryTable[slotIds[i]];
                    ResourceLoader.drawTileCell(g, 15 + 14, (i - startIndex) * 30 + 45, 16, 16, entry[2] - 1, iconImage);

                    drawShadowText(g, ResourceLoader.stringTable[entry[0]] + " * " + entry[4], 53, (i - startIndex) * 30 + 42, (i == cursorIndex) ? 16777215 : 7709935, 20);

                    // 金币，以及选中项的出售价格（标价的一半）
                    drawShadowText(g, "金币："
                                   + ResourceLoader.gold, 18 + 15, 204,
                                   16314520, 20);
                    if (i == cursorIndex) {
                        // The sale price is half the listed price, rounded down by the shift. A
                        // price of 150 sells for 75, and 151 also gives 75.
                        drawShadowText(g, "出售价格："
                                       + (ResourceLoader.itemTable[entry[0]][3] >> 1),
                                       18 + 15, 222, 16314520, 20);
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println(" drawGoodMode2 er : " + ex);
        }
    }

    /**
     * Draws three party cards 78 px apart, each with its bars and one third of image 15 as a
     * portrait. Only the card at cursorIndex gets the full frame image drawn over it.
     */
    void drawPartyCards(Graphics g, int cursorIndex) {
        for (int i = 0; i < 3; ++i) {
            ResourceLoader.drawImageRegion(g, 3, 3, 210 - 3, 70, 15, 50 + i * 78, ResourceLoader.gameImages[5]);
            if (i == cursorIndex) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(ResourceLoader.gameImages[5], 10 + 2, 45 + 2 + i * 78, 20);
            }
            drawHeroBars(g, 105 - 15, 78 - 2 + i * 78, i, 105);
            ResourceLoader.drawImageRegion(g, i * (ResourceLoader.gameImages[15].getWidth() / 3), 0, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight(),
                                           43, 65 + 2 + i * 78, ResourceLoader.gameImages[15]);
        }
    }

    /**
     * This mirrors drawBagList but keeps only entries whose type is 11. In the focused branch,
     * drawSellList is called once for every type-11 entry, each time with the same page arguments.
     */
    void drawInventoryPanel(Graphics g, boolean cursorVisible) {
        drawPanelFrame(g, 2, 28, 200);
        g.setClip(0, 0, 240, 320);
        drawScrollList(g, 15, 50, 200, 30, 5, cursorVisible, cursorIndex, true);
        int maxVisibleItems = 5;
        int itemY = 0;

        int rowHeight = (itemCount != 0) ? 92 / itemCount : 0;

        if (!cursorVisible) {
            int row = 0;
            for (int i = 0; i < ChaseController.entryTable.length; ++i) {
                if (ChaseController.entryTable[i][0] != -1) {
                    if (row < maxVisibleItems) {

                        if (ChaseController.entryTable[i][1] == 11) {
                            ResourceLoader.drawTileCell(g, 15 + 14, row * 30 + 38 + 7, 16, 16, ChaseController.entryTable[i][2] - 1, ResourceLoader.menuImages[1]);
                            g.setColor(16777215);
                            g.setClip(0, 0, 240, 320);
                            drawShadowText(g, ResourceLoader.stringTable[ChaseController.entryTable[i][0]] + " * " +
                                           ChaseController.entryTable[i][4], 39 + 14, row * 30 + 41, 7709935, 20);
                            ++row;
                        }
                    }
                }
            }
        }
        else {

            for (int i = 0; i < ChaseController.entryTable.length; ++i) {
                if (ChaseController.entryTable[i][0] != -1) {

                    if (ChaseController.entryTable[i][1] == 11) {
                        if (cursorIndex < 5) {
                            drawSellList(g, maxVisibleItems - 1, 0, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 2 * 5) {
                            drawSellList(g, 2 * maxVisibleItems - 1, maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 3 * 5) {
                            drawSellList(g, 3 * maxVisibleItems - 1, 2 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 4 * 5) {
                            drawSellList(g, 4 * maxVisibleItems - 1, 3 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 5 * 5) {
                            drawSellList(g, 5 * maxVisibleItems - 1, 4 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 6 * 5) {
                            drawSellList(g, 6 * maxVisibleItems - 1, 5 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 7 * 5) {
                            drawSellList(g, 7 * maxVisibleItems - 1, 6 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                        else if (cursorIndex < 8 * 5) {
                            drawSellList(g, 8 * maxVisibleItems - 1, 7 * maxVisibleItems, cursorIndex, ResourceLoader.menuImages[1]);
                        }
                    }
                }

            }
        }
    }

    /**
     * mode is the left x of the bars and x is their full width. Each bar paints only the missing
     * part, from the filled width to the right end, in the dark colour.
     */
    void drawHeroBars(Graphics g, int mode, int top, int heroIndex, int x) {
        // This uses integer division, and maxHp must not be 0. With width 105 and 30/120 HP,
        // hpWidth is 26, so the right 79 px are darkened.
        int hpWidth = x * heroes[heroIndex].hp /
            heroes[heroIndex].maxHp;

        g.setClip(0, 0, 240, 320);
        g.setColor(3215629);
        g.fillRect(mode + hpWidth, top, x - hpWidth, 6);

        // spare4 is divided by without a check, so it must be non-zero.
        int mpWidth = x * heroes[heroIndex].spare3 /
            heroes[heroIndex].spare4;

        g.setColor(3215629);
        g.fillRect(mode + mpWidth, top + 11, x - mpWidth, 6);

        // A zero spare6 means the hero has no third bar. The division is skipped and nothing is
        // drawn.
        int spWidth = (heroes[heroIndex].spare6 != 0) ? x * heroes[heroIndex].spare5 /
            heroes[heroIndex].spare6 : 0;

        g.setColor(3215629);
        if (heroes[heroIndex].spare6 != 0) {
            g.fillRect(mode + spWidth, top + 22, x - spWidth, 6);
        }
    }

}
