/*
 * Replacement for the SM crypto library (cn.wind.smjce), which this project cannot have: only what
 * Sm4Cipher and SmProviderLoader call, handing the work on to BouncyCastle.
 */
package cn.wind.smjce.jce.provider;

import java.security.Provider;

/** The security provider named "SM": serves the SM3 MessageDigest from BouncyCastle. */
public class SMProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SMProvider() {
        super("SM", "1.0", "SM3 message digest (BouncyCastle)");
        put("MessageDigest.SM3", "org.bouncycastle.jcajce.provider.digest.SM3$Digest");
    }
}
