/*
 * Keeps one page of items and a selected index. Keys are stored by keyPressed and handled on the
 * game thread by onEvent, which moves the selection or passes the chosen item to choose. Which
 * items a page has depends on SaveStore values read each time the page is built. start sets the
 * mode flags and the GAME state before handing over to startNewGame, and paint draws a box centred
 * on the screen with the question lines and items.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu, drawn by GameMIDlet over Family.paintGame. Page 2 is the main menu, page 1 asks
 * whether a new game may overwrite the saved progress. An item's code is also the string id of
 * its label.
 */
public class GameMenu {

    static final int RESUME = 0;
    static final int NEW_GAME = 1;
    static final int CONTINUE = 2;
    static final int CHALLENGE = 3;
    static final int MUSIC = 4;
    static final int SOUND_EFFECTS = 5;
    static final int EXIT = 6;
    static final int YES = 7;
    static final int NO = 8;
    static final int ON = 9;
    static final int OFF = 10;
    static final int QUESTION = 13;

    private GameMIDlet midlet;
    private int page;
    private int[] items = new int[0];
    /**
     * When not null, these override the item strings by index.
     */
    private String[] labels;
    /**
     * An index into items, not an item code.
     */
    private int selected;
    // The key pressed since the last frame, acted on in the game thread; 0 for none
    private int pendingKey;
    private int pendingAction;

    public GameMenu(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Opens a page and puts the framework in its menu state.
     */
    public void setVisible(int page) {
        // Reopening the same page keeps its selection, another page starts at the first item, and
        // the last labels are reused.
        show(page, this.page == page ? this.selected : 0, this.labels);
        this.midlet.state = GameMIDlet.MENU;
    }

    /**
     * Prepares a page without opening it: selects item selected, and takes items as its labels
     * when not null.
     */
    public void show(int page, int selected, String[] items) {
        this.page = page;
        this.labels = items;
        buildItems();
        this.selected = selected;
        // The item list may have shrunk. For example, selected 6 with Resume gone leaves 6 items,
        // so the selection goes back to 0.
        if (this.selected >= this.items.length) {
            this.selected = 0;
        }
    }

    // Resume only while a game runs, Continue only with saved progress
    private void buildItems() {
        if (this.page == 1) {
            this.items = new int[] { YES, NO };
            return;
        }
        // Seven is the most items the main page can have; without Resume and Continue it has five.
        int[] all = new int[7];
        int count = 0;
        if (SaveStore.getPersistent(6) == 0) {
            all[count++] = RESUME;
        }
        all[count++] = NEW_GAME;
        if (SaveStore.getPersistent(8) == 0) {
            all[count++] = CONTINUE;
        }
        all[count++] = CHALLENGE;
        all[count++] = MUSIC;
        all[count++] = SOUND_EFFECTS;
        all[count++] = EXIT;
        this.items = new int[count];
        System.arraycopy(all, 0, this.items, 0, count);
    }

    void keyPressed(int keyCode, int gameAction) {
        this.pendingKey = keyCode;
        this.pendingAction = gameAction;
    }

    public void onEvent(int elapsed, int now) {
        if (this.midlet.state != GameMIDlet.MENU || this.pendingKey == 0) {
            return;
        }
        int keyCode = this.pendingKey;
        int action = this.pendingAction;
        // Cleared before acting so a key acts once; keyPressed overwrites, so only the last key
        // between two ticks is handled.
        this.pendingKey = 0;
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            // Adds length - 1 instead of subtracting 1 to keep the value non-negative: index 0 of
            // 5 items wraps to 4.
            this.selected = (this.selected + this.items.length - 1) % this.items.length;
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            this.selected = (this.selected + 1) % this.items.length;
        } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            choose(this.items[this.selected]);
        }
    }

    private void choose(int item) {
        switch (item) {
            case RESUME:
                start(8);
                break;
            case NEW_GAME:
                // Saved progress would be overwritten: ask first
                if (this.page == 2 && SaveStore.getFlag(7) == 1) {
                    // Selects No, at index 1, so the default answer keeps the saved progress.
                    show(1, 1, null);
                    break;
                }
                start(0);
                break;
            case YES:
                start(0);
                break;
            case NO:
                show(2, 0, null);
                break;
            case CONTINUE:
                start(9);
                break;
            case CHALLENGE:
                start(10);
                break;
            case MUSIC:
                // The flag toggles between 0 and 1; labelOf shows 0 as on.
                SaveStore.setFlag(3, 1 - SaveStore.getFlag(3));
                this.midlet.refreshSettings();
                break;
            case SOUND_EFFECTS:
                SaveStore.setFlag(0, 1 - SaveStore.getFlag(0));
                this.midlet.refreshSettings();
                break;
            case EXIT:
                this.midlet.exit();
                break;
            default:
                break;
        }
    }

    /**
     * Flag 8 asks startNewGame to resume, 9 to continue the saved campaign, 10 for the challenge;
     * with none of them (0) it starts a new campaign.
     */
    private void start(int flag) {
        // At most one of the three flags ends up set, and start(0) clears all of them.
        SaveStore.setFlag(8, flag == 8 ? 1 : 0);
        SaveStore.setFlag(9, flag == 9 ? 1 : 0);
        SaveStore.setFlag(10, flag == 10 ? 1 : 0);
        // The state is set first, so the tick's state check skips painting the menu.
        this.midlet.state = GameMIDlet.GAME;
        ((GameEventListener) this.midlet).startNewGame();
    }

    private String labelOf(int index) {
        if (this.labels != null && index < this.labels.length) {
            return this.labels[index];
        }
        int item = this.items[index];
        if (item == MUSIC || item == SOUND_EFFECTS) {
            int off = SaveStore.getFlag(item == MUSIC ? 3 : 0);
            // Joins the item string, ": ", and the On or Off string for the flag.
            return new StringBuffer().append(Resources.getString(item)).append(": ").append(Resources.getString(off == 0 ? ON : OFF)).toString();
        }
        return Resources.getString(item);
    }

    public void paint(Graphics graphics) {
        int width = this.midlet.screenWidth;
        int height = this.midlet.screenHeight;
        // Font constants: proportional face, bold style, small size.
        Font font = Font.getFont(32, 1, 8);
        int lineH = font.getHeight() + 4;
        String[] question = new String[0];
        if (this.page == 1) {
            question = TextBox.wrapLines(Resources.getString(QUESTION), width - 32, font);
        }
        // Example: 7 items and a line height of 18 give a box 138 pixels tall; the shift applies
        // after the subtraction, so on a 320 pixel screen the box top is at 91.
        int boxH = (this.items.length + question.length) * lineH + 12;
        int boxY = height - boxH >> 1;
        graphics.setColor(0x00303048);
        graphics.fillRect(8, boxY, width - 16, boxH);
        graphics.setColor(0x00A0A0F0);
        // drawRect covers one pixel more than its width and height, so the outline matches the
        // filled area.
        graphics.drawRect(8, boxY, width - 17, boxH - 1);
        graphics.setFont(font);
        int y = boxY + 8;
        for (int index = 0; index < question.length; index++) {
            graphics.setColor(0x00FFFFFF);
            // Anchor 17 is HCENTER | TOP.
            graphics.drawString(question[index], width >> 1, y, 17);
            y += lineH;
        }
        for (int index = 0; index < this.items.length; index++) {
            if (index == this.selected) {
                graphics.setColor(0x00A0A0F0);
                // The highlight starts 2 pixels above the text top so the text sits inside it.
                graphics.fillRect(12, y - 2, width - 24, lineH);
                graphics.setColor(0);
            } else {
                graphics.setColor(0x00FFFFFF);
            }
            graphics.drawString(labelOf(index), width >> 1, y, 17);
            y += lineH;
        }
    }
}
