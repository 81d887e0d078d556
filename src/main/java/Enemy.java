import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy. Ground enemies walk the map's path cell by cell towards the exit (WaveClock's
 * distance grid); air enemies fly straight from their spawn to the exit. WaveClock moves them.
 * Types: 0 infantry, 1 runner, 2 armoured, 3 dodger, 4 flyer, 5 heavy.
 */
public final class Enemy
{
	public byte type;

	public int x; // world-pixel centre

	public int y;

	public int cellLeft; // world-pixel top-left of the cell it is on

	public int cellTop;

	private int goalX; // world-pixel centre of the cell it walks to

	private int goalY;

	private GameStage world;

	private WaveClock clock;

	private Image image;

	private AnimationPlayer stopAnim;

	private AnimationPlayer slowAnim;

	private int speed;

	private int hp;

	private int armour;

	private int reward;

	private int stunTicks;

	private int slowTicks;

	private int slowPercent;

	private int poisonTicks;

	private int poison;

	private boolean dead;

	public Enemy(GameStage world, WaveClock clock, byte type, int wave, int col, int row)
	{
		this.world = world;
		this.clock = clock;
		this.type = type;
		this.image = clock.images[type];
		this.speed = speedOf(type);
		this.hp = hpOf(type, wave, world.session.data.enemyHp, world.session.data.enemyHpGrowth);
		this.armour = Math.max(0, defenseOf(type, wave));
		this.reward = rewardOf(world.session.data.bounty, wave);
		this.x = col * 32 + 16;
		this.y = row * 32 + 16;
		this.cellLeft = col * 32;
		this.cellTop = row * 32;
		this.goalX = this.x;
		this.goalY = this.y;
		this.stopAnim = new AnimationPlayer(world.enemyStopSprite);
		this.slowAnim = new AnimationPlayer(world.enemySlowSprite);
		if (!isGround(type))
		{
			this.goalX = clock.exitX * 32 + 16;
			this.goalY = clock.exitY * 32 + 16;
		}
	}

	public final void move()
	{
		if (this.poisonTicks > 0 && --this.poisonTicks % 10 == 0)
		{
			this.hurt(this.poison);
			if (this.dead)
			{
				return;
			}
		}
		if (this.stunTicks > 0)
		{
			this.stunTicks--;
			return;
		}
		int step = this.speed;
		if (this.slowTicks > 0)
		{
			this.slowTicks--;
			step = Math.max(1, step * (100 - this.slowPercent) / 100);
		}
		this.x += Math.max(-step, Math.min(step, this.goalX - this.x));
		this.y += Math.max(-step, Math.min(step, this.goalY - this.y));
		this.cellLeft = this.x / 32 * 32;
		this.cellTop = this.y / 32 * 32;
		if (this.x != this.goalX || this.y != this.goalY)
		{
			return;
		}
		int col = this.x / 32;
		int row = this.y / 32;
		int d = this.clock.dist[col][row];
		if (d == 0 || !isGround(this.type))
		{
			// At the exit.
			this.dead = true;
			this.world.enemies.remove(this);
			this.world.damageBase(damageOf(this.type));
			return;
		}
		// On to the neighbouring path cell one step nearer the exit.
		if (col > 0 && this.clock.dist[col - 1][row] == d - 1)
		{
			col--;
		}
		else if (col + 1 < this.clock.dist.length && this.clock.dist[col + 1][row] == d - 1)
		{
			col++;
		}
		else if (row > 0 && this.clock.dist[col][row - 1] == d - 1)
		{
			row--;
		}
		else
		{
			row++;
		}
		this.goalX = col * 32 + 16;
		this.goalY = row * 32 + 16;
	}

	public final void draw(Graphics g)
	{
		int sx = this.x - this.world.cameraX;
		int sy = this.y - this.world.cameraY;
		GraphicsUtil.drawImage(g, this.image, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
		if (this.stunTicks > 0)
		{
			this.stopAnim.play(g, sx, sy);
		}
		else if (this.slowTicks > 0)
		{
			this.slowAnim.play(g, sx, sy);
		}
	}

	public final void stun()
	{
		if (!isQuick(this.type))
		{
			this.stunTicks = 10;
		}
	}

	public final void takeDamage(int damage)
	{
		if (!this.dodges())
		{
			this.hurt(Math.max(1, damage - this.armour));
		}
	}

	// Goes through the armour.
	public final void takePiercingDamage(int damage)
	{
		if (!this.dodges())
		{
			this.hurt(damage);
		}
	}

	public final void applySlow(int percent, int ticks)
	{
		this.slowPercent = percent;
		this.slowTicks = ticks;
	}

	// Loses damage HP every second for three seconds.
	public final void applyPoison(int damage)
	{
		this.poison = damage;
		this.poisonTicks = 30;
	}

	// Wears the armour down by amount.
	public final void reduceArmour(int amount)
	{
		this.armour = Math.max(0, this.armour - amount);
	}

	private boolean dodges()
	{
		if (isHeavy(this.type))
		{
			return Util.randomInt(100) < 30;
		}
		return isImmune(this.type) && Util.randomInt(100) < 15;
	}

	private void hurt(int damage)
	{
		if (this.dead)
		{
			return;
		}
		this.hp -= damage;
		if (this.hp > 0)
		{
			return;
		}
		this.dead = true;
		this.world.enemies.remove(this);
		this.world.economy.addMoney(this.reward);
		if (GameStage.stage == 8)
		{
			this.world.session.data.challengeScore += this.reward;
		}
		else
		{
			this.world.session.data.battleScore += this.reward;
		}
		this.world.effects.add(new Animation(this.world, (byte) 5, this.x, this.y));
	}

	// Hit points (the HUD's "Mau"), from the difficulty's HP values.
	public static int hpOf(int type, int wave, int enemyHp, int enemyHpGrowth)
	{
		int[] factor = { 10, 7, 14, 9, 8, 25 };
		return (enemyHp + wave * (enemyHp / 3 + enemyHpGrowth / 4)) * factor[type] / 10;
	}

	public static int defenseOf(int type, int wave)
	{
		int[] base = { 0, 0, 3, 1, 1, 4 };
		return base[type] + wave / 6;
	}

	public static boolean isGround(int type)
	{
		return type != 4;
	}

	// Pixels per tick.
	public static int speedOf(int type)
	{
		int[] speed = { 2, 4, 2, 3, 3, 1 };
		return speed[type];
	}

	// Dodges hits more often.
	public static boolean isHeavy(int type)
	{
		return type == 5;
	}

	// Dodges hits sometimes.
	public static boolean isImmune(int type)
	{
		return type == 3;
	}

	// Cannot be stunned.
	public static boolean isQuick(int type)
	{
		return type == 1;
	}

	// Money (and score) per kill, from the difficulty's bounty.
	public static int rewardOf(int bounty, int wave)
	{
		return bounty + wave / 2;
	}

	// Base HP an enemy takes when it gets through.
	public static int damageOf(int type)
	{
		return type == 2 || type == 5 ? 2 : 1;
	}
}
