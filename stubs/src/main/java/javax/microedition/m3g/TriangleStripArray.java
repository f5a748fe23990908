// Stand-in for the phone's M3G (JSR 184) TriangleStripArray: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private final int firstIndex;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        // Nothing is checked here; M3G throws IllegalArgumentException for a strip shorter than 3.
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
