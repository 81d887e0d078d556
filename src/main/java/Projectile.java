/*
 * Shots that live in world.bullets: the constructor records the firing Unit and the target's
 * position, init works out damage, splash radius and a per-step move, and each update call
 * advances the shot and resolves it. Kinds 0 to 3 travel and then deal area damage where they
 * land. Kind 4 appears on the target and bursts after 12 updates. Kind 5 is a small dot that hits
 * only its target. Every shot removes itself from world.bullets when it resolves, after adding a
 * hit animation to world.effects.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile
{
	public Projectile(byte kind, GameStage world, int x, int y, Enemy target, byte animation, Unit source)
	{
		this.world = world;
		this.kind = kind;
		this.target = target;
		this.source = source;
		// Kind 5 uses target on impact, so it needs a non-null one.
		if (target != null)
		{
			this.targetX = target.x;
			this.targetY = target.y;
		}
		this.startX = x;
		this.startY = y;
		// Kind 4 starts on the target, never moves and ignores animation.
		if (kind == 4)
		{
			this.drawX = this.targetX;
			this.drawY = this.targetY;
		}
		else
		{
			this.drawX = x;
			this.drawY = y;
			this.startAnimation = animation;
		}
		this.init();
	}

	private void init()
	{
		// Kind 5 has no sprite; draw paints it as a 2 by 2 rectangle instead.
		if (this.kind != 5)
		{
			this.sprite = new AnimationPlayer(this.world.projSprites[this.kind]);
		}
		this.radius = this.getRadius();
		this.radiusSq = this.radius * this.radius;
		// Damage is stored as a number at creation from the source's type and level, so source
		// must be non-null here.
		this.damage = Unit.computeDamage(this.source.type, this.source.level);
		this.elapsed = 0;
		if (this.kind != 4)
		{
			// Only kinds 0–3 and 5 have a speed; any other kind gets 0 and would divide by
			// zero below.
			this.speed = this.getSpeed();
			int dx = this.startX - this.targetX;
			int dy = this.startY - this.targetY;
			// speed is in pixels per step. For example, dx 90, dy 120 and speed 30 give
			// 22500/900 = 25, so sqrt gives 5 steps of -18 and -24.
			this.steps = Util.sqrt((dx * dx + dy * dy) / (this.speed * this.speed));
			// A shot closer than speed gets 0 steps and lands on its next update. Integer
			// division can leave it short of the target by fewer than steps pixels.
			if (this.steps != 0)
			{
				this.stepX = (this.targetX - this.startX) / this.steps;
				this.stepY = (this.targetY - this.startY) / this.steps;
			}
			if (this.kind != 5)
			{
				this.sprite.selectAnimation(this.startAnimation);
				return;
			}
		}
		else
		{
			// For kind 4, steps acts as a delay: update counts elapsed up to 12 before the burst.
			this.steps = 12;
		}
	}

	public void draw(Graphics g)
	{
		if (this.kind != 5)
		{
			this.sprite.draw(g, this.drawX - this.world.cameraX, this.drawY - this.world.cameraY);
			return;
		}
		GraphicsUtil.fillRect(g, this.drawX - this.world.cameraX, this.drawY - this.world.cameraY, 2, 2, 16776960);
	}

	public void update()
	{
		if (this.kind == 4)
		{
			if (this.elapsed < this.steps)
			{
				this.elapsed++;
			}
			this.checkArrival();
			return;
		}
		// Kind 5 resolves through resolveImpact, which hits only target, instead of checkArrival's
		// area damage.
		if (this.kind == 5)
		{
			this.move();
			this.resolveImpact();
			return;
		}
		this.move();
		this.checkArrival();
	}

	private void move()
	{
		if (this.elapsed < this.steps)
		{
			this.drawX += this.stepX;
			this.drawY += this.stepY;
			this.elapsed += 1;
		}
	}

	private void checkArrival()
	{
		// spawnEffect removes the shot from world.bullets, so the area damage is applied once.
		if (this.elapsed >= this.steps)
		{
			this.applyAreaDamage(this.drawX, this.drawY);
			this.spawnEffect();
		}
	}

	private void resolveImpact()
	{
		if (this.elapsed >= this.steps)
		{
			// When the stun roll succeeds the target is stunned instead of damaged; the hit
			// animation plays either way.
			if (Unit.hasStun(this.source.type))
			{
				if (Util.randomInt(100) < Unit.chance(this.source.type))
				{
					this.target.stun();
				}
				else
				{
					this.target.takeDamage(this.damage);
				}
				this.world.effects.add(new Animation(this.world, (byte) 0, this.target.x, this.target.y));
			}
			else
			{
				this.target.takeDamage(this.damage);
				this.world.effects.add(new Animation(this.world, (byte) 0, this.target.x, this.target.y));
			}
			this.world.bullets.remove(this);
		}
	}

	private void spawnEffect()
	{
		// Kinds 0, 2 and 3 share sheet 1. Kind 5 never gets here, and any other kind adds no
		// animation but is still removed.
		switch (this.kind)
		{
		case 0:
			this.world.effects.add(new Animation(this.world, (byte) 1, this.drawX, this.drawY));
			break;
		case 1:
			this.world.effects.add(new Animation(this.world, (byte) 2, this.drawX, this.drawY));
			break;
		case 2:
			this.world.effects.add(new Animation(this.world, (byte) 1, this.drawX, this.drawY));
			break;
		case 3:
			this.world.effects.add(new Animation(this.world, (byte) 1, this.drawX, this.drawY));
			break;
		case 4:
			this.world.effects.add(new Animation(this.world, (byte) 3, this.drawX, this.drawY));
			break;
		}
		this.world.bullets.remove(this);
	}

	private void applyAreaDamage(int x, int y)
	{
		// Hits are gathered first and effects applied in a second loop, so nothing is done to an
		// enemy while world.enemies is being scanned.
		ActorList hits = new ActorList();
		int i = 0;
		while (i < this.world.enemies.size)
		{
			Enemy enemy = (Enemy) this.world.enemies.get(i);
			int ex = enemy.x;
			int ey = enemy.y;
			int distSq = (x - ex) * (x - ex) + (y - ey) * (y - ey);
			// The radius check is inclusive. Kind 0 has radius 60, so an enemy 36, 48 away (distSq
			// 3600) is hit. Kinds with radius 0 hit only at the exact point.
			if (distSq <= this.radiusSq)
			{
				if (this.world.enemies.contains(enemy))
				{
					hits.add(enemy);
				}
			}
			i++;
		}
		i = 0;
		while (i < hits.size)
		{
			Enemy hit = (Enemy) hits.get(i);
			// Each effect checks the source type on its own, so one hit can slow, poison, stun and
			// reduce armour together; poison and stun roll separately against the same chance.
			if (Unit.hasSlow(this.source.type))
			{
				hit.applySlow(Unit.slowAmount(this.source.type), Unit.slowDuration(this.source.type));
			}
			if (Unit.hasPoison(this.source.type) && Util.randomInt(100) < Unit.chance(this.source.type))
			{
				hit.applyPoison(Unit.poisonDamage(this.source.type));
			}
			if (Unit.hasStun(this.source.type) && Util.randomInt(100) < Unit.chance(this.source.type))
			{
				hit.stun();
			}
			if (Unit.reducesArmour(this.source.type))
			{
				hit.reduceArmour(this.source.range);
			}
			// Piercing damage replaces the normal damage call rather than adding to it.
			if (Unit.isPiercing(this.source.type))
			{
				hit.takePiercingDamage(this.damage);
			}
			else
			{
				hit.takeDamage(this.damage);
			}
			i++;
		}
	}

	private int getSpeed()
	{
		switch (this.kind)
		{
		case 0:
			return 30;
		case 1:
		case 2:
			return 20;
		case 3:
			return 30;
		case 5:
			return 30;
		}
		return 0;
	}

	/**
	 * Kinds 3 and 5 fall through to 0; kind 5 never uses its radius.
	 */
	private int getRadius()
	{
		switch (this.kind)
		{
		case 0:
			return 60;
		case 1:
			return 48;
		case 2:
			return 40;
		case 4:
			return 128;
		}
		return 0;
	}

	private GameStage world;

	private Unit source;

	private AnimationPlayer sprite;

	private byte startAnimation;

	private int drawX;

	private int drawY;

	private byte kind;

	private int speed;

	private int damage;

	private int radius;

	private int radiusSq;

	private Enemy target;

	private int targetX;

	private int targetY;

	private int elapsed;

	private int startX;

	private int startY;

	private int steps;

	private int stepX;

	private int stepY;
}
