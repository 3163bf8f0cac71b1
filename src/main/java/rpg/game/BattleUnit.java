/*
 * Runs one hero's side of a battle. reset loads stats and position, and update is called each
 * frame. update first runs tick, which steps the animation for the current state and switches to
 * nextState after the last frame, then dispatches state-specific work such as striking, taking
 * damage, returning home or casting. Heroes affect enemies and allies through the static
 * GameCanvas arrays and Effect.spawn, and the statics activeHero, hitsAll and spawned are shared
 * by every unit. Skills set turn-limited buffs (guard, bonusAttack, extraSpeed, dodgeRange), and
 * tickTimers counts them down when an action finishes.
 */
package rpg.game;

import javax.microedition.lcdui.Image;

public class BattleUnit extends BattleUnit2 {
    static final byte TYPE_ONE = 1;
    static final byte TYPE_TWO = 2;
    static final byte TYPE_THREE = 3;
    static final byte TYPE_FOUR = 4;
    /**
     * Selects which branch chooseAction, useSpecial and useSkill take (0, 1 or 2); being static,
     * every unit reads the same value.
     */
    static int activeHero;
    /**
     * Set true by skills and specials that spawn an effect on every enemy, and false by the
     * single-effect ones.
     */
    static boolean hitsAll;
    /**
     * Counts effects launched by multi-target skills and specials; it is only ever incremented in
     * this class.
     */
    static int spawned;

    /**
     * Extra defence added to defense in takeDamage; tickTimers resets it to 0 once guardTurns has
     * run out.
     */
    int guard;
    int targetSlot = -1;
    /**
     * Incoming damage stored by receiveHit and applied later by takeDamage on frame 2 of the hurt
     * state.
     */
    int damage;
    int startLevel;
    /**
     * Raised by levelUp on power values divisible by 4, and capped at 8.
     */
    int levelUps;
    /**
     * Amount displayed by applyEffect mode 8, which then resets it to 0.
     */
    int pendingHeal;

    boolean leveled;

    /**
     * hit and hitCount are raised by onHit; clearHit lowers hit but leaves hitCount as it is.
     */
    boolean hit;
    byte hitCount;

    byte[] slots = new byte[3];

    public BattleUnit() {
        hit = false;
    }

    /**
     * Reinitialises the unit for a new battle and marks it fresh, which update requires before
     * doing anything. x and y are screen-relative, and adding the view offset makes homeX/homeY
     * the positions that moveBack and hero 1 return to.
     */
    void reset(int kind, int power, int x, int y, int hp, int maxHp, int attack, int defense, int speed, int level,
            int exp, int mana, int maxMana, int orderSlot, int rage, int maxRage, int expToNext, int levelUps) {
        this.kind = kind;
        fresh = true;
        this.power = power;
        this.hp = hp;
        this.maxHp = maxHp;
        this.mana = mana;
        this.maxMana = maxMana;
        this.rage = rage;
        this.maxRage = maxRage;
        this.levelUps = levelUps;
        this.attack = attack;
        this.defense = defense;
        this.speed = speed;
        this.level = level;
        this.orderSlot = orderSlot;
        this.exp = exp;
        homeX = posX = x + ResourceLoader.viewX;
        homeY = posY = y + ResourceLoader.viewY;
        this.startLevel = this.power;
        frameSet = 0;
        baseFrame = 0;
        state = 0;
        nextState = 0;
        width = 30;
        height = 30;
        // Sprite.defaultDelay is static, so this sets the frame delay for every sprite, not only
        // this unit.
        Sprite.defaultDelay = 0;
        frameIndex = 0;
        actionTimer = 0;
        targetIndex = -1;
        actionMode = 0;
        // receiveHit rolls randomRange(0, dodgeRange) and dodges only on a 5; 10 is the default
        // that skills lower to 7 for a few turns.
        dodgeRange = 10;
        dodgeTurns = 0;
        pendingHeal = 0;
        this.expToNext = expToNext;
    }

    /**
     * Called by addExp after power has already been incremented. Each kind gains its own stat
     * growth, and hp and mana are refilled to the new maximum; other kinds get no growth. Every
     * kind gets a new expToNext, where + binds tighter than <<. For example, power 3 gives 4 << 5
     * = 128, and 4 / 5 truncates to 0, so expToNext = 128 + 5 * ResourceLoader.power(4, 2).
     */
    void levelUp() {
        if (power % 4 == 0 && levelUps < 8) {
            levelUps++;
            leveled = true;
        }
        switch (kind) {
        case 1:
            maxHp = hp = maxHp + 15;
            maxMana = mana = maxMana + 6;
            attack += 2;
            defense++;
            level++;
            break;
        case 3:
            maxHp = hp = maxHp + 8;
            // The constant divisions evaluate at compile time: +15 mana here, and +11 hp and +10
            // mana for kind 4.
            maxMana = mana = maxMana + 30 / 2;
            attack++;
            defense++;
            level++;
            break;
        case 4:
            attack += 2;
            maxHp = hp = maxHp + 22 / 2;
            maxMana = mana = maxMana + 20 / 2;
            defense++;
            level++;
            break;
        default:
            break;
        }
        // experience needed for the next level
        expToNext = (power + 1 << 5) + (ResourceLoader.power(power + 1, 2) + (power + 1) / 5) * 5;
    }

    /**
     * Enters a new animation state at frame 0 with zero velocity. States 1 and 13 continue into
     * battleMode when their animation ends, state 8 repeats itself, and every other state falls
     * back to 0.
     */
    void setHeroState(byte value) {
        state = value;
        frameSet = baseFrame;
        if (state == 1 || state == 13) {
            nextState = battleMode;
        } else {
            nextState = 0;
        }
        frameIndex = 0;
        dx = 0;
        dy = 0;
        switch (state) {
        case 1:
            // Velocity is the table entry scaled by 8/64 (an entry of 64 gives 64 << 3 >> 6 = 8).
            // dy reads the entry 10 steps further on, wrapping at 40.
            dx = ResourceLoader.sinTable[aimDir] << 3 >> 6;
            dy = ResourceLoader.sinTable[(aimDir + 10) % 40] << 3 >> 6;
            break;
        case 8:
            nextState = 8;
            break;
        default:
            break;
        }
    }

    /**
     * Advances the current animation by one frame and runs the state's end step once the last
     * frame is passed. Only states 0 and 1 wait on delay; all other states advance on every call.
     */
    public void tick() {
        Object guard = null;
        if (GameCanvas.verifyDigest11()) {
            return;
        }
        switch (state) {
        case 0:
            if (frameIndex < lastFrame()) {
                if (delay-- <= 0) {
                    delay = Sprite.defaultDelay;
                    frameIndex++;
                }
            } else {
                setHeroState(nextState);
            }
            break;
        case 1:
            // State 1 keeps looping its animation while posX is at or to the right of targetX(),
            // and ends the move once posX drops below it.
            if (posX >= targetX()) {
                if (frameIndex < lastFrame()) {
                    if (delay-- <= 0) {
                        delay = Sprite.defaultDelay;
                        frameIndex++;
                    }
                } else {
                    frameIndex = 0;
                }
            } else {
                setHeroState(nextState);
            }
            break;
        case 9:
        case 10:
        case 11:
            if (frameIndex < lastFrame()) {
                frameIndex++;
            } else {
                // wait until every effect has finished
                for (int i = 0; i < GameCanvas.effects.length; i++) {
                    if (GameCanvas.effects[i].fresh) {
                        return;
                    }
                }
                // The action is over: clear actionTimer, count buff turns down one step, and lower
                // the shared GameCanvas.animating flag.
                actionTimer = 0;
                tickTimers();
                GameCanvas.animating = false;
                setHeroState(nextState);
            }
            break;
        case 13:
            if (frameIndex < lastFrame()) {
                frameIndex++;
            } else {
                // State 13 ends by placing the unit to the right of the target enemy, offset by
                // the enemy's width, or by a fixed 100 when battleMode is 9.
                int gapX = GameCanvas.enemies[targetEnemy].width;
                if (battleMode == 9) {
                    gapX = 100;
                }
                moveTo(GameCanvas.enemies[targetEnemy].posX + gapX, GameCanvas.enemies[targetEnemy].posY);
                setHeroState(nextState);
            }
            break;
        case 15:
            if (frameIndex < lastFrame()) {
                frameIndex++;
            } else {
                // Same wait as states 9 to 11: the return leaves the state unchanged until no
                // effect is fresh, so the check repeats each frame.
                for (int i = 0; i < GameCanvas.effects.length; i++) {
                    if (GameCanvas.effects[i].fresh) {
                        return;
                    }
                }
                actionTimer = 0;
                tickTimers();
                GameCanvas.animating = false;
                setHeroState(nextState);
            }
            break;
        default:
            if (frameIndex < lastFrame()) {
                frameIndex++;
            } else {
                setHeroState(nextState);
            }
            break;
        }
    }

    /**
     * Does nothing until reset has set fresh. tick runs first, so the handlers below see the
     * already advanced frameIndex and possibly a new state.
     */
    public void update() {
        if (!fresh) {
            return;
        }
        tick();
        switch (state) {
        case 1:
            advance();
            break;
        case 2:
        case 9:
        case 10:
        case 11:
            chooseAction();
            break;
        case 3:
            updateHurt();
            break;
        case 7:
            moveBack();
            break;
        case 8:
            finishOrder();
            break;
        case 15:
            strikeEffect();
            break;
        default:
            break;
        }
    }

    /**
     * In state 15, spawns one effect on the selected hero at frame 1; tick then holds the state
     * until every effect has finished.
     */
    void strikeEffect() {
        if (frameIndex == 1) {
            Effect.spawn(GameCanvas.heroes[ResourceLoader.selectedIndex].posX, GameCanvas.heroes[ResourceLoader.selectedIndex].posY, 2, 0, 16, 0, 0, -1, 9, -1);
        }
    }

    /**
     * Hurt state 3 flashes on frame 1 and applies the stored damage on frame 2. Because the hp
     * check runs on every frame, it also catches a unit that enters the state with 0 hp.
     */
    void updateHurt() {
        if (frameIndex == 1) {
            GameCanvas.hitFlash = true;
        }
        if (frameIndex == 2) {
            takeDamage();
        }
        if (hp <= 0) {
            setHeroState(STATE_DONE);
        }
    }

    /**
     * At the last frame of state 8, removes this hero from GameCanvas.order; the -1 check keeps
     * this from repeating on later frames. When countFallenHeroes returns 3, it also sets battle
     * state 7, phase 1 and captureRequested.
     */
    void finishOrder() {
        if (frameIndex == lastFrame() && GameCanvas.order[orderSlot] != -1) {
            GameCanvas.order[orderSlot] = -1;
            if (GameCanvas.countFallenHeroes() == 3) {
                GameCanvas.setBattleState(7);
                GameCanvas.captureRequested = true;
                GameCanvas.phase = 1;
            }
        }
    }

    void moveBack() {
        Object guard = null;
        if (GameCanvas.verifyDigest3()) {
            return;
        }
        // Hop height for state 7: dy rises by 4 while negative, is set to 1 on reaching 0, then
        // grows by 7 up to 28. From chooseAction's -20 this gives -16, -12, -8, -4, 1, 8, 15, 22,
        // 28, 28.
        if (dy < 0) {
            dy += 4;
            if (dy >= 0) {
                dy = 1;
            }
        } else {
            dy = dy + 7 >= 28 ? 28 : dy + 7;
        }
        // On the last frame the unit snaps home, counts down its buffs, enters state 16 and lowers
        // animating.
        if (frameIndex == lastFrame()) {
            moveTo(homeX, homeY);
            actionTimer = 0;
            tickTimers();
            setHeroState((byte) 16);
            GameCanvas.animating = false;
        } else {
            advance();
        }
    }

    /**
     * Handles attack states 2 and 10 with a strike frame that differs per hero, and hands states 9
     * and 11 to useSpecial and useSkill.
     */
    void chooseAction() {
        switch (state) {
        case 2:
        case 10:
            switch (activeHero) {
            case 0:
                if (frameIndex == 4) {
                    // Hero 0 strikes on frame 4. A roll of 5 makes the enemy dodge; otherwise
                    // castSpell may trigger the weapon special before the enemy is hit and this
                    // unit gains rage.
                    if (ResourceLoader.randomRange(0, 10) == 5) {
                        GameCanvas.enemies[targetEnemy].setState(STATE_DODGE);
                    } else {
                        GameCanvas.hitFlash = true;
                        castSpell();
                        GameCanvas.enemies[targetEnemy].setState(STATE_HIT);
                        gainRage();
                    }
                }
                if (frameIndex == lastFrame()) {
                    // Hero 0 leaves through state 7 with dx 10 and dy -20, which moveBack then
                    // bends each frame.
                    setHeroState((byte) 7);
                    dx = 10;
                    dy = -20;
                }
                break;
            case 1:
                // Hero 1 strikes on frame 5 without castSpell and returns straight home at the end
                // of the animation.
                if (frameIndex == 5) {
                    if (ResourceLoader.randomRange(0, 10) == 5) {
                        GameCanvas.enemies[targetEnemy].setState(STATE_DODGE);
                    } else {
                        GameCanvas.hitFlash = true;
                        GameCanvas.enemies[targetEnemy].setState(STATE_HIT);
                        gainRage();
                    }
                }
                if (frameIndex == lastFrame()) {
                    moveTo(homeX, homeY);
                    actionTimer = 0;
                    tickTimers();
                    setHeroState(STATE_WAIT);
                    GameCanvas.animating = false;
                }
                break;
            case 2:
                // Hero 2 does not hit directly; on frame 2 it gains rage and launches an effect 45
                // pixels right of ResourceLoader.chosenTarget.
                if (frameIndex == 2) {
                    gainRage();
                    hitsAll = false;
                    Effect.spawn(GameCanvas.enemies[ResourceLoader.chosenTarget].posX + 45, GameCanvas.enemies[ResourceLoader.chosenTarget].posY, 4, 0, -1, 0, 0, -1, 13, -1);
                }
                break;
            default:
                break;
            }
            break;
        case 9:
            useSpecial();
            break;
        case 11:
            useSkill();
            break;
        default:
            break;
        }
    }

    /**
     * Counts each buff down once per finished action. A buff's value is cleared only on the call
     * after its turns reach 0: guardTurns 5 keeps guard through five calls and clears it on the
     * sixth.
     */
    void tickTimers() {
        if (guardTurns > 0) {
            guardTurns--;
        } else {
            guard = 0;
        }
        if (bonusTurns > 0) {
            bonusTurns--;
        } else {
            bonusAttack = 0;
        }
        if (speedTurns > 0) {
            speedTurns--;
        } else {
            extraSpeed = 0;
        }
    }

    void gainRage() {
        // Rage gains 8 to 15 per call and is capped at maxRage.
        if (rage < maxRage) {
            rage += ResourceLoader.randomRange(8, 15);
            if (rage > maxRage) {
                rage = maxRage;
            }
        }
    }

    public void addExp(int amount) {
        exp += amount;
        // Only one level is gained per call; a large amount can leave exp still above the new
        // expToNext until the next call.
        if (exp >= expToNext) {
            // power is raised before levelUp so that its stat growth and expToNext formula use the
            // new value.
            power++;
            exp -= expToNext;
            levelUp();
        }
    }

    /**
     * Only records the damage; takeDamage applies it later. A hit that is not unavoidable is
     * dodged when the roll equals 5. The roll is made before dodgeTurns is spent, so dodgeRange 7
     * with dodgeTurns 5 applies to six rolls before the range returns to 10.
     */
    public void receiveHit(int damage, boolean unavoidable) {
        int dice = ResourceLoader.randomRange(0, dodgeRange);
        if (unavoidable || dice != 5) {
            setHeroState(STATE_HIT);
            this.damage = damage;
        } else {
            setHeroState(STATE_DODGE);
        }
        if (dodgeTurns != 0) {
            dodgeTurns--;
        } else {
            dodgeRange = 10;
        }
    }

    /**
     * hp falls by damage minus (defense + guard), and by exactly 1 when the armour covers the
     * whole hit. For example, damage 20 against defense 8 and guard 5 costs 7, while damage 12
     * against the same armour costs 1. The overlay shows the same amount.
     */
    void takeDamage() {
        if (defense + guard >= damage) {
            hp--;
            GameCanvas.addOverlay(posX - 5, posY - 45, 1, false);
        } else {
            hp -= damage - defense - guard;
            GameCanvas.addOverlay(posX - 5, posY - 45, damage - defense - guard, false);
        }
        // hp is clamped at 0 so the hp <= 0 check in updateHurt sees a non-negative value.
        if (hp < 0) {
            hp = 0;
        }
        // Taking a hit also builds rage, through the same capped gain used when striking.
        gainRage();
    }

    /**
     * Runs in state 9. On the frame before the last, it empties rage and launches the current
     * hero's special. Hero 2's special spawns one effect per fresh enemy, stores each index in
     * that enemy's ownSlot, and leaves targetEnemy on the last one.
     */
    void useSpecial() {
        Object guard = null;
        if (GameCanvas.verifyDigest3()) {
            return;
        }
        if (frameIndex == lastFrame() - 1) {
            rage = 0;
            switch (activeHero) {
            case 0:
                Effect.spawn(GameCanvas.heroes[0].posX, GameCanvas.enemies[targetEnemy].posY, 13, 0, 10, 0, 0, -1, 0, -1);
                break;
            case 1:
                Effect.spawn(posX - 15, posY, 14, 0, 20, 0, 0, -1, 25, -1);
                break;
            case 2:
                hitsAll = true;
                for (int i = 0; i < GameCanvas.enemies.length; i++) {
                    if (GameCanvas.enemies[i].fresh) {
                        targetEnemy = i;
                        GameCanvas.enemies[i].ownSlot = i;
                        spawned++;
                        Effect.spawn(GameCanvas.enemies[i].posX + GameCanvas.enemies[i].width + 45, GameCanvas.enemies[i].posY, 4, 0, -1, 0, 0, -1, 13, -1);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs in state 11 and acts once, on the frame before the last. activeHero picks the skill
     * set, ResourceLoader.chosenSkill picks the skill, and its cost is deducted afterwards. Hero
     * 0's cost is taken from GameCanvas.heroes[activeHero], while heroes 1 and 2 pay from this
     * unit.
     */
    void useSkill() {
        if (frameIndex == lastFrame() - 1) {
            Sprite unit = GameCanvas.enemies[targetEnemy];
            // The ally chosen by ResourceLoader.selectedIndex, who receives hero 0's single-ally
            // buffs and hero 2's ally effects.
            BattleUnit hero = GameCanvas.heroes[ResourceLoader.selectedIndex];
            switch (activeHero) {
            case 0: {
                // skillCosts holds 8 entries per mode: mode 0 uses 0 to 7, mode 1 uses 8 to 15,
                // mode 2 uses 16 to 23.
                byte cost = GameCanvas.skillCosts[ResourceLoader.chosenSkill];
                switch (ResourceLoader.chosenSkill) {
                case 0:
                    // Skills 0 to 3 buff only the selected ally for turns that tickTimers counts
                    // down. Skills 2 and 3 last longer with power: power 12 gives 5 + 12 / 5 = 7
                    // turns.
                    hero.guard = hero.power;
                    hero.guardTurns = 5;
                    Effect.spawn(hero.posX, hero.posY, 1, 0, 34, 0, 0, -1, 5, -1);
                    break;
                case 1:
                    // One and a half times attack, so attack 10 gives bonusAttack 15.
                    hero.bonusAttack = hero.attack / 2 + hero.attack;
                    hero.bonusTurns = 5;
                    Effect.spawn(hero.posX, hero.posY, 1, 1, 30, 0, 0, -1, 6, -1);
                    break;
                case 2:
                    hero.extraSpeed = 2;
                    hero.speedTurns = 5 + hero.power / 5;
                    Effect.spawn(hero.posX, hero.posY, 1, 2, 26, 0, 0, -1, 7, -1);
                    break;
                case 3:
                    hero.dodgeRange = 7;
                    hero.dodgeTurns = 5 + hero.power / 5;
                    Effect.spawn(hero.posX, hero.posY, 1, 0, 34, 0, 0, -1, 5, -1);
                    break;
                case 4:
                    // Skills 4 to 7 apply smaller or fixed buffs to every hero without checking
                    // STATE_DONE; for example attack 10 gives 10 + 10 / 4 = 12, and guard is half
                    // of power.
                    for (int i = 0; i < GameCanvas.heroes.length; i++) {
                        GameCanvas.heroes[i].bonusAttack = GameCanvas.heroes[i].attack / 4 + GameCanvas.heroes[i].attack;
                        GameCanvas.heroes[i].bonusTurns = 5;
                        Effect.spawn(GameCanvas.heroes[i].posX, GameCanvas.heroes[i].posY, 2, 0, 16, 0, 0, -1, 9, -1);
                    }
                    break;
                case 5:
                    for (int i = 0; i < GameCanvas.heroes.length; i++) {
                        GameCanvas.heroes[i].guard = GameCanvas.heroes[i].power >> 1;
                        GameCanvas.heroes[i].guardTurns = 5;
                        Effect.spawn(GameCanvas.heroes[i].posX, GameCanvas.heroes[i].posY, 2, 0, 16, 0, 0, -1, 9, -1);
                    }
                    break;
                case 6:
                    for (int i = 0; i < GameCanvas.heroes.length; i++) {
                        GameCanvas.heroes[i].extraSpeed = 2;
                        GameCanvas.heroes[i].speedTurns = 5;
                        Effect.spawn(GameCanvas.heroes[i].posX, GameCanvas.heroes[i].posY, 2, 0, 16, 0, 0, -1, 9, -1);
                    }
                    break;
                case 7:
                    for (int i = 0; i < GameCanvas.heroes.length; i++) {
                        GameCanvas.heroes[i].dodgeRange = 7;
                        GameCanvas.heroes[i].dodgeTurns = 5;
                        Effect.spawn(GameCanvas.heroes[i].posX, GameCanvas.heroes[i].posY, 2, 0, 16, 0, 0, -1, 9, -1);
                    }
                    break;
                default:
                    break;
                }
                GameCanvas.heroes[activeHero].mana -= cost;
                break;
            }
            case 1: {
                byte cost = GameCanvas.skillCosts[ResourceLoader.chosenSkill + 8];
                switch (ResourceLoader.chosenSkill) {
                case 0:
                    hitsAll = false;
                    Effect.spawn(176 + ResourceLoader.viewX, 0 + ResourceLoader.viewY, 0, Effect.transitions[ResourceLoader.chosenSkill][1], -1, 0, 0, -1, 4, -1);
                    break;
                case 1:
                    hitsAll = false;
                    Effect.spawn(210 + ResourceLoader.viewX, 20 + ResourceLoader.viewY, 12, Effect.transitions[3][1], -1, 0, 0, -1, 3, -1);
                    break;
                case 2: {
                    hitsAll = true;
                    // target x/y pairs for each launched effect
                    int[] targets = { 23, 213, 32, 239, 27, 270, 54, 275, 61, 247 };
                    int[] startY = { 20, 20, 50, 80, 20 };
                    // All five effects launch even if fewer enemies exist; only the ownSlot
                    // marking is bounded by the enemy array.
                    for (int i = 0; i < 5; i++) {
                        if (i < GameCanvas.enemies.length && GameCanvas.enemies[i].fresh) {
                            GameCanvas.enemies[i].ownSlot = i;
                        }
                        // findFreeEffect returns -1 when no slot is free; that effect is then
                        // skipped and spawned is not counted.
                        int slot = GameCanvas.findFreeEffect();
                        if (slot != -1) {
                            spawned++;
                            GameCanvas.effects[slot].reset(220 + ResourceLoader.viewX, ResourceLoader.viewY + startY[i], 0, 4, targets[i * 2] + ResourceLoader.viewX, targets[i * 2 + 1] + ResourceLoader.viewY);
                        }
                    }
                    break;
                }
                case 3:
                    hitsAll = false;
                    Effect.spawn(unit.posX, unit.posY, 9, 0, 3, 0, 0, -1, 2, -1);
                    break;
                case 4: {
                    hitsAll = true;
                    int[] targets = { 23, 213, 24, 243, 54, 260 };
                    int[] startY = { 20, 50, 80 };
                    // Same pattern as skill 2, with three effects launched from three start rows.
                    for (int i = 0; i < 3; i++) {
                        if (i < GameCanvas.enemies.length && GameCanvas.enemies[i].fresh) {
                            GameCanvas.enemies[i].ownSlot = i;
                        }
                        int slot = GameCanvas.findFreeEffect();
                        if (slot != -1) {
                            spawned++;
                            GameCanvas.effects[slot].reset(210 + ResourceLoader.viewX, ResourceLoader.viewY + startY[i], 12, 3, targets[i * 2] + ResourceLoader.viewX, targets[i * 2 + 1] + ResourceLoader.viewY);
                        }
                    }
                    break;
                }
                case 5:
                    hitsAll = false;
                    Effect.spawn(unit.posX, unit.posY, 8, Effect.transitions[1][1], 13, 0, 0, -1, 1, -1);
                    break;
                case 6:
                    hitsAll = true;
                    // Per-enemy skills pass each enemy index to Effect.spawn and leave targetEnemy
                    // on the last fresh enemy.
                    for (int i = 0; i < GameCanvas.enemies.length; i++) {
                        if (GameCanvas.enemies[i].fresh) {
                            targetEnemy = i;
                            GameCanvas.enemies[i].ownSlot = i;
                            Effect.spawn(GameCanvas.enemies[i].posX, GameCanvas.enemies[i].posY, 9, Effect.transitions[2][1], 3, 0, 0, i, 2, -1);
                        }
                    }
                    break;
                case 7:
                    hitsAll = true;
                    for (int i = 0; i < GameCanvas.enemies.length; i++) {
                        if (GameCanvas.enemies[i].fresh) {
                            targetEnemy = i;
                            GameCanvas.enemies[i].ownSlot = i;
                            Effect.spawn(GameCanvas.enemies[i].posX, GameCanvas.enemies[i].posY, 8, Effect.transitions[1][1], 13, 0, 0, i, 1, -1);
                        }
                    }
                    break;
                default:
                    break;
                }
                mana -= cost;
                break;
            }
            case 2: {
                byte cost = GameCanvas.skillCosts[ResourceLoader.chosenSkill + 16];
                switch (ResourceLoader.chosenSkill) {
                case 0:
                    Effect.spawn(hero.posX, hero.posY, 2, 0, 16, 0, 0, -1, 35, -1);
                    break;
                case 1:
                    hitsAll = false;
                    Effect.spawn(unit.posX, unit.posY, 2, 1, 30, 0, 0, -1, 10, -1);
                    break;
                case 2:
                    Effect.spawn(hero.posX, hero.posY, 2, 2, 24, 0, 0, -1, 11, ResourceLoader.selectedIndex);
                    break;
                case 3:
                    Effect.spawn(hero.posX, hero.posY, 2, 3, 26, 0, 0, -1, 12, -1);
                    break;
                case 4:
                    // Group skills of hero 2 skip heroes in STATE_DONE and pass the hero index as
                    // the last spawn argument.
                    for (int i = 0; i < GameCanvas.heroes.length; i++) {
                        if (GameCanvas.heroes[i].state != STATE_DONE) {
                            Effect.spawn(GameCanvas.heroes[i].posX, GameCanvas.heroes[i].posY, 2, 0, 16, 0, 0, -1, 9, i);
                        }
                    }
                    break;
                case 5:
                    for (int i = 0; i < GameCanvas.heroes.length; i++) {
                        if (GameCanvas.heroes[i].state != STATE_DONE) {
                            Effect.spawn(GameCanvas.heroes[i].posX, GameCanvas.heroes[i].posY, 2, 0, 16, 0, 0, -1, 34, i);
                        }
                    }
                    break;
                case 6:
                    for (int i = 0; i < GameCanvas.enemies.length; i++) {
                        if (GameCanvas.enemies[i].fresh) {
                            Effect.spawn(GameCanvas.enemies[i].posX, GameCanvas.enemies[i].posY, 2, 3, 26, 0, 0, -1, 40, i);
                        }
                    }
                    break;
                case 7:
                    for (int i = 0; i < GameCanvas.heroes.length; i++) {
                        if (GameCanvas.heroes[i].state != STATE_DONE) {
                            Effect.spawn(GameCanvas.heroes[i].posX, GameCanvas.heroes[i].posY, 2, 2, 24, 0, 0, -1, 39, i);
                        }
                    }
                    break;
                default:
                    break;
                }
                mana -= cost;
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Applies an effect's result, chosen by effectMode, to hero slot or enemy targetSlot. Heals
     * clamp hp to maxHp, but the number shown is the amount before clamping. At power 3, mode 0
     * shows 45 + 15 = 60 and mode 4 shows 6 + 18 = 24 even near full hp.
     */
    void applyEffect(int slot, int targetSlot, int effectMode) {
        switch (effectMode) {
        case 0:
            GameCanvas.heroes[slot].hp += 45 + GameCanvas.heroes[slot].power * 5;
            if (GameCanvas.heroes[slot].hp > GameCanvas.heroes[slot].maxHp) {
                GameCanvas.heroes[slot].hp = GameCanvas.heroes[slot].maxHp;
            }
            GameCanvas.addEffectAt(GameCanvas.heroes[slot].posX, GameCanvas.heroes[slot].posY, 45 + GameCanvas.heroes[slot].power * 5);
            break;
        case 1:
            GameCanvas.enemies[targetSlot].setState(STATE_HIT);
            GameCanvas.enemies[targetSlot].actionMode = 0;
            break;
        case 2:
        case 5:
            GameCanvas.heroes[slot].actionMode = 0;
            break;
        case 3:
            // Mode 3 puts a hero in STATE_DONE back into STATE_WAIT and back into GameCanvas.order
            // at its own slot. It then adds a quarter of maxHp, so maxHp 200 gives 50.
            if (GameCanvas.heroes[slot].state == STATE_DONE) {
                GameCanvas.heroes[slot].setHeroState(STATE_WAIT);
                GameCanvas.order[slot] = (byte) slot;
            }

            GameCanvas.heroes[slot].hp += GameCanvas.heroes[slot].maxHp >> 2;
            if (GameCanvas.heroes[slot].hp > GameCanvas.heroes[slot].maxHp) {
                GameCanvas.heroes[slot].hp = GameCanvas.heroes[slot].maxHp;
            }

            GameCanvas.addEffectAt(GameCanvas.heroes[slot].posX, GameCanvas.heroes[slot].posY, GameCanvas.heroes[slot].maxHp >> 2);
            break;
        case 4:
            if (GameCanvas.heroes[slot].state != STATE_DONE) {
                int heal = 0;
                heal = 6 + GameCanvas.heroes[slot].power * 6;
                GameCanvas.heroes[slot].hp += heal;
                if (GameCanvas.heroes[slot].hp > GameCanvas.heroes[slot].maxHp) {
                    GameCanvas.heroes[slot].hp = GameCanvas.heroes[slot].maxHp;
                }

                GameCanvas.addEffectAt(GameCanvas.heroes[slot].posX, GameCanvas.heroes[slot].posY, heal);
            }
            break;
        // Mode 6 and unknown modes do nothing. Case 7 is placed after default but is still matched
        // by its label.
        case 6:
        default:
            break;
        case 7:
            if (GameCanvas.heroes[slot].state != STATE_DONE) {
                int restored = 0;
                GameCanvas.heroes[slot].hp = restored = GameCanvas.heroes[slot].maxHp;
                GameCanvas.addEffectAt(GameCanvas.heroes[slot].posX, GameCanvas.heroes[slot].posY, restored);
            }
            break;
        case 8:
            // Mode 8 only displays pendingHeal and resets it; hp is not changed here.
            GameCanvas.addEffectAt(GameCanvas.heroes[slot].posX, GameCanvas.heroes[slot].posY, GameCanvas.heroes[slot].pendingHeal);
            GameCanvas.heroes[slot].pendingHeal = 0;
        }
    }

    /**
     * Weapon proc on hero 0's hit. It fires when ResourceLoader.weaponSpecial is not -1 and
     * randomRange(0, 6) rolls 3. It writes a status code into the target's actionMode and passes
     * the target's level to the spawned effect.
     */
    void castSpell() {
        if (ResourceLoader.weaponSpecial != -1 && ResourceLoader.randomRange(0, 6) == 3) {
            BattleUnit2 target = GameCanvas.enemies[targetEnemy];
            switch (ResourceLoader.weaponSpecial) {
            case 0:
                target.actionMode = 7;
                bonusAttack = attack;
                Effect.spawn(target.posX + 10, target.posY - 10, 22, 0, 3, 0, 0, target.level, 36, -1);
                break;
            case 1:
                target.actionMode = 1;
                Effect.spawn(target.posX + 3, target.posY - 20, 3, 2, 80, 0, 0, target.level, 16, -1);
                break;
            case 2:
                target.actionMode = 2;
                Effect.spawn(target.posX + 3, target.posY - 20, 3, 1, 60, 0, 0, target.level, 14, -1);
                break;
            case 3:
                target.actionMode = 4;
                Effect.spawn(target.posX + (target.width >> 1), target.posY - target.height, 19, 0, 100, 0, 0, target.level, 33, -1);
                target.extraSpeed = -1;
                break;
            case 4:
                target.actionMode = 5;
                Effect.spawn(target.posX + target.width, target.posY - (target.height >> 1), 20, 0, 13, 0, 0, target.level, 34, activeHero);
                // Special 4 heals this unit by attack minus the target's defense, capped at maxHp;
                // attack 30 against defense 12 adds 18.
                hp += attack - target.defense;
                if (hp > maxHp) {
                    hp = maxHp;
                }
                break;
            case 5:
                target.actionMode = 6;
                Effect.spawn(target.posX + 10, target.posY - 10, 21, 0, 6, 0, 0, target.level, 35, -1);
                break;
            case 6:
                target.actionMode = 3;
                Effect.spawn(target.posX + 3, target.posY - 20, 3, 0, 40, 0, 0, target.level, 15, -1);
                break;
            case 7:
                target.actionMode = 8;
                Effect.spawn(target.posX + 5, target.posY + 2, 23, 0, 60, 0, 0, target.level, 37, -1);
                break;
            case 8:
                target.actionMode = 9;
                Effect.spawn(target.posX + (target.width >> 1), target.posY - (target.height >> 1), 24, 0, 12, 0, 0, target.level, 38, -1);
                break;
            default:
                target.actionMode = 0;
                break;
            }
        }
    }

    short frameValue(int index) {
        // Reads the entry for this unit's kind, the given row and the current frameIndex.
        return ResourceLoader.roleFrames[kind][index][frameIndex];
    }

    short[] partData(int frame) {
        // frame is 1-based here: frame 1 reads entry 0.
        return ResourceLoader.frameData[kind][frame - 1];
    }

    /**
     * Copies four consecutive roleData values for a frame, ignoring its sign: frame 2 and frame -2
     * both read entries 4 to 7.
     */
    short[] partBox(int frame, int index) {
        int location = Math.abs(frame) - 1;
        short[] box = new short[4];
        for (int i = 0; i < box.length; i++) {
            box[i] = ResourceLoader.roleData[kind][(location << 2) + i];
        }
        return box;
    }

    Image getImage(int index) {
        Object guard = null;
        if (GameCanvas.verifyDigest11()) {
            return null;
        }
        return ResourceLoader.actorImages[index];
    }

    /**
     * Maps a state to its animation row, and several states share rows: attack states 2 and 10
     * both use row 2. States 4, 12, 14 and unknown states give -1.
     */
    int frameGroup(int state) {
        switch (state) {
        case 0:
        case 15:
        case 16:
            return 0;
        case 1:
            return 1;
        case 2:
        case 10:
            return 2;
        case 3:
            return 3;
        case 7:
        case 13:
            return 5;
        case 8:
            return 6;
        case 9:
        case 11:
            return 4;
        case 5:
            return 7;
        case 6:
            return 8;
        case 4:
        case 12:
        case 14:
        default:
            return -1;
        }
    }

    /**
     * hitCount is a byte, so it wraps to -128 after 127 hits.
     */
    void onHit(int slot) {
        Object guard = null;
        if (GameCanvas.verifyDigest11()) {
            return;
        }
        hitCount++;
        hit = true;
    }

    void clearHit() {
        hit = false;
    }
}
