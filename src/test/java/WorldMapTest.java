import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 8 and 26: the world map and the music. */
public class WorldMapTest {

    /** A campaign at progress p as victories leave it (stages 0..p-1 won), continued to the map. */
    static void toMap(int p, boolean fresh) throws Exception {
        if (fresh) {
            Host.activate();
        } else {
            Host.ticks(10);
            Host.key(-7);
            Host.reach(2, 80);
            Host.settle();
            Host.key(-5);
            Host.reach(3, 80);
        }
        Host.settle();
        won(p);
        Host.game.setPhase((byte) 1);
        Host.key(-5);
        Host.reach(20, 80);
        Host.settle();
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.reach(8, 200));
        Host.settle();
    }

    /** The save a campaign under way has after p victories on stages 0..p-1. */
    static void won(int p) {
        GameData d = Host.game.data;
        d.progress = p;
        for (int i = 0; i < p && i < 8; i++) {
            d.cleared[i] = true;
        }
        d.rankIndex = p;
        d.campaignUnderway = true;
    }

    /** Confirm keys, 10 ticks apart, until the map reaches the mode or leaves state 8. */
    static void page(int mode) {
        for (int i = 0; i < 60 && Game.state == 8 && Host.screen.mapMode != mode; i++) {
            Host.ticks(10);
            Host.key(-5);
        }
    }

    static int rgb(String image) {
        int[] p = new int[1];
        Util.loadImage(image).getRGB(p, 0, 1, 0, 0, 1, 1);
        return p[0];
    }

    static Object f(Object o, String name) throws Exception {
        return Host.field(o, name);
    }

    /** Job 8: dialogue C then A with portraits and paging, the empty page shakes and turns by itself, slots, a red slot enters at once. */
    @Test
    public void job8DialoguesShakeSlotsAndEntry() throws Exception {
        toMap(2, true);
        assertEquals(2, Host.screen.mapMode);
        page(0);
        DialogueReader a = Host.screen.dialogueA;
        // dialogue_a_2 opens on an empty page: no portrait, the map shakes, keys are swallowed
        Host.tick();
        assertTrue((Boolean) f(Host.screen, "shaking"));
        assertEquals(5, Math.abs((Integer) f(Host.screen, "shakeX")));
        assertFalse((Boolean) f(a, "showMe") || (Boolean) f(a, "showGirl") || (Boolean) f(a, "showSoldier"));
        Host.ticks(12);
        assertEquals(1, f(a, "pageIndex"));
        assertEquals(0, f(Host.screen, "shakeX"));
        assertTrue((Boolean) f(a, "showSoldier"));
        Host.ticks(10);
        Host.key(-5);
        assertTrue((Boolean) f(a, "showGirl"));
        page(3);
        assertTrue(Host.game.data.storyShown);
        // the cursor moves among the open slots 0..2 only
        Host.ticks(10);
        for (int i = 1; i <= 3; i++) {
            Host.key(-4);
            assertEquals(i % 3, Host.game.index);
        }
        Host.key(-3);
        Host.key(-3);
        assertEquals(1, Host.game.index);
        Host.key(-5);
        assertEquals(3, Host.screen.mapMode);
        assertTrue(Host.reach(6, 200));
        assertEquals(1, GameStage.stage);
    }

    /** Job 26: with sound the map and battle tunes play in turn. */
    @Test
    public void job26MusicPerContext() throws Exception {
        toMap(0, true);
        assertTrue(Host.game.musicOn);
        assertEquals((byte) 3, f(Host.game, "tune"));
        assertEquals(Host.game.player != null, playing());
        page(1);
        page(-1);
        assertTrue(Host.reach(6, 200));
        assertEquals((byte) 4, f(Host.game, "tune"));
    }

    static boolean playing() {
        return Host.game.player != null && Host.game.player.getState() == javax.microedition.media.Player.STARTED;
    }
}
