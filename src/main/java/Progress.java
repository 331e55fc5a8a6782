/**
 * The shop of GameController's state 7, which no key of this program opens: the offer in view,
 * a level for each sound channel, and a round kept to take back.
 */
public final class Progress {

    public static int[] record = new int[6];
    private static final int[] levels = new int[64];
    private static int current;

    public static int getCurrent() {
        return current;
    }

    public static void setLevel(int channel, int level) {
        levels[channel] = level;
    }

    /** Opens an offer, which becomes the one in view. */
    public static void start(int offer, int from, int count) {
        current = offer;
    }
}
