/*
 * Wraps JCE ciphers, digests, key factories and one shared SecureRandom in static methods.
 * Password-based keys from createKey(char[]) go to encryptWithKey and decryptWithKey, which add
 * the fixed salt and iteration count. Triple-DES keys from createDesKey go to encryptCbc and
 * decryptCbc, while encrypt and decrypt take any transformation and parameter spec. Each
 * encrypting and decrypting method builds a new Cipher through cipher, which turns raw label or IV
 * bytes into a parameter spec when none is given.
 */
package com.galtenex.encryption;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers over the JDK's JCE. A null provider means the default providers.
 */
public class CryptoUtil
{
    private CryptoUtil()
    {
    }

    /** Password-based encryption: the salt and iteration count are fixed so that old values stay readable. */
    private static final String pbeAlgorithm = "PBEWithMD5AndDES";
    private static final byte[] pbeSalt = {(byte) 0xA9, (byte) 0x9B, (byte) 0xC8, 0x32, 0x56, 0x35, (byte) 0xE3, 0x03};
    private static final int pbeIterations = 19;

    private static final SecureRandom secureRandom = new SecureRandom();

    public static Key createKey(char[] password) throws GeneralSecurityException
    {
        // The key carries only the password; the salt and iteration count join at each encrypt or
        // decrypt through a PBEParameterSpec, so one key serves both directions.
        return SecretKeyFactory.getInstance(pbeAlgorithm).generateSecret(new PBEKeySpec(password));
    }

    public static byte[] encryptWithKey(Key key, byte[] data) throws GeneralSecurityException
    {
        return cipher(Cipher.ENCRYPT_MODE, key, pbeAlgorithm, null, new PBEParameterSpec(pbeSalt, pbeIterations), null).doFinal(data);
    }

    public static byte[] decryptWithKey(Key key, byte[] data) throws GeneralSecurityException
    {
        return cipher(Cipher.DECRYPT_MODE, key, pbeAlgorithm, null, new PBEParameterSpec(pbeSalt, pbeIterations), null).doFinal(data);
    }

    public static Key createDesKey(byte[] keyBytes, String provider) throws GeneralSecurityException
    {
        SecretKeyFactory factory = provider == null ? SecretKeyFactory.getInstance("DESede") : SecretKeyFactory.getInstance("DESede", provider);
        // DESedeKeySpec reads the first 24 bytes of keyBytes and throws InvalidKeyException when
        // fewer are given.
        return factory.generateSecret(new DESedeKeySpec(keyBytes));
    }

    public static byte[] encryptCbc(Key key, byte[] data, String transformation, String provider, byte[] iv) throws GeneralSecurityException
    {
        // Only the iv is passed, so for a CBC transformation cipher wraps it in an
        // IvParameterSpec; with a null iv the cipher is initialised without parameters.
        return cipher(Cipher.ENCRYPT_MODE, key, transformation, provider, null, iv).doFinal(data);
    }

    public static byte[] decryptCbc(Key key, byte[] data, String transformation, String provider, byte[] iv) throws GeneralSecurityException
    {
        return cipher(Cipher.DECRYPT_MODE, key, transformation, provider, null, iv).doFinal(data);
    }

    /** The SHA-1 digest (20 bytes) of the UTF-8 bytes of the text. */
    public static byte[] deriveKeyBytes(String text) throws GeneralSecurityException
    {
        return deriveKeyBytes(TextCodec.toUtf8Bytes(text));
    }

    /** The SHA-1 digest (20 bytes) of the bytes. */
    public static byte[] deriveKeyBytes(byte[] bytes) throws GeneralSecurityException
    {
        return hash("SHA-1", bytes);
    }

    public static byte[] randomBytes(int length)
    {
        byte[] bytes = new byte[length];
        // A negative length throws NegativeArraySizeException; zero gives an empty array.
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /** A random int from 0 (inclusive) to bound (exclusive). */
    public static int randomInt(int bound)
    {
        return secureRandom.nextInt(bound);
    }

    public static KeyPair generateKeyPair(String algo, int bits, String rngAlgo, String provider)
    {
        try
        {
            KeyPairGenerator generator = provider == null ? KeyPairGenerator.getInstance(algo) : KeyPairGenerator.getInstance(algo, provider);
            // The random source comes from rngAlgo whatever the key-pair provider is; an unknown
            // rngAlgo raises NoSuchAlgorithmException, which the catch below rethrows.
            generator.initialize(bits, SecureRandom.getInstance(rngAlgo));
            return generator.generateKeyPair();
        }
        catch(GeneralSecurityException e)
        {
            // Checked failures leave as the unchecked SecurityException, with the original
            // exception kept as the cause.
            throw new SecurityException("Failed to generate " + algo + " key pair, cause=" + e.getMessage(), e);
        }
    }

    /**
     * Encrypts with the given transformation. Without a parameter spec, the last argument is the
     * OAEP label for an OAEP transformation and the IV for any other; null means neither.
     */
    public static byte[] encrypt(Key key, byte[] data, String transformation, AlgorithmParameterSpec spec, byte[] labelOrIv) throws GeneralSecurityException
    {
        return cipher(Cipher.ENCRYPT_MODE, key, transformation, null, spec, labelOrIv).doFinal(data);
    }

    public static byte[] decrypt(Key key, byte[] data, String transformation, AlgorithmParameterSpec spec, byte[] labelOrIv) throws GeneralSecurityException
    {
        return cipher(Cipher.DECRYPT_MODE, key, transformation, null, spec, labelOrIv).doFinal(data);
    }

    private static Cipher cipher(int mode, Key key, String transformation, String provider, AlgorithmParameterSpec spec, byte[] labelOrIv) throws GeneralSecurityException
    {
        // An explicit spec always wins; labelOrIv is used only when spec is null.
        if(spec == null && labelOrIv != null)
        {
            // Example: for RSA/ECB/OAEPWithSHA1AndMGF1Padding and a 20-byte label, the label
            // becomes the OAEP source with SHA-1 for both digest and MGF1, the same settings the
            // browser-side code builds; for AES/CBC/PKCS5Padding the same bytes become the IV. The
            // match on OAEP ignores case.
            spec = transformation.toUpperCase().contains("OAEP")
                    ? new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(labelOrIv))
                    : new IvParameterSpec(labelOrIv);
        }

        Cipher cipher = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
        cipher.init(mode, key, spec);
        return cipher;
    }

    public static byte[] hash(String algo, byte[] data) throws GeneralSecurityException
    {
        return MessageDigest.getInstance(algo).digest(data);
    }

    /** One digest over the parts, in order. */
    public static byte[] hashParts(String algo, byte[]... parts) throws GeneralSecurityException
    {
        MessageDigest digest = MessageDigest.getInstance(algo);

        for(byte[] part : parts)
        {
            // Gives the same result as hashing the parts joined end to end: hashParts(algo, a, b)
            // equals hash(algo, a | b). A null part throws NullPointerException.
            digest.update(part);
        }

        return digest.digest();
    }

    /** A SecretKeySpec needs no provider; the argument is taken for the callers' sake. */
    public static Key createKey(byte[] keyBytes, String algo, String provider)
    {
        // SecretKeySpec throws IllegalArgumentException for a null or empty keyBytes or a null
        // algo; it does not check the key length against the algorithm.
        return new SecretKeySpec(keyBytes, algo);
    }
}
