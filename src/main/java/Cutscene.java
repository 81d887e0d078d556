import javax.microedition.lcdui.Image;

/**
 * A cutscene read by FileLoader. images[slot] is the provider's pair (image, mirrored copy).
 * durations[f] is frame f's length in ticks; layers[f] holds (slot, dx, dy, mirror) per layer.
 */
public final class Cutscene
{
	public Image[][] images;

	public int[] durations;

	public int[][] layers;
}
