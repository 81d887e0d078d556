import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issues 4 and 5: the drawing rules the screens rest on (jobs 2, 10, 15 and every screen). */
public class DrawingTest {

    private static boolean painted(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return (p[0] & 0xffffff) != 0xffffff;
    }

    /** Jobs 10, 15: the HUD's numbers end at x with TOP|RIGHT (24) and start at x with TOP|LEFT (20). */
    @Test
    public void drawNumberAnchors() throws Exception {
        Host.start();
        Image img = Image.createImage(240, 320);
        Image num = Util.loadImage("game/num");
        GraphicsUtil.drawNumber(img.getGraphics(), num, 123, 100, 10, 5, 7, 1, false, 24);
        GraphicsUtil.drawNumber(img.getGraphics(), num, 45, 100, 30, 5, 7, 1, false, 20);
        // 123: three 5-px digits 1 px apart, 83..99; 45: 100..110
        assertFalse(painted(img, 82, 12));
        assertTrue(painted(img, 83, 10) && painted(img, 99, 16));
        assertFalse(painted(img, 100, 12) || painted(img, 88, 12) || painted(img, 99, 17));
        assertFalse(painted(img, 99, 32));
        assertTrue(painted(img, 100, 30) && painted(img, 110, 36));
        assertFalse(painted(img, 111, 32) || painted(img, 105, 32));
    }

    /** Jobs 2, 15: a mirrored, turned module lands where Util.rotateRect puts it, its sides swapped. */
    @Test
    public void flippedModuleLandsWhereRotateRectSays() throws Exception {
        Host.start();
        Image img = Image.createImage(240, 320);
        FrameData end = new FrameData("/game/end.sprite", Util.loadImage("game/end"));
        // frame 1: module 1 (160x16) at (-80, -28); flip 5 (mirror + quarter turn) -> 16x160 at (12, -80)
        new AnimationPlayer(end).drawFrame(img.getGraphics(), 120, 160, 1, (byte) 5);
        assertTrue(painted(img, 132, 80) && painted(img, 147, 239));
        assertFalse(painted(img, 131, 150) || painted(img, 148, 150));
        assertFalse(painted(img, 140, 79) || painted(img, 140, 240));
        assertFalse(painted(img, 60, 140));
    }

    /** Job 15 (issue 5): the victory intro clip blinks through its four steps, then the hold clip shows the banner on every paint. */
    @Test
    public void endSpriteReachesHoldClip() throws Exception {
        Host.start();
        AnimationPlayer anim = new AnimationPlayer(new FrameData("game/end.sprite", Util.loadImage("game/end")));
        anim.selectAnimation(1);
        for (int i = 0; i < 8; i++) {
            // GameStage.tickSplash, then the victory screen's paint
            if (anim.finished && anim.animIndex != 3) {
                anim.selectAnimation(3);
            }
            assertEquals(i < 4 ? 1 : 3, anim.animIndex);
            Image img = Image.createImage(240, 320);
            anim.play(img.getGraphics(), 120, 160);
            // frame 0, the 160x40 banner at y 120..159; the intro's even steps are blank
            assertEquals(i >= 4 || i % 2 == 1, painted(img, 120, 140));
        }
    }

    /** Job 2 (issue 5): the title cutscene from /cg/cg.anu steps one frame at a time and holds its last (loopIndex -1). */
    @Test
    public void titleCutsceneHoldsLastFrame() throws Exception {
        Host.fresh();
        Host.ticks(45);
        Host.key(-6);
        assertTrue(Host.reach(1, 60));
        int last = frame();
        assertEquals(0, last);
        for (int i = 0; i < 200; i++) {
            Host.tick();
            int f = frame();
            assertTrue(f == last || f == last + 1);
            last = f;
        }
        assertEquals(4, last);
        assertEquals(1, Game.state);
    }

    private static int frame() throws Exception {
        return ((Integer) Host.field(Host.screen.cgAnimation, "frame")).intValue();
    }
}
