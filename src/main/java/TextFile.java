import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A UTF-8 text resource, loaded as "/" + name, with one entry a line.
 */
public final class TextFile {
    private InputStream in;

    public TextFile(String name) {
        in = getClass().getResourceAsStream("/" + name);
    }

    /**
     * Every line without its line break; a last line with no break counts too.
     */
    public final String[] readLines() {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        } catch (Exception ex) {
            System.out.println("text:" + ex.toString());
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void close() {
        try {
            in.close();
        } catch (Exception ex) {
        }
    }
}
