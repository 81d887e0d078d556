/*
 * Loads the image for a numbered frame of one of two named sets through a single shared instance.
 * Each set name and index maps to a PNG resource path. loadImages always returns a two-slot array:
 * slot 0 holds the loaded image, and slot 1 holds a mirrored copy when the flag is 1, 2 or 3.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageLoader
    implements ImageProvider {

    /**
     * Created on first getInstance and dropped by clears.
     */
    private static ImageLoader instance = null;

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        if(instance == null)
            instance = new ImageLoader();
        return instance;
    }

    /**
     * flag 0, or any value outside 1 to 3, leaves images[1] null.
     */
    public final Image[] loadImages(String filename, int index, int flag) {
        Image images[] = new Image[2];
        String filePath = "";
        if(filename.equals("/cg/cg.anu")) {
            if(index == 0)
                filePath = "/cg/01.png";
            else
            if(index == 1)
                filePath = "/Actors/actor1_large.png";
            else
            if(index == 2)
                filePath = "/cg/03.png";
            else
            if(index == 3)
                filePath = "/cg/04.png";
            else
            if(index == 4)
                filePath = "/Actors/actor2.png";
            else
            if(index == 5)
                filePath = "/Actors/actor3.png";
        } else
        if(filename.equals("/logo/logo.anu")) {
            if(index == 0)
                filePath = "/logo/logo_00.png";
            else
            if(index == 1)
                filePath = "/logo/453543123.png";
            else
            if(index == 2)
                filePath = "/logo/45645321312354321.png";
            else
            if(index == 3)
                filePath = "/logo/456876345312.png";
            else
            if(index == 4)
                filePath = "/logo/78546323123.png";
            else
            if(index == 5)
                filePath = "/logo/logo_05.png";
            else
            if(index == 6)
                filePath = "/logo/123123.png";
            else
            if(index == 7)
                filePath = "/logo/logo_06.png";
            else
            if(index == 8)
                filePath = "/logo/logo_08.png";
        }
        
        images[0] = loadImage(filePath);
        // Sprite.TRANS_MIRROR is a horizontal flip of the whole image. Building the
        // copy needs images[0] to be non-null, so the load must succeed whenever flag is 1 to 3.
        if(flag == 1 || flag == 3)
        {
            images[1] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_MIRROR);
        }
        if(flag == 2 || flag == 3)
        {
            images[1] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_MIRROR);
        }
        return images;
    }

    /**
     * Returns null when the resource cannot be read; the stack trace is printed and no error is
     * passed on.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        return image;
    }

    public static void cinitclone() {
    }

    /**
     * The next getInstance call after this builds a new instance.
     */
    public static void clears() {
        instance = null;
    }

    static  {
        // Registers id 2, the id Static maps to this class's cinitclone and clears.
        Static.regClass(2);
        cinitclone();
    }
}
