import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The game's public side: the framework (GameMIDlet, the canvas, the menu) and the world talk to
 * Family only through these methods.
 */
public interface GameEventListener {

    void updateGame(int elapsed, int now);

    void paintScene(Graphics graphics, boolean fullPass);

    void onKeyPressed(int keyCode, int gameAction);

    void onKeyReleased(int keyCode, int gameAction);

    void flushInput();

    void onCommand(Command command);

    void startNewGame();

    void dismissMenu();

    void playSoundEffect(int id);

    void initTables();

    /**
     * Returns the new entity's id, the index into Family.entities that GameWorld.loadLevel then
     * or-s the level's extra words into.
     */
    int createEntity(int type, int slot, int x, int y);

    void drawText(Graphics graphics, int line, boolean centered, int color);
}
