/*
 * MIDlet entry point: the constructor builds the single GameCanvas, shows it and runs it on its
 * own thread, while the lifecycle callbacks forward pause and resume to GameCanvas static methods.
 * destroyApp may hand GameConfig.platformUrl to the platform before clearing the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMDP2 extends MIDlet {
    static GloftMDP2 instance;
    static GameCanvas canvas = null;
    static Display display = null;

    public GloftMDP2() {
        instance = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public final void startApp() {
        if (display == null) display = Display.getDisplay(this);
        display.setCurrent(canvas);
        if (GameCanvas.needsResume) GameCanvas.resume();
    }

    public final void pauseApp() {
        GameCanvas.pause();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // The request is made only while the canvas still exists and the URL has more than two
        // characters; any exception is swallowed so shutdown continues.
        if (canvas != null && GameConfig.platformUrl != null && GameConfig.platformUrl.length() > 2) {
            try { instance.platformRequest(GameConfig.platformUrl); } catch (Exception ignored) {}
        }
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        canvas = null;
    }
}
