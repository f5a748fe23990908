/*
 * Tests RotationAnimator and CubeView against the game running in the emulator, on one canvas that
 * Emulator.start opens once for the whole class. They check a camera slerp, a queue of turns and
 * listeners, stopping a long turn, and a level run from scramble to speed-test result. Each test
 * waits on the game's own threads with timeouts rather than stepping them.
 */
package rubik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {

    private static RubikCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.start();
    }

    /**
     * Builds the row-major matrix of a camera yawed about y, then pitched about x, then moved out
     * along its own z, in the same layout that assertPose reads back.
     */
    private static float[] pose(final float yaw, final float pitch, final float distance) {
        Transform t = new Transform();
        t.postRotate(yaw, 0.0f, 1.0f, 0.0f);
        t.postRotate(pitch, 1.0f, 0.0f, 0.0f);
        t.postTranslate(0.0f, 0.0f, distance);
        float[] m = new float[16];
        t.get(m);
        return m;
    }

    private static void assertPose(final float[] expected, final Transform actual) {
        float[] m = new float[16];
        actual.get(m);
        for (int i = 0; i < 16; i++) {
            assertEquals("element " + i, expected[i], m[i], 1e-4f);
        }
    }

    @Test
    public void slerpEndsOnTheTargetPassesHalfwayAndTakesZerosForNoRotation() {
        RotationAnimator animator = new RotationAnimator(canvas);
        // Four steps from yaw 0 at distance 30 to yaw 120 at distance 10, so the second step is
        // halfway: yaw 60 at distance 20.
        animator.startSlerp(pose(0.0f, 0.0f, 30.0f), 30.0f, pose(120.0f, 0.0f, 10.0f), 10.0f, 4, true);
        animator.nextTransform();
        assertPose(pose(60.0f, 0.0f, 20.0f), animator.nextTransform());
        animator.nextTransform();
        // After three of the four steps the animator still runs. The fourth lands exactly on the
        // target and ends it.
        assertTrue(animator.isActive());
        assertPose(pose(120.0f, 0.0f, 10.0f), animator.nextTransform());
        assertFalse(animator.isActive());

        // An all-zero target matrix is taken as no rotation, so a single step lands on the
        // unrotated pose at the given distance of 12.
        animator.startSlerp(pose(90.0f, -60.0f, 30.0f), 30.0f, new float[16], 12.0f, 1, true);
        assertPose(pose(0.0f, 0.0f, 12.0f), animator.nextTransform());
    }

    @Test
    public void queueRunsInOrderAndALastTurnWaitsForTheCube() throws Exception {
        final StringBuffer calls = new StringBuffer();
        final CubeRenderer cube = canvas.getCube();
        Interactive listener = new Interactive() {
            public void onAnimationDone(final int id) {
                // Records each listener's id and whether the cube was at rest (state 0) when it
                // was called.
                calls.append(id).append(cube.getState() == 0 ? "idle " : "turning ");
            }
        };
        final CubeView view = new CubeView(canvas);
        view.addListener(listener, 1);
        view.addRotation(1, 1, 1, 3, true);
        view.addListener(listener, 2);
        view.start();
        Emulator.waitUntil(() -> !view.isRunning(), 10000L, "the queue to end");
        // Both listeners report idle, so listener 2, queued after the turn, only fires once that
        // turn has finished.
        assertEquals("1idle 2idle ", calls.toString());
        assertFalse(cube.isSolved());
    }

    @Test
    public void stopRoundsALongTurnToItsNextRightAngle() throws Exception {
        CubeView view = new CubeView(canvas);
        view.addRotation(0, -10, 1, 1, false);
        view.start();
        Emulator.waitUntil(() -> canvas.getCube().getState() != 0, 5000L, "the turn to start");
        view.stop();
        assertFalse(view.isRunning());
        // After stop, the turn's first target must be a whole number of right angles above -900,
        // so the turn ends at its next right angle.
        int degrees = ((Integer) Emulator.field(canvas.getCube(), "firstTarget")).intValue();
        assertEquals(0, degrees % 90);
        assertTrue(degrees > -900);
        Emulator.waitUntil(() -> canvas.getCube().getState() == 0, 20000L, "the turn to end");
    }

    @Test
    public void aLevelScramblesToReadyAndTheSpeedTestEndsOnItsResult() throws Exception {
        Settings.storeResult(2, 100);
        Settings.setPlayCount(2);
        Emulator.tapMenuRow(canvas, 1);
        Emulator.tapLevelRow(canvas, 3);
        assertEquals(5, canvas.getState());
        Emulator.waitForState(canvas, 10, 20000L);
        assertFalse(canvas.getCube().isSolved());

        Emulator.softKey(canvas, 2);
        Emulator.softKey(canvas, 2);
        Emulator.tapMenuRow(canvas, 5);
        assertEquals(6, canvas.getState());
        Emulator.waitForState(canvas, 7, 30000L);
    }
}
