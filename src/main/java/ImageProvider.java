import javax.microedition.lcdui.Image;

/**
 * Gives the images of a cutscene file: [0] the image of slot index, [1] a mirrored copy or null.
 */
public interface ImageProvider
{
	Image[] loadImages(String filename, int index, int flag);
}
