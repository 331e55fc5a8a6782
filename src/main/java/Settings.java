/**
 * The game's settings: debug mode, taken from the MIDlet property Debug-Mode, and the font of the
 * loading screen and the dialogs.
 */
public final class Settings {

    public static boolean debugMode;
    public static Font font;

    /** Returns every setting to its default. */
    public static void clearAll() {
        debugMode = false;
    }
}
