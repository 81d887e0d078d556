import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts _Project once in this JVM inside MicroEmulator headless, as the host does, then stops its
 * game thread so that the tests drive the same calls by hand: keys, taps, ticks and paint.
 */
final class Host {

    static GameView view;
    static Game game;
    static GameScreen screen;
    static Graphics g;

    static synchronized void start() throws Exception {
        if (view == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "_Project"});
            view = (GameView) field(_Project.instance, "canvas");
            _Project.running = false;
            Thread.sleep(300);
            g = Image.createImage(240, 320).getGraphics();
        }
        join();
    }

    /** A first start: no records, nothing paid. */
    static void fresh() throws Exception {
        start();
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception ex) {
        }
        SmsSender.status = 0;
        restart();
    }

    /** The program objects built again over the kept records, as a new start of the MIDlet. */
    static void restart() throws Exception {
        view.initGame();
        join();
    }

    private static void join() throws Exception {
        game = view.game;
        screen = (GameScreen) field(view, "screen");
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** One pass of the game thread: input, tick, paint. */
    static void tick() {
        screen.handleInput();
        screen.updateTick();
        view.paint(g);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    static void key(int code) {
        view.keyPressed(code);
        tick();
        view.keyReleased(code);
        tick();
    }

    static void tap(int x, int y) {
        view.pointerPressed(x, y);
        tick();
        view.pointerReleased(x, y);
        tick();
    }

    /** From a first start through the intro (with sound) and the title to the cover menu. */
    static void toCoverMenu() throws Exception {
        fresh();
        ticks(45);
        key(-6);
        reach(1, 60);
        ticks(50);
        key(-5);
        if (!reach(2, 60)) {
            throw new AssertionError("cover menu not reached: " + Game.state);
        }
    }

    /** Play, then the purchase, set to paid (status 1) by the test: the play menu. */
    static void activate() throws Exception {
        toCoverMenu();
        settle();
        key(-5);
        reach(18, 80);
        settle();
        SmsSender.status = 1;
        key(-5);
        reach(29, 80);
        settle();
        SmsSender.status = 1;
        key(-5);
        if (!reach(3, 80)) {
            throw new AssertionError("play menu not reached: " + Game.state);
        }
    }

    /** What the next paint shows: the 240x320 pixels. */
    static int[] shot() {
        Image img = Image.createImage(240, 320);
        view.paint(img.getGraphics());
        int[] p = new int[240 * 320];
        img.getRGB(p, 0, 240, 0, 0, 240, 320);
        return p;
    }

    /** Whether the next paint puts the colour (RGB) somewhere in the box. */
    static boolean shows(int x, int y, int w, int h, int rgb) {
        int[] p = shot();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((p[j * 240 + i] & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ticks until the transition has uncovered the screen, then ten more (menus wait for them). */
    static void settle() {
        for (int i = 0; i < 100 && screen.effectActive; i++) {
            tick();
        }
        ticks(10);
    }

    /** Ticks until the state is reached; false after max ticks. */
    static boolean reach(int state, int max) {
        for (int i = 0; i < max && Game.state != state; i++) {
            tick();
        }
        return Game.state == state;
    }
}
