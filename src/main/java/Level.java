import javax.microedition.lcdui.Graphics;

/**
 * A stage's map, read from /map(stage).txt, and the buildings on it. The map's first lines are its
 * tiles ('.' ground, '=' road, '^' obstacle); each line after them that starts with r is a route
 * of up to ten waypoints x,y, kept as 0x100000 | y << 8 | x.
 */
public final class Level {

    public static Font titleFont;
    public static Font largeFont;
    public static Font smallFont;

    public final Cell[] cells = new Cell[64];
    public int count;
    public final int[][] waypoints = new int[10][10];
    public boolean changed;
    final int[] tiles;
    final int width;

    public Level(int stage) {
        String[] lines = Platform.split(Platform.readResource("/map" + stage + ".txt"), '\n');
        int rows = 0;

        while (rows < lines.length && lines[rows].charAt(0) != 'r') {
            rows++;
        }

        width = lines[0].length();
        tiles = new int[width * rows];

        for (int i = 0; i < tiles.length; i++) {
            char c = lines[i / width].charAt(i % width);
            tiles[i] = c == '=' ? Grid.PATH : c == '^' ? Grid.OBSTACLE : 0;
        }

        for (int route = 0; route + rows < lines.length; route++) {
            String[] points = Platform.split(lines[route + rows], ' ');

            for (int p = 1; p < points.length; p++) {
                String[] xy = Platform.split(points[p], ',');
                waypoints[route][p - 1] = 0x100000 | Integer.parseInt(xy[1]) << 8 | Integer.parseInt(xy[0]);
            }
        }
    }

    public boolean isWaypointSet(int route, int point) {
        return (waypoints[route][point] & 0x100000) != 0;
    }

    public int getWaypointX(int route, int point) {
        return waypoints[route][point] & 255;
    }

    public int getWaypointY(int route, int point) {
        return waypoints[route][point] >> 8 & 255;
    }

    /** Builds type on tile (x, y), marking the grid when mark is set; active counts it in at once. */
    public void placeBuilding(int type, int x, int y, boolean mark, boolean active) {
        Cell cell = new Cell(type, x, y);
        cell.setActive(active);
        cells[count++] = cell;

        if (mark) {
            markGrid();
        }
    }

    /** Takes building index away; the ones after it move down one place. */
    public void removeBuilding(int index) {
        System.arraycopy(cells, index + 1, cells, index, count - index - 1);
        cells[--count] = null;
        markGrid();
    }

    /** Counts each building of the list in a round's figures, or out. */
    public void updateBuildings(Cell[] list, boolean active) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                list[i].setActive(active);
            }
        }

        changed = true;
    }

    // Marks anew every tile that is built on or whose way is blocked by the buildings standing.
    private void markGrid() {
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] &= ~(Grid.BUILDING | Grid.BLOCKED);
        }

        for (int i = 0; i < count; i++) {
            int type = cells[i].getGroup();

            for (int t = 0; t < 25; t++) {
                int x = (cells[i].getX() >> 12) + t % 5 - 2;
                int y = (cells[i].getY() >> 12) + t / 5 - 2;

                if (x >= 0 && x < width && y >= 0 && y < tiles.length / width) {
                    if (!Cell.isOutsideFootprint(type, t % 5, t / 5)) {
                        tiles[y * width + x] |= Grid.BUILDING;
                    }

                    if (Cell.blocksPath(type, t / 5, t % 5)) {
                        tiles[y * width + x] |= Grid.BLOCKED;
                    }
                }
            }
        }
    }

    // Sellable asks for nothing more, since every building can be sold; upgradable asks for a
    // level below the top; inactive lets buildings not yet counted in be picked.
    private boolean matches(int index, boolean sellable, boolean upgradable, boolean inactive) {
        Cell cell = cells[index];
        return cell != null && (inactive || cell.isActive()) && (!upgradable || cell.getIndex() < 2);
    }

    /** Returns the first building from index on, forward or back, that the flags ask for, or -1. */
    public int findBuilding(int index, boolean forward, boolean sellable, boolean upgradable, boolean inactive) {
        for (int i = index; i >= 0 && i < count; i += forward ? 1 : -1) {
            if (matches(i, sellable, upgradable, inactive)) {
                return i;
            }
        }

        return -1;
    }

    /** Returns the building nearest to the 12-bit fixed point spot that the flags ask for, or -1. */
    public int findBuildingNear(int x, int y, boolean sellable, boolean upgradable) {
        int best = -1;
        int bestDistance = 0;

        for (int i = 0; i < count; i++) {
            int dx = cells[i].getX() - x >> 12;
            int dy = cells[i].getY() - y >> 12;

            if (matches(i, sellable, upgradable, false) && (best < 0 || dx * dx + dy * dy < bestDistance)) {
                best = i;
                bestDistance = dx * dx + dy * dy;
            }
        }

        return best;
    }

    public int findLeft(int index, boolean sellable, boolean upgradable, boolean inactive) {
        return findToward(index, -1, 0, sellable, upgradable, inactive);
    }

    public int findRight(int index, boolean sellable, boolean upgradable, boolean inactive) {
        return findToward(index, 1, 0, sellable, upgradable, inactive);
    }

    public int findUp(int index, boolean sellable, boolean upgradable, boolean inactive) {
        return findToward(index, 0, -1, sellable, upgradable, inactive);
    }

    public int findDown(int index, boolean sellable, boolean upgradable, boolean inactive) {
        return findToward(index, 0, 1, sellable, upgradable, inactive);
    }

    // Returns the building the flags ask for that lies nearest in direction (dx, dy) from building
    // index, counting a tile aside as two ahead, or index itself when there is none that way.
    private int findToward(int index, int dx, int dy, boolean sellable, boolean upgradable, boolean inactive) {
        int best = index;
        int bestDistance = Integer.MAX_VALUE;

        for (int i = 0; i < count; i++) {
            int x = cells[i].getX() - cells[index].getX() >> 12;
            int y = cells[i].getY() - cells[index].getY() >> 12;
            int ahead = x * dx + y * dy;
            int distance = ahead + 2 * Math.abs(x * dy + y * dx);

            if (ahead > 0 && distance < bestDistance && matches(i, sellable, upgradable, inactive)) {
                best = i;
                bestDistance = distance;
            }
        }

        return best;
    }

    /** Draws the tiles and the buildings where the camera shows them; yards show as a frame. */
    public void paint(Graphics g) {
        for (int i = 0; i < tiles.length; i++) {
            int x = i % width * 24 - Camera.getX();
            int y = i / width * 24 - Camera.getY();
            int tile = tiles[i];

            g.setColor((tile & Grid.BUILDING) != 0 ? 0xA0724A : (tile & Grid.PATH) != 0 ? 0xD8C08A : (tile & Grid.OBSTACLE) != 0 ? 0x707870 : 0x78B048);
            g.fillRect(x, y, 23, 23);

            if ((tile & (Grid.BLOCKED | Grid.BUILDING)) == Grid.BLOCKED) {
                g.setColor(0x604020);
                g.drawRect(x + 4, y + 4, 14, 14);
            }
        }

        for (int i = 0; i < count; i++) {
            Cell.drawPreview(g, cells[i].getGroup(), cells[i].getIndex(),
                    Grid.toPixels(cells[i].getX() + 2048) - Camera.getX(), Grid.toPixels(cells[i].getY() + 2048) - Camera.getY(), 0);
        }
    }
}
