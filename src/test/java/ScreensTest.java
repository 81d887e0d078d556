import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 19-24: options, help, about, exit, pause when hidden, touch. */
public class ScreensTest {

    /** The cover menu's item opened with keys. */
    private static void open(int item, int state) throws Exception {
        Host.toCoverMenu();
        Host.settle();
        for (int i = 0; i < item; i++) {
            Host.key(-2);
        }
        Host.key(-5);
        assertTrue(Host.reach(state, 20));
        Host.ticks(8);
    }

    /** Job 19: music and guide toggle; the guide choice survives a restart; a silent start never starts the player. */
    @Test
    public void job19OptionsToggleAndKeep() throws Exception {
        open(2, 11);
        Host.key(-4);
        assertFalse(Host.game.musicOn);
        assertNull(Host.game.player);
        Host.key(-2);
        Host.key(-4);
        assertTrue(Host.game.data.hintsOff);
        Host.key(-7);
        assertEquals(2, Game.state);
        Host.restart();
        assertTrue(Host.game.data.hintsOff);
        Host.ticks(45);
        Host.key(-7);
        assertTrue(Host.reach(1, 60));
        Host.ticks(20);
        assertFalse(Host.game.musicOn);
        assertTrue(Host.game.player == null || Host.game.player.getState() != Player.STARTED);
    }

    /** Job 20: three help pages, scrolling within a page up to its end, page dots, left/right wrap. */
    @Test
    public void job20HelpPages() throws Exception {
        open(3, 12);
        Game gm = Host.game;
        assertEquals(3, gm.pageCount);
        assertTrue(Host.shows(95, 257, 1, 1, 0xffff));
        Host.key(-2);
        assertEquals(1, gm.pageStart);
        Host.key(-1);
        Host.key(-1);
        assertEquals(0, gm.pageStart);
        for (int i = 0; i < 30; i++) {
            Host.key(-2);
        }
        assertEquals(gm.pages[0].length - gm.pageSize, gm.pageStart);
        Host.key(-3);
        assertEquals(2, gm.pageIndex);
        assertEquals(0, gm.pageStart);
        assertTrue(Host.shows(115, 257, 1, 1, 0xffff));
        assertFalse(Host.shows(95, 257, 1, 1, 0xffff));
        Host.key(-4);
        Host.key(-4);
        assertEquals(1, gm.pageIndex);
        Host.key(-7);
        assertEquals(2, Game.state);
    }

    /** Job 21: the about page shows its text; the right soft key goes back. */
    @Test
    public void job21About() throws Exception {
        open(4, 13);
        assertTrue(Host.game.pages[0].length > 0);
        assertTrue(Host.shows(20, 40 + GameView.fontHeight / 2, 200, 1, 0xffff));
        Host.key(-7);
        assertEquals(2, Game.state);
    }

    /** Job 22: exit asks; "no" goes back to the cover menu, "yes" ends the MIDlet. */
    @Test
    public void job22ExitConfirm() throws Exception {
        open(5, 21);
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.reach(2, 20));
        Host.settle();
        Host.key(-1);
        Host.key(-5);
        assertTrue(Host.reach(21, 20));
        Host.ticks(8);
        _Project midlet = _Project.instance;
        try {
            Host.key(-5);
            Host.ticks(10);
            assertNull(_Project.instance);
        } finally {
            _Project.instance = midlet;
            _Project.running = false;
        }
    }

    /** Job 23: hidden, the battle pauses in place and the music stops; a key or a tap resumes the same battle; the purchase screen is not paused. */
    @Test
    public void job23PauseWhenHidden() throws Exception {
        GameStage s = BattleTest.battle(0, BattleTest.FIELD);
        for (int k : new int[] {-5, -5, -1, -5}) Host.key(k); // a soldier built
        Host.view.hideNotify();
        assertTrue(Host.screen.pausedFlag);
        assertNull(Host.game.player);
        int counter = Host.game.counter;
        Host.ticks(20);
        assertEquals(counter, Host.game.counter);
        Host.key(-5);
        assertFalse(Host.screen.pausedFlag);
        assertEquals(Player.STARTED, Host.game.player.getState());
        assertEquals(6, Game.state);
        assertSame(s, Host.screen.battle);
        assertEquals(1, s.towers.size);
        assertEquals(0, GameStage.screen);
        Host.ticks(5);
        assertTrue(Host.game.counter > counter);
        Host.view.hideNotify();
        Host.tap(120, 160);
        assertFalse(Host.screen.pausedFlag);
        assertEquals(6, Game.state);
        assertEquals(1, s.towers.size);
        Host.toCoverMenu();
        Host.settle();
        Host.key(-5);
        assertTrue(Host.reach(18, 60));
        Host.view.hideNotify();
        assertEquals(18, Game.state);
        assertFalse(Host.screen.pausedFlag);
    }

    /** Job 24: taps on the sound prompt's corner, the title, the cover menu and the purchase corner act as keys. */
    @Test
    public void job24TapsBecomeKeys() throws Exception {
        Host.fresh();
        Host.ticks(45);
        Host.tap(220, 310);
        assertTrue(Host.reach(1, 60));
        assertFalse(Host.game.musicOn);
        Host.ticks(50);
        Host.tap(120, 160);
        assertTrue(Host.reach(2, 60));
        Host.settle();
        Host.tap(100, 100);
        assertEquals(5, Host.game.index);
        Host.tap(100, 250);
        assertEquals(0, Host.game.index);
        Host.tap(30, 300);
        assertTrue(Host.reach(18, 60));
        Host.settle();
        Host.tap(220, 310);
        assertTrue(Host.reach(2, 60));
    }
}
