/**
 * Building names from the text table, and small sprites by id.
 */
public final class Text {

    /** The name of type at level: text 210 + 3 * type + level. */
    public static String get(int type, int level) {
        return Platform.getText(210 + type * 3 + level);
    }

    public static Sprite getSprite(int id) {
        return Loader.load(new int[]{id})[0];
    }
}
