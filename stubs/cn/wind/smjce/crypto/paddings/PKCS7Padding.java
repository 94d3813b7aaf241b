/*
 * Replacement for the SM crypto library (cn.wind.smjce), which this project cannot have: only what
 * Sm4Cipher and SmProviderLoader call, handing the work on to BouncyCastle.
 */
package cn.wind.smjce.crypto.paddings;

/** PKCS7 padding: BouncyCastle's. */
public class PKCS7Padding extends org.bouncycastle.crypto.paddings.PKCS7Padding {
}
