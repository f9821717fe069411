/*
 * Keeps a single shared text box in static state: setBox or showMessage place and activate it,
 * setText wraps the text into lines for the box width, setState pages through them and paint draws
 * the current page. Because setBox wraps any held text again, setText and setBox may come in
 * either order; close deactivates the box and drops the text. showMessage must set the title and
 * icon after calling setBox, which clears them. A title's height comes out of the lines per page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one text box of the message, score and end screens. The text is wrapped for the box and
 * shown a page (as many lines as the box holds) at a time.
 */
public class TextBox {

    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxScroll;
    public static int boxAlign;
    public static boolean isActive;
    // The last paging request, which a resumed game applies again
    public static int pendingState;
    /**
     * Index 0 is the text colour, 1 the panel fill and 2 its border; the last two are drawn only
     * when a title is set.
     */
    private static int[] colors = { 0x00FFFFFF, 0, 0 };
    private static String text;
    private static String[] lines = new String[0];
    private static int page;
    private static String title;
    private static Image icon;
    private static final Font FONT = Font.getFont(32, 0, 8);

    /**
     * colors: text colour, then the panel colour used by showMessage and its border.
     */
    public static void setBox(int x, int y, int width, int height, int scroll, int align, int[] colors) {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        boxScroll = scroll;
        boxAlign = align;
        if (colors != null) {
            TextBox.colors = colors;
        }
        title = null;
        icon = null;
        isActive = true;
        if (text != null) {
            lines = wrapLines(text, boxWidth, FONT);
            // Held text keeps its page where it can; a box that now holds fewer pages moves to the
            // last one.
            if (page >= pageCount()) {
                page = pageCount() - 1;
            }
        }
    }

    public static void setText(String value) {
        text = value;
        lines = wrapLines(value, boxWidth, FONT);
        page = 0;
    }

    private static int linesPerPage() {
        // A title takes its bold line height plus 4 pixels. A box 100 high with a 16-pixel font
        // and no title holds 100 / 16 = 6 lines; the floor of 1 keeps pageCount from dividing by
        // zero.
        int count = (boxHeight - titleHeight()) / FONT.getHeight();
        if (count < 1) {
            count = 1;
        }
        return count;
    }

    private static int titleHeight() {
        if (title == null) {
            return 0;
        }
        return Font.getFont(32, 1, 8).getHeight() + 4;
    }

    private static int pageCount() {
        // Ceiling division: 13 lines at 6 per page give (13 + 5) / 6 = 3 pages. No lines still
        // count as one page, so the clamps and isAtEnd have a page 0.
        int count = (lines.length + linesPerPage() - 1) / linesPerPage();
        if (count < 1) {
            count = 1;
        }
        return count;
    }

    /**
     * 1 turns to the next page, -1 to the previous one, 0 leaves the page.
     */
    public static void setState(int state) {
        pendingState = state;
        page += state;
        // Both ends are clamped, so turning past the last or before the first page stays put.
        if (page >= pageCount()) {
            page = pageCount() - 1;
        }
        if (page < 0) {
            page = 0;
        }
    }

    public static boolean isAtEnd() {
        return page >= pageCount() - 1;
    }

    public static void close() {
        isActive = false;
        text = null;
        lines = new String[0];
        page = 0;
        title = null;
        icon = null;
    }

    /**
     * A box with a title line, on a panel of its own.
     */
    public static void showMessage(Image image, String heading, int align, int x, int y, int width, int height, int[] colors) {
        if (colors == null) {
            colors = new int[] { 0x00FFFFFF, 0x00303048, 0x00A0A0F0 };
        }
        // The text sits 8 pixels inside the given rectangle, and paint draws the panel 4 pixels
        // outside the text.
        setBox(x + 8, y + 8, width - 16, height - 16, 0, align, colors);
        title = heading;
        icon = image;
    }

    public static void paint(Graphics graphics) {
        if (!isActive) {
            return;
        }
        // The clip runs from the origin to 8 pixels past the box's right and bottom edges, which
        // covers the panel's 4-pixel overhang.
        graphics.setClip(0, 0, boxX + boxWidth + 8, boxY + boxHeight + 8);
        int y = boxY;
        if (title != null) {
            graphics.setColor(colors[1]);
            graphics.fillRect(boxX - 4, boxY - 4, boxWidth + 8, boxHeight + 8);
            graphics.setColor(colors[2]);
            // drawRect covers one pixel more than its width and height, so +7 meets the fill's +8.
            graphics.drawRect(boxX - 4, boxY - 4, boxWidth + 7, boxHeight + 7);
            if (icon != null) {
                graphics.drawImage(icon, boxX, y, 20);
            }
            graphics.setColor(colors[0]);
            graphics.setFont(Font.getFont(32, 1, 8));
            // Anchor 17 is TOP | HCENTER, centring the title on the box; 20 is TOP | LEFT.
            graphics.drawString(title, boxX + (boxWidth >> 1), y, 17);
            y += titleHeight();
        }
        graphics.setColor(colors[0]);
        graphics.setFont(FONT);
        // Only the current page's lines are drawn, starting at page times linesPerPage.
        int first = page * linesPerPage();
        for (int index = first; index < lines.length && index < first + linesPerPage(); index++) {
            int x = boxX;
            int anchor = 20;
            // Align 1 centres each line; any other value leaves it left-aligned.
            if (boxAlign == 1) {
                x += boxWidth >> 1;
                anchor = 17;
            }
            graphics.drawString(lines[index], x, y, anchor);
            y += FONT.getHeight();
        }
    }

    /**
     * Breaks text into lines no wider than width: at the two characters \n, and between words.
     * A word wider than the line stands alone on its line.
     */
    public static String[] wrapLines(String text, int width, Font font) {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            // This matches the two characters backslash and n, not a newline character; start =
            // end + 2 below skips both.
            int end = text.indexOf("\\n", start);
            String part;
            if (end < 0) {
                part = text.substring(start);
            } else {
                part = text.substring(start, end);
            }
            StringBuffer line = new StringBuffer();
            int index = 0;
            while (index < part.length()) {
                int space = part.indexOf(' ', index);
                if (space < 0) {
                    space = part.length();
                }
                String word = part.substring(index, space);
                // A word moves to a new line only when the line already holds text, so an overlong
                // word still lands alone on an empty line.
                if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                    result.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                index = space + 1;
            }
            // The last line of each part is always added, so an empty part or a trailing \n gives
            // an empty line; "Hi\nthere" gives "Hi" and "there".
            result.addElement(line.toString());
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
