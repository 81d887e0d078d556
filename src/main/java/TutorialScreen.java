/*
 * Runs a fixed, linear tutorial over the game screen. It keeps a stage number from 0 to 40 and a
 * tick counter, with handleKey deciding when the stage advances and paint drawing that stage's
 * text box, flashing highlight and pointer sprite. The two methods share stage and tick: paint
 * raises tick once per call, and handleKey reads it so that keys are ignored until a stage has
 * been shown long enough. nextStage is the only place that moves stage forward, and it resets
 * tick, so each new stage restarts both its input lockout and its drawing delays. The world
 * reference is used only to clear its paused flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance covers one pass through the tutorial. No method lowers stage or sets it back to 0
 * outside the constructor, so starting over takes a new instance.
 */
public final class TutorialScreen {

    /**
     * Current tutorial step. Both switches read it, and only nextStage raises it. Stage 40 has no
     * nextStage call, so the value stops there and never goes past the last case.
     */
    private int stage;
    /**
     * Number of paint calls since the stage last changed. It is the clock for the key lockout in
     * handleKey and for the delayed drawing in paint, and it keeps growing while a stage waits for
     * input.
     */
    private int tick;
    /**
     * Game state held by reference. This class only ever writes its paused field, and only to
     * false.
     */
    private GameStage world;
    private Image fiveImage;
    /**
     * Sprite data built from fiveImage. In this class it is used only to construct pointer.
     */
    private FrameData pressFiveSprite;
    /**
     * Animated prompt sprite. paint calls play on it each frame once a stage has been shown for
     * more than 20 ticks, or more than 30 in the last three stages.
     */
    private AnimationPlayer pointer;

    /**
     * The image is loaded first because FrameData is built from it, and the player is built from
     * FrameData. Starting at tick 0 means paint draws nothing for the first six calls and
     * handleKey ignores keys until paint has run 25 times.
     */
    public TutorialScreen(GameStage world) {
        this.world = world;
        fiveImage = Util.loadImage("worldmap/five");
        pressFiveSprite = new FrameData("/worldmap/press_five.sprite", fiveImage);
        pointer = new AnimationPlayer(pressFiveSprite);
        stage = 0;
        tick = 0;
    }

    /**
     * Returns true when the tutorial consumes the key. It returns false only when a stage that
     * sets passKeyOn advances, which lets that same key reach the game underneath.
     */
    public final boolean handleKey(int keyCode) {
        // This check runs before the lockout, so key -7 clears world.paused at every stage and at
        // every tick, even while other keys are still being swallowed.
        if (keyCode == -7) {
            world.paused = false;
        }
        // Lockout after each stage change: until paint has run 25 times, every key is swallowed
        // and reported as consumed, so a press repeated from the previous stage cannot also skip
        // this one. For example, after nextStage sets tick to 0, a key at tick 24 does nothing and
        // a key at tick 25 is handled.
        if (tick < 25) {
            return true;
        }
        // Set when the key that advanced the stage should not be reported as consumed
        boolean passKeyOn = false;
        // Each case lists the keys that advance its stage. Codes 48, 53, 54 and 56 are the MIDP
        // values for the '0', '5', '6' and '8' keys, and each is paired with one or more negative
        // device codes. A key not listed falls out of the inner switch and is consumed with no
        // effect.
        switch (stage) {
            // Stage 0 is the opening yes/no prompt. -6, -5 or 53 move on into the tutorial, while
            // -7 only clears world.paused, which the top of the method has already done.
            case 0:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        nextStage();
                        break;
                    case -7:
                        world.paused = false;
                }
                break;
            // Stages 1 to 4 accept only -5 or 53, not -6. The key that advances them is still
            // reported as consumed.
            case 1:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 2:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 3: {
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            }
            case 4: {
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            }
            // Stage 5 has no inner key switch, so any key that gets past the lockout advances it,
            // even one no other stage accepts. Stages 6, 8 and 28 work the same way.
            case 5:
                nextStage();
                break;
            case 6:
                nextStage();
                break;
            // Stage 7 is the first stage that passes its key on. The stages that do so are 7, 9,
            // 11 to 14, 17, 27, 29, 31, 33 and 35, and every other stage consumes even the key
            // that advances it.
            case 7:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        nextStage();
                        // passKeyOn is set only inside the matching key cases. A key that doesn't
                        // match leaves it false and is consumed.
                        passKeyOn = true;
                }
                break;
            // As in stages 5 and 6, any key advances this stage and is consumed.
            case 8:
                nextStage();
                break;
            case 9:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 10:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 11:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 12:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 13:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 14:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // passKeyOn is set before nextStage here, unlike the neighbouring stages.
                        // Both run in the same case with nothing in between, so the result is the
                        // same.
                        passKeyOn = true;
                        nextStage();
                }
                break;
            case 15:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 16:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 17: // Press 0
                switch (keyCode) {
                    // Only code 48 advances this stage. It has no negative alternate, unlike the
                    // stages that wait for '5'.
                    case 48:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 18:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 19:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 20:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 21:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 22:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 23:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 24:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 25:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 26:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 27: // Press 5
                switch (keyCode) {
                    // In stages 27 and 29, -7 both clears world.paused at the top of the method
                    // and advances the stage, and the key is passed on.
                    case -7:
                    case -5:
                    case 53:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            // Like stages 5, 6 and 8, this stage advances on any key.
            case 28:
                nextStage();
                break;
            case 29: // Press 5
                switch (keyCode) {
                    case -7:
                    case -5:
                    case 53:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 30:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 31: // Press 8
                switch (keyCode) {
                    // -2 is accepted alongside 56 here, as -4 is accepted alongside 54 in stage
                    // 33. The key is passed on in both stages.
                    case -2:
                    case 56:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 32:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 33: // Press 6
                switch (keyCode) {
                    case -4:
                    case 54:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 34:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 35: // Press 5
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        nextStage();
                        passKeyOn = true;
                }
                break;
            case 36:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 37:
                switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                }
                break;
            case 38:
                // The last three stages add a longer wait: tick must exceed 35, not just reach 25.
                // For example, a press at tick 30 gets past the lockout at the top but is still
                // ignored here.
                if (tick > 35) {
                    switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                    }
                }
                break;
            case 39:
                if (tick > 35) {
                    switch (keyCode) {
                    case -5:
                    case 53:
                        nextStage();
                    }
                }
                break;
            // Stage 40 never calls nextStage, so stage stays at 40. Each later -5 or 53 press
            // after tick 35 only clears world.paused again.
            case 40:
                if (tick > 35) {
                    switch (keyCode) {
                    case -5:
                    case 53:
                        world.paused = false;
                    }
                }
                break;
        }
        // The flag is inverted because the method reports whether the key was consumed. The result
        // is true except when a passing stage has just advanced.
        return !passKeyOn;
    }

    /**
     * Draws the overlay for the current stage, then counts the call in tick. tick is counted
     * whether or not anything was drawn and whether or not the stage matched a case.
     */
    public final void paint(Graphics g) {
        // Nothing is drawn for the first six calls after a stage change (tick 0 to 5), which
        // leaves a short blank gap between stages.
        if (tick > 5) {
            switch (stage) {
                case 0:
                    // Stages 0, 15 and 40 use the same frame box with last argument 3 and a single
                    // line of text. The other text stages use 20 and wrapped text.
                    GameScreen.drawFrameBox(g, 120, 160, 200, 100, 3);
                    GraphicsUtil.drawString(g, "Xem hướng dẫn?", 120, 130, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                    // The two answer labels are drawn at fixed x positions 64 and 160 on the same
                    // row, y 173.
                    GraphicsUtil.drawString(g, "Có", 64, 173, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                    GraphicsUtil.drawString(g, "không", 160, 173, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    GameScreen.drawFrameBox(g, 120, 160, 200, 100, 3);
                    // The line's top is placed half a font height above y 160. With a 16-pixel
                    // font, for example, it is drawn from y 152.
                    GraphicsUtil.drawString(g, "Chào mừng bạn đến với khu vực lực lượng quân sự:", 120, 160 - (GameView.fontHeight >> 1), 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                    // The pointer appears from tick 21, four ticks before handleKey starts
                    // accepting keys at tick 25.
                    if (tick > 20) {
                        pointer.play(g, 200, 190);
                    }
                    break;
                case 2:
                    // The highlight is drawn before the box, so the box is painted over any part
                    // of the outline it overlaps.
                    drawHighlight(g, 10, 42, 216 , 39, tick);
                    GameScreen.drawFrameBox(g, 16, 105, 206, 179, 20);
                    // tick is passed so the text drawing can depend on how long the stage has been
                    // shown. The text area is inset 10 pixels on each side of the frame box: the
                    // box is 16,105 at 206x179 and the text is 26,115 at 186x159.
                    GameScreen.drawWrappedText(g, "Trên đơn vị diện tích chơi, các đơn vị khu vực[?] Các biểu tượng đại diện cho các đơn vị chiến đấu đc chọn.",
                            26, 115, 186, 159, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 207, 264);
                    }
                    break;
                case 3:
                    // This highlight sits over the box's upper rows, and the box is drawn after
                    // it.
                    drawHighlight(g, 103, 100, 128, 101, tick);
                    GameScreen.drawFrameBox(g, 10, 217, 218, 91, 20);
                    GameScreen.drawWrappedText(g, "Dưới cùng của khu vực lưu trữ vũ khí, biểu tượng khóa nghĩa là bạn không thể sử dụng, cần phải chờ sau khi trận chiến mở.",
                            20, 227, 198, 71, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 208, 288);
                    }
                    break;
                case 4:
                    drawHighlight(g, 2, 209, 237, 88, tick);
                    GameScreen.drawFrameBox(g, 3, 77, 230, 129, 20);
                    GameScreen.drawWrappedText(g, "Dưới đây là mô tả cung cấp thông tin cơ bản", 13, 87, 210, 109, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 213, 186);
                    }
                    break;
                case 5: {
                    // Same highlight position as stage 2, with a shorter height of 32 instead of
                    // 39.
                    drawHighlight(g, 10, 42, 214 , 32, tick);
                    GameScreen.drawFrameBox(g, 10, 100, 215, 182, 20);
                    GameScreen.drawWrappedText(g, "Chơi đơn vị trong khu vực[?] Các biểu tượng đại diện cho các đơn vị chiến đấu. Đại diện của các biểu tượng bị khóa, bạn ko thể chọn.",
                            20, 110, 195, 162, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 205, 262);
                    }
                    break;
                }
                case 6: {
                    // Stage 6 reuses stage 5's box and text area without a highlight, and its
                    // pointer sits slightly higher and further left.
                    GameScreen.drawFrameBox(g, 10, 100, 215, 182, 20);
                    GameScreen.drawWrappedText(g, "Con trỏ lựa chọn đơn vị diện tích chơi? Biểu tượng nhấp vào phím mềm trái cho phép con trỏ vào khu nhà kho đơn vị. Chúng ta hãy cố gắng lên",
                            20, 110, 195, 162, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 199, 254);
                    }
                    break;
                }
                // Stage 7 draws only a flashing outline, with no text or pointer.
                case 7: {
                    drawHighlight(g, 16, 223, 209, 61, tick);
                    break;
                }
                case 8: {
                    GameScreen.drawFrameBox(g, 14, 216, 210, 79, 20);
                    GameScreen.drawWrappedText(g, "Vâng, chúng ta phải chọn những người lính bình thường.",
                            24, 226, 190, 59, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 204, 275);
                    }
                    break;
                }
                case 9: {
                    GameScreen.drawFrameBox(g, 14, 216, 210, 79, 20);
                    GameScreen.drawWrappedText(g, "Bây giờ ấn \"5\" (hoặc phím mềm bên trái)",
                            24, 226, 190, 59, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 204, 275);
                    }
                    // This outline is drawn after the box and pointer, so it sits on top of them.
                    drawHighlight(g, 102, 103, 34, 34, tick);
                    break;
                }
                case 10: {
                    GameScreen.drawFrameBox(g, 17, 91, 206, 206, 20);
                    GameScreen.drawWrappedText(g, "Vâng, các đvị đầu tiên là lính bình thường. Chúng ta sau đó có thể chọn lính tên lửa",
                            27, 101, 186, 186, tick, 0xFFFFFF);
                    // This stage has two overlay parts: the text box with its pointer and a small
                    // highlight near the top-left. The highlight is drawn between the text and the
                    // pointer.
                    drawHighlight(g, 12, 44, 34, 34, tick);
                    if (tick > 20) {
                        pointer.play(g, 203, 277);
                    }
                    break;
                }
                case 11: {
                    // Stage 11 shows two outlines and no text, and the key that advances it is
                    // passed on.
                    drawHighlight(g, 163, 103, 34, 34, tick);
                    drawHighlight(g, 16, 223, 216, 65, tick);
                    break;
                }
                case 12: { // Pressing 5
                    // This compact prompt box, with its text inset 10 pixels, is reused unchanged
                    // by stages 17 and 29.
                    GameScreen.drawFrameBox(g, 18, 219, 194, 67, 20);
                    GameScreen.drawWrappedText(g, "Bây giờ bấm phím '5'",
                            28, 229, 174, 47, tick, 0xFFFFFF);
                    drawHighlight(g, 163, 103, 34, 34, tick);
                    break;
                }
                case 13: {
                    GameScreen.drawFrameBox(g, 16, 98, 204, 185, 20);
                    GameScreen.drawWrappedText(g, "Bây giờ quân đội đã được xây dựng, con trỏ sẽ đóng lại khi tất cả các ô chứa đầy, bấm phím '5' để vào chiến trường.",
                            26, 108, 184, 165, tick, 0xFFFFFF);
                    // The highlight is drawn after the text but before the pointer.
                    drawHighlight(g, 193, 45, 34, 34, tick);
                    if (tick > 20) {
                        pointer.play(g, 200, 263);
                    }
                    break;
                }
                case 14: {
                    // Stage 14 shows two small outlines and no text. The stage before and the
                    // stage after both pass their advancing key on.
                    drawHighlight(g, 67, 169, 25, 25, tick);
                    drawHighlight(g, 1, 298, 52, 20, tick);
                    break;
                }
                case 15: {
                    // Battle screen
                    GameScreen.drawFrameBox(g, 120, 160, 200, 100, 3);
                    // Same half-font-height centring around y 160 as stage 1.
                    GraphicsUtil.drawString(g, "Đây là chiến trường.", 120, (160 - (GameView.fontHeight >> 1)), 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                    if (tick > 20) {
                        pointer.play(g, 200, 190);
                    }
                    break;
                }
                case 16: {
                    GameScreen.drawFrameBox(g, 8, 73, 226, 183, 20);
                    GameScreen.drawWrappedText(g, "Bạn có thể sử dụng phím \"0\" để mở một bản đồ nhỏ, bản đồ nhỏ có thể được sử dụng để quan sát vị trí của đối phương hoặc thấy vị trí thả dù tiếp tế chiến lược. Chúng ta hãy cố gắng lên",
                            18, 83, 206, 163, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 214, 236);
                    }
                    // The highlight is drawn after the text and pointer here, as in stages 19 and
                    // 20.
                    drawHighlight(g, 0, 15, 90, 13, tick);
                    break;
                }
                case 17: {
                    GameScreen.drawFrameBox(g, 18, 219, 194, 67, 20);
                    GameScreen.drawWrappedText(g, "Nhấn phím '0'",
                            28, 229, 174, 47, tick, 0xFFFFFF);
                    // This outline covers the same region as stage 16's, one pixel taller at 15.
                    drawHighlight(g, 0, 15, 90, 15, tick);
                    break;
                }
                case 18: {

                    GameScreen.drawFrameBox(g, 8, 73, 226, 183, 20);
                    GameScreen.drawWrappedText(g, "Vâng, chúng ta hãy nhìn vào thanh thông tin khác.",
                            18, 83, 206, 163, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 214, 236);
                    }
                    break;
                }
                case 19: {

                    GameScreen.drawFrameBox(g, 8, 73, 226, 183, 20);
                    GameScreen.drawWrappedText(g, "Thanh thông tin ở góc trên bên trái cho thấy cách bố trí của dân cư và bố trí hiện tại của dân số lớn nhất.",
                            18, 83, 206, 163, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 214, 236);
                    }
                    // The highlight runs along the top edge (y 0) and is drawn last.
                    drawHighlight(g, 19, 0, 47, 11, tick);
                    break;
                }
                case 20: {

                    GameScreen.drawFrameBox(g, 8, 73, 226, 183, 20);
                    GameScreen.drawWrappedText(g, "Dân số bên phải có thể được chi phối bởi tiền, tiền có thể có được nhờ giết chết một con quái vật, hoặc từ tiếp tế.",
                            18, 83, 206, 163, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 214, 236);
                    }
                    drawHighlight(g, 87, 0, 68, 13, tick);
                    break;
                }
                case 21: {
                    GameScreen.drawFrameBox(g, 31, 98, 180, 138, 20);
                    GameScreen.drawWrappedText(g, "Phía trên bên phải của biểu tượng cho phù hiệu của bạn, và thay đổi dựa trên thứ hạng của bạn.",
                            41, 108, 160, 118, tick, 0xFFFFFF);
                    // From stage 21 to 24 the highlight is drawn between the text and the pointer.
                    drawHighlight(g, 198, 0, 43, 18, tick);
                    if (tick > 20) {
                        pointer.play(g, 201, 226);
                    }
                    break;
                }
                case 22: {
                    GameScreen.drawFrameBox(g, 31, 98, 180, 138, 20);
                    GameScreen.drawWrappedText(g, "Hộp vuông nhấp nháy của con số này với số sóng của quái vật",
                            41, 108, 160, 118, tick, 0xFFFFFF);
                    drawHighlight(g, 59, 284, 36, 16, tick);
                    if (tick > 20) {
                        pointer.play(g, 201, 226);
                    }
                    break;
                }
                case 23: {
                    GameScreen.drawFrameBox(g, 31, 98, 180, 138, 20);
                    GameScreen.drawWrappedText(g, "Phần dưới của dữ liệu này chỉ ra rằng giá trị Máu của bạn, khi có một con quái vật đến lối ra giá trị Máu của bạn sẽ bị trừ. Trò chơi kết thúc khi hết máu.",
                            41, 108, 160, 118, tick, 0xFFFFFF);
                    drawHighlight(g, 57, 300, 49, 17, tick);
                    if (tick > 20) {
                        pointer.play(g, 201, 226);
                    }
                    break;
                }
                case 24: {
                    GameScreen.drawFrameBox(g, 31, 98, 180, 138, 20);
                    GameScreen.drawWrappedText(g, "Exp và máu sẽ giúp tăng cấp cho bạn, nó sẽ giúp tiêu diệt quái nhanh hơn",
                            41, 108, 160, 118, tick, 0xFFFFFF);
                    drawHighlight(g, 111, 301, 70, 14, tick);
                    if (tick > 20) {
                        pointer.play(g, 201, 226);
                    }
                    break;
                }
                case 25: {
                    // In this stage the highlight is drawn first, before the box. A 90x90 outline
                    // from (0,15) spans x 0 to 90, which overlaps the box starting at x 31.
                    drawHighlight(g, 0, 15, 90, 90, tick);
                    GameScreen.drawFrameBox(g, 31, 98, 180, 138, 20);
                    GameScreen.drawWrappedText(g, "Sau một khoảng thời gian một con quái vật từ vị trí điểm màu tím trên bản đồ, và đến điểm màu xanh. Trong một bản đồ nhỏ, bạn có thể thấy dòng monster.",
                            41, 108, 160, 118, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 201, 226);
                    }
                    break;
                }
                case 26: {
                    GameScreen.drawFrameBox(g, 31, 98, 180, 138, 20);
                    GameScreen.drawWrappedText(g, "Tiếp theo tôi sẽ dạy bạn làm thế nào để xây dựng quân đội riêng của họ. Nhấn phím '5', nút giữa hoặc phím mềm bên phải có thể vào giao diện xây dựng.",
                            41, 108, 160, 118, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 201, 226);
                    }
                    break;
                }
                case 27: {
                    GameScreen.drawFrameBox(g, 31, 98, 180, 138, 20);
                    GameScreen.drawWrappedText(g, "Bây giờ bấm phím '5'",
                            41, 108, 160, 118, tick, 0xFFFFFF);
                    // This stage asks for '5', and handleKey also accepts -7 or -5 here and passes
                    // the key on.
                    drawHighlight(g, 195, 300, 41, 32, tick);
                    if (tick > 20) {
                        pointer.play(g, 201, 226);
                    }
                    break;
                }
                case 28: {
                    // The highlight is drawn before the box. The pointer sits at x 132, inside
                    // this narrower left-hand box rather than at the usual right-side position.
                    drawHighlight(g, 139, 74, 74, 111, tick);
                    GameScreen.drawFrameBox(g, 6, 136, 146, 181, 20);
                    GameScreen.drawWrappedText(g, "Bây giờ chúng ta có thể thấy khu vực xây dựng trong lực lượng vũ trang đã được triển khai lực lượng, bấm các phím mũi tên để chọn quân mà bạn muốn xây dựng. Đầu tiên bạn hãy xây dựng một người lính bình thường.",
                            16, 146, 126, 161, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 132, 297);
                    }
                    break;
                }
                case 29: {
                    GameScreen.drawFrameBox(g, 18, 219, 194, 67, 20);
                    GameScreen.drawWrappedText(g, "Bây giờ bấm phím '5'",
                            28, 229, 174, 47, tick, 0xFFFFFF);
                    // The prompt box is drawn first, then a 42x42 outline at the same top-left
                    // corner as stage 28's larger highlight.
                    drawHighlight(g, 139, 74, 42, 42, tick);
                    break;
                }
                case 30: {
                    GameScreen.drawFrameBox(g, 2, 194, 236, 123, 20);
                    GameScreen.drawWrappedText(g, "Bây giờ bạn có thể đặt những người lính ở vị trí thích hợp, đơn vị không thể được xây dựng trên sông, di chuyển nó vào bờ.",
                            12, 204, 216, 103, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 218, 297);
                    }
                    break;
                }
                case 31: {
                    // Stages 31, 33 and 35 show only a small prompt box, with no pointer and no
                    // highlight.
                    GameScreen.drawFrameBox(g, 36, 215, 164, 55, 20);
                    GameScreen.drawWrappedText(g, "Nhấn phím '8'", 46, 225, 144, 35, tick, 0xFFFFFF);
                    break;
                }
                case 32: {
                    GameScreen.drawFrameBox(g, 44, 123, 152, 157, 20);
                    GameScreen.drawWrappedText(g, "Nhưng vị trí này quá gần lối ra, chúng ta cần di chuyển ở bên phải đvị.", 54, 133, 132, 137, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 176, 250);
                    }
                    break;
                }
                case 33: {
                    GameScreen.drawFrameBox(g, 36, 215, 164, 55, 20);
                    GameScreen.drawWrappedText(g, "Nhấn phím '6'", 46, 225, 144, 35, tick, 0xFFFFFF);
                    break;
                }
                case 34: {
                    GameScreen.drawFrameBox(g, 44, 123, 152, 157, 20);
                    GameScreen.drawWrappedText(g, "Đây là vị trí hợp lý hơn, và xây dựng tại đây.", 54, 133, 132, 137, tick, 0xFFFFFF);
                    if (tick > 20) {
                        // Same pointer x as stage 32, 10 pixels lower.
                        pointer.play(g, 176, 260);
                    }
                    break;
                }
                case 35: {
                    GameScreen.drawFrameBox(g, 36, 215, 164, 55, 20);
                    GameScreen.drawWrappedText(g, "Nhấn phím '5'", 46, 225, 144, 35, tick, 0xFFFFFF);
                    break;
                }
                case 36: {
                    GameScreen.drawFrameBox(g, 8, 137, 223, 122, 20);
                    GameScreen.drawWrappedText(g, "Bằng cách này, bạn xây dựng một người lính bình thường,"
                            + " các lực lượng xây dựng cần phải tiêu thụ tiền, và cần một lượng thời gian nhất định, hãy chú ý điều này.",
                            18, 147, 203, 102, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 211, 239);
                    }
                    break;
                }
                case 37: {
                    GameScreen.drawFrameBox(g, 8, 137, 223, 122, 20);
                    // The text width here is 195, narrower than the 203 used by the other stages
                    // that share this box.
                    GameScreen.drawWrappedText(g, "Di chuyển con trỏ vuông phím 5 hoặc nút hướng, sẽ ra bảng điều khiển của đvị."
                            + " Có thể nâng cấp để các đơn vị đạt được hiệu suất cao hơn, nhưng cũng có thể được bán để trả lại tiền. Xem thông tin đơn vị hiện tại",
                            18, 147, 195, 102, tick, 0xFFFFFF);
                    if (tick > 20) {
                        pointer.play(g, 211, 239);
                    }
                    break;
                }
                case 38: {
                    GameScreen.drawFrameBox(g, 8, 137, 223, 122, 20);
                    GameScreen.drawWrappedText(g, "Kẻ thù đang tới, các hoạt động cơ bản kết thúc ở đây. Nếu bạn cần giúp đỡ trong trò chơi, hãy kiểm tra 'Trợ giúp' trong menu.",
                            18, 147, 203, 102, tick, 0xFFFFFF);
                    // The pointer appears only after tick 30 here. handleKey needs tick above 35
                    // in this stage, so the pointer shows for ticks 31 to 35 before a key can act.
                    if (tick > 30) {
                        pointer.play(g, 211, 239);
                    }
                    break;
                }
                case 39: {
                    GameScreen.drawFrameBox(g, 8, 137, 223, 122, 20);
                    GameScreen.drawWrappedText(g, "Bạn cũng cần phải bổ sung quân đội, nhanh chóng triển khai Grenadiers.",
                            18, 147, 203, 102, tick, 0xFFFFFF);
                    if (tick > 30) {
                        pointer.play(g, 211, 239);
                    }
                    break;
                }
                case 40: {
                    GameScreen.drawFrameBox(g, 120, 160, 200, 100, 3);
                    GraphicsUtil.drawString(g, "Bắt đầu để chống lại kẻ thù!", 120, 160 - (GameView.fontHeight >> 1), 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                    if (tick > 30) {
                        pointer.play(g, 210, 200);
                    }
                    break;
                }
            }
            }

        // This runs on every call, including the blank ones, so all the delays above count paint
        // calls, not visible frames.
        tick++;
    }

    /**
     * Resetting tick restarts, for the new stage, the 25-tick key lockout, the six-call blank gap
     * and the pointer delay. There is no upper-bound check, and handleKey never calls this from
     * stage 40.
     */
    private void nextStage() {
        ++stage;
        tick = 0;
    }

    // Three nested outlines, cyan on every fourth tick and red otherwise, so the area flashes
    private static void drawHighlight(Graphics g, int x, int y, int w, int h, int tick) {
        // Each layer grows one pixel outward on every side. For example, a box at (10,42) of
        // 216x39 gets outlines at (9,41) of 218x41 and (8,40) of 220x43. Because paint raises tick
        // each call, the colour changes from frame to frame.
        if (tick % 4 == 0) {
            GraphicsUtil.drawBox(g, x, y, w, h, 0xFFFF);
            GraphicsUtil.drawBox(g, x - 1, y - 1, w + 2, h + 2, 0xFFFF);
            GraphicsUtil.drawBox(g, x - 2, y - 2, w + 4, h + 4, 0xFFFF);
        } else {
            GraphicsUtil.drawBox(g, x, y, w, h, 0xFF0000);
            GraphicsUtil.drawBox(g, x - 1, y - 1, w + 2, h + 2, 0xFF0000);
            GraphicsUtil.drawBox(g, x - 2, y - 2, w + 4, h + 4, 0xFF0000);
        }
    }
}
