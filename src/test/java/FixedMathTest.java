/*
 * Tests FixedMath: the table path against the float path, angle helpers, roots, random numbers and
 * vectors. Angles run 4096 to a turn, so atan2(0, 5) is a quarter turn, 1024. Tests switch
 * Settings.useFloatMath, and floatMath sets it back to true after each. One test loads FixedMath
 * again in its own class loader with a made-up table file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FixedMathTest {
	@BeforeClass
	public static void loadTables() {
		FixedMath.loadTables();
	}

	@After
	public void floatMath() {
		Settings.useFloatMath = true;
	}

	/**
	 * Shortest distance between two angles on the 4096 circle, e.g. 4095 and 1: (4094 + 2048) &
	 * 4095 = 2046, minus 2048 is -2, so 2.
	 */
	private static int turnDistance(int a, int b) {
		return Math.abs(((a - b + 2048) & 4095) - 2048);
	}

	@Test
	public void tablePathAgreesWithFloatPathInEveryQuadrant() {
		// The range covers negative angles and angles past one turn.
		for (int a = -4096; a < 8192; a += 3) {
			Settings.useFloatMath = true;
			int sin = FixedMath.sin(a), cos = FixedMath.cos(a);
			Settings.useFloatMath = false;
			assertTrue(a + "", Math.abs(sin - FixedMath.sin(a)) <= 2 && Math.abs(cos - FixedMath.cos(a)) <= 2);
		}
		for (int y = -300; y <= 300; y += 50) {
			for (int x = -300; x <= 300; x += 50) {
				Settings.useFloatMath = true;
				int angle = FixedMath.atan2(y, x);
				Settings.useFloatMath = false;
				// Compared by turn distance, so results on either side of the 0 and 4096 wrap
				// still count as close.
				assertTrue(y + "," + x, turnDistance(angle, FixedMath.atan2(y, x)) <= 3);
			}
		}
		assertEquals(0, FixedMath.atan2(5, 0));
		assertEquals(1024, FixedMath.atan2(0, 5));
		assertEquals(2048, FixedMath.atan2(-5, 0));
		assertEquals(3072, FixedMath.atan2(0, -5));
		// Uses the delta form of assertEquals, allowing 2 either way.
		assertEquals(512, FixedMath.atan2(100, 100), 2);
	}

	@Test
	public void oddAtanEntriesLieBetweenTheirEvenNeighbours() throws Exception {
		File dir = Files.createTempDirectory("m").toFile();
		FileOutputStream out = new FileOutputStream(new File(dir, "m"));
		// 1, 2, 0, 0 is the little-endian length 513, so 513 bytes follow, alternately 10 and 14.
		out.write(new byte[] {1, 2, 0, 0});
		for (int k = 0; k < 513; k++) out.write(k % 2 == 0 ? 10 : 14);
		out.write(new byte[] {2, 8, 0, 0});
		// 2, 8, 0, 0 is 2050, room for 1025 two-byte entries.
		out.write(new byte[2050]);
		out.close();
		// FixedMath loaded anew, reading this /m
		URL[] path = {dir.toURI().toURL(), FixedMath.class.getProtectionDomain().getCodeSource().getLocation(),
				Canvas.class.getProtectionDomain().getCodeSource().getLocation()};
		// With a null parent the loader reads FixedMath afresh, its statics apart from the
		// FixedMath the other tests use, and the temporary directory is searched first for m.
		Class<?> math = new URLClassLoader(path, null).loadClass("FixedMath");
		Method load = math.getMethod("loadTables");
		load.setAccessible(true);
		load.invoke(null);
		Field table = math.getField("table");
		table.setAccessible(true);
		// The stored 10 and 14 sit at even places and the odd ones take their average, (10 + 14) /
		// 2 = 12.
		assertArrayEquals(new byte[] {10, 12, 14, 12, 10}, java.util.Arrays.copyOf((byte[]) table.get(null), 5));
	}

	@Test
	public void anglesNormalizeInterpolateAndStepTheShortWay() {
		// 5000 - 4096 = 904; a negative angle keeps its sign, and 6144 comes back as 2048.
		assertEquals(904, FixedMath.normalizeAngle(5000));
		assertEquals(-904, FixedMath.normalizeAngle(-5000));
		assertEquals(2048, FixedMath.normalizeAngle(6144));
		assertEquals(1000, FixedMath.lerpAngle(1000, 0, 0));
		assertEquals(511, FixedMath.lerpAngle(1000, 0, 50));
		// Between 100 and 4000 the short way crosses 0, so half way lands near 0 and not near
		// 2048.
		assertEquals(4, FixedMath.lerpAngle(100, 4000, 50));
		assertEquals(48, FixedMath.moveTowards(0, 500, 10));
		// A gap smaller than the step still moves by 1, with the gap's sign.
		assertEquals(1, FixedMath.moveTowards(0, 5, 10));
		assertEquals(-1, FixedMath.moveTowards(0, -5, 10));
		assertEquals(5, FixedMath.moveTowards(5, 5, 10));
		// 100 - 4000 + 4096 = 196, the short way round; reversed it is -196.
		assertEquals(196, FixedMath.angleDiff(100, 4000));
		assertEquals(-196, FixedMath.angleDiff(4000, 100));
	}

	@Test
	public void rootsRandomsAndVectors() {
		assertEquals(3, FixedMath.sqrt(10));
		assertEquals(1000, FixedMath.sqrt(1000000));
		assertEquals(0, FixedMath.sqrt(-5));
		// sqrtFixed takes and returns 14-bit fixed point, where 16384 is 1.0, and 0 gives 1.
		assertEquals(1, FixedMath.sqrtFixed(0));
		assertEquals(16384, FixedMath.sqrtFixed(16384));
		FixedMath.seedRandom();
		for (int i = 0; i < 1000; i++) {
			// With the bounds given high first, results still fall in -5 to 4.
			int r = FixedMath.randomRange(5, -5);
			assertTrue(r >= -5 && r < 5);
		}
		// A 3, 4, 5 triangle in 14-bit fixed point.
		int[] v = {3 << 14, 4 << 14};
		assertEquals(5 << 14, FixedMath.vectorLength(v));
		FixedMath.normalizeVector(v);
		// 0.6 x 16384 = 9830.4 and 0.8 x 16384 = 13107.2, cut to whole numbers.
		assertArrayEquals(new int[] {9830, 13107}, v);
		int[] zero = {0, 0};
		FixedMath.normalizeVector(zero);
		assertArrayEquals(new int[] {0, 0}, zero);
		int[] x = {16384, 0};
		// A quarter turn, 1024, takes 1,0 to 0,1.
		FixedMath.rotateVector(x, 1024);
		assertArrayEquals(new int[] {0, 16384}, x);
	}
}
