/*
 * Checks the menu and setup screens through key presses. The tests cover the highlight, read from
 * the pixels of an off-screen paint, the aim toggle and the choice of opponent. They also cover
 * the host screen without a radio, and pause and resume through MicroEmulator's MIDletAccess. Each
 * test boots a fresh phone; menu values and friendlies come from Phone and Game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void boot() throws Exception
    {
        Phone.start();
    }

    /** Counts the highlight colour of the font's second palette in a band of rows. */
    static int highlighted(Image image, int top, int bottom)
    {
        // One row of 240 pixels is reused for every line of the 240 by 320 screen.
        int[] row = new int[240];
        int n = 0;
        for (int y = top; y < bottom; ++y)
        {
            image.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; ++x)
                if ((row[x] & 0xFFFFFF) == 0xFFDE39)
                    ++n;
        }
        return n;
    }

    static Image screenshot()
    {
        Image image = Image.createImage(240, 320);
        // Paints the canvas into an image of its own, so the test can read its pixels.
        Game.canvas.paint(image.getGraphics());
        return image;
    }

    @Test
    public void selectionMovesAndIsHighlighted()
    {
        Image image = screenshot();
        // Rows 100 to 110 hold the first item and 124 to 134 the second; only the selected band
        // may show the highlight.
        assertTrue(highlighted(image, 100, 110) > 0);
        assertEquals(0, highlighted(image, 124, 134));

        Phone.press(Canvas.KEY_NUM8);
        image = screenshot();
        assertEquals(0, highlighted(image, 100, 110));
        assertTrue(highlighted(image, 124, 134) > 0);

        // From the second item, two presses up go past the first item and wrap round to exit.
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(Game.ITEM_EXIT, Game.menuIndex);
    }

    @Test
    public void aimTogglesForTheNextMatch()
    {
        while (Game.menuIndex != Game.ITEM_AIM)
            Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        // Fire on the aim item turns 0 into 1, and the next friendly copies that value into the
        // home team.
        assertEquals(1, Game.defaultRange);
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        assertEquals(1, Game.teams[0].defaultRange);
        // Screen and index are set by hand to get back to the aim item, where Fire turns the value
        // back to 0.
        Game.screen = Game.SCREEN_MENU;
        Game.menuIndex = Game.ITEM_AIM;
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(0, Game.defaultRange);
    }

    @Test
    public void opponentSkipsTheUsersTeam()
    {
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_TEAMS, Game.screen);
        // The user's pick moves to team 1, so the opponent starts at 2 because it skips the user's
        // team. Going left gives 0, and going right skips 1 again to land on 2.
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(1, Game.chosenTeams[0]);
        assertEquals(2, Game.chosenTeams[1]);
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(0, Game.chosenTeams[1]);
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(2, Game.chosenTeams[1]);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_MATCH, Game.screen);
        assertEquals(1, Game.teams[0].seat);
        assertEquals(2, Game.teams[1].seat);
        // The user's team may not capture and the opponent may.
        assertFalse(Game.teams[0].canCapture);
        assertTrue(Game.teams[1].canCapture);
    }

    @Test
    public void withoutARadioHostShowsAnErrorAndFireGoesBack() throws Exception
    {
        while (Game.menuIndex != Game.ITEM_HOST)
            Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_LINK, Game.screen);
        // Polls for at most 100 sleeps of 50 ms, as the error state arrives while the game is not
        // being stepped.
        for (int i = 0; i < 100  &&  Game.link.state != BluetoothLink.BTSTATE_ERROR; ++i)
            Thread.sleep(50);
        assertEquals(BluetoothLink.BTSTATE_ERROR, Game.link.state);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_MENU, Game.screen);
    }

    /** MicroEmulator's own path when its window is minimized and restored. */
    @Test
    public void pauseStopsTheLoopAndResumeCarriesOn() throws Exception
    {
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        Team home = Game.teams[0];
        MIDletAccess app = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        int tick = Game.tick;
        // Two rounds, so resuming is shown to work more than once.
        for (int i = 0; i < 2; ++i)
        {
            app.startApp();
            // The display's own show and hide events run meanwhile.
            Thread.sleep(1000);
            assertTrue(Game.running);
            assertTrue(Game.tick > tick);
            app.pauseApp();
            Phone.waitFor(false);
            tick = Game.tick;
            Thread.sleep(200);
            // No tick may pass in the 200 ms after the pause.
            assertEquals(tick, Game.tick);
        }
        // The same Team object is still in place, so the resume carried on the match rather than
        // starting a new one.
        assertSame(home, Game.teams[0]);
        assertEquals(Game.SCREEN_MATCH, Game.screen);
    }
}
