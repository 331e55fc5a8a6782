import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Loads pictures by id. The art is missing, so each picture is a blank image of its sprite's size
 * in /sprites.txt, and a Sprite made from it takes that sprite's shape.
 */
public final class ImageLoader {

    static final Hashtable shapes = new Hashtable();

    public static Image loadImage(int id, boolean mutable) {
        Sprite sprite = Loader.load(new int[]{id})[0];
        Image image = Image.createImage(sprite.getWidth(), sprite.getHeight());
        shapes.put(image, sprite);
        return image;
    }
}
