import javax.microedition.lcdui.Graphics;

/**
 * Plays a Cutscene at x, y. Each frame shows for its duration in ticks; after the last frame the
 * cutscene goes back to loopIndex, or holds the last frame when loopIndex is negative.
 */
public final class Animation2
{
	public int loopIndex;

	private Cutscene cutscene;

	private int x;

	private int y;

	private int frame;

	private int ticks;

	public Animation2(Cutscene cutscene, int x, int y)
	{
		this.cutscene = cutscene;
		this.x = x;
		this.y = y;
	}

	public final void setFrame(int f)
	{
		this.frame = f;
		this.ticks = 0;
	}

	public final void draw(Graphics g)
	{
		int[] layer = this.cutscene.layers[this.frame];
		for (int i = 0; i < layer.length; i += 4)
		{
			GraphicsUtil.drawImage(g, this.cutscene.images[layer[i]][layer[i + 3]], this.x + layer[i + 1], this.y + layer[i + 2], Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void nextFrame()
	{
		this.ticks++;
		if (this.ticks < this.cutscene.durations[this.frame])
		{
			return;
		}
		if (this.frame + 1 < this.cutscene.durations.length)
		{
			setFrame(this.frame + 1);
		}
		else if (this.loopIndex >= 0)
		{
			setFrame(this.loopIndex);
		}
	}
}
