import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGCC extends MIDlet
{
    //  MEMBER VARIABLES  ===============================
    
    private static Game canvas;
    
    
    //  MIDLET INITIALISING  ============================
    
    public CGCC()
    {
        canvas = null;
    }

    public void startApp()
    {
        // startApp runs again after every pause, so the game and its thread are created only on
        // the first call.
        if (canvas == null)
        {
            canvas = new Game(this);
            new Thread (canvas).start();
        }

        // MicroEmulator answers setCurrent of the current canvas with a showNotify, then a late hideNotify.
        if (Display.getDisplay(this).getCurrent() != canvas)
            Display.getDisplay(this).setCurrent(canvas);
        canvas.showNotify();
    }

    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void destroyApp(boolean b)
    {
        notifyDestroyed();
    }
}
