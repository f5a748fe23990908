package rubik;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Transform;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.TextBlock;

/**
 * Starts the real Rubik MIDlet in MicroEmulator's headless emulator (one per test JVM), on the
 * phone's device descriptor from stubs/ as ./start does, and drives its canvas as a finger would.
 */
final class Emulator {

    private Emulator() {}

    /**
     * Starts the game and waits until its intro has opened the main menu; properties are the
     * JAD's, e.g. Score-Server.
     */
    static RubikCanvas start(final String... properties) throws Exception {
        File jad = File.createTempFile("rubik", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // These give the name, vendor, version and the MIDlet-1 entry that names rubik.Rubik as
        // the class to run.
        out.write("MIDlet-Name: Rubik\nMIDlet-Vendor: Rubik\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Rubik, /rubik/icon.png, rubik.Rubik\n");
        // Properties come as name and value pairs; an odd last name without a value is dropped.
        for (int i = 0; i + 1 < properties.length; i += 2) {
            out.write(properties[i] + ": " + properties[i + 1] + "\n");
        }
        out.close();
        // Record stores are kept in memory, so they last as long as this JVM; ExitTest relies on
        // them outliving the MIDlet.
        final String[] args = { "--appclassloader", "system", "--rms", "memory", "--device", "phone/device.xml",
                                "--propertiesjad", jad.getAbsolutePath(), "rubik.Rubik" };
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // The thread is a daemon, so the emulator does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // Display.getDisplay called before the MIDlet's own call in startApp can leave the game
        // without a display, so the test waits until Rubik holds its canvas.
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof Rubik && field(midlet, "canvas") != null) {
                Object current = Display.getDisplay((Rubik) midlet).getCurrent();
                if (current instanceof RubikCanvas) {
                    // State 1 is the main menu, which the intro opens.
                    waitForState((RubikCanvas) current, 1, 20000L);
                    return (RubikCanvas) current;
                }
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("the game canvas did not show");
    }

    static Rubik midlet() {
        return (Rubik) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits until the canvas is in the state, failing after the timeout. */
    static void waitForState(final RubikCanvas canvas, final int state, final long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (canvas.getState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + canvas.getState() + ", waited for " + state);
            }
            Thread.sleep(20L);
        }
    }

    /** A finger pressing and lifting at one point. */
    static void tap(final RubikCanvas canvas, final int x, final int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /** A finger pressing at one point, dragging in steps to another and lifting there. */
    static void drag(final RubikCanvas canvas, final int x0, final int y0, final int x1, final int y1) {
        canvas.pointerPressed(x0, y0);
        for (int step = 1; step <= 10; step++) {
            // The drag moves in ten equal integer steps; for example, 20 to 320 gives 50, 80, and
            // so on up to 320.
            canvas.pointerDragged(x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10);
        }
        canvas.pointerReleased(x1, y1);
    }

    /** A private field of the game's object, as it holds it now. */
    static Object field(final Object owner, final String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The height of MainScreen's text, which its whole layout is built from. */
    static int textHeight(final RubikCanvas canvas) throws Exception {
        return ((Integer) field(canvas.getTouchController(), "textHeight")).intValue();
    }

    /** Row 1 (Play) to 6 (About) of the main menu, at the middle of its label. */
    static void tapMenuRow(final RubikCanvas canvas, final int row) throws Exception {
        int text = textHeight(canvas);
        // Rows are the text height plus 10 apart, and row 4's top is at mid-screen; for example,
        // with text 20 on a 640-pixel screen, row 1 is tapped at 240.
        tap(canvas, 180, canvas.getHeight() / 2 + (row - 4) * (text + 10) + text / 2);
    }

    /** Row 0 (the first shown, Training on the first page) to 5 of the level list. */
    static void tapLevelRow(final RubikCanvas canvas, final int row) throws Exception {
        int text = textHeight(canvas);
        // For example, with text 20 on a 640-pixel screen, row 0 is tapped at 332 - 90 + 13 = 255.
        tap(canvas, 150, (canvas.getHeight() + text + 4) / 2 + (row - 3) * (text + 10) + 3 + text / 2);
    }

    /** Play, a level row (0 Training, 1 "Level 1"), past the first-time help. */
    static void play(final RubikCanvas canvas, final int row) throws Exception {
        tapMenuRow(canvas, 1);
        waitForState(canvas, 14, 1000L);
        tapLevelRow(canvas, row);
        // State 23 is the first-time help, which has no Back; its left key is Ok.
        if (canvas.getState() == 23) {
            softKey(canvas, 1);
        }
    }

    /**
     * Waits for the name editor, clears what it holds, types the keys ('\b' is the clear key) and
     * confirms with fire; returns what the editor held.
     */
    static String enterName(final String keys) throws Exception {
        final Display display = Display.getDisplay(midlet());
        waitUntil(() -> display.getCurrent() instanceof TextBlock, 5000L, "the name editor");
        // This reads what the editor holds by reflection before clearing it.
        String held = field(display.getCurrent(), "text").toString();
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = held.length(); i > 0; i--) {
            // -8 is TextBlock's clear key, once for each character held.
            access.keyPressed(-8);
        }
        for (char c : keys.toCharArray()) {
            access.keyPressed(c == '\b' ? -8 : c);
        }
        // -5 is taken as fire on this device, which hands the text to the listener.
        access.keyPressed(-5);
        return held;
    }

    /** Waits until the condition holds, failing after the timeout. */
    static void waitUntil(final BooleanSupplier condition, final long millis, final String what)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(10L);
        }
    }

    /** The left (1) or right (2) soft key. */
    static void softKey(final RubikCanvas canvas, final int key) {
        // Soft keys are taps 5 pixels above the bottom edge, left at x 90 and right at 270.
        tap(canvas, key == 1 ? 90 : 270, canvas.getHeight() - 5);
    }

    /**
     * Back until the menu shows (Ok past the first-time help, which has no Back), then waits for
     * the cube to come to rest.
     */
    static void backToMenu(final RubikCanvas canvas) throws Exception {
        // The loop stops at the menu or after four presses; waitForState then fails if the menu
        // has not shown.
        for (int i = 0; i < 4 && canvas.getState() > 1; i++) {
            softKey(canvas, canvas.getState() == 23 ? 1 : 2);
        }
        waitForState(canvas, 1, 20000L);
        waitIdle(canvas);
    }

    /** The camera pose shown now (RubikCanvas.worldTransform), row-major as Transform.get gives it. */
    static float[] pose(final RubikCanvas canvas) throws Exception {
        float[] pose = new float[16];
        ((Transform) field(canvas, "worldTransform")).get(pose);
        return pose;
    }

    /**
     * Drags a finger by (dx, dy) from the screen point of the centre of tile k (0..size-1) on the
     * diagonal of a side (0 front z+, 1 back, 2 left, 3 right, 4 top, 5 bottom), projected through
     * the camera shown now (40 degrees vertical field of view, the screen's aspect).
     */
    static void dragTile(final RubikCanvas canvas, final int side, final int k, final int dx, final int dy)
            throws Exception {
        float[] pose = pose(canvas);
        int size = Settings.getCubeSize();
        // Each digit gives the axis normal to a side: 2 (z) for front and back, 0 (x) for left and
        // right, 1 (y) for top and bottom.
        int axis = "220011".charAt(side) - '0';
        float[] camera = new float[3];
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                // Tile centres lie at odd coordinates, for example -2, 0 and 2 for size 3; the
                // side itself lies at size, negated for back, left and bottom.
                float p = i != axis ? 2 * k - size + 1 : side == 1 || side == 2 || side == 5 ? -size : size;
                // Row-major pose[4i+j] summed over i applies the transposed rotation to the point
                // minus the translation, taking world coordinates into the camera's.
                camera[j] += pose[4 * i + j] * (p - pose[4 * i + 3]);
            }
        }
        // This is half the visible height at the tile's depth, with tan 20 for the 40-degree
        // field; the camera looks along -z.
        double scale = -camera[2] * Math.tan(Math.toRadians(20.0));
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int x = (int) (w / 2 + camera[0] / scale * h / 2);
        // Screen y grows downward, hence the minus.
        int y = (int) (h / 2 - camera[1] / scale * h / 2);
        drag(canvas, x, y, x + dx, y + dy);
    }

    /**
     * Waits until no layer turn or camera move runs, then a moment more, so the render loop's check
     * after a turn (training's Solve key, a timed level's solve) has run.
     */
    static void waitIdle(final RubikCanvas canvas) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000L;
        // A turn or camera move still running means the cube is not yet at rest; after 5 seconds
        // the wait fails.
        while (canvas.getCube().getState() != 0 || canvas.getRotator().isActive()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the cube did not come to rest");
            }
            Thread.sleep(5L);
        }
        // The extra 30 ms lets the render loop's check after the turn run.
        Thread.sleep(30L);
    }

    /**
     * Solves a one-move scramble (timed level "Level 1", state 4) by finger drags alone, by brute
     * force: from each diagonal tile of each visible side (every layer of every axis), a drag right,
     * then down, each up to four times, waiting for each turn, until the game leaves state 4 (it
     * caught the solve). Four equal quarter turns restore the cube, so a wrong drag changes
     * nothing; left and up would repeat right and down. Returns the state reached (maybe past 11).
     */
    static int solveByTouch(final RubikCanvas canvas) throws Exception {
        for (int side = 0; side < 6; side++) {
            for (int k = 0; k < Settings.getCubeSize() && canvas.isSideVisible(side); k++) {
                for (int d = 0; d < 2; d++) {
                    for (int n = 0; n < 4; n++) {
                        // With d 0 the drag goes 60 pixels right; with d 1 it goes 60 pixels down.
                        dragTile(canvas, side, k, 60 - 60 * d, 60 * d);
                        waitIdle(canvas);
                        // Any state other than 4 means the game caught the solve.
                        if (canvas.getState() != 4) {
                            return canvas.getState();
                        }
                    }
                }
            }
        }
        return canvas.getState();
    }
}
