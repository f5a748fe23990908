package rubik;

import org.junit.Before;
import org.junit.BeforeClass;

/** Starts the game once for a test class (one emulator per JVM); each test begins at the menu. */
public abstract class AtTheMenu {

    static RubikCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.start();
    }

    @Before
    public void toTheMainMenu() throws Exception {
        // Each test may leave the game anywhere, so this brings it back to the menu with the cube
        // at rest.
        Emulator.backToMenu(canvas);
    }
}
