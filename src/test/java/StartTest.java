import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the host starts _Project; two logos, the sound prompt, then the title. */
public class StartTest {

    @Test
    public void introReachesSoundPromptThenTitle() throws Exception {
        Host.fresh();
        assertEquals(0, Game.state);
        Host.ticks(45);
        assertEquals(2, ((Integer) Host.field(Host.screen, "introPhase")).intValue());
        Host.key(-6);
        assertTrue(Host.reach(1, 60));
        assertTrue(Host.game.musicOn);
    }
}
