/*
 * Runs a single tower-defence stage. It holds the stage's state and is driven from outside through
 * paint, update, keyPressed and keyReleased, which dispatch on the static screen value and, during
 * play, on subMode. setStage resets the per-stage state and opens the arsenal screen. The loaders
 * loadTowerImages, loadCommonImages and loadUiImages fill the images that buildSprites, initAnims,
 * loadStageMap and setUpMap turn into sprites, players, the map and the wave clock, and unloadAll
 * drops them again. During play, update advances the wave clock, towers, effects, projectiles and
 * spawn timers and opens the victory screen, while damageBase opens the defeat screen. Tower
 * footprints and supply crates are recorded by writing tile value 15 into the map, which placement
 * checks, crate pickup and the grid overlay read back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one stage: loadout selection, tower building and upgrading, enemy waves,
 * the HUD, the minimap and the in-game menus.
 *
 * State is driven by screen + subMode.
 */
public final class GameStage {

    /**
     * The screen object that created this stage. The menus hand control back to it through
     * startGame and its nextState and returnState fields, and the slot row reads slotCount through
     * owner.game.
     */
    private GameScreen owner;
    /**
     * Shared session state. counter drives the typewriter text, the map fade and the end-screen
     * blinking, tipPage selects the tips page, and data holds progress, the saved loadout, scores
     * and difficulty values.
     */
    public Game session;
    /**
     * While true, tickGame stops the wave clock, the supply crates and the birds, and keyPressed
     * offers each key to the tutorial first, which paint also draws on top. Towers, effects and
     * projectiles keep updating.
     */
    public boolean paused;
    /**
     * Only loadMap1 creates it, so stage 0 is the only stage that builds a tutorial here.
     * unloadAll clears it.
     */
    private TutorialScreen tutorial;
    private byte scrollDir; // held scroll direction: 1 up, 2 down, 3 left, 4 right
    /**
     * Counts ticks while scrollDir is nonzero and drops to 0 on the first tick after release.
     * tickGame starts auto-repeating the move once it reaches 5.
     */
    private int scrollTimer;
    /**
     * Starts at 20 in setStage. damageBase takes enemy hits from it and opens the defeat screen
     * once a hit would leave nothing. Victory also requires it to be above zero.
     */
    private int baseHp;
    /**
     * Filled by cinitclone when the class loads. clears sets the array to null, and cinitclone can
     * be called again to refill it.
     */
    public static int[][] positions; // [x, y] pixel positions
    /**
     * Static, so it outlives one GameStage and is reset only by clears or setStage. Stage 8 takes
     * its own branches throughout: fixed difficulty values, challengeScore, the buy-population
     * dialog, and supply crates even without campaign progress.
     */
    public static byte stage; // current campaign stage index
    /**
     * Static like stage. paint, update, keyPressed and keyReleased all dispatch on it, and within
     * this class only setScreen and clears write it.
     */
    public static byte screen; // current screen constant
    /**
     * Every setScreen case stores the outgoing screen here, so the first pause-menu item can go
     * back to the screen the menu was opened from.
     */
    private static byte prevScreen; // screen to return to
    /**
     * Only consulted on screen 0. There it selects the cursor drawing, the cursor-animation update
     * and the key handler, which is handleBrowseKey for 0 and handleBuildKey for 1.
     */
    private static byte subMode; // 0 = browse, 1 = placing a tower

    /**
     * In this class it starts at 0 and moves only in 32-px steps, so the view stays aligned to the
     * tile grid. The grid overlay in drawGame relies on that alignment.
     */
    public int cameraX; // map scroll X
    public int cameraY; // map scroll Y
    /**
     * Starts at 96 and, like cursorY, moves only in 32-px steps here, so it stays on a cell's left
     * edge. The divisions by 32 in the placement checks turn it into a cell column.
     */
    public int cursorX; // build cursor world X
    public int cursorY; // build cursor world Y

    /**
     * updateMapFade compares session.counter against this and ends the transition exactly 3 frames
     * after toggleMap stored it.
     */
    private int mapFadeStart; // frame at which the minimap open/close animation started
    /**
     * Set to 40 - map.width in setUpMap. This centres the 2-px-per-tile minimap inside the
     * 80-px window that starts at x = 5.
     */
    private int mapOffsetX; // minimap X offset
    /**
     * Set to 40 - map.height in setUpMap, which centres the minimap vertically in the 80-px window
     * starting at y = 20. A map 30 tiles high gives 10, so the map spans y = 30 to 90.
     */
    private int mapOffsetY; // minimap Y offset

    /**
     * Index into the arsenal grid, which is 4 cells wide and 3 high, computed as row * 4 + column.
     * It ranges 0..11, and the direction keys wrap it within that range.
     */
    private byte arsenalSel; // selected tower in the arsenal grid
    /**
     * Position on the slot row. Values 0..5 are loadout slots, and 6 is the OK button drawn after
     * them.
     */
    private byte slotSel; // selected slot in the loadout slot row
    /**
     * In the main pause list it runs 0..menuCount-1 with wrap-around. In the options state it
     * toggles between 0, the music row, and 1, the hints row.
     */
    private byte menuSel; // selected item in the menu
    private byte menuCount; // number of items in the current menu
    /**
     * Cycles through 0, 1 and 2, and picks one of the three wrapped help sections in helpTexts.
     */
    private byte helpPage; // current help tab index
    /**
     * The down key stops it once helpScroll + helpLines reaches the section length, and page
     * changes reset it to 0.
     */
    private byte helpScroll; // scroll offset within the help page
    private byte helpLines; // visible lines per help page

    /**
     * Each entry holds a tower type 0..11, or -1 for an empty slot. Only the first
     * session.data.slotCount() entries are usable.
     */
    private byte[] slots; // loadout slot assignments
    /**
     * Indexed by tower type and kept in step with slots by handleArsenalKey. It also decides which
     * types go into loadout and which sprites releaseUnusedTowers frees.
     */
    private boolean[] equipped; // which towers are already placed in a slot
    /**
     * When OK is chosen, it receives the equipped types in ascending type order, not slot order,
     * and the remaining entries stay -1. The placement checks and markSite read
     * loadout[loadoutSel] as the type being placed.
     */
    private byte[] loadout; // in-game build panel
    /**
     * Most arsenal keys branch on this flag: true means the focus is on the slot row, false means
     * the player is picking from the grid.
     */
    private boolean inSlotPanel; // true = editing slots, false = editing grid
    /**
     * Index col + row * 2 into the build panel, which has 2 columns and 3 rows. Left and right
     * flip the column, and up and down wrap through the rows.
     */
    private byte loadoutSel; // selected build panel index
    /**
     * The values 0, 1 and 2 match the sell, upgrade and information images drawn in drawUnitPanel.
     * setScreen(3) starts it at 1.
     */
    private byte sellSel; // selected option in the sell/upgrade panel
    /**
     * Set from Unit.rangeOf when placement starts. drawPreviewRange uses it to shift the range
     * overlay away from the cursor.
     */
    private byte buildRange; // range of the tower being placed

    /**
     * A key handler raises each of these message flags. Its draw method clears the flag after 10
     * painted frames, counted by the matching timer below.
     */
    private boolean msgNoCash; // show "not enough money" message
    private boolean msgLocked; // show "unit locked" message
    private boolean msgTaken; // show "unit already chosen" message
    private byte msgNoCashTimer;
    private byte msgLockedTimer;
    private byte msgTakenTimer;
    private boolean msgNoPop; // show "population full" message
    private byte msgNoPopTimer;

    /**
     * While true, keyPressed sends every key to handleConfirmKey before any screen handler, and
     * drawConfirm paints the dialog on top.
     */
    private boolean confirmOpen; // "ready?" dialog visible
    /**
     * Each typewriter draw passes animTick++ as its progress value, so the text advances one step
     * per frame. Key handlers and setScreen reset it to 0 to restart the text.
     */
    private int animTick; // tick counter for the text typewriter effect
    /**
     * Key 55 toggles it during play. While it is true, drawStats paints the current enemy type's
     * details on every screen.
     */
    private boolean showInfo; // show enemy info overlay
    /**
     * Refreshed on every game tick from session.data.winRaisesRank().
     */
    public boolean promotionDue;

    /**
     * Set by damageBase. drawFlash then paints a fading full-screen overlay for 10 frames and
     * clears the flag.
     */
    private boolean flashOn; // damage flash overlay active
    private byte flashTimer;

    /**
     * State 0 is the five-item list. States 1 and 2 are the confirm prompts reached from items 1
     * and 4, state 3 is the help pages from item 2, and state 4 is the options from item 3.
     */
    private byte menuState; // sub-state of the pause menu

    /**
     * Holds Unit objects, including the type-12 supply crates added by spawnParachute. List order
     * decides the draw order and which selected tower tickGame finds first.
     */
    public ActorList towers;
    /**
     * Victory requires this list to be empty. paint draws each entry, and the minimap marks each
     * one's cell.
     */
    public ActorList enemies;
    public ActorList bullets;
    /**
     * Holds the sell, pickup and damage effects created in this class. Each one gets nextFrame on
     * every game tick.
     */
    public ActorList effects;
    /**
     * Created in setUpMap. drawHud and tickGame use it without null checks, so it must exist
     * before the first frame that reaches them.
     */
    public WaveClock waves;
    /**
     * Recreated by setStage. Its money, popCap, population and popPrice feed the HUD and the
     * dialogs, and spending, population and reward calls go through it.
     */
    public Economy economy;

    /**
     * Counts up only while crates are enabled and the game is unpaused, and stops at
     * spawnInterval. spawnParachute fires when the two are equal and resets it only after a crate
     * is placed, so a rejected random cell is retried on the next tick.
     */
    private int spawnTimer; // ticks since the last supply drop
    /**
     * Rerolled in setStage and after every placed crate, as 900 plus Util.randomInt(200).
     */
    private int spawnInterval; // ticks between supply drops
    /**
     * Rises every game tick, paused or not. spawnFlyer acts on the first unpaused tick once it
     * reaches birdInterval.
     */
    private int birdTimer; // ticks since the last bird
    /**
     * The first bird waits 100 plus Util.randomInt(100) ticks, and each later bird waits 300 plus
     * Util.randomInt(300).
     */
    private int birdInterval; // ticks between birds
    /**
     * drawTicker multiplies it by tickerSpeed to place the text, and resets it once it reaches
     * tickerCycle.
     */
    private int tickerTick; // ticker scroll counter
    /**
     * Keeps the value from the last unpaused tick. drawWaveMessage chooses the warning or
     * countdown text from its range.
     */
    private int warningTimer; // wave countdown returned by the wave clock

    private Image buttonMenu;
    private Image buttonBuild;
    private Image buttonModify;
    /**
     * Only unlocked types get an icon. The grid draws lockImage for locked types instead.
     */
    private Image[] arsenalIcons;
    private Image statusBarLow;
    private Image shadow;
    private Image selectorRed;
    private Image selectorBlue;
    private Image selectorGreen;
    private FrameData selectorGreenSprite;
    /**
     * One player shared by every selector highlight: the grid, the slot row, the build panel and
     * the unit panel.
     */
    private AnimationPlayer selectorAnim;
    private Image frame;
    private FrameData frameSprite;
    /**
     * Each screen selects its own clip before playing this panel frame: 0 for the arsenal, 1 for
     * the unit panel, 3 for help and stats, and 4 for the build panel.
     */
    private AnimationPlayer frameAnim;
    private Image hpAndScore;
    private Image monitor;
    private Image lockImage;
    private Image okImage;
    private FrameData okSprite;
    private AnimationPlayer okAnim;
    private Image uncertainImage;
    private Image[] mapResources;
    /**
     * Loaded by loadStageMap. tileAt values 1..10 feed the minimap, and the value 15 marks
     * occupied cells.
     */
    public SceneMap map;
    private Image mapFrame;
    private FrameData mapFrameSprite;
    /**
     * Its current clip doubles as the minimap state, read by drawMinimap, toggleMap and
     * updateMapFade. The minimap contents are drawn only while clip 1 shows.
     */
    private AnimationPlayer mapFrameAnim;
    private Image statusBarUp1;
    private Image statusBarUp2;
    private Image mapCursor;
    public FrameData mapCursorSprite;
    /**
     * In browse mode it shows clip 0 or 1. While placing, it uses the footprint pairs 2/0, 5/3 and
     * 8/6.
     */
    private AnimationPlayer cursorAnim;
    /**
     * A one-cell overlay that drawPreviewRange tiles over each cell in range.
     */
    public Image fireRange;
    private Image updating;
    private Image updateImage;
    private Image levelImage;
    private Image rankImage;
    private Image sellImage;
    private Image informationImage;
    private Image teleporterImage;
    private Image parachuteImage;
    public FrameData teleporterSprite;
    public FrameData parachuteSprite;
    private Image buildingImage;
    public FrameData buildingSprite;
    public FrameData updatingSprite;
    public FrameData levelSprite;
    private Image statusBarHigh;
    private Image flyingPuppy;
    private FrameData flyingPuppySprite;
    private AnimationPlayer flyingPuppyAnim;
    private Image puppyAppear;
    private FrameData puppyAppearSprite;
    private AnimationPlayer puppyAppearAnim;
    public Image numImage;
    public Image yellowNum;
    public Image plusImage;
    private Image[] towerImages;
    private Image[] projImages;
    private Image[] explodeImages;
    public Image enemyStop;
    public Image enemySlowdown;
    public Image endImage;
    public Image menuContinue;
    public Image menuRestart;
    public Image menuHelp;
    public Image menuOptions;
    public Image menuQuit;
    public Image menuCursor;
    public Image upArrow;
    public Image downArrow;
    public Image leftArrow;
    public Image rightArrow;
    /**
     * Indexed by tower type. releaseUnusedTowers nulls the entries for types left out of the
     * loadout.
     */
    public FrameData[] towerSprites;
    public FrameData[] projSprites;
    public FrameData[] explodeSprites;
    public FrameData enemyStopSprite;
    public FrameData enemySlowSprite;
    public FrameData endSprite;
    private AnimationPlayer buildAnim; // tower shown under the cursor while placing
    private AnimationPlayer towerAnim; // tower shown in the info panels
    /**
     * Clips 0 and 2 serve the defeat screen, 1 and 3 the victory screen, and 4 the pause menu.
     */
    private AnimationPlayer menuAnim;
    /**
     * The tower the unit panel acts on. tickGame points it at the first tower whose selected flag
     * is set, and keeps the old value when none is set.
     */
    private Unit selectedTower;
    private Image stageSelectImage;
    private FrameData stageSelectSprite;
    /**
     * Exists only when crates can spawn. drawMinimap plays it for a newly dropped crate.
     */
    private AnimationPlayer stageSelectAnim;
    private Image priceImage;
    private Image largeNumbers;
    /**
     * One name plate per tower type, drawn above the preview monitor.
     */
    private Image[] towerTexts;
    private Image[] birdImages;
    private FrameData[] birdSprites;
    public ActorList flyers;
    private Image flagImage;
    private String helpFile; // full help-file source
    private String[] helpSections; // help sections (explain, control, tips)
    private String[][] helpTexts; // help sections wrapped into lines
    private String[] tips; // shuffled hint strings
    private String tickerText; // concatenated ticker string
    private int tickerWidth; // pixel width of tickerText
    private int tickerCycle; // frames for one ticker scroll cycle
    private int tickerSpeed; // pixels scrolled per frame
    private Image buyPopImage;
    private FrameData buyPopSprite;
    private AnimationPlayer buyPopAnim;

    static {
        Static.regClass(7);
        cinitclone();
    }

    public static void cinitclone() {
        positions = new int[][] {
                { 106, 92 }, { 74, 105 }, { 33, 127 }, { 13, 141 },
                { 25, 173 }, { 59, 189 }, { 124, 188 }, { 85, 146 }
        };
    }

    /**
     * setStage(0) runs before any images or players exist. This works because setScreen(1) touches
     * only animTick. It does need session.data, and GameView.font to measure the ticker.
     */
    public GameStage(GameScreen screen, Game game) {
        owner = screen;
        session = game;
        setStage((byte) 0);
        GameView.messageLog.addMessage("stageMachine created.");
    }

    // stage bootstrap

    public final void setStage(byte stageIdx) {
        // Reads stage before the assignment below, so the log shows the stage being left.
        GameView.messageLog.addMessage(new StringBuffer("currentStage : ").append(stage).toString());
        stage = stageIdx;

        // Stage 8 overwrites the session's difficulty values. drawStats later passes them to
        // Enemy.hpOf and Enemy.rewardOf.
        if (stage == 8) {
            session.data.enemyHp = 40;
            session.data.enemyHpGrowth = 50;
            session.data.bounty = 8;
            session.data.startMoney = 280;
        }
        // A new Economy is made and reset on every call, after the stage-8 overrides above have
        // been written.
        economy = new Economy(this);
        economy.reset();
        // Every stage begins on the arsenal screen, and the old screen goes into prevScreen.
        setScreen(1); // arsenal select screen
        setSubMode(0);
        // New byte arrays start at 0, which is a valid tower type. The loops below therefore set
        // the empty entries to -1 explicitly.
        equipped = new boolean[12];
        slots = new byte[6];
        loadout = new byte[6];
        arsenalSel = 0;
        slotSel = 0;
        inSlotPanel = true;
        for (int i = 0; i < 12; i++) {
            equipped[i] = false;
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        // With campaign progress, the saved loadout pre-fills the usable slots and marks those
        // types as equipped. A saved -1 leaves its slot empty. Saved values must be -1 or a type
        // 0..11, because they index equipped.
        if (session.data.progress >= 1) {
            for (int i = 0; i < session.data.slotCount(); i++) {
                slots[i] = session.data.loadout[i];
                if (slots[i] >= 0) {
                    equipped[slots[i]] = true;
                }
            }
        }
        // loadout stays empty until OK is chosen on the slot row.
        for (int i = 0; i < loadout.length; i++) {
            loadout[i] = -1;
        }
        towers = new ActorList();
        enemies = new ActorList();
        bullets = new ActorList();
        effects = new ActorList();
        // The camera starts at the top-left of the map, and the cursor on cell (3, 5), which is
        // screen position (96, 160).
        cameraX = 0;
        cameraY = 0;
        cursorX = 96 + cameraX;
        cursorY = 160 + cameraY;
        baseHp = 20;
        msgNoCash = false;
        msgNoPop = false;
        msgNoCashTimer = 0;
        msgNoPopTimer = 0;
        warningTimer = 0;
        confirmOpen = false;
        msgLocked = false;
        msgLockedTimer = 0;
        flashOn = false;
        flashTimer = 0;
        msgTaken = false;
        msgTakenTimer = 0;
        animTick = 0;
        // spawnInterval is set only when crates are enabled. Otherwise spawnTimer never advances,
        // so the old interval is never compared.
        if (session.data.progress >= 1 || stage == 8) {
            spawnInterval = (900 + Util.randomInt(200));
        }
        birdInterval = (100 + Util.randomInt(100));
        // Both timers fire on equality, so they start anew with the stage.
        spawnTimer = 0;
        birdTimer = 0;
        flyers = new ActorList();
        showInfo = false;
        promotionDue = false;
        // The ticker moves 3 px per frame, and tickerCycle below is derived from this speed.
        tickerSpeed = 3;
        tips = new String[16];
        tips[0] = "\u0110\u0103\u0323t con tr\u1ecf trong \u0111\u01a1n v\u1ecb , b\u1ea5m v\u00e0o ph\u00edm \" ch\u1ecdn\" \u0111\u1ec3 m\u1edf b\u1ea3ng \u0111i\u1ec1u h\u00e0nh \u0111\u01a1n v\u1ecb , b\u1ea1n c\u00f3 th\u1ec3 n\u00e2ng c\u1ea5p ho\u1eb7c b\u00e1n";
        tips[1] = "Nha\u0301y va\u0300o \u0111\u1ec3 n\u00e2ng c\u1ea5p s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng cao h\u01a1n, t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng v\u00e0 m\u1ed9t s\u1ed1 hi\u1ec7u \u1ee9ng kh\u00e1c";
        tips[2] = "Nh\u1ea5p v\u00e0o ph\u00edm 0 \u0111\u1ec3 m\u1edf v\u00e0 \u0111\u00f3ng b\u1ea3n \u0111\u1ed3 nh\u1ecf";
        tips[3] = "M\u1ed7i l\u00e2\u0300n t\u00e2\u0301n c\u00f4ng th\u01b0\u0301 5 cu\u0309a ke\u0309 thu\u0300 la\u0300 kh\u00f4ng xa\u0301c \u0111i\u0323nh";
        tips[4] = "Xe t\u0103ng v\u00e0 binh l\u00ednh,l\u1ef1u \u0111\u1ea1n c\u00f3 th\u1ec3 t\u1ea5n c\u00f4ng c\u00e1c ke\u0309 thu\u0300 tr\u00ean kh\u00f4ng";
        tips[5] = "Nh\u00e2\u0301n phi\u0301m 7 \u0111\u00ea\u0309 xem th\u00f4ng tin k\u1ebb th\u00f9 hi\u1ec7n t\u1ea1i";
        tips[6] = "B\u1eaft \u0111\u1ea7u v\u01a1\u0301i m\u1ed9t ng\u01b0\u1eddi l\u00ednh s\u00fang m\u00e1y v\u00e0 1 Grenadiers s\u1ebd \u0111\u01b0\u01a1\u0323c \u1ed5n \u0111\u1ecbnh h\u01a1n";
        tips[7] = "\u0110\u01a1n v\u1ecb \u0111\u01b0\u1ee3c \u0111\u1eb7t trong vi\u0323 tri\u0301 \u0111\u00ea\u0309 t\u00e2\u0301n c\u00f4ng ke\u0309 thu\u0300 \u0111\u01b0\u01a1\u0323c nhi\u00ea\u0300u l\u00e2\u0300n";
        tips[8] = "T\u00e2\u0301n c\u00f4ng nhanh v\u00e0 l\u00e0m ch\u1eadm c\u00e1c \u0111\u01a1n vi\u0323 c\u00f3 m\u1eb7t \u0111\u1ec3 ti\u00eau di\u1ec7t c\u00e1c \u0111\u01a1n v\u1ecb r\u1ea5t t\u1ed1t";
        tips[9] = "C\u00e1c x\u00e1c su\u1ea5t b\u1eafn t\u1ec9a kh\u00f4ng ph\u1ea3i l\u00e0 qu\u00e1 cao, kh\u00f4ng n\u00ean ph\u1ee5 thu\u1ed9c qu\u00e1 m\u1ee9c v\u00e0o chu\u0301ng";
        tips[10] = "Ch\u01b0a c\u00f3 v\u0169 kh\u00ed ch\u1ed1ng m\u00e1y bay";
        tips[11] = "Ti\u1ebfp t\u1ebf c\u1ee7a c\u00e1c trang web \u0111\u00edch trong m\u1ed9t b\u1ea3n \u0111\u1ed3 nh\u1ecf";
        tips[12] = "Sau m\u1ed9t khoa\u0309ng th\u1eddi gian d\u00e0i ba\u0323n kh\u00f4ng nh\u1eadn \u0111\u01b0\u01a1\u0323c ti\u1ebfp t\u1ebf no\u0301 s\u1ebd t\u1ef1 h\u1ee7y";
        tips[13] = "\u0110\u01a1n gi\u00e1 50% s\u1ed1 ti\u1ec1n mua t\u1ed5ng c\u1ed9ng";
        tips[14] = "Khai th\u00e1c cao h\u01a1n s\u01b0 n\u00e2ng c\u1ea5p,va\u0300 x\u1ebfp h\u1ea1ng c\u00f3 th\u1ec3 cho ph\u00e9p b\u1ea1n c\u00f3 \u0111\u01b0\u01a1\u0323c nhi\u1ec1u h\u01a1n s\u00f4\u0301 d\u00e2n v\u00e0 s\u00f4\u0301 \u0111\u01a1n v\u1ecb d\u00f9ng m\u1ed9t l\u1ea7n";
        tips[15] = "Qu\u00e1i v\u1eadt tr\u00ean xu\u1ea5t hi\u00ea\u0323n g\u00e2y thi\u1ec7t h\u1ea1i l\u00e0 kh\u00f4ng gi\u1ed1ng nhau, m\u1ed9t s\u1ed1 1:00, m\u1ed9t s\u1ed1 02:00";
        // Swaps each position with the one at Util.randomInt(16), so the hint order changes with
        // each stage start. Using the result as an index requires randomInt(n) to return 0..n-1.
        for (int i = 0; i < tips.length; i++) {
            int r = Util.randomInt((tips.length));
            String tmp = tips[r];
            tips[r] = tips[i];
            tips[i] = tmp;
        }
        // Joins all hints into one long line for drawTicker, with a run of spaces between them.
        tickerText = "";
        for (int i = 0; i < tips.length; i++) {
            tickerText = new StringBuffer(String.valueOf(tickerText)).append(tips[i]).append("                 ")
                    .toString();
        }
        // tickerCycle is the number of frames needed to move the text its own width plus 120 px.
        // For a width of 3000 px that is 1040 frames, which puts the left edge at 240 - 3120 =
        // -2880. The right end then sits at x = 120, just left of the strip that starts at 127.
        tickerWidth = GameView.font.stringWidth(tickerText);
        tickerCycle = (tickerWidth + 120) / tickerSpeed;
    }

    // screen / state transitions

    private void setScreen(int target) {
        // Each case stores prevScreen before writing screen. An unlisted target such as 6 leaves
        // screen unchanged. Cases 4, 5 and 9 use menuAnim, so they need initAnims to have run.
        switch (target) {
            case 0: // in-game
                prevScreen = screen;
                screen = 0;
                return;
            case 1: // arsenal selection
                prevScreen = screen;
                screen = 1;
                animTick = 0;
                return;
            case 2: // build panel
                prevScreen = screen;
                screen = 2;
                // Makes a fresh preview player for the highlighted entry, so drawLoadout shows it
                // from its first frame. An empty entry keeps the old player.
                if (loadoutSel < 5 && loadout[loadoutSel] >= 0) {
                    towerAnim = new AnimationPlayer(towerSprites[loadout[loadoutSel]]);
                }
                animTick = 0;
                return;
            case 3: // sell / upgrade panel
                prevScreen = screen;
                screen = 3;
                // The unit panel opens with upgrade highlighted.
                sellSel = 1;
                animTick = 0;
                return;
            case 4: // defeat
                prevScreen = screen;
                screen = 4;
                menuAnim.selectAnimation(0);
                return;
            case 5: // victory
                prevScreen = screen;
                screen = 5;
                menuAnim.selectAnimation(1);
                return;
            case 9: // pause menu
                prevScreen = screen;
                screen = 9;
                menuCount = 5;
                menuSel = 0;
                helpPage = 0;
                helpScroll = 0;
                // This is the number of help lines that fit in the 155-px text area. drawPauseMenu
                // and the scroll limit both use it.
                helpLines = (byte) (155 / GameView.fontHeight);
                menuState = 0;
                menuAnim.selectAnimation(4);
                return;
            case 10: // tutorial
                prevScreen = screen;
                screen = 10;
                // Restarts the tips text. drawTips waits until session.counter reaches 5
                // before drawing, and handleTipsKey advances the page.
                session.tipPage = 0;
                session.counter = 0;
                return;
            case 11: // buy population dialog
                prevScreen = screen;
                screen = 11;
                break;
            default:
                break;
        }
    }

    /**
     * Values other than 0 and 1 are ignored.
     */
    private void setSubMode(int mode) {
        switch (mode) {
            case 0:
                subMode = 0;
                return;
            case 1:
                subMode = 1;
                break;
            default:
                break;
        }
    }

    /**
     * States 1 and 2 keep menuSel and menuCount, and cancelling back to state 0 resets both there.
     * State 3 keeps helpPage but returns to its first line, and state 4 starts on the music row.
     */
    private void setMenuState(byte state) {
        switch (state) {
            case 0:
                menuState = 0;
                menuCount = 5;
                menuSel = 0;
                return;
            case 1:
                menuState = 1;
                return;
            case 2:
                menuState = 2;
                return;
            case 3:
                menuState = 3;
                menuCount = 0;
                menuSel = 0;
                helpScroll = 0;
                return;
            case 4:
                menuState = 4;
                menuCount = 2;
                menuSel = 0;
                break;
            default:
                break;
        }
    }

    public final void setUpMap() {
        // This must run after the map is loaded (loadStageMap) and before the first paint that
        // reaches drawHud, because it creates the WaveClock that drawHud uses without a null
        // check.
        map.setImages(mapResources);
        // The viewport is the full 240 x 320 screen.
        map.setViewport(240, 320);
        map.scrollTo(cameraX, cameraY);
        // Tile 15 is the occupied marker, so any 15 in the initially visible cells is reset to 0.
        // With the camera at (0, 0) this covers columns 0..6 and rows 0..9, because 240 / 32 = 7
        // and 320 / 32 = 10 are exclusive bounds.
        for (int tileX = (cameraX / 32); tileX < (cameraX + 240) / 32; tileX++) {
            for (int tileY = (cameraY / 32); tileY < (cameraY + 320) / 32; tileY++) {
                if (map.tileAt(tileX, tileY) == 15) {
                    map.setTile(tileX, tileY, 0);
                }
            }
        }
        mapOffsetX = 40 - map.width;
        mapOffsetY = 40 - map.height;
        waves = new WaveClock(this, session);
    }

    /**
     * Needs buildSprites to have run, because it wraps the sprites built there. The players it
     * makes are used by setScreen for screens 4, 5 and 9, by the panels and by the minimap.
     */
    public final void initAnims() {
        frameAnim = new AnimationPlayer(frameSprite);
        mapFrameAnim = new AnimationPlayer(mapFrameSprite);
        cursorAnim = new AnimationPlayer(mapCursorSprite);
        menuAnim = new AnimationPlayer(endSprite);

        // The crate marker player exists only under the same condition that lets crates spawn, and
        // that is the only case in which drawMinimap plays it.
        if (session.data.progress >= 1 || stage == 8) {
            stageSelectAnim = new AnimationPlayer(stageSelectSprite);
        }
        // Prepares a preview of the first saved loadout type, so the slot row can show it before
        // any key is pressed.
        if (session.data.loadout[0] >= 0 && towerSprites[session.data.loadout[0]] != null) {
            towerAnim = new AnimationPlayer(towerSprites[session.data.loadout[0]]);
        }
    }

    public final void loadStageMap() {
        // Stages 0..8 load maps 1..9. Any other value loads nothing and leaves map as it was.
        switch (stage) {
            case 0:
                loadMap1();
                return;
            case 1:
                loadMap2();
                return;
            case 2:
                loadMap3();
                return;
            case 3:
                loadMap4();
                return;
            case 4:
                loadMap5();
                return;
            case 5:
                loadMap6();
                return;
            case 6:
                loadMap7();
                return;
            case 7:
                loadMap8();
                return;
            case 8:
                loadMap9();
                break;
            default:
                break;
        }
    }

    public final void loadCommonImages() {
        buttonMenu = Util.loadImage("button_menu");
        buttonBuild = Util.loadImage("button_build");
        buttonModify = Util.loadImage("button_modify");
        fireRange = Util.loadImage("game/firerange");
        updating = Util.loadImage("towers/updating");
        // Both arrays are indexed by projectile or effect kind, and buildSprites pairs each loaded
        // entry with its .sprite file.
        projImages = new Image[5];
        explodeImages = new Image[9];
        projImages[0] = Util.loadImage("towers/cannon_proj");
        projImages[1] = Util.loadImage("towers/missile");
        projImages[3] = Util.loadImage("towers/laser");
        projImages[2] = Util.loadImage("towers/bazooka_proj");
        explodeImages[1] = Util.loadImage("game/big_explode");
        explodeImages[0] = Util.loadImage("game/small_explode");
        explodeImages[2] = Util.loadImage("game/huge_explode");
        explodeImages[3] = Util.loadImage("game/massive_explode");
        explodeImages[4] = Util.loadImage("game/effect_sell");
        explodeImages[5] = Util.loadImage("game/effect_enemy_die");
        explodeImages[7] = Util.loadImage("game/laserhit");
        explodeImages[8] = Util.loadImage("game/reduce_hp");
        teleporterImage = Util.loadImage("game/teleporter");
        buildingImage = Util.loadImage("towers/building");
        levelImage = Util.loadImage("towers/level");
        numImage = Util.loadImage("game/num");
        yellowNum = Util.loadImage("game/yellow_num");
        plusImage = Util.loadImage("game/plus");
        enemyStop = Util.loadImage("enemy/enemy_stop");
        enemySlowdown = Util.loadImage("enemy/enemy_slowdown");
        // The rank badge is chosen by session.data.rankIndex at load time, so it stays the same
        // for the whole stage.
        rankImage = Util.loadImage(new StringBuffer("game/rank").append(session.data.rankIndex).toString());
        endImage = Util.loadImage("game/end");
        menuContinue = Util.loadImage("menu/menu_continue");
        menuRestart = Util.loadImage("menu/menu_restart");
        menuHelp = Util.loadImage("menu/menu_help");
        menuOptions = Util.loadImage("menu/menu_options");
        menuQuit = Util.loadImage("menu/menu_quit");
        menuCursor = Util.loadImage("menu/menu_cursor");
        Util.loadImage("menu/menu_yes");
        Util.loadImage("menu/menu_no");
        // The crate and crate-marker images load only when crates can spawn, matching the same
        // check in buildSprites and initAnims.
        if (session.data.progress >= 1 || stage == 8) {
            parachuteImage = Util.loadImage("game/parachute");
            stageSelectImage = Util.loadImage("worldmap/stage_select");
        }
        birdImages = new Image[2];
        birdSprites = new FrameData[2];
        birdImages[0] = Util.loadImage("game/bird1");
        birdImages[1] = Util.loadImage("game/bird2");
        birdSprites[0] = new FrameData("/game/bird1.sprite", birdImages[0]);
        birdSprites[1] = new FrameData("/game/bird2.sprite", birdImages[1]);
        // The buy-population button loads only on stage 8, and drawHud checks buyPopAnim for null
        // before using it.
        if (stage == 8) {
            buyPopImage = Util.loadImage("game/buy_population");
            buyPopSprite = new FrameData("/game/buy_population.sprite", buyPopImage);
            buyPopAnim = new AnimationPlayer(buyPopSprite);
        }
    }

    public final void buildSprites() {
        // Reads images set by loadUiImages (frame, mapFrame, mapCursor), loadCommonImages and
        // loadTowerImages, so all three loaders must run first.
        frameSprite = new FrameData("/frame.sprite", frame);
        towerSprites = new FrameData[12];
        projSprites = new FrameData[5];
        explodeSprites = new FrameData[9];
        mapFrameSprite = new FrameData("/game/mapframe.sprite", mapFrame);
        mapCursorSprite = new FrameData("/game/mapcursor.sprite", mapCursor);
        projSprites[0] = new FrameData("/towers/cannon_proj.sprite", projImages[0]);
        projSprites[1] = new FrameData("/towers/missile.sprite", projImages[1]);
        projSprites[3] = new FrameData("/towers/laser.sprite", projImages[3]);
        projSprites[2] = new FrameData("/towers/bazooka_proj.sprite", projImages[2]);
        // The rocket projectile uses the sheet of tower image 9 rather than an image of its own.
        projSprites[4] = new FrameData("/towers/rocket.sprite", towerImages[9]);
        explodeSprites[1] = new FrameData("/game/big_explode.sprite", explodeImages[1]);
        explodeSprites[0] = new FrameData("/game/small_explode.sprite", explodeImages[0]);
        explodeSprites[2] = new FrameData("/game/huge_explode.sprite", explodeImages[2]);
        explodeSprites[3] = new FrameData("/game/massive_explode.sprite", explodeImages[3]);
        explodeSprites[4] = new FrameData("/game/effect_sell.sprite", explodeImages[4]);
        explodeSprites[5] = new FrameData("/game/effect_enemy_die.sprite", explodeImages[5]);
        explodeSprites[7] = new FrameData("/game/laserhit.sprite", explodeImages[7]);
        explodeSprites[8] = new FrameData("/game/reduce_hp.sprite", explodeImages[8]);
        // Sprites are built for all twelve tower types, locked or not. releaseUnusedTowers later
        // drops those outside the loadout.
        for (int i = 0; i < towerImages.length; i++) {
            towerSprites[i] = new FrameData(new StringBuffer("/towers/").append(i).append(".sprite").toString(),
                    towerImages[i]);
        }
        updatingSprite = new FrameData("/towers/updating.sprite", updating);
        buildingSprite = new FrameData("/towers/building.sprite", buildingImage);
        teleporterSprite = new FrameData("/game/teleporter.sprite", teleporterImage);
        levelSprite = new FrameData("/towers/level.sprite", levelImage);
        enemyStopSprite = new FrameData("/enemy/enemy_stop.sprite", enemyStop);
        enemySlowSprite = new FrameData("/enemy/enemy_slowdown.sprite", enemySlowdown);
        endSprite = new FrameData("/game/end.sprite", endImage);
        if (session.data.progress >= 1 || stage == 8) {
            parachuteSprite = new FrameData("/game/parachute.sprite", parachuteImage);
            stageSelectSprite = new FrameData("/worldmap/stage_select.sprite", stageSelectImage);
        }
    }

    public final void loadTowerImages() {
        towerImages = new Image[12];
        towerTexts = new Image[12];
        arsenalIcons = new Image[12];
        // Icons load only for unlocked types. Both the grid and the slot row draw them, so a slot
        // may only hold an unlocked type.
        for (int i = 0; i < arsenalIcons.length; i++) {
            if (session.data.unlockedArsenal()[i]) {
                arsenalIcons[i] = Util.loadImage(new StringBuffer("arsenal/").append(i).toString());
            }
        }
        // Tower sheets and name plates load for every type.
        for (int i = 0; i < towerImages.length; i++) {
            towerImages[i] = Util.loadImage(new StringBuffer("towers/").append(i).toString());
            towerTexts[i] = Util.loadImage(new StringBuffer("towers/tower_text_").append(i).toString());
        }
    }

    public final void loadUiImages() {
        selectorRed = Util.loadImage("arsenal/selector_red");
        selectorBlue = Util.loadImage("arsenal/selector_blue");
        selectorGreen = Util.loadImage("arsenal/selector_green");
        selectorGreenSprite = new FrameData("/arsenal/selector_green.sprite", selectorGreen);
        selectorAnim = new AnimationPlayer(selectorGreenSprite);
        statusBarLow = Util.loadImage("arsenal/status_bar01");
        statusBarHigh = Util.loadImage("arsenal/status_bar02");
        hpAndScore = Util.loadImage("game/hp_and_score");
        statusBarUp1 = Util.loadImage("game/statusbarup1");
        statusBarUp2 = Util.loadImage("game/statusbarup2");
        mapFrame = Util.loadImage("game/mapframe");
        mapCursor = Util.loadImage("game/mapcursor");
        shadow = Util.loadImage("arsenal/shadow");
        monitor = Util.loadImage("arsenal/monitor");
        frame = Util.loadImage("frame");
        lockImage = Util.loadImage("arsenal/lock");
        okImage = Util.loadImage("arsenal/ok");
        okSprite = new FrameData("/arsenal/ok.sprite", okImage);
        okAnim = new AnimationPlayer(okSprite);
        uncertainImage = Util.loadImage("arsenal/uncertain");
        informationImage = Util.loadImage("game/information");
        sellImage = Util.loadImage("game/sell");
        updateImage = Util.loadImage("game/update");
        priceImage = Util.loadImage("game/price");
        largeNumbers = Util.loadImage("game/large_numbers");
        flagImage = Util.loadImage("arsenal/flag");
        // The help file is split at the [Explain], [Control] and [Tips] markers, each section
        // ending at the next "!!". Each section is wrapped into 169-px lines for the pause-menu
        // help pages.
        helpFile = Util.readTextResource("info_help.bmt");
        helpSections = new String[3];
        helpSections[0] = Util.extractBetween(helpFile, "[Explain]", "!!", 0);
        helpSections[1] = Util.extractBetween(helpFile, "[Control]", "!!", 0);
        helpSections[2] = Util.extractBetween(helpFile, "[Tips]", "!!", 0);
        helpTexts = new String[3][];
        helpTexts[0] = Util.wrapText(helpSections[0], GameView.font, 169);
        helpTexts[1] = Util.wrapText(helpSections[1], GameView.font, 169);
        helpTexts[2] = Util.wrapText(helpSections[2], GameView.font, 169);
        upArrow = Util.loadImage("menu/up_arrow");
        downArrow = Util.loadImage("menu/down_arrow");
        leftArrow = Util.loadImage("menu/left_arrow");
        rightArrow = Util.loadImage("menu/right_arrow");
        flyingPuppy = Util.loadImage("game/flying_puppy");
        flyingPuppySprite = new FrameData("game/flying_puppy.sprite", flyingPuppy);
        flyingPuppyAnim = new AnimationPlayer(flyingPuppySprite);
        puppyAppear = Util.loadImage("game/puppy_appear");
        puppyAppearSprite = new FrameData("game/puppy_appear.sprite", puppyAppear);
        puppyAppearAnim = new AnimationPlayer(puppyAppearSprite);
    }

    public final void unloadAll() {
        // Drops references so the images and lists can be collected. paint and update dereference
        // towers, the images and the players without null checks, so neither may run again until
        // the loaders and setStage have rebuilt them. The static screen and stage are left for
        // clears.
        map = null;
        mapResources = null;
        enemies = null;
        towers = null;
        waves = null;
        flyers = null;
        birdSprites = null;
        birdImages = null;
        towerAnim = null;
        frameAnim = null;
        frameSprite = null;
        mapFrameAnim = null;
        mapFrameSprite = null;
        frame = null;
        mapFrame = null;
        selectorAnim = null;
        selectorGreenSprite = null;
        selectorRed = null;
        selectorBlue = null;
        selectorGreen = null;
        statusBarLow = null;
        shadow = null;
        hpAndScore = null;
        monitor = null;
        statusBarHigh = null;
        arsenalIcons = null;
        lockImage = null;
        okAnim = null;
        okSprite = null;
        okImage = null;
        uncertainImage = null;
        statusBarUp1 = null;
        statusBarUp2 = null;
        cursorAnim = null;
        mapCursorSprite = null;
        mapCursor = null;
        towerImages = null;
        towerTexts = null;
        projImages = null;
        explodeImages = null;
        towerSprites = null;
        projSprites = null;
        explodeSprites = null;
        enemyStopSprite = null;
        teleporterSprite = null;
        updatingSprite = null;
        buildingSprite = null;
        levelSprite = null;
        enemyStop = null;
        buildingImage = null;
        teleporterImage = null;
        updating = null;
        numImage = null;
        levelImage = null;
        informationImage = null;
        updateImage = null;
        sellImage = null;
        menuAnim = null;
        endSprite = null;
        endImage = null;
        plusImage = null;
        yellowNum = null;
        rankImage = null;
        fireRange = null;
        menuContinue = null;
        menuRestart = null;
        menuHelp = null;
        menuOptions = null;
        menuQuit = null;
        buttonMenu = null;
        buttonBuild = null;
        buttonModify = null;
        menuCursor = null;
        stageSelectAnim = null;
        stageSelectSprite = null;
        stageSelectImage = null;
        enemySlowSprite = null;
        enemySlowdown = null;
        parachuteImage = null;
        priceImage = null;
        largeNumbers = null;
        upArrow = null;
        downArrow = null;
        leftArrow = null;
        rightArrow = null;
        flyingPuppyAnim = null;
        flyingPuppySprite = null;
        flyingPuppy = null;
        puppyAppearAnim = null;
        puppyAppearSprite = null;
        puppyAppear = null;
        flagImage = null;
        tutorial = null;
        selectedTower = null;
        buyPopAnim = null;
        buyPopSprite = null;
        buyPopImage = null;
    }

    // stage maps

    private void loadMap1() {
        // Only stage 0 builds a tutorial. The stages share three tile sets: mapres1 for maps 1..3,
        // mapres2 for maps 4..6 and mapres3 for maps 7..9.
        tutorial = new TutorialScreen(this);
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres1");
        map = new SceneMap("/map/map1.sce", (byte) 0);
    }

    private void loadMap2() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres1");
        map = new SceneMap("/map/map2.sce", (byte) 0);
    }

    private void loadMap3() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres1");
        map = new SceneMap("/map/map3.sce", (byte) 0);
    }

    private void loadMap4() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres2");
        map = new SceneMap("/map/map4.sce", (byte) 0);
    }

    private void loadMap5() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres2");
        map = new SceneMap("/map/map5.sce", (byte) 0);
    }

    private void loadMap6() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres2");
        map = new SceneMap("/map/map6.sce", (byte) 0);
    }

    private void loadMap7() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres3");
        map = new SceneMap("/map/map7.sce", (byte) 0);
    }

    private void loadMap8() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres3");
        map = new SceneMap("/map/map8.sce", (byte) 0);
    }

    private void loadMap9() {
        mapResources = new Image[1];
        mapResources[0] = Util.loadImage("map/mapres3");
        map = new SceneMap("/map/map9.sce", (byte) 0);
    }

    // rendering

    public final void paint(Graphics g) {
        // Draw order, back to front: the map, the wave clock, enemies, towers, effects,
        // projectiles and birds, then the HUD and the screen's own panel, then the overlays.
        if (map != null) {
            // Scrolling the map here keeps it in step with camera changes the key handlers made
            // since the last frame.
            map.scrollTo(cameraX, cameraY);
            map.paint(g);
        }
        if (waves != null) {
            waves.paint(g);
        }
        if (enemies != null && !enemies.isEmpty()) {
            for (int i = 0; i < enemies.size; i++) {
                ((Enemy) enemies.get(i)).draw(g);
            }
        }
        if (!towers.isEmpty()) {
            for (int i = 0; i < towers.size; i++) {
                ((Unit) towers.get(i)).draw(g);
            }
        }
        if (!effects.isEmpty()) {
            for (int i = 0; i < effects.size; i++) {
                ((Animation) effects.get(i)).draw(g);
            }
        }
        if (!bullets.isEmpty()) {
            for (int i = 0; i < bullets.size; i++) {
                ((Projectile) bullets.get(i)).draw(g);
            }
        }
        if (!flyers.isEmpty()) {
            for (int i = 0; i < flyers.size; i++) {
                ((Effect) flyers.get(i)).draw(g);
            }
        }
        // On panel screens the HUD is drawn first, so the panel covers it. In play it is drawn
        // after drawGame, over the cursor and minimap.
        if (screen != 0) {
            drawHud(g);
        }
        switch (screen) {
            case 0:
                drawGame(g);
                break;
            case 1:
                drawArsenalSelect(g);
                break;
            case 2:
                drawLoadout(g);
                break;
            case 3:
                drawUnitPanel(g);
                break;
            case 4:
                drawDefeat(g);
                break;
            case 5:
                drawVictory(g);
                break;
            case 9:
                drawPauseMenu(g);
                break;
            case 10:
                drawTips(g);
                break;
            case 11:
                drawBuyPopulation(g);
                break;
            default:
                break;
        }
        if (screen == 0) {
            drawHud(g);
        }
        // These overlays run on every screen. The message overlays also count their timers here,
        // so a message lasts 10 painted frames whichever screen is showing.
        drawDenied(g);
        drawLocked(g);
        drawNoPop(g);
        drawChosen(g);
        drawFlash(g);
        drawStats(g);
        // The crate banner is checked only when crates can exist.
        if (session.data.progress >= 1 || stage == 8) {
            drawSupplyArrived(g);
        }
        drawConfirm(g);
        // The tutorial is painted last, over everything, and only while paused.
        if (paused && tutorial != null) {
            tutorial.paint(g);
        }
    }

    private void drawHud(Graphics g) {
        // The two upper bars stack at the top-right corner and the two lower bars at the bottom.
        // Their positions are derived from the image sizes.
        GraphicsUtil.drawImage(g, statusBarUp2, 240 - statusBarUp2.getWidth(), 0, 0);
        GraphicsUtil.drawImage(g, statusBarUp1, 240 - statusBarUp1.getWidth(), statusBarUp2.getHeight(), 0);
        GraphicsUtil.drawImage(g, statusBarLow, 0, (320 - statusBarLow.getHeight()), 0);
        GraphicsUtil.drawImage(g, statusBarHigh, 0, (320 - statusBarLow.getHeight() - statusBarHigh.getHeight()), 0);
        GraphicsUtil.drawImage(g, hpAndScore, 67, 302, 0);
        // The HUD numbers waves from 1, so this shows the animation on waves 5, 10, 15 and so on.
        // It uses clip 0 between waves and clip 1 while the air wave is released.
        if ((waves.waveIndex + 1) % 5 == 0 && screen != 4 && screen != 5) {
            if (!waves.airWave) {
                if (flyingPuppyAnim.animIndex != 0) {
                    flyingPuppyAnim.selectAnimation(0);
                }
            } else if (flyingPuppyAnim.animIndex != 1) {
                flyingPuppyAnim.selectAnimation(1);
            }
            flyingPuppyAnim.play(g, 50, 295);
        }
        // The arrival animation plays while waves.phase is 1..6 on wave indices 4, 5, 9, 10 and so
        // on, that is, the wave before each multiple of 5 and the multiple itself. Index 0 is
        // excluded.
        if (waves.waveIndex > 0 && (waves.waveIndex % 5 == 0 || (waves.waveIndex + 1) % 5 == 0) && waves.phase > 0
                && waves.phase < 7) {
            puppyAppearAnim.play(g, 55, 295);
        }
        // Money, population cap and population run along the top, and base HP and score along the
        // bottom.
        GraphicsUtil.drawNumber(g, numImage, economy.money, 152, 3, 5, 7, 1, false, 24);
        GraphicsUtil.drawNumber(g, numImage, economy.popCap, 63, 3, 5, 7, 1, false, 24);
        GraphicsUtil.drawNumber(g, numImage, economy.population, 41, 3, 5, 7, 1, false, 24);
        if (stage != 8) {
            GraphicsUtil.drawNumber(g, numImage, session.data.battleScore, 179, 305, 5, 7, 1, false, 24);
        } else {
            GraphicsUtil.drawNumber(g, numImage, session.data.challengeScore, 179, 305, 5, 7, 1, false, 24);
        }
        GraphicsUtil.drawNumber(g, numImage, baseHp, 97, 305, 5, 7, 1, false, 24);
        // On stage 8 the total-wave slot is blanked, and the current wave number is drawn where
        // the total would be.
        if (stage != 8) {
            GraphicsUtil.drawNumber(g, numImage, (waves.waveIndex + 1), 76, 289, 5, 7, 1, false, 24);
            GraphicsUtil.drawNumber(g, numImage, waves.total, 91, 289, 5, 7, 1, false, 24);
        } else {
            GraphicsUtil.fillRect(g, 65, 288, 27, 10, 0);
            GraphicsUtil.drawNumber(g, numImage, (waves.waveIndex + 1), 91, 289, 5, 7, 1, false, 24);
        }
        // Stage 8 swaps the rank badge for the buy-population button. The button plays clip 0 when
        // money is at least 5000 and clip 1 otherwise.
        if (stage != 8) {
            GraphicsUtil.drawImage(g, rankImage, 199, 1, 20);
        } else if (buyPopAnim != null) {
            if (economy.money >= 5000) {
                if (buyPopAnim.animIndex != 0) {
                    buyPopAnim.selectAnimation(0);
                }
            } else if (buyPopAnim.animIndex != 1) {
                buyPopAnim.selectAnimation(1);
            }
            buyPopAnim.play(g, 228, 0);
        }
        // The menu and build hints show only in browse mode during play.
        switch (screen) {
            case 0:
                if (subMode == 0) {
                    GraphicsUtil.drawImage(g, buttonMenu, 6, 320, 36);
                    GraphicsUtil.drawImage(g, buttonBuild, 197, 320, 36);
                }
                break;
            default:
                break;
        }
    }

    private void drawBuyPopulation(Graphics g) {
        // Confirmation for buying population on stage 8. The price shown is economy.popPrice,
        // which handleBuyPopulationKey also checks.
        drawMinimap(g);
        GameScreen.drawFrameBox(g, 120, 160, 200, 150, 3);
        GraphicsUtil.drawString(g,
                new StringBuffer("Xa\u0301c nh\u00e2\u0323n chi ti\u00eau").append(economy.popPrice).append("Ti\u1ec1n").toString(),
                120, 131 - GameView.fontHeight, 16777215, 17);
        GraphicsUtil.drawString(g, "Mua d\u00e2n 05:00", 120, 131 + GameView.fontHeight, 16777215, 17);
    }

    private void drawTips(Graphics g) {
        // Text waits 5 frames after each page change. After that, session.counter drives the
        // typewriter, so the text restarts whenever handleTipsKey resets counter.
        drawMinimap(g);
        if (session.counter >= 5) {
            switch (session.tipPage) {
                case 0:
                    GameScreen.drawFrameBox(g, 8, 97, 223, 122, 20);
                    GameScreen.drawWrappedText(g,
                            "Go\u0301p ph\u00e2\u0300n la\u0300m t\u0103ng kha\u0309 n\u0103ng t\u00e2\u0301n c\u00f4ng tr\u00ean kh\u00f4ng",
                            18, 107, 203, 102, session.counter, 16777215);
                    return;
                case 1:
                    GameScreen.drawFrameBox(g, 8, 97, 223, 122, 20);
                    GameScreen.drawWrappedText(g,
                            "Cung c\u1ea5p cho Dahouleida s\u1ebd nh\u1eafc nh\u1edf (g\u00f3c tr\u00ean b\u00ean ph\u1ea3i c\u1ee7a m\u00e0n h\u00ecnh th\u00f4ng b\u00e1o).",
                            18, 107, 203, 102, session.counter, 16777215);
                    return;
                case 2:
                    GameScreen.drawFrameBox(g, 8, 97, 223, 122, 20);
                    GameScreen.drawWrappedText(g,
                            "C\u00f3 th\u1ec3 m\u1edf m\u1ed9t b\u1ea3n \u0111\u1ed3 nh\u1ecf \u0111\u1ec3 xem,\u0111\u01b0a con tr\u1ecf di chuy\u1ec3n \u0111\u1ebfn c\u00e1c  vi\u0323 tri\u0301 , nh\u1ea5p chu\u1ed9t v\u00e0o \" Ch\u1ecdn \" \u0111\u1ec3 ch\u1ecdn l\u00ean ngu\u1ed3n cung c\u1ea5p .",
                            18, 107, 203, 102, session.counter, 16777215);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawPauseMenu(Graphics g) {
        // The minimap and, unless hints are off, the ticker stay visible behind the menu. The
        // ticker does not scroll here, because tickerTick advances only in tickGame.
        drawMinimap(g);
        if (!session.data.hintsOff) {
            drawTicker(g);
        }
        // The help state replaces the menu frame with clip 3 of the panel frame at the bottom.
        // Every other state uses clip 4 of menuAnim.
        if (menuState != 3) {
            if (menuAnim.animIndex != 4) {
                menuAnim.selectAnimation(4);
            }
            menuAnim.play(g, 120, 160);
        } else {
            if (frameAnim.animIndex != 3) {
                frameAnim.selectAnimation(3);
            }
            frameAnim.play(g, 120, 273);
        }
        switch (menuState) {
            case 0:
                GraphicsUtil.drawImage(g, menuContinue, 120, 101, 17);
                GraphicsUtil.drawImage(g, menuRestart, 120, 126, 17);
                GraphicsUtil.drawImage(g, menuHelp, 120, 151, 17);
                GraphicsUtil.drawImage(g, menuOptions, 120, 176, 17);
                GraphicsUtil.drawImage(g, menuQuit, 120, 201, 17);
                // Items start at y = 101 and are 25 px apart. The cursor at 92 + 25 * menuSel
                // therefore sits 9 px above the selected item.
                GraphicsUtil.drawImage(g, menuCursor, 120, 92 + 25 * menuSel, 17);
                return;
            case 1:
                GraphicsUtil.drawString(g, "Xa\u0301c nh\u00e2\u0323n \u0111\u00ea\u0309 b\u1eaft \u0111\u1ea7u la\u0323i", 119,
                        159 - (GameView.fontHeight >> 1), 65535, 17);
                return;
            case 2:
                GraphicsUtil.drawString(g, "L\u01b0u va\u0300 tr\u01a1\u0309 v\u00ea\u0300 menu chi\u0301nh", 119,
                        159 - (GameView.fontHeight >> 1), 65535, 17);
                return;
            case 3:
                GraphicsUtil.drawImage(g, menuHelp, 120, 62, 17);
                if (helpPage < 3) {
                    // Draws helpLines lines starting at helpScroll, one font height apart from y =
                    // 91.
                    for (int i = 0; i < helpLines; i++) {
                        GraphicsUtil.drawString(g, helpTexts[helpPage][helpScroll + i], 25,
                                91 + i * GameView.fontHeight, 65535, 20);
                    }
                    GraphicsUtil.drawLine(g, 207, 241, 207, 92, 65535);
                    // The scrollbar thumb is scaled to the 149-px track. With 40 lines, helpLines
                    // = 10 and helpScroll = 15, its top is 92 + 15 * 149 / 40 = 147 and its height
                    // is 10 * 149 / 40 = 37.
                    GraphicsUtil.fillRect(g, 204, 92 + helpScroll * 149 / helpTexts[helpPage].length, 7,
                            helpLines * 149 / helpTexts[helpPage].length, 65535);
                    GraphicsUtil.drawImage(g, upArrow, 207, 83, 3);
                    GraphicsUtil.drawImage(g, downArrow, 207, 250, 3);
                    GraphicsUtil.drawImage(g, leftArrow, 84, 251, 3);
                    GraphicsUtil.drawImage(g, rightArrow, 131, 251, 3);
                    // There are three page dots. The dot for the current page is a 5-px box, and
                    // the others are 3-px boxes.
                    switch (helpPage) {
                        case 0:
                            GraphicsUtil.drawBox(g, 95, 249, 5, 5, 65535);
                            GraphicsUtil.drawBox(g, 106, 250, 3, 3, 65535);
                            GraphicsUtil.drawBox(g, 116, 250, 3, 3, 65535);
                            return;
                        case 1:
                            GraphicsUtil.drawBox(g, 96, 250, 3, 3, 65535);
                            GraphicsUtil.drawBox(g, 105, 249, 5, 5, 65535);
                            GraphicsUtil.drawBox(g, 116, 250, 3, 3, 65535);
                            return;
                        case 2:
                            GraphicsUtil.drawBox(g, 96, 250, 3, 3, 65535);
                            GraphicsUtil.drawBox(g, 106, 250, 3, 3, 65535);
                            GraphicsUtil.drawBox(g, 115, 249, 5, 5, 65535);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4:
                GraphicsUtil.drawImage(g, menuOptions, 120, 99, 17);
                GraphicsUtil.drawImage(g, buttonModify, 6, 320, 36);
                // The highlighted option row is drawn with angle brackets around it, and the other
                // row shows its value plainly.
                switch (menuSel) {
                    case 0:
                        if (session.musicOn) {
                            GraphicsUtil.drawString(g, "<\u00e2m thanh: m\u01a1\u0309>", 120, 140, 65535, 17);
                        } else {
                            GraphicsUtil.drawString(g, "<\u00e2m thanh: t\u0103\u0301t>", 120, 140, 65535, 17);
                        }
                        if (!session.data.hintsOff) {
                            GraphicsUtil.drawString(g, "H\u00f4\u0303 tr\u01a1\u0323: co\u0301", 120, 160, 65535, 17);
                            return;
                        }
                        GraphicsUtil.drawString(g, "H\u00f4\u0303 tr\u01a1\u0323: kh\u00f4ng", 120, 160, 65535, 17);
                        return;
                    case 1:
                        if (session.musicOn) {
                            GraphicsUtil.drawString(g, "\u00c2m thanh: m\u01a1\u0309", 120, 140, 65535, 17);
                        } else {
                            GraphicsUtil.drawString(g, "\u00c2m thanh: t\u1eaft", 120, 140, 65535, 17);
                        }
                        if (!session.data.hintsOff) {
                            GraphicsUtil.drawString(g, "< H\u01b0\u1edbng d\u1eabn: co\u0301 >", 120, 160, 65535, 17);
                            return;
                        }
                        GraphicsUtil.drawString(g, "< H\u01b0\u1edbng d\u1eabn: k\u00f4 >", 120, 160, 65535, 17);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void drawVictory(Graphics g) {
        // Victory screen. tickVictory switches menuAnim to clip 3 when the first clip ends, and the
        // line below blinks off on every fifth frame.
        drawMinimap(g);
        menuAnim.play(g, 120, 160);
        if (menuAnim.animIndex == 3 && session.counter % 5 != 0) {
            GraphicsUtil.drawString(g, "publisher.example", 120, 180, 65535, 17);
        }
    }

    private void drawDefeat(Graphics g) {
        // Defeat screen. It works like drawVictory but with clip 2, which tickDefeat selects.
        drawMinimap(g);
        menuAnim.play(g, 120, 160);
        if (menuAnim.animIndex == 2 && session.counter % 5 != 0) {
            GraphicsUtil.drawString(g, "publisher.example", 120, 180, 65535, 17);
        }
    }

    public final void drawGame(Graphics g) {
        // Browse mode shows the cursor alone. Placement mode shows the tower, its range and the
        // cursor.
        switch (subMode) {
            case 0:
                drawCursor(g);
                break;
            case 1:
                drawBuildPreview(g);
                break;
            default:
                break;
        }
        drawMinimap(g);
        if (!session.data.hintsOff) {
            drawTicker(g);
        }
        drawWaveMessage(g);
        // GameView.showTileGrid overlay: a 32-px grid, a red box on each cell whose tile on any layer
        // has flag 1 (the flag canBuildAt accepts), and each nonzero base tile value printed in
        // its cell.
        if (GameView.showTileGrid) {
            // tile grid overlay
            int oldColor = g.getColor();
            // The grid lines are drawn in screen space without the camera offset. They still line
            // up with the map because the camera moves in whole 32-px cells.
            g.setColor(65280);
            for (int i = 0; i <= 10; i++) {
                g.drawLine(0, i * 32, 240, i * 32);
            }
            for (int i = 0; i <= 7; i++) {
                g.drawLine(i * 32, 0, i * 32, 320);
            }
            g.setColor(65280);
            // The column loop uses <=, so it includes the partly visible column past x = 224.
            for (int tx = (cameraX / 32); tx <= (cameraX + 240) / 32; tx++) {
                for (int ty = (cameraY / 32); ty < (cameraY + 320) / 32; ty++) {
                    for (int layer = 0; layer < map.layers; layer++) {
                        if (map.layerTileAt(layer, tx, ty) >= 1
                                && map.hasFlag(map.layerTileAt(layer, tx, ty), (byte) 1)) {
                            g.setColor(16711680);
                            g.drawRect((tx * 32) - cameraX + 1, (ty * 32) - cameraY + 1, 30, 30);
                        }
                    }
                    g.setColor(16777215);
                    if (map.tileAt(tx, ty) != 0) {
                        g.drawString(new StringBuffer().append(map.tileAt(tx, ty)).toString(), (tx * 32) - cameraX,
                                (ty * 32) - cameraY, 0);
                    }
                }
            }
            g.setColor(oldColor);
            return;
        }
    }

    private void drawArsenalSelect(Graphics g) {
        // Clip 0 of the panel frame is the arsenal layout, anchored to the top of the lower status
        // bar.
        if (frameAnim.animIndex != 0) {
            frameAnim.selectAnimation(0);
        }
        frameAnim.play(g, 120, (320 - statusBarLow.getHeight()));
        // Draws three rows of four cells, 31 px apart, starting at (103, 105). Equipped types get
        // the red selector background and all others the blue one.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                if (!equipped[i * 4 + j]) {
                    GraphicsUtil.drawImage(g, selectorBlue, 103 + j * 31, 105 + i * 31, 0);
                } else if (equipped[i * 4 + j]) {
                    GraphicsUtil.drawImage(g, selectorRed, 103 + j * 31, 105 + i * 31, 0);
                }
                // Locked types show the lock image in place of their icon.
                if (session.data.unlockedArsenal()[i * 4 + j]) {
                    GraphicsUtil.drawImage(g, arsenalIcons[i * 4 + j], 103 + j * 31, 105 + i * 31, 0);
                } else {
                    GraphicsUtil.drawImage(g, lockImage, 103 + j * 31, 105 + i * 31, 0);
                }
            }
        }
        // In grid mode this shows the focus cell and the preview, price and description of the
        // highlighted type. A flag marks the slot being filled.
        if (!inSlotPanel) {
            selectorAnim.play(g, 103 + arsenalSel % 4 * 31, 105 + arsenalSel / 4 * 31);
            drawTowerPreview(g, arsenalSel, 20, 125);
            if (arsenalSel >= 0) {
                GraphicsUtil.drawImage(g, priceImage, 55, 181, 24);
                GraphicsUtil.drawNumber(g, largeNumbers, Unit.cost(arsenalSel), 60, 183, 8, 12, 1, false, 20);
            }
            drawTowerInfo(g, arsenalSel);
            // Slots are 30 px apart from x = 14, so the flag lands on the slot's centre. For slot
            // 2 that is 14 + 60 + 15 = 89.
            GraphicsUtil.drawImage(g, flagImage, 14 + slotSel * 30 + 15, 81, 33);
        }
        // Draws seven cells along the top: six slots at 14 + 30 * i, then the OK button at x =
        // 194. Slots beyond slotCount show the lock.
        for (int i = 0; i < 7; i++) {
            GraphicsUtil.drawImage(g, selectorBlue, 14 + i * 30, 46, 0);
            if (i < 6) {
                if (owner.game.data.slotCount() > i) {
                    if (slots[i] == -1) {
                        GraphicsUtil.drawImage(g, uncertainImage, 14 + i * 30, 46, 0);
                    } else {
                        GraphicsUtil.drawImage(g, arsenalIcons[slots[i]], 14 + i * 30, 46, 0);
                    }
                } else {
                    GraphicsUtil.drawImage(g, lockImage, 14 + i * 30, 46, 0);
                }
            } else if (i == 6) {
                // The OK button animates only when every usable slot holds a tower. Otherwise it
                // shows frame 0, the not-ready look.
                if (allSlotsFilled()) {
                    okAnim.play(g, 14 + i * 30, 46);
                } else {
                    okAnim.drawFrame(g, 14 + i * 30, 46, 0, (byte) 0);
                }
            }
        }
        if (inSlotPanel) {
            selectorAnim.play(g, 14 + slotSel * 30, 46);
            // The slot-mode preview is skipped for an empty slot, or when no preview player exists
            // yet.
            if (slotSel < 6 && slots[slotSel] != -1 && towerAnim != null) {
                drawTowerPreview(g, slots[slotSel], 20, 125);
                if (slots[slotSel] >= 0) {
                    GraphicsUtil.drawImage(g, priceImage, 55, 181, 24);
                    GraphicsUtil.drawNumber(g, largeNumbers, Unit.cost(slots[slotSel]), 60, 183, 8, 12, 1, false, 20);
                }
            }
            GameScreen.drawWrappedText(g, "Nh\u1ea5n n\u00fat \"Ch\u1ecdn\" \u0111\u1ec3 l\u1ef1a ch\u1ecdn", 25, 227, 190, 56,
                    animTick++, 65535);
        }
    }

    private void drawLoadout(Graphics g) {
        drawMinimap(g);
        if (frameAnim.animIndex != 4) {
            frameAnim.selectAnimation(4);
        }
        frameAnim.play(g, 120, (320 - statusBarLow.getHeight()));
        // Draws two columns 35 px apart from x = 144 and three rows from y = 79. Entries are
        // indexed col + row * 2, so the left column holds 0, 2 and 4. Empty (-1) entries show the
        // lock.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                GraphicsUtil.drawImage(g, selectorBlue, 144 + col * 35, 79 + row * 35, 0);
                if (loadout[col + row * 2] >= 0) {
                    GraphicsUtil.drawImage(g, arsenalIcons[loadout[col + row * 2]], 144 + col * 35, 79 + row * 35, 0);
                } else if (loadout[col + row * 2] == -1) {
                    GraphicsUtil.drawImage(g, lockImage, 144 + col * 35, 79 + row * 35, 0);
                }
                if (col + row * 2 == loadoutSel) {
                    selectorAnim.play(g, 144 + col * 35, 79 + row * 35);
                }
            }
        }
        // drawTowerPreview and drawTowerInfo ignore -1, so an empty entry shows neither a preview
        // nor a description.
        drawTowerPreview(g, loadout[loadoutSel], 40, 110);
        if (loadout[loadoutSel] >= 0 && loadout[loadoutSel] < 12) {
            GraphicsUtil.drawImage(g, priceImage, 70, 171, 24);
            GraphicsUtil.drawNumber(g, largeNumbers, Unit.cost(loadout[loadoutSel]), 80, 173, 8, 12, 1, false, 20);
        }
        drawTowerInfo(g, loadout[loadoutSel]);
    }

    private void drawUnitPanel(Graphics g) {
        drawMinimap(g);
        if (frameAnim.animIndex != 1) {
            frameAnim.selectAnimation(1);
        }
        frameAnim.play(g, 120, (320 - statusBarLow.getHeight()));
        // The sell, upgrade and information icons are stacked 32 px apart from y = 105. The
        // selector at 97 + 32 * sellSel sits 8 px above the selected icon.
        GraphicsUtil.drawImage(g, sellImage, 190, 105, 0);
        GraphicsUtil.drawImage(g, updateImage, 190, 137, 0);
        GraphicsUtil.drawImage(g, informationImage, 190, 169, 0);
        selectorAnim.play(g, 181, 97 + 32 * sellSel);
        switch (sellSel) {
            case 0:
                GameScreen.drawWrappedText(g,
                        new StringBuffer("Gi\u00e1:").append(selectedTower.sellPrice()).toString(), 20,
                        227, 190, 56, animTick++, 65535);
                return;
            case 1:
                // The upgrade text depends first on the tower's current level and then on its
                // type. Level 3 shows one fixed line instead of a price, and types not listed at a
                // level draw nothing.
                switch (selectedTower.level) {
                    case 0:
                        switch (selectedTower.type) {
                            case 4:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n")
                                                .append("N\u00e2ng cao \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng. \n")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 10:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n t\u1ed1c \u0111\u1ed9 cung c\u1ea5p. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            default:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                        }
                    case 1:
                        switch (selectedTower.type) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n. \n")
                                                .append("N\u00e2ng cao \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng. \n")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 4:
                            case 5:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 6:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n")
                                                .append("T\u0103ng t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 7:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n. \n")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 8:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n. \n")
                                                .append("T\u0103ng t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 9:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n. \n")
                                                .append("\u00a0C\u1ea3i thi\u1ec7n t\u1ed1c \u0111\u1ed9 c\u1ee7a c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng nhi\u1ec1u h\u01a1n n\u1eefa. ..")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 10:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng t\u1ed1c \u0111\u1ed9 cung c\u1ea5p nhi\u1ec1u h\u01a1n n\u1eefa. \n")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 11:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n. \n")
                                                .append("T\u0103ng t\u1ed1c \u0111\u1ed9 \u00edt . \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (selectedTower.type) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n")
                                                .append("N\u00e2ng cao \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng. \n")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 4:
                            case 5:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n")
                                                .append("C\u1ea3i thi\u1ec7n t\u1ed1c \u0111\u1ed9 c\u1ee7a c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng h\u01a1n n\u1eefa.")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 6:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 7:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 8:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n")
                                                .append("T\u0103ng t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 9:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 10:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("T\u0103ng t\u1ed1c \u0111\u1ed9 cung c\u1ea5p nhi\u1ec1u h\u01a1n n\u1eefa. \n")
                                                .append("C\u00e2\u0300n nhi\u00ea\u0300u ti\u00ea\u0300n,n\u1ea1p ti\u1ec1n.")
                                                .toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            case 11:
                                GameScreen.drawWrappedText(g,
                                        new StringBuffer("Gia\u0301 n\u00e2ng c\u1ea5p:").append(selectedTower.upgradePrice()).append(" \n")
                                                .append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng. \n")
                                                .append("T\u0103ng t\u1ed1c \u0111\u1ed9 \u00edt . \n").toString(),
                                        20, 227, 190, 56, animTick++, 65535);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        GameScreen.drawWrappedText(g,
                                "C\u00e1c \u0111\u01a1n v\u1ecb m\u1ee9c cao nh\u1ea5t.", 20, 227, 190, 56,
                                animTick++, 65535);
                        return;
                    default:
                        return;
                }
            case 2: {
                String message;
                // Type 10 gets a two-line panel built from intervalText and damageText. Every
                // other type gets four lines from damageText, intervalText, rangeOf and popNeed,
                // then a target line. Types 1, 3, 4, 5, 7 and 11 get one more effect line.
                if (selectedTower.type != 10) {
                    message = new StringBuffer("T\u1ea5n c\u00f4ng \u0111i\u1ec7n:")
                            .append(Unit.damageText(selectedTower.type, selectedTower.level)).append(" \n").toString();
                    message = new StringBuffer(String.valueOf(message))
                            .append("Kho\u1ea3ng th\u1eddi gian t\u00e2\u0301n c\u00f4ng:")
                            .append(Unit.intervalText(selectedTower.type, selectedTower.level)).append(" \n").toString();
                    message = new StringBuffer(String.valueOf(message)).append("Ph\u1ea1m vi:")
                            .append(Unit.rangeOf(selectedTower.type)).append(" \n").toString();
                    message = new StringBuffer(String.valueOf(message))
                            .append("S\u00f4\u0301 d\u00e2n y\u00eau c\u00e2\u0300u:").append(Unit.popNeed(selectedTower.type))
                            .append(" \n").toString();
                    switch (selectedTower.type) {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 7:
                        case 11:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("L\u00e0m t\u1ed5n th\u01b0\u01a1ng c\u00e1c monomer nh\u01b0 sau:\n ").toString();
                            break;
                        case 2:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("L\u00e0m t\u1ed5n th\u01b0\u01a1ng \u0111\u01b0\u1eddng : nho\u0301m\n").toString();
                            break;
                        default:
                            break;
                    }
                    switch (selectedTower.type) {
                        case 1:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("Hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: nhanh\n").toString();
                            break;
                        case 3:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("Hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: gi\u1ea3m t\u1ed1c \u0111\u1ed9 \n").toString();
                            break;
                        case 4:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("Hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: xa\u0301c su\u00e2\u0301t crit \n").toString();
                            break;
                        case 5:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("Hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: gi\u1ea3m \u0111\u00f4\u0323 b\u00ea\u0300n cu\u0309a gia\u0301p, l\u00e0m ch\u1eadm \n")
                                    .toString();
                            break;
                        case 7:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("Hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: pha\u0301 hu\u0309y a\u0301o gia\u0301p\n").toString();
                            break;
                        case 11:
                            message = new StringBuffer(String.valueOf(message))
                                    .append("Hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: n\u00e2ng c\u00e2\u0301p kh\u00f4ng gi\u01a1\u0301i ha\u0323n \n")
                                    .toString();
                            break;
                        default:
                            break;
                    }
                } else {
                    message = new StringBuffer("M\u01b0\u0301c cung c\u1ea5p:")
                            .append(Unit.intervalText(selectedTower.type, selectedTower.level)).append(" \n").toString();
                    message = new StringBuffer(String.valueOf(message)).append("N\u1ea1p ti\u1ec1n:")
                            .append(Unit.damageText(selectedTower.type, selectedTower.level)).toString();
                }
                // All three texts share animTick, which handleSellKey resets on every key so the
                // text restarts.
                GameScreen.drawWrappedText(g, message, 20, 227, 190, 56, animTick++, 65535);
                break;
            }
            default:
                break;
        }
    }

    private void drawCursor(Graphics g) {
        // The cursor is drawn 8 px above its cell's screen position, the same offset
        // drawBuildPreview uses for the tower image.
        cursorAnim.play(g, cursorX - cameraX, (cursorY - cameraY - 8));
    }

    private void drawBuildPreview(Graphics g) {
        // The three case groups are the footprint groups used throughout placement: 1x1 for types
        // 0..4, 10 and 11, 2x2 for 5, 7, 8 and 9, and 1x2 for 6. Each group draws frame 0 of
        // buildAnim as a still image, then the range, then the cursor on top.
        switch (loadout[loadoutSel]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
                buildAnim.drawFrame(g, cursorX - cameraX, cursorY - cameraY - 8, 0, (byte) 0);
                drawPreviewRange(buildRange, g, cursorX, cursorY, loadout[loadoutSel]);
                cursorAnim.play(g, cursorX - cameraX, (cursorY - cameraY - 8));
                return;
            case 5:
            case 7:
            case 8:
            case 9:
                buildAnim.drawFrame(g, cursorX - cameraX, cursorY - cameraY - 8, 0, (byte) 0);
                drawPreviewRange(buildRange, g, cursorX, cursorY, loadout[loadoutSel]);
                cursorAnim.play(g, cursorX - cameraX, (cursorY - cameraY - 8));
                return;
            case 6:
                buildAnim.drawFrame(g, cursorX - cameraX, cursorY - cameraY - 8, 0, (byte) 0);
                drawPreviewRange(buildRange, g, cursorX, cursorY, loadout[loadoutSel]);
                cursorAnim.play(g, cursorX - cameraX, (cursorY - cameraY - 8));
                break;
            default:
                break;
        }
    }

    // update loop

    public final void update() {
        // Only screens 0, 4, 5, 9 and 10 have a tick. Towers, waves and projectiles therefore
        // stand still while the build panel, unit panel, arsenal or buy-population dialog is open.
        switch (screen) {
            case 0:
                tickGame();
                break;
            case 4:
                tickDefeat();
                break;
            case 5:
                tickVictory();
                break;
            case 9:
                tickPauseMenu();
                break;
            case 10:
                tickTips();
                break;
            default:
                break;
        }
        // Runs on every screen. Within this class, the session.counter it compares against
        // advances only in the tick methods for screens 4, 5, 9 and 10.
        updateMapFade();
    }

    private void tickTips() {
        // Advances the typewriter for drawTips. handleTipsKey resets the counter for each page.
        session.counter++;
    }

    private void tickPauseMenu() {
        session.counter++;
    }

    private void tickVictory() {
        // The first clip plays through once, then clip 3 holds. handleVictoryKey acts only once
        // clip 3 is showing.
        if (menuAnim.finished && menuAnim.animIndex != 3) {
            menuAnim.selectAnimation(3);
        }
        session.counter++;
    }

    private void tickDefeat() {
        if (menuAnim.finished && menuAnim.animIndex != 2) {
            menuAnim.selectAnimation(2);
        }
        session.counter++;
    }

    private void tickGame() {
        // Browse mode colours the cursor by whether its cell is buildable. Placement mode picks
        // the clip that matches the tower's footprint.
        switch (subMode) {
            case 0:
                updateCursorHighlight();
                break;
            case 1:
                updateCursorAnim();
                break;
            default:
                break;
        }
        if (!paused) {
            warningTimer = waves.tick();
        }
        // Towers, effects and projectiles advance even while paused.
        if (!towers.isEmpty()) {
            for (int i = 0; i < towers.size; i++) {
                ((Unit) towers.get(i)).update();
            }
        }
        if (!effects.isEmpty()) {
            for (int i = 0; i < effects.size; i++) {
                ((Animation) effects.get(i)).nextFrame();
            }
        }
        if (!bullets.isEmpty()) {
            for (int i = 0; i < bullets.size; i++) {
                ((Projectile) bullets.get(i)).update();
            }
        }
        for (int i = 0; i < towers.size; i++) {
            Unit t = (Unit) towers.get(i);
            if (t.selected) {
                selectedTower = t;
                break;
            }
        }
        // Crates and birds spawn only while unpaused, and crates also need campaign progress or
        // stage 8.
        if (!paused) {
            if (session.data.progress >= 1 || stage == 8) {
                spawnParachute();
            }
            spawnFlyer();
        }
        // auto-repeat for a held direction key
        if (scrollDir != 0) {
            // After 5 held ticks, the cursor moves one 32-px cell per tick with the browse-mode
            // limits from handleBrowseKey, even while placing.
            if (scrollTimer >= 5) {
                switch (scrollDir) {
                    case 1:
                        // The camera follows once the cursor comes within two cells of the top
                        // edge, unless the camera is already at 0.
                        if (cursorY >= 32) {
                            cursorY -= 32;
                            if (cursorY - cameraY < 64 && cameraY >= 32) {
                                cameraY -= 32;
                            }
                        }
                        break;
                    case 2:
                        if (cursorY + 32 <= map.height() - 32) {
                            cursorY += 32;
                            if ((cameraY + 320) - cursorY - 32 < 64 && cameraY + 320 <= map.height() - 32) {
                                cameraY += 32;
                            }
                        }
                        break;
                    case 3:
                        if (cursorX >= 32) {
                            cursorX -= 32;
                            if (cursorX - cameraX < 64 && cameraX >= 32) {
                                cameraX -= 32;
                            }
                        }
                        break;
                    case 4:
                        // Moving right checks the cursor frame width. With a 32-px frame and a
                        // map.width() of 640, a move is allowed up to cursorX = 576, which takes
                        // the cursor to 608, the last column.
                        if (cursorX + cursorAnim.getFrameWidth() <= map.width() - 32) {
                            cursorX += 32;
                            if (((cameraX + 240) - cursorX) - 32 < 32 && cameraX + 240 <= map.width() - 32) {
                                cameraX += 32;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            scrollTimer++;
        } else {
            scrollTimer = 0;
        }
        // Victory needs every wave released, baseHp still above zero and no enemies left.
        if (waves.allReleased && baseHp > 0 && enemies.isEmpty()) {
            setScreen(5);
        }
        promotionDue = session.data.winRaisesRank();
        if ((session.data.progress >= 1 || stage == 8) && spawnTimer < spawnInterval && !paused) {
            spawnTimer++;
        }
        birdTimer++;
        tickerTick++;
    }

    private void updateCursorHighlight() {
        // Clip 1 marks a buildable cell and clip 0 any other cell. Occupancy is not checked here,
        // so a tower cell on buildable ground still shows clip 1.
        if (canBuildAt(cursorX, cursorY) && cursorAnim.animIndex != 1) {
            cursorAnim.selectAnimation(1);
        }
        if (!canBuildAt(cursorX, cursorY) && cursorAnim.animIndex != 0) {
            cursorAnim.selectAnimation(0);
        }
    }

    private void updateCursorAnim() {
        // Clip pairs by footprint, free then blocked: 2 and 0 for 1x1, 5 and 3 for 2x2, 8 and 6
        // for 1x2. A site is blocked when any footprint cell is unbuildable or already holds tile
        // 15.
        boolean canBuild = canBuildSite(cursorX, cursorY);
        boolean occupied = isOccupiedSite(cursorX, cursorY);
        if (canBuild && !occupied) {
            switch (loadout[loadoutSel]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                    if (cursorAnim.animIndex != 2) {
                        cursorAnim.selectAnimation(2);
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                    if (cursorAnim.animIndex != 5) {
                        cursorAnim.selectAnimation(5);
                    }
                    break;
                case 6:
                    if (cursorAnim.animIndex != 8) {
                        cursorAnim.selectAnimation(8);
                    }
                    break;
                default:
                    break;
            }
        }
        if (!canBuild || occupied) {
            switch (loadout[loadoutSel]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                    if (cursorAnim.animIndex != 0) {
                        cursorAnim.selectAnimation(0);
                        return;
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                    if (cursorAnim.animIndex != 3) {
                        cursorAnim.selectAnimation(3);
                        return;
                    }
                    break;
                case 6:
                    if (cursorAnim.animIndex != 6) {
                        cursorAnim.selectAnimation(6);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // input handling

    public final void keyPressed(int keyCode) {
        boolean consumed = false;
        // The tutorial sees keys only while paused, and a key it reports as handled goes no
        // further.
        if (!paused) {
            consumed = false;
        } else if (tutorial != null) {
            consumed = tutorial.handleKey(keyCode);
        }
        if (consumed) {
            return;
        }
        // An open confirm dialog takes every key before the screen handlers.
        if (confirmOpen) {
            handleConfirmKey(keyCode);
            return;
        }
        // Keys on screens without a handler here are ignored.
        switch (screen) {
            case 0:
                handleGameKey(keyCode);
                return;
            case 1:
                handleArsenalKey(keyCode);
                return;
            case 2:
                handleLoadoutKey(keyCode);
                return;
            case 3:
                handleSellKey(keyCode);
                return;
            case 4:
                handleDefeatKey(keyCode);
                return;
            case 5:
                handleVictoryKey(keyCode);
                return;
            case 9:
                handlePauseMenuKey(keyCode);
                return;
            case 10:
                handleTipsKey(keyCode);
                return;
            case 11:
                handleBuyPopulationKey(keyCode);
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key in play stops auto-repeat, not only the held direction key.
        switch (screen) {
            case 0:
                releaseScroll(keyCode);
                break;
            default:
                break;
        }
    }

    private void handleBuyPopulationKey(int keyCode) {
        switch (keyCode) {
            // Key -7 cancels. Key -6 buys five population slots for economy.popPrice, or raises
            // msgNoCash when money is short. Both paths return to play.
            case -7:
                setScreen(0);
                break;
            case -6:
                if (economy.money >= economy.popPrice) {
                    economy.spend(economy.popPrice);
                    economy.raisePopCap(5);
                    setScreen(0);
                    return;
                }
                msgNoCash = true;
                setScreen(0);
                return;
            default:
                break;
        }
    }

    private void handleTipsKey(int keyCode) {
        // Each select advances the tutorial page and restarts its typewriter. The key pressed on
        // page 2 or later also returns to browsing.
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                if (session.tipPage >= 2) {
                    setScreen(0);
                    setSubMode(0);
                }
                session.counter = 0;
                session.tipPage++;
                break;
            default:
                break;
        }
    }

    private void handlePauseMenuKey(int keyCode) {
        // The numeric keypad codes pair with the negative codes in every handler: 50 is up, 56
        // down, 52 left, 54 right and 53 select. These are the Canvas.KEY_NUM2, KEY_NUM8 and
        // similar values.
        switch (keyCode) {
            // From the main list, key -7 goes straight back to browsing. From any sub-state it
            // returns to the main list.
            case -7:
                switch (menuState) {
                    case 0:
                        setScreen(0);
                        setSubMode(0);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setMenuState((byte) 0);
                        return;
                    default:
                        break;
                }
                return;
            // On the main list, item 0 returns to prevScreen, the screen the menu was opened from.
            // Items 1 and 4 open their confirm prompts, item 2 the help and item 3 the options.
            case -6:
            case -5:
            case 53:
                switch (menuState) {
                    case 0:
                        switch (menuSel) {
                            case 0:
                                setScreen(prevScreen);
                                return;
                            case 1:
                                setMenuState((byte) 1);
                                return;
                            case 2:
                                setMenuState((byte) 3);
                                return;
                            case 3:
                                setMenuState((byte) 4);
                                return;
                            case 4:
                                setMenuState((byte) 2);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        // Confirming the prompt from item 1 hands control to owner with code 16,
                        // sets nextState to 6 and remembers the current Game.state.
                        owner.startGame((byte) 16);
                        owner.nextState = 6;
                        owner.returnState = Game.state;
                        return;
                    case 2:
                        // Confirming the prompt from item 4 hands control to owner with code 2 and
                        // rewinds the tips page.
                        owner.startGame((byte) 2);
                        session.tipPage = 0;
                        return;
                    case 3:
                        setMenuState((byte) 0);
                        return;
                    case 4:
                        // In the options, select acts as the left key: it re-enters keyPressed
                        // with -3, which toggles the highlighted setting.
                        keyPressed(-3);
                        return;
                    default:
                        return;
                }
            // In help, right pages forward and wraps from page 2 to 0. In the options it toggles
            // music or hints, the same as left, since both settings are on/off.
            case -4:
            case 54:
                switch (menuState) {
                    case 3:
                        if (helpPage < 2) {
                            helpPage++;
                        } else {
                            helpPage = 0;
                        }
                        helpScroll = 0;
                        return;
                    case 4:
                        switch (menuSel) {
                            case 0:
                                // Music stops through releaseTrack and restarts through playTrack,
                                // both on track 1, with session.musicOn kept in step.
                                if (session.musicOn) {
                                    session.releaseTrack((byte) 1);
                                    session.musicOn = false;
                                    return;
                                }
                                session.musicOn = true;
                                session.playTrack((byte) 1);
                                return;
                            case 1:
                                if (session.data.hintsOff) {
                                    session.data.hintsOff = false;
                                    return;
                                }
                                session.data.hintsOff = true;
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            case -3:
            case 52:
                switch (menuState) {
                    case 3:
                        if (helpPage > 0) {
                            helpPage--;
                        } else {
                            helpPage = 2;
                        }
                        helpScroll = 0;
                        return;
                    case 4:
                        switch (menuSel) {
                            case 0:
                                if (session.musicOn) {
                                    session.releaseTrack((byte) 1);
                                    session.musicOn = false;
                                    return;
                                }
                                session.musicOn = true;
                                session.playTrack((byte) 1);
                                return;
                            case 1:
                                if (session.data.hintsOff) {
                                    session.data.hintsOff = false;
                                    return;
                                }
                                session.data.hintsOff = true;
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            case -2:
            case 56:
                switch (menuState) {
                    case 1:
                    case 2:
                        return;
                    case 3:
                        // Scrolls until the last line is visible. With 30 lines and helpLines =
                        // 12, helpScroll stops at 18.
                        if (helpScroll + helpLines < helpTexts[helpPage].length) {
                            helpScroll++;
                            return;
                        }
                        return;
                    case 4:
                        switch (menuSel) {
                            case 0:
                                menuSel = 1;
                                return;
                            case 1:
                                menuSel = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        // The main list wraps from its last item to the first.
                        if (menuSel < menuCount - 1) {
                            menuSel++;
                            return;
                        }
                        menuSel = 0;
                        return;
                }
            case -1:
            case 50:
                switch (menuState) {
                    case 1:
                    case 2:
                        return;
                    case 3:
                        if (helpScroll > 0) {
                            helpScroll--;
                            return;
                        }
                        return;
                    case 4:
                        switch (menuSel) {
                            case 0:
                                menuSel = 1;
                                return;
                            case 1:
                                menuSel = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        if (menuSel > 0) {
                            menuSel--;
                            return;
                        }
                        // Up from the first item wraps to the last.
                        menuSel = (byte) (menuCount - 1);
                        return;
                }
            default:
                break;
        }
    }

    private void handleVictoryKey(int keyCode) {
        // Keys act only once clip 3 shows. An earlier key jumps straight to clip 3 instead.
        if (menuAnim.animIndex == 3) {
            // The current stage is marked cleared before either branch runs.
            session.data.cleared[stage] = true;
            // Winning stage 7 with progress 7 or more ends the campaign. The bonus unlock is
            // flagged the first time, owner gets code 19, and the score is recorded between
            // setPhase(1) and setPhase(2).
            if (session.data.progress >= 7 && stage == 7) {
                if (!session.data.bonusUnlocked) {
                    session.data.bonusUnlocked = true;
                    session.data.unlockPending = true;
                }
                owner.startGame((byte) 19);
                session.data.completeCampaign();
                session.setPhase((byte) 1);
                if (stage == 8) {
                    session.data.recordChallengeScore();
                } else {
                    session.data.recordBattleScore();
                }
                session.setPhase((byte) 2);
                session.data.afterEnding();
                return;
            }
            // Any other win goes through code 16 to next state 8, advances the campaign and
            // records the battle score.
            owner.startGame((byte) 16);
            owner.nextState = 8;
            owner.returnState = Game.state;
            session.data.advanceCampaign();
            session.data.campaignUnderway = true;
            owner.game.setPhase((byte) 1);
            session.data.savePending = false;
            session.data.recordBattleScore();
            session.setPhase((byte) 2);
            return;
        }
        menuAnim.selectAnimation(3);
    }

    private void handleDefeatKey(int keyCode) {
        // As on victory, keys act only once clip 2 shows. The score goes into the table for the
        // stage's kind, then clearRecord(1) runs and owner gets code 2.
        if (menuAnim.animIndex == 2) {
            if (stage == 8) {
                session.data.recordChallengeScore();
            } else {
                session.data.recordBattleScore();
            }
            session.setPhase((byte) 2);
            session.clearRecord((byte) 1);
            owner.startGame((byte) 2);
            return;
        }
        menuAnim.selectAnimation(2);
    }

    public final void handleGameKey(int keyCode) {
        // Key 55 toggles the enemy stats overlay and restarts its text. The key still goes on to
        // the handler for the current mode.
        if (keyCode == 55) {
            animTick = 0;
            if (showInfo) {
                showInfo = false;
            } else {
                showInfo = true;
            }
        }
        switch (subMode) {
            case 0:
                handleBrowseKey(keyCode);
                return;
            case 1:
                handleBuildKey(keyCode);
                break;
            default:
                break;
        }
    }

    public final void releaseScroll(int keyCode) {
        scrollDir = 0;
    }

    public final void handleArsenalKey(int keyCode) {
        // Every key restarts the typewriter prompt.
        animTick = 0;
        switch (keyCode) {
            case -7:
                // On the slot row, key -7 leaves the arsenal: stage 8 hands owner code 2, and
                // other stages hand code 16 with next state 8. In the grid it only returns to the
                // slot row.
                if (inSlotPanel) {
                    if (stage == 8) {
                        owner.startGame((byte) 2);
                        break;
                    }
                    owner.startGame((byte) 16);
                    owner.nextState = 8;
                    owner.returnState = Game.state;
                    break;
                }
                inSlotPanel = true;
                break;
            case -6:
            case -5:
            case 53:
                // Select in the grid puts a free, unlocked type into the current slot and releases
                // whatever type was there before.
                if (!inSlotPanel) {
                    if (!equipped[arsenalSel] && session.data.unlockedArsenal()[arsenalSel]) {
                        if (slots[slotSel] != -1) {
                            equipped[slots[slotSel]] = false;
                        }
                        slots[slotSel] = arsenalSel;
                        equipped[arsenalSel] = true;
                        inSlotPanel = true;
                        // move to the first empty slot, or to the OK button
                        for (int i = 0; i < session.data.slotCount(); i++) {
                            if (slots[i] == -1) {
                                slotSel = (byte) i;
                                break;
                            }
                            slotSel = 6;
                        }
                        break;
                    }
                    // Otherwise the type is either locked, already in this slot (which just
                    // returns to the slot row), or in another slot, which raises msgTaken.
                    if (!session.data.unlockedArsenal()[arsenalSel]) {
                        msgLocked = true;
                        break;
                    }
                    if (arsenalSel == slots[slotSel]) {
                        inSlotPanel = true;
                        break;
                    }
                    msgTaken = true;
                    break;
                }
                // Select on a usable slot opens the grid, with focus on the first free unlocked
                // type, or on 0 if there is none.
                if (inSlotPanel && slotSel < 6 && slotSel < session.data.slotCount()) {
                    inSlotPanel = false;
                    arsenalSel = 0;
                    for (int i = 0; i < 12; i++) {
                        if (!equipped[i] && session.data.unlockedArsenal()[i]) {
                            arsenalSel = (byte) i;
                            break;
                        }
                    }
                    break;
                }
                // Select on OK opens the confirm dialog and builds loadout from equipped in type
                // order. For example, slots [7, 2] give loadout [2, 7, -1, -1, -1, -1]. A copy cut
                // to slotCount and padded with -1 becomes the saved loadout.
                if (slotSel == 6) {
                    confirmOpen = true;
                    int count = 0;
                    for (int i = 0; i < 12; i++) {
                        if (equipped[i]) {
                            loadout[count] = (byte) i;
                            count++;
                        }
                    }
                    byte[] chosen = new byte[session.data.loadout.length];
                    for (int i = 0; i < session.data.loadout.length; i++) {
                        if (i < session.data.slotCount()) {
                            chosen[i] = loadout[i];
                        } else {
                            chosen[i] = -1;
                        }
                    }
                    session.data.loadout = chosen;
                    session.counter = 0;
                }
                break;
            // In the grid, right steps through 0..11 with wrap-around. On the slot row it cycles
            // 0..5 while every usable slot is empty, and 0..6, including OK, once any slot is
            // filled.
            case -4:
            case 54:
                if (!inSlotPanel) {
                    if (arsenalSel < 11) {
                        arsenalSel++;
                        break;
                    }
                    if (arsenalSel >= 11) {
                        arsenalSel = 0;
                    }
                    break;
                }
                if (noSlotsFilled()) {
                    if (slotSel < 5) {
                        slotSel++;
                        break;
                    }
                    if (slotSel >= 5) {
                        slotSel = 0;
                    }
                    break;
                }
                if (slotSel < 6) {
                    slotSel++;
                    break;
                }
                if (slotSel >= 6) {
                    slotSel = 0;
                }
                break;
            case -3:
            case 52:
                // Left mirrors right. In the grid 0 wraps to 11, and on the slot row 0 wraps to 5
                // or to OK.
                if (!inSlotPanel) {
                    if (arsenalSel > 0) {
                        arsenalSel--;
                    } else if (arsenalSel <= 0) {
                        arsenalSel = 11;
                    }
                }
                if (inSlotPanel) {
                    if (slotSel > 0) {
                        slotSel--;
                        break;
                    }
                    if (slotSel <= 0) {
                        if (noSlotsFilled()) {
                            slotSel = 5;
                            break;
                        }
                        slotSel = 6;
                    }
                }
                break;
            case -2:
            case 56:
                // Down moves one grid row and wraps the bottom row to the top, so 9 becomes 1. Up
                // does the reverse, so 2 becomes 10. Neither key moves along the slot row.
                if (!inSlotPanel) {
                    if (arsenalSel < 8) {
                        arsenalSel += 4;
                        break;
                    }
                    if (arsenalSel > 7) {
                        arsenalSel -= 8;
                    }
                }
                break;
            case -1:
            case 50:
                if (!inSlotPanel) {
                    if (arsenalSel > 3) {
                        arsenalSel -= 4;
                        break;
                    }
                    if (arsenalSel <= 3) {
                        arsenalSel += 8;
                    }
                }
                break;
            default:
                break;
        }
        // After each key, a fresh preview player is made for the type in focus: the grid cell in
        // grid mode, otherwise the selected slot's type.
        if (towerSprites[arsenalSel] != null && !inSlotPanel) {
            towerAnim = new AnimationPlayer(towerSprites[arsenalSel]);
            return;
        }
        if (slotSel < 6 && slots[slotSel] >= 0 && towerSprites[slots[slotSel]] != null && inSlotPanel) {
            towerAnim = new AnimationPlayer(towerSprites[slots[slotSel]]);
        }
    }

    // frees the sprites of towers not taken into the stage
    private void releaseUnusedTowers() {
        // Afterwards, the sprites and images of types outside the loadout are gone, so only
        // loadout types can be previewed or placed. towerAnim is dropped as well.
        if (towerAnim != null) {
            towerAnim = null;
        }
        for (int i = 0; i < 12; i++) {
            if (!equipped[i]) {
                if (towerSprites[i] != null) {
                    towerSprites[i] = null;
                }
                if (towerImages[i] != null) {
                    towerImages[i] = null;
                }
            }
        }
        System.gc();
    }

    public final void handleLoadoutKey(int keyCode) {
        animTick = 0;
        switch (keyCode) {
            // Closes the panel. subMode is still 0 here, because only browse mode opens this
            // panel.
            case -7:
                setScreen(0);
                break;
            case -6:
            case -5:
            case 53: {
                byte kind;
                // Select checks money first, then population. A cost of 100 with 80 money raises
                // msgNoCash, and a need of 2 with population 9 and cap 10 raises msgNoPop. Passing
                // both starts placement with a player and range for that type. Nothing is spent
                // until placeTower.
                if ((kind = loadout[loadoutSel]) >= 0) {
                    if (Unit.cost(kind) <= economy.money) {
                        if (Unit.popNeed(kind) + economy.population <= economy.popCap) {
                            setScreen(0);
                            setSubMode(1);
                            buildAnim = new AnimationPlayer(towerSprites[kind]);
                            buildRange = Unit.rangeOf(kind);
                            break;
                        }
                        msgNoPop = true;
                        break;
                    }
                    msgNoCash = true;
                }
                break;
            }
            case -4:
            case -3:
            case 52:
            case 54:
                // Left and right flip between the two columns of the same row.
                if (loadoutSel % 2 == 0) {
                    loadoutSel++;
                    break;
                }
                loadoutSel--;
                break;
            case -2:
            case 56:
                // Down moves one row and wraps the bottom row (4, 5) to the top. Up wraps the top
                // row (0, 1) to the bottom.
                if (loadoutSel >= 4) {
                    loadoutSel -= 4;
                    break;
                }
                loadoutSel += 2;
                break;
            case -1:
            case 50:
                if (loadoutSel <= 1) {
                    loadoutSel = (byte) (4 + loadoutSel);
                    break;
                }
                loadoutSel -= 2;
                break;
            default:
                break;
        }
        // Each loadout entry is -1 or an equipped type whose sprite releaseUnusedTowers kept, so
        // the preview player can always be rebuilt here.
        if (loadout[loadoutSel] >= 0) {
            towerAnim = new AnimationPlayer(towerSprites[loadout[loadoutSel]]);
        }
    }

    public final void handleSellKey(int keyCode) {
        animTick = 0;
        switch (keyCode) {
            case -7:
                // Returns to play in browse mode.
                setScreen(0);
                if (subMode != 0) {
                    setSubMode(0);
                    return;
                }
                break;
            case -6:
            case -5:
            case 53:
                // Select acts only on sell or upgrade. The information row has no action.
                switch (sellSel) {
                    case 0:
                        sellSelected();
                        return;
                    case 1:
                        // The upgrade cost is checked here, and upgradeSelected checks it again
                        // through spend.
                        if (selectedTower.upgradePrice() <= economy.money) {
                            upgradeSelected();
                            return;
                        }
                        msgNoCash = true;
                        return;
                    default:
                        return;
                }
            case -2:
            case 56:
                // Up and down cycle the three rows with wrap-around.
                if (sellSel < 2) {
                    sellSel++;
                    return;
                }
                sellSel = 0;
                return;
            case -1:
            case 50:
                if (sellSel > 0) {
                    sellSel--;
                    return;
                }
                sellSel = 2;
                return;
            default:
                break;
        }
    }

    private void handleBrowseKey(int keyCode) {
        switch (keyCode) {
            // Keys -7, -5 and 53 all act as select here. On a tile-15 cell the action depends on
            // selectedTower, which tickGame points at the flagged tower. On any other cell the
            // build panel opens.
            case -7:
            case -5:
            case 53:
                if (isOccupied(cursorX, cursorY)) {
                    switch (selectedTower.type) {
                        case 12: // supply drop
                            // A crate can be picked up once it is at least 50 ticks old. The
                            // reward is 50 plus Util.randomInt(100 + 15 * waveIndex), so on wave
                            // index 4 it is 50 plus randomInt(160).
                            if (selectedTower.selected && selectedTower.age >= 50) {
                                towers.remove(selectedTower);
                                clearOccupied(cursorX, cursorY);
                                int reward = 50 + Util.randomInt(100 + 15 * waves.waveIndex);
                                economy.addMoney(reward);
                                // Effect kind 4 plays at the cell centre, and kind 6 plays at the
                                // cell corner carrying the reward amount.
                                effects.add(new Animation(this, (byte) 4, cursorX + 16, cursorY + 16));
                                effects.add(new Animation(this, (byte) 6, cursorX, cursorY, reward));
                                return;
                            }
                            return;
                        default:
                            // Other towers open the unit panel only once isReady returns true.
                            if (selectedTower.selected && selectedTower.isReady()) {
                                setScreen(3);
                                return;
                            }
                            return;
                    }
                }
                setScreen(2);
                return;
            case -6:
                // Key -6 opens the pause menu.
                setScreen(9);
                return;
            case -4:
            case 54:
                // A direction key moves the cursor once and is stored in scrollDir for
                // auto-repeat. While one direction is held, other direction keys are ignored.
                if (scrollDir == 0) {
                    scrollDir = 4;
                    if (cursorX + cursorAnim.getFrameWidth() <= map.width() - 32) {
                        cursorX += 32;
                        // The camera keeps a full cell to the cursor's right. With the camera at 0
                        // and the cursor moving to 192, 240 - 192 - 32 = 16 < 32, so the camera
                        // moves to 32.
                        if (((cameraX + 240) - cursorX) - 32 < 32 && cameraX + 240 <= map.width() - 32) {
                            cameraX += 32;
                            return;
                        }
                    }
                }
                break;
            case -3:
            case 52:
                if (scrollDir == 0) {
                    scrollDir = 3;
                    if (cursorX >= 32) {
                        cursorX -= 32;
                        // Left, up and down keep two cells between the cursor and the screen edge,
                        // through the 64-px margin.
                        if (cursorX - cameraX < 64 && cameraX >= 32) {
                            cameraX -= 32;
                            return;
                        }
                    }
                }
                break;
            case -2:
            case 56:
                if (scrollDir == 0) {
                    scrollDir = 2;
                    if (cursorY + 32 <= map.height() - 32) {
                        cursorY += 32;
                        if ((cameraY + 320) - cursorY - 32 < 64 && cameraY + 320 <= map.height() - 32) {
                            cameraY += 32;
                            return;
                        }
                    }
                }
                break;
            case -1:
            case 50:
                if (scrollDir == 0) {
                    scrollDir = 1;
                    if (cursorY >= 32) {
                        cursorY -= 32;
                        if (cursorY - cameraY < 64 && cameraY >= 32) {
                            cameraY -= 32;
                            return;
                        }
                    }
                }
                break;
            case 42:
                // Key 42 opens the buy-population dialog, on stage 8 only.
                if (stage == 8) {
                    setScreen(11);
                }
                break;
            case 48:
                toggleMap();
                return;
            default:
                break;
        }
    }

    private void handleBuildKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // Cancels placement. Nothing has been spent at this point.
                setScreen(0);
                setSubMode(0);
                return;
            case -6:
            case -5:
            case 53:
                // Select places a tower only on a free, buildable footprint. placeTower still
                // charges money and population and can refuse.
                if (canBuildSite(cursorX, cursorY) && !isOccupiedSite(cursorX, cursorY)) {
                    setSubMode(0);
                    placeTower(loadout[loadoutSel]);
                    buildAnim = null;
                    System.gc();
                    return;
                }
                break;
            case -4:
            case 54:
                if (scrollDir == 0) {
                    scrollDir = 4;
                    // Placement stops one cell earlier than browsing, at map.width() - 64 and
                    // map.height() - 64, so a 2x2 or 1x2 footprint stays on the map. The camera
                    // margins are also one cell smaller.
                    if (cursorX + cursorAnim.getFrameWidth() <= map.width() - 64) {
                        cursorX += 32;
                        if (((cameraX + 240) - cursorX) - 32 < 0 && cameraX + 240 <= map.width() - 32) {
                            cameraX += 32;
                            return;
                        }
                    }
                }
                break;
            case -3:
            case 52:
                if (scrollDir == 0) {
                    scrollDir = 3;
                    if (cursorX >= 32) {
                        cursorX -= 32;
                        if (cursorX - cameraX < 32 && cameraX >= 32) {
                            cameraX -= 32;
                            return;
                        }
                    }
                }
                break;
            case -2:
            case 56:
                if (scrollDir == 0) {
                    scrollDir = 2;
                    if (cursorY + 32 <= map.height() - 64) {
                        cursorY += 32;
                        if ((cameraY + 320) - cursorY - 32 < 32 && cameraY + 320 <= map.height() - 32) {
                            cameraY += 32;
                            return;
                        }
                    }
                }
                break;
            case -1:
            case 50:
                if (scrollDir == 0) {
                    scrollDir = 1;
                    if (cursorY >= 32) {
                        cursorY -= 32;
                        if (cursorY - cameraY < 32 && cameraY >= 32) {
                            cameraY -= 32;
                            return;
                        }
                    }
                }
                break;
            case 48:
                toggleMap();
                break;
            default:
                break;
        }
    }

    // overlays

    private void drawDenied(Graphics g) {
        if (msgNoCash) {
            GameScreen.drawFrameBox(g, 120, 160, 150, 47, 3);
            GraphicsUtil.drawString(g, "Kh\u00f4ng \u0111u\u0309 ti\u00ea\u0300n", 120, 160 - GameView.fontHeight / 2, 16777215, 17);
            msgNoCashTimer++;
            if (msgNoCashTimer >= 10) {
                msgNoCash = false;
                msgNoCashTimer = 0;
            }
        }
    }

    private void drawLocked(Graphics g) {
        if (msgLocked) {
            GameScreen.drawFrameBox(g, 120, 160, 150, 47, 3);
            GraphicsUtil.drawString(g, "\u0110\u01a1n v\u1ecb n\u00e0y kh\u00f4ng m\u1edf", 120, 160 - GameView.fontHeight / 2,
                    16777215, 17);
            msgLockedTimer++;
            if (msgLockedTimer >= 10) {
                msgLocked = false;
                msgLockedTimer = 0;
            }
        }
    }

    private void drawChosen(Graphics g) {
        if (msgTaken) {
            GameScreen.drawFrameBox(g, 120, 160, 150, 47, 3);
            GraphicsUtil.drawString(g, "\u0110\u01a1n v\u1ecb n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c ch\u1ecdn", 120,
                    160 - GameView.fontHeight / 2, 16777215, 17);
            msgTakenTimer++;
            if (msgTakenTimer >= 10) {
                msgTaken = false;
                msgTakenTimer = 0;
            }
        }
    }

    private void drawNoPop(Graphics g) {
        if (msgNoPop) {
            GameScreen.drawFrameBox(g, 120, 160, 150, 47, 3);
            GraphicsUtil.drawString(g, "D\u00e2n s\u1ed1 \u0111\u1ea7y", 120, 160 - GameView.fontHeight / 2,
                    16777215, 17);
            msgNoPopTimer++;
            if (msgNoPopTimer >= 10) {
                msgNoPop = false;
                msgNoPopTimer = 0;
            }
        }
    }

    private void drawFlash(Graphics g) {
        if (flashOn) {
            // For flashTimer t the alpha is 100 - 8t + 2t = 100 - 6t: 100 on the first frame and
            // 46 on the tenth.
            GraphicsUtil.fillBoxAlpha(g, 0, 0, 240, 320, 16711680, 100 - (flashTimer << 3) + (flashTimer << 1));
            flashTimer++;
            if (flashTimer >= 10) {
                flashTimer = 0;
                flashOn = false;
            }
        }
    }

    private void drawSupplyArrived(Graphics g) {
        Unit crate = null;
        // Only the first crate in towers is checked, and the banner shows while its age is under
        // 100.
        for (int i = 0; i < towers.size; i++) {
            Unit t = (Unit) towers.get(i);
            if (t.type == 12) {
                crate = t;
                break;
            }
        }
        if (crate != null && crate.age < 100) {
            GraphicsUtil.drawOutlinedString(g, "Vi\u00ea\u0323n tr\u01a1\u0323 \u0111\u1ebfn!", 230, 30, 65280, 0, 24);
        }
    }

    private void drawWaveMessage(Graphics g) {
        // From warningTimer 1 to 40, a warning line appears on wave indices 4, 9, 14 and so on.
        if (warningTimer > 0 && warningTimer <= 40 && waves.waveIndex > 0 && (waves.waveIndex + 1) % 5 == 0) {
            GraphicsUtil.drawOutlinedString(g,
                    "L\u01b0u \u00fd: cu\u00f4\u0323c t\u00e2\u0301n c\u00f4ng ti\u00ea\u0301p theo cu\u0309a ke\u0309 thu\u0300!",
                    120, 160 - (GameView.fontHeight >> 1), 16711680, 0, 17);
        }
        // From 50 to 69 the countdown and a second line are drawn in one colour, and from 70 up in
        // another. The count reads (100 - t) / 10 and (100 - t) % 10 with a dot between, so t = 73
        // shows 2 and 7. Values 41..49 show nothing.
        if (warningTimer >= 50 && warningTimer < 70) {
            GraphicsUtil.drawOutlinedString(g,
                    new StringBuffer("K\u1ebb th\u00f9").append((100 - warningTimer) / 10).append(".")
                            .append((100 - warningTimer) % 10)
                            .append("Gi\u00e2y \u0111\u1ec3 \u0111a\u0323t \u0111\u01b0\u01a1\u0323c").toString(),
                    120, 160 - (GameView.fontHeight >> 1), 65280, 0, 17);
            GraphicsUtil.drawOutlinedString(g, "B\u1ed5 sung qu\u00e2n c\u00e0ng s\u1edbm c\u00e0ng t\u1ed1t!", 120,
                    160 - (GameView.fontHeight >> 1) + GameView.fontHeight, 65280, 0, 17);
        } else if (warningTimer >= 70) {
            GraphicsUtil.drawOutlinedString(g,
                    new StringBuffer("K\u1ebb th\u00f9").append((100 - warningTimer) / 10).append(".")
                            .append((100 - warningTimer) % 10)
                            .append("Gi\u00e2y \u0111\u1ec3 \u0111a\u0323t \u0111\u01b0\u01a1\u0323c").toString(),
                    120, 160 - (GameView.fontHeight >> 1), 16711680, 0, 17);
            GraphicsUtil.drawOutlinedString(g, "B\u1ed5 sung qu\u00e2n c\u00e0ng s\u1edbm c\u00e0ng t\u1ed1t!", 120,
                    160 - (GameView.fontHeight >> 1) + GameView.fontHeight, 65280, 0, 17);
        }
    }

    private void drawTicker(Graphics g) {
        // The ticker is clipped to a 109-px strip starting at x = 127, and the full-screen clip is
        // restored afterwards. tickerTick keeps rising in tickGame even when hints hide the ticker.
        GameScreen.drawFrameBox(g, 240, 320 - statusBarLow.getHeight(), 117, GameView.fontHeight + 5, 36);
        g.setClip(127, 320 - statusBarLow.getHeight() - GameView.fontHeight - 5, 109, GameView.fontHeight + 5);
        // The text starts at x = 240 and moves left tickerSpeed px per frame.
        GraphicsUtil.drawString(g, tickerText, 240 - tickerTick * tickerSpeed,
                320 - statusBarLow.getHeight() - 2, 16776960, 36);
        g.setClip(0, 0, 240, 320);
        if (tickerTick >= tickerCycle) {
            tickerTick = 0;
        }
    }

    private void drawConfirm(Graphics g) {
        if (confirmOpen) {
            GameScreen.drawFrameBox(g, 120, 160, 146, 104, 3);
            GraphicsUtil.drawString(g, "B\u1ea1n \u0111\u00e3 s\u1eb5n s\u00e0ng?", 120, 131, 16777215, 17);
            GraphicsUtil.drawString(g, "Co\u0301", 74, 173, 16777215, 20);
            GraphicsUtil.drawString(g, "Kh\u00f4ng", 144, 173, 16777215, 20);
        }
    }

    private void handleConfirmKey(int keyCode) {
        // Only the arsenal screen acts on the dialog, and it is the only screen that opens it in
        // this class. Other keys leave the dialog open.
        switch (keyCode) {
            case -7:
                switch (screen) {
                    case 1:
                        confirmOpen = false;
                        return;
                    default:
                        return;
                }
            case -6:
            case -5:
            case 53:
                switch (screen) {
                    case 1:
                        // Confirming frees the unused tower assets. It then opens the tips screen
                        // on first progress outside stage 8, and goes straight to browsing
                        // otherwise.
                        releaseUnusedTowers();
                        if (session.data.progress == 1 && stage != 8) {
                            setScreen(10);
                        } else {
                            setScreen(0);
                            setSubMode(0);
                        }
                        confirmOpen = false;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    private void drawTowerPreview(Graphics g, byte type, int x, int y) {
        // Types outside 0..11, such as an empty -1 entry, draw nothing. towerAnim must exist and
        // must have been built for the same type, because it is what gets drawn; the key handlers
        // rebuild it after each move.
        if (type >= 0 && type < 12) {
            GraphicsUtil.drawImage(g, monitor, x + 36, y + 25, 3);
            GraphicsUtil.drawImage(g, shadow, x + 36, y + 35, 3);
            // Most types use clip 6 at (x + 20, y + 10). Types 5..9 use their own offsets, type 9
            // uses clip 1 and type 10 uses clip 0.
            switch (type) {
                case 0:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 20, y + 10);
                    break;
                case 1:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 20, y + 10);
                    break;
                case 2:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 20, y + 10);
                    break;
                case 3:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 20, y + 10);
                    break;
                case 4:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 20, y + 10);
                    break;
                case 5:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 5, y);
                    break;
                case 6:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 28, y - 15);
                    break;
                case 7:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x, y - 10);
                    break;
                case 8:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 15, y);
                    break;
                case 9:
                    if (towerAnim.animIndex != 1) {
                        towerAnim.selectAnimation(1);
                    }
                    towerAnim.draw(g, x, y);
                    break;
                case 10:
                    if (towerAnim.animIndex != 0) {
                        towerAnim.selectAnimation(0);
                    }
                    towerAnim.draw(g, x + 20, y + 20);
                    break;
                case 11:
                    if (towerAnim.animIndex != 6) {
                        towerAnim.selectAnimation(6);
                    }
                    towerAnim.draw(g, x + 20, y + 10);
                    break;
                default:
                    break;
            }
            GraphicsUtil.drawImage(g, towerTexts[type], x + 36, y - 15, 3);
        }
    }

    // marks the cells in range of a tower that would be placed at (x, y)
    private void drawPreviewRange(byte range, Graphics g, int x, int y, byte type) {
        // The origin moves range cells left and up from the cursor, plus 6 px. With range = 3
        // and the cursor at screen (96, 160), cell (0, 0) lands at (6, 70).
        int baseX = x - cameraX + 6 - range * 32;
        int baseY = y - cameraY + 6 - range * 32;
        // Unit.rangeMask receives the range and the tower's footprint in cells. i runs across
        // columns and j down rows, with one fireRange tile for each true entry.
        boolean[][] cells = Unit.rangeMask(range, Unit.tilesWide(type), Unit.tilesHigh(type));
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[0].length; j++) {
                if (cells[i][j]) {
                    GraphicsUtil.drawImage(g, fireRange, baseX + i * 32, baseY + j * 32, 0);
                }
            }
        }
    }

    private void drawTowerInfo(Graphics g, byte type) {
        // Each tower type has fixed description text, separate from Unit's figures. Any other
        // value draws nothing.
        switch (type) {
            case 0:
                GameScreen.drawWrappedText(g,
                        "Junior \u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u th\u00f4ng th\u01b0\u1eddng\nt\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t\nT\u1ed1c \u0111\u1ed9: b\u00ecnh th\u01b0\u1eddng\ns\u01b0\u0301c ma\u0323nh: trung bi\u0300nh\nPh\u1ea1m vi: 3\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 1\ndi\u00ea\u0323n ti\u0301ch chi\u1ebfm: 1 ",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 1:
                GameScreen.drawWrappedText(g,
                        "Junior t\u1ed1c \u0111\u1ed9 chi\u1ebfn \u0111\u00e2\u0301u cao\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: x\u00e1c su\u1ea5t ch\u00f3ng m\u1eb7t\nt\u00e2\u0301n c\u00f4ng : tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t \nT\u1ed1c \u0111\u1ed9: r\u1ea5t nhanh\ns\u01b0\u0301c ma\u0323nh: Th\u1ea5p\nPh\u1ea1m vi: 3\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 1\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m:1",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 2:
                GameScreen.drawWrappedText(g,
                        "\u0110\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u g\u00e2y thi\u00ea\u0323t ha\u0323i trung bi\u0300nh\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: t\u00e2\u0301n c\u00f4ng t\u00e2\u0323p trung m\u1ed9t khu v\u1ef1c nh\u1ecf\nt\u00e2\u0301n c\u00f4ng: m\u1eb7t \u0111\u1ea5t\nT\u1ed1c \u0111\u1ed9: Ch\u1eadm\ns\u01b0\u0301c ma\u0323nh: trung bi\u0300nh\npha\u0323m vi: 4\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 1\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 1",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 3:
                GameScreen.drawWrappedText(g,
                        "Trung c\u1ea5p cao \u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u t\u1ed1c \u0111\u1ed9\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: gi\u1ea3m t\u1ed1c \u0111\u1ed9\nt\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t\nT\u1ed1c \u0111\u1ed9: nhanh\ns\u01b0\u0301c ma\u0323nh: bi\u0300nh th\u01b0\u01a1\u0300ng\npha\u0323m vi: 4\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 2\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 1",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 4:
                GameScreen.drawWrappedText(g,
                        "\u0110\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u g\u00e2y ch\u00e2\u0301n th\u01b0\u01a1ng n\u00e2ng cao\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: t\u00e2\u0301n c\u00f4ng crit\nt\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng/ m\u1eb7t \u0111\u1ea5t\nT\u1ed1c \u0111\u1ed9: R\u1ea5t ch\u1eadm\ns\u01b0\u0301c ma\u0323nh: r\u1ea5t cao\npha\u0323m vi: 8\ny\u00eau c\u00e2\u0300u s\u1ed1 d\u00e2n: 1\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 1 ",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 5:
                GameScreen.drawWrappedText(g,
                        "Trung c\u1ea5p \u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u th\u00f4ng th\u01b0\u1eddng\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: ti\u00eau di\u00ea\u0323t xung quanh pha\u0323m vi l\u01a1\u0301n\nt\u00e2\u0301n c\u00f4ng: m\u1eb7t \u0111\u1ea5t\nT\u1ed1c \u0111\u1ed9: Ch\u1eadm\ns\u01b0\u0301c ma\u0323nh: r\u1ea5t cao\nPh\u1ea1m vi: 5\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 4\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 4 ",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 6:
                GameScreen.drawWrappedText(g,
                        "Trung c\u1ea5p \u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u th\u00f4ng th\u01b0\u1eddng\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: ti\u00eau di\u00ea\u0323t ke\u0309 thu\u0300 xung quanh pha\u0323m vi\nt\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t \nT\u1ed1c \u0111\u1ed9: Ch\u1eadm\ns\u01b0\u0301c ma\u0323nh: v\u01b0\u0300a\npha\u0323m vi: 6\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 4\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: hai l\u01b0\u1edbi ",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 7:
                GameScreen.drawWrappedText(g,
                        "\u0110\u01a1n v\u1ecb n\u00e2ng cao t\u1ed1c \u0111\u1ed9\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t:pha\u0301 hu\u0309y a\u0301o gia\u0301p\nt\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng/ m\u1eb7t \u0111\u1ea5t\nt\u1ed1c \u0111\u1ed9: nhanh\ns\u01b0\u0301c ma\u0323nh t\u00e2\u0301n c\u00f4ng:y\u00ea\u0301u\npha\u0323m vi:4\ny\u00eau c\u00e2\u0300u s\u1ed1 d\u00e2n: 4\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 4",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 8:
                GameScreen.drawWrappedText(g,
                        "\u0110\u01a1n v\u1ecb n\u00e2ng cao t\u1ed1c \u0111\u1ed9\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: ti\u00eau di\u00ea\u0323t tr\u00ean b\u00ea\u0300 m\u0103\u0323t\nT\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng\nt\u1ed1c \u0111\u1ed9: nhanh\ns\u01b0\u0301c ma\u0323nh t\u00e2\u0301n c\u00f4ng:y\u00ea\u0301u\npha\u0323m vi: 4\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 4\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m:4",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 9:
                GameScreen.drawWrappedText(g,
                        "\u0110\u01a1n vi\u0323 la\u0300m ch\u00e2\u0323m t\u00f4\u0301c \u0111\u00f4\u0323 ke\u0309 thu\u0300\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: ti\u00eau gi\u00ea\u0323t xung quanh di\u00ea\u0323n ti\u0301ch\nt\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng/ m\u1eb7t \u0111\u1ea5t\nt\u1ed1c \u0111\u1ed9: ch\u1eadm\ns\u01b0\u0301c ma\u0323nh: cao\npha\u0323m vi: 12\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 6\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 4",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            case 10:
                GameScreen.drawWrappedText(g,
                        "\u0110\u01a1n v\u1ecb cung c\u1ea5p\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: cung c\u00e2\u0301p ti\u1ec1n\nM\u01b0\u0301c cung c\u1ea5p: 80\nM\u1ed7i gi\u00e2y cung c\u00e2\u0301p: 2\ny\u00eau c\u00e2\u0300u s\u00f4\u0301 d\u00e2n: 2\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 1",
                        25, 227, 190, 56, animTick++, 65535);
                break;
            case 11:
                GameScreen.drawWrappedText(g,
                        "\u0110\u01a1n vi\u0323 anh h\u00f9ng\nHi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t: t\u1ea5n c\u00f4ng, x\u00e1c su\u1ea5t ch\u00f3ng m\u1eb7t\nt\u00e2\u0301n c\u00f4ng: tr\u00ean kh\u00f4ng/d\u01b0\u01a1\u0301i \u0111\u1ea5t\nT\u1ed1c \u0111\u1ed9: nhanh\ns\u01b0\u0301c ma\u0323nh:l\u01a1\u0301n\npha\u0323m vi: 4\ny\u00eau c\u00e2\u0300u s\u1ed1 d\u00e2n: 1\ndi\u00ea\u0323n ti\u0301ch chi\u00ea\u0301m: 1",
                        25, 227, 190, 56, animTick++, 65535);
                return;
            default:
                break;
        }
    }

    private void drawStats(Graphics g) {
        if (showInfo) {
            // The figures are for waves.type at the current wave index, using the session's
            // difficulty values. A negative defence is shown as 0.
            byte type = waves.type;
            String txt = new StringBuffer("S\u00f4\u0301 l\u00e2\u0300n hi\u1ec7n t\u1ea1i:").append(waves.waveIndex + 1)
                    .append(" \n").toString();
            txt = new StringBuffer(String.valueOf(txt)).append("Ma\u0301u:")
                    .append(Enemy.hpOf(type, (byte) waves.waveIndex, session.data.enemyHp, session.data.enemyHpGrowth))
                    .append(" \n").toString();
            if (Enemy.defenseOf(type, (byte) waves.waveIndex) < 0) {
                txt = new StringBuffer(String.valueOf(txt)).append("Ph\u00f2ng thu\u0309: 0 \n").toString();
            } else {
                txt = new StringBuffer(String.valueOf(txt)).append("Ph\u00f2ng thu\u0309:")
                        .append(Enemy.defenseOf(type, (byte) waves.waveIndex)).append(" \n").toString();
            }
            if (Enemy.isGround(type)) {
                txt = new StringBuffer(String.valueOf(txt))
                        .append("Ph\u01b0\u01a1ng th\u1ee9c ho\u1ea1t \u0111\u1ed9ng: m\u0103\u0323t \u0111\u00e2\u0301t \n").toString();
            } else {
                txt = new StringBuffer(String.valueOf(txt))
                        .append("Ph\u01b0\u01a1ng th\u1ee9c ho\u1ea1t \u0111\u1ed9ng: tr\u00ean kh\u00f4ng \n").toString();
            }
            txt = new StringBuffer(String.valueOf(txt))
                    .append("T\u1ed1c \u0111\u1ed9 \u0111i\u00ea\u0323n thoa\u0323i:").append(Enemy.speedOf(type)).append(" \n")
                    .toString();
            if (Enemy.isHeavy(type)) {
                txt = new StringBuffer(String.valueOf(txt))
                        .append("Con qu\u00e1i v\u1eadt co\u0301 t\u00ednh n\u0103ng:mi\u1ec5n d\u1ecbch cao").toString();
            }
            if (Enemy.isImmune(type)) {
                txt = new StringBuffer(String.valueOf(txt))
                        .append("Con qu\u00e1i v\u1eadt t\u00ednh n\u0103ng: mi\u1ec5n d\u1ecbch \n").toString();
            }
            if (Enemy.isQuick(type)) {
                txt = new StringBuffer(String.valueOf(txt))
                        .append("Con qu\u00e1i v\u1eadt co\u0301 t\u00ednh n\u0103ng:mi\u1ec5n d\u1ecbch nhanh\n").toString();
            }
            txt = new StringBuffer(String.valueOf(txt)).append("Cung c\u1ea5p ti\u1ec1n:")
                    .append(Enemy.rewardOf(session.data.bounty, (byte) waves.waveIndex)).append(" \n").toString();
            txt = new StringBuffer(String.valueOf(txt)).append("G\u00e2y ch\u1ea5n th\u01b0\u01a1ng:")
                    .append(Enemy.damageOf(waves.type)).append(" \n").toString();
            // The text restarts whenever key 55 reopens the overlay, because that key resets
            // animTick.
            if (frameAnim.animIndex != 3) {
                frameAnim.selectAnimation(3);
            }
            frameAnim.play(g, 120, (320 - statusBarLow.getHeight()));
            GameScreen.drawWrappedText(g, txt, 22, 92, 208, 199, animTick++, 65535);
        }
    }

    private void drawMinimap(Graphics g) {
        // The frame plays in every clip, so the open and close animation shows.
        mapFrameAnim.play(g, 0, 15);
        if (mapFrameAnim.animIndex == 1) {
            // Each tile becomes a 2 x 2 dot at (5 + mapOffsetX + 2 * tileX, 20 + mapOffsetY + 2 *
            // tileY). Only values 1..10 are drawn, with plus-shaped markers added for 5..8 and, in
            // another colour, for 9.
            for (int tileX = 0; tileX < map.width; tileX++) {
                for (int tileY = 0; tileY < map.height; tileY++) {
                    if (map.tileAt(tileX, tileY) > 0 && map.tileAt(tileX, tileY) < 11) {
                        GraphicsUtil.fillRect(g, tileX * 2 + 5 + mapOffsetX, tileY * 2 + 20 + mapOffsetY, 2, 2, 39236);
                        if (map.tileAt(tileX, tileY) >= 5 && map.tileAt(tileX, tileY) <= 8) {
                            GraphicsUtil.fillRect(g, tileX * 2 + 5 + mapOffsetX - 1, tileY * 2 + 20 + mapOffsetY - 2, 2, 4, 16711935);
                            GraphicsUtil.fillRect(g, tileX * 2 + 5 + mapOffsetX - 2, tileY * 2 + 20 + mapOffsetY - 1, 4, 2, 16711935);
                        }
                        if (map.tileAt(tileX, tileY) == 9) {
                            GraphicsUtil.fillRect(g, tileX * 2 + 5 + mapOffsetX - 1, tileY * 2 + 20 + mapOffsetY - 2, 2, 4, 65535);
                            GraphicsUtil.fillRect(g, tileX * 2 + 5 + mapOffsetX - 2, tileY * 2 + 20 + mapOffsetY - 1, 4, 2, 65535);
                        }
                    }
                }
            }
        }
        if (!towers.isEmpty() && mapFrameAnim.animIndex == 1) {
            for (int i = 0; i < towers.size; i++) {
                Unit t = (Unit) towers.get(i);
                int x = t.posX;
                int y = t.posY;
                switch (t.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 10:
                    case 11:
                        // World pixels scale by 2 / 32, so a tower at x = 320 lands 20 px into the
                        // map. Dot size follows the footprint: 2 x 2 for one cell, 4 x 4 for 2x2
                        // and 2 x 4 for 1x2.
                        GraphicsUtil.fillRect(g, 2 * x / 32 + 5 + mapOffsetX, 2 * y / 32 + 20 + mapOffsetY, 2, 2, 15964160);
                        break;
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                        GraphicsUtil.fillRect(g, 2 * x / 32 + 5 + mapOffsetX, 2 * y / 32 + 20 + mapOffsetY, 4, 4, 15964160);
                        break;
                    case 6:
                        GraphicsUtil.fillRect(g, 2 * x / 32 + 5 + mapOffsetX, 2 * y / 32 + 20 + mapOffsetY, 2, 4, 15964160);
                        break;
                    case 12: // supply drop: marker, then steady, then blinking
                        // A crate shows the animated marker until age 114, then a steady dot until
                        // 208, then a dot on even ages only.
                        if (t.age < 114) {
                            stageSelectAnim.play(g, 2 * x / 32 + 5 + mapOffsetX, 2 * y / 32 + 20 + mapOffsetY);
                            break;
                        }
                        if (t.age >= 114 && t.age < 208) {
                            GraphicsUtil.fillRect(g, 2 * x / 32 + 5 + mapOffsetX, 2 * y / 32 + 20 + mapOffsetY, 2, 2, 16777215);
                            break;
                        }
                        if (t.age >= 208 && t.age % 2 == 0) {
                            GraphicsUtil.fillRect(g, 2 * x / 32 + 5 + mapOffsetX, 2 * y / 32 + 20 + mapOffsetY, 2, 2, 16777215);
                        }
                        break;
                    default:
                        break;
                }
                // For the selected, ready tower, other than types 10 and 12, its zone grid is
                // drawn starting range cells up and left of it. Each zone cell is clipped to the
                // 80 x 80 window that starts at (5, 20).
                if (t.type != 10 && t.selected && t.isReady() && t.type != 12) {
                    int sx = 2 * x / 32 - 2 * Unit.rangeOf(t.type) + mapOffsetX + 5;
                    int sy = 2 * y / 32 - 2 * Unit.rangeOf(t.type) + mapOffsetY + 20;
                    boolean[][] zone = t.zone;
                    for (int i1 = 0; i1 < zone.length; i1++) {
                        for (int i2 = 0; i2 < zone.length; i2++) {
                            if (zone[i1][i2] && sx + 2 * i1 > 5 && sx + 2 * i1 < 85 && sy + 2 * i2 > 20
                                    && sy + 2 * i2 < 100) {
                                GraphicsUtil.fillBoxAlpha(g, sx + 2 * i1, sy + 2 * i2, 2, 2, 41193, 128);
                            }
                        }
                    }
                }
            }
        }
        if (!enemies.isEmpty() && mapFrameAnim.animIndex == 1) {
            for (int i = 0; i < enemies.size; i++) {
                int x = ((Enemy) enemies.get(i)).cellLeft;
                int y = ((Enemy) enemies.get(i)).cellTop;
                // Each enemy is marked with a small cross at its cell position.
                GraphicsUtil.fillBoxAlpha(g, 2 * x / 32 + 5 + mapOffsetX - 1, 2 * y / 32 + 20 + mapOffsetY - 1, 4, 2, 9582116, 255);
                GraphicsUtil.fillBoxAlpha(g, 2 * x / 32 + 5 + mapOffsetX, 2 * y / 32 + 20 + mapOffsetY - 2, 2, 4, 9582116, 255);
            }
        }
        if (mapFrameAnim.animIndex == 1) {
            // The 15 x 20 box is the screen's 7.5 x 10 cells at 2 px per cell, drawn at the camera
            // position.
            GraphicsUtil.drawBox(g, 2 * cameraX / 32 + 5 + mapOffsetX, 2 * cameraY / 32 + 20 + mapOffsetY, 15, 20, 16777215);
        }
    }

    // placement

    private boolean canBuildAt(int px, int py) {
        // A cell is refused if any layer's tile has flag 64, and allowed only if some layer's tile
        // has flag 1. Tile values below 1 are skipped. A cell with flag 1 on layer 0 and flag 64
        // on layer 1 therefore gives false.
        int mapX = px / 32;
        int mapY = py / 32;
        for (int i = 0; i < map.layers; i++) {
            if (map.layerTileAt(i, mapX, mapY) >= 1
                    && map.hasFlag(map.layerTileAt(i, mapX, mapY), (byte) 64)) {
                return false;
            }
        }
        for (int i = 0; i < map.layers; i++) {
            if (map.layerTileAt(i, mapX, mapY) >= 1
                    && map.hasFlag(map.layerTileAt(i, mapX, mapY), (byte) 1)) {
                return true;
            }
        }
        return false;
    }

    private boolean canBuildSite(int px, int py) {
        // Checks every cell of the footprint of loadout[loadoutSel], starting from the cursor's
        // top-left cell. A 2x2 footprint also checks the cells to the right, below and diagonal,
        // and a 1x2 footprint the cell below. Unknown types return false.
        switch (loadout[loadoutSel]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
                return canBuildAt(px, py);
            case 5:
            case 7:
            case 8:
            case 9:
                if (canBuildAt(px, py) && canBuildAt(px + 32, py)
                        && canBuildAt(px, py + 32) && canBuildAt(px + 32, py + 32)) {
                    return true;
                }
                return false;
            case 6:
                if (canBuildAt(px, py) && canBuildAt(px, py + 32)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    // tile value 15 marks a cell taken by a tower
    private boolean isOccupied(int px, int py) {
        if (15 == map.tileAt(px / 32, py / 32)) {
            return true;
        }
        return false;
    }

    private boolean isOccupiedSite(int px, int py) {
        // Returns true if any footprint cell already holds tile 15. Unknown types return false.
        switch (loadout[loadoutSel]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
                return isOccupied(px, py);
            case 5:
            case 7:
            case 8:
            case 9:
                if (!isOccupied(px, py) && !isOccupied(px + 32, py)
                        && !isOccupied(px, py + 32) && !isOccupied(px + 32, py + 32)) {
                    return false;
                }
                return true;
            case 6:
                if (!isOccupied(px, py) && !isOccupied(px, py + 32)) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    private void markOccupied(int px, int py) {
        // Writes 15 over whatever base tile the cell had. clearOccupied writes 0 back, not the
        // earlier value.
        if (15 != map.tileAt(px / 32, py / 32)) {
            map.setTile(px / 32, py / 32, 15);
        }
    }

    public final void clearOccupied(int px, int py) {
        // Only a 15 is cleared, so a cell without a tower keeps its tile.
        if (15 == map.tileAt(px / 32, py / 32)) {
            map.setTile(px / 32, py / 32, 0);
        }
    }

    private void markSite(int px, int py) {
        // Uses loadout[loadoutSel], so it must run while that entry is the type just placed.
        // placeTower calls it right after adding the tower.
        switch (loadout[loadoutSel]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
                markOccupied(px, py);
                return;
            case 5:
            case 7:
            case 8:
            case 9:
                markOccupied(px, py);
                markOccupied(px, py + 32);
                markOccupied(px + 32, py);
                markOccupied(px + 32, py + 32);
                return;
            case 6:
                markOccupied(px, py);
                markOccupied(px, py + 32);
                break;
            default:
                break;
        }
    }

    private void clearSite(int px, int py, int type) {
        // Takes the type as an argument because selling happens outside placement, when loadoutSel
        // may point at another type.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
                clearOccupied(px, py);
                return;
            case 5:
            case 7:
            case 8:
            case 9:
                clearOccupied(px, py);
                clearOccupied(px, py + 32);
                clearOccupied(px + 32, py);
                clearOccupied(px + 32, py + 32);
                return;
            case 6:
                clearOccupied(px, py);
                clearOccupied(px, py + 32);
                break;
            default:
                break;
        }
    }

    // finishes the minimap open/close animation after 3 frames
    private void updateMapFade() {
        // Clip 2 (opening) becomes 1 (open), and clip 3 (closing) becomes 0 (closed). This needs
        // session.counter to hit exactly mapFadeStart + 3.
        if (mapFrameAnim.animIndex == 2 && session.counter - mapFadeStart == 3) {
            mapFrameAnim.selectAnimation(1);
            mapFadeStart = 0;
        }
        if (mapFrameAnim.animIndex == 3 && session.counter - mapFadeStart == 3) {
            mapFrameAnim.selectAnimation(0);
            mapFadeStart = 0;
        }
    }

    private void toggleMap() {
        // Only the closed (0) and open (1) clips start a change. A press during the 3-frame
        // transition is ignored.
        if (mapFrameAnim.animIndex == 0) {
            mapFadeStart = session.counter;
            mapFrameAnim.selectAnimation(2);
            return;
        }
        if (mapFrameAnim.animIndex == 1) {
            mapFadeStart = session.counter;
            mapFrameAnim.selectAnimation(3);
        }
    }

    private void placeTower(byte towerKind) {
        // The cell is marked only when the tower is added. Because of &&, takePopulation is not
        // evaluated when spend fails.
        if (economy.spend(Unit.cost(towerKind)) && economy.takePopulation(Unit.popNeed(towerKind))) {
            towers.add(new Unit(towerKind, this, cursorX, cursorY));
            markSite(cursorX, cursorY);
        }
    }

    private void upgradeSelected() {
        // When the spend succeeds, the tower's mode becomes 2 and play resumes in browse mode.
        // When it fails, the panel stays open.
        if (economy.spend(selectedTower.upgradePrice())) {
            selectedTower.mode = 2;
            setScreen(0);
            setSubMode(0);
        }
    }

    private void sellSelected() {
        // The tower's own position and type determine which cells are freed. The sell effect uses
        // its centre, which is still readable after removal.
        economy.addMoney(selectedTower.sellPrice());
        economy.freePopulation(Unit.popNeed(selectedTower.type));
        clearSite(selectedTower.posX, selectedTower.posY, selectedTower.type);
        towers.remove(selectedTower);
        effects.add(new Animation(this, (byte) 4, selectedTower.centerX, selectedTower.centerY));
        setScreen(0);
        setSubMode(0);
    }

    public final void damageBase(int amount) {
        // The comparison is strict: with baseHp 5, a hit of 5 sets baseHp to 0 and opens the defeat
        // screen rather than leaving 0.
        if (baseHp > amount) {
            baseHp -= amount;
            flashOn = true;
            flashTimer = 0;
            // Effect kind 8 shows the damage amount at (98, 144).
            effects.add(new Animation(this, (byte) 8, 98, 144, amount));
            return;
        }
        baseHp = 0;
        showDefeat();
    }

    private void showDefeat() {
        setScreen(4);
    }

    private void spawnParachute() {
        // The cell is picked at least two cells from each edge, so on a map 20 tiles wide the
        // column 2 + randomInt(16) falls in 2..17. A buildable, free cell is marked with tile 15
        // and gets a type-12 Unit. A refused cell leaves the timer at the interval.
        if (spawnTimer == spawnInterval) {
            int px = 2 + Util.randomInt(map.width - 4);
            int py = 2 + Util.randomInt(map.height - 4);
            if (canBuildAt(px * 32, py * 32) && !isOccupied(px * 32, py * 32)) {
                markOccupied(px * 32, py * 32);
                towers.add(new Unit((byte) 12, this, px * 32, py * 32));
                spawnTimer = 0;
                spawnInterval = (900 + Util.randomInt(200));
            }
        }
    }

    private void spawnFlyer() {
        // Fires on the first unpaused tick once birdTimer reaches birdInterval. Each bird uses one
        // of the two sprites at random.
        if (birdTimer >= birdInterval) {
            birdTimer = 0;
            flyers.add(new Effect(birdSprites[Util.randomInt(2)], this));
            birdInterval = (300 + Util.randomInt(300));
        }
    }

    private boolean allSlotsFilled() {
        // Only the first slotCount slots are checked. With slotCount 0 the result is true.
        for (int i = 0; i < session.data.slotCount(); i++) {
            if (slots[i] == -1) {
                return false;
            }
        }
        return true;
    }

    private boolean noSlotsFilled() {
        // With slotCount 0 this also returns true, so the slot row then cycles through 0..5.
        for (int i = 0; i < session.data.slotCount(); i++) {
            if (slots[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    public static void clears() {
        // Resets the statics that outlive an instance. positions stays null until cinitclone runs
        // again.
        positions = null;
        stage = 0;
        screen = 0;
        prevScreen = 0;
        subMode = 0;
    }
}
