package rubik;

import java.util.Vector;

/**
 * A queue of animation steps run on its own thread: layer turns, camera moves and listener calls.
 * A turn or camera move advances only while the canvas paints, so each start wakes its loop.
 */
public final class CubeView implements Runnable {

    private static final int ROTATION = 0;
    private static final int CAMERA = 1;
    private static final int LISTENER = 2;

    private final RubikCanvas canvas;
    /**
     * Steps stay in the queue after they run, so init() can replay them; only stop() empties it.
     */
    private final Vector steps = new Vector();
    /** Index of the next step to run. */
    private int next = 0;
    /** The thread running the queue; null when stopped. */
    private Thread thread = null;


    /** One queued step; only the fields of its type are used. */
    private static final class Step {
        /**
         * A step uses only the fields of its type: axis, turns, layer, speed and last for a turn;
         * matrix, distance, frames and helper for a camera move; listener and id for a call.
         */
        int type, axis, turns, layer, speed, frames, id;
        boolean last, helper;
        float distance;
        float[] matrix;
        Interactive listener;
    }


    public CubeView(final RubikCanvas canvas) {
        this.canvas = canvas;
    }


    /**
     * Queues a layer turn. It starts as soon as the cube can take it, and the next step follows at
     * once, unless last is set: then the next step waits until the cube is idle.
     */
    public final synchronized void addRotation(final int axis, final int turns, final int layer,
                                               final int speed, final boolean last) {
        Step step = new Step();
        step.type = ROTATION;
        step.axis = axis;
        step.turns = turns;
        step.layer = layer;
        step.speed = speed;
        step.last = last;
        steps.addElement(step);
    }


    /**
     * Queues a camera move; the matrix is copied, since callers reuse theirs. The next step waits
     * until the move is over.
     */
    public final synchronized void addCameraMove(final float[] matrix, final float distance,
                                                 final int frames, final boolean helper) {
        Step step = new Step();
        step.type = CAMERA;
        step.matrix = new float[16];
        System.arraycopy(matrix, 0, step.matrix, 0, 16);
        step.distance = distance;
        step.frames = frames;
        step.helper = helper;
        steps.addElement(step);
    }


    /** Queues a call of listener.onAnimationDone(id). */
    public final synchronized void addListener(final Interactive listener, final int id) {
        Step step = new Step();
        step.type = LISTENER;
        step.listener = listener;
        step.id = id;
        steps.addElement(step);
    }


    /** Runs the queue from where it stands. */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }


    /** Puts the run back at the first queued step. */
    public final synchronized void init() {
        next = 0;
    }


    public final synchronized boolean isRunning() {
        return thread != null;
    }


    /**
     * Ends the run and drops the queue; a turn still running is rounded to its next right angle.
     */
    public final void stop() {
        synchronized (this) {
            // The thread is not interrupted. It sees this at its next check in run() or pause()
            // and returns, at most one 20 ms pause later.
            thread = null;
            steps.removeAllElements();
            next = 0;
        }
        canvas.getCube().snapAngles();
        RubikCanvas.refresh(false);
    }


    public final void run() {
        // A stopped run and a new one from start() may overlap for a moment. Each compares the
        // field against its own thread, so the old one still ends.
        final Thread self = Thread.currentThread();
        while (true) {
            Step step;
            synchronized (this) {
                if (thread != self) {
                    return;
                }
                // Clearing the field lets isRunning() report the end and lets start() begin a new
                // thread. next stays past the end, so steps queued later run from there.
                if (next >= steps.size()) {
                    thread = null;
                    return;
                }
                // The step is taken under the lock but run outside it, so the add methods and
                // stop() are not blocked while it waits.
                step = (Step) steps.elementAt(next++);
            }
            switch (step.type) {
                case ROTATION:
                    CubeRenderer cube = canvas.getCube();
                    while (!cube.canRotate(step.axis, step.layer)) {
                        if (!pause(self)) return;
                    }
                    cube.startRotation(step.axis, step.turns, step.layer, step.speed);
                    RubikCanvas.refresh(false);
                    // For a last turn, this waits until the cube's state is back to 0.
                    while (step.last && cube.getState() != 0) {
                        if (!pause(self)) return;
                    }
                    break;
                case CAMERA:
                    canvas.setView(step.matrix, step.distance, step.frames, step.helper);
                    RubikCanvas.refresh(false);
                    while (canvas.getRotator().isActive()) {
                        if (!pause(self)) return;
                    }
                    break;
                default:
                    // This is called on this thread, not the thread that queued it.
                    step.listener.onAnimationDone(step.id);
                    break;
            }
        }
    }


    /** Waits a moment; false once this thread's run has been stopped. */
    private boolean pause(final Thread self) {
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {}
        synchronized (this) {
            return thread == self;
        }
    }
}
