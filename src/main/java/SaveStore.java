import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record store access. A store holds one record: openInput reads it whole, openOutput collects
 * the bytes that close() then writes as that record. The flags (0 sound effects off, 3 music off,
 * 7 saved progress exists, 8 to 10 the menu's choice) and the persistent values (6 no game
 * running, 8 no saved progress) are kept together in the store "c", written when saveRequested
 * is set and a value has changed since the last write.
 */
public class SaveStore {

    public static boolean saveRequested;
    private static int[] flags = new int[16];
    private static int[] persistent = new int[16];
    private static boolean changed;
    private static String outputName;
    private static ByteArrayOutputStream output;

    /**
     * A missing store gives an empty stream, so the caller's first read throws and it falls back
     * to its defaults.
     */
    public static DataInputStream openInput(String name) {
        byte[] data = new byte[0];
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record ids start at 1, and the store's one record is always id 1.
                if (store.getNumRecords() > 0) {
                    data = store.getRecord(1);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e1) {
        }
        // A record with no data reads as null.
        if (data == null) {
            data = new byte[0];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static DataOutputStream openOutput(String name) {
        outputName = name;
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    /**
     * Ends the current read or write. A pending write replaces the store's record.
     */
    public static void close() {
        // Without a pending write this does nothing, for example after openInput.
        if (output == null) {
            return;
        }
        byte[] data = output.toByteArray();
        String name = outputName;
        // The pending write is cleared before the store is touched. A failed write is lost, and a
        // second close does nothing.
        output = null;
        outputName = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e1) {
        }
    }

    public static int getFlag(int index) {
        return flags[index];
    }

    public static void setFlag(int index, int value) {
        // Setting the value a slot already holds does not mark the settings for writing.
        if (flags[index] != value) {
            flags[index] = value;
            changed = true;
        }
    }

    public static int getPersistent(int index) {
        return persistent[index];
    }

    public static void setPersistent(int index, int value) {
        if (persistent[index] != value) {
            persistent[index] = value;
            changed = true;
        }
    }

    /**
     * Reads the settings store; a missing or short one leaves every value 0, the defaults.
     */
    public static void loadSettings() {
        DataInputStream stream = openInput("c");
        try {
            for (int index = 0; index < flags.length; index++) {
                // Each value is one signed byte, so 200 comes back as -56. Reading stops at the
                // first missing byte, and the values after it are left as they were.
                flags[index] = stream.readByte();
            }
            for (int index = 0; index < persistent.length; index++) {
                persistent[index] = stream.readByte();
            }
        } catch (Exception e1) {
        }
        // The values in memory now match the store.
        changed = false;
    }

    public static void saveSettings() {
        if (saveRequested && changed) {
            DataOutputStream stream = openOutput("c");
            try {
                for (int index = 0; index < flags.length; index++) {
                    stream.writeByte(flags[index]);
                }
                for (int index = 0; index < persistent.length; index++) {
                    stream.writeByte(persistent[index]);
                }
            } catch (Exception e1) {
            }
            close();
            changed = false;
        }
        // A request is cleared even when nothing changed, so it covers this one call only.
        saveRequested = false;
    }
}
