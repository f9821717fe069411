/*
 * Loads small hand-built levels and the real level pack into the GameWorld of a Family built here.
 * It then checks cell lists, blocking, explosion marks, shot tracers and sprite decoding directly.
 * setUp assembles the Family by hand: its arrays, a muted sound player and the unit tables from
 * its private loadUnitTables, and then takes its private world field. load turns rows of
 * characters into the bytes loadLevel reads, so each test can draw its map as text.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * GameWorld's own rules, on a Family of the test's own that no thread runs.
 */
public class WorldTest {

    Family game;
    GameWorld world;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // Persistent slot 6 is read before the new Family is built and written back after
        // initArrays, so whatever those steps do to it is undone for the running game.
        int running = SaveStore.getPersistent(6);
        this.game = new Family();
        this.game.screenWidth = 176;
        this.game.screenHeight = 220;
        this.game.initArrays();
        SaveStore.setPersistent(6, running);
        this.game.sound = new SoundPlayer();
        this.game.soundOn = false;
        // loadUnitTables is private, so it is called through reflection.
        Method tables = Family.class.getDeclaredMethod("loadUnitTables");
        tables.setAccessible(true);
        tables.invoke(this.game);
        this.world = (GameWorld) Emulator.field(this.game, "world");
    }

    /**
     * A one-level pack: '#' wall, '+' weak wall, 'P' the player, 'c' a crate (kind 9, solid),
     * 'h' a health pickup; the player's tile is floor.
     */
    void load(String... rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: width, then height, one byte each, followed by one tile byte per cell in row
        // order: 1 for a wall, 2 for a weak wall, 0 for anything else.
        out.writeByte(rows[0].length());
        out.writeByte(rows.length);
        // Things are kept as groups of three chars: kind, x, y. The player is inserted at the
        // front with kind 0, so it is written first and becomes entity 1; for "....", ".P..",
        // "...." the buffer holds 0, 1, 1.
        StringBuffer things = new StringBuffer();
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                out.writeByte(c == '#' ? 1 : c == '+' ? 2 : 0);
                if (c == 'P') {
                    things.insert(0, (char) 0).insert(1, (char) x).insert(2, (char) y);
                } else if (c == 'c' || c == 'h') {
                    things.append((char) (c == 'c' ? 9 : 26)).append((char) x).append((char) y);
                }
            }
        }
        // The fields from here to the count of things are written the same for every map; only the
        // short depends on the map, as its width plus one.
        out.writeByte(1);
        out.writeShort(rows[0].length() + 1);
        out.writeByte(1);
        // Count of things, then five bytes per thing: kind, 0, x, y, 0.
        out.writeByte(things.length() / 3);
        for (int k = 0; k < things.length(); k += 3) {
            out.write(new byte[] { (byte) things.charAt(k), 0, (byte) things.charAt(k + 1), (byte) things.charAt(k + 2), 0 });
        }
        out.writeByte(1);
        out.writeByte(2);
        out.writeShort(3);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeInt(0x336633);
        out.write(new byte[10]);
        byte[] level = bytes.toByteArray();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream packOut = new DataOutputStream(pack);
        // The pack puts the level's byte length in an int before the level's bytes, and loadLevel
        // reads level 0 from it.
        packOut.writeInt(level.length);
        packOut.write(level);
        this.world.loadLevel(new DataInputStream(new ByteArrayInputStream(pack.toByteArray())), 0);
    }

    @Test
    public void cellListsRegisterRemoveAndWalk() throws Exception {
        load("....", ".P..", "....");
        // Cells are numbered y * width + x, so row 1, column 1 of a four-wide map is cell 5.
        int cell = 1 * 4 + 1;
        assertEquals(1, this.world.firstEntityAt(cell));
        int a = this.game.createEntity(26, 0, 1, 1);
        int b = this.game.createEntity(26, 0, 1, 1);
        // New entities go on the front of their cell's list: b, made last, comes first, then a,
        // then the player.
        assertEquals(b, this.world.firstEntityAt(cell));
        assertEquals(a, this.world.nextEntityInCell(b));
        assertEquals(1, this.world.nextEntityInCell(a));
        this.world.removeEntity(a);
        assertEquals(1, this.world.nextEntityInCell(b));
        // Removing an entity that is not registered changes nothing
        this.world.removeEntity(a);
        assertEquals(b, this.world.firstEntityAt(cell));
        // 0 stands for no entity, as for the empty cell 2 here.
        assertEquals(0, this.world.firstEntityAt(2));
        this.world.removeEntity(b);
        this.world.removeEntity(1);
        assertEquals(0, this.world.firstEntityAt(cell));
    }

    @Test
    public void blockedAtWallsSolidObjectsAndOutsideTheMap() throws Exception {
        load("#...", ".Pc.", "....");
        assertTrue(this.world.isBlocked(0));
        assertFalse(this.world.isBlocked(1));
        // Cell 6 holds the crate, a solid thing, so it is blocked and occupied, while the player's
        // cell is not occupied.
        assertTrue(this.world.isBlocked(1 * 4 + 2));
        assertTrue(this.world.isCellOccupied(1 * 4 + 2));
        assertFalse(this.world.isCellOccupied(1 * 4 + 1));
        // Cells below 0 or from width * height on (12 for a 4 by 3 map) are blocked; 11, the last
        // cell, is open.
        assertTrue(this.world.isBlocked(-1));
        assertTrue(this.world.isBlocked(12));
        assertFalse(this.world.isBlocked(11));
    }

    @Test
    public void explosionsOpenWeakWallsAndBurnOut() throws Exception {
        load("......", ".P..+#", "......", "......", "......");
        assertEquals(0, this.world.countNeighbours(3 * 6 + 1));
        // The counts below fit marks on a 3 by 3 block centred on column 3, row 1: around (3,1)
        // all 9 cells are marked, around (3,3) only the three in row 2, and around (3,4) none. The
        // weak wall at column 4 lies inside that block and opens.
        this.world.markArea(3, 1, 1);
        assertFalse("the weak wall is open", this.world.isBlocked(1 * 6 + 4));
        assertTrue("a wall stays", this.world.isBlocked(1 * 6 + 5));
        assertEquals(9, this.world.countNeighbours(1 * 6 + 3));
        assertEquals(3, this.world.countNeighbours(3 * 6 + 3));
        assertEquals(0, this.world.countNeighbours(4 * 6 + 3));
        // The marks are still there after 2000 ms of ticks and gone after 3000 ms.
        this.world.tick(2000);
        assertEquals(9, this.world.countNeighbours(1 * 6 + 3));
        this.world.tick(1000);
        assertEquals(0, this.world.countNeighbours(1 * 6 + 3));
    }

    @Test
    public void shotTracersStopAtWalls() throws Exception {
        load("P.....", "......", "...#..", "......");
        // Row 2 has a wall in column 3, so the tracer along it stops at column 2; row 3 is open
        // and its tracer covers columns 0 to 5.
        this.world.sweepPath(5, 2, 0, 2);
        assertArrayEquals(new int[] { 0, 2, 2, 2 }, tracer());
        // The 200 ms tick lies between the sweeps; since tracer() reports the first live slot, the
        // second check needs the first tracer to no longer be found there.
        this.world.tick(200);
        this.world.sweepPath(5, 3, 0, 3);
        assertArrayEquals(new int[] { 0, 3, 5, 3 }, tracer());
    }

    /**
     * Tracers sit in slots of five ints, two coordinate pairs then a lifetime; this returns the
     * pairs of the first slot whose lifetime is above 0, or null when there is none.
     */
    int[] tracer() {
        for (int k = 0; k < this.world.tracers.length; k += 5) {
            if (this.world.tracers[k + 4] > 0) {
                return new int[] { this.world.tracers[k], this.world.tracers[k + 1], this.world.tracers[k + 2], this.world.tracers[k + 3] };
            }
        }
        return null;
    }

    @Test
    public void theLevelPackHoldsLevelZero() throws Exception {
        // Level 0 of the real pack is sixteen cells wide, and entity 1 has kind 0 in the low byte
        // of its first value, as the player does in load. The level name's string id lands in
        // counters[8].
        this.world.loadLevel(Resources.openStream(0x8000009B), 0);
        assertEquals(16, this.world.mapWidth);
        assertEquals(0, this.game.entities[1][0] & 255);
        assertEquals(2, this.game.entities[1][1] >> 13);
        assertEquals(3, this.game.entities[this.game.entityIds[0]][0] & 255);
        assertEquals("Training ground", Resources.getString(this.game.counters[8]));
        assertEquals(1, this.game.counters[0]);
        assertEquals(2, this.game.scripts[this.game.counters[2]][0]);
        assertTrue(this.world.getCellValue(13 * 16 + 13) > 0);
        // The second argument picks the level in the pack; level 6 is 22 cells wide.
        this.world.loadLevel(Resources.openStream(0x8000009B), 6);
        assertEquals(22, this.world.mapWidth);
    }

    @Test
    public void spriteFramesGetTheirOffsetsAndPalette() throws Exception {
        // Kind 26 is the health pickup that load uses; the decoded frame goes into its first
        // sprite slot.
        int slot = this.game.spriteStart[26];
        DataInputStream stream = Resources.openStream(200);
        byte[] palette = this.world.loadPalette(199, 3);
        byte[] png = this.world.decodeSprite(stream, palette, slot, false, false);
        // The x and y offsets are stored in bits 4 to 11 and 12 to 19 of imageFlags with 127
        // added, so a stored 120 gives -7 and a stored 107 gives -20.
        assertEquals(-7, ((this.game.imageFlags[slot] >> 4) & 255) - 127);
        assertEquals(-20, ((this.game.imageFlags[slot] >> 12) & 255) - 127);
        Image image = Image.createImage(png, 0, png.length);
        int[] pixel = new int[1];
        // The body's colour is palette entry 1
        image.getRGB(pixel, 0, 1, 5, 10, 1, 1);
        // Palette entries are three bytes, red, green and blue, so entry 1 is bytes 3 to 5.
        assertEquals((palette[3] & 255) << 16 | (palette[4] & 255) << 8 | palette[5] & 255, pixel[0] & 0xffffff);
        // Decoding the next slot from the same stream with the first flag set yields no PNG.
        assertNull(this.world.decodeSprite(stream, palette, slot + 1, true, false));
    }

    @Test
    public void filterFiveMirrorsAPng() throws Exception {
        DataInputStream stream = Resources.openStream(200);
        // Frame 4 faces left: its nose is on one side only
        byte[] png = null;
        // Frames are read from the stream in order, so frames 0 to 3 are decoded and dropped to
        // reach frame 4.
        for (int frame = 0; frame <= 4; frame++) {
            png = this.world.decodeSprite(stream, this.world.loadPalette(199, 0), this.game.spriteStart[0] + frame, false, false);
        }
        Image image = Image.createImage(png, 0, png.length);
        int width = image.getWidth();
        int[] before = new int[width];
        image.getRGB(before, 0, width, 0, 12, width, 1);
        // applyFilter changes the PNG bytes in place; filter 5 must reverse each row, as checked
        // on row 12.
        this.world.applyFilter(png, 5);
        Image mirrored = Image.createImage(png, 0, png.length);
        int[] after = new int[width];
        mirrored.getRGB(after, 0, width, 0, 12, width, 1);
        for (int x = 0; x < width; x++) {
            assertEquals(before[x], after[width - 1 - x]);
        }
        // The row's two ends differ, so a row left unchanged would fail the mirror check.
        assertFalse(before[0] == before[width - 1]);
    }
}
