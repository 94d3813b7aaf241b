package com.galtenex.am.dp.api;

import com.galtenex.encryption.ByteUtils;
import com.galtenex.encryption.TextCodec;

/**
 *
 * An instance of this class contains an output ciphertext of the
 * {@link DataProtSvc#encryptUsingSessionKey(com.galtenex.am.xmlrpc.clientcore.ApiProxy, String, String, byte[])}
 * method.
 *
 *
 */
public class CipherText {

	/**
	 * An empty ciphertext.
	 */
	public static final CipherText EMPTY = new CipherText(new byte[0]);

	private final byte[] ciphertext;

	/**
	 * Keeps the caller's array as given; no copy is made here, so the caller must not change it
	 * afterwards.
	 */
	CipherText(byte[] ciphertext) {
		super();
		this.ciphertext = ciphertext;
	}

	/**
	 * Returns the ciphertext in hexadecimal string.
	 *
	 * @return the ciphertext in hexadecimal string.
	 */
	public String getAsHexBinString() {
		return TextCodec.hexEncodeToString(ciphertext);
	}

	/**
	 * Returns a byte array of ciphertext.
	 *
	 * @return a byte array of ciphertext.
	 */
	public byte[] getAsBytes() {
		// Hands out the full range through copyRange so callers work on their own array rather
		// than the stored ciphertext.
		return ByteUtils.copyRange(this.ciphertext, 0, this.ciphertext.length);
	}

}
