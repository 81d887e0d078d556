import static org.junit.Assert.*;

import org.junit.Test;

/** The battle rules of jobs 10 and 12, on a battle reached through the menus (BattleTest.battle). */
public class BattleRulesTest {

    @Test
    public void job10PlacementByFootprintMoneyAndPopulation() throws Exception {
        // Progress 2: units 0 and 5 (2x2) into the slots, then the field; cursor on water (3,5).
        GameStage s = BattleTest.battle(2, -5, -5, -5, -2, -5, -3, -3, -3, -5, -5);
        assertEquals(0, GameStage.screen);
        Host.key(-5);
        Host.key(-4); // unit 5
        Host.key(-5);
        Host.key(-1);
        Host.key(-5); // (3,4): its lower row lies on water
        assertEquals(0, s.towers.size);
        Host.key(-1);
        Host.key(-5); // (3,3): four ground cells
        assertEquals(1, s.towers.size);
        for (int c = 0; c < 4; c++) assertEquals(15, s.map.tileAt(3 + c % 2, 3 + c / 2));
        s.economy.popCap = s.economy.population; // the population full
        for (int k : new int[] {-2, -2, -5, -3, -5}) Host.key(k); // unit 0
        assertEquals(true, Host.field(s, "msgNoPop"));
        assertEquals(2, GameStage.screen);
        s.economy.raisePopCap(1);
        for (int k : new int[] {-5, -4, -1, -5}) Host.key(k); // on (4,4)
        assertEquals(1, s.towers.size);
        Host.key(-2);
        Host.key(-5); // (4,5)
        assertEquals(2, s.towers.size);
        assertEquals(Unit.popNeed(0) + Unit.popNeed(5), s.economy.population);
        int money = s.economy.money; // now short of unit 0
        for (int k : new int[] {-2, -5, -5}) Host.key(k);
        assertEquals(true, Host.field(s, "msgNoCash"));
        assertEquals(2, GameStage.screen);
        assertEquals(money, s.economy.money);
    }

    @Test
    public void job10ShellsHitTheAreaAndOnlyTheSlowerSlows() throws Exception {
        // Progress 3: units 3 (slows) and 5 (large area, no effect) into the slots; 5 built on
        // (3,3), 3 on (4,5).
        GameStage s = BattleTest.battle(3, -5, -4, -4, -4, -5, -5, -4, -4, -4, -4, -4, -5, -3, -3, -3, -5, -5);
        s.economy.addMoney(1000);
        for (int k : new int[] {-5, -4, -5, -1, -1, -5, -2, -2, -4, -5, -3, -5, -5}) Host.key(k);
        Unit heavy = (Unit) s.towers.get(0), slower = (Unit) s.towers.get(1);
        assertEquals(5, heavy.type);
        assertEquals(3, slower.type);
        // The slower's missile aimed at a at (1,1); b 32 px from a, c 64; the heavy gun's shell at
        // the armoured d of wave 6 far from them.
        s.enemies = new ActorList();
        Enemy[] e = new Enemy[4];
        int[] hp = new int[4];
        for (int i = 0; i < 4; i++) {
            e[i] = i < 3 ? new Enemy(s, s.waves, (byte) 0, 0, 1 + i % 2, 1 + i / 2 * 2) : new Enemy(s, s.waves, (byte) 2, 6, 8, 8);
            s.enemies.add(e[i]);
            hp[i] = (Integer) Host.field(e[i], "hp");
        }
        Projectile[] shots = {new Projectile((byte) 1, s, slower.centerX, slower.centerY - 8, e[0], (byte) 0, slower),
                new Projectile((byte) 0, s, heavy.centerX, heavy.centerY - 8, e[3], (byte) 0, heavy)};
        for (Projectile p : shots) {
            s.bullets.add(p);
            for (int i = 0; i < 50 && s.bullets.contains(p); i++) p.update();
            assertFalse(s.bullets.contains(p));
        }
        int damage = Unit.computeDamage(3, 0);
        for (int i = 0; i < 3; i++) {
            assertEquals(i < 2 ? hp[i] - damage : hp[i], Host.field(e[i], "hp"));
            assertEquals(i < 2 ? Unit.slowDuration(3) : 0, Host.field(e[i], "slowTicks"));
        }
        int armour = Enemy.defenseOf(2, 6);
        assertEquals(hp[3] - (Unit.computeDamage(5, 0) - armour), Host.field(e[3], "hp"));
        assertEquals(0, Host.field(e[3], "slowTicks"));
        assertEquals(armour, Host.field(e[3], "armour"));
    }

    @Test
    public void job12MinimapShowsEveryFootprint() throws Exception {
        // Progress 5: the anti-aircraft gun (8, 2x2) alone, built on (3,3).
        GameStage s = BattleTest.battle(5, -5, -2, -2, -5, -3, -3, -5, -5, -5, -5, -1, -1, -5);
        assertEquals(8, ((Unit) s.towers.get(0)).type);
        Host.key(48);
        Host.ticks(3);
        // 2 px a tile from (5, 20): the 4x4 mark's far corner lies 3 px beyond (3,3)'s point.
        int x = 11 + (Integer) Host.field(s, "mapOffsetX") + 3, y = 26 + (Integer) Host.field(s, "mapOffsetY") + 3;
        assertTrue(Host.shows(x, y, 1, 1, 15964160));
    }

    @Test
    public void job10StageWonWhenAllWavesReleasedAndNoEnemyLeft() throws Exception {
        GameStage s = BattleTest.battle(0, BattleTest.FIELD);
        for (int i = 0; i < 5000 && !s.waves.allReleased; i++) {
            BattleTest.killAll(s);
            Host.tick();
            assertEquals(0, GameStage.screen);
        }
        assertTrue(s.waves.allReleased);
        assertFalse(s.enemies.isEmpty());
        Host.tick(); // an enemy is left
        assertEquals(0, GameStage.screen);
        while (!s.enemies.isEmpty()) BattleTest.killAll(s);
        Host.tick();
        assertEquals(5, GameStage.screen);
    }
}
