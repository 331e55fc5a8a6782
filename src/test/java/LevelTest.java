/*
 * Drives stage 0's level menu by keys from a fresh start. The key paths show five options: build
 * 0, upgrade 1, sell 2, info 3 and start 4. The tests cover the build list and the placing cursor,
 * star costs and refunds, the hint bar, and where the camera keeps the cursor. Stage 0 starts with
 * 60 stars, so each expected star count traces from that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

    /**
     * These are build-list indexes. The hut costs 15 stars, and one RIGHT goes from FENCE back to
     * HUT.
     */
    private static final int HUT = 0;
    private static final int FENCE = 7;

    @Before
    public void start() throws Exception {
        Phone.start(true);
    }

    // From the build menu, builds type on the tile the cursor reaches by the keys.
    private static void build(int type, int[] moves) {
        // FIRE on the build option opens the list (state 2), and RIGHT steps until type is
        // selected. FIRE then starts placing (state 3), the moves go to the cursor, and the last
        // FIRE places.
        Phone.key(Phone.FIRE);

        while (GameController.selection != type) {
            Phone.key(Phone.RIGHT);
        }

        Phone.key(Phone.FIRE);
        Phone.keys(moves);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void menuCyclesFiveOptionsWithTheirAnimation() {
        Phone.enterLevel();
        Phone.key(Phone.LEFT);
        // LEFT from option 0 wraps to 4, so the menu holds five options; two RIGHTs then go 4, 0,
        // 1.
        assertEquals(4, GameController.selection);
        // The arrow's timer is checked in the ticks just after its key.
        assertTrue(GameController.leftArrowTimer < 500);
        Phone.keys(new int[]{Phone.RIGHT, Phone.RIGHT});
        assertEquals(1, GameController.selection);
        assertTrue(GameController.rightArrowTimer < 500);
    }

    @Test
    public void buildListsTheStagesTypesAndPlacesOnAFreeSpot() {
        Phone.enterLevel();
        Phone.key(Phone.FIRE);
        assertEquals(2, GameController.state);
        Phone.key(Phone.RIGHT);
        assertEquals(FENCE, GameController.selection);
        Phone.key(Phone.RIGHT);
        assertEquals(HUT, GameController.selection);
        Phone.key(Phone.FIRE);
        assertEquals(3, GameController.state);
        Phone.key(Phone.FIRE);
        assertEquals(2, GameController.state);
        assertEquals(1, Phone.canvas.level.count);
        // 60 stars minus the hut's 15 leaves 45, and the building gives stage 0 a bonus of 1.
        assertEquals(45, StageSelectScreen.getStarScore(0));
        assertEquals(1, StageSelectScreen.getLevelBonus(0));
    }

    @Test
    public void placementIsRefusedOnABuildingOrWhereItClosesTheRoad() {
        Phone.enterLevel();
        build(HUT, new int[0]);
        Phone.key(Phone.SOFT_LEFT);
        // The fence is placed on the hut's own tile, so the ground is taken.
        build(FENCE, new int[0]);
        assertEquals("It can't stand here: the ground is taken, or a road would close.", Phone.dialogText());
        // FIRE closes the dialog and RIGHT moves the cursor one tile. The next FIRE there is
        // refused as well, and two LEFTs from it reach a tile that takes the fence, at cursorX 5.
        Phone.keys(new int[]{Phone.FIRE, Phone.RIGHT});
        assertFalse(Dialog.active);
        Phone.key(Phone.FIRE);
        assertTrue(Dialog.active);
        Phone.keys(new int[]{Phone.SOFT_LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE});
        assertFalse(Dialog.active);
        assertEquals(2, Phone.canvas.level.count);
        assertEquals(5, GameController.cursorX);
    }

    @Test
    public void buildingTooDearOrOnAFullMapIsRefused() {
        Phone.enterLevel();
        StageSelectScreen.setStars(10, 0);
        Phone.keys(new int[]{Phone.FIRE, Phone.FIRE});
        // The first entry of the list is the hut at 15 stars, more than the 10 set above.
        assertEquals("That costs 15 stars, and you have 10.", Phone.dialogText());
        Phone.keys(new int[]{Phone.FIRE, Phone.SOFT_LEFT});

        // Sixty-four direct placements fill the level, so FIRE on build is refused before the list
        // opens and the state stays 1.
        for (int i = 0; i < 64; i++) {
            Phone.canvas.level.placeBuilding(HUT, 0, 0, false, true);
        }

        Phone.key(Phone.FIRE);
        assertEquals("The valley holds no more buildings.", Phone.dialogText());
        assertEquals(1, GameController.state);
    }

    @Test
    public void sellCyclesBuildingsAndRefunds() {
        Phone.enterLevel();
        // Sell is option 2; with nothing built it only shows a dialog, and FIRE then two LEFTs
        // bring the menu back to build.
        Phone.keys(new int[]{Phone.RIGHT, Phone.RIGHT, Phone.FIRE});
        assertEquals("Nothing stands here to sell yet.", Phone.dialogText());
        Phone.keys(new int[]{Phone.FIRE, Phone.LEFT, Phone.LEFT});
        build(HUT, new int[0]);
        Phone.key(Phone.SOFT_LEFT);
        // The fence goes two tiles left of the hut.
        build(FENCE, new int[]{Phone.LEFT, Phone.LEFT});
        Phone.keys(new int[]{Phone.SOFT_LEFT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE});
        assertEquals(4, GameController.state);
        assertEquals(0, GameController.selection);
        // RIGHT leaves the selection at 0, while LEFT moves it to 1.
        Phone.key(Phone.RIGHT);
        assertEquals(0, GameController.selection);
        Phone.key(Phone.LEFT);
        assertEquals(1, GameController.selection);
        Phone.key(Phone.FIRE);
        // Selling the second building sets the stars to 42 and leaves the selection on the one
        // that remains; selling that one raises them to 49 and empties the level.
        assertEquals(42, StageSelectScreen.getStarScore(0));
        assertEquals(1, StageSelectScreen.getLevelBonus(0));
        assertEquals(0, GameController.selection);
        Phone.key(Phone.FIRE);
        assertEquals(49, StageSelectScreen.getStarScore(0));
        assertEquals(0, Phone.canvas.level.count);
        assertEquals(1, GameController.state);
    }

    @Test
    public void upgradeAsksPaysAndStopsAtTheTopLevel() {
        Phone.enterLevel();
        // Upgrade is option 1; with nothing built it only shows a dialog.
        Phone.keys(new int[]{Phone.RIGHT, Phone.FIRE});
        assertEquals("No building here can go up a level.", Phone.dialogText());
        Phone.keys(new int[]{Phone.FIRE, Phone.LEFT});
        build(HUT, new int[0]);
        Phone.keys(new int[]{Phone.SOFT_LEFT, Phone.RIGHT, Phone.FIRE, Phone.FIRE});
        assertEquals("Raise Hut to Cottage for 20 stars? It becomes level 2.", Phone.dialogText());
        // SOFT_LEFT declines the offer, so the hut stays at index 0.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0, Phone.canvas.level.cells[0].getIndex());
        Phone.keys(new int[]{Phone.FIRE, Phone.FIRE});
        assertEquals(1, Phone.canvas.level.cells[0].getIndex());
        // The upgrade takes 45 - 20 = 25. The next level's 30 is refused at 25; with 30 set, the
        // upgrade leaves 0 stars and index 2, and the menu returns to state 1.
        assertEquals(25, StageSelectScreen.getStarScore(0));
        Phone.key(Phone.FIRE);
        assertEquals("The next level costs 30 stars, and you have 25.", Phone.dialogText());
        Phone.key(Phone.FIRE);
        StageSelectScreen.setStars(30, 0);
        Phone.keys(new int[]{Phone.FIRE, Phone.FIRE});
        assertEquals(2, Phone.canvas.level.cells[0].getIndex());
        assertEquals(0, StageSelectScreen.getStarScore(0));
        assertEquals(1, GameController.state);
    }

    @Test
    public void infoReturnsAndStartWaitsForABuilding() {
        Phone.enterLevel();
        // Two LEFTs from build reach info, state 6. SOFT_LEFT returns to the menu, and RIGHT from
        // there reaches start.
        Phone.keys(new int[]{Phone.LEFT, Phone.LEFT, Phone.FIRE});
        assertEquals(6, GameController.state);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, GameController.state);
        Phone.keys(new int[]{Phone.RIGHT, Phone.FIRE});
        assertEquals("Build something before you start the round.", Phone.dialogText());
        Phone.keys(new int[]{Phone.FIRE, Phone.RIGHT});
        build(HUT, new int[0]);
        // LEFT from build wraps to start, which opens screen 45 once a building stands.
        Phone.keys(new int[]{Phone.SOFT_LEFT, Phone.LEFT, Phone.FIRE});
        assertEquals(45, Phone.canvas.screen);
    }

    @Test
    public void hintBarShowsEachStepUntilItIsDone() {
        Phone.enterLevel();
        assertTrue(GameController.isMessageVisible());
        Phone.keys(new int[]{Phone.FIRE, Phone.FIRE});
        assertTrue(GameController.isMessageVisible());
        Phone.key(Phone.FIRE);
        // Placing the first building unlocks features 512 and 1024. Starting the round unlocks
        // 524288 and hides the hint.
        assertTrue(StageSelectScreen.isFeatureUnlocked(512));
        assertTrue(StageSelectScreen.isFeatureUnlocked(1024));
        assertTrue(GameController.isMessageVisible());
        Phone.keys(new int[]{Phone.SOFT_LEFT, Phone.LEFT, Phone.FIRE});
        assertFalse(GameController.isMessageVisible());
        assertTrue(StageSelectScreen.isFeatureUnlocked(524288));
    }

    @Test
    public void placementMayCloseARoadThatHasAWayAround() throws Exception {
        // Two points in each of three tiers make the six that open stage 1, and start(false) keeps
        // that record.
        for (int tier = 1; tier <= 3; tier++) {
            StageSelectScreen.setLevelRating(0, tier, 2, true);
        }

        Phone.start(false);
        // RIGHT picks stage 1, and FIRE twice enters its level.
        Phone.keys(new int[]{Phone.RIGHT, Phone.FIRE, Phone.FIRE});
        build(FENCE, new int[]{Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.UP});
        assertEquals(1, Phone.canvas.level.count);
        assertEquals(4, GameController.cursorY);
        // A second fence one UP further is refused: the dialog shows and the count stays 1.
        Phone.keys(new int[]{Phone.FIRE, Phone.UP, Phone.FIRE});
        assertEquals(2, GameController.cursorY);
        assertTrue(Dialog.active);
        assertEquals(1, Phone.canvas.level.count);
    }

    @Test
    public void placementShowsTheCursorsTileBetweenTheBarsOnTheFirstAndLastRows() {
        Phone.enterLevel();
        Phone.keys(new int[]{Phone.FIRE, Phone.FIRE});
        // The tile must fit between the top bars (sprites 0 and 58 plus 4 pixels) and the bottom
        // bar (sprite 3).
        int top = GameController.sprites[0].getHeight() + 4 + GameController.sprites[58].getHeight();
        int bottom = Platform.getHeight() - GameController.sprites[3].getHeight();
        int[] rows = {0, Grid.getHeight() - 1};

        for (int i = 0; i < rows.length; i++) {
            // UP from row 0 is expected to reach the last row; at most 20 presses are tried.
            for (int keys = 0; GameController.cursorY != rows[i] && keys < 20; keys++) {
                Phone.key(Phone.UP);
            }

            // Ten ticks let the camera follow before the tile's screen y, row * 24 - camera y, is
            // checked.
            Phone.tick(10);
            int y = rows[i] * 24 - Camera.getY();
            assertEquals(rows[i], GameController.cursorY);
            assertTrue(y >= top && y + 24 <= bottom);
        }
    }
}
