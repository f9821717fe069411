/**
 * The sprite table that Family.initArrays lays out into image slots. Row: { frame count | mode,
 * sprite file id (or -1 for no frames), palette file id, palette index (or -2 when the sprite's
 * PNGs carry their own palette) }. Modes: 0 plain, 65536 every frame with a mirrored slot, 131072
 * eight facings from five drawn ones (down, down-left, left, up-left, up; the other three are
 * mirrored), 262144 every frame mirrored. Units share one sprite file, told apart by palette index
 * (their kind); GameWorld.paintEntity picks the row for a kind.
 */
public class CodeTable {

    /**
     * Zero frames and no sprite file: a filler row that keeps every later row at its entry number.
     */
    private static final int[] NONE = { 0, -1, 0, -2 };

    /**
     * A row's position is its entry number, which other code uses directly (7, 8, 9, 11, 34, and
     * 25 + kind for kinds 1 to 8), so rows are only ever replaced, never inserted or removed.
     * GameWorld.tick reads the frame count as word 0 & 0xffff, so the mode flags must stay above
     * bit 15.
     */
    public static int[][] entries = {
        // 0: the player, 2 walking frames for each of the 5 drawn facings
        { 10 | 131072, 200, 199, 0 },
        NONE, NONE, NONE, NONE, NONE,
        // 6: the cloud over a respawned kind 4 unit
        { 4, 206, 199, -2 },
        // 7: hit spark (kind 41), 8: grenade (kind 42), 9: a dead unit
        { 3, 207, 199, -2 },
        { 1, 208, 199, -2 },
        { 1, 209, 199, -2 },
        // 10: the flash over a respawned pickup
        { 4, 210, 199, -2 },
        // 11: fire, drawn half-transparent from the alt images
        { 2, 211, 199, -2 },
        NONE, NONE, NONE, NONE,
        // 16: the cloud over a respawned kind 3 unit
        { 4, 216, 199, -2 },
        // 17: top bar: weapon icons 0 to 2, health tick 3, upgrade icon 4
        { 5, 217, 199, -2 },
        NONE, NONE, NONE, NONE, NONE, NONE,
        // 24: timer icon
        { 4, 224, 199, -2 },
        NONE,
        // 26 to 33: unit kinds 1 to 8
        { 10 | 131072, 200, 199, 1 },
        { 10 | 131072, 200, 199, 2 },
        { 10 | 131072, 200, 199, 3 },
        { 10 | 131072, 200, 199, 4 },
        { 10 | 131072, 200, 199, 5 },
        { 10 | 131072, 200, 199, 6 },
        { 10 | 131072, 200, 199, 7 },
        { 10 | 131072, 200, 199, 8 },
        // 34: objects, one frame for each kind from 9 to 40
        { 32, 234, 199, -2 },
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
        // 52: message portraits 1 to 5
        { 5, 252, 199, -2 },
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
        // 69, 71: the intro's corner images; 70, 72: the same corners as the intro ends
        { 1, 269, 199, -2 },
        { 1, 270, 199, -2 },
        { 1, 271, 199, -2 },
        { 1, 272, 199, -2 }
    };
}
