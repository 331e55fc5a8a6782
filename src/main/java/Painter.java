import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Gradients drawn in bands of flat colour, and text wrapped to a width.
 */
public final class Painter {

    /** Fills the rect in bands from top to bottom, the first in colour from and the last in to. */
    public static void fillVerticalGradient(Graphics g, int x, int y, int w, int h, int from, int to, int bands) {
        fillGradient(g, x, y, w, h, from, to, bands, true);
    }

    /** Fills the rect in bands from left to right, the first in colour from and the last in to. */
    public static void fillHorizontalGradient(Graphics g, int x, int y, int w, int h, int from, int to, int bands) {
        fillGradient(g, x, y, w, h, from, to, bands, false);
    }

    private static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int bands, boolean vertical) {
        int length = vertical ? h : w;

        for (int i = 0; i < bands; i++) {
            int start = length * i / bands;
            int size = length * (i + 1) / bands - start;
            int colour = 0;

            for (int shift = 0; shift < 24; shift += 8) {
                int a = from >> shift & 255;
                colour |= (a + ((to >> shift & 255) - a) * i / Math.max(1, bands - 1)) << shift;
            }

            g.setColor(colour);

            if (vertical) {
                g.fillRect(x, y + start, w, size);
            } else {
                g.fillRect(x + start, y, size, h);
            }
        }
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at each \n written as a backslash
     * and an n. A word wider than width stands alone on its line.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;

        while (true) {
            int lineBreak = text.indexOf("\\n", start);
            String paragraph = text.substring(start, lineBreak < 0 ? text.length() : lineBreak);
            String line = null;
            int at = 0;

            while (at <= paragraph.length()) {
                int space = paragraph.indexOf(' ', at);

                if (space < 0) {
                    space = paragraph.length();
                }

                String word = paragraph.substring(at, space);

                if (line != null && font.stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line == null ? word : line + " " + word;
                }

                at = space + 1;
            }

            lines.addElement(line);

            if (lineBreak < 0) {
                break;
            }

            start = lineBreak + 2;
        }

        String[] list = new String[lines.size()];
        lines.copyInto(list);
        return list;
    }
}
