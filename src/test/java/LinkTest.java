/*
 * Hosts a linked match on this phone and has the peer join. Both phones run to tick 200 and each
 * prints a one-line state. The two lines must be equal apart from the side number. Once the peer
 * has exited, the host must fall back to the link screen with the link marked lost.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Two phones over BlueCove's emulated radio: this JVM hosts, a LinkPeer JVM joins.
 */
public class LinkTest
{
    /**
     * Folds the twelve car positions into one number, multiplying by 31 and adding posX*7+posY for
     * each car in turn, so a change in any position changes it; long overflow wraps the same way
     * in both JVMs.
     */
    static String state()
    {
        long cars = 0;
        for (int i = 0; i < 12; ++i)
            cars = cars * 31 + Game.cars[i].posX * 7 + Game.cars[i].posY;
        return "tick " + Game.tick + " cars " + cars + " score " + Game.teams[0].row + "-" + Game.teams[1].row + " ball " + Game.camera.posX + "," + Game.camera.posY
            + " teams " + Game.teams[0].seat + "," + Game.teams[1].seat + " side " + Game.playerSide;
    }

    @Test(timeout = 120000)
    public void twoPhonesPlayOneMatchThenTheLostLinkReturnsToTheMenu() throws Exception
    {
        String port = Phone.startRadio();
        // Passed to the child JVM so that it finds the same emulator registry as this one.
        String[] radio = { "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port };

        Phone.start();
        while (Game.menuIndex != Game.ITEM_HOST)
            Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_LINK, Game.screen);

        // The peer is given the same tick, so both phones print their state at the same point of
        // the match.
        int until = 200;
        Process peer = new ProcessBuilder("java", "-Djava.awt.headless=true", radio[0], radio[1], radio[2],
            "-cp", System.getProperty("java.class.path"), "LinkPeer", "" + until).redirectErrorStream(true).start();
        BufferedReader peerOut = new BufferedReader(new InputStreamReader(peer.getInputStream()));

        // The short sleeps leave time for the peer to start, search and join before the match
        // begins.
        while (Game.screen == Game.SCREEN_LINK)
        {
            Game.step();
            Thread.sleep(5);
        }
        assertEquals(Game.SCREEN_MATCH, Game.screen);
        assertTrue(Game.skipFlag);
        assertFalse(Game.teams[0].canCapture);
        assertFalse(Game.teams[1].canCapture);
        // Both users move: the joiner's keys cross the link and drive side 1 on this phone too.
        int deepest = 0;
        while (Game.tick < until)
        {
            if (Game.tick == 40)
                Game.canvas.keyPressed(Canvas.KEY_NUM6);
            if (Game.tick == 120)
                Game.canvas.keyReleased(Canvas.KEY_NUM6);
            Game.step();
            if (Game.camera.target != null  &&  Game.camera.target.track.side == 0)
                deepest = Math.max(deepest, Game.camera.posX);
        }
        String host = state();
        // Holding Right, the host's player carried the ball deep into the joiner's half.
        assertTrue(deepest > Game.rightEdge - 61440);

        String line;
        String joiner = null;
        // Reads until the peer's output ends, which happens once LinkPeer has printed and called
        // System.exit; the last "tick " line is kept.
        while ((line = peerOut.readLine()) != null)
            if (line.startsWith("tick "))
                joiner = line;
        // The peer plays side 1, so the host's line with only its side swapped must match the
        // peer's exactly: the same cars, score, ball and seats at the same tick.
        assertEquals(host.replace("side 0", "side 1"), joiner);

        // The joiner has left: after a few seconds without its keys the link is lost.
        for (int i = 0; i < 400  &&  Game.screen == Game.SCREEN_MATCH; ++i)
            Game.step();
        assertEquals(Game.SCREEN_LINK, Game.screen);
        assertTrue(Game.linkLost);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Game.SCREEN_MENU, Game.screen);
    }
}
