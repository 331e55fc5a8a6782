import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the program in MicroEmulator without a window. The loop's thread is paused, so that a test
 * hands the keys and ticks over itself, as the loop would.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_0 = Canvas.KEY_NUM0;
    static final int KEY_2 = Canvas.KEY_NUM2;

    static GameMIDlet midlet;
    static MainCanvas canvas;

    /** Starts the program and loads it up to the stage map; fresh starts with no records. */
    static void start(boolean fresh) throws Exception {
        boot(fresh);

        while (canvas.screen != 41) {
            canvas.tick(MainCanvas.TICK);
        }

        tick(1);
    }

    /** Starts the program, which then shows its loading screen. */
    static void boot(boolean fresh) throws Exception {
        if (midlet == null || ended()) {
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }

        midlet.destroyApp(true);

        if (fresh) {
            String[] names = RecordStore.listRecordStores();

            for (int i = 0; names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }

        // What a new run of the program would find: no screen entered, no loading figure shown,
        // no feature unlocked before the records are read, stage 0 and no dialog.
        String[] fields = {"screenState", "lastProgress", "unlockFlags"};

        for (int i = 0; i < fields.length; i++) {
            Field field = StageSelectScreen.class.getDeclaredField(fields[i]);
            field.setAccessible(true);
            field.setInt(null, i == 0 ? -1 : 0);
        }

        StageSelectScreen.setCurrentStage(0);
        Dialog.active = false;

        midlet.startApp();
        midlet.pauseApp();
        Thread.sleep(2 * MainCanvas.TICK);
        canvas = (MainCanvas) Platform.canvas;
    }

    /** True once the program has ended. */
    static boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            canvas.tick(MainCanvas.TICK);
        }
    }

    /** Presses and lets go of each key, with a quarter second of ticks after it. */
    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            canvas.keyReleased(codes[i]);
            tick(5);
        }
    }

    static void key(int code) {
        keys(new int[]{code});
    }

    /** The text of the dialog on screen, its lines joined by spaces. */
    static String dialogText() {
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < Dialog.lines.length; i++) {
            text.append(i > 0 ? " " : "").append(Dialog.lines[i]);
        }

        return text.toString();
    }

    /** The colour of the program's picture at (x, y). */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Goes from the map into stage 0's level. */
    static void enterLevel() {
        keys(new int[]{FIRE, FIRE});
    }
}
