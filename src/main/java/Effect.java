/*
 * A sprite that appears 240 pixels right of the camera, at a random height within 320 pixels below
 * the camera's top, and drifts left 2 pixels per draw call until it leaves world.flyers.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect
{
	public Effect(FrameData frameData, GameStage world)
	{
		this.world = world;
		this.sprite = new AnimationPlayer(frameData);
		this.posY = world.cameraY + Util.randomInt(320);
		this.posX = world.cameraX + 240;
	}

	public final void draw(Graphics g)
	{
		this.sprite.draw(g, this.posX - this.world.cameraX, this.posY - this.world.cameraY);
		this.posX -= 2;
		// Removed once its screen x drops below 0.
		if (this.posX - this.world.cameraX < 0)
		{
			this.world.flyers.remove(this);
		}
	}

	public static void cinitclone()
	{
	}

	public static void clears()
	{
	}

	public GameStage world;

	public AnimationPlayer sprite;

	public int posX;

	public int posY;
}
