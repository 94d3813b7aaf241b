/*
 * Replacement for the SM crypto library (cn.wind.smjce), which this project cannot have: only what
 * Sm4Cipher and SmProviderLoader call, handing the work on to BouncyCastle.
 */
package cn.wind.smjce.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

/** Cipher parameters with an IV: BouncyCastle's. */
public class ParametersWithIV extends org.bouncycastle.crypto.params.ParametersWithIV {

    public ParametersWithIV(CipherParameters parameters, byte[] iv) {
        super(parameters, iv);
    }
}
