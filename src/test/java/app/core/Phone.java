package app.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs app.core.MM in MicroEmulator's Headless host on a 480 x 800 screen and reaches the
 * MIDlet's classes through its own class loader, the one that finds /res/. A String target in
 * get, set and call names a class of that loader and means its statics.
 */
public final class Phone {
    /**
     * Set by start. String targets resolve through it, so the statics read and written are those
     * of the running MIDlet.
     */
    public static ClassLoader loader;
    /** What the host was asked to show, such as the URLs of platformRequest. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    static {
        // Every message the host shows is kept as title and text, for tests to search.
        Message.addListener((level, title, text, error) -> messages.add(title + " " + text));
    }

    /** Starts a new MM, answers the music prompt with yes and waits for the idle main menu. */
    public static void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "480", "800", "app.core.MM"});
        // Waits for a MIDlet other than the one before, so a restart does not see the old one.
        until("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before && running());
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        until("the music prompt", () -> {
            Object logo = get("app.core.MM", "logoScreen");
            // Waits until the prompt shows and its intro is over before answering it.
            return logo != null && (Boolean) get(logo, "promptShown") && !(Boolean) get(logo, "intro");
        });
        // Left soft answers yes, so job01 finds sound and music on.
        key(-6);
        until("the main menu", () -> screen() == menu() && !(Boolean) get("app.core.GameCanvas", "menuIntroPlaying"));
    }

    static boolean running() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // Compared by name, since MM comes from the MIDlet's own loader.
        return current != null && current.getClass().getName().equals("app.core.MM");
    }

    /** Leaves the running MIDlet as it is when it shows the main menu; starts a new one otherwise. */
    public static void ensureMenu() throws Exception {
        // Any open sub-screen, exit question or more-games view means a fresh start.
        if (!running() || screen() != menu() || (Integer) get(menu(), "mode") != -1
                || (Boolean) get(menu(), "showExitConfirm") || (Boolean) get(menu(), "showMoreGames")) {
            start();
        }
    }

    public static Object menu() throws Exception {
        return get("app.core.MM", "menuScreen");
    }

    public static Object gameScreen() throws Exception {
        return get("app.core.MM", "gameScreen");
    }

    public static Object canvas() throws Exception {
        return get("app.core.MM", "canvas");
    }

    public static Object screen() throws Exception {
        return call(canvas(), "getCurrentScreen");
    }

    /** Moves the main menu to item n with the right key. */
    public static void select(int n) throws Exception {
        // At most seven presses, one full turn of the menu, so an item that never comes up ends
        // the loop.
        for (int i = 0; i < 7 && (Integer) get(menu(), "selectedItem") != n; i++) {
            key(Canvas.KEY_NUM6);
        }
    }

    /** Opens main menu item n. */
    public static void open(int n) throws Exception {
        ensureMenu();
        select(n);
        key(Canvas.KEY_NUM5);
    }

    /** Presses a key on the canvas, waits until the game loop has handled it, then releases it. */
    public static void key(int code) throws Exception {
        Object canvas = canvas();
        call(canvas, "keyPressed", code);
        until("key " + code, () -> !(Boolean) get(canvas, "keyPending"));
        call(canvas, "keyReleased", code);
    }

    public static void touch(int x, int y) throws Exception {
        Object canvas = canvas();
        call(canvas, "pointerPressed", x, y);
        // No release is sent; the wait is only until the loop clears pointerPending.
        until("touch", () -> !(Boolean) get(canvas, "pointerPending"));
    }

    /** Draws the current screen as the host would, so that a fault in its paint shows. */
    public static void paint() throws Exception {
        // An off-screen image of the host's size stands in for the display.
        call(canvas(), "paint", Image.createImage(480, 800).getGraphics());
    }

    /** Replaces the ranking store nlclhkg with these records. */
    public static void records(String... records) throws Exception {
        ensureMenu();
        // Opened with create set, so a missing store is made before its records are deleted.
        RecordStore old = RecordStore.openRecordStore("nlclhkg", true);
        for (RecordEnumeration all = old.enumerateRecords(null, null, false); all.hasNextElement(); ) {
            old.deleteRecord(all.nextRecordId());
        }
        old.closeRecordStore();
        // New records go through SaveData, the class the game's store is read through.
        SaveData store = new SaveData();
        store.open("nlclhkg");
        for (String record : records) {
            store.addRecord(record);
        }
        store.close();
    }

    public static Vector stored() {
        SaveData store = new SaveData();
        store.open("nlclhkg");
        // An empty prefix lists every record.
        Vector records = store.listNamesWithPrefix("");
        store.close();
        return records;
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds, polling every 20 ms. An exception in the condition ends the
        // wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static Class<?> type(Object target) throws Exception {
        // Initialising the class runs its static setup before a static is read.
        return target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
    }

    private static Object instance(Object target) {
        return target instanceof String ? null : target;
    }

    private static Field field(Object target, String name) throws Exception {
        // Searches the subclass first, then its superclasses; the first field of that name wins.
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(instance(target));
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(instance(target), value);
    }

    /** Calls the method of that name that takes as many arguments. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // A failure inside the method comes out wrapped in InvocationTargetException.
                    return m.invoke(instance(target), args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
