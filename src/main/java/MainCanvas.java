import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game loop. It ticks about 20 times a second, draws into an offscreen picture that stays
 * between paints, and hands keys and the screens' codes on: the loading screen, the stage map
 * (41), the stage intro (42), the tally (44), its first-time notice (45) and the level. The screen
 * is full-screen, so the soft keys' commands are drawn and taken here.
 */
public final class MainCanvas extends Canvas implements Runnable {

    static final int TICK = 50;
    static final int LEVEL = 26;

    // The keypad codes of fire, left, right, up and down, in the order of GameController's keys.
    private static final int[] KEYS = {KEY_NUM5, KEY_NUM4, KEY_NUM6, KEY_NUM2, KEY_NUM8};

    private final GameMIDlet midlet;
    private final Level[] levels = new Level[7];
    Level level;
    Image buffer;
    private Thread thread;

    // 0 to 3 while loading, then the screen shown: 41, 42, 44, 45 or LEVEL.
    int screen;

    MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        Platform.canvas = this;
    }

    void start() {
        thread = new Thread(this);
        thread.start();
    }

    void stop() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            tick(TICK);
            repaint();

            try {
                Thread.sleep(Math.max(5, TICK - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized void tick(int dt) {
        if (buffer == null) {
            buffer = Image.createImage(getWidth(), getHeight());
        }

        Graphics g = buffer.getGraphics();

        if (screen < 4) {
            load(g);
        } else if (screen == LEVEL) {
            GameController.update(dt);
            Dialog.update(dt);
            GameController.addMessageScroll(dt);

            if (GameController.state == 0) {
                Stats.settle(level);
                screen = StageSelectScreen.isFeatureUnlocked(1) ? 44 : 45;
            } else {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                level.paint(g);
                GameController.paint(g);
                GameController.paintMessage(g);

                if (Dialog.active) {
                    Dialog.draw(g);
                }
            }
        } else {
            int next = StageSelectScreen.handleInput(dt, screen);

            if (next == 29) {
                midlet.exit();
                return;
            } else if (next == LEVEL) {
                enterLevel();
            } else if (next == 28 || next == 23) {
                screen = 42;
            } else if (next == 27 || next == 25) {
                screen = 41;
            } else if (next != -1) {
                screen = next;
            }

            StageSelectScreen.drawScreen(g, screen);
        }
    }

    // Each step loads a part and shows the bar further on; the fonts come first, since the
    // loading screen writes with one.
    private void load(Graphics g) {
        if (screen == 0) {
            Level.titleFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
            Level.largeFont = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
            Level.smallFont = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
            Settings.font = Level.smallFont;
            StageSelectScreen.init(Level.titleFont, Level.smallFont, Level.largeFont);
            StageSelectScreen.drawLoadingScreen(g, 30, true);
        } else if (screen == 1) {
            StageSelectScreen.loadProgress();
            StageSelectScreen.drawLoadingScreen(g, 60, true);
        } else if (screen == 2) {
            GameController.initSprites();
            StageSelectScreen.drawLoadingScreen(g, 100, true);
        }

        screen = screen == 3 ? 41 : screen + 1;
    }

    // Sets the stage's level going in the build menu, with the round's stage, tier and goal.
    private void enterLevel() {
        int stage = StageSelectScreen.getCurrentStage();

        if (levels[stage] == null) {
            levels[stage] = new Level(stage);
        }

        level = levels[stage];
        StageSelectScreen.setLevelBonus(stage, 0, level.cells, false);
        Grid.setMap(level);
        GameController.setLevel(level);
        GameController.cursorX = Grid.getWidth() / 2;
        GameController.cursorY = Grid.getHeight() / 2;
        Camera.centerOn(GameController.cursorX, GameController.cursorY, false);
        Stats.world = stage;
        Stats.tier = StageSelectScreen.getSubSelection();
        Stats.maxRating = LevelData.table[stage][Stats.tier][StageSelectScreen.getLevelRating(stage, Stats.tier)][2];
        GameController.setState(1);
        Platform.clearCommands();
        Platform.addCommand(0, 0);
        Platform.addCommand(Display.BACK_KEY, 0);
        screen = LEVEL;
    }

    // Gives a key of the level to an open dialog first; back only closes the dialog. When a type
    // is chosen for building, the cursor moves to the nearest tile where that type may stand.
    private void levelKey(int code, int event) {
        int key = -1;

        if (event == 3) {
            key = Platform.isBack(code) ? 5 : 0;
        } else {
            int action = Platform.getAction(code);

            for (int i = 0; i < KEYS.length; i++) {
                if (action == KEYS[i]) {
                    key = i;
                }
            }
        }

        boolean dialog = Dialog.active;

        if (dialog) {
            Dialog.onKey(code, event);
        }

        if (key < 0 || dialog && key == 5) {
            return;
        }

        int state = GameController.state;
        int type = GameController.selection;
        GameController.handleKey(key);

        if (state == 2 && GameController.state == 3) {
            int best = Integer.MAX_VALUE;
            int fromX = GameController.cursorX;
            int fromY = GameController.cursorY;

            for (int i = 0; i < Grid.getWidth() * Grid.getHeight(); i++) {
                int x = i % Grid.getWidth();
                int y = i / Grid.getWidth();
                int distance = Math.abs(x - fromX) + Math.abs(y - fromY);

                if (distance < best && Grid.isBuildable(x, y) && Cell.isPlaceable(type, x, y)) {
                    best = distance;
                    GameController.cursorX = x;
                    GameController.cursorY = y;
                }
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int command = Platform.getCommand(keyCode);

        if (screen == LEVEL) {
            levelKey(command >= 0 ? command : keyCode, command >= 0 ? 3 : 0);
        } else if (screen > 3) {
            StageSelectScreen.onKeyEvent(command >= 0 ? 3 : 0, command >= 0 ? command : keyCode);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (screen > 3 && screen != LEVEL) {
            StageSelectScreen.onKeyEvent(1, keyCode);
        }
    }

    // Shows the picture, with the soft commands' labels in the bottom corners.
    protected synchronized void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            for (int side = 0; side < 2 && screen > 3; side++) {
                if (Platform.softKeys[side] >= 0) {
                    String label = Platform.getText(Platform.softKeys[side]);
                    int w = Settings.font.stringWidth(label) + 6;
                    int h = Settings.font.getHeight();
                    int x = side == 0 ? 0 : getWidth() - w;

                    g.setColor(0xF0E6C8);
                    g.fillRect(x, getHeight() - h - 2, w, h + 2);
                    Settings.font.drawString(g, label, x + 3, getHeight() - h - 1, 20);
                }
            }
        }
    }
}
