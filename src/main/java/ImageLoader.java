import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar as "/" + name. A missing image gives null.
 */
public final class ImageLoader {

    public static Image load(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception ex) {
            System.out.println("image " + name + ":" + ex.toString());
            return null;
        }
    }
}
