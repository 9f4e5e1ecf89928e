/*
 * Stand-in for M3G's VertexArray (JSR 184, which no registry serves): keeps its values.
 */
package javax.microedition.m3g;

public class VertexArray {
	public final int componentCount;
	public final short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		// componentSize is ignored, unlike M3G, where it fixes byte or short values.
		componentCount = numComponents;
		values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
	}
}
