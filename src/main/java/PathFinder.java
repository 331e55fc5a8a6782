/**
 * Finds ways along the roads of the grid, around blocked tiles.
 */
public final class PathFinder {

    /**
     * Returns the tiles (y * width + x) of a shortest way over unblocked road from one tile to
     * the other, both included, or null when there is none.
     */
    public static int[] findPath(int fromX, int fromY, int toX, int toY) {
        int w = Grid.getWidth();
        int[] cameFrom = new int[w * Grid.getHeight()];
        int[] queue = new int[cameFrom.length];
        int head = 0;
        int tail = 0;

        for (int i = 0; i < cameFrom.length; i++) {
            cameFrom[i] = -1;
        }

        if (Grid.hasPath(fromX, fromY) && !Grid.isBlocked(fromX, fromY)) {
            cameFrom[fromY * w + fromX] = fromY * w + fromX;
            queue[tail++] = fromY * w + fromX;
        }

        while (head < tail) {
            int tile = queue[head++];

            if (tile == toY * w + toX) {
                int steps = 1;

                for (int t = tile; cameFrom[t] != t; t = cameFrom[t]) {
                    steps++;
                }

                int[] path = new int[steps];

                for (int t = tile; steps > 0; t = cameFrom[t]) {
                    path[--steps] = t;
                }

                return path;
            }

            for (int d = 0; d < 4; d++) {
                int x = tile % w + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int y = tile / w + (d == 2 ? -1 : d == 3 ? 1 : 0);

                if (x >= 0 && x < w && y >= 0 && y < Grid.getHeight() && cameFrom[y * w + x] == -1
                        && Grid.hasPath(x, y) && !Grid.isBlocked(x, y)) {
                    cameFrom[y * w + x] = tile;
                    queue[tail++] = y * w + x;
                }
            }
        }

        return null;
    }
}
