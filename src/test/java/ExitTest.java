/*
 * Checks that choosing exit ends the MIDlet. Key 2 then Fire sets the quit flag. One loop run
 * replaces the current MIDlet, and a later showNotify does not restart the loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Phone.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof CGCC);
        // From the first item, one press up wraps round to the exit item.
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM5);
        assertTrue(Game.quit);
        // The loop sees the choice and ends the MIDlet through destroyApp.
        Game.runGame();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        Game.canvas.showNotify();
        assertFalse(Game.running);
    }
}
