package app.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs app.core.MM in MicroEmulator's Headless host on a 480 x 800 screen and reaches the game's
 * classes through the MIDlet's own class loader, which is the one that finds /res/.
 */
final class Phone {
    static ClassLoader loader;

    /** Starts a new MM and answers the music prompt with yes; returns when the main menu is idle. */
    static void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "480", "800", "app.core.MM"});
        until("MM started", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("app.core.MM"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Object logo = get("app.core.MM", "logoScreen");
        until("music prompt", () -> (Boolean) get(logo, "ready2") && !(Boolean) get(logo, "intro"));
        key(-6);
        until("main menu", () -> screen() == get("app.core.MM", "menuScreen")
                && !(Boolean) get("app.core.GameCanvas", "ready"));
    }

    static Object canvas() throws Exception {
        return get("app.core.MM", "canvas");
    }

    static Object screen() throws Exception {
        return call(canvas(), "getCurrentScreen");
    }

    /** Presses and releases a key on the canvas and waits until the game loop has taken it. */
    static void key(int code) throws Exception {
        Object canvas = canvas();
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
        until("key " + code + " handled", () -> !(Boolean) get(canvas, "keyPending"));
    }

    static void touch(int x, int y) throws Exception {
        Object canvas = canvas();
        call(canvas, "pointerPressed", x, y);
        until("touch handled", () -> !(Boolean) get(canvas, "pointerPending"));
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Reads a field; a String target names a class and reads its static field. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    /** Calls the method of that name and argument count; a String target names a class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
