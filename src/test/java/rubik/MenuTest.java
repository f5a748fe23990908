package rubik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void reachesTheMenuAfterTheIntroAndEachRowOpensItsScreen() throws Exception {
        RubikCanvas canvas = Emulator.start();
        assertEquals(1, canvas.getState());
        int[] screens = { 14, 2, 9, 15, 6, 8 };
        for (int row = 1; row <= 6; row++) {
            Emulator.tapMenuRow(canvas, row);
            assertEquals("row " + row, screens[row - 1], canvas.getState());
            Emulator.softKey(canvas, 2);
            assertEquals("Back from row " + row, 1, canvas.getState());
        }
    }
}
