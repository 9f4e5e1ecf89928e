/*
 * Loads a textured triangle-strip mesh from a little-endian byte stream and draws it with M3G. The
 * constructor builds one Appearance with its compositing and polygon modes; parseMesh then reads
 * the texture descriptor, quantized positions, texture coordinates and strip data into a
 * VertexBuffer and TriangleStripArray. render places the mesh with the inherited pose before
 * drawing. release detaches everything and frees the texture only if this mesh created it.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshModel extends ModelNode {
	int cullMode;
	int blendMode;
	VertexBuffer vertices;
	TriangleStripArray strips;
	PolygonMode polyMode;
	CompositingMode compMode;
	Appearance appearance;
	Sprite2 texture;
	/**
	 * False when the caller passed the texture in, so release leaves it to its owner.
	 */
	boolean ownsTexture;

	MeshModel() {
		super(0);
		cullMode = 162;
		blendMode = 68;
		vertices = null;
		strips = null;
		polyMode = null;
		compMode = null;
		appearance = null;
		texture = null;
		ownsTexture = true;
		compMode = new CompositingMode();
		compMode.setBlending(blendMode);
		polyMode = new PolygonMode();
		polyMode.setCulling(cullMode);
		appearance = new Appearance();
		appearance.setFog(null);
		appearance.setMaterial(null);
		appearance.setCompositingMode(compMode);
		appearance.setPolygonMode(polyMode);
	}

	/**
	 * Detaches the arrays and appearance parts from their M3G holders; afterwards render and
	 * setPerspectiveCorrection can't be used, since the fields they need are null.
	 */
	public final void release() {
		if (vertices != null) {
			vertices.setNormals(null);
			vertices.setColors(null);
			vertices.setPositions(null, 0.0F, null);
			vertices.setTexCoords(0, null, 0.0F, null);
			vertices = null;
		}
		if (ownsTexture && texture != null) {
			texture.release();
			texture = null;
		}
		strips = null;
		polyMode = null;
		compMode = null;
		if (appearance != null) {
			appearance.setCompositingMode(null);
			appearance.setPolygonMode(null);
			appearance.setMaterial(null);
			appearance.setTexture(0, null);
			appearance = null;
		}
		super.release();
	}

	public final void setPerspectiveCorrection(boolean enabled) {
		polyMode.setPerspectiveCorrectionEnable(enabled);
	}

	public final void loadMesh(int uvSlot5, byte[] data, int offset, Sprite2 existingTex) {
		parseMesh(uvSlot5, data, offset, existingTex);
	}

	private int parseMesh(int uvSlot5, byte[] data, int offset, Sprite2 existingTex) {
		// Every multi-byte value is little-endian; these first 16 bits pick the texture and, above
		// 1000, also serve as the default vertex colour.
		short texDesc = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
		if (existingTex != null) {
			ownsTexture = false;
			texture = existingTex;
		} else {
			ownsTexture = true;
			texture = Sprite2.create(texDesc, false, 241, 241, 0);
		}
		compMode.setBlending(blendMode);
		polyMode.setShading(164);
		if (texture != null) {
			appearance.setTexture(0, texture.texture);
		} else {
			appearance.setTexture(0, null);
		}

		float[] posOffset = new float[3];
		// Floats are rebuilt from their raw bits and multiplied by 1000, so a stored 0.5 becomes
		// 500.0.
		posOffset[0] = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 100.0F * 10.0F;
		posOffset[1] = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 100.0F * 10.0F;
		posOffset[2] = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 100.0F * 10.0F;
		float posScale = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 100.0F * 10.0F;

		int vertCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
		short[] posData = new short[vertCount * 3];
		for (int i = 0; i < vertCount; i++) {
			short vx = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			short vy = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			short vz = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			// Axes are remapped: file x stays x, file z becomes y and file y becomes negated z.
			// Example: vx = 10 with a stored scale of 0.002 (posScale 2.0) and zero offset gives
			// 20. Results outside the short range wrap.
			posData[i * 3 + 0] = (short)(vx * posScale + posOffset[0]);
			posData[i * 3 + 1] = (short)(vz * posScale + posOffset[2]);
			posData[i * 3 + 2] = (short)(-(vy * posScale + posOffset[1]));
		}

		// posOffset is reused for the texture coordinate offsets; only its first two entries are
		// read below.
		posOffset[0] = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 1000.0F;
		posOffset[1] = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 1000.0F;
		posOffset[2] = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 1000.0F;
		float uvScale = Float.intBitsToFloat((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) * 1000.0F;

		int uvCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
		short[] uvData = new short[uvCount * 2];
		for (int i = 0; i < uvCount; i++) {
			short uvx = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			short uvy = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			uvData[i * 2 + 0] = (short)(uvx * uvScale + posOffset[0]);
			uvData[i * 2 + 1] = (short)(uvy * uvScale + posOffset[1]);
		}

		int stripIndexCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
		int[] stripIndices = new int[stripIndexCount];
		for (int i = 0; i < stripIndexCount; i++) {
			stripIndices[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
		}

		int stripLenCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
		int[] stripLengths = new int[stripLenCount];
		for (int i = 0; i < stripLenCount; i++) {
			stripLengths[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
		}

		strips = new TriangleStripArray(stripIndices, stripLengths);
		// Both arrays are sized by the texture coordinate count
		VertexArray positionArray = new VertexArray(uvCount, 3, 2);
		// posData holds vertCount vertices but uvCount are copied, so vertCount must be at least
		// uvCount.
		positionArray.set(0, uvCount, posData);
		VertexArray texCoordArray = new VertexArray(uvCount, 2, 2);
		texCoordArray.set(0, uvCount, uvData);

		vertices = new VertexBuffer();
		// Positions are scaled by screenScale / 10, the same factor setPose applies to
		// translations, and 0.001 undoes the ×1000 applied to texture coordinates.
		vertices.setPositions(positionArray, Settings.screenScale / 10.0f, null);
		vertices.setTexCoords(0, texCoordArray, 0.001F, null);
		vertices.setNormals(null);
		vertices.setColors(null);

		// texDesc is a signed short, so descriptors above 32767 read as negative and take the
		// white default.
		if (texDesc > 1000) {
			vertices.setDefaultColor(texDesc);
		} else {
			vertices.setDefaultColor(0xFFFFFFFF);
		}

		// Offset just past the mesh data; loadMesh discards it.
		return offset;
	}

	public final void render(Graphics3D g3d) {
		if (!visible) return;
		// Arguments go in as posX, posZ, posY because setPose stores its second argument in posZ
		// and its third in posY, so repeated renders leave the fields unchanged.
		setPose(posX, posZ, posY, yaw, pitch, roll);
		g3d.render(vertices, strips, appearance, transform);
	}
}
