/*
 * Tests how a round on stage 0 ends. Each test restarts the program, then uses playRound to set
 * the stored ratings, place fences and start the round. It then drives keys and ticks and checks
 * screen codes, dialog text, and the ratings and scores read from Stats and StageSelectScreen.
 * endTally finishes the tally that playRound leads into.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RoundTest {

    @Before
    public void start() throws Exception {
        // recordsAreReadBackAtTheNextStart calls start(false) instead, and after that the saved
        // records are expected to come back.
        Phone.start(true);
    }

    // Gives stage 0 the ratings of each tier, enters its level with that many fences standing
    // on row 0 onward, and starts the round.
    private static void playRound(int[] ratings, int fences) {
        // Tiers 1 to 3 take ratings[0] to ratings[2], so {2, 2, 1} gives a total of 5, and one
        // point won in the round makes the sixth.
        for (int tier = 1; tier <= 3; tier++) {
            StageSelectScreen.setLevelRating(0, tier, ratings[tier - 1], false);
        }

        Phone.enterLevel();

        for (int i = 0; i < fences; i++) {
            // Fence i goes in column i % 4 on row i / 4 * 2. For example, fence 5 lands at (1, 2),
            // and 12 fences fill rows 0, 2 and 4.
            Phone.canvas.level.placeBuilding(7, i % 4, i / 4 * 2, true, true);
        }

        StageSelectScreen.unlockFeature(512, true, false);
        Phone.keys(new int[]{Phone.LEFT, Phone.FIRE});
    }

    // Lets the tally count to its end and confirms.
    private static void endTally() {
        // The tally can open on screen 45, and SOFT_RIGHT moves it to 44 before the wait.
        if (Phone.canvas.screen == 45) {
            Phone.key(Phone.SOFT_RIGHT);
        }

        Phone.tick(60);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void goalMetRaisesTheRatingAndPointsGoToTheStars() {
        // With no rating yet, three fences meet the goal and two miss it.
        playRound(new int[]{0, 0, 0}, 3);
        assertEquals(45, Phone.canvas.screen);
        Phone.tick(1);
        assertEquals(0x2E5E8C, Phone.pixel(0, 0));
        assertEquals(0xA8D4F0, Phone.pixel(0, 319));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(44, Phone.canvas.screen);
        assertEquals(5, Stats.maxRating);
        // The score equals the fence count, and the stars get those 3 points on top of 60.
        assertEquals(6, Stats.getRating(false));
        assertEquals(3, Stats.getScore(false));
        assertEquals(1, StageSelectScreen.getLevelRating(0, 1));
        assertEquals(60 + 3, StageSelectScreen.getStarScore(0));
        endTally();
        assertEquals(42, Phone.canvas.screen);
        assertEquals(2, StageSelectScreen.getSubSelection());
    }

    @Test
    public void missedGoalSaysSoOnceAndThenMovesOn() {
        playRound(new int[]{0, 0, 0}, 2);
        endTally();
        assertEquals("The goal was missed. Play the same goal again.", Phone.dialogText());
        Phone.key(Phone.FIRE);
        assertEquals(42, Phone.canvas.screen);
        // A missed goal adds nothing to the stage's total.
        assertEquals(0, StageSelectScreen.getTotalRating(0));
        // Replaying reaches the tally screen again, and the second miss must not repeat the
        // dialog.
        Phone.keys(new int[]{Phone.FIRE, Phone.LEFT, Phone.FIRE});
        assertEquals(44, Phone.canvas.screen);
        endTally();
        assertFalse(Dialog.active);
        assertEquals(42, Phone.canvas.screen);
    }

    @Test
    public void sixthPointOffersTheNextStage() {
        playRound(new int[]{2, 2, 1}, 8);
        endTally();
        assertEquals("Millbrook has six points, and Stonegate is open! Stonegate: quarry road. Carts haul stone"
                + " down one long road.", Phone.dialogText());
        Phone.key(Phone.FIRE);
        assertEquals(41, Phone.canvas.screen);
        Phone.key(Phone.FIRE);
        assertEquals(42, Phone.canvas.screen);
        assertEquals(1, StageSelectScreen.getCurrentStage());
    }

    @Test
    public void ninthPointMaxesTheStage() {
        // 3 + 3 + 2 is 8, so one point from the round reaches nine.
        playRound(new int[]{3, 3, 2}, 12);
        endTally();
        assertEquals("Millbrook is won, all nine points.", Phone.dialogText());
        Phone.key(Phone.FIRE);
        assertEquals(41, Phone.canvas.screen);
        assertEquals(9, StageSelectScreen.getTotalRating(0));
    }

    @Test
    public void confirmSkipsTheTallyThenHelpAndBackEndTheProgram() {
        playRound(new int[]{0, 0, 0}, 0);
        // SOFT_RIGHT then FIRE leaves the tally at once. Of the two SOFT_LEFT presses below, the
        // first only closes help and the second ends the program.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(1, Platform.softKeys[1]);
        Phone.key(Phone.KEY_0);
        assertEquals("A round's points go to the valley's stars. Meet the goal to win a point.", Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Phone.ended());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.ended());
    }

    @Test
    public void recordsAreReadBackAtTheNextStart() throws Exception {
        playRound(new int[]{0, 0, 0}, 3);
        Phone.start(false);
        Phone.key(Phone.KEY_0);
        // These numbers match the round won in goalMetRaisesTheRatingAndPointsGoToTheStars: 1
        // point, a score of 3 and 63 stars.
        assertEquals("Valley record  Millbrook: first steps Points: 1 of 9 Best score: 3 Stars: 63 Energy: 0"
                + " Coins: 0 Rewards: 0  A quiet village by the mill stream.", Phone.dialogText());
        assertTrue(StageSelectScreen.isFeatureUnlocked(524288));
    }
}
