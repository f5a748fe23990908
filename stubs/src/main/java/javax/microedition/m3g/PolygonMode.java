// Stand-in for the phone's M3G (JSR 184) PolygonMode: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class PolygonMode {

    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;

    private int culling = CULL_BACK;
    private int shading = SHADE_SMOOTH;

    public void setCulling(int mode) {
        // Any int is kept here; M3G throws IllegalArgumentException for a mode other than the CULL
        // constants.
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }
}
