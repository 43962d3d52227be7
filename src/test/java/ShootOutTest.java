/*
 * Drives penalty shoot-outs and knockout endings through the headless phone: each test boots it,
 * picks a match from the menu, then steps the game tick by tick and asserts on its static state.
 * The shoot-out test plays real kicks with keys 1-6, the knockout tests force the clock and the
 * scores to reach the end of a half, and the last test feeds a table straight to shootOutDecided.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class ShootOutTest
{
    @Before
    public void boot() throws Exception
    {
        Phone.start();
    }

    /** Ends the current half at once and steps through phase 4. */
    static void endHalf()
    {
        MatchTest.until(7, 60);
        // One tick before the half's end, so the next step must move to phase 4; the loop then
        // steps up to 300 ticks until phase 4 is over.
        Game.clock = Game.HALF_TICKS - 1;
        Game.step();
        assertEquals(4, Game.phase);
        for (int i = 0; i < 300  &&  Game.phase == 4; ++i)
            Game.step();
    }

    @Test
    public void penaltiesAlternateUntilOneSideCannotBeCaught()
    {
        Phone.startFriendly(Game.ITEM_PENALTIES);
        assertEquals(2, Game.raceState);
        assertEquals(2, Game.variant);
        assertFalse(Game.skipFlag);
        for (int kick = 0; kick < 30  &&  Game.phase != 4; ++kick)
        {
            int side = Game.kicker;
            // The side with fewer kicks, or either side on a tie, kicks next, so the sides
            // alternate.
            assertEquals(Math.min(Game.kicks[0], Game.kicks[1]), Game.kicks[side]);
            RaceCar keeper = Game.teams[side ^ 1].pieces[0];
            assertEquals(8, keeper.subMode);
            assertEquals(1, keeper.stateData[1]);
            // Takers cycle over pieces 1 to 5: the sixth kick, with kicks at 5, uses pieces[1]
            // again.
            RaceCar taker = Game.teams[side].pieces[1 + Game.kicks[side] % 5];
            assertEquals(8, taker.subMode);
            assertEquals(0, taker.stateData[1]);
            int taken = Game.kicks[side];
            int goals = Game.teams[side].row;
            int others = Game.teams[side ^ 1].row;
            // The user picks the shot, or the dive, with keys 1-6.
            Phone.press(Canvas.KEY_NUM1 + kick % 6);
            for (int i = 0; i < 600  &&  Game.kicks[side] == taken; ++i)
                Game.step();
            assertEquals(taken + 1, Game.kicks[side]);
            //  A penalty counts for the side that took it, at most once.
            assertEquals(others, Game.teams[side ^ 1].row);
            assertTrue(Game.teams[side].row - goals <= 1);
        }
        for (int i = 0; i < 300  &&  Game.screen == Game.SCREEN_MATCH; ++i)
            Game.step();
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertTrue(Game.shootOutDecided());
        // Whichever side decided it, the counts end at most one kick apart.
        assertTrue(Math.abs(Game.kicks[0] - Game.kicks[1]) <= 1);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_MENU, Game.screen);
    }

    @Test
    public void aLevelKnockoutGoesToPenalties()
    {
        Phone.startFriendly(Game.ITEM_KNOCKOUT);
        assertEquals(1, Game.variant);
        endHalf();
        // Both sides at 1 going into the second half, so the knockout ends level.
        Game.teams[0].row = 1;
        Game.teams[1].row = 1;
        endHalf();
        assertEquals(2, Game.raceState);
        assertEquals(2, Game.variant);
        // The level score stays in matchScore while the rows restart at zero and piece 1 takes
        // subMode 8, as kickers did above.
        assertEquals(1, Game.matchScore[0]);
        assertEquals(0, Game.teams[0].row);
        assertEquals(8, Game.teams[0].pieces[1].subMode);
    }

    @Test
    public void aKnockoutWinnerCelebratesThenTheResult()
    {
        Phone.startFriendly(Game.ITEM_KNOCKOUT);
        endHalf();
        Game.teams[0].row = 2;
        Game.teams[1].row = 1;
        MatchTest.until(7, 60);
        Game.clock = Game.HALF_TICKS - 1;
        boolean cheered = false;
        boolean dejected = false;
        // Any tick with a sequence in range sets the flag, so the animation needs to show only
        // once.
        for (int i = 0; i < 300  &&  Game.screen == Game.SCREEN_MATCH; ++i)
        {
            Game.step();
            int seq = Game.teams[0].pieces[3].animator.sequence;
            cheered |= seq >= 17  &&  seq <= 21;
            seq = Game.teams[1].pieces[3].animator.sequence;
            dejected |= seq >= 12  &&  seq <= 16;
        }
        assertTrue(cheered);
        assertTrue(dejected);
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertEquals(1, Game.raceState);
    }

    @Test
    public void shootOutStopRule()
    {
        Phone.startFriendly(Game.ITEM_PENALTIES);
        // Read by the expected result: {3,3,3,0} is decided because two kicks can bring b to 2 at
        // most, while {3,3,3,1} is not since b can still reach 3; {6,5,5,4} waits for b's sixth
        // kick, and {6,6,5,4} is decided.
        int[][] cases =
        {   // kicks a, kicks b, goals a, goals b, decided
            { 3, 3, 3, 0, 1 }, { 3, 3, 3, 1, 0 }, { 3, 2, 3, 0, 0 }, { 4, 3, 4, 0, 1 }, { 5, 4, 4, 4, 0 },
            { 5, 5, 4, 4, 0 }, { 6, 5, 5, 4, 0 }, { 6, 6, 5, 4, 1 }, { 4, 4, 1, 4, 1 },
        };
        for (int i = 0; i < cases.length; ++i)
        {
            Game.kicks[0] = cases[i][0];
            Game.kicks[1] = cases[i][1];
            Game.teams[0].row = cases[i][2];
            Game.teams[1].row = cases[i][3];
            assertEquals("case " + i, cases[i][4] == 1, Game.shootOutDecided());
        }
    }
}
