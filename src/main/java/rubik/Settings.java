/*
 * Holds the player's settings, best times and upload flags in static fields and persists them as
 * one record of a RecordStore. load must run before the getters mean anything, and save after any
 * change that should survive. The two methods read and write the fields in the same fixed order,
 * so the record has no field names or version. Per-size arrays are indexed by cube size minus 2.
 * storeResult clears a level's submitted flag whenever its time improves, and hasUnsubmitted
 * reports whether any time still needs sending.
 */
package rubik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's choices and progress, kept in one record of a RecordStore. Levels are scramble
 * move counts 1..18; times are tenths of a second, 0 when there is none.
 */
public final class Settings {

    private static final String STORE_NAME = "Rubik";

    private static int cubeSize = 3;
    private static int rotationMode = 1;
    private static String userName = "";
    private static String registeredName = "";
    private static int playCount = 0;
    /** Highest level solved, per cube size 2..5. */
    private static int[] maxLevel = new int[4];
    /** Best time per cube size 2..5 and level 0..18. */
    private static int[][] bestTime = new int[4][19];
    /**
     * Set by ScoreTable after an accepted upload, and cleared again by storeResult when that
     * level's time improves.
     */
    private static boolean[][] submitted = new boolean[4][19];


    private Settings() {}


    /**
     * Reads the saved record; a missing or unreadable one leaves the defaults.
     */
    public static void load() {
        try {
            // Passing true creates the store when absent, so a first run gets an empty store,
            // finds no record and keeps the defaults.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    // Only record 1 is used, and its fields are read in exactly the order save
                    // writes them; changing one method without the other misreads every later
                    // field.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    cubeSize = in.readInt();
                    rotationMode = in.readInt();
                    userName = in.readUTF();
                    registeredName = in.readUTF();
                    playCount = in.readInt();
                    for (int size = 0; size < 4; size++) {
                        maxLevel[size] = in.readInt();
                        // All 19 slots are read, including level 0, which no level uses, so the
                        // layout matches save's.
                        for (int level = 0; level < 19; level++) {
                            bestTime[size][level] = in.readInt();
                            submitted[size][level] = in.readBoolean();
                        }
                    }
                }
            } finally {
                // Runs even when a read throws, so the store is never left open.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Keep the defaults
        }
    }


    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(cubeSize);
            out.writeInt(rotationMode);
            out.writeUTF(userName);
            out.writeUTF(registeredName);
            out.writeInt(playCount);
            for (int size = 0; size < 4; size++) {
                out.writeInt(maxLevel[size]);
                for (int level = 0; level < 19; level++) {
                    out.writeInt(bestTime[size][level]);
                    out.writeBoolean(submitted[size][level]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // In a new store the first added record gets id 1, which load and later saves then
                // use.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Only the write fails; the values in memory stay as they are.
            System.out.println("Settings not saved: " + e);
        }
    }


    public static int getCubeSize() { return cubeSize; }

    public static void setCubeSize(final int size) { cubeSize = size; }

    public static int getRotationMode() { return rotationMode; }

    public static void setRotationMode(final int mode) { rotationMode = mode; }

    public static String getUserName() { return userName; }

    public static void setUserName(final String name) { userName = name; }

    public static String getRegisteredName() { return registeredName; }

    public static void setRegisteredName(final String name) { registeredName = name; }

    public static int getPlayCount() { return playCount; }

    public static void setPlayCount(final int count) { playCount = count; }

    /**
     * Size is the cube size 2..5; for example, size 3 reads index 1.
     */
    public static int getMaxLevel(final int size) { return maxLevel[size - 2]; }

    public static int getBestTime(final int size, final int level) { return bestTime[size - 2][level]; }

    public static boolean isSubmitted(final int size, final int level) { return submitted[size - 2][level]; }

    public static void setSubmitted(final int size, final int level) { submitted[size - 2][level] = true; }


    public static boolean hasUnsubmitted() {
        for (int size = 0; size < 4; size++) {
            for (int level = 0; level < 19; level++) {
                if (bestTime[size][level] > 0 && !submitted[size][level]) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Keeps a solve of the cube in play when it is the first or a better time for its level, and
     * raises the highest solved level to it.
     */
    public static void storeResult(final int level, final int time) {
        // The result is filed under the cube size now in play, not one passed in.
        int size = cubeSize - 2;
        // A stored 0 means no time yet. With 523 stored, a solve in 480 replaces it and clears
        // submitted, so the next submit sends 480.
        if (bestTime[size][level] == 0 || time < bestTime[size][level]) {
            bestTime[size][level] = time;
            submitted[size][level] = false;
        }
        // The highest level rises even when the time is not a new best.
        if (level > maxLevel[size]) {
            maxLevel[size] = level;
        }
    }
}
