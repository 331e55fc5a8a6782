/**
 * The round's figures: the stage (world) and tier it is played for, its goal (maxRating), what was
 * earned toward the goal (rating), the points it scored and the buildings that stood.
 */
public final class Stats {

    public static int world;
    public static int tier;
    public static int maxRating;
    private static int rating;
    private static int score;
    private static int count;

    public static int getRating(boolean unused) {
        return rating;
    }

    public static int getScore(boolean unused) {
        return score;
    }

    public static int getCount() {
        return count;
    }

    /** Takes back a round kept as {world, tier, goal, earned, points, buildings}. */
    public static void restore(int[] record) {
        world = record[0];
        tier = record[1];
        maxRating = record[2];
        rating = record[3];
        score = record[4];
        count = record[5];
    }

    /**
     * Settles the round at once from what stands on the level. Tier 1 earns the stage's bonus,
     * tier 2 the level score and tier 3 the number of buildings. The points, which are the level
     * score, go to the stage's stars, and a goal met raises the tier's rating; both are saved.
     */
    public static void settle(Level level) {
        StageSelectScreen.setLevelBonus(world, 0, level.cells, false);
        StageSelectScreen.setLevelScore(world, 0, level.cells, true);
        score = 0;

        for (int i = 0; i < level.count; i++) {
            Cell cell = level.cells[i];

            if (cell.isActive() && cell.getGroup() != 5) {
                score += Cell.getScore(cell.getGroup(), cell.getIndex());
            }
        }

        count = level.count;
        rating = tier == 1 ? StageSelectScreen.getLevelBonus(world) : tier == 2 ? score : count;
        StageSelectScreen.addStars(score, -1);

        if (rating >= maxRating) {
            StageSelectScreen.setLevelRating(world, tier, StageSelectScreen.getLevelRating(world, tier) + 1, false);
        }

        StageSelectScreen.saveProgress();
    }
}
