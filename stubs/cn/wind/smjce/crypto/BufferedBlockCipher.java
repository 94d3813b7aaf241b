/*
 * Replacement for the SM crypto library (cn.wind.smjce), which this project cannot have: only what
 * Sm4Cipher and SmProviderLoader call, handing the work on to BouncyCastle.
 */
package cn.wind.smjce.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;

/** A block cipher over buffered input, handing each call on to a BouncyCastle one. */
public class BufferedBlockCipher {

    private final org.bouncycastle.crypto.BufferedBlockCipher cipher;

    protected BufferedBlockCipher(org.bouncycastle.crypto.BufferedBlockCipher cipher) {
        this.cipher = cipher;
    }

    public void init(boolean forEncryption, CipherParameters params) {
        cipher.init(forEncryption, params);
    }

    public int getOutputSize(int length) {
        return cipher.getOutputSize(length);
    }

    public int processBytes(byte[] in, int inOff, int length, byte[] out, int outOff) {
        return cipher.processBytes(in, inOff, length, out, outOff);
    }

    public int doFinal(byte[] out, int outOff) throws InvalidCipherTextException {
        return cipher.doFinal(out, outOff);
    }
}
