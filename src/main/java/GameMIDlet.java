import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows the game's canvas and runs its loop while the MIDlet is active. The
 * MIDlet property Debug-Mode: true turns debug mode on.
 */
public final class GameMIDlet extends MIDlet {

    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            Settings.debugMode = "true".equals(getAppProperty("Debug-Mode"));
            canvas = new MainCanvas(this);
        }

        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
        canvas = null;
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
