/*
 * Renders a Rubik's cube scene with M3G on a full-screen canvas and turns pointer input, preset
 * view turns and face spins into animated camera changes. A background loop started by startThread
 * repaints only while the static dirty flag is set. It runs the intro fade and calls
 * touchController when a cube move has just finished. View changes go through the
 * RotationAnimator: setView or startFaceMove hands it the current world transform, and paint
 * replaces worldTransform with its nextTransform until it stops being active. The static scale
 * fields, dirty flags and preset orientation are shared across instances and set from static
 * methods.
 */
package rubik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

/**
 * Main M3G rendering canvas.
 * Handles 3D cube rendering, touch input, intro animation, and move execution.
 */
public final class RubikCanvas extends Canvas implements Runnable, Interactive {

    /**
     * Guards startThread against creating a second render thread; it is set there and nowhere else
     * in this class.
     */
    private boolean running = false;
    private Thread thread = null;

    /**
     * Shared by all instances. It is set by refresh and by animation starts, and cleared only
     * in paint.
     */
    private static boolean dirty = true;

    /** Current preset view orientation (1..24) */
    private static int moveState = 1;

    /** Forces a full 3D redraw on the next paint */
    private static boolean sizeDirty = false;

    /**
     * Scratch 4x4 matrix reused by the pointer handlers, turnFace, snapView, startFaceMove,
     * isSideVisible and the intro camera move; every user overwrites it before reading, so no
     * value is kept between calls.
     */
    private float[] modelMatrix = new float[16];
    /**
     * UI mode shared with MainScreen through setState and getState. 0 runs the intro, 3, 4 and 10
     * enable drag rotation, 4 switches to 11 when a finished move leaves the cube solved, and
     * onAnimationDone sets 1.
     */
    private int mode = 0;
    private RotationAnimator rotator;
    private MainScreen touchController;
    private CubeRenderer cube;
    private DragRotator dragRotator;

    private Graphics3D graphics3D;

    private Camera camera;
    private Light light;
    private Background background;
    /**
     * Camera transform passed to setCamera. It carries a translation of cameraDistance along z,
     * and paint replaces it while the rotator is active.
     */
    private Transform worldTransform;
    /**
     * Scratch transform for building preset orientations and the tilted light transform; it is
     * reset to identity before each use.
     */
    private Transform faceTransform;
    private Rubik rubik;

    /**
     * Start matrix of the last setView, or the home orientation written by resetOrientation.
     * snapView animates back to whatever it holds.
     */
    private float[] savedMatrix = new float[16];
    /**
     * Camera offset along z inside worldTransform. rotateView and setCubeSize remove it and
     * reapply it around their changes; setCameraDistance changes only this field and does not
     * touch the transform.
     */
    private float cameraDistance;
    /**
     * Scene scale derived from the screen size by computeScale and read statically by other
     * classes.
     */
    public static float spacing, unitSize;

    /**
     * Sampled once at the start of paint, so toggling it mid-frame does not split a measurement.
     */
    private boolean measuringFps;
    private long fpsTotal, frameCount;
    /**
     * Intro frame counter from 0 to 7; run advances it once per loop pass while mode is 0.
     */
    private int introStep = 0;
    /** 100 ms waits the run loop holds for before its next frame. */
    private int delay = 0;


    /**
     * Builds the M3G objects first, then the helpers that take this canvas. The camera starts at
     * cubeSize * 20 on the z axis, with a 40 degree vertical field of view and near and far planes
     * at 5 and 50.
     */
    public RubikCanvas(final Rubik rubik) {
        this.graphics3D = Graphics3D.getInstance();
        this.camera = new Camera();
        this.light = new Light();
        this.background = new Background();
        this.worldTransform = new Transform();
        this.faceTransform = new Transform();

        // setFullScreenMode can trigger sizeChanged before touchController exists, which is why
        // sizeChanged checks for null.
        setFullScreenMode(true);
        this.rubik = rubik;
        cube = new CubeRenderer(this);
        // MainScreen reads unitSize for its home camera distance, so the scale comes first.
        computeScale(getWidth(), getHeight());
        touchController = new MainScreen(this, this.rubik);
        rotator = new RotationAnimator(this);
        dragRotator = new DragRotator(this);

        this.cameraDistance = Settings.getCubeSize() * 20.0f;
        background.setColor(0x000000);
        camera.setPerspective(40.0f, (float) getWidth() / getHeight(), 5.0f, 50.0f);
        light.setColor(0xffffff);
        light.setIntensity(1.5f);
        worldTransform.setIdentity();
        worldTransform.postTranslate(0.0f, 0.0f, cameraDistance);
        measuringFps = false;
        System.gc();
    }


    /**
     * Updates the aspect ratio and scale, then sets both dirty flags so the next paint redraws the
     * 3D scene even if nothing is animating.
     */
    public final void sizeChanged(final int width, final int height) {
        if (touchController != null) {
            touchController.setSize(width, height);
        }

        if (camera != null) {
            camera.setPerspective(40.0f, (float) width / height, 5.0f, 50.0f);
        }
        computeScale(width, height);
        dirty = true;
        sizeDirty = true;
        repaint();
    }


    /**
     * 0.349... rad is 20 degrees, half of the 40 degree field of view, and the factor is its
     * cotangent, about 2.747. For a 240x320 screen, side is min(240, 220) = 220, so unitSize = 1 +
     * 0.81 * 320 * 2.747 / 220, about 4.24, and spacing = 1.53 * 320 * 2.747 / 220, about 6.11.
     * side must be positive, so the height must exceed 100.
     */
    private static void computeScale(final int vw, final int vh) {
        float side = Math.min(vw, vh - 100);
        float tanHalfFov = (float) (1.0 / Math.tan(0.3490658503988659));
        unitSize = 1.0f + 0.81f * vh * tanHalfFov / side;
        spacing = 1.53f * vh * tanHalfFov / side;
    }


    /**
     * mode is read after touchController has handled the press, so a mode change made during that
     * call decides whether a drag begins. The drag rotator receives a fresh copy of the camera
     * matrix.
     */
    protected final void pointerPressed(final int x, final int y) {
        touchController.handlePointer(mode, x, y, true);
        if (mode == 3 || mode == 4 || mode == 10) {
            worldTransform.get(modelMatrix);
            dragRotator.onPress(x, y, modelMatrix);
        }
    }


    /**
     * Only y is passed on to the touch controller; the drag rotator is told to finish in the same
     * modes that started it.
     */
    protected final void pointerReleased(final int x, final int y) {
        touchController.onPointerReleased(mode, y);
        if (mode == 3 || mode == 4 || mode == 10) {
            dragRotator.onRelease();
        }
    }


    protected final void pointerDragged(final int x, final int y) {
        touchController.handlePointer(mode, x, y, false);
        if (mode == 3 || mode == 4 || mode == 10) {
            worldTransform.get(modelMatrix);
            dragRotator.onDrag(x, y, modelMatrix);
        }
    }


    /**
     * Enabling the counter always clears the running sums, so each session averages only its own
     * frames.
     */
    public final void setFpsCounting(final boolean enabled) {
        if (enabled) {
            fpsTotal = 0L;
            frameCount = 0L;
            measuringFps = true;
        } else {
            measuringFps = false;
        }
    }


    /**
     * Returns 0 before any frame has been measured, which avoids dividing by zero.
     */
    public final float getAverageFps() {
        return frameCount > 0L ? (float) fpsTotal / frameCount : 0.0f;
    }


    public final void setState(final int mode) { this.mode = mode; }

    public final int getState() { return mode; }

    public final MainScreen getTouchController() { return touchController; }

    public final CubeRenderer getCube() { return cube; }

    public final RotationAnimator getRotator() { return rotator; }

    public final DragRotator getDragRotator() { return dragRotator; }

    public final void setDelay(final int waits) { delay = waits; }


    /**
     * Overwrites sizeDirty instead of combining it with the old value, so passing false also
     * clears a full redraw requested earlier that paint has not yet handled.
     */
    public static void refresh(final boolean sizeDirty) {
        dirty = true;
        RubikCanvas.sizeDirty = sizeDirty;
    }


    /**
     * Starting twice has no effect while running is set.
     */
    public final void startThread() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            // The render thread runs at maximum priority.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }


    /**
     * Loops forever with no exit. Each pass advances the intro if needed, honours any delay,
     * repaints synchronously when dirty or sleeps 100 ms otherwise, then compares the cube state
     * from before and after the repaint to detect a finished move.
     */
    public final void run() {
        while (true) {
            if (mode == 0) {
                if (introStep == 0) {
                    // On the first intro pass, queues a camera move to distance cubeSize *
                    // unitSize over 50 steps and registers this canvas as listener 0;
                    // onAnimationDone later sets mode to 1.
                    MainScreen.getCubeView().addCameraMove(modelMatrix,
                            Settings.getCubeSize() * unitSize, 50, true);
                    MainScreen.getCubeView().addListener(this, 0);
                    MainScreen.getCubeView().start();
                }
                // Fade the background in over the first frames of the intro
                if (introStep < 7) {
                    introStep++;
                    // getIntroProgress runs from -6/7 to 0 here. At step 1 the colour is 218 in
                    // each channel, a light grey, and at step 7 it is 0, black. Multiplying by
                    // 0x010101 copies the byte into red, green and blue.
                    background.setColor((int)(-getIntroProgress() * 255.0f) * 0x010101);
                }
            }
            // While a delay is pending, the pass skips repainting and the solve check, but the
            // intro above still advances.
            if (delay > 0) {
                delay--;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {}
                continue;
            }
            int cubeState = cube == null ? 0 : cube.getState();
            if (dirty) {
                // serviceRepaints blocks until paint returns, so the state read just after it
                // reflects the frame that was drawn.
                repaint();
                serviceRepaints();
            } else {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {}
            }
            // A positive state before the repaint and 0 after it means a move has just completed;
            // solve handling happens only on that transition.
            if (cube != null && cubeState > 0 && cube.getState() == 0) {
                if (mode == 4) {
                    if (cube.isSolved()) {
                        mode = 11;
                        touchController.onSolved();
                    }
                }
                if (mode == 3) {
                    touchController.setSolved(cube.isSolved());
                }
            }
        }
    }


    /**
     * Returns false only while a view rotation is running. Sizes outside 2..5, or equal to the
     * current size, are ignored yet still return true. The camera distance becomes newSize *
     * unitSize, swapped into worldTransform by removing the old offset first.
     */
    public final boolean setCubeSize(final int newSize) {
        if (rotator.isActive()) return false;

        if (newSize > 1 && newSize <= 5) {
            if (Settings.getCubeSize() != newSize) {
                Settings.setCubeSize(newSize);
                worldTransform.postTranslate(0.0f, 0.0f, -cameraDistance);
                cameraDistance = newSize * unitSize;
                worldTransform.postTranslate(0.0f, 0.0f, cameraDistance);
                cube = new CubeRenderer(this);
                System.gc();
            }
        }
        return true;
    }


    /**
     * Removing the distance offset before rotating and reapplying it afterwards makes the camera
     * orbit the origin at the same distance instead of turning in place. Yaw about y is applied
     * before pitch about x.
     */
    public final void rotateView(final float horizontalDelta, final float verticalDelta) {
        worldTransform.postTranslate(0.0f, 0.0f, -cameraDistance);
        if (horizontalDelta != 0.0f) {
            worldTransform.postRotate(horizontalDelta, 0.0f, 1.0f, 0.0f);
        }
        if (verticalDelta != 0.0f) {
            worldTransform.postRotate(verticalDelta, 1.0f, 0.0f, 0.0f);
        }
        worldTransform.postTranslate(0.0f, 0.0f, cameraDistance);
    }


    /**
     * The new value takes effect in worldTransform only when something retranslates it, such as
     * rotateView or an animation that reads cameraDistance.
     */
    public final void setCameraDistance(final float distance) {
        cameraDistance = distance;
    }


    /**
     * The current camera matrix is saved into savedMatrix and used as the start of the slerp, so a
     * later snapView heads back to this starting view.
     */
    public final void setView(final float[] targetMatrix, final float animSpacing,
                                     final int duration, final boolean enableHelper) {
        worldTransform.get(savedMatrix);
        rotator.startSlerp(savedMatrix, cameraDistance, targetMatrix, animSpacing,
                duration, enableHelper);
        dirty = true;
    }


    /**
     * savedMatrix is copied into modelMatrix first because setView overwrites savedMatrix with the
     * current transform before the rotator reads its target. Passing savedMatrix directly would
     * make start and target the same array. The snap lasts 12 steps, against 30 for turnFace.
     */
    public final void snapView(final boolean enableHelper) {
        int i = 0;
        while (i < 16) {
            modelMatrix[i] = savedMatrix[i];
            i++;
        }
        setView(modelMatrix, Settings.getCubeSize() * spacing, 12, enableHelper);
        dirty = true;
    }


    /**
     * Starts a face spin from a snapshot of the current camera matrix and distance.
     */
    public final void startFaceMove(final int faceIndex) {
        worldTransform.get(modelMatrix);
        rotator.startSpin(modelMatrix, cameraDistance, faceIndex);
        dirty = true;
    }


    /**
     * Listener callback registered during the intro; the value is ignored. It leaves the UI in
     * mode 1 with the home orientation saved.
     */
    public final void onAnimationDone(final int value) {
        resetOrientation();
        mode = 1;
    }


    /**
     * Writes the preset 1 orientation into savedMatrix without moving the camera, so a following
     * snapView animates to it. -30 degrees equals the 330 used by case 1 of turnFace.
     */
    public final void resetOrientation() {
        faceTransform.setIdentity();
        faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
        faceTransform.postRotate(-30.0f, 1.0f, 0.0f, 0.0f);
        faceTransform.get(savedMatrix);
        moveState = 1;
    }


    /**
     * The value is ignored. Only the preset index is reset, and faceTransform and savedMatrix are
     * left unchanged.
     */
    public static void resetFace(final int value) { moveState = 1; }


    /**
     * Maps introStep 0..7 linearly to -1..0; step 7 gives exactly 0.
     */
    public final float getIntroProgress() { return introStep / 7.0f - 1.0f; }


    /**
     * Steps the preset view through a fixed table of 24 orientations. Only directions 1, 6, 2 and
     * 5 (Canvas UP, DOWN, LEFT and RIGHT) change the state. Any other direction, or a moveState
     * outside 1..24, leaves targetState equal to moveState, so nothing is animated.
     */
    public final void turnFace(final int direction) {
        // Example: from state 1, direction 2 selects 13, and direction 5 from 13 returns to 1, so
        // left and right undo each other.
        int targetState = moveState;
        switch (moveState) {
            default:
                break;
            case 1:
                if (direction == 1) targetState = 21;
                else if (direction == 6) targetState = 17;
                else if (direction == 2) targetState = 13;
                else if (direction == 5) targetState = 9;
                break;
            case 2:
                if (direction == 1) targetState = 10;
                else if (direction == 6) targetState = 14;
                else if (direction == 2) targetState = 22;
                else if (direction == 5) targetState = 18;
                break;
            case 3:
                if (direction == 1) targetState = 19;
                else if (direction == 6) targetState = 23;
                else if (direction == 2) targetState = 11;
                else if (direction == 5) targetState = 15;
                break;
            case 4:
                if (direction == 1) targetState = 16;
                else if (direction == 6) targetState = 12;
                else if (direction == 2) targetState = 20;
                else if (direction == 5) targetState = 24;
                break;
            case 5:
                if (direction == 1) targetState = 23;
                else if (direction == 6) targetState = 19;
                else if (direction == 2) targetState = 9;
                else if (direction == 5) targetState = 13;
                break;
            case 6:
                if (direction == 1) targetState = 14;
                else if (direction == 6) targetState = 10;
                else if (direction == 2) targetState = 24;
                else if (direction == 5) targetState = 20;
                break;
            case 7:
                if (direction == 1) targetState = 17;
                else if (direction == 6) targetState = 21;
                else if (direction == 2) targetState = 15;
                else if (direction == 5) targetState = 11;
                break;
            case 8:
                if (direction == 1) targetState = 12;
                else if (direction == 6) targetState = 16;
                else if (direction == 2) targetState = 18;
                else if (direction == 5) targetState = 22;
                break;
            case 9:
                if (direction == 1) targetState = 24;
                else if (direction == 6) targetState = 18;
                else if (direction == 2) targetState = 1;
                else if (direction == 5) targetState = 5;
                break;
            case 10:
                if (direction == 1) targetState = 6;
                else if (direction == 6) targetState = 2;
                else if (direction == 2) targetState = 21;
                else if (direction == 5) targetState = 19;
                break;
            case 11:
                if (direction == 1) targetState = 20;
                else if (direction == 6) targetState = 22;
                else if (direction == 2) targetState = 7;
                else if (direction == 5) targetState = 3;
                break;
            case 12:
                if (direction == 1) targetState = 4;
                else if (direction == 6) targetState = 8;
                else if (direction == 2) targetState = 17;
                else if (direction == 5) targetState = 23;
                break;
            case 13:
                if (direction == 1) targetState = 22;
                else if (direction == 6) targetState = 20;
                else if (direction == 2) targetState = 5;
                else if (direction == 5) targetState = 1;
                break;
            case 14:
                if (direction == 1) targetState = 2;
                else if (direction == 6) targetState = 6;
                else if (direction == 2) targetState = 23;
                else if (direction == 5) targetState = 17;
                break;
            case 15:
                if (direction == 1) targetState = 18;
                else if (direction == 6) targetState = 24;
                else if (direction == 2) targetState = 3;
                else if (direction == 5) targetState = 7;
                break;
            case 16:
                if (direction == 1) targetState = 8;
                else if (direction == 6) targetState = 4;
                else if (direction == 2) targetState = 19;
                else if (direction == 5) targetState = 21;
                break;
            case 17:
                if (direction == 1) targetState = 1;
                else if (direction == 6) targetState = 7;
                else if (direction == 2) targetState = 14;
                else if (direction == 5) targetState = 12;
                break;
            case 18:
                if (direction == 1) targetState = 9;
                else if (direction == 6) targetState = 15;
                else if (direction == 2) targetState = 2;
                else if (direction == 5) targetState = 8;
                break;
            case 19:
                if (direction == 1) targetState = 5;
                else if (direction == 6) targetState = 3;
                else if (direction == 2) targetState = 10;
                else if (direction == 5) targetState = 16;
                break;
            case 20:
                if (direction == 1) targetState = 13;
                else if (direction == 6) targetState = 11;
                else if (direction == 2) targetState = 6;
                else if (direction == 5) targetState = 4;
                break;
            case 21:
                if (direction == 1) targetState = 7;
                else if (direction == 6) targetState = 1;
                else if (direction == 2) targetState = 16;
                else if (direction == 5) targetState = 10;
                break;
            case 22:
                if (direction == 1) targetState = 11;
                else if (direction == 6) targetState = 13;
                else if (direction == 2) targetState = 8;
                else if (direction == 5) targetState = 2;
                break;
            case 23:
                if (direction == 1) targetState = 3;
                else if (direction == 6) targetState = 5;
                else if (direction == 2) targetState = 12;
                else if (direction == 5) targetState = 14;
                break;
            case 24:
                if (direction == 1) targetState = 15;
                else if (direction == 6) targetState = 9;
                else if (direction == 2) targetState = 4;
                else if (direction == 5) targetState = 6;
                break;
        }
        // The new state is stored before its matrix is built. Each case post-multiplies a
        // quarter-turn prefix that picks the facing side, then a yaw, and every case ends with 330
        // degrees about x. For example, state 13 is a 120 degree yaw followed by that tilt. The
        // result has no translation and animates over 30 steps.
        if (targetState != moveState) {
            faceTransform.setIdentity();
            moveState = targetState;
            switch (targetState) {
                case 1:
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 2:
                    faceTransform.postRotate(270.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 3:
                    faceTransform.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 4:
                    faceTransform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 5:
                    faceTransform.postRotate(210.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 6:
                    faceTransform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(210.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 7:
                    faceTransform.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(210.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 8:
                    faceTransform.postRotate(270.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(210.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 9:
                    faceTransform.postRotate(300.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 10:
                    faceTransform.postRotate(270.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(270.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 11:
                    faceTransform.postRotate(270.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 12:
                    faceTransform.postRotate(270.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 13:
                    faceTransform.postRotate(120.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 14:
                    faceTransform.postRotate(90.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(270.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 15:
                    faceTransform.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(300.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 16:
                    faceTransform.postRotate(90.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 17:
                    faceTransform.postRotate(270.0f, 1.0f, 0.0f, 0.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 18:
                    faceTransform.postRotate(270.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(300.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 19:
                    faceTransform.postRotate(270.0f, 1.0f, 0.0f, 0.0f);
                    faceTransform.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 20:
                    faceTransform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(120.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 21:
                    faceTransform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 22:
                    faceTransform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                    faceTransform.postRotate(270.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 23:
                    faceTransform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                    faceTransform.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(30.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 24:
                    faceTransform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
                    faceTransform.postRotate(300.0f, 0.0f, 1.0f, 0.0f);
                    faceTransform.postRotate(330.0f, 1.0f, 0.0f, 0.0f);
                    break;
            }
            faceTransform.get(modelMatrix);
            setView(modelMatrix, Settings.getCubeSize() * spacing, 30, true);
        }
    }


    /**
     * The 2D overlay from touchController is drawn on every call. The 3D scene is redrawn only
     * when a cube exists and there is a size change, the intro, an active rotation or a positive
     * cube state.
     */
    public final void paint(final Graphics g) {
        boolean needsRedraw;
        int cubeState = cube != null ? cube.getState() : 0;
        boolean measurable = false;
        long startTime = 0L;
        if (measuringFps) {
            measurable = true;
            startTime = System.currentTimeMillis();
        }
        if (cube != null && (sizeDirty || mode == 0
                             || rotator.isActive() || cubeState > 0)) {
            needsRedraw = true;
        } else {
            needsRedraw = false;
        }
        // Clearing dirty only when nothing is animating keeps the run loop repainting every pass
        // until the animation ends.
        if (needsRedraw == false && cube != null) {
            dirty = false;
        }
        if (needsRedraw) {
            int cubeSize = Settings.getCubeSize();
            // A depth buffer is requested only while the cube reports a positive state.
            graphics3D.bindTarget(g, (cubeState > 0), Graphics3D.ANTIALIAS | Graphics3D.DITHER
                                  | Graphics3D.TRUE_COLOR | Graphics3D.OVERWRITE);
            // The OVERWRITE hint is consistent with the clear here, which fills the whole target
            // with the background.
            graphics3D.clear(background);
            graphics3D.resetLights();
            if (rotator.isActive()) {
                // The rotator's output becomes the camera transform itself, so later rotateView or
                // isSideVisible calls see the animated pose.
                worldTransform = rotator.nextTransform();
            }
            graphics3D.setCamera(camera, worldTransform);
            // Tilt the light when the camera is close to the cube
            if (cameraDistance < cubeSize * spacing) {
                faceTransform.setIdentity();
                faceTransform.postMultiply(worldTransform);
                faceTransform.postRotate(
                        25.0f * (spacing - cameraDistance / cubeSize),
                        1.0f, 1.0f, 0.0f);
                graphics3D.addLight(light, faceTransform);
            } else {
                graphics3D.addLight(light, worldTransform);
            }
            int quality;
            // Example with size 3 and unitSize 4.24: the threshold is about 13.98. The distance
            // set by setCubeSize, size * unitSize, is under it and renders at quality 2; the
            // constructor's 60 is above it and renders at 1.
            if (cameraDistance <= 1.1 * cubeSize * unitSize) {
                quality = 2;
            } else {
                quality = 1;
            }
            if (cube != null) {
                cube.render(graphics3D, quality);
            }
            graphics3D.releaseTarget();
            // Cleared only after a 3D pass, so a size change seen while the cube is missing stays
            // pending.
            sizeDirty = false;
        }
        touchController.paintState(mode, g);
        if (measurable) {
            // The measured time includes the overlay drawing as well as the 3D pass.
            long elapsed = System.currentTimeMillis() - startTime;
            // A frame measured at 0 ms is skipped to avoid dividing by zero. The value accumulated
            // is the per-frame rate in frames per second, using integer division: a 40 ms frame
            // adds 25. As a result, getAverageFps returns the mean of these rates.
            if (elapsed > 0L) {
                MainScreen.showFps(1000 / (int) elapsed);
                fpsTotal += 1000 / (int) elapsed;
                frameCount += 1L;
            }
        }
    }


    /**
     * Transform.get fills the matrix in row-major order, so elements 3, 7 and 11 are the camera's
     * x, y and z translation. A side counts as visible when the camera lies beyond the cube size
     * along that axis: 0 is +z, 1 is -z, 2 is -x, 3 is +x, 4 is +y and 5 is -y. Example: a camera
     * at z = 12 with size 3 makes side 0 true, side 1 false, and sides 2 to 5 false when x and y
     * are 0. Any other side returns true.
     */
    public final boolean isSideVisible(final int side) {
        worldTransform.get(modelMatrix);
        switch (side) {
            case 0:
                return modelMatrix[11] > Settings.getCubeSize();
            case 1:
                return -modelMatrix[11] > Settings.getCubeSize();
            case 2:
                return -modelMatrix[3] > Settings.getCubeSize();
            case 3:
                return modelMatrix[3] > Settings.getCubeSize();
            case 4:
                return modelMatrix[7] > Settings.getCubeSize();
            case 5:
                return -modelMatrix[7] > Settings.getCubeSize();
            default:
                return true;
        }
    }

}
