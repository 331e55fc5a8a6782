import javax.microedition.lcdui.Graphics;

/**
 * A face of the phone's font, drawn in black.
 */
public final class Font {

    private final javax.microedition.lcdui.Font face;

    public Font(int style, int size) {
        face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
    }

    public int getHeight() {
        return face.getHeight();
    }

    public int stringWidth(String text) {
        return face.stringWidth(text);
    }

    /** Draws text at x, y by an lcdui anchor such as 17 (centre, top), 20 (left, top) or 24 (right, top). */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(face);
        g.setColor(0);
        g.drawString(text, x, y, anchor);
    }
}
