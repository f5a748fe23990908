package rubik;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Rubik MIDlet in MicroEmulator's headless emulator (one per test JVM) and drives
 * its canvas as a finger would.
 */
final class Emulator {

    private Emulator() {}

    /** Starts the game and waits for its canvas; properties are the JAD's, e.g. Score-Server. */
    static RubikCanvas start(final String... properties) throws Exception {
        File jad = File.createTempFile("rubik", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Rubik\nMIDlet-Vendor: Rubik\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Rubik, /rubik/icon.png, rubik.Rubik\n");
        for (int i = 0; i + 1 < properties.length; i += 2) {
            out.write(properties[i] + ": " + properties[i + 1] + "\n");
        }
        out.close();
        final String[] args = { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "360", "640",
                                "--propertiesjad", jad.getAbsolutePath(), "rubik.Rubik" };
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof Rubik) {
                Object current = Display.getDisplay((Rubik) midlet).getCurrent();
                if (current instanceof RubikCanvas) {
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
            canvas.pointerDragged(x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10);
        }
        canvas.pointerReleased(x1, y1);
    }

    /** The left (1) or right (2) soft key. */
    static void softKey(final RubikCanvas canvas, final int key) {
        tap(canvas, key == 1 ? 90 : 270, canvas.getHeight() - 5);
    }
}
