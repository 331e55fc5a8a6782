import javax.microedition.lcdui.Graphics;

/**
 * The screen's shared parts: the background behind the menus, the back command and whether
 * records can be kept.
 */
public final class Display {

    /** The soft command that goes back, in the back group of StageSelectScreen.onKeyEvent. */
    public static final int BACK_KEY = 5;

    static boolean storageDisabled;

    public static void drawBackground(Graphics g) {
        Painter.fillVerticalGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), 0x2E5E8C, 0xA8D4F0, 8);
    }

    /** True once a record could not be written, so no more are tried. */
    public static boolean isStorageDisabled() {
        return storageDisabled;
    }
}
