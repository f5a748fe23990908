package rubik;

import javax.microedition.lcdui.Canvas;

/**
 * Turns layers and the whole cube by touch. A press finds what is under the finger: the side of
 * the cube the ray through the pixel meets first, or the black background. Dragging a side turns
 * the layer under the finger the way the finger moves; dragging the background turns the view
 * (drag mode) or, on release, a long swipe turns it a quarter (swipe mode).
 */
public final class DragRotator {

    /** Pixels the finger moves on a side before the turn is chosen, so a tap turns nothing. */
    private static final int TURN_THRESHOLD = 10;

    /** A background swipe shorter than this, in pixels, leaves the view as it is. */
    private static final int SWIPE_THRESHOLD = 80;

    /** Degrees the view turns per pixel dragged on the background in drag mode. */
    private static final float DEGREES_PER_PIXEL = 0.5f;

    /** Degrees per frame of a layer turn, within the scramble's 10..19; 15 lands on 90 in 6 frames. */
    private static final int TURN_SPEED = 15;

    private static final int NONE = 0;
    private static final int BACKGROUND = 1;
    private static final int SIDE = 2;

    private final RubikCanvas canvas;

    /** What the finger went down on: NONE when no press is in progress. */
    private int pressed = NONE;
    /**
     * The start point measures the distance for TURN_THRESHOLD and SWIPE_THRESHOLD. The last point
     * gives the per-drag step in drag mode and the end of a swipe.
     */
    private int startX, startY, lastX, lastY;
    /** Set once this press has started its layer turn, so one press turns one layer. */
    private boolean turned;

    /** The touched side's outward normal: its axis (0 X, 1 Y, 2 Z) and sign. */
    private int normalAxis;
    private float normalSign;
    /** Where the ray met the cube, in cube units (-size..+size on each axis). */
    private final float[] hit = new float[3];
    private final float[] origin = new float[3];
    private final float[] ray = new float[3];


    public DragRotator(final RubikCanvas canvas) {
        this.canvas = canvas;
    }


    /**
     * The camera pose is read now, as the finger lands, so the side found is the one the user
     * saw under the finger.
     */
    public void onPress(final int x, final int y, final float[] camera) {
        startX = lastX = x;
        startY = lastY = y;
        turned = false;
        // findSide also fills normalAxis, normalSign and hit, which startTurn reads later.
        pressed = findSide(x, y, camera) ? SIDE : BACKGROUND;
    }


    public void onDrag(final int x, final int y, final float[] camera) {
        if (pressed == BACKGROUND) {
            // Swipe mode waits for the release; drag mode turns the view at once. The view turns
            // against the camera's own axes: a finger moving right swings the camera left, so
            // the cube appears to follow the finger.
            if (Settings.getRotationMode() == 1) {
                canvas.rotateView(-(x - lastX) * DEGREES_PER_PIXEL, -(y - lastY) * DEGREES_PER_PIXEL);
                RubikCanvas.refresh(false);
            }
        } else if (pressed == SIDE && !turned) {
            int dx = x - startX;
            int dy = y - startY;
            // Squared distances avoid a square root: 10 pixels compares against 100.
            if (dx * dx + dy * dy > TURN_THRESHOLD * TURN_THRESHOLD) {
                startTurn(dx, dy, camera);
            }
        }
        lastX = x;
        lastY = y;
    }


    /**
     * The release carries no position, so the swipe is measured to the last drag.
     */
    public void onRelease() {
        if (pressed == BACKGROUND && Settings.getRotationMode() == 2) {
            int dx = lastX - startX;
            int dy = lastY - startY;
            // 80 pixels compares against 6400.
            if (dx * dx + dy * dy > SWIPE_THRESHOLD * SWIPE_THRESHOLD) {
                // turnFace starts the view's move and wakes the render loop itself
                if (Math.abs(dx) > Math.abs(dy)) {
                    canvas.turnFace(dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
                } else {
                    canvas.turnFace(dy > 0 ? Canvas.DOWN : Canvas.UP);
                }
            }
        }
        pressed = NONE;
    }


    /**
     * A press that began before the game session must not turn the scrambled cube once the
     * session has begun.
     */
    public void begin() {
        pressed = NONE;
    }


    /**
     * The turn's axis is the cube axis nearest to omega = n x d, n the side's normal and d the
     * drag in the world: a positive turn about omega carries the touched surface along d. The
     * drag only says where the turn goes; the layer is fixed by the point pressed. If the cube
     * cannot take the turn now, a later drag of this press tries again.
     */
    private void startTurn(final int dx, final int dy, final float[] camera) {
        // The drag in the world, through the camera's right and up vectors (columns 0 and 1);
        // screen y grows downwards, world up upwards.
        float[] drag = new float[3];
        for (int i = 0; i < 3; i++) {
            // The camera matrix is row-major 4x4, so row i, column j is at 4*i + j. The drag is
            // right * dx - up * dy.
            drag[i] = camera[4 * i] * dx - camera[4 * i + 1] * dy;
        }
        // n x d has no part along n itself, so only the two axes in the side's plane compete.
        int a = (normalAxis + 1) % 3;
        int b = (normalAxis + 2) % 3;
        // Example: on the front, normal z+ (normalAxis 2, sign +1), a is x and b is y. A world
        // drag of (1, 0, 0) gives omegaA = 0 and omegaB = 1, so the turn is +1 about y.
        float omegaA = -normalSign * drag[b];
        float omegaB = normalSign * drag[a];
        // On a tie the turn goes about a.
        int axis = Math.abs(omegaA) >= Math.abs(omegaB) ? a : b;
        float omega = axis == a ? omegaA : omegaB;
        int size = Settings.getCubeSize();
        // Tiles are 2 units wide from -size: layer 1 is on the negative side. A hit on the edge
        // itself is rounded into the cube.
        int layer = (int) ((hit[axis] + size) / 2.0f) + 1;
        if (layer > size) {
            layer = size;
        }
        CubeRenderer cube = canvas.getCube();
        if (cube.canRotate(axis, layer)) {
            cube.startRotation(axis, omega > 0.0f ? 1 : -1, layer, TURN_SPEED);
            turned = true;
            RubikCanvas.refresh(false);
        }
    }


    /**
     * Casts the ray through the pixel from the camera and intersects it with the cube's box
     * -size..+size (slab by slab); the side it enters through is the side touched. The ray's
     * direction follows RubikCanvas's camera: 40 degrees of vertical field of view, the screen's
     * aspect, looking along the camera's -z.
     */
    private boolean findSide(final int x, final int y, final float[] camera) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        // 0.349... radians is 20 degrees, half the field of view
        float tanHalfFov = (float) Math.tan(0.3490658503988659);
        // Example: the left edge (x = 0) gives -tanHalfFov * aspect, and the centre gives 0.
        float viewX = (2.0f * x / width - 1.0f) * tanHalfFov * width / height;
        float viewY = (1.0f - 2.0f * y / height) * tanHalfFov;
        for (int i = 0; i < 3; i++) {
            origin[i] = camera[4 * i + 3];
            // Column 3 is the camera's position. The ray is right * viewX + up * viewY minus
            // column 2, since the camera looks along its -z.
            ray[i] = camera[4 * i] * viewX + camera[4 * i + 1] * viewY - camera[4 * i + 2];
        }
        float size = Settings.getCubeSize();
        float enter = -Float.MAX_VALUE;
        float leave = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (ray[i] == 0.0f) {
                // Parallel to this slab: inside it everywhere or nowhere
                if (origin[i] < -size || origin[i] > size) {
                    return false;
                }
                continue;
            }
            // These are ray parameters: the ray is inside this slab for t between near and far.
            float near = (-size - origin[i]) / ray[i];
            float far = (size - origin[i]) / ray[i];
            if (near > far) {
                float swap = near;
                near = far;
                far = swap;
            }
            if (near > enter) {
                // The last slab entered is the side the ray comes in through; it faces the
                // camera, so its normal points against the ray.
                enter = near;
                normalAxis = i;
                normalSign = ray[i] > 0.0f ? -1.0f : 1.0f;
            }
            if (far < leave) {
                leave = far;
            }
        }
        // The ray misses the box when it leaves one slab before it has entered all of them.
        if (enter > leave) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            hit[i] = origin[i] + enter * ray[i];
        }
        return true;
    }
}
