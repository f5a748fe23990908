// Stand-in for the phone's M3G (JSR 184) Camera: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class Camera {

    private float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // Nothing is checked here; M3G throws IllegalArgumentException for an argument of zero or
        // below, or a fovy of 180 or more.
        perspective = new float[] { fovy, aspectRatio, near, far };
    }
}
