/*
 * Replacement for the SM crypto library (cn.wind.smjce), which this project cannot have: only what
 * Sm4Cipher and SmProviderLoader call, handing the work on to BouncyCastle.
 */
package cn.wind.smjce.crypto.engines;

/** The SM4 block cipher: BouncyCastle's engine. */
public class SM4Engine extends org.bouncycastle.crypto.engines.SM4Engine {
}
