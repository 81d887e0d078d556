import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 2, 3, 5, 6, 7: the title, the cover menu, the play menu, a new campaign, continue/restart. */
public class MenuTest {

    /** A locked item's hint (or the restart warning): cyan text in the box at 20, 213. */
    static boolean hint() {
        return Host.shows(20, 213, 200, 60, 0xffff);
    }

    /** Intro and title over the kept records (after Host.restart), to the settled cover menu. */
    static void cover() {
        Host.ticks(45);
        Host.key(-6);
        Host.reach(1, 60);
        Host.ticks(50);
        Host.key(-5);
        assertTrue(Host.reach(2, 60));
        Host.settle();
    }

    /** A key, then ticks until the state is reached and its menu list is up. */
    static void go(int key, int state) {
        Host.key(key);
        assertTrue("state " + state, Host.reach(state, 80));
        Host.settle();
    }

    // Job 2: the cutscene advances with the title music and holds its last frame; "press any key"
    // shows after 30 ticks and blinks; a key before it is dropped, a key after opens the cover
    // menu.
    @Test
    public void job2Title() throws Exception {
        Host.fresh();
        Host.ticks(45);
        go(-6, 1);
        assertEquals(Player.STARTED, Host.game.player.getState());
        Object cg = Host.screen.cgAnimation;
        Object f = Host.field(cg, "frame");
        Host.key(-5); // before the prompt: dropped
        while (Host.game.counter % 5 != 4 || Host.game.counter < 30) {
            Host.tick();
        }
        assertEquals(1, Game.state);
        assertNotEquals(f, Host.field(cg, "frame"));
        int shown = Host.shot()[272 * 240 + 120];
        Host.tick();
        assertNotEquals(shown, Host.shot()[272 * 240 + 120]);
        Host.ticks(200);
        assertEquals(4, Host.field(cg, "frame"));
        assertEquals(1, Game.state);
        go(-5, 2);
    }

    // Job 3: six items, the cursor wraps both ways, and an item opens its screen: the rank menu
    // (the others in the tests of jobs 4 and 19 to 22).
    @Test
    public void job3CoverMenu() throws Exception {
        Host.toCoverMenu();
        Host.settle();
        assertEquals(6, Host.game.menuItemNumber);
        Host.key(-1);
        assertEquals(5, Host.game.index);
        Host.key(-2);
        assertEquals(0, Host.game.index);
        Host.key(-2);
        go(-5, 4);
    }

    // Job 5: challenge locked with its hint (confirm ignored), battle mode opens a new campaign;
    // once the campaign is finished challenge opens (stage 8 loads); right soft key goes back.
    @Test
    public void job5PlayMenu() throws Exception {
        Host.activate();
        Host.settle();
        assertFalse(hint());
        Host.key(-2);
        assertTrue(hint());
        Host.key(-5);
        Host.ticks(10);
        assertEquals(3, Game.state);
        Host.key(-1);
        go(-5, 24);
        Host.game.data.bonusUnlocked = true;
        Host.game.setPhase((byte) 2);
        Host.restart();
        cover();
        go(-5, 3);
        go(-7, 2);
        go(-5, 3);
        Host.key(-2);
        assertFalse(hint());
        go(-5, 16);
        assertEquals(6, Host.screen.nextState);
        assertEquals(8, Host.screen.stageIndex);
    }

    // Job 6: hard locked with its hint, easy's presets, story pages turn only once scrolled in
    // (the middle one by itself), then the loading screen and the world map.
    @Test
    public void job6NewCampaign() throws Exception {
        Host.activate();
        Host.settle();
        go(-5, 24);
        Host.key(-1);
        assertTrue(hint());
        Host.key(-5);
        Host.ticks(10);
        assertEquals(24, Game.state);
        Host.key(-2);
        go(-5, 27);
        GameData d = Host.game.data;
        assertArrayEquals(new int[] {25, 5, 10, 350}, new int[] {d.enemyHp, d.enemyHpGrowth, d.bounty, d.startMoney});
        Host.key(-5);
        assertEquals(0, Host.screen.storyPage);
        while (!GameScreen.canTurnPage) {
            Host.tick();
        }
        Host.key(-5);
        assertEquals(1, Host.screen.storyPage);
        for (int i = 0; i < 400 && Host.screen.storyPage == 1; i++) {
            Host.tick();
        }
        assertEquals(2, Host.screen.storyPage);
        while (!GameScreen.canTurnPage) {
            Host.tick();
        }
        go(-5, 16);
        assertTrue(Host.reach(8, 80));
        assertEquals(0, Host.screen.mapMode);
    }

    // Job 7: a campaign under way: battle mode offers continue/restart; restart warns and asks
    // yes/no ("no" comes back); continue loads the world map with the progress kept.
    @Test
    public void job7ContinueOrRestart() throws Exception {
        Host.activate();
        GameData d = Host.game.data;
        d.cleared[0] = true;
        d.advanceCampaign();
        d.campaignUnderway = true;
        Host.game.setPhase((byte) 1);
        Host.restart();
        cover();
        go(-5, 3);
        go(-5, 20);
        go(-5, 21);
        assertTrue(hint());
        Host.key(-2);
        go(-5, 20);
        go(-7, 3);
        go(-5, 20);
        Host.key(-2);
        go(-5, 16);
        assertTrue(Host.reach(8, 80));
        assertEquals(1, Host.game.data.progress);
        assertEquals(2, Host.screen.mapMode);
        // Restart, yes: the campaign is discarded, its record too, and difficulty follows.
        Host.restart();
        cover();
        go(-5, 3);
        go(-5, 20);
        go(-5, 21);
        go(-5, 24);
        assertEquals(0, Host.game.data.progress);
        Host.restart();
        assertEquals(0, Host.game.data.progress);
        assertFalse(Host.game.data.campaignUnderway);
    }
}
