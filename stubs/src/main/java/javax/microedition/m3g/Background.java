// Stand-in for the phone's M3G (JSR 184) Background: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class Background {

    int color = 0x00000000;

    public void setColor(int argb) {
        color = argb;
    }
}
