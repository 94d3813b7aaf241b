/*
 * Encrypts and decrypts byte arrays with the SM4 block cipher in CBC mode with PKCS7 padding. Each
 * call builds its own cipher, so the two methods share no state. Any failure, including bad
 * padding on decrypt, surfaces as an unchecked RuntimeException.
 */
package com.galtenex.am.dp.api;

import cn.wind.smjce.crypto.BufferedBlockCipher;
import cn.wind.smjce.crypto.engines.SM4Engine;
import cn.wind.smjce.crypto.modes.CBCBlockCipher;
import cn.wind.smjce.crypto.paddings.PKCS7Padding;
import cn.wind.smjce.crypto.paddings.PaddedBufferedBlockCipher;
import cn.wind.smjce.crypto.params.KeyParameter;
import cn.wind.smjce.crypto.params.ParametersWithIV;

import com.galtenex.encryption.ByteUtils;

public class Sm4Cipher {
    public static byte[] encrypt(byte[] userKey, byte[] b, byte[] iv) {
        try {
            SM4Engine engine = new SM4Engine();
            BufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
            ParametersWithIV p = new ParametersWithIV(new KeyParameter(userKey), iv);
            c.init(true, p);

            // getOutputSize is only an upper bound, so the actual length from processBytes plus
            // doFinal trims the copy. Example: 20 input bytes pad to 32 on encrypt.
            byte[] buf = new byte[c.getOutputSize(b.length)];
            int len = c.processBytes(b, 0, b.length, buf, 0);
            len += c.doFinal(buf, len);

            return ByteUtils.copyRange(buf, 0, len);
        } catch (Exception ex) {
            throw new RuntimeException("Exception in encryptSm4CbcPkcs7, msg=" + ex.getMessage(), ex);
        }
    }

    public static byte[] decrypt(byte[] userKey, byte[] b, byte[] iv) {
        try {
            SM4Engine engine = new SM4Engine();
            BufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
            ParametersWithIV p = new ParametersWithIV(new KeyParameter(userKey), iv);
            c.init(false, p);

            // The bound still counts the padding, which doFinal strips, so the returned copy is
            // shorter than buf.
            byte[] buf = new byte[c.getOutputSize(b.length)];
            int len = c.processBytes(b, 0, b.length, buf, 0);
            len += c.doFinal(buf, len);

            return ByteUtils.copyRange(buf, 0, len);
        } catch (Exception ex) {
            throw new RuntimeException("Exception in decryptSm4CbcPkcs7, msg=" + ex.getMessage(), ex);
        }
    }
}
