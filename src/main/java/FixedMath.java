/*
 * Fixed-point math helpers sharing static state: angles use 4096 units per turn, trig values and
 * vectors are fixed point, and a seeded random generator keeps its words in rng. loadTables must
 * run before any table-based call, since sin and cos index sineTable and integer atan2 indexes
 * table, and both are null until then; the float branches, chosen by Settings.useFloatMath, don't
 * touch the tables. Vector helpers work in place on two-element int arrays with 14 fraction bits,
 * built on sqrtFixed and the trig functions.
 */
import javax.microedition.m3g.Transform;

final class FixedMath {
    /**
     * Four words of generator state; nextRandom shifts them down one slot per call, and only
     * setSeed resets them.
     */
    static long[] rng = new long[4];
    public static short[] sineTable;
    public static byte[] table;
    public static boolean useTable;

    static {
        new Transform();
        new Transform();
        new Transform();
        new MathState();
        sineTable = null;
        table = null;
        useTable = false;
        new Transform();
        new Transform();
    }

    public FixedMath() {}

    /**
     * Reads two resource blocks in order: block 1 fills sineTable, then block 0 supplies the
     * half-resolution source for table, each read closed before the next.
     */
    public static void loadTables() {
        GameCanvas.openResource("/m");
        byte[] compressed = GameCanvas.readBlock(1);
        GameCanvas.verifyBlock(compressed);
        sineTable = GameCanvas.readSineTable();
        GameCanvas.closeResource();

        compressed = GameCanvas.readBlock(0);
        GameCanvas.verifyBlock(compressed);
        byte[] src = GameCanvas.readTableBlock();
        GameCanvas.closeResource();

        // Odd entries are interpolated between their even neighbours
        table = new byte[1025];
        for (int i = 0; i < 1025; i++) {
            if ((i & 1) == 0) {
                table[i] = src[i / 2];
            } else {
                // table[i - 1] was written on the previous pass, so the loop order matters; e.g. i
                // = 3 averages src[1] and src[2]. The last odd index, 1023, reads src[512], so src
                // must hold at least 513 bytes.
                int prev = table[i - 1] & 0xFF;
                int next = src[i / 2 + 1] & 0xFF;
                table[i] = (byte)((prev + next) / 2);
            }
        }
        GameCanvas.releaseResource();
    }

    static int abs(int x) {
        return 0 > x ? -x : x;
    }

    /**
     * Shifts the angle back a quarter turn (1024 units) and delegates to sin, so it shares sin's
     * flag checks and table.
     */
    public static int cos(int a) {
        return sin(a - 1024);
    }

    public static int sin(int a) {
        // Both paths return cos(a) rather than sin(a): the float path computes it and the table
        // holds cosines; keep this in mind when changing either flag.
        if (Settings.useFloatMath && !useTable) {
            // Here 4096 stands for 1.0, and a full turn of 4096 units maps to 2π radians.
            return (int)(4096.0 * Math.cos(Math.PI * a / 2048.0));
        }

        // Masking folds any int, negative ones included, into 0..4095; the four branches then
        // mirror the first quarter's 1025 entries into the other quarters. Example: idx 1500 reads
        // -sineTable[548].
        int idx = a & 4095;
        if (idx < 0) idx += 4096;
        int val = 0;
        if (idx <= 1024)      val = sineTable[idx];
        else if (idx <= 2048) val = -sineTable[2048 - idx];
        else if (idx <= 3072) val = -sineTable[idx - 2048];
        else if (idx <= 4096) val = sineTable[4096 - idx];
        return val;
    }

    /**
     * Arctangent in radians by range reduction: the sign is stripped first, and values above 1 are
     * inverted using atan(1/n) = π/2 − atan(n); both are restored at the end.
     */
    private static double atanApprox(double n) {
        boolean neg = false;
        boolean recip = false;
        int halvings = 0;

        if (n < 0.0) {
            n = -n;
            neg = true;
        }
        if (n > 1.0) {
            n = 1.0 / n;
            recip = true;
        }
        // Each pass maps tan θ to tan(θ − π/6) and counts it, so the later loop adds π/6 back per
        // pass and the rational fit below only has to handle small arguments. Example: n = 1 takes
        // two passes to about −0.268, the fit gives about −0.262, and two additions of π/6 give
        // about 0.785, near π/4.
        while (n > 0.2617993877991494) {
            n = (n * 1.7320508075688772 - 1.0) * (1.0 / (n + 1.7320508075688772));
            ++halvings;
        }
        double r = (0.55913709 / (n * n + 1.4087812) + 0.60310579 - n * n * 0.05160454) * n;
        while (halvings > 0) {
            r += 0.5235987755982988;
            --halvings;
        }
        if (recip) r = 1.5707963267948966 - r;
        if (neg) r = -r;
        return r;
    }

    /**
     * Float atan2 in 4096-unit turns; the ratio is x over y, so the angle is measured from the
     * positive y axis. Example: y = 1, x = 1 gives atanApprox(1) ≈ π/4, scaled by 2048/π to 512.
     */
    private static int atan2Slow(int y, int x) {
        if (y == 0) {
            if (0 <= x) return 1024;
            return 3072;
        }
        if (y > 0) {
            return (int)(2048.0 * atanApprox(x / (double) y) / Math.PI);
        }
        if (y < 0) {
            if (x < 0) {
                return -(int)(2048.0 * (Math.PI - atanApprox(x / (double) y)) / Math.PI);
            }
            return (int)(2048.0 * (Math.PI - atanApprox(-(double) x / y)) / Math.PI);
        }
        if (x < 0) return -1024;
        return 1024;
    }

    /**
     * The table path splits the plane into octants and divides the smaller magnitude by the
     * larger, giving an index 0..1024; the byte there, doubled, is at most 510 units within the
     * octant. Example: y = 100, x = 50 reads table[512]. The products x*1024 and y*1024 overflow
     * once a magnitude exceeds about 2^21.
     */
    public static int atan2(int y, int x) {
        if (Settings.useFloatMath) {
            return atan2Slow(y, x);
        }

        if (y == 0) {
            if (0 <= x) return 1024;
            return 3072;
        }
        if (y > 0) {
            if (0 <= x) {
                if (y >= x) {
                    return (table[(x * 1024) / y] & 255) << 1;
                }
                return 1024 - ((table[(y * 1024) / x] & 255) << 1);
            }
            int absX = -x;
            if (y >= absX) {
                return 4096 - ((table[(absX * 1024) / y] & 255) << 1);
            }
            return 3072 + ((table[(y * 1024) / absX] & 255) << 1);
        }
        int absY = -y;
        if (0 <= x) {
            if (absY >= x) {
                return 2048 - ((table[(x * 1024) / absY] & 255) << 1);
            }
            return 1024 + ((table[(absY * 1024) / x] & 255) << 1);
        }
        int absX2 = -x;
        if (absY >= absX2) {
            return 2048 + ((table[(absX2 * 1024) / absY] & 255) << 1);
        }
        return 3072 - ((table[(absY * 1024) / absX2] & 255) << 1);
    }

    /**
     * Adds or subtracts whole turns until the angle lies in −2048..2048; e.g. 5000 becomes 904 and
     * −3000 becomes 1096.
     */
    static int normalizeAngle(int a) {
        while (abs(a) > 2048) {
            a += -1 * (a < 0 ? -1 : 1) * 4096;
        }
        return a;
    }

    /**
     * Interpolates along the shorter arc: a span above half a turn is replaced by its complement
     * and walked backwards. t is scaled by 10 against 1024, so t = 0 gives the angle of to, and
     * values near 102 reach from. Example: to = 100, from = 4000, t = 50 gives span 196 backwards
     * and 100 + (−98000 >> 10) = 4.
     */
    static int lerpAngle(int to, int from, int t) {
        int lo = to < from ? to : from;
        int hi = to > from ? to : from;
        int sign = 1;
        int span = hi - lo;
        if (span > 2048) {
            span = 4096 - span;
            sign = -1;
        }
        int frac = t * 10;
        if (to == hi) frac = 1024 - frac;
        return normalizeAngle(lo + (sign * (span * frac) >> 10));
    }

    /**
     * Moves speed*10/1024 of the gap per call; a step that rounds to zero becomes ±1 while speed
     * is positive, so the value keeps moving until it equals target. Example: 0 toward 100 at
     * speed 10 steps by 9.
     */
    static int moveTowards(int value, int target, int speed) {
        int diff = target - value;
        int step = diff * speed * 10 >> 10;
        if (step == 0 && speed > 0 && value != target) {
            step = target - value < 0 ? -1 : 1;
        }
        return value + step;
    }

    /**
     * Signed difference a − b, folded into −2048..2048 by normalizeAngle.
     */
    static int angleDiff(int a, int b) {
        int d = normalizeAngle(a - b);
        if (d > 2048) d = 4096 - d;
        return d;
    }

    /**
     * Integer root for inputs below 32, found by subtracting 0, 1, 2, … from half of n + 1;
     * results land on the nearest root, e.g. 7 → 3, 6 → 2, 13 → 4.
     */
    private static int sqrtSmall(int n) {
        int root = 0;
        int power = (n + 1) >> 1;
        while (power > root) {
            power -= root;
            root++;
        }
        return root;
    }

    /**
     * Digit-by-digit floor root: each trial (2·root + bit)·bit is how much root² grows if that bit
     * is set, and it is subtracted from n when it fits. Example: 100 takes bits 8 and 2, giving
     * 10.
     */
    public static int sqrt(int n) {
        if (n < 32) return sqrtSmall(n);
        int bitMask = 1 << 15;
        int shift = 15;
        int root = 0;
        do {
            int trial;
            if (n >= (trial = (root + root + bitMask << shift))) {
                root += bitMask;
                n -= trial;
            }
            bitMask >>= 1;
        } while (--shift >= 0);
        return root;
    }

    /**
     * Root of a 14-fraction-bit value: the integer root carries 7 fraction bits, so shifting by 7
     * returns to 14. Zero maps to 1. Example: 32768 (2.0) → 181 << 7 = 23168, about 1.414.
     */
    public static int sqrtFixed(int n) {
        if (n == 0) return 1;
        return sqrt(n) << 7;
    }

    static void seedRandom() {
        setSeed((int) System.currentTimeMillis());
    }

    private static void setSeed(int s) {
        rng[0] = s;
        rng[1] = 842502087L;
        rng[2] = 3579807591L;
        rng[3] = 273326509L;
    }

    /**
     * Xorshift-style step over the four words; the top bit is masked off and 0x7FFFFFFF is
     * redrawn, so results lie in 0..2^31−2.
     */
    static int nextRandom() {
        long t = rng[0] ^ rng[0] << 11;
        rng[0] = rng[1];
        rng[1] = rng[2];
        rng[2] = rng[3];
        rng[3] = rng[3] ^ rng[3] >> 19 ^ t ^ t >> 8;
        long result = rng[3] & 0x7FFFFFFFL;
        if (result == 0x7FFFFFFFL) {
            return nextRandom();
        }
        return (int) result;
    }

    /**
     * Returns a value from lo inclusive to hi exclusive, in either argument order; equal bounds
     * make the modulus zero and throw ArithmeticException. Example: (10, 3) gives 3 + r % 7, in
     * 3..9.
     */
    static int randomRange(int a, int b) {
        int lo = a, hi = b;
        if (a > b) {
            lo = b;
            hi = a;
        }
        int r = (int) (lo + (long) nextRandom() % (hi - lo));
        if (r < lo) r = lo;
        if (r > hi - 1) r = hi - 1;
        return r;
    }

    /**
     * With max ≤ 0 the non-negative draw is returned unreduced.
     */
    static int randomBelow(int max) {
        int r = abs(nextRandom());
        if (max > 0) {
            r = r % max;
        }
        return r;
    }

    static int[] newVector(int a, int b) {
        int[] v = new int[2];
        v[0] = a;
        v[1] = b;
        return v;
    }

    static int[] copyVector(int[] src) {
        int[] dst = new int[2];
        dst[0] = src[0];
        dst[1] = src[1];
        return dst;
    }

    static void setVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    static void setVectorXY(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static int vectorLength(int[] v) {
        int x = v[0], y = v[1];
        if (x == 0) return abs(y);
        if (y == 0) return abs(x);
        // Squares are taken in long and shifted by 14, so each term keeps 14 fraction bits for
        // sqrtFixed; axis-aligned vectors skip the root. Example: (16384, 16384) gives 23168.
        return sqrtFixed((int)((long) x * x >> 14) + (int)((long) y * y >> 14));
    }

    static int vectorLengthSq(int[] v) {
        int x = v[0], y = v[1];
        return (int)((long) x * x >> 14) + (int)((long) y * y >> 14);
    }

    /**
     * Scales to length 16384 (1.0) by shifting left 28 before the division and right 14 after; a
     * zero length yields the zero vector.
     */
    static void normalizeVector(int[] v) {
        int len;
        if ((len = vectorLength(v)) != 0) {
            v[0] = (int)(((long) v[0] << 28) / len >> 14);
            v[1] = (int)(((long) v[1] << 28) / len >> 14);
        } else {
            v[0] = 0;
            v[1] = 0;
        }
    }

    static void addVector(int[] dst, int[] src) {
        dst[0] += src[0];
        dst[1] += src[1];
    }

    static void subVector(int[] dst, int[] src) {
        dst[0] -= src[0];
        dst[1] -= src[1];
    }

    static void scaleVector(int[] v, int scale) {
        v[0] = (int)((long) v[0] * scale >> 14);
        v[1] = (int)((long) v[1] * scale >> 14);
    }

    static void divVector(int[] v, int d) {
        // Same scaling as normalizeVector; d = 0 throws ArithmeticException.
        v[0] = (int)(((long) v[0] << 28) / d >> 14);
        v[1] = (int)(((long) v[1] << 28) / d >> 14);
    }

    static int dotVector(int[] a, int[] b) {
        return (int)((long) a[0] * b[0] >> 14) + (int)((long) a[1] * b[1] >> 14);
    }

    /**
     * (x, y) becomes (−y, x).
     */
    static void rotateQuarter(int[] v) {
        int tmp = v[0];
        v[0] = -v[1];
        v[1] = tmp;
    }

    /**
     * sin and cos carry 12 fraction bits, so each product is shifted by 12 and the components keep
     * their own scale.
     */
    static void rotateVector(int[] v, int angle) {
        int s = sin(angle);
        int c = cos(angle);
        int x = v[0], y = v[1];
        v[0] = (int)((long) x * s >> 12) - (int)((long) y * c >> 12);
        v[1] = (int)((long) x * c >> 12) + (int)((long) y * s >> 12);
    }
}
