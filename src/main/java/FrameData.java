import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite data read from a .sprite text resource (whitespace-separated integers, '#' comments):
 * the module count and x y w h per module; the frame count and per frame "n left right" and n
 * lines "module dx dy trans"; the animation count and per animation "steps f0 f1 ...". The rows
 * take the layouts AnimationPlayer reads.
 */
public final class FrameData
{
	public Image image;

	// [m] = {srcX, srcY, w, h}
	public int[][] modules;

	// [f] = {id, n, 0, 0, left, right, 0, 0, (module, dx, dy, trans) x n}
	public int[][] frames;

	// [a] = {id, steps, 0, 0, frame0, frame1, ...}
	public int[][] animations;

	public int frameCount;

	public int animationCount;

	public FrameData(String path, Image image)
	{
		this.image = image;
		if (!path.startsWith("/"))
		{
			path = new StringBuffer("/").append(path).toString();
		}
		try
		{
			InputStream in = FrameData.class.getResourceAsStream(path);
			this.modules = new int[readInt(in)][];
			for (int i = 0; i < this.modules.length; i++)
			{
				this.modules[i] = new int[] { readInt(in), readInt(in), readInt(in), readInt(in) };
			}
			this.frameCount = readInt(in);
			this.frames = new int[this.frameCount][];
			for (int i = 0; i < this.frameCount; i++)
			{
				int n = readInt(in);
				this.frames[i] = new int[8 + 4 * n];
				this.frames[i][0] = i;
				this.frames[i][1] = n;
				this.frames[i][4] = readInt(in);
				this.frames[i][5] = readInt(in);
				readInts(in, this.frames[i], 8);
			}
			this.animationCount = readInt(in);
			this.animations = new int[this.animationCount][];
			for (int i = 0; i < this.animationCount; i++)
			{
				int steps = readInt(in);
				this.animations[i] = new int[4 + steps];
				this.animations[i][0] = i;
				this.animations[i][1] = steps;
				readInts(in, this.animations[i], 4);
			}
			in.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	private static void readInts(InputStream in, int[] row, int from) throws IOException
	{
		for (int j = from; j < row.length; j++)
		{
			row[j] = readInt(in);
		}
	}

	/** Reads the next integer of a text resource, skipping blanks and '#' comments. */
	static int readInt(InputStream in) throws IOException
	{
		int c = skipComment(in, in.read());
		while (c >= 0 && c <= ' ')
		{
			c = skipComment(in, in.read());
		}
		int sign = 1;
		if (c == '-')
		{
			sign = -1;
			c = in.read();
		}
		int n = 0;
		while (c >= '0' && c <= '9')
		{
			n = n * 10 + c - '0';
			c = in.read();
		}
		skipComment(in, c);
		return sign * n;
	}

	// c is the character just read; a '#' is skipped with the rest of its line.
	private static int skipComment(InputStream in, int c) throws IOException
	{
		if (c == '#')
		{
			while (c >= 0 && c != '\n')
			{
				c = in.read();
			}
		}
		return c;
	}
}
