/*
 * Plays campaign levels 1 to 6. Emulator.continueAt saves the chosen level and picks Continue, and
 * the test then walks, shoots and places the player until the level is won or lost. closeMessages
 * pages through the message screen that a trigger opens. won checks that the level-complete screen
 * shows and that counters[7] has moved on by one. Some tests poke entity words or world cells
 * under the game's lock to force a case, such as two villagers dying, and then wait for the game's
 * response.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Levels 1 to 6, each won the way a player wins it, and the rules that only they use.
 */
public class LevelsTest {

    static Family game() {
        return Emulator.game;
    }

    /**
     * Fails if screen 5 has not opened within 2 s; otherwise taps fire until that screen is gone.
     */
    static void closeMessages() throws Exception {
        Emulator.waitFor("a message", 2000, () -> Emulator.screen() == 5);
        while (Emulator.screen() == 5) {
            Emulator.tap(53);
        }
    }

    /**
     * counters[7] is the level that continueAt saves, so after winning level n it must read n + 1.
     */
    static void won(int level) throws Exception {
        Emulator.waitFor("level complete", 5000, () -> Emulator.screen() == 9);
        assertEquals(level + 1, game().counters[7]);
    }

    @Test
    public void levelOnePatrolsAndItsAlarmThenTheTwoOfficersDie() throws Exception {
        Emulator.continueAt(1);
        assertEquals(20, game().music.playing);
        int patrol = game().entityIds[0];
        assertEquals(3, Emulator.unitState(patrol));
        // The alarm trigger: a message, then the two waiting guards set off on a route and the
        // light changes, and the tag on the marker standing there is cleared
        int marker = Emulator.find(13);
        assertTrue((game().entities[marker][4] >> 16) > 0);
        Emulator.walkOnto(8, 11);
        closeMessages();
        assertEquals(3, Emulator.unitState(game().entityIds[4]));
        // After the alarm the world's backgroundTint must be the second entry of tints.
        assertEquals(game().tints[1], Emulator.world().backgroundTint);
        assertEquals(0, game().entities[marker][4] >> 16);
        Emulator.shoot(game().entityIds[2]);
        // Kinds 6 and 8 go through the dying state before their script counts them
        Emulator.waitFor("the officer's death", 2000, () -> game().counters[5] == 1);
        Emulator.shoot(game().entityIds[3]);
        won(1);
    }

    @Test
    public void levelTwoGivesTheRifleAndBurningBothTentsWins() throws Exception {
        Emulator.continueAt(2);
        Emulator.walkOnto(2, 4);
        closeMessages();
        // After the pickup, the player's word 4 must read 1 in both its upper and lower halves.
        assertEquals(1 << 16 | 1, game().entities[1][4]);
        Emulator.shoot(Emulator.find(21));
        // After the first tent is shot, the loop keeps the last kind 21 entity whose state byte is
        // still nonzero, which is the tent still standing.
        int second = 0;
        for (int id = 2; id < 300; id++) {
            if (game().entities[id] != null && (game().entities[id][0] & 255) == 21 && (game().entities[id][0] & 0xff0000) != 0) {
                second = id;
            }
        }
        Emulator.shoot(second);
        won(2);
    }

    @Test
    public void levelTwoFailsWhenTwoVillagersDie() throws Exception {
        Emulator.continueAt(2);
        // Each villager's hit points drop to 5 and markArea is called on its tile, as PlayTest's
        // death test does, so the level's own damage kills both. Two deaths in counters[6] lose
        // the level, and counters[7] stays at 2.
        synchronized (game()) {
            for (int slot = 0; slot < 2; slot++) {
                int[] villager = game().entities[game().entityIds[slot]];
                Emulator.world().markArea(villager[1] >> 13, villager[2] >> 13, 0);
                villager[0] = villager[0] & ~0xff00 | 5 << 8;
            }
        }
        Emulator.waitFor("defeat", 3000, () -> Emulator.screen() == 13);
        assertEquals(2, game().counters[6]);
        assertEquals(2, game().counters[7]);
    }

    @Test
    public void theGrenadierThrowsAGrenadeThatBurnsWhereItLands() throws Exception {
        Emulator.continueAt(2);
        int grenadier = game().entityIds[2];
        assertEquals(5, game().entities[grenadier][0] & 255);
        // In front of it: it takes aim, waits, and throws
        Emulator.place(1, 12, 15, 0);
        Emulator.waitFor("a grenade", 6000, () -> Emulator.find(42) != 0);
        int grenade = Emulator.find(42);
        // The grenade's slot goes null when it lands. The fire then shows as some cell of the 18
        // by 18 grid with a nonzero countNeighbours.
        Emulator.waitFor("the landing", 4000, () -> game().entities[grenade] == null);
        Emulator.waitFor("the fire", 1000, () -> {
            for (int cell = 0; cell < 18 * 18; cell++) {
                if (Emulator.world().countNeighbours(cell) > 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theAllyAttacksTheSoldierThatAttacksThePlayer() throws Exception {
        Emulator.continueAt(4);
        int ally = Emulator.find(7);
        int soldier = game().entityIds[3];
        Emulator.place(1, 5, 15, 5);
        Emulator.place(ally, 4, 16, 5);
        // The ally's target id is the top half of its word 9, read unsigned. Once it names the
        // soldier, the soldier's hit points must fall within 4 s.
        Emulator.waitFor("the ally's target", 6000, () -> (game().entities[ally][9] >>> 16) == soldier);
        int hp = Emulator.hitPoints(soldier);
        Emulator.waitFor("the ally's hit", 4000, () -> Emulator.hitPoints(soldier) < hp);
    }

    @Test
    public void levelThreeTheBombOpensTheBunker() throws Exception {
        Emulator.continueAt(3);
        // Without the charge the crate does nothing
        Emulator.walkOnto(8, 7);
        assertEquals(0, game().timeRemaining);
        Emulator.walkOnto(2, 13);
        closeMessages();
        assertTrue((Boolean) Emulator.field(game(), "hasUpgrade"));
        Emulator.walkOnto(8, 7);
        assertTrue(game().timeRemaining > 9000);
        // Cell 6 * 20 + 8 is row 6, column 8 on a 20-tile row. After 5 s it must still be blocked,
        // and it opens only when the countdown reaches 0.
        Emulator.place(1, 2, 10, 0);
        Thread.sleep(5000);
        assertTrue("the wall holds for ten seconds", Emulator.world().isBlocked(6 * 20 + 8));
        Emulator.waitFor("the blast", 7000, () -> game().timeRemaining == 0);
        assertFalse(Emulator.world().isBlocked(6 * 20 + 8));
        Emulator.walkOnto(9, 4);
        won(3);
    }

    @Test
    public void levelFourTheGateOpensAndTheTowerFalls() throws Exception {
        Emulator.continueAt(4);
        assertEquals(18, game().music.playing);
        // The tower notices an armed player in front of it
        Emulator.tap(48);
        assertTrue((game().entities[1][4] & 0xffff) != 10);
        Emulator.place(1, 12, 5, 4);
        Emulator.waitFor("the tower's alert", 3000, () -> game().towerAlerted);
        // Cell 5 * 20 + 7, tile (7, 5), stays blocked until the trigger at (10, 10) and its
        // message.
        assertTrue(Emulator.world().isBlocked(5 * 20 + 7));
        Emulator.walkOnto(10, 10);
        closeMessages();
        assertFalse(Emulator.world().isBlocked(5 * 20 + 7));
        Emulator.shoot(Emulator.find(2));
        won(4);
    }

    @Test
    public void levelFiveTheHeavyGunAndTheStoreThatOnlyFireDestroys() throws Exception {
        Emulator.continueAt(5);
        Emulator.walkOnto(2, 16);
        closeMessages();
        // After the pickup at (2, 16), the player's word 4 must read 2 in both halves.
        assertEquals(2 << 16 | 2, game().entities[1][4]);
        int store = Emulator.find(37);
        Emulator.place(1, 9, 12, 5);
        // 1.2 s gives the targeting several steps to pick a nearest entity before the check.
        Thread.sleep(1200);
        assertTrue("the store is never a target", game().nearestId != store);
        Emulator.shoot(Emulator.find(20));
        Emulator.place(1, 1, 18, 0);
        // The kind 20 entity has been shot; the store's loss must then show as counters[5]
        // reaching 1 within 5 s.
        Emulator.waitFor("the store to burn down", 5000, () -> game().counters[5] == 1);
        Emulator.shoot(Emulator.find(22));
        won(5);
    }

    @Test
    public void levelSixThenTheFinalScreenAndTheMenuWithoutContinue() throws Exception {
        Emulator.continueAt(6);
        Emulator.shoot(game().entityIds[0]);
        Emulator.shoot(game().entityIds[1]);
        won(6);
        // Fire is pressed only after 2.2 s, as in PlayTest's win and defeat tests, and it then
        // moves on to the final screen.
        Thread.sleep(2200);
        Emulator.tap(53);
        Emulator.waitFor("the final screen", 5000, () -> Emulator.screen() == 15);
        String[] lines = (String[]) Emulator.field(game(), "titleLines");
        assertEquals("The campaign is won", lines[0]);
        assertTrue(lines[2].startsWith("Time:"));
        assertTrue(lines[3].startsWith("Kills: "));
        Emulator.tap(53);
        Emulator.waitFor("the menu", 5000, () -> Emulator.state() == GameMIDlet.MENU);
        int[] items = Emulator.menuItems();
        assertFalse(StartTest.contains(items, GameMenu.CONTINUE));
        assertFalse(StartTest.contains(items, GameMenu.RESUME));
        // After the campaign is won, counters[7] is back at 0, so the menu offers neither Continue
        // nor Resume.
        assertEquals(0, game().counters[7]);
    }
}
