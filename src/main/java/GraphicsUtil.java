import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
	static
	{
		cinitclone();
	}

	// transformTable[a][b]: code for module transform a followed by whole-frame flip b, in
	// AnimationPlayer's code space (4 * mirror + clockwise quarter turns).
	public static byte[][] transformTable;

	// AnimationPlayer's code -> MIDP Sprite.TRANS_* value.
	private static final int[] INT2MIDP = { 0, 5, 3, 6, 2, 7, 1, 4 };

	public static void cinitclone()
	{
		GraphicsUtil.transformTable = new byte[8][8];
		for (int a = 0; a < 8; a++)
		{
			for (int b = 0; b < 8; b++)
			{
				int m = (a >> 2) ^ (b >> 2);
				int r = ((b & 3) + ((b & 4) != 0 ? 4 - (a & 3) : (a & 3))) & 3;
				GraphicsUtil.transformTable[a][b] = (byte) (4 * m + r);
			}
		}
	}

	public static void clears()
	{
		GraphicsUtil.transformTable = null;
	}

	public static final void drawImage(Graphics g, Image img, int x, int y, int anchor)
	{
		if (img == null)
		{
			return;
		}
		g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// Destination before source, unlike MIDP; transform in AnimationPlayer's code space.
	public static final void drawRegion(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int w, int h, int transform, int anchor)
	{
		if (img == null || w <= 0 || h <= 0)
		{
			return;
		}
		g.drawRegion(img, srcX, srcY, w, h, INT2MIDP[transform & 7], destX, destY, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static final void drawString(Graphics g, String s, int x, int y, int color, int anchor)
	{
		if (s == null)
		{
			return;
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// The outline colour at the four neighbouring pixels, then the text colour on top.
	public static final void drawOutlinedString(Graphics g, String s, int x, int y, int textColor, int outlineColor, int anchor)
	{
		drawString(g, s, x - 1, y, outlineColor, anchor);
		drawString(g, s, x + 1, y, outlineColor, anchor);
		drawString(g, s, x, y - 1, outlineColor, anchor);
		drawString(g, s, x, y + 1, outlineColor, anchor);
		drawString(g, s, x, y, textColor, anchor);
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color)
	{
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	// 1-px outline covering the same w x h pixels as fillRect.
	public static final void drawBox(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// argb = alpha << 24 | color, drawn one row at a time with processAlpha true.
	public static final void fillBoxAlpha(Graphics g, int x, int y, int w, int h, int color, int alpha)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		int[] row = new int[w];
		int argb = (alpha << 24) | color;
		for (int i = 0; i < w; i++)
		{
			row[i] = argb;
		}
		for (int j = 0; j < h; j++)
		{
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	// digits is a strip of 0-9 left to right, each digitW x digitH; the anchor places the block.
	public static final void drawNumber(Graphics g, Image digits, int value, int x, int y, int digitW, int digitH, int spacing, boolean flag, int anchor)
	{
		if (digits == null)
		{
			return;
		}
		String s = String.valueOf(value);
		int n = s.length();
		int width = n * digitW + (n - 1) * spacing;
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= width / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= digitH;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= digitH / 2;
		}
		for (int i = 0; i < n; i++)
		{
			int d = s.charAt(i) - '0';
			drawRegion(g, digits, x + i * (digitW + spacing), y, d * digitW, 0, digitW, digitH, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
