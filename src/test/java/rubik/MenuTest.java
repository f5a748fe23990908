package rubik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends AtTheMenu {

    @Test
    public void reachesTheMenuAfterTheIntroAndEachRowOpensItsScreen() throws Exception {
        assertEquals(1, canvas.getState());
        // The state each menu row opens, row 1 first; row 1 gives 14, the level list.
        int[] screens = { 14, 2, 9, 15, 6, 8 };
        for (int row = 1; row <= 6; row++) {
            Emulator.tapMenuRow(canvas, row);
            assertEquals("row " + row, screens[row - 1], canvas.getState());
            // Soft key 2 must bring every one of these screens back to the menu (1).
            Emulator.softKey(canvas, 2);
            assertEquals("Back from row " + row, 1, canvas.getState());
        }
    }

    @Test
    public void inLandscapeAMenuTapOpensNothingUntilThePortraitSizeIsBack() throws Exception {
        int text = Emulator.textHeight(canvas);
        // Restored in finally, so a failing assert still leaves the later tests in portrait.
        canvas.sizeChanged(640, 360);
        try {
            // Where Play's row lies on the wider, lower screen
            Emulator.tap(canvas, 320, 180 - 3 * (text + 10) + text / 2);
            assertEquals(1, canvas.getState());
        } finally {
            canvas.sizeChanged(360, 640);
        }
        Emulator.tapMenuRow(canvas, 1);
        assertEquals(14, canvas.getState());
    }

    @Test
    public void theLevelListRefusesALevelTooFarOrBelowItsRowsScrollsByItsBarAndPlaysTheSizeOfItsTab() throws Exception {
        Emulator.tapMenuRow(canvas, 1);
        assertEquals(14, canvas.getState());
        MainScreen screen = canvas.getTouchController();
        int text = Emulator.textHeight(canvas);
        int dialog = ((Integer) Emulator.field(screen, "dialogHeight")).intValue();
        // Shown level N is played as level N + 1, which may be at most two past the highest solved
        Emulator.tapLevelRow(canvas, Settings.getMaxLevel(3) + 2);
        assertEquals(14, canvas.getState());

        // The 3x3x3 list's first row follows the scrollbar's thumb: its end shows levels 13 to 18
        int[] firstLevel = (int[]) Emulator.field(screen, "firstLevel");
        // The top of the list's first row; e.g. a height of 640 and a text height of 20 give 332 -
        // 90 = 242.
        int barTop = (canvas.getHeight() + text + 4) / 2 - 3 * (text + 10);
        Emulator.drag(canvas, 320, barTop + text, 320, barTop + 5 * (text + 10));
        assertEquals(13, firstLevel[1]);
        // With all 18 levels solved, a tap below the six rows, above the soft keys, opens nothing
        Settings.storeResult(18, 600);
        Emulator.tapLevelRow(canvas, 6);
        assertEquals(14, canvas.getState());
        Emulator.drag(canvas, 320, barTop + 5 * (text + 10), 320, barTop);
        // The thumb dragged back to the top puts the first row back at 0.
        assertEquals(0, firstLevel[1]);

        // The 2x2x2 tab, then Training
        Emulator.tap(canvas, 50, (canvas.getHeight() - dialog) / 2);
        Emulator.tapLevelRow(canvas, 0);
        // A screen 23 may come in between; its soft key 1 goes on to the play.
        if (canvas.getState() == 23) {
            Emulator.softKey(canvas, 1);
        }
        assertEquals(3, canvas.getState());
        assertEquals(2, Settings.getCubeSize());
    }

    /**
     * The timeout fails a fit that does not end, such as one for the empty text, instead of
     * hanging the run.
     */
    @Test(timeout = 10000L)
    public void fittedTextBreaksAtEachNewlineStretchesNoParagraphEndAndFitsAnEmptyText() throws Exception {
        // Two lines fill a height of 100 at a size of 49; one line would take 99
        assertEquals(49, Emulator.field(new FittedText("One\nTwo", 100, 1000, 10), "lineHeight"));
        // The space does not break "One two": the newline alone makes the two lines, so the size
        // stays 49.
        assertEquals(49, Emulator.field(new FittedText("One two\nThree", 100, 1000, 10), "lineHeight"));
        new FittedText("", 100, 1000, 10);

        // A paragraph's last line keeps its words together, also at the text's closing newline
        Image image = Image.createImage(300, 100);
        new FittedText("a b\nc d\n", 100, 300, 10).drawText(image.getGraphics(), 0, 0, 0);
        int[] rgb = new int[300 * 100];
        image.getRGB(rgb, 0, 300, 0, 0, 300, 100);
        for (int i = 0; i < rgb.length; i++) {
            // Only the left half may hold ink, since a stretched last line of "a b" or "c d" would
            // reach past x 150.
            assertTrue("ink at x " + i % 300, i % 300 < 150 || (rgb[i] & 0xFFFFFF) == 0xFFFFFF);
        }
    }
}
