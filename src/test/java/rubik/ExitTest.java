/*
 * Checks that settings and best results written before the game's Exit survive into a fresh
 * Settings.load. It sets values, exits, overwrites the static fields with start-up defaults, then
 * reloads from the emulator's in-memory record store.
 */
package rubik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's Exit ends the MIDlet, so this test has an emulator of its own. */
public class ExitTest {

    @Test
    public void theExitKeyKeepsTheProgressForTheNextStart() throws Exception {
        RubikCanvas canvas = Emulator.start();
        Settings.setRotationMode(2);
        Settings.setUserName("Ann");
        Settings.setRegisteredName("Ann B");
        Settings.setPlayCount(5);
        Settings.setCubeSize(4);
        Settings.storeResult(7, 123);
        Settings.setSubmitted(4, 7);
        // The right soft key exits from the menu, ending the MIDlet.
        Emulator.softKey(canvas, 2);
        Emulator.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Rubik), 5000L, "the game to end");

        // What a new start holds before it loads
        Settings.setCubeSize(3);
        Settings.setRotationMode(1);
        Settings.setUserName("");
        Settings.setRegisteredName("");
        Settings.setPlayCount(0);
        // The result arrays are private and have no setters, so reflection swaps in empty ones of
        // the same shape (4 sizes, 19 levels). Load must then refill them.
        String[] names = { "maxLevel", "bestTime", "submitted" };
        Object[] empty = { new int[4], new int[4][19], new boolean[4][19] };
        for (int i = 0; i < names.length; i++) {
            Field field = Settings.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            field.set(null, empty[i]);
        }
        Settings.load();
        assertEquals(4, Settings.getCubeSize());
        assertEquals(2, Settings.getRotationMode());
        assertEquals("Ann", Settings.getUserName());
        assertEquals("Ann B", Settings.getRegisteredName());
        assertEquals(5, Settings.getPlayCount());
        assertEquals(7, Settings.getMaxLevel(4));
        assertEquals(123, Settings.getBestTime(4, 7));
        assertTrue(Settings.isSubmitted(4, 7));
    }
}
