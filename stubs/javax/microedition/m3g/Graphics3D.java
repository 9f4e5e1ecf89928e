/*
 * Stand-in for M3G's Graphics3D (JSR 184, which no registry serves): it draws nothing, and keeps
 * the target it is bound to and what it was last asked to render.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;
	public Object target;
	public VertexBuffer vertices;
	public TriangleStripArray triangles;
	public Appearance appearance;
	public Transform transform;

	public static Graphics3D getInstance() {
		if (instance == null) instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		// Rebinding is not refused here, unlike M3G, which throws IllegalStateException.
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) {
		this.vertices = vertices;
		this.triangles = triangles;
		this.appearance = appearance;
		this.transform = transform;
	}
}
