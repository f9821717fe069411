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

    /** Skips the splash if it still runs, pauses a running game, and waits for the main menu. */
    static void mainMenu() throws Exception {
        start();
        if (state() == GameMIDlet.GAME && screen() != 12) {
            press(MainCanvas.SOFT_LEFT);
        }
        long end = System.currentTimeMillis() + 20000;
        while (state() != GameMIDlet.MENU) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no menu");
            }
            if (state() == GameMIDlet.SPLASH || screen() == 12) {
                press(state() == GameMIDlet.SPLASH ? 53 : MainCanvas.SOFT_LEFT);
            }
            Thread.sleep(100);
        }
        if (((Number) field(game.menu, "page")).intValue() != 2) {
            game.menu.setVisible(2);
        }
    }

    static int[] menuItems() throws Exception {
        return (int[]) field(game.menu, "items");
    }

    /** Moves the selection to the item with 8 and chooses it with 5. */
    static void choose(int item) throws Exception {
        int index = -1;
        for (int k = 0; k < menuItems().length; k++) {
            if (menuItems()[k] == item) {
                index = k;
            }
        }
        if (index < 0) {
            throw new AssertionError("the menu does not offer item " + item);
        }
        while (((Number) field(game.menu, "selected")).intValue() != index) {
            tap(56);
        }
        tap(53);
    }

    /** Exit from the menu, then a new start of the MIDlet with the same record stores. */
    static void restart() throws Exception {
        mainMenu();
        Family old = game;
        choose(GameMenu.EXIT);
        waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != old);
        game = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the MIDlet to start again", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof Family && MIDletBridge.getCurrentMIDlet() != old);
        game = (Family) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts a campaign at level 0 from the menu and waits for play (or its opening message). */
    static void newGame() throws Exception {
        mainMenu();
        SaveStore.setFlag(7, 0);
        choose(GameMenu.NEW_GAME);
        waitFor("the loading screen", 3000, () -> screen() == 1);
        waitFor("play", 20000, () -> screen() == 5 || screen() == 2);
    }

    static GameWorld world() throws Exception {
        return (GameWorld) field(game, "world");
    }

    /** Puts the entity in the middle of tile (x, y) with the facing, keeping the cell lists right. */
    static void place(int id, int x, int y, int facing) throws Exception {
        synchronized (game) {
            int[] entity = game.entities[id];
            world().removeEntity(id);
            entity[1] = x << 13 | 4096;
            entity[2] = y << 13 | 4096;
            entity[3] = entity[3] & ~15 | facing;
            entity[5] = entity[5] & ~0xffff | world().registerEntity(id);
        }
    }

    /** Pages through the opening message until play begins. */
    static void toPlay() throws Exception {
        waitFor("play", 20000, () -> screen() == 5 || screen() == 2);
        while (screen() == 5) {
            tap(53);
        }
        waitFor("play", 2000, () -> screen() == 2);
    }

    static int hitPoints(int id) {
        return (game.entities[id][0] >> 8) & 255;
    }

    static int unitState(int id) {
        return (game.entities[id][0] >> 16) & 255;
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
        if (MIDletBridge.getMIDletContext(game) != null) {
            MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(keyCode);
        }
    }

    // After Exit the MIDlet has no display left to release the key on
    static void release(int keyCode) {
        if (MIDletBridge.getMIDletContext(game) != null) {
            MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyReleased(keyCode);
        }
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
