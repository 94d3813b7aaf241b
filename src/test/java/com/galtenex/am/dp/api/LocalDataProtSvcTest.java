/*
 * Exercises the in-process data protection service end to end, with Browser producing the
 * ciphertexts a client would send. Three shared services are made once: hashOnly for format 00,
 * and aesSha256 and aesHmac for the symmetric formats with a digest or an HMAC; other tests build
 * their own from LiteDPClientConfig. Each test takes fresh DPParams and encrypts with their public
 * key and random number. It then checks that decrypt returns the plaintext or throws the expected
 * DataProtectionException subtype. The proxy argument is null throughout.
 */
package com.galtenex.am.dp.api;

import static com.galtenex.am.dp.api.Browser.HEX;
import static com.galtenex.am.dp.api.Browser.format00;
import static com.galtenex.am.dp.api.Browser.hmacOf;
import static com.galtenex.am.dp.api.Browser.keyIndex;
import static com.galtenex.am.dp.api.Browser.symmetric;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.DPParams;
import com.galtenex.encryption.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalDataProtSvcTest {

    static DataProtSvc hashOnly;
    static DataProtSvc aesSha256;
    static DataProtSvc aesHmac;

    @BeforeAll
    static void createServices() {
        hashOnly = DataProtSvcFactory.createSimpleLiteInstance(2);
        aesSha256 = DataProtSvcFactory.createSimpleLiteInstance(1, true, 128);
        aesHmac = DataProtSvcFactory.createSimpleLiteInstance(1, true, "AES", 128, "HmacSHA256");
    }

    static byte[] decryptFile(DataProtSvc svc, String module, byte[] file, DPParams params, String hmac) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drives the streaming decrypt, which writes plaintext to out and takes the HMAC hex as
        // its own argument.
        svc.decrypt(null, module, new ByteArrayInputStream(file), keyIndex(params), params.getRandomNumber(), hmac, out);
        return out.toByteArray();
    }

    /** A file that fails its HMAC check gives none of its plaintext to the output. */
    static void assertNothingWritten(DataProtSvc svc, ApiProxy proxy, String module, byte[] file, DPParams params,
            String hmac) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThrows(DataProtectionException.CipherException.class, () -> svc.decrypt(proxy, module,
                new ByteArrayInputStream(file), keyIndex(params), params.getRandomNumber(), hmac, out));
        // Checked after the exception: any byte in out would mean plaintext was streamed before
        // the HMAC check failed.
        assertEquals(0, out.size());
    }

    // format 00
    @Test
    void simpleServiceDecryptsWhatTheBrowserEncrypted() throws Exception {
        assertTrue(hashOnly instanceof DataProtSvcImpl);
        DPParams params = hashOnly.getDPParams(null, "data1");
        assertTrue(((String) params.get("publicKey")).matches("[0-9A-F]+,10001"));
        assertTrue(keyIndex(params) >= 0 && keyIndex(params) < 1000);
        // 40 hex digits are a 20-byte random number, which format00 appends to the RSA block.
        assertEquals(40, params.getRandomNumber().length());

        // The JSON array holds a non-ASCII character that is two bytes in UTF-8, so the string,
        // multi-value and hex forms must all agree on the encoding.
        PlainText text = hashOnly.decrypt(null, "data1", format00(params, "[\"a\",\"\u00e9\"]"), keyIndex(params),
                params.getRandomNumber());
        assertEquals("[\"a\",\"\u00e9\"]", text.getAsString());
        assertArrayEquals(new String[] {"a", "\u00e9"}, text.getAsMultiValues());
        // HEX writes lowercase, so the expected value is uppercased to match getAsHexBinString.
        assertEquals(HEX.formatHex("[\"a\",\"\u00e9\"]".getBytes(UTF_8)).toUpperCase(), text.getAsHexBinString());
        // "x" decrypts fine but is not a JSON array, so only getAsMultiValues fails.
        assertThrows(RuntimeException.class, () -> hashOnly.decrypt(null, "data1", format00(params, "x"),
                keyIndex(params), params.getRandomNumber()).getAsMultiValues());

        JSONObject cipherParams = new JSONObject(hashOnly.getBrowserCipherParams("data1"));
        // A hash-only module reports exactly three keys: hash, hashAlgo and symmetric.
        assertEquals(3, cipherParams.length());
        assertEquals("SHA-256", cipherParams.getString("hashAlgo"));
        assertTrue(cipherParams.getBoolean("hash"));
        assertFalse(cipherParams.getBoolean("symmetric"));
    }

    // format 01/02 with AES, SHA-256 or HmacSHA256
    @Test
    void simpleServiceDecryptsSymmetricFormats() throws Exception {
        for (DataProtSvc svc : new DataProtSvc[] {aesSha256, aesHmac}) {
            // The digest or HMAC name comes from the module itself, so each service gets the
            // integrity algorithm it expects.
            String hashAlgo = new JSONObject(svc.getBrowserCipherParams("data1")).getString("hashAlgo");
            for (int version : new int[] {1, 2}) {
                DPParams params = svc.getDPParams(null, "data1");
                // 300 bytes are 18 full AES blocks plus 12, so the last block takes 4 bytes of
                // padding.
                byte[] value = new byte[300];
                Arrays.fill(value, (byte) 'v');
                String cipher = HEX.formatHex(symmetric(params, version, "AES", 128, hashAlgo, value));
                PlainText text = svc.decrypt(null, "data1", cipher, keyIndex(params), params.getRandomNumber());
                assertArrayEquals(value, text.getAsBytes());
            }
        }
        JSONObject cipherParams = new JSONObject(aesHmac.getBrowserCipherParams("data1"));
        assertEquals("AES", cipherParams.getString("symmetricAlgo"));
        assertEquals(128, cipherParams.getInt("symmetricKeyLength"));
    }

    @Test
    void uploadedFileComesOutWhole() throws Exception {
        // Size 0 gives one block of pure padding, 5 a partial block, 16 an exact block followed by
        // a full padding block, and 1000 and 5000 many blocks.
        for (int size : new int[] {0, 5, 16, 1000, 5000}) {
            DPParams params = aesHmac.getDPParams(null, "data1");
            byte[] content = Browser.random(size);
            byte[] file = symmetric(params, 1, "AES", 128, "HmacSHA256", content);
            assertArrayEquals(content, decryptFile(aesHmac, "data1", file, params, hmacOf(file)), "size " + size);
        }

        // an upload read from the network may come a byte at a time
        DPParams params = aesHmac.getDPParams(null, "data1");
        byte[] file = symmetric(params, 1, "AES", 128, "HmacSHA256", "trickled".getBytes(UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The filter returns at most one byte per read, so the output is right only if decrypt
        // keeps reading on short reads.
        aesHmac.decrypt(null, "data1", new FilterInputStream(new ByteArrayInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }, keyIndex(params), params.getRandomNumber(), hmacOf(file), out);
        assertEquals("trickled", out.toString(UTF_8));
    }

    @Test
    void fileUploadParamsCarryEncryptedCookies() throws Exception {
        // The cookie map travels as JSON in encryptedCookies, encrypted under a key derived from
        // the random number, as decryptCookies shows.
        DPParams params = aesHmac.getDPParamsForFileUpload(null, "data1", Map.of("JSESSIONID", "abc123"));
        assertEquals("{\"JSESSIONID\":\"abc123\"}", Browser.decryptCookies(params));
        // A null cookie map is rejected with NullPointerException rather than treated as empty.
        assertThrows(NullPointerException.class, () -> aesHmac.getDPParamsForFileUpload(null, "data1", null));
    }

    @Test
    void liteInstanceServesEachModuleWithItsOwnSettingsAndKeys() throws Exception {
        LiteDPClientConfig names = new LiteDPClientConfig("names");
        // getDPParams later reports key index 10, so the index comes from the config given here.
        names.setAsymKeys(10, new KeyPair[] {CryptoUtil.generateKeyPair("RSA", 2048, "SHA1PRNG", null)});
        LiteDPClientConfig files = new LiteDPClientConfig("files");
        files.enableSymmetricCipher("AES", 256);
        files.enableIntegrityCheck("HmacSHA256");
        files.setAsymKeys(20, new KeyPair[] {CryptoUtil.generateKeyPair("RSA", 2048, "SHA1PRNG", null)});
        DataProtSvc svc = DataProtSvcFactory.createLiteInstance(new LiteDPClientConfig[] {names, files}, null);

        DPParams nameParams = svc.getDPParams(null, "names");
        assertEquals(10, keyIndex(nameParams));
        assertEquals("Ann", svc.decrypt(null, "names", format00(nameParams, "Ann"), 10, nameParams.getRandomNumber())
                .getAsString());

        DPParams fileParams = svc.getDPParamsForFileUpload(null, "files", Map.of("c", "1"));
        assertEquals(20, keyIndex(fileParams));
        assertEquals("{\"c\":\"1\"}", Browser.decryptCookies(fileParams));
        byte[] file = symmetric(fileParams, 1, "AES", 256, "HmacSHA256", "file".getBytes(UTF_8));
        assertArrayEquals("file".getBytes(UTF_8), decryptFile(svc, "files", file, fileParams, hmacOf(file)));
        // A wrong 32-byte tag must make decrypt fail before any plaintext reaches the output.
        assertNothingWritten(svc, null, "files", file, fileParams, "00".repeat(32));
        assertEquals(256, new JSONObject(svc.getBrowserCipherParams("files")).getInt("symmetricKeyLength"));
        assertFalse(new JSONObject(svc.getBrowserCipherParams("names")).getBoolean("symmetric"));

        // a key of one module is not a key of the other
        assertThrows(DataProtectionException.InputException.class,
                () -> svc.decrypt(null, "files", format00(nameParams, "Ann"), 10, nameParams.getRandomNumber()));
        // An unknown module makes getDPParams throw, but getBrowserCipherParams returns null.
        assertThrows(DataProtectionException.class, () -> svc.getDPParams(null, "unknown"));
        assertNull(svc.getBrowserCipherParams("unknown"));
    }

    @Test
    void smModuleDecryptsSm4WithSm3() throws Exception {
        DataProtSvc svc = DataProtSvcFactory.createSimpleLiteInstance(1, true, "SM4", 128, "SM3");
        DPParams params = svc.getDPParams(null, "data1");
        byte[] cipher = symmetric(params, 2, "SM4", 128, "SM3", "sm text".getBytes(UTF_8));
        assertEquals("sm text", svc.decrypt(null, "data1", HEX.formatHex(cipher), keyIndex(params),
                params.getRandomNumber()).getAsString());

        // Flipping a bit of the last byte alters the final ciphertext block; only a
        // CipherException is required, whether padding or the SM3 check catches it.
        cipher[cipher.length - 1] ^= 1;
        assertThrows(DataProtectionException.CipherException.class, () -> svc.decrypt(null, "data1",
                HEX.formatHex(cipher), keyIndex(params), params.getRandomNumber()));
    }

    @Test
    void decryptErrors() throws Exception {
        DPParams params = aesSha256.getDPParams(null, "data1");
        byte[] cipher = symmetric(params, 2, "AES", 128, "SHA-256", "text".getBytes(UTF_8));
        cipher[cipher.length - 1] ^= 1;
        assertThrows(DataProtectionException.CipherException.class, () -> aesSha256.decrypt(null, "data1",
                HEX.formatHex(cipher), keyIndex(params), params.getRandomNumber()));

        DPParams hmacParams = aesHmac.getDPParams(null, "data1");
        byte[] hmacCipher = symmetric(hmacParams, 2, "AES", 128, "HmacSHA256", "text".getBytes(UTF_8));
        // With HmacSHA256 the last 32 bytes are the tag, so length - 40 lands 8 bytes before it,
        // inside the ciphertext the HMAC covers.
        hmacCipher[hmacCipher.length - 40] ^= 1;
        assertThrows(DataProtectionException.CipherException.class, () -> aesHmac.decrypt(null, "data1",
                HEX.formatHex(hmacCipher), keyIndex(hmacParams), hmacParams.getRandomNumber()));

        DPParams hashParams = hashOnly.getDPParams(null, "data1");
        String value = format00(hashParams, "text");
        // A random number from a second getDPParams call is real but not the one inside the block,
        // which is reported as SessionKeyException.
        String otherRandom = hashOnly.getDPParams(null, "data1").getRandomNumber();
        assertThrows(DataProtectionException.SessionKeyException.class,
                () -> hashOnly.decrypt(null, "data1", value, keyIndex(hashParams), otherRandom));
        // The indexes handed out stay below 1000, so 1000 names no key and is an InputException.
        assertThrows(DataProtectionException.InputException.class,
                () -> hashOnly.decrypt(null, "data1", value, 1000, hashParams.getRandomNumber()));
        // Two-byte inputs, one starting with version byte 05, are each rejected with some
        // DataProtectionException.
        assertThrows(DataProtectionException.class,
                () -> hashOnly.decrypt(null, "data1", "0102", keyIndex(hashParams), hashParams.getRandomNumber()));
        assertThrows(DataProtectionException.class,
                () -> aesSha256.decrypt(null, "data1", "0502", keyIndex(params), params.getRandomNumber()));
        // A negative key index or a blank random number throws IllegalArgumentException rather
        // than a DataProtectionException.
        assertThrows(IllegalArgumentException.class, () -> hashOnly.decrypt(null, "data1", value, -1, "00"));
        assertThrows(IllegalArgumentException.class, () -> hashOnly.decrypt(null, "data1", value, 1, " "));

        // A null value gives null and a blank one gives the shared PlainText.EMPTY, the latter
        // even with "00", which is not this session's random number.
        assertNull(hashOnly.decrypt(null, "data1", null, keyIndex(hashParams), hashParams.getRandomNumber()));
        assertSame(PlainText.EMPTY, hashOnly.decrypt(null, "data1", " ", keyIndex(hashParams), "00"));
    }

    @Test
    void fileErrors() throws Exception {
        DPParams params = aesHmac.getDPParams(null, "data1");
        byte[] file = symmetric(params, 1, "AES", 128, "HmacSHA256", Browser.random(1000));
        // A wrong tag on a 1000-byte upload must likewise leave the output empty.
        assertNothingWritten(aesHmac, null, "data1", file, params, "00".repeat(32));

        // A corrupted ciphertext with no separate HMAC given must still write nothing.
        file[file.length - 40] ^= 1;
        assertNothingWritten(aesHmac, null, "data1", file, params, null);

        DPParams shaParams = aesSha256.getDPParams(null, "data1");
        // An HMAC-format upload is refused both by the digest module and by the hash-only module.
        byte[] shaFile = symmetric(shaParams, 1, "AES", 128, "HmacSHA256", new byte[10]);
        assertThrows(DataProtectionException.class, () -> decryptFile(aesSha256, "data1", shaFile, shaParams, null));
        DPParams hashParams = hashOnly.getDPParams(null, "data1");
        assertThrows(DataProtectionException.class, () -> decryptFile(hashOnly, "data1", shaFile, hashParams, null));
    }

    @Test
    void configRules() {
        LiteDPClientConfig config = new LiteDPClientConfig("used");
        config.setAsymKeys(0, new KeyPair[] {CryptoUtil.generateKeyPair("RSA", 1024, "SHA1PRNG", null)});
        // Handing the config to a service locks it: later setters throw IllegalStateException.
        DataProtSvcFactory.createSimpleLiteInstance(config, null);
        assertThrows(IllegalStateException.class, () -> config.enableIntegrityCheck("SHA-256"));
        assertThrows(IllegalStateException.class, () -> config.setRandomNumberLength(8));

        LiteDPClientConfig other = new LiteDPClientConfig("other");
        // An array of nulls, an empty array and a non-RSA key pair are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> other.setAsymKeys(0, new KeyPair[5]));
        assertThrows(IllegalArgumentException.class, () -> other.setAsymKeys(0, new KeyPair[0]));
        assertThrows(IllegalArgumentException.class, () -> other.setAsymKeys(0,
                new KeyPair[] {CryptoUtil.generateKeyPair("EC", 256, "SHA1PRNG", null)}));
    }
}
