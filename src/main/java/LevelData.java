/**
 * The stars each stage starts with, and its goals: table[stage][tier][rating] is {tier, rating,
 * goal}. Tier 1 counts the stage's bonus, tier 2 a round's points and tier 3 the buildings.
 */
public final class LevelData {

    public static final int[] defaults = {60, 100, 150, 180, 220, 260, 300};

    public static final int[][][][] table = {
        goals(5, 10, 16, 8, 14, 22, 4, 8, 12),
        goals(8, 14, 22, 12, 20, 30, 5, 9, 14),
        goals(12, 20, 30, 18, 30, 45, 6, 11, 16),
        goals(15, 25, 38, 24, 40, 60, 7, 12, 18),
        goals(18, 30, 45, 30, 50, 75, 8, 14, 20),
        goals(22, 36, 54, 36, 60, 90, 9, 15, 22),
        goals(26, 42, 64, 42, 70, 99, 10, 17, 25)
    };

    // Lays out a stage's nine goals, three a tier, by rating.
    private static int[][][] goals(int b0, int b1, int b2, int p0, int p1, int p2, int n0, int n1, int n2) {
        return new int[][][]{
            null,
            {{1, 0, b0}, {1, 1, b1}, {1, 2, b2}},
            {{2, 0, p0}, {2, 1, p1}, {2, 2, p2}},
            {{3, 0, n0}, {3, 1, n1}, {3, 2, n2}}
        };
    }
}
