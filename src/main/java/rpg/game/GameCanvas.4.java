package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

   int frameCounter5;
   static int frameCounter;
   static int gameState;
   static final byte MODE_SUMMARY = 3;
   static int loadStep;
   static int nextScreen;
   static int noRecordFlag;
   static int menuMode2;
   static final byte ACTION_MAGIC = 5;
   static int pageIndex;
   static int frameCounter2;
   static final int ACTION_ATTACK = 1;
   static final int ACTION_ITEM = 3;
   String[] helpPages;
   static final int FLAG_READY = 1;
   static final int MAX_STEPS = 6;
   static ChaseController camera2;
   static Creature[][] actors;
   static BattleUnit2[] enemies;
   static boolean npcAnimPhase;
   static int frameCounter3;
   static long startTime;
   static long endTime;
   static int sceneBoxLeftX;
   static int sceneBoxRightX;
   static int arcAngle;
   static int menuIndex;
   static int tick;
   static boolean mapReady;
   static int gold;
   static boolean firstTurn;
   static byte phase;
   static int npcFrameTick;
   static int countdown;
   int mapIndex;
   static int offset3;
   static boolean ready;
   static int[] mapNpcColors;
   static int fadeAlpha;
   static boolean captureRequested;
   static int mapType;
   static final byte MODE_SUMMARY2 = 6;
   String[] aboutTexts;
   public static final byte[][] charData;
   static String[][] textTables;
   public static String[] dialogSpeakers;
   public static int vramOffsetY;
   private int frame;

   public void drawScreen(Graphics g) {
      int row;
      switch(loadStep) {
      case 0:
         String[] labels = new String[]{"新的开始", "继续游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
         int rowHeight = 20;
         g.setClip(0, 0, 240, 320);
         g.drawImage(ResourceLoader.actorImages[0], 0, 0, 20);
         g.setClip(0, 0, 240, 320);

			// Two short bars, left at x 0 to 75 and right at x 162 to 240, frame the selected row
			// in alternating colored and black lines.
			for(int i = 0; i < 2; ++i) {
            g.setColor(12640373);
            g.drawLine(162 * i, 106 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10, 75 + 165 * i, 106 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10);
            g.drawLine(162 * i, 108 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10, 75 + 165 * i, 108 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10);
            g.drawLine(162 * i, 110 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10, 75 + 165 * i, 110 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10);
            g.setColor(0);
            g.drawLine(162 * i, 107 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10, 75 + 165 * i, 107 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10);
            g.drawLine(162 * i, 109 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10, 75 + 165 * i, 109 + ResourceLoader.menuIndex2 * rowHeight + 3 + 10);
         }

         // Each label is drawn twice, black one pixel right and down, then grey on top, to give a
         // shadow; the selected label is redrawn in its highlight color afterwards.
         for(row = 0; row < labels.length; ++row) {
            g.setColor(0);
            g.drawString(labels[row], 120 + 1, 104 + row * rowHeight + 10, 17);
            g.setColor(8947848);
            g.drawString(labels[row], 120, 103 + row * rowHeight + 10, 17);
         }

         g.setColor(12837749);
         g.drawString(labels[ResourceLoader.menuIndex2], 120, 103 + ResourceLoader.menuIndex2 * rowHeight + 10, 17);
         break;
      case 1:
      default:
         break;
      case 2:
         int[] hms = new int[3];
         int slotHeight = 20;
         g.drawImage(ResourceLoader.actorImages[0], 0, 0, 20);

         for(row = 0; row < 4; ++row) {
            // Seconds split into hours, minutes and seconds; e.g. 3725 gives 1, 2 and 5, shown as
            // "01：02：05". timeRecord holds pairs per slot: even index is the saved flag, odd index
            // the seconds.
            hms[0] = ResourceLoader.timeRecord[row * 2 + 1] / 3600;
            hms[1] = (ResourceLoader.timeRecord[row * 2 + 1] - hms[0] * 3600) / 60;
            hms[2] = ResourceLoader.timeRecord[row * 2 + 1] - hms[0] * 3600 - hms[1] * 60;
            if(ResourceLoader.menuIndex2 == row) {
               g.setColor(2702402);
               g.fillRect(0, 136 + ResourceLoader.menuIndex2 * slotHeight, 240, slotHeight);
               g.setColor(14569728);
            } else {
               g.setColor(16706746);
            }

            // A slot counts as saved only when its flag equals 1; any other value shows the
            // empty-slot text.
            if(ResourceLoader.timeRecord[row * 2] == 1) {
               g.drawString("" + (hms[0] < 10?"0":"") + "" + hms[0] + "：" + (hms[1] < 10?"0":"") + "" + hms[1] + "：" + (hms[2] < 10?"0":"") + "" + hms[2], 120, 139 + row * slotHeight, 17);
            } else {
               g.drawString("无记录", 120, 140 + row * slotHeight - 3, 17);
            }
         }

         // While noRecordFlag is 1 a notice box covers the slot list; handleKey2 clears it on the
         // next key other than 0 before any other input is handled.
         if(noRecordFlag == 1) {
            drawFrame(g, 80, 133, 76, 26);
            g.drawString("无纪录", 93, 140, 20);
         }

			drawPause(g);
         break;

      case 3:
         drawBackground(g, 20, 34, 1);
         drawArrow(g, 65, ResourceLoader.menuIndex2 == 0?85:126);
         drawShadowText(g, "音乐设置", 120, 14, 12640373, 17);
         drawShadowText(g, "开启", 120, 80, 9687194, 17);
         drawShadowText(g, "关闭", 120, 120, 211013786, 17);
         drawShadowText(g, "确定", 9, 295, 12640373, 20);
         drawShadowText(g, "返回", 240 - 40, 295, 12640373, 20);
         break;

      case 4:
         g.setClip(0, 0, 240, 320);
         g.setColor(8041866);
         g.fillRect(0, 0, 240, 320);
         g.setColor(5800048);
         g.fillRect(7, 9, 226, 302);
         drawShadowText(g, "游戏帮助", 240 >> 1, 14, 12640373, 17);
         drawHelpPage(g, ResourceLoader.menuIndex2);
         drawShadowText(g, "返回", 240 - 40, 320 - 25, 12640373, 20);
         break;

      case 5:
         drawBackground(g, 20, 34, 1);
         drawLines(g);
         drawShadowText(g, "关于", 240 >> 1, 14, 12640373, 17);
         drawShadowText(g, "返回", 240 - 40, 295, 12640373, 20);
      }

		drawHud(g);
   }

   private void drawLines(Graphics g) {
      int lineHeight = 20;
      g.setClip(0, 0, 240, 320);
      g.setColor(12640373);

      for(int i = 0; i < this.aboutTexts.length; ++i) {
         g.drawString(this.aboutTexts[i], 120, 50 + i * lineHeight, 17);
      }

   }

   private void drawHelpPage(Graphics g, int page) {
      int lineHeight = 20;
      String[] lines = splitLines(this.helpPages[page]);

      for(int i = 0; i < lines.length; ++i) {
         drawTextBox(g, lines[i], 20, 48 + i * lineHeight, 12, 20);
      }

      // The page counter shows a fixed total of 3, matching the cursor range 0 to 2 used for the
      // help screen in handleKey2.
      drawShadowText(g, page + 1 + " / 3", 120, 320 - 30, 16314520, 17);
   }

   // Splits text at each '&'; text after the last '&' is dropped.
   static String[] splitLines(String text) {
      try {
         Vector parts = new Vector();
         int count = 0;
         int start = 0;
			// Character 38 is '&'. Each '&' ends a line, so a string without any '&' yields an
			// empty array, and the last line must also end in '&' to appear.
			for(int i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == 38) {
               parts.addElement(text.substring(start, i));
               start = i + 1;
               ++count;
            }
         }

         String[] result = new String[parts.size()];
         parts.copyInto(result);
         return result;
      } catch (Exception ex) {
         System.out.println("retunStr error  = " + ex);
         return null;
      }
   }

   static void drawFrame(Graphics g, int x, int y, int w, int h) {
      g.setColor(15440139);
      g.fillRect(x, y, w + 8, h + 8);
      g.setColor(8077832);
      g.fillRect(x + 2, y + 2, w + 4, h + 4);
      g.setColor(5727526);
      g.fillRect(x + 4, y + 4, w, h);
      g.setColor(16777215);
   }

   static void drawBackground(Graphics g, int x, int y, int sel) {
      g.setClip(0, 0, 240, 320);
      g.setColor(8041866);
      g.fillRect(0, 0, 240, 320);
      g.setColor(5800048);
      g.fillRect(7, 9, 226, 302);
      if(sel != 0) {
         for(int line = 0; line < sel; ++line) {
            g.setColor(4479056);
            g.drawLine(x, y + line * 18, 240 - x, y + line * 18);
            g.setColor(4479056);
            g.drawLine(x, y - 1 + line * 18, x, y + 2 + line * 18);
            g.drawLine(240 - x, y - 1 + line * 18, 240 - x, y + 2 + line * 18);
            g.setColor(7844742);
            g.drawLine(x + 1, y + 1 + line * 18, 240 - x - 1, y + 1 + line * 18);
         }
      }

   }

   static void drawArrow(Graphics g, int x, int y) {
      g.setColor(12640373);
      g.drawLine(x, y, x, y + 7);
      g.drawLine(x + 1, y + 1, x + 1, y + 6);
      g.drawLine(x + 2, y + 2, x + 2, y + 5);
      g.drawLine(x + 3, y + 3, x + 3, y + 4);
   }

   static void startTimer() {
      Object first = null;
      long elapsed = 0L;
      Object second = null;
      startTime = currentTimeGated();
   }

   static void stopTimer() {
      Object first = null;
      long elapsed = 0L;
      Object second = null;
      endTime = currentTimeGated();
      // Only whole seconds of the interval are added; the remainder below one second of each start
      // and stop pair is lost.
      ResourceLoader.playSeconds += (int)((endTime - startTime) / 1000L);
   }

   /**
    * Input only acts while menuIndex is 0; tick still advances by 2 on every call, whatever the
    * state.
    */
   public void handleKey2(int key) {
      if(menuIndex == 0) {
         switch(loadStep) {
         case 0:
            switch(key) {
            case 1:
               // Up and down wrap the cursor across the six title entries, 0 to 5.
               ResourceLoader.stepCursorBackwardTo(0, 5);
               break;
            default:
               break;
            case 2:
               ResourceLoader.stepCursorForwardTo(5, 0);
               break;
            case 5:
               switch(ResourceLoader.menuIndex2) {
               // New game frees the two title images, loads the text tables, and starts the intro
               // in mode 14 with a full fade and the scene box spanning the whole 240 pixel width.
               case 0:
                  for(int i = 0; i < 2; ++i) {
                     ResourceLoader.actorImages[i] = null;
                  }

                  dialogSpeakers = ResourceLoader.readStringTable(0);
                  ResourceLoader.dialogTexts = ResourceLoader.readStringTable(1);
                  ResourceLoader.loadStringArray(2);
                  gameState = 4;
                  changeMode(14);
                  phase = 3;
                  captureRequested = true;
                  fadeAlpha = 255;
						tick = 0;
                  gold = 0;
                  sceneBoxLeftX = 0;
						sceneBoxRightX = 240;
                  break;
               case 1:
                  if(menuIndex == 0) {
                     ResourceLoader.loadTimeRecord();
                     menuIndex = 2;
                     tick = 0;
                     nextScreen = 2;
                     noRecordFlag = 0;
                  }
                  break;
               case 2:
                  if(menuIndex == 0) {
                     menuIndex = 4;
                     tick = 0;
							nextScreen = 3;
						}
                  break;
               case 3:
                  if(menuIndex == 0) {
                     menuIndex = 4;
                     tick = 0;
                     nextScreen = 4;
                  }
                  break;
               case 4:
                  if(menuIndex == 0) {
                     menuIndex = 2;
                     tick = 0;
                     nextScreen = 5;
                  }
                  break;
               case 5:
                  ResourceLoader.stopAllMusic();
                  gameState = -1;
               }
            }
            break;
         case 2:
            // While the no-record notice is up, keys only dismiss it, so a slot cannot be loaded
            // until then.
            if(noRecordFlag != 0) {
               if(key != 0) {
                  noRecordFlag = 0;
               }
            } else {
               switch(key) {
               case 1:
                  ResourceLoader.stepCursorBackwardTo(0, 3);
                  break;
               case 2:
                  ResourceLoader.stepCursorForwardTo(3, 0);
                  break;
               case 5:
                  this.enterLevel(ResourceLoader.menuIndex2);
                  gold = 0;
						sceneBoxLeftX = 0;
						sceneBoxRightX = 240;
                  break;
               case 6:
                  if(menuIndex == 0) {
                     menuIndex = 4;
                     tick = 0;
                     nextScreen = 0;
                  }
               }
            }
            break;
         case 3:
            switch(key) {
            case 1:
               ResourceLoader.stepCursorBackwardTo(0, 1);
               break;
            case 2:
               ResourceLoader.stepCursorForwardTo(1, 0);
               break;
            case 5:
               // Music state changes only when the choice differs from the current musicReady
               // value, so confirming the active option does nothing.
               if(ResourceLoader.menuIndex2 == 0 && !ResourceLoader.musicReady) {
                  ResourceLoader.musicReady = true;
                  ResourceLoader.playMusicForStage(gameState);
               } else if(ResourceLoader.menuIndex2 == 1 && ResourceLoader.musicReady) {
                  ResourceLoader.musicReady = false;
                  ResourceLoader.stopAllMusic();
               }
               break;
            case 6:
               if(menuIndex == 0) {
                  menuIndex = 2;
                  tick = 0;
                  nextScreen = 0;
               }

               // The cursor is reset on back so the next screen starts on its first entry.
               ResourceLoader.menuIndex2 = 0;
            }
            break;
         case 4:
            switch(key) {
            case 1:
               ResourceLoader.stepCursorBackwardTo(0, 2);
               break;
            case 2:
               ResourceLoader.stepCursorForwardTo(2, 0);
               break;
            case 6:
               if(menuIndex == 0) {
                  menuIndex = 2;
                  tick = 0;
                  nextScreen = 0;
               }

               ResourceLoader.menuIndex2 = 0;
            }
            break;
         case 5:
            switch(key) {
            case 6:
               menuIndex = 4;
               tick = 0;
               nextScreen = 0;
               ResourceLoader.menuIndex2 = 0;
            }
         }
      }

		tick += 2;
   }

   public void enterLevel(int level) {
      int i;
      // A slot with no record leaves every state untouched and only raises the notice.
      if(!ResourceLoader.loadGameRecord(level)) {
         noRecordFlag = 1;
      } else {
         for(i = 0; i < 2; ++i) {
            ResourceLoader.actorImages[i] = null;
         }

         firstTurn = false;
         ready = false;
         ResourceLoader.loadScriptArrays(3);
         dialogSpeakers = ResourceLoader.readStringTable(0);
         ResourceLoader.dialogTexts = ResourceLoader.readStringTable(1);
         ResourceLoader.loadStringArray(2);
         // The play timer continues from the saved seconds of the chosen slot.
         ResourceLoader.playSeconds = ResourceLoader.timeRecord[level * 2 + 1];
         pageIndex = 0;
         mapIndex = 0;
         ResourceLoader.loadActorImage(0);
         camera2.reset();
         // Four ints per creature of group 0: x, y, frame set and path index, in that order.
         ResourceLoader.tileColorTable = new int[actors[0].length * 4];

			for(i = 0; i < actors[0].length; ++i) {
            ResourceLoader.tileColorTable[i * 4] = actors[0][i].posX;
            ResourceLoader.tileColorTable[i * 4 + 1] = actors[0][i].posY;
            ResourceLoader.tileColorTable[i * 4 + 2] = actors[0][i].frameSet;
            ResourceLoader.tileColorTable[i * 4 + 3] = actors[0][i].pathIndex;
         }

         // Stages 3 to 62 inclusive start in scene mode 1, all others in mode 0; both draw the
         // same background in drawScene.
         if(ResourceLoader.stageId >= 3 && ResourceLoader.stageId <= 62) {
            menuMode2 = 1;
         } else {
            menuMode2 = 0;
         }

         changeState(4);
      }

   }

   public void drawScene(Graphics g) {
      switch(menuMode2) {
      case 0:
      case 1:
      case 10:
      case 12:
      case 13:
         drawGameBackground(g);
         break;
      case 2:
			drawGameMenu(g);
         break;
      case 3:
			drawTitle(g);
         break;
      case 4:
			drawEnd(g);
         break;
      case 5:
         drawSplash2(g);
         break;
      case 6:
      case 11:
			drawGameBackground(g);
         if(mapReady && mapType == 9) {
            drawMap(g);
         }
			drawStatusOverlay(g);
         break;
      case 7:
			drawEnding(g);
         break;
      case 8:
			drawGameBackground(g);
         drawOverlay(g);
         break;
      case 9:
			drawGameBackground(g);
         drawMap(g);
         break;
      case 14:
			drawIntro(g);
      }

		drawHud(g);
   }

   private void drawIntro(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      // Intro pages 0 to 3 slide the first image by sceneBoxLeftX; from page 4 the second image is
      // drawn as a mirrored pair around x 120, and its text uses index gold - 1 up to page 6.
      if(gold <= 3) {
         g.drawImage(ResourceLoader.introImages[0], sceneBoxLeftX, 40, 20);
         if(phase == 0) {
            drawTextBox(g, textTables[9][gold], 120, 242, 13, 17);
         }
      } else {
         g.setColor(16777215);
         // A white flash covers the top 280 pixels when tick is a multiple of 30 or 32.
         if(phase == 0 && (tick % 30 == 0 || tick % 32 == 0)) {
            g.fillRect(0, 0, 240, 280);
         }

         g.drawImage(ResourceLoader.introImages[1], 120 - ResourceLoader.introImages[1].getWidth(), 30, 20);
         ResourceLoader.drawMirroredTile(g, 120, 30, 76, 125, 0, ResourceLoader.introImages[1]);
         if(phase == 0 && gold < 7) {
            drawTextBox(g, textTables[9][gold - 1], 120, 233, 13, 17);
         }
      }

      drawShadowText(g, "按“0”键跳过", 240 / 2, 320 - 30, 16773120, 17);
   }

   private void drawEnd(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(ResourceLoader.winImage, -2, 24, 20);
      g.setColor(16777215);
      // The first line shows only on page 0 with phase 0, the second from page 2 on, both at x
      // sceneBoxRightX.
      if(phase == 0 && gold == 0) {
         g.drawString(textTables[10][0], sceneBoxRightX, 320 - 20, 20);
      }

      if(gold >= 2) {
         g.drawString(textTables[10][1], sceneBoxRightX, 320 - 20, 20);
      }

   }

   // Minimap: player dot, both creature groups, then a timer arc.
	private void drawMap(Graphics g) {
      int[] firstX = new int[actors[0].length];
      int[] firstY = new int[actors[0].length];
      int[] secondX = new int[actors[1].length];
      int[] secondY = new int[actors[1].length];
      // Map coordinates use 3 map pixels per 16 pixel tile, plus 1 or 2 for the offset inside the
      // tile; e.g. x 37 is tile 2 with offset 5, giving 6 + 2 = 8.
      int playerX = camera2.posX / 16 * 3 + (camera2.posX % 16 == 0?0:(camera2.posX % 16 < 5?1:2));
      int playerY = camera2.posY / 16 * 3 + (camera2.posY % 16 == 0?0:(camera2.posY % 16 < 5?1:2));
      g.setClip(0, 0, 240, 320);
      // The minimap is centered on the 240 by 320 screen; every dot uses the same centering
      // offset.
      g.drawImage(ResourceLoader.minimap, 240 - ResourceLoader.minimap.getWidth() >> 1, 320 - ResourceLoader.minimap.getHeight() >> 1, 20);
      g.setColor(16711680);
      g.fillRect(playerX + (240 - ResourceLoader.minimap.getWidth() >> 1) + 1 - 2, playerY + (320 - ResourceLoader.minimap.getHeight() >> 1) + 1 - 3, 4, 4);

      // The loop runs over group 0's length while indexing group 1 too, so group 1 must hold at
      // least as many creatures as group 0.
      for(int i = 0; i < actors[0].length; ++i) {
         g.setColor(3575042);
         firstX[i] = actors[0][i].posX / 16 * 3 + (actors[0][i].posX % 16 == 0?0:(actors[0][i].posX % 16 < 5?1:2));
         firstY[i] = actors[0][i].posY / 16 * 3 + (actors[0][i].posY % 16 == 0?0:(actors[0][i].posY % 16 < 5?1:2));
         // A creature at map x or y 0 is not drawn, which also hides any creature standing in the
         // first tile column or row.
         if(firstX[i] != 0 && firstY[i] != 0 && actors[0][i].fresh) {
            g.fillRect(firstX[i] + (240 - ResourceLoader.minimap.getWidth() >> 1) + 1 - 2, firstY[i] + (320 - ResourceLoader.minimap.getHeight() >> 1) + 1 - 3, 4, 4);
         }

         g.setColor(10701504);
         secondX[i] = actors[1][i].posX / 16 * 3 + (actors[1][i].posX % 16 == 0?0:(actors[1][i].posX % 16 < 5?1:2));
         secondY[i] = actors[1][i].posY / 16 * 3 + (actors[1][i].posY % 16 == 0?0:(actors[1][i].posY % 16 < 5?1:2));
         if(secondX[i] != 0 && secondY[i] != 0 && actors[1][i].fresh) {
            g.fillRect(secondX[i] + (240 - ResourceLoader.minimap.getWidth() >> 1) + 1 - 2, secondY[i] + (320 - ResourceLoader.minimap.getHeight() >> 1) + 1 - 3, 4, 4);
         }
      }

      g.setColor(0);
      g.fillArc(240 - 30, 320 - 60, 21, 21, 0, 360);
      g.setColor(16773120);
      // The arc starts at 12 o'clock, 90 degrees, and arcAngle sets how far it sweeps over the
      // black disc.
      g.fillArc(240 - 30, 320 - 60, 21, 21, 90, arcAngle);
      g.setColor(16777215);
      g.drawArc(240 - 30, 320 - 60, 20, 20, 0, 360);
   }

}
