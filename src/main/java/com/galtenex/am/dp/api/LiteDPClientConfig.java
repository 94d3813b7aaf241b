package com.galtenex.am.dp.api;

import com.galtenex.am.xmlrpc.clientcore.DPClientConfig;
import com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores configuration information for a lite data protection service.
 * Once finalized, the configuration cannot be modified further.
 */
public class LiteDPClientConfig {

    public static final String CIPHER_PARAM_SYMMETRIC = "symmetric";
    public static final String CIPHER_PARAM_SYMMETRIC_ALGO = "symmetricAlgo";
    public static final String CIPHER_PARAM_SYMMETRIC_KeyLength = "symmetricKeyLength";
    public static final String CIPHER_PARAM_HASH = "hash";
    public static final String CIPHER_PARAM_HASH_ALGO = "hashAlgo";

    private final String moduleId;
    private DPUnidirClientConfig config;

    /**
     * Volatile, so a configuration finalized on one thread is seen as locked by other threads.
     */
    private volatile boolean isFinalized = false;

    /**
     * Creates a {@link LiteDPClientConfig} instance.
     * The default configuration is:
     * <ul>
     * <li>Random Number Length = 20</li>
     * <li>Integrity Check Algo = SHA-256</li>
     * </ul>
     *
     * @param moduleId
     *	the moduleId.
     */
    public LiteDPClientConfig(String moduleId) {
        this.moduleId = moduleId;
        this.config = new DPUnidirClientConfig();

        // The defaults pass through configChange, which is allowed because the instance is not
        // finalized yet.
        this.setRandomNumberLength(20);
        this.enableIntegrityCheck("SHA-256");
    }

    /**
     * Can be called more than once; only the first call does anything. The browser parameters are
     * built before the flag is set, because setBrowserCipherParams writes through configChange,
     * which throws once the instance is finalized.
     */
    void finalizeConfig() {
        if (!this.isFinalized) {
            this.setBrowserCipherParams();
            this.isFinalized = true;
        }
    }

    /**
     * Every setter goes through this guard, so any change after finalizeConfig throws
     * IllegalStateException.
     */
    private DPUnidirClientConfig configChange() {
        if (this.isFinalized) {
            throw new IllegalStateException("The configuration, " + this.moduleId + ", has been used to initialize DPEngine. It cannot be modified further.");
        }
        return this.config;
    }

    /**
     * Returns the module ID.
     *
     * @return the module ID.
     */
    public String getModuleId() {
        return this.moduleId;
    }

    /**
     * This package-private accessor skips the finalization guard and returns the live config
     * object.
     */
    DPUnidirClientConfig getConfig() {
        return this.config;
    }

    /**
     * Returns the Cipher Parameters for the browser as a JSON string, which is
     * generated when the configuration is finalized.
     *
     * @return the Cipher Parameters in browser string.
     */
    public String getBrowserCipherParams() {
        return this.config.getBrowserCipherParams();
    }

    /**
     * Enable Integrity Check and set the Integrity algorithm to use for hash
     * calculation.
     *
     * @param algo
     *	the name of digest algorithm to be used.
     */
    public void enableIntegrityCheck(String algo) {
        // The flag and the algorithm are set together, so integrity checking is never enabled
        // without an algorithm.
        this.setIntegrityCheck(true);
        this.setIntegrityCheckAlgo(algo);
    }

    private void setIntegrityCheck(boolean enable) {
        this.configChange().setIntegrityCheck(enable);
    }

    private void setIntegrityCheckAlgo(String algo) {
        this.configChange().setIntegrityCheckAlgo(algo);
    }

    /**
     * Enable Symmetric Cipher and set the Symmetric algorithm to use in the cipher parameter
     * using the given key length parameter.
     *
     * @param algo
     *	the Symmetric algorithm to use.
     * @param keyLength
     * 	the Symmetric key length to use.
     */
    public void enableSymmetricCipher(String algo, int keyLength) {
        // Turns on the symmetric cipher and sets its algorithm and key length together.
        this.setSymmetricCipher(true);
        this.setSymmetricAlgo(algo);
        this.setSymmetricKeyLength(keyLength);
    }

    private void setSymmetricCipher(boolean enable) {
        this.configChange().setSymmetricCipher(enable);
    }

    private void setSymmetricAlgo(String algo) {
        this.configChange().setSymmetricAlgo(algo);
    }

    private void setSymmetricKeyLength(int length) {
        this.configChange().setSymmetricKeyLength(length);
    }

    /**
     * Set the Asymmetric algorithm to use.
     *
     * @param algo Asymmetric algorithm
     */
    public void setAsymmetricAlgo(String algo) {
        this.configChange().setAsymmetricAlgo(algo);
    }

    private void setBrowserCipherParams() {
        // The algorithm entries are written only when their feature is enabled. For example,
        // integrity on with the symmetric cipher off gives
        // {"hash":true,"hashAlgo":"SHA-256","symmetric":false}.
        JSONObject jRespParams = new JSONObject();
        try {
            jRespParams.put(CIPHER_PARAM_HASH, this.config.hasIntegrityCheck());
            if (this.config.hasIntegrityCheck()) {
                jRespParams.put(CIPHER_PARAM_HASH_ALGO, this.config.getIntegrityCheckAlgo());
            }
            jRespParams.put(CIPHER_PARAM_SYMMETRIC, this.config.useSymmetricCipher());
            if (this.config.useSymmetricCipher()) {
                jRespParams.put(CIPHER_PARAM_SYMMETRIC_ALGO, this.config.getSymmetricAlgo());
                jRespParams.put(CIPHER_PARAM_SYMMETRIC_KeyLength, this.config.getSymmetricKeyLength());
            }

            this.configChange().setBrowserCipherParams(jRespParams.toString());
        } catch (JSONException ex) {
            throw new RuntimeException("Failed to generate browser cipher params", ex);
        }
    }

    /**
     * Specify the length of a random number.
     * Default: 20.
     *
     * @param length the length of random number.
     */
    public void setRandomNumberLength(int length) {
        this.configChange().setRandomNumberLength(length);
    }

    /**
     * Accepts 1 to 4 RSA key pairs. They get consecutive indexes starting at startIdx, never
     * expire (Long.MAX_VALUE), and all become active.
     */
    public void setAsymKeys(int startIdx, KeyPair[] keys) {
        if (keys == null || keys.length == 0) {
            throw new IllegalArgumentException("At least one keypair has to be specified");
        }

        if (keys.length > 4) {
            throw new IllegalArgumentException("A maximum of 4 key pairs can be specified");
        }

        List<DPClientConfig.KeyMetaData> keyMetaData = new ArrayList<>(keys.length);
        List<Integer> activeDPIndexes = new ArrayList<>(keys.length);
        int idx = startIdx;

        // A key pair that is not RSA stops the whole call before anything is stored, so earlier
        // keys in the array are not kept either.
        for (KeyPair key : keys) {
            if (!(key.getPublic() instanceof RSAPublicKey) || !(key.getPrivate() instanceof RSAPrivateKey)) {
                throw new IllegalArgumentException("Only RSA key pairs are accepted (keys are instances of RSAPublicKey and RSAPrivateKey)");
            }

            DPClientConfig.KeyMetaData meta = new DPClientConfig.KeyMetaData();
            meta.setPublicKey(LiteDPClientConfig.getPublicKeyString(key));
            meta.setPrivateKey(LiteDPClientConfig.getPrivateKeyString(key));
            meta.setIndex(idx);
            meta.setExpiryTime(Long.MAX_VALUE);
            keyMetaData.add(meta);

            activeDPIndexes.add(idx);

            idx++;
        }

        // Both calls are guarded, so keys can only be set before the configuration is finalized.
        this.configChange().setAsymKeys(keyMetaData.toArray(new DPClientConfig.KeyMetaData[keyMetaData.size()]));
        this.configChange().setActiveKeyIndexes(activeDPIndexes.toArray(new Integer[activeDPIndexes.size()]));
    }

    private static String getPublicKeyString(KeyPair key) {
        if (key.getPublic() instanceof RSAPublicKey) {
            BigInteger modulus = ((RSAPublicKey) key.getPublic()).getModulus();
            BigInteger publicExponent = ((RSAPublicKey) key.getPublic()).getPublicExponent();
            // Produces "MODULUS,EXPONENT" in uppercase hex without leading zeros; for example, the
            // public exponent 65537 becomes "10001".
            String mod = modulus.toString(16).toUpperCase();
            String exp = publicExponent.toString(16).toUpperCase();
            return mod + "," + exp;
        } else {
            throw new IllegalArgumentException("Public key instance is not supported, instance=" + key.getPublic());
        }
    }

    /**
     * The same "MODULUS,EXPONENT" format is used, with the private exponent in place of the public
     * one.
     */
    private static String getPrivateKeyString(KeyPair key) {
        if (key.getPrivate() instanceof RSAPrivateKey) {
            BigInteger modulus = ((RSAPrivateKey) key.getPrivate()).getModulus();
            BigInteger privateExponent = ((RSAPrivateKey) key.getPrivate()).getPrivateExponent();
            String mod = modulus.toString(16).toUpperCase();
            String exp = privateExponent.toString(16).toUpperCase();

            String pk = mod + "," + exp;
            if (mod.length() % 2 == 1) {
                mod = "0" + mod;
            }
            if (exp.length() % 2 == 1) {
                exp = "0" + exp;
            }
            return pk;
        } else if (key.getPrivate() != null) {
            throw new IllegalArgumentException("Private key instance is not supported, class=" + key.getPrivate().getClass());
        } else {
            throw new IllegalArgumentException("Private key instance is null");
        }

    }
}
