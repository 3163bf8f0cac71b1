/*
 * Drives one map creature or the player through wandering, patrolling, chasing and scripted
 * cutscene moves. Each frame, update runs tick for animation and scripts, moves the creature in
 * state 3 by wandering or following a patrol route, and then checks whether it has spotted the
 * player. A sighting switches it to chasing, and touching the player hands enemy data to
 * GameCanvas and starts a battle. Scripts run through startScript, advanceScript and runScript:
 * each step loads currentCmd, tickScript polls runScript until that step finishes, and the last
 * step uses the ACTIONS row chosen by the static sectionIdIndex to change stage or start a fight.
 */
package rpg.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Creature extends Sprite {

  public static final byte STATE_IDLE = 0;
  public static final byte STATE_STAND = 1;
  public static final byte STATE_PASSIVE = 2;
  public static final byte STATE_MOVE = 3;
  public static final byte STATE_FLEE = 4;
  public static final byte STATE_STUNNED = 5;
  public static final byte STATE_DEAD = 6;
  int frameCount;
  int moveCount;
  int idleCount;
  /**
   * setState calls updateAI on entering state 1 only while this is false.
   */
  boolean updated;
  public boolean aggressive;
  boolean hidden;
  /**
   * Slows animation in state 2: tick advances a frame only after this counts below zero from 35,
   * so one frame every 37 ticks.
   */
  int waitTimer;
  public int tag;
  public int aiMode;
  int enemyCount;
  /**
   * Copied into GameCanvas.selectedSlot when this creature starts a battle.
   */
  int slot;
  int detectRange;
  int savedDirection = -1;
  int defaultDialog;
  boolean hasNews;
  static final byte[] SPEED_TABLE;
  public static final byte DIR_UP = 0;
  public static final byte DIR_DOWN = 1;
  public static final byte DIR_LEFT = 2;
  public static final byte DIR_RIGHT = 3;
  /**
   * Holds 38 entries: indices 0 to 27 hold -1 and indices 28 to 37 hold 233 to 242.
   */
  static final short[] DIALOG_IDS = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242};
  /**
   * Latch for checkEncounter: it is cleared on the first sighting and set again when the player
   * leaves sight, so the chase flags are set up once per sighting.
   */
  boolean battleReady = true;
  int targetX = 0;
  int targetY = 0;
  /**
   * Index of the x value of the current waypoint in patrolRoutes[aiMode], which stores flat x,y
   * pairs; it always moves in steps of 2.
   */
  int pathIndex = 2;
  /**
   * Holds ALERT_IDLE, ALERT_SEARCH or ALERT_CHASE, and -1 after the player leaves sight; updateAI
   * tests kind 10 creatures for 2 and -1.
   */
  int moveMode;
  /**
   * The last waypoint reached; followPath starts searching again whenever the current target
   * differs from it.
   */
  int lastX;
  int lastY;
  /**
   * Set when an axis has reached its target; in a chase, a set flag means chasePlayer skips that
   * axis.
   */
  boolean xBlocked;
  boolean yBlocked;
  static final byte ALERT_IDLE = 0;
  static final byte ALERT_SEARCH = 1;
  static final byte ALERT_CHASE = 2;
  /**
   * Pause before the next waypoint, filled by randomDelay and counted down by updateAI, not by
   * followPath.
   */
  int waitCount;
  /**
   * Set whenever an axis lands on its target; chasePlayer clears it and uses that moment to pick
   * which axis to free.
   */
  boolean arrived;
  /**
   * 1 moves freely on both axes, while 2 and 3 slide along x or y; values come from
   * chooseChaseMode.
   */
  int chaseState;
  static short[][] patrolRoutes = null;
  /**
   * getSightBox fills and returns this same array, so a result must not be held across calls.
   */
  int[] sightBox = new int[4];
  /**
   * Entries 0 and 1 are the width and depth of the forward box; entries 2 and 3 size the chase
   * box.
   */
  static final short[] SIGHT_SIZE = {64, 48, 240, 240};
  static final short[][] PATHS;
  /**
   * The script step being run; element 0 is the command code.
   */
  short[] currentCmd;
  /**
   * Counts up from 1 in tickScript while nonzero. For a {100, 10} step, runScript sees it reach 10
   * on the tenth tickScript call and the script moves on.
   */
  short holdTimer;
  short holdLimit;
  static final byte CMD_WAIT = 100;
  static final byte CMD_HIDDEN_WAIT = 101;
  static final byte CMD_HIDDEN_MOVE = 102;
  static final byte CMD_SET_EVENT = 103;

  /**
   * config layout as read here: [0] actionId, [1] kind, [2] and [3] position, [4] facing and [5]
   * aiMode.
   */
  void init(short[] config, int slot) {
    this.slot = slot;
    actionId = config[0];
    kind = config[1];
    // These actionId values get a wider detect range, 45 instead of 20.
    if (actionId == 2 || actionId == 4 || actionId == 6 || actionId == 13) {
      detectRange = 45;
    } else {
      detectRange = 20;
    }
    // A negative facing keeps the current position and frames and changes only the other fields.
    if (config[4] >= 0) {
      posX = config[2];
      posY = config[3];
      baseFrame = frameSet = config[4];
    }
    aiMode = config[5];
    aggressive = isAggressive();
    width = 8;
    height = 11;
    // fresh marks the creature active: update does nothing and getRange gives -1 while it is
    // false.
    fresh = true;
    // Creatures whose actionId is 44 or 50 always fight alone. All others get 1..3 enemies, with
    // weights 1:2:3 from the six-entry table.
    if (actionId != 44 && actionId != 50) {
      enemyCount = (new byte[] {1, 2, 2, 3, 3, 3})[ResourceLoader.randomRange(0, 5)];
    } else {
      enemyCount = 1;
    }
    state = 1;
    nextState = 1;
    lastX = posX;
    lastY = posY;
    moveMode = 0;
    frameIndex = 0;
    hidden = false;
    waitTimer = 35;
  }

  int getFlip() {
    // Returns 1 only when facing left (2), so only that facing draws mirrored.
    return frameSet == 2 ? 1 : 0;
  }

  public void updateAI() {
    // Skipped while a script runs in subState 10, because the script then sets state and facing
    // itself.
    if (GameCanvas.subState == 10) return;
    switch (kind) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
        // aiMode -1 wanders by random turns. A positive aiMode follows a patrol route and starts
        // moving only once waitCount has counted down. aiMode 0 stays put.
        if (aggressive) {
          if (aiMode == -1) {
            randomTurn();
          } else if (aiMode > 0) {
            if (waitCount <= 0) {
              setState(STATE_MOVE);
            } else {
              waitCount--;
            }
          }
        }
        break;
      case 10:
        switch (aiMode) {
          case -1:
            if (moveMode == 2) {
              setState(STATE_MOVE);
            } else {
              randomTurn();
            }
            break;
          case 0:
            if (moveMode == 2) {
              setState(STATE_MOVE);
            } else if (moveMode == -1) {
              randomTurn();
            }
            break;
          default:
            if (waitCount <= 0) {
              setState(STATE_MOVE);
            } else {
              waitCount--;
            }
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Unlike init, this reuses config[5] as a script index rather than aiMode and leaves actionId
   * unchanged.
   */
  void restart(short[] config) {
    if (GameCanvas.verifyDigest11()) return;
    kind = config[1];
    posX = config[2];
    posY = config[3];
    frameSet = config[4];
    state = 1;
    nextState = 1;
    frameIndex = 0;
    width = 8;
    height = 11;
    fresh = true;
    hidden = false;
    startScript(config[5]);
  }

  void tick() {
    // At the last frame the animation hands over to nextState, which setState resets to 1, so
    // every animation ends in standing.
    if (frameIndex < lastFrame()) {
      if (state == 2) {
        if (waitTimer-- < 0) {
          frameIndex++;
          waitTimer = 35;
        }
      } else {
        frameIndex++;
      }
    } else {
      waitTimer = 35;
      setState(nextState);
    }
    // Scripts advance only in subStates 10 and 11.
    if (GameCanvas.subState == 10 || GameCanvas.subState == 11) {
      tickScript();
    }
  }

  short frameValue(int row) {
    if (GameCanvas.verifyDigest3()) return 0;
    return ResourceLoader.roleFrames[kind][row][frameIndex];
  }

  short[] partData(int frameId) {
    // frameId is 1-based, so frameId 1 reads entry 0.
    return ResourceLoader.frameData[kind][frameId - 1];
  }

  short[] partBox(int frameId, int flags) {
    // Each box is four shorts in roleData, and the sign of frameId is dropped: frameId -3 reads
    // roleData[kind][8..11].
    int index = Math.abs(frameId) - 1;
    short[] rect = new short[4];
    for (int i = 0; i < rect.length; i++) {
      rect[i] = ResourceLoader.roleData[kind][(index << 2) + i];
    }
    return rect;
  }

  void update() {
    // The early return covers creatures that were never set up or that have already started a
    // battle.
    if (!fresh) return;
    tick();
    // Order matters: tick may start or change state before movement, and checkEncounter sees the
    // position after this frame's step.
    if (GameCanvas.subState == 10) return;
    switch (state) {
      case 3:
        if (aiMode == -1 || aiMode == 0) {
          updateWander();
        } else {
          followPath();
        }
        break;
      default:
        break;
    }
    checkEncounter();
  }

  void render(Graphics g) {
    if (hidden) return;
    if (kind == 0) {
      // the player blinks while the timer runs
      if (Trap.cooldown >= 0) {
        // Even cooldown values draw and odd ones skip, so the player shows on every other frame.
        if (Trap.cooldown % 2 == 0) {
          paint(g);
        }
        GameCanvas.drawDamageNumber(g);
      }
    } else {
      paint(g);
    }
  }

  Image getImage(int idx) {
    return ResourceLoader.actorImages[idx];
  }

  int frameGroup(int frameId) {
    // Frames 0, 1, 2 and 6 map to group 0, frames 3 and 4 to group 4, and anything else to -1.
    switch (frameId) {
      case 0:
      case 1:
      case 2:
      case 6:
        return 0;
      case 3:
      case STATE_FLEE:
        return 4;
    }
    return -1;
  }

  public void setState(byte newState) {
    state = newState;
    // Facing reverts to baseFrame during scripts, for the player, or for any creature with nonzero
    // aiMode; other creatures keep their current frameSet.
    if (GameCanvas.subState == 10) {
      frameSet = baseFrame;
    } else if (aiMode != 0 || kind == 0) {
      frameSet = baseFrame;
    }
    nextState = 1;
    // While ChaseController.moving is nonzero, entering state 3 starts at frame 2 instead of 0.
    if (state == 3 && ChaseController.moving != 0) {
      frameIndex = 2;
    } else {
      frameIndex = 0;
    }
    dx = 0;
    dy = dx;
    switch (state) {
      case 1:
        // This can call back into setState(STATE_MOVE) through updateAI, so entering standing may
        // turn straight into walking.
        if (!updated) updateAI();
        break;
      case 3:
      case 4:
        // During scripts, dx and dy come from runScript, and nextState 3 keeps the walk animation
        // looping.
        if (GameCanvas.subState == 10) {
          nextState = 3;
          break;
        }
        int extra = ResourceLoader.randomRange(0, 3);
        // Walk speed: the creature whose kind is 0 always uses SPEED_TABLE[0] (4); every other
        // creature uses SPEED_TABLE[1] plus a random 0..3, e.g. r=2 gives 3+2=5 per step.
        int speedX = kind == 0 ? SPEED_TABLE[0] : SPEED_TABLE[1] + extra;
        int speedY = kind == 0 ? SPEED_TABLE[0] : SPEED_TABLE[1] + extra;
        // frameSet is the facing here: DIR_UP (0) moves up, DIR_DOWN (1) moves down, DIR_LEFT (2)
        // moves left and DIR_RIGHT (3) moves right. setDirection, randomTurn and getSightBox use
        // the same mapping.
        switch (frameSet) {
          case DIR_UP:
            dy = -speedY;
            break;
          case DIR_DOWN:
            dy = speedY;
            break;
          case DIR_LEFT:
            dx = -speedX;
            break;
          case DIR_RIGHT:
            dx = speedX;
            break;
        }
        break;
      default:
        break;
    }
  }

  void checkEncounter() {
    if (GameCanvas.subState == 10) return;

    // Only range 2 creatures can spot the player, which means actionId above 38 while fresh.
    // battleReady makes sure the chase flags are set up only once per sighting.
    if (getRange() == 2 && isPlayerInSight(getSightBox())) {
      moveMode = ALERT_CHASE;
      if (battleReady) {
        battleReady = false;
        xBlocked = true;
        yBlocked = true;
        arrived = true;
        chaseState = 1;
      }
    }
  }

  private void followPath() {
    // targetX and targetY are re-read each call, so a waypoint change takes effect on the next
    // frame.
    this.targetX = patrolRoutes[aiMode][pathIndex];
    this.targetY = patrolRoutes[aiMode][pathIndex + 1];
    if ((lastX != targetX || lastY != targetY) && moveMode != ALERT_CHASE) {
      moveMode = ALERT_SEARCH;
    }
    if (moveMode == ALERT_SEARCH) {
      moveTowardX(targetX);
      moveTowardY(targetY);
      // Both flags set means both axes have reached the waypoint, so the creature pauses for a
      // random delay.
      if (xBlocked && yBlocked) {
        moveMode = ALERT_IDLE;
        xBlocked = false;
        yBlocked = false;
        waitCount = randomDelay();
      }
    }

    if (moveMode == ALERT_IDLE) {
      lastX = targetX;
      lastY = targetY;

      if (waitCount <= 0) {
        // Wraps at the last pair. With a six-entry route, pathIndex goes 2, 4, then 0, since 4 is
        // not below 6 - 2.
        if (pathIndex < (patrolRoutes[aiMode].length - 2)) {
          pathIndex += 2;
        } else {
          pathIndex = 0;
        }
      }
    }

    if (moveMode == ALERT_CHASE) {
      checkPlayerContact(
          GameCanvas.player.posX,
          GameCanvas.player.posY
      );
      if (!isPlayerInSight(getSightBox())) {
        // Losing sight also sets aiMode to -1, so from then on the creature wanders instead of
        // patrolling.
        aiMode = -1;
        moveMode = -1;
        xBlocked = false;
        yBlocked = false;
        battleReady = true;
      }
    }
  }

  void checkPlayerContact(int x, int y) {
    int index = -1;
    // A passive creature (state 2) never starts a battle, even when it touches the player.
    if (!GameCanvas.noEncounters && GameCanvas.player.overlapsRect(computeBounds(true)) &&
        state != STATE_PASSIVE) {
      // The enemy data comes from the actor in group 1 that overlaps these bounds, not necessarily
      // from this object.
      if ((index = GameCanvas.findActorInRect(computeBounds(true), 1)) != -1) {
        GameCanvas.enemyCount = GameCanvas.actors[1][index].enemyCount;
        GameCanvas.selectedSlot = GameCanvas.actors[1][index].slot;
        GameCanvas.encounterId = GameCanvas.actors[1][index].actionId;
        setState(STATE_STAND);
        // Clearing fresh stops further updates of this creature, so one contact starts one battle.
        fresh = false;
        GameCanvas.player.setState((byte) 1);
        // Starts the same state that advanceScript uses for its fixed encounters with ids 44 and
        // 50.
        GameCanvas.changeState(5);
      }
    } else {
      chasePlayer(x, y);
    }
  }

  void chasePlayer(int targetX, int targetY) {
    if (ResourceLoader.canPlaceRect(computeBounds(true))) {
      if (chaseState == 1) {
        if (arrived) {
          arrived = false;
          // On arrival on one axis, the chase frees the other: x when the x distance is at least
          // the y distance and y is done, otherwise y when x is done.
          if (Math.abs(this.posX - targetX) >= Math.abs(this.posY - targetY) && yBlocked) {
            xBlocked = false;
          } else if (xBlocked) {
            yBlocked = false;
          }
        }

        if (!xBlocked) {
          moveTowardX(targetX);
        }

        if (!yBlocked) {
          moveTowardY(targetY);
        }

      }

    } else {
      // When the bounds cannot be placed, the chase falls back to sliding along one axis.
      chaseState = chooseChaseMode();
    }

    if (chaseState == 2) {
      if (this.posX >= targetX) {
        // Steps left while the next x is still at least 2 past the target, otherwise snaps onto
        // it. Example: posX 50, target 45 and dx 0 give 50 >= 47, so step; posX 46 snaps to 45.
        if (this.posX + dx >= targetX + 2 && this.posX + dx >= targetX - 2) {
          setDirection(2);
        } else {
          this.posX = targetX;
          chaseState = chooseChaseMode();
        }
      } else if (this.posX + dx <= targetX + 2 && this.posX + dx <= targetX - 2) {
        setDirection(3);
      } else {
        this.posX = targetX;
        chaseState = chooseChaseMode();
      }

    } else if (chaseState == 3) {
      if (this.posY >= targetY) {
        if (this.posY + dy >= targetY + 2 && this.posY + dy >= targetY - 2) {
          setDirection(0);
        } else {
          this.posY = targetY;
          chaseState = chooseChaseMode();
        }
      } else if (this.posY + dy <= targetY + 2 && this.posY + dy <= targetY - 2) {
        setDirection(1);
      } else {
        this.posY = targetY;
        chaseState = chooseChaseMode();
      }
    }
  }

  /**
   * Return values: 1 means the bounds can be placed, so move freely. 2 means move on the x axis,
   * when facing up or down. 3 means move on the y axis, when facing left or right. -1 means the
   * facing is unknown.
   */
  int chooseChaseMode() {
    if (ResourceLoader.canPlaceRect(computeBounds(true))) {
      return 1;
    }
    if (frameSet != 0 && frameSet != 1) {
      if (frameSet != 2 && frameSet != 3) {
        return -1;
      }
      return 3;
    }
    return 2;
  }

  /**
   * Chase steps always use SPEED_TABLE[1] (3) with no random part. If the spot is blocked, the
   * creature falls back to STATE_STAND, which stops it.
   */
  void setDirection(int direction) {
    dy = dx = 0;
    frameSet = direction;
    // Setting baseFrame as well keeps this facing when a later setState restores frameSet from
    // baseFrame.
    baseFrame = direction;
    switch (direction) {
      case DIR_UP:
        dy = -SPEED_TABLE[1];
        break;
      case DIR_DOWN:
        dy = SPEED_TABLE[1];
        break;
      case DIR_LEFT:
        dx = -SPEED_TABLE[1];
        break;
      case DIR_RIGHT:
        dx = SPEED_TABLE[1];
        break;
    }
    if (canChase()) {
      advance();
    } else {
      setState(STATE_STAND);
    }
  }

  private void moveTowardX(int targetX) {
    if (this.posX < targetX) {
      setDirection(DIR_RIGHT);
      // Snaps onto the target and marks x done if the step carried posX onto or past it. Example:
      // posX 40, target 42 and speed 3 give 43, which snaps to 42.
      if (this.posX >= targetX) {
        this.posX = targetX;
        xBlocked = true;
        arrived = true;
      }

    } else if (this.posX > targetX) {
      setDirection(DIR_LEFT);
      if (this.posX <= targetX) {
        this.posX = targetX;
        xBlocked = true;
        arrived = true;
      }

    } else {
      // Already aligned, so the axis counts as reached without moving.
      this.posX = targetX;
      xBlocked = true;
      arrived = true;
    }
  }

  private void moveTowardY(int targetY) {
    if (this.posY < targetY) {
      setDirection(DIR_DOWN);
      if (this.posY >= targetY) {
        this.posY = targetY;
        yBlocked = true;
        arrived = true;
      }
    } else if (this.posY > targetY) {
      setDirection(DIR_UP);
      if (this.posY <= targetY) {
        this.posY = targetY;
        yBlocked = true;
        arrived = true;
      }
    } else {
      this.posY = targetY;
      yBlocked = true;
      arrived = true;
    }

  }

  int randomDelay() {
    // The byte cast is harmless because values from 10 to 30 fit.
    return (byte) ResourceLoader.randomRange(10, 30);
  }

  public boolean isAggressive() {
    // aiMode -1 counts as aggressive too; only 0 does not.
    return aiMode != 0;
  }

  /**
   * In chase mode the box is 240x240 centred on the creature. Otherwise it is a 64x48 box in front
   * of the creature, turned by facing. An unknown facing returns null, and isPlayerInSight then
   * catches the resulting exception and reports no hit.
   */
  public int[] getSightBox() {
    if (moveMode == ALERT_CHASE) {
      sightBox[0] = posX - (SIGHT_SIZE[2] >> 1);
      sightBox[1] = posY - (SIGHT_SIZE[3] >> 1);
      sightBox[2] = SIGHT_SIZE[2];
      sightBox[3] = SIGHT_SIZE[3];
    } else {
      switch (frameSet) {
        case DIR_UP:
          sightBox[0] = posX - (SIGHT_SIZE[0] >> 1);
          sightBox[1] = posY - SIGHT_SIZE[1] - (SIGHT_SIZE[1] >> 1);
          sightBox[2] = SIGHT_SIZE[0];
          sightBox[3] = SIGHT_SIZE[1];
          break;
        case DIR_DOWN:
          sightBox[0] = posX - (SIGHT_SIZE[0] >> 1);
          sightBox[1] = posY - (SIGHT_SIZE[1] >> 1);
          sightBox[2] = SIGHT_SIZE[0];
          sightBox[3] = SIGHT_SIZE[1];
          break;
        case DIR_LEFT:
          sightBox[0] = posX - SIGHT_SIZE[1];
          sightBox[1] = posY - SIGHT_SIZE[0] + (SIGHT_SIZE[0] >> 2);
          sightBox[2] = SIGHT_SIZE[1];
          sightBox[3] = SIGHT_SIZE[0];
          break;
        case DIR_RIGHT:
          sightBox[0] = posX;
          sightBox[1] = posY - SIGHT_SIZE[0] + (SIGHT_SIZE[0] >> 2);
          sightBox[2] = SIGHT_SIZE[1];
          sightBox[3] = SIGHT_SIZE[0];
          break;
        default:
          return null;
      }
    }
    return sightBox;
  }

  public boolean isPlayerInSight(int[] box) {
    try {
      // touchesPlayer receives the box's centre x and bottom y. Facing down at (100, 100) gives
      // the box (68, 76, 64, 48), so it is called with (100, 124, 64, 48).
      if (GameCanvas.touchesPlayer(box[0] + (box[2] >> 1), box[1]
          + box[3], box[2], box[3], false)) {
        return true;
      }
    } catch (Exception ex) {
      System.out.println("enterEyesArea er : " + ex);
    }
    return false;
  }

  void randomTurn() {
    int roll = ResourceLoader.randomRange(0, 20);
    byte facing = -1;
    // Only high rolls turn, so most calls leave the creature as it is.
    if (roll >= 15) {
      // dx and dy here only probe the step ahead for canMove; setState clears them afterwards.
      switch (frameSet) {
        case DIR_UP:
          dy = -SPEED_TABLE[1];
          break;
        case DIR_DOWN:
          dy = SPEED_TABLE[1];
          break;
        case DIR_LEFT:
          dx = -SPEED_TABLE[1];
          break;
        case DIR_RIGHT:
          dx = SPEED_TABLE[1];
          break;
      }
      if (!canMove(dx, dy)) {
        // When blocked, this redraws until it gets a facing other than the current one; when free,
        // any facing, including the same one, may come up.
        while (facing == getDirection() || facing == -1) {
          facing = (byte) ResourceLoader.randomRange(0, 4);
        }
        baseFrame = facing;
      } else {
        baseFrame = (byte) ResourceLoader.randomRange(0, 4);
      }
      frameSet = baseFrame;
      setState(STATE_MOVE);
    }
  }

  void updateWander() {
    if (GameCanvas.verifyDigest3()) return;
    // Same chase handling as followPath, except that losing sight leaves aiMode alone.
    if (moveMode == ALERT_CHASE) {
      checkPlayerContact(GameCanvas.player.posX,
          GameCanvas.player.posY);
      if (!isPlayerInSight(getSightBox())) {
        xBlocked = false;
        yBlocked = false;
        battleReady = true;
        moveMode = -1;
      }
    } else {
      // Walks straight ahead while the spot is placeable and clear of the player, otherwise stops
      // by standing.
      if (canChase()) {
        advance();
      } else {
        setState(STATE_STAND);
      }
    }
  }

  /**
   * Range comes from actionId: up to 28 gives 0, 29..38 gives 1, and above 38 gives 2. A creature
   * that is not fresh returns -1.
   */
  int getRange() {
    if (fresh) {
      if (actionId <= 38) {
        if (actionId <= 28) {
          return 0;
        }
        return 1;
      }
      return 2;
    }
    return -1;
  }

  public int getDirection() {
    return frameSet;
  }

  int flipForDir(int v) {
    // Used by runScript to turn the fixed script speed 4 into -4 when facing up and +4 when facing
    // down.
    return baseFrame == DIR_UP ? -v : v;
  }

  int flipForDirAlt(int v) {
    // Gives -4 when facing left and +4 otherwise for horizontal script moves.
    return baseFrame == DIR_LEFT ? -v : v;
  }

  void tickScript() {
    // A finished step is advanced only while phase and wipeType are both 0, so transitions hold
    // the script still.
    if (GameCanvas.phase == 0 && GameCanvas.wipeType == 0 && runScript()) {
      advanceScript();
    }
    updateDemo(scriptId, scriptStep);
    // Ends a hold once the counter passes holdLimit, leaving both at 0; runScript then sees 0 >= 0
    // for wait steps.
    if (holdTimer != 0 && holdTimer++ >= holdLimit) {
      holdLimit = 0;
      holdTimer = 0;
    }
  }

  boolean runScript() {
    try {
      switch (currentCmd[0]) {
        case 3:
        case CMD_HIDDEN_MOVE:
          if (currentCmd[0] == CMD_HIDDEN_MOVE) {
            state = 3;
          } else {
            state = (byte) currentCmd[0];
          }
          switch (baseFrame) {
            case 0:
            case 1:
              dx = 0;
              // Script moves always use speed 4, whatever SPEED_TABLE holds.
              dy = flipForDir(4);
              break;
            case 2:
            case 3:
              dx = flipForDirAlt(4);
              dy = 0;
              break;
            default:
              break;
          }
          if (currentCmd[0] == CMD_HIDDEN_MOVE) {
            // Hidden moves draw nothing while the creature overlaps the map player, because
            // render() skips drawing when hidden is set.
            if (GameCanvas.player.overlapsRect(computeBounds(true))) {
              hidden = true;
            } else {
              hidden = false;
            }
            advance();
          } else if (kind != 0 && GameCanvas.player.overlapsRect(
              computeBounds(true))) {
            // A normal scripted walk by any non-player creature stops updating for good once it
            // touches the player.
            fresh = false;
          } else {
            advance();
          }
          // scriptVariant 0 ends on x and any other value ends on y. For {3, 1, 1, 120} the
          // creature walks down until posY >= 120.
          if (scriptVariant == 0) {
            if (posX >= scriptThreshold && baseFrame == 3 || posX <= scriptThreshold && baseFrame == 2) {
              return true;
            }
            break;
          }
          if (posY >= scriptThreshold && baseFrame == 1 || posY <= scriptThreshold && baseFrame == 0) {
            return true;
          }
          break;
        case CMD_WAIT:
        case CMD_HIDDEN_WAIT:
        case CMD_SET_EVENT:
          if (holdTimer >= holdLimit) {
            return true;
          }
          break;
        default:
          // Dialog steps (negative codes) report done at once, because advanceScript already
          // opened the dialog.
          if (currentCmd[0] < 0) {
            return true;
          }
          // Stand steps finish when their animation reaches its last frame.
          if (frameIndex >= lastFrame()) {
            return true;
          }
          break;
      }
      return false;
    } catch (Exception ex) {
      System.out.println(" demo update : " + ex + "  type :" + kind);
      return false;
    }
  }

  void updateDemo(int script, int step) {
    // Acts only in phase 2 once loading has finished: section 0 enters the stored stage and
    // section 1 begins the stage.
    if (GameCanvas.phase == 2 && !ResourceLoader.loading) {
      switch (sectionIdIndex) {
        case 0:
          GameCanvas.enterStage(Math.abs(ResourceLoader.stageId));
          break;
        case 1:
          GameCanvas.beginStage();
          break;
        default:
          break;
      }
    }
  }

  public boolean canMove(int dx, int dy) {
    // Bounds are a 240x320 area with a 24x32 footprint. Example: posX 220 with dx 3 gives 247 >
    // 240, so the move is refused.
    if (posX + dx >= 0 && posY + dy >= 0 && posX + dx + 24 <= 240 && posY + dy + 32 <= 320) {
      return true;
    }
    return false;
  }

  public boolean canChase() {
    if (ResourceLoader.canPlaceRect(computeBounds(true)) &&
        !GameCanvas.player.overlapsRect(computeBounds(true))) {
      return true;
    }
    return false;
  }

  /**
   * The creature's box runs from posX - width/2 to posX + width/2 and from posY - height to posY,
   * anchored at the feet. Boxes overlap when the combined span on each axis is less than the sum
   * of the sizes. Example: at (100, 100) with 8x11 against {90, 80, 10, 10}, the x span is 14 < 18
   * and the y span is 20 < 21, so they overlap.
   */
  boolean overlapsRect(int[] targetBox) {
    int left, top, right, bottom;
    if (targetBox[0] < posX - (width >> 1)) {
      left = targetBox[0];
      right = posX + (width >> 1);
    } else {
      left = posX - (width >> 1);
      right = targetBox[0] + targetBox[2];
    }

    if (targetBox[1] < posY - height) {
      top = targetBox[1];
      bottom = posY;
    } else {
      top = posY - height;
      bottom = targetBox[1] + targetBox[3];
    }

    return ((right - left) < (targetBox[2] + width)
        && (bottom - top) < (targetBox[3] + height));
  }

  boolean isWithinRadius(int cx, int cy, int radius) {
    int deltaX = cx - posX;
    int deltaY = cy - posY;

    // Strict comparison: a point at exactly the radius is outside, so radius 5 with offsets (3, 4)
    // gives 25 < 25, which is false.
    return ((deltaX * deltaX) + (deltaY * deltaY) < (radius * radius));
  }

  void startScript(int index) {
    scriptId = (short) index;
    // Starting at -1 lets advanceScript's increment load step 0.
    scriptStep = -1;
    advanceScript();
  }

  void advanceScript() {
    scriptStep++;
    // Past the end, nothing happens, so the end-of-script actions run exactly once.
    if (scriptStep > scripts[scriptId].length) {
      return;
    }

    if (scriptStep >= scripts[scriptId].length) {
      // Column 4 of the section's ACTIONS row picks the outcome: positive values branch on
      // section, -1 requests a capture, and other values enter the stage abs(stageId).
      ResourceLoader.stageId = ACTIONS[sectionIdIndex][4];
      if (ResourceLoader.stageId > 0) {
        switch (sectionIdIndex) {
          case 1:
            GameCanvas.phase = 1;
            GameCanvas.captureRequested = true;
            break;
          case 3:
            GameCanvas.wipeType = 11;
            GameCanvas.tick = 0;
            GameCanvas.frameTick = 0;
            break;
          case 5:
            GameCanvas.player.setPosition(
                ACTIONS[sectionIdIndex][5], ACTIONS[sectionIdIndex][6]);
            GameCanvas.player.setFrameSet(ACTIONS[sectionIdIndex][7]);
            ResourceLoader.stageId = ACTIONS[sectionIdIndex][4];
            if (sectionIdIndex == 5) {
              GameCanvas.currentQuest = 7;
              GameCanvas.questStates[7] = 1;
              GameCanvas.questPopupOn = true;
            }
            GameCanvas.subState = 0;
            GameCanvas.changeState(4);
            break;
          case 7:
            GameCanvas.resetActors();
            ResourceLoader.clearFightImages();
            GameCanvas.encounterId = 44;
            GameCanvas.enemyCount = 1;
            GameCanvas.clearFlags();
            GameCanvas.changeState(5);
            break;
          case 8:
            GameCanvas.resetActors();
            ResourceLoader.clearFightImages();
            GameCanvas.encounterId = 50;
            GameCanvas.enemyCount = 1;
            GameCanvas.clearFlags();
            GameCanvas.changeState(5);
            break;
          default:
            GameCanvas.player.setPosition(
                ACTIONS[sectionIdIndex][5], ACTIONS[sectionIdIndex][6]);
            GameCanvas.player.setFrameSet(ACTIONS[sectionIdIndex][7]);
            ResourceLoader.stageId = ACTIONS[sectionIdIndex][4];
            // Destination stages 3 to 62 resume in subState 1, all others in subState 0.
            if (ResourceLoader.stageId >= 3 && ResourceLoader.stageId <= 62) {
              GameCanvas.subState = 1;
            } else {
              GameCanvas.subState = 0;
            }
            GameCanvas.changeState(4);
            break;
        }

      } else if (ResourceLoader.stageId == -1) {
        GameCanvas.phase = 1;
        GameCanvas.captureRequested = true;
      } else {
        GameCanvas.enterStage(Math.abs(ResourceLoader.stageId));
      }

    } else {
      currentCmd = scripts[scriptId][scriptStep];
      if (currentCmd[0] > 0) {
        // {103, 1, 6, 2} sets questStates[6] to 2, shows the quest popup and switches to subState
        // 13.
        if (currentCmd[0] == CMD_SET_EVENT) {
          GameCanvas.questPopupOn = true;
          GameCanvas.questStates[(byte) currentCmd[2]] =
              (byte) currentCmd[3];
          GameCanvas.setSubState(13);
        } else {
          switch (currentCmd[0]) {
            case 1:
              frameIndex = 0;
              state = (byte) currentCmd[0];
              baseFrame = (byte) currentCmd[1];
              break;
            case 3:
              state = (byte) currentCmd[0];
              scriptVariant = (byte) currentCmd[2];
              baseFrame = (byte) currentCmd[1];
              scriptThreshold = currentCmd[3];
              break;
            case CMD_WAIT:
              holdTimer = 1;
              holdLimit = currentCmd[1];
              break;
            case CMD_HIDDEN_WAIT:
              hidden = true;
              frameIndex = 0;
              state = 1;
              holdTimer = 1;
              holdLimit = currentCmd[1];
              baseFrame = (byte) currentCmd[2];
              break;
            case CMD_HIDDEN_MOVE:
              state = 3;
              scriptVariant = (byte) currentCmd[2];
              baseFrame = (byte) currentCmd[1];
              scriptThreshold = currentCmd[3];
              break;
            default:
              break;
          }
        }
        // After dialog 45 in section 0, the next positive step triggers the screen shake once.
        if (sectionIdIndex == 0 && shakePending) {
          GameCanvas.setShake(1, 2, 40, 40);
          shakePending = false;
        }
      } else {
        GameCanvas.showDialog(Math.abs(currentCmd[0]));
        GameCanvas.setSubState(11);
        if (sectionIdIndex == 0 && Math.abs(currentCmd[0]) == 45) {
          shakePending = true;
        }
      }
    }
  }

  /**
   * Static, so it is shared by every creature.
   */
  static boolean shakePending;

  static {
    // Entry 0 is the player's speed and entry 1 the base speed of every other creature.
    SPEED_TABLE = (new byte[] {
        4, 3, 7
    });
    PATHS = (new short[][] {
        {0, 31, 168, 350, 0, 1, 0, 8, 105, 165, 3, 2, 0, 9, 105, 175, 3, 3, 0, 9, 105, 185, 3, 4, 0, 32, 168, 225, 0,
            29},
        null,
        {0, 32, 239, 345, 0, 7, 0, 7, 216, 53, 1, 27, 0, 7, 264, 53, 1, 28},
        {0, 5, 168, 48, 1, 9, 0, 7, 168, 265, 0, 10},
        {0, 7, 274, 200, 2, 12},
        {0, 5, 554, 328, 3, 14},
        {0, 31, 133, 128, 1, 16, 0, 32, 133, 128, 2, 17},
        {0, 31, 120, 179, 2, 19, 0, 32, 120, 179, 3, 20},
        {0, 31, 128, 234, 2, 22, 0, 32, 128, 234, 3, 23},
        {0, 31, 123, 166, 1, 25, 0, 32, 159, 198, 2, 26}
    });
  }

  short scriptId = -1;
  short scriptStep = -1;
  static final byte MODE_NORMAL = 0;
  static final byte MODE_ALT = 1;
  byte scriptVariant;
  short scriptThreshold = 0;
  /**
   * Static and shared: it chooses the ACTIONS row and the end-of-script branch for every creature.
   */
  static int sectionIdIndex;

  public Creature() {
    // A bare creature stays inactive until init or restart sets fresh.
    fresh = false;
  }

  static final short[][] ACTIONS;

  static {
    // Indexed by sectionIdIndex; advanceScript reads column 4 as the stage id, columns 5 and 6 as
    // the player's position and column 7 as the player's facing.
    ACTIONS = (new short[][] {
        {63, 168, 178, 2, -1, 611, 204, 2, 0, 0},
        {1, 567, 333, 1, 69, 168, 268, 0, 5, 0},
        {2, 240, 136, 0, 2, 240, 70, 0, 6, 0},
        {69, 197, 65, 2, 69, 197, 65, 2, 8, 0},
        {1, 135, 188, 1, 1, 135, 188, 3, 11, 0},
        {1, 663, 302, 0, 1, 663, 302, 2, 13, 0},
        {68, 120, 345, 0, 1, 664, 298, 2, 15, 0},
        {27, 120, 304, 0, 27, 120, 102, 0, 18, 0},
        {57, 128, 288, 0, 57, 128, 234, 0, 21, 0},
        {57, 121, 198, 0, 57, 121, 198, 1, 24, 0}
    });
  }

  // Script steps: {1, dir} walk, {3, dir, axis, limit} move until limit, {100, n} wait,
  // {101, n, dir} hidden wait, {102, dir, axis, limit} hidden move, {103, _, slot, value} set event;
  // negative values are passed to GameCanvas.showDialog.
  static short[][][] scripts;

  static {
    // Indexed by scriptId, which restart takes from config[5].
    scripts = (new short[][][] {
        {{1, 2}, {100, 10}, {-45}, {100, 100}, {1, 1}, {100, 8}, {3, 1, 1, 120}, {100, 5}, {-46}, {1, 2},
            {100, 10}, {-47}, {100, 8}, {1, 1}, {100, 45}, {-48}, {100, 5}, {-50}, {3, 1, 1, 320}},
        {{1, 0}, {100, 70}, {3, 0, 1, 225}, {1, 2}, {100, 5}, {3, 2, 0, 146}, {1, 0}, {100, 48}, {3, 0, 1, 187},
            {1, 3}, {100, 5}, {3, 3, 0, 168}, {100, 150}},
        {{1, 3}, {100, 700}},
        {{1, 3}, {100, 700}},
        {{1, 3}, {100, 700}},
        {{1, 1}, {100, 10}, {1, 2}, {100, 2}, {3, 2, 0, 380}, {100, 2}, {1, 0}, {100, 2}, {3, 0, 1, 211},
            {100, 2}, {1, 2}, {100, 2}, {3, 2, 0, 135}, {100, 2}, {1, 0}, {100, 2}, {3, 0, 1, 185}, {100, 15}},
        {{1, 0}, {100, 20}, {3, 0, 1, 70}, {1, 0}, {100, 10}, {-49}, {100, 10}, {1, 1}, {100, 75}, {-50},
            {1, 0}, {100, 20}},
        {{1, 0}, {100, 55}, {3, 0, 1, 100}, {1, 0}, {100, 10}, {-272}, {3, 0, 1, 70}, {100, 10}},
        {{1, 2}, {100, 90}},
        {{1, 1}, {100, 100}},
        {{1, 0}, {100, 10}, {3, 0, 1, 85}, {1, 0}, {100, 10}, {-9}, {100, 60}},
        {{1, 1}, {100, 35}, {1, 3}, {100, 25}},
        {{1, 2}, {100, 10}, {3, 2, 0, 186}, {1, 2}, {100, 10}, {-15}, {100, 30}},
        {{1, 0}, {100, 15}, {-20}, {103, 1, 6, 2}, {100, 5}, {1, 2}, {100, 35}},
        {{1, 3}, {100, 20}, {3, 3, 0, 629}, {100, 8}, {-21}, {100, 40}},
        {{1, 0}, {100, 10}, {3, 0, 1, 128}, {1, 3}, {100, 5}, {3, 3, 0, 133}, {1, 3}, {100, 5}, {1, 2},
            {100, 315}, {-53}, {100, 10}, {3, 2, 0, 120}, {1, 1}, {100, 10}, {3, 1, 1, 320}, {100, 10}},
        {{101, 102, 1}, {102, 1, 1, 145}, {1, 1}, {100, 10}, {1, 0}, {100, 20}, {-27}, {100, 225},
            {3, 0, 1, 125}, {100, 10}},
        {{101, 90, 2}, {102, 2, 0, 108}, {1, 2}, {100, 5}, {1, 3}, {100, 45}, {1, 0}, {100, 8}, {3, 0, 1, 50},
            {1, 2}, {100, 8}, {3, 2, 0, 90}, {100, 8}, {1, 3}, {100, 8}, {3, 3, 0, 135}, {1, 3}, {100, 8}, {1, 1},
            {100, 5}, {3, 1, 1, 60}, {100, 5}, {1, 3}, {100, 5}, {3, 3, 0, 200}, {1, 0}, {100, 8}, {-51}, {1, 1},
            {100, 5}, {3, 1, 1, 55}, {1, 1}, {100, 3}, {1, 2}, {100, 3}, {3, 2, 0, 108}, {100, 3}, {1, 1},
            {100, 3}, {3, 1, 1, 128}, {1, 1}, {100, 5}, {1, 3}, {100, 20}, {-52}, {100, 30}, {3, 3, 0, 126},
            {100, 10}},
        {{1, 0}, {100, 8}, {3, 0, 1, 268}, {100, 3}, {1, 3}, {100, 3}, {3, 3, 0, 176}, {100, 3}, {1, 0},
            {100, 3}, {3, 0, 1, 179}, {100, 3}, {1, 2}, {100, 3}, {3, 2, 0, 120}, {100, 3}, {1, 0}, {100, 10},
            {-54}, {100, 80}, {-57}, {100, 15}},
        {{101, 108, 2}, {102, 2, 0, 98}, {1, 2}, {100, 5}, {1, 0}, {100, 200}},
        {{101, 125, 3}, {102, 3, 0, 141}, {1, 3}, {100, 5}, {1, 0}, {100, 10}, {-55}, {100, 10}, {-56},
            {100, 200}},
        {{1, 0}, {100, 8}, {3, 0, 1, 234}, {1, 0}, {100, 8}, {-58}, {100, 135}},
        {{101, 45, 2}, {102, 2, 0, 95}, {1, 2}, {100, 5}, {1, 0}, {100, 180}},
        {{101, 60, 3}, {102, 3, 0, 164}, {1, 3}, {100, 5}, {1, 0}, {100, 10}, {-59}, {100, 8}, {3, 0, 1, 200},
            {1, 2}, {100, 8}, {-60}, {1, 1}, {100, 5}, {3, 1, 1, 234}, {1, 0}, {100, 5}, {-61}, {100, 50}},
        {{1, 0}, {100, 17}, {1, 3}, {100, 4}, {-271}, {100, 25}, {1, 0}, {100, 25}, {1, 1}, {100, 12}},
        {{1, 1}, {100, 55}, {3, 1, 1, 199}, {100, 100}},
        {{1, 2}, {100, 6}, {-44}, {100, 20}, {3, 2, 0, 120}, {100, 100}},
        {{1, 1}, {100, 500}},
        {{1, 1}, {100, 500}},
        {{101, 105, 3}, {102, 3, 0, 190}, {1, 0}, {100, 50}, {3, 0, 1, 187}, {1, 2}, {100, 3}, {3, 2, 0, 168},
            {100, 150}}
    });
  }

}
