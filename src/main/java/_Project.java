import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class _Project extends MIDlet {
	/**
	 * MIDlet entry point; keeps a static reference to itself and
	 * the running flag read by the game loop
	 */
    public static _Project instance;
    public static boolean running = false;
    private GameView canvas;
    
    /**
     * running is set before start launches the game thread, because GameView.run stops as soon as
     * it reads false.
     */
    public _Project() {
	instance = this;
	running = true;
	
	canvas = new GameView();
	canvas.initGame();
	canvas.start(Display.getDisplay(this));
    }
    
    protected void startApp() {
    }
    
    protected void pauseApp() {
	// Guards against a pause that arrives before initGame has created the game.
	if(canvas.game!=null) {
	    canvas.hideNotify();
	}
    }
    
    protected void destroyApp(boolean force) {
	shutdown();
    }
    
    public final void shutdown() {
	instance = null;
	running = false;
	notifyDestroyed();
    }


    public static void cinitclone() {
    }

    /**
     * Unlike shutdown, this does not call notifyDestroyed and only resets the statics.
     */
    public static void clears() {
	instance = null;
	running = false;
    }

    static  {
	Static.regClass(0);
	cinitclone();
    }
}
