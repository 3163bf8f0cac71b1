/*
 * Controls a walking Creature and the shared view position ResourceLoader.viewX/viewY, runs a
 * scripted camera pan, and keeps two static slot tables. Each act call runs the idle or walking
 * branch: onCommand queues a direction, setState turns baseFrame into a velocity, and decide
 * either starts an encounter, stops at an actor, lets mapObjects[0] carry the walker, advances, or
 * calls avoidObstacle. advance, moveBy and placeBehind then ease the view through clampCamera.
 * startPursuit starts the pan and updatePhase steps it through phases 0 to 2, sharing the static
 * stepX, stepY and phase; drawFade reads the GameCanvas.frameTick that phase 2 raises. resetTables
 * must run before registerSlot and releaseSlot use entryTable and activeSlots.
 */
package rpg.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChaseController extends Creature {

	/**
	 * Three rows of 16 flags, each starting at -1; resetTables sets them all back to -1.
	 */
	static byte[][] slotFlags = { { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

	/**
	 * Counted entries: column 0 holds the id (-1 marks a free row), columns 1 to 3 hold kind, x
	 * and y, and column 4 holds the count. Java fills a new int array with 0, not -1, so no row
	 * reads as free until resetTables has run.
	 */
	static int[][] entryTable = new int[40][6];
	/**
	 * Full records copied from ResourceLoader.itemTable. Column 0 holds the id and -1 marks a free
	 * row. Until resetTables runs, every id is 0, so findFreeSlot returns -1.
	 */
	static int[][] activeSlots = new int[40][16];

	Creature partner;
	int turnCount;
	/**
	 * Per-call view (or marker) displacement during the pan; moveTowardTarget overwrites the pan's
	 * 12-step values with 8-step ones.
	 */
	static int stepX;
	static int stepY;
	/**
	 * Pan stage read by updatePhase: 0 pans the view and moves the marker, 1 wakes the matching
	 * map objects, 2 closes the fade and hands off.
	 */
	static int phase;
	static int targetId;
	static int targetTrapKind;
	/**
	 * View position when startPursuit ran; phase 2 restores the view to it, and chooseRange
	 * measures pan distance from it.
	 */
	int anchorX;
	int anchorY;
	/**
	 * Marker position in screen coordinates; it starts at this creature's own screen position.
	 */
	int cursorX;
	int cursorY;
	int focusX;
	int focusY;
	/**
	 * Last direction command: 0 to 3 from onCommand commands 1 to 4, or -1 when stopped.
	 * avoidObstacle and clampCamera read it.
	 */
	static int lastDirection = -1;
	/**
	 * Largest distance the view may move from the anchor during phase 0, set by chooseRange.
	 */
	int range;
	int mapWidth;
	int mapHeight;
	/**
	 * View position before the latest pan step; if clamping leaves both axes unchanged, the view
	 * is stuck and the marker moves instead.
	 */
	int prevX;
	int prevY;

	// rows of zoneStride values: stage id, area x, area y, area width, area height, event index
	static final short[] triggerZones = { 1, 384, 592, 64, 16, -1, 1, 385, 32, 64, 16, -1, 1, 664, 288, 16, 16, 8, 12, 160, 112, 32, 16, 2, 26, 48, 32, 32, 16, 4, 46, 288, 32, 80, 16, 12, 56, 224,
			18, 32, 16, 13, 57, 128, 304, 32, 16, 14 };
	/**
	 * Width of one triggerZones row. 48 values / 6 gives 8 zones.
	 */
	static int zoneStride = 6;
	/**
	 * Set to 1 only around setState calls in avoidObstacle, so setState starts the slide at
	 * frameIndex 2; it is reset to 0 at the end of avoidObstacle.
	 */
	static byte moving;

	public ChaseController() {
		this.kind = 0;
	}

	/**
	 * Places the creature at (x, y) as a 10 by 10 box in idle state 1 facing frame, stores money
	 * in ResourceLoader, and clears velocity.
	 */
	void begin(int x, int y, int frame, int money) {
		Sprite.setGame(Sprite.game);
		this.posX = x;
		this.posY = y;
		ResourceLoader.money = money;
		this.width = 10;
		this.height = 10;
		this.aggressive = true;
		this.fresh = true;
		this.frameSet = frame;
		this.baseFrame = frame;
		this.state = 1;
		this.nextState = 1;
		Sprite.defaultDelay = 0;
		this.dy = 0;
		this.dx = 0;
	}

	/**
	 * Same setup as begin without moving the creature or changing facing or money; it also raises
	 * ResourceLoader.restoreNpcPositions.
	 */
	void reset() {
		Sprite.setGame(Sprite.game);
		ResourceLoader.restoreNpcPositions = true;
		this.width = 10;
		this.height = 10;
		this.aggressive = true;
		this.fresh = true;
		Sprite.defaultDelay = 0;
		this.dy = 0;
		this.dx = 0;
	}

	/**
	 * Map size in pixels is the tile count shifted left 4, so tiles are 16 pixels. The pan
	 * direction points from the current view to the view that would centre the focus in the 240 by
	 * 320 screen. Example: with anchor (0, 0) and focus (400, 300), the vector is (280, 140). The
	 * two steps are 12 times the sinTable entry at dir, and at the entry a quarter turn on (10 of
	 * 40), shifted right 6 bits. Timers and phase restart at 0.
	 */
	void startPursuit(int targetX, int targetY, int id, int trapKind) {
		this.mapWidth = ResourceLoader.mapTiles[0].length << 4;
		this.mapHeight = ResourceLoader.mapTiles.length << 4;
		this.anchorX = ResourceLoader.viewX;
		this.anchorY = ResourceLoader.viewY;
		this.cursorX = ResourceLoader.toScreenX(this.posX);
		this.cursorY = ResourceLoader.toScreenY(this.posY);
		this.focusX = targetX;
		this.focusY = targetY;
		int dir = ResourceLoader.computeDirection(this.focusX - 240 / 2 - this.anchorX, this.focusY - 320 / 2 - this.anchorY);
		stepX = 12 * ResourceLoader.sinTable[dir] >> 6;
		stepY = 12 * ResourceLoader.sinTable[(dir + 10) % 40] >> 6;
		GameCanvas.frameTick = 0;
		GameCanvas.tick = 0;
		phase = 0;
		targetId = id;
		targetTrapKind = trapKind;
		chooseRange();
	}

	/**
	 * Range is the distance from the anchor to the target view. On each axis the target view is
	 * pinned to the map edge when the focus lies within half a screen of that edge, and is focus
	 * minus half a screen otherwise. Example: anchor (100, 0), focus (50, 500), map 640 high.
	 * focusX < 120 gives an x term of 100. focusY > 480 gives a y term of 640 - 320 - 0 = 320. The
	 * range is intSqrt(10000 + 102400), about 335.
	 */
	void chooseRange() {
		if (this.focusX < 240 / 2) {
			if (this.focusY < 320 / 2) {
				this.range = ResourceLoader.intSqrt(ResourceLoader.power(this.anchorX, 2) + ResourceLoader.power(this.anchorY, 2));
			} else if (this.focusY > this.mapHeight - 320 / 2) {
				this.range = ResourceLoader.intSqrt(ResourceLoader.power(this.anchorX, 2) + ResourceLoader.power(this.mapHeight - 320 - this.anchorY, 2));
			} else {
				this.range = ResourceLoader.intSqrt(ResourceLoader.power(this.anchorX, 2) + ResourceLoader.power(Math.abs(this.focusY - 320 / 2 - this.anchorY), 2));
			}
		} else if (this.focusX > this.mapWidth - 240 / 2) {
			if (this.focusY < 320 / 2) {
				this.range = ResourceLoader.intSqrt(ResourceLoader.power(this.mapWidth - 240 - this.anchorX, 2) + ResourceLoader.power(this.anchorY, 2));
			} else if (this.focusY > this.mapHeight - 320 / 2) {
				this.range = ResourceLoader.intSqrt(ResourceLoader.power(this.mapWidth - 240 - this.anchorX, 2) + ResourceLoader.power(this.mapHeight - 320 - this.anchorY, 2));
			} else {
				this.range = ResourceLoader.intSqrt(ResourceLoader.power(this.mapWidth - 240 - this.anchorX, 2) + ResourceLoader.power(Math.abs(this.focusY - 320 / 2 - this.anchorY), 2));
			}
		} else if (this.focusY < 320 / 2) {
			this.range = ResourceLoader.intSqrt(ResourceLoader.power(Math.abs(this.focusX - 240 / 2 - this.anchorX), 2) + ResourceLoader.power(this.anchorY, 2));
		} else if (this.focusY > this.mapHeight - 320 / 2) {
			this.range = ResourceLoader.intSqrt(ResourceLoader.power(Math.abs(this.focusX - 240 / 2 - this.anchorX), 2) + ResourceLoader.power(this.mapHeight - 320 - this.anchorY, 2));
		} else {
			this.range = ResourceLoader.intSqrt(ResourceLoader.power(Math.abs(this.focusX - 240 / 2 - this.anchorX), 2) + ResourceLoader.power(Math.abs(this.focusY - 320 / 2 - this.anchorY), 2));
		}
	}

	/**
	 * Without ResourceLoader.circleImage there is no marker to move, so the code only waits until
	 * GameCanvas.tick reaches 50. The marker has arrived when it lies within 20 pixels of the
	 * focus on x and at most 20 pixels above it on y. Once it arrives, the marker waits 50 ticks;
	 * the code then sets phase 1 and restarts tick, which updatePhase then counts to 30.
	 */
	void moveTowardTarget() {
		if (ResourceLoader.circleImage == null) {
			stepY = 0;
			stepX = 0;
			if (GameCanvas.tick >= 50) {
				phase = 1;
				GameCanvas.tick = 0;
			}
		} else {
			int dir = ResourceLoader.computeDirection(ResourceLoader.toScreenX(this.focusX) - this.cursorX, ResourceLoader.toScreenY(this.focusY) - this.cursorY);
			if (this.cursorX <= ResourceLoader.toScreenX(this.focusX) + 20 && this.cursorX >= ResourceLoader.toScreenX(this.focusX) - 20 && this.cursorY <= ResourceLoader.toScreenY(this.focusY)
					&& this.cursorY >= ResourceLoader.toScreenY(this.focusY) - 20) {
				stepY = 0;
				stepX = 0;
				if (GameCanvas.tick >= 50) {
					phase = 1;
					GameCanvas.tick = 0;
				}
			} else {
				stepX = 8 * ResourceLoader.sinTable[dir] >> 6;
				stepY = 8 * ResourceLoader.sinTable[(dir + 10) % 40] >> 6;
			}
			this.cursorX += stepX;
			this.cursorY += stepY;
		}
	}

	/**
	 * Phase 0 pans while the view is closer than range to the anchor, clamping it to the map. It
	 * moves the marker once the pan is stuck or finished.
	 */
	void updatePhase() {
		if (phase == 0) {
			if (ResourceLoader.intSqrt(ResourceLoader.power(Math.abs(ResourceLoader.viewX - this.anchorX), 2) + ResourceLoader.power(Math.abs(ResourceLoader.viewY - this.anchorY), 2)) < this.range) {
				this.prevX = ResourceLoader.viewX;
				this.prevY = ResourceLoader.viewY;
				ResourceLoader.viewX += stepX;
				ResourceLoader.viewY += stepY;
				if (ResourceLoader.viewX <= 0) {
					ResourceLoader.viewX = 0;
				} else if (ResourceLoader.viewX >= this.mapWidth - 240) {
					ResourceLoader.viewX = (short) (this.mapWidth - 240);
				}
				if (ResourceLoader.viewY <= 0) {
					ResourceLoader.viewY = 0;
				} else if (ResourceLoader.viewY >= this.mapHeight - 320) {
					ResourceLoader.viewY = (short) (this.mapHeight - 320);
				}
				if (this.prevX == ResourceLoader.viewX && this.prevY == ResourceLoader.viewY) {
					moveTowardTarget();
				}
			} else {
				moveTowardTarget();
			}
		} else {
			// Every fresh map object whose kind and trapKind match the ids from startPursuit is
			// set to state 1, once per object; the phase stays here until tick passes 30.
			if (phase == 1) {
				for (int i = 0; i < GameCanvas.mapObjects.length; i++) {
					if (GameCanvas.mapObjects[i].kind == targetId && GameCanvas.mapObjects[i].trapKind == targetTrapKind && GameCanvas.mapObjects[i].fresh
							&& GameCanvas.mapObjects[i].state != 1) {
						GameCanvas.mapObjects[i].state = 1;
					}
				}
				if (GameCanvas.tick > 30) {
					phase = 2;
				}
				return;
			}
			if (phase == 2) {
				// frameTick starts at 0 and grows by 3 per call. Call 54 brings it to 162, so the
				// hand-off runs on call 55, when drawFade's two bars of height frameTick cover all
				// 320 rows. The hand-off restores the anchored view, switches gameState to 4, and
				// clears the marker and previous-view values.
				if (GameCanvas.frameTick >= 160) {
					ResourceLoader.viewX = (short) this.anchorX;
					ResourceLoader.viewY = (short) this.anchorY;
					ResourceLoader.initView();
					GameCanvas.subState = 1;
					GameCanvas.gameState = 4;
					GameCanvas.wipeType = 5;
					GameCanvas.tick = 0;
					this.prevY = this.prevX = this.cursorY = this.cursorX = 0;
				} else {
					GameCanvas.frameTick += 3;
				}
			}
		}
	}

	/**
	 * Draws only while subState is 12: one black bar grows down from the top and one grows up from
	 * the bottom, each frameTick rows tall.
	 */
	static void drawFade(Graphics graphics) {
		if (GameCanvas.subState == 12) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, GameCanvas.frameTick);
			graphics.fillRect(0, 320 - GameCanvas.frameTick, 240, GameCanvas.frameTick);
		}
	}

	/**
	 * Ids 6 to 40 and 78 up are stored as full records in activeSlots; every other id is counted
	 * in entryTable. A slot of -1 asks findFreeSlot for a row, and the call returns false when
	 * none is free. Columns 0 to 9 are filled in every case. Kinds 4 to 7 leave columns 10 to 15
	 * as they were, while other kinds copy item data into 10, 14 and 15 and zero 11 to 13.
	 */
	static boolean registerSlot(int id, int kind, int x, int y, boolean flag, int slot) {
		if (id >= 6 && (id <= 40 || id >= 78)) {
			short[] data = ResourceLoader.itemTable[id];
			if (slot == -1) {
				slot = findFreeSlot();
			}
			if (slot == -1) {
				return false;
			}
			activeSlots[slot][0] = id;
			activeSlots[slot][1] = kind;
			activeSlots[slot][2] = x;
			activeSlots[slot][3] = y;
			activeSlots[slot][4] = data[4];
			switch (kind) {
			case 4:
			case 5:
			case 6:
			case 7:
				activeSlots[slot][5] = data[5];
				activeSlots[slot][6] = data[6];
				activeSlots[slot][7] = data[7];
				activeSlots[slot][8] = data[8];
				activeSlots[slot][9] = data[9];
				break;
			default:
				activeSlots[slot][5] = data[5];
				activeSlots[slot][6] = data[6];
				activeSlots[slot][7] = data[7];
				activeSlots[slot][8] = data[8];
				activeSlots[slot][9] = data[9];
				activeSlots[slot][14] = data[11];
				activeSlots[slot][15] = data[12];
				if (flag) {
					activeSlots[slot][10] = data[10];
				} else {
					activeSlots[slot][10] = data[10];
				}
				activeSlots[slot][13] = 0;
				activeSlots[slot][12] = 0;
				activeSlots[slot][11] = 0;
				break;
			}
			return true;
		}
		// A row already holding this id gains one in its count. Otherwise the first row with id -1
		// seen during the scan takes the new entry with count 1. Example: registering id 2 after
		// resetTables finds row 1 and raises its count to 2.
		int free = -1;
		for (int k = 0; k < entryTable.length; k++) {
			if (entryTable[k][0] == id) {
				entryTable[k][4]++;
				return true;
			}
			if (free == -1 && entryTable[k][0] == -1) {
				free = k;
			}
		}
		if (free != -1 && entryTable[free][0] == -1) {
			entryTable[free][0] = id;
			entryTable[free][1] = kind;
			entryTable[free][2] = x;
			entryTable[free][3] = y;
			entryTable[free][4] = 1;
			return true;
		}
		return false;
	}

	/**
	 * Linear scan for the first activeSlots row whose id column is -1; returns -1 when all 40 are
	 * taken.
	 */
	static int findFreeSlot() {
		for (int i = 0; i < activeSlots.length; i++) {
			if (activeSlots[i][0] == -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The type, not the id range, picks the table. Types 1 to 3 and 11 to 14 treat slot as an
	 * entryTable row: a count above 1 drops by one, and a count of 1 clears columns 0 to 4. Only
	 * that path returns true. Any other type wipes the whole activeSlots row and returns false
	 * even when a row was cleared.
	 */
	static boolean releaseSlot(int slot, int type) {
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 11:
		case 12:
		case 13:
		case 14:
			if (entryTable[slot][0] != -1) {
				if (entryTable[slot][4] > 1) {
					entryTable[slot][4]--;
					return true;
				}
				for (int k = 0; k < 5; k++) {
					entryTable[slot][k] = -1;
				}
				return true;
			}
			break;
		default:
			if (activeSlots[slot][0] != -1) {
				int j = activeSlots[slot].length;
				for (int k = 0; k < j; k++) {
					activeSlots[slot][k] = -1;
				}
			}
			break;
		}
		return false;
	}

	static void addMoney(int amount) {
		ResourceLoader.money += amount;
	}

	/**
	 * The balance is not checked, so it can drop below zero.
	 */
	static void subtractMoney(int amount) {
		ResourceLoader.money -= amount;
	}

	/**
	 * frameSet is taken from baseFrame here, so a direction chosen by onCommand or avoidObstacle
	 * takes effect only through this call. Velocity is always cleared first. In states 3 and 4,
	 * facings 0 and 1 move along -y and +y, and 2 and 3 along -x and +x. Speed is SPEED_TABLE[0]
	 * until turnCount reaches 10, then SPEED_TABLE[2]. While subState is 10, the walker keeps
	 * nextState 3 and no velocity.
	 */
	@Override
	public void setState(byte state) {
		this.state = state;
		this.frameSet = this.baseFrame;
		this.nextState = 1;
		if (this.state == 3 && moving != 0) {
			this.frameIndex = 2;
		} else {
			this.frameIndex = 0;
		}
		this.dx = 0;
		this.dy = 0;
		switch (this.state) {
		case 3:
		case 4:
			if (GameCanvas.subState == 10) {
				this.nextState = 3;
				break;
			}
			byte speedX = this.turnCount >= 10 ? Creature.SPEED_TABLE[2] : Creature.SPEED_TABLE[0];
			byte speedY = this.turnCount >= 10 ? Creature.SPEED_TABLE[2] : Creature.SPEED_TABLE[0];
			switch (this.frameSet) {
			case 0:
				this.dy = -speedY;
				break;
			case 1:
				this.dy = speedY;
				break;
			case 2:
				this.dx = -speedX;
				break;
			case 3:
				this.dx = speedX;
				break;
			default:
				break;
			}
			break;
		// State 6 flags GameCanvas.aborted and records this creature's screen position as damageX
		// and damageY.
		case 6:
			GameCanvas.aborted = true;
			GameCanvas.damageX = ResourceLoader.toScreenX(this.posX);
			GameCanvas.damageY = ResourceLoader.toScreenY(this.posY);
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing moves while subState is 10. In state 1, frameCount2 counts idle calls with scrollY
	 * at 0; decide resets it to 0 whenever the walker is in a walking state.
	 */
	void act() {
		tick();
		if (GameCanvas.subState == 10) {
			return;
		}
		switch (this.state) {
		case 1:
			if (GameCanvas.scrollY == 0) {
				GameCanvas.frameCount2++;
			}
			// When mapObjects[0] has kind 1, the walker rides it: if that object's next step stays
			// inside Trap's zone, the player moves by the same step. A contacted, unpaused object
			// also pushes the player when this creature's bounds cannot be placed. Direction -1 on
			// the object means the walker's own facing is used for the camera.
			if (GameCanvas.mapObjects != null && GameCanvas.mapObjects[0].kind == 1) {
				if (Trap.isInsideZone(GameCanvas.mapObjects[0].getStepX(GameCanvas.mapObjects[0].speed), GameCanvas.mapObjects[0].getStepY(GameCanvas.mapObjects[0].speed))) {
					GameCanvas.player.moveBy(GameCanvas.mapObjects[0].getStepX(GameCanvas.mapObjects[0].speed), GameCanvas.mapObjects[0].getStepY(GameCanvas.mapObjects[0].speed),
							GameCanvas.mapObjects[0].direction == -1 ? this.frameSet : GameCanvas.mapObjects[0].direction);
					break;
				} else if (GameCanvas.mapObjects[0].contacted && GameCanvas.mapObjects[0].pauseTimer == 0 && !ResourceLoader.canPlaceRect(computeBounds(false))) {
					GameCanvas.player.moveBy(GameCanvas.mapObjects[0].getStepX(GameCanvas.mapObjects[0].speed), GameCanvas.mapObjects[0].getStepY(GameCanvas.mapObjects[0].speed),
							GameCanvas.mapObjects[0].direction == -1 ? this.frameSet : GameCanvas.mapObjects[0].direction);
				}
			}
			break;
		case 3:
		case 4:
			tryStartEvent();
			decide();
			this.turnCount++;
			break;
		default:
			break;
		}
		// Object contacts are refreshed only when no group 1 actor overlaps this creature's
		// bounds.
		if (GameCanvas.findActorInRect(computeBounds(true), 1) == -1) {
			GameCanvas.updateObjectContacts();
		}
	}

	private void tryStartEvent() {
		// triggerZones rows are read in groups of zoneStride, so the loop runs over complete rows
		// only.
		for (int i = 0; i < triggerZones.length / zoneStride; i++) {
			// currentQuest is passed as the event index, so the bound check inside findTrigger
			// applies to the same value.
			int trigger = this.findTrigger(GameCanvas.currentQuest, i);
			if (trigger != -1 && ResourceLoader.stageId == triggerZones[i * zoneStride]
					&& GameCanvas.touchesPlayer(triggerZones[i * zoneStride + 1], triggerZones[i * zoneStride + 2], triggerZones[i * zoneStride + 3], triggerZones[i * zoneStride + 4], true)) {
				// Zone row 2 (stage 1, area at 664, 288) switches to stage 5 while questStates[6]
				// is 1, instead of showing a dialog. Any other zone stops the walker, shows the
				// dialog and sets subState 6. The loop keeps scanning afterwards, so a later
				// matching zone can show its own dialog in the same call.
				if (i == 2 && GameCanvas.questStates[6] == 1) {
					GameCanvas.enterStage(5);
					return;
				} else {
					this.dx = 0;
					this.dy = 0;
					this.frameIndex = this.lastFrame();
					this.setState((byte) 1);
					lastDirection = -1;
					GameCanvas.showDialog(trigger);
					GameCanvas.setSubState(6);
				}
			}
		}
	}

	/**
	 * Each later rule overrides the one before. Quest 0's state gives the base: 254 when it has
	 * not started, or its column 10 entry while it is running. A zone with an event index takes
	 * that event's column 11 unless the event is finished, where currentQuest 16 still takes it.
	 * When the current event is finished and the next is unstarted, zones without an index take
	 * the next event's column 10, and the event 8 zone takes event 8's column 11. A running event
	 * 6 overrides zones without an index. -1 means no trigger.
	 */
	int findTrigger(int eventIndex, int zone) {
		short trigger = -1;
		if (GameCanvas.questStates[0] == 0) {
			trigger = 254;
		} else if (GameCanvas.questStates[0] == 1 && GameCanvas.eventData[0][10] != -1) {
			trigger = GameCanvas.eventData[0][10];
		}
		if (ResourceLoader.stageId == triggerZones[zone * zoneStride] && triggerZones[zone * zoneStride + 5] != -1) {
			if ((GameCanvas.questStates[triggerZones[zone * zoneStride + 5]] != 2 || GameCanvas.currentQuest == 16) && GameCanvas.eventData[triggerZones[zone * zoneStride + 5]][11] != -1) {
				trigger = GameCanvas.eventData[triggerZones[zone * zoneStride + 5]][11];
			}
		}
		// The check on index + 1 needs currentQuest below questStates.length - 1.
		if (GameCanvas.currentQuest < GameCanvas.questStates.length - 1 && GameCanvas.questStates[eventIndex] == 2 && GameCanvas.questStates[eventIndex + 1] == 0 && GameCanvas.eventData[eventIndex + 1][10] != -1) {
			if (triggerZones[zone * zoneStride + 5] == -1) {
				trigger = GameCanvas.eventData[eventIndex + 1][10];
			} else if (triggerZones[zone * zoneStride + 5] == 8 && GameCanvas.questStates[8] != 2) {
				trigger = GameCanvas.eventData[8][11];
			}
		}
		if (GameCanvas.questStates[6] == 1 && triggerZones[zone * zoneStride + 5] == -1) {
			trigger = GameCanvas.eventData[6][11];
		}
		return trigger;
	}

	/**
	 * Riding mapObjects[0] adds the walker's own velocity to the object's step and ends the turn.
	 * Otherwise a group 1 actor that is not passive starts an encounter unless noEncounters is
	 * set. A group 0 actor stops both creatures, and pushing, a free path or avoidObstacle
	 * follows.
	 */
	void decide() {
		GameCanvas.frameCount2 = 0;
		if (GameCanvas.mapObjects != null && GameCanvas.mapObjects[0].kind == 1 && Trap.isInsideZone(this.dx, this.dy)) {
			GameCanvas.player.moveBy(GameCanvas.mapObjects[0].getStepX(GameCanvas.mapObjects[0].speed) + this.dx, GameCanvas.mapObjects[0].getStepY(GameCanvas.mapObjects[0].speed) + this.dy,
					GameCanvas.mapObjects[0].direction == -1 ? this.frameSet : GameCanvas.mapObjects[0].direction);
			return;
		}
		int visibleSlot = -1;
		if ((visibleSlot = GameCanvas.findActorInRect(computeBounds(true), 1)) != -1 && GameCanvas.actors[1][visibleSlot].state != STATE_PASSIVE && !GameCanvas.noEncounters) {
			this.setState((byte) 1);
			GameCanvas.enemyCount = GameCanvas.actors[1][visibleSlot].enemyCount;
			GameCanvas.selectedSlot = GameCanvas.actors[1][visibleSlot].slot;
			GameCanvas.encounterId = GameCanvas.actors[1][visibleSlot].actionId;
			// This marks the actor indexed by its own slot field, which has just been copied into
			// selectedSlot, rather than by visibleSlot.
			GameCanvas.actors[1][GameCanvas.selectedSlot].fresh = false;
			GameCanvas.changeState(5);
		} else {
			int freeSlot;
			if ((freeSlot = GameCanvas.findActorInRect(this.computeBounds(true), 0)) != -1) {
				this.setState((byte) 1);
				GameCanvas.actors[0][freeSlot].updated = true;
				GameCanvas.actors[0][freeSlot].setState((byte) 1);
			} else if (GameCanvas.mapObjects != null && GameCanvas.mapObjects[0].kind == 1 && GameCanvas.mapObjects[0].contacted && GameCanvas.mapObjects[0].pauseTimer == 0
					&& !ResourceLoader.canPlaceRect(this.computeBounds(false))) {
				GameCanvas.player.moveBy(GameCanvas.mapObjects[0].getStepX(GameCanvas.mapObjects[0].speed), GameCanvas.mapObjects[0].getStepY(GameCanvas.mapObjects[0].speed),
						GameCanvas.mapObjects[0].direction == -1 ? this.frameSet : GameCanvas.mapObjects[0].direction);
			} else if (ResourceLoader.canPlaceRect(this.computeBounds(true))) {
				this.advance();
			} else if (!ResourceLoader.canPlaceRect(this.computeBounds(true))) {
				this.avoidObstacle();
			}
		}
	}

	@Override
	public void advance() {
		this.posX += this.dx;
		this.posY += this.dy;
		this.clampCamera(this.frameSet);
	}

	/**
	 * Moves by an arbitrary delta, and the camera follows the given direction instead of the
	 * walker's facing.
	 */
	public void moveBy(int deltaX, int deltaY, int direction) {
		this.posX += deltaX;
		this.posY += deltaY;
		this.clampCamera(direction);
	}

	/**
	 * Vertical facings aim the view's y at posY - 160 and keep x; horizontal facings aim x at posX
	 * - 120 and keep y, centring the walker in 240 by 320. Any other direction leaves the target
	 * at (0, 0). While a contacted kind 1 object carries the walker, lastDirection picks the axis
	 * that follows the walker.
	 */
	private void clampCamera(int direction) {
		int step = 2;
		int mapW = ResourceLoader.mapTiles[0].length << 4;
		int mapH = ResourceLoader.mapTiles.length << 4;
		int targetX = 0;
		int targetY = 0;
		int lockX = 0;
		int lockY = 0;
		switch (direction) {
		case 0:
		case 1:
			targetY = this.posY - 160;
			targetX = ResourceLoader.viewX;
			lockX = targetX;
			lockY = targetY;
			break;
		case 2:
		case 3:
			targetX = this.posX - 120;
			targetY = ResourceLoader.viewY;
			lockX = targetX;
			lockY = targetY;
			break;
		default:
			break;
		}
		if (GameCanvas.mapObjects != null && GameCanvas.mapObjects[0].kind == 1 && GameCanvas.mapObjects[0].contacted) {
			if (lastDirection == 0 || lastDirection == 1) {
				targetX = lockX;
				targetY = this.posY - 160;
			} else if (lastDirection == 2 || lastDirection == 3) {
				targetX = this.posX - 120;
				targetY = lockY;
			} else {
				targetX = lockX;
				targetY = lockY;
			}
		}
		if (targetX < 0) {
			targetX = 0;
		} else if (targetX > mapW - 240) {
			targetX = mapW - 240;
		}
		if (targetY < 0) {
			targetY = 0;
		} else if (targetY > mapH - 320) {
			targetY = mapH - 320;
		}
		// The view moves 2 pixels per call until it is within 8, then snaps. Example: viewX 100
		// and target 150: after 21 calls viewX is 142, exactly 8 away, so the 22nd call snaps it
		// to 150.
		if (Math.abs(ResourceLoader.viewX - targetX) > 8) {
			if (ResourceLoader.viewX > targetX) {
				ResourceLoader.viewX -= step;
			} else if (ResourceLoader.viewX < targetX) {
				ResourceLoader.viewX += step;
			}
		} else {
			ResourceLoader.viewX = (short) targetX;
		}
		if (Math.abs(ResourceLoader.viewY - targetY) > 8) {
			if (ResourceLoader.viewY > targetY) {
				ResourceLoader.viewY -= step;
			} else if (ResourceLoader.viewY < targetY) {
				ResourceLoader.viewY += step;
			}
		} else {
			ResourceLoader.viewY = (short) targetY;
		}
	}

	/**
	 * Commands 1 to 4 only queue walking state 3 and a facing; velocity is set later when setState
	 * copies baseFrame. Command 5 talks to the partner, and any other command stops the walker.
	 */
	void onCommand(int command) {
		switch (command) {
		case 1:
			this.nextState = 3;
			this.baseFrame = 0;
			lastDirection = 0;
			break;
		case 2:
			this.nextState = 3;
			this.baseFrame = 1;
			lastDirection = 1;
			break;
		case 3:
			this.nextState = 3;
			this.baseFrame = 2;
			lastDirection = 2;
			break;
		case 4:
			this.nextState = 3;
			this.baseFrame = 3;
			lastDirection = 3;
			break;
		case 5:
			if (this.partner == null || GameCanvas.lockFlag) {
				break;
			}
			this.partner.savedDirection = this.partner.frameSet;
			// A range other than 2 sets the partner's defaultDialog. It is taken from DIALOG_IDS, or
			// from dialogData by the current event when the DIALOG_IDS entry is -1.
			if (this.getRange() != 2) {
				if (Creature.DIALOG_IDS[this.partner.actionId - 1] == -1) {
					int eventIndex = GameCanvas.eventData.length - 1;
					short[] dialogs = ResourceLoader.dialogData[this.partner.actionId - 1];
					// Example: questStates starting 2, 2, 1 gives eventIndex 2. Index 0 is
					// finished but index 1 is not unstarted, index 1 is followed by a running
					// event, and index 2 is running.
					for (int idx = 0; idx < GameCanvas.eventData.length; idx++) {
						if (GameCanvas.questStates[0] == 0) {
							eventIndex = 0;
							break;
						}
						if (GameCanvas.questStates[idx] == 1) {
							eventIndex = idx;
							break;
						}
						if (idx != GameCanvas.eventData.length - 1 && GameCanvas.questStates[idx] == 2 && GameCanvas.questStates[idx + 1] == 0) {
							eventIndex = idx + 1;
							break;
						}
					}
					// If the loop finds no event, every task is done and the last task's entry is taken.
					this.partner.defaultDialog = dialogs[eventIndex];
				} else {
					this.partner.defaultDialog = Creature.DIALOG_IDS[this.partner.actionId - 1];
				}
			}
			if (GameCanvas.isFacingNpc(true)) {
				GameCanvas.checkQuests(this.partner.actionId);
			}
			break;
		default:
			// Resetting turnCount drops the next walk back to the slower SPEED_TABLE[0]; the frame
			// freezes on lastFrame only if the walker was not already idle.
			if (this.state != 1) {
				this.nextState = 1;
				this.frameIndex = this.lastFrame();
			}
			this.dx = 0;
			this.dy = 0;
			this.turnCount = 0;
			lastDirection = -1;
			break;
		}
	}

	/**
	 * Returns the first fresh group 0 actor within its own detectRange and records its index in
	 * partnerIndex. If no actor qualifies, it returns null and partnerIndex keeps its old value.
	 */
	public Creature findVisibleActor() {
		for (int i = 0; i < GameCanvas.actors[0].length; i++) {
			if (GameCanvas.actors[0][i].fresh
					&& this.isInRange(GameCanvas.actors[0][i].posX, GameCanvas.actors[0][i].posY, GameCanvas.actors[0][i].height, GameCanvas.actors[0][i].detectRange)) {
				GameCanvas.partnerIndex = i;
				return GameCanvas.actors[0][i];
			}
		}
		return null;
	}

	/**
	 * Compares squared distances, so no root is taken. The other point is lifted by half its
	 * height. Example: self at (10, 10) and other at (13, 18) with h 8 give dx -3 and dy -4, so 25
	 * is within radius 5.
	 */
	public boolean isInRange(int x, int y, int h, int radius) {
		int dxValue = this.posX - x;
		int dyValue = this.posY - (y - h / 2);
		if (dxValue * dxValue + dyValue * dyValue <= radius * radius) {
			return true;
		}
		return false;
	}

	@Override
	short frameValue(int row) {
		return ResourceLoader.roleFrames[this.kind][row][this.frameIndex];
	}

	@Override
	short[] partData(int frame) {
		return ResourceLoader.frameData[this.kind][frame - 1];
	}

	/**
	 * The sign of part is dropped and it counts from 1; the four values start at (|part| - 1) * 4,
	 * so part -3 reads roleData entries 8 to 11. bank is not used, and a new array is built on
	 * each call.
	 */
	@Override
	short[] partBox(int part, int bank) {
		int base = Math.abs(part) - 1;
		short[] box = new short[4];
		for (int k = 0; k < box.length; k++) {
			box[k] = ResourceLoader.roleData[this.kind][(base << 2) + k];
		}
		return box;
	}

	@Override
	Image getImage(int index) {
		return ResourceLoader.actorImages[index];
	}

	/**
	 * Codes 0, 1, 2 and 6 share group 0, codes 3 and 4 share group 4, and any other code gives -1.
	 */
	@Override
	int frameGroup(int code) {
		switch (code) {
		case 0:
		case 1:
		case 2:
		case 6:
			return 0;
		case 3:
		case 4:
			return 4;
		default:
			return -1;
		}
	}

	/**
	 * Puts this creature just outside the other box on the side it came from. Example: facing 2
	 * against x 100 with other width 20 and own width 10 gives posX 100 + 10 + 5 + 1 = 116. The y
	 * cases use full heights rather than halves.
	 */
	public void placeBehind(int x, int y, int otherWidth, int otherHeight) {
		if (this.frameSet == 2) {
			this.posX = x + (otherWidth >> 1) + (this.width >> 1) + 1;
		} else if (this.frameSet == 3) {
			this.posX = x - (otherWidth >> 1) - (this.width >> 1) - 1;

		} else if (this.frameSet == 0) {
			this.posY = y + this.height + 1;
		} else if (this.frameSet == 1) {
			this.posY = y - otherHeight - 1;
		}
		this.clampCamera(this.frameSet);
	}

	/**
	 * One loop clears both tables, which works because both have 40 rows. Three counted entries
	 * are then preloaded with count 1 for ids 0, 2 and 75.
	 */
	static void resetTables() {
		for (int i = 0; i < entryTable.length; i++) {
			for (int k = 0; k < entryTable[i].length; k++) {
				entryTable[i][k] = -1;
			}
			for (int k = 0; k < activeSlots[i].length; k++) {
				activeSlots[i][k] = -1;
			}
		}
		for (int i = 0; i < slotFlags.length; i++) {
			for (int k = 0; k < slotFlags[i].length; k++) {
				slotFlags[i][k] = -1;
			}
		}
		entryTable[0][0] = 0;
		entryTable[0][1] = 1;
		entryTable[0][2] = 1;
		entryTable[0][3] = 109;
		entryTable[0][4] = 1;
		entryTable[1][0] = 2;
		entryTable[1][1] = 2;
		entryTable[1][2] = 2;
		entryTable[1][3] = 111;
		entryTable[1][4] = 1;
		entryTable[2][0] = 75;
		entryTable[2][1] = 13;
		entryTable[2][2] = 5;
		entryTable[2][3] = 184;
		entryTable[2][4] = 1;
	}

	/**
	 * Probes the two tiles just ahead of the walker's edges in lastDirection. When it stands in
	 * tile row 0 or column 0, both probes stay 0 and equal, so the one-free test below cannot
	 * pass.
	 */
	void avoidObstacle() {
		int tileY = this.posY / 16;
		int tileX = this.posX / 16;
		int lowerRow = (this.posY - this.height / 2) / 16;
		byte[] probes = new byte[2];
		if (tileY != 0 && tileX != 0) {
			switch (lastDirection) {
			case 0:
				probes[0] = ResourceLoader.mapTiles[lowerRow - 1][(this.posX - (this.width >> 1)) >> 4];
				probes[1] = ResourceLoader.mapTiles[lowerRow - 1][(this.posX + (this.width >> 1)) >> 4];
				break;
			case 1:
				probes[0] = ResourceLoader.mapTiles[lowerRow + 1][(this.posX - (this.width >> 1)) >> 4];
				probes[1] = ResourceLoader.mapTiles[lowerRow + 1][(this.posX + (this.width >> 1)) >> 4];
				break;
			case 2:
				probes[0] = ResourceLoader.mapTiles[(this.posY - this.height) >> 4][tileX - 1];
				probes[1] = ResourceLoader.mapTiles[tileY][tileX - 1];
				break;
			case 3:
				probes[0] = ResourceLoader.mapTiles[(this.posY - this.height) >> 4][tileX + 1];
				probes[1] = ResourceLoader.mapTiles[tileY][tileX + 1];
				break;
			default:
				break;
			}
		}
		// slide around a corner when exactly one of the two probed tiles is free
		if ((this.isWalkable(probes[0]) && !this.isWalkable(probes[1])) || (!this.isWalkable(probes[0]) && this.isWalkable(probes[1]))) {
			// The first branch that matches the current direction picks the new facing and starts
			// a walk with moving set, so setState begins at frameIndex 2.
			if (this.isWalkable(ResourceLoader.mapTiles[lowerRow - 1][(this.posX - (this.width >> 1)) >> 4]) && lastDirection == 0 || this.isWalkable(ResourceLoader.mapTiles[lowerRow + 1][(this.posX - (this.width >> 1))
					>> 4])
					&& lastDirection == 1) {
				this.baseFrame = 3;
				moving = 1;
				this.setState((byte) 3);
			} else if (this.isWalkable(ResourceLoader.mapTiles[lowerRow - 1][(this.posX + (this.width >> 1)) >> 4]) && lastDirection == 0
					|| this.isWalkable(ResourceLoader.mapTiles[lowerRow + 1][(this.posX + (this.width >> 1)) >> 4]) && lastDirection == 1) {
				this.baseFrame = 2;
				moving = 1;
				this.setState((byte) 3);
			} else if (this.isWalkable(ResourceLoader.mapTiles[(this.posY - this.height) >> 4][tileX - 1]) && lastDirection == 2
					|| this.isWalkable(ResourceLoader.mapTiles[(this.posY - this.height) >> 4][tileX + 1]) && lastDirection == 3) {
				this.baseFrame = 1;
				moving = 1;
				this.setState((byte) 3);
			} else if (this.isWalkable(ResourceLoader.mapTiles[tileY][tileX - 1]) && lastDirection == 2 || this.isWalkable(ResourceLoader.mapTiles[tileY][tileX + 1]) && lastDirection == 3) {
				this.baseFrame = 0;
				moving = 1;
				this.setState((byte) 3);
			}
		}
		moving = 0;
	}

	/**
	 * True only when |tile| matches none of passableCodes; an empty list gives false. Example:
	 * with codes {3, 5}, tile -5 gives false and tile 4 gives true once the last code has been
	 * checked.
	 */
	boolean isWalkable(byte tile) {
		int abs = Math.abs(tile);
		int count = 0;
		for (int k = 0; k < ResourceLoader.passableCodes.length; k++) {
			if (abs == ResourceLoader.passableCodes[k]) {
				return false;
			}
			if (count >= ResourceLoader.passableCodes.length - 1) {
				return true;
			}
			count++;
		}
		return false;
	}
}
