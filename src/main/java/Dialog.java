import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text over the screen. Confirm answers it: result becomes the id it was shown with, and
 * a question (type 1) is accepted; back dismisses it. Either way it stays active until update
 * closes it or its owner clears active, so the owner can read the answer first.
 */
public final class Dialog {

    // The border colour of each type: 1 question, 2 note, 3 news, 4 warning.
    private static final int[] BORDERS = {0, 0x3070C0, 0x808080, 0x30A040, 0xC04030};

    public static boolean active;
    public static int result = -1;
    private static int id;
    private static int type;
    static String[] lines;
    private static boolean answered;
    private static boolean accepted;

    /** Opens box id of the type with the text wrapped to its width; setVisible(true) shows it. */
    public static void show(int id, String title, String[] text, Sprite icon, int timeout, int type) {
        Vector wrapped = new Vector();

        for (int i = 0; i < text.length; i++) {
            String[] part = Painter.wrapText(text[i], Settings.font, Platform.getWidth() - 40);

            for (int k = 0; k < part.length; k++) {
                wrapped.addElement(part[k]);
            }
        }

        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        Dialog.id = id;
        Dialog.type = type;
        result = -1;
        answered = false;
        accepted = false;
    }

    public static void setVisible(boolean visible) {
        active = visible;
    }

    /** Takes key presses (event 0) and soft commands (event 3) while the box is up. */
    public static void onKey(int keyCode, int eventType) {
        if (eventType == 0 && Platform.getAction(keyCode) == Canvas.KEY_NUM5 || eventType == 3 && !Platform.isBack(keyCode)) {
            result = id;
            accepted = type == 1;
            answered = true;
        } else if (eventType == 3) {
            answered = true;
        }
    }

    public static boolean hasResult() {
        return result != -1;
    }

    public static boolean isAccepted() {
        return accepted;
    }

    public static boolean isDismissed() {
        return answered || !active;
    }

    public static void update(int dt) {
        if (answered) {
            active = false;
        }
    }

    public static void dismiss() {
        active = false;
    }

    public static void draw(Graphics g) {
        int w = Platform.getWidth();
        int lineH = Settings.font.getHeight();
        int h = lines.length * lineH + 16;
        int y = (Platform.getHeight() - h) / 2;

        g.setColor(BORDERS[type]);
        g.fillRect(10, y - 2, w - 20, h + 4);
        g.setColor(0xFFFFFF);
        g.fillRect(12, y, w - 24, h);

        for (int i = 0; i < lines.length; i++) {
            Settings.font.drawString(g, lines[i], w / 2, y + 8 + i * lineH, 17);
        }
    }
}
