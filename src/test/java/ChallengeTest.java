/*
 * Drives Challenge mode and the campaign's Continue through Emulator: each test reaches play from
 * the main menu, then reads or pokes Family's fields under the game's lock and waits for the game
 * to react. Four tests begin with startChallenge. The first two also use guard, which turns a
 * guard slot into an entity id by reading the private guardIds array. Two tests end a run early by
 * setting timeRemaining low, then check the score screen and the stored best score. The last test
 * wins level 0 and checks that Continue, after a new start of the MIDlet, reads the saved progress
 * back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The challenge on level 6's map, and Continue across a new start of the MIDlet.
 */
public class ChallengeTest {

    static Family game() {
        return Emulator.game;
    }

    /**
     * Going through the main menu lets a run start even after another test left a game running.
     * Screen 1 and music 21 must show within 3 s, and the level then gets up to 20 s to reach play
     * (screen 2).
     */
    static void startChallenge() throws Exception {
        Emulator.mainMenu();
        Emulator.choose(GameMenu.CHALLENGE);
        Emulator.waitFor("the loading screen", 3000, () -> Emulator.screen() == 1);
        assertEquals(21, game().music.playing);
        Emulator.waitFor("play", 20000, () -> Emulator.screen() == 2);
    }

    /**
     * Emulator.field walks up the superclasses to find guardIds, and reflection failures are
     * wrapped in AssertionError so callers need not declare them. A slot past the array's end
     * throws ArrayIndexOutOfBoundsException.
     */
    static int guard(int slot) {
        int[] guardIds = null;
        try {
            guardIds = (int[]) Emulator.field(game(), "guardIds");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return guardIds[slot];
    }

    @Test
    public void levelSixWithoutUnitsGuardsRespawnThemAndKillsScore() throws Exception {
        startChallenge();
        assertTrue(game().challengeMode);
        assertEquals(22, Emulator.world().mapWidth);
        // Coordinates keep the tile number above bit 13 (Emulator.place writes x << 13 | 4096), so
        // both shifts check that the player starts on tile (10, 10).
        assertEquals(10, game().entities[1][1] >> 13);
        assertEquals(10, game().entities[1][2] >> 13);
        assertTrue(game().timeRemaining > 170000);
        assertEquals("Challenge", ((String[]) Emulator.field(game(), "hudTopLines"))[0]);
        // Every id from 2 to 299 must be empty or have a kind (low byte of word 0) of 9 or more,
        // so no kind 3 unit exists until a guard sends one.
        for (int id = 2; id < 300; id++) {
            assertTrue(game().entities[id] == null || (game().entities[id][0] & 255) >= 9);
        }
        // Guard 38 in slot 10 sends a kind 3 unit on its route once its 3 s have run out
        int reset = game().entities[guard(10)][4] >>> 16;
        // entityIds[10] turns nonzero once slot 10's guard has spawned its unit; the 5 s limit
        // leaves room for the 3 s countdown.
        Emulator.waitFor("a respawned unit", 5000, () -> game().entityIds[10] != 0);
        int unit = game().entityIds[10];
        assertEquals(3, game().entities[unit][0] & 255);
        assertEquals(1, (game().entities[unit][5] >> 16) & 0xfff);
        // Each respawn makes the next one a second quicker
        assertEquals(reset - 1000, game().entities[guard(10)][4] >>> 16);
        // Guard 39 keeps a health pickup on its cell, and waits a second longer each time
        int pickupGuard = guard(0);
        assertEquals(39, game().entities[pickupGuard][0] & 255);
        // The wait is sampled before the pickup appears, so the check after it sees exactly one
        // added second.
        int wait = game().entities[pickupGuard][4] >>> 16;
        // The low 16 bits of word 5 hold the guard's cell. The condition asks the world for the
        // first entity on that cell and waits until its kind is 26.
        Emulator.waitFor("the pickup", 7000, () -> (game().entities[Emulator.world().firstEntityAt(game().entities[pickupGuard][5] & 0xffff)][0] & 255) == 26);
        assertEquals(wait + 1000, game().entities[pickupGuard][4] >>> 16);

        // The score goes to 100 after this kill and to 210 after the next, so the second kill adds
        // 110.
        Emulator.shoot(unit);
        Emulator.waitFor("the first score", 3000, () -> Emulator.integer("score") == 100);
        // The state must also be nonzero, because shoot stops at once on a unit whose state is
        // already 0.
        Emulator.waitFor("another unit", 8000, () -> game().entityIds[11] != 0 && Emulator.unitState(game().entityIds[11]) != 0);
        Emulator.shoot(game().entityIds[11]);
        Emulator.waitFor("the second score", 3000, () -> Emulator.integer("score") == 210);
    }

    @Test
    public void guardTimersRunAtTheStepsSpeedAndWaitForThePlayerToLeave() throws Exception {
        startChallenge();
        Emulator.waitFor("a respawned unit", 5000, () -> game().entityIds[10] != 0);
        // updateEntities is private, so it is called by reflection inside the game's lock. Each
        // call runs exactly one step of 100 that the game's own steps cannot interleave with.
        java.lang.reflect.Method update = Family.class.getDeclaredMethod("updateEntities", int.class);
        update.setAccessible(true);
        synchronized (game()) {
            int[] unit = game().entities[game().entityIds[10]];
            int[] waiting = game().entities[guard(12)];
            int[] guard = game().entities[guard(10)];
            int reset = guard[4] >>> 16;
            // A scattering unit runs its own timer at double speed, but not the guards' after it
            unit[0] = unit[0] & ~0xff0000 | 720896;
            unit[10] = 10000 << 16 | 19 << 8 | 19;
            // The countdown in the low half of word 4 is set to 1000, so one step of 100 leaves
            // exactly 900.
            waiting[4] = waiting[4] & ~0xffff | 1000;
            update.invoke(game(), 100);
            assertEquals(900, waiting[4] & 0xffff);
            // With its unit dead, guard 10's cooldown runs out while the player stands beside it:
            // no unit comes and the cooldown stays, until the player walks away
            unit[0] &= ~0xff0000;
            // Clearing the state byte to 0 counts as a dead unit, and a countdown of 50 expires
            // within the next step of 100.
            guard[4] = guard[4] & ~0xffff | 50;
            Emulator.place(1, 2, 3, 0);
            update.invoke(game(), 100);
            assertEquals(reset, guard[4] >>> 16);
            // From (10, 10), one more step spawns a kind 3 unit in slot 10 and lowers the reset by
            // 1000, as the timed respawn does.
            Emulator.place(1, 10, 10, 0);
            update.invoke(game(), 100);
            assertEquals(3, game().entities[game().entityIds[10]][0] & 255);
            assertEquals(reset - 1000, guard[4] >>> 16);
        }
    }

    @Test
    public void timeUpShowsScoreAndBestThenRetryAndMenu() throws Exception {
        startChallenge();
        synchronized (game()) {
            // 300 leaves less than a second, so the run ends within the 3 s wait and screen 12
            // shows.
            game().timeRemaining = 300;
        }
        Emulator.waitFor("the score screen", 3000, () -> Emulator.screen() == 12);
        int best = Emulator.integer("bestScore");
        // The best score is also written to the "e" record store, whose first int must equal the
        // bestScore field.
        assertEquals(best, SaveStore.openInput("e").readInt());
        // Retry (right soft key) starts a new run
        Emulator.press(MainCanvas.SOFT_RIGHT);
        Emulator.waitFor("a new run", 20000, () -> Emulator.screen() == 2 && game().timeRemaining > 170000);
        // The wait above already required a fresh timer above 170000; the score must start again
        // at 0.
        assertEquals(0, Emulator.integer("score"));
        synchronized (game()) {
            game().timeRemaining = 300;
        }
        Emulator.waitFor("the score screen", 3000, () -> Emulator.screen() == 12);
        // Menu (left soft key) goes back to the menu, with no game to resume
        Emulator.press(MainCanvas.SOFT_LEFT);
        Emulator.waitFor("the menu", 3000, () -> Emulator.state() == GameMIDlet.MENU);
        // Resume must be missing, because leaving from the score screen keeps no paused game.
        assertFalse(StartTest.contains(Emulator.menuItems(), GameMenu.RESUME));
        // and no soft key of the score screen stays over the menu
        assertArrayEquals(new Object[2], (Object[]) Emulator.field(Emulator.canvas(), "commands"));
    }

    @Test
    public void aBetterScoreIsKeptAcrossRestarts() throws Exception {
        startChallenge();
        synchronized (game()) {
            // score is private, so it is set by reflection to 50 above the stored best, which
            // makes a new best certain when the time runs out.
            java.lang.reflect.Field score = Family.class.getDeclaredField("score");
            score.setAccessible(true);
            score.setInt(game(), Emulator.integer("bestScore") + 50);
            game().timeRemaining = 300;
        }
        Emulator.waitFor("the score screen", 3000, () -> Emulator.screen() == 12);
        int best = Emulator.integer("bestScore");
        assertEquals(Emulator.integer("score"), best);
        Emulator.press(MainCanvas.SOFT_LEFT);
        // restart exits from the menu and starts a new MIDlet on the same in-memory record stores,
        // so the equal bestScore afterwards was read back from the stores.
        Emulator.restart();
        assertEquals(best, Emulator.integer("bestScore"));
    }

    @Test
    public void continueAfterARestartLoadsTheNextLevelWithKillsAndTime() throws Exception {
        // This test plays the campaign, not the challenge: level 0 from New Game, its first
        // soldier shot, then key 7 from (13, 12) onto the goal.
        Emulator.newGame();
        Emulator.toPlay();
        Emulator.shoot(game().entityIds[0]);
        Emulator.place(1, 13, 12, 1);
        Emulator.hold(55, 500);
        Emulator.waitFor("level complete", 3000, () -> Emulator.screen() == 9);
        // The "s" record holds the level as a byte, then kills as an int, then play time as a
        // long, and it is read in that order.
        java.io.DataInputStream save = SaveStore.openInput("s");
        assertEquals(1, save.readByte());
        int kills = save.readInt();
        long playTime = save.readLong();
        assertTrue(kills >= 1 && playTime > 0);
        // After the restart only the record stores hold the campaign, so Continue must rebuild
        // level 1 (18 tiles wide) with the same kills and play time.
        Emulator.restart();
        Emulator.mainMenu();
        Emulator.choose(GameMenu.CONTINUE);
        Emulator.waitFor("level 1", 20000, () -> Emulator.screen() == 5);
        assertEquals(1, game().counters[7]);
        assertEquals(18, Emulator.world().mapWidth);
        assertEquals(kills, Emulator.integer("kills"));
        assertEquals(playTime, ((Long) Emulator.field(game(), "playTime")).longValue());
    }
}
