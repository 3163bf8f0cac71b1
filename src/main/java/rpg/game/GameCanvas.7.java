package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
  implements Runnable
{
  static final byte MODE_BATTLE = 2;
  static int frameCounter3;
  static int frameCounter4;
  static int battleCount;
  static int forgeMode;
  static int cursorRow2;
  static int slotIndex;
  static int gridCursor;
  static int engraveMode;
  static int engraveResult;
  static int confirmCursor;
  // material recipes: three (item id, amount) pairs per entry
  static final byte[][] blockLayouts;
  static int smeltMode;
  static int scrollOffset;
  static int[] counters;
  static int[] slotIds;
  static int itemCount;
  static int resultItem;
  static int blinkPhase;
  static int menuIndex2;
  static int[] expTable;
  static String[][] dialogLines;
  public static int blinkFrame;

  static void drawEnding(Graphics paramGraphics)
  {
    paintBackground(paramGraphics);

    switch (battleCount) {
    case 0:
      String[] arrayOfString = { "武器锻造", "武器熔解", "武器打孔", "退出冶炼" };

      for (int m = 0; m < arrayOfString.length; m++) {
        drawShadowText(paramGraphics, arrayOfString[m], 120, 100 + m * 20, m == ResourceLoader.cursorIndex ? 16777215 : 7709935, 17);
      }
      if (itemCount == 0) {
        drawShadowText(paramGraphics, "背包中没有武器！", 120, 270, 16314520, 17);
      }
      break;
    case 1:
      // The recipe grid in forgeMode 2 fills the screen, so the item page and hole bars are left
      // out there.
      if (forgeMode != 2) {
        drawItemPage(paramGraphics, ResourceLoader.cursorIndex);
      }
      switch (forgeMode) {
      case 1:
        // blink the selected slot marker every other frame
        blinkPhase = (blinkPhase > 0) ? 0 : 1;

        if (blinkPhase == 0) {
          int k = 60;
          paramGraphics.setClip(0, 0, 240, 320);
          paramGraphics.setColor(8173238);
          paramGraphics.fillRect(145, 223 + slotIndex * 17, k, 12);
          paramGraphics.setColor(0);
          paramGraphics.drawRect(145, 223 + slotIndex * 17, k, 12);
          paramGraphics.setColor(18504);
          paramGraphics.fillRect(145 + k - 32, 225 + slotIndex * 17, 30, 8);
          paramGraphics.setColor(537679);
          paramGraphics.drawRect(145 + k - 32, 225 + slotIndex * 17, 30, 8);
        }
        break;
      case 2:
        paramGraphics.setColor(3186904);
        ResourceLoader.drawImageRegion(paramGraphics, 0, 0, 87, 16, 75, 8, ResourceLoader.gameImages[6]);
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.drawImage(ResourceLoader.gameImages[8], 120, 105, 17);

        // dialogLines[7] holds the nine recipe names in its first half and their descriptions in
        // the second half, so the description for a cell sits length/2 entries later.
        for (int j = 0; j < dialogLines[7].length / 2; j++) {
          paramGraphics.setColor(10322);
          paramGraphics.fillRect(j % 3 * 60 + 20, j / 3 * 22 + 41, 6, 6);
          paramGraphics.setColor(14998741);
          drawTextBox(paramGraphics, dialogLines[7][j], j % 3 * 60 + 35, j / 3 * 22 + 37, 11, 20);
          if (j == gridCursor) {
            drawTextBox(paramGraphics, dialogLines[7][(gridCursor + dialogLines[7].length / 2)], 120, 108, 11, 17);
          }
        }
        paramGraphics.drawImage(ResourceLoader.gameImages[7], 120, 130, 17);
        paramGraphics.drawImage(ResourceLoader.gameImages[3], gridCursor % 3 * 60 + 19, gridCursor / 3 * 22 + 40, 20);

        byte[] arrayOfByte = computeCosts(true, blockLayouts[gridCursor][0], blockLayouts[gridCursor][2], blockLayouts[gridCursor][4]);

        String[] arrayOfString2 = { "已经镶嵌特殊属性！", "金币不足！", "材料不足！", "级别已满！", "属性嵌入成功", "级别提升" };

        for (int j = 0; j < 3; j++) {
          // Each recipe entry stores id, amount three times; even positions are material ids and
          // odd positions are the amounts needed. An amount shows red when the owned count from
          // computeCosts falls short.
          drawShadowText(paramGraphics, new StringBuffer().append(ResourceLoader.stringTable[blockLayouts[gridCursor][(2 * j)]]).append(" × ").append(arrayOfByte[j]).toString(), 60, j * 27 + 320 - 183, blockLayouts[gridCursor][(2 * j)] > 0 ? 16777215 : 7709935, 20);
          drawShadowText(paramGraphics, new StringBuffer().append("-").append(blockLayouts[gridCursor][(2 * j + 1)]).toString(), 196, j * 27 + 320 - 183, blockLayouts[gridCursor][(2 * j + 1)] <= arrayOfByte[j] ? 16777215 : 16711680, 20);
        }

        switch (cursorRow2) {
        case 0:
          break;
        default:
          paramGraphics.setClip(0, 0, 240, 320);
          paramGraphics.setColor(1054761);
          paramGraphics.fillRect(0, 290, 240, 30);
          paramGraphics.setColor(3233131);
          paramGraphics.fillRect(2, 292, 236, 26);
          drawShadowText(paramGraphics, arrayOfString2[(cursorRow2 - 1)], 120, 320 - 23, 16314520, 17);
        }break;
      case 3:
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.setColor(1054761);
        paramGraphics.fillRect(0, 290, 240, 30);
        paramGraphics.setColor(3233131);
        paramGraphics.fillRect(2, 292, 236, 26);

        drawTextBox(paramGraphics, "武器需要打孔才可锻造", 120, 320 - 22, 16314520, 17);
      }

      if (forgeMode != 2) {
        paintSlotBars(paramGraphics, ResourceLoader.cursorIndex);
      }
      break;
    case 2:
      switch (smeltMode) {
      case 0:
        drawItemPage(paramGraphics, ResourceLoader.cursorIndex);
        paintSlotBars(paramGraphics, ResourceLoader.cursorIndex);
        break;
      case 1:
        ResourceLoader.drawImageRegion(paramGraphics, 0, 16, 58, 16, 90, 8, ResourceLoader.gameImages[6]);
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.drawImage(ResourceLoader.gameImages[5], 13, 37, 20);
        paramGraphics.drawImage(ResourceLoader.gameImages[7], 13, 129, 20);

        drawShadowText(paramGraphics, ResourceLoader.stringTable[ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][0]], 120, 43, 16314520, 17);

        drawShadowText(paramGraphics, "攻", 38, 93, 16314520, 20);
        drawShadowText(paramGraphics, new StringBuffer().append(ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][5]).append("~").append(ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][6]).toString(), 44, 108, 16314520, 17);

        if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] != 0) {
          for (int n = 0; n < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10]; n++) {
            paramGraphics.setClip(0, 0, 240, 320);
            if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + n)] != -1) {
              drawShadowText(paramGraphics, dialogLines[7][ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + n)]], 112, 94 + 17 * n, 16314520, 20);
            }
            for (int i1 = 0; i1 < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][15]; i1++) {
              int i2 = 0;
              if (n == 0) {
                i2 = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][11];
              }
              else if (n == 1) {
                i2 = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][12];
              } else {
                i2 = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][13];
              }
              if (i1 < i2) {
                // The bar length is 28 divided by the cap, then times the level, using integer
                // division; with a cap of 3 and level 2 that is 9 * 2 = 18 pixels. It is drawn
                // once per filled step with the same width, so repeats only redraw it.
                int i3 = 28 / ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][15] * i2;
                paramGraphics.setColor(16142132);
                paramGraphics.fillRect(140, 87 + 17 * n, i3, 6);
              }
            }
          }
        }
        int k = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][7];
        // Column 7 is the first hole's recipe; if set, smelting yields one of that recipe's
        // materials, otherwise one of the three fixed bars listed below.
        if (k != -1) {
          drawShadowText(paramGraphics, ResourceLoader.stringTable[blockLayouts[k][0]], 52, 138, 16314520, 20);
          drawShadowText(paramGraphics, ResourceLoader.stringTable[blockLayouts[k][2]], 52, 164, 16314520, 20);
          drawShadowText(paramGraphics, ResourceLoader.stringTable[blockLayouts[k][4]], 52, 192, 16314520, 20);
        }
        else
        {
          drawShadowText(paramGraphics, "炙热铁锭", 52, 138, 16314520, 20);
          drawShadowText(paramGraphics, "上古绿铜", 52, 164, 16314520, 20);
          drawShadowText(paramGraphics, "秘炼黄金", 52, 192, 16314520, 20);
        }
        break;
      case 2:
        paramGraphics.setClip(0, 0, 240, 320);
        drawShadowText(paramGraphics, "恭喜熔解成功！", 120, 150, 16777215, 17);
        drawShadowText(paramGraphics, new StringBuffer().append("获得").append(ResourceLoader.stringTable[resultItem]).toString(), 120, 170, 16777215, 17);
      }

      break;
    case 3:
      drawItemPage(paramGraphics, ResourceLoader.cursorIndex);

      switch (engraveMode) {
      case 1:
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.drawImage(ResourceLoader.gameImages[4], 24, 77, 20);

        paramGraphics.setColor(10322);
        paramGraphics.fillRect(76, 111, 6, 6);
        paramGraphics.fillRect(76, 130, 6, 6);

        paramGraphics.drawImage(ResourceLoader.gameImages[3], 75, 110 + confirmCursor * 19, 20);

        drawShadowText(paramGraphics, "将该武器打孔？", 41, 86, 16314520, 20);
        drawShadowText(paramGraphics, "是", 86, 106, 16314520, 20);
        drawShadowText(paramGraphics, "否", 86, 124, 16314520, 20);

        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.setColor(1054761);
        paramGraphics.fillRect(0, 290, 240, 30);
        paramGraphics.setColor(3233131);
        paramGraphics.fillRect(2, 292, 236, 26);

        drawShadowText(paramGraphics, "需要消费金币100", 120, 320 - 23, 16314520, 17);

        break;
      case 2:
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.drawImage(ResourceLoader.gameImages[4], 24, 77, 20);
        if (engraveResult == 0)
          drawShadowText(paramGraphics, "打孔成功！", 55, 105, 16314520, 20);
        else if (engraveResult == 1)
          drawShadowText(paramGraphics, "孔已满！", 55, 105, 16314520, 20);
        else
          drawShadowText(paramGraphics, "金币不足！", 55, 105, 16314520, 20);
      }
    }
  }

  static void paintBackground(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.drawImage(ResourceLoader.gameImages[0], 0, 0, 20);
    paramGraphics.drawImage(ResourceLoader.gameImages[17], 0, 160, 20);
    paramGraphics.drawImage(ResourceLoader.gameImages[11], 0, 4, 20);
  }

  static void paintSlotBars(Graphics paramGraphics, int paramInt)
  {
    paramGraphics.setClip(0, 0, 240, 320);

    // A row whose weapon has been smelted holds -1 and is skipped, as is a weapon without holes.
    if ((slotIds[paramInt] == -1) ||
      (ChaseController.activeSlots[slotIds[paramInt]][10] == 0)) {
      return;
    }
    for (int i = 0; i < ChaseController.activeSlots[slotIds[paramInt]][10]; i++) {
      paramGraphics.setClip(0, 0, 240, 320);
      int j;
      if (ChaseController.activeSlots[slotIds[paramInt]][(7 + i)] != -1) {
        drawShadowText(paramGraphics, dialogLines[7][ChaseController.activeSlots[slotIds[paramInt]][(7 + i)]], 175, 203 + 18 * i, 16314520, 17);
      }
      for (j = 0; j < ChaseController.activeSlots[slotIds[paramInt]][15]; j++) {
        int k = 0;
        if (i == 0)
          k = ChaseController.activeSlots[slotIds[paramInt]][11];
        else if (i == 1)
          k = ChaseController.activeSlots[slotIds[paramInt]][12];
        else {
          k = ChaseController.activeSlots[slotIds[paramInt]][13];
        }
        if (j < k) {
          // Same integer scaling as the smelt panel, so a cap above 28 gives zero-width bars, and
          // a cap of 0 leaves the loop empty so the division never runs.
          int m = 28 / ChaseController.activeSlots[slotIds[paramInt]][15] * k;
          paramGraphics.setClip(0, 0, 240, 320);
          paramGraphics.setColor(16139828);
          paramGraphics.fillRect(174, 226 + 17 * i, m, 7);
        }
      }
    }
  }

  static boolean canAffordRecipe()
  {
    byte[] arrayOfByte = computeCosts(true, blockLayouts[gridCursor][0], blockLayouts[gridCursor][2], blockLayouts[gridCursor][4]);

    for (int i = 0; i < 3; i++) {
      if (arrayOfByte[i] < blockLayouts[gridCursor][(2 * i + 1)])
        return false;
    }
    return true;
  }

  // Looks up the three material ids in the entry table; yields their stored amounts
  // when paramBoolean is set, otherwise their table indexes.
  static byte[] computeCosts(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3)
  {
    byte[] arrayOfByte = { 0, 0, 0 };

    for (int i = 0; i < ChaseController.entryTable.length; i++) {
      if (ChaseController.entryTable[i][0] == paramInt1) {
        // A row matches at most one of the three ids because of the else-if chain; if two of the
        // requested ids are equal, only the first position is filled and the later position stays
        // 0.
        if (paramBoolean)
          arrayOfByte[0] = (byte)ChaseController.entryTable[i][4];
        else
          arrayOfByte[0] = (byte)i;
      }
      else if (ChaseController.entryTable[i][0] == paramInt2) {
        if (paramBoolean)
          arrayOfByte[1] = (byte)ChaseController.entryTable[i][4];
        else
          arrayOfByte[1] = (byte)i;
      }
      else {
        // computeCosts scans every entry and a later match overwrites an earlier one; a material
        // id with no entry leaves its slot at 0, so an absent material reads as zero owned in
        // amount mode and as index 0 in index mode.
        if (ChaseController.entryTable[i][0] != paramInt3)
          continue;
        if (paramBoolean)
          arrayOfByte[2] = (byte)ChaseController.entryTable[i][4];
        else
          arrayOfByte[2] = (byte)i;
      }
    }

    return arrayOfByte;
  }

  static void handleKey(int paramInt)
  {
    switch (battleCount) {
    case 0:
      switch (paramInt) {
      case 1:
        ResourceLoader.stepCursorBackward(0);
        break;
      case 2:
        ResourceLoader.stepCursorForward(3);
        break;
      case 6:
        setSubState(0);
        break;
      case 5:
        switch (ResourceLoader.cursorIndex) {
        case 0:
          // Every sub-screen indexes slotIds by the cursor, so the menu is entered only when the
          // bag holds at least one weapon.
          if (itemCount != 0) {
            battleCount = 1;
            ResourceLoader.cursorIndex = 0;
          }
          break;
        case 1:
          if (itemCount != 0) {
            smeltMode = 0;
            ResourceLoader.cursorIndex = 0;
            battleCount = 2;
          }
          break;
        case 2:
          if (itemCount != 0) {
            battleCount = 3;
            engraveMode = 0;
            ResourceLoader.cursorIndex = 0;
          }
          break;
        case 3:
          setSubState(0);
          ResourceLoader.cursorIndex = 0;
          // Leaving the smithy menu also resets counters[3] along with the cursor.
          counters[3] = 0;
        }

      }

      break;
    case 1:
      switch (forgeMode) {
      case 0:
        switch (paramInt) {
        case 1:
          ResourceLoader.stepCursorBackward(0);
          break;
        case 2:
          ResourceLoader.stepCursorForward(itemCount - 1);
          break;
        case 5:
          // A weapon with no holes (column 10 is 0) cannot be forged and goes straight to the
          // "needs a hole first" notice in forgeMode 3.
          if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] != 0) {
            forgeMode = 1;
            slotIndex = 0;
          }
          else
          {
            forgeMode = 3;
          }break;
        case 6:
          battleCount = 0;
          ResourceLoader.cursorIndex = 0;
        }

        break;
      case 1:
        switch (paramInt) {
        case 5:
          forgeMode = 2;
          gridCursor = 0;
          cursorRow2 = 0;
          break;
        case 6:
          forgeMode = 0;
          slotIndex = 0;
        }

        break;
      case 2:
        if (cursorRow2 == 0) {
          int i = 9;
          switch (paramInt) {
          case 3:
            // The nine-cell grid is three columns wide; left and right wrap across the ends of the
            // whole grid rather than within a row.
            gridCursor = (gridCursor != 0) ? --gridCursor : i - 1;
            break;
          case 4:
            gridCursor = (gridCursor != i - 1) ? ++gridCursor : 0;
            break;
          case 1:
            // Moving up steps back one row of three; cells in the top row stay where they are.
            if (gridCursor >= 3) {
              if (gridCursor < i) {
                gridCursor -= 3;
              }
            }
            if (gridCursor >= i - 1) {
              gridCursor -= 1;
            }
            break;
          case 2:
            // Moving down is only allowed above the last row, so the cursor never goes past cell
            // 8.
            if (gridCursor < i - 3)
              if ((gridCursor - 1) % 3 <= 2) {
                gridCursor += 3;
              }
              else if (gridCursor % 3 >= 3) {
                gridCursor = 0;
              }
            break;
          case 5:
            // Column 7 + slotIndex holds the recipe index engraved in that hole, or -1 for empty;
            // a hole can only be raised again with the same recipe, otherwise message 1 (already
            // engraved) is shown.
            int j = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + slotIndex)];
            if ((j == -1) || (j == gridCursor)) {
              // The checks run in order gold, materials, level cap, and cursorRow2 records the
              // first one that fails; its value minus one indexes the message array in drawEnding,
              // so 2..4 and 5..6 must stay in step with that array.
              if (ResourceLoader.gameTurn >= 100) {
                if (canAffordRecipe()) {
                  // Column 11 + slotIndex is the hole's level and column 15 is the cap shared by
                  // all holes; the level is raised only below that cap.
                  if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(11 + slotIndex)] < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][15]) {
                    ResourceLoader.gameTurn -= 100;

                    // Index mode is needed here because releaseSlot takes the entry's table
                    // position, not the item id; each call removes one unit, so the inner loop
                    // runs once per unit the recipe costs.
                    byte[] arrayOfByte = computeCosts(false, blockLayouts[gridCursor][0], blockLayouts[gridCursor][2], blockLayouts[gridCursor][4]);

                    for (int k = 0; k < 3; k++) {
                      for (int m = 0; m < blockLayouts[gridCursor][(2 * k + 1)]; m++) {
                        ChaseController.releaseSlot(arrayOfByte[k], 11);
                      }
                    }
                    ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(7 + slotIndex)] = gridCursor;
                    // A level of 0 before the raise means the hole was just filled, so the message
                    // is "embedded" (5); otherwise it is "level up" (6).
                    if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(11 + slotIndex)] == 0) cursorRow2 = 5;
                    else {
                      cursorRow2 = 6;
                    }
                    ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][(11 + slotIndex)] += 1;
                  }
                  else cursorRow2 = 4;
                }
                else {
                  cursorRow2 = 3;
                }
              }
              else cursorRow2 = 2;
            }
            else {
              cursorRow2 = 1;
            }break;
          case 6:
            forgeMode = 1;
            gridCursor = 0;
          }

        }
        else if (paramInt != 0) {
          cursorRow2 = 0;
        }
        break;
      case 3:
        if (paramInt != 0)
          forgeMode = 0;
        break;
      }
      break;
    case 2:
      if (smeltMode == 0) {
        switch (paramInt) {
        case 1:
          ResourceLoader.stepCursorBackward(0);
          break;
        case 2:
          ResourceLoader.stepCursorForward(itemCount - 1);
          break;
        case 5:
          if (slotIds[ResourceLoader.cursorIndex] != -1) {
            smeltMode = 1;
            scrollOffset = 0;
          }
          break;
        case 6:
          // The smelt screen calls filterBattleRows(25) on the way out, before returning to the
          // menu.
          filterBattleRows(25);
          battleCount = 0;
          ResourceLoader.cursorIndex = 0;
        }
      }
      else if (smeltMode == 1) {
        switch (paramInt) {
        case 5:
          if (scrollOffset == 0) {
            int i = ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][7];
            int k;
            int m;
            if (i != -1) {
              // an engraved weapon yields one to three of one of its recipe materials
              k = ResourceLoader.randomRange(1, 3);
              // randomRange(1, 3) gives k in 1..3, and k both picks the recipe entry and sets the
              // yield count: k=1 gives one of the first material (index 0), k=2 two of the second
              // (index 2), k=3 three of the third (index 4). Element 0 of this array is never
              // read.
              byte[] arrayOfByte = { 0, 0, 2, 4 };
              byte material = blockLayouts[i][arrayOfByte[k]];
              resultItem = material;
              for (m = 0; m < k; m++)
                ChaseController.registerSlot(material, ResourceLoader.itemTable[material][1], ResourceLoader.itemTable[material][2], ResourceLoader.itemTable[material][(ResourceLoader.itemTable[material].length - 1)], false, -1);
            }
            else {
              k = 1;
              // A plain weapon yields one bar plus one per hole, so a weapon with two holes gives
              // three of the same randomly chosen bar.
              if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] > 0) k += ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10];
              int j = ResourceLoader.randomRange(0, 2);
              byte[] arrayOfByte1 = { 56, 57, 58 };
              resultItem = arrayOfByte1[j];
              for (int n = 0; n < k; n++) {
                ChaseController.registerSlot(arrayOfByte1[j], ResourceLoader.itemTable[arrayOfByte1[j]][1], ResourceLoader.itemTable[arrayOfByte1[j]][2], ResourceLoader.itemTable[arrayOfByte1[j]][(ResourceLoader.itemTable[arrayOfByte1[j]].length - 1)], false, -1);
              }
            }
            // The weapon is released only after the materials are registered, and its id in
            // slotIds is set to -1 so the smelt screen and paintSlotBars treat the row as empty.
            ChaseController.releaseSlot(slotIds[ResourceLoader.cursorIndex], ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][1]);
            slotIds[ResourceLoader.cursorIndex] = -1;
            smeltMode = 2;
          } else {
            smeltMode = 0;
          }break;
        case 6:
          smeltMode = 0;
        }

      }
      else if (paramInt != 0)
        smeltMode = 0;
      break;
    case 3:
      if (engraveMode == 0) {
        switch (paramInt) {
        case 1:
          ResourceLoader.stepCursorBackward(0);
          break;
        case 2:
          ResourceLoader.stepCursorForward(itemCount - 1);
          break;
        case 5:
          engraveMode = 1;
          confirmCursor = 0;
          break;
        case 6:
          battleCount = 0;
          ResourceLoader.cursorIndex = 0;
        }

      }
      else if (engraveMode == 1) {
        switch (paramInt) {
        case 1:
        case 2:
          confirmCursor = (confirmCursor == 0) ? 1 : 0;
          break;
        case 5:
          if (confirmCursor == 0) {
            if (ResourceLoader.gameTurn >= 100) {
              // Column 10 counts the holes and column 14 caps them; 100 gold is taken only when a
              // hole is actually added.
              if (ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] < ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][14]) {
                ResourceLoader.gameTurn -= 100;
                ChaseController.activeSlots[slotIds[ResourceLoader.cursorIndex]][10] += 1;
                engraveResult = 0;
              } else {
                engraveResult = 1;
              }
            }
            else {
              engraveResult = 2;
            }
            // The result screen is entered whatever the outcome; engraveResult 0, 1 and 2 pick the
            // success, full and not-enough-gold texts.
            engraveMode = 2;
          } else {
            engraveMode = 0;
            confirmCursor = 0;
          }break;
        case 6:
          engraveMode = 0;
          confirmCursor = 0;
        }

      }
      else if (paramInt != 0)
        engraveMode = 1;
    }
  }
}
