// Stand-in for the phone's M3G (JSR 184) VertexArray: it really keeps the values it is given,
// since Transform.transform reads them back to turn the cube's tiles. Every array the game makes
// holds bytes.
package javax.microedition.m3g;

public class VertexArray {

    private final int vertexCount;
    private final int componentCount;
    private final byte[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        // A componentSize of 2 (shorts) is refused here, though M3G accepts it.
        if (numVertices < 1 || numComponents < 2 || numComponents > 4 || componentSize != 1) {
            throw new IllegalArgumentException();
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.values = new byte[numVertices * numComponents];
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getComponentCount() {
        return componentCount;
    }

    public void set(int firstVertex, int numVertices, byte[] src) {
        if (firstVertex < 0 || numVertices < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException();
        }
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }

    float value(int index) {
        return values[index];
    }
}
