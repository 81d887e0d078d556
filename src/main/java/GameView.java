import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
    implements Runnable {

    public static Font font;
    public static int fontHeight;
    private Display display;
    public Game sceneManager;
    private GameScreen stage;
    public static MessageLog messageLog;
    public static boolean paused;
    private boolean ready;
    private long frameTime;
    private long frameStart;

    /**
     * Runs from the static block, so font and fontHeight are set as soon as the class loads. The
     * arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. DialogueBox divides by fontHeight.
     */
    public static void cinitclone()
    {
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
    }

    protected GameView() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Must run before start2, because the game thread uses stage from its first frame. The scene
     * manager and the stage hold references to each other.
     */
    public final void initGame() {
        sceneManager = new Game();
        stage = new GameScreen();
        messageLog = new MessageLog();
        ready = false;
        sceneManager.setStage(stage);
        stage.init(sceneManager);
    }

    public final void start2(Display display) {
        this.display = display;
        this.display.setCurrent(this);
        new Thread(this).start();
    }

    public final void paint(Graphics graphics) {
        stage.setGraphics(graphics);
    }

    protected final void keyPressed(int i) {
        stage.keyCode = i;
    }

    protected final void keyReleased(int i) {
        stage.commandCode = i;
    }

    protected final void pointerPressed(int i, int j) {
        stage.setPointer(i, j);
    }

    protected final void pointerReleased(int i, int j) {
        stage.handlePointerRelease(i, j);
    }

    /**
     * Frees memory, pauses the current screen in place and stops the music of slot 1, except on
     * the two purchase screens 18 and 29 (the SMS prompt hides the canvas there).
     */
    protected final void hideNotify() {
        if(Game.state != 18 && Game.state != 29) {
            System.gc();
            stage.pausedFlag = true;
            sceneManager.releaseTrack((byte) 1);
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
            stage.handleInput();
            stage.updateTick();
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
