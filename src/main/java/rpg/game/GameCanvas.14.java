package rpg.game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    static int menuMode2;
    static int cursorIndex;
    static int itemCursor;
    static int listCursor;
    static int menuMode;
    static int[] slotIds;
    static int chapter;
    static int stepCount;
    static int timerCount;
    static int animCounter;
    static int frameCount2;
    static int pauseCount;
    static int npcCursor;
    static int taskIndex;
    static int[] frameTable;
    static boolean inputLocked;
    static int fadeProgress;
    static int colTotal;
    static int bonusCounter;
    static int dropCounter;
    static int hitCounter;
    static int waitCount;
    static int cursorFrame;
    static int[] damageValues;
    static int[] npcFlags;
    static int scrollOffset;
    static String statusText;

    static final byte ITEM_COUNT = 4;
    static final byte SKILL_COUNT = 6;
    public static final byte[][] npcFrames;

    static boolean chaseCam;

    static final byte MAX_CARDS = 3;

    static final byte MODE_BATTLE = 2;

    static final int ACTION_ATTACK = 1;
    static final int FLAG_READY = 1;
    static final byte STATE_MAX = 10;
    static final byte STATE_ENDING = 9;
    static final byte SCENE_BATTLE = 7;
    static final byte ENTRY_SIZE = 6;

    static int frameTick;

    static ChaseController camera2;
    static ResourceLoader battleManager;
    static BattleUnit[] heroes;
    static Creature[][] actors;
    static BattleUnit2[] enemies;
    static Effect[] effects;
    static Effect[] allies;
    static Trap[] effectSprites;
    static boolean cartoonReady;

    static boolean skipIntro;

    private static void applySetting(int len) {
        npcCursor = 0;

        short[] list = new short[ResourceLoader.maxPartySize];

        for (int i = 0; i < len; i++) {

            for (int j = 0; j < ResourceLoader.maxPartySize; j++) {
                // The visibility test only decides whether row values are copied; each trap is
                // rebuilt from npcCursor's row of trapData either way.
                if (!effectSprites[i].visible) {

                    list[j] = ResourceLoader.trapData[npcCursor
                      * ResourceLoader.maxPartySize + j];
                }

            }
            effectSprites[i] = new Trap(list);
            ResourceLoader.loadTrapImages(list[1]);
            npcCursor++;
        }
    }

    static void addNpc(short[] npcData) {
        for (int i = 0; i < effectSprites.length; i++) {
            if (!effectSprites[i].visible) {
                effectSprites[i].setup(npcData, i);
                return;
            }
        }
    }

    static int enemyCount;

    static byte[] eventStates;

    static void loadCartoonRows(int row, int rows) {
        short[] npcData = new short[ResourceLoader.maxItemSlots];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < ResourceLoader.maxItemSlots; j++) {
                npcData[j] = ResourceLoader.doorData[row
                  * ResourceLoader.maxItemSlots + j];
            }
            addNpc(npcData);
            // Every door row loads trap image 16.
            ResourceLoader.loadTrapImages(16);

            row++;
        }
    }

    static void loadSprites() {
        // Trap rows come first in effectSprites, followed by the door rows whose column 9 matches
        // the current stage.
        int len = ResourceLoader.trapData.length / ResourceLoader.maxPartySize;
        int row = -1;
        int rows = 0;
        // count the door rows of the current stage and remember the first one
        for (int i = 0; i < ResourceLoader.doorData.length / ResourceLoader.maxItemSlots; i++) {
            if (ResourceLoader.stageId == ResourceLoader.doorData[9 + i * ResourceLoader.maxItemSlots]) {
                rows++;
                if (row == -1) {
                    row = i;
                }
            }
        }

        effectSprites = new Trap[len + rows];

        for (int i = 0; i < len + rows; i++) {
            effectSprites[i] = new Trap();
        }

        if (effectSprites == null) {
            return;
        }

        applySetting(len);
        // If no door row matches, row stays -1 and rows is 0, so nothing is read.
        loadCartoonRows(row, rows);
        System.gc();
    }

    static void loadScene() {
        try {
            battleManager.loadSkipTables();
            ResourceLoader.findMapIndex();

            battleManager.loadMapData();
            battleManager.loadRoleData();
            battleManager.loadFrameData();
            battleManager.loadEffectData();

            ResourceLoader.loadScriptArrays(0);
            ResourceLoader.loadScriptArrays(2);
            if (menuMode2 != 10) {
                battleManager.loadNpcData();
                battleManager.loadTrapData();
                battleManager.loadDoorData();
                loadSprites();
                createNpcs();
                battleManager.loadShopData();

                if (menuMode2 == 1) {
                    battleManager.buildMinimap();
                }
            } else {
                loadCartoonActors();
                if (Creature.demoPhase == 5
                  || Creature.demoPhase == 7
                  || Creature.demoPhase == 8) {
                    battleManager.loadTrapData();
                    battleManager.loadDoorData();
                    loadSprites();
                }
            }
            ResourceLoader.loadStatusImages();

            fadeProgress = 0;
            System.gc();

        } catch (Exception e) {
            System.out.println(" load scene res : " + e);
        }
    }

    static void applyItemBonus(int kind, int newItem, int oldItem, int heroIndex) {
        switch (kind) {
            case 10:
            case 9:
            case 8:
                if (newItem != -1) {
                    if (oldItem != -1) {
                        // Slot kinds 8 to 10 change attack by column 5 of the item table, and
                        // kinds 5 to 7 change defense by the same column; a swap applies only the
                        // difference, so equipping then unequipping returns the stat to its start.
                        heroes[heroIndex].attack += ResourceLoader.itemTable[newItem][5] - ResourceLoader.itemTable[oldItem][5];
                    } else {
                        heroes[heroIndex].attack += ResourceLoader.itemTable[newItem][5];
                    }
                } else {
                    // A null-to-null change (both -1) would index row -1 and throw, so callers
                    // must pass at least one real item.
                    heroes[heroIndex].attack -= ResourceLoader.itemTable[oldItem][5];
                }
                break;
            case 7:
            case 6:
            case 5:
                if (newItem != -1) {
                    if (oldItem != -1) {
                        heroes[heroIndex].defense += ResourceLoader.itemTable[newItem][5] - ResourceLoader.itemTable[oldItem][5];
                    } else {
                        heroes[heroIndex].defense += ResourceLoader.itemTable[newItem][5];
                    }
                } else {
                    heroes[heroIndex].defense -= ResourceLoader.itemTable[oldItem][5];
                }
                break;
            case 4:
                if (newItem != -1) {
                    if (oldItem != -1) {
                        // Kind 4 adds column 7 to maxHp and column 8 to magic in full, but only
                        // 10% of column 6 to attack and of column 5 to defense; integer division
                        // truncates, so a swap of 15 to 24 adds (24-15)*10/100 = 0, while
                        // unequipping removes 24*10/100 = 2 instead of the 2 that was added, so
                        // stats can drift across swaps.
                        heroes[heroIndex].maxHp += (ResourceLoader.itemTable[newItem][7] - ResourceLoader.itemTable[oldItem][7]) * 100 / 100;
                        heroes[heroIndex].magic += ResourceLoader.itemTable[newItem][8] - ResourceLoader.itemTable[oldItem][8];
                        heroes[heroIndex].attack += (ResourceLoader.itemTable[newItem][6] - ResourceLoader.itemTable[oldItem][6]) * 10 / 100;
                        heroes[heroIndex].defense += (ResourceLoader.itemTable[newItem][5] - ResourceLoader.itemTable[oldItem][5]) * 10 / 100;
                    } else {
                        heroes[heroIndex].maxHp += ResourceLoader.itemTable[newItem][7] * 100 / 100;
                        heroes[heroIndex].magic += ResourceLoader.itemTable[newItem][8] * 100 / 100;
                        heroes[heroIndex].attack += ResourceLoader.itemTable[newItem][6] * 10 / 100;
                        heroes[heroIndex].defense += ResourceLoader.itemTable[newItem][5] * 10 / 100;
                    }
                } else {
                    heroes[heroIndex].maxHp -= ResourceLoader.itemTable[oldItem][7] * 100 / 100;
                    heroes[heroIndex].magic -= ResourceLoader.itemTable[oldItem][8];
                    heroes[heroIndex].attack -= ResourceLoader.itemTable[oldItem][6] * 10 / 100;
                    heroes[heroIndex].defense -= ResourceLoader.itemTable[oldItem][5] * 10 / 100;
                }
                break;
        }
    }

    void nextFrame() {
        int i = slotIds[listCursor];

        int[] slot = ChaseController.activeSlots[i];
        // The previous item id is read before the slot is overwritten, because it decides both the
        // stat delta and whether the old item is returned to the list.
        byte old = ChaseController.slotFlags[cursorIndex][itemCursor];
        byte[] iData = new byte[11];

        ChaseController.slotFlags[cursorIndex][itemCursor] = (byte) slot[0];

        if (old != -1) {
            // Bytes 5 to 15 of the equipped slot hold the item's eleven extra fields; they are
            // saved before being overwritten so they can follow the old item back into the list.
            System.arraycopy(ChaseController.slotFlags[cursorIndex], 5,
              iData, 0, iData.length);
        }

        for (int j = 5; j < 16; j++) {
            ChaseController.slotFlags[cursorIndex][j] = (byte) slot[j];
        }
        applyItemBonus(slot[1], slot[0], old, cursorIndex);

        // The chosen list entry is released first and the old item is registered afterwards,
        // giving it the same list index; its saved extra fields are then written back into that
        // entry.
        ChaseController.releaseSlot(slotIds[listCursor], slot[1]);
        if (old != -1) {

            ChaseController.registerSlot(old, ResourceLoader.itemTable[old][1],
              ResourceLoader.itemTable[old][2],
              ResourceLoader.itemTable[old][ResourceLoader.itemTable[old].length - 1],
              false, slotIds[listCursor]);

            for (int j = 0; j < iData.length; j++) {

                ChaseController.activeSlots[slotIds[listCursor]][5 + j] = iData[j];
            }
        } else {
            for (int j = 0; j < 11; j++) {

                ChaseController.activeSlots[slotIds[listCursor]][5 + j] = -1;
            }
            // With nothing to swap back, the list position is cleared so the menu no longer shows
            // the item.
            slotIds[listCursor] = -1;
        }
        menuMode = MODE_BATTLE;
    }

    public static void createObjects() {
        camera2 = new ChaseController();
        battleManager = new ResourceLoader();
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new BattleUnit();
            heroes[i].active = false;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect();
        }
        for (int i = 0; i < allies.length; i++) {
            allies[i] = new Effect();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new BattleUnit2();
        }
        ChaseController.initTables();
        ResourceLoader.cursorIndex = 0;
    }

    static void createNpcs() {
        try {
            // Stage 57 during task 16 creates no NPCs at all.
            if (ResourceLoader.stageId == 57 && taskIndex == 16) {
                return;
            }
            if (menuMode2 == 1) {
                ResourceLoader.restoreNpcPositions = false;
            }
            npcCursor = 0;
            for (int i = 0; i < ResourceLoader.npcData.length / ResourceLoader.npcFieldCount; i++) {
                int group = 0;
                short[] npc = new short[ResourceLoader.npcFieldCount];
                // Types above 38 go to actor group 1, all others to group 0.
                if (ResourceLoader.npcData[0 + i * ResourceLoader.npcFieldCount] > 38) {
                    group = 1;
                }
                int slot = findFreeNpcSlot(group);
                if (slot > -1) {
                    // types 29..38 are only created while their flag is clear
                    if (ResourceLoader.npcData[0 + i * ResourceLoader.npcFieldCount] <= 28
                      || ResourceLoader.npcData[0 + i * ResourceLoader.npcFieldCount] > 38
                      || ResourceLoader.npcData[0 + i * ResourceLoader.npcFieldCount] > 28
                      && ResourceLoader.npcData[0 + i * ResourceLoader.npcFieldCount] <= 38
                      && npcFlags[ResourceLoader.npcData[0 + i * ResourceLoader.npcFieldCount] - 29] == 0) {
                        for (int j = 0; j < ResourceLoader.npcFieldCount; j++) {
                            // The copy reads by npcCursor, not by i, so the row copied only
                            // matches row i while npcCursor advances once for every row that found
                            // a free slot; a row with no free slot advances i alone.
                            npc[j] = ResourceLoader.npcData[npcCursor * ResourceLoader.npcFieldCount + j];
                        }
                        // Saved positions are four ints per NPC (x, y, third field, facing) and
                        // are applied only on a normal stage entry to group-0 NPCs; they are
                        // dropped after the last row so they are applied once.
                        if (ResourceLoader.restoreNpcPositions && menuMode2 == 0 && group == 0) {
                            npc[2] = (short) ResourceLoader.savedNpcPositions[i * 4];
                            npc[3] = (short) ResourceLoader.savedNpcPositions[i * 4 + 1];
                            npc[4] = (short) ResourceLoader.savedNpcPositions[i * 4 + 2];
                            // Facing is written to actors[0][i] by row index while the NPC itself
                            // is initialised in actors[group][slot], so the two agree only when
                            // the row index equals the free slot.
                            actors[0][i].facing = ResourceLoader.savedNpcPositions[i * 4 + 3];
                            if (i == ResourceLoader.npcData.length / ResourceLoader.npcFieldCount - 1) {
                                ResourceLoader.restoreNpcPositions = false;
                                ResourceLoader.savedNpcPositions = null;
                            }
                        }
                        actors[group][slot].initNpc(npc, slot);
                        // Types 2, 27 and 28 use recolored actor images; the color tables are
                        // indexed from actor image 6, so their image id must be 6 or more.
                        if (npc[0] != 2 && npc[0] != 27 && npc[0] != 28) {
                            ResourceLoader.loadActorImage(npc[1]);
                        } else {
                            ResourceLoader.loadColorArrays(3);
                            if (ResourceLoader.actorImages[npc[1]] == null) {
                                ResourceLoader.actorImages[npc[1]] = ResourceLoader.loadRecoloredImage("/res/actor/p"
                                  + npc[1] + ".png", ResourceLoader.npcColorA[npc[1] - 6],
                                  ResourceLoader.npcColorB[npc[1] - 6], false);
                            }
                        }
                        // The task message is built once, the first time an NPC matches the
                        // current task's state: state 0 and 2 compare field 3 of this and the next
                        // task row, state 1 compares field 4.
                        if ((eventStates[taskIndex] == 0 && npc[0] == eventData[taskIndex][3]
                          || eventStates[taskIndex] == 2 && npc[0] == eventData[taskIndex + 1][3]
                          || eventStates[taskIndex] == 1 && npc[0] == eventData[taskIndex][4])
                          && ResourceLoader.taskMessage == null) {
                            ResourceLoader.taskMessage = ResourceLoader.wrapText(ResourceLoader.readText(3, "taskmsg"));
                        }
                        npcCursor++;
                        continue;
                    }
                    npcCursor++;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("create NPC error ,ex = " + e);
        }
    }

    static void loadCartoonActors() {
        try {
            if (Creature.ROUTES[Creature.demoPhase] != null) {

                int len = Creature.ROUTES[Creature.demoPhase].length / ENTRY_SIZE;

                for (int i = 0; i < len; i++) {
                    short[] routeSlot = new short[ENTRY_SIZE];
                    for (int j = 0; j < ENTRY_SIZE; j++) {
                        routeSlot[j] = Creature.ROUTES[Creature.demoPhase][j + i
                          * ENTRY_SIZE];
                    }
                    int s = findFreeNpcSlot(routeSlot[0]);
                    if (s != -1) {
                        actors[routeSlot[0]][s].restart(routeSlot);
                        if ((Creature.demoPhase == 2 || Creature.demoPhase == 4)
                          && routeSlot[1] == 7) {
                            ResourceLoader.loadColorArrays(3);
                            if (ResourceLoader.actorImages[routeSlot[1]] == null) {
                                ResourceLoader.actorImages[routeSlot[1]] = ResourceLoader.loadRecoloredImage("/res/actor/p"
                                  + routeSlot[1] + ".png", ResourceLoader.npcColorA[routeSlot[1] - 6],
                                  ResourceLoader.npcColorB[routeSlot[1] - 6], false);
                            }
                        } else {
                            ResourceLoader.loadActorImage(routeSlot[1]);
                        }
                    }
                }
            }
            if (Creature.demoPhase == 7) {
                ResourceLoader.extraImage = Image.createImage("/res/boss.png");
            }
            if (Creature.demoPhase == 8) {
                ResourceLoader.extraImage = Image.createImage("/res/boss1.png");
            }

            System.gc();
        } catch (Exception e) {
            System.out.println(" load cartoon actor er : " + e);
        }
    }

    static void resetActors() {
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < actors[i].length; j++) {
                // A null actor stops the whole reset early, so counters after the loops are left
                // unchanged; actors must be filled before the first call.
                if (actors[i][j] == null) {
                    return;
                }
                if (actors[i][j].fresh) {
                    actors[i][j].frameIndex = 0;
                    actors[i][j].fresh = false;
                }
            }
        }
        frameCount2 = 0;
        colTotal = 0;
        bonusCounter = 0;
        dropCounter = 0;
        hitCounter = 0;
        frameTick = 0;
    }

    static void enterStage(int mode) {
        resetActors();
        if (mode == 0) {
            ResourceLoader.loadActorImage(0);
        }

        Creature.demoPhase = mode;
        ResourceLoader.stageId = Creature.ACTIONS[mode][0];

        camera2.setPosition(Creature.ACTIONS[mode][1], Creature.ACTIONS[mode][2]);
        camera2.setFrameSet(Creature.ACTIONS[mode][3]);
        camera2.frameIndex = 0;
        camera2.nextState = camera2.state = 1;
        camera2.setSpeed(Creature.ACTIONS[mode][8]);

        menuMode2 = 10;
        // STATE_MAX - 6 is 4; menuMode2 10 marks a cutscene stage, where loadScene creates route
        // actors instead of NPCs.
        changeState(STATE_MAX - 6);
    }

    static int countHeroesInState() {
        int count = 0;
        for (int i = 0; i < heroes.length; i++) if (heroes[i].state == 8) {
            count++;
        }
        return count;
    }

    static int findFreeNpcSlot(int index) {
        for (int i = 0; i < actors[index].length; i++) if (!actors[index][i].fresh) {
            return i;
        }
        return -1;
    }

    static void loadFight() {
        clearFlags();

        for (int i = 0; i < order.length; i++) {

            order[i] = (byte) i;
        }

        animCounter = 0;
        frameCount2 = 0;

        ResourceLoader.cursorIndex = 0;
        ResourceLoader.fightTurn = 0;
        ResourceLoader.saveSlot = 0;
        ResourceLoader.queuedStage = ChaseController.slotFlags[0][7];

        battleOrder = new byte[enemyCount];

        byte[] lancerList = new byte[]{14, 18, 20};

        try {
            for (int i = 0; i < heroes.length; i++) {
                // The first hero gets id 1 and the others i+2, so id 2 is never used by a hero;
                // damage values are stored as two entries per hero.
                heroes[i].reset(i == 0 ? 1 : i + 2, heroes[i].power,
                  damageValues[i * 2], damageValues[i * 2 + 1],
                  heroes[i].hp,
                  heroes[i].maxHp,
                  heroes[i].attack,
                  heroes[i].defense,
                  heroes[i].speed,
                  heroes[i].resistance,
                  heroes[i].extra1,
                  heroes[i].extra2,
                  heroes[i].magic, i,
                  heroes[i].extra3,
                  heroes[i].extra4,
                  heroes[i].extra5, heroes[i].levelUps);
            }

            for (int i = 0; i < ITEM_COUNT; i++) {
                ResourceLoader.keyHistory[i] = (byte) i;
            }

            // Chapters 44 (intro not skipped, event 5 in state 1) and 50 are fixed single-enemy
            // fights: type 34 on stage 0, otherwise 32 or 33.
            if ((chapter == 44 && !skipIntro && eventStates[5] == 1) || chapter == 50) {
                if (ResourceLoader.stageId == 0) {
                    enemies[0].init(ResourceLoader.itemStats[34], 0, ResourceLoader.hudOffsets[0],
                      ResourceLoader.hudOffsets[1], 34, false);
                    ResourceLoader.loadEnemyImages(34);
                } else {
                    int eId = chapter == 44 ? 32 : 33;
                    enemies[0].init(ResourceLoader.itemStats[eId],
                      0, ResourceLoader.hudOffsets[0], ResourceLoader.hudOffsets[1], eId, false);
                    ResourceLoader.loadEnemyImages(eId);
                }
            } else {
                byte ee = 0;
                for (int i = 0; i < enemyCount; i++) {
                    // The map index is one-based here, so mapIndex 0 would index -1 and throw,
                    // which the catch below only logs.
                    ee = ResourceLoader.otherData[ResourceLoader.mapIndex - 1][ResourceLoader.randomRange(0,
                      ResourceLoader.otherData[ResourceLoader.mapIndex - 1].length)];

                    battleOrder[i] = ee;
                    if (enemyCount == 3) {
                        // In a three-enemy fight, a 25 or 26 in slot 1 or 2 makes slots 1 and 2 be
                        // rewritten from lancerList, so those two types are replaced instead of
                        // kept as rolled.
                        if (battleOrder[1] == 25 || battleOrder[1] == 26
                          || battleOrder[2] == 25 || battleOrder[2] == 26) {
                            if (i == 1) {
                                // A 25 in slot 1 becomes 14 or 18 depending on whether a roll from
                                // randomRange(1, 11) is even; any other value there becomes 20.
                                ee = battleOrder[i] == 25 ? lancerList[(ResourceLoader.randomRange(1,
                                  11) % 2) == 0 ? 0 : 1] : lancerList[2];
                            } else if (i == 2) {
                                // A 25 in slot 2 copies the already rewritten slot 1, otherwise
                                // slot 2 becomes 20; this relies on slot 1 having been rewritten
                                // on the previous pass.
                                ee = battleOrder[i] == 25
                                  ? battleOrder[1]
                                  : lancerList[2];
                            }
                            battleOrder[i] = ee;
                        } else {
                            // Without types 25 or 26, the third enemy is pulled toward matching
                            // the second: if the first two differ and the third equals the first,
                            // or if the first two match and the third differs, it takes slot 1's
                            // type.
                            if (i == 2) {
                                if (battleOrder[0] != battleOrder[1]) {
                                    if (ee == battleOrder[0]
                                      && ee != battleOrder[1]) {
                                        ee = battleOrder[1];
                                    }
                                } else if (ee != battleOrder[1]) {
                                    ee = battleOrder[1];
                                }
                            }
                        }
                    }
                    enemies[i].init(ResourceLoader.itemStats[ee], i,
                      ResourceLoader.hudOffsets[(enemyCount - 1) * enemyCount + i * 2], ResourceLoader.hudOffsets[(enemyCount - 1)
                        * enemyCount + (i * 2 + 1)], ee, chapter > 39);

                    ResourceLoader.loadEnemyImages(ee);
                }
            }
            cursorFrame = 0;
            resetUnitStats();
            ResourceLoader.loadFightImages();

        } catch (Exception e) {
            System.out.println(" load fight res err : " + e);
        }
    }

    static int findFreeSlot() {
        for (int i = 0; i < slotIds.length; i++) {
            if (slotIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    static int battleCount;

    static void filterBattleRows(int minType) {
        battleCount = 0;
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
        itemCount = 0;
        for (int i = 0; i < ChaseController.activeSlots.length; i++) {
            if (minType == 25) {
                // With minType 25 the list keeps types 26 to 40 and those above 92; any other
                // minType keeps everything at or above it.
                if ((ChaseController.activeSlots[i][0] > minType
                  && ChaseController.activeSlots[i][0] <= 40) || ChaseController.activeSlots[i][0] > 92) {
                    int slot = findFreeSlot();
                    if (slot != -1) {
                        slotIds[slot] = i;
                    }
                    // itemCount counts every match even after slotIds is full, so it can exceed
                    // the number of usable entries.
                    itemCount++;
                }
            } else if (ChaseController.activeSlots[i][0] >= minType) {
                int slot = findFreeSlot();
                if (slot != -1) {
                    slotIds[slot] = i;
                }
                itemCount++;
            }
        }
    }

    static void filterByType(int type) {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
        itemCount = 0;
        for (int i = 0; i < ChaseController.activeSlots.length; i++) {
            if (ChaseController.activeSlots[i][1] == type) {
                int slot = findFreeSlot();
                if (slot != -1) {
                    slotIds[slot] = i;
                }
                itemCount++;
            }
        }
    }

    static int itemCount;

    static void filterEffects(int skillType) {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }

        itemCount = 0;
        for (int i = 0; i < ChaseController.entryTable.length; i++) {
            if (ChaseController.entryTable[i][0] != -1) {
                int slot = findFreeSlot();
                // skillType -1 lists every occupied entry.
                if (skillType == -1) {
                    if (slot != -1) {
                        slotIds[slot] = i;
                    }
                    itemCount++;
                } else {
                    if (ChaseController.entryTable[i][1]
                      == skillType) {
                        if (slot != -1) {
                            slotIds[slot] = i;
                        }
                        itemCount++;
                    }
                }
            }
        }
    }

    static void filterOthers(int skillType) {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }

        itemCount = 0;
        for (int i = 0; i < ChaseController.entryTable.length; i++) {
            if (ChaseController.entryTable[i][0] != -1) {
                int slot = findFreeSlot();
                if (ChaseController.entryTable[i][1]
                  != skillType) {
                    if (slot != -1) {
                        slotIds[slot] = i;
                    }
                    itemCount++;
                }
            }
        }
    }

    // the last element of the array is never handed out
    static Sprite findFreeSprite(Sprite[] spriteArray) {
        for (int i = 0; i < spriteArray.length - 1; i++) {
            if (!spriteArray[i].fresh) {
                return spriteArray[i];
            }
        }
        return null;
    }

    static int findFreeEffect() {
        for (int i = 0; i < effects.length; i++) if (!effects[i].active) {
            return i;
        }
        return -1;
    }

    static void pauseGame() {
        if (effects == null) {
            return;
        }

        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                if (effects[i].active) {
                    effects[i].nextFrame();

                    // An effect whose target enemy went inactive is stopped and releases that
                    // enemy's action mode; inactive effects still holding a target release it too.
                    if (effects[i].targetIndex != -1 && !enemies[effects[i].targetIndex].active) {
                        effects[i].active = false;

                        enemies[effects[i].targetIndex].actionMode = 0;
                        effects[i].targetIndex = -1;
                    }
                } else {
                    if (effects[i].targetIndex != -1) {
                        enemies[effects[i].targetIndex].actionMode = 0;
                        effects[i].targetIndex = -1;
                    }
                }
            }
        }
    }

    static void resetSession() {
        // Only the first length-3 overlays animate; the last three serve as bubbles.
        for (int i = 0; i < allies.length - 3; i++) if (allies[i].active) {
            allies[i].nextFrameOrStop();
        }
    }

    static void drawEffects(Graphics graphics) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active) {
                effects[i].update(graphics);
            }
        }
    }

    static int findFreeOverlay() {
        for (int i = 0; i < allies.length - 3; i++) if (!allies[i].active) {
            return i;
        }
        return -1;
    }

    // the slots from index 3 on hold the bubbles
    static int findFreeOverlayFromThree() {
        for (int i = 3; i < allies.length; i++) {
            if (!allies[i].active) {
                return i;
            }
        }
        return -1;
    }

    static void drawOverlays(Graphics graphics) {
        for (int i = 0; i < allies.length - 3; i++) {
            if (allies[i].active) {
                // The clip is reset to the full 240x320 screen because earlier drawing may have
                // narrowed it.
                graphics.setClip(0, 0, 240, 320);

                allies[i].update(graphics);
            }
            // Each loop pass also draws the bubble three slots ahead, so the bubble slots must
            // number exactly three for every index to be covered.
            allies[3 + i].drawBubble(graphics);
        }
    }

    static void addOverlay(int frame, int x, int y, boolean important) {
        int fi = findFreeOverlayFromThree();
        if (fi != -1) {
            allies[fi].showBubble(frame, x, y, important);
        }
    }

    static boolean allOverlaysFree() {
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].active) {
                return false;
            }
        }
        return true;
    }

    static void updateNpcs() {
        if (menuMode2 == 10 || menuMode2 == 11 || effectSprites == null) {
            return;
        }

        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i] == null || !effectSprites[i].visible) {
                continue;
            }
            effectSprites[i].update();
        }
    }

    static int findFreeVoid(int[] rect, int group) {
        for (int i = 0; i < actors[group].length; i++) {
            // Only live actors not in state 2 are tested; the updated flag is cleared on actors
            // that miss the rectangle.
            if (!actors[group][i].fresh || actors[group][i].nextState == 2) {
                continue;
            }
            if (actors[group][i].overlapsRect(rect)) {
                return i;
            }
            actors[group][i].updated = false;
        }
        return -1;
    }

    public static int frameCounter;
    static int frameCounter2;
    static int frameCounter3;

    int frameCounter5;

    static int frameCounter4;

    static boolean captureScreen;
    public static final short[][] eventData;
    static byte[] script;

    static byte[] order;
    static byte[] battleOrder;
}
