/*
 * Replacement for the SM crypto library (cn.wind.smjce), which this project cannot have: only what
 * Sm4Cipher and SmProviderLoader call, handing the work on to BouncyCastle.
 */
package cn.wind.smjce.crypto.paddings;

import cn.wind.smjce.crypto.BufferedBlockCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

/** A buffered block cipher that pads the last block: BouncyCastle's. */
public class PaddedBufferedBlockCipher extends BufferedBlockCipher {

    public PaddedBufferedBlockCipher(BlockCipher cipher, BlockCipherPadding padding) {
        super(new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(cipher, padding));
    }
}
