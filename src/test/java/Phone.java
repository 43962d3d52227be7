import javax.microedition.lcdui.Canvas;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless device, in this JVM, then pauses
 * its loop so that tests step the game themselves.
 */
final class Phone
{
    static int vibrations;

    static synchronized void start() throws Exception
    {
        if (Game.canvas == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "CGCC" });
            // Counts vibrations instead of shaking a phone.
            J2SEDevice device = new J2SEDevice()
            {
                public boolean vibrate(int duration)
                {
                    ++vibrations;
                    return true;
                }
            };
            device.init(((J2SEDevice) DeviceFactory.getDevice()).getEmulatorContext());
            DeviceFactory.setDevice(device);
            waitFor(true);
        }
        Game.canvas.hideNotify();
        waitFor(false);
        //  A paint that the display still has queued would race the test's own paints.
        Game.canvas.serviceRepaints();
        Game.screen = Game.SCREEN_MENU;
        Game.menuIndex = 0;
        Game.random = new java.util.Random(Long.getLong("seed", 7).longValue());
    }

    /** BlueCove's emulated radio on this machine; this JVM's phone uses it. Returns its port. */
    static String startRadio() throws Exception
    {
        String port = "" + (20000 + (int) (System.nanoTime() % 20000));
        java.io.File config = java.io.File.createTempFile("emulator", ".properties");
        java.io.FileWriter out = new java.io.FileWriter(config);
        out.write("deviceInquiryDuration=2\n");
        out.close();
        System.setProperty("bluecove.emulator.properties", config.getPath());
        com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", port });
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        return port;
    }

    static void waitFor(boolean running) throws Exception
    {
        for (int i = 0; i < 200  &&  (Game.canvas == null  ||  !Game.loaded  ||  Game.running != running); ++i)
            Thread.sleep(25);
    }

    /** One key press and release, then one tick. */
    static void press(int keyCode)
    {
        Game.canvas.keyPressed(keyCode);
        Game.canvas.keyReleased(keyCode);
        Game.step();
    }

    static void ticks(int n)
    {
        for (int i = 0; i < n; ++i)
            Game.step();
    }

    /** Menu, then the user's team and the opponent, as a user picks them. */
    static void startFriendly(int item)
    {
        while (Game.menuIndex != item)
            press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
    }
}
