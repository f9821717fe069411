import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. It shows the frame that the game thread draws into its buffer, with the
 * soft key commands of the current screen over its bottom corners, and hands keys to the menu
 * while it is open, else to the game.
 */
public class MainCanvas extends Canvas implements CommandListener {

    /**
     * Key codes the canvas handles as the left and right soft keys; in full-screen mode they reach
     * keyPressed instead of the command menu.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private GameMIDlet midlet;
    public Image buffer;
    // Left and right soft key: the command, and its icon (null draws its label)
    private Command[] commands = new Command[2];
    private Image[] icons = new Image[2];

    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // With full-screen mode on, the phone draws no command bar, so paint draws the soft key
        // commands itself.
        setFullScreenMode(true);
        setCommandListener(this);
    }

    /**
     * Back, exit, cancel and stop commands take the left soft key, the others the right one, as
     * the phone places them.
     */
    private static int sideOf(Command command) {
        int type = command.getCommandType();
        if (type == Command.BACK || type == Command.EXIT || type == Command.CANCEL || type == Command.STOP) {
            return 0;
        }
        return 1;
    }

    public void addCommand(Command command, Image icon) {
        int side = sideOf(command);
        // Each side holds one command. The one it replaces is also taken off the platform, so it
        // can no longer fire.
        if (this.commands[side] != null) {
            super.removeCommand(this.commands[side]);
        }
        this.commands[side] = command;
        this.icons[side] = icon;
        super.addCommand(command);
    }

    public void removeCommand(Command command) {
        for (int side = 0; side < 2; side++) {
            if (this.commands[side] == command && command != null) {
                this.commands[side] = null;
                this.icons[side] = null;
            }
        }
        super.removeCommand(command);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the commands that the current screen added act
        if (command != null && (command == this.commands[0] || command == this.commands[1])) {
            this.midlet.onCommandEvent(command);
        }
    }

    protected void paint(Graphics graphics) {
        if (this.buffer != null) {
            // Anchor 20 is TOP|LEFT, so the buffer covers the canvas from its top-left corner.
            graphics.drawImage(this.buffer, 0, 0, 20);
        }
        // The soft key icons or labels go over the frame, in the bottom corners
        Font font = Font.getFont(32, 1, 8);
        graphics.setFont(font);
        for (int side = 0; side < 2; side++) {
            // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so each label hugs its own corner, 2
            // pixels in from the edges.
            int anchor = side == 0 ? 36 : 40;
            int x = side == 0 ? 2 : getWidth() - 2;
            if (this.icons[side] != null) {
                graphics.drawImage(this.icons[side], x, getHeight() - 2, anchor);
            } else if (this.commands[side] != null) {
                // A black copy one pixel down and right goes first, then the white label on top,
                // so the label stays readable over any frame.
                graphics.setColor(0);
                graphics.drawString(this.commands[side].getLabel(), x + 1, getHeight() - 1, anchor);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString(this.commands[side].getLabel(), x, getHeight() - 2, anchor);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // In full-screen mode the soft keys come as keys of their own
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            // An empty side passes null, which commandAction drops.
            commandAction(this.commands[keyCode == SOFT_LEFT ? 0 : 1], this);
            return;
        }
        this.midlet.onKeyEvent(keyCode, actionOf(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        // Soft key releases are dropped, like their presses, so the game never sees soft keys at
        // all.
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            return;
        }
        this.midlet.onKeyEvent(keyCode, actionOf(keyCode), false);
    }

    // A key with no game action (a soft key, say) may make the phone throw
    private int actionOf(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e1) {
            return 0;
        }
    }

    // The phone calls these from its own thread: they wait for the game thread's frame to end
    protected void showNotify() {
        synchronized (this.midlet) {
            this.midlet.resetTiming();
        }
    }

    protected void hideNotify() {
        synchronized (this.midlet) {
            this.midlet.onHide();
        }
    }
}
