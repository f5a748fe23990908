// Stand-in for the phone's M3G (JSR 184) Transform: a real 4x4 row-major matrix, since the game
// computes its cube and camera state with it.
package javax.microedition.m3g;

public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /**
     * A matrix of under 16 floats throws ArrayIndexOutOfBoundsException here, where M3G throws
     * IllegalArgumentException.
     */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** This = this * transform. */
    public void postMultiply(Transform transform) {
        postMultiply(transform.m);
    }

    /** This = this * R, R turning angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0.0f) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        ax /= length;
        ay /= length;
        az /= length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0f - c;
        postMultiply(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0.0f,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0.0f,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f });
    }

    /** This = this * T(tx, ty, tz). */
    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            m[row * 4 + 3] += m[row * 4] * tx + m[row * 4 + 1] * ty + m[row * 4 + 2] * tz;
        }
    }

    /**
     * Multiplies each vertex of the array by this matrix into out, four floats (x, y, z, w) a
     * vertex; the vertex's w is 1 when w is set, else 0.
     */
    public void transform(VertexArray in, float[] out, boolean w) {
        int count = in.getVertexCount();
        int components = in.getComponentCount();
        for (int vertex = 0; vertex < count; vertex++) {
            float[] v = new float[] { 0.0f, 0.0f, 0.0f, w ? 1.0f : 0.0f };
            for (int c = 0; c < components && c < 3; c++) {
                v[c] = in.value(vertex * components + c);
            }
            if (components == 4) {
                v[3] = in.value(vertex * components + 3);
            }
            for (int row = 0; row < 4; row++) {
                out[vertex * 4 + row] = m[row * 4] * v[0] + m[row * 4 + 1] * v[1]
                        + m[row * 4 + 2] * v[2] + m[row * 4 + 3] * v[3];
            }
        }
    }

    private void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
