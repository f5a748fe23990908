// Stand-in for the phone's M3G (JSR 184) VertexArray: it really keeps the values it is given,
// since Transform.transform reads them back to turn the cube's tiles.
package javax.microedition.m3g;

public class VertexArray {

    private final int vertexCount;
    private final int componentCount;
    private final int componentSize;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getComponentCount() {
        return componentCount;
    }

    public void set(int firstVertex, int numVertices, byte[] src) {
        check(firstVertex, numVertices, 1);
        for (int i = 0; i < numVertices * componentCount; i++) {
            values[firstVertex * componentCount + i] = src[i];
        }
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        check(firstVertex, numVertices, 2);
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }

    float value(int index) {
        return values[index];
    }

    private void check(int firstVertex, int numVertices, int size) {
        if (size != componentSize) {
            throw new IllegalStateException("component size is " + componentSize);
        }
        if (firstVertex < 0 || numVertices < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException();
        }
    }
}
