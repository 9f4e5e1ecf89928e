/*
 * Stand-in for M3G's VertexBuffer (JSR 184, which no registry serves): keeps the arrays, scales
 * and colour set on it.
 */
package javax.microedition.m3g;

public class VertexBuffer {
	public VertexArray positions, texCoords, normals, colors;
	public float positionScale, texCoordScale;
	public int defaultColor = 0xFFFFFFFF;

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		// bias is dropped here, though M3G adds it to each position.
		positionScale = scale;
	}

	/** One texture unit is kept; index is the unit. */
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords = texCoords;
		texCoordScale = scale;
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	public void setColors(VertexArray colors) {
		this.colors = colors;
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
