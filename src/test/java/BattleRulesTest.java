import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10's rules (issue 6), on a battle reached through the menus (BattleTest.battle). */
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
        s.economy.addPopulation(1);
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
    public void job10ProjectileAreaDamageAndSlow() throws Exception {
        // Unit 3 (slows) placed on (3,4); its missile aimed at a at (1,1); b 32 px from a, c 64.
        GameStage s = BattleTest.battle(0, -7, -5, -4, -4, -4, -5, -3, -3, -5, -5, -5, -5, -1, -5);
        Unit u = (Unit) s.towers.get(0);
        assertEquals(3, u.type);
        s.enemies = new ActorList();
        Enemy[] e = new Enemy[3];
        int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            e[i] = new Enemy(s, s.waves, (byte) 0, 0, 1 + i % 2, 1 + i / 2 * 2);
            s.enemies.add(e[i]);
            hp[i] = (Integer) Host.field(e[i], "hp");
        }
        Projectile p = new Projectile((byte) 1, s, u.screenX, u.screenY - 8, e[0], (byte) 0, u);
        s.bullets.add(p);
        for (int i = 0; i < 50 && s.bullets.contains(p); i++) p.update();
        assertFalse(s.bullets.contains(p));
        int damage = Unit.computeDamage(3, 0);
        for (int i = 0; i < 3; i++) {
            assertEquals(i < 2 ? hp[i] - damage : hp[i], Host.field(e[i], "hp"));
            assertEquals(i < 2 ? Unit.slowDuration(3) : 0, Host.field(e[i], "slowTicks"));
        }
    }

    @Test
    public void job10LeaksCostBaseHpAndEndTheStageAtZero() throws Exception {
        GameStage s = BattleTest.battle(0, BattleTest.FIELD);
        int[] types = {2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0}; // 2 HP each for the armoured, 1 else
        int[] left = {18, 16, 14, 12, 10, 8, 6, 4, 2, 1, 0};
        for (int i = 0; i < types.length; i++) {
            s.enemies.add(new Enemy(s, s.waves, (byte) types[i], 0, s.waves.exitX, s.waves.exitY));
            Host.tick();
            assertEquals(left[i], Host.field(s, "cash"));
            assertEquals(i < 10 ? 0 : 4, GameStage.screen);
        }
        assertTrue(s.enemies.isEmpty());
    }

    @Test
    public void job10StageWonWhenAllWavesReleasedAndNoEnemyLeft() throws Exception {
        GameStage s = BattleTest.battle(0, BattleTest.FIELD);
        for (int i = 0; i < 5000 && !s.waves.ready; i++) {
            BattleTest.killAll(s);
            Host.tick();
            assertEquals(0, GameStage.screen);
        }
        assertTrue(s.waves.ready);
        assertFalse(s.enemies.isEmpty());
        Host.tick(); // an enemy is left
        assertEquals(0, GameStage.screen);
        while (!s.enemies.isEmpty()) BattleTest.killAll(s);
        Host.tick();
        assertEquals(5, GameStage.screen);
    }
}
