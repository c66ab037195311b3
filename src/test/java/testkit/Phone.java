package testkit;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs one MIDlet in MicroEmulator without a window and drives it by its keys. */
public final class Phone {
    private static boolean started;

    /** Starts the MIDlet as the phone does; one MIDlet a test JVM. */
    public static synchronized void start(final String midlet, final int width, final int height) {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", String.valueOf(width), String.valueOf(height), midlet});
            }
        });
        thread.setDaemon(true);
        thread.start();
        waitFor("the MIDlet shows a screen", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                        && current() != null;
            }
        });
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Whether the condition holds now; one that throws does not. */
    public static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits up to 20 seconds for the condition; fails with its description. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            if (holds(condition)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Presses and releases a key, each held for a few frames of the game loop. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** Holds a key down for the given time, as a player walking. */
    public static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** Hides the MIDlet as the phone does for a call (the emulator's window when minimized). */
    public static void hide() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** Shows the hidden MIDlet again (the emulator's window when restored). */
    public static void show() {
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (MIDletStateChangeException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field of the game object, private ones included. */
    public static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }
}
