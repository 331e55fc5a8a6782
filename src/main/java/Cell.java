import javax.microedition.lcdui.Graphics;

/**
 * A building on the map: its type (group), its level (index, 0 to 2) and its tile, in 12-bit
 * fixed point. The tables give each of the ten types its costs, yields, reach and footprint.
 * Type 5 stands in the tables but is never built or scored.
 */
public final class Cell {

    // Stars each type costs to build at level 0 and to upgrade to levels 1 and 2.
    private static final int[] STARS = {
        15, 20, 30,
        30, 35, 50,
        40, 45, 60,
        60, 70, 90,
        35, 40, 55,
        0, 0, 0,
        45, 50, 70,
        5, 10, 15,
        70, 80, 100,
        50, 60, 80
    };

    // Points each type scores in a round at levels 0, 1 and 2.
    private static final int[] SCORES = {
        2, 3, 5,
        3, 5, 8,
        5, 8, 11,
        6, 10, 14,
        4, 6, 9,
        0, 0, 0,
        5, 9, 12,
        1, 1, 2,
        7, 11, 15,
        4, 7, 10
    };

    // The bonus each type adds to its stage, and its reach at level 0 in quarter tiles.
    private static final int[] BONUSES = {1, 4, 2, 5, 6, 0, 3, 2, 7, 8};
    private static final int[] REACH = {8, 12, 8, 12, 10, 16, 8, 4, 16, 12};

    // 5 x 5 footprints, row by row around the tile: x is built on and blocks the way, + is a yard
    // that only blocks the way, and . is left free.
    private static final String[] FOOTPRINTS = {
        "............x............",
        ".......+...+x+...+.......",
        "............xx...........",
        "......xxx..xxx...........",
        "......xxx..xxx..xxx......",
        "......xxx..xxx..xxx......",
        "............xx...xx......",
        "..........++x++..........",
        "......+++..+x+..+++......",
        ".......x....x....x......."
    };

    private final int group;
    private int index;
    private final int x;
    private final int y;
    private boolean active;

    public Cell(int group, int tileX, int tileY) {
        this.group = group;
        x = tileX << 12;
        y = tileY << 12;
    }

    public int getGroup() {
        return group;
    }

    public int getIndex() {
        return index;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** The way from the tile's corner to its middle, in 12-bit fixed point. */
    public int getPixelX(boolean unused) {
        return 2048;
    }

    public int getPixelY(boolean unused) {
        return 2048;
    }

    /** State -1 is an upgrade done: the building goes up a level. */
    public void setState(int state) {
        if (state == -1) {
            index++;
        }
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /** Levels past the top read as the top level. */
    private static int at(int[] table, int type, int level) {
        return table[type * 3 + Math.min(level, 2)];
    }

    public static int getStars(int type, int level) {
        return at(STARS, type, level);
    }

    /** Half of the stars paid up to that level. */
    public static int getRefund(int type, int level) {
        int paid = 0;

        for (int i = 0; i <= level; i++) {
            paid += getStars(type, i);
        }

        return paid / 2;
    }

    public static int getScore(int type, int level) {
        return at(SCORES, type, level);
    }

    public static int getBonusValue(int type) {
        return BONUSES[type];
    }

    /** Reach in 12-bit fixed point tiles: a quarter more with each level. */
    public static int getBaseRange(int type, int level) {
        return REACH[type] * (4 + Math.min(level, 2)) << 8;
    }

    /** Reach with the beacon's light: type 9 reaches twice as far. */
    public static int getRange(int type, int level) {
        return getBaseRange(type, level) * (type == 9 ? 2 : 1);
    }

    public static int getIconFrame(int type, int level) {
        return type;
    }

    /** True where the type's footprint leaves tile (column, row) of its 5 x 5 free. */
    public static boolean isOutsideFootprint(int type, int column, int row) {
        return FOOTPRINTS[type].charAt(row * 5 + column) != 'x';
    }

    /** True where the type blocks the way over tile (row, column) of its 5 x 5. */
    public static boolean blocksPath(int type, int row, int column) {
        return FOOTPRINTS[type].charAt(row * 5 + column) != '.';
    }

    /** True when the type's whole footprint around tile (x, y) lies on the map. */
    public static boolean isPlaceable(int type, int x, int y) {
        for (int i = 0; i < 25; i++) {
            int tileX = x + i % 5 - 2;
            int tileY = y + i / 5 - 2;

            if (!isOutsideFootprint(type, i % 5, i / 5)
                    && (tileX < 0 || tileX >= Grid.getWidth() || tileY < 0 || tileY >= Grid.getHeight())) {
                return false;
            }
        }

        return true;
    }

    /** Draws a reach of radius pixels around (x, y) as a ring in colour. */
    public static void drawRange(Graphics g, int x, int y, int radius, int colour, int tick, boolean ring) {
        g.setColor(colour);
        g.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
    }

    /** Draws type at level as its icon, centred on (x, y). */
    public static void drawPreview(Graphics g, int type, int level, int x, int y, int tick) {
        Sprite icon = GameController.sprites[53];
        icon.setAnimation(getIconFrame(type, level));
        icon.paint(g, x, y);
    }
}
