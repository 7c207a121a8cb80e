package unnamed;

/**
 * Arbitrary-precision non-negative integer, just enough for raw RSA
 * (CLDC has no java.math). Immutable.
 */
public final class BigNumber {

	private static final long M = 0xFFFFFFFFL;

	/* magnitude in 32-bit limbs, least significant first, no leading zero limbs */
	private final int[] mag;

	BigNumber(int[] mag) {
		this.mag = trim(mag);
	}

	/**
	 * Parses unsigned digits in the given radix (2..36).
	 * @throws NumberFormatException on an empty string or a bad digit
	 */
	public BigNumber(String digits, int radix) {
		int len = digits.length();
		if (len == 0) {
			throw new NumberFormatException("empty number");
		}
		int[] m = new int[len * 6 / 32 + 1]; // at most 6 bits per digit
		for (int i = 0; i < len; i++) {
			int d = Character.digit(digits.charAt(i), radix);
			if (d < 0) {
				throw new NumberFormatException(digits);
			}
			long carry = d;
			for (int j = 0; j < m.length; j++) {
				long t = (m[j] & M) * radix + carry;
				m[j] = (int) t;
				carry = t >>> 32;
			}
		}
		mag = trim(m);
	}

	/**
	 * Builds a number from a big-endian unsigned magnitude.
	 * @param signum 1, or 0 for zero; negative numbers are not supported
	 */
	public BigNumber(int signum, byte[] magnitude) {
		if (signum < 0) {
			throw new IllegalArgumentException("negative");
		}
		int len = signum == 0 ? 0 : magnitude.length;
		int[] m = new int[(len + 3) / 4];
		for (int i = 0; i < len; i++) {
			m[i >> 2] |= (magnitude[len - 1 - i] & 0xFF) << ((i & 3) << 3);
		}
		mag = trim(m);
	}

	public int bitLength() {
		int n = mag.length;
		return n == 0 ? 0 : (n - 1) * 32 + bits(mag[n - 1]);
	}

	/** Minimal big-endian two's-complement form, as java.math.BigInteger gives. */
	public byte[] toByteArray() {
		byte[] out = new byte[bitLength() / 8 + 1];
		for (int i = 0, k = out.length - 1; k >= 0 && i < mag.length * 4; i++, k--) {
			out[k] = (byte) (mag[i >> 2] >>> ((i & 3) << 3));
		}
		return out;
	}

	/** this^exponent mod modulus, by left-to-right square-and-multiply. */
	public BigNumber modPow(BigNumber exponent, BigNumber modulus) {
		int[] m = modulus.mag;
		if (m.length == 0) {
			throw new ArithmeticException("zero modulus");
		}
		int[] b = mod(mag, m);
		int[] r = mod(new int[] {1}, m);
		int[] e = exponent.mag;
		for (int i = exponent.bitLength() - 1; i >= 0; i--) {
			r = mod(mul(r, r), m);
			if ((e[i >> 5] >>> (i & 31) & 1) != 0) {
				r = mod(mul(r, b), m);
			}
		}
		return new BigNumber(r);
	}

	/* number of significant bits in an unsigned int */
	private static int bits(int x) {
		int n = 0;
		while (x != 0) {
			x >>>= 1;
			n++;
		}
		return n;
	}

	private static int[] trim(int[] a) {
		int n = a.length;
		while (n > 0 && a[n - 1] == 0) {
			n--;
		}
		if (n == a.length) {
			return a;
		}
		int[] t = new int[n];
		System.arraycopy(a, 0, t, 0, n);
		return t;
	}

	private static int[] mul(int[] a, int[] b) {
		int[] r = new int[a.length + b.length];
		for (int i = 0; i < a.length; i++) {
			long ai = a[i] & M, carry = 0;
			for (int j = 0; j < b.length; j++) {
				long t = ai * (b[j] & M) + (r[i + j] & M) + carry;
				r[i + j] = (int) t;
				carry = t >>> 32;
			}
			r[i + b.length] = (int) carry;
		}
		return trim(r);
	}

	/* unsigned n / d for 0 < d < 2^32 */
	private static long udiv(long n, long d) {
		long q = ((n >>> 1) / d) << 1;
		return n - q * d >= d ? q + 1 : q;
	}

	/* u mod v (v trimmed, non-zero), Knuth's algorithm D on 32-bit limbs */
	private static int[] mod(int[] u, int[] v) {
		u = trim(u);
		int n = v.length;
		if (u.length < n) {
			return u;
		}
		if (n == 1) {
			long d = v[0] & M, r = 0;
			for (int i = u.length - 1; i >= 0; i--) {
				long num = (r << 32) | (u[i] & M);
				r = num - udiv(num, d) * d;
			}
			return trim(new int[] {(int) r});
		}
		// normalize so the divisor's top bit is set
		int s = 32 - bits(v[n - 1]);
		int[] vn = shl(v, s, n);
		int[] un = shl(u, s, u.length + 1);
		long vtop = vn[n - 1] & M, vnext = vn[n - 2] & M;
		for (int j = u.length - n; j >= 0; j--) {
			long num = ((un[j + n] & M) << 32) | (un[j + n - 1] & M);
			long qhat = udiv(num, vtop);
			long rhat = num - qhat * vtop;
			while (qhat > M || ult((rhat << 32) | (un[j + n - 2] & M), qhat * vnext)) {
				qhat--;
				rhat += vtop;
				if (rhat > M) {
					break;
				}
			}
			// un[j..j+n] -= qhat * vn
			long k = 0, t;
			for (int i = 0; i < n; i++) {
				long p = qhat * (vn[i] & M);
				t = (un[i + j] & M) - k - (p & M);
				un[i + j] = (int) t;
				k = (p >>> 32) - (t >> 32);
			}
			t = (un[j + n] & M) - k;
			un[j + n] = (int) t;
			if (t < 0) { // qhat was one too large: add back
				k = 0;
				for (int i = 0; i < n; i++) {
					t = (un[i + j] & M) + (vn[i] & M) + k;
					un[i + j] = (int) t;
					k = t >>> 32;
				}
				un[j + n] += (int) k;
			}
		}
		// remainder is un[0..n-1] shifted back
		int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			r[i] = s == 0 ? un[i] : (un[i] >>> s) | (un[i + 1] << (32 - s));
		}
		return trim(r);
	}

	/* a << s (0 <= s < 32) into len limbs */
	private static int[] shl(int[] a, int s, int len) {
		int[] r = new int[len];
		for (int i = 0; i < a.length; i++) {
			r[i] |= a[i] << s;
			if (s != 0 && i + 1 < len) {
				r[i + 1] = a[i] >>> (32 - s);
			}
		}
		return r;
	}

	/* unsigned a < b */
	private static boolean ult(long a, long b) {
		return (a ^ Long.MIN_VALUE) < (b ^ Long.MIN_VALUE);
	}
}
