/*
 * Replacement for the SM crypto library (cn.wind.smjce), which this project cannot have: only what
 * Sm4Cipher and SmProviderLoader call, handing the work on to BouncyCastle.
 */
package cn.wind.smjce.crypto.modes;

import org.bouncycastle.crypto.BlockCipher;

/** CBC mode over a block cipher: BouncyCastle's. */
@SuppressWarnings("deprecation")
public class CBCBlockCipher extends org.bouncycastle.crypto.modes.CBCBlockCipher {

    public CBCBlockCipher(BlockCipher cipher) {
        super(cipher);
    }
}
