/*
 * Checks level 0's rules through Family's own fields. Each test starts a new game through the menu
 * and pages the opening message away. It then drives the player with key codes or Emulator.place
 * and waits for fields such as screen, nearestId, hit points or tracers to change. traced scans
 * the world's tracer table for a live entry. The last two tests cover the level-complete and
 * defeat screens, and check that fire then loads the next level or the same level again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level 0 played through Family as a player plays it: keys in, the game's own state out. Where a
 * test needs the player somewhere, it puts it there and lets the game go on from that spot.
 */
public class PlayTest {

    /**
     * Key code 53 is the '5' key, which fires in play and also pages through messages.
     */
    static final int FIRE = 53;

    @Test
    public void newGameLoadsWipesAndOpensOnTheMessage() throws Exception {
        Emulator.mainMenu();
        SaveStore.setFlag(7, 0);
        Emulator.choose(GameMenu.NEW_GAME);
        // The title is set while the loading screen is up, so the wait needs both screen 1 and a
        // non-null hudTopLines.
        Emulator.waitFor("the level's title", 3000, () -> Emulator.screen() == 1 && Emulator.field(Emulator.game, "hudTopLines") != null);
        assertEquals("Training ground", ((String[]) Emulator.field(Emulator.game, "hudTopLines"))[0]);
        // Two readings 200 ms apart prove that loading advances, unless the screen has already
        // left loading.
        int progress = Emulator.integer("loadProgress");
        Thread.sleep(200);
        assertTrue(Emulator.screen() != 1 || Emulator.integer("loadProgress") > progress);
        Emulator.waitFor("the wipe", 10000, () -> Emulator.screen() == 3);
        // The camera is on the player
        assertEquals(Emulator.game.entities[1][1], ((Number) Emulator.field(Emulator.world(), "cameraX")).intValue());
        Emulator.waitFor("the opening message", 5000, () -> Emulator.screen() == 5);
        assertEquals(95, Emulator.integer("messageCode"));
        // The opening queue waits on its message before it marks the goal
        assertEquals(-1, ((Number) Emulator.field(Emulator.world(), "goalCell")).intValue());
        // Fire is tapped until loadProgress moves off its reading; the next message, 96, must then
        // be showing.
        Thread.sleep(700);
        int pair = Emulator.integer("loadProgress");
        while (Emulator.integer("loadProgress") == pair) {
            Emulator.tap(FIRE);
        }
        assertEquals(96, Emulator.integer("messageCode"));
        Emulator.toPlay();
        // The queue went on after the message and marked the goal
        assertEquals(13 * 16 + 13, ((Number) Emulator.field(Emulator.world(), "goalCell")).intValue());
    }

    @Test
    public void theKeysWalkThePlayerAndWallsStopIt() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        Emulator.place(1, 3, 2, 0);
        int[] player = Emulator.game.entities[1];
        // The raw fixed-point words are kept, so a move of less than one tile still counts.
        int x = player[1];
        int y = player[2];
        // 6 is screen right: map +x, -y
        Emulator.hold(54, 400);
        assertTrue(player[1] > x && player[2] < y);
        assertEquals(6, player[3] & 15);
        // 2 is screen up, into the corner walls: the player stops inside the map
        Emulator.hold(50, 2500);
        // From tile (3, 2), 2.5 s of walking stops on tile (1, 1).
        assertEquals(1, player[1] >> 13);
        assertEquals(1, player[2] >> 13);
        Emulator.hold(57, 300);
        // The facing is the low 4 bits of word 3; key 9 turns it to 7.
        assertEquals(7, player[3] & 15);
    }

    @Test
    public void fireHitsTheMarkedTargetAndAMissLeavesATracer() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        int soldier = Emulator.game.entityIds[0];
        // Facing away from everything: the shot is a tracer along the facing
        Emulator.place(1, 3, 3, 4);
        Emulator.press(FIRE);
        Emulator.waitFor("a tracer", 1000, () -> traced());
        Emulator.release(FIRE);
        // Behind the soldier, facing it: it is marked and a shot from behind kills
        Emulator.place(1, 9, 6, 7);
        // The soldier must be marked with targetPriority 2. The cooldown wait keeps the tap from
        // landing while the last shot's cooldown still runs.
        Emulator.waitFor("the target mark", 2000, () -> Emulator.game.nearestId == soldier);
        assertEquals(2, Emulator.game.targetPriority);
        int kills = Emulator.integer("kills");
        Emulator.waitFor("the cooldown", 2000, () -> (Emulator.game.entities[1][8] & 0xffff0000) == 0);
        Emulator.tap(FIRE);
        // A death is state 0, and kills must rise by exactly one.
        Emulator.waitFor("the soldier's death", 2000, () -> Emulator.unitState(soldier) == 0);
        assertEquals(kills + 1, Emulator.integer("kills"));
    }

    static boolean traced() throws Exception {
        int[] tracers = Emulator.world().tracers;
        // The table is flat with five ints per tracer, and an entry counts as live when its fifth
        // int is above 0.
        for (int k = 0; k < tracers.length; k += 5) {
            if (tracers[k + 4] > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void zeroPutsTheWeaponAwayAndOutAndHashShowsTheMap() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        int weapon = Emulator.game.entities[1][4] & 0xffff;
        Emulator.tap(48);
        // The low half of word 4 toggles to 10, or to 0 when it was already 10, and a second tap
        // restores it.
        assertEquals(weapon == 10 ? 0 : 10, Emulator.game.entities[1][4] & 0xffff);
        Emulator.tap(48);
        assertEquals(weapon, Emulator.game.entities[1][4] & 0xffff);
        // Screen 14 lasts only while # (key 35) is held; releasing it returns to play.
        Emulator.press(35);
        Emulator.waitFor("the overview", 1000, () -> Emulator.screen() == 14);
        Thread.sleep(200);
        Emulator.release(35);
        Emulator.waitFor("play", 1000, () -> Emulator.screen() == 2);
    }

    @Test
    public void enemiesSeeChaseAttackAndAreKnockedBack() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        int soldier = Emulator.game.entityIds[1];
        // In front of the soldier at (6, 10), which faces map +x +y
        Emulator.place(1, 9, 13, 3);
        // A reaction is state 4, 8 or 5. The attack shows either as lost hit points or as a tracer
        // from a miss.
        Emulator.waitFor("the soldier to react", 3000, () -> Emulator.unitState(soldier) == 4 || Emulator.unitState(soldier) == 8 || Emulator.unitState(soldier) == 5);
        Emulator.waitFor("an attack", 8000, () -> Emulator.hitPoints(1) < 100 || traced());
        Emulator.waitFor("the target mark", 3000, () -> Emulator.game.nearestId == soldier);
        int hp = Emulator.hitPoints(soldier);
        Emulator.waitFor("the cooldown", 2000, () -> (Emulator.game.entities[1][8] & 0xffff0000) == 0);
        Emulator.tap(FIRE);
        Emulator.waitFor("a hit", 2000, () -> Emulator.hitPoints(soldier) < hp);
        // After the hit the soldier is in state 6, or already in state 0 if the hit killed it.
        assertTrue(Emulator.unitState(soldier) == 6 || Emulator.unitState(soldier) == 0);
    }

    @Test
    public void theBarrelExplodesAndTheFireHurts() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        GameWorld world = Emulator.world();
        // Cell 12 * 16 + 11 is tile (11, 12), which is blocked before the barrel goes off.
        assertTrue(world.isBlocked(12 * 16 + 11));
        Emulator.place(1, 7, 12, 7);
        Emulator.waitFor("the barrel marked", 3000, () -> Emulator.game.nearestId != 0 && (Emulator.game.entities[Emulator.game.nearestId][0] & 255) == 20);
        // Fire is tapped until countNeighbours on tile (10, 12) turns nonzero, so it keeps working
        // through misses and cooldowns.
        while (world.countNeighbours(12 * 16 + 10) == 0) {
            Emulator.tap(FIRE);
        }
        assertFalse("the weak wall is open", world.isBlocked(12 * 16 + 11));
        int hp = Emulator.hitPoints(1);
        // Standing at (9, 12) must cost hit points within 2 s.
        Emulator.place(1, 9, 12, 7);
        Emulator.waitFor("the fire to hurt", 2000, () -> Emulator.hitPoints(1) < hp);
    }

    @Test
    public void thePickupHealsAHurtPlayer() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        synchronized (Emulator.game) {
            // Hit points are bits 8 to 15 of word 0; 50 leaves room for the pickup to raise them
            // to 75.
            Emulator.game.entities[1][0] = Emulator.game.entities[1][0] & ~0xff00 | 50 << 8;
        }
        Emulator.place(1, 3, 11, 1);
        // 7 walks map +y, onto the pickup at (3, 12)
        Emulator.hold(55, 500);
        assertEquals(75, Emulator.hitPoints(1));
        // After the pickup is taken, the player is the first entity on its own cell.
        assertEquals(1, Emulator.world().firstEntityAt(Emulator.game.entities[1][5] & 0xffff));
    }

    @Test
    public void reachingTheGoalWinsAndFireLoadsTheNextLevel() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        // From (13, 12) facing 1, key 7 walks onto the goal at (13, 13).
        Emulator.place(1, 13, 12, 1);
        Emulator.hold(55, 500);
        Emulator.waitFor("level complete", 2000, () -> Emulator.screen() == 9);
        assertEquals(1, Emulator.game.counters[7]);
        assertEquals("Level complete", ((String[]) Emulator.field(Emulator.game, "titleLines"))[0]);
        Thread.sleep(2200);
        Emulator.tap(FIRE);
        Emulator.waitFor("the loading screen", 3000, () -> Emulator.screen() == 1);
        Emulator.waitFor("level 1", 20000, () -> Emulator.screen() == 5);
        // Fire after the 2.2 s pause loads level 1, whose map is 18 tiles wide.
        assertEquals(18, Emulator.world().mapWidth);
    }

    @Test
    public void deathShowsDefeatAndFireRetriesTheLevel() throws Exception {
        Emulator.newGame();
        Emulator.toPlay();
        synchronized (Emulator.game) {
            // With 3 hit points left and markArea called on (2, 2), stepping there kills the
            // player.
            Emulator.game.entities[1][0] = Emulator.game.entities[1][0] & ~0xff00 | 3 << 8;
            Emulator.world().markArea(2, 2, 0);
        }
        Emulator.place(1, 2, 2, 0);
        Emulator.waitFor("defeat", 3000, () -> Emulator.screen() == 13);
        assertEquals("Defeated", ((String[]) Emulator.field(Emulator.game, "titleLines"))[0]);
        Thread.sleep(2200);
        Emulator.tap(FIRE);
        Emulator.waitFor("the level again", 20000, () -> Emulator.screen() == 5);
        // The retry stays on level 0 and brings the player back to 100 hit points.
        assertEquals(0, Emulator.game.counters[7]);
        assertEquals(100, Emulator.hitPoints(1));
    }
}
