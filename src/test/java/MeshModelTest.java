/*
 * Tests MeshModel on one small little-endian mesh built by mesh(): loadMesh's vertex, texture
 * coordinate and strip decoding, where its texture comes from and what release frees, and the
 * transform render hands to Graphics3D. Host.parts sets up Sprite2's slots first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.m3g.Graphics3D;

import org.junit.BeforeClass;
import org.junit.Test;

public class MeshModelTest {
	@BeforeClass
	public static void start() {
		Host.parts();
	}

	/** Two vertices (1, 2, 3) and (-1, 0, 2) at offset 125, 250, 500 and scale 250, their texture coordinates, one strip. */
	private static MeshModel mesh(int texture, Sprite2 supplied) {
		// The first short is the one argument varied here: with 5 the mesh makes a texture in
		// Sprite2 slot 5, with 1500 it becomes the default colour.
		ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN).putShort((short) texture);
		b.putFloat(0.125f).putFloat(0.25f).putFloat(0.5f).putFloat(0.25f).putShort((short) 2);
		b.putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) -1).putShort((short) 0).putShort((short) 2);
		// Texture coordinates use offset 0.125, 0.25 and scale 0.5, which decode as 125, 250 and
		// 500.
		b.putFloat(0.125f).putFloat(0.25f).putFloat(0).putFloat(0.5f).putShort((short) 2);
		b.putShort((short) 1).putShort((short) 2).putShort((short) 0).putShort((short) -1);
		b.putShort((short) 3).putShort((short) 0).putShort((short) 1).putShort((short) 1).putShort((short) 1).putShort((short) 3);
		MeshModel m = new MeshModel();
		m.loadMesh(0, b.array(), 0, supplied);
		return m;
	}

	@Test
	public void loadMeshSwapsYAndZAndTakesItsTexture() {
		MeshModel m = mesh(5, null);
		// Y and z swap and the new z is negated: (1, 2, 3) gives x 250 + 125 = 375, y 3 x 250 +
		// 500 = 1250, z -(2 x 250 + 250) = -750.
		assertArrayEquals(new short[] {375, 1250, -750, -125, 1000, -250}, m.vertices.positions.values);
		// (1, 2) becomes 500 + 125 = 625 and 1000 + 250 = 1250; (0, -1) becomes 125 and -250.
		assertArrayEquals(new short[] {625, 1250, 125, -250}, m.vertices.texCoords.values);
		assertArrayEquals(new int[] {0, 1, 1}, m.strips.indices);
		assertArrayEquals(new int[] {3}, m.strips.stripLengths);
		assertEquals(0xFFFFFFFF, m.vertices.defaultColor);
		assertSame(m.texture.texture, m.appearance.texture);
		m.release();
		// Release frees slot 5, the texture the mesh made for itself.
		assertNull(Sprite2.slotData[5]);
		assertEquals(1500, mesh(1500, null).vertices.defaultColor);
		Sprite2 supplied = Sprite2.create(7, false, 241, 241, 0);
		MeshModel shared = mesh(5, supplied);
		assertSame(supplied, shared.texture);
		shared.release();
		// A supplied Sprite2 is used as it is, and release leaves its slot 7 in place.
		assertNotNull(Sprite2.slotData[7]);
	}

	@Test
	public void renderDrawsWithTheTransformOfItsPose() {
		MeshModel m = mesh(5, null);
		m.setPose(100, 200, 300, 0, 0, 0);
		Graphics3D g3d = Graphics3D.getInstance();
		m.render(g3d);
		assertSame(m.transform, g3d.transform);
		// The pose 100, 200, 300 gives translation 10, 30, -20: a tenth of each, with the same y
		// and z swap and negation as the vertices.
		assertArrayEquals(new float[] {0, 0, -1, 10, 0, 1, 0, 30, 1, 0, 0, -20, 0, 0, 0, 1}, m.transform.m, 1e-4f);
	}
}
