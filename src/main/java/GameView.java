import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
    implements Runnable {

    public static Font font;
    public static int fontHeight;
    private Display display;
    public Game game;
    private GameScreen screen;
    public static MessageLog messageLog;
    public static boolean showTileGrid;
    private boolean ready;
    private long frameTime;
    private long frameStart;

    /**
     * Runs from the static block, so font and fontHeight are set as soon as the class loads.
     * DialogueBox divides by fontHeight.
     */
    public static void cinitclone()
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }

    protected GameView() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Must run before start, because the game thread uses screen from its first frame. The game and
     * the screen hold references to each other.
     */
    public final void initGame() {
        game = new Game();
        screen = new GameScreen();
        messageLog = new MessageLog();
        ready = false;
        game.setScreen(screen);
        screen.init(game);
    }

    public final void start(Display display) {
        this.display = display;
        this.display.setCurrent(this);
        new Thread(this).start();
    }

    public final void paint(Graphics graphics) {
        screen.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        screen.keyCode = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        screen.releasedKey = keyCode;
    }

    protected final void pointerPressed(int x, int y) {
        screen.setPointer(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        screen.handlePointerRelease(x, y);
    }

    /**
     * Frees memory, pauses the current screen in place and stops the music of slot 1, except on
     * the two purchase screens 18 and 29 (the SMS prompt hides the canvas there).
     */
    protected final void hideNotify() {
        if(Game.state != 18 && Game.state != 29) {
            System.gc();
            screen.pausedFlag = true;
            game.releaseTrack((byte) 1);
        }
    }

    /**
     * Each frame takes at least 100 ms. If update and repaint take 30 ms, the thread sleeps for 70
     * ms; if they take 100 ms or more, the next frame starts at once. The loop ends once
     * _Project.running becomes false.
     */
    public final void run() {
        while(_Project.running)  {
            frameStart = System.currentTimeMillis();
            screen.handleInput();
            screen.updateTick();
            repaint(0, 0, 240, 320);
            frameTime = System.currentTimeMillis() - frameStart;
            if(frameTime < 100L)
                try {
                    Thread.sleep(100 - frameTime);
                }
                catch(Exception exception) {
                }
        }
    }

    /**
     * fontHeight drops to 0 here. cinitclone must run again before a DialogueBox is built, or its
     * lines-per-page division fails.
     */
    public static void clears()
    {
        font = null;
        fontHeight = 0;
        messageLog = null;
    }

    static  {
        Static.regClass(3);
        cinitclone();
    }
}
