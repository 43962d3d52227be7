/*
 * Drives friendly matches tick by tick and checks the rules of play: kick-offs, goals, throw-ins,
 * goal-line restarts, halves, keys and aim, keepers, the phone side's pass reading and vibration.
 * Each test boots a fresh phone with aim reset to 0 and starts a friendly. Most tests then step
 * until phase 7 and put the ball, which lives in Game.camera, straight where they need it. They
 * set its last toucher by hand and step to see which restart or result follows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class MatchTest
{
    @Before
    public void boot() throws Exception
    {
        Phone.start();
        // defaultRange is static and other tests set it to 1, so it is reset here; 0 gives the aim
        // under which a wind-up shoots by itself.
        Game.defaultRange = 0;
    }

    /** Steps until the phase is the one wanted, at most n ticks. */
    static void until(int phase, int n)
    {
        // Stops as soon as the phase matches; if n ticks pass first, the assertion fails.
        for (int i = 0; i < n  &&  Game.phase != phase; ++i)
            Game.step();
        assertEquals(phase, Game.phase);
    }

    /** The ball, loose and low, at x, y; last touched by car. */
    static void ballAt(int x, int y, RaceCar car)
    {
        // No car may hold the ball, or it would be carried instead of lying where it is put;
        // lastTarget is set by hand because restarts depend on it.
        Game.camera.setTarget(null);
        Game.camera.startAt(x, y, 0);
        Game.camera.lastTarget = car;
    }

    /** The user's player takes the ball at his feet. */
    static void giveBall(RaceCar car)
    {
        car.setModeIdle();
        // Puts the ball 12288 ahead of the car in x and 2048 off in y, then gives it to the car.
        ballAt(car.posX + 12288, car.posY + 2048, null);
        Game.camera.setTarget(car);
    }

    @Test
    public void kickOffIsTakenByPieceFive()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        assertEquals(0, Game.phase);
        RaceCar taker = Game.teams[0].pieces[5];
        // The taker must stand within 12288 of the ball in x at kick-off.
        assertTrue(Math.abs(taker.posX - Game.camera.posX) <= 12288);
        until(7, 60);
        assertSame(taker, Game.camera.lastTarget);
        assertEquals(7, Game.gameMode);
    }

    @Test
    public void everyTeamsKickOffReachesPieceFour()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        for (int team = 0; team < Game.teamNames.length; ++team)
            for (int seed = 0; seed < 4; ++seed)
            {
                // Each team plays the next one, the last wrapping to the first, with seeds
                // 1000*team+seed, so every pairing gets four different seeds.
                Game.startMatch(team, (team + 1) % Game.teamNames.length, 0, 1000 * team + seed);
                // Stops at the first holder, or if phase 3 comes first; either way piece 4 of the
                // home side must be the holder.
                for (int i = 0; i < 80  &&  Game.camera.target == null  &&  Game.phase != 3; ++i)
                    Game.step();
                assertSame(Game.teamNames[team], Game.teams[0].pieces[4], Game.camera.target);
            }
    }

    @Test
    public void goalScoresAndTheSideThatConcededKicksOff()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        // The ball is placed 8192 short of limitHigh on centerY, last touched by side 1; one step
        // must score and give team 1 a row of 1.
        ballAt(Game.limitHigh - 8192, Game.centerY, Game.teams[1].pieces[3]);
        Game.step();
        assertEquals(3, Game.phase);
        assertEquals(1, Game.teams[1].row);
        assertEquals(0, Game.teams[0].row);
        // Team 0 conceded, so within 300 ticks it is back at phase 0 with the ball on midX.
        until(0, 300);
        assertEquals(Game.midX, Game.camera.posX);
    }

    @Test
    public void throwInGoesToTheSideThatDidNotTouchItLast()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        // The ball is placed 2048 past topEdge, last touched by side 0, so the taker is sought
        // among cars 6 to 11 with subMode 5.
        ballAt(Game.midX + 40960, Game.topEdge - 2048, Game.teams[0].pieces[2]);
        Game.step();
        assertEquals(8, Game.phase);
        RaceCar taker = null;
        for (int i = 6; i < 12; ++i)
            if (Game.cars[i].subMode == 5)
                taker = Game.cars[i];
        assertNotNull(taker);
        until(7, 600);
        assertSame(taker, Game.camera.lastTarget);
        // The throw is taken from focusY, the taker's own y.
        assertEquals(Game.focusY, taker.posY);
    }

    @Test
    public void goalLineRestartsDependOnWhoTouchedItLast()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        int wide = Game.zoneTop - 20480;
        // The ball lies 4096 beyond leftLimit less the side offset for a y 20480 below zoneTop.
        // Touched last by side 1 this gives phase 9, restarted by side 0.
        ballAt(Game.leftLimit - Game.sideOffset(wide) - 4096, wide, Game.teams[1].pieces[3]);
        Game.step();
        assertEquals(9, Game.phase);
        until(7, 600);
        assertEquals(0, Game.camera.lastTarget.track.side);

        // The same spot, touched last by side 0, gives phase 10 with focusY on topEdge and a
        // restart by side 1.
        ballAt(Game.leftLimit - Game.sideOffset(wide) - 4096, wide, Game.teams[0].pieces[3]);
        Game.step();
        assertEquals(10, Game.phase);
        assertEquals(Game.topEdge, Game.focusY);
        until(7, 600);
        assertEquals(1, Game.camera.lastTarget.track.side);
    }

    @Test
    public void twoHalvesThenTheResult()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        // One tick short of HALF_TICKS, so the next step ends the half: phase 4, then phase 1 with
        // raceState 1.
        Game.clock = Game.HALF_TICKS - 1;
        Game.step();
        assertEquals(4, Game.phase);
        until(1, 300);
        assertEquals(1, Game.raceState);
        until(7, 60);
        Game.clock = Game.HALF_TICKS - 1;
        Game.step();
        // The second half ends the same way and reaches the result screen within 300 ticks; Fire
        // from there returns to the menu.
        for (int i = 0; i < 300  &&  Game.screen == Game.SCREEN_MATCH; ++i)
            Game.step();
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_MENU, Game.screen);
    }

    @Test
    public void userMovesAndShootsWithTheKeys()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        RaceCar car = Game.teams[0].pieces[3];
        giveBall(car);
        int x = car.posX;
        // Holding 6 (right) for three ticks must move the car to a larger x while it keeps the
        // ball.
        Game.canvas.keyPressed(Canvas.KEY_NUM6);
        Phone.ticks(3);
        Game.canvas.keyReleased(Canvas.KEY_NUM6);
        assertTrue(car.posX > x);
        assertSame(car, Game.camera.target);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(7, car.mode);
        // AUTO aim: the wind-up shoots by itself.
        Phone.ticks(4);
        assertNull(Game.camera.target);
        assertSame(car, Game.camera.lastTarget);
    }

    @Test
    public void manualAimWaitsForADirection()
    {
        // Set before the match starts, since each match copies this value into the home team.
        Game.defaultRange = 1;
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        RaceCar car = Game.teams[0].pieces[3];
        giveBall(car);
        Phone.press(Canvas.KEY_NUM5);
        // Four ticks after Fire the car still holds the ball; only a direction key, here 9, lets
        // the shot go.
        Phone.ticks(4);
        assertSame(car, Game.camera.target);
        Phone.press(Canvas.KEY_NUM9);
        assertNull(Game.camera.target);
    }

    @Test
    public void aFriendlyWithNobodyPressingKeysPlaysThrough()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        // out counts ticks in a row in the match outside phase 7, and held counts ticks in a row
        // that one controlType 0 holder keeps the ball; either reaching 400 fails the test.
        int out = 0, held = 0;
        // Up to eight halves' worth of ticks, which is ample room for the two halves to reach the
        // result screen.
        for (int i = 0; i < 8 * Game.HALF_TICKS  &&  Game.screen != Game.SCREEN_RESULT; ++i)
        {
            RaceCar holder = Game.camera.target;
            Game.step();
            // No restart waits for ever, and no keeper keeps the ball.
            out = (Game.screen == Game.SCREEN_MATCH  &&  Game.phase != 7) ? out + 1 : 0;
            held = (holder != null  &&  holder.controlType == 0  &&  holder == Game.camera.target) ? held + 1 : 0;
            assertTrue(out < 400  &&  held < 400);
        }
        assertEquals(Game.SCREEN_RESULT, Game.screen);
    }

    @Test
    public void thePhonesKeeperStopsAShotOnTargetAndPlaysItOn()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        RaceCar car = Game.teams[0].pieces[3];
        // The shooter is put 81920 short of limitLow on centerY, and Fire shoots straight away
        // under aim 0.
        car.posX = Game.limitLow - 81920;
        car.posY = Game.centerY;
        giveBall(car);
        Phone.press(Canvas.KEY_NUM5);
        // Steps until someone else touches the ball, which must be the opposing keeper, piece 0 of
        // team 1.
        for (int i = 0; i < 100  &&  Game.camera.lastTarget == car; ++i)
            Game.step();
        RaceCar keeper = Game.teams[1].pieces[0];
        assertSame(keeper, Game.camera.lastTarget);
        // A catch: he holds it a moment, then plays it on.
        for (int i = 0; i < 300  &&  Game.camera.target == keeper; ++i)
            Game.step();
        assertSame(keeper, Game.camera.lastTarget);
        assertNull(Game.camera.target);
        assertEquals(0, Game.teams[0].row);
    }

    @Test
    public void aKeeperOutOfHisAreaClearsTheBallOnToThePitch()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        RaceCar keeper = Game.teams[1].pieces[0];
        // The keeper is set 20480 before midX and the ball 32768 before it, so they are 12288
        // apart on centerY.
        keeper.posX = Game.midX - 20480;
        keeper.posY = Game.centerY;
        ballAt(Game.midX - 32768, Game.centerY, null);
        Game.camera.midStep = -1;
        for (int i = 0; i < 200  &&  Game.camera.lastTarget != keeper; ++i)
            Game.step();
        assertSame(keeper, Game.camera.lastTarget);
        // He must reach the ball before the ball's stepCount reaches 100.
        assertTrue(Game.camera.stepCount < 100);
    }

    @Test
    public void thePhoneMeetsALongGroundPassAtItsCheckpoint()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        until(7, 60);
        Team phone = Game.teams[1];
        phone.rating = 101;
        ballAt(Game.midX, Game.topEdge + 20480, Game.teams[0].pieces[3]);
        Game.camera.moveToward(Game.midX, Game.bottomEdge - 20480, 50, 3, 100);
        assertTrue(Game.camera.midStep < 0);
        // A copy, so the values compared below are the ones read here, whatever decideMove later
        // does to the returned array.
        int[] checkpoint = (int[]) Game.camera.getCheckpoint(30).clone();
        RaceCar car = Game.findCar(checkpoint[0], checkpoint[1], phone, phone.pieces[0]);
        phone.decideMove();
        // The car chosen must head within 12288 in x and 6144 in y of that checkpoint.
        assertTrue(Math.abs(car.params[3] - checkpoint[0]) <= 12288  &&  Math.abs(car.params[4] - checkpoint[1]) <= 6144);
    }

    @Test
    public void aTackledUserPlayerVibratesThePhone()
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        Phone.vibrations = 0;
        for (int i = 0; i < 3000  &&  Phone.vibrations == 0; ++i)
        {
            Game.step();
            // At the first vibration, one of cars 0 to 5, the home team's, must be in mode 10.
            if (Phone.vibrations > 0)
            {
                boolean down = false;
                for (int j = 0; j < 6; ++j)
                    down |= Game.cars[j].mode == 10;
                assertTrue(down);
            }
        }
        assertTrue(Phone.vibrations > 0);
    }
}
