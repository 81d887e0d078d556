/*
 * Shared helpers: loading PNG images and UTF-16 text resources, a shared random generator,
 * wrapping text to a pixel width, cutting a substring between markers, point-in-rectangle tests,
 * rectangle transforms and an integer square root. The static initializer passes 3 to
 * Static.regClass and creates the generator; clears drops it, so randomInt fails until cinitclone
 * runs again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Util
{
	static
	{
		Static.regClass(3);
		cinitclone();
	}

	public static void cinitclone()
	{
		Util.random = new Random();
	}

	/**
	 * The name is given without its leading slash or .png extension, which are added here; on an
	 * IOException the trace is printed and null is returned.
	 */
	public static final Image loadImage(String filename)
	{
		Image image = null;
		try
		{
			image = Image.createImage(new StringBuffer("/").append(filename).append(".png").toString());
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return image;
	}

	/**
	 * Masking the sign bit keeps the value non-negative, so the result lies between 0 and max - 1;
	 * max 0 throws ArithmeticException.
	 */
	public static final int randomInt(int max)
	{
		return (Util.random.nextInt() & 0x7fffffff) % max;
	}

	// Reads a little-endian UTF-16 resource, skipping its two-byte header
	public static final String readTextResource(String path)
	{
		// The leading slash resolves the name from the resource
		// root. Any failure, including a missing resource, is printed and the text read so far is
		// returned.
		InputStream inputStream = Util.class.getResourceAsStream(new StringBuffer("/").append(path).toString());
		StringBuffer stringBuffer = new StringBuffer();
		try
		{
			inputStream.read();
			inputStream.read();
			for (;;)
			{
				int low = inputStream.read();
				int high = inputStream.read();
				// Either read returning -1 ends the text, so an odd final byte is dropped.
				if ((low | high) < 0)
				{
					break;
				}
				// Low byte first: bytes 0x41 then 0x00 give 'A'.
				int ch = (low | high << 8) & 65535;
				stringBuffer.append((char) ch);
			}
			inputStream.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return stringBuffer.toString();
	}

	public static final String[] wrapText(String source, Font font, int maxWidth)
	{
		Vector vector = new Vector();
		String text = source;
		// i carries the previous line's length as the starting guess for the next; it is shrunk
		// while the text is too wide for maxWidth, or grown while one more character still fits.
		int i = 1;
		int offset = 0;
		while (!text.equals(""))
		{
			int newline;
			// A newline at index 0, or a line too wide before its newline, takes the width branch,
			// so the newline may stay inside a line and is removed by the final trim.
			if ((newline = text.indexOf('\n')) > 0 && font.stringWidth(text.substring(0, newline)) < maxWidth)
			{
				// The line ends at the newline; a '\r' in CRLF text is trimmed below.
				vector.addElement(text.substring(0, newline));
				text = text.substring(newline + 1);
				i = newline + 1;
			}
			else
			{
				if (i >= text.length())
				{
					i = text.length();
				}
				else if (font.stringWidth(text.substring(0, i)) > maxWidth)
				{
					while (i < text.length() && font.stringWidth(text.substring(0, i)) > maxWidth)
					{
						i--;
					}
				}
				else
				{
					while (i < text.length() && font.stringWidth(text.substring(0, i + 1)) <= maxWidth)
					{
						i++;
					}
				}
				vector.addElement(text.substring(0, i));
				text = text.substring(i);
			}
		}
		String[] array = new String[vector.size()];
		for (int j = 0; j < array.length; j++)
		{
			array[j] = vector.elementAt(j).toString().trim();
		}
		return array;
	}

	public static final String extractBetween(String source, String start, String end, int left)
	{
		String result = "";
		int startIndex = 0;
		int endIndex = source.length();
		// An empty start begins at index 0 and an empty end runs to the end of source; a marker
		// not found gives an empty result. For example, "a[bc]d" with "[" and "]" and left 0 gives
		// "bc"; left trims that many characters before end.
		if (!start.equals(""))
		{
			startIndex = source.indexOf(start);
		}
		if (!end.equals(""))
		{
			endIndex = source.indexOf(end, startIndex);
		}
		if (startIndex != -1 && endIndex != -1)
		{
			result = source.substring(startIndex + start.length(), endIndex - left);
		}
		return result.trim();
	}

	public static final boolean isInRect(int px, int py, int rx, int ry, int rw, int rh)
	{
		// Both edges are inclusive, so a rectangle at x 0 with width 10 accepts x from 0 to 10.
		if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh)
		{
			return true;
		}
		return false;
	}

	public static final int[] rotateRect(int[] rect, int transform)
	{
		int[] array = new int[4];
		int outX = 0;
		int outY = 0;
		int outW = 0;
		int outH = 0;
		int x = rect[0];
		int y = rect[1];
		int w = rect[2];
		int h = rect[3];
		// Each case maps the rectangle through a rotation or reflection about the origin, swapping
		// width and height where it is turned a quarter; for example, case 2 maps 1, 2, 3, 4 to
		// -4, -6, 3, 4. Any other transform returns all zeros.
		switch (transform)
		{
		case 0:
			outX = x;
			outY = y;
			outW = w;
			outH = h;
			break;
		case 1:
			outX = -(y + h);
			outY = x;
			outW = h;
			outH = w;
			break;
		case 2:
			outX = -(x + w);
			outY = -(y + h);
			outW = w;
			outH = h;
			break;
		case 3:
			outX = y;
			outY = -(x + w);
			outW = h;
			outH = w;
			break;
		case 4:
			outX = -(x + w);
			outY = y;
			outW = w;
			outH = h;
			break;
		case 5:
			outX = -(y + h);
			outY = -(x + w);
			outW = h;
			outH = w;
			break;
		case 6:
			outX = x;
			outY = -(y + h);
			outW = w;
			outH = h;
			break;
		case 7:
			outX = y;
			outY = x;
			outW = h;
			outH = w;
			break;
		}
		array[0] = outX;
		array[1] = outY;
		array[2] = outW;
		array[3] = outH;
		return array;
	}

	// Integer square root by the bit-by-bit method
	public static final int sqrt(int x)
	{
		// Returns the floor of the root, so 24 gives 4 and 25 gives 5; a negative x never passes
		// the trial test and gives 0.
		int root = 0;
		int bit = 1073741824;
		while (bit != 0)
		{
			int trial = root + bit;
			root >>= 1;
			if (trial <= x)
			{
				x -= trial;
				root += bit;
			}
			bit >>= 2;
		}
		return root;
	}

	public static void clears()
	{
		Util.random = null;
	}

	private static Random random;
}
