/*
 * Runs a tile-based action game on a MIDP device: a splash sequence, a level loader, the play
 * loop, dialogue, end-of-level, challenge-results and final screens. The screen field selects
 * which of these runs, and a nonzero nextScreen is applied through enterScreen at the start of the
 * next updateGame. Key events only record an action, which processKeyAction applies on the next
 * step of the current screen. Entities live in the shared entities array as packed int words, and
 * updateEntities moves them through numbered states using stepEntity, moveEntity, updateAwareness,
 * tryTarget and damageEntity, while GameWorld holds the map and the per-cell entity lists. Level
 * scripts in scripts drive dialogue, objectives and map changes through runCommand and
 * runScriptQueue, and progress, kill count, play time and best score go to two record stores
 * through SaveStore.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Uses screenWidth, screenHeight, music, sound, display and menu from GameMIDlet throughout.
 * Entity state values such as 131072 are a state number shifted into bits 16-23 of word 0 (131072
 * is state 2, 589824 is state 9), and the mask -16711681 clears that byte before a new state is
 * ORed in.
 */
public class Family extends GameMIDlet implements GameEventListener {

    /**
     * Splash step: 0 arms the logo timer, 1 shows the logo, 2 runs the animated scene until
     * countdown reaches zero, after which updateSplash returns to 0.
     */
    private int phase;
    /**
     * Time on the now clock given to updateSplash at which the logo step ends, 2000 ms after it
     * began.
     */
    private int phaseTimer = -1;
    /**
     * Set by every key press. It ends the logo step early and is cleared when step 1 or step 2
     * ends.
     */
    private boolean skipRequested;
    private Image logoImage;
    private Image bottomRightImage;
    private Image topLeftImage;
    private Image topRightImage;
    private Image barImage;
    /**
     * Milliseconds left in the animated splash, starting at 6950. drawSplashScene ties its shake,
     * slide-in and bar animation to fixed points on this countdown, and a key press in step 2 cuts
     * it to 150.
     */
    private int countdown;
    /**
     * Set while the splash needs painting. Step 1 paints once and clears it; step 2 sets it again
     * after each paint so every frame redraws.
     */
    private boolean redrawPending;
    /**
     * Request read by dismissMenu: 0 none, 1 or 2 picks which menu is made visible after
     * primaryCommand is removed.
     */
    private int pendingCommand = 0;
    private Command primaryCommand;
    private Command secondaryCommand;
    private Image commandIcon = Resources.loadImage(-2147483646);
    /**
     * Copied from SaveStore flag 3 by refreshSettings, where 0 means on; also gates every music
     * call in this class.
     */
    private boolean musicOn;
    /**
     * Copied from SaveStore flag 0 by refreshSettings, where 0 means on; playSoundEffect checks it
     * before each effect.
     */
    public boolean soundOn;
    /**
     * Horizontal scroll of layer 7 in drawScroll. It grows by three per elapsed millisecond in the
     * splash and in onIdleTick.
     */
    private int scrollOffset;
    private long lastFrameTime;
    private GameWorld world;
    public Image[] images;
    public Image[] altImages;
    /**
     * Per image slot: the low nibble is the load state (1 loaded by this class, 3 or more wanted,
     * 4 built into altImages through buildImage), and bits 4-11 hold a horizontal draw offset
     * stored with a bias of 127. Slot 0 doubles as the level loader's step: -1 just entered, 0
     * load the level data, 1 level data loaded.
     */
    public int[] imageFlags;
    /**
     * counters[0] and counters[1] are the targets that counters[5] and counters[6] count up to in
     * runCommand opcode 3. counters[7] is the saved progress value passed to loadLevel and
     * playMusic, counters[2] a script run when play opens, and counters[8] and counters[9] the
     * string keys wrapped by drawText.
     */
    public int[] counters;
    /**
     * Dialogue list taken from a script row: each even index holds a speaker number and the next
     * index a string id. While dialogue shows, loadProgress points at the string of the current
     * pair.
     */
    public int[] messageIds;
    /**
     * Script indexes run in order by runScriptQueue; a 0 entry ends the queue, so script 0 cannot
     * be queued.
     */
    private int[] scriptQueue;
    /**
     * Position in scriptQueue, or -1 when no queue waits on a dialogue to finish.
     */
    private int scriptIndex;
    /**
     * For unit kinds 0-8: [0] max hit points, [1] speed for stepEntity, [2] range that starts and
     * ends a chase, [3] range that starts an attack, [4] attack cooldown in ms, [5] damage, [6] 0
     * quarters knockback time, [7] 1 allows a priority-2 hit. For kinds 9-40, [2] of 1 lists the
     * object in spawnIds and [3] above 0 sizes the markArea call on its death.
     */
    public int[][] unitStats;
    /**
     * Per weapon tier: [0] targeting range, [1] fire cooldown and the threat each shot adds, [2]
     * damage, [3] threat above which shots at units may miss, [4] knockback speed, [5] knockback
     * ms per damage point.
     */
    public int[][] tierStats;
    /**
     * Script rows read by runCommand: [0] is the opcode and the remaining words its arguments.
     */
    public int[][] scripts;
    /**
     * Patrol rectangles used in state 3: [0] and [1] a corner, [2] and [3] a size, all in 1/8192
     * tiles, and [4] the next template index or 0.
     */
    public int[][] templates;
    /**
     * Entity ids of units by slot, 0 marking an empty slot. In challenge mode the guard at
     * guardIds[i] respawns its unit into entityIds[i], so the two arrays share slot numbers.
     */
    public int[] entityIds;
    /**
     * Ids of objects of kinds 9-40 whose unitStats[kind][2] is 1; the first spawnCount entries are
     * scanned for visibility, targeting and crowding each step.
     */
    private int[] spawnIds;
    /**
     * Ids of kind 38 and 39 objects by slot; only read in challenge mode.
     */
    private int[] guardIds;
    /**
     * Background tint values chosen by runCommand opcode 6.
     */
    public int[] tints;
    public int spawnCount;
    // Per entity: [0] kind (low byte), hit points (bits 8-15) and state (bits 16-23); [1], [2] position in 1/8192 tiles
    public int[][] entities;
    /**
     * Id of the screen that updateGame and paintScene run now.
     */
    private int screen;
    /**
     * Screen to switch to; enterScreen applies it at the start of the next updateGame and resets
     * it to 0.
     */
    private int nextScreen;
    /**
     * Shared cursor: the next image slot on the loading screen, the current message string index
     * on the dialogue screen, and fade milliseconds on the final screen 15.
     */
    private int loadProgress;
    private int sceneTimer;
    /**
     * 94 plus the current speaker number; selects the speaker line's string and the portrait drawn
     * in the dialogue box.
     */
    private int messageCode;
    /**
     * Milliseconds gathered since the last logic step; most screens step once it passes 50 and
     * then reset it.
     */
    private int frameTicks;
    private boolean needsRepaint;
    private boolean fullRepaint;
    /**
     * When set, the next level load drops the images of every slot from 2 on whose load state is
     * 1.
     */
    private boolean resetImages;
    /**
     * Challenge points for the next kill; starts at 100 and grows by 10 per kill.
     */
    private int scoreStep;
    private int score;
    private int kills;
    /**
     * Wall-clock milliseconds spent in updateEntities, saved with progress and shown on the final
     * screen.
     */
    private long playTime;
    /**
     * Highest challenge score, kept in record e and replaced only when a challenge round ends
     * above it.
     */
    private int bestScore;
    /**
     * Asks the dialogue screen to repaint its box on the next paint; paintScene clears it and sets
     * it again while the box is still opening.
     */
    private boolean introPending;
    /**
     * Frame counter for the four-frame icon at the tip of the time bar.
     */
    private int animTick;
    /**
     * Milliseconds since the transition screen 3 was entered; drives the wipe and the 1000 ms
     * exit.
     */
    private int stateTimer;
    /**
     * Entity the player's next shot hits, chosen by tryTarget; 0 means none and makes the shot
     * sweep along the player's facing.
     */
    public int nearestId;
    /**
     * Distance of nearestId, or Integer.MAX_VALUE when none; tryTarget only replaces a target with
     * one at or below this distance.
     */
    public int nearestDist;
    /**
     * Milliseconds until threat resets, refilled by each player shot.
     */
    public int alertTimer;
    /**
     * Sum of the cooldowns of recent player shots; compared with tierStats[tier][3] to allow
     * misses.
     */
    public int threat;
    /**
     * 1 for an ordinary target, 2 when the target was caught unaware; damageEntity turns a player
     * hit with priority 2 into 500 damage.
     */
    public int targetPriority;
    /**
     * Wall-clock milliseconds since the last crowding and countdown pass, which runs once this
     * exceeds 500.
     */
    private int logicTicks;
    private int visibilityTicks;
    /**
     * Milliseconds since an end screen was entered; entities stop at 1000, the title shows after
     * 1000 and the subtitle and exit key after 2000.
     */
    private int endTimer;
    /**
     * Cell of the object the upgrade was used on; when timeRemaining runs out in story mode
     * markArea runs there and targetEntity is removed.
     */
    private int targetX;
    private int targetY;
    private int targetEntity;
    /**
     * 0 when the transition screen closes onto a reload or the final screen, 1 when it opens onto
     * play.
     */
    private int gameMode;
    /**
     * Id of the most recent kind 7 unit, or 0; tryTarget points its word 9 at new targets.
     */
    private int baseEntity;
    /**
     * Visible units in state 5 or 8 counted during the last visibility pass; sets the odds in
     * enemy hit rolls and when tryTarget retargets baseEntity.
     */
    private int hitStreak;
    /**
     * 1 paints the hit-point bar white after a heal, 2 red after damage.
     */
    private int flashColor;
    private int flashTimer;
    /**
     * Action that processKeyAction applies; 12 is the no-action value.
     */
    private int lastAction;
    private int releasedAction;
    /**
     * Number of keys recorded as held; entries beyond 128 are counted but not stored.
     */
    private int keyHistoryLength;
    /**
     * Distance within which units count as visible, set at level load from the screen size.
     */
    private int scanRange;
    public boolean challengeMode;
    /**
     * Wrapped text lines for the end and final screens, built by enterScreen.
     */
    private String[] titleLines;
    private String[] subtitleLines;
    /**
     * Set by runCommand opcode 3 with argument 2 and spent when the player walks onto a kind 28
     * object.
     */
    private boolean hasUpgrade;
    /**
     * Milliseconds shown on the time bar; its full length is 180000 in challenge mode and 10000
     * otherwise. Runs down in the 500 ms logic pass.
     */
    public int timeRemaining;
    /**
     * Set when a kind 2 unit is hit or spots the player while alerted; while set, kind 2 reacts
     * even when the player has no weapon drawn.
     */
    public boolean towerAlerted;
    /**
     * First image slot of each CodeTable entry.
     */
    public short[] spriteStart;
    /**
     * Slot count of each entry, including mirrored copies.
     */
    public short[] spriteFrames;
    /**
     * Set when a key press was recorded and not yet handled; processKeyAction clears it.
     */
    private boolean actionPending;
    /**
     * False between a recorded press and its handling, so presses in that gap are ignored and
     * flushInput waits.
     */
    private boolean acceptingInput;
    /**
     * Set by a key release; the next step calls flushInput.
     */
    private boolean releasePending;
    /**
     * Actions of held keys in press order, used by onKeyReleased to fall back to a key still held.
     */
    private byte[] keyHistory;
    private Image loadingLogo;
    private String[] hudTopLines;
    private String[] hudBottomLines;
    private Image progressFull;
    private Image progressEmpty;
    private Image cornerImage;
    /**
     * Cell offsets by facing as x,y pairs: row 0 reaches 3 or 4 cells, row 1 2 or 3. Facing 0 is
     * +x+y, 1 +y, 2 -x+y, 3 -x, 4 -x-y, 5 -y, 6 +x-y and 7 +x, the same order stepEntity and
     * isInDirection use.
     */
    private static byte[][] directionOffsets = {
        { 3, 3, 0, 4, -3, 3, -4, 0, -3, -3, 0, -4, 3, -3, 4, 0 },
        { 2, 2, 0, 3, -2, 2, -3, 0, -2, -2, 0, -3, 2, -2, 3, 0 }
    };
    private byte[] palette;
    private DataInputStream imageStream;

    /**
     * Lays out the image slot table and allocates the fixed-size arrays. Each CodeTable entry gets
     * a run of slots in order, so every slot index stays fixed for the whole run and all image
     * arrays are sized to the total.
     */
    protected final void initArrays() {
        // Slots 0 to 16 are single images that advanceLoading loads one at a time; sprite entries
        // start at 17.
        int nextSprite = 17;
        this.spriteStart = new short[CodeTable.entries.length];
        this.spriteFrames = new short[CodeTable.entries.length];
        for (int index = 0; index < CodeTable.entries.length; index++) {
            int[] entry = CodeTable.entries[index];
            this.spriteStart[index] = (short) nextSprite;
            int frames = 0;
            // An entry whose file id in entry[1] is -1 gets zero slots.
            if (entry[1] != -1) {
                frames = entry[0] & 0xffff;
                int mode;
                // The high half of entry[0] adds mirrored slots: mode 65536 doubles the frame
                // count and mode 131072 adds three fifths. Ten frames in mode 131072 give 10 +
                // 10/5*3 = 16 slots.
                if ((mode = entry[0] & 0xffff0000) == 65536) {
                    frames <<= 1;
                } else if (mode == 131072) {
                    frames += frames / 5 * 3;
                }
            }
            this.spriteFrames[index] = (short) frames;
            nextSprite += frames;
        }
        this.images = new Image[nextSprite];
        this.altImages = new Image[nextSprite];
        this.keyHistory = new byte[128];
        this.imageFlags = new int[nextSprite];
        this.unitStats = new int[43][];
        this.tierStats = new int[3][6];
        this.templates = new int[40][];
        this.tints = new int[10];
        this.counters = new int[10];
        this.scriptQueue = new int[20];
        // GameWorld receives this object, which lets it reach entities, images and the stat
        // tables.
        this.world = new GameWorld(this);
        this.cornerImage = Resources.loadImage(-2147483632);

        this.musicOn = true;
        this.soundOn = true;
        // Persistent slot 6 is set here and by resetProgress and the results screen, and cleared
        // to 0 by startNewGame.
        SaveStore.setPersistent(6, 1);
        loadCoreImages();
    }

    /**
     * Loads the loading-screen logo, the two progress cell images and slots 10 to 12 the first
     * time; later calls find them set and return, so paintGame can call it on every frame.
     */
    private void loadCoreImages() {
        if (this.loadingLogo == null) {
            this.loadingLogo = Resources.loadImage(-2147483635);
        }
        if (this.progressFull == null) {
            this.progressFull = Resources.loadImage(-2147483634);
            this.progressEmpty = Resources.loadImage(-2147483633);
        }
        loadUnitImages();
    }

    private void loadUnitImages() {
        if (this.images[10] == null) {
            // These resource ids carry the sign bit; masking it off gives slots 10, 11 and 12. The
            // images[10] test above keeps this from running twice.
            for (int id = -2147483638; id <= -2147483636; id++) {
                this.images[id & 0x7fffffff] = Resources.loadImage(id);
            }
            return;
        }
    }

    /**
     * Forces a full repaint and restarts the frame clock, so the first updateEntities after a
     * pause does not count the paused time in playTime or the logic timers; also sets the player
     * idle.
     */
    protected final void resetTiming() {
        this.needsRepaint = true;
        this.introPending = true;
        this.fullRepaint = true;
        this.lastFrameTime = System.currentTimeMillis();
        setPlayerIdle();
    }

    /**
     * Stops music and clears held keys. Outside the results screen 12 and screen 16 it also queues
     * menu 2 for dismissMenu.
     */
    protected final void onHide() {
        cancelPending();
        if (this.screen != 12 && this.screen != 16) {

            this.pendingCommand = 2;
        }
    }

    /**
     * Reads record s as a progress byte, an int kill count and a long play time, then record e as
     * an int best score. A failed read, including a missing record, leaves zeros for that record's
     * values.
     */
    protected final void loadSaveData() {
        DataInputStream stream = SaveStore.openInput("s");
        // Flag 7 and persistent slot 8 are first set for no progress and flipped only when
        // progress above zero is read; saveGame keeps the same pairing.
        SaveStore.setPersistent(8, 1);
        SaveStore.setFlag(7, 0);
        try {
            this.counters[7] = stream.readByte();
            this.kills = stream.readInt();
            this.playTime = stream.readLong();
            this.counters[8] = -1;
            if (this.counters[7] > 0) {

                SaveStore.setFlag(7, 1);
                SaveStore.setPersistent(8, 0);
            }
        } catch (Exception e1) {
            this.counters[7] = 0;
            this.kills = 0;
            this.playTime = 0L;
        }
        DataInputStream stream1 = SaveStore.openInput("e");
        try {
            this.bestScore = stream1.readInt();
        } catch (Exception e1) {

            this.bestScore = 0;
        }
        SaveStore.close();
    }

    /**
     * Deletes record store s and ignores any failure, such as the store not existing; loadSaveData
     * then falls back to zeros.
     */
    private void deleteSaveData() {
        try {
            RecordStore.deleteRecordStore("s");
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Writes the three values in the order loadSaveData reads them. A write failure is ignored and
     * the store is still closed.
     */
    protected final void saveGame() {
        DataOutputStream stream = SaveStore.openOutput("s");
        try {
            SaveStore.setPersistent(8, 1);
            SaveStore.setFlag(7, 0);
            if (this.counters[7] > 0) {

                SaveStore.setPersistent(8, 0);
                SaveStore.setFlag(7, 1);
            }
            stream.writeByte(this.counters[7]);
            stream.writeInt(this.kills);
            stream.writeLong(this.playTime);
        } catch (Exception e1) {
        }
        SaveStore.close();
    }

    /**
     * Writes the best score as one int to record e, read back by loadSaveData.
     */
    protected final void saveScore() {
        DataOutputStream stream = SaveStore.openOutput("e");
        try {
            stream.writeInt(this.bestScore);
        } catch (Exception e1) {
        }
        SaveStore.close();
    }

    /**
     * Loads the splash images and arms the 6950 ms countdown. Passing markFlag true stamps load
     * state 1 on the slots of entries 69 and 71, which makes them eligible for the resetImages
     * clear-out in updateGame; 70 and 72 keep their flags.
     */
    protected final void loadSplashImages() {
        this.logoImage = Resources.loadImage(-2147483645);
        this.bottomRightImage = Resources.loadImage(-2147483643);
        this.topLeftImage = Resources.loadImage(-2147483642);
        this.topRightImage = Resources.loadImage(-2147483641);
        this.barImage = Resources.loadImage(-2147483640);
        this.countdown = 6950;
        loadSprite(69, true, true);
        loadSprite(71, true, true);
        loadSprite(70, true, false);
        loadSprite(72, true, false);
        loadCoreImages();
    }

    protected final void releaseSplashImages() {
        this.logoImage = null;
        this.bottomRightImage = null;
        this.topLeftImage = null;
        this.topRightImage = null;
        this.barImage = null;
    }

    /**
     * Returns false once the animated step's countdown reaches zero, after resetting to step 0 so
     * a later call starts over. elapsed drives the animation; now only times the logo step.
     */
    protected final boolean updateSplash(int elapsed, int now) {
        boolean running = true;
        if (this.phase == 0) {
            this.phaseTimer = now + 2000;
            this.phase = 1;
            this.redrawPending = true;
        }
        if (this.phase == 1) {
            if (this.phaseTimer < now || this.skipRequested) {

                this.phase = 2;
                this.skipRequested = false;

                if (SaveStore.getFlag(3) == 0) {

                    // The start sound plays on entering step 2 only when SaveStore flag 3 is 0,
                    // the same flag that turns music on.
                    this.music.playSoundEffect(17, 1);
                }
            }
            this.redrawPending = true;
        }
        if (this.phase == 2) {
            // The scroll keeps moving while the countdown runs, so drawScroll shifts layer 7 each
            // frame.
            this.scrollOffset += elapsed * 3;
            this.countdown -= elapsed;
            if (this.countdown <= 0) {

                this.phase = 0;

                running = false;
                this.skipRequested = false;
            }
        }
        return running;
    }

    /**
     * Step 1 paints the centred logo once and clears the redraw flag; step 2 redraws the whole
     * scene on every call.
     */
    protected final void paintSplash(Graphics graphics) {
        if (this.redrawPending) {
            if (this.phase == 1) {

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Anchor 3 is HCENTER | VCENTER, so the logo's centre sits at the screen's centre.
                graphics.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                this.redrawPending = false;
            } else if (this.phase == 2) {

                drawSplashScene(graphics);
                this.redrawPending = true;
            }
        }
    }

    /**
     * Draws the animated splash from the current countdown and is reused by paintGame behind the
     * menu. The pieces appear at fixed countdown values: shake between 3300 and 3150, slide-in
     * from 3950, bar frames from 2650.
     */
    private void drawSplashScene(Graphics graphics) {
        int shake = 0;

        // For 150 ms the whole scene is offset by a random value from nextRandom() % 14.
        if (this.countdown >= 3150 && this.countdown < 3300) {
            shake = this.world.nextRandom() % 14;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(0xFFFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // With countdown between 1 and 149 only the white fill is drawn; at or below 0 the second
        // pair of sprites, entries 70 and 72, replaces 69 and 71.
        if (this.countdown >= 150 || this.countdown <= 0) {

            short left = this.spriteStart[69];
            short right = this.spriteStart[71];
            if (this.countdown <= 0) {
                left = this.spriteStart[70];
                right = this.spriteStart[72];
            }
            int width = this.images[left].getWidth();
            int height = this.images[left].getHeight();

            // Anchor 20 is TOP | LEFT: one sprite fills the bottom-right corner and the other sits
            // at the top-left.
            graphics.drawImage(this.images[left], shake + screenWidth - width, screenHeight - height, 20);
            graphics.drawImage(this.images[right], shake, 0, 20);
            drawScroll(graphics);
            if (this.phase == 2) {

                int barLen;
                // The top images start sliding once 3000 ms have run, at countdown 3950, and stop
                // 650 ms later. At countdown 3600, barLen is 6950 - 3600 - 3000 = 350; before 3950
                // it is negative and the images sit off screen.
                if ((barLen = 6950 - this.countdown - 3000) > 650) {
                    barLen = 650;
                }
                int width1 = this.topLeftImage.getWidth();
                int height1 = this.topLeftImage.getHeight();

                // At barLen 650, barX is width1 + (screenWidth - width1)/2, which puts both top
                // images' left edges at about (screenWidth - width1)/2, centred; the second image
                // sits one image height lower.
                int barX = (width1 + (screenWidth - width1 >> 1)) * barLen / 650;
                int leftPos = -width1 + barX + shake;

                graphics.drawImage(this.topLeftImage, leftPos, 6, 20);
                int rightX = screenWidth - barX;
                graphics.drawImage(this.topRightImage, shake + rightX, 6 + height1, 20);
                int width2 = this.bottomRightImage.getWidth();
                int height2 = this.bottomRightImage.getHeight();

                graphics.drawImage(this.bottomRightImage, shake + screenWidth - 6 - width2, screenHeight - 6 - height2, 20);
                // From countdown 2650 the strip plays its five frames, one per 100 ms, and holds
                // the last: 400 ms in, frame is 5 * 400 / 500 = 4.
                if (this.countdown < 2650) {
                    int delta = -(this.countdown - 2650);
                    int frameW = this.barImage.getWidth() / 5;

                    int frame;
                    if ((frame = 5 * delta / 500) >= 5) {
                        frame = 4;
                    }
                    // The clip is one frame wide at the right end of the top-left image, and
                    // shifting the strip left by frame * frameW brings the chosen frame into it.
                    int clipX = leftPos + (width1 - frameW);
                    int offset = frame * frameW;
                    graphics.setClip(clipX, 6, frameW, this.barImage.getHeight());
                    graphics.drawImage(this.barImage, clipX - offset, 6, 20);
                }
            }
        }
    }

    /**
     * Picks a looping track. Track 21 plays in challenge mode and while a story level is still
     * loading; otherwise counters[7] chooses: 18 at 4, 19 below 4 except 1, and 20 for 1 or for 5
     * and above.
     */
    private void playMusic() {
        if (this.musicOn) {

            int musicId;
            if (!this.challengeMode && (this.screen != 1 || this.loadProgress >= this.images.length)) {
                if (this.counters[7] < 4 && this.counters[7] != 1) {
                    musicId = 19;
                } else if (this.counters[7] == 4) {
                    musicId = 18;
                } else {
                    musicId = 20;
                }
            } else {
                musicId = 21;
            }
            this.music.playSoundEffect(musicId, -1);
            refreshScreen();
        }
    }

    private void drawScroll(Graphics graphics) {
        // The world's zoom is swapped for 400 only for this call and restored, so gameplay drawing
        // keeps its own zoom.
        int zoom = this.world.zoom;
        this.world.zoom = 400;
        this.world.drawLayer(graphics, 7, this.scrollOffset, 0, 0, false, this.images);
        this.world.zoom = zoom;
    }

    /**
     * Applies a pending screen switch, then advances the current screen. Most screens gather
     * elapsed time in frameTicks and step once it passes 50 ms, handling a queued key action
     * before the step and a queued release after it; the flash timer runs on every screen.
     */
    public final void updateGame(int elapsed, int now) {
        if (this.nextScreen != 0) {

            enterScreen(this.nextScreen);
        }
        switch (this.screen) {
            case 1:
                // The first tick after entering the loader only moves to step 0 and returns, so
                // the loading screen is painted once before the blocking level load.
                if (this.imageFlags[0] == -1) {

                    this.imageFlags[0] = 0;
                    break;
                }
                if (this.imageFlags[0] == 0) {

                    this.imageStream = null;
                    this.palette = null;
                    try {

                        // Slots 0 and 1 are skipped. Clearing only the low nibble keeps the offset
                        // bits of each dropped slot.
                        if (this.resetImages) {

                            for (int index = 2; index < this.imageFlags.length; index++) {

                                if ((this.imageFlags[index] & 0xf) == 1) {

                                    this.images[index] = null;
                                    this.altImages[index] = null;
                                    this.imageFlags[index] &= -16;
                                }
                            }
                            this.resetImages = false;
                        }
                        loadUnitTables();
                        this.hudTopLines = null;
                        // Stat tables are read first because loadLevel creates entities, and
                        // createEntity reads unitStats for hit points and spawn flags.
                        this.world.loadLevel(Resources.openStream(-2147483493), this.counters[7]);
                        int screenW = screenWidth;
                        int screenH = screenHeight;
                        if (!this.world.showHud) {

                            screenH -= GameWorld.TOP_BAR;
                        }
                        // scanRange is a fraction of the screen diagonal plus one tile. On a 240 x
                        // 320 screen with the HUD shown: distance(983040, 1310720) = 1310720 +
                        // 491520 = 1802240, / 14 = 128731, + 8192 = 136923.
                        this.scanRange = distance(screenW << 12, screenH << 12);

                        this.scanRange /= 14;
                        this.scanRange += 8192;
                        Resources.clearCache();
                    } catch (Exception e1) {
                    }
                    this.imageFlags[0] = 1;
                }
                // Every slot has been visited: go to the opening transition with gameMode 1 and
                // prepare the player in entity slot 1.
                if (this.loadProgress == this.images.length) {

                    Resources.clearCache();
                    this.world.reset();

                    this.nextScreen = 3;
                    this.gameMode = 1;
                    if (!this.challengeMode) {


                        // Sets the player's hit points to the kind 0 maximum; the bit 28 set two
                        // steps on is the flag the rest of the code reads as visible.
                        this.entities[1][0] |= this.unitStats[0][0] << 8;

                        // The player's word 4 holds a weapon kind in the low half and a tier in
                        // the high half. The tier indexes tierStats. A low half of 10 is the
                        // "none" value that drawTopBar and the key handlers test for.
                        this.entities[1][4] &= -65536;
                        this.entities[1][4] |= 10;

                        this.entities[1][5] |= 268435456;

                        // Objects of kinds 1, 13, 14 and 18 standing on a cell with a script value
                        // get that value in the high half of word 4. When the player later walks
                        // onto a cell with that value, updateEntities clears the tag again.
                        for (int index = 2; index < 300; index++) {

                            int kind;
                            if (this.entities[index] != null && ((kind = this.entities[index][0] & 255) == 14 || kind == 13 || kind == 18 || kind == 1)) {

                                int cell = (this.entities[index][2] >> 13) * this.world.mapWidth + (this.entities[index][1] >> 13);

                                int cellValue;
                                if ((cellValue = this.world.getCellValue(cell)) > 0) {

                                    this.entities[index][4] = cellValue << 16;
                                }
                            }
                        }
                    } else {

                        this.entities[1][0] |= this.unitStats[0][0] << 8;

                        // Challenge mode draws weapon kind 1 at tier 1 at once, instead of the
                        // holstered kind 10 used in story mode.
                        this.entities[1][4] &= -65536;
                        this.entities[1][4] |= 1;

                        this.entities[1][4] &= 65535;
                        this.entities[1][4] |= 65536;

                        this.entities[1][5] |= 268435456;

                        // A challenge round lasts 180000 ms and scores from 100 per kill upward.
                        this.timeRemaining = 180000;
                        this.score = 0;
                        this.scoreStep = 100;

                        // A fresh entityIds empties the level's unit slots, and every unit below
                        // kind 9 is removed; the kind 38 guards create the units again during
                        // play.
                        this.entityIds = new int[50];
                        for (int index = 2; index < 300; index++) {

                            if (this.entities[index] != null) {

                                int kind;
                                if ((kind = this.entities[index][0] & 255) < 9) {

                                    this.world.removeEntity(index);
                                    this.entities[index] = null;
                                } else if (kind == 40) {

                                    this.world.removeEntity(1);
                                    this.entities[1][1] = this.entities[index][1];
                                    this.entities[1][2] = this.entities[index][2];

                                    this.world.registerEntity(1);
                                    this.world.tick(0);
                                }
                            }
                        }
                    }
                    // A freshly seeded Random replaces the level's generator before play starts.
                    this.world.random = new Random();
                    System.gc();
                    playMusic();
                    break;
                }
                advanceLoading();
                break;
            case 2:
            case 14:
                this.frameTicks += elapsed;
                if (this.frameTicks > 50) {

                    // The queued key action is applied before the step, so a direction or fire key
                    // takes effect in the same step.
                    if (this.actionPending) {

                        processKeyAction();
                    }
                    // A stall longer than 200 ms is cut to 200, so one step cannot move entities
                    // or count timers by more than that.
                    if (this.frameTicks > 200) {
                        this.frameTicks = 200;
                    }
                    updateEntities(this.frameTicks);
                    this.world.tick(this.frameTicks);

                    this.needsRepaint = true;
                    this.frameTicks = 0;
                    if (this.releasePending) {

                        flushInput();
                    }
                }
                break;
            case 3:
                this.frameTicks += elapsed;
                this.stateTimer += elapsed;
                if (this.frameTicks > 50) {

                    // After 1000 ms the wipe ends. A closing wipe (gameMode 0) goes to the final
                    // screen 15 once counters[7] reaches 7, resetting and saving progress, or else
                    // reloads on screen 1. An opening wipe in story mode runs counters[2] as a
                    // start script when it is set, or else goes straight to play.
                    if (this.stateTimer > 1000) {

                        if (this.gameMode == 0) {
                            if (this.counters[7] >= 7) {

                                this.nextScreen = 15;
                                this.counters[7] = 0;
                                saveGame();
                            } else {

                                this.nextScreen = 1;
                            }
                        } else if (!this.challengeMode) {
                            if (this.counters[2] != 0) {

                                runCommand(this.counters[2]);
                            } else {

                                this.nextScreen = 2;
                            }
                        } else {

                            this.nextScreen = 2;
                        }
                    }
                    this.needsRepaint = true;
                    this.frameTicks = 0;
                }
                break;
            case 5:
                this.frameTicks += elapsed;

                this.sceneTimer += elapsed;

                // While the dialogue box is opening or repainting, only the world animates and key
                // actions wait.
                if (this.introPending) {
                    this.world.tick(elapsed);
                    this.needsRepaint = true;
                    this.frameTicks = 0;
                    break;
                }
                if (this.frameTicks > 50) {

                    if (this.actionPending) {

                        processKeyAction();
                    }

                    this.needsRepaint = true;
                    this.frameTicks = 0;
                    if (this.releasePending) {

                        flushInput();
                    }
                }
                break;
            case 9:
            case 13:
                this.frameTicks += elapsed;
                this.sceneTimer += elapsed;

                this.endTimer += elapsed;
                if (this.frameTicks > 50) {

                    if (this.actionPending) {

                        processKeyAction();
                    }
                    // End screens step the world at half the gathered time, at least 1 ms, and
                    // stop entity logic 1000 ms in while the world keeps animating.
                    int step;
                    if ((step = this.frameTicks >> 1) == 0) {
                        step = 1;
                    }
                    if (this.endTimer < 1000) {
                        updateEntities(step);
                    }
                    this.world.tick(step);

                    this.needsRepaint = true;
                    this.frameTicks = 0;
                    if (this.releasePending) {

                        flushInput();
                    }
                }
                break;
            // The results screen handles its keys and then falls through into the idle handling
            // shared with screen 16.
            case 12:

                if (this.actionPending) {

                    processKeyAction();
                }
                TextBox.setState(0);
                if (this.releasePending) {

                    flushInput();
                }
            case 16:
                onIdleTick(elapsed, now);
                this.menu.onEvent(elapsed, now);
                break;
            case 15:
                this.frameTicks += elapsed;
                // loadProgress stays 0 until action 8 sets it to 1; from then it counts
                // milliseconds, and past 2000 the saved progress is wiped and menu 2 is queued.
                if (this.loadProgress > 0) {

                    this.loadProgress += elapsed;
                }
                if (this.frameTicks > 50) {

                    if (this.actionPending) {

                        processKeyAction();
                    }
                    if (this.loadProgress > 2000) {

                        resetProgress();
                    }

                    this.needsRepaint = true;
                    this.frameTicks = 0;
                    if (this.releasePending) {

                        flushInput();
                    }
                }
                break;
            default:
        }
        // When a hit or heal flash runs out, the next paint redraws the top bar without it.
        if (this.flashTimer > 0) {

            this.flashTimer -= elapsed;
            if (this.flashTimer <= 0) {

                this.fullRepaint = true;
            }
        }
    }

    /**
     * Clears saved progress: counters[7] to 0, record s deleted, music stopped and keys cleared,
     * then menu 2 is queued for dismissMenu.
     */
    private void resetProgress() {

        SaveStore.setPersistent(6, 1);

        SaveStore.setPersistent(8, 1);
        this.counters[7] = 0;
        deleteSaveData();
        cancelPending();
        this.pendingCommand = 2;
    }

    public final void playSoundEffect(int id) {
        if (this.soundOn) {

            this.sound.playSoundEffect(id);
        }
    }

    /**
     * Reads flag 3 for music and flag 0 for sound, 0 meaning on, and passes the result to each
     * player. Sound is left alone when there is no sound player.
     */
    protected final void refreshSettings() {

        this.musicOn = false;
        if (SaveStore.getFlag(3) == 0) {

            this.musicOn = true;
        }
        this.music.setEnabled(this.musicOn);
        if (this.sound != null) {

            this.soundOn = false;
            if (SaveStore.getFlag(0) == 0) {

                this.soundOn = true;
            }
            this.sound.setEnabled(this.soundOn);
        }
    }

    /**
     * Starts or resumes play. With SaveStore flag 8 at 1 it resumes the current screen: the flag
     * is cleared, an active dialogue box is rebuilt with white text, music restarts and the frame
     * clock resets. Otherwise it chooses challenge mode (flag 10), a saved game (flag 9) or a
     * fresh game, and enters the loader.
     */
    public final void startNewGame() {
        releaseSplashImages();
        if (this.musicOn) {

            this.music.stop();
        }
        Resources.clearCache();

        this.needsRepaint = true;
        this.fullRepaint = true;
        if (SaveStore.getFlag(8) == 1) {

            SaveStore.setFlag(8, 0);
            if (TextBox.isActive) {
                TextBox.setBox(TextBox.boxX, TextBox.boxY, TextBox.boxWidth, TextBox.boxHeight, TextBox.boxScroll, TextBox.boxAlign, new int[] { 0x00FFFFFF, 0, 0 });
                TextBox.setState(TextBox.pendingState);
            }
            this.introPending = true;
            playMusic();
            this.lastFrameTime = System.currentTimeMillis();
        } else {
            if (SaveStore.getFlag(10) == 1) {
                this.challengeMode = true;

                // Challenge rounds pass progress value 6 to loadLevel and do not touch the saved
                // story progress.
                this.counters[7] = 6;
                this.counters[8] = -1;
            } else {

                this.challengeMode = false;

                if (SaveStore.getFlag(9) == 1) {
                    loadSaveData();
                } else {

                    this.counters[7] = 0;
                    this.kills = 0;
                    this.playTime = 0L;
                    // A fresh game writes zeros to record s, so a later continue finds a valid
                    // record.
                    saveGame();
                }
            }
            enterScreen(1);
            // Set after enterScreen so the coming load drops the slots stamped with load state 1.
            this.resetImages = true;
        }
        this.pendingCommand = 0;

        // An empty-labelled back command with commandIcon lets the player leave play; onCommand
        // answers it by queuing menu 2.
        this.primaryCommand = new Command("", Command.BACK, 1);
        this.display.addCommand(this.primaryCommand, this.commandIcon);
        resetInputState();
        setPlayerIdle();

        SaveStore.setPersistent(6, 0);
    }

    /**
     * Carries out the request in pendingCommand by removing primaryCommand and showing menu 1 or
     * 2, then clears the request.
     */
    public final void dismissMenu() {
        if (this.pendingCommand == 1) {
            this.display.removeCommand(this.primaryCommand);
            this.menu.setVisible(1);
        } else if (this.pendingCommand == 2) {
            this.display.removeCommand(this.primaryCommand);
            this.menu.setVisible(2);
        }
        this.pendingCommand = 0;
    }

    /**
     * Builds the images of one CodeTable entry from its resource file. With force, every frame and
     * mirror whose image is still null is built; without force, only slots whose load state is 3
     * or more and whose image is null. markFlag then stamps load state 1 on the slots that were
     * handled.
     */
    private void loadSprite(int index, boolean force, boolean markFlag) {
        int[] entry;
        int fileId;
        if ((fileId = (entry = CodeTable.entries[index])[1]) != -1) {
            short start;
            int spriteIndex = start = this.spriteStart[index];

            short frameCount = this.spriteFrames[index];
            // Without force, a run with no wanted slot returns before its file or palette is
            // opened.
            if (!force) {

                int unneeded = 1;
                for (int k = 0; k < frameCount; k++) {

                    // The early return runs only when no slot in the run is needed
                    if ((this.imageFlags[spriteIndex + k] & 0xf) >= 3) {
                        unneeded = 0;
                    }
                }
                if (unneeded != 0) {
                    return;
                }
            }
            boolean noPalette = false;
            // An entry[3] of -2 marks an entry that needs no palette. Otherwise the palette is
            // loaded before decoding and released at the end.
            if (entry[3] == -2) {
                noPalette = true;
            }
            if (!noPalette) {

                this.palette = this.world.loadPalette(entry[2], entry[3]);
            }

            this.imageStream = Resources.openStream(fileId);
            int mode = entry[0] & 0xffff0000;

            // Only the raw frame count in entry[0] is read from the file; the extra slots counted
            // in spriteFrames are filled as mirrors of these frames.
            for (int k = 0; k < (entry[0] & 0xffff); k++) {

                // Each source frame's own load state decides whether it and its mirror go to
                // altImages through buildImage (state 4) or to images through Image.createImage.
                int flagKind = this.imageFlags[spriteIndex] & 0xf;

                Image[] targetImages = this.images;
                if (flagKind == 4) {
                    targetImages = this.altImages;
                }
                boolean decodeNow = true;
                if (!force) {

                    for (int side = 0; side < 2; side++) {
                        int target = spriteIndex;

                        // The mirror slot of a source frame. Mode 65536 reverses the run: with 4
                        // source frames and 8 slots, frame 0 maps to slot 7 and frame 3 to slot 4.
                        // Mode 131072 with 10 source frames has 16 slots and span 2, and mirrors
                        // frames 2 to 7 in reversed pairs: 2 and 3 go to slots 14 and 15, 4 and 5
                        // to 12 and 13, 6 and 7 to 10 and 11.
                        if (side == 1) {

                            int rel = spriteIndex - start;
                            if (mode == 65536) {
                                target = start + frameCount - 1 - rel;
                            } else if (mode == 131072) {

                                int span = frameCount >> 3;
                                if (rel < span << 2 && rel >= span) {
                                    target = start + frameCount - 1 - (rel - span) / span * span - (span - 1) + rel % span;
                                }
                            }
                        }
                        // A mirror slot counts only when it lies after the source slot, and a slot
                        // counts only while it is wanted and still has no image.
                        if ((side == 0 || target > spriteIndex) && (this.imageFlags[target] & 0xf) >= 3 && targetImages[target] == null) {
                            decodeNow = false;
                        }
                    }
                } else {
                    decodeNow = false;
                }

                // decodeSprite is called for every raw frame, and images are built from the
                // returned bytes only when decodeNow ended false.
                byte[] bytes = this.world.decodeSprite(this.imageStream, this.palette, spriteIndex, decodeNow, noPalette);
                if (!decodeNow) {

                    for (int side = 0; side < 2; side++) {

                        int target = spriteIndex;
                        if (side == 1) {

                            int rel = spriteIndex - start;
                            if (mode == 65536) {
                                target = start + frameCount - 1 - rel;
                            } else if (mode == 131072) {

                                int span = frameCount >> 3;
                                if (rel < span << 2 && rel >= span) {
                                    target = start + frameCount - 1 - (rel - span) / span * span - (span - 1) + rel % span;
                                }
                            }
                        }
                        if (force || (this.imageFlags[target] & 0xf) >= 3) {

                            if (targetImages[target] == null) {

                                int flipped = 0;
                                // Mode 262144 flips every frame; the other modes flip only the
                                // mirror copies. applyFilter with argument 5 works on the bytes
                                // before the image is created.
                                if (mode == 262144 || target > spriteIndex) {
                                    flipped = 1;

                                    this.world.applyFilter(bytes, 5);
                                }
                                if (flagKind == 4) {
                                    targetImages[target] = this.world.buildImage(bytes);
                                } else {
                                    targetImages[target] = Image.createImage(bytes, 0, bytes.length);
                                }
                                if (flipped != 0) {
                                    // Mirrored frames take over the flags with the horizontal offset reflected
                                    this.imageFlags[target] = this.imageFlags[spriteIndex];
                                    int shift;
                                    // The mirror takes the source's flags, with the offset moved
                                    // to the other side of the image: a stored 122 (offset -5) on
                                    // a 20-pixel-wide image becomes -(-5 + 20) = -15, stored as
                                    // 112.
                                    int offset = -((shift = ((this.imageFlags[target] & 0xff0) >> 4) - 127) + targetImages[target].getWidth());
                                    offset += 127;
                                    this.imageFlags[target] &= -4081;
                                    this.imageFlags[target] |= offset << 4;
                                }
                            }
                            // Marking here stamps every handled slot, including mirrors, with load
                            // state 1, which the resetImages pass in updateGame looks for.
                            if (markFlag) {

                                this.imageFlags[target] &= -16;
                                this.imageFlags[target] |= 1;
                            }
                        }
                    }
                }
                spriteIndex++;
            }
            try {

                this.imageStream.close();
            } catch (Exception e1) {
            }

            // The stream and palette are dropped after each entry so that only one sprite's
            // source data is held at a time.
            this.imageStream = null;

            this.palette = null;
            return;
        }
    }

    /**
     * Loads one step per call. Below slot 17 it loads the single image at loadProgress when its
     * state is 3 or more. From 17 on it loads the whole entry whose raw frames include
     * loadProgress and jumps to the next entry's first slot: an entry at 17 with 4 raw frames in
     * mode 65536 has 8 slots, so loadProgress goes from 17 to 24 and the final increment gives 25.
     */
    private void advanceLoading() {
        if (this.loadProgress >= 17) {

            for (int index = 0; index < CodeTable.entries.length; index++) {

                int[] entry;
                if ((entry = CodeTable.entries[index])[1] != -1 && this.loadProgress >= this.spriteStart[index]) {

                    int end = this.spriteStart[index] + (entry[0] & 0xffff);
                    if (this.loadProgress < end) {

                        loadSprite(index, false, true);
                        this.loadProgress += this.spriteFrames[index] - 1;
                    }
                }
            }
        } else {

            int kind;
            if ((kind = this.imageFlags[this.loadProgress] & 0xf) >= 3) {

                Image[] targetImages = this.images;
                if (kind == 4) {
                    targetImages = this.altImages;
                }
                int pos = this.loadProgress;
                if (kind == 4) {

                    // State 4 images are built from raw bytes by the world instead of being
                    // decoded as a standard image.
                    byte[] bytes = Resources.readBytes(pos);
                    targetImages[this.loadProgress] = this.world.buildImage(bytes);
                } else {

                    targetImages[this.loadProgress] = Resources.loadImage(pos);
                }

                this.imageFlags[this.loadProgress] &= -16;
                this.imageFlags[this.loadProgress] |= 1;
            }
        }
        this.loadProgress++;
    }

    private static final int margin() {
        return 2;
    }

    /**
     * Draws the current screen. Play screens draw only when needsRepaint is set and redraw the top
     * bar only on a full repaint, so most frames leave the bar untouched.
     */
    public final void paintScene(Graphics graphics, boolean fullPass) {
        switch (this.screen) {
            case 1: {

                // The loading screen: a near-black fill, a white frame two pixels in from the
                // edges, the logo split into the two top corners, the level text and a row of
                // progress cells.
                graphics.setColor(0xFF000001);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int m = margin();
                int halfW = this.loadingLogo.getWidth() >> 1;
                int logoH = this.loadingLogo.getHeight();
                int rightX = screenWidth - halfW - 2;
                graphics.setColor(0xFFFFFFFF);
                graphics.fillRect(2 + halfW, 2, rightX - (2 + halfW), m);
                graphics.fillRect(2, 2 + logoH, m, screenHeight - 2 - (2 + logoH));
                graphics.fillRect(2, screenHeight - 2 - m, screenWidth - 4, m);
                graphics.fillRect(screenWidth - 2 - m, 2 + logoH, m, screenHeight - 2 - (2 + logoH));

                // The clips show the logo's right half in the top-left corner and its left half in
                // the top-right corner.
                graphics.setClip(2, 2, halfW, logoH);
                graphics.drawImage(this.loadingLogo, 2 - halfW, 2, 20);

                graphics.setClip(rightX, 2, halfW, logoH);
                graphics.drawImage(this.loadingLogo, rightX, 2, 20);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The level's title and description appear once the level data has loaded.
                if (this.imageFlags[0] == 1) {

                    drawText(graphics, -1, true, -1);
                }

                int cellW = this.progressFull.getWidth() + 1;
                int cells;
                // Progress cells fill in proportion to slots visited. On a 240-pixel screen with
                // 9-pixel cells (cellW 10) there are (240 - 26) / 10 = 21 cells, and half way
                // through loading 10 are full.
                int filled = (cells = (screenWidth - 26) / cellW) * this.loadProgress / this.images.length;
                int cellX = screenWidth - (cells * cellW - 1) >> 1;
                int cellY;
                // Cells start at 171/208 of the screen height but are raised to keep them 10
                // pixels above the bottom edge.
                if ((cellY = 171 * screenHeight / 208) + this.progressFull.getHeight() > screenHeight - 10) {
                    cellY = screenHeight - 10 - this.progressFull.getHeight();
                }
                for (int c = 0; c < cells; c++) {

                    int bob = 1;

                    // Cells zigzag: after each pair of cells the row steps up one pixel, after the
                    // next pair down one.
                    if ((c & 3) < 2) {
                        bob = -1;
                    }
                    if (c < filled) {
                        graphics.drawImage(this.progressFull, cellX, cellY, 20);
                    } else {
                        graphics.drawImage(this.progressEmpty, cellX, cellY, 20);
                    }
                    cellX += cellW;
                    cellY += bob;
                }
                return;
            }
            case 2: {

                if (this.needsRepaint) {

                    // The top bar is drawn only on a full repaint and only when the world's own
                    // HUD is off.
                    if (this.fullRepaint && !this.world.showHud) {

                        this.fullRepaint = false;
                        drawTopBar(graphics);
                    }
                    this.world.paint(graphics);
                    drawTimeBar(graphics);
                    return;
                }
                break;
            }
            case 3: {

                // For the first few milliseconds of a closing wipe the plain scene is drawn.
                if (this.gameMode == 0 && this.stateTimer < 4) {

                    this.world.paint(graphics);
                    drawTimeBar(graphics);
                    return;
                }
                // Four black bars close in from the edges (gameMode 0) or open out from the
                // centre. On a 240-pixel-wide screen at 250 ms, wipeX is 30 closing and 120 - 30 =
                // 90 opening; at 1000 ms closing bars meet in the middle and opening bars are
                // gone.
                int wipeX = this.stateTimer * screenWidth / 2000;

                int wipeY = this.stateTimer * screenHeight / 2000;
                if (this.gameMode != 0) {

                    wipeX = (screenWidth >> 1) - wipeX;
                    wipeY = (screenHeight >> 1) - wipeY;
                    this.world.paint(graphics);
                    drawTopBar(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, wipeY);

                graphics.fillRect(0, 0, wipeX, screenHeight);

                graphics.fillRect(screenWidth - wipeX, 0, wipeX, screenHeight);

                graphics.fillRect(0, screenHeight - wipeY, screenWidth, wipeY);
                return;
            }
            case 5: {
                // The dialogue box is drawn only when introPending asks for it, and the flag is
                // cleared so later frames leave the box alone.
                if (this.introPending) {

                    drawTimeBar(graphics);

                    this.world.paint(graphics);

                    drawTopBar(graphics);

                    this.introPending = false;

                    int textX = 2;

                    int boxW = screenWidth - 4;

                    int boxH = screenHeight - 20;
                    boxH -= GameWorld.TOP_BAR;

                    int edgeA;
                    int edgeB;
                    // Speaker 2, or no dialogue list at all, gets the brown panel colours of
                    // drawPanel; every other speaker gets a purple box.
                    if (this.messageIds != null && this.messageIds[this.loadProgress - 1] != 2) {

                        graphics.setColor(0xFF7C6B85);
                        edgeA = 0xFFAFA0F6;
                        edgeB = 0xFF5748A0;
                    } else {

                        graphics.setColor(0xFFA5734A);
                        edgeA = 0xFFCFB798;
                        edgeB = 0xFF8A582F;
                    }
                    int drawH = boxH;

                    // The box grows downward over 600 ms: with boxH 200 at sceneTimer 150, drawH
                    // is 50. introPending is set again so the next frame keeps growing it.
                    if (this.sceneTimer < 600) {

                        drawH = boxH * this.sceneTimer / 600;
                        this.introPending = true;
                    }

                    graphics.setClip(2, 48, boxW, drawH);
                    graphics.fillRect(2, 48, boxW, drawH);

                    graphics.setColor(0xFF323246);
                    graphics.drawRect(2, 48, boxW - 1, drawH - 1);

                    graphics.setColor(edgeA);
                    graphics.drawRect(3, 49, boxW - 3, drawH - 3);
                    graphics.drawRect(6, 52, boxW - 9, drawH - 9);

                    graphics.setColor(edgeB);
                    graphics.drawRect(4, 50, boxW - 5, drawH - 5);
                    graphics.drawRect(5, 51, boxW - 7, drawH - 7);
                    if (this.sceneTimer >= 600) {

                        TextBox.setState(0);
                        int portrait;
                        // Speaker numbers 1 to 5 (codes 95 to 99) choose portraits 3, 0, 4, 1 and
                        // 2 of entry 52. Any other code draws no portrait and starts the text 15
                        // pixels further in.
                        switch (this.messageCode) {
                            case 95:
                                portrait = 3;
                                break;
                            case 96:
                                portrait = 0;
                                break;
                            case 97:
                                portrait = 4;
                                break;
                            case 98:
                                portrait = 1;
                                break;
                            case 99:
                                portrait = 2;
                                break;
                            default:
                                portrait = -1;
                                break;
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (portrait >= 0 && portrait < 5) {

                            int portraitIndex = this.spriteStart[52] + portrait;

                            int pw = this.images[portraitIndex].getWidth();

                            int ph = this.images[portraitIndex].getHeight();

                            graphics.setColor(0xFF323246);
                            graphics.fillRect(12, 58, pw + 2, ph + 2);

                            graphics.drawImage(this.images[portraitIndex], 13, 59, 20);
                            // With a portrait the speaker line starts 8 pixels to the right of it.
                            textX = 12 + pw;
                            textX += 8;
                        } else {

                            textX += 15;
                        }

                        graphics.setColor(0x00FFFFFF);

                        graphics.drawString(Resources.getString(this.messageCode), textX, 58, 20);
                        TextBox.paint(graphics);
                        return;
                    }
                }
                break;
            }
            case 9:
            case 13:
                if (this.needsRepaint) {

                    this.world.paint(graphics);
                    if (this.fullRepaint) {
                        this.fullRepaint = false;
                        drawTopBar(graphics);
                    }
                    drawTimeBar(graphics);
                    // The title lines appear after 1000 ms and the subtitle lines only after 2000;
                    // the return inside the loop stops drawing at the first subtitle line before
                    // then.
                    if (this.endTimer > 1000) {
                        Font boldFont = Font.getFont(32, 1, 16);
                        Font plainFont = Font.getFont(32, 0, 0);
                        int lineH = boldFont.getHeight();
                        String[] lines;
                        // The block is centred on the screen's height and then moved down 19
                        // pixels.
                        int lineCount = (lines = this.titleLines).length + this.subtitleLines.length;
                        int totalH = lineH * lines.length + plainFont.getHeight() * this.subtitleLines.length;
                        int cx = screenWidth >> 1;
                        int cy = screenHeight - totalH >> 1;
                        cy += 19;

                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setFont(boldFont);
                        for (int li = 0; li < lineCount; li++) {

                            int si = li;
                            if (li >= this.titleLines.length) {
                                if (this.endTimer < 2000) {
                                    return;
                                }
                                lines = this.subtitleLines;

                                graphics.setFont(plainFont);
                                lineH = plainFont.getHeight();
                                si -= this.titleLines.length;
                            }

                            // Each line is drawn four times in black, one pixel off in each
                            // direction, then in white on top, giving an outline.
                            graphics.setColor(0);
                            graphics.drawString(lines[si], cx - 1, cy, 17);
                            graphics.drawString(lines[si], cx, cy - 1, 17);
                            graphics.drawString(lines[si], cx + 1, cy, 17);
                            graphics.drawString(lines[si], cx, cy + 1, 17);

                            graphics.setColor(0x00FFFFFF);
                            graphics.drawString(lines[si], cx, cy, 17);
                            cy += lineH;
                        }
                        return;
                    }
                }
                break;
            case 12:
            case 16: {

                paintGame(graphics);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                TextBox.paint(graphics);
                return;
            }
            case 14:

                // The overlay screen keeps the top bar like play does but draws the world's
                // overlay instead of the map.
                if (this.fullRepaint && !this.world.showHud) {

                    this.fullRepaint = false;
                    drawTopBar(graphics);
                }
                if (this.needsRepaint) {

                    this.world.drawOverlay(graphics);
                    return;
                }
                break;
            case 15: {

                graphics.setColor(0);

                graphics.fillRect(0, 0, screenWidth, screenHeight);

                int fade;
                if ((fade = this.loadProgress) > 2000) {
                    fade = 2000;
                }

                // Text fades from white to black over 2000 ms: at 500 ms, shade is 255 - 255 * 500
                // / 2000 = 192.
                int shade = 255 - 255 * fade / 2000;

                graphics.setColor(shade << 16 | shade << 8 | shade);

                Font font = Font.getFont(32, 1, 0);
                graphics.setFont(font);

                int cx = screenWidth >> 1;
                int cy = screenHeight - font.getHeight() * this.titleLines.length >> 1;
                for (int li = 0; li < this.titleLines.length; li++) {

                    graphics.drawString(this.titleLines[li], cx, cy, 17);
                    cy += font.getHeight();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the countdown bar under the top bar, anchored at the right and shrinking toward it as
     * time runs out. Its margins are half the widest of the four icon frames of entry 24, rounded
     * up to even. Example: barW 16, full 224, 2500 ms left in story mode gives fill 56 at x 8 +
     * 168 = 176.
     */
    private void drawTimeBar(Graphics graphics) {

        if (this.timeRemaining > 0) {
            int barW = 0;

            int barH = 0;
            int firstSprite = this.spriteStart[24];

            for (int k = 0; k < 4; k++) {

                if (this.images[firstSprite].getWidth() > barW) {
                    barW = this.images[firstSprite].getWidth();
                }
                if (this.images[firstSprite].getHeight() > barH) {
                    barH = this.images[firstSprite].getHeight();
                }
                firstSprite++;
            }

            if ((barW & 1) != 0) {
                barW++;
            }
            int half = barW >> 1;

            int full = screenWidth - (half << 1);

            int startX = half;

            int y = barH;
            y += GameWorld.TOP_BAR;

            int fullFill = full * this.timeRemaining;

            int fill;
            if (this.challengeMode) {
                fill = fullFill / 180000;
            } else {
                fill = fullFill / 10000;
            }

            int fillX = startX + (full - fill);

            graphics.setColor(0xFFFF0000);

            graphics.fillRect(fillX, y, fill, 2);

            graphics.setColor(0xFFFFFF00);
            // A one-pixel yellow mark ends the red bar on its right.
            graphics.fillRect(fillX + fill - 1, y, 1, 2);

            // The animated icon sits at the bar's left end; anchor 24 is TOP | RIGHT, so it hangs
            // to the left of that point.
            this.world.drawIcon(Math.abs(this.animTick) % 4, fillX, y + 1, 24, graphics);
            this.animTick++;
        }
    }

    /**
     * Draws the brown framed panel and clips further drawing to it. The corner image holds four
     * frames side by side: frame 0 goes top-left, 1 top-right, 2 bottom-left and 3 bottom-right,
     * each chosen by shifting the image left under a one-frame clip.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);

        graphics.setColor(0xFFA5734A);
        graphics.fillRect(x, y, w, h);

        graphics.setColor(0xFF393433);
        graphics.fillRect(x, y, w, 1);
        graphics.fillRect(x, y + h - 1, w, 1);

        graphics.setColor(0xFF8A582F);
        graphics.drawRect(x + 1, y + 2, w - 3, h - 5);
        graphics.drawRect(x + 2, y + 3, w - 5, h - 7);

        graphics.setColor(0xFFCFB798);
        graphics.drawRect(x, y + 1, w - 1, h - 3);
        graphics.drawRect(x + 3, y + 4, w - 7, h - 9);

        // The corner image holds four quarter frames side by side
        int cornerW = this.cornerImage.getWidth() >> 2;
        int cornerH = this.cornerImage.getHeight();
        graphics.setClip(x, y, cornerW, cornerH);
        graphics.drawImage(this.cornerImage, x, y, 20);

        int rightOff = w - cornerW;
        graphics.setClip(x + rightOff, y, cornerW, cornerH);
        graphics.drawImage(this.cornerImage, x + rightOff - cornerW, y, 20);

        int bottomY = y + h - cornerH;
        graphics.setClip(x, bottomY, cornerW, cornerH);
        graphics.drawImage(this.cornerImage, x - (cornerW << 1), bottomY, 20);

        graphics.setClip(x + rightOff, bottomY, cornerW, cornerH);
        graphics.drawImage(this.cornerImage, x + rightOff - cornerW * 3, bottomY, 20);

        graphics.setClip(x, y, w, h);
    }

    /**
     * Draws the top bar: the panel, the hit-point ticks on the left, and the weapon and upgrade
     * icons on the right. The hit points come from bits 8-15 of the player's word 0 and are shown
     * in five segments of unitStats[0][0] / 5.
     */
    final void drawTopBar(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, GameWorld.TOP_BAR);

        int screenW = screenWidth;

        int right = screenW - 4;
        int maxW = 0;
        for (int k = 0; k < 3; k++) {

            int w;
            if ((w = this.images[k + this.spriteStart[17]].getWidth()) > maxW) {
                maxW = w;
            }
        }

        int leftLimit = right - (maxW + 2);

        int iconIndex = this.spriteStart[17];
        int upgradeIdx = 4 + iconIndex;

        int upgradeW = this.images[upgradeIdx].getWidth();

        int rightLimit = leftLimit - (upgradeW + 2);

        // Example: a maximum of 100 gives segments of 20, so 47 hit points draw 2 full ticks and a
        // partial tick of 7; with 10-pixel ticks it is 7 * 10 / 20 = 3 pixels wide.
        int hp = (this.entities[1][0] & 0xff00) >> 8;

        int segmentHp = this.unitStats[0][0] / 5;

        int fullCount = hp / segmentHp;

        int partial = hp % segmentHp;

        iconIndex += 3;

        int tickW = this.images[iconIndex].getWidth();

        int tickH = this.images[iconIndex].getHeight();

        int barRight = rightLimit;
        if (rightLimit > screenW >> 1) {
            barRight = screenW >> 1;
        }

        // Ticks overlap by at least a quarter of their width, more if five ticks would not fit in
        // half the screen. With 10-pixel ticks and room to spare, shrink is 2 and each tick starts
        // 8 pixels after the last.
        int shrink = 0;
        if (tickW * 5 > barRight) {
            shrink = (tickW * 5 - barRight) / 5;
        }
        if (shrink < tickW >> 2) {
            shrink = tickW >> 2;
        }

        int step = tickW - shrink;

        int startX = (rightLimit - (4 * step + tickW)) >> 2;

        startX += 2;

        int weapon = this.entities[1][4] & 0xffff;

        int iconX = screenWidth - startX - maxW;
        // Weapon kind 10 means holstered and draws no icon; kind 0 uses frame 2, kind 1 frame 1
        // and any other kind frame 0. Anchor 6 is VCENTER | LEFT, centring the icon on y 19.
        if (weapon != 10) {

            int frame;
            switch (weapon) {
                case 0:
                    frame = 2;
                    break;
                case 1:
                    frame = 1;
                    break;
                default:
                    frame = 0;
                    break;
            }
            int weaponIdx = frame + this.spriteStart[17];

            graphics.drawImage(this.images[weaponIdx], iconX + (maxW - this.images[weaponIdx].getWidth()), 19, 6);
        }
        if (this.hasUpgrade) {

            graphics.drawImage(this.images[upgradeIdx], iconX - (upgradeW + startX), 19, 6);
        }
        int barIdx = this.spriteStart[17];
        barIdx += 3;

        int partialW = 0;
        // A nonzero remainder is drawn at least one pixel wide so it does not vanish.
        if (partial > 0 && (partialW = partial * tickW / segmentHp) == 0) {
            partialW = 1;
        }

        int barY = GameWorld.TOP_BAR - tickH >> 1;

        int barX = startX;
        // During a flash the ticks are replaced by one solid white (heal) or red (damage)
        // rectangle of the same total width.
        if (this.flashTimer > 0) {
            if (this.flashColor == 1) {
                graphics.setColor(0xFFFFFFFF);
            } else {
                graphics.setColor(0xFFFF0000);
            }
            graphics.fillRect(barX, barY, step * fullCount + partialW, tickH);
            return;
        }
        for (int seg = 0; seg < fullCount; seg++) {
            if (this.flashTimer > 0) {
                graphics.fillRect(barX, barY, tickW, tickH);
            } else {
                graphics.drawImage(this.images[barIdx], barX, barY, 20);
            }

            barX += step;
        }
        if (partial > 0) {
            graphics.setClip(barX, barY, partialW, tickH);
            graphics.drawImage(this.images[barIdx], barX, barY, 20);
        }
    }

    /**
     * Any key ends the logo step and cuts a running splash to its last 150 ms. During play, a key
     * is recorded only when it maps to an action, the loader is not running and the previous key
     * has been handled; it is appended to keyHistory and queued for processKeyAction.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        this.skipRequested = true;

        if (this.phase == 2 && this.countdown >= 150) {

            this.countdown = 150;
        }

        int action;
        if ((action = keyToAction(keyCode, gameAction)) != 12 && this.screen != 1 && this.acceptingInput) {
            // The count can go negative when releases outnumber recorded presses; it is raised to
            // 0 before the next press is stored.
            if (this.keyHistoryLength < 0) {

                this.keyHistoryLength = 0;
            }
            if (this.keyHistoryLength < 128) {

                this.keyHistory[this.keyHistoryLength] = (byte) action;
            }
            this.keyHistoryLength++;
            this.acceptingInput = false;

            this.lastAction = action;
            this.actionPending = true;
        }
    }

    /**
     * Records a release and removes that key from the held list, so movement can fall back to a
     * key still held. On the overlay screen 14, or while switching to it, releasing the key for
     * action 10 clears input, which also sends the game back to play.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {

        this.releasedAction = keyToAction(keyCode, gameAction);
        this.releasePending = true;
        if (this.releasedAction != 12) {
            if (this.screen != 14 && this.nextScreen != 14) {
                // Example: held [4, 8]; releasing 4 compacts the list to [8] and makes 8 the
                // action again. Releasing 8 instead makes 4 the action again, so walking resumes
                // after firing.
                if (this.keyHistoryLength > 1) {

                    // Drop the released key from the history and fall back to a key still held
                    int write = 0;
                    for (int read = 0; read < this.keyHistoryLength; read++) {
                        this.keyHistory[write] = this.keyHistory[read];
                        if (this.releasedAction == this.keyHistory[write]) {

                            if (read == this.keyHistoryLength - 1) {

                                this.lastAction = this.keyHistory[read - 1] & 0xff;
                            } else {

                                this.lastAction = this.keyHistory[write + 1] & 0xff;
                            }
                        } else {

                            write++;
                        }
                    }
                    this.acceptingInput = false;
                    this.actionPending = true;
                }

                // The count drops even with one key held, reaching 0 so flushInput can idle the
                // player.
                this.keyHistoryLength--;
            } else if (this.releasedAction == 10) {

                resetInputState();
                return;
            }
        }
    }

    /**
     * Runs after a step that saw a release, once the last press has been handled. With no key left
     * held, it clears input and ends the player's walk or fire: tier 2 (word 4 high half 131072)
     * always goes idle, other tiers go idle unless in state 5, which updateEntities ends when the
     * cooldown runs out.
     */
    public final void flushInput() {
        if (this.acceptingInput) {
            if (this.keyHistoryLength <= 0) {
                resetInputState();
                int state;
                if ((state = this.entities[1][0] & 0xff0000) != 0) {
                    if ((this.entities[1][4] & 0xffff0000) == 131072) {

                        this.entities[1][0] &= -16711681;
                        this.entities[1][0] |= 131072;
                    } else if (state != 327680) {

                        this.entities[1][0] &= -16711681;
                        this.entities[1][0] |= 131072;
                    }
                }
            }
            this.releasePending = false;
        }
    }

    /**
     * On the results screen the OK command replays the challenge by setting flag 10 and calling
     * startNewGame, and the back command queues menu 2. On any other screen the back command stops
     * music, clears input and queues menu 2.
     */
    public final void onCommand(Command command) {
        if (this.screen == 12) {
            if (command == this.secondaryCommand) {
                this.display.removeCommand(this.secondaryCommand);

                SaveStore.setFlag(8, 0);
                SaveStore.setFlag(10, 1);
                startNewGame();
                return;
            }
            if (command == this.primaryCommand) {
                this.display.removeCommand(this.secondaryCommand);

                SaveStore.setPersistent(6, 1);
                cancelPending();
                this.pendingCommand = 2;
                return;
            }
        } else if (command == this.primaryCommand) {

            cancelPending();
            this.pendingCommand = 2;
        }
    }

    private void cancelPending() {
        if (this.musicOn) {

            this.music.stop();
        }
        resetInputState();
    }

    /**
     * Restores input to nothing held and nothing queued. Leaving the overlay screen 14 also
     * happens here, since any reset while on it or bound for it sets nextScreen to 2.
     */
    private void resetInputState() {
        this.acceptingInput = true;
        this.actionPending = false;

        this.lastAction = 12;
        this.keyHistoryLength = 0;
        if (this.screen == 14 || this.nextScreen == 14) {
            this.nextScreen = 2;
        }
    }

    /**
     * Puts the player into state 2 while its hit points are above zero; a dead player (hit points
     * 0) keeps its state.
     */
    private void setPlayerIdle() {
        if (this.entities != null && (this.entities[1][0] & 0xff00) != 0) {

            this.entities[1][0] &= -16711681;
            this.entities[1][0] |= 131072;
        }
    }

    /**
     * Keypad '#' (35) gives 10, '*' (42) 9, '0' (48) 11 and '5' (53) 8. The other digits give
     * direction actions 0 to 7, with '3' and '7' only on screen 2 and 12 elsewhere. Other keys
     * fall back to the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE, and anything else gives
     * 12, the no-action value.
     */
    private int keyToAction(int keyCode, int gameAction) {
        switch (keyCode) {
            case 35:
                return 10;
            case 42:
                return 9;
            case 48:
                return 11;
            case 49:
                return 7;
            case 50:
                return 0;
            case 51:
                if (this.screen == 2) {
                    return 1;
                }
                break;
            case 52:
                return 6;
            case 53:
                return 8;
            case 54:
                return 2;
            case 55:
                if (this.screen == 2) {
                    return 5;
                }
                break;
            case 56:
                return 4;
            case 57:
                return 3;
            default:
                switch (gameAction) {
                    case 1:
                        return 1;
                    case 2:
                        return 7;
                    case 5:
                        return 3;
                    case 6:
                        return 5;
                    case 8:
                        return 8;
                    default:
                        return 12;
                }
        }
        return 12;
    }

    /**
     * Scrolls the background layer and keeps the text box in its normal state; it also sets
     * SaveStore.saveRequested on each call.
     */
    protected final void onIdleTick(int elapsed, int now) {
        this.scrollOffset += elapsed * 3;
        TextBox.setState(0);
        SaveStore.saveRequested = true;
    }

    /**
     * Draws the splash scene and scrolling layer behind the menu and results text, loading the
     * core images first in case they were never loaded.
     */
    protected final void paintGame(Graphics graphics) {
        loadCoreImages();
        drawSplashScene(graphics);
        drawScroll(graphics);
    }

    /**
     * Resets the state a screen needs on entry, then makes it current and clears nextScreen.
     * Screens without a case here only change the screen id.
     */
    private void enterScreen(int screenId) {
        switch (screenId) {
            case 1:

                this.world.clear();
                // The loader starts at slot 2; slots 0 and 1 are not loaded by advanceLoading.
                this.loadProgress = 2;

                // Step -1 makes updateGame wait one tick before the blocking level load.
                this.imageFlags[0] = -1;

                this.scriptIndex = -1;

                this.hasUpgrade = false;
                this.timeRemaining = 0;

                this.fullRepaint = true;

                this.towerAlerted = false;

                this.threat = 0;

                this.alertTimer = 0;

                this.baseEntity = 0;
                this.counters[5] = 0;

                this.counters[6] = 0;
                if (this.musicOn) {

                    this.music.playSoundEffect(21, -1);
                }
                break;
            case 2:
                resetInputState();

                this.lastFrameTime = System.currentTimeMillis();

                this.fullRepaint = true;
                break;
            case 3:

                this.loadProgress = 0;
                this.stateTimer = 0;
                break;
            case 5: {
                resetInputState();
                // The first pair's speaker number is at index loadProgress - 1, set to 0 by
                // runCommand opcode 0.
                this.messageCode = 94 + this.messageIds[this.loadProgress - 1];

                int boxTop = 10;

                int boxW = screenWidth - 4;

                int boxH = screenHeight - 20;
                boxTop += GameWorld.TOP_BAR;

                boxH -= GameWorld.TOP_BAR;
                boxW -= 14;

                boxTop += 5;

                boxH -= 10;
                if (this.messageCode > 0) {

                    short portraitSprite = this.spriteStart[52];
                    // With a speaker the text box starts below the portrait, and its height
                    // shrinks by the same amount.
                    int portraitH = this.images[portraitSprite].getHeight() + 7 - 10;
                    boxTop = 53 + portraitH;
                    boxH -= portraitH;
                }

                int maxBottom = screenHeight - 10;
                // The box's bottom edge is kept 10 pixels above the screen's bottom edge.
                if (boxTop + boxH > maxBottom) {
                    boxH = maxBottom - boxTop;
                }

                TextBox.setBox(9, boxTop, boxW, boxH, 0, 0, new int[] { 0x00FFFFFF, 0, 0 });
                if (this.messageCode > 0) {

                    TextBox.setText(Resources.getString(this.messageIds[this.loadProgress]));
                } else {

                    TextBox.setText(Resources.getString(this.messageIds[this.loadProgress]));
                }
                // Restarting sceneTimer makes the box grow again over 600 ms and holds off key
                // actions until it is open.
                this.sceneTimer = 0;

                this.menu.show(2, 0, null);

                this.introPending = true;

                this.fullRepaint = true;
                break;
            }
            case 9: {
                Font font = Font.getFont(32, 1, 16);

                this.endTimer = 0;

                this.titleLines = TextBox.wrapLines(Resources.getString(94), screenWidth, font);
                String body = Resources.getString(106);
                String bodyLines = new StringBuffer().append("\\n").append(body).toString();
                Font plainFont = Font.getFont(32, 0, 0);
                this.subtitleLines = TextBox.wrapLines(bodyLines, screenWidth, plainFont);
                break;
            }
            case 12:
                // The results screen shows the round's score and the best score through string 103
                // and adds an OK command to replay and a back command to leave.
                TextBox.showMessage(null, Resources.getString(31), 1, 0, 0, screenWidth, screenHeight, null);
                TextBox.setText(Resources.formatString(103, new String[] { new StringBuffer().append("").append(this.score).toString(),
                        new StringBuffer().append("").append(this.bestScore).toString() }));
                this.menu.show(1, 0, null);

                this.primaryCommand = new Command(Resources.getString(12), Command.BACK, 1);
                this.secondaryCommand = new Command(Resources.getString(11), Command.OK, 1);
                this.display.addCommand(this.primaryCommand, null);
                this.display.addCommand(this.secondaryCommand, null);
                break;
            case 13: {
                Font font = Font.getFont(32, 1, 16);
                this.endTimer = 0;

                this.titleLines = TextBox.wrapLines(Resources.getString(93), screenWidth, font);
                String body = Resources.getString(106);

                String bodyLines = new StringBuffer().append("\\n").append(body).toString();

                Font plainFont = Font.getFont(32, 0, 0);
                this.subtitleLines = TextBox.wrapLines(bodyLines, screenWidth, plainFont);
                break;
            }
            case 15: {
                Font font = Font.getFont(32, 1, 0);

                // Play time in minutes and seconds: 125000 ms gives 2 minutes and 125 - 120 = 5
                // seconds.
                int minutes = (int) this.playTime / 60000;

                int seconds = (int) this.playTime / 1000 - minutes * 60;

                this.titleLines = TextBox.wrapLines(new StringBuffer().append(Resources.getString(92)).append("\\n\\n").append(Resources.getString(107)).append(" ")
                        .append(minutes).append(Resources.getString(109)).append(seconds).append(Resources.getString(110)).append("\\n").append(Resources.getString(108))
                        .append(" ").append(this.kills).append("\\n\\n").append(Resources.getString(106)).toString(), screenWidth, font);
                // loadProgress doubles as the fade timer here; it stays 0 until action 8 starts
                // the fade.
                this.loadProgress = 0;
                break;
            }
            default:
        }
        this.screen = screenId;

        this.nextScreen = 0;
    }

    /**
     * Allocates the entity table and id lists for a level: 300 slots for units and objects, 10
     * more at 300 to 309 for short-lived effects.
     */
    public final void initTables() {
        this.entities = new int[310][];

        this.entityIds = new int[50];

        this.spawnIds = new int[50];

        this.spawnCount = 0;

        this.scripts = new int[64][];

        this.guardIds = new int[20];
    }

    /**
     * Creates an entity of the given type in the first free slot at cell (x, y), registers it with
     * the world and returns its id. Units (types below 9) get 11 words and hit points from
     * unitStats; other objects get 4 to 7 words depending on type; effects from 41 on get 8 words.
     * slot says where in entityIds or guardIds the new id is stored.
     */
    public final int createEntity(int type, int slot, int x, int y) {
        int id = 1;
        int limit = 300;

        int hasWord5 = 0;
        // Types from 41 on are short-lived effects kept in the last slots
        if (type >= 41) {

            id = 300;
            limit = 310;
        }
        // Takes the first free slot in the range; the search starts at 1, so slot 0 stays empty
        // for units and objects.
        for (; id < limit && this.entities[id] != null; id++) {
        }
        if (type < 9) {

            if (type != 0) {
                // Type 0 is not listed in entityIds, so updateEntities handles it only through
                // entities[1].
                this.entityIds[slot] = id;
            }
            if (type == 7) {
                this.baseEntity = id;
            }

            this.entities[id] = new int[11];

            this.entities[id][0] |= this.unitStats[type][0] << 8;
            // Unit kinds 2 to 6 and 8 start with word 9's high half set to 1, the player's entity
            // id, which the attack states and tryTarget read as the entity this unit is after.
            if (type == 3 || type == 4 || type == 5 || type == 2 || type == 8 || type == 6) {

                this.entities[id][9] |= 65536;
            }

            // Adding 4096, half of 8192, puts the entity at the centre of its cell.
            this.entities[id][1] = x << 13 | 4096;

            this.entities[id][2] = y << 13 | 4096;

            // New units and objects start in state 2.
            this.entities[id][0] |= 131072;
            hasWord5 = 1;
        } else if (type < 41) {
            if (this.unitStats[type][2] == 1) {

                this.spawnIds[this.spawnCount++] = id;

                this.entities[id] = new int[7];

                this.entities[id][0] |= this.unitStats[type][0] << 8;
                hasWord5 = 1;
            } else if (type == 38 || type == 39) {

                this.entities[id] = new int[6];
                this.guardIds[slot] = id;
                hasWord5 = 1;
            } else if (type == 14 || type == 13 || type == 18) {

                this.entities[id] = new int[5];
            } else {

                this.entities[id] = new int[4];
            }

            this.entities[id][1] = x << 13 | 4096;

            this.entities[id][2] = y << 13 | 4096;

            this.entities[id][0] |= 131072;
        } else {

            this.entities[id] = new int[8];
            if (type == 41) {

                // A type 41 effect is placed near the cell's top-left corner with a random offset
                // of up to 4096 across and 4095 down: r1 = 8191 gives 8191 - 4095 = 4096.
                int r1 = this.world.nextRandom() & 0x1fff;

                int r2 = (this.world.nextRandom() & 0x1fff) >> 1;

                this.entities[id][1] = (x << 13) + (r1 - (r1 >> 1));

                this.entities[id][2] = (y << 13) + r2;

                // 56320 is 220 << 8, a lifetime of 220 ms in the bits that updateEntities counts
                // down for effects.
                this.entities[id][0] |= 56320;
            } else if (type == 42) {

                this.entities[id][1] = x << 13;

                this.entities[id][2] = y << 13;
            }
        }
        this.entities[id][0] |= type << 0;
        int registered = this.world.registerEntity(id);
        if (hasWord5 != 0) {

            // The world's registration value is kept in word 5's low half, the cell reference that
            // stepEntity and the crowding checks read.
            this.entities[id][5] |= registered << 0;
        }
        return id;
    }

    /**
     * Applies lastAction for the current screen and then re-enables input, so the next press can
     * be recorded.
     */
    private void processKeyAction() {
        switch (this.screen) {
            case 2: {
                if (this.lastAction == 8) {
                    // Firing needs the cooldown in word 8's high half to be zero. A holstered
                    // weapon is drawn first, and a living player enters state 5, in which
                    // updateEntities fires.
                    if ((this.entities[1][8] & 0xffff0000) == 0) {
                        if ((this.entities[1][4] & 0xffff) == 10) {
                            this.entities[1][4] &= -65536;
                            // Drawing copies the tier from word 4's high half into the low half,
                            // so the weapon kind equals the tier.
                            this.entities[1][4] |= (this.entities[1][4] & 0xffff0000) >> 16;
                            this.fullRepaint = true;
                        }
                        if ((this.entities[1][0] & 0xff0000) != 0) {
                            this.entities[1][0] &= -16711681;
                            this.entities[1][0] |= 327680;
                        }
                    }
                    break;
                }
                if (this.lastAction == 10) {
                    // Action 10 switches to the overlay screen 14 and stops the player.
                    this.nextScreen = 14;
                    setPlayerIdle();
                    break;
                }
                if (this.lastAction == 11) {
                    // Action 11 toggles between holstered (kind 10) and the tier's weapon;
                    // holstering also stops the player.
                    if ((this.entities[1][4] & 0xffff) == 10) {
                        this.entities[1][4] &= -65536;
                        this.entities[1][4] |= (this.entities[1][4] & 0xffff0000) >> 16;
                    } else {
                        this.entities[1][4] &= -65536;
                        this.entities[1][4] |= 10;
                        this.entities[1][0] &= -16711681;
                        this.entities[1][0] |= 131072;
                    }
                    this.fullRepaint = true;
                    break;
                }
                // Map the action to one of the eight facing directions
                int moved = 1;
                int facing = 0;
                if (this.lastAction == 0) {
                    facing = 4;
                } else if (this.lastAction == 1) {
                    facing = 5;
                } else if (this.lastAction == 2) {
                    facing = 6;
                } else if (this.lastAction == 3) {
                    facing = 7;
                } else if (this.lastAction == 4) {
                    facing = 0;
                } else if (this.lastAction == 5) {
                    facing = 1;
                } else if (this.lastAction == 6) {
                    facing = 2;
                } else if (this.lastAction == 7) {
                    facing = 3;
                } else {
                    moved = 0;
                }
                // State 9 (589824) is walking; updateEntities steps the player along this facing
                // each step until flushInput idles it.
                if (moved != 0) {
                    this.entities[1][3] &= -16;
                    this.entities[1][3] |= facing;
                    this.entities[1][0] &= -16711681;
                    this.entities[1][0] |= 589824;
                }
                break;
            }
            case 5:
                // Once the box is open, actions 4, 8 and 5 page the text, then move to the next
                // message pair, and after the last pair close the box, return to play and resume
                // any waiting script queue.
                if (this.sceneTimer > 600 && (this.lastAction == 4 || this.lastAction == 8 || this.lastAction == 5)) {
                    if (!TextBox.isAtEnd()) {
                        this.introPending = true;
                        TextBox.setState(1);
                        break;
                    }
                    // loadProgress points at the string of the current pair, so the last pair is
                    // reached when it is the final index.
                    if (this.loadProgress == this.messageIds.length - 1) {
                        TextBox.close();
                        this.nextScreen = 2;
                        if (this.scriptIndex >= 0) {
                            this.scriptIndex++;
                            runScriptQueue();
                        }
                        break;
                    }
                    // Moves to the next pair: its speaker code sets the portrait when above zero,
                    // and the string shown is the pair's second entry.
                    this.loadProgress += 2;
                    if (this.messageIds[this.loadProgress - 1] > 0) {
                        this.messageCode = 94 + this.messageIds[this.loadProgress - 1];
                        TextBox.setText(Resources.getString(this.messageIds[this.loadProgress]));
                    } else {
                        TextBox.setText(Resources.getString(this.messageIds[this.loadProgress]));
                    }
                    this.introPending = true;
                    TextBox.setState(0);
                    break;
                }
                // Actions 0 and 1 call TextBox.setState(-1) and repaint the box.
                if (this.lastAction != 0 && this.lastAction != 1) {
                    break;
                }
                this.introPending = true;
                TextBox.setState(-1);
                break;
            case 9:
            case 13:
                // After 2000 ms, action 8 leaves an end screen through a closing wipe. Leaving
                // screen 13 reloads the saved progress first, and only a level won (screen 9) sets
                // resetImages for the reload.
                if (this.endTimer > 2000 && this.lastAction == 8) {
                    if (this.screen == 13) {
                        loadSaveData();
                    }
                    this.nextScreen = 3;
                    this.gameMode = 0;
                    this.resetImages = this.screen == 9;
                }
                break;
            case 12:
                if (this.lastAction != 4 && this.lastAction != 8 && this.lastAction != 5) {
                    if (this.lastAction != 0 && this.lastAction != 1) {
                        break;
                    }
                    TextBox.setState(-1);
                    break;
                }
                TextBox.setState(1);
                break;
            case 15:
                // Action 8 starts the final screen's fade, which ends with progress reset once it
                // passes 2000 ms.
                if (this.lastAction == 8 && this.loadProgress == 0) {
                    this.loadProgress = 1;
                }
                break;
            default:
                break;
        }
        this.actionPending = false;
        this.acceptingInput = true;
    }

    /**
     * Runs one logic step of elapsed milliseconds. It handles the player's state, then every unit
     * in entityIds, the effects in slots 300 to 309, the objects in spawnIds and, in challenge
     * mode, the guards, and last clears the shot target when nothing was found. Crowding, the
     * countdown and visibility are checked only in the passes where logicTicks or visibilityTicks
     * exceed 500.
     */
    private void updateEntities(int elapsed) {
        // The 500 ms passes and playTime use wall-clock time, so the 200 ms cap in updateGame does
        // not slow them.
        long delta = System.currentTimeMillis() - this.lastFrameTime;
        this.lastFrameTime = System.currentTimeMillis();
        this.logicTicks = (int) (this.logicTicks + delta);
        this.visibilityTicks = (int) (this.visibilityTicks + delta);

        this.playTime += delta;
        int[] player;
        playerState:
        switch ((player = this.entities[1])[0] & 0xff0000) {
            case 0:
                break;
            // State 5, firing. While the cooldown runs the player only counts it down, and tiers
            // other than 2 go idle when it ends; tier 2 keeps firing for as long as the state
            // lasts.
            case 327680: {
                int tier = (player[4] & 0xffff0000) >> 16;
                if ((player[8] & 0xffff0000) > 0) {
                    updateTimers(1, elapsed, 2);
                    if (tier != 2 && (player[8] & 0xffff0000) == 0) {

                        setPlayerIdle();
                    }
                    break;
                }
                // A shot restarts the cooldown at tierStats[tier][1], adds the same amount to
                // threat and keeps threat alive for that time plus 500 ms.
                player[8] &= 65535;
                player[8] |= this.tierStats[tier][1] << 16;

                // Every shot adds to threat. Past tierStats[tier][3], shots at units miss half
                // the time. Threat resets once alertTimer runs down.
                this.threat += this.tierStats[tier][1];

                this.alertTimer = this.tierStats[tier][1] + 500;
                if (this.nearestId != 0) {

                    boolean directHit = true;
                    // A shot at a unit may miss only once threat is above tierStats[tier][3], and
                    // then only when the random bit is 0; shots at objects always hit.
                    if (this.threat > this.tierStats[tier][3] && (this.entities[this.nearestId][0] & 0xff) < 9 && (this.world.nextRandom() & 1) == 0) {
                        directHit = false;
                    }
                    if (directHit) {

                        damageEntity(1, this.nearestId, this.tierStats[tier][2], false);
                        break;
                    }
                    // A miss sweeps from a cell one step off the target on each axis toward the
                    // player's cell; nextRandom() & 2 gives an offset of -1 or +1.
                    int ox = (this.entities[this.nearestId][1] >> 13) - 1 + (this.world.nextRandom() & 2);

                    int oy = (this.entities[this.nearestId][2] >> 13) - 1 + (this.world.nextRandom() & 2);

                    int bx = player[1] >> 13;
                    int by = player[2] >> 13;

                    this.world.sweepPath(ox, oy, bx, by);
                    break;
                }

                // With no target the shot sweeps along the facing. Tier 0 sweeps once at 3 to 4
                // cells; tier 2 sweeps three cells across at that distance, the two side cells and
                // then the centre; any other tier sweeps three cells in an L at 2 to 3 cells and
                // skips the far sweep through break playerState.
                int bx = player[1] >> 13;

                int by = player[2] >> 13;
                int dirOff = (player[3] & 0xf) << 1;

                int tx = bx + this.directionOffsets[0][dirOff];

                int ty = by + this.directionOffsets[0][dirOff + 1];
                switch (player[4] & 0xffff0000) {
                    case 0:
                        break;
                    case 131072:
                        this.world.sweepPath(tx - 1, ty, bx, by);
                        this.world.sweepPath(tx + 1, ty, bx, by);
                        break;
                    default: {
                        int sx = bx + this.directionOffsets[1][dirOff];
                        int sy = by + this.directionOffsets[1][dirOff + 1];
                        this.world.sweepPath(sx, sy, bx, by);
                        this.world.sweepPath(sx + 1, sy, bx, by);
                        this.world.sweepPath(sx, sy + 1, bx, by);
                        break playerState;
                    }
                }
                this.world.sweepPath(tx, ty, bx, by);
                break;
            }
            // State 9, walking. stepEntity returns the player's new cell reference, and targetId
            // holds the old one from word 5, so the body runs only on entering a new cell.
            case 589824: {
                int targetId = player[5] & 0xffff;
                int found;
                if ((found = stepEntity(1, this.unitStats[0][1], elapsed)) != targetId) {

                    int cellValue;
                    // In story mode a cell's script value runs once: the cell is cleared, and
                    // objects tagged with the same value in word 4 lose that tag.
                    if (!this.challengeMode && (cellValue = this.world.getCellValue(found)) != 0) {

                        runCommand(cellValue);

                        int script = this.world.getCellValue(found);

                        this.world.clearCell(found);

                        int tag = script << 16;
                        for (int index = 2; index < 300; index++) {
                            int[] other;
                            int otherKind;
                            if ((other = this.entities[index]) != null && ((otherKind = other[0] & 255) == 14 || otherKind == 13 || otherKind == 18 || otherKind == 1)
                                    && (other[4] & 0xffff0000) == tag) {

                                other[4] &= 65535;
                            }
                        }
                    }
                    int cell;
                    for (cell = this.world.firstEntityAt(found); cell != 0; cell = this.world.nextEntityInCell(cell)) {
                        int cellKind;

                        // A kind 26 pickup heals 25 up to the maximum and flashes the bar white;
                        // at full health it stays on the map.
                        if ((cellKind = this.entities[cell][0] & 255) == 26) {
                            int hp;
                            if ((hp = (player[0] & 0xff00) >> 8) < this.unitStats[0][0]) {

                                hp += 25;
                                if (hp > this.unitStats[0][0]) {
                                    hp = this.unitStats[0][0];
                                }
                                player[0] &= -65281;
                                player[0] |= hp << 8;

                                this.flashColor = 1;

                                this.flashTimer = 300;

                                this.fullRepaint = true;

                                this.world.removeEntity(cell);
                            }
                        } else if (cellKind == 28 && this.hasUpgrade) {
                            this.hasUpgrade = false;

                            this.timeRemaining = 10000;
                            this.targetX = this.entities[cell][1] >> 13;
                            this.targetY = this.entities[cell][2] >> 13;

                            this.targetEntity = cell;

                            this.fullRepaint = true;
                        }
                    }
                }
                updateTimers(1, elapsed, 3);
                break;
            }
            default:
                updateTimers(1, elapsed, 2);
                break;
        }
        this.alertTimer -= elapsed;
        if (this.alertTimer < 0) {
            this.alertTimer = 0;

            this.threat = 0;
        }
        // Every 500 ms: the player takes 5 damage without knockback while its cell is crowded, and
        // timeRemaining drops by the milliseconds gathered since the last pass.
        if (this.logicTicks > 500) {

            if (this.world.countNeighbours(player[5] & 0xffff) > 0) {

                damageEntity(0, 1, 5, true);
            }
            if (this.timeRemaining > 0) {
                this.timeRemaining -= this.logicTicks;
                if (this.timeRemaining <= 0) {
                    this.timeRemaining = 0;
                    // A challenge round ends when time runs out: music stops, the results screen
                    // follows and a new best score is saved.
                    if (this.challengeMode) {
                        cancelPending();
                        this.nextScreen = 12;
                        if (this.score > this.bestScore) {

                            this.bestScore = this.score;
                            saveScore();
                        }
                    } else {

                        // In story mode, the end of the upgrade countdown removes its object and
                        // runs markArea with 3 at its cell.
                        this.world.removeEntity(this.targetEntity);
                        this.world.markArea(this.targetX, this.targetY, 3);
                    }
                }
            }
        }
        int targetFound = 0;

        this.nearestDist = Integer.MAX_VALUE;

        int visibleFlag = 0;

        // A visibility pass clears hitStreak; the unit loop then recounts it as it re-checks each
        // unit's visible bit.
        if (this.visibilityTicks > 500) {

            this.hitStreak = 0;
            visibleFlag = 1;
        }
        for (int slot = 0; slot < this.entityIds.length; slot++) {
            if (this.entityIds[slot] != 0) {

                int[] ent = this.entities[this.entityIds[slot]];
                int relocated = 0;

                int state = ent[0] & 0xff0000;
                int kind = (ent[0] & 255) >> 0;
                // Distances use the estimate in distance(), in 1/8192 tiles.
                int dist = distance(player[1] - ent[1], player[2] - ent[2]);

                // Word 9's high half is the entity id this unit is after; 1 is the player.
                int tagged = (ent[9] & 0xffff0000) >> 16;
                switch (state) {
                    // State 2, idle: a unit with a patrol template in word 5 bits 16-27 starts
                    // patrolling.
                    case 131072:

                        if ((ent[5] & 0xfff0000) != 0) {

                            ent[0] &= -16711681;
                            ent[0] |= 196608;
                        }
                        if (updateAwareness(this.entityIds[slot], dist, true)) {
                            targetFound = 1;
                        }

                        updateTimers(this.entityIds[slot], elapsed, 2);
                        break;
                    // State 3, patrol: walks into the template rectangle. On arrival it either
                    // moves to the next template (kind 1 also waits in state 12) or picks a random
                    // cell in the rectangle and walks there in state 9, with a wait of 4000 plus
                    // nextRandom() % 8000 ms.
                    case 196608: {

                        int tplIdx;
                        if ((tplIdx = ent[5] & 0xfff0000) != 0) {

                            int tpl = tplIdx >> 16;
                            if (moveEntity(this.entityIds[slot], this.templates[tpl][0], this.templates[tpl][1], this.templates[tpl][2], this.templates[tpl][2], elapsed)) {
                                if (this.templates[tpl][4] != 0) {
                                    if (kind == 1) {
                                        ent[10] = 0;

                                        int delay = 4000 + this.world.nextRandom() % 8000;
                                        ent[10] |= delay << 16;

                                        ent[0] &= -16711681;
                                        ent[0] |= 786432;
                                    }
                                    ent[5] &= 0xf000ffff;
                                    ent[5] |= this.templates[tpl][4] << 16;
                                } else {

                                    ent[10] = 0;

                                    int px = (this.templates[tpl][0] + this.world.nextRandom() % this.templates[tpl][2]) >> 13;

                                    int py = (this.templates[tpl][1] + this.world.nextRandom() % this.templates[tpl][3]) >> 13;

                                    int delay = 4000 + this.world.nextRandom() % 8000;
                                    ent[10] |= px << 0;
                                    ent[10] |= py << 8;
                                    ent[10] |= delay << 16;

                                    ent[0] &= -16711681;
                                    ent[0] |= 589824;
                                }
                            }

                            // The unit moved, so its distance is measured again before the
                            // awareness check.
                            dist = distance(player[1] - ent[1], player[2] - ent[2]);
                            if (updateAwareness(this.entityIds[slot], dist, true)) {
                                targetFound = 1;
                            }

                            updateTimers(this.entityIds[slot], elapsed, 3);
                        }
                        break;
                    }
                    // States 4 and 14 chase the tagged entity. State 4 gives up and goes idle
                    // beyond the chase range plus 5000; state 14 keeps chasing.
                    case 262144:
                    case 917504:
                        if (tagged != 0) {

                            moveEntity(this.entityIds[slot], this.entities[tagged][1], this.entities[tagged][2], 8192, 8192, elapsed);
                        }
                        if (updateAwareness(this.entityIds[slot], dist, true)) {
                            targetFound = 1;
                        }
                        if (state != 917504 && dist > this.unitStats[kind][2] + 5000) {

                            ent[0] &= -16711681;
                            ent[0] |= 131072;
                            if (kind == 2) {
                                this.towerAlerted = false;
                            }
                        }

                        updateTimers(this.entityIds[slot], elapsed, 3);
                        break;
                    // States 8 and 5: state 8 waits out the cooldown and state 5 fires. Kind 7
                    // fires at its tagged entity as soon as it is in state 5, drops the tag when
                    // the target has no hit points left, or else goes back to state 8.
                    case 327680:
                    case 524288: {
                        int cooldown = (ent[8] & 0xffff0000) >> 16;
                        if (kind == 7) {
                            if (state == 327680) {

                                damageEntity(this.entityIds[slot], tagged, this.unitStats[kind][5], false);

                                ent[8] &= 65535;
                                ent[8] |= this.unitStats[kind][4] << 16;

                                if ((this.entities[tagged][0] & 0xff00) == 0) {

                                    ent[9] &= 65535;
                                } else {

                                    ent[0] &= -16711681;
                                    ent[0] |= 524288;
                                }
                            }

                            updateAwareness(this.entityIds[slot], dist, false);

                            updateTimers(this.entityIds[slot], elapsed, 2);
                        } else {
                            // For other kinds, an ended cooldown restarts it: kind 5 drops its tag
                            // when the target is in state 0 and otherwise waits in state 12 for
                            // one cooldown; other kinds move to state 5. A unit with no tag goes
                            // idle.
                            if (cooldown == 0) {
                                if (tagged != 0) {

                                    ent[8] &= 65535;
                                    ent[8] |= this.unitStats[kind][4] << 16;
                                    if (kind == 5) {
                                        if ((this.entities[tagged][0] & 0xff0000) == 0) {

                                            ent[9] &= 65535;
                                        } else {

                                            ent[0] &= -16711681;
                                            ent[0] |= 786432;

                                            ent[10] = 0;
                                            cooldown = this.unitStats[kind][4];
                                            ent[10] |= cooldown << 16;
                                        }
                                    } else {

                                        ent[0] &= -16711681;
                                        ent[0] |= 327680;
                                    }
                                } else {

                                    ent[0] &= -16711681;
                                    ent[0] |= 131072;
                                }
                            }
                            if (dist > this.unitStats[kind][2] + 5000) {

                                ent[0] &= -16711681;
                                ent[0] |= 131072;
                                if (kind == 2) {
                                    this.towerAlerted = false;
                                }
                            }
                            // The shot resolves 250 ms after the cooldown restarts. Odds depend on
                            // hitStreak: with 1 it hits when nextRandom() % 3 is below 2, with 2
                            // when the low two random bits are below 2, and otherwise when
                            // nextRandom() % 3 is 1. Afterwards the unit goes to state 4, or state
                            // 2 if it had no tag.
                            if (state == 327680 && cooldown < this.unitStats[kind][4] - 250) {

                                ent[0] &= -16711681;
                                if (tagged != 0) {

                                    boolean hit = false;
                                    if (this.hitStreak <= 2 && this.hitStreak != 0) {
                                        if (this.hitStreak > 1) {
                                            if ((this.world.nextRandom() & 3) < 2) {

                                                hit = true;
                                            }
                                        } else if (this.hitStreak > 0 && this.world.nextRandom() % 3 < 2) {
                                            hit = true;
                                        }
                                    } else if (this.world.nextRandom() % 3 == 1) {

                                        hit = true;
                                    }
                                    if (hit) {

                                        damageEntity(this.entityIds[slot], tagged, this.unitStats[kind][5], false);
                                        if ((this.entities[tagged][0] & 0xff0000) == 0) {

                                            ent[9] &= 65535;
                                        }
                                    } else {

                                        // A miss sweeps from a cell beside the player toward the
                                        // firing unit.
                                        int sx = (player[1] >> 13) - 1 + (this.world.nextRandom() & 2);

                                        int sy = (player[2] >> 13) - 1 + (this.world.nextRandom() & 2);

                                        int ex = ent[1] >> 13;

                                        int ey = ent[2] >> 13;

                                        this.world.sweepPath(sx, sy, ex, ey);
                                    }
                                    ent[0] |= 262144;
                                } else {

                                    ent[0] |= 131072;
                                }
                            }

                            // A unit that has just fired may not react to the player in the same
                            // step.
                            if (updateAwareness(this.entityIds[slot], dist, state != 327680)) {
                                targetFound = 1;
                            }

                            updateTimers(this.entityIds[slot], elapsed, 2);
                        }
                        break;
                    }
                    // State 6, knockback: the unit is pushed along the opposite of its facing at
                    // ent[6] until the knockback time in word 8 runs out. Then a unit with no hit
                    // points dies and runs its script, and any other becomes alerted (state 14, or
                    // 2 for kind 5) with a fresh cooldown, except kind 2 which keeps its cooldown.
                    case 393216:

                        if (updateAwareness(this.entityIds[slot], dist, false)) {
                            targetFound = 1;
                        }

                        stepEntity(this.entityIds[slot], -ent[6], elapsed);
                        if ((ent[8] & 0xffff0000) <= 0) {
                            int hp;
                            if ((hp = (ent[0] & 0xff00) >> 8) == 0) {

                                ent[0] &= -16711681;
                                int script;
                                if ((script = ent[4] & 0xffff) != 0) {
                                    runCommand(script);
                                }
                            } else {

                                ent[0] &= -16711681;
                                if (kind != 5) {

                                    ent[0] |= 917504;
                                } else {

                                    ent[0] |= 131072;
                                }
                                if (kind != 2) {

                                    ent[8] &= 65535;
                                    ent[8] |= this.unitStats[kind][4] << 16;
                                }
                            }
                        }

                        updateTimers(this.entityIds[slot], elapsed, 2);
                        break;
                    // States 9, 10 and 11 walk to the cell in word 10 (x in bits 0-7, y in bits
                    // 8-15) while a wait in bits 16-31 runs down. On arrival kind 5 becomes
                    // alerted, and others go idle or wait out the rest in state 12.
                    case 589824:
                    case 655360:
                    case 720896: {

                        int tx = (ent[10] & 255) >> 0;

                        int ty = (ent[10] & 65280) >> 8;

                        int wait = (ent[10] & 0xffff0000) >> 16;
                        // State 11 (scattering after being crowded) runs its timer and movement at
                        // double speed. The doubled step is this unit's alone.
                        int step = elapsed;
                        if (state == 720896) {
                            step <<= 1;
                        }

                        int left = wait - step;

                        // Target cells are given as the cell corner with an 8192 box, so arrival
                        // means being anywhere inside that cell.
                        if (moveEntity(this.entityIds[slot], tx << 13, ty << 13, 8192, 8192, step)) {

                            ent[0] &= -16711681;
                            if (kind == 5) {

                                ent[0] |= 917504;
                            } else if (left <= 0) {

                                ent[0] |= 131072;
                            } else {

                                ent[0] |= 786432;
                            }
                        }
                        // When the wait runs out, a scattering unit (state 11) picks a new random
                        // map cell for 500 ms and takes 1 damage without knockback; other states
                        // go idle, or kind 5 alerted.
                        if (left <= 0) {
                            if (state == 720896) {

                                ent[10] = 0;

                                int rx = this.world.nextRandom() % this.world.mapWidth;

                                int ry = this.world.nextRandom() % this.world.mapHeight;
                                left = 500;
                                ent[10] |= rx << 0;
                                ent[10] |= ry << 8;
                                ent[10] |= 500 << 16;

                                damageEntity(0, this.entityIds[slot], 1, true);
                                relocated = 1;
                            } else {

                                ent[0] &= -16711681;
                                if (kind == 5) {

                                    ent[0] |= 917504;
                                } else {

                                    ent[0] |= 131072;
                                }
                            }
                        }

                        // The remaining wait is written back even after a state change, and can be
                        // negative.
                        ent[10] &= 65535;
                        ent[10] |= left << 16;

                        if (updateAwareness(this.entityIds[slot], dist, state == 589824)) {
                            targetFound = 1;
                        }

                        updateTimers(this.entityIds[slot], step, 3);
                        break;
                    }
                    // State 12, waiting. Kind 5 throws a type 42 projectile when its wait crosses
                    // half its cooldown, and becomes state 16 when the wait ends; other kinds go
                    // idle.
                    case 786432: {

                        boolean firstHalf = false;

                        int wait = (ent[10] & 0xffff0000) >> 16;
                        if (kind == 5 && wait > this.unitStats[kind][4] >> 1) {

                            firstHalf = true;
                        }

                        int waitLeft = wait - elapsed;
                        if (firstHalf == true && kind == 5 && waitLeft < this.unitStats[kind][4] >> 1) {

                            // The projectile's offset from the player is clamped to
                            // ±unitStats[kind][3] per axis and turned into a velocity of up to 100
                            // toward the player, with jitter from -15 + nextRandom() % 30, then
                            // scaled by 26/100 per millisecond.
                            int fleeId = createEntity(42, 0, ent[1] >> 13, ent[2] >> 13);

                            int dxFlee;
                            if (Math.abs(dxFlee = this.entities[fleeId][1] - player[1]) > this.unitStats[kind][3]) {
                                if (dxFlee > 0) {
                                    dxFlee = this.unitStats[kind][3];
                                } else {
                                    dxFlee = -this.unitStats[kind][3];
                                }
                            }

                            int dyFlee;
                            if (Math.abs(dyFlee = this.entities[fleeId][2] - player[2]) > this.unitStats[kind][3]) {
                                if (dyFlee > 0) {
                                    dyFlee = this.unitStats[kind][3];
                                } else {
                                    dyFlee = -this.unitStats[kind][3];
                                }
                            }

                            int vx = -100 * dxFlee / this.unitStats[kind][3];

                            int vy = -100 * dyFlee / this.unitStats[kind][3];

                            int jx = vx + (-15 + this.world.nextRandom() % 30);

                            int jy = vy + (-15 + this.world.nextRandom() % 30);
                            this.entities[fleeId][6] = jx * 26 / 100;

                            this.entities[fleeId][7] = jy * 26 / 100;

                            // The projectile lives long enough to cover the distance and 157 ms
                            // more: an offset clamped to 26000 on one axis gives 26000 / 26 + 157
                            // = 1157 ms. Its life is stored in word 0 bits 8 on, the field the
                            // effects loop counts down.
                            int lifetime = distance(dxFlee, dyFlee) / 26 + 157;

                            this.entities[fleeId][0] &= 255;
                            this.entities[fleeId][0] |= lifetime << 8;

                            this.entities[fleeId][4] = lifetime;
                        }
                        if (waitLeft <= 0) {

                            waitLeft = 0;
                            ent[0] &= -16711681;
                            if (kind == 5) {

                                ent[0] |= 1048576;
                            } else {

                                ent[0] |= 131072;
                            }
                        }

                        ent[10] &= 65535;
                        ent[10] |= waitLeft << 16;

                        if (updateAwareness(this.entityIds[slot], dist, true)) {
                            targetFound = 1;
                        }

                        updateTimers(this.entityIds[slot], elapsed, 2);
                        break;
                    }
                    // State 13 walks toward the player and never reacts.
                    case 851968:
                        moveEntity(this.entityIds[slot], player[1], player[2], 8192, 8192, elapsed);
                        updateAwareness(this.entityIds[slot], dist, false);
                        updateTimers(this.entityIds[slot], elapsed, 3);
                        break;
                    // State 16, used by kind 5 after throwing: it picks a cell 5 cells away from
                    // its tagged entity on each axis where they differ and walks there in state 10
                    // for up to 2000 ms.
                    case 1048576:

                        if (tagged != 0) {

                            int dxHome = 0;

                            int dyHome = 0;
                            if (ent[1] < this.entities[tagged][1]) {

                                dxHome = -5;
                            } else if (ent[1] > this.entities[tagged][1]) {

                                dxHome = 5;
                            }
                            if (ent[2] < this.entities[tagged][2]) {

                                dyHome = -5;
                            } else if (ent[2] > this.entities[tagged][2]) {

                                dyHome = 5;
                            }
                            ent[10] = 0;

                            int hx = ent[1] >> 13;

                            int hy = ent[2] >> 13;

                            int nx = hx + dxHome;

                            int ny = hy + dyHome;
                            ent[10] |= nx << 0;
                            ent[10] |= ny << 8;
                            ent[10] |= 2000 << 16;

                            ent[0] &= -16711681;
                            ent[0] |= 655360;
                        }

                        if (updateAwareness(this.entityIds[slot], dist, false)) {
                            targetFound = 1;
                        }

                        updateTimers(this.entityIds[slot], elapsed, 3);
                        break;
                    // State 17, dying: when the timer set by damageEntity reaches 0, the unit goes
                    // to state 0 and its script in word 4 runs.
                    case 1114112: {
                        if (((ent[8] & 0xffff0000) >> 16) == 0) {

                            ent[0] &= -16711681;
                            int script;
                            if ((script = ent[4] & 0xffff) != 0) {
                                runCommand(script);
                            }
                        }

                        updateTimers(this.entityIds[slot], elapsed, 2);
                        break;
                    }
                    default:
                        break;
                }
                // A living unit on a crowded cell scatters: state 11 to a random map cell for 500
                // ms, with 5 damage without knockback unless it already scattered in this step.
                if (this.logicTicks > 500 && state != 0 && this.world.countNeighbours(ent[5] & 0xffff) > 0) {

                    ent[0] &= -16711681;
                    ent[0] |= 720896;

                    ent[10] = 0;

                    int rx = this.world.nextRandom() % this.world.mapWidth;

                    int ry = this.world.nextRandom() % this.world.mapHeight;

                    ent[10] |= rx << 0;
                    ent[10] |= ry << 8;
                    ent[10] |= 500 << 16;
                    if (relocated == 0) {

                        damageEntity(0, this.entityIds[slot], 5, true);
                    }
                }
                // Bit 28 of word 5 is the visible flag. Units in state 0 or 17 are always flagged;
                // others only within scanRange with a clear line to the player.
                if (visibleFlag != 0) {

                    ent[5] &= 0xfffffff;
                    if (state != 0 && state != 1114112) {
                        if (dist < this.scanRange && hasClearPath(this.entityIds[slot])) {

                            ent[5] |= 268435456;
                            if (state == 327680 || state == 524288) {
                                this.hitStreak++;
                            }
                        }
                    } else {

                        ent[5] |= 268435456;
                    }
                }
            }
        }
        // Effects in slots 300 to 309 keep their remaining life in word 0 from bit 8 up and are
        // freed when it reaches zero.
        for (int id = 300; id < this.entities.length; id++) {

            int[] ent;
            if ((ent = this.entities[id]) != null) {
                int lifeLeft;
                if ((lifeLeft = ((ent[0] & 0xffffff00) >> 8) - elapsed) <= 0) {

                    this.world.removeEntity(id);
                } else {

                    ent[0] &= 255;
                    ent[0] |= lifeLeft << 8;
                }
                // A type 42 projectile calls markArea with 0 where it expires. While alive it
                // moves one axis at a time, each axis only when the cell it would enter is not
                // blocked, and is re-registered at its new position.
                if ((ent[0] & 255) == 42) {
                    if (lifeLeft <= 0) {

                        this.world.markArea(ent[1] >> 13, this.entities[id][2] >> 13, 0);
                    } else {

                        this.world.removeEntity(id);

                        int dx = ent[6] * elapsed;

                        int dy = ent[7] * elapsed;

                        int cellA = (ent[2] >> 13) * this.world.mapWidth + ((ent[1] + dx) >> 13);
                        if (!this.world.isBlocked(cellA)) {

                            ent[1] += dx;
                        }

                        int cellB = ((ent[2] + dy) >> 13) * this.world.mapWidth + (ent[1] >> 13);
                        if (!this.world.isBlocked(cellB)) {

                            ent[2] += dy;
                        }
                        this.world.registerEntity(id);
                    }
                }
                if (lifeLeft <= 0) {

                    this.entities[id] = null;
                }
            }
        }
        // Spawned objects are scanned only while alive: visibility on each visibility pass,
        // targeting within the tier's range, and 5 damage without knockback on a crowded cell in
        // each logic pass.
        for (int index = 0; index < this.spawnCount; index++) {
            int[] ent;
            if (((ent = this.entities[this.spawnIds[index]])[0] & 0xff0000) != 0) {

                int dist = distance(player[1] - ent[1], player[2] - ent[2]);
                if (visibleFlag != 0) {

                    ent[5] &= 0xfffffff;
                    if (dist < this.scanRange && hasClearPath(this.spawnIds[index])) {

                        ent[5] |= 268435456;
                    }
                }
                // Only a visible object within the tier's range can become the shot target.
                if ((ent[5] & 0xf0000000) == 268435456 && dist < this.tierStats[(player[4] & 0xffff0000) >> 16][0] && tryTarget(this.spawnIds[index], dist)) {

                    targetFound = 1;

                    this.nearestDist = dist;
                }
                if (this.logicTicks > 500 && this.world.countNeighbours(ent[5] & 0xffff) > 0) {

                    damageEntity(0, this.spawnIds[index], 5, true);
                }
            }
        }
        if (this.challengeMode) {
            for (int index = 0; index < this.guardIds.length; index++) {
                if (this.guardIds[index] != 0) {

                    int[] ent;
                    switch ((ent = this.entities[this.guardIds[index]])[0] & 255) {
                        // Kind 38 guards refill their slot once its unit is gone or dead. The
                        // countdown in word 4's low half must be below zero and the player more
                        // than 64000 away; a countdown that ran out with the player near holds at
                        // zero.
                        case 38: {
                            boolean respawn = false;
                            boolean unitDead = false;
                            if (this.entities[this.entityIds[index]] == null) {

                                respawn = true;
                            } else if ((this.entities[this.entityIds[index]][0] & 0xff0000) == 0) {

                                respawn = true;
                                unitDead = true;
                            }
                            if (respawn) {

                                int cooldown;
                                if ((cooldown = (ent[4] & 0xffff) - elapsed) < 0 && distance(player[1] - ent[1], player[2] - ent[2]) > 64000) {

                                    if (unitDead) {

                                        this.world.removeEntity(this.entityIds[index]);
                                        this.entities[this.entityIds[index]] = null;
                                        this.entityIds[index] = 0;
                                    }
                                    // Each respawn shortens the reload in word 4's high half by
                                    // 1000 while it is above 1000: a reload of 5000 gives a 4000
                                    // ms countdown and stores 4000.
                                    if ((cooldown = (ent[4] & 0xffff0000) >> 16) > 1000) {
                                        cooldown -= 1000;

                                        ent[4] &= 65535;
                                        ent[4] |= cooldown << 16;
                                    }
                                    int unitKind = (ent[0] & 0xff00) >> 8;

                                    // The new unit gets its kind from bits 8-15 and its patrol
                                    // template from bits 24-31 of the guard's word 0.
                                    int route = (ent[0] & -16777216) >> 24;

                                    int newId = createEntity(unitKind, index, ent[1] >> 13, ent[2] >> 13);
                                    if (unitKind == 3) {
                                        this.world.spawnEffect(newId, 16, 0, false);
                                    } else if (unitKind == 4) {
                                        this.world.spawnEffect(newId, 6, 0, false);
                                    }

                                    this.entities[newId][5] |= route << 16;
                                }

                                // A cooldown that ran out with the player near waits at zero.
                                ent[4] &= -65536;
                                ent[4] |= Math.max(cooldown, 0) << 0;
                            }
                            break;
                        }
                        // Kind 39 places a kind 26 pickup on its own cell whenever none is there
                        // and its countdown has run out; each placement lengthens the next wait by
                        // 1000, so a 3000 ms reload becomes 4000.
                        case 39: {
                            boolean hasPickup = false;

                            for (int cell = this.world.firstEntityAt((ent[5] & 0xffff) >> 0); cell != 0; cell = this.world.nextEntityInCell(cell)) {
                                if ((this.entities[cell][0] & 255) == 26) {
                                    hasPickup = true;
                                    break;
                                }
                            }
                            if (!hasPickup) {

                                int coolLeft;
                                if ((coolLeft = (ent[4] & 0xffff) - elapsed) < 0) {
                                    int newId = createEntity(26, 0, ent[1] >> 13, ent[2] >> 13);
                                    this.world.spawnEffect(newId, 10, 3, false);
                                    coolLeft = ((ent[4] & 0xffff0000) >> 16) + 1000;

                                    ent[4] &= 65535;
                                    ent[4] |= coolLeft << 16;
                                }

                                ent[4] &= -65536;
                                ent[4] |= coolLeft << 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        // No candidate was in range and in view this step, so the player's next shot sweeps
        // instead of targeting.
        if (targetFound == 0) {
            this.nearestId = 0;

            this.nearestDist = Integer.MAX_VALUE;
        }
        if (this.logicTicks > 500) {
            this.logicTicks = 0;
        }
        if (this.visibilityTicks > 500) {
            this.visibilityTicks = 0;
        }
    }

    /**
     * Reads the stat tables in a fixed byte layout. unitStats 0 to 8 are units with 8 fields:
     * field 4 is ×100, fields 2 and 3 are ×1000. unitStats 9 to 42 have 5 raw fields. tierStats
     * has 3 tiers of 6: column 0 is ×1000 and columns 1 and 3 are ×100. Bytes are signed, so raw
     * values range from -128 to 127.
     */
    private void loadUnitTables() {
        try {

            DataInputStream stream = Resources.openStream(156);
            int index;
            for (index = 0; index < 9; index++) {
                this.unitStats[index] = new int[8];
                for (int field = 0; field < 8; field++) {

                    this.unitStats[index][field] = stream.readByte();
                    if (field == 4) {
                        this.unitStats[index][field] *= 100;
                    } else if (field == 2 || field == 3) {
                        this.unitStats[index][field] *= 1000;
                    }
                    // In challenge mode, field 1 (the speed passed to stepEntity) of unit kinds 2
                    // to 8 is raised by 2.
                    if (this.challengeMode && index > 1 && field == 1) {

                        this.unitStats[index][field] += 2;
                    }
                }
            }
            stream.close();

            DataInputStream stream1 = Resources.openStream(157);
            for (; index < 43; index++) {

                this.unitStats[index] = new int[5];
                for (int field = 0; field < 5; field++) {

                    this.unitStats[index][field] = stream1.readByte();
                }
            }
            stream1.close();

            DataInputStream stream2 = Resources.openStream(158);
            for (int row = 0; row < 3; row++) {

                for (int col = 0; col < 6; col++) {

                    this.tierStats[row][col] = stream2.readByte();
                    if (col != 1 && col != 3) {
                        if (col == 0) {
                            this.tierStats[row][col] *= 1000;
                        }
                    } else {

                        this.tierStats[row][col] *= 100;
                    }
                }
            }
            stream2.close();
            return;
        } catch (Exception e1) {
        }
    }

    /**
     * Draws the level's title and description lines, wrapped once and cached until hudTopLines is
     * cleared. A line of -1 centres the block vertically. color is the text colour.
     */
    public final void drawText(Graphics graphics, int line, boolean centered, int color) {
        // Nothing is drawn while the loader is still at step 0, before the level has set the
        // string keys.
        if (this.screen == 1 && this.imageFlags[0] == 0) {
            return;
        }
        Font boldFont = Font.getFont(32, 1, 16);
        Font plainFont = Font.getFont(32, 0, 0);
        if (this.hudTopLines == null) {
            // Story levels take their text keys from counters[8] and counters[9]; challenge mode
            // uses strings 46 and 47.
            int topKey = this.counters[8];

            int bottomKey = this.counters[9];
            // Lines wrap 16 pixels narrower than the screen: 224 pixels on a 240-pixel screen.
            int maxLine = screenWidth - 4 - (8 + (margin() << 1));
            if (this.challengeMode) {

                topKey = 46;

                bottomKey = 47;
            }
            this.hudTopLines = TextBox.wrapLines(Resources.getString(topKey), maxLine, boldFont);

            this.hudBottomLines = TextBox.wrapLines(Resources.getString(bottomKey), maxLine, plainFont);
        }
        int y = line;
        if (line == -1) {
            int screenH = screenHeight;

            screenH -= 10;
            // Centres the title block, one blank plain line and the description block in the
            // screen height less 10.
            y = screenH - this.hudTopLines.length * boldFont.getHeight() - (this.hudBottomLines.length + 1) * plainFont.getHeight();

            y >>= 1;
        }
        graphics.setColor(color);
        if (centered) {

            graphics.setFont(boldFont);
            for (int li = 0; li < this.hudTopLines.length; li++) {

                graphics.drawString(this.hudTopLines[li], screenWidth >> 1, y, 17);
                y += boldFont.getHeight();
            }
            y += plainFont.getHeight();
        }
        graphics.setFont(plainFont);
        for (int li = 0; li < this.hudBottomLines.length; li++) {

            graphics.drawString(this.hudBottomLines[li], screenWidth >> 1, y, 17);
            y += plainFont.getHeight();
        }
    }

    // Cheap distance estimate: longer axis plus half the shorter one
    private int distance(int dx, int dy) {

        // Example: dx 3 and dy -4 give 4 + (3 >> 1) = 5; a true distance of 5 as well, while for
        // equal axes of 10 it gives 15 against 14.1.
        int absX = Math.abs(dx);

        int absY = Math.abs(dy);
        return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
    }

    /**
     * Tests whether (x2, y2) lies in the region of facing dir seen from (x1, y1). Odd facings are
     * 90-degree cones around an axis (1 +y, 3 -x, 5 -y, 7 +x); even facings are quadrants (0 +x+y,
     * 2 -x+y, 6 +x-y, and 4 -x-y through the default case).
     */
    private boolean isInDirection(int x1, int y1, int dir, int x2, int y2) {

        int dx = x2 - x1;

        int dy = y2 - y1;

        int absX = Math.abs(dx);

        int absY = Math.abs(dy);
        switch (dir) {
            case 0:
                if (dy >= 0 && dx >= 0) {
                    return true;
                }
                return false;
            case 1:
                if (dy >= 0 && absY >= absX) {
                    return true;
                }
                return false;
            case 2:
                if (dy >= 0 && dx <= 0) {
                    return true;
                }
                return false;
            case 3:
                if (dx <= 0 && absX >= absY) {
                    return true;
                }
                return false;
            case 5:
                if (dy <= 0 && absY >= absX) {
                    return true;
                }
                return false;
            case 6:
                if (dy <= 0 && dx >= 0) {
                    return true;
                }
                return false;
            case 7:
                if (dx >= 0 && absX >= absY) {
                    return true;
                }
                return false;
            default:
                if (dy <= 0 && dx <= 0) {
                    return true;
                }
        }
        return false;
    }

    private boolean isInAdjacentDirection(int x1, int y1, int dir, int x2, int y2) {
        // Checks the two neighbouring facings, wrapping with & 7: facing 0 tests 7 and 1, giving a
        // 180-degree view that combines two cones.
        return isInDirection(x1, y1, dir - 1 & 7, x2, y2) | isInDirection(x1, y1, dir + 1 & 7, x2, y2);
    }

    /**
     * Runs script row commandIndex and returns its opcode. Opcode 0 starts a dialogue, 1 sends
     * units to a patrol template, 2 starts a script queue, 3 counts objectives or grants the
     * upgrade, 4 marks a tile, 5 removes an entity at a cell, 6 sets the background tint, 7 sets
     * the player's weapon.
     */
    private int runCommand(int commandIndex) {
        int[] command;
        switch ((command = this.scripts[commandIndex])[0]) {
            case 0:

                // The dialogue list is the row without its opcode, and the cursor starts at index
                // 1, the first pair's string.
                this.nextScreen = 5;
                this.messageIds = new int[command.length - 1];
                for (int k = 1; k < command.length; k++) {
                    this.messageIds[k - 1] = command[k];
                }

                this.loadProgress = 1;
                break;
            case 1: {

                // command[1] is the template index written into word 5 bits 16-27 of each unit
                // listed by slot in the rest of the row; the units are set to patrol in state 3.
                int flagValue = command[1];
                for (int k = 2; k < command.length; k++) {

                    int[] target = this.entities[this.entityIds[command[k]]];

                    target[5] &= 0xf000ffff;
                    target[5] |= flagValue << 16;

                    target[0] &= -16711681;
                    target[0] |= 196608;
                }
                break;
            }
            case 2:

                this.scriptQueue = new int[20];
                for (int k = 1; k < command.length; k++) {
                    this.scriptQueue[k - 1] = command[k];
                }

                this.scriptIndex = 0;
                runScriptQueue();
                break;
            case 3:
                // Argument 0 counts toward counters[0]: reaching it raises and saves progress and
                // ends the level on screen 9. Argument 1 counts toward counters[1] and ends it on
                // screen 13 without saving. Argument 2 grants the upgrade.
                if (command[1] == 0) {

                    this.nextScreen = 2;

                    this.counters[5]++;
                    if (this.counters[5] == this.counters[0]) {

                        this.counters[7]++;

                        this.counters[8] = -1;
                        saveGame();

                        this.nextScreen = 9;

                        this.gameMode = 0;
                        this.resetImages = true;
                    }
                } else if (command[1] == 1) {

                    this.nextScreen = 2;

                    this.counters[6]++;
                    if (this.counters[6] == this.counters[1]) {

                        this.nextScreen = 13;

                        this.gameMode = 0;
                        this.resetImages = false;
                    }
                } else if (command[1] == 2) {

                    this.hasUpgrade = true;
                }
                break;
            case 4:

                this.world.markTile(command[1], command[2]);
                break;
            case 5: {

                int cellIdx;
                if ((cellIdx = this.world.firstEntityAt(command[2] * this.world.mapWidth + command[1])) != 0) {

                    this.world.removeEntity(cellIdx);
                }
                break;
            }
            case 6:

                this.world.backgroundTint = this.tints[command[1]];
                break;
            case 7:

                // Opcode 7 sets both the weapon kind and the tier to command[1], clears the fire
                // cooldown and stops the player.
                this.entities[1][4] &= 0;
                this.entities[1][4] |= command[1] << 0;
                this.entities[1][4] |= command[1] << 16;

                this.entities[1][8] &= 65535;

                setPlayerIdle();
                this.fullRepaint = true;
                break;
            default:
        }
        return command[0];
    }

    /**
     * Runs queued scripts until a 0 entry, which ends the queue, or a dialogue (opcode 0), which
     * pauses it; processKeyAction resumes at the next entry when the dialogue closes. For a queue
     * of 4, 9 and 0 where script 4 is a dialogue, script 9 runs after the dialogue and the queue
     * then ends.
     */
    private void runScriptQueue() {
        while (this.scriptIndex < this.scriptQueue.length) {
            if (this.scriptQueue[this.scriptIndex] == 0) {
                this.scriptIndex = -1;

                break;
            }
            if (runCommand(this.scriptQueue[this.scriptIndex]) == 0) {
                break;
            }
            this.scriptIndex++;
        }
    }

    /**
     * Offers an entity as the player's shot target and returns true if it became nearestId. Units
     * qualify only when they are after the player, kinds 32 and 37 never, and the entity must be
     * in the player's view; within 12000 that view is the two cones beside the facing, farther out
     * the facing's own region.
     */
    private boolean tryTarget(int targetId, int distance) {
        int[] ent;
        int kind;
        if ((kind = ((ent = this.entities[targetId])[0] & 255) >> 0) < 9) {

            if (((ent[9] & 0xffff0000) >> 16) != 1) {
                return false;
            }
        } else if (kind == 37 || kind == 32) {
            return false;
        }
        boolean inRange = false;
        if (distance < 12000) {

            if (isInAdjacentDirection(this.entities[1][1], this.entities[1][2], this.entities[1][3] & 0xf, ent[1], ent[2])) {

                inRange = true;
            }
        } else if (isInDirection(this.entities[1][1], this.entities[1][2], this.entities[1][3] & 0xf, ent[1], ent[2])) {

            inRange = true;
        }

        boolean picked = false;
        if (inRange) {

            // targetPriority is set to 1 for any entity in view, even one that is not picked.
            this.targetPriority = 1;
            if (distance <= this.nearestDist) {
                int state;

                // A priority-2 target is a unit with unitStats[kind][7] of 1 that is not facing
                // the player and is idle, patrolling, walking, detouring or waiting; the player's
                // next hit on it does 500 damage.
                if (kind < 9 && this.unitStats[kind][7] == 1 && isInAdjacentDirection(ent[1], ent[2], ent[3] & 0xf, this.entities[1][1], this.entities[1][2]) == false
                        && ((state = ent[0] & 0xff0000) == 131072 || state == 655360 || state == 589824 || state == 196608 || state == 786432)) {

                    this.targetPriority = 2;
                }
                this.nearestId = targetId;

                this.nearestDist = distance;

                picked = true;
            }
        }
        // With one attacking unit seen in the last visibility pass, or more than one when this
        // entity was not picked, a kind 7 unit with no cooldown is pointed at this entity when it
        // is of kind 3, 4 or 5.
        if ((this.hitStreak == 1 || this.hitStreak > 1 && picked == false) && this.baseEntity != 0 && (kind == 3 || kind == 4 || kind == 5)
                && (this.entities[this.baseEntity][8] & 0xffff0000) == 0) {

            this.entities[this.baseEntity][9] &= 65535;
            this.entities[this.baseEntity][9] |= targetId << 16;
        }
        return picked;
    }

    /**
     * Moves an entity by speed × elapsed along its facing. Each axis is tried on its own against
     * blocked cells and crowding, and the new cell reference is stored in word 5. A negative
     * product moves backwards.
     */
    private int stepEntity(int id, int speed, int elapsed) {

        // speed * elapsed is the distance in 1/8192 tiles; facings 2 and 6 are scaled by
        // 46347/65536 first.
        int[] ent = this.entities[id];

        int dx = 0;

        int dy = 0;

        int facing = ent[3] & 0xf;

        // Entities stay at least a quarter tile (2048) inside the map edges.
        int maxX = (this.world.mapWidth << 13) - 2048;

        int maxY = (this.world.mapHeight << 13) - 2048;
        // Diagonal facings move at about 1/sqrt(2) speed per axis
        if (facing == 6 || facing == 2) {
            speed = speed * 46347 >> 16;
        }

        int amount;
        if ((amount = speed * elapsed) < 0) {

            facing += 4;

            facing &= 7;

            amount = -amount;
        }
        // Even facings fall through into the next case, so facing 0 moves on +x and +y, 2 on +y
        // and -x, 4 on -x and -y, and 6 on -y and +x.
        switch (facing) {
            case 0:

                if (ent[1] + amount < maxX) {
                    dx = amount;
                }
            case 1:
                if (ent[2] + amount < maxY) {
                    dy = amount;
                }
                break;
            case 2:
                if (ent[2] + amount < maxY) {
                    dy = amount;
                }
            case 3:
                if (ent[1] - amount > 2048) {
                    dx = -amount;
                }
                break;
            case 4:
                if (ent[1] - amount > 2048) {
                    dx = -amount;
                }
            case 5:
                if (ent[2] - amount > 2048) {
                    dy = -amount;
                }
                break;
            case 6:
                if (ent[2] - amount > 2048) {
                    dy = -amount;
                }
            case 7:
                if (ent[1] + amount < maxX) {
                    dx = amount;
                }
                break;
            default:
                break;
        }

        // The entity is taken out of its cell list before moving and registered again afterwards
        // at the new cell.
        this.world.removeEntity(id);

        // X is tried first: the player moves onto any unblocked cell, and other entities only onto
        // an uncrowded one. A unit blocked by crowding, except one scattering in state 11, is sent
        // on a detour by setMoveTarget.
        int cellX = (ent[2] >> 13) * this.world.mapWidth + ((ent[1] + dx) >> 13);
        if (!this.world.isBlocked(cellX)) {
            if (id == 1) {
                ent[1] += dx;
            } else if (this.world.countNeighbours(cellX) == 0) {
                ent[1] += dx;
            } else {
                if ((ent[0] & 0xff0000) == 720896) {
                    ent[1] += dx;
                } else {
                    setMoveTarget(ent, ent[1], ent[2]);
                }
            }
        }

        // Y is tried from the x already reached. Unlike x, a crowded cell on this axis leaves a
        // non-player entity's y unchanged without a detour.
        int cellY = ((ent[2] + dy) >> 13) * this.world.mapWidth + (ent[1] >> 13);
        if (!this.world.isBlocked(cellY)) {
            if (id == 1 || this.world.countNeighbours(cellY) == 0) {
                if (id == 1) {
                    ent[2] += dy;
                } else if (this.world.countNeighbours(cellY) == 0) {
                    ent[2] += dy;
                } else {
                    if ((ent[0] & 0xff0000) == 720896) {
                        ent[2] += dy;
                    } else {
                        setMoveTarget(ent, ent[1], ent[2]);
                    }
                }
            }
        }

        // Within 2730 (about a third of a tile) of a cell's left edge, with a blocked cell or the
        // map edge to the left, the entity is pushed back to 2730.
        int posX;
        int cellXs = (posX = ent[1]) >> 13;
        if ((posX & 8191) < 2730 && (cellXs == 0 || this.world.isBlocked((ent[2] >> 13) * this.world.mapWidth + cellXs - 1))) {

            ent[1] = (cellXs << 13) + 2730;
        }

        int entityRef = this.world.registerEntity(id);

        ent[5] &= -65536;
        ent[5] |= entityRef;
        return entityRef;
    }

    /**
     * Moves an entity one step toward the box from (tx, ty) spanning halfW and halfH toward larger
     * coordinates, and turns it to face the box. The inside test is made before the step, so true
     * means it was already inside; it still steps once. An entity that did not move at all gets a
     * detour through setMoveTarget.
     */
    private boolean moveEntity(int id, int tx, int ty, int halfW, int halfH, int step) {

        int[] ent = this.entities[id];

        int dxMove = 0;

        int dyMove = 0;

        int insideX = 0;

        int insideY = 0;

        int moveDir = 0;

        int kind = (ent[0] & 0xff) >> 0;

        // The step uses the facing left by the previous call and the kind's speed from unitStats.
        int speed = this.unitStats[kind][1];

        int prevX = ent[1];

        int prevY = ent[2];
        // Example on x with tx 40960 and halfW 8192: x 45000 is inside, x 50000 moves toward -x,
        // and any x below 40960 moves toward +x.
        if (ent[1] > tx) {
            if (ent[1] < tx + halfW) {
                insideX = 1;
            } else {
                dxMove = -1;
            }
        } else if (ent[1] < tx) {
            if (ent[1] > tx + halfW) {
                insideX = 1;
            } else {
                dxMove = 1;
            }
        } else {
            insideX = 1;
        }
        if (ent[2] > ty) {
            if (ent[2] < ty + halfH) {
                insideY = 1;
            } else {
                dyMove = -1;
            }
        } else if (ent[2] < ty) {
            if (ent[2] > ty + halfH) {
                insideY = 1;
            } else {
                dyMove = 1;
            }
        } else {
            insideY = 1;
        }

        stepEntity(id, speed, step);
        if (insideX != 0 && insideY != 0) {
            return true;
        }
        if (ent[1] == prevX && ent[2] == prevY) {
            setMoveTarget(ent, tx, ty);
        }
        // The new facing follows the sign of each axis: +x+y is 0, +x-y 6, +x 7, -x+y 2, -x-y 4,
        // -x 3, +y 1 and -y 5. Inside on both axes facing 0 is kept.
        if (dxMove > 0) {
            if (dyMove > 0) {
                moveDir = 0;
            } else if (dyMove < 0) {
                moveDir = 6;
            } else {
                moveDir = 7;
            }
        } else if (dxMove < 0) {
            if (dyMove > 0) {
                moveDir = 2;
            } else if (dyMove < 0) {
                moveDir = 4;
            } else {
                moveDir = 3;
            }
        } else if (dyMove > 0) {
            moveDir = 1;
        } else if (dyMove < 0) {
            moveDir = 5;
        }

        ent[3] &= -16;
        ent[3] |= moveDir;
        return false;
    }

    /**
     * timers 1 adds elapsed to word 8's low half, the walk animation clock, wrapping at 16 bits.
     * timers 2 counts word 8's high half down, stopping at 0. timers 3 does both. Every call also
     * counts down word 9's low half, the hit cooldown.
     */
    private void updateTimers(int id, int elapsed, int timers) {

        int[] ent = this.entities[id];
        if (timers == 1 || timers == 3) {

            // The walk clock wraps at 16 bits, so 65530 plus 10 gives 4.
            int wrapped = ((ent[8] & 0xffff) + elapsed) & 0xffff;

            ent[8] &= -65536;
            ent[8] |= wrapped << 0;
        }
        if (timers == 2 || timers == 3) {

            int hiLeft;
            if ((hiLeft = ((ent[8] & 0xffff0000) >> 16) - elapsed) < 0) {
                hiLeft = 0;
            }

            ent[8] &= 65535;
            ent[8] |= hiLeft << 16;
        }

        int lowLeft;
        if ((lowLeft = (ent[9] & 0xffff) - elapsed) < 0) {
            lowLeft = 0;
        }

        ent[9] &= -65536;
        ent[9] |= lowLeft << 0;
    }

    /**
     * Applies damage to entity id. attacker is the attacker's entity id, where 1 means the player
     * and 0 means no attacker, for crowding and timed damage. noKnockback is true for damage
     * without knockback. Already-dead entities are ignored.
     */
    private void damageEntity(int attacker, int id, int damage, boolean noKnockback) {
        // Dead entities (state 0) are ignored.
        int[] ent;
        if (((ent = this.entities[id])[0] & 0xff0000) == 0) {
            return;
        }

        int kind = (ent[0] & 255) >> 0;

        boolean knockback = false;
        // A priority-2 player hit does 500 damage whatever the weapon.
        if (this.targetPriority == 2 && attacker == 1) {
            damage = 500;
        }

        int left = ((ent[0] & 0xff00) >> 8) - damage;
        // The player is immune while the cooldown in word 9's low half runs; a hit that gets
        // through flashes the bar red.
        if (id == 1) {
            if ((ent[9] & 0xffff) > 0) {
                return;
            }

            this.flashColor = 2;

            this.flashTimer = 300;

            this.fullRepaint = true;
        } else if (kind < 9) {
            if (kind == 7) {
                return;
            }
            if (kind == 2) {
                this.towerAlerted = true;
            }
            for (int slot = 0; slot < this.entityIds.length; slot++) {
                int[] other;
                int otherKind;

                int otherFlag;
                if (this.entityIds[slot] != 0 && ((other = this.entities[this.entityIds[slot]])[5] & 0xf0000000) == 268435456
                        && distance(other[1] - ent[1], other[2] - ent[2]) < 32000
                        && ((otherKind = other[0] & 255) == 3 || otherKind == 5 || otherKind == 4)
                        && ((otherFlag = other[0] & 0xff0000) == 131072 || otherFlag == 196608)) {

                    other[0] &= -16711681;
                    other[0] |= 917504;
                }
            }
        }
        // At zero hit points: a kill by the player clears its target. A dead player ends a
        // challenge round on the results screen or a story level on screen 13. Any other entity
        // scores a kill: in challenge mode 100, then 110, then 120, for 330 after three.
        if (left <= 0) {
            left = 0;
            if (attacker == 1) {

                this.nearestId = 0;
                this.nearestDist = Integer.MAX_VALUE;
            }
            if (id == 1) {
                if (this.challengeMode) {
                    cancelPending();

                    this.nextScreen = 12;
                    if (this.score > this.bestScore) {

                        this.bestScore = this.score;
                        saveScore();
                    }
                } else {

                    ent[0] &= -16711681;

                    this.nextScreen = 13;
                }
            } else {

                ent[0] &= -16711681;
                if (this.challengeMode) {

                    this.score += this.scoreStep;
                    this.scoreStep += 10;
                } else {

                    this.kills++;
                }
                // Objects (kind 9 and above) run markArea with unitStats[kind][3] - 1 when that
                // stat is above 0, run their script from word 4 and are removed at once. Units
                // with knockback die through the knockback path; units without run their script
                // now.
                if (kind >= 9) {

                    if (this.unitStats[kind][3] > 0) {

                        this.world.markArea(ent[1] >> 13, ent[2] >> 13, this.unitStats[kind][3] - 1);
                    }
                    int runCmd;

                    if ((runCmd = ent[4] & 0xffff) != 0) {
                        runCommand(runCmd);
                    }

                    this.world.removeEntity(id);
                } else if (id != 1 && kind < 9 && !noKnockback) {

                    knockback = true;
                } else {
                    int runCmd;

                    if ((runCmd = ent[4] & 0xffff) != 0) {
                        runCommand(runCmd);
                    }
                }
            }
        } else if (kind < 9 && !noKnockback) {

            knockback = true;
        } else {

            // A hit that neither kills nor knocks back spawns a type 41 effect at the entity's
            // cell.
            createEntity(41, 0, ent[1] >> 13, ent[2] >> 13);
        }

        ent[0] &= -65281;
        ent[0] |= left << 8;
        // Units hit with knockback get 500 ms of immunity in word 9's low half; updateTimers
        // counts it down.
        if (kind < 9 && !noKnockback) {

            ent[9] &= -65536;
            ent[9] |= 500;
        }
        if (knockback) {
            if (id == 1) {

                // Knock the player back away from the attacker's facing
                int savedDir = (this.entities[1][3] & 0xf) >> 0;

                // The player is pushed 1500 units (speed -10 for 150 ms): facing attacker+4 with a
                // negative speed flips once more in stepEntity, so the movement is along the
                // attacker's own facing. The player's facing is then restored.
                int dirOf = (this.entities[attacker][3] & 0xf) >> 0;
                dirOf += 4;

                int newDir = dirOf & 7;

                this.entities[1][3] &= -16;
                this.entities[1][3] |= newDir << 0;

                stepEntity(1, -10, 150);

                this.entities[1][3] &= -16;
                this.entities[1][3] |= savedDir << 0;
                return;
            }
            // Kinds 6 and 8 killed with knockback go to the dying state 17 for 600 ms (0x2580000
            // is 600 << 16).
            if ((kind == 6 || kind == 8) && left == 0) {

                ent[0] &= -16711681;
                ent[0] |= 1114112;

                ent[8] &= 65535;
                ent[8] |= 0x2580000;
                return;
            }

            ent[0] &= -16711681;
            ent[0] |= 393216;
            int knockbackSpeed = 10;

            int knockbackTime = 500;
            // Player hits use the tier's knockback: speed tierStats[tier][4] and time damage ×
            // tierStats[tier][5], e.g. 20 damage at 10 ms per point gives 200 ms, cut to 50 when
            // unitStats[kind][6] is 0. Other attackers use speed 10 for 500 ms.
            if (attacker == 1) {

                int tier = (this.entities[1][4] & 0xffff0000) >> 16;

                int tierCost = this.tierStats[tier][5];

                knockbackSpeed = this.tierStats[tier][4];

                knockbackTime = damage * tierCost;
            }
            if (this.unitStats[kind][6] == 0) {
                knockbackTime >>= 2;
            }

            ent[6] = knockbackSpeed;
            ent[7] = knockbackSpeed;
            // The unit is turned opposite the attacker's facing and state 6 steps it backwards, so
            // it moves along the attacker's facing. A 500-point hit has no knockback time.
            if (damage < 500) {

                int turn = (this.entities[attacker][3] & 0xf) >> 0;
                turn += 4;

                int turnDir = turn & 7;

                ent[3] &= -16;
                ent[3] |= turnDir << 0;
            } else {
                knockbackTime = 0;
            }

            ent[8] &= 65535;
            ent[8] |= knockbackTime << 16;
        }
    }

    /**
     * Updates a unit's state from where the player is, then tries it as a target. react allows the
     * generic sight and attack transitions. Some kinds override it: 1 never reacts, and 2 reacts
     * only once alerted or while the player is armed.
     */
    private boolean updateAwareness(int id, int dist, boolean react) {

        // Reads the visible flag, bit 28 of word 5, set in updateEntities' visibility pass.
        int[] ent = this.entities[id];

        boolean visible = ((ent[5] & 0xf0000000) == 268435456);

        int kind = (ent[0] & 255) >> 0;

        int state = ent[0] & 0xff0000;
        switch (kind) {
            case 1:
                react = false;
                break;
            case 2:
                // Kind 2 reacts only while alerted or while the player has a weapon drawn (kind
                // not 10). Seeing the player within its chase range and in its view also raises
                // towerAlerted.
                if (this.towerAlerted || (this.entities[1][4] & 65535) != 10) {
                    if (visible) {
                        if (dist <= this.unitStats[kind][2]) {
                            if (isInAdjacentDirection(ent[1], ent[2], ent[3] & 0xf, this.entities[1][1], this.entities[1][2])) {

                                this.towerAlerted = true;
                            }
                        }
                    }
                    break;
                }
                react = false;
                break;
            case 5:

                // Kind 5 does not react while waiting, attacking or retreating.
                if (state == 786432 || state == 524288 || state == 327680 || state == 1048576) {
                    react = false;
                }
                break;
            case 7:

                // Kind 7: state 4 turns into firing (5), and state 8 with no cooldown drops its
                // tag and walks to the player (13). Otherwise, unless detouring: within 15000 it
                // chases a tagged entity (4) or goes to 8 after firing or idles; farther but
                // within 50000 and visible it walks to the player.
                react = false;
                if (state == 262144) {

                    ent[0] &= -16711681;
                    ent[0] |= 327680;
                } else if (state == 524288) {
                    if ((ent[8] & 0xffff0000) == 0) {

                        ent[0] &= -16711681;
                        ent[0] |= 851968;

                        ent[9] &= 65535;
                    }
                } else if (state != 655360) {
                    if (dist < 15000) {

                        int tagOwner = (ent[9] & 0xffff0000) >> 16;

                        ent[0] &= -16711681;
                        if (tagOwner != 0) {

                            ent[0] |= 262144;
                        } else if (state == 327680) {

                            ent[0] |= 524288;
                        } else {

                            ent[0] |= 131072;
                        }
                    } else if (dist < 50000 && visible) {

                        ent[0] &= -16711681;
                        ent[0] |= 851968;
                    }
                }
                break;
            case 8:
                // Kind 8 turns chasing or detouring into the alerted chase state 14.
                if (state == 262144 || state == 655360) {

                    ent[0] &= -16711681;
                    ent[0] |= 917504;
                }
                break;
            default:
                break;
        }
        if (visible) {
            if (react) {
                // Within attack range: a unit with the player in view moves to state 8, unless it
                // is firing; one that has lost sight while in state 8 or 5 chases in state 4.
                // Beyond attack range but within chase range, seeing the player starts a chase.
                if (dist <= this.unitStats[kind][3]) {
                    if (isInAdjacentDirection(ent[1], ent[2], ent[3] & 0xf, this.entities[1][1], this.entities[1][2])) {
                        if (state != 327680) {

                            ent[0] &= -16711681;
                            ent[0] |= 524288;
                        }
                    } else if (state == 524288 || state == 327680) {

                        ent[0] &= -16711681;
                        ent[0] |= 262144;
                    }
                } else {
                    if (dist < this.unitStats[kind][2] && isInAdjacentDirection(ent[1], ent[2], ent[3] & 0xf, this.entities[1][1], this.entities[1][2])) {

                        ent[0] &= -16711681;
                        ent[0] |= 262144;
                    }
                }
            }
            // Only visible units inside the current tier's range (tierStats column 0) can become
            // targets.
            if (dist < this.tierStats[(this.entities[1][4] & 0xffff0000) >> 16][0]) {
                return tryTarget(id, dist);
            }
        }
        return false;
    }

    // Walks the map cells between the player and the entity; blocked if another entity sits on the way
    private boolean hasClearPath(int id) {

        // Starts at the entity's own cell from word 5 and steps toward the player: one cell along
        // the longer axis per step, plus one on the shorter axis when the accumulated remainder
        // passes the major length, as in a Bresenham line.
        int[] me = this.entities[1];

        int[] other = this.entities[id];

        int diffX = Math.abs(me[1] - other[1]);

        int diffY = Math.abs(me[2] - other[2]);

        int signX;
        if (me[1] >= other[1]) {
            signX = 1;
        } else {
            signX = -1;
        }

        int majorX = signX;

        int strideY = this.world.mapWidth;
        if (me[2] < other[2]) {
            strideY = -strideY;
        }

        int majorY = strideY;

        int minorLen;
        // When y is the major axis the roles swap: each step moves one row (±mapWidth) and
        // sometimes one column.
        if (diffX >= diffY) {
            signX = 0;
            majorY = 0;
            minorLen = diffY;
        } else {
            majorX = 0;
            strideY = 0;
            minorLen = diffX;
            diffX = diffY;
        }

        int major = diffX;

        int half = diffX >> 1;

        int cell = (other[5] & 0xffff) >> 0;

        int cellStepA = signX + strideY;

        int cellStepB = majorX + majorY;

        // Checks major >> 13 plus one cells, so entities 24576 apart on the major axis check 4
        // cells. A cell fails when isCellOccupied is true and its first entity is not id, so the
        // entity's own cell passes.
        for (int n = diffX >> 13; n >= 0; n--) {
            if (this.world.isCellOccupied(cell) && this.world.firstEntityAt(cell) != id) {
                return false;
            }
            if ((half += minorLen) >= major) {
                half -= major;
                cell += cellStepA;
            }
            cell += cellStepB;
        }
        return true;
    }

    /**
     * Sends an entity one cell toward (tx, ty) on each axis, choosing -1 or +1 at random on an
     * axis already aligned, in state 10 with a 2000 ms limit. From cell (5, 7) toward (9, 7) it
     * picks (6, 6) or (6, 8).
     */
    private void setMoveTarget(int[] entry, int tx, int ty) {

        int ex = entry[1] >> 13;

        int ey = entry[2] >> 13;

        int gx = tx >> 13;

        int gy = ty >> 13;

        int dx;
        if (ex < gx) {
            dx = 1;
        } else if (ex > gx) {
            dx = -1;
        } else {
            dx = -1 + (this.world.nextRandom() & 2);
        }

        int dy;
        if (ey < gy) {
            dy = 1;
        } else if (ey > gy) {
            dy = -1;
        } else {
            dy = -1 + (this.world.nextRandom() & 2);
        }
        entry[10] = 0;

        int nx = ex + dx;

        int ny = ey + dy;
        entry[10] |= nx << 0;
        entry[10] |= ny << 8;
        entry[10] |= 2000 << 16;

        entry[0] &= -16711681;
        entry[0] |= 655360;
    }
}
