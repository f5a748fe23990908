// Stand-in for the phone's M3G (JSR 184) Appearance: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class Appearance {

    private Material material;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[2];

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
