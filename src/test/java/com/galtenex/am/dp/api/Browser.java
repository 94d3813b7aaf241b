/*
 * Builds what a browser or uploader would send, from a module's DPParams, for tests to hand to the
 * service's decrypt methods. format00 puts the text, its SHA-256 digest and the session random
 * number in one RSA block. symmetric encrypts the payload under a fresh key and wraps that key,
 * the integrity value, the random number and the IV in the RSA block, while decryptCookies
 * reverses the cookie encryption of file-upload params. Every RSA block goes through rsa with OAEP
 * over SHA-1 and a fresh 20-byte label sent beside the ciphertext.
 */
package com.galtenex.am.dp.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.galtenex.am.xmlrpc.clientcore.DPParams;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Plays the browser and the uploader: encrypts with a module's DPParams in the layouts that
 * DataProtector and DecryptingInputStream read.
 */
final class Browser {

    static final HexFormat HEX = HexFormat.of();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    static int keyIndex(DPParams params) {
        return (Integer) params.get("keyIndex");
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] rsa(String publicKeyHex, byte[] label, byte[] block) throws Exception {
        String[] parts = publicKeyHex.split(",");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(parts[0], 16), new BigInteger(parts[1], 16)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        // The decrypting side needs the same label, so callers send it beside the output. OAEP
        // with SHA-1 takes at most the modulus length minus 42 bytes, e.g. 214 for a 2048-bit key.
        rsa.init(Cipher.ENCRYPT_MODE, key,
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
        return rsa.doFinal(block);
    }

    /** Format 00: LABEL:RSA(text | SHA-256(text) | random number), in hex. */
    static String format00(String publicKeyHex, String randomNumber, String text) throws Exception {
        byte[] data = text.getBytes(UTF_8);
        byte[] label = random(20);
        // Example: "x" with a 40-digit random number gives 1 + 32 + 20 = 53 bytes, well under the
        // 214-byte OAEP limit of a 2048-bit key.
        byte[] block = concat(data, MessageDigest.getInstance("SHA-256").digest(data), HEX.parseHex(randomNumber));
        return HEX.formatHex(label) + ":" + HEX.formatHex(rsa(publicKeyHex, label, block));
    }

    static String format00(DPParams params, String text) throws Exception {
        return format00((String) params.get("publicKey"), params.getRandomNumber(), text);
    }

    /**
     * Format 01/02, and the uploaded file (version 01 with HmacSHA*): VERSION | LEN | LABEL | LEN(2) |
     * RSA(key | integrity | random number | IV) | data [| HMAC(IV | data)]. The integrity value is
     * the HMAC key, or the digest of IV | data.
     */
    static byte[] symmetric(DPParams params, int version, String symmetricAlgo, int keyBits, String integrityAlgo,
            byte[] plaintext) throws Exception {
        // keyBits / 8 bytes, e.g. 16 for 128 bits or 32 for 256; the 16-byte IV matches the block
        // size of AES and SM4.
        byte[] key = random(keyBits / 8);
        byte[] iv = random(16);
        byte[] label = random(20);
        Cipher cipher = Cipher.getInstance(symmetricAlgo + "/CBC/PKCS5Padding", BC);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, symmetricAlgo), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(plaintext);
        byte[] integrity;
        // For an HMAC, the integrity value is a random 32-byte HMAC key and the tag over IV |
        // ciphertext is appended to data, so a HmacSHA256 result ends in 32 tag bytes. For a
        // digest, the digest itself is the integrity value and nothing is appended.
        if (integrityAlgo.startsWith("Hmac")) {
            integrity = random(32);
            Mac mac = Mac.getInstance(integrityAlgo);
            mac.init(new SecretKeySpec(integrity, integrityAlgo));
            mac.update(iv);
            data = concat(data, mac.doFinal(data));
        } else {
            MessageDigest digest = MessageDigest.getInstance(integrityAlgo, BC);
            digest.update(iv);
            integrity = digest.digest(data);
        }
        byte[] block = concat(key, integrity, HEX.parseHex(params.getRandomNumber()), iv);
        byte[] encryptedBlock = rsa((String) params.get("publicKey"), label, block);
        // Header: version byte, label length (20), the label, then the RSA block length in two
        // big-endian bytes, e.g. 256 for a 2048-bit key written as 0x01 0x00.
        return concat(new byte[] {(byte) version, (byte) label.length}, label,
                new byte[] {(byte) (encryptedBlock.length >> 8), (byte) encryptedBlock.length}, encryptedBlock, data);
    }

    /** The HMAC that the uploader hands on with a file: its last 32 bytes, in hex. */
    static String hmacOf(byte[] file) {
        // Only right for HmacSHA256 files, whose last 32 bytes are the appended tag; a file under
        // 32 bytes throws.
        return HEX.formatHex(Arrays.copyOfRange(file, file.length - 32, file.length));
    }

    /** What receives the upload does with "encryptedCookies": IV | AES/CBC under PBKDF2 of the random number. */
    static String decryptCookies(DPParams params) throws Exception {
        byte[] encrypted = HEX.parseHex((String) params.get("encryptedCookies"));
        // The first 16 bytes serve as both the AES IV and the PBKDF2 salt.
        byte[] iv = Arrays.copyOf(encrypted, 16);
        byte[] secret = MessageDigest.getInstance("SHA-1").digest(HEX.parseHex(params.getRandomNumber()));
        // The password is the Base64 text of the SHA-1 of the random number's bytes; 10000 PBKDF2
        // rounds give a 128-bit AES key.
        PBEKeySpec spec = new PBEKeySpec(Base64.getEncoder().encodeToString(secret).toCharArray(), iv, 10000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new String(aes(Cipher.DECRYPT_MODE, key, iv, Arrays.copyOfRange(encrypted, 16, encrypted.length)), UTF_8);
    }

    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
