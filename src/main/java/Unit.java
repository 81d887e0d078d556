import javax.microedition.lcdui.Graphics;

/**
 * A unit on the field: the towers 0..11 (10 is the supply depot) and the supply crate 12. A new
 * unit builds first; mode 2, set by GameStage after it took the price, starts an upgrade.
 * Modes: 0 building, 1 ready, 2 upgrade paid, 3 upgrading.
 */
public final class Unit
{
	private static final int BUILD_TIME = 30; // ticks to build or to upgrade

	private static final int CRATE_LIFE = 600; // ticks before an unclaimed crate goes

	// Per type 0..12.
	private static int[] costs;
	private static int[] pops;
	private static int[] ranges; // in tiles
	private static int[] widths; // footprint in tiles
	private static int[] heights;
	private static int[] intervals; // ticks between shots (supply depot: between payments)
	private static int[] damages; // at level 0 (supply depot: money per payment)
	private static int[] kinds; // Projectile kind; -1 = none (7 hits at once, 10 pays)

	static
	{
		cinitclone();
	}

	public static void cinitclone()
	{
		costs = new int[] { 50, 70, 80, 100, 120, 220, 200, 260, 250, 400, 150, 300, 0 };
		pops = new int[] { 1, 1, 1, 2, 1, 4, 4, 4, 4, 6, 2, 1, 0 };
		ranges = new int[] { 3, 3, 4, 4, 8, 5, 6, 4, 4, 12, 0, 4, 0 };
		widths = new int[] { 1, 1, 1, 1, 1, 2, 1, 2, 2, 2, 1, 1, 1 };
		heights = new int[] { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1 };
		intervals = new int[] { 8, 3, 15, 6, 25, 20, 18, 4, 5, 40, 400, 5, 1 };
		damages = new int[] { 10, 4, 18, 8, 60, 50, 25, 6, 15, 80, 80, 30, 0 };
		kinds = new int[] { 5, 5, 2, 1, 5, 0, 1, -1, 1, 4, -1, 5, -1 };
	}

	public static void clears()
	{
		costs = null;
		pops = null;
		ranges = null;
		widths = null;
		heights = null;
		intervals = null;
		damages = null;
		kinds = null;
	}

	public byte type;

	public byte level;

	public int range;

	public int posX; // world-pixel top-left of the footprint

	public int posY;

	public int centerX; // world-pixel centre of the footprint

	public int centerY;

	public boolean selected;

	public boolean[][] zone;

	public int mode;

	public int age;

	private GameStage world;

	private AnimationPlayer anim;

	private AnimationPlayer busyAnim;

	private AnimationPlayer levelAnim;

	private int timer;

	private int cooldown;

	private int spent;

	public Unit(byte type, GameStage world, int x, int y)
	{
		this.type = type;
		this.world = world;
		this.posX = x;
		this.posY = y;
		this.centerX = x + tilesWide(type) * 16;
		this.centerY = y + tilesHigh(type) * 16;
		this.range = rangeOf(type);
		this.zone = rangeMask(rangeOf(type), tilesWide(type), tilesHigh(type));
		this.spent = cost(type);
		this.cooldown = intervals[type];
		if (type == 12)
		{
			this.anim = new AnimationPlayer(world.parachuteSprite);
			this.mode = 1;
		}
		else
		{
			this.anim = new AnimationPlayer(world.towerSprites[type]);
			this.timer = BUILD_TIME;
		}
		this.busyAnim = new AnimationPlayer(world.buildingSprite);
		this.levelAnim = new AnimationPlayer(world.levelSprite);
	}

	public final void update()
	{
		this.age++;
		this.selected = this.world.cursorX >= this.posX && this.world.cursorX < this.posX + tilesWide(this.type) * 32
				&& this.world.cursorY >= this.posY && this.world.cursorY < this.posY + tilesHigh(this.type) * 32;
		if (this.type == 12)
		{
			if (this.age >= CRATE_LIFE)
			{
				this.world.towers.remove(this);
				this.world.clearOccupied(this.posX, this.posY);
			}
			return;
		}
		if (this.mode == 2)
		{
			this.spent += this.upgradePrice();
			this.mode = 3;
			this.timer = BUILD_TIME;
			this.busyAnim = new AnimationPlayer(this.world.updatingSprite);
		}
		if (this.timer > 0)
		{
			this.timer--;
			if (this.timer == 0)
			{
				if (this.mode == 3)
				{
					this.level++;
					this.levelAnim.selectAnimation(Math.min(this.level, 3));
				}
				this.mode = 1;
			}
			return;
		}
		if (--this.cooldown > 0)
		{
			return;
		}
		if (this.type == 10)
		{
			int amount = computeDamage(10, this.level);
			this.world.economy.addMoney(amount);
			this.world.effects.add(new Animation(this.world, (byte) 6, this.centerX, this.posY, amount));
			this.cooldown = intervalOf(10, this.level);
			return;
		}
		Enemy target = this.findTarget();
		if (target == null)
		{
			return;
		}
		this.cooldown = intervalOf(this.type, this.level);
		if (this.type == 7)
		{
			target.takePiercingDamage(computeDamage(7, this.level));
			this.world.effects.add(new Animation(this.world, (byte) 7, target.x, target.y));
			return;
		}
		this.world.bullets.add(new Projectile((byte) kinds[this.type], this.world, this.centerX, this.centerY - 8, target,
				(byte) 0, this));
	}

	// The first enemy (the longest on the field) whose cell lies in the range mask.
	private Enemy findTarget()
	{
		int r = rangeOf(this.type);
		for (int i = 0; i < this.world.enemies.size; i++)
		{
			Enemy e = (Enemy) this.world.enemies.get(i);
			boolean ground = Enemy.isGround(e.type);
			if ((this.type == 2 || this.type == 5) && !ground || this.type == 8 && ground)
			{
				continue;
			}
			int cx = e.x / 32 - this.posX / 32 + r;
			int cy = e.y / 32 - this.posY / 32 + r;
			if (cx >= 0 && cy >= 0 && cx < this.zone.length && cy < this.zone[0].length && this.zone[cx][cy])
			{
				return e;
			}
		}
		return null;
	}

	public final void draw(Graphics g)
	{
		int x = this.posX - this.world.cameraX;
		int y = this.posY - this.world.cameraY - 8;
		if (this.selected && this.type != 10 && this.type != 12)
		{
			int r = rangeOf(this.type);
			for (int i = 0; i < this.zone.length; i++)
			{
				for (int j = 0; j < this.zone[0].length; j++)
				{
					if (this.zone[i][j])
					{
						GraphicsUtil.drawImage(g, this.world.fireRange, x + 6 + (i - r) * 32, y + 14 + (j - r) * 32, 0);
					}
				}
			}
		}
		if (this.mode == 0 || this.mode == 3)
		{
			this.busyAnim.play(g, x, y);
		}
		else
		{
			this.anim.play(g, x, y);
		}
		if (this.level > 0)
		{
			this.levelAnim.play(g, x, y);
		}
	}

	// Sell refund: half of all that was paid for the unit.
	public final int sellPrice()
	{
		return this.spent / 2;
	}

	// Past level 3 only the hero (11) upgrades; the others get a price nobody can pay.
	public final int upgradePrice()
	{
		if (this.level >= 3 && this.type != 11)
		{
			return Integer.MAX_VALUE;
		}
		return costs[this.type] * (this.level + 2) / 2;
	}

	// Built and not upgrading.
	public final boolean isReady()
	{
		return this.mode == 1;
	}

	public static int cost(int type)
	{
		return costs[type];
	}

	public static int popNeed(int type)
	{
		return pops[type];
	}

	public static byte rangeOf(int type)
	{
		return (byte) ranges[type];
	}

	public static int tilesWide(int type)
	{
		return widths[type];
	}

	public static int tilesHigh(int type)
	{
		return heights[type];
	}

	// Cells within r tiles of a w x h footprint; the footprint's top-left is cell (r, r).
	public static boolean[][] rangeMask(byte r, int w, int h)
	{
		boolean[][] cells = new boolean[2 * r + w][2 * r + h];
		for (int i = 0; i < cells.length; i++)
		{
			for (int j = 0; j < cells[0].length; j++)
			{
				int ox = i < r ? r - i : Math.max(0, i - (r + w - 1));
				int oy = j < r ? r - j : Math.max(0, j - (r + h - 1));
				cells[i][j] = ox * ox + oy * oy <= r * r;
			}
		}
		return cells;
	}

	// Damage per hit without the crit; for the supply depot the money per payment.
	public static String damageText(int type, int level)
	{
		return String.valueOf(damages[type] * (level + 2) / 2);
	}

	// Seconds between shots (between payments for the supply depot).
	public static String intervalText(int type, int level)
	{
		int t = intervalOf(type, level);
		return new StringBuffer().append(t / 10).append('.').append(t % 10).toString();
	}

	private static int intervalOf(int type, int level)
	{
		if (type == 10)
		{
			return intervals[type];
		}
		return Math.max(1, intervals[type] * 4 / (4 + level));
	}

	// Rolled once per shot: the sniper (4) hits three times as hard on a crit.
	public static int computeDamage(int type, int level)
	{
		int damage = damages[type] * (level + 2) / 2;
		if (type == 4 && Util.randomInt(100) < chance(4))
		{
			damage *= 3;
		}
		return damage;
	}

	public static boolean hasStun(int type)
	{
		return type == 1 || type == 11;
	}

	// Percent chance of the stun (1, 11) or the crit (4).
	public static int chance(int type)
	{
		switch (type)
		{
		case 1:
			return 15;
		case 4:
		case 11:
			return 20;
		}
		return 0;
	}

	public static boolean hasSlow(int type)
	{
		return type == 3 || type == 9;
	}

	// Percent taken off the speed.
	public static int slowAmount(int type)
	{
		return type == 9 ? 50 : 40;
	}

	// Ticks.
	public static int slowDuration(int type)
	{
		return type == 9 ? 30 : 20;
	}

	public static boolean hasPoison(int type)
	{
		return false;
	}

	public static int poisonDamage(int type)
	{
		return 0;
	}

	// No shell wears the armour down: the laser (7), the unit that breaks armour, hits at once
	// through it.
	public static boolean reducesArmour(int type)
	{
		return false;
	}

	public static boolean isPiercing(int type)
	{
		return type == 7;
	}
}
