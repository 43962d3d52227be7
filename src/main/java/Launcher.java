//  CONTENTS:
//  ---------
//  Thread that runs Game.runGame().


final class Launcher extends Thread
{   
    /**
     * Runs the static game loop on this thread until runGame returns.
     */
    public final void run()
    {
        Game.runGame();
    }
}
