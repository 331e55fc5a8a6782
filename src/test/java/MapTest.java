/*
 * Tests the stage map, screen 41, from a fresh start with stage 0 current. It covers wrapping over
 * the stages, key 0's figures, the locked-stage and all-won dialogs, and ending the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MapTest {

    @Before
    public void start() throws Exception {
        Phone.start(true);
    }

    @Test
    public void leftAndRightWrapOverSixStagesAndConfirmOpensTheIntro() {
        // LEFT from stage 0 wraps to the last of six stages, which is locked on a fresh start.
        // FIRE shows a dialog, and the second FIRE closes it with result 203.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(203, Dialog.result);
        // RIGHT wraps back to stage 0, and the right soft key opens its intro.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(42, Phone.canvas.screen);
        assertEquals(0, StageSelectScreen.getCurrentStage());
    }

    @Test
    public void seventhStageIsListedOnceStageSixIsUnlocked() {
        // Six points in each of stages 0 to 5 unlock stage 6, so the map lists a seventh stage.
        for (int stage = 0; stage < 6; stage++) {
            StageSelectScreen.setLevelRating(stage, 1, 2, false);
            StageSelectScreen.setLevelRating(stage, 2, 2, false);
            StageSelectScreen.setLevelRating(stage, 3, 2, false);
        }

        // FIRE opens stage 0's intro and SOFT_LEFT returns to the map. LEFT then wraps to stage 6
        // and opens its intro with no dialog.
        Phone.keys(new int[]{Phone.FIRE, Phone.SOFT_LEFT, Phone.LEFT, Phone.FIRE});
        assertFalse(Dialog.active);
        assertEquals(42, Phone.canvas.screen);
        assertEquals(6, StageSelectScreen.getCurrentStage());
    }

    @Test
    public void keyZeroShowsTheStageFigures() {
        Phone.key(Phone.KEY_0);
        assertTrue(Dialog.active);
        assertEquals("Valley record  Millbrook: first steps Points: 0 of 9 Best score: 7200 Stars: 60 Energy: 0"
                + " Coins: 0 Rewards: 0  A quiet village by the mill stream.", Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Dialog.active);
        assertEquals(41, Phone.canvas.screen);
    }

    @Test
    public void lockedStageTellsHowToUnlockIt() {
        Phone.keys(new int[]{Phone.RIGHT, Phone.FIRE});
        // Stage 1 opens at six points in stage 0, and a fresh start has none.
        assertEquals("Win 6 points in Millbrook to open Stonegate.", Phone.dialogText());
        Phone.key(Phone.FIRE);
        assertFalse(Dialog.active);
        assertEquals(41, Phone.canvas.screen);
    }

    @Test
    public void stageAtNinePointsSaysSo() {
        for (int tier = 1; tier <= 3; tier++) {
            // Three points in each tier make nine, which is every goal.
            StageSelectScreen.setLevelRating(0, tier, 3, false);
        }

        Phone.key(Phone.FIRE);
        assertEquals("Every goal of this valley is won.", Phone.dialogText());
        assertEquals(41, Phone.canvas.screen);
    }

    @Test
    public void backWithNoDialogEndsTheProgram() {
        // With no dialog open, the left soft key ends the program.
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.ended());
    }
}
