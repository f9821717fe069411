import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Family once per test JVM in MicroEmulator, headless and in-process, and plays it
 * through the canvas's keys as a player would.
 */
public class Emulator {

    /**
     * One Family instance is shared by every test in the JVM, so each test starts from whatever
     * the last one left. It is null only between an Exit and the next start.
     */
    static Family game;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Only the first call starts the emulator. Record stores are kept in memory and classes come
     * from the system loader, so the cast to the test's own Family class works.
     */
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
        // A running game is paused with the left soft key. The score screen (12) is handled in the
        // loop below instead.
        if (state() == GameMIDlet.GAME && screen() != 12) {
            press(MainCanvas.SOFT_LEFT);
        }
        long end = System.currentTimeMillis() + 20000;
        while (state() != GameMIDlet.MENU) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no menu");
            }
            if (state() == GameMIDlet.SPLASH || screen() == 12) {
                // Key 53 (5) skips the splash, and the left soft key leaves the score screen for
                // the menu.
                press(state() == GameMIDlet.SPLASH ? 53 : MainCanvas.SOFT_LEFT);
            }
            Thread.sleep(100);
        }
        // choose looks items up on the shown page, so the menu is put back on page 2 if a test
        // left it elsewhere.
        if (((Number) field(game.menu, "page")).intValue() != 2) {
            game.menu.setVisible(2);
        }
    }

    static int[] menuItems() throws Exception {
        return (int[]) field(game.menu, "items");
    }

    /** Moves the selection to the item with 8 and chooses it with 5. */
    static void choose(int item) throws Exception {
        // If an item is listed twice, the last match wins; -1 means the item is not offered.
        int index = -1;
        for (int k = 0; k < menuItems().length; k++) {
            if (menuItems()[k] == item) {
                index = k;
            }
        }
        if (index < 0) {
            throw new AssertionError("the menu does not offer item " + item);
        }
        // Each tap of 8 moves the selection one place until it reaches the index.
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
        // Compared by identity, because a Family stays current until the old instance has ended.
        waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != old);
        // Cleared before the new start, so holds() locks on Emulator.class meanwhile and not on
        // the ended instance.
        game = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the MIDlet to start again", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof Family && MIDletBridge.getCurrentMIDlet() != old);
        game = (Family) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts a campaign at level 0 from the menu and waits for play (or its opening message). */
    static void newGame() throws Exception {
        mainMenu();
        // Flag 7 is cleared so the campaign starts at level 0, whatever an earlier test saved.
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
        // Under the game's lock, so the loop never sees the entity between leaving its old cell
        // and joining the new one.
        synchronized (game) {
            int[] entity = game.entities[id];
            // It must leave its old cell first. registerEntity returns the new cell, which is kept
            // in the low 16 bits of word 5.
            world().removeEntity(id);
            // Tiles are 8192 units, so tile 3 becomes 3 << 13 | 4096 = 28672, its middle.
            entity[1] = x << 13 | 4096;
            entity[2] = y << 13 | 4096;
            // Facing lives in the low 4 bits of word 3.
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
        synchronized (game) {
            return (game.entities[id][0] >> 8) & 255;
        }
    }

    static int unitState(int id) {
        synchronized (game) {
            return (game.entities[id][0] >> 16) & 255;
        }
    }

    /** A campaign from a save at the level, through the menu's Continue, up to play. */
    static void continueAt(int level) throws Exception {
        mainMenu();
        synchronized (game) {
            // The level goes into counters[7] and is saved, and page 2 is shown again so that
            // Continue appears among its items.
            game.counters[7] = level;
            game.saveGame();
            game.menu.show(2, 0, null);
        }
        choose(GameMenu.CONTINUE);
        waitFor("the loading screen", 3000, () -> screen() == 1);
        toPlay();
    }

    /**
     * Puts the player on a free tile next to the target, facing it, and fires until the target
     * is down or dying. Units are approached from behind (the side they face away from) when that is free.
     */
    static void shoot(int id) throws Exception {
        int[] target = game.entities[id];
        // The eight neighbour offsets, indexed by facing.
        int[][] steps = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 } };
        // At most 60 rounds. It stops once the target is in state 0 or 17, or play has left screen
        // 2.
        for (int tries = 0; tries < 60 && holds(() -> unitState(id) != 0 && unitState(id) != 17 && screen() == 2); tries++) {
            // For kinds below 9 the search starts at the target's facing (bits 0 to 2), otherwise
            // at 0. Adding tries moves each round on to another spot first.
            int first = (target[0] & 255) < 9 ? target[3] & 7 : 0;
            for (int k = 0; k < 16; k++) {
                int facing = (first + tries + k) & 7;
                // The first eight spots are two tiles off, the next eight adjacent.
                int distance = k < 8 ? 2 : 1;
                int x = (target[1] >> 13) + steps[facing][0] * distance;
                int y = (target[2] >> 13) + steps[facing][1] * distance;
                // Both the spot and the tile between it and the target must be free. With the
                // target at 10 and the spot at 12 the middle is (12 + 10) >> 1 = 11; at distance 1
                // it rounds to one of the two tiles.
                if (!world().isBlocked(y * world().mapWidth + x) && !world().isBlocked((y + (target[2] >> 13) >> 1) * world().mapWidth + (x + (target[1] >> 13) >> 1))) {
                    place(1, x, y, facing);
                    break;
                }
            }
            long end = System.currentTimeMillis() + 2000;
            while (!holds(() -> game.nearestId == id || unitState(id) == 0) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The game never marked the target from this spot, so another round tries another.
            if (!holds(() -> game.nearestId == id)) {
                continue;
            }
            // A press counts only once the last shot's cooldown has run out
            waitFor("the cooldown", 2000, () -> (game.entities[1][8] & 0xffff0000) == 0);
            press(53);
            // A shot shows as a nonzero upper half in the player's word 8, or as the target's
            // state already cleared.
            waitFor("the shot", 1000, () -> (game.entities[1][8] & 0xffff0000) != 0 || (target[0] & 0xff0000) == 0);
            release(53);
            Thread.sleep(100);
        }
    }

    /** The id of the first entity of the kind at or after slot 2, the effect slots included. */
    static int find(int kind) {
        // Returns 0 when there is none; 0 is never a match, since the search starts at 2.
        for (int id = 2; id < game.entities.length; id++) {
            if (game.entities[id] != null && (game.entities[id][0] & 255) == kind) {
                return id;
            }
        }
        return 0;
    }

    // The key that walks each facing: 8 7 4 1 2 3 6 9
    static final int[] WALK_KEYS = { 56, 55, 52, 49, 50, 51, 54, 57 };

    /** Steps onto tile (x, y) from a free tile beside it, walking with the facing's key. */
    static void walkOnto(int x, int y) throws Exception {
        // These are shoot's offsets negated. Starting at 1 and stepping by 2 tries only the odd
        // facings, whose steps lie along one axis.
        int[][] steps = { { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 }, { 1, 0 } };
        int facing = 1;
        while (world().isBlocked((y - steps[facing][1]) * world().mapWidth + x - steps[facing][0])) {
            facing = (facing + 2) & 7;
        }
        place(1, x - steps[facing][0], y - steps[facing][1], facing);
        int key = WALK_KEYS[facing];
        press(key);
        // Also done when play leaves screen 2, since the tile may open a message or end the level.
        waitFor("the step", 3000, () -> (game.entities[1][1] >> 13) == x && (game.entities[1][2] >> 13) == y || screen() != 2);
        release(key);
        Thread.sleep(100);
    }

    /** Waits until the condition holds, read between two frames so that no half-done step shows. */
    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static boolean holds(Condition condition) throws Exception {
        // Before the first start there is no game to lock, so the class is used instead.
        Object lock = game != null ? game : Emulator.class;
        synchronized (lock) {
            return condition.holds();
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
        // Held 120 ms so that a logic step sees the key down, then 60 ms so the release is seen
        // before the next press.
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
        // A Class reads a static field. Superclasses are searched in turn, and
        // NoSuchFieldException is thrown if none declares the name.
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
