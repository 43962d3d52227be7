/*
 * Checks the link screen on one phone over the emulated radio. A host keeps waiting until Star
 * returns it to the menu and clears the link. A join with no host ends its search with no device
 * and no service found.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class LinkScreensTest
{
    @BeforeClass
    public static void radio() throws Exception
    {
        // Runs once before both tests, so they share the one radio.
        Phone.startRadio();
    }

    /**
     * Boots the phone, moves the selection down to the item and presses Fire twice; the second
     * press must land on the link screen.
     */
    static void choose(int item) throws Exception
    {
        Phone.start();
        while (Game.menuIndex != item)
            Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_LINK, Game.screen);
    }

    @Test(timeout = 60000)
    public void hostWaitsUntilStarLeaves() throws Exception
    {
        choose(Game.ITEM_HOST);
        // The state changes here without the game being stepped, so this only sleeps between
        // checks.
        while (Game.link.state != BluetoothLink.BTSTATE_LISTENING)
            Thread.sleep(20);
        Phone.ticks(5);
        assertEquals(Game.SCREEN_LINK, Game.screen);
        Phone.press(Canvas.KEY_STAR);
        assertEquals(Game.SCREEN_MENU, Game.screen);
        assertNull(Game.link);
    }

    @Test(timeout = 60000)
    public void joinWithNoHostFindsNoDevice() throws Exception
    {
        choose(Game.ITEM_JOIN);
        // Unlike the host test, this steps the game until the search has ended.
        while (Game.link.state != BluetoothLink.BTSTATE_SEARCHED_DEVICES)
            Game.step();
        assertEquals(0, Game.link.deviceCount);
        assertEquals(0, Game.link.serviceCount);
        Phone.press(Canvas.KEY_STAR);
        assertEquals(Game.SCREEN_MENU, Game.screen);
    }
}
