/*
 * Tests the stage intro, screen 42, which FIRE opens from a fresh map: confirming enters stage 0's
 * level and saves, key 0 opens help, and debug key 2 raises ratings without writing the record
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class IntroTest {

    @Before
    public void openIntro() throws Exception {
        Phone.start(true);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void confirmEntersTheLevelAndSavesTheStageCompleted() {
        assertEquals(42, Phone.canvas.screen);
        assertEquals(1, StageSelectScreen.getSubSelection());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(MainCanvas.LEVEL, Phone.canvas.screen);
        assertEquals(1, GameController.state);
        assertEquals(5, Stats.maxRating);
        // Byte 4 of the first record of store rmsgame must carry bit 2; since the test starts with
        // every store deleted, confirming is what wrote it.
        assertEquals(2, Platform.readRecord("rmsgame")[4] & 2);
    }

    @Test
    public void keyZeroHelpsAndBackReturnsToTheMap() {
        Phone.key(Phone.KEY_0);
        assertEquals("Build, upgrade and sell from the menu, then choose Start to count the round. Six points"
                + " in a valley open the next one.", Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(42, Phone.canvas.screen);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(41, Phone.canvas.screen);
    }

    @Test
    public void debugKeyTwoStepsTheRatingsWithoutSaving() {
        Settings.debugMode = true;
        // Each press adds to stage 0's total, giving 3, then 5, then 8, which passes the 6 that
        // opens stage 1.
        int[] totals = {3, 5, 8};

        for (int i = 0; i < totals.length; i++) {
            Phone.key(Phone.KEY_2);
            assertEquals(totals[i], StageSelectScreen.getTotalRating(0));
        }

        assertTrue(StageSelectScreen.isLevelUnlocked(1));
        // In debug mode the ratings change in memory only, so no store exists yet.
        assertNull(Platform.readRecord("rmsgame"));
        Settings.debugMode = false;
    }
}
