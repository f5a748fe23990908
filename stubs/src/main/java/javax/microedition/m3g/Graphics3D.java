// Stand-in for the phone's M3G (JSR 184) Graphics3D: M3G is the phone's renderer, so this draws no
// cube; clear() fills the bound Graphics with the Background's colour and render() draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    public static final int OVERWRITE = 16;

    private static Graphics3D instance;

    private Graphics target;

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        target.setColor(background == null ? 0 : background.color & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void resetLights() {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public int addLight(Light light, Transform transform) {
        // Always 0 here; M3G returns the index at which the light was added.
        return 0;
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
