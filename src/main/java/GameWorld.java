import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level world: the map and its cells, fire, shot tracers, effects and the camera, and their
 * drawing. The view is isometric: map x runs to the screen's lower right and map y to its lower
 * left, so a tile is a 28 x 14 pixel diamond at the default zoom. Positions are in 1/8192 tile,
 * and a cell is y * mapWidth + x.
 */
public class GameWorld {

    // World units per screen pixel along x: a tile (8192) is 14 pixels from its centre to a side
    static final int DEFAULT_ZOOM = 8192 / 14;
    static final int TOP_BAR = 38;
    static final int FLOOR = 0;
    static final int WALL = 1;
    // A wall that an explosion opens
    static final int WEAK_WALL = 2;
    static final int FIRE_TIME = 3000;
    static final int TRACER_TIME = 150;
    static final int SHOT_SOUND = 22;
    static final int BLAST_SOUND = 23;

    public Random random = new Random();
    public int mapWidth;
    public int mapHeight;
    public int zoom = DEFAULT_ZOOM;
    public boolean showHud;
    public int backgroundTint;
    private Family game;
    private byte[] tiles = new byte[0];
    // The script index that stepping on the cell runs, 0 for none
    private byte[] triggers = new byte[0];
    // Milliseconds of fire left in the cell
    private short[] burning = new short[0];
    private short[] firstInCell = new short[0];
    /**
     * Entity ids index these two arrays, so ids must be below 310. An id of 0 ends a cell's list,
     * so entity 0 is never listed.
     */
    private short[] nextInCell = new short[310];
    /**
     * -1 means the entity is in no cell.
     */
    private int[] cellOf = new int[310];
    private int goalCell = -1;
    private int cameraX;
    private int cameraY;
    private int clock;
    // Shot tracers, 5 words each: from x, from y, to x, to y (tiles), ms left
    int[] tracers = new int[8 * 5];
    // Effects, 5 words each: entity id, sprite entry, frame, ms into the frame, mirrored
    private int[] effects = new int[8 * 5];

    public GameWorld(Family game) {
        this.game = game;
        for (int id = 0; id < this.cellOf.length; id++) {
            this.cellOf[id] = -1;
        }
    }

    public int nextRandom() {
        // Drops the sign bit: the result is 0 to 2^31 - 1, so % on it never goes negative.
        return this.random.nextInt() >>> 1;
    }

    /**
     * Reads level `level` of the level pack. Layout, big-endian as DataInputStream reads it, for
     * each level in turn:
     * int length of the rest of the level (so that earlier levels can be skipped);
     * byte width, byte height; width * height tile bytes (0 floor, 1 wall, 2 wall that a blast
     * opens); byte trigger count, each: short cell, byte script index;
     * byte entity count, each: byte kind, byte slot, byte x, byte y, byte extra count, each extra:
     * byte word index, int value or-ed into that word (death script, route, guard settings); the
     * player comes first;
     * byte script count, each (numbered from 1): byte length, that many shorts;
     * byte route count, each (numbered from 1): 5 ints, x, y, width, height (1/8192 tile) and the
     * next route;
     * byte colour count, each an int (tints: background colours, the first one at the start);
     * shorts counters 0 (goal), 1 (failure limit), 2 (opening script), 8 (title string) and 9
     * (description string).
     */
    public void loadLevel(DataInputStream stream, int level) throws Exception {
        this.game.initTables();
        for (int skip = 0; skip < level; skip++) {
            // Each level starts with its own length, so the levels before this one are skipped
            // whole.
            stream.skipBytes(stream.readInt());
        }
        stream.readInt();
        this.mapWidth = stream.readUnsignedByte();
        this.mapHeight = stream.readUnsignedByte();
        int size = this.mapWidth * this.mapHeight;
        this.tiles = new byte[size];
        stream.readFully(this.tiles);
        this.triggers = new byte[size];
        for (int count = stream.readUnsignedByte(); count > 0; count--) {
            int cell = stream.readUnsignedShort();
            // The cell must be below width * height. The byte is kept as read; getCellValue masks
            // it back to 0 to 255.
            this.triggers[cell] = stream.readByte();
        }
        this.burning = new short[size];
        this.firstInCell = new short[size];
        // Old ids lose their cells before the entities are created, so none is unlinked from the
        // last map's lists.
        for (int id = 0; id < this.cellOf.length; id++) {
            this.cellOf[id] = -1;
        }
        for (int count = stream.readUnsignedByte(); count > 0; count--) {
            int kind = stream.readUnsignedByte();
            int slot = stream.readUnsignedByte();
            int x = stream.readUnsignedByte();
            int y = stream.readUnsignedByte();
            int id = this.game.createEntity(kind, slot, x, y);
            for (int extra = stream.readUnsignedByte(); extra > 0; extra--) {
                int word = stream.readUnsignedByte();
                // Or-ed, not stored, so the extras add bits to what createEntity set.
                this.game.entities[id][word] |= stream.readInt();
            }
        }
        int count = stream.readUnsignedByte();
        // Numbered from 1 because a trigger of 0 means no script.
        for (int index = 1; index <= count; index++) {
            int[] script = new int[stream.readUnsignedByte()];
            for (int word = 0; word < script.length; word++) {
                script[word] = stream.readShort();
            }
            this.game.scripts[index] = script;
        }
        count = stream.readUnsignedByte();
        for (int index = 1; index <= count; index++) {
            this.game.templates[index] = new int[5];
            for (int word = 0; word < 5; word++) {
                this.game.templates[index][word] = stream.readInt();
            }
        }
        count = stream.readUnsignedByte();
        for (int index = 0; index < count; index++) {
            this.game.tints[index] = stream.readInt();
        }
        this.game.counters[0] = stream.readShort();
        this.game.counters[1] = stream.readShort();
        this.game.counters[2] = stream.readShort();
        this.game.counters[8] = stream.readShort();
        this.game.counters[9] = stream.readShort();
        this.backgroundTint = this.game.tints[0];
        // Every sprite that play draws is marked for the loading screen: flag nibble 3, or 4 for
        // the fire's half-transparent alt images. The intro's entries stay with the splash.
        for (int entry = 0; entry < 69; entry++) {
            for (int slot = this.game.spriteStart[entry]; slot < this.game.spriteStart[entry] + this.game.spriteFrames[entry]; slot++) {
                if (this.game.images[slot] == null && this.game.altImages[slot] == null) {
                    // Clears the low nibble (-16 is ...fff0) before the mark goes in. Only slots
                    // with no image yet are marked.
                    this.game.imageFlags[slot] &= -16;
                    this.game.imageFlags[slot] |= entry == 11 ? 4 : 3;
                }
            }
        }
    }

    /**
     * Drops what the last level left burning, flying or marked.
     */
    public void clear() {
        this.goalCell = -1;
        // Fresh arrays of the same size: every tracer and effect slot is free again.
        this.tracers = new int[this.tracers.length];
        this.effects = new int[this.effects.length];
        this.burning = new short[this.burning.length];
        this.showHud = false;
        this.zoom = DEFAULT_ZOOM;
    }

    /**
     * The level is in place: the camera goes to the player.
     */
    public void reset() {
        this.clock = 0;
        // tick(0) places the camera on the player without ageing fire, tracers or effects.
        tick(0);
    }

    public int registerEntity(int id) {
        int[] entity = this.game.entities[id];
        removeEntity(id);
        // Positions >> 13 give tiles: x = 20480 is tile 2. A cell outside the map is returned but
        // not listed.
        int cell = (entity[2] >> 13) * this.mapWidth + (entity[1] >> 13);
        if (cell >= 0 && cell < this.firstInCell.length) {
            // Pushed at the head of the cell's list.
            this.nextInCell[id] = this.firstInCell[cell];
            this.firstInCell[cell] = (short) id;
            this.cellOf[id] = cell;
        }
        return cell;
    }

    /**
     * Unlinks the entity from its cell. Its link to the next one stays, so that a walk over the
     * cell that removes the entity it stands on can go on.
     */
    public void removeEntity(int id) {
        int cell = this.cellOf[id];
        if (cell < 0) {
            return;
        }
        if (this.firstInCell[cell] == id) {
            this.firstInCell[cell] = this.nextInCell[id];
        } else {
            // A walk that reaches 0 without a match leaves the lists as they were.
            for (int other = this.firstInCell[cell]; other != 0; other = this.nextInCell[other]) {
                if (this.nextInCell[other] == id) {
                    this.nextInCell[other] = this.nextInCell[id];
                    break;
                }
            }
        }
        this.cellOf[id] = -1;
    }

    public int firstEntityAt(int cell) {
        if (cell < 0 || cell >= this.firstInCell.length) {
            return 0;
        }
        return this.firstInCell[cell];
    }

    public int nextEntityInCell(int id) {
        return this.nextInCell[id];
    }

    /**
     * A solid object (an object kind whose stat field 1 is 1) stands in the cell.
     */
    public boolean isCellOccupied(int cell) {
        for (int id = firstEntityAt(cell); id != 0; id = this.nextInCell[id]) {
            int kind = this.game.entities[id][0] & 255;
            if (kind >= 9 && kind < 41 && this.game.unitStats[kind][1] == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isBlocked(int cell) {
        // A cell outside the map counts as blocked.
        if (cell < 0 || cell >= this.tiles.length) {
            return true;
        }
        // Any tile but floor blocks, the weak wall too.
        return this.tiles[cell] != FLOOR || isCellOccupied(cell);
    }

    public int getCellValue(int cell) {
        if (cell < 0 || cell >= this.triggers.length) {
            return 0;
        }
        // Masked because the script index is kept as a signed byte: 200 reads back as 200, not
        // -56.
        return this.triggers[cell] & 255;
    }

    public void clearCell(int cell) {
        if (cell >= 0 && cell < this.triggers.length) {
            this.triggers[cell] = 0;
        }
    }

    /**
     * The burning cells among the cell and its eight neighbours.
     */
    public int countNeighbours(int cell) {
        if (cell < 0 || cell >= this.burning.length) {
            return 0;
        }
        int x = cell % this.mapWidth;
        int y = cell / this.mapWidth;
        int count = 0;
        for (int ny = y - 1; ny <= y + 1; ny++) {
            for (int nx = x - 1; nx <= x + 1; nx++) {
                // The cell itself is counted too, and neighbours off the map are left out.
                if (nx >= 0 && ny >= 0 && nx < this.mapWidth && ny < this.mapHeight && this.burning[ny * this.mapWidth + nx] > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * An explosion over the square of radius r around (x, y): it opens the weak walls in it and
     * sets its floor burning.
     */
    public void markArea(int x, int y, int r) {
        for (int ny = y - r; ny <= y + r; ny++) {
            for (int nx = x - r; nx <= x + r; nx++) {
                if (nx >= 0 && ny >= 0 && nx < this.mapWidth && ny < this.mapHeight) {
                    int cell = ny * this.mapWidth + nx;
                    // A weak wall opens first, so the same cell then burns. Plain walls neither
                    // open nor burn.
                    if (this.tiles[cell] == WEAK_WALL) {
                        this.tiles[cell] = FLOOR;
                    }
                    if (this.tiles[cell] == FLOOR) {
                        // Set to FIRE_TIME, not added, so a second blast restarts the fire at 3000
                        // ms.
                        this.burning[cell] = FIRE_TIME;
                    }
                }
            }
        }
        this.game.playSoundEffect(BLAST_SOUND);
    }

    public void markTile(int x, int y) {
        this.goalCell = y * this.mapWidth + x;
    }

    /**
     * A shot's tracer from (fx, fy) towards (tx, ty), cut short before the first blocked cell.
     */
    public void sweepPath(int tx, int ty, int fx, int fy) {
        int dx = Math.abs(tx - fx);
        int dy = Math.abs(ty - fy);
        int sx = tx > fx ? 1 : -1;
        int sy = ty > fy ? 1 : -1;
        // A Bresenham walk over cells from (fx, fy); the starting cell is never checked.
        int error = dx - dy;
        int x = fx;
        int y = fy;
        int endX = fx;
        int endY = fy;
        while (x != tx || y != ty) {
            // Twice the error, compared against -dy and dx, decides whether x, y or both step.
            int twice = error << 1;
            if (twice > -dy) {
                error -= dy;
                x += sx;
            }
            if (twice < dx) {
                error += dx;
                y += sy;
            }
            if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight || isBlocked(y * this.mapWidth + x)) {
                break;
            }
            // If the first step is blocked, the tracer stays at its start and has no length.
            endX = x;
            endY = y;
        }
        // With all 8 slots busy the tracer is dropped, but the sound still plays.
        for (int index = 0; index < this.tracers.length; index += 5) {
            if (this.tracers[index + 4] <= 0) {
                this.tracers[index] = fx;
                this.tracers[index + 1] = fy;
                this.tracers[index + 2] = endX;
                this.tracers[index + 3] = endY;
                this.tracers[index + 4] = TRACER_TIME;
                break;
            }
        }
        this.game.playSoundEffect(SHOT_SOUND);
    }

    public void spawnEffect(int id, int entry, int frame, boolean mirrored) {
        // With all 8 slots busy the effect is dropped.
        for (int index = 0; index < this.effects.length; index += 5) {
            if (this.effects[index] == 0) {
                this.effects[index] = id;
                this.effects[index + 1] = entry;
                this.effects[index + 2] = frame;
                this.effects[index + 3] = 0;
                this.effects[index + 4] = mirrored ? 1 : 0;
                break;
            }
        }
    }

    public void tick(int elapsed) {
        this.clock += elapsed;
        for (int cell = 0; cell < this.burning.length; cell++) {
            if (this.burning[cell] > 0) {
                // Clamped at 0. The short cast holds because a cell never exceeds FIRE_TIME.
                this.burning[cell] = (short) Math.max(0, this.burning[cell] - elapsed);
            }
        }
        for (int index = 0; index < this.tracers.length; index += 5) {
            this.tracers[index + 4] -= elapsed;
        }
        // Effects show each frame for 100 ms and end after the entry's last frame
        for (int index = 0; index < this.effects.length; index += 5) {
            if (this.effects[index] != 0) {
                this.effects[index + 3] += elapsed;
                // A long frame can step several frames: 250 ms moves 2 frames on and leaves 50 ms.
                while (this.effects[index + 3] >= 100) {
                    this.effects[index + 3] -= 100;
                    this.effects[index + 2]++;
                }
                // The frame count is the low 16 bits of the entry's first word. An effect also
                // ends when its entity is gone.
                if (this.effects[index + 2] >= (CodeTable.entries[this.effects[index + 1]][0] & 0xffff) || this.game.entities[this.effects[index]] == null) {
                    this.effects[index] = 0;
                }
            }
        }
        // The camera follows the player and stays over the map
        int[] player = this.game.entities[1];
        if (player != null) {
            // Clamped to 0 .. mapWidth << 13, the map's far edge in world units.
            this.cameraX = Math.max(0, Math.min(this.mapWidth << 13, player[1]));
            this.cameraY = Math.max(0, Math.min(this.mapHeight << 13, player[2]));
        }
    }

    private int viewTop() {
        return this.showHud ? 0 : TOP_BAR;
    }

    private int screenX(int wx, int wy) {
        // Map x and y both step 8192 / zoom pixels sideways, in opposite directions: one tile at
        // the default zoom is 8192 / 585 = 14 pixels.
        return (wx - wy - (this.cameraX - this.cameraY)) / this.zoom + (this.game.screenWidth >> 1);
    }

    private int screenY(int wx, int wy) {
        // Vertically it moves at half that rate, 7 pixels a tile, so the diamond is 28 x 14. The
        // shift binds after the sum, so the camera sits at the middle of the view below viewTop.
        return (wx + wy - (this.cameraX + this.cameraY)) / (this.zoom << 1) + (this.game.screenHeight + viewTop() >> 1);
    }

    public void paint(Graphics graphics) {
        int top = viewTop();
        int width = this.game.screenWidth;
        int height = this.game.screenHeight;
        graphics.setClip(0, top, width, height - top);
        graphics.setColor(0);
        graphics.fillRect(0, top, width, height - top);
        Image[] images = this.game.images;
        // Floors first, back to front, then walls and what stands in the cells, so nearer things
        // cover farther ones
        for (int pass = 0; pass < 2; pass++) {
            // depth is x + y, a diagonal of cells on one screen row. Diagonals are drawn from the
            // far top to the near bottom.
            for (int depth = 0; depth < this.mapWidth + this.mapHeight - 1; depth++) {
                // x is limited so that y = depth - x stays inside the map.
                for (int x = Math.max(0, depth - this.mapHeight + 1); x <= Math.min(this.mapWidth - 1, depth); x++) {
                    int y = depth - x;
                    int cell = y * this.mapWidth + x;
                    int sx = screenX(x << 13, y << 13);
                    int sy = screenY(x << 13, y << 13);
                    // Cells whose drawing can't reach the screen are skipped; the margins leave
                    // room for sprites that stand above their cell.
                    if (sx < -40 || sx > width + 40 || sy < top - 60 || sy > height + 20) {
                        continue;
                    }
                    if (pass == 0) {
                        paintFloor(graphics, cell, sx, sy);
                    } else {
                        // Slots 11 and 12 (10 + tile) hold the wall and weak wall images. They are
                        // drawn bottom-centred (anchor 33) on the diamond's lower corner.
                        if (this.tiles[cell] != FLOOR && images[10 + this.tiles[cell]] != null) {
                            Image wall = images[10 + this.tiles[cell]];
                            graphics.drawImage(wall, sx, sy + 14, 33);
                        }
                        for (int id = this.firstInCell[cell]; id != 0; id = this.nextInCell[id]) {
                            paintEntity(graphics, id);
                        }
                    }
                }
            }
        }
        // Effects over the entities they play on, then tracers
        for (int index = 0; index < this.effects.length; index += 5) {
            int[] entity;
            if (this.effects[index] != 0 && (entity = this.game.entities[this.effects[index]]) != null) {
                int slot = this.game.spriteStart[this.effects[index + 1]] + this.effects[index + 2];
                drawSprite(graphics, slot, images, screenX(entity[1], entity[2]), screenY(entity[1], entity[2]));
            }
        }
        graphics.setColor(0x00FFFF80);
        for (int index = 0; index < this.tracers.length; index += 5) {
            if (this.tracers[index + 4] > 0) {
                // Tracers hold tiles: + 4096 (half a tile) puts the ends at cell centres, and the
                // line is raised 8 pixels.
                int fx = (this.tracers[index] << 13) + 4096;
                int fy = (this.tracers[index + 1] << 13) + 4096;
                int tx = (this.tracers[index + 2] << 13) + 4096;
                int ty = (this.tracers[index + 3] << 13) + 4096;
                graphics.drawLine(screenX(fx, fy), screenY(fx, fy) - 8, screenX(tx, ty), screenY(tx, ty) - 8);
            }
        }
    }

    private void paintFloor(Graphics graphics, int cell, int sx, int sy) {
        if (this.tiles[cell] == FLOOR) {
            graphics.setColor(this.backgroundTint);
            // Two triangles make the diamond: top corner at (sx, sy), sides 14 pixels out at sy +
            // 7, bottom at sy + 14.
            graphics.fillTriangle(sx - 14, sy + 7, sx, sy, sx + 14, sy + 7);
            graphics.fillTriangle(sx - 14, sy + 7, sx, sy + 14, sx + 14, sy + 7);
            if (this.game.images[10] != null) {
                graphics.drawImage(this.game.images[10], sx, sy, 17);
            }
        }
        // Bit 9 of the clock: the goal outline shows for 512 ms, then hides for 512.
        if (cell == this.goalCell && (this.clock & 512) == 0) {
            graphics.setColor(0x00FF2020);
            graphics.drawLine(sx - 14, sy + 7, sx, sy);
            graphics.drawLine(sx, sy, sx + 14, sy + 7);
            graphics.drawLine(sx + 14, sy + 7, sx, sy + 14);
            graphics.drawLine(sx, sy + 14, sx - 14, sy + 7);
        }
        if (this.burning[cell] > 0) {
            // Two fire frames from the alt images, swapped every 128 ms.
            int slot = this.game.spriteStart[11] + ((this.clock >> 7) & 1);
            Image flame = this.game.altImages[slot];
            if (flame != null) {
                graphics.drawImage(flame, sx, sy + 12, 33);
            }
        }
    }

    /**
     * An entity's frame: units and the player by facing, two walking frames on word 8's clock,
     * and the body once dead; objects one frame each; the short-lived effects by age.
     */
    private void paintEntity(Graphics graphics, int id) {
        int[] entity = this.game.entities[id];
        if (entity == null) {
            return;
        }
        int kind = entity[0] & 255;
        int slot;
        if (kind < 9) {
            // With no bits set in 0xff0000, the sprite of entry 9 is drawn.
            if ((entity[0] & 0xff0000) == 0) {
                slot = this.game.spriteStart[9];
            } else {
                int entry = kind == 0 ? 0 : 25 + kind;
                // Two slots per facing, then the walking frame, which flips every 150 ms of word
                // 8: facing 3 at 320 ms gives offset 6 + (320 / 150 & 1) = 6.
                slot = this.game.spriteStart[entry] + ((entity[3] & 7) << 1) + ((entity[8] & 0xffff) / 150 & 1);
            }
        } else if (kind < 41) {
            slot = this.game.spriteStart[34] + kind - 9;
        } else if (kind == 41) {
            // Frames 0 to 2, one per 75 below 220 in entity[0] >> 8: a value of 100 gives 120 / 75
            // = frame 1.
            slot = this.game.spriteStart[7] + Math.min(2, Math.max(0, 220 - (entity[0] >> 8)) / 75);
        } else {
            slot = this.game.spriteStart[8];
        }
        int sx = screenX(entity[1], entity[2]);
        int sy = screenY(entity[1], entity[2]);
        drawSprite(graphics, slot, this.game.images, sx, sy);
        if (id == this.game.nearestId) {
            graphics.setColor(this.game.targetPriority == 2 ? 0x00FF3030 : 0x00FFFF00);
            graphics.drawRect(sx - 9, sy - 26, 18, 28);
        }
    }

    // Draws a slot's image with its offsets from imageFlags, anchored at a point on the floor
    private void drawSprite(Graphics graphics, int slot, Image[] images, int sx, int sy) {
        Image image = images[slot];
        if (image != null) {
            int flags = this.game.imageFlags[slot];
            // The stored offsets carry +127, which is taken off here: a field of 117 moves the
            // image 10 pixels left. Anchor 20 is TOP | LEFT.
            graphics.drawImage(image, sx + ((flags >> 4) & 255) - 127, sy + ((flags >> 12) & 255) - 127, 20);
        }
    }

    /**
     * The whole map scaled to the screen below the top bar, in the same orientation, with the
     * player, the units in sight and the goal, and the level's texts under it.
     */
    public void drawOverlay(Graphics graphics) {
        int width = this.game.screenWidth;
        int height = this.game.screenHeight;
        graphics.setClip(0, TOP_BAR, width, height - TOP_BAR);
        graphics.setColor(0);
        graphics.fillRect(0, TOP_BAR, width, height - TOP_BAR);
        // The map spans sum half tiles across. A 176-pixel screen with a 20 + 20 map gives half =
        // (168 << 4) / 40 = 67, about 4.2 pixels.
        int sum = this.mapWidth + this.mapHeight;
        // half a tile's width in pixels, in 1/16 pixel
        int half = ((width - 8) << 4) / sum;
        int left = width >> 1;
        int top = TOP_BAR + 4;
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                int cell = y * this.mapWidth + x;
                int sx = left + ((x - y) * half >> 4);
                // Rows step at half the horizontal rate, which keeps the 2:1 diamond.
                int sy = top + ((x + y) * half >> 5);
                int color = this.backgroundTint;
                if (this.tiles[cell] == WALL) {
                    color = 0x00404040;
                } else if (this.tiles[cell] == WEAK_WALL) {
                    color = 0x00806040;
                }
                if (cell == this.goalCell) {
                    color = 0x00FF2020;
                }
                graphics.setColor(color);
                int h = half >> 4;
                graphics.fillTriangle(sx - h, sy + (h >> 1), sx, sy, sx + h, sy + (h >> 1));
                graphics.fillTriangle(sx - h, sy + (h >> 1), sx, sy + h, sx + h, sy + (h >> 1));
            }
        }
        // Ids 1 to 299; id 1 is drawn white as the player.
        for (int id = 1; id < 300; id++) {
            int[] entity = this.game.entities[id];
            // Only kinds below 9 with bits set in 0xff0000 of entity[0], and with 1 in the top
            // four bits of entity[5].
            if (entity != null && (entity[0] & 255) < 9 && (entity[0] & 0xff0000) != 0 && (entity[5] & 0xf0000000) == 268435456) {
                int x = entity[1];
                int y = entity[2];
                graphics.setColor(id == 1 ? 0x00FFFFFF : 0x00FF4040);
                // World units >> 13 give tiles and >> 4 undoes the 1/16 pixel, hence >> 17. Rows
                // take one more shift.
                graphics.fillRect(left + ((x - y) * half >> 17) - 1, top + ((x + y) * half >> 18) - 1, 3, 3);
            }
        }
        graphics.setClip(0, 0, width, height);
        // The text starts 8 pixels below the map's lowest point.
        this.game.drawText(graphics, top + (sum * half >> 5) + 8, true, 0x00FFFFFF);
    }

    public void drawIcon(int frame, int x, int y, int entry, Graphics graphics) {
        Image image = this.game.images[this.game.spriteStart[entry] + frame];
        if (image != null) {
            graphics.drawImage(image, x, y, 33);
        }
    }

    /**
     * The band behind the intro and the menu: rows of the core tiles (slots 10 to 12), scrolled
     * left by scroll / zoom pixels, or right when mirrored.
     */
    public void drawLayer(Graphics graphics, int rows, int scroll, int x, int y, boolean mirrored, Image[] images) {
        int shift = scroll / this.zoom;
        if (mirrored) {
            shift = -shift;
        }
        int width = this.game.screenWidth;
        // Floor division: a shift of -5 gives column0 -1 and offset 23, not 0 and -5.
        int column0 = shift / 28;
        int offset = shift % 28;
        if (offset < 0) {
            offset += 28;
            column0--;
        }
        for (int row = 0; row < rows; row++) {
            for (int column = -1; column * 28 - offset < width + 28; column++) {
                int tile = column0 + column;
                // A fixed scatter of walls over the floor
                int pick = (tile * 7 + row * 13) & 15;
                int slot = pick < 2 ? 11 : (pick < 3 ? 12 : 10);
                if (images[slot] != null) {
                    // Odd rows move half a tile right, and rows are 7 pixels apart, so the rows
                    // interlock.
                    int sx = x + column * 28 - offset + ((row & 1) * 14);
                    graphics.drawImage(images[slot], sx, y + row * 7 + (slot == 10 ? 0 : 14), slot == 10 ? 17 : 33);
                }
            }
        }
    }

    /**
     * One palette of a palette file: byte colours per palette, then the palettes' RGB triples.
     */
    public byte[] loadPalette(int file, int index) {
        byte[] data = Resources.readBytes(file);
        // data[0] is read unsigned. A palette of 16 colours is 48 bytes, so palette index 2 starts
        // at byte 97.
        int length = (data[0] & 255) * 3;
        byte[] palette = new byte[length];
        System.arraycopy(data, 1 + index * length, palette, 0, length);
        return palette;
    }

    /**
     * Reads one frame of a sprite file: byte x offset, byte y offset (of the image's corner from
     * the entity's foot), unsigned short length, then the PNG. The offsets go into
     * imageFlags[slot], x in bits 4 to 11 and y in bits 12 to 19, each plus 127. A paletted
     * sprite's PNG has no PLTE chunk: the palette is put in after IHDR. With skip the frame is
     * passed over and null returned.
     */
    public byte[] decodeSprite(DataInputStream stream, byte[] palette, int slot, boolean skip, boolean noPalette) {
        try {
            int dx = stream.readByte();
            int dy = stream.readByte();
            int length = stream.readUnsignedShort();
            // Keeps the low nibble and the bits from 20 up; only the offset fields are replaced.
            this.game.imageFlags[slot] &= 0xfff0000f;
            // The + binds before the &: an offset of -10 is stored as 117.
            this.game.imageFlags[slot] |= (dx + 127 & 255) << 4 | (dy + 127 & 255) << 12;
            if (skip) {
                // With skip, the offsets are still stored and the stream moves past the frame.
                stream.skipBytes(length);
                return null;
            }
            byte[] png = new byte[length];
            stream.readFully(png);
            if (noPalette) {
                return png;
            }
            // Signature (8) and IHDR (25) come first
            byte[] result = new byte[length + palette.length + 12];
            // 33 = 8 (signature) + 4 length + 4 type + 13 data + 4 CRC of IHDR. PLTE has to come
            // before IDAT.
            System.arraycopy(png, 0, result, 0, 33);
            writeInt(result, 33, palette.length);
            result[37] = 'P';
            result[38] = 'L';
            result[39] = 'T';
            result[40] = 'E';
            System.arraycopy(palette, 0, result, 41, palette.length);
            // The CRC covers the chunk type and its data, not its length.
            writeInt(result, 41 + palette.length, crc(result, 37, palette.length + 4));
            System.arraycopy(png, 33, result, 45 + palette.length, length - 33);
            return result;
        } catch (Exception e1) {
            // On a read error null is returned, but the offsets may already have been written.
            return null;
        }
    }

    /**
     * Filter 5 mirrors the PNG left to right in place, the one filter the game asks for. Sprite
     * PNGs are 8-bit indexed colour, every row with filter type 0, in one IDAT whose zlib data
     * is in stored (uncompressed) blocks, so each row's bytes can be reversed where they lie;
     * the Adler-32 and the chunk's CRC are then made anew.
     */
    public void applyFilter(byte[] png, int filter) {
        // IHDR's data starts at byte 16, width first.
        int width = readInt(png, 16);
        int offset = 8;
        while (offset < png.length) {
            int length = readInt(png, offset);
            if (png[offset + 4] == 'I' && png[offset + 5] == 'D' && png[offset + 6] == 'A' && png[offset + 7] == 'T') {
                int start = offset + 8;
                int end = start + length;
                // Each row is a filter byte and then width pixels in the inflated data
                int rowLength = width + 1;
                int total = 0;
                // Skips the 2-byte zlib header and stops before the 4-byte Adler-32. Each stored
                // block is a header byte, LEN and NLEN, then LEN bytes.
                for (int block = start + 2; block < end - 4; block += 5 + blockLength(png, block)) {
                    total += blockLength(png, block);
                }
                for (int row = 0; row + rowLength <= total; row += rowLength) {
                    // Starts after the row's filter byte, which stays where it is.
                    for (int left = row + 1, right = row + width; left < right; left++, right--) {
                        int a = rawIndex(png, start, left);
                        int b = rawIndex(png, start, right);
                        byte swap = png[a];
                        png[a] = png[b];
                        png[b] = swap;
                    }
                }
                // Adler-32 of the new inflated data, modulo 65521 as zlib defines it.
                int s1 = 1;
                int s2 = 0;
                for (int index = 0; index < total; index++) {
                    s1 = (s1 + (png[rawIndex(png, start, index)] & 255)) % 65521;
                    s2 = (s2 + s1) % 65521;
                }
                writeInt(png, end - 4, s2 << 16 | s1);
                // Written last because the Adler-32 lies inside the chunk data that the CRC
                // covers.
                writeInt(png, end, crc(png, offset + 4, length + 4));
                return;
            }
            offset += length + 12;
        }
    }

    private static int blockLength(byte[] png, int block) {
        return (png[block + 1] & 255) | (png[block + 2] & 255) << 8;
    }

    // The index in png of byte `raw` of the inflated data, walking the stored blocks
    private static int rawIndex(byte[] png, int start, int raw) {
        int block = start + 2;
        // raw must be below the blocks' total, else the walk runs past the data.
        while (raw >= blockLength(png, block)) {
            raw -= blockLength(png, block);
            block += 5 + blockLength(png, block);
        }
        return block + 5 + raw;
    }

    /**
     * The half-transparent image of an alt slot.
     */
    public Image buildImage(byte[] png) {
        Image image = Image.createImage(png, 0, png.length);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        for (int index = 0; index < argb.length; index++) {
            // Halves the alpha: >>> 25 keeps the top 7 bits, so 255 becomes 127 and 0 stays 0.
            argb[index] = (argb[index] >>> 25) << 24 | argb[index] & 0xffffff;
        }
        return Image.createRGBImage(argb, width, height, true);
    }

    private static int[] crcTable;

    static int crc(byte[] data, int start, int length) {
        // The PNG CRC-32 table, built on first use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int index = start; index < start + length; index++) {
            // Bytes are signed in Java, but the & 255 after the xor still picks the right entry.
            c = crcTable[(c ^ data[index]) & 255] ^ (c >>> 8);
        }
        return ~c;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        // Big-endian, as PNG stores its integers.
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
