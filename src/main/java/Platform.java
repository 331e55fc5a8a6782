import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * The phone under the game: the canvas's size and soft keys, the text table in /texts.txt, key
 * actions and records.
 */
public final class Platform {

    static Canvas canvas;
    private static String[] texts;
    // The soft command on each soft key, left and right, or -1.
    static final int[] softKeys = {-1, -1};

    // Each game action with the keypad code it stands for.
    private static final int[] ACTIONS = {Canvas.LEFT, Canvas.KEY_NUM4, Canvas.RIGHT, Canvas.KEY_NUM6, Canvas.UP, Canvas.KEY_NUM2,
        Canvas.DOWN, Canvas.KEY_NUM8, Canvas.FIRE, Canvas.KEY_NUM5};

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    /**
     * Returns text id from the table, or null when the table has no such id. Each line of the
     * table is an id, a space and the text.
     */
    public static String getText(int id) {
        if (texts == null) {
            String[] lines = split(readResource("/texts.txt"), '\n');
            texts = new String[256];

            for (int i = 0; i < lines.length; i++) {
                int space = lines[i].indexOf(' ');
                texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1);
            }
        }

        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    /** Puts args[n] in place of each {n} of text. */
    public static String formatText(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String slot = "{" + i + "}";

            for (int at = text.indexOf(slot); at >= 0; at = text.indexOf(slot, at + args[i].length())) {
                text = text.substring(0, at) + args[i] + text.substring(at + slot.length());
            }
        }

        return text;
    }

    /** Gives the keypad code of the key's game action (4, 6, 2, 8 or 5), or the key itself. */
    public static int getAction(int keyCode) {
        int action = canvas.getGameAction(keyCode);

        for (int i = 0; i < ACTIONS.length; i += 2) {
            if (action == ACTIONS[i]) {
                return ACTIONS[i + 1];
            }
        }

        return keyCode;
    }

    /** Returns the first record of the store, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);

            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes data as record index + 1 of the store. A store that fails turns storage off. */
    public static void writeRecord(String name, byte[] data, int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);

            if (store.getNumRecords() > index) {
                store.setRecord(index + 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            Display.storageDisabled = true;
        }
    }

    /** Takes the soft commands off the soft keys. */
    public static void clearCommands() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /**
     * Puts soft command id, labelled with text id, on the left soft key when it exits or goes
     * back, else on the right one.
     */
    public static void addCommand(int id, int priority) {
        softKeys[isBack(id) ? 0 : 1] = id;
    }

    static boolean isBack(int id) {
        return id == 13 || id == Display.BACK_KEY;
    }

    /** Returns the command on the soft key of keyCode (-6 left, -7 right), or -1. */
    static int getCommand(int keyCode) {
        return keyCode == -6 ? softKeys[0] : keyCode == -7 ? softKeys[1] : -1;
    }

    /** Coins are bought in a shop that this program has no store for, so there are none. */
    public static int getCoins() {
        return 0;
    }

    static String readResource(String name) {
        try {
            InputStream in = Platform.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }

            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /** Splits text at each c, leaving out empty pieces and lines that start with #. */
    static String[] split(String text, char c) {
        Vector pieces = new Vector();
        int start = 0;

        while (start <= text.length()) {
            int end = text.indexOf(c, start);

            if (end < 0) {
                end = text.length();
            }

            String piece = text.substring(start, end);

            if (piece.length() > 0 && !piece.startsWith("#")) {
                pieces.addElement(piece);
            }

            start = end + 1;
        }

        String[] list = new String[pieces.size()];
        pieces.copyInto(list);
        return list;
    }
}
