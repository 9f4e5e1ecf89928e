/*
 * Stand-in for M3G's PolygonMode (JSR 184, which no registry serves): keeps the modes set on it.
 */
package javax.microedition.m3g;

public class PolygonMode {
	public int culling;
	public int shading;
	public boolean perspectiveCorrection;

	public void setCulling(int mode) {
		culling = mode;
	}

	public void setShading(int mode) {
		shading = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}
}
