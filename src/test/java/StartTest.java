/*
 * Drives the app through Emulator the way a player would: key taps, menu choices, and waits on the
 * MIDlet's state, the current screen and private fields read by name. Each test first brings the
 * app to a known point with start, mainMenu or newGame, and waitFor takes a description, a time
 * limit in milliseconds and a condition. Tests that change saved progress or settings put them
 * back at the end, because stored values outlast a test and even a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start, the main menu and its settings, as a player meets them.
 */
public class StartTest {

    @Test
    public void logoThenIntroThenMenuAndKeysSkip() throws Exception {
        Family game = Emulator.start();
        // The splash checks run only when start leaves the MIDlet in SPLASH; otherwise the test
        // goes straight to the menu checks.
        if (Emulator.state() == GameMIDlet.SPLASH) {
            Emulator.waitFor("the logo", 3000, () -> Emulator.integer("phase") == 1);
            // A tap of key code 53 moves the logo on to the intro within one second.
            Emulator.tap(53);
            Emulator.waitFor("the intro", 1000, () -> Emulator.integer("phase") == 2);
            // The intro starts with more than five seconds left on its countdown.
            assertTrue(Emulator.integer("countdown") > 5000);
            Emulator.tap(53);
            // A key during the intro jumps to its last 150 ms
            assertTrue(Emulator.integer("countdown") <= 150);
            Emulator.waitFor("the menu", 2000, () -> Emulator.state() == GameMIDlet.MENU);
        }
        Emulator.mainMenu();
        int[] items = Emulator.menuItems();
        // EXIT must be the last item, and the main menu must offer new game, challenge and music.
        assertEquals(GameMenu.EXIT, items[items.length - 1]);
        assertTrue(contains(items, GameMenu.NEW_GAME) && contains(items, GameMenu.CHALLENGE) && contains(items, GameMenu.MUSIC));
        // The background keeps moving under the menu
        int scroll = Emulator.integer("scrollOffset");
        Thread.sleep(200);
        assertTrue(Emulator.integer("scrollOffset") > scroll);
    }

    @Test
    public void musicAndSoundEffectsToggleAndLastAcrossRestarts() throws Exception {
        Emulator.mainMenu();
        // Flag 3 at 0 means music on, and flag 0 at 0 means sound effects on, as the asserts below
        // compare them.
        boolean musicWasOn = SaveStore.getFlag(3) == 0;
        Emulator.choose(GameMenu.MUSIC);
        Emulator.choose(GameMenu.SOUND_EFFECTS);
        // Choosing MUSIC flips flag 3 and the game's musicOn field together.
        assertEquals(musicWasOn, SaveStore.getFlag(3) == 1);
        assertEquals(!musicWasOn, Emulator.field(Emulator.game, "musicOn"));
        assertEquals(SaveStore.getFlag(0) == 0, Emulator.game.soundOn);

        int music = SaveStore.getFlag(3);
        int effects = SaveStore.getFlag(0);
        // After a restart both flags keep their values and musicOn follows flag 3 again.
        Emulator.restart();
        Emulator.mainMenu();
        assertEquals(music, SaveStore.getFlag(3));
        assertEquals(effects, SaveStore.getFlag(0));
        assertEquals(music == 0, Emulator.field(Emulator.game, "musicOn"));
        // Back as they were, so that the others play with sound on
        Emulator.choose(GameMenu.MUSIC);
        Emulator.choose(GameMenu.SOUND_EFFECTS);
        assertEquals(1 - music, SaveStore.getFlag(3));
    }

    @Test
    public void newGameLoadsLevelZeroAndPauseAndResumeReturnToIt() throws Exception {
        Emulator.newGame();
        assertEquals(0, Emulator.game.counters[7]);
        assertEquals(0, SaveStore.getPersistent(6));
        // Loading may take up to ten seconds before screen 5, the play screen, appears.
        Emulator.waitFor("play", 10000, () -> Emulator.screen() == 5);
        // Entity 1's value is kept to check later that pausing and resuming left it unchanged.
        int x = Emulator.game.entities[1][1];

        // The left soft key opens the menu, with RESUME as its first item.
        Emulator.press(MainCanvas.SOFT_LEFT);
        Emulator.waitFor("the menu", 2000, () -> Emulator.state() == GameMIDlet.MENU);
        assertEquals(GameMenu.RESUME, Emulator.menuItems()[0]);
        Emulator.choose(GameMenu.RESUME);
        Emulator.waitFor("the game again", 2000, () -> Emulator.state() == GameMIDlet.GAME);
        assertEquals(5, Emulator.screen());
        assertEquals(x, Emulator.game.entities[1][1]);
    }

    @Test
    public void leavingTheAppQueuesTheMenu() throws Exception {
        Emulator.newGame();
        synchronized (Emulator.game) {
            // pauseApp is the MIDlet lifecycle call for the app being sent to the background;
            // afterwards the menu must appear within two seconds.
            Emulator.game.pauseApp();
        }
        Emulator.waitFor("the menu", 2000, () -> Emulator.state() == GameMIDlet.MENU);
        Emulator.choose(GameMenu.RESUME);
        Emulator.waitFor("the game again", 2000, () -> Emulator.state() == GameMIDlet.GAME);
    }

    @Test
    public void newGameAsksFirstWhenSavedProgressWouldBeLost() throws Exception {
        Emulator.mainMenu();
        // Flag 7 set to 1 marks saved progress, so NEW_GAME first shows the question on page 1; NO
        // goes to page 2 and stays in the menu.
        SaveStore.setFlag(7, 1);
        Emulator.choose(GameMenu.NEW_GAME);
        assertEquals(1, ((Number) Emulator.field(Emulator.game.menu, "page")).intValue());
        Emulator.choose(GameMenu.NO);
        assertEquals(2, ((Number) Emulator.field(Emulator.game.menu, "page")).intValue());
        assertEquals(GameMIDlet.MENU, Emulator.state());
        Emulator.choose(GameMenu.NEW_GAME);
        // YES starts the new game, which shows loading screen 1 and leaves flag 9 at 0.
        Emulator.choose(GameMenu.YES);
        Emulator.waitFor("the loading screen", 2000, () -> Emulator.screen() == 1);
        assertEquals(0, SaveStore.getFlag(9));
    }

    @Test
    public void continueOnlyWithSavedProgressPastLevelZero() throws Exception {
        Emulator.mainMenu();
        synchronized (Emulator.game) {
            // CONTINUE must appear only when the saved counters[7] is past 0; setVisible(2) shows
            // page 2 again after each save so its items can be checked.
            Emulator.game.counters[7] = 0;
            Emulator.game.saveGame();
        }
        Emulator.game.menu.setVisible(2);
        assertFalse(contains(Emulator.menuItems(), GameMenu.CONTINUE));
        synchronized (Emulator.game) {
            Emulator.game.counters[7] = 2;
            Emulator.game.saveGame();
        }
        Emulator.game.menu.setVisible(2);
        assertTrue(contains(Emulator.menuItems(), GameMenu.CONTINUE));
        Emulator.choose(GameMenu.CONTINUE);
        Emulator.waitFor("the loading screen", 2000, () -> Emulator.screen() == 1);
        // Continuing loads the saved value 2 back into counters[7].
        assertEquals(2, Emulator.game.counters[7]);
        // Back in the menu, counters[7] is saved as 0 again so later tests find no progress.
        Emulator.mainMenu();
        synchronized (Emulator.game) {
            Emulator.game.counters[7] = 0;
            Emulator.game.saveGame();
        }
    }

    /**
     * Linear search of the item ids: true on the first match, false when there is none, including
     * for an empty array.
     */
    static boolean contains(int[] items, int item) {
        for (int k = 0; k < items.length; k++) {
            if (items[k] == item) {
                return true;
            }
        }
        return false;
    }
}
