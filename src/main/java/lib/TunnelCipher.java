package lib;

import evtavia.PoolableArray;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers of a connection over SSL: RSA for the key exchange, Blowfish for its frames. An
 * enciphered frame is RCodes.useBlowfish followed by the enciphered bytes of the frame.
 */
public class TunnelCipher {
	/** The most that symmetricEncipher adds to a frame: the '>' byte and a Blowfish block of padding. */
	public static final int maxOverhead = 9;
	private SecretKeySpec key = null;

	public TunnelCipher() {
	}

	/**
	 * Keys the Blowfish cipher with the connection's symmetric key.
	 */
	public void setKey(byte[] symmetricKey) {
		key = new SecretKeySpec(symmetricKey, "Blowfish");
	}

	public static byte[] doRSA(byte[] input, BigInteger exponent, BigInteger modulus) {
		return new BigInteger(1, input).modPow(exponent, modulus).toByteArray();
	}

	/**
	 * Returns null when the frame can't be enciphered.
	 */
	public ArrayResult symmetricEncipher(ArrayResult frame) {
		byte[] out = blowfish(Cipher.ENCRYPT_MODE, frame.data, frame.offset, frame.length, 1);
		if (out == null) {
			return null;
		}
		out[0] = RCodes.useBlowfish;
		return new ArrayResult(out, 0, out.length);
	}

	/**
	 * Returns null when the frame can't be deciphered.
	 */
	public PoolableArray SymmetricDecipher(PoolableArray frame) {
		byte[] out = blowfish(Cipher.DECRYPT_MODE, frame.data, 1, frame.length - 1, 0);
		return (out == null) ? null : new PoolableArray(out, out.length);
	}

	/**
	 * Runs the cipher over len bytes of data from off, leaving room for skip bytes in front of
	 * the result.
	 */
	private byte[] blowfish(int mode, byte[] data, int off, int len, int skip) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(mode, key);
			byte[] out = new byte[skip + cipher.getOutputSize(len)];
			int n = cipher.doFinal(data, off, len, out, skip);
			if (n + skip == out.length) {
				return out;
			}
			byte[] exact = new byte[n + skip];
			System.arraycopy(out, 0, exact, 0, exact.length);
			return exact;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
