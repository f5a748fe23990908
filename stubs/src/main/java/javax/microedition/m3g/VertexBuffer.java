// Stand-in for the phone's M3G (JSR 184) VertexBuffer: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public class VertexBuffer {

    private VertexArray positions;
    private VertexArray normals;
    private VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        // Scale and bias are dropped here; M3G applies them to the positions.
        this.positions = positions;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }
}
