/**
 * The tiles of the level in play, 24 px square, each with its ground (road or obstacle, else
 * buildable) and whether a building stands on it or blocks the way over it.
 */
public final class Grid {

    static final int PATH = 1;
    static final int OBSTACLE = 2;
    static final int BUILDING = 4;
    static final int BLOCKED = 8;

    private static int[] tiles;
    private static int width;

    static void setMap(Level level) {
        tiles = level.tiles;
        width = level.width;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return tiles.length / width;
    }

    /** Converts 12-bit fixed point tiles to pixels. */
    public static int toPixels(int value) {
        return value * 24 >> 12;
    }

    static boolean has(int x, int y, int flag) {
        return (tiles[y * width + x] & flag) != 0;
    }

    static void set(int x, int y, int flag, boolean on) {
        tiles[y * width + x] = on ? tiles[y * width + x] | flag : tiles[y * width + x] & ~flag;
    }

    /** True on ground that is neither road nor obstacle. */
    public static boolean isBuildable(int x, int y) {
        return !has(x, y, PATH | OBSTACLE);
    }

    public static boolean hasBuilding(int x, int y) {
        return has(x, y, BUILDING);
    }

    public static boolean hasObstacle(int x, int y) {
        return has(x, y, OBSTACLE);
    }

    public static boolean hasPath(int x, int y) {
        return has(x, y, PATH);
    }

    public static boolean isBlocked(int x, int y) {
        return has(x, y, BLOCKED);
    }

    public static void setBlocked(int x, int y, boolean blocked) {
        set(x, y, BLOCKED, blocked);
    }
}
