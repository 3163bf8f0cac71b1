/*
 * Pooled battle effects: projectiles, impact animations and floating numbers, each kept in a slot
 * of GameCanvas.effects while fresh is true. spawn takes a free slot and aims it at the enemy in
 * BattleUnit2.targetEnemy or the hero in BattleUnit2.targetIndex. Each frame nextFrame advances
 * the animation and calls act, which moves the effect, tests collisions and, at set timer or frame
 * values, puts units into their hit state or calls their damage methods. update paints and counts
 * the timer down until the slot is released. Behaviours that read transitions need that table
 * filled before their first act call.
 */
package rpg.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pooled visual effect and projectile. kind selects the sprite tables, state is the animation row,
 * and behavior selects the behaviour run in act(). fresh marks a pool slot as in use.
 */
public class Effect extends Sprite {

    /**
     * Counts down once per update or drawBubble call. The value -1 means the effect never expires
     * by time and must end through act or nextFrameOrStop.
     */
    int timer;
    /**
     * Enemy index used by behaviours 1, 2, 10 under BattleUnit.hitsAll and by behaviour 33, so
     * each effect can carry its own enemy. Set to -1 when unused.
     */
    int targetIndex;
    int behavior;
    int bubbleValue;
    boolean alternate;
    /**
     * Index of the unit that caused the effect; -1 means none. It is passed to receiveHit and
     * applyEffect as the source, and behaviour 40 uses it as an index into enemies, not heroes.
     */
    int ownerIndex;
    /**
     * Indexed by behavior. Columns 1 to 3 hold the state values for the successive phases of a
     * multi-phase effect. Cases 3, 4, 13, 17 to 19, 20 and 22 read their own row, while case 27
     * reads row 3.
     */
    static byte[][] transitions = null;

    /**
     * A new pooled object starts unused (fresh false) and with no enemy target until spawn or
     * reset arms it.
     */
    public Effect() {
        setGame(game);
        fresh = false;
        targetIndex = -1;
    }

    /**
     * Arms a free pooled effect; if the pool has none, the request is dropped with no effect and
     * no error. Behaviours not listed in the switch keep the dx and dy passed in, while listed
     * ones replace them with a velocity aimed at the current target.
     */
    static void spawn(int x, int y, int kind, int state, int timer, int dx, int dy, int target, int behavior, int owner) {
        Effect e = (Effect) GameCanvas.findFreeSprite(GameCanvas.effects);
        if (e == null) {
            return;
        }
        e.ownerIndex = owner;
        e.posX = x;
        e.posY = y;
        e.kind = kind;
        e.fresh = true;
        e.frameIndex = 0;
        e.state = (byte) state;
        e.timer = timer;
        e.frameSet = 0;
        e.dx = dx;
        e.dy = dy;
        // Width and height must be set before the switch, because behaviour 4 aims from half this
        // height above posY.
        e.width = 20;
        e.height = 20;
        e.targetIndex = target;
        e.behavior = behavior;
        // Aim the projectile at its target using the direction lookup table
        switch (e.behavior) {
            case 0: // '\0'
            case 3: // '\003'
                {
                    int dir = ResourceLoader.computeDirection(GameCanvas.enemies[BattleUnit2.targetEnemy].posX - e.posX, GameCanvas.enemies[BattleUnit2.targetEnemy].posY - e.posY);
                    e.dx = (12 * ResourceLoader.sinTable[dir]) >> 6;
                    e.dy = (12 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                    break;
                }

            case 4: // '\004'
                {
                    // Aims from the effect's vertical centre, posY minus 10 given a height of 20,
                    // rather than from its bottom edge.
                    int dir = ResourceLoader.computeDirection(GameCanvas.enemies[BattleUnit2.targetEnemy].posX - e.posX, GameCanvas.enemies[BattleUnit2.targetEnemy].posY - (e.posY - (e.height >> 1)));
                    e.dx = (12 * ResourceLoader.sinTable[dir]) >> 6;
                    e.dy = (12 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                    break;
                }

            case 13: // '\r'
                {
                    int dir = ResourceLoader.computeDirection(GameCanvas.enemies[BattleUnit2.targetEnemy].posX - e.posX, GameCanvas.enemies[BattleUnit2.targetEnemy].posY - e.posY);
                    // Same aiming as behavior 0 but with a multiplier of 32, so it travels faster.
                    e.dx = (32 * ResourceLoader.sinTable[dir]) >> 6;
                    e.dy = (32 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                    break;
                }

            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
                {
                    // Kinds aimed at the targeted hero rather than at the enemy in targetEnemy.
                    int dir = ResourceLoader.computeDirection(GameCanvas.heroes[BattleUnit2.targetIndex].posX - e.posX, GameCanvas.heroes[BattleUnit2.targetIndex].posY - e.posY);
                    e.dx = (24 * ResourceLoader.sinTable[dir]) >> 6;
                    e.dy = (24 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                    break;
                }

            case 20: // '\024'
                {
                    // Hero-aimed at speed 32, the fastest of the hero cases.
                    int dir = ResourceLoader.computeDirection(GameCanvas.heroes[BattleUnit2.targetIndex].posX - e.posX, GameCanvas.heroes[BattleUnit2.targetIndex].posY - e.posY);
                    e.dx = (32 * ResourceLoader.sinTable[dir]) >> 6;
                    e.dy = (32 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                    break;
                }

            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 29: // '\035'
                {
                    // Hero-aimed at speed 24, the same as behaviours 17 to 19.
                    int dir = ResourceLoader.computeDirection(GameCanvas.heroes[BattleUnit2.targetIndex].posX - e.posX, GameCanvas.heroes[BattleUnit2.targetIndex].posY - e.posY);
                    e.dx = (24 * ResourceLoader.sinTable[dir]) >> 6;
                    e.dy = (24 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                    break;
                }

            case 27: // '\033'
                {
                    // Hero-aimed at speed 12.
                    int dir = ResourceLoader.computeDirection(GameCanvas.heroes[BattleUnit2.targetIndex].posX - e.posX, GameCanvas.heroes[BattleUnit2.targetIndex].posY - e.posY);
                    e.dx = (12 * ResourceLoader.sinTable[dir]) >> 6;
                    e.dy = (12 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                    break;
                }
        }
    }

    /**
     * Re-arms this effect to fly from (x, y) toward an arbitrary point at speed 12, clearing any
     * enemy target. timer is -1, so it never expires by time and must be ended by its behaviour or
     * by nextFrameOrStop.
     */
    void reset(int x, int y, int newKind, int newBehavior, int targetX, int targetY) {
        posX = x;
        posY = y;
        kind = newKind;
        behavior = newBehavior;
        state = 0;
        frameIndex = 0;
        timer = -1;
        fresh = true;
        frameSet = 0;
        width = 20;
        height = 20;
        targetIndex = -1;
        int dir = ResourceLoader.computeDirection(targetX - posX, targetY - posY);
        dx = (12 * ResourceLoader.sinTable[dir]) >> 6;
        dy = (12 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
    }

    /**
     * Moves and re-arms without touching velocity, frame or behavior. Those keep their previous
     * values.
     */
    void resetAt(int x, int y, int newKind) {
        posX = x;
        posY = y;
        kind = newKind;
        state = 0;
        fresh = true;
        timer = -1;
    }

    /**
     * Paints, then counts down. The test uses the value before the decrement, so a timer of 3
     * survives the updates that see 3, 2, 1 and 0 and is released on the fourth, leaving timer at
     * -1.
     */
    public void update(Graphics g) {

        paint(g);

        if (timer == -1) {
            return;
        }
        if (timer-- <= 0) {
            fresh = false;
        }

    }

    /**
     * Turns this pooled effect into a floating number shown for 15 countdown steps. If
     * verifyDigest11 returns true the slot is left untouched.
     */
    void showBubble(int x, int y, int number, boolean useAlternate) {

        if (GameCanvas.verifyDigest11()) {
            return;
        }
        posX = x;
        posY = y;
        fresh = true;
        timer = 15;
        bubbleValue = number;
        alternate = useAlternate;
    }

    /**
     * The number is drawn at posY + timer, so its offset shrinks by one each call as timer counts
     * down from 15 to 0. useAlternate chooses the image in hudImages[2] over hudImages[1], with a
     * glyph height of 10 instead of 8. On expiry it also clears GameCanvas.cartoonReady.
     */
    void drawBubble(Graphics g) {

        if (fresh) {
            if (alternate) {
                ResourceLoader.drawNumber(g, bubbleValue, ResourceLoader.toScreenX(posX), ResourceLoader.toScreenY(posY + timer), 7, 10, ResourceLoader.hudImages[2]);
            } else {
                ResourceLoader.drawNumber(g, bubbleValue, ResourceLoader.toScreenX(posX), ResourceLoader.toScreenY(posY + timer), 7, 8, ResourceLoader.hudImages[1]);
            }
            if (timer == -1) {
                return;
            }
            if (timer-- <= 0) {
                fresh = false;
                GameCanvas.cartoonReady = false;
            }
        }

    }

    /**
     * Loops the animation, then runs the behavior behaviour once per frame.
     */
    void nextFrame() {

        if (frameIndex < ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
            frameIndex++;
        } else {
            frameIndex = 0;
        }
        act();

    }

    /**
     * Plays the current row once and releases the slot after its last frame, without running act,
     * so no movement or hits happen.
     */
    void nextFrameOrStop() {

        if (frameIndex < ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
            frameIndex++;
        } else {
            frameIndex = 0;
            fresh = false;
        }

    }

    /**
     * Runs one frame of the behaviour chosen by behavior. Timer-based cases fire when timer holds
     * an exact value, so each fires once as update counts down. Multi-phase cases step state
     * through the values in transitions. Behaviours without a case do nothing here.
     */
    private void act() {

        switch (behavior) {

            // Travels on the aimed velocity; the enemy reacts when timer reaches 4, whether or not
            // the effect has touched it.
            case 0: // '\0'
                posX += dx;
                posY += dy;
                if (timer == 4) {
                    GameCanvas.hitFlash = true;
                    GameCanvas.enemies[BattleUnit2.targetEnemy].frameIndex = 0;
                    GameCanvas.enemies[BattleUnit2.targetEnemy].state = BattleUnit2.STATE_HIT;
                }
                break;

            // Stationary strike. Under hitsAll each effect hits its own enemy through targetIndex,
            // so one effect is needed per enemy. Flashes alone follow at timers 4 and 1.
            case 1: // '\001'
                if (timer == 8) {
                    GameCanvas.hitFlash = true;
                    if (BattleUnit.hitsAll) {
                        GameCanvas.enemies[targetIndex].frameIndex = 0;
                        GameCanvas.enemies[targetIndex].state = BattleUnit2.STATE_HIT;
                    } else {
                        GameCanvas.enemies[BattleUnit2.targetEnemy].frameIndex = 0;
                        GameCanvas.enemies[BattleUnit2.targetEnemy].state = BattleUnit2.STATE_HIT;
                    }
                }
                if (timer == 4) {
                    GameCanvas.hitFlash = true;
                }
                if (timer == 1) {
                    GameCanvas.hitFlash = true;
                }
                break;

            // Like behaviour 1 but hits at timer 3 and uses setState instead of assigning state
            // directly.
            case 2: // '\002'
            case 10: // '\n'
                if (timer == 3) {
                    GameCanvas.hitFlash = true;
                    if (BattleUnit.hitsAll) {
                        GameCanvas.enemies[targetIndex].frameIndex = 0;
                        GameCanvas.enemies[targetIndex].setState(BattleUnit2.STATE_HIT);
                    } else {
                        GameCanvas.enemies[BattleUnit2.targetEnemy].frameIndex = 0;
                        GameCanvas.enemies[BattleUnit2.targetEnemy].setState(BattleUnit2.STATE_HIT);
                    }
                }
                if (timer == 1) {
                    GameCanvas.hitFlash = true;
                }
                break;

            // Three phases: wind-up until the row's last frame, flight until a hit, then an impact
            // animation after which the slot is released.
            case 3: // '\003'
                if (state == transitions[behavior][1]) {
                    if (frameIndex == ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
                        frameIndex = 0;
                        state = transitions[behavior][2];
                    }
                    break;
                }
                if (state == transitions[behavior][2]) {
                    // With hitsAll the projectile hits whichever enemy it touches first. It stops
                    // on a hit or once it leaves the screen.
                    if (BattleUnit.hitsAll) {
                        if (findHitIndex() >= 0) {
                            frameIndex = 0;
                            dx = 0;
                            dy = 0;
                            state = transitions[behavior][3];
                            GameCanvas.hitFlash = true;
                            break;
                        }
                        posX += dx;
                        posY += dy;
                        if (!ResourceLoader.isOnScreen(posX, posY, width, height)) {
                            frameIndex = 0;
                            dx = 0;
                            dy = 0;
                            state = transitions[behavior][3];
                            GameCanvas.hitFlash = true;
                        }
                        break;
                    }
                    // Without hitsAll only the enemy in targetEnemy is tested. Leaving the screen
                    // also counts as a hit and puts that enemy into state 3.
                    if (collidesWith(GameCanvas.enemies[BattleUnit2.targetEnemy].computeBounds(false)) || !ResourceLoader.isOnScreen(posX, posY, width, height)) {
                        frameIndex = 0;
                        dx = 0;
                        dy = 0;
                        state = transitions[behavior][3];
                        GameCanvas.enemies[BattleUnit2.targetEnemy].frameIndex = 0;
                        GameCanvas.enemies[BattleUnit2.targetEnemy].state = BattleUnit2.STATE_HIT;
                        GameCanvas.hitFlash = true;
                        break;
                    }
                    posX += dx;
                    posY += dy;
                    break;
                }
                // Impact phase. Under hitsAll, BattleUnit.spawned counts the projectiles still in
                // play, and only the last to finish puts every fresh enemy into the hit state.
                // With 3 spawned, the first two finish silently and the third triggers the
                // reaction. Without hitsAll the counter is not touched.
                if (frameIndex == ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
                    fresh = false;
                    frameIndex = 0;
                    if (BattleUnit.hitsAll && --BattleUnit.spawned == 0) {
                        for (int j = 0; j < GameCanvas.enemies.length; j++) {
                            if (GameCanvas.enemies[j].fresh) {
                                GameCanvas.enemies[j].frameIndex = 0;
                                GameCanvas.enemies[j].state = BattleUnit2.STATE_HIT;
                            }
                        }

                    }
                }
                break;

            // Two phases without a wind-up: flight in transitions column 1, then the impact
            // animation in column 2.
            case 4: // '\004'
            case 13: // '\r'
                if (state == transitions[behavior][1]) {
                    if (BattleUnit.hitsAll) {
                        if (findHitIndex() >= 0) {
                            frameIndex = 0;
                            dx = 0;
                            dy = 0;
                            state = transitions[behavior][2];
                            GameCanvas.hitFlash = true;
                            break;
                        }
                        posX += dx;
                        posY += dy;
                        // Only behavior 4 ends when it goes off screen under hitsAll. Behavior 13 keeps
                        // flying until it hits something.
                        if (behavior == 4 && !ResourceLoader.isOnScreen(posX, posY, width, height)) {
                            frameIndex = 0;
                            dx = 0;
                            dy = 0;
                            state = transitions[behavior][2];
                            GameCanvas.hitFlash = true;
                        }
                        break;
                    }
                    if (collidesWith(GameCanvas.enemies[BattleUnit2.targetEnemy].computeBounds(false)) || !ResourceLoader.isOnScreen(posX, posY, width, height)) {
                        frameIndex = 0;
                        dx = 0;
                        dy = 0;
                        state = transitions[behavior][2];
                        GameCanvas.hitFlash = true;
                        GameCanvas.enemies[BattleUnit2.targetEnemy].frameIndex = 0;
                        GameCanvas.enemies[BattleUnit2.targetEnemy].state = BattleUnit2.STATE_HIT;
                        break;
                    }
                    posX += dx;
                    posY += dy;
                    break;
                }
                // Same end of impact as behaviour 3, including the shared countdown of
                // BattleUnit.spawned under hitsAll.
                if (frameIndex == ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
                    fresh = false;
                    frameIndex = 0;
                    if (BattleUnit.hitsAll && --BattleUnit.spawned == 0) {
                        for (int k = 0; k < GameCanvas.enemies.length; k++) {
                            if (GameCanvas.enemies[k].fresh) {
                                GameCanvas.enemies[k].frameIndex = 0;
                                GameCanvas.enemies[k].state = BattleUnit2.STATE_HIT;
                            }
                        }

                    }
                }
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                // Resolves the hit on the tick the timer reads 0. Positive pendingHeal uses
                // effect code 8, and -1 uses code 3. Any other value does nothing.
                if (timer == 0) {
                    if (GameCanvas.heroes[ResourceLoader.selectedIndex].pendingHeal > 0) {
                        GameCanvas.heroes[BattleUnit.activeHero].applyEffect(ResourceLoader.selectedIndex, BattleUnit2.targetEnemy, 8);
                    } else if (GameCanvas.heroes[ResourceLoader.selectedIndex].pendingHeal == -1) {
                        GameCanvas.heroes[BattleUnit.activeHero].applyEffect(ResourceLoader.selectedIndex, BattleUnit2.targetEnemy, 3);
                    }
                }
                break;

            // At timer 0 the owner first gets effect code 4 on itself, if there is an owner. The
            // selected hero's pendingHeal is then resolved as in behaviours 5 to 8.
            case 9: // '\t'
                if (timer == 0 && ownerIndex != -1) {
                    GameCanvas.heroes[ownerIndex].applyEffect(ownerIndex, ownerIndex, 4);
                }
                if (timer == 0) {
                    if (GameCanvas.heroes[ResourceLoader.selectedIndex].pendingHeal > 0) {
                        GameCanvas.heroes[BattleUnit.activeHero].applyEffect(ResourceLoader.selectedIndex, BattleUnit2.targetEnemy, 8);
                    } else if (GameCanvas.heroes[ResourceLoader.selectedIndex].pendingHeal == -1) {
                        GameCanvas.heroes[BattleUnit.activeHero].applyEffect(ResourceLoader.selectedIndex, BattleUnit2.targetEnemy, 3);
                    }
                }
                break;

            // At timer 0 the owner gets effect code 5 on itself. With no owner it only prints a
            // console message.
            case 11: // '\013'
            case 34: // '"'
                if (timer == 0) {
                    if (ownerIndex != -1) {
                        GameCanvas.heroes[ownerIndex].applyEffect(ownerIndex, ownerIndex, 5);
                    } else {
                        System.out.println(" magicHurt : -1");
                    }
                }
                break;

            // At timer 0 always applies effect code 3, with no pendingHeal test.
            case 12: // '\f'
                if (timer == 0) {
                    GameCanvas.heroes[BattleUnit.activeHero].applyEffect(ResourceLoader.selectedIndex, BattleUnit2.targetEnemy, 3);
                }
                break;

            // Hero-aimed projectile. Unlike behaviour 22 it only stops on touching the targeted
            // hero, never by leaving the screen, and the hit comes through receiveHit on contact.
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
                if (state == transitions[behavior][1]) {
                    if (collidesWith(GameCanvas.heroes[BattleUnit2.targetIndex].computeBounds(false))) {
                        frameIndex = 0;
                        dx = 0;
                        dy = 0;
                        state = transitions[behavior][2];
                        GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                        break;
                    }
                    posX += dx;
                    posY += dy;
                    break;
                }
                // After the impact phase, the slot is freed on the row's last frame.
                if (frameIndex == ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
                    fresh = false;
                    frameIndex = 0;
                }
                break;

            // Phase 1 holds still until frameIndex reaches 8, a fixed frame, not the row's length.
            // Any other state moves the effect. The hit at timer 3 and the flash at timer 2 fire
            // whatever the phase.
            case 20: // '\024'
                if (state == transitions[behavior][1]) {
                    if (frameIndex == 8) {
                        frameIndex = 0;
                        state = transitions[behavior][2];
                    }
                } else {
                    posX += dx;
                    posY += dy;
                }
                if (timer == 3) {
                    GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                }
                if (timer == 2) {
                    GameCanvas.hitFlash = true;
                }
                break;

            // Flies and hits the targeted hero at timer 4, whether or not they touch.
            case 21: // '\025'
                posX += dx;
                posY += dy;
                if (timer == 4) {
                    GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                }
                break;

            // Like behaviours 17 to 19, but leaving the screen also ends the flight and still
            // counts as a hit on the targeted hero.
            case 22: // '\026'
                if (state == transitions[behavior][1]) {
                    if (collidesWith(GameCanvas.heroes[BattleUnit2.targetIndex].computeBounds(false)) || !ResourceLoader.isOnScreen(posX, posY, width, height)) {
                        frameIndex = 0;
                        dx = 0;
                        dy = 0;
                        state = transitions[behavior][2];
                        GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                        break;
                    }
                    posX += dx;
                    posY += dy;
                    break;
                }
                if (frameIndex == ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
                    fresh = false;
                    frameIndex = 0;
                }
                break;

            // Flies and hits the targeted hero at timer 6, whether or not they touch.
            case 23: // '\027'
            case 24: // '\030'
            case 29: // '\035'
                posX += dx;
                posY += dy;
                if (timer == 6) {
                    GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                }
                break;

            // At timer 9 the targeted enemy flashes and takes its hit. At timer 1 the hero in slot
            // 1, a fixed index, goes back to its home position, has its action timer zeroed and
            // ticked, is set to wait, and the global animating flag is cleared.
            case 25: // '\031'
                if (timer == 9) {
                    GameCanvas.hitFlash = true;
                }
                if (timer == 9) {
                    GameCanvas.enemies[BattleUnit2.targetEnemy].setState(BattleUnit2.STATE_HIT);
                }
                if (timer == 1) {
                    BattleUnit hero = GameCanvas.heroes[1];
                    hero.moveTo(hero.homeX, hero.homeY);
                    hero.actionTimer = 0;
                    hero.tickTimers();
                    hero.setHeroState(BattleUnit2.STATE_WAIT);
                    GameCanvas.animating = false;
                }
                break;

            // Stationary strike on the targeted hero at timer 8, with flashes at timers 4 and 1.
            case 26: // '\032'
                if (timer == 8) {
                    GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                }
                if (timer == 4) {
                    GameCanvas.hitFlash = true;
                }
                if (timer == 1) {
                    GameCanvas.hitFlash = true;
                }
                break;

            case 27: // '\033'
                // Uses transitions row 3, so it shares its phase state values with behavior 3.
                if (state == transitions[3][1]) {
                    if (frameIndex == ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
                        frameIndex = 0;
                        state = transitions[3][2];
                    }
                    break;
                }
                if (state == transitions[3][2]) {
                    if (collidesWith(GameCanvas.heroes[BattleUnit2.targetIndex].computeBounds(false)) || !ResourceLoader.isOnScreen(posX, posY, width, height)) {
                        frameIndex = 0;
                        dx = 0;
                        dy = 0;
                        state = transitions[3][3];
                        GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                        break;
                    }
                    posX += dx;
                    posY += dy;
                    break;
                }
                // Impact phase (transitions[3][3]), released on the row's last frame.
                if (frameIndex == ResourceLoader.effectSprites[kind][frameGroup(state)].length - 1) {
                    fresh = false;
                    frameIndex = 0;
                }
                break;

            // Hits the targeted hero at timer 3 and flashes at timer 1.
            case 28: // '\034'
                if (timer == 3) {
                    GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                }
                if (timer == 1) {
                    GameCanvas.hitFlash = true;
                }
                break;

            // State 0 waits in place until timer falls to 10 or below, then aims once and switches
            // to state 1. The hit at timer 2 fires whatever the state.
            case 30: // '\036'
                if (state == 0) {
                    if (timer <= 10) {
                        // Launch from an offset point towards the targeted hero
                        int dir = ResourceLoader.computeDirection(GameCanvas.heroes[BattleUnit2.targetIndex].posX - (posX + 52), GameCanvas.heroes[BattleUnit2.targetIndex].posY - (posY - 15));
                        dx = (12 * ResourceLoader.sinTable[dir]) >> 6;
                        dy = (12 * ResourceLoader.sinTable[(dir + 10) % 40]) >> 6;
                        frameIndex = 0;
                        state = 1;
                    }
                } else {
                    posX += dx;
                    posY += dy;
                }
                if (timer == 2) {
                    GameCanvas.hitFlash = true;
                    GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                }
                break;

            // Driven by animation frames rather than the timer: flashes on frames 14, 18 and 22,
            // and the hit on frame 26, so the row needs at least 27 frames for the hit to happen.
            case 31: // '\037'
                if (frameIndex == 18 || frameIndex == 14 || frameIndex == 22) {
                    GameCanvas.hitFlash = true;
                }
                if (frameIndex == 26) {
                    GameCanvas.hitFlash = true;
                    GameCanvas.heroes[BattleUnit2.targetIndex].receiveHit(ownerIndex, true);
                }
                break;

            // At timer 0 adds a further effect at the position of the enemy in targetIndex,
            // passing ownerIndex on.
            case 33: // '!'
                if (timer == 0) {
                    GameCanvas.addEffectAt(GameCanvas.enemies[targetIndex].posX, GameCanvas.enemies[targetIndex].posY, ownerIndex);
                }
                break;

            case 35: // '#'
                // Applies only while BattleUnit.activeHero is 2, using chosenSkill as the effect code.
                if (BattleUnit.activeHero == 2 && timer == 0) {
                    GameCanvas.heroes[2].applyEffect(ResourceLoader.selectedIndex, BattleUnit2.targetEnemy, ResourceLoader.chosenSkill);
                }
                break;

            // At timer 0 the owner gets effect code 7 on itself.
            case 39: // '\''
                if (timer == 0) {
                    GameCanvas.heroes[ownerIndex].applyEffect(ownerIndex, ownerIndex, 7);
                }
                break;

            // ownerIndex here indexes enemies: at timer 3 that enemy restarts its animation in the
            // hit state.
            case 40: // '('
                if (timer == 3 && ownerIndex != -1) {
                    GameCanvas.enemies[ownerIndex].frameIndex = 0;
                    GameCanvas.enemies[ownerIndex].setState(BattleUnit2.STATE_HIT);
                }
                break;
        }

    }

    /**
     * Checks enemies in array order and returns the first whose bounds overlap this effect, or -1
     * if none do. Under hitsAll it decides which enemy a projectile stops on.
     */
    int findHitIndex() {

        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            if (collidesWith(GameCanvas.enemies[i].computeBounds(false))) {
                return i;
            }
        }
        return -1;

    }

    int getFlip() {

        // Only behavior 34 is drawn flipped.
        if (behavior == 34) {
            return 1;
        }
        return 0;

    }

    /**
     * Reads the entry for the current frameIndex in row group of this effect's kind.
     */
    short frameValue(int group) {
        return ResourceLoader.effectSprites[kind][group][frameIndex];
    }

    /**
     * Part numbers start at 1, so part 1 reads entry 0 of effectFrames for this kind.
     */
    short[] partData(int part) {
        return ResourceLoader.effectFrames[kind][part - 1];
    }

    /**
     * Each part owns four consecutive entries in effectData starting at (|part| - 1) * 4. For part
     * -3 or 3 that gives entries 8 to 11. The sign of part is ignored, bank is not read, and a new
     * array is built on each call.
     */
    short[] partBox(int part, int bank) {

        int index = part < 0 ? -part : part;
        short[] box = new short[4];
        for (int n = 0; n < box.length; n++) {
            box[n] = ResourceLoader.effectData[kind][((index - 1) << 2) + n];
        }

        return box;

    }

    /**
     * Returns null when verifyDigest11 returns true, otherwise the shared effect image at index.
     */
    Image getImage(int index) {
        if (GameCanvas.verifyDigest11()) {
            return null;
        }
        return ResourceLoader.fightEffectImages[index];
    }

    /**
     * The animation row is the state value itself; nextFrame, nextFrameOrStop and act all rely on
     * this when they look up the row for state.
     */
    public int frameGroup(int group) {
        return group;
    }

    // Bounding-box overlap test; the effect is anchored at its bottom centre
    boolean collidesWith(int[] bounds) {
        int left, right;
        if (bounds[0] < posX - (width >> 1)) {
            left = bounds[0];
            right = posX + (width >> 1);
        } else {
            left = posX - (width >> 1);
            right = bounds[0] + bounds[2];
        }
        int top, bottom;
        if (bounds[1] < posY - height) {
            top = bounds[1];
            bottom = posY;
        } else {
            top = posY - height;
            bottom = bounds[1] + bounds[3];
        }

        return (right - left < bounds[2] + width) && (bottom - top < bounds[3] + height);

    }

}
