/*
 * Holds numbered RSA key pairs loaded from a DPClientConfig. Uses them to decrypt hex and binary
 * ciphertext formats, to wrap and unwrap session keys, and to encrypt and decrypt data under those
 * session keys. The constructor parses the configured key strings once into unmodifiable maps and
 * records which indexes are active; no method replaces those maps afterwards, and the only state
 * that changes is the AtomicLong timestamp (plus the Random used for key picks). Algorithm
 * settings are re-read from the config on each call, so each method checks them before using key
 * material. Key indexes are treated as wrapping after 9999, and findCyclicStartIndex and
 * isNewerKeyIndex both handle that.
 */
package com.galtenex.am.dp.api;

import com.galtenex.encryption.ByteUtils;
import com.galtenex.encryption.CryptoUtil;
import com.galtenex.encryption.TextCodec;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class DataProtector {
    /**
     * Kept so every crypto method can re-read integrityCheckAlgo, symmetricAlgo,
     * symmetricKeyLength and the feature flags at call time; getConfig hands out this same object.
     */
    private DPClientConfig config;
    /**
     * Metadata for every configured key, active or not, by index; entries have their private key
     * text blanked by the constructor.
     */
    private Map<Integer, KeyMetaData> keyMetaDataByIndex;
    /**
     * Only indexes whose metadata carried a non-blank private key string appear here, so a lookup
     * for any other index yields null.
     */
    private Map<Integer, Key> privateKeys;
    private Map<Integer, Key> publicKeys;
    /**
     * The active indexes are held twice: this set serves contains checks in getKeyMetaData, and
     * the list below serves positional random picks.
     */
    private Set<Integer> activeKeyIndexSet;
    private List<Integer> activeKeyIndexes;
    private Random random;
    /**
     * AtomicLong lets refreshLastUpdateTime and getLastUpdateTime run on different threads without
     * a lock.
     */
    private AtomicLong lastUpdateTime;
    /**
     * Newest key index as computed once by findCyclicStartIndex; isNewerKeyIndex compares against
     * it.
     */
    private int cyclicStartIndex;
    private final boolean smCryptoAvailable;
    private static final int maxKeyIndex = 9999;
    /**
     * Two indexes more than 100 apart are treated as belonging to different runs, and distances of
     * up to 100 across the 9999 boundary count as adjacent.
     */
    private static final int indexGap = 100;

    public DataProtector(DPClientConfig clientConfig) {
        this.config = clientConfig;
        this.smCryptoAvailable = SmProviderLoader.registerSm4Provider();
        String integrityCheckAlgo = clientConfig.getString("integrityCheckAlgo");
        String symmetricAlgo = clientConfig.getString("symmetricAlgo");
        String asymmetricAlgo = clientConfig.getString("asymmetricAlgo");
        // Fails with IllegalArgumentException before any key is parsed when SM4, SM3 or SM2 is
        // configured but the SM provider could not be registered.
        if (!this.smCryptoAvailable && ("SM4".equals(symmetricAlgo) || "SM3".equals(integrityCheckAlgo) || "SM2".equals(asymmetricAlgo))) {
            throw new IllegalArgumentException("SM algorithm is specified, but SM Crypto library cannot be found");
        }
        this.activeKeyIndexSet = Collections.unmodifiableSet(new HashSet<>(toIntegerList(clientConfig.getActiveKeyIndexes())));
        this.activeKeyIndexes = Collections.unmodifiableList(toIntegerList(clientConfig.getActiveKeyIndexes()));
        this.random = new Random();
        Map<Integer, KeyMetaData> keyMetaDataMap = new HashMap<>();
        Map<Integer, Key> privateKeyMap = new HashMap<>();
        Map<Integer, Key> publicKeyMap = new HashMap<>();
        int[] keyIndexes = new int[clientConfig.getAsymKeys().length];
        int index = 0;

        for (KeyMetaData keyMetaData : clientConfig.getAsymKeys()) {
            // Every configured index is collected, including those with no key strings and any
            // duplicates; a duplicate index overwrites the earlier map entries but stays twice in
            // this array.
            keyIndexes[index++] = keyMetaData.getIndex();
            keyMetaDataMap.put(keyMetaData.getIndex(), keyMetaData);
            if (keyMetaData.getPrivateKey() != null && keyMetaData.getPrivateKey().trim().length() > 0) {
                privateKeyMap.put(keyMetaData.getIndex(), parsePrivateKey(keyMetaData.getPrivateKey()));
                // The private key text is blanked only after parsing succeeds, so metadata later
                // returned by getKeyMetaData or pickActiveKeyMetaData no longer carries it.
                keyMetaData.setPrivateKey("");
            }

            if (keyMetaData.getPublicKey() != null && keyMetaData.getPublicKey().trim().length() > 0) {
                publicKeyMap.put(keyMetaData.getIndex(), parsePublicKey(keyMetaData.getPublicKey()));
            }
        }

        this.keyMetaDataByIndex = Collections.unmodifiableMap(keyMetaDataMap);
        this.privateKeys = Collections.unmodifiableMap(privateKeyMap);
        this.publicKeys = Collections.unmodifiableMap(publicKeyMap);
        this.lastUpdateTime = new AtomicLong(System.currentTimeMillis());
        // An empty key list leaves findCyclicStartIndex with an empty run, whose getLast throws
        // NoSuchElementException, so construction fails.
        this.cyclicStartIndex = findCyclicStartIndex(keyIndexes);
    }

    // Key indexes wrap around after 9999, so indexes near the start count as newer than those near the end.
    boolean isNewerKeyIndex(int keyIndex) {
        // With cyclicStartIndex 20 and keyIndex 9950, the key is from before the wrap and counts
        // as older. With cyclicStartIndex 9950 and keyIndex 5, the key comes after the wrap and
        // counts as newer. Every other case is a plain numeric comparison, with 9899 as the edge
        // of the top zone.
        if (this.cyclicStartIndex < indexGap && keyIndex > maxKeyIndex - indexGap) {
            return false;
        } else if (keyIndex < indexGap && this.cyclicStartIndex > maxKeyIndex - indexGap) {
            return true;
        } else {
            return keyIndex > this.cyclicStartIndex;
        }
    }

    /**
     * Expects two comma-separated hex fields decoded as unsigned integers; RSAPrivateKeySpec takes
     * them as modulus and private exponent. Without a comma, parts[1] throws, and that is wrapped
     * like any other parse failure.
     */
    static Key parsePrivateKey(String encoded) {
        try {
            String[] parts = encoded.split(",", 2);
            BigInteger p = new BigInteger(1, TextCodec.hexDecodeString(parts[0]));
            BigInteger q = new BigInteger(1, TextCodec.hexDecodeString(parts[1]));
            KeySpec keySpec = new RSAPrivateKeySpec(p, q);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to restore private key", e);
        }
    }

    /**
     * Same "hex,hex" form as parsePrivateKey, read as modulus then public exponent.
     */
    static Key parsePublicKey(String encoded) {
        try {
            String[] parts = encoded.split(",", 2);
            BigInteger n = new BigInteger(1, TextCodec.hexDecodeString(parts[0]));
            BigInteger e = new BigInteger(1, TextCodec.hexDecodeString(parts[1]));
            KeySpec keySpec = new RSAPublicKeySpec(n, e);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception ex) {
            throw new DataProtectionException("Failed to restore private key", ex);
        }
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime.longValue();
    }

    /**
     * Only stores the current time; what the timestamp governs is up to the callers of
     * getLastUpdateTime.
     */
    public void refreshLastUpdateTime() {
        this.lastUpdateTime.set(System.currentTimeMillis());
    }

    public DPClientConfig getConfig() {
        return this.config;
    }

    /**
     * Returns null for an unknown index. Expiry is enforced only for non-active keys, so an active
     * key is returned even past its expiry time.
     */
    public KeyMetaData getKeyMetaData(int keyIndex) {
        KeyMetaData keyMetaData = this.keyMetaDataByIndex.get(keyIndex);
        if (keyMetaData != null && !this.activeKeyIndexSet.contains(keyIndex) && keyMetaData.getExpiryTime() < System.currentTimeMillis()) {
            throw new DataProtectionException.OperationException("Key has expired");
        } else {
            return keyMetaData;
        }
    }

    public boolean hasPrivateKey(int keyIndex) {
        return this.privateKeys.containsKey(keyIndex);
    }

    public KeyMetaData pickActiveKeyMetaData() {
        // Up to three random draws, because a drawn active index may have no metadata
        // (getKeyMetaData returns null). An empty active set makes nextInt throw
        // IllegalArgumentException before the loop's own exception is reached.
        for(int i = 0; i < 3; ++i) {
            int randomIndex = this.random.nextInt(this.activeKeyIndexSet.size());
            KeyMetaData keyMetaData = this.getKeyMetaData(this.activeKeyIndexes.get(randomIndex));
            if (keyMetaData != null) {
                return keyMetaData;
            }
        }

        throw new DataProtectionException("Failed to get active public key, activeKeys=" + this.activeKeyIndexes + ", keys=" + (this.keyMetaDataByIndex != null ? this.keyMetaDataByIndex.keySet() : "null"));
    }

    /**
     * The config length is in bytes and the result is hex, so 16 bytes give a 32-character token.
     * A fresh SHA1PRNG instance is created on each call.
     */
    public String generateRandomToken() {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] bytes = new byte[this.config.getRandomNumberLength()];
            random.nextBytes(bytes);
            return TextCodec.hexEncodeToString(bytes);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to get secure random number, msg=" + e.getMessage(), e);
        }
    }

    /**
     * Accepts only this combination: integrity check on and HMAC-based, symmetric cipher on and
     * AES-based, and a positive symmetric key length. The token is passed on as raw bytes. A
     * missing private key is passed as null.
     */
    public DecryptingInputStream decryptStream(InputStream inputStream, KeyMetaData keyMetaData, String randomToken) throws IOException {
        Key privateKey = this.privateKeys.get(keyMetaData.getIndex());

        try {
            String integrityCheckAlgo = this.config.getString("integrityCheckAlgo");
            boolean hasIntegrityCheck = this.config.getboolean("hasIntegrityCheck");
            if (!hasIntegrityCheck) {
                throw new DataProtectionException("Module's integrity check must be enabled to support stream encryption/decryption");
            } else if (integrityCheckAlgo != null && integrityCheckAlgo.startsWith("Hmac")) {
                boolean useSymmetricCipher = this.config.getboolean("useSymmetricCipher");
                String symmetricAlgo = this.config.getString("symmetricAlgo");
                int symmetricKeyLength = this.config.getint("symmetricKeyLength");
                if (!useSymmetricCipher) {
                    throw new DataProtectionException("Module's symmetric cipher must be enabled to support stream encryption/decryption");
                } else if (symmetricAlgo != null && symmetricAlgo.startsWith("AES")) {
                    if (symmetricKeyLength <= 0) {
                        throw new DataProtectionException("Module's symmetric key length, " + symmetricKeyLength + ", is invalid");
                    } else {
                        // The transformation is fixed to AES/CBC/Pkcs5Padding whatever follows
                        // "AES" in symmetricAlgo.
                        return new DecryptingInputStream(inputStream, TextCodec.hexDecodeString(randomToken), symmetricKeyLength, (RSAPrivateKey)privateKey, "AES/CBC/Pkcs5Padding", integrityCheckAlgo);
                    }
                } else {
                    throw new DataProtectionException("Module's symmetric cipher algorithm, " + symmetricAlgo + ", is not supported for stream encryption/decryption");
                }
            } else {
                throw new DataProtectionException("Module's integrity check algorithm, " + integrityCheckAlgo + ", is not supported for stream encryption/decryption");
            }
        } catch (Exception e) {
            // Every failure, including this method's own DataProtectionExceptions, is wrapped once
            // more, so callers find the specific message in the cause.
            throw new DataProtectionException(e);
        }
    }

    /**
     * Format 00 is colon-separated hex: the first field goes into CryptoUtil.decrypt's last
     * argument and the second is the RSA-OAEP ciphertext. The decrypted block is plaintext, then a
     * 32-byte SHA-256 of the plaintext, then the random token bytes.
     */
    private byte[] decryptFormat00(Key privateKey, String ciphertext, String randomToken) {
        String[] parts = ciphertext.split(":", 0);
        // split with limit 0 drops trailing empty fields. The field count must be even and at
        // least two, but only the first two fields are read.
        if (parts.length >= 2 && parts.length % 2 == 0) {
            String integrityCheckAlgo = this.config.getString("integrityCheckAlgo");

            try {
                byte[] encryptedT2 = CryptoUtil.decrypt(privateKey, TextCodec.hexDecode(TextCodec.toUtf8Bytes(parts[1])), "RSA/ECB/OAEPWithSHA1AndMGF1Padding", null, TextCodec.hexDecode(TextCodec.toUtf8Bytes(parts[0])));
                byte[] t3Tmp = TextCodec.hexDecode(TextCodec.toUtf8Bytes(randomToken));
                byte[] t3 = new byte[t3Tmp.length];
                // Rejects blocks shorter than the token so the tail copy below cannot run out of
                // range.
                if (encryptedT2.length - t3.length < 0) {
                    throw new DataProtectionException.SessionKeyException("random numbers comparison fails: invalid length");
                } else {
                    byte[] t2 = new byte[encryptedT2.length - t3.length];

                    // The token sits at the very end: with an 80-byte block and a 16-byte token,
                    // t3 takes bytes 64 to 79 and t2 the first 64.
                    System.arraycopy(encryptedT2, t2.length, t3, 0, t3.length);

                    if (!Arrays.equals(t3Tmp, t3)) {
                        throw new DataProtectionException.SessionKeyException("random numbers comparison fails");
                    } else {
                        System.arraycopy(encryptedT2, 0, t2, 0, t2.length);

                        byte[] decryptedText;
                        // Only SHA-256 is accepted for this format; the 32-byte checks below
                        // depend on that digest size.
                        if (!"SHA-256".equals(integrityCheckAlgo)) {
                            throw new DataProtectionException("Unsupported hash algorithm: " + integrityCheckAlgo);
                        } else if (t2.length - 32 < 0) {
                            throw new DataProtectionException.CipherException("hash comparison fails: invalid length");
                        } else {
                            byte[] expectedHash = new byte[32];
                            decryptedText = new byte[t2.length - expectedHash.length];
                            // Splits t2 into plaintext and trailing hash: a 64-byte t2 gives 32
                            // bytes of plaintext and the 32-byte expected hash.
                            System.arraycopy(t2, 0, decryptedText, 0, decryptedText.length);
                            System.arraycopy(t2, decryptedText.length, expectedHash, 0, expectedHash.length);
                            byte[] actualHash;
                            try {
                                actualHash = CryptoUtil.hash("SHA-256", decryptedText);
                            } catch (Exception e) {
                                throw new DataProtectionException("Exception occured when hashing", e);
                            }

                            if (!Arrays.equals(actualHash, expectedHash)) {
                                throw new DataProtectionException.CipherException("hash comparison fails");
                            } else {
                                return decryptedText;
                            }
                        }
                    }
                }
            } catch (DataProtectionException e) {
                // Rethrown as is so the SessionKeyException and CipherException subtypes reach the
                // caller instead of the generic wrapper below.
                throw e;
            } catch (Exception e) {
                throw new DataProtectionException("Failed to decrypt (hash)", e);
            }
        } else {
            throw new DataProtectionException("ciphertext format is not recognized (expect format 00)");
        }
    }

    /**
     * Learns the key size by generating and discarding a default key for the algorithm, so the
     * answer depends on the installed provider's default.
     */
    private int getHmacKeyLength(String hmacAlgo) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(hmacAlgo);
            SecretKey key = keyGenerator.generateKey();
            return key.getEncoded().length;
        } catch (NoSuchAlgorithmException e) {
            throw new DataProtectionException("Invalid HMAC algorithm: " + hmacAlgo, e);
        }
    }

    /**
     * Formats 01 and 02 are one hex string. After the format byte come a 1-byte length, that many
     * bytes t1, a 2-byte length, that many bytes of RSA-OAEP ciphertext t2, and then the symmetric
     * ciphertext, which runs to the end.
     */
    private byte[] decryptFormat01Or02(Key privateKey, String ciphertext, String randomToken) {
        String integrityCheckAlgo = this.config.getString("integrityCheckAlgo");
        String symmetricAlgo = this.config.getString("symmetricAlgo");
        int symmetricKeyLength = this.config.getint("symmetricKeyLength");
        byte[] rawCiphertext;
        try {
            rawCiphertext = TextCodec.hexDecodeString(ciphertext);
            // An empty decode makes rawCiphertext[0] throw. That, and any hex error, surfaces as
            // the "expect format 02" message; a wrong first byte keeps its own message.
            if (rawCiphertext[0] != 1 && rawCiphertext[0] != 2) {
                throw new DataProtectionException("Invalid ciphertext format (expect format 01 or 02), format=" + TextCodec.hexEncodeToString(new byte[]{rawCiphertext[0]}));
            }
        } catch (DataProtectionException e) {
            throw e;
        } catch (Exception e) {
            throw new DataProtectionException("ciphertext format is not recognized (expect format 02)", e);
        }

        int offset = 1;
        // These header reads run outside any try here; their exceptions reach decrypt, which wraps
        // them as "Failed to decrypt".
        int t1Length = ByteUtils.bytesToInt(ByteUtils.copyRange(rawCiphertext, offset++, 1));
        byte[] t1 = ByteUtils.copyRange(rawCiphertext, offset, t1Length);
        offset += t1Length;
        int t2Length = ByteUtils.bytesToInt(ByteUtils.copyRange(rawCiphertext, offset, 2));
        offset += 2;
        byte[] t2 = ByteUtils.copyRange(rawCiphertext, offset, t2Length);
        offset += t2Length;

        try {
            byte[] symKeysAndOthers = CryptoUtil.decrypt(privateKey, t2, "RSA/ECB/OAEPWithSHA1AndMGF1Padding", null, t1);
            boolean isAES = "AES".equals(symmetricAlgo);
            boolean isSM4 = "SM4".equals(symmetricAlgo);
            if (!isAES && !isSM4) {
                throw new DataProtectionException("Unsupported symmetric algorithm: " + symmetricAlgo);
            } else {
                byte[] t3Tmp = TextCodec.hexDecode(TextCodec.toUtf8Bytes(randomToken));
                // The integrity field gets whatever the block has left. With a 128-bit key (16
                // bytes), a 16-byte token, the 16-byte IV and an 80-byte block: 80 - 16 - 16 - 16
                // = 32 bytes.
                int z1Length = symKeysAndOthers.length - symmetricKeyLength / 8 - t3Tmp.length - 16;
                if (z1Length <= 0) {
                    throw new DataProtectionException("Unexpected data integrity length: too short");
                } else {
                    // Decrypted block layout: symmetric key | integrity value | random token | IV
                    byte[][] symSplit = ByteUtils.split(symKeysAndOthers, 0, symmetricKeyLength / 8, z1Length, t3Tmp.length, 16);
                    // Everything after t2 is the symmetric ciphertext, possibly followed by an
                    // HMAC tag.
                    byte[] encryptedData = ByteUtils.copyRange(rawCiphertext, offset, rawCiphertext.length - offset);
                    if (!Arrays.equals(t3Tmp, symSplit[2])) {
                        throw new DataProtectionException.SessionKeyException("random numbers comparison fails");
                    } else {
                        if ("SHA-256".equals(integrityCheckAlgo)) {
                            if (symSplit[1].length != 32) {
                                throw new DataProtectionException.CipherException("hash comparison fails: invalid length");
                            }

                            // For SHA-256 the integrity field must be a 32-byte digest over the IV
                            // and the ciphertext, checked before any symmetric decryption.
                            if (!Arrays.equals(CryptoUtil.hashParts("SHA-256", symSplit[3], encryptedData), symSplit[1])) {
                                throw new DataProtectionException.CipherException("hash comparison fails");
                            }
                        } else {
                            if (!"SM3".equals(integrityCheckAlgo)) {
                                Mac mac;
                                // In the HMAC branch the integrity field is not a digest but the
                                // HMAC key itself, so its length must match the algorithm's key
                                // size.
                                if (!integrityCheckAlgo.startsWith("HmacSHA")) {
                                    throw new DataProtectionException("Unsupported hash algorithm: " + integrityCheckAlgo);
                                }

                                if (symSplit[1].length != this.getHmacKeyLength(integrityCheckAlgo)) {
                                    throw new DataProtectionException.CipherException("hash comparison fails: invalid length");
                                }

                                try {
                                    Key hmacKey = CryptoUtil.createKey(symSplit[1], integrityCheckAlgo, null);
                                    mac = Mac.getInstance(integrityCheckAlgo);
                                    mac.init(hmacKey);
                                } catch (Exception e) {
                                    throw new DataProtectionException("Exception occured when creating MAC instance", e);
                                }

                                // The last getMacLength bytes of the data are the tag. The tag is
                                // computed over the IV followed by the remaining ciphertext.
                                byte[][] hmacSplit = ByteUtils.split(encryptedData, 0, encryptedData.length - mac.getMacLength(), mac.getMacLength());
                                mac.update(symSplit[3]);
                                if (!Arrays.equals(mac.doFinal(hmacSplit[0]), hmacSplit[1])) {
                                    throw new DataProtectionException.CipherException("HMAC comparison fails");
                                }

                                // The tag is stripped so only the true ciphertext goes to the
                                // symmetric decryption below.
                                encryptedData = hmacSplit[0];
                            } else {
                                if (symSplit[1].length != 32) {
                                    throw new DataProtectionException.CipherException("hash comparison fails: invalid length");
                                }

                                if (!Arrays.equals(CryptoUtil.hashParts("SM3", symSplit[3], encryptedData), symSplit[1])) {
                                    throw new DataProtectionException.CipherException("hash comparison fails");
                                }
                            }
                        }

                        byte[] decryptedData;
                        if (isAES) {
                            // AES uses the recovered key and the 16-byte IV from the RSA block;
                            // SM4 gets the same two inputs through Sm4Cipher.
                            Key symKey = CryptoUtil.createKey(symSplit[0], symmetricAlgo, null);
                            decryptedData = CryptoUtil.decrypt(symKey, encryptedData, "AES/CBC/Pkcs5Padding", null, symSplit[3]);
                        } else {
                            decryptedData = Sm4Cipher.decrypt(symSplit[0], encryptedData, symSplit[3]);
                        }

                        return decryptedData;
                    }
                }
            }
        } catch (DataProtectionException e) {
            throw e;
        } catch (Exception e) {
            throw new DataProtectionException("Failed to decrypt (sym hash)", e);
        }
    }

    /**
     * Picks the format from the config flags: integrity check without symmetric cipher means
     * format 00, both on means format 01/02, and anything else is rejected. A null keyMetaData
     * surfaces as a wrapped "Failed to decrypt".
     */
    public byte[] decrypt(String ciphertext, KeyMetaData keyMetaData, String randomToken) {
        try {
            boolean hasIntegrityCheck = this.config.getboolean("hasIntegrityCheck");
            boolean useSymmetricCipher = this.config.getboolean("useSymmetricCipher");
            Key privateKey = this.privateKeys.get(keyMetaData.getIndex());
            if (hasIntegrityCheck && !useSymmetricCipher) {
                return this.decryptFormat00(privateKey, ciphertext, randomToken);
            } else if (hasIntegrityCheck && useSymmetricCipher) {
                return this.decryptFormat01Or02(privateKey, ciphertext, randomToken);
            } else {
                throw new DataProtectionException("Unsupported configuration: hasIntegrityCheck=" + hasIntegrityCheck + ", useSymmetricCipher=" + useSymmetricCipher);
            }
        } catch (DataProtectionException e) {
            throw e;
        } catch (Exception e) {
            throw new DataProtectionException("Failed to decrypt", e);
        }
    }

    /**
     * Output is the random IV followed by AES-CBC ciphertext of the cookie map as a JSON object in
     * UTF-8.
     */
    public byte[] encryptCookies(Map<String, String> cookieMap, byte[] secretKey) {
        try {
            JSONObject jsonToBeEncrypted = new JSONObject();
            for (Entry<String, String> entry : cookieMap.entrySet()) {
                jsonToBeEncrypted.put(entry.getKey(), entry.getValue());
            }

            byte[] t1 = TextCodec.toUtf8Bytes(jsonToBeEncrypted.toString());
            // The caller's key is replaced by CryptoUtil's derived bytes before the password is
            // built.
            secretKey = CryptoUtil.deriveKeyBytes(secretKey);
            // Placeholder for the 32-byte mask combined with the derived key bytes
            byte[] passwordBytes = ByteUtils.xorRange(secretKey, 0, new byte[32], 0, 20);
            // The combined bytes become a Base64 string because PBEKeySpec takes the password as
            // characters.
            String password = TextCodec.base64EncodeToString(passwordBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/Pkcs5Padding");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // AES has a 16-byte block, so the IV is 16 bytes. It also serves as the PBKDF2 salt
            // below, so the reader needs only the IV to rebuild both.
            byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // PBKDF2-HMAC-SHA1 with 10000 iterations yields a 128-bit AES key.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), iv, 10000, 128);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv, 0, cipher.getBlockSize()));
            byte[] t2 = cipher.doFinal(t1);
            return ByteUtils.concat(iv, t2);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to encrypt cookies", e);
        }
    }

    /**
     * Output: format byte 32, the key index in 2 bytes (9999 fits in 65535), the length of t1 in 1
     * byte, 20 random bytes t1, then RSA-OAEP ciphertext of the session key followed by its
     * SHA-256 digest. unwrapSessionKey reads exactly this layout.
     */
    public byte[] wrapSessionKey(KeyMetaData keyMetaData, byte[] sessionKey) {
        try {
            Key publicKey = this.publicKeys.get(keyMetaData.getIndex());
            byte[] iByte = ByteUtils.intToBytes(keyMetaData.getIndex(), 2);
            byte[] t1 = CryptoUtil.randomBytes(20);
            byte[] pByte = ByteUtils.intToBytes(t1.length, 1);
            byte[] filler = CryptoUtil.hash("SHA-256", sessionKey);
            byte[] t2 = CryptoUtil.encrypt(publicKey, ByteUtils.concat(sessionKey, filler), "RSA/ECB/OAEPWithSHA1AndMGF1Padding", null, t1);
            return ByteUtils.concat(new byte[]{32}, iByte, pByte, t1, t2);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to wrap session key", e);
        }
    }

    /**
     * Reverses wrapSessionKey. The key index comes from the header, not from the caller, so any
     * loaded private key can be selected. The OAEP output must end in the SHA-256 of the bytes
     * before it.
     */
    public byte[] unwrapSessionKey(byte[] wrappedKey) {
        try {
            if (wrappedKey[0] != 32) {
                throw new DataProtectionException("Invalid wrapped key format (expect format 20), format=" + TextCodec.hexEncodeToString(new byte[]{wrappedKey[0]}));
            } else {
                // Reads 2 bytes of key index at offset 1 and a 1-byte t1 length at offset 3; t1
                // therefore starts at offset 4.
                byte[][] headerFields = ByteUtils.split(wrappedKey, 1, 2, 1);
                int keyIndex = ByteUtils.bytesToInt(headerFields[0]);
                Key privateKey = this.privateKeys.get(keyIndex);
                if (privateKey == null) {
                    throw new DataProtectionException.InputException("Key with index " + keyIndex + " cannot be found");
                } else {
                    int t1Length = ByteUtils.bytesToInt(headerFields[1]);
                    byte[] t1 = ByteUtils.copyRange(wrappedKey, 4, t1Length);
                    // The rest after the header and t1 is the RSA ciphertext: with a 20-byte t1 it
                    // starts at offset 24.
                    byte[] t2 = ByteUtils.copyRange(wrappedKey, 4 + t1Length, wrappedKey.length - (4 + t1Length));
                    byte[] sessionKeyAndHash = CryptoUtil.decrypt(privateKey, t2, "RSA/ECB/OAEPWithSHA1AndMGF1Padding", null, t1);
                    byte[] sessionKey = ByteUtils.copyRange(sessionKeyAndHash, 0, sessionKeyAndHash.length - 32);
                    byte[] expectedHash = ByteUtils.copyRange(sessionKeyAndHash, sessionKeyAndHash.length - 32, 32);
                    byte[] realFiller = CryptoUtil.hash("SHA-256", sessionKey);
                    if (!Arrays.equals(expectedHash, realFiller)) {
                        throw new DataProtectionException.CipherException("hash comparison fails");
                    } else {
                        return sessionKey;
                    }
                }
            }
        } catch (Exception e) {
            throw new DataProtectionException("Failed to unwrap session key", e);
        }
    }

    /**
     * Output: format byte 16, a 16-byte IV, a 16-byte salt, then the ciphertext of the data
     * followed by hash(salt, data). decryptWithSessionKey expects this layout.
     */
    public byte[] encryptWithSessionKey(byte[] sessionKey, byte[] data) {
        try {
            String integrityCheckAlgo = this.config.getString("integrityCheckAlgo");
            String symmetricAlgo = this.config.getString("symmetricAlgo");
            // The guard admits any AES-prefixed name, but the branch below matches only exactly
            // "AES". Another AES-prefixed value reaches the SM4 check and is rejected as
            // unsupported.
            if (symmetricAlgo != null && (symmetricAlgo.startsWith("AES") || "SM4".equals(symmetricAlgo))) {
                byte[] salt;
                byte[] hash;
                // Both SHA-256 and SM3 give 32-byte digests, which decryptWithSessionKey relies on
                // when it strips the last 32 bytes.
                if ("SHA-256".equals(integrityCheckAlgo)) {
                    salt = CryptoUtil.randomBytes(16);
                    hash = CryptoUtil.hashParts("SHA-256", salt, data);
                } else {
                    if (!"SM3".equals(integrityCheckAlgo)) {
                        throw new DataProtectionException("Unsupported hash algorithm: " + integrityCheckAlgo);
                    }

                    salt = CryptoUtil.randomBytes(16);
                    hash = CryptoUtil.hashParts("SM3", salt, data);
                }

                byte[] iv;
                byte[] encryptedData;
                if ("AES".equals(symmetricAlgo)) {
                    Key k = CryptoUtil.createKey(sessionKey, "AES", null);
                    iv = CryptoUtil.randomBytes(16);
                    // The digest is appended before encryption, so it is protected by the cipher
                    // and checked only after decryption.
                    encryptedData = CryptoUtil.encrypt(k, ByteUtils.concat(data, hash), "AES/CBC/Pkcs5Padding", null, iv);
                } else {
                    if (!"SM4".equals(symmetricAlgo)) {
                        throw new DataProtectionException("Unsupported symmetric algorithm: " + symmetricAlgo);
                    }

                    iv = CryptoUtil.randomBytes(16);
                    encryptedData = Sm4Cipher.encrypt(sessionKey, ByteUtils.concat(data, hash), iv);
                }

                return ByteUtils.concat(new byte[]{16}, iv, salt, encryptedData);
            } else {
                throw new DataProtectionException("Module's symmetric cipher algorithm, " + symmetricAlgo + ", is not supported for stream encryption/decryption");
            }
        } catch (Exception e) {
            throw new DataProtectionException("Failed to encrypt using session key", e);
        }
    }

    /**
     * Reverses encryptWithSessionKey: it decrypts first, then checks that the trailing 32 bytes
     * equal the hash over the salt and the recovered data.
     */
    public byte[] decryptWithSessionKey(byte[] sessionKey, byte[] wrappedData) {
        try {
            if (wrappedData[0] != 16) {
                throw new DataProtectionException("Invalid wrapped key format (expect format 10), format=" + TextCodec.hexEncodeToString(new byte[]{wrappedData[0]}));
            } else {
                String integrityCheckAlgo = this.config.getString("integrityCheckAlgo");
                String symmetricAlgo = this.config.getString("symmetricAlgo");
                if (symmetricAlgo != null && (symmetricAlgo.startsWith("AES") || "SM4".equals(symmetricAlgo))) {
                    // The header is 1 + 16 + 16 = 33 bytes, so for a 97-byte input the ciphertext
                    // is the final 64 bytes.
                    byte[][] wrappedSplit = ByteUtils.split(wrappedData, 1, 16, 16, wrappedData.length - 33);
                    byte[] decryptedWithPadding;
                    if ("AES".equals(symmetricAlgo)) {
                        Key k = CryptoUtil.createKey(sessionKey, "AES", null);
                        decryptedWithPadding = CryptoUtil.decrypt(k, wrappedSplit[2], "AES/CBC/Pkcs5Padding", null, wrappedSplit[0]);
                    } else {
                        if (!"SM4".equals(symmetricAlgo)) {
                            throw new DataProtectionException("Unsupported symmetric algorithm: " + symmetricAlgo);
                        }

                        // The SM4 provider is registered again here even though the constructor
                        // already tried, and its absence fails this call.
                        if (!SmProviderLoader.registerSm4Provider()) {
                            throw new DataProtectionException("SM Crypto library cannot be found");
                        }

                        decryptedWithPadding = Sm4Cipher.decrypt(sessionKey, wrappedSplit[2], wrappedSplit[0]);
                    }

                    if (!"SHA-256".equals(integrityCheckAlgo) && !"SM3".equals(integrityCheckAlgo)) {
                        throw new DataProtectionException("Unsupported hash algorithm: " + integrityCheckAlgo);
                    } else {
                        // Decryption output shorter than 32 bytes leaves no room for the digest;
                        // the hash comparison below decides whether the data is accepted.
                        byte[] decryptedText = ByteUtils.copyRange(decryptedWithPadding, 0, decryptedWithPadding.length - 32);
                        byte[] expectedHash = ByteUtils.copyRange(decryptedWithPadding, decryptedWithPadding.length - 32, 32);
                        byte[] realFiller = CryptoUtil.hashParts(integrityCheckAlgo, wrappedSplit[1], decryptedText);
                        if (!Arrays.equals(expectedHash, realFiller)) {
                            throw new DataProtectionException.CipherException("hash comparison fails");
                        } else {
                            return decryptedText;
                        }
                    }
                } else {
                    throw new DataProtectionException("Module's symmetric cipher algorithm, " + symmetricAlgo + ", is not supported for stream encryption/decryption");
                }
            }
        } catch (Exception e) {
            throw new DataProtectionException("Failed to encrypt using session key", e);
        }
    }

    // Groups sorted indexes into runs (gaps over 100 start a new run) and picks the newest index,
    // treating a run at the top of the range followed by one at the bottom as wrapped around.
    private static int findCyclicStartIndex(int[] keyIndexes) {
        // Sorts the array in place, so the caller's array order changes.
        Arrays.sort(keyIndexes);
        LinkedList<LinkedList<Integer>> consecutiveIndexLists = new LinkedList<>();
        LinkedList<Integer> currentList = new LinkedList<>();
        consecutiveIndexLists.add(currentList);
        int prevIndex = -1;

        for (int index : keyIndexes) {
            // prevIndex -1 marks the first element, which starts the first run without a gap test.
            if (prevIndex < 0) {
                prevIndex = index;
                currentList.add(index);
            } else {
                if (index - prevIndex > indexGap) {
                    currentList = new LinkedList<>();
                    consecutiveIndexLists.add(currentList);
                }

                currentList.add(index);
                prevIndex = index;
            }
        }

        // With several runs only the first and last matter. Example: {3, 10, 9950, 9990} makes
        // runs [3,10] and [9950,9990]; 9999 - 9990 + 3 = 12 <= 100, so the wrap is assumed and 10
        // is returned.
        if (consecutiveIndexLists.size() > 1) {
            LinkedList<Integer> lastConsecutiveIndexes = consecutiveIndexLists.getLast();
            LinkedList<Integer> firstConsecutiveIndexes = consecutiveIndexLists.getFirst();
            int firstIndex = firstConsecutiveIndexes.getFirst();
            // Without a wrap, for example {5, 500}, 9999 - 500 + 5 = 9504 > 100, so the highest
            // index, 500, is returned.
            return maxKeyIndex - lastConsecutiveIndexes.getLast() + firstIndex <= indexGap ? firstConsecutiveIndexes.getLast() : lastConsecutiveIndexes.getLast();
        } else {
            // A single run yields its largest index. An empty input leaves this run empty, so
            // getLast throws.
            return consecutiveIndexLists.getLast().getLast();
        }
    }

    /**
     * Boxes each value in order, keeping duplicates, for use in the List and Set built by the
     * constructor.
     */
    static List<Integer> toIntegerList(int[] array) {
        List<Integer> result = new ArrayList<>(array.length);

        for (int i : array) {
            result.add(i);
        }

        return result;
    }
}
