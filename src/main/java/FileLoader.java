import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a .anu cutscene (integers in text, '#' comments): the image count and "providerIndex
 * flag" per image; the frame count and per frame "duration layerCount" and per layer
 * "slot dx dy mirror". The boolean (false at the one call) is not read.
 */
public final class FileLoader
{
	public static Cutscene loadFile(String path, boolean keep, ImageProvider provider) throws IOException
	{
		InputStream in = FileLoader.class.getResourceAsStream(path);
		Cutscene cutscene = new Cutscene();
		cutscene.images = new Image[FrameData.readInt(in)][];
		for (int i = 0; i < cutscene.images.length; i++)
		{
			int index = FrameData.readInt(in);
			cutscene.images[i] = provider.loadImages(path, index, FrameData.readInt(in));
		}
		int frameCount = FrameData.readInt(in);
		cutscene.durations = new int[frameCount];
		cutscene.layers = new int[frameCount][];
		for (int f = 0; f < frameCount; f++)
		{
			cutscene.durations[f] = FrameData.readInt(in);
			cutscene.layers[f] = new int[4 * FrameData.readInt(in)];
			for (int j = 0; j < cutscene.layers[f].length; j++)
			{
				cutscene.layers[f][j] = FrameData.readInt(in);
			}
		}
		in.close();
		return cutscene;
	}
}
