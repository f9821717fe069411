import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game's resource table. An id with the top bit set (0x80000000 | n) names the interface
 * file /u/n, a plain id the data file /d/n: the two sets are numbered apart. Strings are the
 * lines of /strings.txt (UTF-8), id 0 being the first line; the two characters \n inside a line
 * stay as they are and break the line where TextBox wraps it.
 */
public class Resources {

    private static Hashtable cache = new Hashtable();
    private static String[] strings;

    private static String path(int id) {
        if (id < 0) {
            // The top bit is masked off for the file name: 0x80000005 gives "/u/5".
            return new StringBuffer().append("/u/").append(id & 0x7fffffff).toString();
        }
        return new StringBuffer().append("/d/").append(id).toString();
    }

    /**
     * The whole file, or null when it is missing. Files are kept until clearCache, because the
     * loading screen reads the same palette file once per sprite entry.
     */
    public static byte[] readBytes(int id) {
        Integer key = new Integer(id);
        // A hit returns the cached array itself, so callers must not write into it.
        byte[] data = (byte[]) cache.get(key);
        if (data != null) {
            return data;
        }
        data = readFile(path(id));
        // A missing file is not cached, so each call tries to read it again.
        if (data != null) {
            cache.put(key, data);
        }
        return data;
    }

    private static byte[] readFile(String name) {
        InputStream stream = Resources.class.getResourceAsStream(name);
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            return bytes.toByteArray();
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * A missing file gives an empty stream, so the reader's first read throws.
     */
    public static DataInputStream openStream(int id) {
        byte[] data = readBytes(id);
        if (data == null) {
            data = new byte[0];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static Image loadImage(int id) {
        byte[] data = readBytes(id);
        // Images are decoded once and held by their callers, so the file need not stay cached
        cache.remove(new Integer(id));
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e1) {
            return null;
        }
    }

    public static String getString(int id) {
        if (strings == null) {
            Vector lines = new Vector();
            // A missing file gives null here, and new String then throws. That leaves an empty
            // table, which is kept, so every id gives "".
            byte[] data = readFile("/strings.txt");
            try {
                String text = new String(data, "UTF-8");
                int start = 0;
                // The <= keeps a last empty line after a final newline: "a\nb\n" gives "a", "b",
                // "". Empty text gives one empty line.
                while (start <= text.length()) {
                    int end = text.indexOf('\n', start);
                    if (end < 0) {
                        end = text.length();
                    }
                    int cut = end;
                    // Lines ending in CRLF lose their carriage return.
                    if (cut > start && text.charAt(cut - 1) == '\r') {
                        cut--;
                    }
                    lines.addElement(text.substring(start, cut));
                    start = end + 1;
                }
            } catch (Exception e1) {
            }
            strings = new String[lines.size()];
            lines.copyInto(strings);
        }
        if (id < 0 || id >= strings.length) {
            return "";
        }
        return strings[id];
    }

    /**
     * Replaces %0, %1 ... with args in order.
     */
    public static String formatString(int id, String[] args) {
        String text = getString(id);
        StringBuffer result = new StringBuffer();
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            // Only %0 to %9 are replaced, and only when an argument exists for the digit. With "%1
            // of %2" and args {"a","b"}, this gives "b of %2".
            if (c == '%' && index + 1 < text.length() && text.charAt(index + 1) >= '0' && text.charAt(index + 1) <= '9'
                    && text.charAt(index + 1) - '0' < args.length) {
                result.append(args[text.charAt(index + 1) - '0']);
                index++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    public static void clearCache() {
        // A new table is made, so arrays already returned stay valid.
        cache = new Hashtable();
    }
}
