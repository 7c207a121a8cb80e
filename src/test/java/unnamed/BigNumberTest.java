package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

public class BigNumberTest {

	private static void check(byte[] a, byte[] e, byte[] m) {
		BigInteger ba = new BigInteger(1, a), be = new BigInteger(1, e), bm = new BigInteger(1, m);
		BigNumber na = new BigNumber(1, a), ne = new BigNumber(1, e), nm = new BigNumber(1, m);
		assertEquals(ba.bitLength(), na.bitLength());
		assertArrayEquals(ba.toByteArray(), na.toByteArray());
		if (bm.signum() != 0) {
			assertArrayEquals(ba.modPow(be, bm).toByteArray(), na.modPow(ne, nm).toByteArray());
		}
	}

	@Test
	public void agreesWithBigInteger() {
		byte[] zero = {}, one = {1};
		check(zero, one, new byte[] {7});
		check(new byte[] {0, 0}, zero, one);
		check(new byte[] {(byte) 0x80}, new byte[] {0, 3}, new byte[] {(byte) 0xff, (byte) 0xff});
		check(new byte[] {0, 0, (byte) 0xff, 1, 2, 3, 4}, new byte[] {0x11}, new byte[] {(byte) 0x80, 0, 0, 0, 0, 1});
		assertArrayEquals(new byte[] {0}, new BigNumber(0, new byte[] {5}).toByteArray());
		String hex = "82733d301400f6021d0e9bfcab33e85da74ba4d498d05dd20c7ff";
		assertArrayEquals(new BigInteger(hex, 16).toByteArray(), new BigNumber(hex, 16).toByteArray());
		assertArrayEquals(new BigInteger("z09", 36).toByteArray(), new BigNumber("Z09", 36).toByteArray());

		Random rnd = new Random(42);
		for (int i = 0; i < 300; i++) {
			byte[] a = new byte[rnd.nextInt(80)], e = new byte[rnd.nextInt(20)], m = new byte[1 + rnd.nextInt(70)];
			rnd.nextBytes(a);
			rnd.nextBytes(e);
			rnd.nextBytes(m);
			if (i % 3 == 0 && a.length > 0) {
				a[0] = (byte) (i % 2 == 0 ? 0 : 0xff); // leading zero or top bit set
			}
			check(a, e, m);
		}
	}

	@Test(expected = RuntimeException.class)
	public void rsaRefusesAFullBlockAboveA1023BitModulus() {
		RsaCipher cipher = new RsaCipher();
		cipher.init(new BigNumber(BigInteger.ONE.shiftLeft(1022).add(BigInteger.ONE).toString(16), 16), new BigNumber("11", 16));
		byte[] block = new byte[128];
		block[0] = (byte) 0x80; // the bit above the modulus's top bit
		cipher.processBlock(block, 0, block.length);
	}
}
