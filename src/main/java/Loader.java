import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads sprites by id from /sprites.txt. Each line is an id, width, height, anchor x and y, frame
 * count, 1 when the variants are numbered, and a hex colour or -, then the rects as x,y,w,h, each
 * after the one before or at the index written before a colon.
 */
public final class Loader {

    private static Hashtable sprites;

    /** Returns a sprite for each id, and null for -1. */
    public static Sprite[] load(int[] ids) {
        if (sprites == null) {
            sprites = new Hashtable();
            String[] lines = Platform.split(Platform.readResource("/sprites.txt"), '\n');

            for (int i = 0; i < lines.length; i++) {
                String[] tokens = Platform.split(lines[i], ' ');
                int[] shape = new int[7];

                for (int k = 0; k < 6; k++) {
                    shape[k] = Integer.parseInt(tokens[k + 1]);
                }

                shape[6] = tokens[7].equals("-") ? -1 : Integer.parseInt(tokens[7], 16);
                Vector rects = new Vector();

                for (int k = 8; k < tokens.length; k++) {
                    int colon = tokens[k].indexOf(':');
                    int index = colon < 0 ? rects.size() : Integer.parseInt(tokens[k].substring(0, colon));
                    String[] n = Platform.split(tokens[k].substring(colon + 1), ',');

                    while (rects.size() <= index) {
                        rects.addElement(new Frame(0, 0, 0, 0));
                    }

                    rects.setElementAt(new Frame(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3])), index);
                }

                Frame[] list = new Frame[rects.size()];
                rects.copyInto(list);
                sprites.put(new Integer(Integer.parseInt(tokens[0])), new Sprite(shape, list));
            }
        }

        Sprite[] list = new Sprite[ids.length];

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                list[i] = new Sprite((Sprite) sprites.get(new Integer(ids[i])));
            }
        }

        return list;
    }

    /** Colours a range: green up to limit pixels, blue beyond. */
    public static int colorFor(int range, int limit) {
        return range > limit ? 0x3070FF : 0x30C040;
    }
}
