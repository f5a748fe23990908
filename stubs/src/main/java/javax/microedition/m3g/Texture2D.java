// Stand-in for the phone's M3G (JSR 184) Texture2D: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class Texture2D {

    private final Image2D image;

    public Texture2D(Image2D image) {
        // Any image is taken here; M3G throws IllegalArgumentException unless both sides are
        // powers of two.
        this.image = image;
    }
}
