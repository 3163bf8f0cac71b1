/*
 * Models one interactive map object: a damaging trap, a path mover, a switch, a slider or a stage
 * exit, chosen by trapType and trapKind. Each frame, update first advances the animation through
 * tick and then runs the behaviour for this object's type. That behaviour reads and changes the
 * other objects in GameCanvas.mapObjects and the player. draw and drawMoving paint the object from
 * the ResourceLoader frame, part and box tables. When a gate is touched, checkAction calls
 * saveRoute before teleport changes ResourceLoader.stageId, so the cached switch and mover state
 * is filed under the stage being left. The short[] constructor reads those static caches back when
 * the stage is rebuilt.
 */
package rpg.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per map object. Several fields have a meaning only for some trapType and trapKind
 * pairs, and the behaviour is spread over the switches in the constructor, update and draw.
 */
public class Trap extends Sprite
{
    /**
     * The values 0 to 3 are stored in trapType and pick the outer branch in the constructor,
     * update and draw.
     */
    static final byte TYPE_EMPTY = 0;
  
    static final byte TYPE_MOVE = 1;
   
    static final byte TYPE_SWITCH = 2;
   
    static final byte TYPE_GATE = 3;
 
    /**
     * The TILE_ values are only the numbers 1 to 12 compared with trapKind. Under each trapType
     * the same number selects a different behaviour. For example, TILE_ARROW is a damaging arrow
     * under TYPE_EMPTY, a path mover under TYPE_MOVE and a plate-triggered switch under
     * TYPE_SWITCH.
     */
    static final byte TILE_ARROW = 1;
    
    static final byte TILE_WALL = 2;
    
    static final byte TILE_DOOR = 3;
    
    static final byte TILE_PLATE = 4;
    
    static final byte TILE_CHEST = 5;
    
    static final byte TILE_CHECK = 6;
    
    static final byte TILE_WATER = 7;
    
    static final byte TILE_STAIR = 8;
    
    static final byte TILE_ICE = 9;
    
    static final byte TILE_KEY = 10;
    
    static final byte TILE_ITEM = 11;
    
    static final byte TILE_GOAL = 12;
    
    /**
     * setup compares direction with these values. moveAlongPath uses its own raw codes instead: 0
     * up, 1 down, 2 left, 3 right, and -1 after reaching a point.
     */
    static final byte DIR_NONE = 0;
    
    static final byte DIR_UP = 1;
    
    static final byte DIR_LEFT = 1;
    
    static final byte DIR_DOWN = 2;
    
    static final byte DIR_RIGHT = 3;
    
    static final byte SPEED_SLOW = 4;
    
    static final byte SPEED_MEDIUM = 5;
    
    static final byte SPEED_FAST = 6;
    
    static final byte PHASE_IDLE = 0;
   
    static final byte PHASE_ACTIVE = 1;
    
    /**
     * Gates also use the states 2 to 7, which setup assigns.
     */
    static final byte STATE_OFF = 0;
    
    static final byte STATE_ON = 1;
    
    /**
     * Set only for TYPE_SWITCH with TILE_PLATE when data[5] is not -1. It lets contact turn the
     * switch ON without the quest condition.
     */
    boolean opened;
    
    /**
     * Stage id that teleport writes to ResourceLoader.stageId.
     */
    byte exitStage;
    
    /**
     * Pixels moved per update along a path. Arrival zeroes it for every kind but 6, and the end of
     * a pause sets it to 2.
     */
    byte speed;
   
    /**
     * For the TILE_CHECK switch, a value below 110 is an item index and any other value is a coin
     * amount. It becomes -1 when the bag was full.
     */
    short slot;
    
    /**
     * Subtracted from every hero's hp by applyTrap. A negative value adds hp.
     */
    byte damage;
   
    byte trapType;
    
    byte trapKind;
    
    /**
     * Counts down the 35-update stop a mover makes at each path point.
     */
    int pauseTimer;
    
    /**
     * Reused per behaviour: the arrow hold count, the wall blink count in draw, and the slider
     * extension from 0 to 33 pixels.
     */
    short counter;
    
    /**
     * Static, so one hit blocks damage from every trap until the value is back at 0. applyTrap
     * sets it to 30.
     */
    static int cooldown;
    
    /**
     * Row of paths that this mover follows.
     */
    int pathIndex;
    
    /**
     * Index of the current point's x in the path row. It is always even and grows by 2 per reached
     * point.
     */
    int step;
    
    /**
     * Taken from data[6] values below -1 as |data[6]| - 10. For example, -12 gives 2, which reads
     * switchValues[1].
     */
    int linkIndex;
    
    final int DIR_LEFT_SLOT = 0;
   
    final int DIR_RIGHT_SLOT = 1;
   
    final int DIR_UP_SLOT = 2;
 
    final int DIR_DOWN_SLOT = 3;
   
    /**
     * 0 teleports on contact. A negative value picks a one-time event through
     * usedFlags[|actionCode| - 1]. draw skips gates whose value is -1.
     */
    int actionCode;
    
    /**
     * Player position that teleport sets in the target stage.
     */
    int exitX;
   
    int exitY;
    
    /**
     * 1 makes setup choose the state from the stage lists in tables[0] and tables[1].
     */
    int variant;
    
    int direction;
    /**
     * Row 0 and row 1 hold stage ids that setup matches. Rows 2 and 3 hold width and height by
     * kind, and row 4 holds the damage base by kind.
     */
    static final byte[][] tables = new byte[][] {
            {8, 13, 18, 23, 28, 33, 38, 43, 48, 53, 58},
            {7, 12, 17, 22, 27, 32, 37, 42, 47, 52, 57},
            {14, 32, 10, 32, 16, 17, 14, 7, 48, 9, 16, 16, 64, 24, 16, 32, -1, 19},
            {18, 32, 10, 26, 16, 16, 13, 9, 16, 51, 60, 60, 16, 14, 24, 32, -1, 17},
            {-1, -1, -1, 10, -1, -1, 10, 10, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1}};
    /**
     * One entry per event code -1 to -6. -1 means unused, and checkAction writes 1 once the event
     * has run.
     */
    static byte[] usedFlags = new byte[] {-1, -1, -1, -1, -1, -1};
    /**
     * Each row is a flat x,y list of path points. It must be filled before any moveAlongPath call.
     */
    static short[][] paths = null;
    /**
     * Set by the pickup switch. It is the only gate on drawWallet.
     */
    static boolean showCoinBox;
    /**
     * Mirrors contacted for the wall trap.
     */
    boolean triggered;
    /**
     * While true a slider extends, and while false it retracts.
     */
    boolean pushing;
    /**
     * Gates every contact effect in update and checkAction.
     */
    boolean contacted;
    /**
     * Marks the damaging phase of arrows and plates. applyTrap is called only while it is true.
     */
    boolean facingRight;
    /**
     * Makes the plate switch set the player state only once. reset clears it.
     */
    boolean notified;
    /**
     * buildState stores a solved object of any kind in the same column as kind 3.
     */
    boolean solved;
    /**
     * Value shown by drawWallet, copied from slot when an item or coins were collected.
     */
    static int loot;
    /**
     * Visible slider box computed by drawMoving each time it draws.
     */
    int innerX;
    int innerY;
    int innerWidth;
    int innerHeight;
    /**
     * One row per stage: stage id, x, y, direction and step of the stage's kind-1 mover. A stage
     * id of 0 marks a free row.
     */
    static int[][] routeCache = new int[7][5];
    /**
     * The first cacheCount rows hold a stage id followed by the states of five object groups, in
     * the column order buildState uses.
     */
    static short[][] stateCache = new short[26][6];
    static int cacheCount = 0;
    /**
     * Indexed by linkIndex - 1. saveRoute writes it from kind-17 objects, and the constructor
     * copies it into linked objects.
     */
    static short[] switchValues = new short[22];
    
    public Trap()
    {
        // Created this way, the object starts with fresh false; the record constructor and setup
        // both set fresh to true instead.
        fresh = false;
    }
    
    /**
     * Record layout: data[0] trapType, data[1] kind, data[2] trapKind, data[3] and data[4] the
     * position, data[5] a type-dependent value, data[6] a path index or a link code.
     */
    public Trap(short[] data)//地图关卡
    {

        // Counts stateCache rows that belong to other stages. If all rows miss, the state falls
        // back to OFF.
        int misses = 0;
        trapType = (byte) data[0];
        kind = data[1];
        trapKind = (byte) data[2];
        posX = data[3];
        posY = data[4];
        direction = 0;
        step = 0;
        int i = 0;

        // A moving trap of kind 1 takes its saved position, direction and path step from
        // routeCache, so it resumes where it was when this stage was last left. Only the first
        // matching row is used.
        for(; i < routeCache.length; i++)
        {
            // The routeCache scan runs for every object, but only kind 1 can match.
            if(ResourceLoader.stageId == routeCache[i][0] && kind == 1)
            {
                posX = routeCache[i][1];
                posY = routeCache[i][2];
                direction = routeCache[i][3];
                step = routeCache[i][4];

                break;
            }
        }

        // Tables 2 and 3 give width and height by kind. kind must be 0..17, the length of those
        // rows.
        width = tables[2][kind];
        height = tables[3][kind];

        // -1 means neither a path nor a link. Values of 0 and up index paths.
        if(data[6] >= 0)
        {
            pathIndex = data[6];
        }
        else if(data[6] < -1)
        {
            linkIndex = Math.abs(data[6]) - 10;
        }

        // This kind and trapKind pair always starts ON and ignores both caches.
        if(kind == 12 && trapKind == 12)
        {
            state = STATE_ON;
        }
        else if(linkIndex != 0)
        {
            // Linked traps read switchValues[linkIndex - 1], the value saveRoute stored from kind
            // 17 traps. linkIndex must be at least 1 and no more than 22.
            state = (byte) switchValues[(byte) linkIndex - 1];
        }
        else if(cacheCount != 0)
        {
            // The matching stage row picks its column by kind, with the same grouping buildState
            // uses to write it.
            for(i = 0; i < cacheCount; i++)
            {
                if(stateCache[i][0] == ResourceLoader.stageId)
                {
                    if(kind == 0)
                    {
                        state = (byte) stateCache[i][1];
                    }
                    else if(kind == 3)
                    {
                        state = (byte) stateCache[i][2];
                    }
                    else if(kind == 5)
                    {
                        state = (byte) stateCache[i][3];
                    }
                    else if(kind == 7 && trapKind == 4)
                    {
                        state = (byte) stateCache[i][4];
                    }
                    else if(kind == 1)
                    {
                        state = (byte) stateCache[i][5];
                    }
                    else
                    {
                        state = STATE_OFF;
                    }
                }
                else
                {
                    misses++;

                    if(misses >= cacheCount)
                    {
                        state = STATE_OFF;
                    }
                }
            }
        }
        else
        {
            state = STATE_OFF;
        }

        // Runs after the state has been restored. It clears the per-visit flags and delays but
        // leaves state alone.
        reset();

        // TYPE_GATE has no case here, because gates are built through setup.
        switch(trapType)
        {
            case TYPE_EMPTY:
                // Damage for kind-0 traps is the base from tables[4] plus 5 per map index. A base
                // of -1 with mapIndex 0 gives -1, which heals when applied.
                damage = (byte) (tables[4][kind] + ResourceLoader.mapIndex * 5);

                switch(trapKind)
                {
                    case TILE_DOOR:
                        // Door traps move along a path in update, so they take their speed from
                        // the record.
                        speed = (byte) data[5];

                        break;

                    default:
                        break;
                }

                break;

            case TYPE_MOVE:
                speed = (byte) data[5];

                break;

            case TYPE_SWITCH:
                switch(trapKind)
                {
                    case TILE_PLATE:
                        // Any value other than -1 lets this switch open on contact alone.
                        opened = data[5] != -1;

                        break;

                    case TILE_CHECK:
                        slot = data[5];

                        break;

                    default:
                        break;
                }

                break;
        }
    }

    /**
     * Sets this trap up as a gate (kind 16, TYPE_GATE) from a 11-or-more entry record. data[9] is
     * not read.
     */
    public void setup(short[] data, int index)//可以互动的物体
    {
        fresh = true;
        kind = 16;
        trapType = TYPE_GATE;
        // Record layout: stage, x, y, width, height, exit x, exit y, direction, action code, then
        // variant at data[10].
        exitStage = (byte) data[0];
        posX = data[1];
        posY = data[2];
        width = data[3];
        height = data[4];
        exitX = data[5];
        exitY = data[6];
        direction = data[7];
        actionCode = data[8];
        variant = data[10];

        // For variant 1 a stage id in tables[0] gives state 0 or 2, and one in tables[1] gives
        // state 1 or 3, for direction 2 or 3. Other variants map direction 0 to 3 onto states 4 to
        // 7. For example, direction 3 with variant 0 gives state 7. The loop repeats the same
        // assignment for each stage entry.
        for(int i = 0; i < tables[0].length; i++)
        {
            if(variant == 1)
            {
                if(ResourceLoader.stageId == tables[0][i])
                {
                    if(direction == DIR_DOWN)
                    {
                        state = STATE_OFF;
                    }
                    else if(direction == DIR_RIGHT)
                    {
                        state = 2;
                    }
                }
                else if(ResourceLoader.stageId == tables[1][i])
                {
                    if(direction == DIR_DOWN)
                    {
                        state = STATE_ON;
                    }
                    else if(direction == DIR_RIGHT)
                    {
                        state = 3;
                    }
                }
            }
            else if(direction == DIR_NONE)
            {
                state = 4;
            }
            else if(direction == DIR_UP)
            {
                state = 5;
            }
            else if(direction == DIR_DOWN)
            {
                state = 6;
            }
            else if(direction == DIR_RIGHT)
            {
                state = 7;
            }
        }
        // Runs once, when the last map object is set up, so all entries must already be filled.
        // Each kind-3 object whose restored state is ON is marked solved and fresh false.
        if(index == GameCanvas.mapObjects.length - 1)
        {
            for(int i = 0; i < GameCanvas.mapObjects.length; i++)
            {
                if(GameCanvas.mapObjects[i].kind == 3 && GameCanvas.mapObjects[i].state == STATE_ON)
                {
                    GameCanvas.mapObjects[i].solved = true;
                    GameCanvas.mapObjects[i].fresh = false;
                }
            }
        }
    }

    /**
     * Returns the per-visit fields to their start values. State and position are not touched.
     */
    void reset()//重置函数
    {
        pushing = contacted = triggered = false;//触发
        fresh = true;
        facingRight = true;//面向右边
        notified = false;
        counter = 0;
        defaultDelay = 0;
        delay = 0;
        pauseTimer = 0;
    }

    /**
     * Relies on frameGroup returning the state itself, so each state owns one row of frames.
     */
    public int lastFrame()
    {
        // Index of the last frame in this kind's animation for the current state. tick wraps to 0
        // past it.
        return ResourceLoader.trapFrames[kind][frameGroup(state)].length - 1;
    }

    /**
     * Any exception while drawing is caught and printed, so a bad table index skips one object for
     * one frame.
     */
    void draw(Graphics g)
    {
        try
        {
            switch(trapType)
            {
                case TYPE_EMPTY:
                    switch(trapKind)
                    {
                        case TILE_ARROW:
                        case TILE_DOOR:
                        case TILE_PLATE:
                        case TILE_ICE:
                        case TILE_KEY:
                        case TILE_ITEM:
                        case TILE_GOAL:
                            paint(g);

                            break;

                        // An ON wall blinks by drawing on every third call. Traced: drawn at
                        // counter 0, 3, up to 21, and at 21 the counter becomes 22. That is at
                        // least 20, so fresh turns false and the counter resets after 8 draws.
                        case TILE_WALL:
                            if(state == STATE_ON)
                            {
                                if(counter++ % 3 == 0)
                                {
                                    paint(g);

                                    if(counter >= 20)
                                    {
                                        fresh = false;
                                        counter = 0;
                                    }
                                }
                            }
                            else
                            {
                                paint(g);
                            }

                            break;

                        // Sliders draw through drawMoving, which crops the image by counter.
                        case TILE_CHEST:
                        case TILE_CHECK:
                        case TILE_WATER:
                        case TILE_STAIR:
                            drawMoving(g);

                            break;

                        default:
                            break;
                    }

                    break;

                case TYPE_MOVE:
                case TYPE_SWITCH:
                    paint(g);

                    break;

                case TYPE_GATE:
                    if(actionCode != -1)
                    {
                        paint(g);
                    }

                    break;
            }
        }
        catch(Exception e)
        {
            System.out.println("draw trap error , trapType = " + trapType + " , whichTrap = " + trapKind);
        }
    }

    /**
     * Static and independent of any instance. It draws a fixed box centred at x 120 on a 240 by
     * 320 clip.
     */
    static void drawWallet(Graphics g)
    {
        if(showCoinBox)
        {
            g.setClip(0, 0, 240, 320);
            GameCanvas.drawFrame(g, 60, 85, 120, 26);

            // loot is -1 when the bag was full, 110 or more a coin amount, and otherwise an index
            // into itemTexts used as the item name.
            if(loot == -1)
            {
                g.drawString("背包已满", 120, 94, 17);
            }
            else if(loot >= 110)
            {
                g.drawString("金币:" + loot, 120, 94, 17);
            }
            else
            {
                g.drawString(ResourceLoader.itemTexts[loot], 120, 94, 17);
            }
        }
    }

    /**
     * Each hero's hp is floored at 1, so a trap never kills.
     */
    void applyTrap()//陷阱函数
    {
        if(cooldown == 0)
        {
            // The player state and the damage value are set together only on a hit that passes the
            // cooldown.
            GameCanvas.player.setState((byte) 6);
            GameCanvas.damageValue = damage;
            cooldown = 30;

            for(int i = 0; i < GameCanvas.heroes.length; i++)
            {
                GameCanvas.heroes[i].hp -= damage;

                if(GameCanvas.heroes[i].hp <= 0)
                {
                    GameCanvas.heroes[i].hp = 1;
                }
            }
        }
    }

    /**
     * Any exception here, such as a missing frame table, is caught and printed, and the frame
     * stays as far as it got.
     */
    void tick()
    {
        try
        {
            frameIndex++;

            if(frameIndex > lastFrame())
            {
                frameIndex = 0;
            }

            // The delay counts down and reloads from defaultDelay when it goes past 0.
            if(delay-- <= 0)
            {
                delay = defaultDelay;
            }
        }
        catch(Exception e)
        {
            System.out.println(" frame updatte er : " + e);
        }
    }
    /**
     * Returns before doing anything when GameCanvas.verifyDigest3() reports true.
     */
    public void update()//刷新函数具体
    {
        Object obj = null;

        if(GameCanvas.verifyDigest3())
        {
            return;
        }

        // Kind 7 objects skip automatic animation and keep their frameIndex.
        if(kind != 7)
        {
            tick();
        }

        switch(trapType)
        {
            case TYPE_EMPTY:
                switch(trapKind)
                {
                    case TILE_ARROW:
                        // The frameIndex value steers the animation. 1 holds forward for 19 ticks and
                        // then steps on, 3 does the same backward, and 2 keeps moving in the
                        // current way. Damage applies only while facing forward.
                        if(ResourceLoader.trapFrames[kind][state][frameIndex] == 1)
                        {
                            facingRight = true;

                            if(counter++ >= 18)
                            {
                                counter = 0;
                                frameIndex++;
                            }
                        }
                        else if(ResourceLoader.trapFrames[kind][state][frameIndex] == 3)
                        {
                            facingRight = false;

                            if(counter++ >= 18)
                            {
                                counter = 0;
                                frameIndex--;
                            }
                        }
                        else if(ResourceLoader.trapFrames[kind][state][frameIndex] == 2)
                        {
                            // At value 2 the frame keeps stepping in the current direction on
                            // every update, on top of tick's own step, until it reaches a holding
                            // value.
                            if(facingRight)
                            {
                                frameIndex++;
                            }
                            else
                            {
                                frameIndex--;
                            }
                        }

                        if(contacted && facingRight)
                        {
                            applyTrap();
                        }

                        break;

                    case TILE_WALL:
                        // Once ON, the wall stays marked solved, which buildState saves.
                        if(state == STATE_ON)
                        {
                            solved = true;
                        }

                        if(contacted)
                        {
                            triggered = true;
                            // While contacted, every update repositions the player through
                            // placeBehind with this box and then tries to apply damage.
                            GameCanvas.player.placeBehind(posX, posY, width, height);
                            applyTrap();
                        }
                        else
                        {
                            triggered = false;
                        }

                        break;

                    case TILE_DOOR:
                        // Door traps move on every update regardless of state.
                        moveAlongPath();

                        if(contacted)
                        {
                            applyTrap();
                        }

                        break;

                    case TILE_PLATE:
                        // When ON, the frame climbs to 2 and stays there, and the trap stops doing
                        // damage because facingRight is false.
                        if(state == STATE_ON)
                        {
                            frameIndex++;

                            if(frameIndex >= 2)
                            {
                                frameIndex = 2;
                            }

                            facingRight = false;
                        }
                        else
                        {
                            // This writes into the shared trapFrames table, changing the frameIndex data
                            // for every trap of this kind.
                            ResourceLoader.trapFrames[kind][state][frameIndex] = 1;
                            facingRight = true;
                        }

                        if(contacted && facingRight)
                        {
                            applyTrap();
                        }

                        break;

                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Extends by 3 per update and retracts by 1. From 0 it needs 11 updates to
                        // reach 33, and it needs 33 updates to retract fully.
                        if(pushing)
                        {
                            if((counter += 3) >= 33)
                            {
                                counter = 33;
                            }
                        }
                        else if(counter-- <= 0)
                        {
                            counter = 0;
                        }

                        if(contacted)
                        {
                            applyTrap();
                        }

                        break;

                    case TILE_ICE:
                    case TILE_KEY:
                    case TILE_ITEM:
                    case TILE_GOAL:
                        // Damage only lands on frames whose table value is 6, 7, 13 or 14.
                        if(contacted && (ResourceLoader.trapFrames[kind][state][frameIndex] == 6 || ResourceLoader.trapFrames[kind][state][frameIndex] == 7 || ResourceLoader.trapFrames[kind][state][frameIndex] == 13 || ResourceLoader.trapFrames[kind][state][frameIndex] == 14))
                        {
                            applyTrap();
                        }
                }

                break;

            case TYPE_MOVE:
                switch(trapKind)
                {
                    case 0:
                        // keyActions[1] == 5 is the interact condition used by these switches. The
                        // trap fires once, then stays ON.
                        if(state != STATE_ON && contacted && GameCanvas.keyActions[1] == 5)
                        {
                            // Starts a transition for every fresh kind-1 object before turning ON.
                            // The state check above keeps this from running again.
                            for(int i = 0; i < GameCanvas.mapObjects.length; i++)
                            {
                                if(GameCanvas.mapObjects[i].kind == 1 && GameCanvas.mapObjects[i].fresh)
                                {
                                    GameCanvas.beginTransition(GameCanvas.mapObjects[i].posX, GameCanvas.mapObjects[i].posY, GameCanvas.mapObjects[i].kind, GameCanvas.mapObjects[i].trapKind);
                                }
                            }

                            state = STATE_ON;
                        }

                        break;

                    case TILE_ARROW:
                        // A TYPE_MOVE arrow stands still until something turns it ON.
                        if(state == STATE_ON)
                        {
                            moveAlongPath();
                        }

                        break;
                }

                break;

            case TYPE_SWITCH:
                switch(trapKind)
                {
                    case TILE_ARROW:
                        if(contacted)
                        {
                            // The inner test also reads this object's own state. After the first
                            // plate is triggered and this switch is ON, the rest of the loop does
                            // nothing, so at most one plate fires per contact.
                            if(state == STATE_OFF)
                            {
                                for(int i = 0; i < GameCanvas.mapObjects.length; i++)
                                {
                                    if(GameCanvas.mapObjects[i].trapType == TYPE_EMPTY && GameCanvas.mapObjects[i].trapKind == TILE_PLATE && state == STATE_OFF && GameCanvas.mapObjects[i].state != STATE_ON)
                                    {
                                        GameCanvas.beginTransition(GameCanvas.mapObjects[i].posX, GameCanvas.mapObjects[i].posY, GameCanvas.mapObjects[i].kind, GameCanvas.mapObjects[i].trapKind);
                                        GameCanvas.player.frameIndex = 0;
                                        GameCanvas.player.setState((byte) 1);
                                        state = STATE_ON;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Leaving contact resets the switch, so the next touch can trigger
                            // another plate.
                            state = STATE_OFF;
                        }

                        break;

                    case TILE_WALL:
                        if(state != STATE_ON && contacted && GameCanvas.keyActions[1] == 5)
                        {
                            state = STATE_ON;

                            for(int i = 0; i < GameCanvas.mapObjects.length; i++)
                            {
                                if(GameCanvas.mapObjects[i].kind == 3 && GameCanvas.mapObjects[i].fresh)
                                {
                                    GameCanvas.beginTransition(GameCanvas.mapObjects[i].posX, GameCanvas.mapObjects[i].posY, GameCanvas.mapObjects[i].kind, GameCanvas.mapObjects[i].trapKind);
                                }
                            }
                        }

                        break;

                    case TILE_DOOR:
                        // Pressure switch: while any kind-4 trap is contacted the sliders are
                        // pushed; otherwise they retract.
                        if(isSwitchActive())
                        {
                            state = STATE_ON;

                            for(int i = 0; i < GameCanvas.mapObjects.length; i++)
                            {
                                // Extension selects sliders by kind 8 or 9. Retraction below
                                // selects them by TYPE_EMPTY with trapKind 5 to 8.
                                if(GameCanvas.mapObjects[i].kind == 8 || GameCanvas.mapObjects[i].kind == 9)
                                {
                                    GameCanvas.mapObjects[i].pushing = true;
                                }
                            }
                        }
                        else
                        {
                            state = STATE_OFF;

                            for(int i = 0; i < GameCanvas.mapObjects.length; i++)
                            {
                                if(GameCanvas.mapObjects[i].trapType == TYPE_EMPTY && (GameCanvas.mapObjects[i].trapKind == TILE_CHEST || GameCanvas.mapObjects[i].trapKind == TILE_CHECK || GameCanvas.mapObjects[i].trapKind == TILE_WATER || GameCanvas.mapObjects[i].trapKind == TILE_STAIR))
                                {
                                    GameCanvas.mapObjects[i].pushing = false;
                                }
                            }
                        }

                        break;

                    case TILE_PLATE:
                        if(contacted)
                        {
                            // Also turns ON once questStates[8] is 2, even when opened is false.
                            if(opened || GameCanvas.questStates[8] == 2)
                            {
                                state = STATE_ON;
                            }

                            if(!notified)
                            {
                                GameCanvas.player.setState((byte) 1);
                                notified = true;
                            }
                        }

                        break;

                    case TILE_CHEST:
                        if(contacted)
                        {
                            // Stage 62 while phase is 0 takes a one-time path that advances phase
                            // to 1 and requests a capture instead of opening the list.
                            if(ResourceLoader.stageId == 62 && GameCanvas.phase == 0)
                            {
                                GameCanvas.player.setState((byte) 1);
                                GameCanvas.phase = 1;
                                GameCanvas.captureRequested = true;
                            }
                            else if(GameCanvas.keyActions[1] == 5)
                            {
                                ResourceLoader.loadTransImages();
                                GameCanvas.stageCursor = 0;
                                GameCanvas.cursorRow = 0;
                                GameCanvas.scrollDir = 0;
                                GameCanvas.listScrollY = 0;
                                GameCanvas.scrollThumbY = 0;
                                // Saves the current sub-state so the list screen can return to it.
                                GameCanvas.returnSubState = GameCanvas.subState;

                                for(int i = 0; i < ResourceLoader.warpStages.length; i++)
                                {
                                    // Touching this object unlocks the warp entry for the current
                                    // stage.
                                    if(ResourceLoader.stageId == ResourceLoader.warpStages[i] && ResourceLoader.warpUnlocked[i] == 0)
                                    {
                                        ResourceLoader.warpUnlocked[i] = 1;
                                    }
                                }

                                GameCanvas.setSubState(8);
                                // Clears the interact key so the next update does not reopen the
                                // list.
                                GameCanvas.keyActions[1] = 0;
                            }
                        }

                        break;

                    case 6:
                        // Fires once, because the object then stays ON.
                        if(state != STATE_ON && contacted && GameCanvas.keyActions[1] == 5)
                        {
                            state = STATE_ON;

                            if(slot < 110)
                            {
                                if(!ChaseController.registerSlot(slot, ResourceLoader.itemTable[slot][1], ResourceLoader.itemTable[slot][2], ResourceLoader.itemTable[slot][ResourceLoader.itemTable[slot].length - 1], false, -1))
                                {
                                    GameCanvas.bagFull = true;
                                    // slot becomes -1, which makes drawWallet show its bag-full
                                    // text through loot.
                                    slot = -1;
                                }
                                else
                                {
                                    GameCanvas.bagFull = false;
                                }
                            }
                            else
                            {
                                ChaseController.addMoney(slot);
                            }

                            loot = slot;
                            // Resets the shared tick before showing the result box in sub-state
                            // 13.
                            GameCanvas.tick = 0;
                            showCoinBox = true;
                            GameCanvas.setSubState(13);
                        }

                        break;
                }

                break;

            case TYPE_GATE:
                // Gates do nothing while not contacted. All their logic lives in checkAction.
                checkAction();
                break;
        }
    }

    /**
     * True if any trap of kind 4 is currently contacted.
     */
    boolean isSwitchActive()
    {
        // Scans every map object, so any contacted kind-4 object holds the pressure switch down.
        for(int i = 0; i < GameCanvas.mapObjects.length; i++)
        {
            if(GameCanvas.mapObjects[i].kind == 4 && GameCanvas.mapObjects[i].contacted)
            {
                return true;
            }
        }

        return false;
    }

    //传送区域
    private void checkAction()//具体执行
    {
        // saveRoute runs before any stage change, while stageId still names the stage being left.
        if(contacted)
        {
            saveRoute();

            if(actionCode == 0)
            {
                teleport();
            }
            else if(actionCode < 0)
            {
                // The flag index is |actionCode| - 1. For example, -4 reads usedFlags[3]. Only
                // codes -1 to -6 fit the six entries. After an event has run, later contact with
                // the same gate only teleports.
                if(usedFlags[Math.abs(actionCode) - 1] == -1)
                {
                    switch(actionCode)
                    {
                        // -6 teleports without marking its flag, so it can repeat.
                        case -6:
                            teleport();

                            break;
                        case -5:
                            usedFlags[Math.abs(actionCode) - 1] = 1;
                            GameCanvas.enterStage(8);

                            break;
                        case -4:
                            usedFlags[Math.abs(actionCode) - 1] = 1;
                            GameCanvas.enterStage(7);

                            break;
                        case -2:
                            // The event runs only in the matching quest stage. Otherwise the gate
                            // acts as a normal exit.
                            if(GameCanvas.questStates[4] == 2 && GameCanvas.questStates[5] == 0)
                            {
                                usedFlags[Math.abs(actionCode) - 1] = 1;
                                GameCanvas.checkQuests(-1);
                            }
                            else
                            {
                                teleport();
                            }

                            break;

                        case -3:
                            if(GameCanvas.questStates[8] == 2 && GameCanvas.questStates[9] == 0)
                            {
                                usedFlags[Math.abs(actionCode) - 1] = 1;

                                // Releases every entryTable row whose first column is 77 before
                                // the quests are checked.
                                for(int i = 0; i < ChaseController.entryTable.length; i++)
                                {
                                    if(ChaseController.entryTable[i][0] == 77)
                                    {
                                        ChaseController.releaseSlot(i, 12);
                                    }
                                }

                                GameCanvas.checkQuests(-1);
                            }
                            else
                            {
                                teleport();
                            }

                            break;

                        case -1:
                            usedFlags[Math.abs(actionCode) - 1] = 1;
                            GameCanvas.enterStage(2);
                    }
                }
                else
                {
                    teleport();
                }
            }
        }
    }

    void teleport()
    {
        // The stage id is switched first, so the sub-state choice below uses the target stage.
        ResourceLoader.stageId = exitStage;
        GameCanvas.player.posX = exitX;
        GameCanvas.player.posY = exitY;
        GameCanvas.changeState(4);

        // Target stages 3 to 62 use sub-state 1, and all others use 0.
        if(ResourceLoader.stageId >= 3 && ResourceLoader.stageId < 63)
        {
            GameCanvas.setSubState(1);
        }
        else
        {
            GameCanvas.setSubState(0);
        }
    }

    /**
     * Stores kind-17 switch values by link index, then updates this stage's stateCache row or
     * appends a new one. An all-empty state is not stored. There is no bound check against the 26
     * rows.
     */
    public static void saveRoute()
    {
        int i = 0;
        Object obj = null;

        // Every kind-17 object must carry a linkIndex of at least 1.
        for(int j = 0; j < GameCanvas.mapObjects.length; j++)
        {
            if(GameCanvas.mapObjects[j].kind == 17)
            {
                switchValues[GameCanvas.mapObjects[j].linkIndex - 1] = GameCanvas.mapObjects[j].state;
            }
        }

        // i counts rows that did not match, so it equals cacheCount whenever the loop ends without
        // a match.
        for(int j = 0; j < cacheCount; j++)
        {
            if(stateCache[j][0] == (short) ResourceLoader.stageId)
            {
                // An existing row is replaced by a freshly built array rather than edited in
                // place.
                stateCache[j] = buildState();
                return;
            }

            i++;
        }

        if(i == cacheCount)
        {
            short[] row = buildState();

            if(row != null)
            {
                // The row is appended only when at least one group was found.
                cacheCount++;
                stateCache[cacheCount - 1] = row;
            }
        }
    }

    private static short[] buildState()
    {
        // result[0] holds the stage id. Columns 1 to 5 hold the group states in the order kind 0,
        // kind 3 or solved, kind 5, kind 7 with trapKind 4, and kind 1.
        short[] result = new short[6];
        byte[] flags = new byte[5];
        byte missingCount = 0;
        result[0] = (short) ResourceLoader.stageId;

        for(int i = 0; i < GameCanvas.mapObjects.length; i++)
        {
            // Only the first trap in each group is recorded, and flags marks a group as taken. A
            // solved trap of any kind can fill the gate column.
            if(GameCanvas.mapObjects[i].kind == 0 && flags[0] == 0)
            {
                result[1] = GameCanvas.mapObjects[i].state;
                flags[0] = 1;
            }
            else if((GameCanvas.mapObjects[i].kind == 3 || GameCanvas.mapObjects[i].solved) && flags[1] == 0)
            {
                result[2] = GameCanvas.mapObjects[i].state;
                flags[1] = 1;
            }
            else if(GameCanvas.mapObjects[i].kind == 5 && flags[2] == 0)
            {
                result[3] = GameCanvas.mapObjects[i].state;
                flags[2] = 1;
            }
            else if(GameCanvas.mapObjects[i].kind == 7 && GameCanvas.mapObjects[i].trapKind == 4 && flags[3] == 0)
            {
                result[4] = GameCanvas.mapObjects[i].state;
                flags[3] = 1;
            }
            else if(GameCanvas.mapObjects[i].kind == 1 && flags[4] == 0)
            {
                result[5] = GameCanvas.mapObjects[i].state;
                flags[4] = 1;

                // Writes the mover's position into this stage's row, or into the first free row.
                // If all 7 rows belong to other stages, nothing is stored.
                for(int j = 0; j < routeCache.length; j++)
                {
                    if(routeCache[j][0] == ResourceLoader.stageId || routeCache[j][0] == 0)
                    {
                        routeCache[j][0] = ResourceLoader.stageId;
                        routeCache[j][1] = GameCanvas.mapObjects[i].posX;
                        routeCache[j][2] = GameCanvas.mapObjects[i].posY;
                        routeCache[j][3] = GameCanvas.mapObjects[i].direction;
                        routeCache[j][4] = GameCanvas.mapObjects[i].step;

                        break;
                    }
                }
            }
        }

        // Missing groups stay 0. If all five are missing the method returns null, and saveRoute
        // then stores nothing new.
        for(int i = 0; i < flags.length; i++)
        {
            if(flags[i] == 0)
            {
                result[i + 1] = 0;
                missingCount++;
            }
        }

        if(missingCount == flags.length)
        {
            return null;
        }
        else
        {
            return result;
        }
    }

    void drawMoving(Graphics g)
    {
        // The frame group is offset by direction, so each direction reads the next row of
        // trapFrames.
        short[] parts = partData(frameValue(frameGroup(state) + direction));
        Image image = null;

        // Only the image of the last part is kept and used for drawing.
        for(int i = 0; i < parts.length >> 2; i++)
        {
            image = getImage(parts[i << 2]);
        }

        short boxX = ResourceLoader.trapBoxes[kind][0];
        short boxY = ResourceLoader.trapBoxes[kind][1];
        short boxW = ResourceLoader.trapBoxes[kind][2];
        short boxH = ResourceLoader.trapBoxes[kind][3];
        // The object is anchored at its bottom centre, with the view offset removed.
        int drawX = posX - ResourceLoader.viewX - width / 2;
        int drawY = posY - ResourceLoader.viewY - height;

        if(kind == 8)
        {
            // The source box shrinks by counter as the slider retracts. Example: boxW 40 and
            // counter 33 leaves 7 pixels. innerX/innerY/innerWidth/innerHeight record the visible
            // part, for use outside this method.
            short[] srcBox =
            {
                    (short) (boxX + counter), boxY, (short) (boxW - counter), boxH
            };

            if(trapKind == 5)
            {
                this.innerX = posX - counter;
                this.innerY = posY;
                innerWidth = boxW - counter;
                innerHeight = boxH;

                ResourceLoader.drawTransformed(g, srcBox, drawX, drawY, 0, image);
            }
            else if(trapKind == 6)
            {
                this.innerX = posX + counter;
                this.innerY = posY;
                innerWidth = boxW - counter;
                innerHeight = boxH;
                // Drawn shifted right by counter with transform code 1, so the visible part stays
                // at the far end.
                ResourceLoader.drawTransformed(g, srcBox, drawX + counter, drawY, 1, image);
            }
        }
        else if(kind == 9)
        {
            // The vertical slider crops its height by counter in the same way. For example, boxH
            // 30 with counter 10 leaves 20 pixels.
            short[] collisionBox =
            {
                    boxX, (short) (boxY + counter), boxW, (short) (boxH - counter)
            };

            if(trapKind == 7)
            {
                this.innerX = posX;
                this.innerY = posY - counter;
                innerWidth = boxW;
                innerHeight = boxH - counter;

                ResourceLoader.drawTransformed(g, collisionBox, drawX, drawY, 0, image);
            }
            else if(trapKind == TILE_STAIR)
            {
                this.innerX = posX;
                this.innerY = posY + counter;
                innerWidth = boxW;
                innerHeight = boxH - counter;
                // Drawn shifted down by counter with transform code 2.
                ResourceLoader.drawTransformed(g, collisionBox, drawX, drawY + counter, 2, image);
            }
        }
    }

    // 地图路径
    void moveAlongPath()
    {
        short tx;
        short ty;

        // The target is the next point. On the last point it wraps to the first one, so the path
        // loops. For example, in a row of length 8, step 6 targets indexes 0 and 1.
        if(step >= paths[pathIndex].length - 2)
        {
            tx = paths[pathIndex][0];
            ty = paths[pathIndex][1];
        }
        else
        {
            tx = paths[pathIndex][step + 2];
            ty = paths[pathIndex][step + 3];
        }

        // Direction is chosen from the current point versus the target: x first, then y only when
        // posX already equals the target x. If step has run past the array it is reset to 0 and
        // the old direction is kept for this frameIndex.
        if(step < paths[pathIndex].length)
        {
            if(paths[pathIndex][step] > tx)
            {
                // Horizontal moves use the values 2 (left) and 3 (right), the case labels of the
                // switch below.
                direction = 2;
            }
            else if(paths[pathIndex][step] < tx)
            {
                direction = 3;
            }

            // When x already matches the target, the vertical direction replaces the horizontal
            // one.
            if(posX == tx)
            {
                if(paths[pathIndex][step + 1] > ty)   // up
                {
                    direction = 0;
                }
                else if(paths[pathIndex][step + 1] < ty)   // down
                {
                    direction = 1;
                }
            }
        }
        else
        {
            step = 0;
        }

        // While pauseTimer counts down the mover stands still. When it runs out, speed is set to 2,
        // because speed was zeroed on arrival and the data value from the constructor is not
        // restored.
        if(pauseTimer > 0)
        {
            pauseTimer--;

            if(pauseTimer <= 0)
            {
                speed = 2;
            }
        }
        else
        {
            switch(direction)
            {
                case 0:   // up
                    if(posY > ty)
                    {
                        posY += getStepY(speed);

                        if(posY <= ty)
                        {
                            posY = ty;
                            step += 2;
                            // Direction -1 matches no case, so nothing moves until the next update
                            // picks a new direction.
                            direction = -1;
                            // Kind 6 movers neither pause nor lose speed at points.
                            pauseTimer = kind == 6 ? 0 : 35;
                            speed = kind == 6 ? speed : 0;
                        }
                    }

                    break;

                case 1:   // down
                    if(posY < ty)
                    {
                        posY += getStepY(speed);

                        if(posY >= ty)
                        {
                            posY = ty;
                            step += 2;
                            direction = -1;
                            pauseTimer = kind == 6 ? 0 : 35;
                            speed = kind == 6 ? speed : 0;
                        }
                    }

                    break;

                case 2:   // left
                    if(posX > tx)
                    {
                        // getStepX returns the signed step for directions 2 and 3, so
                        // adding it moves left or right.
                        posX += getStepX(speed);

                        if(posX <= tx)
                        {
                            posX = tx;
                            step += 2;
                            direction = -1;
                            pauseTimer = kind == 6 ? 0 : 35;
                            speed = kind == 6 ? speed : 0;
                        }
                    }

                    break;

                case 3:   // right
                    if(posX < tx)
                    {
                        posX += getStepX(speed);

                        if(posX >= tx)
                        {
                            posX = tx;
                            step += 2;
                            direction = -1;
                            pauseTimer = kind == 6 ? 0 : 35;
                            speed = kind == 6 ? speed : 0;
                        }
                    }

                    break;
            }
        }
    }

    public static boolean isInsideZone(int offsetX, int offsetY)
    {
        // True when the player's box, shifted by the offset, lies fully inside the box of
        // mapObjects[0]. Both boxes are centred in x and grow upward from posY. The player's
        // bottom must stay at least 2 pixels above the bottom of that object.
        if(GameCanvas.player.posX - GameCanvas.player.width / 2 + offsetX >= GameCanvas.mapObjects[0].posX - (GameCanvas.mapObjects[0].width >> 1) && GameCanvas.player.posX + GameCanvas.player.width / 2 + offsetX <= GameCanvas.mapObjects[0].posX + (GameCanvas.mapObjects[0].width >> 1) && GameCanvas.player.posY - GameCanvas.player.height + offsetY >= GameCanvas.mapObjects[0].posY - GameCanvas.mapObjects[0].height && GameCanvas.player.posY + offsetY <= GameCanvas.mapObjects[0].posY - 2)
        {
            return true;
        }

        return false;
    }

    short frameValue(int group)
    {
        // Reads the table value at the current frameIndex for the given group.
        return ResourceLoader.trapFrames[kind][group][frameIndex];
    }

    short[] partData(int frame)
    {
        // Frame values are 1-based, so frame 1 reads index 0.
        return ResourceLoader.trapParts[kind][frame - 1];
    }

    short[] partBox(int part, int bank)
    {
        // The part's sign is ignored. Each part owns four box values, so part -3 reads entries 8
        // to 11.
        int index = Math.abs(part) - 1;
        short[] out = new short[4];

        for(int i = 0; i < out.length; i++)
        {
            out[i] = ResourceLoader.trapBoxes[kind][(index << 2) + i];
        }

        return out;
    }

    Image getImage(int imageIndex)
    {
        return ResourceLoader.trapImages[imageIndex];
    }

    public int frameGroup(int state)
    {
        // An identity mapping: each state uses the frame row with the same index.
        return state;
    }

    int getStepX(int speed)
    {
        // Only directions 2 and 3 move horizontally. Anything else, including -1, returns 0.
        switch(direction)
        {
            case 2:
                return -speed;

            case 3:
                return speed;

            default:
                return 0;
        }
    }

    int getStepY(int speed)
    {
        Object obj = null;

        // Returns 0 when verifyDigest3 reports true, so vertical movers stand still.
        if(GameCanvas.verifyDigest3())
        {
            return 0;
        }

        switch(direction)
        {
            case 0:
                return -speed;

            case 1:
                return speed;

            default:
                return 0;
        }
    }
}
