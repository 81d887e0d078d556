import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle map read from a .sce text resource (integers, '#' comments): "cols rows layers", each
 * layer's tile grid (0 = no tile, t >= 1 = the t-th 32-px tile of the sheet, left to right, top
 * to bottom), the logic grid (0 free, 1..10 path, 5..8 spawn, 9 exit; 15 marks a unit), then the
 * flag count and one flag set per tile id (1 buildable, 64 never buildable).
 */
public final class SceneMap
{
	// Shown where no layer has a tile: the road.
	private static final int GROUND_COLOR = 0x6b5a3c;

	public int width;

	public int height;

	public int layers;

	private int[][][] tiles; // [layer][x][y]

	private int[][] logic; // [x][y]

	private int[] flags; // by tile id

	private Image[] images;

	private int viewW;

	private int viewH;

	private int viewX;

	private int viewY;

	public SceneMap(String path, byte mode)
	{
		try
		{
			InputStream in = SceneMap.class.getResourceAsStream(path);
			this.width = FrameData.readInt(in);
			this.height = FrameData.readInt(in);
			this.layers = FrameData.readInt(in);
			this.tiles = new int[this.layers][][];
			for (int l = 0; l < this.layers; l++)
			{
				this.tiles[l] = this.readGrid(in);
			}
			this.logic = this.readGrid(in);
			this.flags = new int[FrameData.readInt(in)];
			for (int i = 0; i < this.flags.length; i++)
			{
				this.flags[i] = FrameData.readInt(in);
			}
			in.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	// The file lists rows top to bottom; the grid is indexed [x][y].
	private int[][] readGrid(InputStream in) throws IOException
	{
		int[][] grid = new int[this.width][this.height];
		for (int y = 0; y < this.height; y++)
		{
			for (int x = 0; x < this.width; x++)
			{
				grid[x][y] = FrameData.readInt(in);
			}
		}
		return grid;
	}

	public final void setImages(Image[] images)
	{
		this.images = images;
	}

	public final void setViewport(int w, int h)
	{
		this.viewW = w;
		this.viewH = h;
	}

	public final void scrollTo(int x, int y)
	{
		this.viewX = x;
		this.viewY = y;
	}

	public final void paint(Graphics g)
	{
		g.setColor(GROUND_COLOR);
		g.fillRect(0, 0, this.viewW, this.viewH);
		Image sheet = this.images[0];
		int cols = sheet.getWidth() / 32;
		int lastX = Math.min(this.width - 1, (this.viewX + this.viewW) / 32);
		int lastY = Math.min(this.height - 1, (this.viewY + this.viewH) / 32);
		for (int l = 0; l < this.layers; l++)
		{
			for (int x = this.viewX / 32; x <= lastX; x++)
			{
				for (int y = this.viewY / 32; y <= lastY; y++)
				{
					int t = this.tiles[l][x][y] - 1;
					if (t >= 0)
					{
						g.drawRegion(sheet, (t % cols) * 32, (t / cols) * 32, 32, 32, 0, x * 32 - this.viewX,
								y * 32 - this.viewY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	public final int width()
	{
		return this.width * 32;
	}

	public final int height()
	{
		return this.height * 32;
	}

	public final int layerTileAt(int layer, int x, int y)
	{
		return this.tiles[layer][x][y];
	}

	public final boolean hasFlag(int tile, byte flag)
	{
		return (this.flags[tile] & flag) != 0;
	}

	public final int tileAt(int x, int y)
	{
		return this.logic[x][y];
	}

	public final void setTile(int x, int y, int value)
	{
		this.logic[x][y] = value;
	}
}
