import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Family once per test JVM in MicroEmulator, headless and in-process, and plays it
 * through the canvas's keys as a player would.
 */
public class Emulator {

    static Family game;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized Family start() throws Exception {
        if (game == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Family" });
            waitFor("the MIDlet to start", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof Family);
            game = (Family) MIDletBridge.getCurrentMIDlet();
        }
        return game;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Canvas canvas() {
        return (Canvas) MIDletBridge.getMIDletAccess(game).getDisplayAccess().getCurrent();
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyReleased(keyCode);
    }

    /** A short press: long enough for one logic step to see it. */
    static void tap(int keyCode) throws Exception {
        press(keyCode);
        Thread.sleep(120);
        release(keyCode);
        Thread.sleep(60);
    }

    static void hold(int keyCode, long millis) throws Exception {
        press(keyCode);
        Thread.sleep(millis);
        release(keyCode);
        Thread.sleep(60);
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static int integer(String name) throws Exception {
        return ((Number) field(game, name)).intValue();
    }

    static int screen() throws Exception {
        return integer("screen");
    }

    static int state() throws Exception {
        return integer("state");
    }
}
