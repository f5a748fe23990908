/*
 * Tests Settings' kept values and how they show in play: best times and the highest level, save
 * and load, the two rotation-mode boxes, the timer across a pause and a resume, and best times
 * after solves by touch. title() reads MainScreen's private static title buffer by reflection.
 */
package rubik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SettingsTest extends AtTheMenu {

    private static String title() throws Exception {
        Field title = MainScreen.class.getDeclaredField("title");
        Field offset = MainScreen.class.getDeclaredField("titleOffset");
        Field length = MainScreen.class.getDeclaredField("titleLength");
        title.setAccessible(true);
        offset.setAccessible(true);
        length.setAccessible(true);
        // get(null) reads static fields; the title is length chars of the array from offset.
        return new String((char[]) title.get(null), offset.getInt(null), length.getInt(null));
    }

    @Test
    public void storeResultKeepsFirstAndBetterTimesAndRaisesTheMaxLevel() {
        // Size 4, so these results leave size 3 untouched (0 at 347); size 3 is restored at the
        // end.
        Settings.setCubeSize(4);
        Settings.storeResult(5, 300);
        assertEquals(300, Settings.getBestTime(4, 5));
        assertEquals(5, Settings.getMaxLevel(4));
        Settings.setSubmitted(4, 5);
        // A slower 400 keeps 300 and the submitted flag; the better 250 replaces it and clears the
        // flag, so it is sent again.
        Settings.storeResult(5, 400);
        assertEquals(300, Settings.getBestTime(4, 5));
        assertTrue(Settings.isSubmitted(4, 5));
        // Level 3 is below 5, so the highest level stays 5.
        Settings.storeResult(3, 200);
        assertEquals(5, Settings.getMaxLevel(4));
        Settings.storeResult(5, 250);
        assertEquals(250, Settings.getBestTime(4, 5));
        assertFalse(Settings.isSubmitted(4, 5));
        assertEquals(0, Settings.getBestTime(3, 5));
        Settings.setCubeSize(3);
    }

    @Test
    public void savedValuesComeBackOnTheNextLoad() {
        Settings.setUserName("Ann");
        Settings.setRotationMode(2);
        Settings.save();
        Settings.setUserName("Bob");
        Settings.setRotationMode(1);
        // load brings back the saved Ann and 2, not Bob and 1.
        Settings.load();
        assertEquals("Ann", Settings.getUserName());
        assertEquals(2, Settings.getRotationMode());
        // Mode 1 again, for the tests that follow.
        Settings.setRotationMode(1);
    }

    @Test
    public void aTapInsideEitherDrawnBoxOfTheSettingsPicksItsMode() throws Exception {
        int dialog = ((Integer) Emulator.field(canvas.getTouchController(), "dialogHeight")).intValue();
        // The dialog is centred vertically; the boxes are placed from its top.
        int top = (canvas.getHeight() - dialog) / 2;
        // The top rows of the swipe box, drawn from top + 330 - 10 - 100; Back keeps the mode
        Emulator.tapMenuRow(canvas, 2);
        // Five pixels inside the swipe box picks mode 2; the choice is made on the tap, so Back
        // keeps it.
        Emulator.tap(canvas, 180, top + 330 - 10 - 100 + 5);
        Emulator.softKey(canvas, 2);
        assertEquals(2, Settings.getRotationMode());
        // The lowest rows of the drag box, drawn down to top + 330 - 20 - 100
        Emulator.tapMenuRow(canvas, 2);
        // Five pixels above the drag box's lower edge picks mode 1.
        Emulator.tap(canvas, 180, top + 330 - 20 - 100 - 5);
        Emulator.softKey(canvas, 2);
        assertEquals(1, Settings.getRotationMode());
    }

    /** Play, "Level 1" (a one-move scramble), past the first-time help, to Ready?, then Play. */
    private static void playLevelOne() throws Exception {
        Emulator.play(canvas, 1);
        // State 10 is Ready?; its soft key 1 starts play, state 4.
        Emulator.waitForState(canvas, 10, 20000L);
        Emulator.softKey(canvas, 1);
        assertEquals(4, canvas.getState());
    }

    @Test
    public void aTimedSolveShowsWholeSecondsAndCountsOnFromThePausedTimeAfterAResume() throws Exception {
        playLevelOne();
        // After 1.5 s, the whole seconds shown are "1 s".
        Thread.sleep(1500L);
        assertEquals("1 s", title());
        Emulator.midlet().pauseApp();
        int paused = ((Integer) Emulator.field(Emulator.midlet(), "savedTime")).intValue();
        Thread.sleep(2000L);
        Emulator.midlet().startApp();
        Thread.sleep(500L);
        // Half a second more: not the paused time alone, nor the two seconds of the pause
        int elapsed = MainScreen.getElapsed();
        assertTrue(paused + " before the pause, " + elapsed + " after",
                   elapsed >= paused + 4 && elapsed < paused + 15);
    }

    @Test
    public void aTimedLevelSolvedByTouchKeepsItsBestTimeASlowerSolveKeepsItAndTheNextLevelOpens() throws Exception {
        playLevelOne();
        // A time under a tenth of a second is 0, which counts as none
        Thread.sleep(200L);
        // solveByTouch returns a state other than 4 once the cube has left play.
        assertTrue(Emulator.solveByTouch(canvas) != 4);
        // New record (13) comes only after Solved! (11)
        Emulator.waitForState(canvas, 13, 20000L);
        Emulator.softKey(canvas, 2);
        assertEquals(14, canvas.getState());
        int best = Settings.getBestTime(3, 1);
        assertTrue(best > 0);

        // Again, slower: Time taken (12), and its Ok keeps the best time
        Emulator.softKey(canvas, 2);
        playLevelOne();
        // best tenths become milliseconds plus 200, e.g. best 3 waits 500 ms, so this solve is
        // slower.
        Thread.sleep(best * 100L + 200L);
        assertTrue(Emulator.solveByTouch(canvas) != 4);
        Emulator.waitForState(canvas, 12, 20000L);
        Emulator.softKey(canvas, 1);
        assertEquals(14, canvas.getState());
        assertEquals(best, Settings.getBestTime(3, 1));

        Emulator.tapLevelRow(canvas, 2);
        // Level 2 opens after level 1 is solved, rather than the list staying at 14.
        assertTrue(canvas.getState() == 23 || canvas.getState() == 5);
    }
}
