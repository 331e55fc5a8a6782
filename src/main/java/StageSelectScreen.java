/*
 * Runs a group of menu screens and keeps each stage's saved progress. The screens are a scrolling
 * stage map (41), a stage briefing (42), a results tally (44) and a simple screen (45). onKeyEvent
 * turns key and command events into bits in pressedKeys. handleInput, called once per tick with
 * the wanted screen, enters that screen through enterScreen when it differs from screenState,
 * reads and then clears the bits, moves the map scroll, and returns the next state number or -1.
 * drawScreen paints only the screen already entered, using the texts enterScreen built. Stage
 * flags, star scores and unlock bits are stored in the "rmsgame" record, and per-stage statistics
 * in "rmsvalue".
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StageSelectScreen {

    private static Font font;
    private static Font smallFont;
    /**
     * -1 means no screen is entered. handleInput calls enterScreen whenever its target differs
     * from this value, and drawScreen draws nothing unless its argument matches it. Setting it
     * back to -1 when a screen is left makes the next visit rebuild its texts.
     */
    private static int screenState = -1;
    /**
     * On the map this is the highlighted stage, from 0 to stageCount - 1. On the briefing screen
     * enterScreen copies subSelection into it so the objective text can be looked up.
     */
    private static int selectedIndex = 0;
    /**
     * Rebuilt by enterScreen for each screen. On the map, rows 0-6 hold the wrapped mode names and
     * rows 7-13 the wrapped stage names. The briefing uses rows 0 and 1, and the results screen
     * uses four one-line rows. Rows with several lines are cycled through by animTimer.
     */
    private static String[][] textLines;
    /**
     * Wrapped header text that drawScreen passes to GameController.paintPanel.
     */
    private static String[] titleLines;
    private static int currentStage;
    private static int selectionCode;
    /**
     * On the briefing screen this is 1, 2 or 3, chosen from the stage's total rating mod 3. The
     * results screen turns it into a sprite offset of (subSelection - 1) * 3. setSubSelection
     * forces it to 0 while currentStage is 7.
     */
    private static int subSelection;
    /**
     * One entry per stage (7). The array is created lazily by setStars, so it stays null until
     * setStars or loadProgress runs.
     */
    private static int[] starScores;
    /**
     * Milliseconds since the current screen was entered. It advances only while no dialog is
     * active, and drops by 900000 once it passes 999999, which keeps the modulo-driven frame
     * animations running. The results screen treats 1000 and 3000 ms as the start and end of its
     * count-up.
     */
    private static int elapsedTime;
    /**
     * Milliseconds kept mod 90000 and reset to 0 on every key event. Each 500 ms of it selects the
     * next line of a multi-line label, so a key press restarts the cycle at the first line.
     */
    private static int animTimer;
    private static String fallbackText;
    /**
     * Bits set when a key goes down and cleared when it goes up. The bit values are the same as in
     * pressedKeys.
     */
    private static int heldKeys;
    /**
     * One-shot input bits: 1 for the NUM5 action, 2/4/8/16 for the NUM4/NUM6/NUM2/NUM8 actions, 32
     * for a confirm command, 64 for a back command and 128 for raw key 0. handleInput clears them
     * after each screen handles them, so one press acts once.
     */
    private static int pressedKeys;

    /**
     * Slots loaded by init in the order of its id list. Index 0 is the map strip whose rects mark
     * the stage slots; 2-4 are the stage icons; 5-7 are the label banner's ends and middle; 33-46
     * belong to the briefing and results layouts; 48-49 are the arrows.
     */
    private static Sprite[] sprites;
    /**
     * Six sprites loaded by init. drawEffectSprite slides one of them in from the right and then
     * overlays index 5. layoutHud reads rect 0 of index 0.
     */
    private static Sprite[] effectSprites;

    /**
     * Loading-screen art. Animation 0 holds the backdrop and a label rect; animation 1 is the fill
     * drawn through a clip that grows with the progress value.
     */
    private static Sprite titleSprite;
    /**
     * The last percentage drawLoadingScreen drew. The screen is repainted only when the clamped
     * progress differs from it.
     */
    private static int lastProgress;
    private static String progressLabel;

    public static final int[] labelIds = {142, 143, 144, 145, 146, 147, 148, 149};

    private static int bonusCount = 0;
    /**
     * One int per stage. Bit 0 means unlocked and bit 1 means completed; bits 2-7 hold three 2-bit
     * ratings for categories 1 to 3. saveProgress stores its low byte in "rmsgame".
     */
    private static int[] levelFlags;

    /**
     * Current and target map scroll in 24.8 fixed point: pixel values shifted left by 8, so 25600
     * is 100 px. handleInput eases scrollX/scrollY toward the targets each tick.
     */
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    /**
     * Cached width of one copy of the wrapping map strip. 0 means it has not been measured yet;
     * getMapWidth fills it once the sprites exist.
     */
    private static int mapWidth = 0;

    /**
     * Seven-entry per-stage statistics, saved as consecutive 28-byte blocks of "rmsvalue" in the
     * order scores, energies, coins, rewards, bonuses.
     */
    private static int[] levelScores;
    private static int[] levelBonuses;
    private static int[] levelEnergies;
    private static int[] levelCoins;
    private static int[] levelRewards;
    /**
     * Bit set of unlocked features, tested by isFeatureUnlocked and written as bytes 35-38 of
     * "rmsgame".
     */
    private static int unlockFlags;

    /**
     * Filled by layoutHud: [0] and [1] are margins of a tenth of the screen width and height, [2]
     * and [3] a point near the opposite corner.
     */
    private static int[] hudPositions;

    public static void setSelectionCode(int code) {
        selectionCode = code;
    }

    public static int getSelectionCode() {
        return selectionCode;
    }

    /**
     * Paints the given screen only if handleInput has already entered it, so texts and layout
     * state exist. Each branch leaves labelY as the y handed to paintScrollingText at the end;
     * -200 is passed while that text should not appear in place.
     */
    public static void drawScreen(Graphics g, int screen) {
        if (screenState != screen) {
            return;
        }

        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();

        int labelY = 0;
        int cy;
        int cx;

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenW, screenH);

        // Screen 45 paints only the background before the shared dialog and hint handling below.
        if (screen == 45) {
            Display.drawBackground(g);
            labelY = -200;
        } else if (screen == 41) {
            Display.drawBackground(g);

            int offsetX = screenW / 2;
            int offsetY = screenH / 2;

            // The offset follows the scroll only when the map is wider than the screen. The scroll
            // is shifted right by 8 to get pixels, and the vertical part moves at half rate. For
            // example, scrollX 25600 puts the map origin 100 px left of the centre.
            if (getMapWidth() > Platform.getWidth()) {
                offsetX = screenW / 2 - (scrollX >> 8);
                offsetY = screenH / 2 - (scrollY >> 8) / 2;
            }

            // elapsedTime doubles as the strip's animation frame source.
            drawTiledRow(g, offsetX, offsetY, elapsedTime);

            int iconX = 0;
            int iconY = 0;

            // The seventh slot appears only once stage 6 is unlocked, which matches the wrap count
            // used by handleInput.
            int stageCount = isLevelUnlocked(6) ? 7 : 6;

            for (int i = 0; i < stageCount; i++) {
                // Rect i of the map strip marks where stage i's slot sits; its centre is turned
                // into screen coordinates.
                Frame slot = sprites[0].getRect(i);
                int slotX = offsetX + slot.x + slot.width / 2;
                int slotY = offsetY + slot.y + slot.height / 2;

                // Each slot is moved by one map width toward the visible area so icons follow the
                // wrapping strip. With mapWidth 480 and a slot at x 500, 500 - 480 = 20 > -30, so
                // the slot is drawn at 20. The second check moves slots that sit far left back by
                // one width.
                if (slotX - getMapWidth() > -30) {
                    slotX -= getMapWidth();
                }

                if (slotX + getMapWidth() < screenW + 30) {
                    slotX += getMapWidth();
                }

                // Icon choice: 2 for a locked stage, 4 for unlocked but not completed, 3 for
                // unlocked and completed.
                int spriteIdx = 2;

                if (isLevelUnlocked(i) && !isLevelCompleted(i)) {
                    spriteIdx = 4;
                }

                if (isLevelUnlocked(i) && isLevelCompleted(i)) {
                    spriteIdx = 3;
                }

                // Only the selected stage animates; the others rest on frame 0. The selected
                // icon's position is kept to anchor the label banner and arrows.
                if (i == selectedIndex) {
                    sprites[spriteIdx].setFrame(elapsedTime % sprites[spriteIdx].getFrameCount());
                    iconX = slotX;
                    iconY = slotY;
                } else {
                    sprites[spriteIdx].setFrame(0);
                }

                // Stages 2, 3 and 6 are nudged by half an icon size. The icon position is updated
                // too, so the banner stays under the moved icon.
                if (i == 2) {
                    slotX -= sprites[2].getWidth() / 2;
                    slotY -= sprites[2].getHeight() / 2;

                    if (i == selectedIndex) {
                        iconX = slotX;
                        iconY = slotY;
                    }
                }

                if (i == 3) {
                    slotX += sprites[2].getWidth() / 2;
                    slotY += sprites[2].getHeight() / 2;

                    if (i == selectedIndex) {
                        iconX = slotX;
                        iconY = slotY;
                    }
                }

                if (i == 6) {
                    slotX += sprites[2].getWidth() / 2;
                    slotY -= sprites[2].getHeight() / 2;

                    if (i == selectedIndex) {
                        iconX = slotX;
                        iconY = slotY;
                    }
                }

                sprites[spriteIdx].paint(g, slotX, slotY);
            }

            // The banner width is set by the first wrapped line of the selected stage's name, and
            // the banner is centred on the icon.
            int labelWidth = smallFont.stringWidth(textLines[selectedIndex + 7][0]);
            cx = iconX - labelWidth / 2;

            cy = iconY + (2 * smallFont.getHeight()) / 3;

            int arrowY = cy + sprites[7].getHeight() / 2;

            // Each arrow plays its animation once over the 500 ms after its timer restarts: frame
            // = timer * frames / 500, so 250 ms with 8 frames gives frame 4. From 500 ms on it
            // rests on frame 0.
            if (GameController.leftArrowTimer >= 500) {
                sprites[48].setFrame(0);
            } else {
                sprites[48].setFrame(GameController.leftArrowTimer * sprites[48].getFrameCount() / 500);
            }

            sprites[48].paint(g, cx - sprites[48].getWidth() / 2 - sprites[5].getWidth(), arrowY);

            if (GameController.rightArrowTimer >= 500) {
                sprites[49].setFrame(0);
            } else {
                sprites[49].setFrame(GameController.rightArrowTimer * sprites[49].getFrameCount() / 500);
            }

            sprites[49].paint(g, cx + labelWidth + sprites[48].getWidth() / 2 + sprites[6].getWidth(), arrowY);

            // The banner middle is tiled with sprite 7 through a clip set to the label width, so
            // the last tile cannot overhang. The end caps are drawn after the clip is reset.
            g.setClip(cx, 0, labelWidth, screenH);

            for (int x = cx; x < cx + labelWidth; x += sprites[7].getWidth()) {
                sprites[7].paint(g, x, cy);
            }

            g.setClip(0, 0, screenW, screenH);
            sprites[5].paint(g, cx, cy);
            sprites[6].paint(g, cx + labelWidth, cy);

            int textY = cy + (sprites[7].getHeight() - smallFont.getHeight()) / 2;

            // Switches to the next wrapped line every 500 ms of animTimer. With 3 lines, 1200 ms
            // gives index 1200 / 500 % 3 = 2.
            int variantIdx = animTimer / 500 % textLines[selectedIndex + 7].length;

            smallFont.drawString(g, textLines[selectedIndex + 7][variantIdx], iconX, textY, 17);

            // The header panel and mode-name bar are left out while a dialog is shown.
            if (!Dialog.active) {
                GameController.paintPanel(g, titleLines, null, font, -1, -1, -1, false, elapsedTime);
                GameController.paintMenuBar(g, textLines[selectedIndex], font, false, animTimer);
            }

            labelY = GameController.sprites[0].getHeight();
        } else if (screen == 42) {
            // The briefing screen draws a backdrop that depends on the stage. faceIdx picks the
            // face sprite for that stage, and stage 0 uses the default 11.
            int faceIdx = 11;

            if (currentStage == 0) {
                int rowH = sprites[8].getRect(0).height;
                Painter.fillVerticalGradient(g, 0, 0, screenW, screenH - rowH, 0x576063, 0xE99536, 4);
                Painter.fillVerticalGradient(g, 0, screenH - rowH, screenW, rowH, 0xE99536, 0xE99536, 4);

                sprites[8].paint(g, 0, screenH);

                for (int x = sprites[8].getWidth(); x < screenW; x += sprites[9].getWidth()) {
                    sprites[9].paint(g, x, screenH);
                }

                sprites[10].paint(g, screenW, screenH);
                sprites[12].paint(g, screenW / 2, 0);
            } else if (currentStage == 1) {
                Painter.fillVerticalGradient(g, 0, 0, screenW, screenH, 0xF2B92F, 0xF2B92F, 4);
                // Art drawn against a 320-pixel height is shifted for shorter screens: with
                // screenH 240 the y gains (320 - 240) / 2 = 40.
                sprites[13].paint(g, screenW / 2, screenH / 2 + (320 - screenH) / 2);
                sprites[15].paint(g, screenW / 2, 0);
                faceIdx = 14;
            } else if (currentStage == 2) {
                Painter.fillVerticalGradient(g, 0, 0, screenW, screenH, 0, 0, 4);
                sprites[17].paint(g, 0, 0);

                for (int x = 0; x < screenW; x += sprites[16].getWidth()) {
                    sprites[16].paint(g, x, 0);
                }

                sprites[19].paint(g, screenW, -(320 - screenH) / 2);
                faceIdx = 18;
            } else if (currentStage == 3) {
                Painter.fillVerticalGradient(g, 0, 0, screenW, screenH, 0x70DEFF, 0x70DEFF, 4);

                for (int x = 0; x < screenW; x += sprites[21].getWidth()) {
                    for (int y = 0; y < screenH; y += sprites[21].getHeight()) {
                        sprites[21].paint(g, x, y);
                    }
                }

                for (int x = 0; x < screenW; x += sprites[20].getWidth()) {
                    sprites[20].paint(g, x, screenH);
                }

                sprites[23].paint(g, screenW / 2, 0);
                faceIdx = 22;
            } else if (currentStage == 4) {
                Painter.fillHorizontalGradient(g, 0, 0, screenW / 2, screenH, 0x0A5A8A, 0x25C6FA, 4);
                Painter.fillHorizontalGradient(g, screenW / 2, 0, screenW / 2, screenH, 0x25C6FA, 0x0A5A8A, 4);

                sprites[24].paint(g, screenW / 2, screenH);
                sprites[26].paint(g, screenW / 2, -(320 - screenH) / 2);
                faceIdx = 25;
            } else if (currentStage == 5) {
                Painter.fillVerticalGradient(g, 0, 0, screenW, screenH / 2, 0xF59529, 0xFEFEFE, 4);
                Painter.fillVerticalGradient(g, 0, screenH / 2, screenW, screenH / 2, 0xFEFEFE, 0xC32D00, 4);

                sprites[27].paint(g, screenW / 2, screenH);
                sprites[29].paint(g, screenW / 2, 0);
                faceIdx = 28;
            } else if (currentStage == 6) {
                Painter.fillVerticalGradient(g, 0, 0, screenW, 2 * screenH / 5, 0x800000, 0x800000, 4);
                Painter.fillVerticalGradient(g, 0, 2 * screenH / 5, screenW, 3 * screenH / 5, 0xCCCCCC, 0xCCCCCC, 4);

                for (int x = 0; x < screenW; x += sprites[30].getWidth()) {
                    sprites[30].paint(g, x, 2 * screenH / 5);
                }

                sprites[32].paint(g, screenW / 2, 2 * screenH / 5);
                faceIdx = 31;
            } else {
                g.setColor(0x101010);
                g.fillRect(0, 0, screenW, screenH);
            }

            // The briefing panel is painted through a 0x88888888 color mask, and the mask is then
            // set to 0xFF808080 for later paints.
            Sprite.setColorMask(0x88888888);
            sprites[33].paint(g, screenW / 2, screenH);
            Sprite.setColorMask(0xFF808080);

            Frame rect = sprites[33].getRect(0);

            // The total rating, 0 to 9, selects the face animation drawn at the centre of panel
            // rect 0.
            int rank = getTotalRating(currentStage);

            int faceCx = screenW / 2 + rect.x + rect.width / 2;
            int faceCy = screenH + rect.y + rect.height / 2;
            sprites[faceIdx].setAnimation(rank);
            sprites[faceIdx].paint(g, faceCx, faceCy);

            // Panel rects 1, 2 and 3 hold the objective title, the cycling objective text and the
            // sub-selection icon. Text is bottom-aligned by subtracting one font height from the
            // rect bottom.
            rect = sprites[33].getRect(1);
            cx = screenW / 2 + rect.x + rect.width / 2;
            cy = screenH + rect.y + rect.height - smallFont.getHeight();

            smallFont.drawString(g, textLines[0][0], cx, cy, 17);

            rect = sprites[33].getRect(2);
            cx = screenW / 2 + rect.x + rect.width / 2;
            cy = screenH + rect.y + rect.height - smallFont.getHeight();

            int textIdx = animTimer / 500 % textLines[1].length;

            smallFont.drawString(g, textLines[1][textIdx], cx, cy, 17);

            rect = sprites[33].getRect(3);
            cx = screenW / 2 + rect.x + rect.width / 2;
            cy = screenH + rect.y + rect.height / 2;

            sprites[34].setAnimation(subSelection);
            sprites[34].paint(g, cx, cy);

            labelY = 2;
        } else if (screen == 44) {
            Display.drawBackground(g);

            int top = 0;

            // Stage 0 with a rating below 3 also draws the scrolling hint at the end of this
            // method, so the panel is pushed down by one text line to leave room for it.
            if (currentStage == 0 && getTotalRating(0) < 3) {
                top = smallFont.getHeight();
            }

            // Screens at least 320 px tall have room for the extra points panel (sprite 46) and
            // its two numbers.
            boolean isExpanded = screenH >= 320;

            // subSelection 1, 2 or 3 gives offset 0, 3 or 6, which selects the sprite triples
            // 36-38, 39-41 or 42-44. Each triple is a base panel, a success overlay and a failure
            // overlay.
            int tierOffset = (subSelection - 1) * 3;

            sprites[tierOffset + 36].setFrame(elapsedTime % sprites[tierOffset + 36].getFrameCount());
            sprites[tierOffset + 36].paint(g, screenW / 2, top);

            if (isExpanded) {
                sprites[46].paint(g, screenW / 2, top);
            }

            Frame rect = sprites[tierOffset + 36].getRect(27);
            String text = textLines[0][0];

            cx = screenW / 2 + rect.x + rect.width;
            cy = top + rect.y + (rect.height - smallFont.getHeight()) / 2;

            // Anchor 24 is Graphics.RIGHT | TOP, so the text ends at the right edge of rect 27.
            // The other labels use 17, HCENTER | TOP.
            smallFont.drawString(g, text, cx, cy, 24);

            if (isExpanded) {
                // The pending points drain linearly between 1000 and 3000 ms and are 0 outside
                // 0..20000 ms. A score of 400 at 2000 ms gives 400 - 400 * 1000 / 2000 = 200.
                // After 3000 ms the formula goes negative and Math.max holds it at 0.
                int pendingPoints = Stats.getScore(false);

                if (elapsedTime <= 20000 && elapsedTime >= 0) {
                    if (elapsedTime > 1000) {
                        pendingPoints = Math.max(0, pendingPoints - pendingPoints * (elapsedTime - 1000) / 2000);
                    }
                } else {
                    pendingPoints = 0;
                }

                drawNumber(
                        g,
                        sprites[46],
                        sprites[45],
                        0,
                        7,
                        pendingPoints,
                        screenW / 2,
                        top,
                        true
                );

                // The second counter shows the star score minus what is still pending, so it rises
                // as the first one falls, while the two together always add up to the star score.
                drawNumber(
                        g,
                        sprites[46],
                        sprites[45],
                        7,
                        7,
                        getStarScore(currentStage) - pendingPoints,
                        screenW / 2,
                        top,
                        true
                );
            }

            // The rating counts up from 0 to its final value between 1000 and 3000 ms. A rating of
            // 6 at 2000 ms shows 6 * 1000 / 2000 = 3.
            int showValue = 0;

            if (elapsedTime < 1000) {
                showValue = 0;
            } else if (elapsedTime < 3000) {
                showValue = Stats.getRating(false)
                        * (elapsedTime - 1000) / 2000;
            } else {
                showValue = Stats.getRating(false);
            }

            boolean goalReached;

            // The goal counts as reached when the rating meets or exceeds Stats.maxRating; this
            // picks the success or failure overlay and text.
            if (Stats.getRating(false) >= Stats.maxRating) {
                goalReached = true;
            } else {
                goalReached = false;
            }

            // Until 3000 ms the neutral text in row 3 is shown. After that the success overlay
            // with row 1 or the failure overlay with row 2 replaces it.
            if (elapsedTime > 3000) {
                if (goalReached) {
                    sprites[tierOffset + 37].setFrame(elapsedTime % sprites[tierOffset + 37].getFrameCount());
                    sprites[tierOffset + 37].paint(g, screenW / 2, top);

                    rect = sprites[tierOffset + 36].getRect(14);
                    text = textLines[1][0];
                    cx = screenW / 2 + rect.x + rect.width / 2;
                    cy = top + rect.y + (rect.height - smallFont.getHeight()) / 2;

                    smallFont.drawString(g, text, cx, cy, 17);
                } else {
                    sprites[tierOffset + 38].setFrame(elapsedTime % sprites[tierOffset + 38].getFrameCount());
                    sprites[tierOffset + 38].paint(g, screenW / 2, top);

                    rect = sprites[tierOffset + 36].getRect(14);
                    text = textLines[2][0];
                    cx = screenW / 2 + rect.x + rect.width / 2;
                    cy = top + rect.y + (rect.height - smallFont.getHeight()) / 2;

                    smallFont.drawString(g, text, cx, cy, 17);
                }
            } else {
                rect = sprites[tierOffset + 36].getRect(14);
                text = textLines[3][0];
                cx = screenW / 2 + rect.x + rect.width / 2;
                cy = top + rect.y + (rect.height - smallFont.getHeight()) / 2;

                smallFont.drawString(g, text, cx, cy, 17);
            }

            // Three-digit fields without leading zeros: rects 21-23 show the target rating and
            // rects 15-17 the counting value.
            drawNumber(
                    g,
                    sprites[tierOffset + 36],
                    sprites[45],
                    21,
                    3,
                    Stats.maxRating,
                    screenW / 2,
                    top,
                    false
            );

            drawNumber(
                    g,
                    sprites[tierOffset + 36],
                    sprites[45],
                    15,
                    3,
                    showValue,
                    screenW / 2,
                    top,
                    false
            );

            GameController.paintPanel(g, titleLines, null, font, -1, -1, -1, false, elapsedTime);

            labelY = GameController.sprites[0].getHeight();

            // The hint line is sent off-screen (-200) until the tally finishes at 3000 ms.
            if (elapsedTime < 3000) {
                labelY = -200;
            }
        }

        // An active dialog is drawn last, over the screen, and the scrolling hint is skipped for
        // that frame.
        if (Dialog.active) {
            Dialog.draw(g);
            return;
        }

        // The scrolling hint appears only on stage 0 while its total rating is below 3, the same
        // condition that shifts the results panel down.
        if (currentStage == 0 && getTotalRating(0) < 3) {
            GameController.paintScrollingText(g, getFallbackText(), labelY, elapsedTime);
        }
    }

    /**
     * Draws the map strip and up to three extra copies spaced one map width apart, so a horizontal
     * wrap fills the screen. The origin is reduced mod the map width, so getMapWidth must be
     * non-zero here; a zero width would throw ArithmeticException. Java's % keeps the sign, so a
     * negative origin stays between -mapW and 0.
     */
    public static void drawTiledRow(Graphics g, int originX, int originY, int frameIndex) {
        int mapW = getMapWidth();
        originX %= mapW;
        sprites[0].setFrame(frameIndex % sprites[0].getFrameCount());
        sprites[0].paint(g, originX, originY);

        // A copy one width to the left is needed when the strip's left edge (origin minus anchor)
        // lies inside the screen. Copies to the right are added while the screen is not yet
        // covered.
        if (originX - sprites[0].getAnchorX() > 0) {
            sprites[0].paint(g, originX - mapW, originY);
        }

        if (originX - sprites[0].getAnchorX() + mapW < Platform.getWidth()) {
            sprites[0].paint(g, originX + mapW, originY);
        }

        if (originX - sprites[0].getAnchorX() + (mapW << 1) < Platform.getWidth()) {
            sprites[0].paint(g, originX + (mapW << 1), originY);
        }
    }

    /**
     * Text 207 is fetched once and cached. While the platform returns null, the fetch is retried
     * on each call and a single space is returned, so callers always get a non-null string.
     */
    public static String getFallbackText() {
        if (fallbackText == null) {
            fallbackText = Platform.getText(207);
        }

        if (fallbackText == null) {
            return " ";
        }

        return fallbackText;
    }

    /**
     * Rect firstRect + k of layout places the 10^k digit, and digits is drawn with the digit as its
     * variant. Only the lowest `places` digits of a non-negative value appear. Leading zeros are
     * hidden unless showZeros is set, but the ones digit is always drawn. With places 3: 7 draws
     * one digit and 105 draws 1, 0, 5.
     */
    public static void drawNumber(Graphics g, Sprite layout, Sprite digits, int firstRect, int places, int value, int baseX, int baseY, boolean showZeros) {
        // mult starts at 10^(places - 1); for places 3 it is 100, so the highest place is drawn
        // first.
        int mult = 1;

        for (int j = 0; j < places - 1; j++) {
            mult *= 10;
        }

        int idx = places - 1;

        while (idx >= 0) {
            Frame f = layout.getRect(firstRect + idx);

            int dx = baseX + f.x;
            int dy = baseY + f.y;
            int digit = value / mult % 10;

            // Once a non-zero digit appears, showZeros stays true, so zeros after it are drawn:
            // with places 3, 105 draws its middle 0.
            if (digit > 0) {
                showZeros = true;
            }

            if (showZeros || digit != 0 || idx == 0) {
                digits.setAnimation(digit);
                digits.paint(g, dx, dy);
            }

            idx--;
            mult /= 10;
        }
    }

    /**
     * Per-tick driver. It enters targetState if it is not current, applies the one-shot key bits
     * for that screen, advances the timers, and returns the next state number or -1 to stay. Paths
     * that leave a screen set screenState to -1 so a later visit re-enters it.
     */
    public static int handleInput(int dt, int targetState) {
        if (targetState != screenState) {
            enterScreen(targetState);
        }

        int nextState = -1;

        if (targetState == 41) {
            int stageCount = isLevelUnlocked(6) ? 7 : 6;

            if ((pressedKeys & 2) != 0) {
                // Adding stageCount before the modulo keeps the index non-negative: from 0 with 6
                // stages, stepping back gives 5.
                selectedIndex = (selectedIndex - 1 + stageCount) % stageCount;
                setScrollTarget(selectedIndex, 0, 0, true);
                // GameController.resetTimers gets the flag for the side moved, and drawScreen
                // reads leftArrowTimer and rightArrowTimer to animate that arrow.
                GameController.resetTimers(true, false);
                setSoftKeys(targetState, 0);
            }

            if ((pressedKeys & 4) != 0) {
                selectedIndex = (selectedIndex + 1) % stageCount;
                setScrollTarget(selectedIndex, 0, 0, true);
                GameController.resetTimers(false, true);
                setSoftKeys(targetState, 0);
            }

            // Key 0 opens an info dialog. For an unlocked stage, text 151 is followed by text 154
            // filled with eight values: mode name, total rating, score, stars, energy, coins,
            // rewards and description. A locked stage gets text 151 alone.
            if ((pressedKeys & 128) != 0) {
                if (isLevelUnlocked(selectedIndex)) {
                    Dialog.show(
                            102,
                            null,
                            new String[]{
                                    Platform.getText(151)
                                            + "\\n\\n"
                                            + Platform.formatText(
                                    Platform.getText(154),
                                    new String[]{getModeName(selectedIndex, true), getTotalRating(selectedIndex) + "", levelScores[selectedIndex] + "", getStarScore(selectedIndex) + "", levelEnergies[selectedIndex] + "", levelCoins[selectedIndex] + "", levelRewards[selectedIndex] + "", getStageDescription(selectedIndex)}
                            )
                            },
                            null,
                            -1,
                            1
                    );
                } else {
                    Dialog.show(102, null, new String[]{Platform.getText(151)}, null, -1, 2);
                }

                Dialog.setVisible(true);
            }

            // Confirm on a locked stage explains the unlock rule, text 152 filled with "6" and the
            // names of the previous and this stage. A stage with the top total rating of 9 gets
            // text 153. Any other stage becomes currentStage and the screen returns state 28. All
            // three wait until no dialog is active.
            if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                if (!isLevelUnlocked(selectedIndex)) {
                    if (!Dialog.active) {
                        Dialog.show(
                                203,
                                null,
                                new String[]{
                                        Platform.formatText(
                                                Platform.getText(152),
                                                new String[]{"6", getStageName(selectedIndex - 1), getStageName(selectedIndex)}
                                        )
                                },
                                null,
                                -1,
                                4
                        );

                        Dialog.setVisible(true);
                    }
                } else if (getTotalRating(selectedIndex) >= 9) {
                    if (!Dialog.active) {
                        Dialog.show(202, null, new String[]{Platform.getText(153)}, null, -1, 4);
                        Dialog.setVisible(true);
                    }
                } else if (!Dialog.active) {
                    currentStage = selectedIndex;
                    nextState = 28;
                }
            }

            // Back closes an open dialog first and restores the soft keys; with no dialog it
            // leaves for state 29.
            if ((pressedKeys & 64) != 0) {
                if (Dialog.active) {
                    Dialog.active = false;
                    setSoftKeys(41, 0);
                } else {
                    nextState = 29;
                    screenState = -1;
                }
            }

            pressedKeys = 0;

            GameController.advanceArrowTimers(dt);
            GameController.advanceTick(dt);

            // Scrolling works in 24.8 units, so the map width is shifted left by 8. minX and maxX
            // bound one wrap period starting at the strip's anchor.
            int mapW = getMapWidth() << 8;

            int minX = -(sprites[0].getAnchorX() << 8);
            int maxX = minX + mapW;
            int distX = Math.abs(scrollX - targetScrollX);

            // the map wraps around, so take the shorter way
            if (distX > mapW / 2) {
                distX = mapW - distX;
            }

            // Speed grows with distance: each ms moves 20 units plus up to 15 more for half a map.
            // With a 480 px map (122880 units) and 240 px to go (61440), the speed is 20 + 61440 *
            // 30 / 122880 = 35 units per ms, 1750 units (about 6.8 px) at dt 50.
            int stepX = (20 + distX * 30 / mapW) * dt;
            int stepY = 30 * dt;

            // When the target is less than half a map away, the scroll moves straight toward it
            // and clamps. Otherwise it moves the other way and, once it passes minX (or maxX
            // below), jumps by one map width and clamps at the target.
            if (scrollX < targetScrollX) {
                if (targetScrollX - scrollX < mapW / 2) {
                    scrollX = Math.min(targetScrollX, scrollX + stepX);
                } else {
                    scrollX -= stepX;

                    if (scrollX < minX) {
                        scrollX += mapW;
                        scrollX = Math.max(targetScrollX, scrollX);
                    }
                }
            }

            if (scrollX > targetScrollX) {
                if (scrollX - targetScrollX < mapW / 2) {
                    scrollX = Math.max(targetScrollX, scrollX - stepX);
                } else {
                    scrollX += stepX;

                    if (scrollX > maxX) {
                        scrollX -= mapW;
                        scrollX = Math.min(targetScrollX, scrollX);
                    }
                }
            }

            // The vertical scroll does not wrap and moves a fixed 30 units per ms.
            if (scrollY < targetScrollY) {
                scrollY = Math.min(targetScrollY, scrollY + stepY);
            }

            if (scrollY > targetScrollY) {
                scrollY = Math.max(targetScrollY, scrollY - stepY);
            }
        }

        // Briefing screen. Key 0 shows help text 168, with text 169 added for stages below 6.
        // Confirm marks the stage completed (bit 1), saves, and returns 26. Back closes a dialog
        // or returns 27.
        if (targetState == 42) {
            if ((pressedKeys & 128) != 0) {
                String msg = Platform.getText(168);

                if (currentStage < 6) {
                    msg = msg + " " + Platform.getText(169);
                }

                Dialog.show(101, null, new String[]{msg}, null, -1, 2);
                Dialog.setVisible(true);
            }

            if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                if (!Dialog.active) {
                    nextState = 26;
                    levelFlags[currentStage] |= 2;
                    saveProgress();
                    screenState = -1;
                }
            }

            if ((pressedKeys & 64) != 0) {

                if (Dialog.active) {
                    Dialog.active = false;

                    setSoftKeys(42, 0);
                } else {
                    nextState = 27;
                }
            }

            // In debug mode the NUM2 bit raises the ratings in steps. A total below 3 becomes
            // 1+1+1 = 3; below 5 becomes 2+2+1 = 5; below 9 unlocks the next stage and becomes
            // 3+3+2 = 8. Only the last call of each step saves, and re-entering 42 rebuilds the
            // texts for the new total.
            if (Settings.debugMode && (pressedKeys & 8) != 0) {
                if (getTotalRating(currentStage) < 3) {
                    setLevelRating(currentStage, 1, 1, false);

                    setLevelRating(currentStage, 2, 1, false);

                    setLevelRating(currentStage, 3, 1, true);

                    enterScreen(42);
                } else if (getTotalRating(currentStage) < 5) {
                    setLevelRating(currentStage, 1, 2, false);

                    setLevelRating(currentStage, 2, 2, false);

                    setLevelRating(currentStage, 3, 1, true);

                    enterScreen(42);
                } else if (getTotalRating(currentStage) < 9) {
                    setLevelUnlocked(currentStage + 1, true, false);

                    setLevelRating(currentStage, 1, 3, false);

                    setLevelRating(currentStage, 2, 3, false);

                    setLevelRating(currentStage, 3, 2, true);

                    enterScreen(42);
                }
            }

            pressedKeys = 0;
        }

        // Confirm on screen 45 moves to the results screen and sets feature bit 1, saving at once.
        if (targetState == 45) {
            if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                nextState = 44;
                screenState = -1;
                Dialog.active = false;
                unlockFeature(1, true, true);
            }
        }

        // Results screen. Before 3000 ms, confirm only skips the tally to its end. After that,
        // confirm branches on the outcome, key 0 shows help, and back closes a dialog or returns
        // 29.
        if (targetState == 44) {
            if (elapsedTime >= 3000) {
                if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                    if (!Dialog.active) {
                        // A reached goal on a stage whose total is exactly 6, below stage 6,
                        // offers the next stage: text 177 from stage 5, text 176 otherwise, in
                        // dialog 6. A reached goal with total 9 shows dialog 7, using text 179
                        // once every stage is maxed. Any other reached goal, or feature bit
                        // 1048576, returns 23. A missed goal shows dialog 15.
                        if (
                                Stats.getRating(false) >= Stats.maxRating
                                        && getTotalRating(currentStage) == 6
                                        && currentStage < 6
                        ) {
                            int nextId = currentStage == 5 ? 177 : 176;
                            String offer = Platform.formatText(
                                    Platform.getText(nextId),
                                    new String[]{getStageName(currentStage), getStageName(currentStage + 1), getModeName(currentStage + 1, false), getStageDescription(currentStage + 1)}
                            );

                            Dialog.show(6, null, new String[]{offer}, null, -1, 3);

                            Dialog.setVisible(true);
                        } else if (Stats.getRating(false) >= Stats.maxRating && getTotalRating(currentStage) == 9) {
                            String msg = Platform.formatText(Platform.getText(178), new String[]{getStageName(currentStage)});

                            if (allLevelsMaxed()) {
                                msg = Platform.formatText(Platform.getText(179), new String[]{getStageName(currentStage)});
                            }

                            Dialog.show(7, null, new String[]{msg}, null, -1, 3);

                            Dialog.setVisible(true);
                        } else if (Stats.getRating(false) >= Stats.maxRating || isFeatureUnlocked(1048576)) {
                            nextState = 23;
                            screenState = -1;
                            Dialog.active = false;
                        } else {
                            Dialog.show(15, null, new String[]{Platform.getText(199)}, null, -1, 4);

                            Dialog.setVisible(true);
                        }
                    } else if (Dialog.hasResult()) {
                        if (Dialog.result == 6 || Dialog.result == 15 || Dialog.result == 7) {
                            if (Dialog.result == 6) {
                                currentStage += 1;
                            }

                            if (Dialog.result == 15) {
                                nextState = 23;

                                unlockFeature(1048576, true, true);
                            } else {
                                nextState = 25;
                            }

                            screenState = -1;

                            Dialog.active = false;
                        }
                    }
                }

                if ((pressedKeys & 128) != 0) {

                    Dialog.show(104, null, new String[]{Platform.getText(175)}, null, -1, 1);

                    Dialog.setVisible(true);
                }

                if ((pressedKeys & 64) != 0) {
                    if (Dialog.active) {
                        Dialog.active = false;

                        setSoftKeys(44, elapsedTime);
                    } else {
                        nextState = 29;
                        screenState = -1;
                    }
                }
            } else {
                // Both tests end in the same jump to 3000 ms, so any confirm at a non-negative
                // time skips the tally. The soft keys are rebuilt for the post-tally layout.
                if (elapsedTime >= 1000 && ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0)) {
                    elapsedTime = 3000;
                    setSoftKeys(targetState, elapsedTime + dt);
                } else if (elapsedTime >= 0 && ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0)) {
                    elapsedTime = 3000;
                    setSoftKeys(targetState, elapsedTime + dt);
                }
            }

            // When a tick carries the time across 3000 ms, the soft keys switch once to the
            // post-tally commands.
            if (elapsedTime < 3000 && elapsedTime + dt >= 3000) {
                setSoftKeys(targetState, elapsedTime + dt);
            }

            pressedKeys = 0;
        }

        // While a dialog is active, the dialog takes the tick and elapsedTime stays frozen, which
        // also pauses the results tally.
        if (Dialog.active) {
            Dialog.update(dt);
        } else if ((elapsedTime += dt) > 999999) {
            elapsedTime -= 900000;
        }

        animTimer = (animTimer + dt) % 90000;

        return nextState;
    }

    /**
     * Key events only set bits here; handleInput acts on them on the next tick. The dialog sees
     * the key first. The movement and key-0 bits are ignored while it is active, but the NUM5 bit
     * is always set.
     */
    public static void onKeyEvent(int eventType, int keyCode) {
        animTimer = 0;

        if (Dialog.active) {
            Dialog.onKey(keyCode, eventType);
        }

        // Type 0 sets both held and one-shot bits. Type 1 clears only held bits, so a press
        // already queued still acts once.
        if (eventType == 0) {
            int action = Platform.getAction(keyCode);

            if (action == Canvas.KEY_NUM4 && !Dialog.active) {
                heldKeys |= 2;
                pressedKeys |= 2;
            }

            if (action == Canvas.KEY_NUM6 && !Dialog.active) {
                heldKeys |= 4;
                pressedKeys |= 4;
            }

            if (action == Canvas.KEY_NUM2 && !Dialog.active) {
                heldKeys |= 8;
                pressedKeys |= 8;
            }

            if (action == Canvas.KEY_NUM8 && !Dialog.active) {
                heldKeys |= 16;
                pressedKeys |= 16;
            }

            if (action == Canvas.KEY_NUM5) {
                heldKeys |= 1;
                pressedKeys |= 1;
            }

            // Key 0 is compared with the raw key code, while the other keys are compared with the
            // mapped action.
            if (keyCode == Canvas.KEY_NUM0 && !Dialog.active) {
                pressedKeys |= 128;
            }
        }

        if (eventType == 1) {
            int action = Platform.getAction(keyCode);

            if (action == Canvas.KEY_NUM4) {
                heldKeys &= ~2;
            }

            if (action == Canvas.KEY_NUM6) {
                heldKeys &= ~4;
            }

            if (action == Canvas.KEY_NUM2) {
                heldKeys &= ~8;
            }

            if (action == Canvas.KEY_NUM8) {
                heldKeys &= ~16;
            }

            if (action == Canvas.KEY_NUM5) {
                heldKeys &= ~1;
            }
        }

        // Type 3 maps command codes to confirm (32) or back (64). The codes match those
        // setSoftKeys adds: 0, 1, 14 and 19 confirm; 13 and Display.BACK_KEY go back.
        if (eventType == 3) {
            if (
                    keyCode == 0
                            || keyCode == 1
                            || keyCode == 23
                            || keyCode == 20
                            || keyCode == 19
                            || keyCode == 14
            ) {
                pressedKeys |= 32;
            }

            if (
                    keyCode == 5
                            || keyCode == 13
                            || keyCode == 11
                            || keyCode == Display.BACK_KEY
            ) {
                pressedKeys |= 64;
            }
        }
    }

    /**
     * Loads fonts and sprites, gives stage 0 an unlocked default flag set, and fills the per-stage
     * statistics from "rmsvalue" or the defaults. Values are loaded with save false, so loading
     * never rewrites the record. Star scores and stored flags come later from loadProgress.
     */
    public static void init(Font titleFont, Font labelFont, Font menuFont) {
        font = titleFont;
        smallFont = labelFont;
        titleSprite = new Sprite(ImageLoader.loadImage(65552, false));

        sprites = Loader.load(
                new int[]{
                        131102,
                        131104,
                        131105,
                        131103,
                        131106,
                        131111,
                        131109,
                        131110,
                        131114,
                        131115,
                        131117,
                        131116,
                        131118,
                        131119,
                        131120,
                        131121,
                        131123,
                        131124,
                        131122,
                        131125,
                        131127,
                        131129,
                        131128,
                        131126,
                        131132,
                        131130,
                        131131,
                        131135,
                        131133,
                        131134,
                        131137,
                        131138,
                        131136,
                        131139,
                        131140,
                        131141,
                        131142,
                        131143,
                        131144,
                        131145,
                        131146,
                        131147,
                        131148,
                        131149,
                        131150,
                        196754,
                        131151,
                        -1,
                        131112,
                        131113
                }
        );

        effectSprites = Loader.load(
                new int[]{
                        65580,
                        65581,
                        131072,
                        131073,
                        131074,
                        131075
                }
        );

        initLevelFlags(false);

        levelScores = new int[7];
        levelBonuses = new int[7];
        levelEnergies = new int[7];
        levelCoins = new int[7];
        levelRewards = new int[7];

        // The loops read 140 bytes at offsets 0, 28, 56, 84 and 112 for scores, energies, coins,
        // rewards and bonuses, so a stored record must be at least that long.
        byte[] rmsValue = Platform.readRecord("rmsvalue");

        if (rmsValue == null || rmsValue.length <= 0) {
            resetDefaults();
        } else {
            // five big-endian int blocks of 7 entries each
            for (int i = 0; i < 7; i++) {
                int sum = 0;

                for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
                    // (3 - byteIdx) << 3 shifts the first byte by 24 and the last by 0. The bytes
                    // 00 00 1C 20 give 7200.
                    sum += (rmsValue[(i << 2) + byteIdx] & 255) << (3 - byteIdx << 3);
                }

                setLevelScore(i, sum, null, false);
            }

            for (int i = 0; i < 7; i++) {
                int sum = 0;

                for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
                    sum += (rmsValue[28 + (i << 2) + byteIdx] & 255) << (3 - byteIdx << 3);
                }

                addLevelEnergy(i, sum, false, false);
            }

            for (int i = 0; i < 7; i++) {
                int sum = 0;

                for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
                    sum += (rmsValue[56 + (i << 2) + byteIdx] & 255) << (3 - byteIdx << 3);
                }

                setLevelCoins(i, sum, 0, false, false);
            }

            for (int i = 0; i < 7; i++) {
                int sum = 0;

                for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
                    sum += (rmsValue[84 + (i << 2) + byteIdx] & 255) << (3 - byteIdx << 3);
                }

                // The coins are already set, so this pass keeps them and fills in the rewards from
                // the fourth block.
                setLevelCoins(i, levelCoins[i], sum, false, false);
            }

            for (int i = 0; i < 7; i++) {
                int sum = 0;

                for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
                    sum += (rmsValue[112 + (i << 2) + byteIdx] & 255) << (3 - byteIdx << 3);
                }

                setLevelBonus(i, sum, null, false);
            }
        }

        // -1 marks no sub-selection yet; setSubSelection turns it into 0 when currentStage is 7.
        setSubSelection(-1);
    }

    /**
     * Returns progress to a new game. Stars come from LevelData.defaults, and unlockFlags is
     * cleared before initLevelFlags(true) saves "rmsgame", so the saved record holds no unlocks.
     * The default statistics are then written to "rmsvalue".
     */
    public static void reset() {
        loadDefaultStars(false);
        unlockFlags = 0;
        initLevelFlags(true);
        resetDefaults();
        Settings.clearAll();
    }

    public static boolean isStageActive() {
        // True for every stage number other than 0 and 7, including negative ones.
        if (currentStage != 7 && currentStage != 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only when titleSprite was never loaded by init. Otherwise it returns false and
     * repaints only when the clamped percentage changes.
     */
    public static boolean drawLoadingScreen(Graphics g, int progress, boolean immediate) {
        if (titleSprite == null) {
            return true;
        }

        if (progressLabel == null) {
            progressLabel = Platform.getText(38);
        }

        int w = Platform.getWidth();
        int h = Platform.getHeight();

        int clamped = Math.max(0, Math.min(100, progress));

        if (clamped != lastProgress) {
            lastProgress = clamped;

            Display.drawBackground(g);

            titleSprite.setAnimation(0);
            titleSprite.paint(g, w / 2, h / 2);

            Frame frame = titleSprite.getRect(0);

            Settings.font.drawString(
                    g,
                    progressLabel,
                    w / 2 + frame.x + frame.width / 2,
                    h / 2 + frame.y + (frame.height - Settings.font.getHeight()) / 2,
                    17
            );

            frame = titleSprite.getRect(1);

            // The fill grows upward from the bottom of rect 1. At 40% with a 50 px rect, fillH is
            // 20 and the clip starts 30 px below the rect top.
            int fillH = clamped * frame.height / 100;

            int clipY = h / 2 + frame.y;

            clipY += frame.height - fillH;

            g.setClip(0, clipY, w, fillH);

            titleSprite.setAnimation(1);

            titleSprite.paint(g, w / 2, h / 2);

            g.setClip(0, 0, w, h);
        }

        return false;
    }

    /**
     * Builds the texts one screen needs, then resets key bits, held keys and elapsedTime, records
     * the screen as current, and installs its soft keys. Clearing pressedKeys drops presses made
     * before entry. The texts must be built before drawScreen can run for the screen.
     */
    private static void enterScreen(int screen) {
        if (screen == 41) {
            // Unlocks are recomputed from the ratings first, so the lock and completed icons and
            // the stage count are current.
            updateUnlocks();

            textLines = new String[14][];

            for (int i = 0; i < 7; i++) {
                textLines[i] = Painter.wrapText(getModeName(i, true), font, GameController.getPanelX());

                textLines[i + 7] = Painter.wrapText(getStageName(i), font, GameController.getPanelWidth());
            }

            titleLines = Painter.wrapText(Platform.getText(133), font, GameController.getPanelWidth());

            // A valid currentStage becomes the highlighted stage. Otherwise the unlocked stage
            // with the lowest total rating is chosen and also made current.
            if (currentStage >= 0 && currentStage < 7) {
                selectedIndex = currentStage;
            } else {
                currentStage = selectedIndex = findWeakestStage();
            }

            setScrollTarget(selectedIndex, 0, 0, true);
        }

        if (screen == 42) {
            textLines = new String[7][1];

            titleLines = Painter.wrapText(getModeName(currentStage, false), font, GameController.getPanelWidth());

            // The next objective follows from the total rating mod 3: 0, 3, 6 give 1; 1, 4, 7 give
            // 2; 2, 5, 8 give 3. At 9 the previous subSelection and an empty title row are kept.
            if (getTotalRating(currentStage) < 9) {
                if (getTotalRating(currentStage) % 3 == 0) {
                    setSubSelection(1);

                    textLines[0][0] = Platform.getText(162);
                } else if (getTotalRating(currentStage) % 3 == 1) {
                    setSubSelection(2);

                    textLines[0][0] = Platform.getText(163);
                } else if (getTotalRating(currentStage) % 3 == 2) {
                    setSubSelection(3);

                    textLines[0][0] = Platform.getText(164);
                }
            }

            selectedIndex = subSelection;

            // The objective text is chosen by selection (texts 165, 166, 167). It is filled from
            // entry [stage][selection][current rating][2] of LevelData.table and wrapped to the
            // width of briefing rect 2.
            textLines[1] = Painter.wrapText(
                    selectedIndex == 1
                            ? Platform.formatText(
                            Platform.getText(165),
                            new String[]{LevelData.table[currentStage][selectedIndex][getLevelRating(currentStage, subSelection)][2] + ""}
                    )
                            : selectedIndex == 2
                            ? Platform.formatText(
                            Platform.getText(166),
                            new String[]{LevelData.table[currentStage][selectedIndex][getLevelRating(currentStage, subSelection)][2] + ""}
                    )
                            : Platform.formatText(
                            Platform.getText(167),
                            new String[]{LevelData.table[currentStage][selectedIndex][getLevelRating(currentStage, subSelection)][2] + ""}
                    ),
                    smallFont,
                    sprites[33].getRect(2).width
            );
        }

        if (screen == 44) {
            titleLines = Painter.wrapText(Platform.getText(174), font, GameController.getPanelWidth());

            textLines = new String[4][1];

            textLines[0][0] = Platform.getText(173);

            textLines[1][0] = Platform.getText(170);

            textLines[2][0] = Platform.getText(171);

            textLines[3][0] = Platform.getText(172);
        }

        pressedKeys = 0;

        heldKeys = 0;

        elapsedTime = 0;

        screenState = screen;

        setSoftKeys(screen, elapsedTime);

        GameController.setTimersDone(true, true);
    }

    public static int getCurrentStage() {
        return currentStage;
    }

    public static void setCurrentStage(int stage) {
        currentStage = stage;
    }

    /**
     * Compares only unlocked stages 1-6 against the running minimum and starts from stage 0, so
     * ties keep the lower index. With totals 5, 2, 2 and stages 1 and 2 unlocked, the result is 1.
     */
    public static int findWeakestStage() {
        int weakest = 0;

        for (int stage = 1; stage <= 6; stage++) {
            if (isLevelUnlocked(stage) && getTotalRating(stage) < getTotalRating(weakest)) {
                weakest = stage;
            }
        }

        return weakest;
    }

    public static int getSubSelection() {
        return subSelection;
    }

    public static void setSubSelection(int value) {
        // Stage 7 always uses sub-selection 0, whatever value is passed.
        if (currentStage == 7) {
            value = 0;
        }

        subSelection = value;
    }

    /**
     * With a dialog active, the dialog is dismissed and no commands are installed. Otherwise the
     * command codes added here are the ones onKeyEvent maps to confirm or back. Screen 44 offers
     * only command 14 before 3000 ms, which skips the tally.
     */
    private static void setSoftKeys(int screen, int time) {
        if (Dialog.active) {
            Dialog.dismiss();
            return;
        }

        Platform.clearCommands();

        if (screen == 41) {
            Platform.addCommand(0, 0);

            Platform.addCommand(13, 0);
        }

        if (screen == 42) {
            Platform.addCommand(19, 0);

            Platform.addCommand(Display.BACK_KEY, 0);
        }

        if (screen == 45) {
            Platform.addCommand(1, 0);
        }

        if (screen == 43) {
            Platform.addCommand(13, 0);

            Platform.addCommand(1, 0);
        }

        if (screen == 44) {
            if (time >= 3000) {
                Platform.addCommand(13, 0);

                Platform.addCommand(1, 0);
            } else {
                Platform.addCommand(14, 0);
            }
        }
    }

    public static String getModeName(int stage, boolean maskLocked) {
        // A negative stage means currentStage. isLevelUnlocked is false for stages of 7 and above,
        // so those also get the placeholder when masking.
        if (stage < 0) {
            stage = currentStage;
        }

        // Locked stages show placeholder text only when maskLocked is set. Any stage of 6
        // or more uses the last name.
        if (!isLevelUnlocked(stage)) {
            if (maskLocked) {
                return Platform.getText(150);
            }
        }

        if (stage == 0) {
            return Platform.getText(142);
        }

        if (stage == 1) {
            return Platform.getText(143);
        }

        if (stage == 2) {
            return Platform.getText(144);
        }

        if (stage == 3) {
            return Platform.getText(145);
        }

        if (stage == 4) {
            return Platform.getText(146);
        }

        if (stage == 5) {
            return Platform.getText(147);
        }

        return Platform.getText(148);
    }

    private static String getStageName(int stage) {
        // A negative stage means currentStage. Stages 0-5 have their own texts, 134-139, and every
        // other value gets 140.
        if (stage < 0) {
            stage = currentStage;
        }

        if (stage == 0) {
            return Platform.getText(134);
        }

        if (stage == 1) {
            return Platform.getText(135);
        }

        if (stage == 2) {
            return Platform.getText(136);
        }

        if (stage == 3) {
            return Platform.getText(137);
        }

        if (stage == 4) {
            return Platform.getText(138);
        }

        if (stage == 5) {
            return Platform.getText(139);
        }

        return Platform.getText(140);
    }

    public static String getStageDescription(int stage) {
        // A negative stage means currentStage; stages 0-5 map to texts 155-160 and any other to
        // 161.
        if (stage < 0) {
            stage = currentStage;
        }

        if (stage == 0) {
            return Platform.getText(155);
        }

        if (stage == 1) {
            return Platform.getText(156);
        }

        if (stage == 2) {
            return Platform.getText(157);
        }

        if (stage == 3) {
            return Platform.getText(158);
        }

        if (stage == 4) {
            return Platform.getText(159);
        }

        if (stage == 5) {
            return Platform.getText(160);
        }

        return Platform.getText(161);
    }

    public static int getStarScore(int stage) {
        // An out-of-range stage falls back to currentStage, and 0 is returned when that is also
        // outside 0..6.
        if (stage >= 0 && stage < 7) {
            return starScores[stage];
        }

        if (currentStage >= 0 && currentStage < 7) {
            return starScores[currentStage];
        }

        return 0;
    }

    /**
     * Changes the entry for currentStage, which must be 0..6 and loaded. The reason argument does
     * not affect the result.
     */
    public static void deductStars(int amount, int reason) {
        starScores[currentStage] -= amount;
    }

    public static void addStars(int amount, int reason) {
        starScores[currentStage] += amount;
    }

    public static void setStars(int amount, int stage) {
        // Creates the array on first use. An out-of-range stage writes to currentStage instead,
        // and nothing is written when both are out of range.
        if (starScores == null) {
            starScores = new int[7];
        }

        if (stage >= 0 && stage < 7) {
            starScores[stage] = amount;
            return;
        }

        if (currentStage >= 0 && currentStage < 7) {
            starScores[currentStage] = amount;
        }
    }

    public static int getBonusCount() {
        return bonusCount;
    }

    public static void setBonusCount(int count) {
        bonusCount = count;
    }

    /**
     * Clears every stage's flags, ratings and completion bits, leaving only stage 0 unlocked. It
     * saves "rmsgame" when asked.
     */
    private static void initLevelFlags(boolean save) {
        levelFlags = new int[7];

        setLevelUnlocked(0, true, false);

        if (save) {
            saveProgress();
        }
    }

    /**
     * Stage n + 1 is unlocked while stage n's total rating is at least 6, or always in debug mode.
     * Passing false relocks a stage whose predecessor has fallen below 6.
     */
    public static void updateUnlocks() {
        setLevelUnlocked(0, true, false);

        for (int stage = 0; stage < 6; stage++) {
            setLevelUnlocked(stage + 1, getTotalRating(stage) >= 6 | Settings.debugMode, false);
        }
    }

    // bit 0 of a level's flags: unlocked, bit 1: completed
    private static void setLevelUnlocked(int stage, boolean unlocked, boolean save) {
        // Stage numbers above 6 are ignored.
        if (stage <= 6) {
            if (unlocked) {
                levelFlags[stage] |= 1;
            } else {
                levelFlags[stage] &= ~1;
            }
        }
    }

    public static boolean isLevelUnlocked(int stage) {
        // Stages 7 and above always count as locked.
        if (stage < 7) {
            if ((levelFlags[stage] & 1) != 0) {
                return true;
            }

            return false;
        }

        return false;
    }

    private static boolean isLevelCompleted(int stage) {
        // Completion is bit 1, set when the briefing is confirmed.
        if ((levelFlags[stage] & 2) != 0) {
            return true;
        }

        return false;
    }

    // each rating category keeps a 2-bit value at bits (2 * category) and (2 * category + 1)
    public static void setLevelRating(int stage, int category, int rating, boolean save) {
        // Category 0 has no stored bits; getLevelRating derives it from the total.
        if (category == 0) {
            return;
        }

        // Category 2 uses mask 16 for the low bit and 32 for the high bit. Both bits are cleared
        // first, so rating 2 leaves only the high bit set and any value outside 1..3 leaves both
        // clear.
        int mask = 1 << (category << 1);

        levelFlags[stage] &= ~(mask);

        levelFlags[stage] &= ~(mask << 1);

        if (rating == 1 || rating == 3) {
            levelFlags[stage] |= mask;
        }

        if (rating == 2 || rating == 3) {
            levelFlags[stage] |= mask << 1;
        }

        if (save) {
            saveProgress();
        }
    }

    public static int getLevelRating(int stage, int category) {
        if (stage >= 7) {
            return 0;
        }

        // Category 0 is the total divided by 3, capped at 2: a total of 7 gives 2, and 9 also
        // gives 2.
        if (category == 0) {
            return Math.min(2, getTotalRating(stage) / 3);
        }

        int mask = 1 << (category << 1);
        int rating = 0;

        if ((levelFlags[stage] & mask) != 0) {
            rating++;
        }

        if ((levelFlags[stage] & (mask << 1)) != 0) {
            rating += 2;
        }

        return rating;
    }

    /**
     * The sum of the three 2-bit categories, so 0 to 9; stages 7 and above give 0.
     */
    public static int getTotalRating(int stage) {
        if (stage >= 7) {
            return 0;
        }

        return getLevelRating(stage, 1) + getLevelRating(stage, 2) + getLevelRating(stage, 3);
    }

    /**
     * True only when all seven stages have the top total of 9.
     */
    private static boolean allLevelsMaxed() {
        boolean maxed = true;

        for (int stage = 0; stage < 7; stage++) {
            if (getTotalRating(stage) < 9) {
                maxed = false;
            }
        }

        return maxed;
    }

    private static int getMapWidth() {
        // Measured once, from rect 10 of the map strip, and raised to at least the screen width.
        // It stays 0 until sprites[0] is loaded.
        if (mapWidth == 0 && sprites != null && sprites[0] != null) {
            mapWidth = sprites[0].getRect(10).width;

            if (mapWidth < Platform.getWidth()) {
                mapWidth = Platform.getWidth();
            }
        }

        return mapWidth;
    }

    /**
     * A non-negative stage replaces x and y with the centre of that stage's slot. Either way the
     * target is stored shifted left by 8 to match the 24.8 scroll values.
     */
    private static void setScrollTarget(int stage, int x, int y, boolean refresh) {
        if (stage >= 0) {
            Frame slot = sprites[0].getRect(stage);

            x = slot.x + slot.width / 2;

            y = slot.y + slot.height / 2;
        }

        targetScrollX = x << 8;

        targetScrollY = y << 8;
    }

    /**
     * Default scores for the seven stages; the other statistics go to zero. The result is written
     * to "rmsvalue" right away.
     */
    private static void resetDefaults() {
        levelScores = new int[7];

        setLevelScore(0, 7200, null, false);

        setLevelScore(1, 7200, null, false);

        setLevelScore(2, 10400, null, false);

        setLevelScore(3, 7200, null, false);

        setLevelScore(4, 4800, null, false);

        setLevelScore(5, 0, null, false);

        setLevelScore(6, 5600, null, false);

        levelBonuses = new int[7];

        levelEnergies = new int[7];

        levelCoins = new int[7];

        levelRewards = new int[7];

        saveStats();
    }

    /**
     * Writes the 140-byte layout that init reads, in five blocks of 28 bytes, four bytes per
     * stage. Nothing is written in debug mode.
     */
    private static void saveStats() {
        if (Settings.debugMode) {
            return;
        }

        byte[] data = new byte[140];

        for (int i = 0; i < 7; i++) {
            data[i << 2] = (byte) (levelScores[i] >> 24 & 128);

            data[(i << 2) + 1] = (byte) (levelScores[i] >> 16);

            data[(i << 2) + 2] = (byte) (levelScores[i] >> 8);

            data[(i << 2) + 3] = (byte) levelScores[i];
        }

        for (int i = 0; i < 7; i++) {
            data[28 + (i << 2)] = (byte) (levelEnergies[i] >> 24 & 128);

            data[28 + (i << 2) + 1] = (byte) (levelEnergies[i] >> 16);

            data[28 + (i << 2) + 2] = (byte) (levelEnergies[i] >> 8);

            data[28 + (i << 2) + 3] = (byte) levelEnergies[i];
        }

        for (int i = 0; i < 7; i++) {
            data[56 + (i << 2)] = (byte) (levelCoins[i] >> 24 & 128);

            data[56 + (i << 2) + 1] = (byte) (levelCoins[i] >> 16);

            data[56 + (i << 2) + 2] = (byte) (levelCoins[i] >> 8);

            data[56 + (i << 2) + 3] = (byte) levelCoins[i];
        }

        for (int i = 0; i < 7; i++) {
            data[84 + (i << 2)] = (byte) (levelRewards[i] >> 24 & 128);

            data[84 + (i << 2) + 1] = (byte) (levelRewards[i] >> 16);

            data[84 + (i << 2) + 2] = (byte) (levelRewards[i] >> 8);

            data[84 + (i << 2) + 3] = (byte) levelRewards[i];
        }

        for (int i = 0; i < 7; i++) {
            data[112 + (i << 2)] = (byte) (getLevelBonus(i) >> 24 & 128);

            data[112 + (i << 2) + 1] = (byte) (getLevelBonus(i) >> 16);

            data[112 + (i << 2) + 2] = (byte) (getLevelBonus(i) >> 8);

            data[112 + (i << 2) + 3] = (byte) getLevelBonus(i);
        }

        Platform.writeRecord("rmsvalue", data, 0);
    }

    /**
     * When items are given, value is replaced by the sum of the bonus values of the active cells;
     * null entries are skipped. Stages 7 and above are ignored.
     */
    public static void setLevelBonus(int stage, int value, Cell[] items, boolean save) {
        if (stage >= 7) {
            return;
        }

        if (items != null) {
            value = 0;

            for (int i = 0; i < items.length; i++) {
                Cell item = items[i];

                if (item != null && item.isActive()) {
                    value += Cell.getBonusValue(item.getGroup());
                }
            }
        }

        levelBonuses[stage] = value;
    }

    /**
     * When items are given, the score is the sum of active cells outside group 5. Stage 7 is
     * ignored, and save writes "rmsvalue".
     */
    public static void setLevelScore(int stage, int value, Cell[] items, boolean save) {
        if (stage == 7) {
            return;
        }

        if (items != null) {
            value = 0;

            for (int i = 0; i < items.length; i++) {
                Cell item = items[i];

                if (item != null && item.isActive() && item.getGroup() != 5) {
                    value += Cell.getScore(item.getGroup(), item.getIndex());
                }
            }
        }

        levelScores[stage] = value;

        if (save) {
            saveStats();
        }
    }

    /**
     * add chooses between adding to and replacing the stored energy.
     */
    public static void addLevelEnergy(int stage, int value, boolean add, boolean save) {
        if (add) {
            levelEnergies[stage] += value;
        } else {
            levelEnergies[stage] = value;
        }

        if (save) {
            saveStats();
        }
    }

    /**
     * Coins and rewards are always set or added together. This method never writes the record
     * itself.
     */
    public static void setLevelCoins(int stage, int coins, int rewards, boolean add, boolean save) {
        if (add) {
            levelCoins[stage] += coins;

            levelRewards[stage] += rewards;
        } else {
            levelCoins[stage] = coins;

            levelRewards[stage] = rewards;
        }
    }

    public static int getLevelBonus(int stage) {
        if (stage >= 7) {
            return 0;
        }

        return levelBonuses[stage];
    }

    /**
     * Writes 39 bytes: for each stage, four star-score bytes and one flag byte (so all eight flag
     * bits survive), then four bytes of unlockFlags. Nothing is written when storage is disabled
     * or in debug mode.
     */
    public static void saveProgress() {
        if (Display.isStorageDisabled()) {
            return;
        }

        if (Settings.debugMode) {
            return;
        }

        byte[] data = new byte[39];

        for (int i = 0; i < 7; i++) {
            data[i * 5] = (byte) (getStarScore(i) >> 24 & 128);

            data[i * 5 + 1] = (byte) (getStarScore(i) >> 16);

            data[i * 5 + 2] = (byte) (getStarScore(i) >> 8);

            data[i * 5 + 3] = (byte) getStarScore(i);

            data[i * 5 + 4] = (byte) levelFlags[i];
        }

        data[35] = (byte) (unlockFlags >>> 24);

        data[36] = (byte) (unlockFlags >> 16);

        data[37] = (byte) (unlockFlags >> 8);

        data[38] = (byte) unlockFlags;

        Platform.writeRecord("rmsgame", data, 0);
    }

    public static boolean isFeatureUnlocked(int feature) {
        if ((unlockFlags & feature) == 0) {
            // An unset bit still counts as unlocked while currentStage is 7, except for features
            // 256, 2048 and 1.
            if ((currentStage != 7 || feature == 256 || feature == 2048 || feature == 1)) {
                return false;
            }

            return true;
        }

        return true;
    }

    public static void unlockFeature(int feature, boolean unused, boolean save) {
        // Bits are only ever added here. Only reset or loading a record clears them.
        unlockFlags |= feature;

        if (save) {
            saveProgress();
        }
    }

    public static void loadProgress() {
        byte[] data = Platform.readRecord("rmsgame");

        // Reads the layout saveProgress writes. The four unlock bytes occupy separate bit ranges,
        // so adding them builds the same int as OR. A missing or empty record loads default stars
        // and leaves the flags as they are.
        if (data != null && data.length > 0) {
            for (int i = 0; i < 7; i++) {
                int stars = 0;

                for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
                    stars += (data[i * 5 + byteIdx] & 255) << (3 - byteIdx << 3);
                }

                setStars(stars, i);

                levelFlags[i] = data[i * 5 + 4] & 255;
            }

            unlockFlags = 0;

            for (int i = 0; i < 4; i++) {
                unlockFlags += (data[i + 35] & 255) << (3 - i << 3);
            }

            return;
        }

        loadDefaultStars(false);
    }

    private static void loadDefaultStars(boolean save) {
        for (int i = 0; i < 7; i++) {
            setStars(LevelData.defaults[i], i);
        }
    }

    /**
     * Margins are a tenth of the screen: 24 px on a 240-wide screen. Entry [2] is then 240 - 24
     * plus the x of the centre of rect 0 of effect sprite 0.
     */
    public static void layoutHud() {
        hudPositions = new int[4];

        hudPositions[0] = Platform.getWidth() / 10;

        hudPositions[1] = Platform.getHeight() / 10;

        effectSprites[0].setAnimation(0);

        Frame frame = effectSprites[0].getRect(0);

        hudPositions[2] = Platform.getWidth() - hudPositions[0] + (frame.x + frame.width / 2);

        hudPositions[3] = Platform.getHeight() - hudPositions[1] + (frame.y + frame.height / 2);
    }

    public static int[] getHudPositions() {
        return hudPositions;
    }

    /**
     * The sprite slides in from the right over 500 ms, then the overlay sprite 5 is drawn at the
     * same spot. With width 60 at 250 ms, dx = screen width + 60 - 30, half its width past the
     * edge.
     */
    public static void drawEffectSprite(Graphics g, int animIndex, int time) {
        effectSprites[animIndex].setFrame(time % effectSprites[animIndex].getFrameCount());

        int dx = Platform.getWidth();

        if (time < 500) {
            dx +=
                    effectSprites[animIndex].getWidth()
                            - effectSprites[animIndex].getWidth() * time / 500;
        }

        effectSprites[animIndex].paint(g, dx, Platform.getHeight());

        if (time >= 500) {
            effectSprites[5].paint(g, dx, Platform.getHeight());
        }
    }
}
