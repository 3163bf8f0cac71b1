package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
  extends FullCanvas
  implements Runnable {
  int viewState;
  static int musicId;
  static final byte MOVE_SPEED = 3;
  static int storyProgress;
  static int saveLoadState;
  static int menuMode2;
  static final byte TEXT_LINE_LIMIT = 8;
  static int menuPage;
  static int cursorIndex;
  static int itemCursor;
  static int listCursor;
  static int actionCursor;
  static int menuIndex2;
  static int menuMode;
  static final int FIRST_LEVEL = 1;
  static int frameTick;
  static Player player;
  static BattleUnit[] heroes;
  static int[] slotIds;
  static int itemCount;
  static int stateTimer;
  static int teleportStep;
  static int tickCounter;
  static int gameMode;
  static int loadCounter;
  static int layerIndex;
  int mapIndex;
  static final int[] frameTable;
  static int pageIndex;
  static boolean saveLocked;
  static int actionIndex;
  static int[] flagValues;
  static int loadedSlots;
  static byte[] eventStates;
  public static final short[][] eventData;
  public static final byte[][] charData;
  static String[][] dialogLines;
  static final byte[] teleportFrames;

  void drawTaskPanel(Graphics g) {
    g.setClip(0, 0, 240, 320);
    // The full task text is shown only for an index that is still inside eventStates and whose
    // state is 1. Any other index falls back to the texts stored at 15, or at 16 when actionIndex
    // is 16.
    if ((actionIndex < eventStates.length) && (eventStates[actionIndex] == 1)) {
      // The title and body need dialogLines. The heading and goal lines below index it without
      // this check, so they still need it set.
      if (dialogLines != null) {
        drawTextBox(g, dialogLines[0][actionIndex], 240 / 2, 65, 10, 17);
        drawTextBox(g, dialogLines[1][actionIndex], 31, 99, 10, 20);
      }
      drawTextBox(g, "\u4efb\u52a1\u76ee\u6807", 240 / 2, 228, 10, 17);
      // Goal types 1 to 3 show a counter: loadedSlots against the target in
      // charData[actionIndex][2], for example "  3 / 5". Tasks 11 and 14 show only the plain goal
      // text even when their type is in that range.
      if (((charData[actionIndex][0] >= 1) && (charData[actionIndex][0] <= 3)) && ((actionIndex != 11) && (actionIndex != 14))) {
        drawTextBox(g, new StringBuffer().append(dialogLines[2][actionIndex]).append("  ").append(loadedSlots).append(" / ").append(charData[actionIndex][2]).toString(), 240 / 2, 249, 20, 17);
      } else {
        drawTextBox(g, dialogLines[2][actionIndex], 240 / 2, 249, 10, 17);
      }
    } else {
      if (actionIndex == 16) {
        drawTextBox(g, dialogLines[0][16], 240 / 2, 66, 10, 17);
        drawTextBox(g, dialogLines[1][16], 31, 99, 10, 20);
      } else {
        drawTextBox(g, dialogLines[0][15], 240 / 2, 66, 10, 17);
        drawTextBox(g, dialogLines[1][15], 31, 99, 10, 20);
      }
    }
  }

  // Draws text with a shadow, breaking lines at '&' or after width characters.
  static void drawTextBox(Graphics g, String str, int x, int y, int width, int anchor) {
    int len = str.length();
    String[] temp = new String[50];
    int count = 0;
    int index = 0;
    for (int i = 0; i < len; i++) {
      if ((str.charAt(i) == '&') || (count == width)) {
        count = 0;
        index++;
      }
      if (str.charAt(i) != '&') {
        if (temp[index] == null) {
          temp[index] = str.substring(i, i + 1);
        } else {
          temp[index] = new StringBuffer().append(temp[index]).append(str.charAt(i)).toString();
        }
        count++;
      }
    }
    // Counts the last, partly filled line. If str is empty or ends in '&', nothing more is added.
    if ((count > 0) && (count <= width)) {
      index++;
    }
    int height = 19;
    g.setClip(0, 0, 240, 320);
    // Each line is drawn twice. First comes a black copy one pixel right and down as the shadow,
    // then the colored text on top. Lines are 19 pixels apart.
    for (int j = 0; j < index; j++) {
      g.setColor(0);
      g.drawString(temp[j], x + 1, y + (j * height) + 1, anchor);
      // In menuMode2 14 the text color comes from frameTable at pageIndex. Any other mode uses the
      // fixed light color.
      if (menuMode2 == 14) {
        g.setColor(frameTable[pageIndex]);
      } else {
        g.setColor(0xf8f098);
      }
      g.drawString(temp[j], x, y + (j * height), anchor);
    }
  }

  public void loadMenuResources() {
    try {
      // frameTick 1 means menu images are still to be loaded. Setting it to 0 afterwards lets
      // handleKeyAction act on keys again. If a load throws first, frameTick stays 1 and keys stay
      // ignored until a later call gets through.
      if (frameTick == 1) {
        // Only game images 5 to 15 are loaded, and each only while its slot is still null. Calling
        // this again does not reload them.
        for (int i = 5; i < 16; i++) {
          if (ResourceLoader.gameImages[i] == null) {
            ResourceLoader.gameImages[i] = ResourceLoader.loadImageFromResource(ResourceLoader.getResourcePath(4, new StringBuffer().append("g").append(i).toString()));
          }
        }
        // The two menu images are loaded as a pair, and only when both slots are empty.
        if ((ResourceLoader.menuImages[1] == null) && (ResourceLoader.menuImages[2] == null)) {
          ResourceLoader.menuImages[1] = ResourceLoader.loadImageFromResource(ResourceLoader.getResourcePath(3, "s1"));
          ResourceLoader.menuImages[2] = ResourceLoader.loadImageFromResource(ResourceLoader.getResourcePath(3, "deliver"));
        }
        frameTick = 0;
      } else {
        return;
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append("game menu update error , ex = ").append(ex).toString());
    }
  }

  // key: 1 and 2 move the cursor, 5 confirms, 6 goes back
  public void handleKeyAction(int key) {
    // No key is handled until loadMenuResources has finished and reset frameTick to 0.
    if (frameTick == 0) {
      switch (menuPage) {
        case 0:
          switch (key) {
            // On the main page, keys 3 and 4 step ResourceLoader.cursorIndex over the entries 0 to
            // 6. Key 5 opens the entry under that cursor. Entry 5 opens nothing.
            case 3:
              ResourceLoader.stepCursorBackwardTo(0, 6);
              break;
            case 4:
              ResourceLoader.stepCursorForwardTo(6, 0);
              break;
            case 5:
              switch (ResourceLoader.cursorIndex) {
                case 0:
                  cursorIndex = 0;
                  menuMode = 0;
                  playMusic(1);
                  break;
                case 1:
                  cursorIndex = 0;
                  menuMode = 0;
                  filterOthers(11);
                  playMusic(2);
                  break;
                case 2:
                  cursorIndex = 0;
                  menuMode = 0;
                  playMusic(3);
                  break;
                case 3:
                  // The item page opens only when filterEffects left at least one item. menuMode
                  // keeps its current value here, unlike the other entries.
                  filterEffects(11);
                  if (itemCount != 0) {
                    cursorIndex = 0;
                    playMusic(4);
                  }
                  break;
                case 4:
                  cursorIndex = 0;
                  menuMode = 0;
                  playMusic(5);
                  break;
                case 6:
                  menuMode = 0;
                  cursorIndex = 0;
                  playMusic(7);
                  break;
                default:
                  break;
              }
              break;
            case 6:
              cursorIndex = 0;
              menuMode = 0;
              ResourceLoader.releaseGameImages();
              // Leaving the menu releases the game images. Stages 3 to 62 return with menuMode2 1,
              // all others with 0.
              if ((ResourceLoader.stageId >= 3) && (ResourceLoader.stageId <= 62)) {
                menuMode2 = 1;
                break;
              }
              menuMode2 = 0;
              break;
            default:
              break;
          }
          break;
        case 1:
          switch (menuMode) {
            case 0:
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                  break;
                case 2:
                  cursorIndex = (cursorIndex >= 2) ? 2 : ++cursorIndex;
                  break;
                case 5:
                  itemCursor = 0;
                  menuMode = 1;
                  break;
                case 6:
                  cursorIndex = 0;
                  menuPage = 0;
                  break;
                default:
                  break;
              }
              break;
            case 1:
              switch (key) {
                case 1:
                  itemCursor = (itemCursor <= 0) ? 0 : --itemCursor;
                  break;
                case 2:
                  // Equipment slots run 0 to 4. slotTypes below maps each slot to the equipment
                  // type that gets listed.
                  itemCursor = (itemCursor >= 4) ? 4 : ++itemCursor;
                  break;
                case 5:
                  menuIndex2 = 0;
                  menuMode = 5;
                  break;
                case 6:
                  menuMode = 0;
                  break;
                default:
                  break;
              }
              break;
            case 2:
              switch (key) {
                case 1:
                  listCursor = (listCursor <= 0) ? 0 : --listCursor;
                  break;
                case 2:
                  if (itemCount == 0) {
                    listCursor = 0;
                    break;
                  }
                  listCursor = (listCursor >= itemCount - 1) ? itemCount - 1 : ++listCursor;
                  break;
                case 5:
                  // An entry of -1 in slotIds is an empty or discarded slot and cannot be opened.
                  if (slotIds[listCursor] != -1) {
                    actionCursor = 0;
                    menuMode = 3;
                  }
                  break;
                case 6:
                  menuMode = 1;
                  break;
                default:
                  break;
              }
              break;
            case 3:
              switch (key) {
                case 1:
                  actionCursor = (actionCursor <= 0) ? 0 : --actionCursor;
                  break;
                case 2:
                  actionCursor = (actionCursor >= 2) ? 2 : ++actionCursor;
                  break;
                case 5:
                  if (actionCursor == 0) {
                    // Equipping needs the hero's level to be at least the item's value at index 4.
                    // If it is lower, menuMode 4 shows a notice, and any nonzero key returns to
                    // the list.
                    if (heroes[cursorIndex].level >= Player.bagEquipment[slotIds[listCursor]][4]) {
                      equipSelectedItem();
                      break;
                    }
                    menuMode = 4;
                    break;
                  }
                  if (actionCursor == 1) {
                    // After discarding, the list entry is marked -1 so it can no longer be chosen.
                    Player.removeItem(slotIds[listCursor], Player.bagEquipment[slotIds[listCursor]][1]);
                    slotIds[listCursor] = -1;
                    menuMode = 2;
                    break;
                  }
                  menuMode = 2;
                  break;
                case 6:
                  menuMode = 2;
                  break;
                default:
                  break;
              }
              break;
            case 4:
              if (key != 0) {
                menuMode = 2;
              }
              break;
            case 5:
              switch (key) {
                case 1:
                  menuIndex2 = (menuIndex2 <= 0) ? 0 : --menuIndex2;
                  break;
                case 2:
                  menuIndex2 = (menuIndex2 >= 2) ? 2 : ++menuIndex2;
                  break;
                case 5:
                  {
                    byte[] slotTypes = {8, 5, 6, 7, 4};
                    if (menuIndex2 == 0) {
                      listCursor = 0;
                      if (itemCursor != 0) {
                        // Slot 0 does not use slotTypes. Its type is cursorIndex + 8, so each hero
                        // lists a type of its own.
                        listEquipment(slotTypes[itemCursor]);
                      } else {
                        listEquipment(cursorIndex + 8);
                      }
                      menuMode = 2;
                      break;
                    }
                    if (menuIndex2 == 1) {
                      byte wornId = Player.wornEquipment[cursorIndex][itemCursor];
                      if (wornId != -1) {
                        Object removed = null;
                        // The 11 extra bytes from index 5 of the worn row are copied before
                        // applyEquipChange runs. They then travel with the item into the bag slot.
                        byte[] extraData = new byte[11];
                        System.arraycopy(Player.wornEquipment[cursorIndex], 5, extraData, 0, 11);
                        applyEquipChange(slotTypes[itemCursor], -1, wornId, cursorIndex);
                        if (itemCursor == 0) {
                          // the first slot's extra data moves with the item into the bag
                          int freeSlot = Player.findFreeSlot();
                          // When findFreeSlot returns -1, only a message is printed. The worn
                          // entry and its extra bytes are left in place.
                          if (freeSlot != -1) {
                            Player.addItem(wornId, ResourceLoader.itemData[wornId][1], ResourceLoader.itemData[wornId][2],
                                ResourceLoader.itemData[wornId][ResourceLoader.itemData[wornId].length - 1], false, freeSlot);
                            for (int i = 0; i < extraData.length; i++) {
                              Player.bagEquipment[freeSlot][5 + i] = extraData[i];
                              Player.wornEquipment[cursorIndex][5 + i] = -1;
                            }
                            Player.wornEquipment[cursorIndex][0] = -1;
                          } else {
                            System.out.println("bei bao man");
                          }
                        } else {
                          // Other slots are added with slot -1, so addItem chooses where they go,
                          // and the worn entry is cleared.
                          Player.addItem(wornId, ResourceLoader.itemData[wornId][1], ResourceLoader.itemData[wornId][2],
                              ResourceLoader.itemData[wornId][ResourceLoader.itemData[wornId].length - 1], false, -1);
                          Player.wornEquipment[cursorIndex][itemCursor] = -1;
                        }
                      }
                      menuMode = 1;
                      break;
                    }
                    menuMode = 1;
                    break;
                  }
                case 6:
                  menuMode = 1;
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
          break;
        case 2:
          switch (menuMode) {
            case 0:
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                  break;
                case 2:
                  if (itemCount == 0) {
                    cursorIndex = 0;
                    break;
                  }
                  // The cursor stays within the filtered list, from 0 to itemCount - 1. An empty
                  // list keeps it at 0.
                  cursorIndex = (cursorIndex >= itemCount - 1) ? itemCount - 1 : ++cursorIndex;
                  break;
                case 5:
                  if (slotIds[cursorIndex] != -1) {
                    itemCursor = 0;
                    menuMode = 1;
                  }
                  break;
                case 6:
                  cursorIndex = 0;
                  menuPage = 0;
                  break;
                default:
                  break;
              }
              break;
            case 1:
              switch (key) {
                case 1:
                  itemCursor = (itemCursor <= 0) ? 0 : --itemCursor;
                  break;
                case 2:
                  itemCursor = (itemCursor >= 2) ? 2 : ++itemCursor;
                  break;
                case 5:
                  if (itemCursor == 0) {
                    int[] item = Player.bagItems[slotIds[cursorIndex]];
                    // Kinds below 4 go to hero selection in mode 2. Kind 13 teleports, but only
                    // while actionIndex is still inside eventData; otherwise it opens the mode 3
                    // notice like the other kinds.
                    if (item[1] < 4) {
                      listCursor = 0;
                      menuMode = 2;
                      break;
                    }
                    if (item[1] == 13) {
                      if (actionIndex < eventData.length) {
                        teleportStep = 0;
                        listCursor = 0;
                        menuMode = 4;
                        break;
                      }
                      listCursor = 0;
                      menuMode = 3;
                      break;
                    }
                    listCursor = 0;
                    menuMode = 3;
                    break;
                  }
                  if (itemCursor == 1) {
                    // Items of kind 12 cannot be discarded and only open the mode 5 notice. Other
                    // items lose one count, and the list entry is cleared once the count at index
                    // 4 drops below 1.
                    if (Player.bagItems[slotIds[cursorIndex]][1] != 12) {
                      Player.removeItem(slotIds[cursorIndex], Player.bagItems[slotIds[cursorIndex]][1]);
                      if (Player.bagItems[slotIds[cursorIndex]][4] < 1) {
                        slotIds[cursorIndex] = -1;
                      }
                      itemCursor = 0;
                      menuMode = 0;
                      break;
                    }
                    menuMode = 5;
                    break;
                  }
                  itemCursor = 0;
                  menuMode = 0;
                  break;
                case 6:
                  itemCursor = 0;
                  menuMode = 0;
                  break;
                default:
                  break;
              }
              break;
            case 2:
              switch (key) {
                case 1:
                  listCursor = (listCursor <= 0) ? 0 : --listCursor;
                  break;
                case 2:
                  listCursor = (listCursor >= 2) ? 2 : ++listCursor;
                  break;
                case 5:
                  if (slotIds[cursorIndex] != -1) {
                    int[] item = Player.bagItems[slotIds[cursorIndex]];
                    // Values 13 to 15 at index 2, and any value of 4 or more, are not used from
                    // this list. The item stays in the bag.
                    switch (item[2]) {
                      case 13:
                      case 14:
                      case 15:
                        break;
                      default:
                        if (item[2] < 4) {
                          // Kind 3 restores energy by the value at itemData index 4. Other kinds
                          // restore hp by index 4 and mp by index 5. Every stat is capped at its
                          // maximum.
                          if (item[1] == 3) {
                            heroes[listCursor].energy += ResourceLoader.itemData[item[0]][4];
                            if (heroes[listCursor].energy >= heroes[listCursor].maxEnergy) {
                              heroes[listCursor].energy = heroes[listCursor].maxEnergy;
                            }
                          } else {
                            heroes[listCursor].hp += ResourceLoader.itemData[item[0]][4];
                            heroes[listCursor].mp += ResourceLoader.itemData[item[0]][5];
                            if (heroes[listCursor].hp >= heroes[listCursor].maxHp) {
                              heroes[listCursor].hp = heroes[listCursor].maxHp;
                            }
                            if (heroes[listCursor].mp >= heroes[listCursor].maxMp) {
                              heroes[listCursor].mp = heroes[listCursor].maxMp;
                            }
                          }
                          Player.removeItem(slotIds[cursorIndex], item[1]);
                          if (Player.bagItems[slotIds[cursorIndex]][4] < 1) {
                            slotIds[cursorIndex] = -1;
                          }
                        }
                        break;
                    }
                  }
                  break;
                case 6:
                  listCursor = 0;
                  itemCursor = 0;
                  menuMode = 0;
                  break;
                default:
                  break;
              }
              break;
            case 3:
              if (key != 0) {
                menuMode = 0;
              }
              break;
            case 4:
              {
                int pending = -1;
                // Nothing happens, keys included, until teleportStep has reached
                // teleportFrames.length. Only then does the teleport run.
                if (teleportStep >= teleportFrames.length) {
                  int[] item = Player.bagItems[slotIds[cursorIndex]];
                  MapEngine.reset();
                  ResourceLoader.releaseMapImages();
                  // The old stage is kept so menuMode2 can be 1 after arriving from any stage
                  // other than 1. The player always lands on stage 1 at 380, 400 and the item
                  // loses one use.
                  int oldStage = ResourceLoader.stageId;
                  ResourceLoader.stageId = 1;
                  player.posX = 380;
                  player.posY = 400;
                  Player.removeItem(slotIds[cursorIndex], item[1]);
                  if (item[4] < 1) {
                    slotIds[cursorIndex] = -1;
                  }
                  cursorIndex = 0;
                  menuMode = 0;
                  changeState(4);
                  menuMode2 = oldStage != 1 ? 1 : 0;
                  setSubState(0);
                }
                break;
              }
            case 5:
              if (key != 5 && key != 6) {
                break;
              }
              listCursor = 0;
              itemCursor = 0;
              menuMode = 0;
              break;
            default:
              break;
          }
          break;
        case 3:
          if (menuMode == 0) {
            switch (key) {
              case 1:
                cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                break;
              case 2:
                cursorIndex = (cursorIndex >= 2) ? 2 : ++cursorIndex;
                break;
              case 5:
                menuMode = 1;
                break;
              case 6:
                cursorIndex = 0;
                menuPage = 0;
                break;
              default:
                break;
            }
            break;
          }
          switch (key) {
            case 6:
              menuMode = 0;
              break;
            default:
              break;
          }
          break;
        case 4:
          switch (key) {
            case 1:
              cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
              break;
            case 2:
              if (itemCount == 0) {
                cursorIndex = 0;
                break;
              }
              cursorIndex = (cursorIndex >= itemCount - 1) ? itemCount - 1 : ++cursorIndex;
              break;
            case 6:
              cursorIndex = 0;
              menuPage = 0;
              break;
            default:
              break;
          }
          break;
        case 5:
          {
            if (menuMode == 0) {
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex <= 0) ? 0 : --cursorIndex;
                  break;
                case 2:
                  cursorIndex = (cursorIndex >= 2) ? 2 : ++cursorIndex;
                  break;
                case 5:
                  menuMode = 1;
                  break;
                case 6:
                  cursorIndex = 0;
                  menuPage = 0;
                  break;
                default:
                  break;
              }
              break;
            }
            // Each hero's last index is its roleId - 1. mapIndex wraps from 0 to that last index
            // and back, so roleId must be at least 1.
            int[] lastIndex = {heroes[0].roleId - 1, heroes[1].roleId - 1, heroes[2].roleId - 1};
            switch (key) {
              case 1:
                {
                  int next;
                  if (this.mapIndex != 0) {
                    this.mapIndex = next = this.mapIndex - 1;
                  } else {
                    next = lastIndex[cursorIndex];
                  }
                  this.mapIndex = next;
                  break;
                }
              case 2:
                {
                  int next;
                  if (this.mapIndex != lastIndex[cursorIndex]) {
                    this.mapIndex = next = this.mapIndex + 1;
                  } else {
                    next = 0;
                  }
                  this.mapIndex = next;
                  break;
                }
              case 6:
                menuMode = 0;
                this.mapIndex = 0;
                break;
              default:
                break;
            }
            break;
          }
        case 7:
          if (menuMode == 0) {
            switch (key) {
              case 1:
                {
                  int next;
                  if (this.mapIndex != 0) {
                    this.mapIndex = next = this.mapIndex - 1;
                  } else {
                    next = 0;
                  }
                  this.mapIndex = next;
                  break;
                }
              case 2:
                {
                  int next;
                  // The system list has five entries, 0 to 4, and the cursor stops at both ends. 0
                  // is save, 1 is load, 2 is sound, 3 opens mode 4, and 4 returns to the title.
                  if (this.mapIndex != 4) {
                    this.mapIndex = next = this.mapIndex + 1;
                  } else {
                    next = 4;
                  }
                  this.mapIndex = next;
                  break;
                }
              case 5:
                cursorIndex = 0;
                if (this.mapIndex == 0) {
                  // When no save info can be read, eight empty slot values are used so the slot
                  // list can still be drawn.
                  if (!ResourceLoader.loadSaveInfo()) {
                    ResourceLoader.saveSlots = new int[8];
                  }
                  menuMode = 1;
                  saveLoadState = 0;
                  break;
                }
                if (this.mapIndex == 1) {
                  if (!ResourceLoader.loadSaveInfo()) {
                    ResourceLoader.saveSlots = new int[8];
                  }
                  menuMode = 2;
                  saveLoadState = 0;
                  break;
                }
                if (this.mapIndex == 2) {
                  menuMode = 3;
                  break;
                }
                if (this.mapIndex == 3) {
                  menuMode = 4;
                  break;
                }
                // back to the title: reset progress and take off all equipment
                ResourceLoader.cursorIndex = 0;
                this.mapIndex = 0;
                storyProgress = 0;
                gameMode = 2;
                ResourceLoader.stageId = 0;
                ResourceLoader.questFlags = new int[13];
                // Every worn slot, extra bytes included, is set to -1. A new game then starts with
                // nothing equipped.
                for (int i = 0; i < Player.wornEquipment.length; i++) {
                  for (int j = 0; j < Player.wornEquipment[i].length; j++) {
                    Player.wornEquipment[i][j] = -1;
                  }
                }
                changeState(3);
                break;
              case 6:
                menuPage = 0;
                this.mapIndex = 0;
                menuMode = 0;
                cursorIndex = 0;
                break;
              default:
                break;
            }
            break;
          }
          if (menuMode == 1) {
            if (saveLoadState == 0) {
              switch (key) {
                case 1:
                  // Save slots are 0 to 3, and the cursor stops at both ends.
                  cursorIndex = (cursorIndex != 0) ? --cursorIndex : 0;
                  break;
                case 2:
                  cursorIndex = (cursorIndex != 3) ? ++cursorIndex : 3;
                  break;
                case 5:
                  // saveLocked blocks saving and shows state 3. saveGame runs only after checkSlot
                  // and saveToSlot have both succeeded, and then shows state 1. Any failure shows
                  // state 2.
                  if (!saveLocked) {
                    if (ResourceLoader.checkSlot(cursorIndex) && ResourceLoader.saveToSlot(cursorIndex)) {
                      saveGame();
                      saveLoadState = 1;
                    } else {
                      saveLoadState = 2;
                    }
                  } else {
                    saveLoadState = 3;
                  }
                  this.mapIndex = 0;
                  break;
                case 6:
                  menuMode = 0;
                  cursorIndex = 0;
                  saveLoadState = 0;
                  playMusic(7);
                  break;
                default:
                  break;
              }
              break;
            }
            // A result message closes on a nonzero key, but only if loadSaveInfo then succeeds. If
            // it fails, the message stays up.
            if (key != 0 && ResourceLoader.loadSaveInfo()) {
              saveLoadState = 0;
            }
            break;
          }
          if (menuMode == 2) {
            if (saveLoadState == 0) {
              switch (key) {
                case 1:
                  cursorIndex = (cursorIndex != 0) ? --cursorIndex : 0;
                  break;
                case 2:
                  cursorIndex = (cursorIndex != 3) ? ++cursorIndex : 3;
                  break;
                case 5:
                  loadGame(cursorIndex);
                  break;
                case 6:
                  menuMode = 0;
                  cursorIndex = 0;
                  saveLoadState = 0;
                  playMusic(7);
                  break;
                default:
                  break;
              }
              break;
            }
            if (key != 0) {
              saveLoadState = 0;
            }
            break;
          }
          if (menuMode == 3) {
            switch (key) {
              case 5:
                // Sound toggles on key 5. Turning it back on restarts the track stored in musicId.
                if (ResourceLoader.soundEnabled) {
                  ResourceLoader.soundEnabled = false;
                  ResourceLoader.stopMusic();
                  break;
                }
                ResourceLoader.soundEnabled = true;
                ResourceLoader.startMusic(musicId);
                break;
              case 6:
                menuMode = 0;
                cursorIndex = 0;
                playMusic(7);
                break;
              default:
                break;
            }
            break;
          }
          if (menuMode == 4) {
            switch (key) {
              case 1:
                // This page wraps the cursor over 0 to 2 instead of stopping at the ends.
                cursorIndex = (cursorIndex != 0) ? --cursorIndex : 2;
                break;
              case 2:
                cursorIndex = (cursorIndex != 2) ? ++cursorIndex : 0;
                break;
              case 6:
                menuMode = 0;
                cursorIndex = 0;
                playMusic(7);
                break;
              default:
                break;
            }
          }
          break;
        default:
          break;
      }
    }
  }
}
