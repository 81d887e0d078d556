/*
 * Short-lived visual effects kept in world.effects: each Animation draws at a world position
 * shifted by the camera, and nextFrame counts its frames and takes it out of that list once the
 * count runs out. The four-argument constructor plays an explosion sheet. The value-carrying one
 * builds either a number that rises as it plays (kind 6) or an indicator at a fixed screen spot
 * whose animation follows value (kind 8).
 */
import javax.microedition.lcdui.Graphics;

public final class Animation
{
	/**
	 * Plays sheet sheetIndex of explodeSprites; the effect lasts as many frames as the sheet's
	 * animation has steps.
	 */
	public Animation(GameStage world, byte sheetIndex, int x, int y)
	{
		this.world = world;
		this.type = sheetIndex;
		this.x = x;
		this.y = y;
		this.sprite = new AnimationPlayer(world.explodeSprites[sheetIndex]);
		this.initFrames();
	}

	public Animation(GameStage world, byte kind, int x, int y, int value)
	{
		this.world = world;
		this.type = kind;
		this.x = x;
		this.y = y;
		this.frame = 0;
		// Kind 6 gets no sprite, so draw needs its own branch for it; a kind other than 6 or 8
		// keeps frameCount 0 and is removed on its first nextFrame call.
		if (kind == 6)
		{
			this.frameCount = 8;
		}
		else if (kind == 8)
		{
			this.frameCount = 4;
		}
		this.value = value;
		if (kind == 8)
		{
			this.sprite = new AnimationPlayer(world.explodeSprites[kind]);
		}
	}

	private void initFrames()
	{
		this.frame = 0;
		// frameCount is a byte, so a step count above 127 wraps.
		this.frameCount = (byte) this.sprite.getStepCount();
	}

	public final void draw(Graphics g)
	{
		switch (this.type)
		{
		case 4:
			this.sprite.draw(g, this.x - this.world.cameraX, this.y - this.world.cameraY - 8);
			break;
		case 6:
			GraphicsUtil.drawNumber(g, this.world.yellowNum, this.value, this.x - this.world.cameraX, this.y - this.world.cameraY - 15, 9, 12, 0, false, 20);
			GraphicsUtil.drawImage(g, this.world.plusImage, this.x - this.world.cameraX, this.y - this.world.cameraY - 13, 24);
			break;
		case 8:
			switch (this.value)
			{
			case 1:
				if (this.sprite.animIndex != 0)
				{
					this.sprite.selectAnimation(0);
				}
				break;
			case 2:
				if (this.sprite.animIndex != 1)
				{
					this.sprite.selectAnimation(1);
				}
				break;
			}
			// Kind 8 ignores x, y and the camera and draws at screen point 102, 299 every time.
			this.sprite.draw(g, 102, 299);
			break;
		default:
			this.sprite.draw(g, this.x - this.world.cameraX, this.y - this.world.cameraY);
			break;
		}
	}

	public final void nextFrame()
	{
		// With frameCount 8, calls one to seven raise frame to 7 (a kind 6 rises 14 pixels), and
		// the eighth call resets frame and removes the effect.
		if (this.frame < this.frameCount - 1)
		{
			switch (this.type)
			{
			case 6:
				this.y -= 2;
				break;
			}
			this.frame += 1;
		}
		else
		{
			this.frame = 0;
			if (this.world.effects.contains(this))
			{
				this.world.effects.remove(this);
			}
		}
	}

	private GameStage world;

	private AnimationPlayer sprite;

	private int x;

	private int y;

	private byte type;

	private byte frame;

	private byte frameCount;

	private int value;
}
