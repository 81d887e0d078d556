import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 15 to 18 and 25: battle results, campaign end, challenge, scores, records. */
public class ProgressTest {

    static GameStage b() {
        return Host.screen.battle;
    }

    /** From the loadout: the first free unit into slot 0, then OK and start. */
    static void fight() {
        assertTrue(Host.reach(6, 200));
        Host.settle();
        int[] keys = {-5, -5, -3, -3, -5, -5};
        for (int k : keys) {
            Host.key(k);
        }
        assertEquals(0, GameStage.screen);
    }

    /** A campaign at progress p on the map, its dialogues paged through; then the slot keys. */
    static void slot(int p, int... keys) throws Exception {
        WorldMapTest.toMap(p, true);
        WorldMapTest.page(3);
        Host.ticks(10);
        for (int k : keys) {
            Host.key(k);
        }
    }

    /** Ticks the battle; with kill, every enemy is shot down as it comes. */
    static void run(boolean kill, int end) {
        for (int n = 0; n < 20000 && GameStage.screen == 0; n++) {
            Host.tick();
            ActorList e = b().enemies;
            for (int i = e.size - 1; kill && i >= 0; i--) {
                ((Enemy) e.get(i)).takeDamage(1 << 20);
            }
        }
        assertEquals(end, GameStage.screen);
    }

    /** The result screen's two presses. */
    static void close() {
        Host.key(-5);
        Host.ticks(20);
        Host.key(-5);
    }

    /** Job 15, job 25: a replayed victory advances progress, rank, units and slots (the progress-4 dialogue by the stages won), saves, and the records survive a restart. */
    @Test
    public void job15VictoryAdvancesAndSaves() throws Exception {
        slot(3, -5); // slot 0, won before: the stage at once
        Host.game.data.hintsOff = true;
        fight();
        assertEquals(0, GameStage.stage);
        Host.key(42);
        assertEquals(0, GameStage.screen);
        run(true, 5);
        int score = Host.game.data.battleScore;
        assertTrue(score > 0);
        close();
        assertTrue(Host.reach(16, 80));
        assertTrue(Host.reach(8, 80));
        GameData d = Host.game.data;
        assertEquals(4, d.progress);
        assertEquals(4, d.rankIndex);
        assertTrue(d.unlockedArsenal()[6] && !d.unlockedArsenal()[8]);
        assertEquals(4, d.slotCount());
        // the promotion to rank 4 is congratulated on the map: population 50
        assertTrue(Host.screen.dialogueC.text.indexOf(" 50,") > 0);
        // one of stages 2 to 4 won: the second of the three progress-4 dialogues
        assertEquals((byte) 21, Host.field(Host.screen.dialogueA, "dialogueId"));
        Host.restart();
        d = Host.game.data;
        assertTrue(Host.game.hasSave && d.campaignUnderway && d.hintsOff && d.cleared[2]);
        assertEquals(4, d.progress);
        assertEquals(4, d.rankIndex);
        assertEquals(score, d.battleScores[0]);
    }

    /** Job 15: at progress 8 a victory still promotes, to rank 9 (population 170, six slots); progress stays. */
    @Test
    public void job15NinthVictoryPromotesToRankNine() throws Exception {
        slot(8, -5);
        fight();
        run(true, 5);
        close();
        assertTrue(Host.reach(16, 80));
        assertTrue(Host.reach(8, 80));
        GameData d = Host.game.data;
        assertEquals(8, d.progress);
        assertEquals(9, d.rankIndex);
        assertEquals(6, d.slotCount());
        assertTrue(Host.screen.dialogueC.text.indexOf(" 170,") > 0);
    }

    /** Job 15: defeat on a replayed stage keeps the score, clears the campaign record and goes to the menu. */
    @Test
    public void job15DefeatClearsCampaign() throws Exception {
        slot(2, -4, -5);
        fight();
        run(false, 4);
        close();
        assertTrue(Host.reach(2, 80));
        Host.restart();
        GameData d = Host.game.data;
        assertTrue(Host.game.hasSave);
        assertFalse(d.campaignUnderway || d.cleared[0]);
        assertEquals(0, d.progress);
    }

    /** Jobs 16, 17, 18: stage 7 won at progress 7 shows the credits and the unlock; challenge opens: endless stage 8, own score, population for '*'; both score tables. */
    @Test
    public void job16EndThenChallengeAndScores() throws Exception {
        slot(7, -3);
        WorldMapTest.page(-1);
        fight();
        b().waves.waveIndex = b().waves.total - 1;
        run(true, 5);
        int score = Host.game.data.battleScore;
        close();
        assertTrue(Host.reach(19, 80));
        assertTrue(Host.reach(26, 2000));
        Host.settle();
        Host.key(-5);
        assertTrue(Host.reach(2, 80));
        GameData d = Host.game.data;
        assertTrue(d.bonusUnlocked);
        assertEquals(0, d.progress);
        assertEquals(score, d.battleScores[0]);
        // what the ending leaves in memory is what the records give back after a restart
        String kept = campaign(d);
        Host.restart();
        d = Host.game.data;
        assertEquals(kept, campaign(d));
        // a new campaign opens its units by progress again; the bonus opens them all in challenge
        assertFalse(d.unlockedArsenal()[1]);
        // Job 17: the play menu's challenge item now opens stage 8
        MenuTest.cover();
        Host.key(-5);
        Host.reach(3, 80);
        Host.settle();
        Host.key(-2);
        Host.key(-5);
        fight();
        assertEquals(8, GameStage.stage);
        assertTrue(d.unlockedArsenal()[11]);
        Economy e = b().economy;
        int cap = e.popCap;
        Host.key(42);
        assertEquals(11, GameStage.screen);
        Host.key(-6);
        assertEquals(0, GameStage.screen);
        assertEquals(cap, e.popCap);
        e.addMoney(5000);
        int money = e.money;
        Host.key(42);
        Host.key(-6);
        assertEquals(cap + 5, e.popCap);
        assertEquals(money - 5000, e.money);
        b().waves.waveIndex = 30;
        for (int i = 0; i < 400; i++) {
            Host.tick();
            ActorList en = b().enemies;
            for (int k = en.size - 1; k >= 0; k--) {
                ((Enemy) en.get(k)).takeDamage(1 << 20);
            }
        }
        assertTrue(b().waves.waveIndex > 30 && !b().waves.allReleased);
        int cb = d.challengeScore;
        assertTrue(cb > 0);
        assertEquals(score, d.battleScore);
        run(false, 4);
        close();
        assertTrue(Host.reach(2, 80));
        assertEquals(cb, d.challengeScores[0]);
        // Job 18: the rank menu's two tables show the scores in their first rows
        Host.settle();
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.reach(4, 80));
        Host.settle();
        Host.key(-5);
        assertTrue(Host.reach(14, 80));
        assertEquals(digits(score), width(173));
        Host.key(-7);
        Host.settle();
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.reach(15, 80));
        assertEquals(digits(cb), width(153));
    }

    static String campaign(GameData d) {
        return d.progress + " " + d.rankIndex + " " + java.util.Arrays.toString(d.cleared) + " "
                + java.util.Arrays.toString(d.loadout) + " " + d.battleScore + " " + d.campaignUnderway + " " + d.startMoney;
    }

    static int digits(int n) {
        return String.valueOf(n).length() * 13;
    }

    /** Pixels of the digit colour in the score column of row y. */
    static int width(int y) {
        int[] s = Host.shot();
        int c = WorldMapTest.rgb("menu/menu_num"), n = 0;
        for (int x = 110; x < 240; x++) {
            n += s[y * 240 + x] == c ? 1 : 0;
        }
        return n;
    }
}
