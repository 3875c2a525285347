/*
 * Starts the program: on the first start it builds the shared canvas and the three screens and
 * shows screen 0; later starts only reset timing and show the canvas again. showScreen routes ids
 * 0, 1 and 2 to the logo, menu and game screens through GameCanvas.enterScreen. The exiting flag
 * makes a restarted MIDlet quit at once.
 */
package app.core;

import game.GameMenuScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MM extends MIDlet {
    public static MM instance;
    public static GameCanvas canvas;
    public static Display display;
    static LogoScreen logoScreen;
    static MainMenu menuScreen;
    static GameMenuScreen gameScreen;
    private int nFrameTime;
    private int[] frameTimes = new int[8];
    private long lLastTimeMillis;
    public static boolean exiting;

    public MM() {
        instance = this;
    }

    /**
     * Drops the screen references and stops timers 1 to 3 before the MIDlet is destroyed.
     */
    protected final void destroyApp(boolean unconditional) throws
            MIDletStateChangeException {
        canvas = null;
        menuScreen = null;
        gameScreen = null;
        GameCanvas.stopTimer(1);
        GameCanvas.stopTimer(2);
        GameCanvas.stopTimer(3);
    }

    public final void quit(boolean skipCleanup) {
        // A full quit sets exiting, clears pending input and opens LayoutConfig.gameUrl before
        // destroying the MIDlet; skipCleanup goes straight to destroyApp.
        if (!skipCleanup) {
            exiting = true;
            canvas.pointerPending = false;
            canvas.keyPending = false;
            GameCanvas.openUrl(LayoutConfig.gameUrl);
        }
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    protected final void pauseApp() {
    }

    protected final void startApp() throws MIDletStateChangeException {
        // Reset on every start so the first tick does not include time spent paused.
        resetTiming();
        if (exiting) {
            quit(true);
            return;
        }
        // display is null only on the first start, so the screens are created once.
        if (display == null) {
            canvas = new GameCanvas();
            menuScreen = new MainMenu();
            logoScreen = new LogoScreen();
            gameScreen = new GameMenuScreen();
            display = Display.getDisplay(this);
            showScreen(0);
        }
        showCurrent();
    }

    public static final void showCurrent() {
        display.setCurrent(canvas);
    }

    public final void showScreen(int screenId) {
        // Ids other than 0, 1 and 2 are ignored.
        switch (screenId) {
            case 0:
                GameCanvas.enterScreen(logoScreen);
                break;
            case 1:
                GameCanvas.enterScreen(menuScreen);
                break;
            case 2:
                GameCanvas.enterScreen(gameScreen);
        }
    }

    public final void resetTiming() {
        nFrameTime = 0;
        lLastTimeMillis = System.currentTimeMillis();
        for (int nI = 0; nI < 8; nI++) {
            frameTimes[nI] = 40;
        }
    }

    public final int tick() {
        long lTime = System.currentTimeMillis();
        // Milliseconds since the last tick or resetTiming, e.g. times 1040 then 1080 give 40; the
        // sum also goes to nFrameTime.
        int nFrameMs = (int) (lTime - lLastTimeMillis);
        nFrameTime += nFrameMs;
        lLastTimeMillis = lTime;
        return nFrameMs;
    }
}
