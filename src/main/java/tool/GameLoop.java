package tool;

import app.core.GameCanvas;
import app.core.MM;

/**
 * A worker thread that paces input and screen updates. While paused it only fires onTimer every
 * intervalMs. Otherwise it runs a cycle of about 40 ms.
 */
public final class GameLoop extends Thread {
    int id;
    GameCanvas canvas;
    volatile boolean stopped = false;
    public volatile boolean paused;
    public volatile long lastTick = 0L;
    public volatile int intervalMs = 0;

    public GameLoop(int id, GameCanvas canvas, boolean paused) {
        this.id = id;
        this.canvas = canvas;
        this.paused = paused;
    }

    public final void run() {
        while (!stopped) {
            // The frame time is read before pointer and key processing, so advance sees the value
            // from the start of this cycle.
            int frameMs = MM.canvas.tick();
            if (paused) {
                // While paused with no interval set, it sleeps 100 ms between checks.
                if (intervalMs > 0) {
                    long now = System.currentTimeMillis();
                    // The elapsed time is cast to int. A gap over about 24 days would overflow and
                    // could go negative.
                    if ((int) (now - lastTick) >= intervalMs) {
                        lastTick = now;
                        canvas.onTimer(id);
                    } else {
                        try {
                            sleep(50L);
                        } catch (Exception ex) {
                        }
                        Thread.yield();
                    }
                } else {
                    try {
                        sleep(100L);
                    } catch (Exception ex) {
                    }
                }
            } else {
                long start = System.currentTimeMillis();
                MM.canvas.processPointer();
                MM.canvas.processKey();
                if (canvas.getCurrentScreen().advance(frameMs)) {
                    canvas.onTimer(id);
                }
                long elapsed = System.currentTimeMillis() - start;
                // If a cycle took 15 ms, the thread sleeps 25; if it ran over 40 ms, there is no
                // sleep.
                int delay = 40 - (int) elapsed;
                if (delay > 0) {
                    try {
                        sleep(delay);
                    } catch (Exception ex) {
                    }
                }
            }
            Thread.yield();
        }
    }

    /**
     * The interval only takes effect while paused. An interval of 0 or less disables repeats.
     */
    public final void setTiming(long tick, int interval) {
        lastTick = tick;
        intervalMs = interval;
    }

    public final void stopLoop() {
        stopped = true;
    }

    public final boolean isRunning() {
        if (!stopped) {
            return true;
        }
        return false;
    }

}
