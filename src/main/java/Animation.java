import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation. The .ani file is text: each line is one animation, the names of its frame
 * images separated by spaces. load reads those images from a folder.
 */
public final class Animation {
    private String[] lines;
    private Image[][] frames;

    public Animation(String file) {
        TextFile tf = new TextFile(file);
        lines = tf.readLines();
        tf.close();
    }

    public final void load(String folder) {
        frames = new Image[lines.length][];
        for (byte i = 0; i < lines.length; i++) {
            Vector names = new Vector();
            String line = lines[i] + " ";
            int start = 0;
            int end;
            while ((end = line.indexOf(' ', start)) >= 0) {
                if (end > start) {
                    names.addElement(line.substring(start, end));
                }
                start = end + 1;
            }
            frames[i] = new Image[names.size()];
            for (byte j = 0; j < frames[i].length; j++) {
                frames[i][j] = ImageLoader.load(folder + names.elementAt(j));
            }
        }
    }

    /**
     * Draws one frame with its bottom centre at (x, y) and returns the index of the next frame,
     * back to 0 after the last.
     */
    public final short drawFrame(Graphics g, byte animation, short frame, short x, short y) {
        g.drawImage(frames[animation][frame], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        return (short) ((frame + 1) % frames[animation].length);
    }
}
