/*
 * Stand-in for M3G's Appearance (JSR 184, which no registry serves): keeps the parts set on it.
 */
package javax.microedition.m3g;

public class Appearance {
	public Fog fog;
	public Material material;
	public CompositingMode compositingMode;
	public PolygonMode polygonMode;
	public Texture2D texture;

	public void setFog(Fog fog) {
		this.fog = fog;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	/** One texture unit is kept; index is the unit. */
	public void setTexture(int index, Texture2D texture) {
		// index is not range-checked here, unlike M3G, which throws IndexOutOfBoundsException.
		this.texture = texture;
	}
}
