/*
 * Runs the build-and-upgrade overlay shown over a level, where one numeric state chooses which
 * wrapped strings exist, what paint draws and how handleKey reads each key. setState switches
 * state, restores or saves the selection and rebuilds the wrapped text through loadMenuText. Each
 * frame, update advances the shared millisecond tick, the key cooldowns and the arrow slide
 * timers, and it moves the camera. handleKey moves the selection or the build cursor and commits
 * sells, upgrades and placements through Level, Cell and StageSelectScreen. All fields are static
 * and shared, so setLevel and initSprites must run before paint, update or handleKey touch the
 * level, the sprites or the panel width.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {

    /**
     * Starts at -1, and setLevel sets it back to -1, so the next setState with any real state
     * counts as a change and rebuilds the menu text.
     */
    public static int state = -1;
    /**
     * Milliseconds added up by advanceTick; painters take it modulo a frame count for animation,
     * divide it by 500 to rotate wrapped text lines, and take it modulo 500 for the range preview.
     */
    private static int tick;
    /**
     * Grows by dt in update and is set to zero by every handleKey call, so it holds the time since
     * the last key press.
     */
    public static int idleTime;
    /**
     * Wrapped text per menu entry, built by loadMenuText for the current state: the outer index is
     * the entry and the inner array holds its wrapped lines, which the painters rotate through
     * over time.
     */
    private static String[][] titles;
    private static String[][] options;
    /**
     * In state 2 only the slot at index 1 of each row is filled, with the formatted star cost; in
     * states 4 and 5 the rows stay null.
     */
    private static String[][] values;
    /**
     * Two thirds of the screen width, set in initSprites; it is both the wrap width for menu text
     * and the width of the tiled text strip.
     */
    private static int panelWidth;
    /**
     * Grid cell of the build cursor in state 3, or -1 after setLevel; the cursor keys move it only
     * onto cells that pass the buildable and placeable checks.
     */
    public static int cursorX;
    public static int scrollX;
    public static int cursorY;
    public static int focusIndex;
    /**
     * Milliseconds left before update runs checkPlacement for the cursor cell. It is set to 2000
     * on entering state 3 and on every cursor move; -1 means the check has run and canPlace is
     * current.
     */
    private static int checkDelay = -1;
    /**
     * Result of the last checkPlacement; it is only meaningful while checkDelay is -1.
     */
    private static boolean canPlace;
    /**
     * Milliseconds since the last right move; advanceArrowTimers stops adding at 500, and any
     * value of 500 or more means no slide animation is drawn.
     */
    public static int rightArrowTimer;
    public static int leftArrowTimer;
    private static Level level;
    private static int margin = Platform.getHeight() * 15 / 100;
    /**
     * Filled by initSprites in the order of its resource table, so every index used here, such as
     * 41 to 45 for the carousel icons, depends on that order.
     */
    public static Sprite[] sprites;
    /**
     * Counts up in update until it reaches 2500; setState sets it to zero, or to 2000 for state 2,
     * and the selection moves in states 4 and 5 set it back to zero.
     */
    private static int idleCounter;
    /**
     * Index of the highlighted entry: a carousel slot in state 1, an entry of the ten-item list in
     * state 2, an option in state 7, or a slot in level.cells in states 4 and 5.
     */
    public static int selection;
    /**
     * Set by setState's fallback branch to the selection held before the switch; on the move from
     * state 2 to 3 it keeps the chosen building type, which state 3 uses to place and which
     * setState hands back on return.
     */
    private static int savedSelection;
    /**
     * Milliseconds left before the same direction key is accepted again; an accepted key sets its
     * cooldown to 200 and update counts it down, possibly below zero.
     */
    private static int upCooldown;
    private static int downCooldown;
    private static int leftCooldown;
    private static int rightCooldown;
    /**
     * Current hint text with a two-space tail, or null when none is shown; messageScroll is the
     * time fed to paintScrollingText, and messageType is the feature bit the hint belongs to.
     */
    private static String message;
    private static int messageScroll;
    private static boolean messageVisible;
    private static int messageType;

    /**
     * Binds the level and clears the cursor and selection; state becomes -1, so the next setState
     * is always taken as a change.
     */
    public static void setLevel(Level level) {
        GameController.level = level;
        cursorX = -1;
        cursorY = -1;
        selection = 0;
        state = -1;
    }

    public static void initSprites() {
        // Resource identifiers handed to Loader; each entry's position becomes its index in
        // sprites, so reordering or inserting an entry shifts every sprites[...] lookup in this
        // class.
        int[] indices = {
            196740,
            196739,
            196741,
            196743,
            196742,
            196744,
            196748,
            196747,
            196749,
            196795,
            196796,
            196762,
            196773,
            196763,
            196763,
            196763,
            196750,
            196751,
            196752,
            196754,
            196766,
            196768,
            196767,
            196769,
            196770,
            196772,
            196771,
            196753,
            196755,
            196756,
            196757,
            196745,
            196746,
            196786,
            196787,
            196788,
            196789,
            196790,
            196791,
            196792,
            196761,
            196776,
            196777,
            196778,
            196780,
            196775,
            196779,
            196781,
            196782,
            196783,
            196785,
            196775,
            196784,
            196774,
            196764,
            196765,
            196758,
            196759,
            65560,
            196760,
            196793};
        sprites = Loader.load(indices);
        // The panel width is computed here, so loadMenuText and the strip painters need
        // initSprites to have run first.
        panelWidth = 2 * Platform.getWidth() / 3;
    }

    public static int getPanelWidth() {
        return panelWidth;
    }

    /**
     * Returns panelWidth, the same value as getPanelWidth; loadMenuText wraps the state 1 and
     * state 7 options to it.
     */
    public static int getPanelX() {
        return panelWidth;
    }

    /**
     * Rebuilds the wrapped strings for the current state. States with no branch, and states 3 and
     * 6, which set only a title, keep the options and values of the state they left. setState
     * calls this after it fixes the selection, and the state 4 sell path calls it directly to
     * refresh the list.
     */
    private static void loadMenuText() {
        Font font = Level.largeFont;
        if (state == 1) {
            titles = new String[1][];
            titles[0] = Painter.wrapText(StageSelectScreen.getModeName(-1, true), Level.smallFont, panelWidth);
            options = new String[5][];
            options[4] = Painter.wrapText(Platform.getText(63), Level.smallFont, getPanelX());
            options[0] = Painter.wrapText(Platform.getText(64), Level.smallFont, getPanelX());
            options[1] = Painter.wrapText(Platform.getText(65), Level.smallFont, getPanelX());
            options[2] = Painter.wrapText(Platform.getText(66), Level.smallFont, getPanelX());
            options[3] = Painter.wrapText(Platform.getText(67), Level.smallFont, getPanelX());
        } else if (state == 7) {
            titles = new String[1][];
            titles[0] = Painter.wrapText(Platform.getText(68), Level.smallFont, panelWidth);
            options = new String[4][];
            options[0] = Painter.wrapText(Platform.getText(70), Level.smallFont, getPanelX());
            options[1] = Painter.wrapText(Platform.getText(72), Level.smallFont, getPanelX());
            options[2] = Painter.wrapText(Platform.getText(74), Level.smallFont, getPanelX());
            options[3] = Painter.wrapText(Platform.getText(76), Level.smallFont, getPanelX());
            values = new String[4][];
            // Rect 1 of sprites[54] gives the box width; the state 7 values are wrapped with the
            // large font to fit it.
            Frame boxFrame = sprites[54].getRect(1);
            values[0] = Painter.wrapText(Platform.getText(71), font, boxFrame.width);
            values[1] = Painter.wrapText(Platform.getText(73), font, boxFrame.width);
            values[2] = Painter.wrapText(Platform.getText(75), font, boxFrame.width);
            values[3] = Painter.wrapText(Platform.getText(77), font, boxFrame.width);
        } else if (state == 2) {
            titles = new String[1][];
            titles[0] = Painter.wrapText(Platform.getText(64), Level.smallFont, panelWidth);
            options = new String[10][];
            // Creates rows of two slots; only slot 1 is filled, and paintMenuButtons reads it as
            // the cost text.
            values = new String[10][2];
            for (int i = 0; i < 10; i++) {
                options[i] = Painter.wrapText(Text.get(i, 0), font, panelWidth);
                // Each entry shows its star cost, from Cell.getStars for that entry at index 0,
                // formatted into text 69.
                values[i][1] = Platform.formatText(Platform.getText(69), new String[]{Cell.getStars(i, 0) + ""});
            }
        } else if (state == 3) {
            titles = new String[1][];
            titles[0] = Painter.wrapText(Text.get(savedSelection, 0), Level.smallFont, panelWidth);
        } else if (state == 6) {
            titles = new String[1][];
            titles[0] = Painter.wrapText(Platform.getText(67), Level.smallFont, panelWidth);
        } else if (state == 4) {
            titles = new String[1][];
            titles[0] = Painter.wrapText(Platform.getText(66), Level.smallFont, panelWidth);
            // One entry per cell slot, so selection can index options directly by cell slot; empty
            // slots stay null and are never selected, because the find methods are used to move
            // the selection.
            options = new String[level.count][];
            values = new String[level.count][];
            for (int i = 0; i < level.count; i++) {
                Cell cell;
                if ((cell = level.cells[i]) != null) {
                    options[i] = Painter.wrapText(Text.get(cell.getGroup(), cell.getIndex()), Level.smallFont, panelWidth);
                }
            }
        } else if (state == 5) {
            titles = new String[1][];
            titles[0] = Painter.wrapText(Platform.getText(65), Level.smallFont, panelWidth);
            options = new String[level.count][];
            values = new String[level.count][];
            for (int i = 0; i < level.count; i++) {
                Cell cell;
                if ((cell = level.cells[i]) != null) {
                    options[i] = Painter.wrapText(Text.get(cell.getGroup(), cell.getIndex()), Level.smallFont, panelWidth);
                }
            }
        }
    }

    /**
     * Does nothing but reset the slide timers when newState equals the current state. Otherwise it
     * picks the new selection from the pair of old and new states, rebuilds the text, and starts
     * the placement check and hint as needed.
     */
    public static void setState(int newState) {
        int previous = state;
        if (newState != state) {
            state = newState;
            // Returning from placement to the list restores the building type that was chosen
            // before, so the list reopens on that entry.
            if (newState == 2 && previous == 3) {
                selection = savedSelection;
            } else if (state == 1 && previous == 6) {
                selection = 3;
            } else if (state == 1 && previous == 2) {
                selection = 0;
            } else if (state == 1 && previous == 4) {
                selection = 2;
            } else if (state == 1 && previous == 5) {
                selection = 1;
            } else if (state == 1 && previous == 7) {
                selection = 6;
            } else if (state == 7 && previous == 1) {
                selection = Progress.getCurrent();
                Progress.setLevel(33, 0);
            } else {
                // The fallback records the old selection before clearing it; this is how the entry
                // chosen in state 2 reaches state 3 as savedSelection.
                savedSelection = selection;
                selection = 0;
            }
            if (state == 4 || state == 5) {
                // States 4 and 5 open on the first sellable or upgradable building, whatever the
                // branch above set; handleKey enters them only after a search has found one.
                selection = findBuilding(0, state == 4, state == 5);
            }
            loadMenuText();
            if (state == 3) {
                // Placement starts with a pending check, so the footprint is drawn in yellow for
                // two seconds until update runs checkPlacement.
                checkDelay = 2000;
            }
            idleCounter = 0;
            if (state == 2) {
                idleCounter = 2000;
            }
            // Entering state 1 shows hint 512 until that feature bit is unlocked, which happens
            // when dismissMessage(512, ...) is called.
            if (state == 1 && !StageSelectScreen.isFeatureUnlocked(512)) {
                showMessage(512);
            }
        }
        // Runs even when the state is unchanged, so any carousel or arrow slide in progress stops
        // at once.
        setTimersDone(true, true);
    }

    /**
     * Draws the overlay for the current state: in most states the top panel, the bottom bar and
     * the state's own controls. States 4 and 5 also draw a range ring and a marker at the selected
     * building, and state 3 draws the building preview and its footprint under the cursor.
     */
    public static void paint(Graphics g) {
        if (state == 1) {
            // The panel icon depends on Stats.world: world 0 uses sprites[33], world 1 uses
            // sprites[34], and so on.
            paintPanel(g, null, sprites[33 + Stats.world], Level.smallFont, -1, -1, -1, true, -1);
            paintMenuBar(g, options[selection], Level.smallFont, false, -1);
            paintMenuButtons(g, Level.smallFont, null, selection);
        } else if (state == 0) {
            paintPanel(g, null, sprites[33 + Stats.world], Level.smallFont, -1, -1, -1, true, -1);
        } else if (state == 7) {
            paintPanel(g, null, sprites[46], Level.smallFont, -1, -1, -1, true, -1);
            paintMenuBar(g, options[selection], Level.smallFont, false, -1);
            paintMenuButtons(g, Level.largeFont, values[selection], selection);
        } else if (state == 2) {
            paintPanel(g, null, sprites[47], Level.smallFont, -1, -1, -1, true, -1);
            paintMenuBar(g, options[selection], Level.smallFont, false, -1);
            paintMenuButtons(g, Level.titleFont, values[selection], selection);
        } else if (state == 5) {
            Cell cell = level.cells[selection];
            // Screen position of the building: grid position converted by Grid.toPixels, minus the
            // camera offset.
            int x = Grid.toPixels(cell.getX() + cell.getPixelX(false)) - Camera.getX();
            int y = Grid.toPixels(cell.getY() + cell.getPixelY(false)) - Camera.getY();
            // Uses sprites[22] instead of 20 when y minus the height of sprites[20] is less than
            // the height of the top bar sprites[31], so the marker does not clash with the bar.
            Sprite actionSprite = sprites[(y - sprites[20].getHeight() < sprites[31].getHeight()) ? 22 : 20];
            actionSprite.setFrame(tick % actionSprite.getFrameCount());
            actionSprite.paint(g, x, y);
            // The number on the marker is the star cost of the next upgrade index, the same cost
            // the confirm key checks in handleKey.
            StageSelectScreen.drawNumber(g, actionSprite, sprites[57], 0, 5, Cell.getStars(cell.getGroup(), cell.getIndex() + 1), x, y, false);
            g.setColor(0x00FF00);
            int range;
            int nextRange;
            // Group 9 takes its range from Cell.getRange, and all other groups from
            // Cell.getBaseRange; both are read at the current and the next index.
            if (cell.getGroup() == 9) {
                range = Grid.toPixels(Cell.getRange(cell.getGroup(), cell.getIndex()));
                nextRange = Grid.toPixels(Cell.getRange(cell.getGroup(), cell.getIndex() + 1));
            } else {
                range = Grid.toPixels(Cell.getBaseRange(cell.getGroup(), cell.getIndex()));
                nextRange = Grid.toPixels(Cell.getBaseRange(cell.getGroup(), cell.getIndex() + 1));
            }
            // Animate the range from the current level toward the next one
            int shownRange = range + (nextRange - range) * (tick % 500) / 500;
            int spriteWidth = Text.getSprite(28).getWidth();
            Cell.drawRange(g, x, y, shownRange, Loader.colorFor(range, spriteWidth * 3), tick, true);
            paintPanel(g, null, sprites[48], Level.smallFont, -1, -1, -1, true, -1);
            paintMenuBar(g, options[selection], Level.smallFont, false, -1);
        } else if (state == 4) {
            Cell cell = level.cells[selection];
            int x = Grid.toPixels(cell.getX() + cell.getPixelX(false)) - Camera.getX();
            int y = Grid.toPixels(cell.getY() + cell.getPixelY(false)) - Camera.getY();
            // Selling shows only the current range; the marker number is the refund that a confirm
            // would add back.
            int range = Grid.toPixels(Cell.getBaseRange(cell.getGroup(), cell.getIndex()));
            Cell.drawRange(g, x, y, range, Loader.colorFor(range, Text.getSprite(28).getWidth() * 3), tick, true);
            Sprite actionSprite = sprites[(y - sprites[21].getHeight() < sprites[31].getHeight()) ? 23 : 21];
            actionSprite.setFrame(tick % actionSprite.getFrameCount());
            actionSprite.paint(g, x, y);
            StageSelectScreen.drawNumber(g, actionSprite, sprites[57], 0, 5, Cell.getRefund(cell.getGroup(), cell.getIndex()), x, y, false);
            paintPanel(g, null, sprites[49], Level.smallFont, -1, -1, -1, true, -1);
            paintMenuBar(g, options[selection], Level.smallFont, false, -1);
        } else if (state == 6) {
            paintPanel(g, null, sprites[50], Level.smallFont, -1, -1, -1, true, -1);
            paintMenuBar(g, null, null, false, -1);
        } else if (state == 8) {
            paintMenuBar(g, null, null, false, -1);
        } else if (state != 9 && state != 10 && state != 11 && state != 13 && state != 12) {
            if (state == 3) {
                // Cells are 24 pixels wide and the +12 moves to the cell centre; for example,
                // cursorX 3 with camera x 10 gives 3 * 24 - 10 + 12 = 74.
                int spriteX = cursorX * 24 - Camera.getX() + 12;
                int spriteY = cursorY * 24 - Camera.getY() + 12;
                Cell.drawPreview(g, savedSelection, 0, spriteX, spriteY, tick);
                // Yellow while the check is pending, green if the site passed, red if it failed;
                // idx picks the footprint tile sprite by the same rule, 26, 24 or 25.
                if (checkDelay != -1) {
                    g.setColor(0xFFFF00);
                } else if (canPlace) {
                    g.setColor(0x00FF00);
                } else {
                    g.setColor(0xFF0000);
                }
                int idx = checkDelay != -1 ? 26 : (canPlace ? 24 : 25);
                // Walks the 5 by 5 square centred on the cursor; Cell.isOutsideFootprint takes
                // offsets moved to 0..4, and cells off the grid or outside the shape get no tile.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        int nx = cursorX + dx;
                        int ny = cursorY + dy;
                        if (nx >= 0 && nx < Grid.getWidth() && ny >= 0 && ny < Grid.getHeight()
                                && !Cell.isOutsideFootprint(savedSelection, dx + 2, dy + 2)) {
                            sprites[idx].paint(g, nx * 24 - Camera.getX() + 12, ny * 24 - Camera.getY() + 12);
                        }
                    }
                }
                paintPanel(g, titles[0], null, Level.smallFont, -1, -1, -1, true, -1);
                paintMenuBar(g, null, null, false, -1);
            }
        } else {
            paintMenuBar(g, null, null, false, -1);
            // States 9 to 13 show the score, with time 0 and goal 1 passed so that the clock and
            // the goal readout are drawn too.
            paintPanel(g, null, null, null, 0, Stats.getScore(false), 1, true, -1);
        }
    }

    /**
     * Draws the top bar and one of two contents: rotating text and/or an icon, or a readout of
     * time, score and goal, where a negative argument skips that part. A tickOverride of zero or
     * more replaces the shared tick, so callers can freeze the animation.
     */
    public static void paintPanel(Graphics g, String[] text, Sprite icon, Font font, int time, int score, int goal, boolean center, int tickOverride) {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int barSprite = 31;
        int x = 0;
        int tickValue = tickOverride >= 0 ? tickOverride : tick;
        // With center false the bar is tiled from sprites[0] with end caps, and barSprite switches
        // to 0 so the text strip is centred against that bar's height.
        if (!center) {
            while (x < screenW) {
                sprites[0].paint(g, x, 0);
                x += sprites[0].getWidth();
            }
            sprites[1].paint(g, 0, 0);
            sprites[2].paint(g, screenW, 0);
            barSprite = 0;
        } else {
            while (x < screenW) {
                sprites[32].paint(g, x, 0);
                x += sprites[32].getWidth();
            }
            sprites[31].paint(g, screenW / 2, 0);
        }
        if (text != null || icon != null) {
            if (text != null) {
                int xStart = (screenW - panelWidth) / 2;
                int yOffset = (sprites[barSprite].getHeight() - sprites[6].getHeight()) / 2;
                // Clipping to the panel keeps the last tile from spilling past its right edge; the
                // clip is reset to the full screen before the end caps.
                g.setClip(xStart, 0, panelWidth, screenH);
                for (int idx = xStart; idx < xStart + panelWidth; idx += sprites[6].getWidth()) {
                    sprites[6].paint(g, idx, yOffset);
                }
                g.setClip(0, 0, screenW, screenH);
                sprites[7].paint(g, xStart, yOffset);
                sprites[8].paint(g, xStart + panelWidth, yOffset);
                // Shows one wrapped line at a time, changing every 500 ms; for example, a tick of
                // 1700 with three lines gives (1700 / 500) % 3 = 0.
                int lineIndex = (tickValue / 500) % text.length;
                // Anchor 17 is HCENTER | TOP in the MIDP Graphics constants, so the line is
                // centred on the screen.
                font.drawString(g, text[lineIndex], screenW / 2, yOffset, 17);
            }
            if (icon != null) {
                icon.setFrame(tickValue % icon.getFrameCount());
                icon.paint(g, screenW / 2, 0);
            }
            if (text == null) {
                // With an icon and no text, the panel adds the world's level bonus and the current
                // star score beside the icon.
                sprites[40].paint(g, screenW / 2, 0);
                StageSelectScreen.drawNumber(g, sprites[40], sprites[19], 0, 4, StageSelectScreen.getLevelBonus(Stats.world), screenW / 2, 0, true);
                sprites[27].paint(g, screenW / 2, 0);
                StageSelectScreen.drawNumber(g, sprites[27], sprites[19], 0, 7, StageSelectScreen.getStarScore(-1), screenW / 2, 0, true);
            }
        } else {
            Frame frame;
            if (time >= 0) {
                sprites[16].paint(g, screenW / 2, 0);
                frame = sprites[16].getRect(0);
                // Splits a millisecond time into four digit frames for the tens and units of
                // minutes and of seconds; for example, 754000 ms gives 1, 2, 3, 4, that is 12:34.
                sprites[17].setAnimation(time / 600000);
                sprites[17].paint(g, screenW / 2 + frame.x, frame.y);
                frame = sprites[16].getRect(1);
                sprites[17].setAnimation((time % 600000) / 60000);
                sprites[17].paint(g, screenW / 2 + frame.x, frame.y);
                frame = sprites[16].getRect(2);
                sprites[17].setAnimation((time % 60000) / 10000);
                sprites[17].paint(g, screenW / 2 + frame.x, frame.y);
                frame = sprites[16].getRect(3);
                sprites[17].setAnimation((time % 10000) / 1000);
                sprites[17].paint(g, screenW / 2 + frame.x, frame.y);
            }
            if (score >= 0) {
                sprites[18].paint(g, screenW / 2, 0);
                StageSelectScreen.drawNumber(g, sprites[18], sprites[19], 0, 6, score, screenW / 2, 0, true);
            }
            if (goal >= 0) {
                // The goal bar sprite follows Stats.tier, so tier 1 uses sprites[28].
                int barIndex = 28 + Stats.tier - 1;
                if (StageSelectScreen.getCurrentStage() < 7) {
                    sprites[barIndex].paint(g, screenW / 2, 0);
                    StageSelectScreen.drawNumber(g, sprites[barIndex], sprites[57], 0, 3, Stats.maxRating, screenW / 2, 0, false);
                    int earned = Stats.getRating(false);
                    StageSelectScreen.drawNumber(g, sprites[barIndex], sprites[57], 3, 3, earned, screenW / 2, 0, false);
                    frame = sprites[barIndex].getRect(6);
                    // The fill is clipped to a share of the bar width equal to earned over
                    // maxRating; for example, width 100, earned 30 and maxRating 120 give 25
                    // pixels.
                    int clipWidth = frame.width * earned / Stats.maxRating;
                    g.setClip(screenW / 2 + frame.x, 0, clipWidth, screenH);
                    sprites[56].paint(g, screenW / 2 + frame.x, frame.y);
                    g.setClip(0, 0, screenW, screenH);
                    // Before stage 7 the method ends after the rating bar, so the count readout
                    // below is drawn only from stage 7 on.
                    return;
                }
                sprites[59].paint(g, screenW / 2, 0);
                StageSelectScreen.drawNumber(g, sprites[59], sprites[57], 0, 2, Stats.getCount(), screenW / 2, 0, false);
            }
        }
    }

    /**
     * Tiles the bottom bar at the screen bottom and, unless a dialog is active, overlays a
     * rotating text strip just inside it. The flag argument is not read.
     */
    public static void paintMenuBar(Graphics g, String[] text, Font font, boolean flag, int tickOverride) {
        int tickValue = tickOverride >= 0 ? tickOverride : tick;
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        for (int idx = 0; idx < screenW; idx += sprites[3].getWidth()) {
            sprites[3].paint(g, idx, screenH);
        }
        sprites[4].paint(g, 0, screenH);
        sprites[5].paint(g, screenW, screenH);
        if (Dialog.active) {
            return;
        }
        if (text != null) {
            int xStart = (screenW - panelWidth) / 2;
            // The strip sits 3 pixels below the top edge of the bottom bar, set by the height of
            // sprites[3].
            int yOffset = screenH - sprites[3].getHeight() + 3;
            g.setClip(xStart, 0, panelWidth, screenH);
            for (int idx = xStart; idx < xStart + panelWidth; idx += sprites[6].getWidth()) {
                sprites[6].paint(g, idx, yOffset);
            }
            g.setClip(0, 0, screenW, screenH);
            sprites[7].paint(g, xStart, yOffset);
            sprites[8].paint(g, xStart + panelWidth, yOffset);
            int lineIndex = (tickValue / 500) % text.length;
            font.drawString(g, text[lineIndex], screenW / 2, yOffset, 17);
        }
    }

    /**
     * Draws the state's selector inside the bottom bar: a five-slot carousel for state 1, or the
     * building icon, cost and arrows for state 2. A dialog suppresses it entirely.
     */
    private static void paintMenuButtons(Graphics g, Font font, String[] text, int selectedIndex) {
        if (Dialog.active) {
            return;
        }
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        if (state == 1) {
            Frame frame = sprites[11].getRect(0);
            // The icons are clipped to rect 0 of sprites[11], so icons sliding beyond the outer
            // slots are cut off.
            g.setClip(screenW / 2 + frame.x, screenH + frame.y, frame.width, frame.height);
            Frame frame1 = sprites[11].getRect(1);
            int prevX = screenW / 2 + frame1.x + frame1.width / 2;
            int prevY = screenH + frame1.y;
            Frame frame2 = sprites[11].getRect(2);
            int midX = screenW / 2 + frame2.x + frame2.width / 2;
            int midY = screenH + frame2.y;
            Frame frame3 = sprites[11].getRect(3);
            int nextX = screenW / 2 + frame3.x + frame3.width / 2;
            int nextY = screenH + frame3.y;
            Sprite animatedSprite;
            // During a left slide each icon moves one slot over timer / 500 of the way: the
            // selected icon goes from the prev slot to the middle, the next from the middle to the
            // next slot, and a fourth icon enters or leaves at each edge; a timer of 250 puts them
            // halfway.
            if (leftArrowTimer < 500) {
                animatedSprite = sprites[selectedIndex + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, prevX + (midX - prevX) * leftArrowTimer / 500, prevY + (midY - prevY) * leftArrowTimer / 500);
                // Adding 5 before the modulo keeps the index non-negative; selectedIndex 0 gives
                // slot 4.
                animatedSprite = sprites[((selectedIndex - 1) + 5) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, prevX + (midX - prevX) * leftArrowTimer / 500 - (midX - prevX), prevY + (midY - prevY) * leftArrowTimer / 500 - (midY - prevY));
                animatedSprite = sprites[(selectedIndex + 1) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, midX + (nextX - midX) * leftArrowTimer / 500, midY + (nextY - midY) * leftArrowTimer / 500);
                animatedSprite = sprites[(selectedIndex + 2) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, midX + (nextX - midX) * leftArrowTimer / 500 + (nextX - midX), midY + (nextY - midY) * leftArrowTimer / 500 + (nextY - midY));
            } else if (rightArrowTimer < 500) {
                animatedSprite = sprites[selectedIndex + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, nextX + (midX - nextX) * rightArrowTimer / 500, nextY + (midY - nextY) * rightArrowTimer / 500);
                animatedSprite = sprites[((selectedIndex - 1) + 5) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, midX + (prevX - midX) * rightArrowTimer / 500, midY + (prevY - midY) * rightArrowTimer / 500);
                animatedSprite = sprites[((selectedIndex - 2) + 5) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, midX + (prevX - midX) * rightArrowTimer / 500 + (prevX - midX), midY + (prevY - midY) * rightArrowTimer / 500 + (prevY - midY));
                animatedSprite = sprites[(selectedIndex + 1) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, nextX + (midX - nextX) * rightArrowTimer / 500 + (nextX - midX), nextY + (midY - nextY) * rightArrowTimer / 500 + (nextY - midY));
            } else {
                // With no slide running, the three visible icons sit still at the prev, middle and
                // next slots.
                animatedSprite = sprites[selectedIndex + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, midX, midY);
                animatedSprite = sprites[((selectedIndex - 1) + 5) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, prevX, prevY);
                animatedSprite = sprites[(selectedIndex + 1) % 5 + 41];
                animatedSprite.setFrame(tick % animatedSprite.getFrameCount());
                animatedSprite.paint(g, nextX, nextY);
            }
            g.setClip(0, 0, screenW, screenH);
            paintArrows(g, sprites[11], 4, 5);
        } else if (state == 2) {
            sprites[13].paint(g, screenW / 2, screenH);
            Frame frame = sprites[13].getRect(0);
            sprites[12].setAnimation(selectedIndex);
            g.setClip(screenW / 2 + frame.x, screenH + frame.y, frame.width, frame.height);
            sprites[12].paint(g, screenW / 2 + frame.x + frame.width / 2, screenH + frame.y + frame.height / 2);
            g.setClip(0, 0, screenW, screenH);
            Frame frame3 = sprites[13].getRect(2);
            sprites[53].setAnimation(Cell.getIconFrame(selection, 0));
            sprites[53].paint(g, screenW / 2 + frame3.x + frame3.width / 2, screenH + frame3.y + frame3.height / 2);
            Frame frame4 = sprites[13].getRect(3);
            font.drawString(g, text[1], screenW / 2 + frame4.x + frame4.width / 2, screenH + frame4.y, 17);
            // Steps back from the selection to the previous selectable entry; index 0 always
            // passes isSelectable, so this loop ends. Arrows are drawn only if that entry differs
            // from the selection, that is, if more than one entry can be chosen.
            int previous = (selection + 10 - 1) % 10;
            while (!isSelectable(previous)) {
                previous = (previous + 10 - 1) % 10;
            }
            if (previous != selection) {
                paintArrows(g, sprites[13], 4, 5);
            }
        }
    }

    /**
     * Draws both arrows at the centres of rects 4 and 5 of the given bar. Each plays through its
     * frames while its slide timer is below 500; for example, 4 frames at timer 250 show frame 2,
     * and frame 0 shows when idle.
     */
    private static void paintArrows(Graphics g, Sprite bar, int leftRect, int rightRect) {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        Frame leftFrame = bar.getRect(4);
        if (leftArrowTimer >= 500) {
            sprites[9].setFrame(0);
        } else {
            sprites[9].setFrame(leftArrowTimer * sprites[9].getFrameCount() / 500);
        }
        sprites[9].paint(g, screenW / 2 + leftFrame.x + leftFrame.width / 2, screenH + leftFrame.y + leftFrame.height / 2);
        Frame rightFrame = bar.getRect(5);
        if (rightArrowTimer >= 500) {
            sprites[10].setFrame(0);
        } else {
            sprites[10].setFrame(rightArrowTimer * sprites[10].getFrameCount() / 500);
        }
        sprites[10].paint(g, screenW / 2 + rightFrame.x + rightFrame.width / 2, screenH + rightFrame.y + rightFrame.height / 2);
    }

    /**
     * Advances all time-driven state by dt milliseconds and returns the state, so the caller can
     * notice changes made by handleKey. In states 3, 4 and 5 the camera follows the cursor or the
     * selected building.
     */
    public static int update(int dt) {
        if (state == 3) {
            Camera.centerOn(cursorX, cursorY, true);
            if (checkDelay > -1) {
                checkDelay -= dt;
                // Once the delay crosses -1 the site is checked once and checkDelay is pinned to
                // -1, so the slow path test does not repeat each frame.
                if (checkDelay <= -1) {
                    canPlace = checkPlacement(cursorX, cursorY);
                    checkDelay = -1;
                }
            }
        }
        if (state == 4 || state == 5) {
            Cell targetCell = level.cells[selection];
            // Drops the low 12 bits of the cell position, changing it to the grid units that
            // Camera.centerOn takes, like the cursor cells in state 3.
            Camera.centerOn(targetCell.getX() >> 12, targetCell.getY() >> 12, true);
        }
        advanceTick(dt);
        idleTime += dt;
        if (leftCooldown > 0) {
            leftCooldown -= dt;
        }
        if (rightCooldown > 0) {
            rightCooldown -= dt;
        }
        if (upCooldown > 0) {
            upCooldown -= dt;
        }
        if (downCooldown > 0) {
            downCooldown -= dt;
        }
        // Capped growth: once idleCounter reaches 2500 it stops, so it cannot overflow during long
        // idle periods.
        if (idleCounter < 2500) {
            idleCounter += dt;
        }
        advanceArrowTimers(dt);
        return state;
    }

    public static void advanceTick(int dt) {
        tick += dt;
    }

    public static void advanceArrowTimers(int dt) {
        // Each timer stops counting once it reaches 500, so a finished slide stays finished until
        // resetTimers sets it back to zero.
        if (leftArrowTimer < 500) {
            leftArrowTimer += dt;
        }
        if (rightArrowTimer < 500) {
            rightArrowTimer += dt;
        }
    }

    /**
     * Setting a timer to zero starts a new slide animation on that side.
     */
    public static void resetTimers(boolean left, boolean right) {
        if (left) {
            leftArrowTimer = 0;
        }
        if (right) {
            rightArrowTimer = 0;
        }
    }

    /**
     * Sets both timers past the 500 cut-off, so neither slide nor arrow animation runs.
     */
    public static void setTimersDone(boolean left, boolean right) {
        leftArrowTimer = 501;
        rightArrowTimer = 501;
    }

    /**
     * Going by its use below, key 0 confirms, 1 to 4 move left, right, up and down, and 5 goes
     * back. Direction keys are ignored while a dialog is open or within 200 ms of the same
     * direction; any other key is then handled by the current state.
     */
    public static void handleKey(int keyCode) {
        idleTime = 0;
        if (Dialog.active && (keyCode == 1 || keyCode == 2 || keyCode == 3 || keyCode == 4)) {
            return;
        }
        if (keyCode == 1 && leftCooldown > 0) {
            return;
        }
        if (keyCode == 1) {
            leftCooldown = 200;
        }
        if (keyCode == 2 && rightCooldown > 0) {
            return;
        }
        if (keyCode == 2) {
            rightCooldown = 200;
        }
        if (keyCode == 3 && upCooldown > 0) {
            return;
        }
        if (keyCode == 3) {
            upCooldown = 200;
        }
        if (keyCode == 4 && downCooldown > 0) {
            return;
        }
        if (keyCode == 4) {
            downCooldown = 200;
        }
        if (state == 1) {
            if (keyCode == 1) {
                // The carousel wraps over five slots; for example, left from slot 0 gives (0 + 4)
                // % 5 = 4.
                int idx = (selection + 5 - 1) % 5;
                if (idx == 6) {
                    idx--;
                }
                selection = idx;
                resetTimers(true, false);
            }
            if (keyCode == 2) {
                int idx = (selection + 1) % 5;
                if (idx == 6) {
                    idx++;
                }
                selection = idx;
                resetTimers(false, true);
            }
            if (keyCode == 0 && !Dialog.active) {
                // Slot 4 leaves to state 0 only once feature 512 is unlocked, and it records hint
                // 524288 as dismissed; until then a dialog shows text 197.
                if (selection == 4) {
                    if (StageSelectScreen.isFeatureUnlocked(512)) {
                        setState(0);
                        dismissMessage(524288, true);
                    } else {
                        Dialog.show(210, null, new String[]{Platform.getText(197)}, null, -1, 2);
                        Dialog.setVisible(true);
                    }
                } else if (selection == 3) {
                    setState(6);
                } else if (selection == 6) {
                    if (Platform.getCoins() > 0) {
                        setState(7);
                    } else {
                        Dialog.show(209, null, new String[]{Platform.getText(91)}, null, -1, 2);
                        Dialog.setVisible(true);
                    }
                } else if (selection == 0) {
                    // Opening the build list needs fewer than 64 cells in the level; at 64 a
                    // dialog shows text 82 instead.
                    if (level.count < 64) {
                        setState(2);
                    } else {
                        Dialog.show(212, null, new String[]{Platform.getText(82)}, null, -1, 2);
                        Dialog.setVisible(true);
                    }
                } else if (selection == 2) {
                    // The sell and upgrade screens open only if at least one matching building
                    // exists; otherwise a dialog explains why.
                    if (findBuilding(0, true, false) >= 0) {
                        setState(4);
                    } else {
                        Dialog.show(204, null, new String[]{Platform.getText(78)}, null, -1, 2);
                        Dialog.setVisible(true);
                    }
                } else if (selection == 1) {
                    if (findBuilding(0, false, true) >= 0) {
                        setState(5);
                    } else {
                        Dialog.show(205, null, new String[]{Platform.getText(79)}, null, -1, 2);
                        Dialog.setVisible(true);
                    }
                }
            }
            if (keyCode == 5) {
                return;
            }
        } else if (state == 7) {
            // State 7 cycles through its option list, whose length loadMenuText set to four.
            int count = options.length;
            if (keyCode == 1) {
                selection = (selection + count - 1) % count;
                resetTimers(true, false);
            }
            if (keyCode == 2) {
                selection = (selection + 1) % count;
                resetTimers(false, true);
            }
            if (keyCode == 0) {
                Progress.start(selection, 0, 0);
            }
            if (keyCode == 5) {
                setState(1);
                Progress.setLevel(33, 1);
                return;
            }
        } else if (state == 8) {
            // Result states act only on confirm once the dialog has been dismissed; each unlocks
            // its own feature bit and drops Dialog.active.
            if (keyCode == 0 && Dialog.isDismissed()) {
                if (StageSelectScreen.getCurrentStage() == 7) {
                    setState(0);
                    Stats.restore(Progress.record);
                } else {
                    setState(1);
                }
                Dialog.active = false;
                // The bit is shifted by the current stage; for example, stage 3 unlocks 2 << 3 =
                // 16.
                StageSelectScreen.unlockFeature(2 << StageSelectScreen.getCurrentStage(), true, true);
                return;
            }
        } else if (state == 9) {
            if (keyCode == 0 && Dialog.isDismissed()) {
                setState(0);
                Dialog.active = false;
                StageSelectScreen.unlockFeature(4096, true, true);
                return;
            }
        } else if (state == 11) {
            if (keyCode == 0 && Dialog.isDismissed()) {
                setState(0);
                Dialog.active = false;
                StageSelectScreen.unlockFeature(65536, true, true);
                return;
            }
        } else if (state == 12) {
            if (keyCode == 0 && Dialog.isDismissed()) {
                setState(0);
                Dialog.active = false;
                StageSelectScreen.unlockFeature(262144, true, true);
                return;
            }
        } else if (state == 13) {
            if (keyCode == 0 && Dialog.isDismissed()) {
                setState(0);
                Dialog.active = false;
                StageSelectScreen.unlockFeature(2097152, true, true);
                return;
            }
        } else if (state == 10) {
            if (keyCode == 0 && Dialog.isDismissed()) {
                setState(0);
                Dialog.active = false;
                StageSelectScreen.unlockFeature(131072, true, true);
                return;
            }
        } else if (state == 2) {
            if (keyCode == 1) {
                // Left and right skip entries that isSelectable rejects for the current stage;
                // index 0 is always accepted, so these loops end.
                selection = (selection + 10 - 1) % 10;
                while (!isSelectable(selection)) {
                    selection = (selection + 10 - 1) % 10;
                }
                resetTimers(true, false);
            }
            if (keyCode == 2) {
                selection = (selection + 1) % 10;
                while (!isSelectable(selection)) {
                    selection = (selection + 1) % 10;
                }
                resetTimers(false, true);
            }
            if (keyCode == 0 && !Dialog.active) {
                // The build starts only if the star cost is within the current star score and the
                // level has fewer than 64 cells; otherwise a dialog names the failed condition,
                // and a star shortage takes precedence.
                if (Cell.getStars(selection, 0) <= StageSelectScreen.getStarScore(-1) && level.count < 64) {
                    setState(3);
                    if (!StageSelectScreen.isFeatureUnlocked(512)) {
                        showMessage(1024);
                    }
                } else if (Cell.getStars(selection, 0) > StageSelectScreen.getStarScore(-1) || level.count >= 64) {
                    if (Cell.getStars(selection, 0) > StageSelectScreen.getStarScore(-1)) {
                        Dialog.show(206, null, new String[]{Platform.formatText(Platform.getText(80), new String[]{
                            Cell.getStars(selection, 0) + "",
                            StageSelectScreen.getStarScore(-1) + ""
                        })}, null, -1, 4);
                    } else {
                        Dialog.show(212, null, new String[]{Platform.getText(82)}, null, -1, 2);
                    }
                    Dialog.setVisible(true);
                }
            }
            if (keyCode == 5) {
                setState(1);
                if (!StageSelectScreen.isFeatureUnlocked(512)) {
                    showMessage(512);
                }
                return;
            }
        } else if (state == 3) {
            if (keyCode == 1) {
                // Each move wraps around the grid and keeps scanning along the row or column until
                // it finds a cell that is both buildable and placeable for the chosen type; the
                // new position then restarts the two-second check.
                int col = (cursorX - 1 + Grid.getWidth()) % Grid.getWidth();
                while (true) {
                    if (Grid.isBuildable(col, cursorY) && Cell.isPlaceable(savedSelection, col, cursorY)) {
                        break;
                    }
                    col = (col - 1 + Grid.getWidth()) % Grid.getWidth();
                }
                cursorX = col;
                checkDelay = 2000;
            }
            if (keyCode == 2) {
                int col = (cursorX + 1) % Grid.getWidth();
                while (true) {
                    if (Grid.isBuildable(col, cursorY) && Cell.isPlaceable(savedSelection, col, cursorY)) {
                        break;
                    }
                    col = (col + 1) % Grid.getWidth();
                }
                cursorX = col;
                checkDelay = 2000;
            }
            if (keyCode == 3) {
                int row = (cursorY - 1 + Grid.getHeight()) % Grid.getHeight();
                while (true) {
                    if (Grid.isBuildable(cursorX, row) && Cell.isPlaceable(savedSelection, cursorX, row)) {
                        break;
                    }
                    row = (row - 1 + Grid.getHeight()) % Grid.getHeight();
                }
                cursorY = row;
                checkDelay = 2000;
            }
            if (keyCode == 4) {
                int row = (cursorY + 1) % Grid.getHeight();
                while (true) {
                    if (Grid.isBuildable(cursorX, row) && Cell.isPlaceable(savedSelection, cursorX, row)) {
                        break;
                    }
                    row = (row + 1) % Grid.getHeight();
                }
                cursorY = row;
                checkDelay = 2000;
            }
            if (keyCode == 0 && !Dialog.active) {
                // Confirming during the delay runs the check at once instead of waiting, so a
                // quick confirm still uses a current result.
                boolean placeable = canPlace;
                if (checkDelay != -1) {
                    canPlace = checkPlacement(cursorX, cursorY);
                    checkDelay = -1;
                    placeable = canPlace;
                }
                if (placeable && checkDelay == -1) {
                    // Commits the placement: place and refresh the buildings, pay the cost, add
                    // the type's bonus to the world, return to the list and swap the build hints
                    // for hint 524288.
                    level.placeBuilding(savedSelection, cursorX, cursorY, true, false);
                    level.updateBuildings(level.cells, true);
                    StageSelectScreen.deductStars(Cell.getStars(savedSelection, 0), -1);
                    StageSelectScreen.setLevelBonus(Stats.world, StageSelectScreen.getLevelBonus(Stats.world) + Cell.getBonusValue(savedSelection), null, false);
                    setState(2);
                    dismissMessage(512, false);
                    dismissMessage(1024, false);
                    showMessage(524288);
                } else {
                    Dialog.show(211, null, new String[]{Platform.getText(92)}, null, -1, 4);
                    Dialog.setVisible(true);
                }
            }
            if (keyCode == 5) {
                setState(2);
                return;
            }
        } else if (state == 4) {
            if (keyCode == 1) {
                // findNextSelection takes 0 up, 1 down, 2 left, 3 right and returns the nearest
                // sellable building in that direction.
                selection = findNextSelection(2);
                idleCounter = 0;
                resetTimers(true, false);
            } else if (keyCode == 2) {
                selection = findNextSelection(3);
                idleCounter = 0;
                resetTimers(false, true);
            } else if (keyCode == 3) {
                selection = findNextSelection(0);
                idleCounter = 0;
                resetTimers(true, false);
            } else if (keyCode == 4) {
                selection = findNextSelection(1);
                idleCounter = 0;
                resetTimers(false, true);
            } else if (keyCode == 0 && !Dialog.active) {
                Cell oldCell = level.cells[selection];
                int group = oldCell.getGroup();
                // The refund and the old position are read before removeBuilding, so the search
                // that follows starts from where the sold building stood.
                StageSelectScreen.addStars(Cell.getRefund(group, oldCell.getIndex()), -1);
                int relX = oldCell.getX();
                int relY = oldCell.getY();
                level.removeBuilding(selection);
                StageSelectScreen.setLevelBonus(Stats.world, StageSelectScreen.getLevelBonus(Stats.world) - Cell.getBonusValue(group), null, false);
                int newSelection;
                if ((newSelection = level.findBuildingNear(relX, relY, true, false)) >= 0) {
                    // The state is already 4, so this setState only resets the timers;
                    // loadMenuText is called directly to rebuild the list for the cells that
                    // remain, and then the nearby building is selected.
                    setState(4);
                    loadMenuText();
                    selection = newSelection;
                } else {
                    setState(1);
                }
            }
            if (keyCode == 5) {
                setState(1);
                return;
            }
        } else if (state == 5) {
            if (keyCode == 1) {
                selection = findNextSelection(2);
                idleCounter = 0;
                resetTimers(true, false);
            } else if (keyCode == 2) {
                selection = findNextSelection(3);
                idleCounter = 0;
                resetTimers(false, true);
            } else if (keyCode == 3) {
                selection = findNextSelection(0);
                idleCounter = 0;
                resetTimers(true, false);
            } else if (keyCode == 4) {
                selection = findNextSelection(1);
                idleCounter = 0;
                resetTimers(false, true);
            } else if (keyCode == 0) {
                // Upgrading takes two presses: the first opens a confirm dialog showing current
                // and next names, cost and next index; a second confirm while that dialog is
                // active applies the upgrade if the dialog was accepted.
                Cell targetCell = level.cells[selection];
                if (Dialog.active) {
                    if (Dialog.isAccepted()) {
                        // Pays the next index's cost and marks the level changed; at index 2 or
                        // more the cell cannot upgrade further, so the selection moves to another
                        // upgradable building or falls back to state 1.
                        StageSelectScreen.deductStars(Cell.getStars(targetCell.getGroup(), targetCell.getIndex() + 1), -1);
                        targetCell.setState(-1);
                        loadMenuText();
                        Dialog.active = false;
                        level.changed = true;
                        if (targetCell.getIndex() >= 2) {
                            int px = targetCell.getX();
                            int py = targetCell.getY();
                            int found;
                            if ((found = level.findBuildingNear(px, py, false, true)) >= 0) {
                                setState(5);
                                selection = found;
                            } else {
                                setState(1);
                            }
                        }
                    }
                } else if (targetCell.getIndex() < 2 && Cell.getStars(targetCell.getGroup(), targetCell.getIndex() + 1) <= StageSelectScreen.getStarScore(-1)) {
                    Dialog.show(4, null, new String[]{Platform.formatText(Platform.getText(90), new String[]{
                        Text.get(targetCell.getGroup(), targetCell.getIndex()),
                        Text.get(targetCell.getGroup(), targetCell.getIndex() + 1),
                        Cell.getStars(targetCell.getGroup(), targetCell.getIndex() + 1) + "",
                        (targetCell.getIndex() + 2) + ""
                    })}, null, -1, 1);
                    Dialog.setVisible(true);
                } else if (targetCell.getIndex() < 2 && Cell.getStars(targetCell.getGroup(), targetCell.getIndex() + 1) > StageSelectScreen.getStarScore(-1)) {
                    Dialog.show(207, null, new String[]{Platform.formatText(Platform.getText(81), new String[]{
                        Cell.getStars(targetCell.getGroup(), targetCell.getIndex() + 1) + "",
                        StageSelectScreen.getStarScore(-1) + ""
                    })}, null, -1, 4);
                    Dialog.setVisible(true);
                }
            }
            if (keyCode == 5) {
                setState(1);
                return;
            }
        } else if (state == 6 && keyCode == 5) {
            setState(1);
        }
    }

    /**
     * Decides which of the ten list entries the current stage allows: 5 is never allowed, 4, 6 and
     * 9 need stage 1, 1, 2, 3 and 8 need stage 2, and 0 and 7 are always allowed.
     */
    private static boolean isSelectable(int index) {
        if (index == 5) {
            return false;
        }
        if ((index == 2 || index == 1) && StageSelectScreen.getCurrentStage() < 2) {
            return false;
        }
        if (index == 9 && StageSelectScreen.getCurrentStage() < 1) {
            return false;
        }
        if (index == 6 && StageSelectScreen.getCurrentStage() < 1) {
            return false;
        }
        if (index == 8 && StageSelectScreen.getCurrentStage() < 2) {
            return false;
        }
        if (index == 3 && StageSelectScreen.getCurrentStage() < 2) {
            return false;
        }
        return index != 4 || StageSelectScreen.getCurrentStage() >= 1;
    }

    /**
     * Tests the chosen type's footprint at (x, y) in two phases. First every footprint cell must
     * be on the grid and free of buildings, obstacles and paths. Then the path-blocking cells are
     * marked blocked for a moment, and each active route must still link every set waypoint to the
     * next through PathFinder.
     */
    private static boolean checkPlacement(int x, int y) {
        boolean passable = true;
        boolean[][] wasBlocked = new boolean[5][5];
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx < 0 || nx >= Grid.getWidth() || ny < 0 || ny >= Grid.getHeight()) {
                    if (!Cell.isOutsideFootprint(savedSelection, dx + 2, dy + 2)) {
                        // These early returns come before any cell is marked blocked, so there is
                        // nothing to restore.
                        return false;
                    }
                } else if (!Cell.isOutsideFootprint(savedSelection, dx + 2, dy + 2)
                        && (Grid.hasBuilding(nx, ny) || Grid.hasObstacle(nx, ny) || Grid.hasPath(nx, ny))) {
                    return false;
                }
            }
        }
        // Temporarily block the footprint to test whether every route stays passable
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx >= 0 && nx < Grid.getWidth() && ny >= 0 && ny < Grid.getHeight()) {
                    // Each cell's prior blocked flag is saved, so the restore loop below puts back
                    // exactly what was there, including cells that were already blocked.
                    wasBlocked[dy + 2][dx + 2] = Grid.isBlocked(nx, ny);
                    if (Cell.blocksPath(savedSelection, dy + 2, dx + 2)) {
                        Grid.setBlocked(nx, ny, true);
                    }
                }
            }
        }
        routes:
        for (int route = 0; route < 10; route++) {
            // A route counts only if bit 0x100000 is set in its first word; within a route the
            // scan stops at the first following word without that bit.
            if ((level.waypoints[route][0] & 0x100000) == 0) {
                continue;
            }
            for (int point = 0; point < 9; point++) {
                if ((level.waypoints[route][point + 1] & 0x100000) == 0) {
                    break;
                }
                if (level.isWaypointSet(route, point)) {
                    boolean linked = false;
                    // Looks ahead for the next set waypoint, up to index 9, and tests one path to
                    // it; a missing path stops all routes, but the restore loop still runs.
                    for (int step = 1; !linked && point + step < 10; step++) {
                        if (level.isWaypointSet(route, point + step)) {
                            if (PathFinder.findPath(level.getWaypointX(route, point), level.getWaypointY(route, point),
                                    level.getWaypointX(route, point + step), level.getWaypointY(route, point + step)) == null) {
                                passable = false;
                                break routes;
                            }
                            linked = true;
                        }
                    }
                }
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx >= 0 && nx < Grid.getWidth() && ny >= 0 && ny < Grid.getHeight()) {
                    Grid.setBlocked(nx, ny, wasBlocked[dy + 2][dx + 2]);
                }
            }
        }
        return passable;
    }

    /**
     * A negative start index yields -1 without searching; otherwise the level searches forward for
     * the first building matching the sellable or upgradable flag.
     */
    private static int findBuilding(int index, boolean sellable, boolean upgradable) {
        int ret = -1;
        if (index >= 0) {
            ret = level.findBuilding(index, true, sellable, upgradable, false);
        }
        return ret;
    }

    /**
     * Maps direction codes 0 to 3 onto Level's up, down, left and right searches, filtered to
     * sellable buildings in state 4 and upgradable ones in state 5.
     */
    private static int findNextSelection(int direction) {
        int ret = -1;
        if (direction == 3) {
            ret = level.findRight(selection, state == 4, state == 5, false);
        } else if (direction == 2) {
            ret = level.findLeft(selection, state == 4, state == 5, false);
        } else if (direction == 0) {
            ret = level.findUp(selection, state == 4, state == 5, false);
        } else if (direction == 1) {
            ret = level.findDown(selection, state == 4, state == 5, false);
        } else if (direction == 3 || direction == 1) {
            ret = level.findBuilding(selection + 1, true, state == 4, state == 5, false);
        } else {
            ret = level.findBuilding(selection - 1, false, state == 4, state == 5, false);
        }
        return ret;
    }

    /**
     * sprites[56] is the fill paintPanel draws in the rating bar; this puts it back on its first
     * animation with mode 1.
     */
    public static void resetHintBar() {
        sprites[56].setAnimation(0);
        sprites[56].setMode(1, true);
    }

    public static void setHintValue(int value) {
        sprites[56].setValue(value);
    }

    /**
     * Shows the hint for a feature bit unless that bit is already unlocked, in which case it only
     * hides the current hint. The text gets a two-space tail as a gap between repeats when it
     * scrolls, and messageScroll restarts at zero.
     */
    public static void showMessage(int type) {
        if (StageSelectScreen.isFeatureUnlocked(type)) {
            messageVisible = false;
            return;
        }
        messageType = type;
        messageScroll = 0;
        if (type == 512) {
            message = Platform.getText(195);
        }
        if (type == 1024) {
            message = Platform.getText(196);
        }
        if (type == 8192) {
            message = Platform.getText(200);
        }
        if (type == 16384) {
            message = Platform.getText(202);
        }
        if (type == 32768) {
            message = Platform.getText(203);
        }
        if (type == 524288) {
            message = Platform.getText(206);
        }
        if (type == 4194304) {
            message = StageSelectScreen.getFallbackText();
        }
        message += "  ";
        messageVisible = true;
    }

    /**
     * Hides the hint only if it is the one showing, but it records the feature bit as unlocked in
     * every case, so later showMessage calls for that bit do nothing.
     */
    public static void dismissMessage(int type, boolean save) {
        if (messageType == type) {
            messageVisible = false;
            message = null;
        }
        StageSelectScreen.unlockFeature(type, true, save);
    }

    public static void setMessageVisible(boolean visible) {
        messageVisible = visible;
    }

    public static boolean isMessageVisible() {
        return messageVisible;
    }

    public static void addMessageScroll(int amount) {
        messageScroll += amount;
    }

    public static void paintMessage(Graphics g) {
        if (message == null) {
            return;
        }
        // The strip sits 4 pixels below the top bar, whose height comes from sprites[0].
        paintScrollingText(g, message, sprites[0].getHeight() + 4, messageScroll);
    }

    /**
     * Draws text over a strip tiled with sprites[58]. Text narrower than the screen is centred;
     * longer text stays still and left-aligned for the first 2000 ms of scrollPos, then scrolls
     * left one pixel per 25 ms and is drawn twice, one text width apart, so the gap loops without
     * a break.
     */
    public static void paintScrollingText(Graphics g, String text, int y, int scrollPos) {
        Font font = Level.largeFont;
        int screenW = Platform.getWidth();
        text += "  ";
        for (int x = 0; x < screenW; x += sprites[58].getWidth()) {
            sprites[58].paint(g, x, y);
        }
        // Centres the font vertically in the strip, using the difference between the strip and
        // font heights.
        y += (sprites[58].getHeight() - font.getHeight()) / 2;
        int textWidth;
        if ((textWidth = font.stringWidth(text)) < screenW) {
            font.drawString(g, text, screenW / 2, y, 17);
        } else if (scrollPos < 2000) {
            // Anchor 20 is LEFT | TOP in the MIDP Graphics constants; the text starts 1 pixel from
            // the left edge.
            font.drawString(g, text, 1, y, 20);
        } else {
            scrollPos -= 2000;
            // For example, scrollPos 4500 gives (4500 - 2000) / 25 = 100 pixels of offset, wrapped
            // by the text width so the offset never exceeds one copy.
            scrollPos = scrollPos / 25 % textWidth;
            font.drawString(g, text, 1 - scrollPos, y, 20);
            font.drawString(g, text, 1 - scrollPos + textWidth, y, 20);
        }
    }
}
