/*
 * Runs one battle stage on a 240x320 screen: the loadout picker, the tile map with placed units,
 * enemy waves, projectiles, effects, floating birds and supply crates, plus the pause, help and
 * options pages and the end-of-stage dialogs. The static byte state picks what paint, update and
 * keyPressed do (1 loadout picker, 10 pre-battle tips, 0 map play, 2 build menu, 3 unit menu, 4
 * lost, 5 won, 9 pause menu, 11 stage 8 land purchase). In state 0, buildMode 0 moves the map
 * cursor and buildMode 1 places a unit. Before the first paint or update the caller must run
 * loadMap, then the three image loaders, then createSprites and initAnimators, with initMap any
 * time after loadMap, because each step reads fields the earlier ones fill. Map tiles set to 15
 * mark cells taken by units or crates, and isBuildable, isOccupied, occupyTile and freeTile keep
 * that marking in step with the tower list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

	/**
	 * Screen switcher: keyPressed calls setScreen on it and sets loadTarget and loadScene before a
	 * loading screen, and drawArsenal reads the save's slot count through its getData().
	 */
	private Ui display;
	/**
	 * Shared game session: its save holds progress, loadout, unlocks, scores and settings, and its
	 * tick and step counters drive the end dialogs, the tip pages and the mini map timing.
	 */
	private GameData session;
	/**
	 * Set through setOverlayActive. While true, keys go first to the overlay, the wave countdown
	 * is not refreshed, crate and bird spawning pause, and paint draws the overlay last so it sits
	 * on top of everything else.
	 */
	private boolean overlayActive;
	/**
	 * Only stage 0 creates it, in loadMap; its keyPressed returns true when it has consumed a key,
	 * which stops the key from reaching the screen's own handling.
	 */
	private TutorialScreen overlay;
	/**
	 * Held direction: 0 none, 1 up, 2 down, 3 left, 4 right. A press only moves the cursor while
	 * this is 0, keyReleased in state 0 sets it back to 0, and update repeats the move while it is
	 * non-zero.
	 */
	private byte scrollDir;
	/**
	 * Counts updates while a direction is held; update starts repeating moves once it reaches 5,
	 * so a held key waits five updates and then moves one tile per update until released.
	 */
	private int scrollTicks;
	/**
	 * Starts at 20 in startStage and is drawn in the bottom bar. takeDamage subtracts from it and
	 * opens the lost dialog once a hit is at least the remaining value, and update only declares a
	 * win while it is above 0.
	 */
	private int funds;
	/**
	 * Static, so it carries over between instances until clears() resets it. Values: 0 map play, 1
	 * loadout picker, 2 build menu, 3 unit menu, 4 lost, 5 won, 9 pause menu, 10 tips, 11 land
	 * purchase.
	 */
	private static byte state;
	/**
	 * State before the last handled setState call; the pause menu's continue item returns to it.
	 */
	private static byte prevState;
	/**
	 * Only read in state 0: 0 moves the map cursor, 1 shows the pending unit with its range and
	 * places it on confirm.
	 */
	private static byte buildMode;

	/**
	 * Eight x,y pixel pairs filled by cinitclone when the class initializes and set to null by
	 * clears().
	 */
	public static int[][] spawnPoints;
	/**
	 * Index 0 to 8; stage 0 gets the tutorial overlay, and stage 8 gets its own base values, land
	 * purchase, score field and wave display.
	 */
	public static byte currentStage;
	/**
	 * Map pixel at the view's top-left, changed in whole 32 px tiles by cursor moves and pushed
	 * into the map by paint before drawing.
	 */
	private int scrollX, scrollY;
	/**
	 * Map pixel of the cursor tile's left edge, kept on the 32 px grid; startStage places it at
	 * 96,160, tile column 3, row 5.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * session.tick captured by toggleMiniMap; update completes the open or close animation when
	 * the tick is exactly three past it, then sets this back to 0.
	 */
	private int lastTickMark;
	/**
	 * Mini map left offset, 40 minus the column count. Each tile is 2 px wide inside an 80 px area
	 * starting at x 5, so a 30-column map gets offset 10 and spans x 15 to 75, centred in that
	 * area.
	 */
	private int mapOffsetX;
	/**
	 * Same centring for rows: 40 minus the row count, inside the 80 px tall area that starts at y
	 * 20.
	 */
	private int mapOffsetY;
	/**
	 * Arsenal grid cursor, 0 to 11 on a 4-wide, 3-tall grid: column gridSel % 4, row gridSel / 4;
	 * the value is also the unit type it points at.
	 */
	private byte gridSel;
	/**
	 * Values 0 to 5 are slots and 6 is the OK cell after the last slot.
	 */
	private byte slotSel; // selected loadout slot
	/**
	 * Pause and options cursor and how many items it cycles through; setMenuMode gives 5 for the
	 * main list, 2 for options and 0 for help.
	 */
	private byte menuSel, menuCount;
	/**
	 * Help page 0 to 2, index of the first visible wrapped line, and how many lines fit, set as
	 * 155 / fontHeight, e.g. 9 lines for a 16 px font.
	 */
	private byte helpPage, helpScroll, helpLines;
	/**
	 * Unit type per loadout slot, -1 for empty; seeded from the saved loadout when the save's
	 * progress is above 0.
	 */
	private byte equipped[];
	/**
	 * Per unit type, true while some slot holds it; picking checks it so one type cannot sit in
	 * two slots, and confirming the loadout drops the art of types left false.
	 */
	private boolean owned[];
	/**
	 * Build menu contents: the owned types in ascending type order, packed from index 0 when OK is
	 * confirmed, with -1 in the cells left over.
	 */
	private byte slots[];
	/**
	 * True while the loadout cursor is on the slot row, false while it is on the unit grid.
	 */
	private boolean inSlots;
	/**
	 * Build menu cell 0 to 5 laid out in two columns and three rows, cell = column + row * 2.
	 */
	private byte slotIndex;
	/**
	 * Unit menu choice: 0 sell, 1 upgrade, 2 stats; setState(3) starts it at 1.
	 */
	private byte buyIndex;
	/**
	 * Holds Tower.getRange of the unit being placed, set when the build menu hands over to
	 * placement and passed to drawFireRange as the range.
	 */
	private byte pendingType;
	/**
	 * The show flags below each mark a popup panel; paint draws it and counts its timer, hiding it
	 * again after 10 paint calls.
	 */
	private boolean showNoMoney;
	private boolean showNotOpen;
	private boolean showSelected;
	private byte noMoneyTimer;
	private byte notOpenTimer;
	private byte selectedTimer;
	private boolean showPopDone;
	private byte popDoneTimer;
	/**
	 * Ready dialog over the loadout picker; while true, keyPressed handles only its confirm and
	 * cancel keys and returns.
	 */
	private boolean showConfirm;
	/**
	 * Scroll position passed to Ui.drawScrollText; each drawn text box increments it, and key
	 * presses and state changes reset it to 0 so the text starts over.
	 */
	private int textAnim;

	// Enemy info overlay toggle
	private boolean showInfo;
	// Hints toggle
	private boolean hintsOn;

	/**
	 * Red screen flash after a hit, lasting 10 paint calls counted by flashTick.
	 */
	private boolean flashing;
	private byte flashTick;

	/**
	 * Pause menu page: 0 main list, 1 confirm restart, 2 confirm quit, 3 help, 4 options.
	 */
	private byte menuMode;
	
	// Managers
	
	private GameMap map;
	/**
	 * Money and population counters; startStage builds a new one each time.
	 */
	Hud hud;
	private TowerList towers;
	private ActorList enemies;
	private ActorList projectiles;
	private ActorList effects;
	/**
	 * Created in initMap; supplies the wave number, phase, enemy type, countdown and clear state
	 * that paint, update and drawStatusBar read.
	 */
	private WaveManager waveInfo;
	/**
	 * FloatText items added by update and moved 2 px left per paint.
	 */
	public ActorList birds;
	
	// Supply drop and bird cycles
	
	private int spawnTimer;
	/**
	 * Supply crate cycle: update counts spawnTimer up to spawnDelay and holds it there until a
	 * crate is placed; it only counts when the save's progress is above 0 or in stage 8.
	 */
	private int spawnDelay;
	/**
	 * Bird cycle: when parachuteTimer equals parachuteDelay, update adds a bird, sets the timer to
	 * 0 and picks a new delay.
	 */
	private int parachuteTimer;
	private int parachuteDelay;
	
	// Progressive ticker
	
	private int tickerPos;
	/**
	 * Copied from waveInfo each update; paint shows the seconds left from 50 upward and the air
	 * warning between 1 and 40.
	 */
	private int waveCountdown;
	
	// Images
	
	private Image menuButtonImg;
	private Image buildButtonImg;
	private Image modifyButtonImg;
	private Image arsenalIcons[];
	private Image statusBar1;
	private Image shadowImg;
	private Image selectorRedImg;
	private Image selectorBlueImg;
	private Image selectorGreenImg;
	private Sprite selectorGreenSprite;
	private Animator selectorGreenAnim;
	private Image frameImg;
	private Sprite frameSprite;
	private Animator frameAnim;
	private Image hpScoreImg;
	private Image monitorImg;
	private Image lockImg;
	private Image okImg;
	private Sprite okSprite;
	private Animator okAnim;
	private Image uncertainImg;
	/**
	 * Tile sheet for the map, one image loaded by loadMap and handed to the map by initMap.
	 */
	private Image mapResImgs[];
	private Image mapFrameImg;
	private Sprite mapFrameSprite;
	private Animator mapFrameAnim;
	private Image statusBarUp1;
	private Image statusBarUp2;
	private Image mapCursorImg;
	private Sprite mapCursorSprite;
	private Animator mapCursorAnim;
	private Image menuContinueImg;
	private Image menuRestartImg;
	private Image menuOptionsImg;
	private Image menuHelpImg;
	private Image menuQuitImg;
	private Image menuCursorImg;
	private Image upArrowImg;
	private Image downArrowImg;
	private Image leftArrowImg;
	private Image rightArrowImg;
	
	// Animators

	private Sprite endSprite;
	private Animator dialogAnim;
	private Animator projAnim;
	private Animator towerAnim;
	private Tower	selectedTower;
	private Image stageSelectImg;
	private Sprite stageSelectSprite;
	private Animator stageSelectAnim;
	private Image priceImg;
	private Image largeNumImg;
	/**
	 * Name image per unit type 0 to 11, drawn above the monitor by drawUnitPreview.
	 */
	private Image towerTextImgs[];
	private Image birdImgs[];
	private Sprite birdSprites[];
	private Image flagImg;
	private String helpFileText;
	private String helpTitles[];
	private String helpTexts[][];
	private String tips[];
	/**
	 * Ticker string built in startStage; drawTicker draws it at x 240 - tickerPos * tickerSpeed,
	 * with tickerPos raised once per update in map play and set back to 0 at tickerCycle.
	 */
	private String tickerText;
	private int tickerWidth;
	private int tickerCycle;
	private int tickerSpeed;
	private Image fireRangeImg;
	private Image updatingImg;
	private Image updateImg;
	private Image levelImg;
	private Image rankImg;
	private Image sellImg;
	private Image informationImg;
	private Image teleporterImg;
    private Image parachuteImg;
    private Image buildingImg;
    private Image statusBar2;
    private Image flyingPuppyImg;
    private Sprite flyingPuppySprite;
    private Animator flyingPuppyAnim;
    private Image puppyAppearImg;
    private Sprite puppyAppearSprite;
    private Animator puppyAppearAnim;
    private Image numImg;
    /**
     * Unit sheets per type 0 to 11; confirming the loadout drops the entries of types not picked.
     */
    private Image towerImgs[];
    private Image projImgs[];
    private Image explodeImgs[];
    private Image enemyStopImg;
    private Image enemySlowImg;
    private Image endImg;
    
    public Sprite enemyStopSprite;
    public Sprite enemySlowSprite;
    public Image yellowNumImg;
    public Image plusImg;
    /**
     * Unit sprites per type, public for other classes; createSprites builds all 12, and confirming
     * the loadout sets the unpicked types to null.
     */
    public Sprite towerSprites[];
    /**
     * Projectile sprites 0 to 4; entry 4 is built from towerImgs[9], so that sheet must be loaded
     * when createSprites runs.
     */
    public Sprite projSprites[];
    /**
     * createSprites builds entries 0 to 5, 7 and 8.
     */
    public Sprite explodeSprites[];
    public Sprite teleporterSprite;
    public Sprite parachuteSprite;
    public Sprite buildingSprite;
    public Sprite updatingSprite;
    public Sprite levelSprite;
	
	private Image fiveImg;
	private Sprite pressFiveSprite;
	private Animator pressFiveAnim;
	private Image buyPopulationImg;
	private Sprite buyPopulationSprite;
	private Animator buyPopulationAnim;

	static {
		// Runs once when the class initializes, filling spawnPoints through cinitclone.
		Static.regClass(8);
		cinitclone();
	}
	
	/**
	 * Builds the stage-0 setup through startStage, which leaves the screen in the loadout picker
	 * (state 1); the map, images and animators are still loaded by the caller afterwards.
	 */
	public BattleScreen(Ui dis, GameData sess) {
		display = dis;
		session = sess;
		startStage((byte) 0);
		GameView.gameState.log("stageMachine created.");
	}

	/**
	 * Rebuilds spawnPoints; clears() nulls it, so this has to run again before it is read.
	 */
	public static void cinitclone(){
		spawnPoints=new int[][]{{106,92},{74,105},{33,127},{13,141},{25,173},{59,189},{124,188},{85,146}};
	}
	
	/**
	 * Resets all per-stage data for the given stage: HUD, loadout arrays, unit, enemy, projectile
	 * and effect lists, cursor, popups, timers and the tip ticker, then enters the loadout picker.
	 * It loads no images and no map, so loadMap and the loaders have to follow it.
	 */
	public final void startStage(byte stage) {
		// Logs the value from before the assignment below, that is, the previous stage.
		GameView.gameState.log((new StringBuffer()).append("currentStage : ").append(currentStage).toString());
		currentStage = stage;
        // Stage 8 overwrites the save's base population 40, money 50, slot limit 8 and land price
        // 280 before the Hud below is created.
        if(currentStage==8){
            session.save.setBasePopulation(40);
            session.save.setBaseMoney(50);
            session.save.setSlotLimit(8);
            session.save.setLandPrice(280);
        }
		hud = new Hud(this);
		hud.init();
		setState(1);
		setBuildMode(0);
		owned = new boolean[12];
		equipped = new byte[6];
		slots = new byte[6];
		
		gridSel = 0;
		slotSel = 0;
		inSlots = true;
		
		// These loops are to reset the containers.
		
		for (int pp = 0; pp < 12; pp++) {
			owned[pp] = false;
		}
		
		for (int pp = 0; pp < equipped.length; pp++) {
			equipped[pp] = -1;
		}
		// Restores the last confirmed loadout only when the save's progress is above 0; at 0 every
		// slot starts empty.
		if(session.save.getProgress() > 0){
			for (int pp = 0; pp < session.save.getSlotCount(); pp++) {
				equipped[pp] = session.save.getLoadout()[pp];
				if (equipped[pp] >= 0) {
					owned[equipped[pp]] = true;
				}
			}
		}
		// The build menu list stays all -1 until OK is confirmed in the picker.
		for (int pp = 0; pp < slots.length; pp++) {
			slots[pp] = -1;
		}
		
		towers = new TowerList();
        enemies = new ActorList();
		projectiles = new ActorList();
		effects = new ActorList();
		
		// The view resets to the map's top-left corner.
		scrollX = scrollY = 0;
		cursorX = 96 + scrollX;
		cursorY = 160 + scrollY;
		funds = 20;
		showNoMoney = false;
		showPopDone = false;
		noMoneyTimer = 0;
		popDoneTimer = 0;
		waveCountdown = 0;
		showConfirm = false;
		showNotOpen = false;
		notOpenTimer = 0;
		flashing = false;
		flashTick = 0;
		showSelected = false;
		selectedTimer = 0;
		textAnim = 0;
		// Crates only spawn when progress is above 0 or in stage 8; the first delay is 900 plus a
		// Resources.random(200) draw.
		if (session.save.getProgress() > 0 || currentStage==8) {
			spawnDelay = 900 + Resources.random(200);
		}
		// The first bird comes after 100 plus Resources.random(100) updates; later ones use 300
		// plus Resources.random(300).
		parachuteDelay = 100+Resources.random(100);
		birds = new ActorList();
		showInfo = false;
		hintsOn = false;
		tickerSpeed = 3;
		tips = new String[16];
		tips[0] = new String("Con tr\u1ecf trong \u0111\u01a1n v\u1ecb, b\u1ea5m v\u00e0o ph\u00edm 5 OK c\u00f3 th\u1ec3 m\u1edf b\u1ea3ng \u0111i\u1ec1u khi\u1ec3n \u0111\u01a1n v\u1ecb, b\u1ea1n c\u00f3 th\u1ec3 n\u00e2ng c\u1ea5p ho\u1eb7c b\u00e1n");
		tips[1] = new String("\u0110\u01a1n v\u1ecb n\u00e2ng c\u1ea5p s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng cao h\u01a1n, t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng v\u00e0 m\u1ed9t s\u1ed1 t\u00ednh n\u0103ng kh\u00e1c");
		tips[2] = new String("Nh\u1ea5p v\u00e0o ph\u00edm 0 \u0111\u1ec3 m\u1edf v\u00e0 \u0111\u00f3ng b\u1ea3n \u0111\u1ed3 nh\u1ecf");
		tips[3] = new String("M\u1ed7i l\u00e0n s\u00f3ng th\u1ee9 n\u0103m b\u00e1o hi\u1ec7u k\u1ebb th\u00f9 tr\u00ean kh\u00f4ng");
		tips[4] = new String("Xe t\u0103ng v\u00e0 binh l\u00ednh t\u00ean l\u1eeda c\u00f3 th\u1ec3 t\u1ea5n c\u00f4ng c\u00e1c \u0111\u01a1n v\u1ecb tr\u00ean kh\u00f4ng");
		tips[5] = new String("B\u1ea5m ph\u00edm 7 c\u00f3 th\u1ec3 xem c\u00e1c th\u00f4ng tin k\u1ebb th\u00f9 hi\u1ec7n t\u1ea1i");
		tips[6] = new String("B\u1eaft \u0111\u1ea7u m\u1ed9t ng\u01b0\u1eddi l\u00ednh s\u00fang m\u00e1y v\u00e0 Grenadiers s\u1ebd \u1ed5n \u0111\u1ecbnh h\u01a1n");
		tips[7] = new String("\u0110\u01a1n v\u1ecb x\u00e2y d\u1ef1ng nhi\u1ec1u \u0111\u1ec3 t\u1ea5n c\u00f4ng \u0111\u1ed1i ph\u01b0\u01a1ng t\u1ed1t");
		tips[8] = new String("L\u00e0m ch\u00f3ng v\u00e0 l\u00e0m ch\u1eadm c\u00f3 th\u1ec3 s\u1ebd ti\u00eau di\u1ec7t k\u1ebb th\u00f9 t\u1ed1t h\u01a1n");
		tips[9] = new String("Kh\u00f4ng n\u00ean ph\u1ee5 thu\u1ed9c qu\u00e1 nhi\u1ec1u v\u00e0o b\u1eafn t\u1ec9a");
		tips[10] = new String("T\u00ednh n\u0103ng c\u1ee7a s\u00fang b\u1eafn m\u00e1y bay ch\u01b0a t\u1eebng c\u00f3 \u1edf lo\u1ea1i v\u0169 kh\u00ed n\u00e0o");
		tips[11] = new String("Ti\u1ebfp t\u1ebf c\u00f3 th\u1ec3 xem trong b\u1ea3n \u0111\u1ed3");
		tips[12] = new String("M\u1ed9t th\u1eddi gian d\u00e0i kh\u00f4ng nh\u1eadn ti\u1ebfp t\u1ebf s\u1ebd t\u1ef1 h\u1ee7y");
		tips[13] = new String("Gi\u00e1 =50% s\u1ed1 ti\u1ec1n \u0111\u1ea7u t\u01b0 ban \u0111\u1ea7u");
		tips[14] = new String("Khai th\u00e1c t\u00ednh n\u0103ng cao h\u01a1n khi c\u1ea5p cao, x\u1ebfp h\u1ea1ng c\u00f3 th\u1ec3 cho ph\u00e9p b\u1ea1n c\u00f3 nhi\u1ec1u h\u01a1n d\u00e2n s\u1ed1 v\u00e0 \u0111\u01a1n v\u1ecb s\u1eed d\u1ee5ng");
		tips[15] = new String("Qu\u00e1i v\u1eadt thi\u1ec7t h\u1ea1i ngo\u00e0i l\u00e0 kh\u00f4ng gi\u1ed1ng nhau, m\u1ed9t s\u1ed1 1, m\u1ed9t s\u1ed1 2");
		// shuffle the tips
		for (int i = 0; i < tips.length; i++) {
			// Swaps each position with a randomly chosen one, so the ticker order differs between
			// stage starts.
			int pick=Resources.random(tips.length);
			String temp = tips[pick];
			tips[pick] = tips[i];
			tips[i] = temp;
		}
		tickerText = "";
		for (int i = 0; i < tips.length; i++) {
			// Joins all 16 tips with a run of spaces as the gap between them.
			tickerText = tickerText + tips[i] + "                 ";
		}
		tickerWidth = GameView.font.stringWidth(tickerText);
		// Updates needed for the whole string to scroll past: the text starts at x 240 and moves
		// tickerSpeed px per update, and the extra 120 lets its right end reach x 120, left of the
		// ticker clip at 127. A 3000 px string at speed 3 gives (3000 + 120) / 3 = 1040.
		tickerCycle = (tickerWidth+120)/tickerSpeed;
	}
	
	/**
	 * Each handled value stores the old state in prevState first; values without a case are
	 * ignored. Values 4, 5 and 9 use dialogAnim, so they need initAnimators to have run.
	 */
	private void setState(int v) {
		switch (v) {
		case 0:
			prevState = state;
			state = 0;
			break;
		case 1:
			prevState = state;
			state = 1;
			textAnim = 0;
			break;
		case 2:
			prevState = state;
			state = 2;
			// Rebuilds the preview animation when the chosen build cell holds a type.
			if (slotIndex < 5 && slots[slotIndex]>=0) {
				towerAnim = new Animator(towerSprites[slots[slotIndex]]);
			}
			textAnim = 0;
			break;
		case 3:
			prevState = state;
			state = 3;
			// The unit menu opens with upgrade selected.
			buyIndex = 1;
			textAnim = 0;
			break;
		case 4:
			prevState = state;
			state = 4;
			dialogAnim.setAction(0);
			break;
		case 5:
			prevState = state;
			state = 5;
			dialogAnim.setAction(1);
			break;
		case 9: //this is for the menu pause
			prevState = state;
			state = 9;
			menuCount = 5;
			menuSel = 0;
			helpPage = 0;
			helpScroll = 0;
			// Number of wrapped help lines that fit in the 155 px help area.
			helpLines = (byte) (155 / GameView.fontHeight);
			menuMode = 0;
			dialogAnim.setAction(4);
			dialogAnim.setAction(4);
			break;
		case 10: // tips shown before the battle begins
			prevState = state;
			state = 10;
			// The tips start at page 0 and restart their scroll timing.
			session.step = 0;
			session.tick = 0;
			break;
		case 11: // buy more land in stage 8
			prevState = state;
			state = 11;
			break;
		default:
		}
	}

	/**
	 * Only 0 and 1 are accepted; other values leave buildMode unchanged.
	 */
	private static void setBuildMode(int v) {
		switch (v) {
		case 0:
			buildMode = 0;
			break;
		case 1:
			buildMode = 1;
			break;
		default:
		}
	}

	/**
	 * Modes 1 and 2 keep menuSel and menuCount, so backing out with setMenuMode(0) resets the list
	 * to its first item.
	 */
	private void setMenuMode(byte mode) {
		switch (mode) {
		case 0:
			menuMode = 0;
			menuCount = 5;
			menuSel = 0;
			break;
		case 1: // confirm restart
			menuMode = 1;
			break;
		case 2: // confirm return to menu
			menuMode = 2;
			break;
		case 3: // help
			menuMode = 3;
			menuCount = 0;
			menuSel = 0;
			helpScroll = 0;
			break;
		case 4: // options
			menuMode = 4;
			menuCount = 2;
			menuSel = 0;
			break;
		default:
		}
	}
	
	// This one has to be called AFTER loading mapres and sce
	
	public final void initMap() {
		// Must run after loadMap, since it reads map and mapResImgs, and before paint or update,
		// which read waveInfo.
		map.setTileImages(mapResImgs);
		map.setViewSize(240, 320);
		map.setView(scrollX, scrollY);
		// Clears leftover 15 markers from the tiles in the starting view; with the scroll at 0,0
		// that covers columns 0 to 6 and rows 0 to 9.
		for (int z = (scrollX / 32); z < ((scrollX + 240) / 32); z++) {
			for (int m = (scrollY / 32); m < ((scrollY + 320) / 32); m++) {
				if (15 == map.getTile(z, m)) {
					map.setTile(z, m, 0);
				}
			}
		}
		mapOffsetX=40-map.getCols();
		mapOffsetY=40-map.getRows();
		waveInfo = new WaveManager(this);
	}
	
	// Animators used in game.
	
	public final void initAnimators() {
		// Needs createSprites to have run; the stage-select animation is only made under the same
		// progress or stage-8 condition its sprite was built under.
		frameAnim = new Animator(frameSprite);
		mapFrameAnim = new Animator(mapFrameSprite);
		mapCursorAnim = new Animator(mapCursorSprite);
		dialogAnim = new Animator(endSprite);
		if(session.save.getProgress() > 0 || currentStage==8){
			stageSelectAnim = new Animator(stageSelectSprite);
		}
		// Starts the preview on the first saved loadout type when that slot is set and its sprite
		// exists.
		if (session.save.getLoadout()[0] >= 0) {
			if (towerSprites[session.save.getLoadout()[0]] != null) {
				towerAnim = new Animator(towerSprites[session.save.getLoadout()[0]]);
			}
		}
	}
	

	public final void loadMap() {
		// Stage n loads scene file map(n+1).sce; stages 0 to 2 use tile sheet mapres1, 3 to 5
		// mapres2, 6 to 8 mapres3. A stage outside 0 to 8 leaves map unset.
		switch (currentStage) {
		case 0:
			// Only the tutorial stage gets an overlay; it stays inactive until
			// setOverlayActive(true) is called.
			overlay = new TutorialScreen(this);
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres1");
			map = new GameMap((new StringBuffer()).append("/map/map").append("1").append(".sce").toString(), (byte) 0);
			break;
		case 1:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres1");
			map = new GameMap((new StringBuffer()).append("/map/map").append("2").append(".sce").toString(), (byte) 0);
			break;
		case 2:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres1");
			map = new GameMap((new StringBuffer()).append("/map/map").append("3").append(".sce").toString(), (byte) 0);
			break;
		case 3:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres2");
			map = new GameMap((new StringBuffer()).append("/map/map").append("4").append(".sce").toString(), (byte) 0);
			break;
		case 4:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres2");
			map = new GameMap((new StringBuffer()).append("/map/map").append("5").append(".sce").toString(), (byte) 0);
			break;
		case 5:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres2");
			map = new GameMap((new StringBuffer()).append("/map/map").append("6").append(".sce").toString(), (byte) 0);
			break;
		case 6:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres3");
			map = new GameMap((new StringBuffer()).append("/map/map").append("7").append(".sce").toString(), (byte) 0);
			break;
		case 7:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres3");
			map = new GameMap((new StringBuffer()).append("/map/map").append("8").append(".sce").toString(), (byte) 0);
			break;
		case 8:
			mapResImgs = new Image[1];
			mapResImgs[0] = Resources.loadImage("map/mapres3");
			map = new GameMap((new StringBuffer()).append("/map/map").append("9").append(".sce").toString(), (byte) 0);
			break;
		default:
		}
	}

	/***
	 * these are the basic in-game images
	 */
	public final void loadGameImages() {
		
		// Loads the shared in-battle images; createSprites turns most of them into sprites, so
		// this must run before it.
		menuButtonImg = Resources.loadImage("button_menu");
		buildButtonImg = Resources.loadImage("button_build");
		modifyButtonImg = Resources.loadImage("button_modify");
		fireRangeImg = Resources.loadImage("game/firerange");
		updatingImg = Resources.loadImage("towers/updating");

		// Projectile slot 4 is left empty here because createSprites builds that sprite from
		// towerImgs[9]; explosion slot 6 is not loaded.
		projImgs= new Image[5];
		explodeImgs= new Image[9];

		//projectile and explosion images
		
		projImgs[0] = Resources.loadImage("towers/cannon_proj");
		projImgs[1] = Resources.loadImage("towers/missile");
		projImgs[3] = Resources.loadImage("towers/laser");
		projImgs[2] = Resources.loadImage("towers/bazooka_proj");
		
		explodeImgs[1] = Resources.loadImage("game/big_explode");
		explodeImgs[0] = Resources.loadImage("game/small_explode");
		explodeImgs[2] = Resources.loadImage("game/huge_explode");
		explodeImgs[3] = Resources.loadImage("game/massive_explode");
		explodeImgs[4] = Resources.loadImage("game/effect_sell");
		explodeImgs[5] = Resources.loadImage("game/effect_enemy_die");
		explodeImgs[7] = Resources.loadImage("game/laserhit");
		explodeImgs[8] = Resources.loadImage("game/reduce_hp");
		
		teleporterImg = Resources.loadImage("game/teleporter");
		buildingImg = Resources.loadImage("towers/building");
		updatingImg = Resources.loadImage("towers/updating");
		levelImg = Resources.loadImage("towers/level");
		numImg = Resources.loadImage("game/num");
		yellowNumImg = Resources.loadImage("game/yellow_num");
		plusImg = Resources.loadImage("game/plus");
		enemyStopImg = Resources.loadImage("enemy/enemy_stop");
		enemySlowImg = Resources.loadImage("enemy/enemy_slowdown");
		// The rank badge file name ends with the save's rank number, e.g. rank 2 loads game/rank2.
		rankImg = Resources.loadImage((new StringBuffer()).append("game/rank").append(session.save.getRank()).toString());
		endImg = Resources.loadImage("game/end");
		
		menuContinueImg = Resources.loadImage("menu/menu_continue");
		menuRestartImg = Resources.loadImage("menu/menu_restart");
		menuHelpImg = Resources.loadImage("menu/menu_help");
		menuOptionsImg = Resources.loadImage("menu/menu_options");
		menuQuitImg = Resources.loadImage("menu/menu_quit");
		menuCursorImg = Resources.loadImage("menu/menu_cursor");
		
		Resources.loadImage("menu/menu_yes");
		Resources.loadImage("menu/menu_no");
		
		// Crate and stage-select art only load when progress is above 0 or in stage 8, the same
		// condition under which crates spawn.
		if (session.save.getProgress() > 0 || currentStage==8) {
			parachuteImg = Resources.loadImage("game/parachute");
			stageSelectImg = Resources.loadImage("worldmap/stage_select");
		}
		birdImgs = new Image[2];
		birdSprites = new Sprite[2];
		birdImgs[0] = Resources.loadImage("game/bird1");
		birdImgs[1] = Resources.loadImage("game/bird2");
		
		birdSprites[0] = new Sprite("/game/bird1.sprite", birdImgs[0]);
		birdSprites[1] = new Sprite("/game/bird2.sprite", birdImgs[1]);
		
		// Only stage 8 shows the buy-population icon in place of the rank badge.
		if(currentStage==8){
			buyPopulationImg = Resources.loadImage("game/buy_population");
			buyPopulationSprite = new Sprite("/game/buy_population.sprite", buyPopulationImg);
			buyPopulationAnim = new Animator(buyPopulationSprite);
		}
	}

	public final void createSprites() {
		// Needs frameImg, mapFrameImg and mapCursorImg from loadUiImages, the projectile and
		// explosion images from loadGameImages, and towerImgs from loadTowerImages.
		frameSprite = new Sprite("/frame.sprite", frameImg);
		
		towerSprites =  new Sprite[12];

		projSprites= new Sprite[5];
		explodeSprites= new Sprite[9];

		mapFrameSprite = new Sprite("/game/mapframe.sprite", mapFrameImg);
		mapCursorSprite = new Sprite("/game/mapcursor.sprite", mapCursorImg);

		//projectile and explosion animations
		projSprites[0] = new Sprite("/towers/cannon_proj.sprite", projImgs[0]);
		projSprites[1] = new Sprite("/towers/missile.sprite", projImgs[1]);
		projSprites[3] = new Sprite("/towers/laser.sprite", projImgs[3]);
		projSprites[2] = new Sprite("/towers/bazooka_proj.sprite", projImgs[2]);
		// The slot-4 projectile reuses the sheet of unit type 9.
		projSprites[4] = new Sprite("/towers/rocket.sprite", towerImgs[9]);
		
		explodeSprites[1] = new Sprite("/game/big_explode.sprite", explodeImgs[1]);
		explodeSprites[0] = new Sprite("/game/small_explode.sprite", explodeImgs[0]);
		explodeSprites[2] = new Sprite("/game/huge_explode.sprite", explodeImgs[2]);
		explodeSprites[3] = new Sprite("/game/massive_explode.sprite", explodeImgs[3]);
		explodeSprites[4] = new Sprite("/game/effect_sell.sprite", explodeImgs[4]);
		explodeSprites[5] = new Sprite("/game/effect_enemy_die.sprite", explodeImgs[5]);
		explodeSprites[7] = new Sprite("/game/laserhit.sprite", explodeImgs[7]);
		explodeSprites[8] = new Sprite("/game/reduce_hp.sprite", explodeImgs[8]);
		
        // Unit type i uses /towers/i.sprite with sheet towerImgs[i], for all 12 types.
        for(int i=0;i<towerImgs.length;i++){
        	towerSprites[i] = new Sprite("/towers/"+i+".sprite",towerImgs[i]);
        }
		
		updatingSprite = new Sprite("/towers/updating.sprite", updatingImg);
		buildingSprite = new Sprite("/towers/building.sprite", buildingImg);
		teleporterSprite = new Sprite("/game/teleporter.sprite", teleporterImg);
		levelSprite = new Sprite("/towers/level.sprite", levelImg);
		enemyStopSprite = new Sprite("/enemy/enemy_stop.sprite", enemyStopImg);
		enemySlowSprite = new Sprite("/enemy/enemy_slowdown.sprite", enemySlowImg);
		endSprite = new Sprite("/game/end.sprite", endImg);
		// Same condition as in loadGameImages, so parachuteImg and stageSelectImg exist here.
		if (session.save.getProgress() > 0 || currentStage==8) {
			parachuteSprite = new Sprite("/game/parachute.sprite", parachuteImg);
			stageSelectSprite = new Sprite("/worldmap/stage_select.sprite", stageSelectImg);
		}
	}

	public final void loadTowerImages() {
        towerImgs = new Image[12];
        towerTextImgs = new Image[12];
		arsenalIcons = new Image[12];

		// Icons load only for unlocked types; drawArsenal draws a lock instead of the icon for the
		// others.
		for (int z = 0; z < arsenalIcons.length; z++) {
			if (session.save.getUnlocked()[z]) {
				arsenalIcons[z] = Resources.loadImage((new StringBuffer()).append("arsenal/").append(z).toString());
			}
		}
		
        // Sheets and name images load for all 12 types, since the loadout is picked only after
        // loading.
        for(int i=0;i<towerImgs.length;i++){
            towerImgs[i] = Resources.loadImage((new StringBuffer())
                    .append("towers/").append(i).toString());
            towerTextImgs[i] = Resources.loadImage((new StringBuffer())
                    .append("towers/tower_text_").append(i).toString());
        }

	}

	public final void loadUiImages() {
		// createSprites reads frameImg, mapFrameImg and mapCursorImg from this method, so it must
		// run first.
		selectorRedImg = Resources.loadImage("arsenal/selector_red");
		selectorBlueImg = Resources.loadImage("arsenal/selector_blue");
		selectorGreenImg = Resources.loadImage("arsenal/selector_green");

		selectorGreenSprite = new Sprite("/arsenal/selector_green.sprite", selectorGreenImg);
		selectorGreenAnim = new Animator(selectorGreenSprite);

		statusBar1 = Resources.loadImage("arsenal/status_bar01");
		statusBar2 = Resources.loadImage("arsenal/status_bar02");

		hpScoreImg = Resources.loadImage("game/hp_and_score");
		statusBarUp1 = Resources.loadImage("game/statusbarup1");
		statusBarUp2 = Resources.loadImage("game/statusbarup2");
		
		mapFrameImg = Resources.loadImage("game/mapframe");
		mapCursorImg = Resources.loadImage("game/mapcursor");

		shadowImg = Resources.loadImage("arsenal/shadow");
		monitorImg = Resources.loadImage("arsenal/monitor");
		frameImg = Resources.loadImage("frame");

		lockImg = Resources.loadImage("arsenal/lock");
		okImg = Resources.loadImage("arsenal/ok");
		okSprite = new Sprite("/arsenal/ok.sprite", okImg);
		okAnim = new Animator(okSprite);
		uncertainImg = Resources.loadImage("arsenal/uncertain");
		informationImg = Resources.loadImage("game/information");
		sellImg = Resources.loadImage("game/sell");
		updateImg = Resources.loadImage("game/update");
		priceImg = Resources.loadImage("game/price");
		largeNumImg = Resources.loadImage("game/large_numbers");
		flagImg = Resources.loadImage("arsenal/flag");
		
		// Each help page is the section of info_help.bmt after its marker up to "!!", wrapped to
		// 169 px lines; drawPauseMenu shows helpLines of them starting at helpScroll.
		helpFileText = Resources.loadText("info_help.bmt");
		helpTitles = new String[3];
		helpTitles[0] = Resources.extractSection(helpFileText,"[Explain]","!!",0);
		helpTitles[1] = Resources.extractSection(helpFileText,"[Control]","!!",0);
		helpTitles[2] = Resources.extractSection(helpFileText,"[Tips]","!!",0);
		helpTexts = new String[3][];
		helpTexts[0] = Resources.wrapText(helpTitles[0],GameView.font,169);
		helpTexts[1] = Resources.wrapText(helpTitles[1],GameView.font,169);
		helpTexts[2] = Resources.wrapText(helpTitles[2],GameView.font,169);
		
		upArrowImg = Resources.loadImage("menu/up_arrow");
		downArrowImg = Resources.loadImage("menu/down_arrow");
		leftArrowImg = Resources.loadImage("menu/left_arrow");
		rightArrowImg = Resources.loadImage("menu/right_arrow");
		
		flyingPuppyImg = Resources.loadImage("game/flying_puppy");
		flyingPuppySprite = new Sprite("game/flying_puppy.sprite", flyingPuppyImg);
		flyingPuppyAnim = new Animator(flyingPuppySprite);

		puppyAppearImg = Resources.loadImage("game/puppy_appear");
		puppyAppearSprite = new Sprite("game/puppy_appear.sprite", puppyAppearImg);
		puppyAppearAnim = new Animator(puppyAppearSprite);
		
		fiveImg = Resources.loadImage("worldmap/five");
		pressFiveSprite = new Sprite("/worldmap/press_five.sprite", fiveImg);
		pressFiveAnim = new Animator(pressFiveSprite);
	}

	/**
	 * Drops references to the map, lists and art so the garbage collector can reclaim them when
	 * the stage ends; paint and update read many of these fields, so neither may run afterwards
	 * without loading again.
	 */
	public final void release() {
		map = null;
		mapResImgs = null;
		enemies = null;
		towers = null;
		waveInfo = null;
		birds = null;
        birdSprites=null;
        birdImgs=null;
		towerAnim = null;
		frameAnim = null;
		frameSprite = null;
		mapFrameAnim = null;
		mapFrameSprite = null;
		frameImg = null;
		mapFrameImg = null;
		selectorGreenAnim = null;
		selectorGreenSprite = null;
		selectorRedImg = null;
		selectorBlueImg = null;
		selectorGreenImg = null;
		statusBar1 = null;
		shadowImg = null;
		hpScoreImg = null;
		monitorImg = null;
		statusBar2 = null;
		arsenalIcons = null;
		lockImg = null;
		okAnim = null;
		okSprite = null;
		okImg = null;
		uncertainImg = null;
		statusBarUp1 = null;
		statusBarUp2 = null;
		mapCursorAnim = null;
		mapCursorSprite = null;
		mapCursorImg = null;
		towerImgs = null;
		towerTextImgs = null;
		projImgs = null;
		explodeImgs = null;
		towerSprites = null;
		projSprites = null;
		explodeSprites = null;
		mapResImgs = null;
		map = null;
		enemyStopSprite = null;
		teleporterSprite = null;
		updatingSprite = null;
		buildingSprite = null;
		levelSprite = null;
		enemyStopImg = null;
		buildingImg = null;
		teleporterImg = null;
		updatingImg = null;
		numImg = null;
		levelImg = null;
		informationImg = null;
		updateImg = null;
		sellImg = null;
		dialogAnim = null;
		endSprite = null;
		endImg = null;
		plusImg = null;
		yellowNumImg = null;
		rankImg = null;
		fireRangeImg = null;
		menuContinueImg = null;
		menuRestartImg = null;
		menuHelpImg = null;
		menuOptionsImg = null;
		menuQuitImg = null;
		menuButtonImg = null;
		buildButtonImg = null;
		modifyButtonImg = null;
		menuCursorImg = null;
		stageSelectAnim = null;
		stageSelectSprite = null;
		stageSelectImg = null;
		enemySlowSprite = null;
		enemySlowImg = null;
		parachuteImg = null;
		priceImg = null;
		largeNumImg = null;
		upArrowImg = null;
		downArrowImg = null;
		leftArrowImg = null;
		rightArrowImg = null;
		flyingPuppyAnim = null;
		flyingPuppySprite = null;
		flyingPuppyImg = null;
		puppyAppearAnim = null;
		puppyAppearSprite = null;
		puppyAppearImg = null;
		pressFiveAnim = null;
		pressFiveSprite = null;
		fiveImg = null;
		flagImg = null;
		overlay = null;
		selectedTower = null;
		buyPopulationAnim = null;
		buyPopulationSprite = null;
		buyPopulationImg = null;
	}
	
	/**** Main loops: draw, input and events ****/

	public final void paint(Graphics g) {
		// The map view follows the current scroll before drawing; the layers then go waves,
		// enemies, units, effects, projectiles and birds, each later one on top.
		if (map != null) {
			map.setView(scrollX, scrollY);
			map.draw(g);
		}
		if(waveInfo != null){
			waveInfo.draw(g);
		}
		if (enemies != null) {
			if (!enemies.isEmpty()) {
				for (int pq = 0; pq < enemies.size(); pq++) {
					((Enemy)enemies.get(pq)).draw(g);
				}
			}
		}
		if (!towers.isEmpty()) {
			for (int po = 0; po < towers.size(); po++) {
				((Tower)towers.get(po)).draw(g);
			}
		}
		if (!effects.isEmpty()) {
			for (int po = 0; po < effects.size(); po++) {
				((Effect)effects.get(po)).draw(g);
			}
		}
		if (!projectiles.isEmpty()) {
			for (int po = 0; po < projectiles.size(); po++) {
				((Projectile)projectiles.get(po)).draw(g);
			}
		}
		// birds fly to the left and are removed once off screen
		if (!birds.isEmpty()) {
			for (int ppp = 0; ppp < birds.size(); ppp++) {
	            FloatText t = (FloatText) birds.get(ppp);
	            // Birds are kept in map pixels and drawn at their position minus the scroll.
	            t.anim.draw(g,t.x-t.screen.scrollX,t.y-t.screen.scrollY);
	            t.x -= 2;
	            if (t.x<0) {
	                t.screen.birds.remove(t);
	            }
			}
		}

		// == State specific rendering ==

		if(state != 0){
			// Outside map play the bars go under the menus; in state 0 they are drawn after the
			// cursor and texts, further down, so they stay on top there.
			drawStatusBar(g);
		}
		switch (state) {
		case 0:
			switch (buildMode) {
			case 0:
				// The cursor sprite is drawn 8 px above its tile's screen position.
				mapCursorAnim.draw(g,cursorX - scrollX, cursorY - scrollY - 8);
				break;
			case 1:
				// Placement preview: frame 0 of the chosen unit at the cursor, its range overlay,
				// then the cursor in whichever action update has set.
				switch (slots[slotIndex]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 10:
				case 11:
					projAnim.drawFrame(g,cursorX - scrollX, cursorY - scrollY - 8,0,(byte)0);
					drawFireRange(pendingType, g, cursorX, cursorY, slots[slotIndex]);
					mapCursorAnim.draw(g,cursorX - scrollX, cursorY - scrollY - 8);
					break;
				case 5:
				case 7:
				case 8:
				case 9:
					projAnim.drawFrame(g,cursorX - scrollX, cursorY - scrollY - 8,0,(byte)0);
					drawFireRange(pendingType, g, cursorX, cursorY, slots[slotIndex]);
					mapCursorAnim.draw(g,cursorX - scrollX, cursorY - scrollY - 8);
					break;
				case 6:
					projAnim.drawFrame(g,cursorX - scrollX, cursorY - scrollY - 8,0,(byte)0);
					drawFireRange(pendingType, g, cursorX, cursorY, slots[slotIndex]);
					mapCursorAnim.draw(g,cursorX - scrollX, cursorY - scrollY - 8);
					break;
				}
				break;
			}
			drawMiniMap(g);
			// The ticker only runs while the guide option is on.
			if (!session.save.isGuideOff()) {
				drawTicker(g);
			}
			// Air warning in the last 40 countdown steps, when wave is above 0 and wave + 1 is a
			// multiple of 5.
			if (waveCountdown > 0 && waveCountdown <= 40) {
				if(waveInfo.wave>0 && ((waveInfo.wave+1)%5==0)){
					Renderer.drawOutlinedString(g,"L\u01b0u \u00fd: L\u00e0n s\u00f3ng ti\u1ebfp theo l\u00e0 qu\u00e2n \u0111\u1ecbch tr\u00ean kh\u00f4ng!",120,160 - (GameView.fontHeight >> 1),0xff0000,0,17);
				}
			}
			// Seconds with one decimal from 100 - waveCountdown split into tens and units, so 63
			// reads 3.7. Green from 50 to 69, red from 70.
			if (waveCountdown >= 50 && waveCountdown < 70) {
				Renderer.drawOutlinedString(g,(new StringBuffer()).append("Qu\u00e1i s\u1ebd xu\u1ea5t hi\u1ec7n sau").append((100 - waveCountdown) / 10).append(".").append((100 - waveCountdown) % 10).append(" gi\u00e2y").toString(),120,160 - (GameView.fontHeight >> 1),0x00ff00,0,17);
				Renderer.drawOutlinedString(g,"Tri\u1ec3n khai qu\u00e2n \u0111\u1ed9i c\u00e0ng s\u1edbm c\u00e0ng t\u1ed1t!",120,160 - (GameView.fontHeight >> 1) + GameView.fontHeight,0x00ff00,0,17);
			}else if (waveCountdown >= 70) {
				Renderer.drawOutlinedString(g,(new StringBuffer()).append("Qu\u00e1i s\u1ebd xu\u1ea5t hi\u1ec7n sau").append((100 - waveCountdown) / 10).append(".").append((100 - waveCountdown) % 10).append(" gi\u00e2y").toString(),120,160 - (GameView.fontHeight >> 1),0xff0000,0,17);
				Renderer.drawOutlinedString(g,"Tri\u1ec3n khai qu\u00e2n \u0111\u1ed9i c\u00e0ng s\u1edbm c\u00e0ng t\u1ed1t!",120,160 - (GameView.fontHeight >> 1) + GameView.fontHeight,0x00ff00,0,17);
			}
			break;

		case 1:
			drawArsenal(g);
			break;

		case 2:
			drawBuildMenu(g);
			break;

		case 3:
			drawMiniMap(g);
			// Unit menu: frame action 1 with the sell, upgrade and stats icons 32 px apart, and
			// the selector at 97 + 32 * buyIndex.
			if (frameAnim.getAction() != 1) {
				frameAnim.setAction(1);
			}
			frameAnim.draw(g,120, (320 - statusBar1.getHeight()));

			Renderer.drawImage(g,sellImg,190,105,0);
			Renderer.drawImage(g,updateImg,190,137,0);
			Renderer.drawImage(g,informationImg,190,169,0);
			
			selectorGreenAnim.draw(g,190 - 9,97 + 32 * buyIndex);
			
			// The text box depends on buyIndex: 0 the sell price, 1 the upgrade cost with a line
			// chosen by level and type, 2 the stats.
			switch (buyIndex) {
			case 0:
				Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1:").append(selectedTower.getSellPrice()).toString(),20,227,190,56,textAnim++,0xffff);
				break;

			case 1:
				// Levels 0 to 2 have an upgrade line per type; level 3 shows the top-level message
				// instead of a cost.
				switch (selectedTower.getLevel()) {

				case 0:
					switch (selectedTower.getType()) {
					case 4:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng TB s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").append("N\u00e2ng cao \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 10:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n TB t\u1ed1c \u0111\u1ed9 cung c\u1ea5p.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					default:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng TB s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
					}
					break;
				case 1:
					switch (selectedTower.getType()) {
					case 0:
					case 1:
					case 2:
					case 3:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n.").append("N\u00e2ng cao \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 4:
					case 5:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng TB s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 6:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng TB s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").append("t\u0103ng t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng nh\u1ecf\u3002 /n").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 7:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 8:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n.").append("T\u0103ng t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng nh\u1ecf.  ").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 9:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n.").append("C\u1ea3i thi\u1ec7n t\u1ed1c \u0111\u1ed9 c\u1ee7a c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng nhi\u1ec1u h\u01a1n n\u1eefa.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 10:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng t\u1ed1c \u0111\u1ed9 cung c\u1ea5p nhi\u1ec1u h\u01a1n n\u1eefa.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 11:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng h\u01a1n.").append("T\u0103ng t\u1ed1c \u0111\u1ed9 \u00edt.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					}
					break;
				case 2:
					switch (selectedTower.getType()) {
					case 0:
					case 1:
					case 2:
					case 3:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").append("N\u00e2ng cao \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 4:
					case 5:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").append("C\u1ea3i thi\u1ec7n t\u1ed1c \u0111\u1ed9 c\u1ee7a c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng nhi\u1ec1u h\u01a1n n\u1eefa.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 6:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng TB s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 7:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 8:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng TB s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").append("T\u0103ng t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng nh\u1ecf.  ").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 9:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng TB s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 10:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("T\u0103ng t\u1ed1c \u0111\u1ed9 cung c\u1ea5p nhi\u1ec1u h\u01a1n n\u1eefa.").append("n\u1ea1p ti\u1ec1n nhi\u1ec1u h\u01a1n.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					case 11:
						Ui.drawScrollText(g,(new StringBuffer()).append("Gi\u00e1 n\u00e2ng c\u1ea5p:").append(selectedTower.getUpgradeCost()).append(" \n")
							.append("C\u1ea3i thi\u1ec7n r\u1ea5t nhi\u1ec1u s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng.").append("T\u0103ng t\u1ed1c \u0111\u1ed9 \u00edt.").toString(),20,227,190,56,textAnim++,0xffff);
						break;
					}
					break;
				case 3:
					Ui.drawScrollText(g,"\u0110\u01a1n v\u1ecb lv cao nh\u1ea5t.",20,227,190,56,textAnim++,0xffff);
					break;
				}
				break;
			case 2:

				String infoText;
				// Type 10 shows two lines from getInterval and getAttack under its own labels;
				// every other type lists attack, interval, range and population, then one of two
				// damage labels, and a feature line for types 1, 3, 4, 5, 7 and 11.
				if(selectedTower.getType()!=10){
					infoText = (new StringBuffer()).append("T\u1ea5n c\u00f4ng \u0111i\u1ec7n:").append(Tower.getAttack(selectedTower.getType(), selectedTower.getLevel())).append(" \n").toString();
					infoText = (new StringBuffer()).append(infoText).append("Kho\u1ea3ng th\u1eddi gian t\u1ea5n c\u00f4ng:").append(Tower.getInterval(selectedTower.getType(), selectedTower.getLevel())).append(" \n").toString();
					infoText = (new StringBuffer()).append(infoText).append("Ph\u1ea1m vi:").append(Tower.getRange(selectedTower.getType())).append(" \n").toString();
					infoText = (new StringBuffer()).append(infoText).append("B\u1ecb chi\u1ebfm \u0111\u00f3ng b\u1edfi d\u00e2n s\u1ed1:").append(Tower.getPopulation(selectedTower.getType())).append(" \n").toString();

					switch (selectedTower.getType()) {
					case 0:
					case 1:
					case 3:
					case 4:
					case 7:
					case 11:
						infoText = (new StringBuffer()).append(infoText).append("Thi\u1ec7t h\u1ea1i: \u0111\u01a1n").toString();
						break;
					case 2:
					case 5:
					case 6:
					case 8:
					case 9:
					case 10:
						infoText = (new StringBuffer()).append(infoText).append("Thi\u1ec7t h\u1ea1i: nh\u00f3m").toString();
						break;
					}

					switch (selectedTower.getType()) {
					case 1:
						infoText = (new StringBuffer()).append(infoText).append("T\u00ednh n\u0103ng: l\u00e0m cho\u00e1ng").toString();
						break;
					case 3:
						infoText = (new StringBuffer()).append(infoText).append("T\u00ednh n\u0103ng: gi\u1ea3m t\u1ed1c \u0111\u1ed9").toString();
						break;
					case 4:
						infoText = (new StringBuffer()).append(infoText).append("T\u00ednh n\u0103ng: th\u1ecbnh n\u1ed9").toString();
						break;
					case 5:
						infoText = (new StringBuffer()).append(infoText).append("T\u00ednh n\u0103ng: gi\u1ea3m gi\u00e1p, l\u00e0m ch\u1eadm di chuy\u1ec3n").toString();
						break;
					case 7:
						infoText = (new StringBuffer()).append(infoText).append("T\u00ednh n\u0103ng: ph\u00e1 h\u1ee7y gi\u00e1p").toString();
						break;
					case 11:
						infoText = (new StringBuffer()).append(infoText).append("T\u00ednh n\u0103ng: kh\u00f4ng gi\u1edbi h\u1ea1n n\u00e2ng c\u1ea5p").toString();
						break;
					}

				}else{
					infoText = (new StringBuffer()).append("Ch\u1ec9 s\u1ed1 cung c\u1ea5p:").append(Tower.getInterval(selectedTower.getType(), selectedTower.getLevel())).append(" \n").toString();
					infoText = (new StringBuffer()).append(infoText).append("N\u1ea1p ti\u1ec1n:").append(Tower.getAttack(selectedTower.getType(), selectedTower.getLevel())).toString();
				}

				Ui.drawScrollText(g,infoText,20,227,190,56,textAnim++,0xffff);
				break;
			}

			break;

		case 4:
			drawMiniMap(g);
			dialogAnim.draw(g,120, 160);
			// Once the dialog reaches action 2, a prompt blinks, hidden on ticks divisible by 5.
			if (dialogAnim.getAction() == 2) {
				if (session.tick % 5 != 0) {
					Renderer.drawString(g,"Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c",120,180,0xffff,17);
				}
			}
			break;

		case 5:
			drawMiniMap(g);
			dialogAnim.draw(g,120, 160);
			// Same blinking prompt once the won dialog reaches action 3.
			if (dialogAnim.getAction() == 3) {
				if (session.tick % 5 != 0) {
					Renderer.drawString(g,"Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c",120,180,0xffff,17);
				}
			}
			break;

		case 9: // ingame menu
			drawPauseMenu(g);
			break;

		case 10: // tips before the battle
			drawMiniMap(g);
			// The tips wait 5 ticks, then show page session.step 0 to 2; keyPressed advances the
			// step.
			if(session.tick >= 5){
				switch(session.step){
				case 0:
					Ui.drawPanel(g,8,97,223,122,20);
					Ui.drawScrollText(g,"V\u01b0\u1ee3t qua n\u00e0o. Kh\u00f4ng qu\u00e2n Nga s\u1ebd c\u00f3 kho\u1ea3ng th\u1eddi gian nh\u1ea5t \u0111\u1ecbnh \u0111\u1ec3 b\u1eaft \u0111\u1ea7u ti\u1ebfp t\u1ebf cho chi\u1ebfn tr\u01b0\u1eddng.",18,107,203,102,session.tick,0xffffff);
					pressFiveAnim.draw(g,211,194);
					break;
				case 1:
					Ui.drawPanel(g,8,97,223,122,20);
					Ui.drawScrollText(g,"Ti\u1ebfp t\u1ebf cho Dahouleida nh\u1eafc nh\u1edf (g\u00f3c tr\u00ean b\u00ean ph\u1ea3i c\u1ee7a m\u00e0n h\u00ecnh th\u00f4ng b\u00e1o).",18,107,203,102,session.tick,0xffffff);
					pressFiveAnim.draw(g,211,194);
					break;
				case 2:
					Ui.drawPanel(g,8,97,223,122,20);
					Ui.drawScrollText(g,"C\u00f3 th\u1ec3 m\u1edf b\u1ea3n \u0111\u1ed3 \u0111\u1ec3 xem c\u00e1c trang v\u1eadt ch\u1ea5t, con tr\u1ecf di chuy\u1ec3n c\u00e1c v\u1eadt li\u1ec7u b\u1eb1ng c\u00e1ch nh\u1ea5p v\u00e0o 5 /ph\u00edm tr\u00e1i \u0111\u1ec3 ch\u1ecdn.",18,107,203,102,session.tick,0xffffff);
					pressFiveAnim.draw(g,211,194);
					break;
				}
			}
			break;

		case 11: // buy more land in stage 8
			drawMiniMap(g);
			Ui.drawPanel(g,120, 160, 200, 150, 3);
			// Land offer with its price from hud.getExpansionPrice; accepting raises the
			// population cap by 5.
			Renderer.drawString(g,(new StringBuffer()).append("c\u1ea7n chi ti\u00eau").append(hud.getExpansionPrice()).append("ti\u1ec1n").toString(),120,131-GameView.fontHeight,0xffffff,17);
			Renderer.drawString(g,"Mua th\u00eam 5 \u00f4 \u0111\u1ea5t?",120,131+GameView.fontHeight,0xffffff,17);
			break;

		}

		// == Popups ==
		if(state == 0){
			drawStatusBar(g);
		}
		
		// Each popup shows for 10 paint calls; several can be up at once and they share one panel
		// position.
		if (showNoMoney) {
			Ui.drawPanel(g,120, 160, 150, 47, 3);
			Renderer.drawString(g,"\u00edt ti\u1ec1n h\u01a1n",120,160-GameView.fontHeight/2,0xffffff,17);
			noMoneyTimer++;
			if (noMoneyTimer >= 10) {
				showNoMoney = false;
				noMoneyTimer = 0;
			}
		}

		if (showNotOpen) {
			Ui.drawPanel(g,120, 160, 150, 47, 3);
			Renderer.drawString(g,"\u0110\u01a1n v\u1ecb n\u00e0y kh\u00f4ng m\u1edf",120,160-GameView.fontHeight/2,0xffffff,17);
			notOpenTimer++;
			if (notOpenTimer >= 10) {
				showNotOpen = false;
				notOpenTimer = 0;
			}
		}

		if (showPopDone) {
			Ui.drawPanel(g,120, 160, 150, 47, 3);
			Renderer.drawString(g,"D\u00e2n s\u1ed1 \u0111\u1ea7y",120,160-GameView.fontHeight/2,0xffffff,17);
			popDoneTimer++;
			if (popDoneTimer >= 10) {
				showPopDone = false;
				popDoneTimer = 0;
			}
		}

		if (showSelected) {
			Ui.drawPanel(g,120, 160, 150, 47, 3);
			Renderer.drawString(g,"\u0110\u01a1n v\u1ecb n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c ch\u1ecdn",120,160-GameView.fontHeight/2,0xffffff,17);
			selectedTimer++;
			if (selectedTimer >= 10) {
				showSelected = false;
				selectedTimer = 0;
			}
		}
		
		// == Red flash effect ==
		if (flashing) {
			// Alpha falls from 100 by 6 per frame: (100 - 8t) + 2t, so tick 0 gives 100 and tick 9
			// gives 46.
			Renderer.fillAlphaRect(g,0,0,240,320,0xff0000,(100-(flashTick<<3))+(flashTick<<1));
			flashTick++;
			if (flashTick >= 10) {
				flashTick = 0;
				flashing = false;
			}
		}
		
		// == Enemy info text ==
		if (showInfo) {
			// Stats of the current wave's enemy type, rebuilt every frame from waveInfo and the
			// save's HP and bounty levels; a negative defense is shown as 0.
			byte enemyType = waveInfo.enemyType;
			String infoMessage = (new StringBuffer()).append("S\u00f3ng hi\u1ec7n t\u1ea1i:").append(waveInfo.wave + 1).append(" \n").toString();
			infoMessage += (new StringBuffer()).append("Gi\u00e1 tr\u1ecb m\u00e1u:")
				.append(Enemy.getHp(enemyType,(byte) waveInfo.wave,session.save.getHpLevel(),session.save.getHpBonus())).append(" \n").toString();
			if (Enemy.getDefense(enemyType, (byte) waveInfo.wave) < 0) {
				infoMessage += (new StringBuffer()).append("Ph\u00f2ng th\u1ee7: 0").toString();
			} else {
				infoMessage += (new StringBuffer()).append("Ph\u00f2ng th\u1ee7:").append(Enemy.getDefense(enemyType, (byte) waveInfo.wave)).append(" \n").toString();
			}
			if(Enemy.isGround(enemyType)){
				infoMessage += (new StringBuffer()).append("Ph\u01b0\u01a1ng th\u1ee9c ho\u1ea1t \u0111\u1ed9ng: m\u1eb7t \u0111\u1ea5t").toString();
			}else{
				infoMessage += (new StringBuffer()).append("Ph\u01b0\u01a1ng th\u1ee9c ho\u1ea1t \u0111\u1ed9ng: tr\u00ean kh\u00f4ng").toString();
			}
			infoMessage += (new StringBuffer()).append("T\u1ed1c \u0111\u1ed9:").append(Enemy.getSpeed(enemyType)).append(" \n").toString();
			if(Enemy.hasEvasionUp(enemyType)){
				infoMessage += (new StringBuffer()).append("Qu\u00e1i v\u1eadt t\u0103ng kh\u1ea3 n\u0103ng v\u00f4 hi\u1ec7u \u0111\u00f2n t\u1ea5n c\u00f4ng").toString();
			}
			if (Enemy.isEvasive(enemyType)) {
				infoMessage += (new StringBuffer()).append("Con qu\u00e1i v\u1eadt c\u00f3 t\u00ednh n\u0103ng: v\u00f4 hi\u1ec7u \u0111\u00f2n t\u1ea5n c\u00f4ng").toString();
			}
			if (Enemy.isStunImmune(enemyType)) {
				infoMessage += (new StringBuffer()).append("Con qu\u00e1i v\u1eadt c\u00f3 t\u00ednh n\u0103ng: v\u00f4 hi\u1ec7u cho\u00e1ng").toString();
			}
			infoMessage += (new StringBuffer()).append("Cung c\u1ea5p ti\u1ec1n:")
				.append(Enemy.getBounty(session.save.getBountyLevel(), (byte) waveInfo.wave)).append(" \n").toString();
			infoMessage += (new StringBuffer()).append("Ch\u1ea5n th\u01b0\u01a1ng ngo\u00e0i:").append(Enemy.getDamage(waveInfo.enemyType)).append(" \n").toString();
			if (frameAnim.getAction() != 3) {
				frameAnim.setAction(3);
			}
			frameAnim.draw(g,120, 320 - statusBar1.getHeight());
			Ui.drawScrollText(g,infoMessage,22,92,208,199,textAnim++,0xffff);
		}
		
		// The supply notice only appears where crates can spawn.
		if (session.save.getProgress() > 0 ||currentStage==8) {
			drawSupplyNotice(g);
		}

		if (showConfirm) {
			Ui.drawPanel(g,120, 160, 146, 104, 3);
			Renderer.drawString(g,"B\u1ea1n \u0111\u00e3 s\u1eb5n s\u00e0ng?",120,131,0xffffff,17);
			Renderer.drawString(g,"C\u00f3",74,173,0xffffff,20);
			Renderer.drawString(g,"kh\u00f4ng",144,173,0xffffff,20);
		}

		// The overlay is drawn last so the tutorial covers everything else.
		if (overlayActive && overlay != null) {
			overlay.draw(g);
		}
		
	}
	
	// status bars, counters and soft key buttons
	private void drawStatusBar(Graphics g) {
		// Top bars anchor to the right edge, the second stacked under the first; bottom bars stack
		// upward from y 320.
		Renderer.drawImage(g,statusBarUp2,240 - statusBarUp2.getWidth(),0,0);
		Renderer.drawImage(g,statusBarUp1,240 - statusBarUp1.getWidth(),statusBarUp2.getHeight(),0);
		Renderer.drawImage(g,statusBar1,0,320 - statusBar1.getHeight(),0);
		Renderer.drawImage(g,statusBar2,0,(320 - statusBar1.getHeight()-statusBar2.getHeight()),0);
		Renderer.drawImage(g,hpScoreImg,67,302,0);
		// The puppy icon appears when the displayed wave number wave + 1 is a multiple of 5,
		// except during the end dialogs; it uses action 1 for an air wave and 0 otherwise.
		if(((waveInfo.wave+1)%5==0) && (state!=4&&state!=5)){
			if (!waveInfo.isAirWave()) {
				if (flyingPuppyAnim.getAction() != 0) {
					flyingPuppyAnim.setAction(0);
				}
			} else {
				if (flyingPuppyAnim.getAction() != 1) {
					flyingPuppyAnim.setAction(1);
				}
			}
			flyingPuppyAnim.draw(g,50,295);
		}
		// A second puppy animation plays during phases 1 to 6 when wave or wave + 1 is a multiple
		// of 5, from wave 1 on.
		if(waveInfo.wave>0 && ((waveInfo.wave)%5==0||(waveInfo.wave+1)%5==0) && waveInfo.phase>0 && waveInfo.phase<7){
			puppyAppearAnim.draw(g,55,295);	
		}

		// Counters: money, population cap and population at the top; score (extra score in stage
		// 8), funds and wave counts at the bottom.
		Renderer.drawNumber(g,numImg,hud.getMoney(),152,3,5,7,1,false,24);
		Renderer.drawNumber(g,numImg,hud.getPopulationCap(),63,3,5,7,1,false,24);
		Renderer.drawNumber(g,numImg,hud.getPopulation(),41,3,5,7,1,false,24);
		if(currentStage!=8){
			Renderer.drawNumber(g,numImg,session.save.getScore(),179,305,5,7,1,false,24);
		}else{
			Renderer.drawNumber(g,numImg,session.save.getExtraScore(),179,305,5,7,1,false,24);
		}
		Renderer.drawNumber(g,numImg,funds,97,305,5,7,1,false,24);
		if(currentStage!=8){
			Renderer.drawNumber(g,numImg,waveInfo.wave+1,76,289,5,7,1,false,24);
			Renderer.drawNumber(g,numImg,waveInfo.getWaveCount(),91,289,5,7,1,false,24);
		}else{
			// Stage 8 blanks the wave-of-total area and shows only the current wave number.
			Renderer.fillRect(g,65,288,27,10,0x00);
			Renderer.drawNumber(g,numImg,waveInfo.wave+1,91,289,5,7,1,false,24);
		}
		
		if(currentStage!=8){
			Renderer.drawImage(g,rankImg,199,1,20);
		}else if(buyPopulationAnim!=null){
			if(hud.getMoney()>=5000){
				if(buyPopulationAnim.getAction()!=0){
					buyPopulationAnim.setAction(0);
				}
			}else{
				if(buyPopulationAnim.getAction()!=1){
					buyPopulationAnim.setAction(1);
				}
			}
			buyPopulationAnim.draw(g,228,0);
		}

		switch (state) {
		case 0:
			// The soft key buttons only show while moving the cursor, not during placement.
			if(buildMode==0){
				Renderer.drawImage(g,menuButtonImg,6,320,36);
				Renderer.drawImage(g,buildButtonImg,197,320,36);
			}
		default:
			break;
		}
	}
	
	/**
	 * used specially for the pause menu
	 * @param g
	 */
	private void drawPauseMenu(Graphics g) {
		drawMiniMap(g);
		if (!session.save.isGuideOff()) {
			drawTicker(g);
		}
		// Help uses the larger frame at action 3; every other page uses the dialog at action 4.
		if (menuMode != 3) {
			if (dialogAnim.getAction() != 4) {
				dialogAnim.setAction(4);
			}
			dialogAnim.draw(g,120, 160);
		} else {
			if (frameAnim.getAction() != 3) {
				frameAnim.setAction(3);
			}
			frameAnim.draw(g,120, 273);
		}
		switch (menuMode) {
		case 0:
			Renderer.drawImage(g,menuContinueImg,120,101,Graphics.HCENTER+Graphics.TOP);
			Renderer.drawImage(g,menuRestartImg,120,126,Graphics.HCENTER+Graphics.TOP);
			Renderer.drawImage(g,menuHelpImg,120,151,Graphics.HCENTER+Graphics.TOP);
			Renderer.drawImage(g,menuOptionsImg,120,176,Graphics.HCENTER+Graphics.TOP);
			Renderer.drawImage(g,menuQuitImg,120,201,Graphics.HCENTER+Graphics.TOP);
			// Items are 25 px apart from y 101, and the cursor image sits 9 px above the selected
			// item.
			Renderer.drawImage(g,menuCursorImg,120,92+menuSel*25,Graphics.HCENTER+Graphics.TOP);
			break;
		case 1:
			Renderer.drawString(g, "B\u1ea1n c\u00f3 ch\u1eafc ch\u1eafn b\u1eaft \u0111\u1ea7u l\u1ea1i", 119, 159
					- (GameView.fontHeight >> 1), 0xffff, Graphics.HCENTER + Graphics.TOP);
			break;
		case 2:
			Renderer.drawString(g, "B\u1ea1n c\u00f3 ch\u1eafc ch\u1eafn b\u1ea1n tr\u1edf l\u1ea1i menu ch\u00ednh", 119, 159
					- (GameView.fontHeight >> 1), 0xffff, Graphics.HCENTER + Graphics.TOP);
			break;
		case 3:
			Renderer.drawImage(g,menuHelpImg,120,62,Graphics.HCENTER+Graphics.TOP);
			// Draws helpLines lines from helpScroll. The thumb maps the visible window onto 149
			// px: with 30 lines, 9 visible and scroll 6, it starts at 92 + 6 * 149 / 30 = 121 and
			// is 9 * 149 / 30 = 44 px tall.
			if(helpPage<3){
				for (int k = 0; k < helpLines; k++) {
					Renderer.drawString(g,helpTexts[helpPage][helpScroll+k],25,91+(k*GameView.fontHeight),0xffff,Graphics.LEFT+Graphics.TOP);
				}
				Renderer.drawLine(g,207,241,207,92,0xffff);
				Renderer.fillRect(g,204,92 + ((helpScroll * 149) / helpTexts[helpPage].length),7,(helpLines * 149) / helpTexts[helpPage].length,0xffff);
				Renderer.drawImage(g,upArrowImg,207,83,Graphics.HCENTER+Graphics.VCENTER);
				Renderer.drawImage(g,downArrowImg,207,250,Graphics.HCENTER+Graphics.VCENTER);
				Renderer.drawImage(g,leftArrowImg,84,251,Graphics.HCENTER+Graphics.VCENTER);
				Renderer.drawImage(g,rightArrowImg,131,251,Graphics.HCENTER+Graphics.VCENTER);
				// page indicator dots
				switch(helpPage){
				case 0:
					Renderer.drawRect(g,95,249,5,5,0xffff);
					Renderer.drawRect(g,106,250,3,3,0xffff);
					Renderer.drawRect(g,116,250,3,3,0xffff);
					break;
				case 1:
					Renderer.drawRect(g,96,250,3,3,0xffff);
					Renderer.drawRect(g,105,249,5,5,0xffff);
					Renderer.drawRect(g,116,250,3,3,0xffff);
					break;
				case 2:
					Renderer.drawRect(g,96,250,3,3,0xffff);
					Renderer.drawRect(g,106,250,3,3,0xffff);
					Renderer.drawRect(g,115,249,5,5,0xffff);
					break;
				}
			}
			break;
		case 4:
			Renderer.drawImage(g,menuOptionsImg,120,99,Graphics.HCENTER+Graphics.TOP);
			Renderer.drawImage(g,modifyButtonImg,6,320,36);
			// The selected option row is wrapped in < >; row 0 is sound and row 1 the guide.
			switch (menuSel) {
			case 0:
				if (session.soundOn) {
					Renderer.drawString(g,"< \u00c2m thanh: m\u1edf >",120,140,0xffff,Graphics.HCENTER+Graphics.TOP);
				} else {
					Renderer.drawString(g,"< \u00c2m thanh: t\u1eaft >",120,140,0xffff,Graphics.HCENTER+Graphics.TOP);
				}
				if (!session.save.isGuideOff()) {
					Renderer.drawString(g,"h\u01b0\u1edbng d\u1eabn: m\u1edf",120,160,0xffff,Graphics.HCENTER+Graphics.TOP);
				} else {
					Renderer.drawString(g,"h\u01b0\u1edbng d\u1eabn: t\u1eaft",120,160,0xffff,Graphics.HCENTER+Graphics.TOP);
				}
				break;
			case 1:
				if (session.soundOn) {
					Renderer.drawString(g,"\u00c2m thanh: m\u1edf",120,140,0xffff,Graphics.HCENTER+Graphics.TOP);
				} else {
					Renderer.drawString(g,"\u00c2m thanh: t\u1eaft",120,140,0xffff,Graphics.HCENTER+Graphics.TOP);
				}
				if (!session.save.isGuideOff()) {
					Renderer.drawString(g,"< h\u01b0\u1edbng d\u1eabn: m\u1edf >",120,160,0xffff,Graphics.HCENTER+Graphics.TOP);
				} else {
					Renderer.drawString(g,"< h\u01b0\u1edbng d\u1eabn: t\u1eaft >",120,160,0xffff,Graphics.HCENTER+Graphics.TOP);
				}
				break;
			}
			break;
		}

	}
	
	/**
	 * this is for arsenal setup
	 * @param g
	 */
	private void drawArsenal(Graphics g) {
		// Grid cells are 31 px apart from 103,105: a red selector under picked types, blue under
		// the rest, then the icon or a lock.
		if (frameAnim.getAction() != 0) {
			frameAnim.setAction(0);
		}
		frameAnim.draw(g,120, 320 - statusBar1.getHeight());

		for (int zz = 0; zz < 3; zz++) {
			for (int xx = 0; xx < 4; xx++) {
				if(!owned[xx + (zz << 2)]) {
					Renderer.drawImage(g,selectorBlueImg,103 + xx * 31,105 + zz * 31,0);
				}else if(owned[xx + (zz << 2)]){
					Renderer.drawImage(g,selectorRedImg,103 + xx * 31,105 + zz * 31,0);
				}
				if (session.save.getUnlocked()[xx + (zz << 2)]) {
					Renderer.drawImage(g,arsenalIcons[xx + (zz << 2)],103 + xx * 31,105 + zz * 31,0);
				} else {
					Renderer.drawImage(g,lockImg,103 + xx * 31,105 + zz * 31,0);
				}
			}
		}

		// Grid mode: green selector on gridSel, preview, price and description of that type, and a
		// flag over the slot being filled.
		if (!inSlots) {
			selectorGreenAnim.draw(g,103 + (gridSel % 4) * 31,105 + (gridSel / 4) * 31);

			drawUnitPreview(g,gridSel,20,125);
			
			if (gridSel >= 0) {
				Renderer.drawImage(g,priceImg,55,181,24);
				Renderer.drawNumber(g,largeNumImg,Tower.getPrice(gridSel),60,183,8,12,1,false,20);
			}			
			drawUnitInfo(g,gridSel);
			Renderer.drawImage(g,flagImg,14 + slotSel*30 + 15,81,33);
		}

		// Slot row of seven 30 px cells from x 14: cells below the save's slot count show the type
		// or an empty marker, further slot cells a lock, and cell 6 is the OK button.
		for (int z = 0; z < 7; z++) {
			Renderer.drawImage(g,selectorBlueImg,14 + z * 30,46,0);
			if (z < (6)) {
				if (display.getData().save.getSlotCount()> z) {
					if (equipped[z] == -1) {
						Renderer.drawImage(g,uncertainImg,14 + z * 30,46,0);
					} else {
						Renderer.drawImage(g,arsenalIcons[equipped[z]],14 + z * 30,46,0);
					}
				} else {
					Renderer.drawImage(g,lockImg,14 + z * 30,46,0);
				}
			} else if(z==6){
				// the OK button is active only when every slot is filled
				boolean full = true;
				// Only slots below getSlotCount are checked, so locked cells never keep OK
				// inactive.
				for(int s = 0;s < session.save.getSlotCount();s++){
					if(equipped[s]==-1){
						full = false;
						break;
					}
				}
				if(full){
					okAnim.draw(g,14 + z * 30,46);
				}else{
					okAnim.drawFrame(g,14 + z * 30,46,0, (byte)0);
				}
			}
		}
		if (inSlots) {
			selectorGreenAnim.draw(g,14 + slotSel * 30,46);
			// Preview for the slot under the cursor, skipped on the OK cell and on empty slots.
			if(slotSel < 6 && equipped[slotSel] != (-1) && towerAnim != null){
				drawUnitPreview(g,equipped[slotSel],20,125);
				if (equipped[slotSel] >= 0) {
					Renderer.drawImage(g,priceImg,55,181,24);
					Renderer.drawNumber(g,largeNumImg,Tower.getPrice(equipped[slotSel]),60,183,8,12,1,false,20);
				}
			}
			Ui.drawScrollText(g,"Nh\u1ea5n ph\u00edm '5' ph\u00eda d\u01b0\u1edbi \u0111\u1ec3 l\u1ef1a ch\u1ecdn",25,227,190,56,textAnim++,0xffff);
		}

	}

	/**
	 * build menu with the equipped units
	 * @param g
	 */
	private void drawBuildMenu(Graphics g) {
		drawMiniMap(g);
		if (frameAnim.getAction() != 4) {
			frameAnim.setAction(4);
		}
		frameAnim.draw(g,120, 320 - statusBar1.getHeight());

		// Cells are 35 px apart from 144,79 in two columns and three rows; a -1 entry draws a
		// lock.
		for (int zz = 0; zz < 2; zz++) {
			for (int xx = 0; xx < 3; xx++) {
				Renderer.drawImage(g,selectorBlueImg,144 + zz * 35,79 + xx * 35,0);
				if (slots[zz + (xx << 1)] >= 0) {
					Renderer.drawImage(g,arsenalIcons[slots[zz + (xx << 1)]],144 + zz * 35,79 + xx * 35,0);
				} else if (slots[zz + (xx << 1)] == -1) {
					Renderer.drawImage(g,lockImg,144 + zz * 35,79 + xx * 35,0);
				}
				if ((zz + (xx << 1)) == slotIndex) {
					selectorGreenAnim.draw(g,144 + zz * 35,79 + xx * 35);
				}
			}
		}

		// drawUnitPreview ignores -1, and the price only shows for types 0 to 11.
		drawUnitPreview(g,slots[slotIndex],40,110);
        if (slots[slotIndex] >= 0 && slots[slotIndex]<12) {
            Renderer.drawImage(g,priceImg,70,171,24);
            Renderer.drawNumber(g,largeNumImg,Tower.getPrice(slots[slotIndex]),80,173,8,12,1,false,20);
        }
        drawUnitInfo(g,slots[slotIndex]);

	}
	
	public final void update() {
		boolean fl;
		switch (state) {

		case 0:
			switch (buildMode) {
			case 0:
				// In cursor mode the cursor's action tracks whether the tile under it can be built
				// on.
				if (isBuildable(cursorX, cursorY)) {
					if (mapCursorAnim.getAction() != 1) {
						mapCursorAnim.setAction(1);
					}
				}
				if (!isBuildable(cursorX, cursorY)) {
					if (mapCursorAnim.getAction() != 0) {
						mapCursorAnim.setAction(0);
					}
				}
				break;
			case 1:
				// canPlace checks the chosen type's whole footprint against the map flags and
				// overlapsOccupied checks it against tiles marked 15; each footprint group (one
				// tile, 2x2, 1x2) has its own pair of valid and invalid cursor actions.
				fl = canPlace(cursorX, cursorY);
				boolean fr = overlapsOccupied(cursorX, cursorY);

				if (fl && !fr) {
					switch (slots[slotIndex]) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 10:
					case 11:
						if (mapCursorAnim.getAction() != 2) {
							mapCursorAnim.setAction(2);
						}
						break;
					case 5:
					case 7:
					case 8:
					case 9:
						if (mapCursorAnim.getAction() != 5) {
							mapCursorAnim.setAction(5);
						}
						break;
					case 6:
						if (mapCursorAnim.getAction() != 8) {
							mapCursorAnim.setAction(8);
						}
						break;
					}
				}

				if (!fl || fr) {
					switch (slots[slotIndex]) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 10:
					case 11:
						if (mapCursorAnim.getAction() != 0) {
							mapCursorAnim.setAction(0);
						}
						break;
					case 5:
					case 7:
					case 8:
					case 9:
						if (mapCursorAnim.getAction() != 3) {
							mapCursorAnim.setAction(3);
						}
						break;
					case 6:
						if (mapCursorAnim.getAction() != 6) {
							mapCursorAnim.setAction(6);
						}
						break;
					}
				}
				break;
			}

			// The tutorial overlay freezes the displayed countdown at its last value.
			if (!overlayActive) {
				waveCountdown = waveInfo.getCountdown();
			}
			
			// Units, effects and projectiles each advance one step per update here.
			if(!towers.isEmpty()){
				for (int po = 0; po < towers.size(); po++) {
					((Tower) towers.get(po)).update();
				}
			}
			if (!effects.isEmpty()) {
				for (int po = 0; po < effects.size(); po++) {
					((Effect) effects.get(po)).update();
				}
			}
			if (!projectiles.isEmpty()) {
				for (int po = 0; po < projectiles.size(); po++) {
					((Projectile) projectiles.get(po)).update();
				}
			}

			// Picks the first unit reporting isSelected; if none does, selectedTower keeps its
			// previous value, which keyPressed reads for the unit under the cursor.
			for (int i = 0; i < towers.size(); i++) {
				Tower t = (Tower)towers.get(i);
				if (t.isSelected()) {
					selectedTower = t;
					break;
				}
			}

			if(!overlayActive){ //not when tutorial going on
				if(session.save.getProgress() > 0 || currentStage==8){
					// drop a supply crate on a random free tile
					if (spawnTimer == spawnDelay) {
						// A random tile at least 2 from each edge. If it is taken or unbuildable
						// the timer stays equal to the delay, so the next update tries another
						// tile; a placed crate marks its tile 15 and resets the cycle with a new
						// 900-plus delay.
						int gx = 2 + Resources.random(map.getCols() - 4);
						int gy = 2 + Resources.random(map.getRows() - 4);
						if (isBuildable(gx << 5, gy << 5) && !isOccupied(gx << 5, gy << 5)) {
							occupyTile(gx<<5, gy<<5);
							towers.add(new Tower((byte)12, this, gx << 5, gy << 5));
							spawnTimer = 0;
							spawnDelay = 900+Resources.random(200);
						}
					}
				}
			}
			
			if(!overlayActive){ //not when tutorial going on
				if (parachuteTimer == parachuteDelay) {
					parachuteTimer = 0;
					// The bird art is one of the two sprites, picked by Resources.random(2).
					birds.add(new FloatText(birdSprites[Resources.random(2)],this));
					parachuteDelay = 300+Resources.random(300);
				}
			}

			// keep moving the cursor while a direction key is held
			if (scrollDir != 0) {
				// Repeats the cursor-mode move rules from keyPressed: moving up scrolls when the
				// cursor would come within 64 px of the view top. E.g. cursor 96, scroll 64: the
				// cursor becomes 64, 64 - 64 = 0 is under 64, so the scroll drops to 32.
				if (scrollTicks >= 5) {
					switch (scrollDir) {
					case 1:
						if (cursorY >= 32) {
							cursorY -= 32;
							if ((cursorY - scrollY) < 64 && (scrollY >= 32)) {
								scrollY -= 32;
							}
						}
						break;
					case 2:
						if (cursorY + 32 <= (map.getHeight() - 32)) {
							cursorY += 32;
							if ((scrollY + 320 - cursorY - 32) < 64 && (scrollY + 320 <= map.getHeight() - 32)) {
								scrollY += 32;
							}
						}
						break;
					case 3:
						if (cursorX >= 32) {
							cursorX -= 32;
							if ((cursorX - scrollX) < 64 && (scrollX >= 32)) {
								scrollX -= 32;
							}
						}
						break;
					case 4:
						if (cursorX + mapCursorAnim.getWidth() <= (map.getWidth() - 32)) {
							cursorX += 32;
							if ((scrollX + 240 - cursorX - 32) < 32 && (scrollX + 240 <= map.getWidth() - 32)) {
								scrollX += 32;
							}
						}
						break;
					}
				}
				scrollTicks++;
			} else {
				scrollTicks = 0;
			}
			
			// Win: all waves cleared, funds left and no enemies alive.
			if(waveInfo.isCleared() && funds>0 && enemies.isEmpty()){
				setState(5);
			}

			hintsOn = session.save.isHintOn();
			
			// The crate timer stops at spawnDelay, so the equality test above keeps firing until a
			// crate is placed.
			if((session.save.getProgress() > 0 || currentStage==8) && spawnTimer<spawnDelay && !overlayActive){
				spawnTimer ++;
			}
			parachuteTimer++;
			tickerPos ++;
			break;

		case 4:
			// Once the intro animation ends, the lost dialog switches to action 2, which shows the
			// prompt and lets a key leave.
			if (dialogAnim.isDone()) {
				if (dialogAnim.getAction() != 2) {
					dialogAnim.setAction(2);
				}
			}
			session.tick++;
			break;

		case 5:
			if (dialogAnim.isDone()) {
				if (dialogAnim.getAction() != 3) {
					dialogAnim.setAction(3);
				}
			}
			session.tick++;
			break;
			
		case 9:
			session.tick++;
			break;
			
		case 10:
			session.tick++;
			break;
			
		}
		
		// finish the mini map open and close animations
		if (mapFrameAnim.getAction() == 2) {
			if (session.tick-lastTickMark == 3) {
				mapFrameAnim.setAction(1);
				lastTickMark = 0;
			}
		}
		
		if(mapFrameAnim.getAction()==3){
			if (session.tick-lastTickMark == 3) {
				mapFrameAnim.setAction(0);
				lastTickMark = 0;
			}
		}
	}

	public final void keyPressed(int k) {
		// The overlay gets the key first; if it returns true the key stops there.
		boolean overlayDispatch = false;
		if (!overlayActive) {
			overlayDispatch = false;
		} else {
			if (overlay != null) {
				if (overlay.keyPressed(k)) {
					overlayDispatch = true;
				} else {
					overlayDispatch = false;
				}
			}
		}

		if (!overlayDispatch) {
			// While the ready dialog shows, only confirm (-6, -5 and 53, the code of '5') and
			// cancel (-7) act, and every key returns here.
			if (showConfirm) {
				switch (k) {
				case -6:
				case -5:
				case 53:
					switch (state) {
					case 1:
						if(towerAnim != null){
							towerAnim = null;
						}
						// drop the resources of units that were not picked
						for(int i=0;i<12;i++){
							if(!owned[i]){
								if(towerSprites[i]!=null){
									towerSprites[i] = null;
								}
								if(towerImgs[i]!=null){
									towerImgs[i] = null;
								}
							}
						}
						// Asks the VM to collect the dropped unit art before the battle starts.
						System.gc();
						// Progress 1 outside stage 8 shows the tip pages first; otherwise play
						// starts at once in cursor mode.
						if (session.save.getProgress() == 1 && currentStage != 8) {
							setState(10);
						} else {
							setState(0);
							setBuildMode(0);
						}
						showConfirm = false;
						break;
					}
					break;
				case -7:
					switch (state) {
					case 1:
						showConfirm = false;
						break;
					}
					break;
				}
				return;
			}

			switch (state) {

			case 0:
				if (k == 55) { // Key "7"
					// Toggling the enemy info also restarts its scrolling text.
					textAnim = 0;
					if (showInfo) {
						showInfo = false;
					} else {
						showInfo = true;
					}
				}
				
				switch (buildMode) {
				case 0:
					switch (k) {
					// Keys -1 to -4 share cases with '2', '8', '4' and '6' as up, down, left and
					// right. Only the first press moves; update repeats the move while scrollDir
					// stays set.
					case -1:
					case '2':
						if (scrollDir == 0) {
							scrollDir = 1;
							if (cursorY >= 32) {
								cursorY -= 32;
								if ((cursorY - scrollY) < 64 && (scrollY >= 32)) {
									scrollY -= 32;
								}
							}
						}
						break;
					case -2:
					case '8':
						if (scrollDir == 0) {
							scrollDir = 2;
							// Down stops on the last tile row: before the move, cursorY + 32 must
							// be at most the map height - 32.
							if (cursorY + 32 <= (map.getHeight() - 32)) {
								cursorY += 32;
								if ((scrollY + 320 - cursorY - 32) < 64 && (scrollY + 320 <= map.getHeight() - 32)) {
									scrollY += 32;
								}
							}
						}
						break;
					case -3:
					case '4':
						if (scrollDir == 0) {
							scrollDir = 3;
							if (cursorX >= 32) {
								cursorX -= 32;
								if ((cursorX - scrollX) < 64 && (scrollX >= 32)) {
									scrollX -= 32;
								}
							}
						}
						break;
					case -4:
					case '6':
						if (scrollDir == 0) {
							scrollDir = 4;
							if (cursorX + mapCursorAnim.getWidth() <= (map.getWidth() - 32)) {
								cursorX += 32;
								if ((scrollX + 240 - cursorX - 32) < 32 && (scrollX + 240 <= map.getWidth() - 32)) {
									scrollX += 32;
								}
							}
						}
						break;
					case -6:
						setState(9);
						break;
					case -7:
					case -5:
					case '5':
						// On a tile marked 15 the key acts on selectedTower: a crate (type 12)
						// aged at least 50 is collected, and any other ready unit opens the unit
						// menu. On a free tile the build menu opens.
						if (this.isOccupied(cursorX, cursorY)) {
							switch (selectedTower.getType()) {
							case 12:
								// pick up a supply crate
								if(selectedTower.isSelected() && selectedTower.age>=50){
									towers.remove(selectedTower);
									freeTile(cursorX, cursorY);
									// The crate reward is 50 plus Resources.random(100 + 15 *
									// wave); at wave 4 the bound passed is 160. Two effects
									// follow: type 4 at the tile centre and type 6 carrying the
									// amount.
									int ii = 50+Resources.random(100+(15*waveInfo.wave));
									hud.addMoney(ii);
									effects.add(new Effect(this, (byte)4, cursorX+16, cursorY+16));
									effects.add(new Effect(this, (byte)6, cursorX, cursorY,ii));
								}
								break;
							default:
								if (selectedTower.isSelected()) {
									if (selectedTower.isReady()) {
										setState(3);
									}
								}
								break;
							}
						}else{
							setState(2);
						}
						break;
					case '*':
                        // Land purchase exists only in stage 8.
                        if(currentStage == 8) {
                            setState(11);
                        }
						break;
					case '0':
						toggleMiniMap();
						break;
					}
					break;

				case 1:
					switch (k) {
					// Placement scrolls with a 32 px margin instead of 64 when moving up or left.
					case -1:
					case '2':
						if (scrollDir == 0) {
							scrollDir = 1;
							if (cursorY >= 32) {
								cursorY -= 32;
								if ((cursorY - scrollY) < 32 && (scrollY >= 32)) {
									scrollY -= 32;
								}
							}
						}
						break;
					case -2:
					case '8':
						if (scrollDir == 0) {
							scrollDir = 2;
							// Down and right stop one tile earlier than in cursor mode, e.g. down
							// needs cursorY + 32 <= height - 64, so a two-tile-tall unit at the
							// cursor still fits on the map.
							if (cursorY + 32 <= (map.getHeight() - 64)) {
								cursorY += 32;
								if ((scrollY + 320 - cursorY - 32) < 32 && (scrollY + 320 <= map.getHeight() - 32)) {
									scrollY += 32;
								}
							}
						}
						break;
					case -3:
					case '4':
						if (scrollDir == 0) {
							scrollDir = 3;
							if (cursorX >= 32) {
								cursorX -= 32;
								if ((cursorX - scrollX) < 32 && (scrollX >= 32)) {
									scrollX -= 32;
								}
							}
						}
						break;
					case -4:
					case '6':
						if (scrollDir == 0) {
							scrollDir = 4;
							if (cursorX + mapCursorAnim.getWidth() <= (map.getWidth() - 64)) {
								cursorX += 32;
								if ((scrollX + 240 - cursorX - 32) < 0 && (scrollX + 240 <= map.getWidth() - 32)) {
									scrollX += 32;
								}
							}
						}
						break;
					// Cancels placement without spending anything.
					case -7:
						setState(0);
						setBuildMode(0);
						break;
					case -6:
					case -5:
					case '5':
						// Confirm re-checks the footprint, leaves placement mode, then charges
						// money and population; when both succeed the unit is added and every tile
						// of its footprint is marked 15, using the same type groups as canPlace
						// and the sell code.
						if (canPlace(cursorX, cursorY) && !overlapsOccupied(cursorX, cursorY)) {
							setBuildMode(0);
							byte type = slots[slotIndex];
							if (hud.spendMoney(Tower.getPrice(type)) && hud.usePopulation(Tower.getPopulation(type))) {
								towers.add(new Tower(type, this, cursorX, cursorY));
								switch (slots[slotIndex]) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 10:
								case 11:
									occupyTile(cursorX, cursorY);
									break;
								case 5:
								case 7:
								case 8:
								case 9:
									occupyTile(cursorX, cursorY);
									occupyTile(cursorX, cursorY + 32);
									occupyTile(cursorX + 32, cursorY);
									occupyTile(cursorX + 32, cursorY + 32);
									break;
								case 6:
									occupyTile(cursorX, cursorY);
									occupyTile(cursorX, cursorY + 32);
									break;
								}
							}
							// The placement preview animation is dropped whether or not the
							// purchase went through.
							projAnim = null;
                            System.gc();
						}
						break;
					case '0':
						toggleMiniMap();
						break;
					}
					break;
				}
				break;

			case 1:
				// Any key in the loadout picker restarts the scrolling text.
				textAnim = 0;
				switch (k) {
				case -7:
					// Back from the slot row leaves the stage (stage 8 to screen 2, others to
					// loading screen 16 with target 8); back from the grid returns to the slots.
					if (inSlots) {
						if (currentStage == 8) {
							display.setScreen((byte) 2);
						} else {
							display.setScreen((byte) 16);
							display.loadTarget = 8;
							display.loadScene = GameData.NEXT_SCENE;
						}
					} else {
						inSlots = true;
					}
					break;
				case -6:
				case '5':
				case -5:
					if (!inSlots) {
						// Picking a type that is unlocked and in no other slot frees the slot's
						// old type, stores the new one, and moves slotSel to the first empty slot,
						// or to the OK cell 6 when none is empty.
						if (!owned[gridSel] && session.save.getUnlocked()[gridSel]) {
							if(equipped[slotSel]!=-1){
								owned[equipped[slotSel]] = false;
							}
							equipped[slotSel] = gridSel;
							owned[gridSel] = true;
							inSlots = true;
							for (int i = 0; i < session.save.getSlotCount(); i++) {
								if (equipped[i] == -1) {
									slotSel = (byte) i;
									break;
								}
								slotSel = 6;
							}
						} else {
							// Otherwise a popup explains why: locked, or already in another slot;
							// picking the slot's own type just returns to the slots.
							if (!session.save.getUnlocked()[gridSel]) {
								showNotOpen = true;
							} else if (gridSel != equipped[slotSel]) {
								showSelected = true;
							} else {
								inSlots = true;
							}
						}
						break;
					}
					// On a usable slot the grid opens on the first unlocked type not yet picked,
					// or on 0 if there is none.
					if (slotSel < 6 && slotSel < session.save.getSlotCount()) {
						inSlots = false;
						gridSel = 0;
						for (int i = 0; i < 12; i++) {
							if (!owned[i] && session.save.getUnlocked()[i]) {
								gridSel = (byte) i;
								break;
							}
						}
					} else if(slotSel == 6){
						// OK packs the owned types in ascending order into slots and saves them as
						// the loadout, with -1 past the slot count. Owned types 1, 4 and 7 give
						// slots 1, 4, 7, -1, -1, -1.
						showConfirm = true;
						int savedPicks = 0;
						for(int z=0;z<12;z++){
							if(owned[z]){
								slots[savedPicks]=(byte) z;
								savedPicks++;
							}
						}
						byte pewpew[] = new byte[session.save.getLoadout().length];
						for(int kk=0;kk < session.save.getLoadout().length;kk++){
							if(kk<session.save.getSlotCount()){
								pewpew[kk] = slots[kk];
							}else{
								pewpew[kk] = (byte)(-1);
							}
						}
						session.save.setLoadout(pewpew);
						session.tick = 0;
					}
					break;
				case -1:
				case '2':
					if (!inSlots) {
						// Up and down wrap rows on the 4-wide grid: row 0 goes to row 2 by adding
						// 8, and row 2 to row 0 by subtracting 8.
						if (gridSel > 3) {
							gridSel -= 4;
						} else if (gridSel <= 3) {
							gridSel += 8;
						}
					}
					break;
				case -2:
				case '8':
					if (!inSlots) {
						if (gridSel < 8) {
							gridSel += 4;
						} else if (gridSel > 7) {
							gridSel -= 8;
						}
					}
					break;
				case -3:
				case '4':
					if (!inSlots) {
						// Left and right on the grid step through 0 to 11 and wrap at both ends.
						if (gridSel > 0) {
							gridSel--;
						} else if (gridSel <= 0) {
							gridSel = 11;
						}
					}
					if (inSlots) {
						// On the slot row, left from slot 0 wraps to the OK cell, or to slot 5
						// while nothing is equipped, so OK cannot be reached with an empty
						// loadout.
						if (slotSel > 0) {
							slotSel--;
						} else if (slotSel <= 0) {
							if(isLoadoutEmpty()){
								slotSel = 5;
							}else{
								slotSel = 6;
							}
						}
					}
					break;
				case -4:
				case '6':
					if (!inSlots) {
						if (gridSel < 11) {
							gridSel++;
						} else if (gridSel >= 11) {
							gridSel = 0;
						}
					}
					if (inSlots) {
						if(isLoadoutEmpty()){
							if (slotSel < 5) {
								slotSel++;
							} else if (slotSel >= 5) {
								slotSel = 0;
							}
						}else{
							if (slotSel < 6) {
								slotSel++;
							} else if (slotSel >= 6) {
								slotSel = 0;
							}
						}
					}
					break;
				}
				// The preview follows the grid type in grid mode, otherwise the equipped type of
				// the slot under the cursor.
				if (towerSprites[gridSel] != null && !inSlots) {
					towerAnim = new Animator(towerSprites[gridSel]);
				} else if(slotSel < 6 && equipped[slotSel] >= 0 && towerSprites[equipped[slotSel]] != null && inSlots){
					towerAnim = new Animator(towerSprites[equipped[slotSel]]);
				}
				break;
				
			case 2:

				textAnim = 0;
				switch (k) {
				case -6:
				case '5':
				case -5:
					// The type must cost no more than the money and fit under the population cap;
					// then placement mode starts with that unit's sprite and range. Nothing is
					// charged until the unit is placed.
					byte type = slots[slotIndex];
					if (type >= 0) {
						if (Tower.getPrice(type) <= hud.getMoney()) {
							if (Tower.getPopulation(type) + hud.getPopulation() <= hud.getPopulationCap()) {
								setState(0);
								setBuildMode(1);
								projAnim = new Animator(this.towerSprites[type]);
								pendingType = Tower.getRange(type);
							} else {
								showPopDone = true;
							}
						} else {
							showNoMoney = true;
						}
					}
					break;
				case -2:
				case '8':
					// Down moves one row (+2) and wraps from the bottom row (4, 5) to the top
					// (-4); up is the reverse, and left or right toggles between the two columns
					// of the row.
					if (slotIndex >= 4) {
						slotIndex -=4;
					}else{
						slotIndex +=2;
					}
					break;
				case -1:
				case '2':
					if (slotIndex <= 1) {
						slotIndex = (byte) (4 + slotIndex);
					}else{
						slotIndex -=2;
					}
					break;
				case -3:
				case -4:
				case '4':
				case '6':
					if(slotIndex%2==0){
						slotIndex +=1;
					}else{
						slotIndex -=1;
					}
					break;
				case -7:
					setState(0);
					break;
				}
				// The preview follows the new cell when it holds a type.
				if(slots[slotIndex]>=0){
					towerAnim = new Animator(towerSprites[slots[slotIndex]]);
				}
				break;

			case 3:
				textAnim = 0;
				switch (k) {
				case -1:
				case '2':
					// Up and down cycle buyIndex through 0, 1 and 2, wrapping at both ends.
					if (buyIndex > 0) {
						buyIndex--;
					} else {
						buyIndex = 2;
					}
					break;
				case -2:
				case '8':
					if (buyIndex < 2) {
						buyIndex++;
					} else {
						buyIndex = 0;
					}
					break;
				case -6:
				case '5':
				case -5:
					switch (buyIndex) {
					case 0: // sell
						// Selling refunds getSellPrice, returns the unit's population, frees every
						// tile of its footprint using the same type groups as placement, removes
						// it and shows a sell effect at its centre.
						hud.addMoney(selectedTower.getSellPrice());
						hud.freePopulation(Tower.getPopulation(selectedTower.getType()));
						int newX = selectedTower.getX();
						int newY = selectedTower.getY();
						byte type = selectedTower.getType();

						switch (type) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 10:
						case 11:
							freeTile(newX,newY);
							break;
						case 5:
						case 7:
						case 8:
						case 9:
							freeTile(newX,newY);
							freeTile(newX,newY+32);
							freeTile(newX+32,newY);
							freeTile(newX+32,newY+32);
							break;
						case 6:
							freeTile(newX,newY);
							freeTile(newX,newY+32);
							break;
						}
						towers.remove(selectedTower);
						effects.add(new Effect(this, (byte)4, selectedTower.getCenterX(), selectedTower.getCenterY()));
						setState(0);
						setBuildMode(0);
						break;

					case 1: // upgrade
						// Upgrading charges getUpgradeCost and sets the unit's status to 2; too
						// little money shows the popup and keeps the menu open.
						if(selectedTower.getUpgradeCost()<= hud.getMoney()) {
							int cost = selectedTower.getUpgradeCost();
							if(hud.spendMoney(cost)) {
								selectedTower.setStatus(2);
								setState(0);
								setBuildMode(0);
							}
						}else{
							showNoMoney = true;
						}
						break;
					}
					break;
                case -7:
                    setState(0);
                    if (buildMode != 0) {
                        setBuildMode(0);
                    }
					break;
				}
				break;

			case 4: 
				// The first key skips the lost animation to action 2; the next saves (the extra
				// save in stage 8), writes record 2, clears record 1 and goes to screen 2.
				if (dialogAnim.getAction() == 2) {
                    if (currentStage == 8) {
                        session.save.saveExtra();
                    } else {
                        session.save.saveNormal();
                    }
					session.writeRecord((byte) 2);
					session.clearRecord((byte) 1);
					display.setScreen((byte) 2);
				} else {
					dialogAnim.setAction(2);
				}
				break;

			case 5:
				// The first key skips to action 3; the next marks the stage cleared. Stage 7 with
				// progress at least 7 ends the campaign: it sets the finished and bonus flags the
				// first time, goes to screen 19, and resets progress and the save after writing
				// records. Other stages advance progress and load the next scene through screen
				// 16.
				if (dialogAnim.getAction() == 3) {
					session.save.cleared[currentStage]=true;
					if (session.save.getProgress() >= 7 && currentStage==7) {
						if(!session.save.isFinished()){
							session.save.setFinished(true);
							session.save.setBonusOpen(true);
						}
						display.setScreen((byte) 19);
						session.save.resetProgress();
						session.writeRecord((byte) 1);

                        if (currentStage == 8) {
                            session.save.saveExtra();
                        } else {
                            session.save.saveNormal();
                        }
						session.writeRecord((byte) 2);
						session.save.reset();
					} else {
						display.setScreen((byte) 16);
						display.loadTarget = 8;
						display.loadScene = GameData.NEXT_SCENE;
						session.save.advanceStage();
						session.save.setStageStarted(true);
                        display.getData().writeRecord((byte) 1);
						session.save.setFirstRun(false);
                        session.save.saveNormal();
						session.writeRecord((byte) 2);
					}
				} else {
					dialogAnim.setAction(3);
				}
				break;

			case 9: // ingame menu
				switch (k) {
				// Back closes the pause menu from the main list and returns to the main list from
				// any other page.
				case -7:
					switch (menuMode) {
					case 0:
						setState(0);
						setBuildMode(0);
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						setMenuMode((byte) 0);
						break;
					}
					break;
				case -6:
				case -5:
				case '5':
					switch (menuMode) {
					case 0: // Pause menu
						switch (menuSel) {
						case 0: // Continue
							// Continue returns to the state before the pause; setState then stores
							// 9 as prevState.
							setState(prevState);
							break;
						case 1: // Restart
							setMenuMode((byte) 1);
							break;
						case 2: // Help
							setMenuMode((byte) 3);
							break;
						case 3: // Options
							setMenuMode((byte) 4);
							break;
						case 4: // Quit
							setMenuMode((byte) 2);
							break;
						}
                        break;
					case 1: // Confirm restart
                        // Restart reloads through loading screen 16 with target 6.
                        display.setScreen((byte) 16);
						display.loadTarget = 6;
						display.loadScene = GameData.NEXT_SCENE;
						break;
					case 2: // Confirm return to menu
                        display.setScreen((byte) 2);
						session.step = 0;
						break;
					case 3: // Help
						setMenuMode((byte) 0);
						break;
					case 4: // options
						// Confirm on options acts as a left press, toggling the selected option.
						keyPressed(-3);
						break;
					}
					break;
				case -1:
				case '2':
				    switch (menuMode) {
                    case 1:
                    case 2:
                        break;
                    case 3:
                        // Help scrolls one line at a time, bounded so the window stays between the
                        // first and the last line.
                        if (helpScroll > 0) {
                        	--helpScroll;
                        }
                        break;
                    case 4:
                        // Options has two rows, so up and down both flip between them.
                        switch (menuSel) {
                            case 0:
                                menuSel = 1;
                                break;
                            case 1:
                                menuSel = 0;
                                break;
                        }
                        break;
                    default:
                        // The main list wraps from the first item to the last of menuCount items.
                        if (menuSel > 0) {
                            --menuSel;
                        } else {
                            menuSel = (byte) (menuCount - 1);
                        }
                        break;
                    }
					break;
				case -2:
				case '8':
					switch (menuMode) {
					case 1:
					case 2:
						break;
					case 3:
						if (helpScroll + helpLines < helpTexts[helpPage].length) {
							++helpScroll;
						}
						break;
					case 4:
                        switch (menuSel) {
                            case 0:
                                menuSel = 1;
                                break;
                            case 1:
                                menuSel = 0;
                                break;
                        }
                        break;
					default:
						if (menuSel < (menuCount - 1)) {
							++menuSel;
						} else {
							menuSel = 0;
						}
						break;
					}
					break;
				case -4:
				case '6':
					switch (menuMode) {
					case 3:
						// Left and right cycle help pages 0 to 2 and restart the page at its top.
						if (helpPage < 2) {
							++helpPage;
						} else {
							helpPage = 0;
						}
						helpScroll = 0;
						break;
					case 4:
						switch (menuSel) {
                            case 0:
                                // The sound toggle stops or starts music track 1 together with the
                                // flag; the guide toggle decides whether the ticker is drawn.
                                if (session.soundOn) {
                                    session.stopMusic((byte) 1);
                                    session.soundOn = false;
                                } else {
                                    session.soundOn = true;
                                    session.playMusic((byte) 1);
                                }
                                break;
							case 1:
								if (session.save.isGuideOff()) {
									session.save.setGuideOff(false);
								} else {
									session.save.setGuideOff(true);
								}
								break;
						}
						break;
					}
					break;
				case -3:
				case '4':
					switch (menuMode) {
					case 3:
						if (helpPage > 0) {
							--helpPage;
						} else {
							helpPage = 2;
						}
						helpScroll = 0;
						break;
					case 4:
						switch (menuSel) {
                            case 0:
                                if (session.soundOn) {
                                    session.stopMusic((byte) 1);
                                    session.soundOn = false;
                                } else {
                                    session.soundOn = true;
                                    session.playMusic((byte) 1);
                                }
                                break;
							case 1:
								if (session.save.isGuideOff()) {
									session.save.setGuideOff(false);
								} else {
									session.save.setGuideOff(true);
								}
								break;
						}
						break;
					}
					break;
				} // end switch code

				break;

				case 10:
					switch(k){
					case -6:
					case -5:
					case 53:
						// Each confirm shows the next tip page; pressing while on page 2 or later
						// starts play.
						if(session.step>=2){
							setState(0);
							setBuildMode(0);
						}
						session.tick = 0;
						session.step++;
						break;
					}

					break;

					case 11: // buy more land in stage 8
						switch(k){
						case -6:
							// Buying spends the price and raises the population cap by 5; either
							// way the dialog closes.
							if(hud.getMoney() >= hud.getExpansionPrice()){
								hud.spendMoney(hud.getExpansionPrice());
								hud.raisePopulationCap(5);
							}else{
								showNoMoney = true;
							}
							setState(0);
							break;
						case -7:
							setState(0);
							break;
						}

						break;

			}
		}
	}

	public final void keyReleased(int k) {
		// Releasing any key in map play stops the held-direction repeat.
		switch (state) {
		case 0:
			scrollDir = 0;
			break;
		}

	}

	// == Drawing methods ==
	
	// notice shown while a fresh supply crate is on the map
	private void drawSupplyNotice(Graphics g) {

		Tower battleship = null;

		// Uses the first crate in the unit list; the notice stays up while its age is under 100.
		for (int i = 0; i < towers.size(); i++) {
			Tower t = (Tower) towers.get(i);
			if (t.getType() == 12) {
				battleship = t;
				break;
			}
		}

		if(battleship!=null){
			if(battleship.age<100){
				Renderer.drawOutlinedString(g,"Ti\u1ebfp t\u1ebf \u0111\u1ebfn!",230,30,0xff00,0,24);
			}
		}
	}

	// scrolling tips ticker above the bottom status bar
	private void drawTicker(Graphics g) {
		// The panel sits right-aligned on the bottom bar; the clip from x 127, 109 px wide, keeps
		// the text inside it, and the full-screen clip is restored afterwards.
		Ui.drawPanel(g,240, 320 - statusBar1.getHeight(), 117, GameView.fontHeight+5,36);
		g.setClip(0x7f, 320 - statusBar1.getHeight() - GameView.fontHeight-5, 0x6d, GameView.fontHeight+5);
		Renderer.drawString(g,tickerText, 240 - tickerPos * tickerSpeed, 320 - statusBar1.getHeight() - 2, 0xffff00, Graphics.BOTTOM + Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
		// Wraps once the text has scrolled out; see tickerCycle for the count.
		if (tickerPos >= tickerCycle) {
			tickerPos = 0;
		}
	}

	// unit preview on the monitor with its name
	private void drawUnitPreview(Graphics g, byte type, int x, int y) {
        // Types outside 0 to 11, such as an empty -1 slot, draw nothing. Otherwise towerAnim must
        // already hold this type's sprite; each type has its own still action and offset inside
        // the monitor.
        if (type<0 || type>11) {
            return;
        }
		Renderer.drawImage(g,monitorImg,x + 36,y + 25,3);
		Renderer.drawImage(g,shadowImg,x + 36,y + 35,3);
		switch (type) {

		case 0:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 20,y + 10);
			break;
		case 1:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 20,y + 10);
			break;
		case 2:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 20,y + 10);
			break;
		case 3:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 20,y + 10);
			break;
		case 4:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 20,y + 10);
			break;
		case 5:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 5,y);
			break;
		case 6:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 28,y - 15);
			break;
		case 7:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x,y - 10);
			break;
		case 8:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 15,y);
			break;
		case 9:
			if(towerAnim.getAction()!=1){
				towerAnim.setAction(1);
			}
	        towerAnim.drawStill(g,x ,y);
			break;
		case 10:
			if(towerAnim.getAction()!=0){
				towerAnim.setAction(0);
			}
	        towerAnim.drawStill(g,x + 20,y + 20);
			break;
		case 11:
			if(towerAnim.getAction()!=6){
				towerAnim.setAction(6);
			}
	        towerAnim.drawStill(g,x + 20,y + 10);
			break;
		}
		Renderer.drawImage(g,towerTextImgs[type],x + 36,y - 15,3);
	}
	
	// fire range overlay of the unit being placed
	private void drawFireRange(byte range, Graphics g, int x, int y, byte unitType) {
        // Top-left of the range mask: the cursor's screen position plus 6, minus range tiles; with
        // range 3 and the cursor at screen 96,160 that is 6,70. Each true cell draws fireRangeImg
        // one 32 px tile further.
        int xx = x - scrollX + 6 - (range<<5);
        int yy = y - scrollY + 6 - (range<<5);
		boolean[][] fireRange = Tower.buildRangeMask(range,Tower.getRangeWidth(unitType),Tower.getRangeHeight(unitType));
		for (int i0 = 0; i0 < fireRange.length; i0++) {
			for (int j0 = 0; j0 < fireRange[0].length; j0++) {
				if (fireRange[i0][j0]) {
					Renderer.drawImage(g,fireRangeImg,xx + (i0 << 5),yy + (j0 << 5),0);
				}
			}
		}
	}
	
	// description text of a unit type
	private void drawUnitInfo(Graphics g, byte type) {
		// Fixed description text per type; other values, such as -1, draw nothing.
		switch (type) {

		case 0:
			Ui.drawScrollText(g, "Junior \u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u th\u00f4ng th\u01b0\u1eddng. t\u1ea5n c\u00f4ng: tr\u00ean kh\u00f4ng/m\u1eb7t \u0111\u1ea5t. t\u1ed1c \u0111\u1ed9: s\u1ee9c t\u1ea5n c\u00f4ng b\u00ecnh th\u01b0\u1eddng. Ph\u1ea1m vi: 3. chi\u1ebfm d\u00e2n s\u1ed1: 1. chi\u1ebfm \u0111\u1ea5t: m\u1ed9t m\u1ea1ng l\u01b0\u1edbi", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 1:
			Ui.drawScrollText(g, "\u0111\u01a1n v\u1ecb ch\u00ednh t\u1ed1c \u0111\u1ed9 cao. t\u00ednh n\u0103ng: t\u00ea li\u1ec7t. t\u1ea5n c\u00f4ng: b\u1ea7u tr\u1eddi / m\u1eb7t \u0111\u1ea5t. l\u1ef1c t\u1ea5n c\u00f4ng r\u1ea5t nhanh. ph\u1ea1m vi: 3. chi\u1ebfm d\u00e2n s\u1ed1. chi\u1ebfm m\u1eb7t \u0111\u1ea5t: m\u1ed9t m\u1ea1ng l\u01b0\u1edbi", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 2:
			Ui.drawScrollText(g, "\u0111v\u1ecb h\u1ea1ng trung: thi\u1ec7t h\u1ea1i t\u1ea5n c\u00f4ng m\u1ed9t khu v\u1ef1c nh\u1ecf. t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng m\u1eb7t \u0111\u1ea5t: ch\u1eadm. s\u1ee9c t\u1ea5n c\u00f4ng cao h\u01a1n: 4. chi\u1ebfm d\u00e2n s\u1ed1: 1. chi\u1ebfm \u0111\u1ea5t: m\u1ed9t m\u1ea1ng l\u01b0\u1edbi", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 3:
			Ui.drawScrollText(g, "\u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u t\u1ed1c \u0111\u1ed9 cao. t\u00ednh n\u0103ng: l\u00e0m ch\u1eadm s\u1ef1 t\u1ea5n c\u00f4ng. T\u1ea5n c\u00f4ng: tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t. t\u1ed1c \u0111\u1ed9: nhanh. l\u1ef1c l\u01b0\u1ee3ng t\u1ea5n c\u00f4ng: cao .ph\u1ea1m vi: 4. chi\u1ebfm s\u1ed1 d\u00e2n: 2. chi\u1ebfm m\u1eb7t \u0111\u1ea5t: m\u1ed9t m\u1ea1ng l\u01b0\u1edbi", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 4:
			Ui.drawScrollText(g, "\u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u s\u00e1t th\u01b0\u01a1ng cao. t\u1ea5n c\u00f4ng: tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t: l\u1ef1c t\u1ea5n c\u00f4ng r\u1ea5t ch\u1eadm. ph\u1ea1m vi r\u1ea5t cao. d\u00e2n s\u1ed1 chi\u1ebfm 8. chi\u1ebfm m\u1eb7t \u0111\u1ea5t: m\u1ed9t m\u1ea1ng l\u01b0\u1edbi", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 5:
			Ui.drawScrollText(g, "\u0111v\u1ecb chi\u1ebfn \u0111\u1ea5u th\u00f4ng th\u01b0\u1eddng. T\u00ednh n\u0103ng: m\u1eb7t \u0111\u1ea5t. t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng: s\u1ee9c t\u1ea5n c\u00f4ng ch\u1eadm: ph\u1ea1m vi r\u1ea5t cao: 5. chi\u1ebfm d\u00e2n s\u1ed1: 4 chi\u1ebfm m\u1eb7t \u0111\u1ea5t: b\u1ed1n \u00f4", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 6:
			Ui.drawScrollText(g, "\u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u th\u00f4ng th\u01b0\u1eddng. t\u00ednh n\u0103ng: m\u1eb7t \u0111\u1ea5t. t\u1ea5n c\u00f4ng: tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t. T\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng: Ch\u1eadm. ph\u1ea1m vi t\u1ea5n c\u00f4ng: 6. chi\u1ebfm d\u00e2n s\u1ed1: 4. chi\u1ebfm m\u1eb7t \u0111\u1ea5t: hai \u00f4", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 7:
			Ui.drawScrollText(g, "\u0110v\u1ecb chi\u1ebfn \u0111\u1ea5u t\u1ed1c \u0111\u1ed9 cao. t\u00ednh n\u0103ng: ph\u00e1 gi\u00e1p. tr\u00ean kh\u00f4ng / m\u1eb7t \u0111\u1ea5t. t\u1ed1c \u0111\u1ed9: nhanh. Ph\u1ea1m vi: 4. d\u00e2n s\u1ed1 chi\u1ebfm: 4. chi\u1ebfm m\u1eb7t \u0111\u1ea5t: b\u1ed1n \u00f4", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 8:
			Ui.drawScrollText(g, "\u0110v\u1ecb chi\u1ebfn \u0111\u1ea5u ti\u00ean ti\u1ebfn t\u1ed1c \u0111\u1ed9 cao.t\u1ea5n c\u00f4ng m\u1eb7t \u0111\u1ea5t tr\u00ean kh\u00f4ng. T\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng: nhanh. ph\u1ea1m vi: 4. chi\u1ebfm d\u00e2n s\u1ed1: 4. chi\u1ebfm \u0111\u1ea5t: b\u1ed1n \u00f4", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 9:
			Ui.drawScrollText(g, "\u0111\u01a1n v\u1ecb chi\u1ebfn \u0111\u1ea5u ch\u1eadm thi\u1ec7t h\u1ea1i cao. t\u00ednh n\u0103ng: m\u1eb7t \u0111\u1ea5t. t\u1ea5n c\u00f4ng tr\u00ean b\u1ea7u tr\u1eddi /  m\u1eb7t \u0111\u1ea5t.t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng: ch\u1eadm. Ph\u1ea1m vi: cao.12 chi\u1ebfm d\u00e2n s\u1ed1: 6 chi\u1ebfm m\u1eb7t \u0111\u1ea5t: 4 \u00f4", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 10:
			Ui.drawScrollText(g, "\u0110\u01a1n v\u1ecb ti\u1ebfp t\u1ebf. t\u00ednh n\u0103ng: s\u1ea3n xu\u1ea5t v\u00e0ng: 80 v\u00e0ng ch\u00f4 m\u1ed7i l\u1ea7n ti\u1ebfp t\u1ebf. chi\u1ebfm d\u00e2n s\u1ed1 : 2 chi\u1ebfm m\u1eb7t \u0111\u1ea5t: m\u1ed9t m\u1ea1ng l\u01b0\u1edbi", 25, 227, 190, 56, textAnim++,0xffff);
			break;

		case 11:
			Ui.drawScrollText(g, "\u0110\u01a1n v\u1ecb anh h\u00f9ng.t\u00ednh n\u0103ng l\u00e0m cho\u00e1ng: t\u1ea5n c\u00f4ng cao, t\u1ea5n c\u00f4ng: B\u1ea7u tr\u1eddi /m\u1eb7t \u0111\u1ea5t. t\u1ed1c \u0111\u1ed9 t\u1ea5n c\u00f4ng:cao. l\u1ef1c t\u1ea5n c\u00f4ng nhanh. kho\u1ea3ng: 4 d\u00e2n s\u1ed1. chi\u1ebfm m\u1eb7t \u0111\u1ea5t: m\u1ed9t m\u1ea1ng l\u01b0\u1edbi", 25, 227, 190, 56, textAnim++,0xffff);
			break;
		}

	}
	
	// mini map frame, and when open the tiles, units, enemies and view rectangle
	private void drawMiniMap(Graphics g) {
		// The frame is always drawn; its contents only while the map is fully open (action 1).
		mapFrameAnim.draw(g,0, 15);
		if (mapFrameAnim.getAction() == 1) {
			for (int z = 0; z < map.getCols(); z++) {
				for (int zz = 0; zz < map.getRows(); zz++) {
					// Each tile becomes a 2 px square; values 1 to 10 are drawn, with cross
					// markers over 5 to 8 and over 9 in a second colour.
					if(map.getTile(z, zz) > 0 && map.getTile(z, zz) < 11){
						Renderer.fillRect(g,(z << 1) + 5 + mapOffsetX,(zz << 1) + 20 + mapOffsetY,2,2,0x9944);
						if(map.getTile(z,zz)>=5 && map.getTile(z,zz)<=8){
							Renderer.fillRect(g,(z << 1) + 5 + mapOffsetX - 1,(zz << 1) + 20 + mapOffsetY - 2,2,4,0xff00ff);
							Renderer.fillRect(g,(z << 1) + 5 + mapOffsetX - 2,(zz << 1) + 20 + mapOffsetY - 1,4,2,0xff00ff);
						}
						if(map.getTile(z, zz) == 9){
							Renderer.fillRect(g,(z << 1) + 5 + mapOffsetX - 1,(zz << 1) + 20 + mapOffsetY - 2,2,4,0xffff);
							Renderer.fillRect(g,(z << 1) + 5 + mapOffsetX - 2,(zz << 1) + 20 + mapOffsetY - 1,4,2,0xffff);
						}
					}
				}
			}
		}
		if(!towers.isEmpty() && mapFrameAnim.getAction()==1){
			for (int qq = 0; qq < towers.size(); qq++) {
				Tower t = (Tower)towers.get(qq);
				int ppx = t.getX();
				int ppy = t.getY();
				switch (t.getType()) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 10:
				case 11:
					// Map pixels scale by 2/32: a unit at x 320 lands at 20 + 5 + offset. Squares
					// are 2x2 for one-tile units, 4x4 for 2x2 units and 2x4 for type 6.
					Renderer.fillRect(g,ppx * 2 / 32 + 5 + mapOffsetX,ppy * 2 / 32 + 20 + mapOffsetY,2,2,0xf39800);
					break;
				case 5:
				case 7:
				case 8:
				case 9:
					Renderer.fillRect(g,ppx * 2 / 32 + 5 + mapOffsetX,ppy * 2 / 32 + 20 + mapOffsetY,4,4,0xf39800);
					break;
				case 6:
					Renderer.fillRect(g,ppx * 2 / 32 + 5 + mapOffsetX,ppy * 2 / 32 + 20 + mapOffsetY,2,4,0xf39800);
					break;
                case 12:
                    // Crate marker by age: animated under 114, a steady dot until 207, then a dot
                    // on even ages only.
                    if(t.age < 114) {
                        stageSelectAnim.draw(g,ppx * 2 / 32 + 5 + mapOffsetX,ppy * 2 / 32 + 20 + mapOffsetY);
                    } else if(t.age >= 114 && t.age < 208) {
                        Renderer.fillRect(g,ppx * 2 / 32 + 5 + mapOffsetX,ppy * 2 / 32 + 20 + mapOffsetY,2,2,0xffffff);
                    } else if(t.age >= 208) {// blinking
                        if(t.age%2==0) {
                            Renderer.fillRect(g,ppx * 2 / 32 + 5 + mapOffsetX,ppy * 2 / 32 + 20 + mapOffsetY,2,2,0xffffff);
                        }
                    }
                	break;
                default:
                	break;
				}
                // A selected, ready unit other than type 10 or a crate shows its range mask at 2
                // px per tile, clipped to the 80 px mini map area.
                if(t.getType()!=10 && t.isSelected() && t.isReady() && t.getType()!=12) {
                    int fireRoadX = ppx * 2 / 32 - 2*Tower.getRange(t.getType()) + mapOffsetX + 5;
                    int fireRoadY = ppy * 2 / 32 - 2*Tower.getRange(t.getType()) + mapOffsetY + 20;
                    boolean[][] frameFireRange = t.getRangeMask();
                    for(int pi=0;pi<frameFireRange.length;pi++) {
                        for(int pj=0; pj<frameFireRange.length; pj++) {
                            if(frameFireRange[pi][pj] && fireRoadX+(pi*2)>5 && fireRoadX+(pi*2)<85 && fireRoadY+(pj*2)>20 && fireRoadY+(pj*2)<100) {
                                Renderer.fillAlphaRect(g,fireRoadX+(pi*2),fireRoadY+(pj*2),2,2,0xa0e9,0x80);
                            }
                        }
                    }
                }
			}
		}
		if(!enemies.isEmpty() && mapFrameAnim.getAction()==1){
			for (int qqq = 0; qqq < enemies.size(); qqq++) {
				int ppx = ((Enemy)enemies.get(qqq)).getX();
				int ppy = ((Enemy)enemies.get(qqq)).getY();
				// Enemies are plus signs made of two overlapping rectangles.
				Renderer.fillAlphaRect(g,ppx * 2 / 32 + 5 + mapOffsetX - 1,ppy * 2 / 32 + 20 + mapOffsetY - 1,4,2,0x923624,0xff);
				Renderer.fillAlphaRect(g,ppx * 2 / 32 + 5 + mapOffsetX,ppy * 2 / 32 + 20 + mapOffsetY - 2,2,4,0x923624,0xff);
			}
		}
		if(mapFrameAnim.getAction() == 1){
			// The view rectangle is 15 by 20, the 240x320 view at 1/16 scale.
			Renderer.drawRect(g,2 * scrollX / 32 + 5 + mapOffsetX,2 * scrollY / 32 + 20 + mapOffsetY,15,20,0xffffff);
		}
		
	}
	
	// == Tilemap methods ==
	
	// true when the tile at the position allows building and no layer blocks it
	private boolean isBuildable(int x, int y) {
		// Converts pixels to tile coordinates. A tile with flag 64 on any layer blocks, checked in
		// a full pass before any flag 1 is accepted, so blocking wins whatever the layer order;
		// with neither flag the tile is not buildable.
		int xx = x / 32;
		int yy = y / 32;

		for (int uu = 0; uu < map.getLayerCount(); uu++) {
			if (map.getLayerTile(uu, xx, yy) > 0) {
				if (map.hasFlag(map.getLayerTile(uu, xx, yy), (byte) 64)) {
					return false;
				}
			}
		}
		for (int uu = 0; uu < map.getLayerCount(); uu++) {
			if (map.getLayerTile(uu, xx, yy) > 0) {
				if (map.hasFlag(map.getLayerTile(uu, xx, yy), (byte) 1)) {
					return true;
				}
			}
		}

		return false;
	}
	
	// checks every tile covered by the selected unit
	private boolean canPlace(int x, int y) {
		// Footprints: types 0 to 4, 10 and 11 take one tile; 5, 7, 8 and 9 take a 2x2 block to the
		// right and down; 6 takes the tile and the one below. Any other value, such as -1, cannot
		// be placed.
		switch (slots[slotIndex]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 11:
			return isBuildable(x, y);

		case 5:
		case 7:
		case 8:
		case 9:
			if (isBuildable(x, y) && isBuildable(x + 32, y) && isBuildable(x, y + 32) && isBuildable(x + 32, y + 32)) {
				return true;
			} else {
				return false;
			}

		case 6:
			if (isBuildable(x, y) && isBuildable(x, y + 32)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}
	
	// tile value 15 marks a tile taken by a unit
    private boolean isOccupied(int x, int y) {
        // Reads the base tile through getTile, the same tile that occupyTile writes 15 into.
        if(15==map.getTile(x/32, y/32)) {
            return true;
        }
        return false;
    }
	
	private boolean overlapsOccupied(int x, int y) {
		// Same footprint groups as canPlace; true if any covered tile is marked 15.
		switch (slots[slotIndex]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 11:
			return isOccupied(x, y);

		case 5:
		case 7:
		case 8:
		case 9:
			if (isOccupied(x, y) || isOccupied(x + 32, y) || isOccupied(x, y + 32) || isOccupied(x + 32, y + 32)) {
				return true;
			} else {
				return false;
			}

		case 6:
			if (isOccupied(x, y) || isOccupied(x, y + 32)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	private void occupyTile(int tx, int ty) {
    	// Writes 15 into the base tile at the pixel position, which isOccupied then reports as
    	// taken.
    	if(15!=map.getTile(tx/32, ty/32)){
    		map.setTile(tx / 32, ty / 32, 15);
    	}
	}
	
	public final void freeTile(int tx, int ty) {
		// Clears only a 15, so it never erases other tile values.
		if (15 == map.getTile(tx / 32, ty / 32)) {
			map.setTile(tx / 32, ty / 32, 0);
		}
	}
	
	// == Accessors ==
	
	public final int getScrollX() {
		return scrollX;
	}
	
	public final void setScrollX(int i1) {
		scrollX = i1;
	}
	
	public final int getScrollY() {
		return scrollY;
	}
	
	public final void setScrollY(int i1) {
		scrollY = i1;
	}
	
	public final GameMap getMap() {
		return map;
	}
	
	public final ActorList getEnemies() {
		return enemies;
	}
	
	public final Image getFireRangeImage() {
		return fireRangeImg;
	}

	// == Other events ==
	
	// starts opening or closing the mini map
	private void toggleMiniMap() {
		// Only a fully closed (0) or fully open (1) map starts a transition; presses mid-animation
		// are ignored, and update completes the transition three ticks later.
		if (mapFrameAnim.getAction() == 0) {
			lastTickMark = session.tick;
			mapFrameAnim.setAction(2);
		}else if(mapFrameAnim.getAction() == 1) {
			lastTickMark = session.tick;
			mapFrameAnim.setAction(3);
		}
	}
	
	public final void takeDamage(int i1) {
		// A hit below funds subtracts and flashes the screen, adding an effect that carries the
		// amount; a hit equal or above empties funds and opens the lost dialog. With 20 funds, a
		// hit of 3 leaves 17 and a hit of 20 ends the stage.
		if (funds > i1) {
			funds -= i1;
			flashing = true;
			flashTick = 0;
			effects.add(new Effect(this,(byte)8,98,144,i1));
		} else {
			funds = 0;
			setState(4);
		}
	}
	
	private boolean isLoadoutEmpty() {
		// Only slots below the save's slot count are checked.
		for (int i = 0; i < session.save.getSlotCount(); i++) {
			if (equipped[i] >= 0) {
				return false;
			}
		}
		return true;
	}
	
	public final int getCursorX() {
		return cursorX;
	}
	
	public final void setCursorX(int i1) {
		cursorX = i1;
	}
	
	public final int getCursorY() {
		return cursorY;
	}
	
	public final void setCursorY(int i1) {
		cursorY = i1;
	}
	
	public final ActorList getProjectiles() {
		return projectiles;
	}
	
	public final ActorList getEffects() {
		return effects;
	}
	
	public final GameData getSession() {
		return session;
	}
	
	public final Sprite getMapCursorSprite() {
		return mapCursorSprite;
	}
	
	public final TowerList getTowers() {
		return towers;
	}
	
	public final boolean isHintOn() {
		return hintsOn;
	}
	
	/**
	 * Gates overlay key handling, crate and bird spawning and the countdown refresh.
	 */
	public final void setOverlayActive(boolean activation) {
		overlayActive = activation;
	}
	
	/**
	 * Resets the static stage data; spawnPoints stays null until cinitclone runs again.
	 */
	public static void clears() {
		spawnPoints=null;
		currentStage=0;
		state=0;
		prevState=0;
		buildMode=0;
	}
}
