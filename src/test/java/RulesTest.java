/*
 * Checks SaveStore, the game's save and settings loading, TextBox paging and wrapping, and
 * Resources lookups directly, mostly through static calls after Emulator.start or
 * Emulator.mainMenu has set things up. Tests that touch the running game's data hold the game
 * object's monitor. Tests that change stored data write it back afterwards, so the tests after
 * them find the stores as they were.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The framework's own rules that the start and the menu rest on.
 */
public class RulesTest {

    @Test
    public void saveStoreReadsAMissingStoreAsEmptyAndWritesOneRecord() throws Exception {
        Emulator.start();
        try {
            // Deleting may throw when the store does not exist yet; either way the store is absent
            // before the read below.
            RecordStore.deleteRecordStore("t");
        } catch (Exception e) {
        }
        // A missing store still yields a stream, but an empty one: the first readByte must throw
        // EOFException.
        DataInputStream missing = SaveStore.openInput("t");
        try {
            missing.readByte();
            fail("a missing store reads as empty");
        } catch (java.io.EOFException e) {
        }
        DataOutputStream out = SaveStore.openOutput("t");
        out.writeInt(7);
        SaveStore.close();
        // Two open and close rounds leave one record holding the second int, so each openOutput
        // and close replaces the store's content instead of adding a record.
        out = SaveStore.openOutput("t");
        out.writeInt(9);
        SaveStore.close();
        RecordStore store = RecordStore.openRecordStore("t", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(9, SaveStore.openInput("t").readInt());
    }

    @Test
    public void familyResetsFromAShortSaveRecord() throws Exception {
        Emulator.mainMenu();
        // Holding the game object's monitor keeps these steps apart from other code that
        // synchronizes on it.
        synchronized (Emulator.game) {
            DataOutputStream out = SaveStore.openOutput("s");
            // Only three bytes are written, a short record; loading them must leave counters[7] at
            // 0.
            out.writeByte(3);
            out.writeShort(1);
            SaveStore.close();
            Emulator.game.loadSaveData();
            assertEquals(0, Emulator.game.counters[7]);
            assertEquals(1, SaveStore.getPersistent(8));
            Emulator.game.saveGame();
        }
    }

    @Test
    public void settingsAreWrittenOnlyWhenAskedAndChanged() throws Exception {
        Emulator.mainMenu();
        synchronized (Emulator.game) {
            int flag = SaveStore.getFlag(3);
            SaveStore.setFlag(3, 1 - flag);
            // With saveRequested false, saveSettings writes nothing, so loadSettings brings back
            // the stored value: with flag 0, the in-memory flip to 1 is undone and 0 reads back.
            SaveStore.saveRequested = false;
            SaveStore.saveSettings();
            SaveStore.loadSettings();
            assertEquals("not written without a request", flag, SaveStore.getFlag(3));
            SaveStore.setFlag(3, 1 - flag);
            // With the request set, the flipped value is stored and survives the in-memory reset
            // and the reload.
            SaveStore.saveRequested = true;
            SaveStore.saveSettings();
            SaveStore.setFlag(3, flag);
            SaveStore.loadSettings();
            assertEquals(1 - flag, SaveStore.getFlag(3));
            // Writes the original value back so later tests find the setting unchanged.
            SaveStore.setFlag(3, flag);
            SaveStore.saveRequested = true;
            SaveStore.saveSettings();
        }
    }

    @Test
    public void textBoxPagesForwardAndBackAndStopsAtTheEnds() throws Exception {
        Emulator.start();
        synchronized (Emulator.game) {
            Font font = Font.getFont(32, 0, 8);
            // The box is two font lines high, so the five lines below take three pages.
            TextBox.setBox(0, 0, 100, font.getHeight() * 2, 0, 0, null);
            // In Java source \\n is a backslash and an n, not a newline; TextBox treats that pair
            // as a line break.
            TextBox.setText("one\\ntwo\\nthree\\nfour\\nfive");
            assertFalse(TextBox.isAtEnd());
            TextBox.setState(-1);
            assertFalse(TextBox.isAtEnd());
            // After one step forward, setState(0) must leave the page alone, since a single
            // further step reaches the end.
            TextBox.setState(1);
            TextBox.setState(0);
            assertFalse(TextBox.isAtEnd());
            TextBox.setState(1);
            assertTrue(TextBox.isAtEnd());
            TextBox.setState(1);
            assertTrue(TextBox.isAtEnd());
            TextBox.setState(-1);
            assertFalse(TextBox.isAtEnd());
            TextBox.close();
            assertFalse(TextBox.isActive);
        }
    }

    @Test
    public void wrapLinesBreaksAtTheWidthAndAtBackslashN() throws Exception {
        Emulator.start();
        Font font = Font.getFont(32, 0, 0);
        // The width is one pixel more than "aa bb", so "cc" moves to a new line; the two
        // backslash-n pairs end that line and add an empty one.
        String[] lines = TextBox.wrapLines("aa bb cc\\n\\ndd", font.stringWidth("aa bb") + 1, font);
        assertArrayEquals(new String[] { "aa bb", "cc", "", "dd" }, lines);
        // A word wider than the width stays whole on its own line rather than being split.
        assertArrayEquals(new String[] { "averyveryverylongword" }, TextBox.wrapLines("averyveryverylongword", 5, font));
    }

    @Test
    public void resourcesKeepTheTwoIdSetsApart() throws Exception {
        Emulator.start();
        // Id 2 and id 2 with the top bit set are looked up separately: the first has no file while
        // the second is an image.
        assertNull("plain image slot 2 has no file", Resources.readBytes(2));
        assertNotNull("the pause icon", Resources.loadImage(0x80000002));
        assertEquals("New game", Resources.getString(1));
        // The two arguments land in the string where the expected text shows them, and the
        // backslash-n pair stays as two characters.
        assertEquals("Score: 5\\nBest: 40", Resources.formatString(103, new String[] { "5", "40" }));
        // An id with no resource still gives a stream, with nothing available to read.
        assertEquals(0, Resources.openStream(0x7ffffff0).available());
    }
}
