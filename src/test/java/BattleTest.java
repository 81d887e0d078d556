import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9-14: a battle through the menus, driven by keys and ticks. */
public class BattleTest {

    /**
     * Activation, battle mode, a new campaign (progress 0) or one with the first p stages won
     * (the save a run would leave), world map, stage, loading: the battle's loadout (screen 1).
     * Then the given keys.
     */
    static GameStage battle(int p, int... keys) throws Exception {
        Host.activate();
        Host.settle();
        if (p > 0) {
            WorldMapTest.won(p);
        }
        for (int i = 0; i < 99 && Game.state != 6; i++) {
            Host.key(Game.state == 20 && Host.game.index == 0 ? -2 : -5); // continue
            Host.ticks(8);
        }
        Host.settle();
        for (int k : keys) Host.key(k);
        return Host.screen.battle;
    }

    static Object f(Object o, String name) throws Exception {
        return Host.field(o, name);
    }

    /** -7 closes the tutorial; unit 0 into slot 0, OK cell, confirm: the field (progress 0). */
    static final int[] FIELD = {-7, -5, -5, -3, -3, -5, -5};

    @Test
    public void job9LoadoutPicksUnitsAndConfirms() throws Exception {
        GameStage s = battle(0, -7);
        assertEquals(6, Game.state);
        assertEquals(1, GameStage.screen);
        Host.key(-5); // slot 0 opens the grid on the first free unit
        assertEquals(false, f(s, "inSlotPanel"));
        Host.key(-5);
        assertArrayEquals(new byte[] {0, -1, -1, -1, -1, -1}, (byte[]) f(s, "slots"));
        Host.key(-5); // slot 1: the grid, on unit 2, the other one open at progress 0
        assertEquals((byte) 2, f(s, "arsenalSel"));
        Host.key(-3);
        Host.key(-3);
        Host.key(-5); // unit 0 is taken
        assertEquals(true, f(s, "msgTaken"));
        Host.key(-2);
        Host.key(-5); // unit 4 is locked at progress 0
        assertEquals(true, f(s, "msgLocked"));
        assertArrayEquals(new byte[] {0, -1, -1, -1, -1, -1}, (byte[]) f(s, "slots"));
        Host.key(-7); // back to the slots, then left twice: the OK cell
        Host.key(-3);
        Host.key(-3);
        Host.key(-5);
        assertEquals(true, f(s, "confirmOpen"));
        assertEquals(0, Host.game.data.loadout[0]);
        Host.key(-5);
        assertEquals(0, GameStage.screen);
        assertEquals(0, ((byte[]) f(s, "loadout"))[0]);
        // The unit information's lines, broken at '\n', keep their last letters.
        assertArrayEquals(new String[] {"ab", "cd"}, Util.wrapText("ab\ncd", GameView.font, 182));
    }

    @Test
    public void job10BuildPlaceWavesFireKillsLeaks() throws Exception {
        GameStage s = battle(0, FIELD);
        int money = s.economy.money;
        Host.key(-5); // empty cell: the build panel
        assertEquals(2, GameStage.screen);
        Host.key(-5); // unit 0 to place
        Host.key(-5); // on water: refused
        assertEquals(0, s.towers.size);
        Host.key(-1);
        Host.key(-5);
        assertEquals(1, s.towers.size);
        assertEquals(money - Unit.cost(0), s.economy.money);
        assertEquals(Unit.popNeed(0), s.economy.population);
        assertEquals(15, s.map.tileAt(3, 4));
        money = s.economy.money;
        boolean countdown = false, spawned = false, shot = false, flash = false, air = false, warned = false;
        for (int i = 0; i < 3000 && GameStage.screen == 0; i++) {
            Host.tick();
            int w = (Integer) f(s, "warningTimer");
            countdown |= w > 0;
            warned |= w > 0 && w <= 40 && s.waves.waveIndex == 4;
            if (s.enemies.size == 1 && !spawned) {
                Enemy e = (Enemy) s.enemies.get(0);
                spawned = e.cellLeft == 9 * 32 && e.cellTop == 32; // the spawn point
            }
            shot |= s.bullets.size > 0;
            flash |= (Boolean) f(s, "flashOn");
            air |= s.waves.airWave;
        }
        assertTrue(countdown && spawned && shot && flash && air && warned);
        assertTrue(s.economy.money > money);
        assertTrue(Host.game.data.battleScore > 0);
        assertEquals(4, GameStage.screen); // base HP gone: defeat
        assertEquals(0, f(s, "baseHp"));
    }

    @Test
    public void job11UnitPanelUpgradesAndSells() throws Exception {
        GameStage s = battle(0, FIELD);
        Host.key(-5);
        Host.key(-5);
        Host.key(-1);
        Host.key(-5);
        Unit u = (Unit) s.towers.get(0);
        int paid = Unit.cost(0);
        int[] prices = {50, 75, 100};
        for (int level = 0; level < 3; level++) {
            Host.ticks(31); // built or upgraded
            Host.key(-5);
            assertEquals(3, GameStage.screen);
            int money = s.economy.money;
            Host.key(-5); // upgrade
            assertEquals(prices[level], money - s.economy.money);
            paid += prices[level];
            Host.ticks(31);
            assertEquals(level + 1, u.level);
        }
        Host.key(-5);
        Host.key(-5); // no fourth level
        assertEquals(true, f(s, "msgNoCash"));
        assertEquals(3, GameStage.screen);
        int money = s.economy.money;
        Host.key(-1);
        Host.key(-5); // sell
        // The sale's effect lasts as many ticks as its animation has steps (10, 16 px wide).
        Animation sold = (Animation) s.effects.get(s.effects.size - 1);
        int life = 2;
        for (; s.effects.contains(sold); life++) Host.tick();
        assertEquals(10, life);
        assertEquals(paid / 2, s.economy.money - money);
        assertEquals(0, s.economy.population);
        assertEquals(0, s.towers.size);
        assertEquals(0, s.map.tileAt(3, 4));
        assertEquals(0, GameStage.screen);
    }

    static void killAll(GameStage s) {
        for (int i = s.enemies.size - 1; i >= 0; i--) {
            ((Enemy) s.enemies.get(i)).takePiercingDamage(1 << 20);
        }
    }

    /** Job 12, and job 14's tips page: at progress 1 the confirm opens it; three presses leave. */
    @Test
    public void job12MinimapInfoTickerCratesBirds() throws Exception {
        GameStage s = battle(1, -5, -5, -3, -3, -5, -5);
        assertEquals(10, GameStage.screen);
        Host.key(-5);
        Host.key(-5);
        Host.key(-5);
        assertEquals(0, GameStage.screen);
        AnimationPlayer mini = (AnimationPlayer) f(s, "mapFrameAnim");
        Host.key(48);
        Host.ticks(3);
        assertEquals(1, mini.animIndex); // open
        Host.key(48);
        Host.ticks(3);
        assertEquals(0, mini.animIndex);
        Host.key(55);
        assertEquals(true, f(s, "showInfo"));
        Host.key(55);
        assertEquals(false, f(s, "showInfo"));
        Unit crate = null;
        boolean bird = false;
        for (int i = 0; i < 1200 && crate == null; i++) {
            killAll(s);
            Host.tick();
            bird |= s.flyers.size > 0;
            if (s.towers.size > 0) crate = (Unit) s.towers.get(0);
        }
        assertEquals(12, crate.type);
        assertTrue(bird);
        assertTrue((Integer) f(s, "tickerTick") > 0);
        while (s.cursorX != crate.posX) Host.key(s.cursorX < crate.posX ? -4 : -3);
        while (s.cursorY != crate.posY) Host.key(s.cursorY < crate.posY ? -2 : -1);
        Host.ticks(50);
        int money = s.economy.money;
        Host.key(-5); // pick up
        assertTrue(s.economy.money - money >= 50);
        assertEquals(0, s.towers.size);
        assertEquals(0, s.map.tileAt(crate.posX / 32, crate.posY / 32));
        // With the camera as far right as the cursor takes it, a bird leaves the list once it has
        // crossed the screen.
        while (s.cursorX + 32 < s.map.width()) {
            killAll(s);
            Host.key(-4);
        }
        assertTrue(s.cameraX > 0);
        s.flyers = new ActorList();
        for (int i = 0; i < 700 && s.flyers.isEmpty(); i++) {
            killAll(s);
            Host.tick();
        }
        Object flyer = s.flyers.get(0);
        Host.ticks(125);
        assertFalse(s.flyers.contains(flyer));
    }

    @Test
    public void job13PauseMenu() throws Exception {
        GameStage s = battle(0, FIELD);
        Host.key(-6);
        assertEquals(9, GameStage.screen);
        Host.key(-5); // continue
        assertEquals(0, GameStage.screen);
        Host.ticks(400); // a bird has come and gone
        Host.key(-6);
        Host.key(-2);
        Host.key(-2);
        Host.key(-5); // help
        assertEquals((byte) 3, f(s, "menuState"));
        Host.key(-4);
        assertEquals((byte) 1, f(s, "helpPage"));
        Host.key(-3);
        Host.key(-3);
        assertEquals((byte) 2, f(s, "helpPage"));
        Host.key(-2);
        assertEquals((byte) 1, f(s, "helpScroll"));
        Host.key(-7);
        for (int k : new int[] {-2, -2, -2, -5}) Host.key(k); // options
        assertEquals((byte) 4, f(s, "menuState"));
        boolean music = Host.game.musicOn;
        Host.key(-4);
        assertEquals(!music, Host.game.musicOn);
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.game.data.hintsOff);
        Host.key(-7);
        Host.key(-2);
        Host.key(-5); // restart asks
        assertEquals((byte) 1, f(s, "menuState"));
        Host.key(-7);
        assertEquals(9, GameStage.screen);
        Host.key(-2);
        Host.key(-5);
        Host.key(-5); // restart
        assertTrue(Host.reach(16, 50) && Host.reach(6, 200));
        Host.settle();
        assertEquals(1, GameStage.screen);
        for (int k : FIELD) Host.key(k);
        assertEquals(0, s.flyers.size);
        Host.ticks(200); // birds come again (the stage's timers start anew)
        assertTrue(s.flyers.size > 0);
        Host.key(-6);
        for (int k : new int[] {-1, -5, -5}) Host.key(k); // quit
        assertTrue(Host.reach(2, 200));
    }

    @Test
    public void job14TutorialGuidesTheFirstStage() throws Exception {
        GameStage s = battle(0);
        assertTrue(s.paused);
        Object tut = f(s, "tutorial");
        AnimationPlayer mini = (AnimationPlayer) f(s, "mapFrameAnim");
        boolean minimap = false;
        for (int i = 0; i < 60 && s.paused; i++) {
            int st = (Integer) f(tut, "stage");
            Host.ticks(st > 37 ? 34 : 23);
            Host.key(st == 17 ? 48 : st == 31 ? -2 : st == 33 ? -4 : -5);
            minimap |= st == 17 && mini.animIndex != 0;
            if (st == 13) {
                // both slots filled with the two open units: the OK cell
                assertArrayEquals(new byte[] {0, 2, -1, -1, -1, -1}, (byte[]) f(s, "slots"));
                assertEquals((byte) 6, f(s, "slotSel"));
            }
            if (st == 36) {
                // "a soldier was built": it was, and paid for
                assertEquals(1, s.towers.size);
                assertEquals(0, ((Unit) s.towers.get(0)).type);
                assertEquals(Host.game.data.startMoney - Unit.cost(0), s.economy.money);
            }
        }
        assertFalse(s.paused);
        assertTrue(minimap);
        assertEquals(0, GameStage.screen);
    }
}
