/**
 * The top-left pixel of the map that shows at the screen's corner.
 */
public final class Camera {

    private static int x;
    private static int y;

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    /**
     * Moves toward showing tile (tileX, tileY) in the middle of the screen, half the way each call
     * when smooth. It stops at the map's sides, and past its top and bottom only so far that the
     * tile shows whole below the title and hint bars and above the menu's bar.
     */
    public static void centerOn(int tileX, int tileY, boolean smooth) {
        int targetX = Math.max(0, Math.min(tileX * 24 + 12 - Platform.getWidth() / 2, Grid.getWidth() * 24 - Platform.getWidth()));
        int top = GameController.sprites[0].getHeight() + 4 + GameController.sprites[58].getHeight();
        int targetY = Math.max(-top, Math.min(tileY * 24 + 12 - Platform.getHeight() / 2, Grid.getHeight() * 24 - Platform.getHeight() + GameController.sprites[3].getHeight()));

        x = smooth ? x + (targetX - x) / 2 + (targetX - x) % 2 : targetX;
        y = smooth ? y + (targetY - y) / 2 + (targetY - y) % 2 : targetY;
    }
}
