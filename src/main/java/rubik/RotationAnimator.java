package rubik;

import javax.microedition.m3g.Transform;

/**
 * Moves the camera frame by frame: its orientation by spherical interpolation of two rotations,
 * its distance from the cube linearly. Each frame's transform is the orientation followed by a
 * translation of the distance along z, the form RubikCanvas.rotateView keeps.
 */
public final class RotationAnimator {

    /** The outward axis of each side: 0 front z+, 1 back z-, 2 left x-, 3 right x+, 4 top y+, 5 bottom y-. */
    private static final float[] SIDE_AXES = { 0, 0, 1, 0, 0, -1, -1, 0, 0, 1, 0, 0, 0, 1, 0, 0, -1, 0 };

    private final RubikCanvas canvas;
    private final Transform transform = new Transform();
    private final float[] matrix = new float[16];
    private final float[] fromRotation = new float[4];
    private final float[] toRotation = new float[4];
    /** This frame's rotation, between the two. */
    private final float[] rotation = new float[4];
    private float fromDistance, toDistance;
    private int frame, frames;
    private boolean active = false;


    public RotationAnimator(final RubikCanvas canvas) {
        this.canvas = canvas;
    }


    public final boolean isActive() { return active; }


    /**
     * Starts a move from the orientation of from to that of to over the given number of frames; a
     * matrix of zeros counts as no rotation.
     */
    public final void startSlerp(final float[] from, final float fromDistance, final float[] to,
                                 final float toDistance, final int steps, final boolean helper) {
        toQuaternion(from, fromRotation);
        toQuaternion(to, toRotation);
        // q and -q are the same rotation: take the one on the shorter arc
        if (dot(fromRotation, toRotation) < 0.0f) {
            for (int i = 0; i < 4; i++) {
                toRotation[i] = -toRotation[i];
            }
        }
        this.fromDistance = fromDistance;
        this.toDistance = toDistance;
        frame = 0;
        frames = steps;
        active = true;
    }


    /** A quarter turn of the view about the axis of the given side, at that distance. */
    public final void startSpin(final float[] from, final float distance, final int faceIndex) {
        Transform start = new Transform();
        start.set(from);
        Transform spin = new Transform();
        // Multiplying the start from the left turns the view about the side's axis in world
        // coordinates, not about the camera's own axes. Only the rotation part of the result is
        // used.
        spin.postRotate(90.0f, SIDE_AXES[faceIndex * 3], SIDE_AXES[faceIndex * 3 + 1],
                SIDE_AXES[faceIndex * 3 + 2]);
        spin.postMultiply(start);
        float[] to = new float[16];
        spin.get(to);
        // The distance stays the same; the quarter turn takes 30 frames.
        startSlerp(from, distance, to, distance, 30, true);
    }


    /** The next frame's camera transform; after the last frame the move is over. */
    public final Transform nextTransform() {
        frame++;
        // With 0 frames, the first call lands on the target and ends the move.
        float t = frames > 0 ? (float) frame / frames : 1.0f;
        if (t >= 1.0f) {
            t = 1.0f;
            active = false;
        }
        float[] q = rotation;
        // This is never negative, since startSlerp flipped toRotation onto the shorter arc.
        float cosAngle = dot(fromRotation, toRotation);
        float a = 1.0f - t;
        float b = t;
        // For nearly equal rotations, sin(angle) is near 0 and the division would blow up. 0.9999
        // is an angle of about 0.014 radians. The plain linear blend stands in, and normalize()
        // puts it back on the unit sphere.
        if (cosAngle < 0.9999f) {
            float angle = arcCos(cosAngle);
            float sinAngle = (float) Math.sin(angle);
            a = (float) Math.sin(a * angle) / sinAngle;
            b = (float) Math.sin(b * angle) / sinAngle;
        }
        for (int i = 0; i < 4; i++) {
            q[i] = a * fromRotation[i] + b * toRotation[i];
        }
        normalize(q);
        float w = q[0], x = q[1], y = q[2], z = q[3];
        // This is the rotation matrix of q, row-major, to match toQuaternion and the camera layout
        // the other classes read.
        matrix[0] = 1 - 2 * (y * y + z * z);
        matrix[1] = 2 * (x * y - z * w);
        matrix[2] = 2 * (x * z + y * w);
        matrix[4] = 2 * (x * y + z * w);
        matrix[5] = 1 - 2 * (x * x + z * z);
        matrix[6] = 2 * (y * z - x * w);
        matrix[8] = 2 * (x * z - y * w);
        matrix[9] = 2 * (y * z + x * w);
        matrix[10] = 1 - 2 * (x * x + y * y);
        // The translation is cleared here. postTranslate then places the camera at the distance
        // along its own z, looking back at the origin along -z.
        matrix[3] = matrix[7] = matrix[11] = matrix[12] = matrix[13] = matrix[14] = 0.0f;
        matrix[15] = 1.0f;
        float distance = fromDistance + (toDistance - fromDistance) * t;
        transform.set(matrix);
        transform.postTranslate(0.0f, 0.0f, distance);
        canvas.setCameraDistance(distance);
        return transform;
    }


    /** The unit quaternion (w, x, y, z) of the rotation part of a row-major matrix. */
    private static void toQuaternion(final float[] m, final float[] q) {
        // Each branch divides by s built from the largest of trace, m[0], m[5] and m[10], so s
        // stays well away from 0.
        float trace = m[0] + m[5] + m[10];
        if (trace >= 0.0f) {
            // A matrix of zeros lands here and comes out as (1, 0, 0, 0): no rotation
            float s = (float) Math.sqrt(trace + 1.0f) * 2.0f;
            q[0] = 0.25f * s;
            q[1] = (m[9] - m[6]) / s;
            q[2] = (m[2] - m[8]) / s;
            q[3] = (m[4] - m[1]) / s;
        } else if (m[0] > m[5] && m[0] > m[10]) {
            float s = (float) Math.sqrt(1.0f + m[0] - m[5] - m[10]) * 2.0f;
            q[0] = (m[9] - m[6]) / s;
            q[1] = 0.25f * s;
            q[2] = (m[1] + m[4]) / s;
            q[3] = (m[2] + m[8]) / s;
        } else if (m[5] > m[10]) {
            float s = (float) Math.sqrt(1.0f + m[5] - m[0] - m[10]) * 2.0f;
            q[0] = (m[2] - m[8]) / s;
            q[1] = (m[1] + m[4]) / s;
            q[2] = 0.25f * s;
            q[3] = (m[6] + m[9]) / s;
        } else {
            float s = (float) Math.sqrt(1.0f + m[10] - m[0] - m[5]) * 2.0f;
            q[0] = (m[4] - m[1]) / s;
            q[1] = (m[2] + m[8]) / s;
            q[2] = (m[6] + m[9]) / s;
            q[3] = 0.25f * s;
        }
        normalize(q);
    }


    private static float dot(final float[] p, final float[] q) {
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2] + p[3] * q[3];
    }


    private static void normalize(final float[] q) {
        float length = (float) Math.sqrt(dot(q, q));
        for (int i = 0; i < 4; i++) {
            q[i] /= length;
        }
    }


    /** CLDC 1.1 has no Math.acos: the angle in 0..pi is found by halving its interval. */
    private static float arcCos(final float cosine) {
        float low = 0.0f;
        float high = (float) Math.PI;
        // Math.cos falls over 0..pi, so a larger cosine means the angle lies above middle. 24
        // halvings shrink pi to about 2e-7 radians, near float precision.
        for (int i = 0; i < 24; i++) {
            float middle = (low + high) / 2.0f;
            if (Math.cos(middle) > cosine) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (low + high) / 2.0f;
    }
}
