// Stand-in for the phone's M3G (JSR 184) Light: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class Light {

    private int color = 0xFFFFFF;
    private float intensity = 1.0f;

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
