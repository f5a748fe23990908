package rubik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAndReachesTheMainMenuAfterTheIntro() throws Exception {
        RubikCanvas canvas = Emulator.start();
        Emulator.waitForState(canvas, 1, 20000L);
        assertEquals(360, canvas.getWidth());
        assertEquals(640, canvas.getHeight());
    }
}
