/*
 * Runs every screen as a state machine on Game.state. changeState frees the old screen's images
 * with unloadResources and loads the new screen's with loadResources. paint draws the current
 * screen and then any transition overlay, handleInput turns taps and key codes into per-state
 * actions, and updateTick advances per-state timers. Many moves go through startGame, which stores
 * Game.pendingState and starts a covering transition; updateEffectTimer swaps states once that
 * pass ends and then plays it in reverse. game.counter is the shared per-screen clock that ticks
 * raise and that drawing and input read. World map and stage assets load in steps on the loading
 * screen (16).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// GameScreen — rendering, input handling, state ticks and visual effects
// ============================================================================

public final class GameScreen {

    // ===== Core references =====
    public Graphics graphics;
    /**
     * Holds the shared fields that every draw, input and tick method here reads and writes:
     * counter, index, menuItemNumber, the text pages and the saved data in game.data.
     */
    public Game game;
    /**
     * Created in init before the first changeState. State 6 draws and ticks through it, passes it
     * key presses and releases, and hands it stage loading in steps during the loading screen.
     */
    public GameStage battle;                // The battle (towers/enemies)
    /**
     * Loaded at loading step 25 and passed to every DialogueReader built there. Cleared when the
     * world map state is unloaded, together with the readers.
     */
    private Image[] actorImages;            // Shared actor portrait set
    /**
     * dialogueA is drawn in map mode 0 and dialogueB in mode 1, just before a stage. dialogueC,
     * mode 2, is built only when progress is nonzero. All three are built at loading step 25 and
     * released when the world map is unloaded.
     */
    public DialogueReader dialogueA;        // Dialogue reader A
    public DialogueReader dialogueB;        // Dialogue reader B
    public DialogueReader dialogueC;        // Dialogue reader C

    // ===== Credits scroll text state =====
    private String creditsText;
    /**
     * Credits text wrapped to 200 px in loadResources. Its line count sets how long the credits
     * scroll lasts.
     */
    private String[] infoLines;
    /**
     * Pixels the credits move per tick. scrollLength is divided by it, so the tick count matches
     * the pixel distance the text travels.
     */
    private int scrollFactor;
    /**
     * Ticks until the last credits line has left the top, (lines × fontHeight + 320) /
     * scrollFactor. With 40 lines of 16 px that is (640 + 320) / 2 = 480, and tickCreditsList
     * leaves the credits when counter equals it.
     */
    private int scrollLength;
    private int scrollOffset;

    // ===== Screen shake =====
    private int shakeX;
    /**
     * shakeX and shakeY are pixel offsets added to every world-map layer. tickWorldMap alternates
     * them between −5 and +5 while the active dialogue shows a blank page and sets them back to 0
     * otherwise.
     */
    private int shakeY;
    /**
     * Set from the active dialogue's isBlankPage on each world-map tick. updateWorldMap ignores
     * all keys while it is true.
     */
    private boolean shaking;
    /**
     * Only its parity is used: even ticks shake to −5, odd ticks to +5.
     */
    private int shakeCount;

    // ===== General state =====
    public byte nextState;                  // state to enter after loading
    /**
     * tickLoadAssets switches on it to choose the world map (8) or stage (6) load sequence. Any
     * other value makes the loading screen count forever without leaving.
     */
    public byte returnState;                // state that started the loading
    /**
     * drawQuitConfirm shows its extra message when this is 5. tickMenuCover sets 28 and
     * tickRestartMenu sets 16 when they open the confirm screen.
     */
    public byte yesState;                   // state the yes/no screen's "yes" stands for
    /**
     * Also decides what "yes" does in tickQuitConfirm. 20 means the restart path, where yes starts
     * a new campaign, and any other value makes yes shut the application down.
     */
    public byte noState;                    // state the yes/no screen's "no" returns to
    /**
     * Copied from game.index when a map slot is chosen, or set to 8 by the second play-menu entry.
     * tickLoadAssets passes it to battle.setStage at loading step 5.
     */
    public byte stageIndex;                 // current stage
    /**
     * 0 shows dialogue A, 1 dialogue B before a stage, 2 dialogue C, 3 slot selection, and 4 only
     * the text frame. drawWorldMap, updateWorldMap and tickWorldMap each switch on it.
     */
    public byte mapMode;                    // world map sub-mode
    public byte storyPage;                 // story cutscene sub-state
    /**
     * updateStory lets OK skip ahead only while this is true, and each page change clears it
     * again.
     */
    public static boolean canTurnPage;      // the story page has fully scrolled in

    // ===== Image references =====
    private Image logoCover, logoMale;
    /**
     * Built from cgFile at 120,160 for the CG screen. drawPressAnyKey draws it and steps it one
     * frame per paint.
     */
    public Animation2 cgAnimation;
    public Cutscene cgFile;
    private Image pressAnyKeyImage;
    private Image okButton, backButton, skipButton;
    private Image menuBackground;
    private Image menuListImage, menuListThree, menuListTwo;
    private Image[] coverImages;
    private Image battleModeImage, challengeModeImage, battleScoreImage;
    private Image challengeScoreImage, rankImage, scoreImage;
    private Image numberImage, yesImage, noImage;
    private Image cgImage1, cgImage2, cgImage3;
    private String storyText1, storyText2, storyText3;
    public Image upArrow, downArrow, leftArrow, rightArrow;
    private Image easyImage, normalImage, hardImage;
    private Image menuOptionsImage, menuHelpImage, restartImage;
    private Image continueImage, menuCursor;
    private Image laserPointImage;
    private FrameData laserPointSprite;
    /**
     * Laser-pointer animation on the list menus. Their ticks select animation 0 at counter 1 and 2
     * at counter 5, input selects 3 on a confirmed choice, and the ticks select 1 at leaveTicks 4.
     * Each list menu builds its own in loadResources and clears it on unload.
     */
    public AnimationPlayer pointerA;
    private Image frameImage;
    private FrameData frameSprite;
    /**
     * Text-frame animation. Message boxes select animation 2 and plain text screens 3. Draw code
     * checks animIndex first, so selectAnimation runs only when the animation actually has to
     * change.
     */
    public AnimationPlayer frameAnimation;
    private Image worldMapImage, mapFrameImage;
    private Image mapCursorRedImage, mapCursorBlueImage, stageSelectImage;
    private FrameData mapCursorRedSprite, mapCursorBlueSprite, stageSelectSprite;
    /**
     * Red marks cleared slots, blue marks enabled slots that are not cleared, and
     * mapCursorAnimation marks the selected slot in mode 3. All three are built at loading step
     * 15.
     */
    public AnimationPlayer mapCursorRed, mapCursorBlue, mapCursorAnimation;
    private Image lockImage;
    private Image copyrightImage;
    private Image coverImage;
    private Image askSoundImage;
    private Image exitBackImage;

    // ===== Intro state =====
    private int introPhase;            // 0/1 = logos, 2 = sound prompt, 3 = done
    /**
     * Passed to game.openUrl by the exit screen's left soft key, just before shutdown.
     */
    private String moreGamesUrl = "http://games.example/gamecms/go/jpgd";

    // ===== Transition effect state =====
    public byte effectType;
    /**
     * While true, updateTick freezes the state ticks and handleInput discards input unless the
     * game is paused.
     */
    public boolean effectActive;
    /**
     * false marks the forward pass that covers the screen and true the pass that uncovers it. The
     * pending state swap happens between the two.
     */
    public boolean effectReverse;
    /**
     * Set per type by setEffect. updateEffectTimer lets effectTimer run up to effectDuration + 1
     * before it ends a pass.
     */
    public int effectDuration;
    /**
     * Stripe size in pixels for the layouts across the width (H) and down the height (V), and the
     * pixels a stripe grows per tick. setEffect fills only the pair or pairs its type uses.
     */
    private int stripeSizeH, stripeSizeV;
    private int stripeStepH, stripeStepV;
    private int effectColor;
    public int effectTimer;

    // ===== Input =====
    public int keyCode;
    /**
     * Key released this frame. Only the stage state acts on it, and handleInput clears it each
     * frame.
     */
    public int releasedKey;
    /**
     * Last tap stored by setPointer. A 0 in either coordinate counts as no tap, and handleInput
     * clears both once the tap is handled.
     */
    private int pointerX, pointerY;

    // ===== Pause / menu selection state =====
    public boolean pausedFlag;
    /**
     * Moved one view at a time by the purchase input handlers, within the height of the purchase
     * text page.
     */
    public int scrollPos;
    /**
     * Set when a list-menu choice is confirmed. It blocks further menu input and hides the list
     * while the tick counts leaveTicks toward acting on the choice.
     */
    public boolean leaving;
    /**
     * Counts ticks since leaving was set. The pointer animation switches at 4 and the menu acts on
     * the choice from 7 on.
     */
    public int leaveTicks;
    /**
     * Marks that the confirmed choice was the right soft key rather than a list entry, so the menu
     * tick goes back instead of acting on game.index.
     */
    public boolean backSelected;

    // ===== Static initializer =====
    static {
        // Loading the class also clears canTurnPage through cinitclone.
        Static.regClass(4);
        cinitclone();
    }

    public static void cinitclone() {
        // canTurnPage is static because the static drawScrollText sets it. It has to be cleared
        // before each story page.
        canTurnPage = false;
    }

    // ========================================================================
    // Initialization
    // ========================================================================

    public final void init(Game game) {
        // Must run before any paint or tick, because every method here reads game, and
        // changeState(0) below already needs both game and battle.
        this.game = game;
        // The battle is created before the first changeState, because unloading the stage state
        // calls into it.
        battle = new GameStage(this, game);
        // The intro is entered through the normal unload and load path, so loadResources(0) loads
        // the logos and resets game.counter and introPhase.
        changeState((byte) 0);
        shakeX = 0;
        shakeY = 0;
        shaking = false;
    }

    public final void startGame(byte next) {
        // pendingState is a static field of Game, so only one pending swap exists. A second
        // startGame before the swap would replace both the target and the running effect, since
        // setEffect resets effectTimer to 0.
        Game.pendingState = next;
        // The state is not changed here. pendingState is stored, and updateEffectTimer enters it
        // once the forward pass has covered the screen. Callers that also set nextState or
        // returnState right after this call still beat the swap, which happens ticks later.
        setEffect(Util.randomInt(5) + 1, false);
    }

    // ========================================================================
    // State transitions & resource management
    // ========================================================================

    public final void changeState(byte newState) {
        // Decides whether the old screen's images are freed. Only the move from the cover menu (2)
        // to the purchase screen (18) keeps them.
        boolean allowUnload = true;

        // Pre-transition cleanup
        switch (Game.state) {
            case 18: // PURCHASE
                game.stopMusic();
                game.skipInput = false;
                break;
            case 2: // MENU_COVER
                if (newState == 18) {
                    allowUnload = false;
                }
                break;
            case 11: // MENU_OPTIONS: the guide choice is kept in record 2
                game.setPhase((byte) 2);
                break;
            case 29: // PURCHASE (alternate)
                game.stopMusic();
                game.skipInput = false;
                break;
        }

        if (allowUnload) {
            unloadResources(Game.state);
        }

        // Pre-load setup
        switch (newState) {
            // Both purchase states clear skipInput and load their own text set through
            // game.loadText before they are drawn. drawPurchase then points pageIndex at it each
            // frame.
            case 18: // PURCHASE
                game.skipInput = false;
                game.loadText((byte) 9);
                break;
            case 2: // MENU_COVER
                if (Game.state == 18) {
                }
                break;
            case 29: // PURCHASE (alternate)
                game.skipInput = false;
                game.loadText((byte) 4);
                break;
        }

        // Loads the new screen's images while Game.state still holds the old value; the next line
        // switches it.
        loadResources(newState);
        game.setState(newState);
    }

    public final void loadResources(byte state) {
        // A garbage collection is requested first so the images about to load have room. Each case
        // sets only the fields its draw method reads, and states with no case load nothing.
        System.gc();
        switch (state) {
            case 0: // INTRO
                try {
                    coverImage = Util.loadImage("logo/cover");
                    askSoundImage = Util.loadImage("logo/soundAsk");
                    logoMale = Util.loadImage("logo/logo_m");
                    logoCover = Util.loadImage("logo/logo_c");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Intro timing starts from zero here: tickIntro counts counter to 20 for each logo
                // phase.
                game.counter = 0;
                introPhase = 0;
                break;

            case 1: // CG_SCREEN
                GameView.messageLog.addMessage("Loading CG");
                pressAnyKeyImage = Util.loadImage("pressanykey");
                try {
                    // The CG animation file is read through the shared ImageLoader. A failure is
                    // only printed, and the code goes on to build the animation.
                    cgFile = FileLoader.loadFile(
                            "/cg/cg.anu", false, ImageLoader.getInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cgAnimation = new Animation2(cgFile, 120, 160);
                // loopIndex −1 and frame 0 set up the animation before drawPressAnyKey starts
                // stepping it.
                cgAnimation.loopIndex = -1;
                cgAnimation.setFrame(0);
                // Track 1 is released and prepared again before a player is created on it. The
                // player's loop count of −1 makes it repeat without end, and then it starts.
                game.releaseTrack((byte) 1);
                game.prepareTrack((byte) 1);
                game.createPlayer((byte) 1, (byte) 1);
                if (game.player != null) game.player.setLoopCount(-1);
                game.playTrack((byte) 1);
                break;

            case 2: { // MENU_COVER
                GameView.messageLog.addMessage("Loading Cover");
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                menuListImage = Util.loadImage("menu/menu_list_7");
                menuCursor = Util.loadImage("menu/menu_cursor");
                // Six entries, menu_cover0 to menu_cover5, drawn 24 px apart. The six cases in
                // tickMenuCover match them in order.
                coverImages = new Image[6];
                for (int i = 0; i < coverImages.length; i++) {
                    coverImages[i] = Util.loadImage("menu/menu_cover" + i);
                }
                laserPointImage = Util.loadImage("menu/menu_laserpoint");
                laserPointSprite = new FrameData(
                        "/menu/menu_laserpoint.sprite", laserPointImage);
                pointerA = new AnimationPlayer(laserPointSprite);
                pointerA.selectAnimation(1);
                break;
            }

            case 3: { // MENU_PLAY
                GameView.messageLog.addMessage("Loading MenuPlay");
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                menuListTwo = Util.loadImage("menu/menu_list_2");
                menuCursor = Util.loadImage("menu/menu_cursor");
                battleModeImage = Util.loadImage("menu/battle_mode");
                challengeModeImage = Util.loadImage("menu/challenge_mode");
                lockImage = Util.loadImage("menu/menu_lock");
                laserPointImage = Util.loadImage("menu/menu_laserpoint");
                laserPointSprite = new FrameData(
                        "/menu/menu_laserpoint.sprite", laserPointImage);
                pointerA = new AnimationPlayer(laserPointSprite);
                // The frame for the lock message loads only while the bonus mode is locked,
                // because drawMenuPlay reads frameAnimation only in that case.
                if (!game.data.bonusUnlocked) {
                    frameImage = Util.loadImage("frame");
                    frameSprite = new FrameData("/frame.sprite", frameImage);
                    frameAnimation = new AnimationPlayer(frameSprite);
                    frameAnimation.selectAnimation(2);
                }
                pointerA.selectAnimation(1);
                break;
            }

            case 4: { // MENU_RANK
                GameView.messageLog.addMessage("Loading Rank");
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                menuListTwo = Util.loadImage("menu/menu_list_2");
                menuCursor = Util.loadImage("menu/menu_cursor");
                battleScoreImage = Util.loadImage("menu/battle_score");
                challengeScoreImage = Util.loadImage("menu/challenge_score");
                laserPointImage = Util.loadImage("menu/menu_laserpoint");
                laserPointSprite = new FrameData(
                        "/menu/menu_laserpoint.sprite", laserPointImage);
                pointerA = new AnimationPlayer(laserPointSprite);
                pointerA.selectAnimation(1);
                break;
            }

            case 5: { // MORE_GAMES
                GameView.messageLog.addMessage("Loading More Games");
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                frameAnimation.selectAnimation(3);
                break;
            }

            case 6: // STAGE
                // Stage resources are loaded during LOADING_ASSETS
                break;

            case 7: // CHALLENGE (placeholder)
                break;

            // No world map images load here. tickLoadAssets loads them during state 16 with
            // nextState 8, so state 8 has to be entered through the loading screen.
            case 8: // WORLDMAP
                GameView.messageLog.addMessage("Loading worldMap");
                break;

            case 9:
                break;

            case 11: { // MENU_OPTIONS
                GameView.messageLog.addMessage("Loading Options");
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                menuOptionsImage = Util.loadImage("menu/menu_options");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                frameAnimation.selectAnimation(3);
                break;
            }

            case 12: { // MENU_HELP
                GameView.messageLog.addMessage("Loading Help");
                // Help uses text set 1. drawHelp and updateHelp page through game.pages with
                // pageIndex and pageStart.
                game.loadText((byte) 1);
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                menuHelpImage = Util.loadImage("menu/menu_help");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                upArrow = Util.loadImage("menu/up_arrow");
                downArrow = Util.loadImage("menu/down_arrow");
                leftArrow = Util.loadImage("menu/left_arrow");
                rightArrow = Util.loadImage("menu/right_arrow");
                frameAnimation.selectAnimation(3);
                break;
            }

            case 13: { // MENU_ABOUT
                GameView.messageLog.addMessage("Loading About");
                // About uses text set 2, drawn by drawTextLines with anchor 20.
                game.loadText((byte) 2);
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                frameAnimation.selectAnimation(3);
                break;
            }

            case 14: { // MENU_SCORE1
                GameView.messageLog.addMessage("Loading BattleScore");
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                battleScoreImage = Util.loadImage("menu/battle_score");
                rankImage = Util.loadImage("menu/menu_rank");
                scoreImage = Util.loadImage("menu/menu_score");
                numberImage = Util.loadImage("menu/menu_num");
                frameAnimation.selectAnimation(3);
                break;
            }

            case 15: { // MENU_SCORE2
                GameView.messageLog.addMessage("Loading ChallengeScore");
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                challengeScoreImage = Util.loadImage("menu/challenge_score");
                rankImage = Util.loadImage("menu/menu_rank");
                scoreImage = Util.loadImage("menu/menu_score");
                numberImage = Util.loadImage("menu/menu_num");
                frameAnimation.selectAnimation(3);
                break;
            }

            case 16: // LOADING_ASSETS
                GameView.messageLog.addMessage("Loading loading");
                // The loading screen uses text set 8, which drawTextLines draws in white only in
                // this state.
                game.loadText((byte) 8);
                break;

            case 19: // CREDITS
                // Credits come from a text resource and are wrapped once here. The + 320 in
                // scrollLength lets the text start below the bottom edge and end fully above the
                // top.
                creditsText = Util.readTextResource("info_end.bmt");
                infoLines = Util.wrapText(creditsText, GameView.font, 200);
                scrollFactor = 2;
                scrollLength = (infoLines.length * GameView.fontHeight + 320)
                        / scrollFactor;
                break;

            case 20: { // RESTART / CONTINUE
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                menuListTwo = Util.loadImage("menu/menu_list_2");
                menuCursor = Util.loadImage("menu/menu_cursor");
                restartImage = Util.loadImage("menu/menu_restart");
                continueImage = Util.loadImage("menu/menu_continue");
                laserPointImage = Util.loadImage("menu/menu_laserpoint");
                laserPointSprite = new FrameData(
                        "/menu/menu_laserpoint.sprite", laserPointImage);
                pointerA = new AnimationPlayer(laserPointSprite);
                pointerA.selectAnimation(1);
                break;
            }

            case 21: { // YES / NO CONFIRM
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                menuListTwo = Util.loadImage("menu/menu_list_2");
                menuCursor = Util.loadImage("menu/menu_cursor");
                yesImage = Util.loadImage("menu/menu_yes");
                noImage = Util.loadImage("menu/menu_no");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                frameAnimation.selectAnimation(2);
                laserPointImage = Util.loadImage("menu/menu_laserpoint");
                laserPointSprite = new FrameData(
                        "/menu/menu_laserpoint.sprite", laserPointImage);
                pointerA = new AnimationPlayer(laserPointSprite);
                pointerA.selectAnimation(1);
                break;
            }

            case 24: { // DIFFICULTY
                menuBackground = Util.loadImage("menu/menu_background");
                okButton = Util.loadImage("button_OK");
                backButton = Util.loadImage("button_back");
                menuListThree = Util.loadImage("menu/menu_list_3");
                menuCursor = Util.loadImage("menu/menu_cursor");
                easyImage = Util.loadImage("menu/easy");
                normalImage = Util.loadImage("menu/normal");
                hardImage = Util.loadImage("menu/hard");
                frameImage = Util.loadImage("frame");
                frameSprite = new FrameData("/frame.sprite", frameImage);
                frameAnimation = new AnimationPlayer(frameSprite);
                frameAnimation.selectAnimation(2);
                laserPointImage = Util.loadImage("menu/menu_laserpoint");
                laserPointSprite = new FrameData(
                        "/menu/menu_laserpoint.sprite", laserPointImage);
                pointerA = new AnimationPlayer(laserPointSprite);
                pointerA.selectAnimation(1);
                lockImage = Util.loadImage("menu/menu_lock");
                break;
            }

            case 25:
                copyrightImage = Util.loadImage("copyright");
                // fall through
            case 26:
                break;

            case 27: // STORY
                // Three CG images, each with one story text, that drawStory shows as pages 0 to 2.
                // The skip button is drawn only on the last page.
                skipButton = Util.loadImage("button_skip");
                cgImage1 = Util.loadImage("cg/cg_image1");
                cgImage2 = Util.loadImage("cg/cg_image2");
                cgImage3 = Util.loadImage("cg/cg_image3");
                storyText1 = "N\u0103m 2012, qu\u00ea h\u01b0\u01a1ng c\u1ee7a s\u1ef1 s\u1ed1ng c\u00f2n c\u1ee7a nh\u00e2n lo\u1ea1i \u0111\u00e3 l\u00e0 m\u1ed9t m\u1ed1i \u0111e d\u1ecda nghi\u00eam tr\u1ecdng cho ng\u01b0\u1eddi n\u01b0\u1edbc ngo\u00e0i thi\u00ean h\u00e0, m\u1ed9t s\u1ed1 l\u01b0\u1ee3ng l\u1edbn c\u1ee7a cu\u1ed9c s\u1ed1ng ngo\u00e0i tr\u00e1i \u0111\u1ea5t th\u00f4ng qua c\u00e1c Stargate m\u1ed9t d\u00f2ng \u1ed5n \u0111\u1ecbnh v\u00e0o Tr\u00e1i \u0111\u1ea5t, h\u00e0nh tinh c\u1ee7a ch\u00fang ta \u0111ang ph\u1ea3i \u0111\u1ed1i m\u1eb7t v\u1edbi m\u1ed9t th\u1ea3m h\u1ecda ch\u01b0a t\u1eebng c\u00f3.";
                storyText2 = "Qu\u00e2n \u0111\u1ed9i t\u1ed1t nh\u1ea5t tr\u00ean th\u1ebf gi\u1edbi tri\u1ec3n khai t\u1edbi v\u00f9ng V\u1ecbnh Aden, x\u00e2y d\u1ef1ng tuy\u1ebfn ph\u00f2ng th\u1ee7 t\u1ea1i \u0111\u00e2y.m\u1ee5c \u0111\u00edch l\u00e0 \u0111\u1ec3 ng\u0103n ch\u1eb7n s\u1ef1 x\u00e2m l\u01b0\u1ee3c n\u00e0y ...";
                storyText3 = "Tuy nhi\u00ean, do nh\u1eefng nh\u01b0\u1ee3c \u0111i\u1ec3m c\u1ee7a c\u00f4ng ngh\u1ec7 v\u00e0 s\u1ed1 l\u01b0\u1ee3ng, ko th\u1ec3 ho\u00e0n to\u00e0n ti\u00eau di\u1ec7t nh\u1eefng sinh v\u1eadt n\u00e0y, qu\u00e2n \u0111\u1ed9i c\u1ee7a ch\u00fang ta b\u1ecb ti\u00eau hao d\u1ea7n, ch\u00fang ta c\u1ea7n m\u1ed9t anh h\u00f9ng, \u0111\u1ec3 d\u1eabn ch\u00fang ta ra kh\u1ecfi th\u1eddi k\u1ef3 t\u00f4\u0301i t\u0103m na\u0300y ...";
                break;

            case 28: // EXIT
                exitBackImage = Util.loadImage("logo/exit_back");
                break;
        }
    }

    /**
     * Mirrors loadResources per state by clearing the fields that state set, then requests a
     * garbage collection so memory is free before the next load. States with no case keep their
     * fields.
     */
    public final void unloadResources(byte state) {
        switch (state) {
            case 0: // INTRO
                cgAnimation = null;
                cgFile = null;
                coverImage = null;
                askSoundImage = null;
                break;
            case 1: // CG_SCREEN
                cgAnimation = null;
                cgFile = null;
                pressAnyKeyImage = null;
                break;
            case 2: // MENU_COVER
                menuBackground = null;
                okButton = null;
                backButton = null;
                menuListImage = null;
                menuCursor = null;
                coverImages = null;
                pointerA = null;
                laserPointSprite = null;
                laserPointImage = null;
                break;
            case 3: // MENU_PLAY
                menuBackground = null;
                okButton = null;
                backButton = null;
                menuListTwo = null;
                menuCursor = null;
                battleModeImage = null;
                challengeModeImage = null;
                pointerA = null;
                laserPointSprite = null;
                laserPointImage = null;
                lockImage = null;
                break;
            case 4: // MENU_RANK
                menuBackground = null;
                okButton = null;
                backButton = null;
                menuListTwo = null;
                menuCursor = null;
                battleScoreImage = null;
                challengeScoreImage = null;
                pointerA = null;
                laserPointSprite = null;
                laserPointImage = null;
                break;
            case 5: // MORE_GAMES
                menuBackground = null;
                okButton = null;
                backButton = null;
                frameAnimation = null;
                frameSprite = null;
                frameImage = null;
                break;
            case 6: // STAGE
                // Stage assets belong to the battle, so their release is passed on to it.
                battle.unloadAll();
                break;
            case 8: // WORLDMAP
                // Leaving the world map also frees what the loading screen built for it, releases
                // all three dialogue readers and the actor images, and stops the music.
                mapCursorBlueSprite = null;
                mapCursorRedSprite = null;
                stageSelectSprite = null;
                mapCursorRed = null;
                mapCursorBlue = null;
                mapCursorAnimation = null;
                menuBackground = null;
                okButton = null;
                backButton = null;
                worldMapImage = null;
                mapCursorRedImage = null;
                mapCursorBlueImage = null;
                stageSelectImage = null;
                mapFrameImage = null;
                // Each reader is released before its field is cleared. A reader can be null here,
                // for example dialogueC when progress was 0.
                if (dialogueA != null) dialogueA.release();
                if (dialogueB != null) dialogueB.release();
                if (dialogueC != null) dialogueC.release();
                dialogueA = null;
                dialogueB = null;
                dialogueC = null;
                actorImages = null;
                game.stopMusic();
                break;
            case 11: // MENU_OPTIONS
                menuBackground = null;
                okButton = null;
                backButton = null;
                frameAnimation = null;
                frameSprite = null;
                frameImage = null;
                break;
            case 12: // MENU_HELP
                game.stopMusic();
                menuBackground = null;
                okButton = null;
                backButton = null;
                frameAnimation = null;
                frameSprite = null;
                frameImage = null;
                break;
            case 13: // MENU_ABOUT
                game.stopMusic();
                menuBackground = null;
                okButton = null;
                backButton = null;
                frameAnimation = null;
                frameSprite = null;
                frameImage = null;
                break;
            case 14: // MENU_SCORE1
                menuBackground = null;
                okButton = null;
                backButton = null;
                frameAnimation = null;
                frameSprite = null;
                frameImage = null;
                rankImage = null;
                scoreImage = null;
                battleScoreImage = null;
                numberImage = null;
                break;
            case 15: // MENU_SCORE2
                menuBackground = null;
                okButton = null;
                backButton = null;
                frameAnimation = null;
                frameSprite = null;
                frameImage = null;
                rankImage = null;
                scoreImage = null;
                battleScoreImage = null;
                numberImage = null;
                break;
            case 19: // CREDITS
                creditsText = null;
                infoLines = null;
                break;
            case 20: // RESTART / CONTINUE
                menuBackground = null;
                okButton = null;
                backButton = null;
                menuListTwo = null;
                menuCursor = null;
                battleModeImage = null;
                challengeModeImage = null;
                pointerA = null;
                laserPointSprite = null;
                laserPointImage = null;
                break;
            case 21: // YES / NO CONFIRM
                menuBackground = null;
                okButton = null;
                backButton = null;
                menuListTwo = null;
                menuCursor = null;
                battleModeImage = null;
                challengeModeImage = null;
                pointerA = null;
                laserPointSprite = null;
                laserPointImage = null;
                break;
            case 24: // DIFFICULTY
                menuBackground = null;
                okButton = null;
                backButton = null;
                menuListThree = null;
                menuCursor = null;
                easyImage = null;
                normalImage = null;
                hardImage = null;
                frameAnimation = null;
                frameSprite = null;
                frameImage = null;
                pointerA = null;
                laserPointSprite = null;
                laserPointImage = null;
                lockImage = null;
                break;
            case 25: // COPYRIGHT
                copyrightImage = null;
                break;
            case 27: // STORY
                cgImage1 = null;
                cgImage2 = null;
                cgImage3 = null;
                break;
            case 28: // EXIT
                exitBackImage = null;
                break;
        }
        System.gc();
    }

    // ========================================================================
    // Primitive rendering helpers
    // ========================================================================

    private void drawBackground() {
        // Clears the canvas to black on each paint. The 640 × 360 fill is larger than the 240 ×
        // 320 area the screens draw in.
        GraphicsUtil.fillRect(graphics, 0, 0, 640, 360, 0x000000);
    }

    private void drawEffect() {
        // Called last in paint, so the overlay lies over the screen. Each stripe type takes the
        // size and step pair that setEffect filled for it.
        if (!effectActive) return;
        switch (effectType) {
            case 1: drawStripesH(graphics, stripeSizeV, stripeStepV, effectColor, effectTimer, effectReverse); break;
            case 2: drawStripesV(graphics, stripeSizeH, stripeStepH, effectColor, effectTimer, effectReverse); break;
            case 3: drawWipeV(graphics, stripeSizeV, stripeStepV, effectColor, effectTimer, effectReverse); break;
            case 4: drawWipeH(graphics, stripeSizeH, stripeStepH, effectColor, effectTimer, effectReverse); break;
            case 5: drawGridTransition(graphics, stripeSizeH, stripeStepH, stripeSizeV, stripeStepV, effectColor, effectTimer, effectReverse); break;
            case 6: drawFade(graphics, effectColor, effectTimer, effectReverse); break;
        }
    }

    private void drawTouchHint() {
        // Anchor 33 is BOTTOM|HCENTER, so the hint sits centred with its bottom at the middle of
        // the screen.
        GraphicsUtil.drawString(graphics, "Ch\u1ea1m v\u00e0o m\u00e0n h\u00ecnh \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 160, 0xffffff, 33);
    }

    // ========================================================================
    // Screen-specific rendering
    // ========================================================================

    private void drawLogoScreen() {
        // Phases 0 and 1 show one logo each on white for 20 ticks. Phase 2 shows the cover and the
        // sound question, and phase 3, set by a soft key, moves to the CG screen.
        switch (introPhase) {
            case 0:
                GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0xffffff);
                GraphicsUtil.drawImage(graphics, logoMale, 120, 160, 3);
                break;
            case 1:
                GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0xffffff);
                GraphicsUtil.drawImage(graphics, logoCover, 120, 160, 3);
                break;
            case 2:
                GraphicsUtil.drawImage(graphics, coverImage, 120, 50, 17);
                GraphicsUtil.drawImage(graphics, askSoundImage, 120, 320, 33);
                break;
            case 3:
                unloadResources((byte) 0);
                // The state change happens here during paint, not in a tick. The reverse fade
                // started by updateIntro is drawn over the new CG screen afterwards.
                changeState((byte) 1);
                break;
        }
    }

    private void drawPressAnyKey() {
        // The animation advances one frame per paint.
        cgAnimation.draw(graphics);
        cgAnimation.nextFrame();
        // The prompt waits 30 ticks and then blinks. It is hidden whenever counter is a multiple
        // of 5, so at 30, 35 and 40 it vanishes for one frame.
        if (game.counter >= 30 && game.counter % 5 != 0) {
            // Centred by hand on x = 120 with anchor 0, using the image width.
            GraphicsUtil.drawImage(graphics, pressAnyKeyImage, 120 - pressAnyKeyImage.getWidth() / 2, 270, 0);
        }
    }

    private void drawStory() {
        switch (storyPage) {
            case 0:
                GraphicsUtil.drawImage(graphics, cgImage1, 0, 35, 20);
                // tickStory raises game.counter by one each tick in this state. The equality is
                // therefore hit exactly once per page, when the text has scrolled fully past.
                if (drawScrollText(graphics, storyText1, 6, 225, 226, 90, game.counter, 0xffffff) == game.counter) {
                    storyPage = 1;
                    game.counter = 0;
                    canTurnPage = false;
                }
                break;
            case 1:
                GraphicsUtil.drawImage(graphics, cgImage2, 0, 35, 20);
                if (drawScrollText(graphics, storyText2, 6, 225, 226, 90, game.counter, 0xffffff) == game.counter) {
                    storyPage = 2;
                    game.counter = 0;
                    canTurnPage = false;
                }
                break;
            case 2:
                GraphicsUtil.drawImage(graphics, cgImage3, 0, 35, 20);
                if (drawScrollText(graphics, storyText3, 6, 225, 226, 90, game.counter, 0xffffff) == game.counter) {
                    // The last page goes through the loading screen to the world map. nextState 8
                    // and returnState 27 are recorded for tickLoadAssets and drawWorldMap.
                    startGame((byte) 16);
                    nextState = 8;
                    returnState = Game.state;
                    game.counter = 0;
                    canTurnPage = false;
                }
                // The skip button is drawn only on the last page and only while a campaign is
                // underway.
                if (game.data.campaignUnderway) {
                    GraphicsUtil.drawImage(graphics, skipButton, 240, 320, 40);
                }
                break;
        }
    }

    private void drawMenuCover() {
        int frameX = 0, frameY = 0, anchor = 0;
        int coverX = 140, coverY = 90, coverSpacing = 24;

        if (menuBackground != null) {
            GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        }
        if (okButton != null) {
            GraphicsUtil.drawImage(graphics, okButton, 0, 320 - okButton.getHeight(), 0);
        }
        // The pointer is drawn from the first frame, before the list appears.
        pointerA.play(graphics, 86, 174);
        // The list appears after 6 ticks, while the pointer's opening animation plays, and
        // disappears once a choice is confirmed.
        if (game.counter > 6 && !leaving) {
            // Vertically centred near y 170 with a 12 px lift. drawRegion covers the whole image.
            int listX = 86, listY = 170 - menuListImage.getHeight() / 2 - 12;
            GraphicsUtil.drawRegion(graphics, menuListImage,
                    listX, listY, frameX, frameY,
                    menuListImage.getWidth(), menuListImage.getHeight(), 0, 0);
            for (int i = 0; i < coverImages.length; i++) {
                GraphicsUtil.drawImage(graphics, coverImages[i],
                        coverX, coverY + i * coverSpacing, anchor);
            }
            // The cursor row for entry i is at coverY − 10 + i × 24. For index 2 that is 90 − 10 +
            // 48 = 128.
            GraphicsUtil.drawImage(graphics, menuCursor,
                    listX + 27, coverY - 10 + game.index * coverSpacing, anchor);
        }
    }

    private void drawMenuPlay() {
        int listX = 86, listY = 140, listAlign = 0;
        int cursorOffX = 53, itemAlign = 0, cursorSpacing = 24;

        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, okButton, 0, 320 - okButton.getHeight(), 0);
        // The back button is right-aligned at x 240 and uses the OK button's height for its y, so
        // both share a row.
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        pointerA.play(graphics, 86, 174);
        if (game.counter > 6 && !leaving) {
            GraphicsUtil.drawImage(graphics, menuListTwo, listX, listY, listAlign);
            GraphicsUtil.drawImage(graphics, battleModeImage, listX + cursorOffX, listY + 2, itemAlign);
            GraphicsUtil.drawImage(graphics, challengeModeImage, listX + cursorOffX, listY + 2 + cursorSpacing, itemAlign);
            GraphicsUtil.drawImage(graphics, menuCursor, listX + 27, listY - 8 + game.index * cursorSpacing, itemAlign);
            // While the bonus mode is locked, a lock icon marks the second entry, and hovering it
            // (index 1) shows the frame with a wrapped message. updateMenuPlay refuses to confirm
            // it.
            if (!game.data.bonusUnlocked) {
                GraphicsUtil.drawImage(graphics, lockImage, 217, listY + 2 + cursorSpacing, 20);
                if (game.index == 1) {
                    if (frameAnimation.animIndex != 2) {
                        frameAnimation.selectAnimation(2);
                    }
                    frameAnimation.play(graphics, 120, 290);
                    // The text box is 200 × 60 at 20,213. game.counter drives its scrolling when
                    // the text needs more than the visible lines.
                    drawWrappedText(graphics, "B\u1ea1n c\u1ea7n ph\u1ea3i b\u1eadt ch\u1ebf \u0111\u1ed9 n\u00e0y trong b\u1ea5t k\u1ef3 kh\u00f3 kh\u0103n", 20, 213, 200, 60, game.counter, 65535);
                }
            }
        }
    }

    private void drawMenuRank() {
        int listX = 86, listY = 140, listAlign = 0;
        int cursorOffX = 47, itemAlign = 0, cursorSpacing = 24;

        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, okButton, 0, 320 - okButton.getHeight(), 0);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        pointerA.play(graphics, 86, 174);
        if (game.counter > 6 && !leaving) {
            GraphicsUtil.drawImage(graphics, menuListTwo, listX, listY, listAlign);
            GraphicsUtil.drawImage(graphics, battleScoreImage, listX + cursorOffX, listY + 2, itemAlign);
            GraphicsUtil.drawImage(graphics, challengeScoreImage, listX + cursorOffX, listY + 2 + cursorSpacing, itemAlign);
            GraphicsUtil.drawImage(graphics, menuCursor, listX + 27, listY - 8 + game.index * cursorSpacing, itemAlign);
        }
    }

    public final void drawMoreGames() {
        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, okButton, 0, 320 - okButton.getHeight(), 0);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        // The frame is centred 20 px above the top of the OK button.
        frameAnimation.play(graphics, 120, 320 - okButton.getHeight() - 20);
    }

    private void drawBattle() {
        battle.paint(graphics);
    }

    private void drawDebugChallenge() {
        // The current colour is saved and restored, so the debug text does not change the colour
        // for later drawing.
        int saved = graphics.getColor();
        graphics.setColor(0xffffff);
        graphics.drawString("ChallengeMode(Working in progress~~)", 5, 5, 0);
        graphics.drawString("Game.count = " + game.counter, 5, 15, 0);
        graphics.setColor(saved);
    }

    private void drawWorldMap() {
        byte anchor = 0;
        // The map image is drawn 32 px down. Every layer below also adds shakeX and shakeY, so the
        // whole map shakes together.
        GraphicsUtil.drawImage(graphics, worldMapImage, shakeX, 32 + shakeY, anchor);

        for (int i = 0; i < 8; i++) {
            // Only enabled slots get a cursor. Its colour comes from cleared, and the frame cycles
            // with game.counter.
            if (game.data.enabledSlots()[i]) {
                if (game.data.cleared[i]) {
                    if (mapCursorRed != null) {
                        mapCursorRed.drawFrame(graphics,
                                GameStage.positions[i][0] + shakeX,
                                GameStage.positions[i][1] + shakeY,
                                game.counter % mapCursorRed.getFrameCount(),
                                (byte) 0);
                    }
                } else if (mapCursorBlue != null) {
                    mapCursorBlue.drawFrame(graphics,
                            GameStage.positions[i][0] + shakeX,
                            GameStage.positions[i][1] + shakeY,
                            game.counter % mapCursorBlue.getFrameCount(),
                            (byte) 0);
                }
            }
        }

        // Each dialogue mode draws portraits, then the frame, then the text only from counter 3
        // on. Modes 0 and 1 draw nothing at progress 8 or above.
        switch (mapMode) {
            case 1:
                if (game.data.progress < 8) {
                    if (dialogueB != null) dialogueB.drawPortraits(graphics);
                    if (frameAnimation.animIndex != 2) frameAnimation.selectAnimation(2);
                    frameAnimation.play(graphics, 120 + shakeX, 320 + shakeY);
                    if (game.counter >= 3 && dialogueB != null) dialogueB.drawText(graphics);
                }
                break;
            case 4:
                if (frameAnimation.animIndex != 2) frameAnimation.selectAnimation(2);
                frameAnimation.play(graphics, 120 + shakeX, 320 + shakeY);
                break;
            case 2:
                dialogueC.drawPortraits(graphics);
                if (frameAnimation.animIndex != 2) frameAnimation.selectAnimation(2);
                frameAnimation.play(graphics, 120 + shakeX, 320 + shakeY);
                if (game.counter >= 3) dialogueC.drawText(graphics);
                break;
            case 0:
                if (game.data.progress < 8) {
                    dialogueA.drawPortraits(graphics);
                    if (frameAnimation.animIndex != 2) frameAnimation.selectAnimation(2);
                    frameAnimation.play(graphics, 120 + shakeX, 320 + shakeY);
                    if (game.counter >= 3) dialogueA.drawText(graphics);
                }
                break;
            case 3:
                // Slot selection draws the selection cursor at the chosen slot and, from counter 3
                // on, a description for slots 0 to 7. Any other index falls to the default text.
                mapCursorAnimation.play(graphics,
                        GameStage.positions[game.index][0] + shakeX,
                        GameStage.positions[game.index][1] + shakeY);
                if (frameAnimation.animIndex != 2) frameAnimation.selectAnimation(2);
                frameAnimation.play(graphics, 120 + shakeX, 320 + shakeY);
                if (game.counter >= 3) {
                    switch (game.index) {
                        case 0:
                            drawWrappedText(graphics, "Th\u00e0nh ph\u1ed1 H\u00e0 Ban: Th\u00e0nh ph\u1ed1 nh\u1ecf ven bi\u1ec3n m\u01b0a l\u00e2u n\u0103m, kh\u00ed h\u1eadu \u1ea9m \u01b0\u1edbt, l\u00e0 tr\u1ea1m ti\u1ebfp nh\u1eadn chuy\u1ec3n giao c\u00f4ng ngh\u1ec7", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        case 1:
                            drawWrappedText(graphics, "Th\u00e0nh ph\u1ed1Jie Aer: \u0110\u01b0\u1ee3c bao quanh b\u1edfi c\u00e1c d\u00e3y n\u00fai, th\u1ecb tr\u1ea5n v\u00e0 s\u00e2n bay", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        case 2:
                            drawWrappedText(graphics, "Th\u00e0nh ph\u1ed1Assab : Eritrea th\u00e0nh ph\u1ed1 c\u1ea3ng phia\u0301 \u0111\u00f4ng. V\u1ecb tr\u00ed \u0111\u1ecba l\u00fd r\u1ea5t quan tr\u1ecdng, ng\u00e0nh c\u00f4ng nghi\u1ec7p v\u1eadn chuy\u1ec3n \u0111\u01b0\u1ee3c ph\u00e1t tri\u1ec3n. L\u1ef1c l\u01b0\u1ee3ng, v\u1eadt t\u01b0 d\u1ef1 tr\u1eef qu\u00e2n s\u1ef1.", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        case 3:
                            drawWrappedText(graphics, "Th\u00e0nh ph\u1ed1Asai Ta:  Trung t\u00e2m ph\u00e2n ph\u1ed1i cho K\u00eanh \u0111\u00e0o Suez v\u1eadn chuy\u1ec3n,ng\u00e0nh c\u00f4ng nghi\u1ec7p r\u1ea5t ph\u00e1t tri\u1ec3n. L\u1ef1c l\u01b0\u1ee3ng, v\u1eadt t\u01b0 d\u1ef1 tr\u1eef qu\u00e2n s\u1ef1.", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        case 4:
                            drawWrappedText(graphics, "Th\u00e0nh ph\u1ed1Diji L\u00ea:  Ph\u00eda t\u00e2y nam th\u00e0nh ph\u1ed1 Djibouti, ph\u00e1t tri\u1ec3n ch\u0103n nu\u00f4i, n\u01b0\u1edbc ng\u1ea7m gi\u00e0u t\u00e0i nguy\u00ean. C\u00f3 m\u1ed9t s\u1ed1 l\u01b0\u1ee3ng l\u1edbn ngu\u1ed3n cung c\u1ea5p th\u1ef1c ph\u1ea9m d\u1ef1 tr\u1eef.", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        case 5:
                            drawWrappedText(graphics, "Th\u00e0nh ph\u1ed1Borama:  Guinea-Bissau ph\u00eda t\u00e2y th\u00e0nh ph\u1ed1, ng\u00e0nh c\u00f4ng nghi\u1ec7p \u0111ang ph\u00e1t tri\u1ec3n, c\u00f3 r\u1ea5t nhi\u1ec1u Journey to-m\u1ea1ch T\u00e2y. C\u00f3 C\u00e1c \u0111\u01a1n v\u1ecb nghi\u00ean c\u1ee9u qu\u00e2n s\u1ef1.", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        case 6:
                            drawWrappedText(graphics, "Th\u00e0nh ph\u1ed1Sven Gabor:  C\u00e1c th\u1ecb tr\u1ea5n ph\u00eda b\u1eafc Somalia, V\u1ecbnh Aden, tr\u1ee5 s\u1edf qu\u00e2n s\u1ef1.", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        case 7:
                            drawWrappedText(graphics, "C\u1eeda bi\u1ec3n s\u00e2u: Nguy\u00ean nh\u00e2n g\u1ed1c r\u1ec5 c\u1ee7a V\u1ecbnh Aden Stargate, n\u01a1i b\u1eaft ngu\u1ed3n cho cu\u1ed9c chi\u1ebfn n\u00e0y", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                        default:
                            drawWrappedText(graphics, "\u0110\u1eb1ng sau nh\u1eefng thi\u00ean \u0111\u01b0\u1eddng tr\u00ean tr\u00e1i \u0111\u1ea5t.", 20, 243, 182, 60, game.counter, 0xffff);
                            break;
                    }
                }
                // Back from a stage (returnState 6), a centred box shows a message for the first
                // 30 ticks. The box is the text width plus 20 wide and one line plus 20 tall.
                if (returnState == 6 && game.counter < 30) {
                    drawFrameBox(graphics, 120, 160,
                            GameView.font.stringWidth("Tr\u00f2 ch\u01a1i \u0111\u00e3 \u0111\u01b0\u1ee3c l\u01b0u!") + 20,
                            GameView.fontHeight + 20, 3);
                    GraphicsUtil.drawString(graphics, "Tr\u00f2 ch\u01a1i \u0111\u00e3 \u0111\u01b0\u1ee3c l\u01b0u!", 120, 160 - GameView.fontHeight / 2, 0xffffff, 17);
                }
                break;
        }

        // The map frame and buttons are drawn last, over the map and the dialogue.
        GraphicsUtil.drawImage(graphics, mapFrameImage, shakeX, shakeY, anchor);
        GraphicsUtil.drawImage(graphics, okButton, shakeX, 320 - okButton.getHeight() + shakeY, anchor);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth() + shakeX, 320 - okButton.getHeight() + shakeY, anchor);
    }

    private void drawBattleScore() {
        // Rows are 25 px apart. Row i shows the rank i + 1 at x 60 and a score at x 160, starting
        // at y 165.
        int cellSize = 25;

        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        frameAnimation.play(graphics, 120, 320 - okButton.getHeight());
        GraphicsUtil.drawImage(graphics, battleScoreImage, 120, 106, 17);
        GraphicsUtil.drawImage(graphics, rankImage, 60, 140, 17);
        GraphicsUtil.drawImage(graphics, scoreImage, 160, 140, 17);
        for (int i = 0; i < game.data.challengeScores.length; i++) {
            GraphicsUtil.drawNumber(graphics, numberImage, i + 1, 60, 165 + i * cellSize, 13, 17, 3, false, 17);
            GraphicsUtil.drawNumber(graphics, numberImage, game.data.battleScores[i], 160, 165 + i * cellSize, 13, 17, 3, false, 17);
        }
    }

    private void drawChallengeScore() {
        int cellSize = 25;

        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        frameAnimation.play(graphics, 120, 320 - okButton.getHeight() - 20);
        GraphicsUtil.drawImage(graphics, challengeScoreImage, 120, 86, 17);
        GraphicsUtil.drawImage(graphics, rankImage, 60, 120, 17);
        GraphicsUtil.drawImage(graphics, scoreImage, 160, 120, 17);
        for (int i = 0; i < game.data.challengeScores.length; i++) {
            GraphicsUtil.drawNumber(graphics, numberImage, i + 1, 60, 145 + i * cellSize, 13, 17, 3, false, 17);
            GraphicsUtil.drawNumber(graphics, numberImage, game.data.challengeScores[i], 160, 145 + i * cellSize, 13, 17, 3, false, 17);
        }
    }

    private void drawDebugMenu() {
        int saved = graphics.getColor();
        graphics.setColor(0xffffff);
        graphics.drawString("Menu(Working in progress~~)", 5, 5, 0);
        graphics.drawString("Game.count = " + game.counter, 5, 15, 0);
        graphics.drawString("Game.index = " + game.index, 5, 25, 0);
        graphics.drawString("Game.menuItemNumber = " + game.menuItemNumber, 5, 35, 0);
        graphics.setColor(saved);
    }

    private void drawOptions() {
        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        frameAnimation.play(graphics, 120, 320 - okButton.getHeight() - 20);
        GraphicsUtil.drawImage(graphics, menuOptionsImage, 120, 87, 17);

        // The selected row carries the < > marks: index 0 marks the music line and index 1 the
        // hints line. Each line's text depends on game.musicOn or game.data.hintsOff.
        switch (game.index) {
            case 0:
                if (game.musicOn) {
                    GraphicsUtil.drawString(graphics, "<\u00e2m nha\u0323c: co\u0301 >", 120, 132, 0xffff, 17);
                } else {
                    GraphicsUtil.drawString(graphics, "<\u00e2m nha\u0323c: k\u00f4 >", 120, 132, 0xffff, 17);
                }
                if (!game.data.hintsOff) {
                    GraphicsUtil.drawString(graphics, "H\u01b0\u1edbng d\u1eabn: co\u0301", 120, 172, 0xffff, 17);
                } else {
                    GraphicsUtil.drawString(graphics, "H\u01b0\u1edbng d\u1eabn: k\u00f4", 120, 172, 0xffff, 17);
                }
                break;
            case 1:
                if (game.musicOn) {
                    GraphicsUtil.drawString(graphics, "\u00c2m thanh: m\u01a1\u0309", 120, 132, 0xffff, 17);
                } else {
                    GraphicsUtil.drawString(graphics, "\u00c2m thanh: t\u0103\u0301t", 120, 132, 0xffff, 17);
                }
                if (!game.data.hintsOff) {
                    GraphicsUtil.drawString(graphics, "<H\u01b0\u1edbng d\u1eabn: co\u0301 >", 120, 172, 0xffff, 17);
                } else {
                    GraphicsUtil.drawString(graphics, "<H\u01b0\u1edbng d\u1eabn: k\u00f4 >", 120, 172, 0xffff, 17);
                }
                break;
        }
    }

    private void drawHelp() {
        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        frameAnimation.play(graphics, 120, 320 - okButton.getHeight() - 20);
        GraphicsUtil.drawImage(graphics, menuHelpImage, 120, 87, 17);
        drawTextLines(20);
        GraphicsUtil.drawLine(graphics, 207, 249, 207, 100, 0xffff);
        // A scroll bar on the track from y 100 to 249, 149 px. With 30 lines, pageSize 10 and
        // pageStart 20, the thumb starts at 100 + 20×149/30 = 199 and is 10×149/30 = 49 px tall.
        GraphicsUtil.fillRect(graphics, 204,
                100 + game.pageStart * 149 / game.pages[game.pageIndex].length,
                7,
                game.pageSize * 149 / game.pages[game.pageIndex].length,
                0xffff);
        GraphicsUtil.drawImage(graphics, upArrow, 207, 91, 3);
        GraphicsUtil.drawImage(graphics, downArrow, 207, 258, 3);
        GraphicsUtil.drawImage(graphics, leftArrow, 84, 259, 3);
        GraphicsUtil.drawImage(graphics, rightArrow, 131, 259, 3);
        // Page dots for three help pages: the current page's dot is drawn 5 × 5 and the others 3 ×
        // 3.
        switch (game.pageIndex) {
            case 0:
                GraphicsUtil.drawBox(graphics, 95, 257, 5, 5, 0xffff);
                GraphicsUtil.drawBox(graphics, 106, 258, 3, 3, 0xffff);
                GraphicsUtil.drawBox(graphics, 116, 258, 3, 3, 0xffff);
                break;
            case 1:
                GraphicsUtil.drawBox(graphics, 96, 258, 3, 3, 0xffff);
                GraphicsUtil.drawBox(graphics, 105, 257, 5, 5, 0xffff);
                GraphicsUtil.drawBox(graphics, 116, 258, 3, 3, 0xffff);
                break;
            case 2:
                GraphicsUtil.drawBox(graphics, 96, 258, 3, 3, 0xffff);
                GraphicsUtil.drawBox(graphics, 106, 258, 3, 3, 0xffff);
                GraphicsUtil.drawBox(graphics, 115, 257, 5, 5, 0xffff);
                break;
        }
    }

    private void drawAboutScreen() {
        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(),
                320 - okButton.getHeight(), 0);
        frameAnimation.play(graphics, 120, 320 - okButton.getHeight() - 20);
        drawTextLines(20);
    }

    private void drawLoading() {
        drawTextLines(20);
        // The bar grows from x 40 to 160 px wide as counter reaches 35. For example, counter 17
        // gives 160×17/35 = 77 px.
        GraphicsUtil.fillRect(graphics, 40, 250, 160 * game.counter / 35, 3, 0xffff);
        // counter % 4 picks one of four strings that differ only in trailing dots, so the text
        // cycles every four ticks.
        switch (game.counter % 4) {
            case 0:
                GraphicsUtil.drawString(graphics, "\u0110ang t\u1ea3i", 142, 268, 0xffff, 20);
                break;
            case 1:
                GraphicsUtil.drawString(graphics, "\u0110ang t\u1ea3i.", 142, 268, 0xffff, 20);
                break;
            case 2:
                GraphicsUtil.drawString(graphics, "\u0110ang t\u1ea3i..", 142, 268, 0xffff, 20);
                break;
            case 3:
                GraphicsUtil.drawString(graphics, "\u0110ang t\u1ea3i...", 142, 268, 0xffff, 20);
                break;
        }
    }

    private void drawCreditsList() {
        // Each line i is drawn at i × fontHeight − scrollOffset, so the block rises scrollFactor
        // pixels per tick.
        scrollOffset = game.counter * scrollFactor - 320;
        for (int i = 0; i < infoLines.length; i++) {
            GraphicsUtil.drawString(graphics, infoLines[i], 120,
                    i * GameView.fontHeight - scrollOffset, 0xffffff, 17);
        }
    }

    private void drawUnlockMessage() {
        GraphicsUtil.drawString(graphics, "Ch\u1ebf \u0111\u1ed9 th\u00e1ch th\u1ee9c \u0111\u01b0\u1ee3c m\u1edf!", 120, 50, 0xffffff, 17);
        GraphicsUtil.drawString(graphics, "Ch\u1ebf \u0111\u1ed9 kh\u00f3 m\u1edf!", 120, 150, 0xffffff, 17);
        GraphicsUtil.drawString(graphics, "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 320, 0xffffff, 33);
    }

    private void drawExitScreen() {
        GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0x000000);
        GraphicsUtil.drawImage(graphics, exitBackImage, 120, 160, 3);
        GraphicsUtil.drawOutlinedString(graphics, "C\u00e1c tr\u00f2 ch\u01a1i th\u00fa v\u1ecb h\u01a1n", 120, 160 - GameView.fontHeight, 15856442, 8599592, 17);
        GraphicsUtil.drawOutlinedString(graphics, "T\u1ed1t nh\u1ea5t trong c\u00e1c k\u00eanh tr\u00f2 ch\u01a1i", 120, 160, 15856442, 8599592, 17);
        GraphicsUtil.drawOutlinedString(graphics, "wap.games.example", 120, 160 + GameView.fontHeight, 15856442, 8599592, 17);
        GraphicsUtil.drawOutlinedString(graphics, "Ok", 30, 290, 15856442, 8599592, 17);
        GraphicsUtil.drawOutlinedString(graphics, "B\u1ecf", 210, 290, 15856442, 8599592, 17);
    }

    private void drawRestartMenu() {
        int listX = 86, listY = 140, listAlign = 0;
        int cursorOffX = 53, itemAlign = 0, cursorSpacing = 24;

        // Each image here is checked for null before it is drawn. The list block below is not
        // checked.
        if (menuBackground != null) {
            GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        }
        if (okButton != null) {
            GraphicsUtil.drawImage(graphics, okButton, 0, 320 - okButton.getHeight(), 0);
        }
        if (backButton != null) {
            GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        }
        if (pointerA != null) {
            pointerA.play(graphics, 86, 174);
        }
        if (game.counter > 6 && !leaving) {
            GraphicsUtil.drawImage(graphics, menuListTwo, listX, listY, listAlign);
            GraphicsUtil.drawImage(graphics, restartImage, listX + cursorOffX, listY + 2, itemAlign);
            GraphicsUtil.drawImage(graphics, continueImage, listX + cursorOffX, listY + 2 + cursorSpacing, itemAlign);
            GraphicsUtil.drawImage(graphics, menuCursor, listX + 27, listY - 8 + game.index * cursorSpacing, itemAlign);
        }
    }

    private void drawQuitConfirm() {
        int listX = 86, listY = 140, listAlign = 0;
        int cursorOffX = 47, itemAlign = 0, cursorSpacing = 24;

        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        if (okButton != null) {
            GraphicsUtil.drawImage(graphics, okButton, 0, 320 - okButton.getHeight(), 0);
        }
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        pointerA.play(graphics, 86, 174);
        if (game.counter > 6 && !leaving) {
            GraphicsUtil.drawImage(graphics, menuListTwo, listX, listY, listAlign);
            GraphicsUtil.drawImage(graphics, yesImage, listX + cursorOffX, listY + 2, itemAlign);
            GraphicsUtil.drawImage(graphics, noImage, listX + cursorOffX, listY + 2 + cursorSpacing, itemAlign);
            GraphicsUtil.drawImage(graphics, menuCursor, listX + 27, listY - 8 + game.index * cursorSpacing, itemAlign);

            // The extra message depends on how the screen was reached: noState 20 (restart) gives
            // one text, yesState 5 another, and other combinations add none.
            switch (noState) {
                case 20:
                    if (frameAnimation.animIndex != 2) {
                        frameAnimation.selectAnimation(2);
                    }
                    frameAnimation.play(graphics, 120, 290);
                    drawWrappedText(graphics, "B\u1eaft \u0111\u1ea7u la\u0323i se\u0303 lo\u1ea1i b\u1ecf c\u00e1c h\u1ed3 s\u01a1 ban \u0111\u1ea7u, OK \u0111\u1ec3 ti\u1ebfp t\u1ee5c?", 20, 213, 200, 60, game.counter, 0xffff);
                    break;
            }
            switch (yesState) {
                case 5:
                    if (frameAnimation.animIndex != 2) {
                        frameAnimation.selectAnimation(2);
                    }
                    frameAnimation.play(graphics, 120, 290);
                    drawWrappedText(graphics, "OK \u0111\u1ec3 tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i v\u00e0 m\u1edf Internet?", 20, 213, 200, 60, game.counter, 0xffff);
                    break;
            }
        }
    }

    private void drawDifficultyMenu() {
        int listX = 86, listY = 140, listAlign = 0;
        int cursorOffX = 47, itemAlign = 0, cursorSpacing = 24;

        GraphicsUtil.drawImage(graphics, menuBackground, 0, 0, 0);
        if (okButton != null) {
            GraphicsUtil.drawImage(graphics, okButton, 0, 320 - okButton.getHeight(), 0);
        }
        GraphicsUtil.drawImage(graphics, backButton, 240 - backButton.getWidth(), 320 - okButton.getHeight(), 0);
        pointerA.play(graphics, 86, 174);
        if (game.counter > 6 && !leaving) {
            GraphicsUtil.drawImage(graphics, menuListThree, listX, listY, listAlign);
            GraphicsUtil.drawImage(graphics, easyImage, listX + cursorOffX, listY + 2, itemAlign);
            GraphicsUtil.drawImage(graphics, normalImage, listX + cursorOffX, listY + 2 + cursorSpacing, itemAlign);
            // The hard entry sits a second row down, 48 px below the first. Its lock and message
            // below follow the same pattern as the bonus entry in drawMenuPlay.
            GraphicsUtil.drawImage(graphics, hardImage, listX + cursorOffX, listY + 2 + cursorSpacing * 2, 20);
            GraphicsUtil.drawImage(graphics, menuCursor, listX + 27, listY - 8 + game.index * cursorSpacing, itemAlign);
            if (!game.data.bonusUnlocked) {
                GraphicsUtil.drawImage(graphics, lockImage, 217, listY + 2 + cursorSpacing * 2, 20);
                if (game.index == 2) {
                    if (frameAnimation.animIndex != 2) {
                        frameAnimation.selectAnimation(2);
                    }
                    frameAnimation.play(graphics, 120, 290);
                    drawWrappedText(graphics, "B\u1ea1n c\u1ea7n v\u01b0\u1ee3t qua th\u1eed th\u00e1ch n\u00e0y \u0111\u1ec3 m\u1edf kho\u00e1 ch\u1ebf \u0111\u1ed9 kh\u00f3", 20, 213, 200, 60, game.counter, 0xffff);
                }
            }
        }
    }

    private void drawPurchase() {
        String itemName = null;

        GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0x000000);
        // The screen follows SmsSender.status: 4 shows a wait notice wrapped to 220 px, 2 or 3 one
        // failure line, 1 one success line, and anything else the purchase text page.
        if (SmsSender.status == 4) {
            String[] lines = Util.wrapText(
                    "\u0110\u1ec3 g\u1eedi tin nh\u1eafn v\u0103n b\u1ea3n, xin vui l\u00f2ng ch\u1edd \u0111\u1ee3i. \u0110\u1eebng t\u1eeb b\u1ecf c\u00e1c tr\u00f2 ch\u01a1i, kh\u00f4ng c\u1ea7n tr\u1ea3 l\u1eddi v\u00e0o h\u1ed9p th\u01b0 tin nh\u1eafn v\u0103n b\u1ea3n SMS, n\u1ebfu kh\u00f4ng kh\u00f4ng th\u1ec3 m\u1edf c\u00e1c tr\u00f2 ch\u01a1i",
                    GameView.font, 220);
            for (int i = 0; i < lines.length; i++) {
                GraphicsUtil.drawString(graphics, lines[i], 120, 60 + i * GameView.fontHeight, 0xffffff, 33);
            }
        } else if (SmsSender.status == 2 || SmsSender.status == 3) {
            GraphicsUtil.drawString(graphics, "Kh\u00f4ng th\u1ec3 mua!", 120, 160, 0xffffff, 33);
        } else if (SmsSender.status == 1) {
            GraphicsUtil.drawString(graphics, "Mua th\u00e0nh c\u00f4ng!", 120, 160, 0xffffff, 33);
        } else {
            // pageIndex chooses the page that drawTextLines shows, so it is pointed at the
            // purchase text each frame.
            game.pageIndex = game.purchaseId;
            drawTextLines(9);
        }

        switch (game.purchaseId) {
            // Only purchaseId 0 has a title string.
            case 0:
                itemName = "K\u00edch ho\u1ea1t";
                break;
        }

        GraphicsUtil.drawOutlinedString(graphics, itemName, 120, 12, 0xffffff, 0, 17);
        // The soft-key labels are hidden while sending (status 4), which matches the input
        // handlers ignoring all keys in that status.
        if (SmsSender.status != 4) {
            GraphicsUtil.drawOutlinedString(graphics, "Ok", 2, 320 - GameView.fontHeight - 2, 15856442, 8599592, 0);
            GraphicsUtil.drawOutlinedString(graphics, "Tr\u1edf l\u1ea1i", 238, 320 - GameView.fontHeight - 2, 15856442, 8599592, 24);
        }
    }

    private void drawPurchaseAlt() {
        // Same as drawPurchase except that it passes anchor 4 to drawTextLines. Like 9, it has no
        // case there, so the page draws straight from textX, textY.
        String itemName = null;

        GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0x000000);
        if (SmsSender.status == 4) {
            String[] lines = Util.wrapText(
                    "\u0110\u1ec3 g\u1eedi tin nh\u1eafn v\u0103n b\u1ea3n, xin vui l\u00f2ng ch\u1edd \u0111\u1ee3i. \u0110\u1eebng t\u1eeb b\u1ecf c\u00e1c tr\u00f2 ch\u01a1i, kh\u00f4ng c\u1ea7n tr\u1ea3 l\u1eddi v\u00e0o h\u1ed9p th\u01b0 tin nh\u1eafn v\u0103n b\u1ea3n SMS, n\u1ebfu kh\u00f4ng kh\u00f4ng th\u1ec3 m\u1edf c\u00e1c tr\u00f2 ch\u01a1i",
                    GameView.font, 220);
            for (int i = 0; i < lines.length; i++) {
                GraphicsUtil.drawString(graphics, lines[i], 120, 60 + i * GameView.fontHeight, 0xffffff, 33);
            }
        } else if (SmsSender.status == 2 || SmsSender.status == 3) {
            GraphicsUtil.drawString(graphics, "Kh\u00f4ng th\u1ec3 mua!", 120, 160, 0xffffff, 33);
        } else if (SmsSender.status == 1) {
            GraphicsUtil.drawString(graphics, "Mua th\u00e0nh c\u00f4ng!", 120, 160, 0xffffff, 33);
        } else {
            game.pageIndex = game.purchaseId;
            drawTextLines(4);
        }

        switch (game.purchaseId) {
            case 0:
                itemName = "K\u00edch ho\u1ea1t";
                break;
        }

        GraphicsUtil.drawOutlinedString(graphics, itemName, 120, 12, 0xffffff, 0, 17);
        if (SmsSender.status != 4) {
            GraphicsUtil.drawOutlinedString(graphics, "Ok", 2, 320 - GameView.fontHeight - 2, 15856442, 8599592, 0);
            GraphicsUtil.drawOutlinedString(graphics, "Tr\u1edf l\u1ea1i", 238, 320 - GameView.fontHeight - 2, 15856442, 8599592, 24);
        }
    }

    // ========================================================================
    // Transition effects
    // ========================================================================

    private void setEffect(int type, boolean reverse) {
        // Resets the timer and loads the duration and stripe settings for the type. Types 1 and 3
        // use the V pair, 2 and 4 the H pair, 5 both pairs, and 6 only the duration. A type
        // outside 1 to 6 keeps the previous settings and draws nothing.
        effectType = (byte) type;
        effectReverse = reverse;
        effectActive = true;
        effectTimer = 0;
        switch (type) {
            case 1:
                // Type 1: 16 px stripes growing 2 px per tick close after 8 ticks.
                // updateEffectTimer then lets the pass run one step further, with timer values 0
                // to 9.
                effectDuration = 8;
                stripeSizeV = 16;
                stripeStepV = 2;
                effectColor = 0;
                break;
            case 2:
                effectDuration = 8;
                stripeSizeH = 16;
                stripeStepH = 2;
                effectColor = 0;
                break;
            case 3:
                effectDuration = 13;
                stripeSizeV = 32;
                stripeStepV = 8;
                effectColor = 0;
                break;
            case 4:
                effectDuration = 12;
                stripeSizeH = 30;
                stripeStepH = 6;
                effectColor = 0;
                break;
            case 5:
                effectDuration = 10;
                stripeSizeH = 24;
                stripeStepH = 3;
                stripeSizeV = 32;
                stripeStepV = 4;
                effectColor = 0;
                break;
            case 6:
                effectDuration = 15;
                effectColor = 0;
                break;
        }
    }

    private void clearEffect() {
        // Ends the effect and zeroes all its settings. updateTick then runs state ticks again and
        // handleInput accepts input.
        effectActive = false;
        effectTimer = 0;
        effectDuration = 0;
        stripeSizeH = 0;
        stripeSizeV = 0;
        stripeStepH = 0;
        stripeStepV = 0;
        effectColor = 0;
    }

    // -- Draw transition helpers --

    private void drawStripesH(Graphics g, int stripeH, int step,
                              int color, int timer, boolean reverse) {
        // The color argument receives effectColor, which setEffect and clearEffect always set to
        // 0, so every transition paints 0x000000.
        int screenH = 320;
        int screenW = 240;
        // 320 / 16 = 20 stripes for type 1. Forward, each stripe's height is timer × step, which
        // fills the 16 px gap at timer 8. Reverse, 16 − timer × step shrinks it back to 0 at timer
        // 8.
        int stripeCount = screenH / stripeH;
        int height = reverse ? stripeH - timer * step : timer * step;
        for (int i = 0; i < stripeCount; i++) {
            GraphicsUtil.fillRect(g, 0, i * stripeH, screenW, height, color);
        }
    }

    private void drawStripesV(Graphics g, int stripeW, int step,
                              int color, int timer, boolean reverse) {
        int screenW = 240;
        int screenH = 320;
        // 240 / 16 = 15 stripes for type 2. Each grows from its left edge in the same way as
        // drawStripesH.
        int stripeCount = screenW / stripeW;
        int width = reverse ? stripeW - timer * step : timer * step;
        for (int i = 0; i < stripeCount; i++) {
            GraphicsUtil.fillRect(g, i * stripeW, 0, width, screenH, color);
        }
    }

    private void drawWipeV(Graphics g, int stripeH, int step,
                           int color, int timer, boolean reverse) {
        int screenW = 240;
        int screenH = 320;
        // Type 3: 320 / 32 = 10 bands. Forward starts from the bottom band centred at y 304, and
        // reverse starts from the top band centred at y 16.
        int stripeCount = screenH / stripeH;
        int blockSize = 0;

        if (reverse) {
            int startY = stripeH / 2;
            for (int i = 0; i < stripeCount; i++) {
                // Band i opens only once timer passes i. Its size 32 − (timer − i) × 8 falls to 0
                // at timer i + 4, so the top band clears first and band 9 last, at timer 13.
                blockSize = stripeH - (timer - i) * step;
                GraphicsUtil.fillRect(g, 0, startY + i * stripeH - blockSize / 2, screenW, blockSize, color);
            }
        } else {
            int startY = screenH - stripeH / 2;
            for (int i = 0; i < stripeCount; i++) {
                // Band i starts growing only once timer passes i, because (timer − i) × step is
                // zero or less before that. Band 9 reaches 32 px at timer 13, the effect's
                // duration.
                blockSize = (timer - i) * step;
                GraphicsUtil.fillRect(g, 0, startY - i * stripeH - blockSize / 2, screenW, blockSize, color);
            }
        }
    }

    private void drawWipeH(Graphics g, int stripeW, int step,
                           int color, int timer, boolean reverse) {
        // Type 4: 240 / 30 = 8 columns. Forward starts at the right column centred at x 225, and
        // column 7 reaches 30 px at (12 − 7) × 6, timer 12.
        int stripeCount = 240 / stripeW;
        int blockSize = 0;

        if (reverse) {
            int startX = stripeW / 2;
            for (int i = 0; i < stripeCount; i++) {
                blockSize = stripeW - (timer - i) * step;
                GraphicsUtil.fillRect(g, startX + i * stripeW - blockSize / 2, 0, blockSize, 320, color);
            }
        } else {
            int startX = 240 - stripeW / 2;
            for (int i = 0; i < stripeCount; i++) {
                blockSize = (timer - i) * step;
                GraphicsUtil.fillRect(g, startX - i * stripeW - blockSize / 2, 0, blockSize, 320, color);
            }
        }
    }

    private void drawGridTransition(Graphics g, int stripeW, int stepW,
                                    int stripeH, int stepH, int color,
                                    int timer, boolean reverse) {
        int screenW = 240;
        int screenH = 320;
        // Type 5 grows bars along both axes at once: 240 / 24 = 10 vertical and 320 / 32 = 10
        // horizontal. Each loop runs count + 1 times, so a bar is also centred on the far edge.
        int countH = screenW / stripeW;
        int countV = screenH / stripeH;
        int startH = 0, startV = 0;
        int deltaH, deltaV;

        if (reverse) {
            deltaH = stripeW - timer * stepW;
            deltaV = stripeH - timer * stepH;
        } else {
            deltaH = timer * stepW;
            deltaV = timer * stepH;
        }

        for (int i = 0; i < countH + 1; i++) {
            // Bars are centred on x = i × stripeW − 1. At timer 8 each is 24 px wide, which meets
            // its neighbours and covers the width.
            GraphicsUtil.fillRect(g, startH - 1 + i * stripeW - deltaH / 2, 0, deltaH, screenH, color);
        }
        for (int i = 0; i < countV + 1; i++) {
            GraphicsUtil.fillRect(g, 0, startV - 1 + i * stripeH - deltaV / 2, screenW, deltaV, color);
        }
    }

    private void drawFade(Graphics g, int color, int timer, boolean reverse) {
        int alpha = 0;
        if (reverse) {
            // For the fade, 255 / 15 = 17 steps of alpha per tick. Forward timer 16 gives 272,
            // clamped to 255, and reverse timer 16 gives −17, clamped to 0.
            alpha = (effectDuration - timer) * (255 / effectDuration);
        } else {
            alpha = timer * (255 / effectDuration);
        }
        if (alpha < 0) alpha = 0;
        if (alpha > 0xff) alpha = 0xff;   // byte max clamp
        // The alpha goes into the top byte of an ARGB colour, over the black in effectColor.
        GraphicsUtil.fillBoxAlpha(g, 0, 0, 240, 320, color | alpha << 24, 0);
    }

    // ========================================================================
    // Main paint
    // ========================================================================

    public final void paint(Graphics g) {
        this.graphics = g;
        // The font is set only when it differs from GameView.font.
        if (this.graphics.getFont() != GameView.font) {
            this.graphics.setFont(GameView.font);
        }

        drawBackground();
        // Paused frames draw only the touch hint and skip both the state screen and the transition
        // overlay.
        if (pausedFlag) {
            drawTouchHint();
            return;
        }

        switch (Game.state) {
            case 0: drawLogoScreen(); break;
            case 1: drawPressAnyKey(); break;
            case 2: drawMenuCover(); break;
            case 3: drawMenuPlay(); break;
            case 4: drawMenuRank(); break;
            case 5: drawMoreGames(); break;
            case 6: drawBattle(); break;
            case 7: drawDebugChallenge(); break;
            case 8: drawWorldMap(); break;
            case 10: drawDebugMenu(); break;
            case 11: drawOptions(); break;
            case 12: drawHelp(); break;
            case 13: drawAboutScreen(); break;
            case 14: drawBattleScore(); break;
            case 15: drawChallengeScore(); break;
            case 16: drawLoading(); break;
            case 18: drawPurchase(); break;
            case 19: drawCreditsList(); break;
            case 20: drawRestartMenu(); break;
            case 21: drawQuitConfirm(); break;
            case 24: drawDifficultyMenu(); break;
            case 25: drawCopyright(); break;
            case 26: drawUnlockMessage(); break;
            case 27: drawStory(); break;
            case 28: drawExitScreen(); break;
            case 29: drawPurchaseAlt(); break;
        }

        // Drawn after every state screen, so transitions cover whatever the state drew.
        drawEffect();
    }

    private void drawCopyright() {
        // Anchor 20 is TOP|LEFT, so the image fills from the corner.
        GraphicsUtil.drawImage(graphics, copyrightImage, 0, 0, 20);
    }

    // ========================================================================
    // Text rendering
    // ========================================================================

    public final void drawTextLines(int anchor) {
        int lineCount;
        // The visible line count is the smaller of the page length and pageSize, and it is used
        // only to shift the block for the anchor.
        if (game.pages[game.pageIndex].length > game.pageSize) {
            lineCount = game.pageSize;
        } else {
            lineCount = game.pages[game.pageIndex].length;
        }
        int offsetX = 0;
        int offsetY = 0;

        // A MIDP anchor (for example 17 = TOP|HCENTER or 3 = VCENTER|HCENTER) is turned
        // into a top-left offset because each line is drawn with anchor 0. Values with no case,
        // such as 20, 9 or 4, use no offset.
        switch (anchor) {
            case 17:
                offsetX = 0 - (game.pageWidth >> 1);
                break;
            // 6 is VCENTER|LEFT, 10 VCENTER|RIGHT, 36 BOTTOM|LEFT, 33 BOTTOM|HCENTER and 24
            // TOP|RIGHT. Each shift uses pageWidth and the block height, fontHeight × lineCount.
            case 6:
                offsetY = 0 - (GameView.fontHeight * lineCount >> 1);
                break;
            case 40:
                offsetX = 0 - game.pageWidth;
                offsetY = 0 - GameView.fontHeight * lineCount;
                break;
            case 10:
                offsetX = 0 - game.pageWidth;
                offsetY = 0 - (GameView.fontHeight * lineCount >> 1);
                break;
            case 36:
                offsetY = 0 - GameView.fontHeight * lineCount;
                break;
            case 33:
                offsetX = 0 - (game.pageWidth >> 1);
                offsetY = 0 - GameView.fontHeight * lineCount;
                break;
            case 24:
                offsetX = 0 - game.pageWidth;
                break;
            case 3:
                offsetX = 0 - (game.pageWidth >> 1);
                offsetY = 0 - (GameView.fontHeight * lineCount >> 1);
                break;
        }

        int endLine = game.pageStart + game.pageSize;
        for (int i = game.pageStart; i < endLine && i < game.pages[game.pageIndex].length; i++) {
            // The loading screen draws its text in white, and every other state in cyan (0xffff).
            if (Game.state != 16) {
                GraphicsUtil.drawString(graphics, game.pages[game.pageIndex][i],
                        offsetX + game.textX,
                        offsetY + game.textY + (i - game.pageStart) * GameView.fontHeight,
                        0xffff, 0);
            } else {
                GraphicsUtil.drawString(graphics, game.pages[game.pageIndex][i],
                        offsetX + game.textX,
                        offsetY + game.textY + (i - game.pageStart) * GameView.fontHeight,
                        0xffffff, 0);
            }
        }
    }

    // ========================================================================
    // Input handling — state-specific key mappings
    // ========================================================================

    /**
     * Leave the pause screen and resume music if it is enabled.
     */
    private void resumeFromPause() {
        // Music restarts on track 1 only when it is switched on.
        pausedFlag = false;
        if (game.musicOn) {
            game.playTrack((byte) 1);
        }
    }

    // Intro state input
    private void updateIntro() {
        // Only phase 2 takes keys. Right soft key switches music and sound off and left soft key
        // switches them on. Either sets phase 3 and starts a reverse fade, which begins fully
        // black and clears over the CG screen entered on the next paint.
        if (introPhase == 2) {
            switch (keyCode) {
                case -7: // KEY_SOFT_RIGHT
                    introPhase = 3;
                    game.musicOn = false;
                    game.soundOn = false;
                    setEffect(6, true);
                    break;
                case -6: // KEY_SOFT_LEFT
                    introPhase = 3;
                    game.musicOn = true;
                    game.soundOn = true;
                    setEffect(6, true);
                    break;
            }
        }
    }

    // CG screen input
    private void updatePressAnyKey() {
        // A tap anywhere on this screen becomes OK through handleTapScreen, so touch and keys
        // reach this same check.
        if (game.hintVisible) {
            // updatePressAnyKey reacts only once hintVisible is set, so earlier key presses and taps
            // are dropped.
            startGame((byte) 2);
        }
    }

    // Story input: skip to the next page once the current one has scrolled through
    private void updateStory() {
        // OK and '5' both turn the page. Pages 0 and 1 move to the next page, and page 2 starts
        // the loading screen for the world map, the same steps drawStory takes when the text runs
        // out.
        switch (keyCode) {
            case -5: // KEY_OK
            case 53: // '5'
                // OK turns the page only after drawScrollText has raised canTurnPage. Before that
                // the key is ignored.
                if (canTurnPage) {
                    switch (storyPage) {
                        case 0:
                            storyPage = 1;
                            canTurnPage = false;
                            game.counter = 0;
                            return;
                        case 1:
                            storyPage = 2;
                            canTurnPage = false;
                            game.counter = 0;
                            break;
                        case 2:
                            startGame((byte) 16);
                            nextState = 8;
                            returnState = Game.state;
                            canTurnPage = false;
                            game.counter = 0;
                            break;
                    }
                }
                break;
        }
    }

    // Main menu
    private void updateMenuCover() {
        // Keys are ignored for the first 6 ticks and after a choice. Up and Down wrap: with 6
        // items, Up at 0 gives 5 and Down at 5 gives 0. This menu has no back key.
        if (game.counter <= 6 || leaving) return;
        switch (keyCode) {
            case -1: // UP
            case 50: // '2'
                if (game.index > 0) {
                    game.index--;
                } else {
                    game.index = (byte) (game.menuItemNumber - 1);
                }
                return;
            case -2: // DOWN
            case 56: // '8'
                if (game.index < game.menuItemNumber - 1) {
                    game.index++;
                } else {
                    game.index = 0;
                }
                return;
            case -6: // KEY_SOFT_LEFT
            case -5: // KEY_OK
            case 53: // '5'
                backSelected = false;
                // Confirming starts the pointer's exit animation. The tick handler acts on the
                // choice once leaveTicks reaches 7.
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
        }
    }

    // Play menu (battle / challenge)
    private void updateMenuPlay() {
        // The second entry cannot be confirmed while the bonus is locked. The right soft key sets
        // backSelected, which sends tickMenuPlay back to the cover menu.
        if (game.counter <= 6 || leaving) return;
        switch (keyCode) {
            case -1: // UP
            case 50: // '2'
                if (game.index > 0) {
                    game.index--;
                } else {
                    game.index = (byte) (game.menuItemNumber - 1);
                }
                return;
            case -2: // DOWN
            case 56: // '8'
                if (game.index < game.menuItemNumber - 1) {
                    game.index++;
                } else {
                    game.index = 0;
                }
                return;
            case -6: // KEY_SOFT_LEFT
            case -5: // KEY_OK
            case 53: // '5'
                if (game.index == 1) {
                    if (!game.data.bonusUnlocked) return;
                }
                backSelected = false;
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
            case -7: // KEY_SOFT_RIGHT
                if (!backSelected) backSelected = true;
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
        }
    }

    // Rank menu (battle / challenge scores)
    private void updateMenuRank() {
        // Same list handling as the play menu. tickMenuRank opens the battle (14) or challenge
        // (15) score screen, or goes back to the cover menu.
        if (game.counter <= 6 || leaving) return;
        switch (keyCode) {
            case -1: // UP
            case 50: // '2'
                if (game.index > 0) {
                    game.index--;
                } else {
                    game.index = (byte) (game.menuItemNumber - 1);
                }
                return;
            case -2: // DOWN
            case 56: // '8'
                if (game.index < game.menuItemNumber - 1) {
                    game.index++;
                } else {
                    game.index = 0;
                }
                return;
            case -6: // KEY_SOFT_LEFT
            case -5: // KEY_OK
            case 53: // '5'
                backSelected = false;
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
            case -7: // KEY_SOFT_RIGHT
                if (!backSelected) backSelected = true;
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
        }
    }

    // More games screen: back to main menu
    private void updateMoreGames() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                // Goes back without a transition. changeState swaps the screen at once.
                changeState((byte) 2);
                break;
        }
    }

    // Battle key presses
    private void updateBattleKeyPressed() {
        // The stage gets raw key presses here. Releases arrive separately through releasedKey.
        battle.keyPressed(keyCode);
    }

    // Stage release
    private void updateBattleKeyReleased() {
        // Only the stage reads released keys; handleInput calls this only in state 6.
        battle.keyReleased(releasedKey);
    }

    // Back to menu / return
    private void updateDebugChallenge() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                startGame((byte) 2);
                break;
        }
    }

    // Back to main menu with transition
    private void updateState9() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                startGame((byte) 2);
                break;
        }
    }

    // World map input
    private void updateWorldMap() {
        // Keys are ignored while the map shakes and for the first 10 ticks after any counter
        // reset.
        if (shaking || game.counter < 10) return;
        // The soft-key transition starts here, and the mode switch below still runs for the same
        // key.
        if (keyCode == -7) {  // KEY_SOFT_RIGHT — go back
            startGame((byte) 2);
        }
        switch (mapMode) {
            case 0: // dialogue A page
                // A false result from handleKey is treated as the dialogue having ended. Dialogue
                // A then leads to slot selection, marks the story as shown and calls setPhase(4).
                if (!dialogueA.handleKey(keyCode)) {
                    mapMode = 3;
                    game.counter = 0;
                    game.data.storyShown = true;
                    game.setPhase((byte) 4);
                } else {
                    switch (keyCode) {
                        case -6: // KEY_SOFT_LEFT
                        case -5: // KEY_OK
                        case 53: // '5'
                            // A key the reader consumes resets counter, so the text hides for 3
                            // ticks while drawWorldMap waits for counter 3, and keys are ignored
                            // for 10 ticks.
                            game.counter = 0;
                            break;
                    }
                }
                return;
            case 1: // dialogue B page
                // When dialogue B ends, the chosen slot loads as a stage through the loading
                // screen, with returnState 8.
                if (!dialogueB.handleKey(keyCode)) {
                    startGame((byte) 16);
                    nextState = 6;
                    returnState = Game.state;
                    stageIndex = game.index;
                    game.counter = 0;
                    return;
                }
                switch (keyCode) {
                    case -6: // KEY_SOFT_LEFT
                    case -5: // KEY_OK
                    case 53: // '5'
                        game.counter = 0;
                        break;
                }
                return;
            case 2: // dialogue C page
                if (!dialogueC.handleKey(keyCode)) {
                    mapMode = 0;
                    game.counter = 0;
                    return;
                }
                switch (keyCode) {
                    case -6: // KEY_SOFT_LEFT
                    case -5: // KEY_OK
                    case 53: // '5'
                        game.counter = 0;
                        break;
                }
                return;
            case 3: // select slot
                switch (keyCode) {
                    case -1: // UP
                    case 50: // '2'
                    case -3: // LEFT
                    case 52: // '4'
                        selectPrevSlot();
                        return;
                    case -2: // DOWN
                    case 56: // '8'
                    case -4: // RIGHT
                    case 54: // '6'
                        selectNextSlot();
                        return;
                    case -6: // KEY_SOFT_LEFT
                    case -5: // KEY_OK
                    case 53: // '5'
                        // An uncleared slot before progress 8 shows dialogue B first. A cleared
                        // slot, or any slot from progress 8 on, goes straight to the loading
                        // screen for that stage.
                        if (!game.data.cleared[game.index] && game.data.progress < 8) {
                            mapMode = 1;
                            game.counter = 0;
                        } else {
                            startGame((byte) 16);
                            nextState = 6;
                            returnState = Game.state;
                            stageIndex = game.index;
                        }
                        return;
                    case -7: // KEY_SOFT_RIGHT
                        startGame((byte) 2);
                        game.counter = 0;
                        return;
                }
                break;
        }
    }

    // Debug menu: back to main menu
    private void updateDebugMenu() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                changeState((byte) 2);
                break;
        }
    }

    // Challenge score: back to rank menu
    private void updateChallengeScore() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                changeState((byte) 4);
                break;
        }
    }

    // Battle score: back to rank menu
    private void updateBattleScore() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                changeState((byte) 4);
                break;
        }
    }

    // About screen
    private void updateAboutScreen() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                changeState((byte) 2);
                break;
        }
    }

    // Options
    private void updateOptionsInput() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                changeState((byte) 2);
                return;
            case -1: // UP
            case 50: // '2'
            case -2: // DOWN
            case 56: // '8'
                // Up and Down swap between the two rows, index 0 (music) and index 1 (hints).
                switch (game.index) {
                    case 0:
                        game.index = 1;
                        return;
                    case 1:
                        game.index = 0;
                        return;
                    default:
                        return;
                }
            case -3: // LEFT
            case 52: // '4'
            case -4: // RIGHT
            case 54: // '6'
                switch (game.index) {
                    case 0:
                        // Left or right toggles the selected row. Switching music off releases
                        // track 1, and switching it on plays track 1 again.
                        if (game.musicOn) {
                            game.releaseTrack((byte) 1);
                            game.musicOn = false;
                        } else {
                            game.musicOn = true;
                            game.playTrack((byte) 1);
                        }
                        return;
                    case 1:
                        if (game.data.hintsOff) {
                            game.data.hintsOff = false;
                        } else {
                            game.data.hintsOff = true;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    // Help pages
    private void updateHelp() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT
                changeState((byte) 2);
                return;
            case -1: // UP
            case 50: // '2'
                // pageStart stays within 0 to length − pageSize. With 20 lines and pageSize 10 it
                // stops at 10.
                if (game.pageStart > 0) {
                    game.pageStart--;
                }
                return;
            case -2: // DOWN
            case 56: // '8'
                if (game.pageStart < game.pages[game.pageIndex].length - game.pageSize) {
                    game.pageStart++;
                }
                return;
            case -3: // LEFT
            case 52: // '4'
                // Left and right wrap across the pages and start the new page from its top.
                if (game.pageIndex > 0) {
                    game.pageIndex--;
                } else {
                    game.pageIndex = game.pageCount - 1;
                }
                game.pageStart = 0;
                return;
            case -4: // RIGHT
            case 54: // '6'
                if (game.pageIndex < game.pageCount - 1) {
                    game.pageIndex++;
                } else {
                    game.pageIndex = 0;
                }
                game.pageStart = 0;
                return;
        }
    }

    // Restart / continue menu
    private void updateRestartMenu() {
        // Same list handling as the other menus. The right soft key makes tickRestartMenu go back
        // to the play menu.
        if (game.counter <= 6 || leaving) return;
        switch (keyCode) {
            case -1: // UP
            case 50: // '2'
                if (game.index > 0) {
                    game.index--;
                } else {
                    game.index = (byte) (game.menuItemNumber - 1);
                }
                return;
            case -2: // DOWN
            case 56: // '8'
                if (game.index < game.menuItemNumber - 1) {
                    game.index++;
                } else {
                    game.index = 0;
                }
                return;
            case -6: // KEY_SOFT_LEFT
            case -5: // KEY_OK
            case 53: // '5'
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
            case -7: // KEY_SOFT_RIGHT
                backSelected = true;
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
        }
    }

    // Yes / no confirmation
    private void updateQuitConfirm() {
        // Index 0 is yes and 1 is no. tickQuitConfirm reads noState to decide what either one
        // does.
        if (game.counter <= 6 || leaving) return;
        switch (keyCode) {
            case -1: // UP
            case 50: // '2'
                if (game.index > 0) {
                    game.index--;
                } else {
                    game.index = (byte) (game.menuItemNumber - 1);
                }
                return;
            case -2: // DOWN
            case 56: // '8'
                if (game.index < game.menuItemNumber - 1) {
                    game.index++;
                } else {
                    game.index = 0;
                }
                return;
            case -6: // KEY_SOFT_LEFT
            case -5: // KEY_OK
            case 53: // '5'
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
            case -7: // KEY_SOFT_RIGHT
                backSelected = true;
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
        }
    }

    // Difficulty (three-item list with locked hard option)
    private void updateDifficultyMenu() {
        if (game.counter <= 6 || leaving) return;
        switch (keyCode) {
            case -1: // UP
            case 50: // '2'
                if (game.index > 0) {
                    game.index--;
                } else {
                    game.index = (byte) (game.menuItemNumber - 1);
                }
                return;
            case -2: // DOWN
            case 56: // '8'
                if (game.index < game.menuItemNumber - 1) {
                    game.index++;
                } else {
                    game.index = 0;
                }
                return;
            case -6: // KEY_SOFT_LEFT
            case -5: // KEY_OK
            case 53: // '5'
                // The third entry cannot be confirmed while the bonus is locked, as
                // drawDifficultyMenu marks it.
                if (game.index == 2) {
                    if (!game.data.bonusUnlocked) return;
                }
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
            case -7: // KEY_SOFT_RIGHT
                backSelected = true;
                if (!leaving) leaving = true;
                pointerA.selectAnimation(3);
                return;
        }
    }

    // Purchase screen input
    private void updateRankInput() {
        // Status 4 means a message is being sent, so every key is ignored until it changes.
        if (SmsSender.status == 4) return; // sending message, no input

        if (SmsSender.status == 0) {
            switch (keyCode) {
                case -1: // UP
                case 50: // '2'
                    if (scrollPos > 0) {
                        // Scrolls by one view less one line, so one line stays visible across
                        // steps. For example, viewHeight 160 and fontHeight 16 give 144 px per
                        // step.
                        scrollPos -= game.viewHeight - GameView.fontHeight;
                    }
                    return;
                case -2: // DOWN
                case 56: // '8'
                    if (scrollPos < game.pages[game.pageIndex].length * GameView.fontHeight - game.viewHeight) {
                        scrollPos += game.viewHeight - GameView.fontHeight;
                    }
                    return;
                case -6: // KEY_SOFT_LEFT
                    // The left soft key starts the purchase. tickPurchase then polls it through
                    // game.updatePurchase each tick.
                    game.startPurchase();
                    return;
                case -7: // KEY_SOFT_RIGHT
                    // The right soft key quits the game and also sets the static quitRequested
                    // flag.
                    game.quit();
                    Game.quitRequested = true;
                    return;
            }
            return;
        }
        // Purchase finished: any key closes the result
        switch (keyCode) {
            case -5: // KEY_OK
            case 53: // '5'
            case -6: // KEY_SOFT_LEFT
            case -7: // KEY_SOFT_RIGHT
                // After a success the screen moves on to state 29 through a transition. In every
                // result status 0 is restored, so a failure returns to the purchase text.
                if (SmsSender.status == 1) {
                    startGame((byte) 29);
                }
                SmsSender.status = 0;
                game.skipInput = false;
                break;
        }
    }

    // Purchase screen input (state 29)
    private void updateRankInputAlt() {
        // Same as updateRankInput until a result is shown. There success continues through
        // game.continueAfterPurchase and any other result quits.
        if (SmsSender.status == 4) return;

        if (SmsSender.status == 0) {
            switch (keyCode) {
                case -1: // UP
                case 50: // '2'
                    if (scrollPos > 0) {
                        scrollPos -= game.viewHeight - GameView.fontHeight;
                    }
                    return;
                case -2: // DOWN
                case 56: // '8'
                    if (scrollPos < game.pages[game.pageIndex].length * GameView.fontHeight - game.viewHeight) {
                        scrollPos += game.viewHeight - GameView.fontHeight;
                    }
                    return;
                case -6: // KEY_SOFT_LEFT
                    game.startPurchase();
                    return;
                case -7: // KEY_SOFT_RIGHT
                    game.quit();
                    Game.quitRequested = true;
                    return;
            }
            return;
        }
        switch (keyCode) {
            case -5: // KEY_OK
            case 53: // '5'
            case -6: // KEY_SOFT_LEFT
            case -7: // KEY_SOFT_RIGHT
                if (SmsSender.status == 1) {
                    game.continueAfterPurchase();
                    SmsSender.status = 0;
                } else {
                    game.quit();
                    SmsSender.status = 0;
                }
                break;
        }
    }

    // Copyright screen
    private void updateCopyright() {
        switch (keyCode) {
            // The left soft key does nothing here, and the right one shuts the application down.
            case -6: // KEY_SOFT_LEFT (ignored)
                break;
            case -7: // KEY_SOFT_RIGHT - exit
                _Project.instance.shutdown();
                break;
        }
    }

    // Unlock message: any key returns to the main menu
    private void updateUnlockMessage() {
        // Any key, or any tap the mappers turn into a key, starts the transition back to the cover
        // menu.
        startGame((byte) 2);
    }

    // Exit screen with more-games link
    private void updateExitScreen() {
        switch (keyCode) {
            case -7: // KEY_SOFT_RIGHT - exit without launching URL
                _Project.instance.shutdown();
                break;
            case -6: // KEY_SOFT_LEFT - open URL then exit
                // The link opens before shutdown, so the request is made while the application
                // still runs.
                game.openUrl(moreGamesUrl);
                _Project.instance.shutdown();
                break;
        }
    }

    /**
     * Main input dispatcher.
     */
    public final void handleInput() {
        // Input is dropped while a transition runs
        if (effectActive && !pausedFlag) {
            // Pending taps and keys are discarded rather than kept, so nothing pressed during a
            // transition acts after it ends.
            keyCode = 0;
            releasedKey = 0;
            pointerX = 0;
            pointerY = 0;
            return;
        }
        if (pausedFlag) {
            // While paused, a tap resumes through onPointerPause and a key resumes through
            // resumeFromPause. The key is consumed and does not reach the screen.
            if (pointerX != 0 && pointerY != 0) {
                onPointerPause();
                pointerX = 0;
                pointerY = 0;
            }
            if (keyCode != 0) {
                resumeFromPause();
                keyCode = 0;
            }
        } else {
            // Touch -> keycode translation
            if (pointerX != 0 && pointerY != 0) {
                // Each tap first goes through the shared button map. Four states then replace the
                // result when the tap falls in their own areas, and elsewhere the mapped key
                // stands.
                mapPointerToKey();
                switch (Game.state) {
                    case 0:
                        handleTapMenu();
                        break;
                    case 1:
                        handleTapScreen();
                        break;
                    case 18:
                        handleTapMenuAlt();
                        break;
                    case 29:
                        handleTapMenuAlt();
                        break;
                }
                pointerX = 0;
                pointerY = 0;
            }

            // Keycode navigation
            if (keyCode != 0) {
                // Keys are dispatched by state. States without a case (16, 19) drop the key, and
                // the line after the switch clears it either way.
                switch (Game.state) {
                    case 0: updateIntro(); break;
                    case 1: updatePressAnyKey(); break;
                    case 2: updateMenuCover(); break;
                    case 3: updateMenuPlay(); break;
                    case 4: updateMenuRank(); break;
                    case 5: updateMoreGames(); break;
                    case 6: updateBattleKeyPressed(); break;
                    case 7: updateDebugChallenge(); break;
                    case 8: updateWorldMap(); break;
                    case 9: updateState9(); break;
                    case 10: updateDebugMenu(); break;
                    case 11: updateOptionsInput(); break;
                    case 12: updateHelp(); break;
                    case 13: updateAboutScreen(); break;
                    case 14: updateBattleScore(); break;
                    case 15: updateChallengeScore(); break;
                    case 18: updateRankInput(); break;
                    case 20: updateRestartMenu(); break;
                    case 21: updateQuitConfirm(); break;
                    case 24: updateDifficultyMenu(); break;
                    case 25: updateCopyright(); break;
                    case 26: updateUnlockMessage(); break;
                    case 27: updateStory(); break;
                    case 28: updateExitScreen(); break;
                    case 29: updateRankInputAlt(); break;
                }
                // Cleared after dispatch, so each press acts on exactly one frame.
                keyCode = 0;
            }

            // Released key, only used on the stage
            if (releasedKey != 0) {
                switch (Game.state) {
                    case 6:
                        updateBattleKeyReleased();
                        break;
                }
                releasedKey = 0;
            }
        }
    }

    // Pointer pause handling
    private void onPointerPause() {
        System.out.println("pointerPause.");
        // keyCode is left at 53, so handleInput's key check right after also resumes and clears
        // it. The tap therefore never reaches the screen.
        keyCode = 53;   // KEY_OK / '5'
        resumeFromPause();
    }

    // Tap handling -- intro sound prompt (soft key corners)
    private void handleTapMenu() {
        // The bottom corners, 40 × 35 px at y 295: the left corner acts as the left soft key and
        // the right corner as the right soft key. Taps elsewhere keep whatever mapPointerToKey
        // set.
        if (Util.isInRect(pointerX, pointerY, 0, 295, 40, 35)) {
            keyCode = -6;   // KEY_SOFT_LEFT
        } else if (Util.isInRect(pointerX, pointerY, 200, 295, 40, 35)) {
            keyCode = -7;   // KEY_SOFT_RIGHT
        }
    }

    // Tap handling -- CG screen, anywhere continues
    private void handleTapScreen() {
        // The rectangle covers the whole 240 × 320 screen, so any tap with nonzero coordinates
        // becomes OK.
        if (Util.isInRect(pointerX, pointerY, 0, 0, 240, 320)) {
            keyCode = -5;   // KEY_OK
        }
    }

    // Tap handling -- purchase screens (soft key corners)
    private void handleTapMenuAlt() {
        if (Util.isInRect(pointerX, pointerY, 0, 295, 40, 35)) {
            keyCode = -6;   // KEY_SOFT_LEFT
        } else if (Util.isInRect(pointerX, pointerY, 200, 295, 40, 35)) {
            keyCode = -7;   // KEY_SOFT_RIGHT
        }
    }

    /**
     * Set pointer coordinates for touch tap detection.
     */
    public final void setPointer(int x, int y) {
        // Only stored here. handleInput acts on it on its next call, if both coordinates are
        // nonzero.
        pointerX = x;
        pointerY = y;
    }

    /**
     * Handle pointer release -- check which UI button was tapped.
     */
    public final void handlePointerRelease(int x, int y) {
        // Release areas mirror the press map but are kept in releasedKey, which only the stage
        // reads through updateBattleKeyReleased. The OK, '7' and '0' rectangles differ slightly
        // from the press map.
        if (Util.isInRect(x, y, 21, 292, 131, 56)) {
            releasedKey = -6;   // KEY_SOFT_LEFT
        } else if (Util.isInRect(x, y, 492, 292, 128, 56)) {
            releasedKey = -7;   // KEY_SOFT_RIGHT
        } else if (Util.isInRect(x, y, 458, 55, 167, 71)) {
            releasedKey = -5;   // KEY_OK
        } else if (Util.isInRect(x, y, 450, 123, 179, 74)) {
            releasedKey = 55;   // '7'
        } else if (Util.isInRect(x, y, 462, 192, 165, 69)) {
            releasedKey = 48;   // '0'
        } else if (Util.isInRect(x, y, 55, 42, 83, 108)) {
            releasedKey = -1;   // KEY_UP
        } else if (Util.isInRect(x, y, 69, 205, 59, 86)) {
            releasedKey = -2;   // KEY_DOWN
        } else if (Util.isInRect(x, y, 0, 146, 74, 67)) {
            releasedKey = -3;   // KEY_LEFT
        } else if (Util.isInRect(x, y, 119, 146, 79, 64)) {
            releasedKey = -4;   // KEY_RIGHT
        }
    }

    /**
     * Translate pointer coordinates to key codes for different UI areas.
     */
    private void mapPointerToKey() {
        // Rectangles are tested in order and the first match wins. A tap in none of them leaves
        // keyCode unchanged. Only the press map has the '*' area.
        if (Util.isInRect(pointerX, pointerY, 21, 292, 131, 56)) {
            keyCode = -6;
        } else if (Util.isInRect(pointerX, pointerY, 492, 292, 128, 56)) {
            keyCode = -7;
        } else if (Util.isInRect(pointerX, pointerY, 477, 34, 132, 47)) {
            keyCode = -5;   // KEY_OK
        } else if (Util.isInRect(pointerX, pointerY, 476, 96, 132, 47)) {
            keyCode = 55;   // '7'
        } else if (Util.isInRect(pointerX, pointerY, 470, 155, 144, 49)) {
            keyCode = 48;   // '0'
        } else if (Util.isInRect(pointerX, pointerY, 471, 219, 140, 144)) {
            keyCode = 42;   // '*'
        } else if (Util.isInRect(pointerX, pointerY, 55, 42, 83, 108)) {
            keyCode = -1;   // UP
        } else if (Util.isInRect(pointerX, pointerY, 69, 205, 59, 86)) {
            keyCode = -2;   // DOWN
        } else if (Util.isInRect(pointerX, pointerY, 0, 146, 74, 67)) {
            keyCode = -3;   // LEFT
        } else if (Util.isInRect(pointerX, pointerY, 119, 146, 79, 64)) {
            keyCode = -4;   // RIGHT
        }
        if (keyCode != 0) {
            System.out.println("keyCodePressed : " + keyCode);
        }
    }

    // ========================================================================
    // Update / tick
    // ========================================================================

    private void updateEffectTimer() {
        if (!effectActive) return;
        // With duration 8 the timer counts 0 to 9 over nine ticks, and the tenth tick ends the
        // pass. A forward pass therefore lasts duration + 2 ticks.
        if (effectTimer <= effectDuration) {
            effectTimer++;
            return;
        }
        if (effectReverse) {
            // The end of a reverse pass ends the effect without a state change.
            clearEffect();
            return;
        }
        // The pending state is entered only at the midpoint, while the forward pass has fully
        // covered the screen, so the old screen's resources are freed out of sight. A pendingState
        // of -1 turns the effect into a plain cover-and-uncover.
        if (Game.pendingState != -1) {
            changeState(Game.pendingState);
        }
        // The uncovering pass reuses the same type and settings. Its timer starts again at 0 while
        // the new state draws under it.
        setEffect(effectType, true);
    }

    private void tickIntro() {
        // Phases 2 and 3 stop the clock. They wait for input and for drawLogoScreen.
        if (introPhase >= 2) return;
        game.counter++;
        if (game.counter == 20) {
            introPhase++;
            game.counter = 0;
        }
    }

    private void tickPressAnyKey() {
        // hintVisible goes true from counter 31, one tick after the prompt starts blinking at 30.
        if (game.counter > 30) {
            game.hintVisible = true;
        } else {
            game.hintVisible = false;
        }
        game.counter++;
    }

    private void tickStory() {
        game.counter++;
    }

    private void tickMenuCover() {
        // At counter 1 the pointer starts its opening animation (0), and at counter 5 it switches
        // to the idle one (2). Once a choice is made, leaveTicks switches to animation 1 at 4 and
        // acts at 7.
        if (game.counter == 1) pointerA.selectAnimation(0);
        if (game.counter == 5) pointerA.selectAnimation(2);
        if (leaving) leaveTicks++;
        if (leaveTicks == 4) pointerA.selectAnimation(1);
        if (leaveTicks >= 7 && !backSelected) {
            switch (game.index) {
                case 0:
                    // Without a save, the first entry opens the purchase screen for id 0 through a
                    // transition. With a save it goes straight to the play menu.
                    if (!game.hasSave) {
                        game.purchaseId = 0;
                        startGame((byte) 18);
                    } else {
                        changeState((byte) 3);
                    }
                    break;
                case 1:
                    changeState((byte) 4);
                    break;
                case 2:
                    changeState((byte) 11);
                    break;
                case 3:
                    changeState((byte) 12);
                    break;
                case 4:
                    changeState((byte) 13);
                    break;
                case 5:
                    // The last entry opens the yes/no screen with noState 2. Yes then shuts the
                    // application down and no returns to the cover menu.
                    changeState((byte) 21);
                    yesState = 28;
                    noState = 2;
                    break;
            }
        }
        game.counter++;
    }

    private void tickMenuPlay() {
        if (game.counter == 1) pointerA.selectAnimation(0);
        if (game.counter == 5) pointerA.selectAnimation(2);
        if (leaving) leaveTicks++;
        if (leaveTicks == 4) pointerA.selectAnimation(1);
        if (leaveTicks >= 7) {
            if (game.hasSave) {
                if (!backSelected) {
                    switch (game.index) {
                        case 0:
                            // With campaignUnderway, the battle entry goes to the restart and
                            // continue menu. Otherwise the stage is cleared and difficulty
                            // selection follows.
                            if (game.data.campaignUnderway) {
                                // A campaign already underway offers restart or continue (20).
                                // Otherwise a new campaign and session start and difficulty
                                // selection (24) follows.
                                game.data.startSession();
                                changeState((byte) 20);
                            } else {
                                game.data.startNewCampaign();
                                game.setPhase((byte) 1);
                                game.data.startSession();
                                changeState((byte) 24);
                            }
                            break;
                        case 1:
                            // The second entry loads stage 8 through the loading screen, bypassing
                            // the world map.
                            game.data.startSession();
                            startGame((byte) 16);
                            nextState = 6;
                            returnState = Game.state;
                            stageIndex = 8;
                            break;
                    }
                } else {
                    changeState((byte) 2);
                }
            }
        }
        game.counter++;
    }

    private void tickPurchase() {
        game.updatePurchase();
    }

    private void tickPurchaseAlt() {
        game.updatePurchase();
    }

    private void tickMenuRank() {
        if (game.counter == 1) pointerA.selectAnimation(0);
        if (game.counter == 5) pointerA.selectAnimation(2);
        if (leaving) leaveTicks++;
        if (leaveTicks == 4) pointerA.selectAnimation(1);
        if (leaveTicks >= 7) {
            if (!backSelected) {
                switch (game.index) {
                    case 0:
                        changeState((byte) 14);
                        break;
                    case 1:
                        changeState((byte) 15);
                        break;
                }
            } else {
                changeState((byte) 2);
            }
        }
        game.counter++;
    }

    private void tickBattle() {
        // The stage updates before the counter rises, so battle.update sees this tick's counter.
        battle.update();
        game.counter++;
    }

    private void tickDebugChallenge() {
        game.counter++;
    }

    private void tickWorldMap() {
        switch (mapMode) {
            case 0: // page A
                if (game.data.progress < 8) {
                    // Only modes 0 and 1 advance their dialogue and shake, and only before
                    // progress 8. Other modes just count.
                    shaking = dialogueA.isBlankPage();
                    dialogueA.autoAdvance();
                    if (shaking) {
                        switch (shakeCount % 2) {
                            case 0: shakeX = -5; shakeY = -5; break;
                            case 1: shakeX = 5; shakeY = 5; break;
                        }
                        shakeCount++;
                    } else {
                        shakeX = 0;
                        shakeY = 0;
                    }
                }
                break;
            case 1: // page B
                if (game.data.progress < 8) {
                    shaking = dialogueB.isBlankPage();
                    dialogueB.autoAdvance();
                    if (shaking) {
                        switch (shakeCount % 2) {
                            case 0: shakeX = -5; shakeY = -5; break;
                            case 1: shakeX = 5; shakeY = 5; break;
                        }
                        shakeCount++;
                    } else {
                        shakeX = 0;
                        shakeY = 0;
                    }
                }
                break;
        }
        game.counter++;
    }

    private void tickWait1() {
        game.counter++;
    }

    private void tickWait2() {
        game.counter++;
    }

    private void tickWait3() {
        game.counter++;
    }

    private void tickWait4() {
        game.counter++;
    }

    private void tickWait5() {
        game.counter++;
    }

    private void tickLoadAssets() {
        switch (nextState) {
            case 8: // WORLDMAP
                // Loading is spread over ticks 1 to 30, so each frame does only part of it. At 35
                // the transition starts and the loading bar is full.
                if (game.counter >= 35) {
                    startGame((byte) 8);
                    break;
                }
                switch (game.counter) {
                    case 1:
                        // The world map music is set up on track 1 first and started at tick 30,
                        // after all images are loaded.
                        game.releaseTrack((byte) 1);
                        game.prepareTrack((byte) 1);
                        game.createPlayer((byte) 1, (byte) 3);
                        break;
                    case 10:
                        // A new session starts here, before the map frame and buttons load.
                        game.data.startSession();
                        mapFrameImage = Util.loadImage("worldmap/map_frame");
                        okButton = Util.loadImage("button_OK");
                        backButton = Util.loadImage("button_back");
                        GameView.messageLog.addMessage("WorldMap : BackGround & Buttons...");
                        break;
                    case 15:
                        worldMapImage = Util.loadImage("worldmap/world_map");
                        mapCursorRedImage = Util.loadImage("worldmap/map_cursor_red");
                        mapCursorBlueImage = Util.loadImage("worldmap/map_cursor_blue");
                        stageSelectImage = Util.loadImage("worldmap/stage_select");
                        mapCursorRedSprite = new FrameData("/worldmap/map_cursor_red.sprite", mapCursorRedImage);
                        mapCursorBlueSprite = new FrameData("/worldmap/map_cursor_blue.sprite", mapCursorBlueImage);
                        stageSelectSprite = new FrameData("/worldmap/stage_select.sprite", stageSelectImage);
                        mapCursorRed = new AnimationPlayer(mapCursorRedSprite);
                        mapCursorBlue = new AnimationPlayer(mapCursorBlueSprite);
                        mapCursorAnimation = new AnimationPlayer(stageSelectSprite);
                        GameView.messageLog.addMessage("WorldMap : Cursor and WorldMap...");
                        break;
                    case 25:
                        frameImage = Util.loadImage("frame");
                        frameSprite = new FrameData("/frame.sprite", frameImage);
                        frameAnimation = new AnimationPlayer(frameSprite);
                        actorImages = new Image[3];
                        actorImages[0] = Util.loadImage("Actors/actor1");
                        actorImages[1] = Util.loadImage("Actors/actor2");
                        actorImages[2] = Util.loadImage("Actors/actor3");
                        // dialogueC is created only when some progress exists. At progress 0 it is
                        // left as it is.
                        if (game.data.progress != 0) {
                            // dialogueC is built with the rank, progress and the battle's
                            // promotionDue, so it has to be built after battle holds those values.
                            dialogueC = new DialogueReader((byte) 19, actorImages, game.data.rankIndex, game.data.progress, battle.promotionDue);
                        }
                        switch (game.data.progress) {
                            case 0:
                                dialogueA = new DialogueReader((byte) 0, actorImages);
                                dialogueB = new DialogueReader((byte) 10, actorImages);
                                break;
                            case 1:
                                dialogueA = new DialogueReader((byte) 1, actorImages);
                                dialogueB = new DialogueReader((byte) 11, actorImages);
                                break;
                            case 2:
                                dialogueA = new DialogueReader((byte) 2, actorImages);
                                dialogueB = new DialogueReader((byte) 12, actorImages);
                                break;
                            case 3:
                                dialogueA = new DialogueReader((byte) 3, actorImages);
                                dialogueB = new DialogueReader((byte) 13, actorImages);
                                break;
                            case 4:
                                // At this progress the dialogue depends on how many of slots 2 to
                                // 4 are red, so clearedSlotCount ranges from 0 to 3.
                                GameState.clearedSlotCount = 0;
                                for (int i = 2; i < 5; i++) {
                                    if (game.data.cleared[i]) {
                                        GameState.clearedSlotCount++;
                                    }
                                }
                                // Only counts 0 to 2 pick readers. A count of 3 matches no case,
                                // and dialogueA and dialogueB are then left unassigned.
                                switch (GameState.clearedSlotCount) {
                                    case 0:
                                        dialogueA = new DialogueReader((byte) 20, actorImages);
                                        dialogueB = new DialogueReader((byte) 23, actorImages);
                                        break;
                                    case 1:
                                        dialogueA = new DialogueReader((byte) 21, actorImages);
                                        dialogueB = new DialogueReader((byte) 24, actorImages);
                                        break;
                                    case 2:
                                        dialogueA = new DialogueReader((byte) 22, actorImages);
                                        dialogueB = new DialogueReader((byte) 25, actorImages);
                                        break;
                                }
                                break;
                            case 5:
                                dialogueA = new DialogueReader((byte) 5, actorImages);
                                dialogueB = new DialogueReader((byte) 15, actorImages);
                                break;
                            case 6:
                                dialogueA = new DialogueReader((byte) 6, actorImages);
                                dialogueB = new DialogueReader((byte) 16, actorImages);
                                break;
                            case 7:
                                dialogueA = new DialogueReader((byte) 7, actorImages);
                                dialogueB = new DialogueReader((byte) 17, actorImages);
                                break;
                            // At progress 8 only dialogueA is created. The world map draws the
                            // dialogueA and dialogueB pages only while progress is below 8.
                            case 8:
                                dialogueA = new DialogueReader((byte) 18, actorImages);
                                break;
                        }
                        GameView.messageLog.addMessage("WorldMap : TextFrames...");
                        break;
                    case 30:
                        GameView.messageLog.addMessage("WorldMap : Press 5...");
                        game.playTrack((byte) 1);
                        break;
                }
                break;
            case 6: // STAGE
                if (game.counter >= 35) {
                    startGame((byte) 6);
                    break;
                }
                switch (game.counter) {
                    case 5:
                        game.releaseTrack((byte) 1);
                        game.prepareTrack((byte) 1);
                        game.createPlayer((byte) 1, (byte) 4);
                        // setStage must run before loadStageMap and the image loads that follow it.
                        battle.setStage(stageIndex);
                        // The first stage of a new campaign (progress 0, slot 0) starts paused.
                        if (game.data.progress == 0 && stageIndex == 0) {
                            battle.paused = true;
                        } else {
                            battle.paused = false;
                        }
                        battle.loadStageMap();
                        GameView.messageLog.addMessage("BattleMode : Stage...");
                        break;
                    case 10:
                        // Stage loading runs in this order: stage and map at 5, UI at 10, tower
                        // images at 15, common images at 20, sprites and animations at 25, map
                        // setup at 29, and the music starts with it.
                        battle.loadUiImages();
                        GameView.messageLog.addMessage("BattleMode : UI...");
                        break;
                    case 15:
                        battle.loadTowerImages();
                        GameView.messageLog.addMessage("BattleMode : Images of Towers...");
                        break;
                    case 20:
                        battle.loadCommonImages();
                        GameView.messageLog.addMessage("BattleMode : Images for game...");
                        break;
                    case 25:
                        battle.buildSprites();
                        GameView.messageLog.addMessage("BattleMode : SpriteData...");
                        battle.initAnims();
                        GameView.messageLog.addMessage("BattleMode : Sprites...");
                        break;
                    case 29:
                        battle.setUpMap();
                        GameView.messageLog.addMessage("BattleMode : Map and EnemyGenerator...");
                        game.playTrack((byte) 1);
                        break;
                }
                break;
        }
        game.counter++;
    }

    private void tickCreditsList() {
        // When the credits have scrolled through, a pending unlock shows the unlock message (26)
        // and otherwise the cover menu follows.
        if (game.counter == scrollLength) {
            if (game.data.unlockPending) {
                startGame((byte) 26);
            } else {
                startGame((byte) 2);
            }
        }
        game.counter++;
    }

    private void tickRestartMenu() {
        if (game.counter == 1) pointerA.selectAnimation(0);
        if (game.counter == 5) pointerA.selectAnimation(2);
        if (leaving) leaveTicks++;
        if (leaveTicks == 4) pointerA.selectAnimation(1);
        if (leaveTicks >= 7) {
            if (!backSelected) {
                switch (game.index) {
                    case 0:
                        // Restart asks for confirmation first. noState 20 shows the warning
                        // text and sends "no" back to this menu.
                        changeState((byte) 21);
                        yesState = 16;
                        noState = 20;
                        break;
                    case 1:
                        game.data.startSession();
                        startGame((byte) 16);
                        nextState = 8;
                        returnState = Game.state;
                        break;
                }
            } else {
                changeState((byte) 3);
            }
        }
        game.counter++;
    }

    private void tickQuitConfirm() {
        if (game.counter == 1) pointerA.selectAnimation(0);
        if (game.counter == 5) pointerA.selectAnimation(2);
        if (leaving) leaveTicks++;
        if (leaveTicks == 4) pointerA.selectAnimation(1);
        if (leaveTicks >= 7) {
            if (!backSelected) {
                // On the confirm screen, entry 0 ("yes") restarts the campaign after the restart
                // warning (noState 20) and exits the application otherwise. "No" returns
                // according to noState.
                switch (game.index) {
                    case 0:
                        // Yes with noState 20 starts a new campaign and goes to difficulty
                        // selection. Any other noState shuts down.
                        if (noState == 20) {
                            game.data.startNewCampaign();
                            game.setPhase((byte) 1);
                            changeState((byte) 24);
                        } else {
                            _Project.instance.shutdown();
                        }
                        break;
                    case 1:
                        // No goes back to the screen noState names: the cover menu (2) or the
                        // restart menu (20).
                        switch (noState) {
                            case 2:
                                changeState((byte) 2);
                                break;
                            case 20:
                                changeState((byte) 20);
                                break;
                        }
                        break;
                }
            } else {
                changeState((byte) 2);
            }
        }
        game.counter++;
    }

    private void tickDifficultyMenu() {
        if (game.counter == 1) pointerA.selectAnimation(0);
        if (game.counter == 5) pointerA.selectAnimation(2);
        if (leaving) leaveTicks++;
        if (leaveTicks == 4) pointerA.selectAnimation(1);
        if (leaveTicks >= 7) {
            if (!backSelected) {
                switch (game.index) {
                    case 0:
                        // Each difficulty sets enemy HP, HP growth, bounty and starting money in
                        // game.data, for example hard: 40, 70, 7 and 220. The story (27) then
                        // follows through a transition, and back returns to the cover menu.
                        game.data.enemyHp = 25;
                        game.data.enemyHpGrowth = 5;
                        game.data.bounty = 10;
                        game.data.startMoney = 350;
                        break;
                    case 1:
                        game.data.enemyHp = 30;
                        game.data.enemyHpGrowth = 20;
                        game.data.bounty = 9;
                        game.data.startMoney = 280;
                        break;
                    case 2:
                        game.data.enemyHp = 40;
                        game.data.enemyHpGrowth = 70;
                        game.data.bounty = 7;
                        game.data.startMoney = 220;
                        break;
                }
                startGame((byte) 27);
            } else {
                changeState((byte) 2);
            }
        }
        game.counter++;
    }

    /**
     * Main tick dispatcher -- called once per frame.
     */
    public final void updateTick() {
        // The first call only marks the game as started, and ticking begins on the next call.
        if (!Game.started) {
            Game.started = true;
            return;
        }
        if (pausedFlag) {
            // Pausing freezes everything, including the transition timer.
            return;
        }
        // State ticks are frozen while a transition runs, so game.counter stops advancing. This is
        // what keeps tickLoadAssets and tickCreditsList from calling startGame again on the
        // following ticks.
        if (!effectActive) {
            switch (Game.state) {
                case 0:  tickIntro();          break;
                case 1:  tickPressAnyKey();        break;
                case 2:  tickMenuCover();      break;
                case 3:  tickMenuPlay();     break;
                case 4:  tickMenuRank();       break;
                case 6:  tickBattle();      break;
                case 7:  tickDebugChallenge();         break;
                case 8:  tickWorldMap();      break;
                case 9:  tickWait1();           break;
                case 10: tickWait2();           break;
                case 11: tickWait3();           break;
                case 12: tickWait4();           break;
                case 13: tickWait5();           break;
                case 16: tickLoadAssets();      break;
                case 18: tickPurchase();        break;
                case 19: tickCreditsList();     break;
                case 20: tickRestartMenu();    break;
                case 21: tickQuitConfirm();     break;
                case 24: tickDifficultyMenu();       break;
                case 27: tickStory();         break;
                case 29: tickPurchaseAlt();     break;
            }
        }
        // The transition timer runs after the state tick, so a swap started this tick is seen on
        // the next one.
        updateEffectTimer();
    }

    // ========================================================================
    // Utility draw helpers
    // ========================================================================

    /**
     * Draw word-wrapped text, scrolling it up and down when it does not fit.
     * Returns the length of one scroll cycle.
     */
    public static final int drawWrappedText(Graphics g, String text, int x, int y,
                                            int txtWidth, int visHeight, int counter, int color) {
        // visLines is how many whole lines fit. With 16 px lines and visHeight 60 that is 3, so a
        // 5-line text scrolls.
        int visLines = visHeight / GameView.fontHeight;
        int margin = 5;
        String[] lines = Util.wrapText(text, GameView.font, txtWidth - margin);
        // maxCounter is the length of one scroll cycle. With 5 lines of 16 px and visHeight 60:
        // (80 − 60) / 2 + 20 = 30 ticks. It is at least 20 whenever the text has more lines than
        // fit.
        int maxCounter = (GameView.fontHeight * lines.length - visHeight) / 2 + 20;
        g.setClip(x, y, txtWidth, visHeight);

        if (lines.length <= visLines) {
            for (int i = 0; i < lines.length; i++) {
                GraphicsUtil.drawString(g, lines[i], x, y + i * GameView.fontHeight, color, 20);
            }
        } else {
            int scrollAmount = 0;
            // Within each cycle the text holds still for 10 ticks, then scrolls 2 px per tick and
            // holds at the end for the last 10. With a cycle of 30 it scrolls from 0 to 20 px over
            // ticks 10 to 20.
            if (counter % maxCounter >= 10) {
                if (counter % maxCounter > maxCounter - 10) {
                    scrollAmount = GameView.fontHeight * lines.length - visHeight;
                } else {
                    scrollAmount = (counter % maxCounter - 10) * 2;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                GraphicsUtil.drawString(g, lines[i], x, y - scrollAmount + i * GameView.fontHeight, color, 20);
            }
        }
        // The clip is reset to the full 240 × 320 screen.
        g.setClip(0, 0, 240, 320);
        return maxCounter;
    }

    /**
     * Draw text scrolling upward through the box; sets canTurnPage once it has passed.
     * Returns the length of one scroll cycle.
     */
    public static final int drawScrollText(Graphics g, String text, int x, int y,
                                           int txtWidth, int visHeight, int counter, int color) {
        // Text starts just below the box and rises 1 px per tick.
        int scrollAmount = 0;
        String[] lines = Util.wrapText(text, GameView.font, txtWidth - 5);
        // totalScroll is the text height plus the box height. For 5 lines of 16 px in a 90 px box
        // that is 170.
        int totalScroll = GameView.fontHeight * lines.length + visHeight;
        g.setClip(x, y, txtWidth, visHeight);
        // At counter 0 the scroll is −90, so the first line starts at the bottom of the box. At
        // counter 169 the last line has passed the top, and drawStory turns the page when counter
        // equals the 170 returned.
        scrollAmount = counter % totalScroll - visHeight;
        for (int i = 0; i < lines.length; i++) {
            GraphicsUtil.drawString(g, lines[i], x, y + i * GameView.fontHeight - scrollAmount, color, 20);
        }
        g.setClip(0, 0, 240, 320);
        // OK may turn the page once the text height has scrolled in (counter ≥ 80 in that
        // example), and never before counter 10.
        if (counter >= totalScroll - visHeight && counter >= 10) {
            canTurnPage = true;
        }
        return totalScroll;
    }

    /**
     * Advance index to the next enabled map stage.
     */
    public final void selectNextSlot() {
        // Moves forward and wraps 7 to 0, skipping disabled slots by recursion. For example, from
        // 7 with slot 0 disabled and slot 1 enabled, the result is 1.
        game.index++;
        if (game.index >= 8) {
            game.index = 0;
        }
        if (game.index < game.data.enabledSlots().length
                && !game.data.enabledSlots()[game.index]) {
            selectNextSlot();
        }
    }

    /**
     * Move index to the previous enabled map stage.
     */
    public final void selectPrevSlot() {
        // Moves back and wraps 0 to 7, skipping disabled slots by recursion in the same way as
        // selectNextSlot.
        game.index--;
        if (game.index < 0) {
            game.index = 7;
        }
        if (game.index < game.data.enabledSlots().length
                && !game.data.enabledSlots()[game.index]) {
            selectPrevSlot();
        }
    }

    // ========================================================================
    // Frame-box drawing (used for modal/dialog boxes)
    // ========================================================================

    /**
     * Draw a bordered frame box.
     * @param anchor  anchor flags and type: 3=center, 20=top-left, 36=bottom-right
     */
    public static final void drawFrameBox(Graphics g, int x, int y,
                                          int width, int height, int anchor) {
        // Draws a translucent black interior inset 4 px with alpha 200, then five nested 1 px
        // outlines from the outside in. Anchors 36, 3 and 20 choose the corner or centre at x,y,
        // and any other anchor draws nothing.
        switch (anchor) {
            case 36: // BOTTOM_RIGHT
                // Fill semi-transparent interior
                GraphicsUtil.fillBoxAlpha(g, x - width + 4, y - height + 4,
                        width - 8, height - 8, 0x000000, 200);
                GraphicsUtil.drawBox(g, x - width, y - height, width, height, 1643800);
                GraphicsUtil.drawBox(g, x - width + 1, y - height + 1, width - 2, height - 2, 4952472);
                GraphicsUtil.drawBox(g, x - width + 2, y - height + 2, width - 4, height - 4, 1177085);
                GraphicsUtil.drawBox(g, x - width + 3, y - height + 3, width - 6, height - 6, 4952472);
                GraphicsUtil.drawBox(g, x - width + 4, y - height + 4, width - 8, height - 8, 1643800);
                return;

            case 3: // CENTER
                // Fill semi-transparent interior
                GraphicsUtil.fillBoxAlpha(g, x - width / 2 + 4, y - height / 2 + 4,
                        width - 8, height - 8, 0x000000, 200);
                GraphicsUtil.drawBox(g, x - width / 2, y - height / 2, width, height, 1643800);
                GraphicsUtil.drawBox(g, x - width / 2 + 1, y - height / 2 + 1, width - 2, height - 2, 4952472);
                GraphicsUtil.drawBox(g, x - width / 2 + 2, y - height / 2 + 2, width - 4, height - 4, 1177085);
                GraphicsUtil.drawBox(g, x - width / 2 + 3, y - height / 2 + 3, width - 6, height - 6, 4952472);
                GraphicsUtil.drawBox(g, x - width / 2 + 4, y - height / 2 + 4, width - 8, height - 8, 1643800);
                return;

            case 20: // TOP_LEFT
                break;
            default:
                return;
        }

        // Top-left origin mode (anchor 20)
        GraphicsUtil.fillBoxAlpha(g, x + 4, y + 4,
                width - 8, height - 8, 0x000000, 200);
        GraphicsUtil.drawBox(g, x, y, width, height, 1643800);
        GraphicsUtil.drawBox(g, x + 1, y + 1, width - 2, height - 2, 4952472);
        GraphicsUtil.drawBox(g, x + 2, y + 2, width - 4, height - 4, 1177085);
        GraphicsUtil.drawBox(g, x + 3, y + 3, width - 6, height - 6, 4952472);
        GraphicsUtil.drawBox(g, x + 4, y + 4, width - 8, height - 8, 1643800);
    }

    public static void clears() {
        // Does the same as cinitclone and clears the story page flag.
        canTurnPage = false;
    }
}
