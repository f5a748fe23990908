package rubik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Transform;

import org.junit.Test;

public class DragRotatorTest extends AtTheMenu {

    /** A drag on the default view (30 degrees yaw, -30 pitch, as a scramble leaves it). */
    private static void drag(final int x, final int y, final int dx, final int dy, final boolean begin) {
        // The same pose is passed with the press and with every drag.
        Transform view = new Transform();
        view.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
        view.postRotate(-30.0f, 1.0f, 0.0f, 0.0f);
        view.postTranslate(0.0f, 0.0f, 3 * RubikCanvas.spacing);
        float[] pose = new float[16];
        view.get(pose);
        DragRotator rotator = canvas.getDragRotator();
        rotator.onPress(x, y, pose);
        if (begin) {
            rotator.begin();
        }
        // The drag moves in four equal steps; for example, dx 60 moves 15, 30, 45 and 60 pixels.
        for (int step = 1; step <= 4; step++) {
            rotator.onDrag(x + dx * step / 4, y + dy * step / 4, pose);
        }
        rotator.onRelease();
    }

    /** The drag turns layer 3 about axis that way: only undoing that restores the cube. */
    private static void assertTurn(final int x, final int y, final int dx, final int dy, final int axis,
                                   final int direction) throws Exception {
        drag(x, y, dx, dy, false);
        CubeRenderer cube = canvas.getCube();
        Emulator.waitIdle(canvas);
        assertFalse(cube.isSolved());
        // Only the opposite quarter turn of layer 3 about that axis solves the cube, so a drag on
        // any other layer or axis leaves it unsolved.
        cube.startRotation(axis, -direction, 3, 90);
        RubikCanvas.refresh(false);
        Emulator.waitIdle(canvas);
        assertTrue(cube.isSolved());
    }

    @Test
    public void sideDragsTurnTheLayerTheRuleGivesAndBackgroundDragsTurnTheView() throws Exception {
        // The rule below holds in rotation mode 1; the swipe test stores mode 2 through the
        // settings screen.
        Settings.setRotationMode(1);
        // Front top middle tile (0, 2, 3) at (111, 300); right: n x d ~ z x x = +y
        assertTurn(111, 300, 60, 0, 1, 1);
        assertTurn(111, 300, -60, 0, 1, -1);
        // Right side's tile (3, 0, 2) at (252, 392); up: n x d ~ x x y = +z
        assertTurn(252, 392, 0, -60, 2, 1);
        // begin() drops the press
        drag(111, 300, 60, 0, true);
        // State 0 means no turn runs, so the press was dropped.
        assertEquals(0, canvas.getCube().getState());
        // Beside the cube: the menu's front view follows the finger left, showing the right side
        assertFalse(canvas.isSideVisible(3));
        // This point misses the cube, so the drag turns the view instead of a layer.
        drag(340, 560, -100, 0, false);
        assertEquals(0, canvas.getCube().getState());
        assertTrue(canvas.isSideVisible(3));
    }

    @Test
    public void inTrainingAFaceDragTurnsALayerAndSolvePutsItBack() throws Exception {
        Emulator.play(canvas, 0);
        Emulator.waitIdle(canvas);
        assertEquals(3, canvas.getState());
        int side = 0;
        // This finds the first side facing the camera, so the drag lands on one of its tiles.
        while (!canvas.isSideVisible(side)) {
            side++;
        }
        Emulator.dragTile(canvas, side, 0, 60, 0);
        Emulator.waitIdle(canvas);
        assertFalse(canvas.getCube().isSolved());
        // In training, the left soft key is Solve.
        Emulator.softKey(canvas, 1);
        assertTrue(canvas.getCube().isSolved());
    }

    @Test
    public void inSwipeModeALongBackgroundSwipeTurnsTheViewAQuarter() throws Exception {
        Emulator.tapMenuRow(canvas, 2);
        Emulator.waitForState(canvas, 2, 1000L);
        // The swipe box; Back stores it
        Emulator.tap(canvas, 180, 420);
        Emulator.softKey(canvas, 2);
        assertEquals(2, Settings.getRotationMode());
        Emulator.play(canvas, 0);
        Emulator.waitIdle(canvas);
        assertTrue(canvas.isSideVisible(3));
        float[] pose = Emulator.pose(canvas);
        // Too short, and no following the finger
        Emulator.drag(canvas, 20, 120, 70, 120);
        Emulator.waitIdle(canvas);
        // An exact match shows that the short swipe moved the camera not at all.
        assertArrayEquals(pose, Emulator.pose(canvas), 0.0f);
        // Right: the left side turns into view
        Emulator.drag(canvas, 20, 120, 320, 120);
        Emulator.waitIdle(canvas);
        assertTrue(canvas.isSideVisible(2));
        assertFalse(canvas.isSideVisible(3));
    }
}
