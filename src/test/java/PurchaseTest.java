import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4 (and 25 for the activation record): the purchase gate. */
public class PurchaseTest {

    static void toPurchase() throws Exception {
        Host.toCoverMenu();
        Host.settle();
        MenuTest.go(-5, 18);
    }

    /** The left soft key sends through the stand-in; waits for its thread. */
    static void send() throws Exception {
        Host.key(-6);
        for (int i = 0; i < 300 && SmsSender.status == 4; i++) {
            Thread.sleep(10);
        }
        Host.tick();
    }

    /** "Cannot buy" and the other results: white text just above y = 160. */
    static boolean result() {
        return Host.shows(0, 140, 240, 20, 0xffffff);
    }

    // Job 4: unpaid: the send fails, "cannot buy", a key dismisses, the right soft key goes back
    // and Play still leads to the purchase; a failed second step goes back unactivated too.
    @Test
    public void job4UnpaidPurchase() throws Exception {
        toPurchase();
        assertFalse(result());
        send();
        assertEquals(2, SmsSender.status);
        assertTrue(result());
        Host.key(-5);
        assertEquals(0, SmsSender.status);
        assertFalse(result());
        assertEquals(18, Game.state);
        MenuTest.go(-7, 2);
        MenuTest.go(-5, 18);
        SmsSender.status = 1;
        MenuTest.go(-5, 29);
        send();
        assertEquals(2, SmsSender.status);
        MenuTest.go(-5, 2);
        assertFalse(Host.game.hasSave);
        MenuTest.go(-5, 18);
    }

    // Job 4, 25: paid (status 1 set by the test): screen 29, then the play menu; after a restart
    // the activation is still there and Play opens the play menu.
    @Test
    public void job4PaidPurchaseActivates() throws Exception {
        toPurchase();
        SmsSender.status = 1;
        MenuTest.go(-5, 29);
        assertFalse(Host.game.hasSave);
        SmsSender.status = 1;
        MenuTest.go(-5, 3);
        assertTrue(Host.game.hasSave);
        Host.restart();
        MenuTest.cover();
        Host.key(-5);
        assertTrue(Host.reach(3, 20));
    }
}
