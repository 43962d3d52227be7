import javax.microedition.lcdui.Canvas;

/**
 * Test helper: the second phone of LinkTest, in its own JVM. It joins the host, steps the linked
 * match to the tick given, prints its state and leaves.
 */
public class LinkPeer
{
    public static void main(String[] args) throws Exception
    {
        int until = Integer.parseInt(args[0]);
        Phone.start();
        while (Game.menuIndex != Game.ITEM_JOIN)
            Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        while (Game.link.serviceCount == 0)
            step();
        Phone.press(Canvas.KEY_NUM5);
        while (Game.screen != Game.SCREEN_MATCH  ||  Game.tick < until)
        {
            if (Game.tick == 60)
                Game.canvas.keyPressed(Canvas.KEY_NUM4);
            if (Game.tick == 150)
                Game.canvas.keyReleased(Canvas.KEY_NUM4);
            step();
        }
        System.out.println(LinkTest.state());
        System.exit(0);
    }

    static void step() throws InterruptedException
    {
        Game.step();
        Thread.sleep(5);
    }
}
