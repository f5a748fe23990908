package rubik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

    private static RubikCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.start();
    }

    private static String title() throws Exception {
        Field title = MainScreen.class.getDeclaredField("title");
        Field offset = MainScreen.class.getDeclaredField("titleOffset");
        Field length = MainScreen.class.getDeclaredField("titleLength");
        title.setAccessible(true);
        offset.setAccessible(true);
        length.setAccessible(true);
        return new String((char[]) title.get(null), offset.getInt(null), length.getInt(null));
    }

    @Test
    public void storeResultKeepsFirstAndBetterTimesAndRaisesTheMaxLevel() {
        Settings.setCubeSize(4);
        Settings.storeResult(5, 300);
        assertEquals(300, Settings.getBestTime(4, 5));
        assertEquals(5, Settings.getMaxLevel(4));
        Settings.setSubmitted(4, 5);
        Settings.storeResult(5, 400);
        assertEquals(300, Settings.getBestTime(4, 5));
        assertTrue(Settings.isSubmitted(4, 5));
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
        Settings.load();
        assertEquals("Ann", Settings.getUserName());
        assertEquals(2, Settings.getRotationMode());
        Settings.setRotationMode(1);
    }

    @Test
    public void timerShowsSecondsCountsOnFromAResumedValueAndStopsWhenRead() throws Exception {
        MainScreen.startTimer(69);
        Thread.sleep(250L);
        assertEquals("7 s", title());
        Emulator.midlet().pauseApp();
        Thread.sleep(500L);
        Emulator.midlet().startApp();
        int resumed = MainScreen.getElapsed();
        assertTrue("" + resumed, resumed >= 71 && resumed < 75);
        Thread.sleep(200L);
        assertEquals(resumed, SolveTimer.getInstance().getElapsed());
    }

    @Test
    public void aTimedLevelSolvedByTouchKeepsItsBestTimeAndOpensTheNextLevel() throws Exception {
        Emulator.tapMenuRow(canvas, 1);
        Emulator.tapLevelRow(canvas, 1);
        if (canvas.getState() == 23) {
            Emulator.softKey(canvas, 1);
        }
        Emulator.waitForState(canvas, 10, 20000L);
        Emulator.softKey(canvas, 1);
        assertEquals(4, canvas.getState());
        assertTrue(Emulator.solveByTouch(canvas) != 4);
        // New record (13) comes only after Solved! (11)
        Emulator.waitForState(canvas, 13, 20000L);
        Emulator.softKey(canvas, 2);
        assertEquals(14, canvas.getState());
        assertTrue(Settings.getBestTime(3, 1) > 0);
        Emulator.tapLevelRow(canvas, 2);
        assertTrue(canvas.getState() == 23 || canvas.getState() == 5);
    }
}
