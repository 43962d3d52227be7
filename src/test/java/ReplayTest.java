import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ReplayTest
{
    static int[] pixels(Image image)
    {
        // The HUD rows above the pitch differ: score and clock, or REPLAY.
        int[] rgb = new int[240 * 300];
        image.getRGB(rgb, 0, 240, 0, 20, 240, 300);
        return rgb;
    }

    @Test
    public void theGoalIsShownAgainFromTheRecordsThenTheKickOff() throws Exception
    {
        Phone.start();
        Phone.startFriendly(Game.ITEM_FRIENDLY);
        Image image = Image.createImage(240, 320);
        int[][] shown = new int[Game.FRAMES][];
        int n = 0;
        int lastTick = -1;
        // Play, painting every tick as the loop does, until a goal.
        for (int i = 0; i < 5000  &&  Game.phase != 3; ++i)
        {
            Game.step();
            Game.canvas.paint(image.getGraphics());
            if (Game.phase == 7  &&  Game.tick != lastTick)
                shown[n++ % Game.FRAMES] = pixels(image);
            lastTick = Game.tick;
        }
        assertEquals(3, Game.phase);
        assertEquals(Game.FRAMES, Game.recordCount);
        for (int i = 0; i < 300  &&  Game.screen == Game.SCREEN_MATCH; ++i)
            Game.step();
        assertEquals(Game.SCREEN_REPLAY, Game.screen);

        // Oldest first, one recorded frame a tick, each as it was painted.
        for (int k = 0; k < Game.FRAMES; ++k)
        {
            assertEquals(Game.SCREEN_REPLAY, Game.screen);
            Game.canvas.paint(image.getGraphics());
            assertArrayEquals("frame " + k, shown[(n + k) % Game.FRAMES], pixels(image));
            Game.step();
        }
        assertEquals(Game.SCREEN_MATCH, Game.screen);
        assertEquals(Game.lastScorer ^ 1, Game.phase);
    }
}
