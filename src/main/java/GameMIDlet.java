/*
 * Runs the game on one thread and brings the subclass's hooks together. startApp does the setup in
 * a fixed order: canvas, screen buffer, two sound players and menu first, then settings, arrays,
 * save data and splash images, and only then starts the thread. The state field is shared with
 * GameMenu, which sets it to MENU or GAME, while tick reads it every frame. The loop, key and
 * command events, pause and resume all hold the object's lock, so none of them can run during a
 * tick.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet's life cycle and the one game thread. The thread runs about every 30 ms
 * in one of three states: the splash (logo and intro), the menu over its moving background, and
 * the game. Every frame is drawn into a buffer that the canvas shows, because the game redraws
 * only what changed.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {

    static final int SPLASH = 0;
    static final int MENU = 1;
    static final int GAME = 2;

    // The full-screen canvas size
    public int screenWidth;
    public int screenHeight;
    public SoundPlayer music;
    public SoundPlayer sound;
    public GameMenu menu;
    public MainCanvas display;
    /**
     * GameMenu writes this: setVisible switches to MENU and its start method switches to GAME.
     */
    int state = SPLASH;
    private Thread thread;
    private boolean running;
    /**
     * Starts true so that the first game frame is painted in full.
     */
    private boolean fullPass = true;

    protected abstract void initArrays();

    protected abstract void resetTiming();

    protected abstract void onHide();

    protected abstract void loadSaveData();

    protected abstract void saveGame();

    protected abstract void saveScore();

    protected abstract void loadSplashImages();

    protected abstract void releaseSplashImages();

    protected abstract boolean updateSplash(int elapsed, int now);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void refreshSettings();

    protected abstract void onIdleTick(int elapsed, int now);

    protected abstract void paintGame(Graphics graphics);

    protected void startApp() {
        // The thread is null only on the first start, so a later startApp call (a resume) only
        // resets the timing, under the lock.
        if (this.thread == null) {
            this.display = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(this.display);
            this.screenWidth = this.display.getWidth();
            this.screenHeight = this.display.getHeight();
            // The buffer takes the canvas size read just above, so tick can paint the whole screen
            // into it.
            this.display.buffer = Image.createImage(this.screenWidth, this.screenHeight);
            this.music = new SoundPlayer();
            this.sound = new SoundPlayer();
            this.menu = new GameMenu(this);
            // Settings are loaded before refreshSettings applies them, and everything is in place
            // before the first tick can run.
            SaveStore.loadSettings();
            initArrays();
            loadSaveData();
            refreshSettings();
            loadSplashImages();
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            synchronized (this) {
                resetTiming();
            }
        }
    }

    protected synchronized void pauseApp() {
        onHide();
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
        this.music.stop();
        this.sound.stop();
        // Raises the request flag before the last saveSettings call, which is the same call every
        // tick ends with.
        SaveStore.saveRequested = true;
        SaveStore.saveSettings();
    }

    /**
     * The next game frame is painted as a full pass.
     */
    protected void refreshScreen() {
        this.fullPass = true;
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            long start = System.currentTimeMillis();
            // The first frame gets elapsed 0, because last was taken from the clock just before
            // the loop.
            int elapsed = (int) (start - last);
            last = start;
            try {
                // Catches any Throwable so that one failing frame cannot end the loop; the buffer
                // is still shown.
                tick(elapsed, (int) start);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            this.display.repaint();
            this.display.serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            try {
                // Pads each frame to about 30 ms. A 10 ms frame sleeps 20 ms, and a frame of 29 ms
                // or more still sleeps 1 ms.
                Thread.sleep(spent < 29 ? 30 - spent : 1);
            } catch (InterruptedException e1) {
            }
        }
    }

    private synchronized void tick(int elapsed, int now) {
        Graphics graphics = this.display.buffer.getGraphics();
        GameEventListener game = (GameEventListener) this;
        if (this.state == SPLASH) {
            if (updateSplash(elapsed, now)) {
                paintSplash(graphics);
            } else {
                // When the splash ends, the main menu page opens and sets the state to MENU;
                // nothing is painted on this tick.
                this.menu.setVisible(2);
            }
        } else if (this.state == MENU) {
            onIdleTick(elapsed, now);
            this.menu.onEvent(elapsed, now);
            // The menu may have started a game or exited in onEvent, and this check skips painting
            // it then.
            if (this.state == MENU) {
                paintGame(graphics);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.menu.paint(graphics);
                // The menu covers the buffer, so the first game frame after it must redraw
                // everything.
                this.fullPass = true;
            }
        } else {
            game.updateGame(elapsed, now);
            game.dismissMenu();
            // Painting is skipped if the update has left the game state.
            if (this.state == GAME) {
                game.paintScene(graphics, this.fullPass);
                this.fullPass = false;
            }
        }
        SaveStore.saveSettings();
    }

    /**
     * Keys reach the menu while it is open, else the game. Held under the thread's lock so that
     * a key never lands in the middle of a frame.
     */
    synchronized void onKeyEvent(int keyCode, int gameAction, boolean pressed) {
        // While the menu is open, key releases are dropped and presses are only stored until the
        // next tick.
        if (this.state == MENU) {
            if (pressed) {
                this.menu.keyPressed(keyCode, gameAction);
            }
        } else if (pressed) {
            ((GameEventListener) this).onKeyPressed(keyCode, gameAction);
        } else {
            ((GameEventListener) this).onKeyReleased(keyCode, gameAction);
        }
    }

    synchronized void onCommandEvent(Command command) {
        // Commands are ignored while the menu is open.
        if (this.state != MENU) {
            ((GameEventListener) this).onCommand(command);
        }
    }
}
