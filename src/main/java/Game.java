//  CONTENTS:
//  ---------
//  The game canvas: loads the resources, runs the loop, reads keys, draws the
//  menus and the pitch, and holds the match state that every other class reads.

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game as one full-screen canvas that keeps the menu, match, link and replay state in
 * static fields. run loads the tile sets, the team records and the 1024-scaled cos and sin tables,
 * then runGame calls step, repaints and waits once every 50 ms tick until the canvas is hidden or
 * the user quits. step turns the key bits gathered by keyPressed and keyReleased into menu moves,
 * team choice, link set-up or one stepMatch tick. In a linked match, stepLinked first swaps each
 * tick's keys with the other phone, so both phones step the same match from a shared seed. Goals,
 * balls out of play and ends of halves change phase and gameMode through finishRace, retire,
 * crash, restart, nextRound and endRound, most of which act only when phase or gameMode holds the
 * value they expect. paintMatch also saves each frame of open play into a ring in spriteData, and
 * paintReplay draws that ring back after a goal.
 */
public final class Game extends Canvas implements Runnable
{
    //  MEMBER VARIABLES  ===============================

    static final int TICK_MS        = 50;       //  20 ticks a second.
    /**
     * clockText stretches these 1200 ticks over 45 shown minutes, so each tick is 2.25 seconds of
     * match clock.
     */
    static final int HALF_TICKS     = 1200;     //  One half lasts a minute.
    /**
     * The pitch map is 480 px wide, twice the screen, so paintMatch scrolls the view sideways
     * only.
     */
    static final int SCREEN_W       = 240;
    static final int SCREEN_H       = 320;

                                        //  Screens.
    static final int SCREEN_MENU    = 0;
    /**
     * Values of screen, which step and paint both switch on; screen starts at 0, so the game opens
     * on the menu.
     */
    static final int SCREEN_TEAMS   = 1;
    static final int SCREEN_MATCH   = 2;
    static final int SCREEN_RESULT  = 3;
    static final int SCREEN_REPLAY  = 4;
    static final int SCREEN_LINK    = 5;

                                        //  Goal replay: a ring of frame records in spriteData.
    static final int RECORD         = 66;   //  Offsets, ball, then 5 shorts a car.
    /**
     * The ring has FRAMES + 1 slots, and recordCount stops at FRAMES, so the slot at recordHead
     * that paintMatch is filling is never one of the frames a replay reads.
     */
    static final int FRAMES         = 60;   //  Three seconds kept, plus the slot being painted.

                                        //  Key bits: bit n is keypad digit n.
    static final int KEY_UP         = 1 << 10;
    static final int KEY_DOWN       = 1 << 11;
    static final int KEY_LEFT       = 1 << 12;
    static final int KEY_RIGHT      = 1 << 13;
    static final int KEY_FIRE       = 1 << 14;
    static final int KEY_HASH       = 1 << 15;
    static final int KEY_STAR_BIT   = 1 << 16;
    /**
     * Each menu move also accepts a keypad digit: 4 is digit 2, 256 is digit 8, 16 is digit 4, 64
     * is digit 6 and 32 is digit 5, so the menus work from the joystick or from 2, 4, 6, 8 and 5.
     */
    static final int MENU_UP        = KEY_UP | 4;
    static final int MENU_DOWN      = KEY_DOWN | 256;
    static final int MENU_LEFT      = KEY_LEFT | 16;
    static final int MENU_RIGHT     = KEY_RIGHT | 64;
    static final int MENU_SELECT    = KEY_FIRE | 32;

                                        //  Menu items.
    static final int ITEM_FRIENDLY  = 0;
    static final int ITEM_KNOCKOUT  = 1;
    static final int ITEM_PENALTIES = 2;
    static final int ITEM_HOST      = 3;
    static final int ITEM_JOIN      = 4;
    static final int ITEM_AIM       = 5;
    static final int ITEM_EXIT      = 6;
    /**
     * paint appends AUTO or MANUAL to the AIM entry, according to defaultRange.
     */
    static final String[] menuItems = { "FRIENDLY", "KNOCKOUT", "PENALTIES", "HOST", "JOIN", "AIM: ", "EXIT" };

                                        //  Life cycle.
    static Game                     canvas;
    static CGCC                     midlet;
    /**
     * Set once loadResources returns; until then paint draws only black and showNotify starts no
     * loop.
     */
    static boolean                  loaded;
    /**
     * Checked and set together under lock when a loop starts, so a second caller of runGame
     * returns at once while a loop is live; cleared when the loop ends.
     */
    static boolean                  running;
    /**
     * Set by hideNotify, which ends the loop at its next check; cleared by showNotify.
     */
    static boolean                  hidden;
    /**
     * Set by the EXIT item; the loop ends and runGame then destroys the MIDlet.
     */
    static boolean                  quit;
    private static final Object     lock = new Object();
    /**
     * Ticks that stepMatch still has to skip; addDelay adds to it and startMatch zeroes it.
     */
    private static int              holdTicks;

                                        //  Keys.
    static int                      keys;
    /**
     * Bits of the keys down now, set by keyPressed and cleared by keyReleased.
     */
    private static int              heldKeys;
    /**
     * Bits pressed since the last tick read them; keyReleased leaves them alone, so a tap shorter
     * than a tick still counts once as both newly pressed and held.
     */
    private static int              pressed;

                                        //  Two phones over Bluetooth.
    static BluetoothLink            link;
    static int                      linkRole;       //  0 none, ITEM_HOST or ITEM_JOIN.
    static boolean                  linked;         //  A match over the link is on.
    static boolean                  linkLost;
    /**
     * True once this phone's message for the pending exchange has gone out, so it is not sent
     * twice; cleared when the other phone's answer arrives or a linked match starts.
     */
    static boolean                  keysSent;
    /**
     * Consecutive ticks in which stepLinked ended without the other phone's keys; a reply resets
     * it to 0.
     */
    static int                      waitLoops;
    /**
     * Index of the highlighted phone on the join screen, wrapping over link.serviceCount.
     */
    static int                      deviceSelect;
    /**
     * Held and newly pressed key bits, indexed by side; on one phone both entries get the same
     * keys each tick.
     */
    static int[]                    sideHeld = new int[2];
    static int[]                    sideNewly = new int[2];

                                        //  Counters and state.
    static int                      screen;
    static int                      menuIndex;
    /**
     * 0 while the user picks a team and 1 while picking the opponent; it selects the entry of
     * chosenTeams that the arrows move.
     */
    static int                      teamStep;
    /**
     * Indexes into teamNames and teamRecords, home team first.
     */
    static int[]                    chosenTeams = new int[2];
    /**
     * Match ticks stepped, not counting held ticks; paintMatch keeps one frame per value of it,
     * and stepLinked sends it with the keys.
     */
    static int                      tick;
    /**
     * Ticks of the current half spent in open play; reset by startHalf.
     */
    static int                      clock;
    /**
     * Values set in this class: 0 or 1 for a kick-off by that side, 3 for a goal, 4 for the end of
     * a half or match, 7 for open play or a penalty, 8 for a throw-in, 9 for a goal kick and 10
     * for a corner.
     */
    static int                      phase;
    /**
     * Follows phase, but finishRace, retire and crash act only while it is 7. lineUp sets it to 7
     * at once, while restart sets it to the restart's kind, so those events are ignored until
     * stepMatch sees phase 7 again and copies it.
     */
    static int                      gameMode;
    /**
     * 0 is a friendly, 1 a knockout (which goes to a shoot-out if the sides are level after the
     * second half) and 2 a penalty shoot-out.
     */
    static int                      variant;
    /**
     * 0 is the first half, 1 the second half and 2 a shoot-out; clockText adds 45 minutes in state
     * 1.
     */
    static int                      raceState;
    /**
     * Side this phone controls: 0 on a single phone, 0 for the host and 1 for the joiner in a
     * linked match; on a single phone the other side is run by the phone.
     */
    static int                      playerSide;
    static boolean                  skipFlag;
    /**
     * 0 shows AIM: AUTO and 1 shows AIM: MANUAL; the host sends its value so both phones in a
     * linked match use the same setting.
     */
    static int                      defaultRange;
    /**
     * Side that scored the last goal; the other side kicks off after it, and after any replay.
     */
    static int                      lastScorer;
    /**
     * Full-time score, saved when a shoot-out starts because each Team's row then restarts at 0 to
     * count penalties.
     */
    static int[]                    matchScore = new int[2];
    /**
     * Penalties taken by each side; together with row they decide the shoot-out.
     */
    static int[]                    kicks = new int[2];
    static int                      kicker;

                                        //  Objects.
    static RaceCar[]                cars = new RaceCar[12];
    /**
     * Index 0 is the home side, which defends the left goal; index 1 is the away side.
     */
    static Team[]                   teams = new Team[2];
    /**
     * Its posX and posY serve as the ball's position throughout this class, and lastTarget as the
     * player who last played the ball.
     */
    static Camera                   camera;
    /**
     * Per side, the player that Camera stands still; see stepMatch and standAside.
     */
    static RaceCar[]                playerCars = new RaceCar[2];
    static TileSet                  tileSet;
    static TileSet                  carTiles;
    static TileSet                  shadowTiles;
    static TileSet                  font;
    /**
     * Byte 0 of each 65-byte record becomes the side's colorIndex in startMatch, and the whole
     * record goes to Team.parsePieces.
     */
    static String[]                 teamNames;
    static byte[][]                 teamRecords;
    static int                      offsetX;
    /**
     * The pitch is drawn from y 20 down, which leaves rows 0 to 19 for the score and clock text
     * painted at y 2 and 12.
     */
    static int                      offsetY = 20;
    /**
     * cos and sin of each whole degree times 1024, so 90 degrees gives 0 and 1024, and 45 degrees
     * gives 724 in both tables.
     */
    static int[]                    dxTable = new int[360];
    static int[]                    dyTable = new int[360];
    /**
     * The replay ring: FRAMES + 1 records of RECORD shorts each.
     */
    static short[]                  spriteData = new short[(FRAMES + 1) * RECORD];
    /**
     * Start of the record slot for the sprite about to paint: base + 6 + 5 * i for car i, and base
     * for the ball.
     */
    static int                      spriteIndex;
    /**
     * Slot that paintMatch fills this frame; it moves on only after a frame of open play is kept.
     */
    static int                      recordHead;
    /**
     * Frames kept since the last reset, at most FRAMES; nextRound plays a replay only when this is
     * above 0.
     */
    static int                      recordCount;
    /**
     * Tick of the last kept frame, so several repaints within one tick keep only one frame.
     */
    static int                      recordedTick;
    /**
     * Frame of the replay now showing; 0 is the oldest frame kept.
     */
    static int                      replayFrame;
    /**
     * Screen-row sort keys, one per car index, for sortDrawOrder.
     */
    private static int[]            sortKey = new int[12];
    /**
     * Replaced by startMatch with a seeded Random, so two linked phones draw the same numbers in
     * the same order and their matches stay alike.
     */
    static Random                   random = new Random();
    private static int[]            drawOrder = new int[12];

                                        //  Pitch geometry, pixels << 10 unless noted.
    static int mapWidth   = 480;        //  Pixels.
    static int mapHeight  = 300;        //  Pixels.
    static int minTileY   = 8;          //  Pixels.
    static int maxTileY   = 292;        //  Pixels.
    static int zoneScale  = 300;        //  Pixels.
    static int leftEdge   = 72 << 10;
    static int rightEdge  = 408 << 10;
    static int topEdge    = 56 << 10;
    static int bottomEdge = 248 << 10;
    /**
     * 336 px wide and 192 px deep between the edges.
     */
    static int laneWidth  = rightEdge - leftEdge;
    static int trackDepth = bottomEdge - topEdge;
    static int midX       = (leftEdge + rightEdge) >> 1;
    static int midY       = (topEdge + bottomEdge) >> 1;
    static int centerY    = midY;
    static int leftLimit  = leftEdge;
    static int rightLimit = rightEdge;
    /**
     * Goal lines at the goals' row: sideOffset(centerY) is 12 px, so the home line stands at 60 px
     * and the away line at 420 px. These initialisers depend on topEdge and trackDepth being
     * declared above them, because sideOffset reads both.
     */
    static int limitHigh  = leftEdge - sideOffset(centerY);
    static int limitLow   = rightEdge + sideOffset(centerY);
    static int topLimit   = topEdge - 4096;
    static int bottomLimit = bottomEdge + 4096;
    /**
     * Goal posts sit 33 px either side of centerY, at map rows 119 and 185.
     */
    static int zoneTop    = centerY - 33792;
    static int zoneBottom = centerY + 33792;
    static int laneTop    = centerY - 33792;
    static int laneBottom = centerY + 33792;
    /**
     * The penalty area reaches 60 px either side of centerY, rows 92 to 212, and boxDepth makes it
     * 64 px deep from the goal line.
     */
    static int laneMin    = centerY - 61440;
    static int laneMax    = centerY + 61440;
    static int boxDepth   = 65536;
    static int startX     = leftEdge;
    static int trackWidth = laneWidth;
    /**
     * Restart spot, which retire and crash set just before they call restart.
     */
    static int focusX;
    static int focusY;

                                        //  Tuning.
    static int powerScale = 2000;
    static int thresholdA = 400;
    static int thresholdB = 200;


    //  MEMBER FUNCTIONS  ===============================

    public Game(CGCC midlet)
    {
        // Stores itself and the MIDlet in statics; loading and the loop only start later, in run.
        Game.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
    }
    //  end constructor.


    //  LIFE CYCLE  ---------------------------------

    //  First thread: load everything, then run the loop.
    public void run()
    {
        // Resources must be in place before loaded is set, because paint and showNotify test
        // loaded before touching them.
        loadResources();
        loaded = true;
        runGame();
    }

    static void loadResources()
    {
        tileSet     = new TileSet(loadBytes("/players.bin"), 0, 1);
        carTiles    = new TileSet(loadBytes("/ball.bin"), 0, 1);
        shadowTiles = new TileSet(loadBytes("/shadow.bin"), 0, 1);
        font        = new TileSet(loadBytes("/font.bin"), 0, 1);

        //  Team data: a count, then per team a name and a 65-byte record.
        byte[] bs = loadBytes("/teams.bin");
        // Counts and lengths are read unsigned with & 0xFF, which allows up to 255 teams and names
        // of up to 255 bytes; each team takes 1 + len + 65 bytes.
        int count = bs[0] & 0xFF;
        int pos = 1;
        teamNames = new String[count];
        teamRecords = new byte[count][65];
        for (int i = 0; i < count; ++i)
        {
            int len = bs[pos++] & 0xFF;
            // Name bytes are decoded with the platform's default charset.
            teamNames[i] = new String(bs, pos, len);
            pos += len;
            System.arraycopy(bs, pos, teamRecords[i], 0, 65);
            pos += 65;
        }

        for (int a = 0; a < 360; ++a)
        {
            double r = Math.toRadians(a);
            // Math.floor(x + 0.5) rounds to the nearest unit: at 60 degrees cos gives 512, and sin
            // gives 886.8, which is stored as 887.
            dxTable[a] = (int) Math.floor(Math.cos(r) * 1024 + 0.5);
            dyTable[a] = (int) Math.floor(Math.sin(r) * 1024 + 0.5);
        }
    }

    static byte[] loadBytes(String name)
    {
        try
        {
            // getResourceAsStream returns null for a missing resource, and the read on that null
            // then throws; every exception in this block comes out as a RuntimeException naming
            // the resource.
            InputStream in = Game.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int len = 0;
            int n;
            // The buffer doubles whenever a read fills it, so a read never asks for 0 bytes: a
            // 5000-byte file fills 4096 bytes, the buffer grows to 8192, 904 more bytes are read,
            // then read returns -1 and the loop ends.
            while ((n = in.read(buf, len, buf.length - len)) > 0)
            {
                len += n;
                if (len == buf.length)
                {
                    byte[] grown = new byte[len * 2];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            in.close();
            // Copies out exactly len bytes, so callers can use the array's length as the data
            // length.
            byte[] out = new byte[len];
            System.arraycopy(buf, 0, out, 0, len);
            return out;
        }
        catch (Exception e) { throw new RuntimeException("missing resource " + name); }
    }

    //  The game loop; returns when the game is hidden or left.
    static void runGame()
    {
        synchronized (lock)
        {
            if (running)
                return;
            running = true;
        }
        try
        {
            while (!hidden  &&  !quit)
            {
                long start = System.currentTimeMillis();
                // Each pass is one tick: step the state, then paint it and wait for that paint to
                // finish, so painting never sees a half-done step.
                step();
                canvas.repaint();
                canvas.serviceRepaints();
                // Sleeps whatever is left of the 50 ms; a pass that took 60 ms still sleeps 1 ms
                // rather than none.
                long wait = TICK_MS - (System.currentTimeMillis() - start);
                Thread.sleep(wait > 0 ? wait : 1);
            }
        }
        catch (InterruptedException e) {}
        finally
        {
            //  Paused: cached tile images are rebuilt on use.
            if (hidden)
            {
                tileSet.clearImageCache(0);
                carTiles.clearImageCache(0);
                shadowTiles.clearImageCache(0);
                font.clearImageCache(0);
            }
            // Cleared in finally, so showNotify can start a new loop even after an exception ended
            // this one.
            running = false;
        }
        // destroyApp is called only after the loop has ended and running has been cleared.
        if (quit)
            midlet.destroyApp(true);
    }

    protected void showNotify()
    {
        hidden = false;
        // Restarts the loop on a new Launcher after the game was hidden; before loading ends
        // nothing starts here, and while a loop runs none is started.
        if (loaded  &&  !running  &&  !quit)
            new Launcher().start();
    }

    protected void hideNotify()
    {
        // The loop sees this flag at its next check, ends and drops the image caches.
        hidden = true;
    }


    //  KEYS  ---------------------------------------

    protected void keyPressed(int keyCode)
    {
        // A press sets the bit both as held and as newly pressed; step takes pressed and clears it
        // once per tick.
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        pressed |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        // A release clears only the held bit, so a key pressed and released within one tick still
        // reaches step through pressed.
        heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode)
    {
        // Digits are tested before game actions, so keys 2, 4, 5, 6 and 8 give digit bits even
        // where the phone also maps them to directions; the MENU_ masks accept both. A key that
        // maps to nothing gives 0 and is ignored.
        if (keyCode >= KEY_NUM0  &&  keyCode <= KEY_NUM9)
            return 1 << (keyCode - KEY_NUM0);
        if (keyCode == KEY_POUND)
            return KEY_HASH;
        if (keyCode == KEY_STAR)
            return KEY_STAR_BIT;
        switch (getGameAction(keyCode))
        {
            case UP:    return KEY_UP;
            case DOWN:  return KEY_DOWN;
            case LEFT:  return KEY_LEFT;
            case RIGHT: return KEY_RIGHT;
            case FIRE:  return KEY_FIRE;
            default:    return 0;
        }
    }


    //  ONE TICK  -----------------------------------

    static void step()
    {
        // A linked match reads and exchanges its keys in stepLinked instead, so pressed is left
        // for it here.
        if (screen == SCREEN_MATCH  &&  linked)
        {
            stepLinked();
            return;
        }
        // Takes the presses and clears them in one go; a key pressed and already released still
        // counts as held for this tick.
        int newly = pressed;
        pressed = 0;
        int held = heldKeys | newly;
        keys = held;

        switch (screen)
        {
            case SCREEN_MENU:
                if ((newly & MENU_UP) != 0)
                    menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                if ((newly & MENU_DOWN) != 0)
                    menuIndex = (menuIndex + 1) % menuItems.length;
                if ((newly & MENU_SELECT) != 0)
                    chooseItem(menuIndex);
                break;

            case SCREEN_TEAMS:
            {
                int count = teamNames.length;
                // The team from the other step, which the opponent's choice has to avoid.
                int other = chosenTeams[teamStep ^ 1];
                int t = chosenTeams[teamStep];
                //  The opponent skips the user's team, so the two always differ.
                if ((newly & MENU_LEFT) != 0)
                    do t = (t + count - 1) % count; while (teamStep == 1  &&  t == other);
                // With 4 teams, user team 2 and opponent 1, RIGHT steps past 2 to 3, and LEFT from
                // 3 likewise returns to 1.
                if ((newly & MENU_RIGHT) != 0)
                    do t = (t + 1) % count; while (teamStep == 1  &&  t == other);
                chosenTeams[teamStep] = t;
                if ((newly & MENU_SELECT) != 0)
                {
                    // When hosting or joining, only the user's own team is chosen here; the link
                    // set-up brings the other team over.
                    if (teamStep == 0  &&  linkRole != 0)
                        startLink();
                    else if (teamStep == 0)
                    {
                        teamStep = 1;
                        // Keeps the opponent clear of the team just picked: if both were 3, the
                        // opponent moves to 4, or to 0 when there are 4 teams.
                        if (chosenTeams[1] == t)
                            chosenTeams[1] = (t + 1) % count;
                    }
                    else
                        startMatch(chosenTeams[0], chosenTeams[1], variant, random.nextInt());
                }
                break;
            }

            case SCREEN_MATCH:
                // On one phone both sides see the same keys, and stepMatch gives none to the side
                // with canCapture set.
                sideHeld[0] = sideHeld[1] = held;
                sideNewly[0] = sideNewly[1] = newly;
                stepMatch();
                break;

            case SCREEN_RESULT:
                // The result screen returns to the menu through leaveLink, which also closes a
                // link if one is open.
                if ((newly & MENU_SELECT) != 0)
                    leaveLink();
                break;

            case SCREEN_LINK:
                stepLink(newly);
                break;

            case SCREEN_REPLAY:
                // The replay shows one recorded frame per tick; after the last one the record is
                // emptied and the side that conceded kicks off.
                if (++replayFrame >= recordCount)
                {
                    recordCount = 0;
                    screen = SCREEN_MATCH;
                    kickOff(lastScorer ^ 1);
                }
                break;
        }
    }

    static void chooseItem(int item)
    {
        // For example, KNOCKOUT gives variant 1 and linkRole 0, while JOIN gives variant 0 and
        // linkRole 4.
        if (item <= ITEM_JOIN)
        {
            //  Friendly 0, knockout 1, penalty shoot-out 2; a linked match is a friendly.
            variant = (item <= ITEM_PENALTIES) ? item : 0;
            linkRole = (item <= ITEM_PENALTIES) ? 0 : item;
            playerSide = 0;
            skipFlag = false;
            teamStep = 0;
            // The opponent is preset to the team after the user's current choice, wrapping past
            // the last team.
            chosenTeams[1] = (chosenTeams[0] + 1) % teamNames.length;
            screen = SCREEN_TEAMS;
        }
        else if (item == ITEM_AIM)
            defaultRange ^= 1;
        else if (item == ITEM_EXIT)
            quit = true;
    }

    static void stepMatch()
    {
        //  A post or the bar holds play for a moment.
        if (holdTicks > 0)
        {
            // While play is held nothing moves and tick does not advance, so the recorder keeps no
            // new frame either.
            --holdTicks;
            return;
        }
        ++tick;

        for (int s = 0; s < 2; ++s)
        {
            // The phone-run side gets no keys; the user's side gets its own held and newly pressed
            // bits.
            if (teams[s].canCapture)
                teams[s].setTarget(0, 0, 0);
            else
                teams[s].setTarget(sideHeld[s], sideNewly[s], 0);
        }
        //  Camera stands each side's playerCar still on every new flight of the ball and sends him back
        //  to his place when a car takes it: in play, a user's player who last played the ball (the user
        //  moves him on); on the phone's side, or before a user's player has played it, the outfield
        //  player farthest from the ball, so that the phone's chaser is never stood still.
        RaceCar last = camera.lastTarget;
        for (int s = 0; s < 2  &&  phase == 7  &&  raceState != 2; ++s)
        {
            if (!teams[s].canCapture  &&  last != null  &&  last.track == teams[s]  &&  last.controlType != 0)
                playerCars[s] = last;
            else if (teams[s].canCapture  ||  playerCars[s].track != teams[s])
                playerCars[s] = farthestCar(teams[s]);
        }
        //  The sides plan how to meet the ball once for each new flight of it.
        boolean newFlight = (camera.step == 1);
        for (int s = 0; s < 2; ++s)
        {
            // Both sides refresh their targets and priorities before any car's update runs.
            teams[s].updateTarget();
            teams[s].updatePriority();
            if (newFlight)
                teams[s].decideMove();
        }
        // Cars update in index order, and the ball advances only after all of them.
        for (int i = 0; i < 12; ++i)
            cars[i].update();

        //  A restart taken by a player puts the ball back in play.
        if (phase == 7)
            gameMode = 7;
        camera.advance(false);

        // Short-circuiting keeps the clock still outside open play and during a shoot-out; it
        // counts only in phase 7 with raceState not 2, and ends the half after 1200 such ticks.
        if (phase == 7  &&  raceState != 2  &&  ++clock >= HALF_TICKS)
            endOfPlay();
    }

    //  Phase 4: every car reacts, then counts down to endRound.
    static void endOfPlay()
    {
        // With phase and gameMode at 4, finishRace, retire and crash (which need 7) are ignored,
        // and endRound acts when it is called.
        phase = 4;
        gameMode = 4;
        camera.setTarget(null);
        for (int i = 0; i < 12; ++i)
        {
            cars[i].setModeWait();
            cars[i].stateData[1] = 40;
        }
    }


    //  BLUETOOTH  ----------------------------------

    static void startLink()
    {
        // A new link object is made each time; role 3 runs the server and role 4 searches as a
        // client.
        link = new BluetoothLink();
        linkLost = false;
        keysSent = false;
        deviceSelect = 0;
        if (linkRole == ITEM_HOST)
            link.startServer();
        else
            link.startClient();
        screen = SCREEN_LINK;
    }

    //  Back to the menu, closing any link.
    static void leaveLink()
    {
        // Works with no link open, so the result screen can call it after a single-phone match.
        if (link != null)
            link.disconnect();
        link = null;
        linked = false;
        screen = SCREEN_MENU;
    }

    static void stepLink(int newly)
    {
        // Read once, so every choice made in this tick sees the same state.
        int state = link.state;
        // * always leaves; the select keys leave only after an error or a lost link, because
        // during a search they pick a phone.
        if ((newly & KEY_STAR_BIT) != 0  ||  ((state == BluetoothLink.BTSTATE_ERROR  ||  linkLost)  &&  (newly & MENU_SELECT) != 0))
        {
            leaveLink();
            return;
        }
        // A lost link stays on this screen until the user leaves.
        if (linkLost)
            return;

        if (linkRole == ITEM_JOIN)
        {
            //  Each device found is asked in turn for the game's service.
            if (state == BluetoothLink.BTSTATE_SEARCHED_DEVICES  &&  link.deviceIndex < link.deviceCount)
                link.searchServices(link.deviceIndex);
            else if (state < BluetoothLink.BTSTATE_CONNECTING  &&  link.serviceCount > 0)
            {
                // With 3 phones found, UP from the first selects the third.
                if ((newly & MENU_UP) != 0)
                    deviceSelect = (deviceSelect + link.serviceCount - 1) % link.serviceCount;
                if ((newly & MENU_DOWN) != 0)
                    deviceSelect = (deviceSelect + 1) % link.serviceCount;
                if ((newly & MENU_SELECT) != 0)
                    link.connectToDevice(deviceSelect);
            }
        }

        //  Set-up: the joiner sends its team, the host answers with the seed, both teams and the aim.
        if (state == BluetoothLink.BTSTATE_CONNECTED)
        {
            // The joiner sends its team once; if sendBuffer reports failure, keysSent stays false
            // and the send is tried again next tick.
            if (linkRole == ITEM_JOIN  &&  !keysSent)
            {
                link.writeInt(chosenTeams[0]);
                keysSent = link.sendBuffer();
            }
            if (link.receiveBuffer() > 0)
            {
                if (linkRole == ITEM_HOST)
                {
                    // The host reads the joiner's team, then sends the seed, home team, away team
                    // and aim in that order, which is the order the joiner reads them.
                    int away = link.readInt();
                    int seed = random.nextInt();
                    link.writeInt(seed);
                    link.writeInt(chosenTeams[0]);
                    link.writeInt(away);
                    link.writeInt(defaultRange);
                    // The host starts only once its answer has gone out, as side 0; the joiner
                    // starts on receipt, as side 1, so both begin the same match from the same
                    // seed.
                    if (link.sendBuffer())
                        startLinkedMatch(0, chosenTeams[0], away, seed);
                }
                else
                {
                    int seed = link.readInt();
                    int home = link.readInt();
                    int away = link.readInt();
                    // The joiner adopts the host's aim setting.
                    defaultRange = link.readInt();
                    startLinkedMatch(1, home, away, seed);
                }
            }
        }
    }

    static void startLinkedMatch(int side, int home, int away, int seed)
    {
        // linked must be set before startMatch, which then gives neither side to the phone; a
        // linked match is always a friendly.
        playerSide = side;
        linked = true;
        skipFlag = true;
        keysSent = false;
        waitLoops = 0;
        startMatch(home, away, 0, seed);
    }

    //  Each phone sends its keys for the next tick and waits for the other's; then both step it.
    static void stepLinked()
    {
        int side = playerSide;
        if (!keysSent  &&  link.state == BluetoothLink.BTSTATE_CONNECTED)
        {
            sideNewly[side] = pressed;
            pressed = 0;
            sideHeld[side] = heldKeys | sideNewly[side];
            link.writeInt(tick);
            link.writeInt(sideHeld[side]);
            link.writeInt(sideNewly[side]);
            keysSent = link.sendBuffer();
        }
        // Polls for the other phone's keys up to 20 times, 2 ms apart, within this tick.
        for (int i = 0; i < 20  &&  link.state == BluetoothLink.BTSTATE_CONNECTED; ++i)
        {
            if (link.receiveBuffer() > 0)
            {
                // The other phone's tick number is read and not used.
                link.readInt();
                sideHeld[side ^ 1] = link.readInt();
                sideNewly[side ^ 1] = link.readInt();
                keysSent = false;
                waitLoops = 0;
                // With both sides' keys in hand, keys holds their union and the match steps
                // exactly once; without them the match stays still and only repaints.
                keys = sideHeld[0] | sideHeld[1];
                stepMatch();
                return;
            }
            try { Thread.sleep(2); } catch (InterruptedException e) {}
        }
        //  An error, or nothing for five seconds: the link is lost.
        if (link.state != BluetoothLink.BTSTATE_CONNECTED  ||  ++waitLoops > 100)
        {
            linked = false;
            linkLost = true;
            link.disconnect();
            // The link screen then shows the lost message until the user leaves.
            screen = SCREEN_LINK;
        }
    }


    //  MATCH SET-UP  -------------------------------

    static void startMatch(int home, int away, int kind, int seed)
    {
        // Seeding here makes every random choice in the match follow from seed, which both linked
        // phones share.
        random = new Random(seed);
        variant = kind;
        raceState = 0;
        tick = 0;
        clock = 0;
        holdTicks = 0;
        camera = new Camera();
        int[] chosen = { home, away };
        for (int s = 0; s < 2; ++s)
        {
            Team t = new Team(s, chosen[s]);
            // Each Team is built from its record, whose first byte also gives the side's colour
            // index.
            t.parsePieces(teamRecords[chosen[s]], 0);
            t.colorIndex = teamRecords[chosen[s]][0];
            t.isHome = (s == 0);
            // A side is run by the phone only on a single phone, and only when it is not
            // playerSide; a linked match gives both sides to users.
            t.canCapture = !linked  &&  (s != playerSide);
            t.canAttack = true;     //  decideMove plans the outfield too, for each new flight.
            //  Each side's penalty area, measured from its goal line at the goal's row.
            if (t.isHome)
            {
                t.minColumn = limitHigh;
                t.maxColumn = limitHigh + boxDepth;
            }
            else
            {
                t.maxColumn = limitLow;
                t.minColumn = limitLow - boxDepth;
            }
            teams[s] = t;
        }
        // Both sides and their opponent links must exist before either side's linkPieces runs.
        teams[0].opponent = teams[1];
        teams[1].opponent = teams[0];
        for (int s = 0; s < 2; ++s)
            teams[s].linkPieces();
        screen = SCREEN_MATCH;
        // A new match starts with an empty replay record.
        recordCount = 0;
        // kind 2 comes from the PENALTIES item and goes straight to the shoot-out.
        if (kind == 2)
            startShootOut();
        else
            startHalf(0);
    }

    //  Fresh legs, then a kick-off.
    static void startHalf(int side)
    {
        // The clock restarts for each half; side 0 kicks off the first half and side 1 the second,
        // as endRound calls it.
        clock = 0;
        for (int i = 0; i < 12; ++i)
            cars[i].adjustSpeed(cars[i].maxSpeed, true);
        kickOff(side);
    }

    static void kickOff(int side)
    {
        // lineUp sets phase to side, 0 or 1, so phase records which side takes the kick-off until
        // play starts.
        lineUp(midX, midY, side);
        //  Piece 5 of the kicking side stands beside the ball and passes to piece 4.
        RaceCar taker = teams[side].pieces[5];
        // The taker stands 12 px from the spot, on the home side's left or the away side's right.
        taker.posX = teams[side].isHome ? midX - 12288 : midX + 12288;
        taker.posY = midY;
        taker.facing = teams[side].isHome ? 1 : 0;
    }


    //  The ball at rest on a spot, every car in formation and waiting, then the phase for what follows.
    static void lineUp(int x, int y, int kind)
    {
        camera.setTarget(null);
        // With lastTarget cleared, a ball that goes out before anyone plays it counts as
        // untouched: side 0 throws in, and crash treats the attackers as last on the ball.
        camera.lastTarget = null;
        camera.hidden = false;
        camera.startAt(x, y, 0);
        phase = kind;
        gameMode = 7;
        for (int i = 0; i < 12; ++i)
        {
            // Every car is stopped and set waiting, in index order, before standAside picks from
            // them.
            cars[i].updateTarget(50, true);
            cars[i].idle();
            cars[i].setModeWait();
        }
        // Runs after the ball is placed, because farthestCar measures from the ball.
        standAside();
    }

    //  Until play resumes Camera stands still the phone's outfield player farthest from the ball, who
    //  is no restart's taker and too far to take it; a user's player would follow the keys to it.
    static void standAside()
    {
        // In a linked match each side gets its own farthest player; on one phone both entries come
        // from the phone's side, teams[playerSide ^ 1], which is teams[1] when the user plays side
        // 0.
        for (int s = 0; s < 2; ++s)
            playerCars[s] = farthestCar(teams[linked ? s : playerSide ^ 1]);
    }


    //  MATCH EVENTS  -------------------------------

    //  A goal.
    static void finishRace()
    {
        // Only counts in open play, so a ball crossing a line during a restart or a celebration is
        // not a goal.
        if (gameMode != 7)
            return;
        //  Every penalty is at the right-hand goal, so a shoot-out goal is the kicker's.
        lastScorer = (raceState == 2) ? kicker : (camera.posX < midX) ? 1 : 0;
        ++teams[lastScorer].row;
        phase = 3;
        gameMode = 3;
        camera.setTarget(null);
        for (int i = 0; i < 12; ++i)
        {
            cars[i].setModeWait();
            // Each waiting car gets the scoring side in stateData[1].
            cars[i].stateData[1] = lastScorer;
        }
    }

    //  The ball crossed a touchline: throw-in.
    static void retire()
    {
        if (gameMode != 7)
            return;
        // The throw-in goes to the opponents of the last player on the ball, or to side 0 if
        // nobody has played it since the last line-up.
        int side = (camera.lastTarget == null) ? 0 : camera.lastTarget.track.side ^ 1;
        // The spot is 2 px inside the nearer touchline, then held 20 px inside the leaning goal
        // lines at that row.
        focusY = (camera.posY < midY) ? topEdge + 2048 : bottomEdge - 2048;
        focusX = clampX(camera.posX, focusY, 20480);
        restart(8, side);
    }

    //  The ball crossed a goal line outside the goal: corner or goal kick.
    static void crash()
    {
        if (gameMode != 7)
            return;
        // A ball in the left half went over the home side's goal line, so side 0 is defending.
        int defending = (camera.posX < midX) ? 0 : 1;
        int last = (camera.lastTarget == null) ? defending ^ 1 : camera.lastTarget.track.side;
        // 10 if the defending side put the ball out, giving a corner to the attackers; 9 if the
        // attackers did, giving a goal kick. An untouched ball counts as the attackers'.
        int kind = (last == defending) ? 10 : 9;
        int offset;
        if (kind == 9)
        {
            // Goal kick: 48 px above or below the middle of the pitch, and 48 px in from the goal
            // line at that row.
            focusY = (camera.posY <= midY) ? midY - 49152 : midY + 49152;
            offset = sideOffset(focusY);
            focusX = (camera.posX <= midX) ? leftEdge - offset + 49152 : rightEdge + offset - 49152;
        }
        else
        {
            // Corner: on the nearer touchline, 3 px in from the goal line.
            focusY = (camera.posY <= midY) ? topEdge : bottomEdge;
            offset = sideOffset(focusY);
            focusX = (camera.posX <= midX) ? leftEdge - offset + 3072 : rightEdge + offset - 3072;
        }
        // The defenders take a goal kick and the attackers take a corner.
        restart(kind, (kind == 9) ? defending : defending ^ 1);
    }

    //  The nearest player of side fetches the ball and plays it to the nearest team-mate.
    static void restart(int kind, int side)
    {
        //  In a shoot-out a ball out of play is a miss.
        if (raceState == 2)
        {
            // A ball that goes out in a shoot-out ends that penalty as a miss.
            restartRace();
            return;
        }
        phase = kind;
        gameMode = kind;
        camera.setTarget(null);
        //  The whistle ends every action: no keeper in mid-dive catches a ball out of play.
        for (int i = 0; i < 12; ++i)
        {
            cars[i].idle();
            cars[i].setModeWait();
        }
        teams[0].applyMove(-1, false);
        teams[1].applyMove(-1, false);
        //  An outfield player takes it and plays it to the outfield team-mate nearest him.
        Team team = teams[side];
        // The taker is the side's player nearest the spot, leaving out pieces[0], which setupKick
        // uses as the keeper.
        RaceCar taker = findCar(focusX, focusY, team, team.pieces[0]);
        int receiver = -1;
        long best = Long.MAX_VALUE;
        // The receiver is the cars index of the outfield team-mate nearest the taker, compared as
        // long distances; the taker himself is skipped, and the index is passed to setModeLead.
        for (int i = team.pieceOffset + 1; i <= team.pieceLimit; ++i)
        {
            long d = distance(cars[i].posX, cars[i].posY, taker.posX, taker.posY);
            if (cars[i] != taker  &&  d < best)
            {
                best = d;
                receiver = i;
            }
        }
        taker.setModeLead(receiver);
        standAside();
    }

    //  After a goal's celebration: kick-off by the side that conceded.
    static void nextRound()
    {
        // Acts only after a goal, in phase 3; other calls are ignored.
        if (phase != 3)
            return;
        // In a shoot-out the goal ends the kick; otherwise any recorded frames are replayed before
        // the kick-off.
        if (raceState == 2)
            nextKick();
        else if (recordCount > 0)
        {
            //  The goal again, then the kick-off.
            replayFrame = 0;
            screen = SCREEN_REPLAY;
        }
        else
            kickOff(lastScorer ^ 1);
    }

    //  End of a half's countdown.
    static void endRound()
    {
        // Acts only at the end of a half, in phase 4.
        if (phase != 4)
            return;
        // After the first half, the away side kicks off the second. A knockout level after the
        // second half goes to penalties, and every other case, including a finished shoot-out,
        // ends on the result screen.
        if (raceState == 0)
        {
            raceState = 1;
            startHalf(1);
        }
        else if (raceState == 1  &&  variant == 1  &&  teams[0].row == teams[1].row)
            startShootOut();
        else
            screen = SCREEN_RESULT;
    }

    //  A penalty ended without a goal.
    static void restartRace()
    {
        // Counts only while the penalty is live in phase 7, so a miss signalled outside open play,
        // such as after a goal, adds no kick.
        if (raceState == 2  &&  phase == 7)
            nextKick();
    }


    //  PENALTY SHOOT-OUT  --------------------------

    static void startShootOut()
    {
        // row is reused to count penalty goals from 0, after the match score has been kept in
        // matchScore for the result screen.
        variant = 2;
        raceState = 2;
        for (int s = 0; s < 2; ++s)
        {
            matchScore[s] = teams[s].row;
            teams[s].row = 0;
            kicks[s] = 0;
        }
        setupKick(0);
    }

    //  Five kicks a side, then sudden death; over once one side can no longer be caught.
    static boolean shootOutDecided()
    {
        // rounds is five, or more once sudden death has begun. A side is out when even scoring
        // every remaining kick cannot reach the other's goals: after 3 kicks each at 3-0, side 1
        // can reach only 0 + 5 - 3 = 2. In sudden death at 6-5 after 6 kicks each, side 1 reaches
        // 5 + 6 - 6 = 5 and loses.
        int rounds = Math.max(5, Math.max(kicks[0], kicks[1]));
        return teams[0].row + rounds - kicks[0] < teams[1].row  ||  teams[1].row + rounds - kicks[1] < teams[0].row;
    }

    static void nextKick()
    {
        // The kick is counted before the test. The next kicker is side 1 after side 0 has kicked
        // more, otherwise side 0, so the kicks alternate.
        ++kicks[kicker];
        if (shootOutDecided())
            endOfPlay();
        else
            setupKick((kicks[0] > kicks[1]) ? 1 : 0);
    }

    //  Every kick is at the right-hand goal: the taker runs in from the left of the spot.
    static void setupKick(int side)
    {
        // kicker records which side scores if this penalty goes in.
        kicker = side;
        Team kick = teams[side];
        Team keep = teams[side ^ 1];
        // The spot is 40 px in front of the right-hand goal line at the goal's row, and lineUp
        // sets phase 7, so the kick is live at once.
        lineUp(limitLow - 40960, centerY, 7);
        RaceCar keeper = keep.pieces[0];
        // The keeper stands 6 px in front of that line.
        keeper.posX = limitLow - 6144;
        keeper.posY = centerY;
        keeper.facing = 0;
        keeper.setModeDrive(false);
        // Takers rotate through pieces 1 to 5, so a side's sixth kick goes back to piece 1.
        RaceCar taker = kick.pieces[1 + kicks[side] % 5];
        //  A user in goal pairs with one of pieces 1..5 of the phone's side, so each is ready to take it.
        for (int i = 1; i < 6; ++i)
        {
            RaceCar car = kick.pieces[i];
            if (car == taker  ||  (kick.canCapture  &&  !keep.canCapture))
            {
                // Each stands 24 px left of the ball in a row spread 8 px apart around centerY:
                // piece 1 is 16 px below, piece 5 is 16 px above.
                car.posX = camera.posX - 24576;
                car.posY = centerY - 8192 * (i - 3);
                car.facing = 1;
                car.setModeDrive(true);
            }
        }
        //  Only the keeping side's outfield stands clear of a penalty.
        playerCars[0] = playerCars[1] = farthestCar(keep);
    }

    //  A car of side took the ball: the other keeper drops a plan not yet in the air.
    static void markDone(int side)
    {
        teams[side ^ 1].clearStall();
    }

    static void addDelay(int ms)
    {
        // Integer division: 120 ms holds play for 2 ticks, anything under 50 ms adds nothing, and
        // successive delays add up.
        holdTicks += ms / TICK_MS;
    }

    static void vibrate(int ms)
    {
        // Vibrates through the MIDlet's Display.
        Display.getDisplay(midlet).vibrate(ms);
    }


    //  MATHS  --------------------------------------

    static int randomInt(int min, int max)
    {
        // Both ends are included: randomInt(3, 5) gives 3, 4 or 5. A max below min, or a range too
        // large for an int, returns min.
        int range = max - min + 1;
        if (range <= 0)
            return min;
        return min + random.nextInt(range);
    }

    static long distance(long x1, long y1, long x2, long y2)
    {
        // Longs keep the squares from overflowing: 300 px is 307200 units, and its square is
        // beyond the int range. The square root is truncated.
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (long) Math.sqrt((double) (dx * dx + dy * dy));
    }

    //  Heading from point 1 to point 2: 0 is +x, 90 is +y.
    static int angleTo(int x1, int y1, int x2, int y2)
    {
        long dx = (long) x2 - x1;
        long dy = (long) y2 - y1;
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        //  Smallest angle in 0..90 whose tangent reaches ay / ax.
        int lo = 0;
        int hi = 90;
        while (lo < hi)
        {
            int mid = (lo + hi) >> 1;
            if (dyTable[mid] * ax >= dxTable[mid] * ay)
                hi = mid;
            else
                lo = mid + 1;
        }
        int a;
        // Folds the angle back into its quadrant: dx -100, dy 100 gives 180 - 45 = 135. A zero
        // vector gives 0, and the % 360 turns 360 - 0 into 0.
        if (dx >= 0)
            a = (dy >= 0) ? lo : 360 - lo;
        else
            a = (dy >= 0) ? 180 - lo : 180 + lo;
        return a % 360;
    }

    //  Ball (2) within reach of a player (1) standing at height z1.
    static boolean inRange(int x1, int y1, int z1, int x2, int y2, int z2)
    {
        // Reach is 12 px across and 6 px deep, with the ball from 2 px below the player's height
        // to 24 px above it.
        return Math.abs(x2 - x1) <= 12288  &&  Math.abs(y2 - y1) <= 6144
            &&  z2 >= z1 - 2048  &&  z2 <= z1 + 24576;
    }

    //  Tackle reach.
    static boolean closeEnough(int x1, int y1, int x2, int y2)
    {
        // 16 px across and 8 px deep.
        return Math.abs(x2 - x1) <= 16384  &&  Math.abs(y2 - y1) <= 8192;
    }

    static int decay(int v, int d)
    {
        // Moves v toward 0 by d without crossing it: decay(5, 3) is 2, and decay(-2, 3) is 0.
        if (v > d)
            return v - d;
        if (v < -d)
            return v + d;
        return 0;
    }

    //  The goal lines lean outward by 24 px from the top touchline to the bottom one.
    static int sideOffset(int y)
    {
        // Works out to (y - topEdge) / 8 in units: 0 at the top touchline, 12 px at the goals' row
        // and 24 px at the bottom touchline.
        return (y - topEdge) * 24 / (trackDepth >> 10);
    }

    static int clampX(int x, int y, int margin)
    {
        // Keeps x at least margin inside both goal lines at row y; at the bottom touchline those
        // lines stand at 48 px and 432 px.
        int offset = sideOffset(y);
        int lo = leftEdge - offset + margin;
        int hi = rightEdge + offset - margin;
        return (x < lo) ? lo : (x > hi) ? hi : x;
    }

    static int clampY(int y)
    {
        // Keeps y between the top touchline and 4 px above the bottom one.
        return (y < topEdge) ? topEdge : (y > bottomEdge - 4096) ? bottomEdge - 4096 : y;
    }

    static int heightAt(int x, int y, int margin)
    {
        // Returns -1 when x is more than margin inside both goal lines at row y; otherwise returns
        // that row's lean, sideOffset(y).
        int offset = sideOffset(y);
        if (x > leftEdge - offset + margin  &&  x < rightEdge + offset - margin)
            return -1;
        return offset;
    }

    static RaceCar findCar(int x, int y, Team team, RaceCar exclude)
    {
        // Picks the nearest car by squared distance in longs; ties keep the first in index order,
        // and null comes back only if every car is excluded.
        RaceCar best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = team.pieceOffset; i <= team.pieceLimit; ++i)
        {
            RaceCar car = cars[i];
            if (car == exclude)
                continue;
            long dx = car.posX - x;
            long dy = car.posY - y;
            if (dx * dx + dy * dy < bestDistance)
            {
                bestDistance = dx * dx + dy * dy;
                best = car;
            }
        }
        return best;
    }


    //  The outfield player of team farthest from the ball, other than a restart's taker.
    static RaceCar farthestCar(Team team)
    {
        // Starts one past pieceOffset and skips cars in subMode 5; the strict > keeps the first of
        // equal distances, and null comes back if no car qualifies.
        RaceCar best = null;
        long bestDistance = -1;
        for (int i = team.pieceOffset + 1; i <= team.pieceLimit; ++i)
        {
            long d = distance(cars[i].posX, cars[i].posY, camera.posX, camera.posY);
            if (cars[i].subMode != 5  &&  d > bestDistance)
            {
                bestDistance = d;
                best = cars[i];
            }
        }
        return best;
    }


    //  BYTES  --------------------------------------

    static short readShort(byte[] bs, int pos)
    {
        // Big-endian: bytes 0xFF, 0xFE give -2 once cast to short.
        return (short) ((bs[pos] & 0xFF) << 8 | (bs[pos + 1] & 0xFF));
    }

    static int readInt(byte[] bs, int pos)
    {
        // Big-endian, the inverse of putInt.
        return (bs[pos] & 0xFF) << 24 | (bs[pos + 1] & 0xFF) << 16 | (bs[pos + 2] & 0xFF) << 8 | (bs[pos + 3] & 0xFF);
    }

    static void putInt(int value, byte[] bs, int pos)
    {
        // Writes the high byte first, matching readInt.
        bs[pos]     = (byte) (value >> 24);
        bs[pos + 1] = (byte) (value >> 16);
        bs[pos + 2] = (byte) (value >> 8);
        bs[pos + 3] = (byte) value;
    }

    //  Font codes: digits 0..9, letters 10..35, space 36, then the marks below.
    static final String marks = ".:-<>!*";

    static byte[] encodeName(String s)
    {
        // Lower-case letters and every other unlisted character become 36, a space; "GOAL!" gives
        // 16, 24, 10, 21, 42.
        byte[] codes = new byte[s.length()];
        for (int i = 0; i < codes.length; ++i)
        {
            char c = s.charAt(i);
            if (c >= '0'  &&  c <= '9')
                codes[i] = (byte) (c - '0');
            else if (c >= 'A'  &&  c <= 'Z')
                codes[i] = (byte) (c - 'A' + 10);
            else if (marks.indexOf(c) >= 0)
                codes[i] = (byte) (37 + marks.indexOf(c));
            else
                codes[i] = 36;
        }
        return codes;
    }


    //  DRAWING  ------------------------------------

    static void drawText(Graphics g, String s, int x, int y, int palette)
    {
        byte[] codes = encodeName(s);
        // x is passed on with alignment 1; every caller in this class passes SCREEN_W / 2.
        font.drawTextAligned(g, codes, 0, codes.length, x, y, 1, palette);
    }

    protected void paint(Graphics g)
    {
        // The whole screen is cleared to black on every paint, and nothing else is drawn until
        // loading ends.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        if (!loaded)
            return;

        switch (screen)
        {
            case SCREEN_MENU:
                for (int i = 0; i < menuItems.length; ++i)
                {
                    String s = menuItems[i];
                    if (i == ITEM_AIM)
                        s += (defaultRange == 0) ? "AUTO" : "MANUAL";
                    // Menu rows are 24 px apart starting at y 100, and the highlighted item uses
                    // palette 1.
                    drawText(g, s, SCREEN_W / 2, 100 + 24 * i, (i == menuIndex) ? 1 : 0);
                }
                break;

            case SCREEN_TEAMS:
                drawText(g, (teamStep == 0) ? "YOUR TEAM" : "OPPONENT", SCREEN_W / 2, 120, 0);
                drawText(g, "< " + teamNames[chosenTeams[teamStep]] + " >", SCREEN_W / 2, 150, 1);
                break;

            case SCREEN_MATCH:
                paintMatch(g);
                break;

            case SCREEN_LINK:
                paintLink(g);
                break;

            case SCREEN_REPLAY:
                // The slot counts from the oldest frame kept: with recordHead 5, 60 frames and
                // replayFrame 0, (5 - 60 + 0 + 61) % 61 is slot 6. Adding FRAMES + 1 keeps the sum
                // from going negative.
                paintReplay(g, (recordHead - recordCount + replayFrame + FRAMES + 1) % (FRAMES + 1) * RECORD);
                break;

            case SCREEN_RESULT:
                drawText(g, "FULL TIME", SCREEN_W / 2, 100, 0);
                // seat indexes teamNames, and row holds the goals.
                drawText(g, teamNames[teams[0].seat], SCREEN_W / 2, 130, 1);
                drawText(g, teams[0].row + " - " + teams[1].row, SCREEN_W / 2, 150, 0);
                drawText(g, teamNames[teams[1].seat], SCREEN_W / 2, 170, 1);
                if (raceState == 2)
                {
                    // In a shoot-out, the full-time score comes from matchScore, row counts the
                    // penalties, and the side with more penalties is named as winner.
                    drawText(g, "AFTER " + matchScore[0] + " - " + matchScore[1] + " ON PENALTIES", SCREEN_W / 2, 190, 0);
                    drawText(g, teamNames[teams[(teams[0].row > teams[1].row) ? 0 : 1].seat] + " WIN", SCREEN_W / 2, 210, 1);
                }
                break;
        }
    }

    static void paintMatch(Graphics g)
    {
        //  The view follows the ball.
        offsetX = SCREEN_W / 2 - (camera.posX >> 10);
        if (offsetX > 0)
            offsetX = 0;
        if (offsetX < SCREEN_W - mapWidth)
            offsetX = SCREEN_W - mapWidth;
        paintPitch(g, offsetX, offsetY);

        // Every shadow goes down before any sprite, so no shadow covers a player.
        for (int i = 0; i < 12; ++i)
            cars[i].paintShadow(g, offsetX, offsetY);
        camera.paintShadow(g);

        //  This frame's record: offsets in the free shorts, the ball, then car i at 6 + 5 * i.
        int base = recordHead * RECORD;
        // The slot is zeroed before the paint calls fill it, so nothing from an older frame stays
        // behind.
        for (int k = base; k < base + RECORD; ++k)
            spriteData[k] = 0;
        spriteData[base] = (short) offsetX;
        spriteData[base + 1] = (short) offsetY;

        //  Cars from back to front, then the ball.
        for (int i = 0; i < 12; ++i)
            sortKey[i] = cars[i].posY >> 10;
        sortDrawOrder();
        for (int i = 0; i < 12; ++i)
        {
            spriteIndex = base + 6 + 5 * drawOrder[i];
            cars[drawOrder[i]].paint(g);
        }
        // The ball writes at the start of the record and paints last, over every player.
        spriteIndex = base;
        camera.paint(g);
        TileSet.currentCar = null;

        //  Frames in play are kept, one a tick.
        if (phase == 7  &&  raceState != 2  &&  tick != recordedTick)
        {
            recordedTick = tick;
            recordHead = (recordHead + 1) % (FRAMES + 1);
            if (recordCount < FRAMES)
                ++recordCount;
        }

        // The top line shows the home name, the score and the away name.
        drawText(g, teamNames[teams[0].seat] + " " + teams[0].row + "-" + teams[1].row + " " + teamNames[teams[1].seat], SCREEN_W / 2, 2, 0);
        if (raceState == 2)
            drawText(g, "PENALTIES", SCREEN_W / 2, 12, 0);
        else
            drawText(g, clockText(), SCREEN_W / 2, 12, 0);
        if (phase == 3)
            drawText(g, "GOAL!", SCREEN_W / 2, 150, 1);
        else if (phase == 4)
            drawText(g, (raceState == 0) ? "HALF TIME" : "FULL TIME", SCREEN_W / 2, 150, 1);
    }

    static void paintLink(Graphics g)
    {
        int state = link.state;
        String s;
        // The first matching case picks the message: a lost link, then an error, then the
        // connection states, then the host's wait, then the joiner's search results.
        if (linkLost)
            s = "THE LINK WAS LOST. 5 TO GO BACK";
        else if (state == BluetoothLink.BTSTATE_ERROR)
            s = "BLUETOOTH ERROR. 5 TO GO BACK";
        else if (state == BluetoothLink.BTSTATE_CONNECTED)
            s = "CONNECTED";
        else if (state == BluetoothLink.BTSTATE_CONNECTING)
            s = "CONNECTING...";
        else if (linkRole == ITEM_HOST)
            s = "WAITING FOR A PLAYER TO JOIN... * TO LEAVE";
        else if ((state == BluetoothLink.BTSTATE_SEARCHED_SERVICES  ||  link.deviceCount == 0  &&  state == BluetoothLink.BTSTATE_SEARCHED_DEVICES)
                 &&  link.serviceCount == 0)
            s = "NO DEVICE FOUND. * TO LEAVE";
        else if (link.serviceCount > 0)
            s = "CHOOSE A PHONE. * TO LEAVE";
        else
            s = "SEARCHING... * TO LEAVE";
        byte[] codes = encodeName(s);
        font.drawWrappedText(g, codes, 0, codes.length, SCREEN_W / 2, 80, 200, 0, 1, 0, -1);
        // While joining and before connecting, each found phone's name is listed 16 px apart from
        // y 140, with the selected one highlighted.
        if (linkRole == ITEM_JOIN  &&  !linkLost  &&  state < BluetoothLink.BTSTATE_CONNECTING)
            for (int i = 0; i < link.serviceCount; ++i)
                font.drawTextAligned(g, link.deviceNames[i], 0, link.deviceNames[i].length, SCREEN_W / 2, 140 + 16 * i, 1, (i == deviceSelect) ? 1 : 0);
    }

    //  A recorded frame, drawn from its record alone.
    static void paintReplay(Graphics g, int base)
    {
        paintPitch(g, spriteData[base], spriteData[base + 1]);
        // The high byte of short 2 is what paintSprite receives; a value of 0xFF there means
        // neither the ball's shadow nor its sprite is drawn.
        int ball = spriteData[base + 2] & 0xFF00;
        for (int i = 0; i < 12; ++i)
        {
            int c = base + 6 + 5 * i;
            // Sorts by the row saved in the record, as paintMatch sorted the live frame.
            sortKey[i] = spriteData[c + 1];
            if (spriteData[c + 4] != -1)
                RaceCar.drawShadow(g, spriteData[c], spriteData[c + 1]);
        }
        if (ball != 0xFF00)
            Camera.paintShadowAt(g, spriteData[base + 3], spriteData[base + 4]);
        sortDrawOrder();
        for (int i = 0; i < 12; ++i)
        {
            // Each car is drawn from its saved x, y, short 2, short 3 and the two bytes of short
            // 4; a short 4 of -1 skips the car, both here and for its shadow.
            int c = base + 6 + 5 * drawOrder[i];
            if (spriteData[c + 4] != -1)
                cars[drawOrder[i]].paintAt(g, spriteData[c], spriteData[c + 1], spriteData[c + 2],
                                           spriteData[c + 4] >> 8 & 0xFF, spriteData[c + 4] & 0xFF, spriteData[c + 3]);
        }
        if (ball != 0xFF00)
            Camera.paintSprite(g, spriteData[base + 3], spriteData[base + 4], spriteData[base + 5], ball >> 8);
        TileSet.currentCar = null;
        drawText(g, "REPLAY", SCREEN_W / 2, 6, 1);
    }

    //  drawOrder: car indices by sortKey, back to front; ties keep index order.
    static void sortDrawOrder()
    {
        // Insertion sort into drawOrder: keys 5, 3, 5 give the order 1, 0, 2, and the strict >
        // keeps equal keys in index order.
        for (int i = 0; i < 12; ++i)
        {
            int j = i;
            while (j > 0  &&  sortKey[drawOrder[j - 1]] > sortKey[i])
            {
                drawOrder[j] = drawOrder[j - 1];
                --j;
            }
            drawOrder[j] = i;
        }
    }

    static String clockText()
    {
        // The second half starts at 2700 s, shown as 45:00; minutes always print as two digits, so
        // 5400 s shows as 90:00.
        int seconds = clock * 2700 / HALF_TICKS + ((raceState == 1) ? 2700 : 0);
        return (seconds / 600) + "" + (seconds / 60 % 10) + ":" + (seconds % 60 / 10) + (seconds % 10);
    }

    //  Plain green with white lines.
    static void paintPitch(Graphics g, int ox, int oy)
    {
        g.setColor(0x2E8B2E);
        // The green fills from the pitch offset down, below the text strip.
        g.fillRect(0, oy, SCREEN_W, SCREEN_H - oy);
        g.setColor(0xFFFFFF);
        int top = (topEdge >> 10) + oy;
        int bottom = (bottomEdge >> 10) + oy;
        // lean is 24 px, so the goal lines run from 72 px and 408 px at the top to 48 px and 432
        // px at the bottom.
        int lean = sideOffset(bottomEdge) >> 10;
        int left = (leftEdge >> 10) + ox;
        int right = (rightEdge >> 10) + ox;
        g.drawLine(left, top, right, top);
        g.drawLine(left - lean, bottom, right + lean, bottom);
        g.drawLine(left, top, left - lean, bottom);
        g.drawLine(right, top, right + lean, bottom);
        g.drawLine((midX >> 10) + ox, top, (midX >> 10) + ox, bottom);
        // The centre circle is drawn as an ellipse 60 px wide and 48 px tall.
        g.drawArc((midX >> 10) + ox - 30, (midY >> 10) + oy - 24, 60, 48, 0, 360);
        for (int s = 0; s < 2; ++s)
        {
            // dir points into the pitch: +1 from the home line at 60 px, -1 from the away line at
            // 420 px.
            int dir = (s == 0) ? 1 : -1;
            int line = ((s == 0) ? limitHigh : limitLow) >> 10;
            int box = boxDepth >> 10;
            int y0 = (laneMin >> 10) + oy;
            int y1 = (laneMax >> 10) + oy;
            // Each box covers map rows 92 to 212 and reaches 64 px from the goal line; three sides
            // are drawn here, and the fourth is the goal line drawn above.
            g.drawLine(line + ox, y0, line + ox + dir * box, y0);
            g.drawLine(line + ox + dir * box, y0, line + ox + dir * box, y1);
            g.drawLine(line + ox, y1, line + ox + dir * box, y1);
            //  The goal: posts, and the net behind the line.
            int p0 = (zoneTop >> 10) + oy;
            int p1 = (zoneBottom >> 10) + oy;
            // The goal is 35 px deep on the outside of the line, from 25 to 60 px for home and
            // from 420 to 455 px for away, across rows 119 to 185.
            g.drawRect(Math.min(line, line - dir * 35) + ox, p0, 35, p1 - p0);
        }
    }
}
