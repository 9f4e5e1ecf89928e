/*
 * Stand-in for M3G's TriangleStripArray (JSR 184, which no registry serves): keeps its indices and
 * strip lengths.
 */
package javax.microedition.m3g;

public class TriangleStripArray {
	public final int[] indices;
	public final int[] stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this.indices = indices.clone();
		this.stripLengths = stripLengths.clone();
	}
}
