/*
 * Runs one enemy in battle as a state machine that steps through animation frames on the shared
 * Sprite fields. Each update call runs tick, which advances the frame and switches to nextState
 * when a state's frames run out. It then runs the current state's own step, which is keyed to
 * particular frame indices, and finally applyStatus applies the ongoing actionMode effect. In
 * STATE_WAIT the unit charges actionTimer through canAct, picks a standing hero and starts an
 * approach, ranged or skill attack. Its hits land on GameCanvas.heroes, while the damage it takes
 * comes from the hero named by BattleUnit.activeHero. Target choice, aim direction, battle mode
 * and the defeat count are static, so all units share them.
 */
package rpg.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUnit2 extends Sprite {

	/**
	 * State codes also feed frameGroup, which maps several of them onto the same animation row;
	 * setState does extra work only for APPROACH, WAIT and STRIKE.
	 */
	public static final byte STATE_WAIT     = 0;
	public static final byte STATE_APPROACH = 1;
	public static final byte STATE_STRIKE   = 2;
	public static final byte STATE_HIT     = 3;
	public static final byte STATE_GUARD    = 4;
	public static final byte STATE_WALK     = 5;
	public static final byte STATE_DODGE     = 6;
	public static final byte STATE_FALL     = 7; 
	public static final byte STATE_DONE     = 8;
	public static final byte STATE_RANGED      = 10;
    public static final byte STATE_SPECIAL = 9;
    public static final byte STATE_SKILL = 11;
	
	public static final byte STATE_SPELL = 12;
	public static final byte STATE_BLOCK = 13;
	public static final byte STATE_FLEE  = 14;
	public static final byte STATE_DEFEND  = 15;
	public static final byte	STATE_REVIVE = 16;

 
	
    /**
     * init sets power from powerTable by action id, and the defeat payout in update compares it
     * with hero 0's power.
     */
    int power;              
    int hp;              
    int maxHp;
    int exp;             
    int expToNext;
    int mana;
    int	maxMana;
    int attack;
    int defense;
    int speed;
    int resistance;
    int rage;
    int	maxRage;
    int evade;
    /**
     * init sets this from the action id group to 0, 1, 2 or 3.
     */
    int	rangeType;           
    int orderSlot;
    int reward;             
    int level;

    /**
     * canAct adds speed plus extraSpeed to this until it reaches the threshold. It is cleared when
     * a strike returns home, when a ranged or skill state ends, and by actionMode 6.
     */
    int actionTimer;        
    /**
     * chooseTarget, applyStatus and frameGroup read this status code; STATE_HIT resets mode 3 to
     * 0.
     */
    int actionMode;       
    /**
     * Start position in world coordinates, kept so applyHitFrame can put the unit back after its
     * strike.
     */
    int homeX;
    int homeY;

    int ownSlot;
    /**
     * aimAt writes aimDir for whichever unit aimed last, and setState reads it to build dx and dy,
     * so aimAt has to run just before entering STATE_APPROACH.
     */
    static  int aimDir;
    /**
     * targetX reads this index into GameCanvas.enemies for kinds 1 and 3. It is also the slot
     * removed from ResourceLoader when this unit falls while BattleUnit.hitsAll is off.
     */
    static  int targetEnemy;
       
    /**
     * Incremented when a unit reaches the last frame of STATE_DONE.
     */
    static int defeatedCount;

    /**
     * Selects the damage formula in applyDamage: 11 and 9 are special cases, and any other value
     * uses the hero's plain attack.
     */
    static  byte battleMode;  
    /**
     * Hero index chosen by pickTarget; the hits, effects and status changes in this class read it,
     * and every unit shares it.
     */
    static  int targetIndex;
    /**
     * Scratch list for pickTarget, emptied on each call.
     */
    static Vector candidates = new Vector();  
    
    /**
     * applyDamage adds this to a hero's attack; applyStatus mode 7 clears it on hero 0.
     */
    int	bonusAttack;
    int	bonusTurns;
    int  guardTurns;
    int extraSpeed;
    int speedTurns;
    int dodgeRange;
    int	dodgeTurns;
    /**
     * Latches the first time checkQuestStep reaches a goal, so the follow-up dialog or quest state
     * is set only once while it stays true.
     */
    static  boolean eventFired = false;  
    boolean isEnhanced;



    /**
     * One entry for each action id from 0 to 34; init reads it as the unit's power.
     */
    static final short[] powerTable = {
        4, 15, 27, 2, 19, 28, 5, 18, 25, 6,
        15, 5, 27, 16, 9, 22, 25, 2, 9, 31,
        7, 23, 4, 8, 26, 10, 32, 2, 18, 7,
        22, 4, 175, 25, 25
    };
    
    /**
     * Layout of data: 0 to 5 hold hp, attack, defense, speed, resistance and evade, 6 and 7 hold
     * width and height, 8 holds the animation kind and 10 the gold reward. id must lie within
     * powerTable. The position is offset by the view origin so the unit is placed in world
     * coordinates.
     */
    void init(short[] data, int slot, int x, int y, int id, boolean enhanced) {
    	kind = data[8];  
        actionId = id;
        level = slot;
        homeX = posX = x + ResourceLoader.viewX;
        homeY = posY = y + ResourceLoader.viewY;
        frameSet = 0;
        baseFrame = 0;

        isEnhanced = enhanced;

        // Enhanced units double all six base stats: data[0] of 40 gives maxHp and hp of 80.
        // isEnhanced also doubles the experience paid on defeat.
        if (enhanced) {

            maxHp = hp = data[0] * 2;
            attack = data[1] * 2;
            defense = data[2] * 2;
            speed = data[3] * 2;
            resistance = data[4] * 2;
            evade = data[5] * 2;
        } else {
            maxHp = hp = data[0];
            attack = data[1];
            defense = data[2];
            speed = data[3];
            resistance = data[4];
            evade = data[5];
        }
        power = powerTable[actionId];
        reward = data[10];
        width = data[6];
        height = data[7];
        fresh = true;
        actionTimer = 0;
        state = STATE_WAIT;
        nextState = STATE_WAIT;
        // defaultDelay is a static Sprite field, so this changes the frame delay of every sprite,
        // not just this unit.
        defaultDelay = 2;
        frameIndex = 0;
        // defeatedCount is static and shared by every unit, so initializing any unit resets the
        // count for the whole battle.
        defeatedCount = 0;
        actionMode = 0;

        // Ids not listed here leave rangeType at its previous value.
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 34:
                rangeType = 0;
                break;

            case 3:
            case 4:
            case 9:
            case 10:
            case 12:
            case 15:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                rangeType = 1;
                break;

            case 5:
            case 8:
            case 11:
            case 13:
            case 14:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
                rangeType = 2;
                break;

            case 32:
                rangeType = 3;
        }
    }

    /**
     * Each kind lands its blow on one frame: kind 11 on frame 3; kinds 12, 13, 16, 18, 25, 26 and
     * 28 on frame 2; kinds 14, 15 and 19 on frame 1; kind 21 on frame 0; any other kind on frame
     * 4. The hero takes attack plus a roll from randomRange(1, 3). In this state tick advances one
     * frame per update, so each index is seen once and the blow lands once per strike.
     */
    void applyHitFrame() {
        int roll = ResourceLoader.randomRange(1, 3);

        switch (kind) {
            case 11:
                if (frameIndex == 3) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;
            case 12:
            case 18:
            case 25:
                if (frameIndex == 2) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;

            case 13:
            case 26:
                if (frameIndex == 2) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;

            case 16:
            case 28:
                if (frameIndex == 2) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;

            case 14:
            case 19:
                if (frameIndex == 1) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;

            case 21:
                if (frameIndex == 0) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;

            case 15:
                if (frameIndex == 1) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;

            default:
                if (frameIndex == 4) {
                    GameCanvas.heroes[targetIndex].receiveHit(attack + roll, false);
                }
                break;
        }

    
        // On the final frame the unit jumps home and restarts its charge; the next tick then moves
        // to nextState, which setState set to STATE_WAIT.
        if (frameIndex == lastFrame()) {
            moveTo(homeX, homeY);
            actionTimer = 0;
        }
    }

    /**
     * Step for STATE_RANGED. Ids 8, 9, 10 and 32 spawn on frame 1, and ids 11, 12, 13, 30, 31, 33
     * and 34 spawn on frame 2, each with strength attack + 5; other ids spawn nothing here. tick
     * holds the state on its last frame while any fresh effect other than behavior 21 exists.
     */
    void playEffect() {
        switch (actionId) {
           
            case 8:
            case 9:
            case 10:
            case 32:
                if (frameIndex == 1) {
                    Effect.spawn(posX + 8, posY - 5, 15, 0,
                        10, 0, 0, -1, 23, attack + 5);
                }
                break;

       
            case 11:
            case 12:
            case 13:
                if (frameIndex == 2) {
                    Effect.spawn(posX + 8, posY - 5, 17, 0,
                        10, 0, 0, -1, 29, attack + 5);
                }
                break;

        
            case 30:
            case 31:
                if (frameIndex == 2) {
                    Effect.spawn(posX + 8, posY - 15, 16, 0,
                        10, 0, 0, -1, 24, attack + 5);
                }
                break;

      
            case 33:
            case 34:
                if (frameIndex == 2) {
                    Effect.spawn(posX, posY, 18, 0,
                        22, 0, 0, -1, 30, attack + 5);
                }
        }
    }

    /**
     * Step for STATE_SKILL: depending on action id, the effect spawns at the unit, at the target
     * hero or at the view origin. Action 6 heals instead, passing slot and maxHp to its effect.
     */
    void playAttackEffect(int slot) {
        Sprite target = GameCanvas.heroes[targetIndex];

        switch (actionId) {
            case 0: 
                if (frameIndex == 2) {
                    Effect.spawn(posX + 8, posY - 5, 5, 0,
                        -1, 0, 0, -1, 17, attack + 5);
                }
                break;

            case 14:
                if (frameIndex == 1) {
                    Effect.spawn(posX + 8, posY - 5, 5, 0,
                        -1, 0, 0, -1, 17, attack + 5);
                }
                break;

            case 1:
                if (frameIndex == 2) {
                    Effect.spawn(posX + 8, posY - 5, 10, 0,
                        -1, 0, 0, -1, 18, attack + 5);
                }
                break;

            case 2:
            case 13:
                if (frameIndex == 2) {
                    Effect.spawn(posX + 8, posY - 5, 6, 0,
                        -1, 0, 0, -1, 19, attack + 5);
                }
                break;

            case 3:
            case 19:
            case 33:
            case 34:
                if (frameIndex == 2) {
                    Effect.spawn(posX + 10, posY, 11,
                        Effect.transitions[20][1], 13, 0, 0, -1, 20, attack + 5);
                }
                break;

            case 31:
            case 7:
                if (frameIndex == 1) {
                    Effect.spawn(target.posX, target.posY, 2,
                        Effect.transitions[12][1], 30, 0, 0, -1, 31, attack + 5);
                }
                break;

            case 10:
            case 30:
            case 8:
                if (frameIndex == 1) {
                    Effect.spawn(target.posX, target.posY, 9,
                        Effect.transitions[2][1], 5, 0, 0, -1, 28, attack + 5);
                }
                break;

            case 32:
            case 9:
                if (frameIndex == 1) {
                    Effect.spawn(ResourceLoader.viewX, 0 + ResourceLoader.viewY, 0,
                        Effect.transitions[22][1], -1, 0, 0, -1, 22, attack + 5);
                }
                break;

            case 12:
                if (frameIndex == 1) {
                    Effect.spawn(ResourceLoader.viewX, 20 + ResourceLoader.viewY, 12,
                        Effect.transitions[3][1], -1, 0, 0, -1, 27, attack + 5);
                }
                break;

            case 11:
                if (frameIndex == 1) {
                    Effect.spawn(posX,
                        target.posY, 13, 1, 10, 0, 0, -1, 21, attack + 5);
                }
                break;

            case 6:
                if (frameIndex == 1) {
                    Effect.spawn(posX, posY, 2,
                        Effect.transitions[11][1], 30, 0, 0, slot, 33, maxHp);
                    // hp is refilled in the same update as the spawn, so action 6 finishes at full
                    // hp.
                    hp = maxHp;
                }
                break;
            case 15:
                if (frameIndex == 1) {
                    Effect.spawn(posX,
                        posY, 1, Effect.transitions[5][1], 30, 0, 0, level, 32, attack + 5);
                }
                break;
            case 5:
                if (frameIndex == 2) {
                    Effect.spawn(target.posX,
                        target.posY, 8, 0, 10, 0, 0, -1, 26, attack + 5);
                }
        }
    }

  

    // 选择对象攻击（自动攻击）
    static int pickTarget() {
        // Collects the indices of heroes not in STATE_DONE and uses the roll directly as the
        // vector index. At least one hero must still be standing, or elementAt fails on the empty
        // vector.
        candidates.removeAllElements();
        for (int i = 0; i < GameCanvas.heroes.length; i++) {
            if (GameCanvas.heroes[i].state != STATE_DONE) {
                candidates.addElement(new Integer(i));
            }
        }
       
        return ((Integer) candidates.elementAt(ResourceLoader.randomRange(0, candidates.size()))).intValue();
    }

    /**
     * Runs on entering STATE_STRIKE. Only when randomRange(0, 10) returns 5 does it set a status
     * on the target hero's actionMode: id 2 gives 3, ids 16 and 22 give 1, id 24 gives 2, the ids
     * listed first leave it unchanged, and any other id resets it to 0. Each non-zero status also
     * spawns a marker effect above that hero.
     */
    void prepareAction() {
        if (ResourceLoader.randomRange(0, 10) == 5) {
            BattleUnit hero = GameCanvas.heroes[targetIndex];

            switch (actionId) {
                case 4:
                case 17:
                case 18:
                case 21:
                case 23:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    break;
                default:
                    hero.actionMode = 0;
                    break;
                case 2:
                    hero.actionMode = 3;
                    Effect.spawn(hero.posX + 3, hero.posY - 30, 3, 0,
                        40, 0, 0, hero.level, 15, 1);
                    break;
                case 16:
                case 22:
                    hero.actionMode = 1;
                    Effect.spawn(hero.posX + 3, hero.posY - 30, 3, 2,
                        40, 0, 0, hero.level, 16, attack + 1);
                    break;
                case 24:
                    hero.actionMode = 2;
                    Effect.spawn(hero.posX + 3, hero.posY - 30, 3, 1,
                        40, 0, 0, hero.level, 14, attack);
            }
        }
    }

    public void moveTo(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Returns false while GameCanvas reports new units. Otherwise it adds speed + extraSpeed per
     * call until the timer reaches threshold. With speed 30 and threshold 222, it returns false on
     * eight calls (timer 240) and true on the ninth. The timer is not cleared here.
     */
    public boolean canAct(int threshold) {
        if (GameCanvas.hasNewUnits()) {
            return false;
        }

        if (actionTimer < threshold) {
            actionTimer += (speed + extraSpeed);
            return false;
        }
        return true;
    }

    /**
     * Kinds 1 and 3 aim past the right edge of the enemy in targetEnemy. All other kinds stop 10
     * pixels left of the target hero's left extent.
     */
    public int targetX() {
        switch (kind) {
            case 1:
            case 3:
                return GameCanvas.enemies[targetEnemy].posX +
                    GameCanvas.enemies[targetEnemy].width + 25;
            default:
                return GameCanvas.heroes[targetIndex].posX - GameCanvas.heroes[targetIndex].width - 10;
        }
    }

    public void drawCell(Graphics graphics, int x, int y, int cell, Image image) {
        ResourceLoader.drawTileCell(graphics, x, y, 16, 16, cell, image);
    }

    // 计算朝向目标点的方向索引
    void aimAt(int x, int y) {
        // Stores the direction from this unit to (x, y) in the shared aimDir, which setState turns
        // into a velocity.
        aimDir = ResourceLoader.computeDirection(x - posX, y - posY);
    }

  

    /**
     * States without their own case step one frame per call and switch to nextState after the last
     * frame. STATE_WAIT steps only when delay runs out. STATE_APPROACH loops its walk frames while
     * posX is at or left of targetX and hands over once it passes.
     */
    public void tick() {
        switch (state) {
            default:
                if (frameIndex < lastFrame()) {
                    frameIndex++;
                } else {
                    setState(nextState);
                }
                break;

            case STATE_RANGED:
            case STATE_SKILL:
                if (frameIndex < lastFrame()) {
                    frameIndex++;
                    break;
                }

                // The state stays on its last frame until no fresh effect other than behavior 21
                // remains. This keeps the turn from ending while a spell is still being shown.
                for (int i = 0; i < GameCanvas.effects.length; i++) {
                    if (GameCanvas.effects[i].fresh &&
                        GameCanvas.effects[i].behavior != 21) {
                        return;
                    }
                }
                // Clearing animating lets units pass the check in chooseTarget again.
                actionTimer = 0;
                GameCanvas.animating = false;
                setState(nextState);
                break;

            case STATE_WAIT:
                if (frameIndex < lastFrame()) {
                    // With defaultDelay 2 the post-decrement skips two calls and advances on the
                    // third: delay 2, then 1, then 0 fails the test and is reset to 2.
                    if (delay-- > 0) {
                        break;
                    }
                    delay = defaultDelay;
                    frameIndex++;
                    break;
                }
                setState(nextState);
                break;

            case STATE_APPROACH:
                // advance() in update moves the unit by dx and dy each frame; once posX exceeds
                // targetX, nextState (STATE_STRIKE) takes over.
                if (posX <= targetX()) {
                    if (frameIndex < lastFrame()) {
                        frameIndex++;
                        break;
                    }
                    frameIndex = 0;
                    break;
                }
                setState(nextState);
        }
    }

    /**
     * tick runs first, so a state entered during it has its step run at frame 0 in this same call.
     * applyStatus runs last whatever the state.
     */
    void update(int slot) {
        tick();
        switch (state) {
            case STATE_WAIT:
                chooseTarget();
                break;
            case STATE_APPROACH:
                advance();
                break;
            case STATE_STRIKE:
                applyHitFrame();
                break;
            case STATE_HIT:
                applyDamage();
                if (actionMode == 3) {
                   actionMode  = 0;
                }
                break;
            case STATE_RANGED:
                playEffect();
                break;
            case STATE_SKILL:
                playAttackEffect(slot);
                break;
            case STATE_DONE:
                // Rewards are paid only on frame 1, once per defeat. Action id 33 gives no
                // experience but still pays gold.
                if (frameIndex == 1) {
                    if (actionId != 33) {
                        int before = ResourceLoader.fightExp;
                        // Example: hero 0 power 5 and unit power 4 give 5 < 12, so the unit pays 3
                        // * (12 - 5) = 21 plus 3 * |5 - 4| = 3, a total of 24. With hero 0 power
                        // of 12 or more it pays 3 * 4 = 12.
                        if (GameCanvas.heroes[0].power < 3 * power) {
                           ResourceLoader.fightExp += 3 * (3 * power - GameCanvas.heroes[0].power);
                            ResourceLoader.fightExp += 3 * Math.abs(GameCanvas.heroes[0].power - power);
                        } else {
                            ResourceLoader.fightExp += 3 * power;
                        }

                        if (isEnhanced) {
                            // Doubles this unit's share only.
                            ResourceLoader.fightExp += ResourceLoader.fightExp - before;
                        }
                    }

                    ResourceLoader.fightGold += reward;
                    // The marker is shown only when a free overlay slot exists.
                    int overlay =  GameCanvas.findFreeOverlay();
                    if (overlay != -1) {
                       GameCanvas.overlays[overlay].resetAt(posX, posY+10, 7);
                    }
                }

                // actionId is passed to checkQuestStep before it is cleared to -1.
                if (frameIndex == lastFrame()) {
                    defeatedCount++;
                    checkQuestStep(actionId);
                    fresh = false;
                    actionId = -1;
                }
                break;
        }
        applyStatus();
    }

    /**
     * Advances the current quest only when its state is 1, its goal type questGoals[q][0] is 2 and
     * its goal target questGoals[q][1] equals id. Progress is capped at questGoals[q][2]: with a
     * goal of 5 and progress 4, one more defeat gives 5 and marks the goal met. Quests 2, 5 and 10
     * queue a dialog, and quest 14 moves to state 2.
     */
    static void checkQuestStep(int id) {
        if (GameCanvas.questStates[GameCanvas.currentQuest] == 1 && GameCanvas.questGoals[GameCanvas.currentQuest][0] == 2 && id == GameCanvas.questGoals[GameCanvas.currentQuest][1]) {
             GameCanvas.questProgress++;
            if ( GameCanvas.questProgress >= GameCanvas.questGoals[GameCanvas.currentQuest][2]) {
                 GameCanvas.questProgress = GameCanvas.questGoals[GameCanvas.currentQuest][2];
                 GameCanvas.questGoalMet = true;
                if (!eventFired) {
                    eventFired = true;
                    if ( GameCanvas.currentQuest == 2) {
                         GameCanvas.pendingDialog = 244;
                    } else if ( GameCanvas.currentQuest == 5) {
                         GameCanvas.pendingDialog = 247;
                    } else if ( GameCanvas.currentQuest == 10) {
                         GameCanvas.pendingDialog = 249;
                    } else if ( GameCanvas.currentQuest == 14) {
                        GameCanvas.questStates[14] = 2;
                    }
                }
            }
        }
    }

    /**
     * Only kinds above 4 with actionMode 0, 1, 5, 6 or 7 act; any other mode leaves the unit
     * waiting. The unit also needs no other unit animating and a full charge. A target hero that
     * is not fresh causes no state change, and the timer stays charged for the next try.
     */
    void chooseTarget() {
        if (kind > 4) {
            switch (actionMode) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
                if (!GameCanvas.animating && canAct(222)) {
                    targetIndex = pickTarget();
                    if (GameCanvas.heroes[targetIndex].fresh) {
                        // The aim point's y is shifted by GameCanvas.getSkillBonus(kind, level)
                        // before aimAt sets the direction the approach will use.
                        aimAt(GameCanvas.heroes[targetIndex].posX, GameCanvas.heroes[targetIndex].posY + GameCanvas.getSkillBonus(kind, level));
                        if (isMeleeOnly()) {
                            setState(STATE_APPROACH);
                            return;
                        } else if (rollChance()) {
                            switch (kind) {
                            case 17:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 27:
                            case 30:
                                setState(STATE_RANGED);
                                break;
                            default:
                                setState(STATE_APPROACH);
                                break;
                            }
                        } else {
                            setState(STATE_SKILL);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns false only when randomRange(0, 10) gives 5, the same test prepareAction uses.
     */
    static boolean rollChance() {
        if (ResourceLoader.randomRange(0, 10) == 5) {
            return false;
        }
        return true;
    }

    /**
     * The listed ids fall through to return true; any other id returns false from the default
     * branch.
     */
    boolean isMeleeOnly() {
        switch (actionId) {
        default:
            return false;
        case 2:
        case 4:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        }
        
        return true;
    }

    /**
     * Mode 1 drains one hp on every update. Modes 4 and 6 clear extraSpeed or actionTimer on a
     * state's last frame, mode 7 clears hero 0's bonusAttack on frame 3, and mode 9 forces
     * STATE_DONE at a last frame. Other modes do nothing.
     */
    void applyStatus() {
        switch (actionMode) {
        case 1:
            hp--;
            break;
        case 4:
            if (frameIndex == lastFrame()) {
                extraSpeed = 0;
            }
            break;
        case 6:
            if (frameIndex == lastFrame()) {
                actionTimer = 0;
            }
            break;
        case 7:
            if (frameIndex != 3) {
                break;
            }
            GameCanvas.heroes[0].bonusAttack = 0;
            break;
        case 9:
            if (frameIndex == lastFrame()) {
                setState(STATE_DONE);
            }
            break;
        }
    }

    /**
     * Runs each update in STATE_HIT: damage is dealt on frame 1 and the defeat check made on the
     * last frame. It returns at once when GameCanvas.verifyDigest11() is true.
     */
    void applyDamage() {
        Object role = null;
        if (GameCanvas.verifyDigest11()) {
            return;
        }
        if (frameIndex == 1) {
            // Damage comes from the acting hero selected by BattleUnit.activeHero: attack plus bonus
            // plus 0..5. Battle modes 11 and 9 replace that with skill formulas.
            int damage = GameCanvas.heroes[BattleUnit.activeHero].attack + GameCanvas.heroes[BattleUnit.activeHero].bonusAttack + ResourceLoader.randomRange(0, 5);
            if (battleMode == 11) {
                if (BattleUnit.activeHero != 0) {
                    int roll = ResourceLoader.randomRange(1, 6);
                    int power = GameCanvas.heroes[BattleUnit.activeHero].power;
                    if (BattleUnit.activeHero == 1) {
                        switch (ResourceLoader.chosenSkill) {
                        case 0:
                            damage = 20 + 5 * power + roll;
                            break;
                        case 1:
                            damage = 30 + 6 * power + roll;
                            break;
                        case 2:
                            damage = 20 + 4 * power + roll;
                            break;
                        case 3:
                            // Shift binds after multiplication, so this is (roll * power * power)
                            // >> 1; roll 3 and power 4 give 48 >> 1 = 24.
                            damage = roll * power * power >> 1;
                            break;
                        case 4:
                            damage = 30 + 5 * power + roll;
                            break;
                        case 5:
                            damage = 100 + 3 * power + roll * power;
                            break;
                        case 6:
                            damage = roll * power * power / 3;
                            break;
                        case 7:
                            damage = 100 + 2 * power + roll * power;
                            break;
                        }
                    } else if (ResourceLoader.chosenSkill == 1) {
                        damage = 20 + 5 * power + roll;
                    } else if (ResourceLoader.chosenSkill == 6) {
                        damage = 20 + 4 * power + roll;
                    }
                }
            } else if (battleMode == 9) {
                // Indexed by activeHero, which must therefore be 0, 1 or 2; entries 1 and 2 read
                // heroes 1 and 2 directly.
                final int[] damages = new int[] {
                        10 + 7 * GameCanvas.heroes[BattleUnit.activeHero].power,
                        15 + 7 * GameCanvas.heroes[1].power,
                        7 + 4 * GameCanvas.heroes[2].power
                };

                damage = damages[BattleUnit.activeHero];
            }
            // Defense at or above damage still costs 1 hp and shows 1. Damage 12 against defense
            // 15 costs 1; damage 17 against 15 costs 2.
            if (defense >= damage) {
                hp--;
                GameCanvas.addOverlay(posX - 4, posY - 45, 1, false);
            } else {
                int overlayValue = damage - defense;
                hp -= overlayValue;
                GameCanvas.addOverlay(posX - 4, posY - 45, overlayValue, false);
            }
        }
        // At the last frame a unit at 0 hp or below is removed from ResourceLoader's targets,
        // using ownSlot when BattleUnit.hitsAll is set and targetEnemy otherwise, then it enters
        // STATE_DONE.
        if (frameIndex == lastFrame() && hp <= 0) {
            if (BattleUnit.hitsAll) {
                ResourceLoader.removeTarget(ownSlot);
            } else {
                ResourceLoader.removeTarget(targetEnemy);
            }
            setState(STATE_DONE);
        }
    }

    /**
     * Resets frameIndex, velocity and frameSet (to baseFrame). nextState is STATE_STRIKE after an
     * approach and STATE_WAIT after anything else. Entering STATE_WAIT calls chooseTarget at once,
     * which may call setState again within this call.
     */
    void setState(byte state) {
        this.state = state;
        frameSet = baseFrame;
        if (this.state == STATE_APPROACH) {
            nextState = STATE_STRIKE;
        } else {
            nextState = STATE_WAIT;
        }
        frameIndex = 0;
        dx = 0;
        dy = 0;
        switch (this.state) {
            case STATE_APPROACH:
                // Velocity is the table value scaled by 8/64; index (aimDir + 10) % 40 is a
                // quarter turn on the 40-step table and gives the other axis. A table value of 64
                // yields a step of 8.
                dx = (ResourceLoader.sinTable[aimDir] << 3) >> 6;
                dy = (ResourceLoader.sinTable[(aimDir + 10) % 40] << 3) >> 6;
                return;
            case STATE_WAIT:
                chooseTarget();
                return;
            case STATE_STRIKE:
                prepareAction();
                break;
        }
    }

    /**
     * frameSet 2 selects flip mode 1 in Sprite.paint, which mirrors parts horizontally; other
     * frame sets draw unflipped.
     */
    int getFlip() {
        if (frameSet == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads animation row index of this kind at the current frameIndex; paint passes the result to
     * partData.
     */
    short frameValue(int index) {
        return ResourceLoader.roleFrames[kind][index][frameIndex];
    }

    /**
     * Frame ids start at 1, hence index - 1.
     */
    short[] partData(int index) {
        return ResourceLoader.frameData[kind][index - 1];
    }

    /**
     * Copies the four box values of part |part| from bank: base = |part| - 1, so part -3 reads
     * roleData[bank][8..11]. The sign is ignored here and used by paint to choose the transform.
     */
    short[] partBox(int part, int bank) {
        Object role = null;
        if (GameCanvas.verifyDigest11()) {
            return null;
        }
        int base = Math.abs(part) - 1;
        short[] box = new short[4];
        for (int k = 0; k < box.length; k++) {
            box[k] = ResourceLoader.roleData[bank][(base << 2) + k];
        }
        return box;
    }

    Image getImage(int index) {
        return ResourceLoader.actorImages[index];
    }

    /**
     * Maps state codes to animation rows: WAIT and REVIVE to 0, APPROACH to 1, STRIKE and RANGED
     * to 2, HIT to 3, SPECIAL and SKILL to 4, FALL and DONE to 5, DODGE to 6, and FLEE to the
     * current actionMode. Any other code gives -1. lastFrame and paint add frameSet to the result.
     */
    int frameGroup(int code) {
        switch (code) {
            case 0:
            case 16:
                return 0;
            case 1:
                return 1;
            case 2:
            case 10:
                return 2;
            case 3:
                return 3;
            case 9:
            case 11:
                return 4;
            case 7:
            case 8:
                return 5;
            case 6:
                return 6;
            case 14:
                return actionMode;
        }
        return -1;
    }

}
