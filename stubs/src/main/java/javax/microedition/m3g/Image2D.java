// Stand-in for the phone's M3G (JSR 184) Image2D: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class Image2D {

    public static final int RGB = 99;

    private final int format;
    private final Object image;

    public Image2D(int format, Object image) {
        // The object is kept as given, unlike M3G, which checks it and copies its pixels.
        this.format = format;
        this.image = image;
    }
}
