/*
 * Stand-in for M3G's CompositingMode (JSR 184, which no registry serves): keeps its blending mode.
 */
package javax.microedition.m3g;

public class CompositingMode {
	public int blending;

	public void setBlending(int mode) {
		// Any mode is kept, unlike M3G, which throws IllegalArgumentException.
		blending = mode;
	}
}
