// Stand-in for the phone's M3G (JSR 184) Material: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class Material {

    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int SPECULAR = 8192;

    private int[] colors = new int[4];
    private float shininess;

    public void setColor(int target, int argb) {
        for (int i = 0; i < 4; i++) {
            if ((target & (AMBIENT << i)) != 0) {
                colors[i] = argb;
            }
        }
    }

    public void setShininess(float shininess) {
        // Any value is kept here; M3G throws IllegalArgumentException outside 0 to 128.
        this.shininess = shininess;
    }
}
