/*
 * These tests check the DataProtSvc instances that DataProtSvcFactory builds, run against a
 * DataProtectionServer on the loopback interface. The Browser helpers play the browser side: from
 * the DPParams the service hands out, they build values and files that the service must then
 * decrypt. The static server, url and factory are shared by every test. startServer sets them
 * before the first test and stopServer shuts the server after the last. The key-rotation test
 * starts its own server, so the keys it adds never reach the shared modules.
 */
package com.galtenex.am.dp.api;

import static com.galtenex.am.dp.api.Browser.HEX;
import static com.galtenex.am.dp.api.Browser.format00;
import static com.galtenex.am.dp.api.Browser.keyIndex;
import static com.galtenex.am.dp.api.Browser.symmetric;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData;
import com.galtenex.am.xmlrpc.clientcore.DPParams;

import dpserver.DataProtectionServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerBackedDataProtSvcTest {

    /**
     * Set once in startServer and read by every test; the proxies made from factory all reach this
     * one server.
     */
    static DataProtectionServer server;
    static String url;
    static ApiProxyFactory factory;

    @BeforeAll
    static void startServer() throws Exception {
        // Each spec is MODULE[:INTEGRITY_ALGO[:SYMMETRIC_ALGO:KEY_LENGTH]], and the leading 5 is
        // the refresh interval in minutes. data1 keeps the server's default digest and has no
        // symmetric cipher, while files, sess and smsess each name a digest and a 128-bit cipher.
        server = new DataProtectionServer(5, "data1", "files:HmacSHA256:AES:128", "sess:SHA-256:AES:128",
                "smsess:SM3:SM4:128");
        // Port 0 makes start pick a free port and return it, so the URL never depends on a fixed
        // port.
        url = "http://127.0.0.1:" + server.start(0) + "/";
        factory = new ApiProxyFactory(url);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void modulesLoadedFromTheServerDecrypt() throws Exception {
        // The server has no module "absent", yet creation succeeds because the options name it as
        // optional; initializeAndCallErrors shows that creation fails when the option names
        // another module.
        DataProtSvc svc = DataProtSvcFactory.create(factory, new String[] {"data1", "files", "absent"},
                Map.of("optional", "absent"));
        ApiProxy proxy = factory.createProxy();

        DPParams params = svc.getDPParams(proxy, "data1");
        // The value is built from the same params whose key index and random number are passed, so
        // decrypt has to give back "name".
        assertEquals("name", svc.decrypt(proxy, "data1", format00(params, "name"), keyIndex(params),
                params.getRandomNumber()).getAsString());

        // The map given here comes back through decryptCookies as the JSON text {"k":"v"}, so it
        // travels inside the params.
        DPParams fileParams = svc.getDPParamsForFileUpload(proxy, "files", Map.of("k", "v"));
        assertEquals("{\"k\":\"v\"}", Browser.decryptCookies(fileParams));
        byte[] content = Browser.random(3000);
        // The second argument is 1 where the result is fed to the stream decrypt, and 2 further
        // down where the result is decrypted as a hex string.
        byte[] file = symmetric(fileParams, 1, "AES", 128, "HmacSHA256", content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream form takes the HMAC of the whole encrypted file as well as the key index and
        // random number, and it writes the plain bytes into out.
        svc.decrypt(proxy, "files", new ByteArrayInputStream(file), keyIndex(fileParams), fileParams.getRandomNumber(),
                Browser.hmacOf(file), out);
        assertArrayEquals(content, out.toByteArray());
        // Flipping one bit 40 bytes before the end makes the file differ from what was encrypted;
        // the tampered file then goes to the helper shared with LocalDataProtSvcTest.
        file[file.length - 40] ^= 1;
        LocalDataProtSvcTest.assertNothingWritten(svc, proxy, "files", file, fileParams, null);
        String value = HEX.formatHex(symmetric(fileParams, 2, "AES", 128, "HmacSHA256", "f".getBytes(UTF_8)));
        assertEquals("f", svc.decrypt(proxy, "files", value, keyIndex(fileParams), fileParams.getRandomNumber())
                .getAsString());

        // The JSON comes from the module's browser cipher parameters, so the keys hold the digest
        // and cipher that the server spec gave for files.
        JSONObject cipherParams = new JSONObject(svc.getBrowserCipherParams("files"));
        assertEquals("HmacSHA256", cipherParams.getString("hashAlgo"));
        assertEquals("AES", cipherParams.getString("symmetricAlgo"));
        // "absent" was accepted as optional but never loaded, so it has no parameters.
        assertNull(svc.getBrowserCipherParams("absent"));
        svc.close();

        // This service is created from a URL string rather than a factory; the proxy made earlier
        // still works with it because both point at the same server.
        DataProtSvc byUrl = DataProtSvcFactory.create(url, new String[] {"sess"}, null);
        DPParams sessParams = byUrl.getDPParams(proxy, "sess");
        // sess uses SHA-256 as its integrity algorithm, where files uses HmacSHA256.
        value = HEX.formatHex(symmetric(sessParams, 2, "AES", 128, "SHA-256", "s".getBytes(UTF_8)));
        assertEquals("s", byUrl.decrypt(proxy, "sess", value, keyIndex(sessParams), sessParams.getRandomNumber())
                .getAsString());
        byUrl.close();
    }

    @Test
    void initializeAndCallErrors() throws Exception {
        // The options name "other", not "absent", so the missing module counts as required and
        // creation fails.
        assertThrows(DataProtectionException.class,
                () -> DataProtSvcFactory.create(factory, new String[] {"data1", "absent"}, Map.of("optional", "other")));
        assertThrows(NullPointerException.class,
                () -> DataProtSvcFactory.create((ApiProxyFactory) null, new String[] {"data1"}, null));
        assertThrows(IllegalArgumentException.class, () -> DataProtSvcFactory.create(factory, new String[0], null));
        // A blank URL is expected to raise NullPointerException, not IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> DataProtSvcFactory.create(" ", new String[] {"data1"}, null));

        int closedPort;
        // Binding port 0 and closing the socket again yields a port that nothing listens on, so
        // creation against it must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(DataProtectionException.class, () -> DataProtSvcFactory.create(
                "http://127.0.0.1:" + closedPort + "/", new String[] {"data1"}, null));

        DataProtSvc svc = DataProtSvcFactory.create(factory, new String[] {"data1"}, null);
        DPParams params = svc.getDPParams(factory.createProxy(), "data1");
        assertThrows(NullPointerException.class, () -> svc.getDPParams(null, "data1"));
        assertThrows(NullPointerException.class, () -> svc.decrypt(null, "data1", "00", 1, "00"));
        assertThrows(IllegalArgumentException.class, () -> svc.decrypt(factory.createProxy(), " ", "00", 1, "00"));
        // The server has files, but this service loaded only data1, so asking it for files fails.
        assertThrows(DataProtectionException.class, () -> svc.getDPParams(factory.createProxy(), "files"));
        // The server gave data1 only keys 1 and 2, so index 500 names no known key and fails with
        // the input subtype.
        assertThrows(DataProtectionException.InputException.class, () -> svc.decrypt(factory.createProxy(), "data1",
                format00(params, "x"), 500, params.getRandomNumber()));
        svc.close();
    }

    @Test
    void sessionKeys() throws Exception {
        // The cast shows that the factory returns a RefreshingDataProtSvc here; the session-key
        // calls below are made on that type.
        RefreshingDataProtSvc svc = (RefreshingDataProtSvc) DataProtSvcFactory.create(factory,
                new String[] {"sess", "smsess"}, null);
        ApiProxy proxy = factory.createProxy();
        DPParams params = svc.getDPParams(proxy, "sess");
        byte[] sessionKey = Browser.random(16);
        // The 16-byte session key is encrypted in the same string form that decrypt reads, with 2
        // as the form argument.
        String encryptedKey = HEX.formatHex(symmetric(params, 2, "AES", 128, "SHA-256", sessionKey));

        String wrapped = svc.wrapSessionKey(proxy, "sess", encryptedKey, keyIndex(params), params.getRandomNumber());
        assertTrue(wrapped.startsWith("20"));

        byte[] message = "a message for the browser".getBytes(UTF_8);
        byte[] cipher = svc.encryptUsingSessionKey(proxy, "sess", wrapped, message).getAsBytes();
        assertEquals(0x10, cipher[0]);
        // The layout is read from the test: byte 0 is 0x10, bytes 1 to 16 go to Browser.aes as the
        // IV, bytes 17 to 32 are skipped, and the rest is cipher text.
        byte[] decrypted = Browser.aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(cipher, 1, 17),
                Arrays.copyOfRange(cipher, 33, cipher.length));
        // The message is 25 bytes, so the 57-byte decryption is cut back to its first 25.
        assertArrayEquals(message, Arrays.copyOf(decrypted, decrypted.length - 32));

        assertArrayEquals(message, svc.decryptWithSessionKey(proxy, "sess", wrapped, cipher).getAsBytes());

        // Changing the last byte must make the service's own decrypt throw instead of returning
        // altered bytes.
        cipher[cipher.length - 1] ^= 1;
        assertThrows(DataProtectionException.class, () -> svc.decryptWithSessionKey(proxy, "sess", wrapped, cipher));
        assertThrows(IllegalArgumentException.class, () -> svc.encryptUsingSessionKey(proxy, "sess", " ", message));

        // a module with SM4 and SM3
        DPParams smParams = svc.getDPParams(proxy, "smsess");
        // The same session key goes through the SM4 module with SM3 as its digest, so the round
        // trip is checked for a second pair of algorithms.
        String smKey = HEX.formatHex(symmetric(smParams, 2, "SM4", 128, "SM3", sessionKey));
        String smWrapped = svc.wrapSessionKey(proxy, "smsess", smKey, keyIndex(smParams), smParams.getRandomNumber());
        byte[] smCipher = svc.encryptUsingSessionKey(proxy, "smsess", smWrapped, message).getAsBytes();
        assertArrayEquals(message, svc.decryptWithSessionKey(proxy, "smsess", smWrapped, smCipher).getAsBytes());
        svc.close();
    }

    @Test
    void keyRotatedInOnTheServerIsPickedUpForANewerIndex() throws Exception {
        // A separate server, with a 1-minute refresh interval, lets rotate change keys without
        // touching the shared modules.
        DataProtectionServer rotating = new DataProtectionServer(1, "data1", "opt");
        ApiProxyFactory rotatingFactory = new ApiProxyFactory("http://127.0.0.1:" + rotating.start(0) + "/");
        try {
            DataProtSvc svc = DataProtSvcFactory.create(rotatingFactory, new String[] {"data1", "opt"},
                    Map.of("optional", "opt"));
            ApiProxy proxy = rotatingFactory.createProxy();
            // Taken right after creation, this stands for the time the service last loaded the
            // configuration.
            long loaded = System.currentTimeMillis();

            rotating.rotate();
            // The proxy reads the server's configuration directly with version -1, and the last
            // key in the list is the one that rotate just added.
            KeyMetaData[] keys = proxy.getDataProtectionService().getDPClientConfig("", "data1", -1, new HashMap<>())
                    .getAsymKeys();
            KeyMetaData newKey = keys[keys.length - 1];
            String random = svc.getDPParams(proxy, "data1").getRandomNumber();
            String value = format00(newKey.getPublicKey(), random, "rotated");

            // within 10 s of the last update the server is not asked again
            assertThrows(DataProtectionException.InputException.class,
                    () -> svc.decrypt(proxy, "data1", value, newKey.getIndex(), random));
            // The sleep lasts until 10.5 s after loading; for example, 2 s after loading it sleeps
            // 8.5 s, and once the 10.5 s are past, Math.max makes it 0.
            Thread.sleep(Math.max(0, loaded + 10_500 - System.currentTimeMillis()));
            assertEquals("rotated", svc.decrypt(proxy, "data1", value, newKey.getIndex(), random).getAsString());

            // a server that does not answer leaves an optional module in place
            rotating.stop();
            // The server no longer answers, so decrypting opt under the new index fails, yet
            // getDPParams for opt still returns without throwing.
            assertThrows(DataProtectionException.class, () -> svc.decrypt(proxy, "opt", value, newKey.getIndex(), random));
            svc.getDPParams(proxy, "opt");

            svc.close();
            // After close, calls throw even for a module that had loaded.
            assertThrows(DataProtectionException.class, () -> svc.getDPParams(proxy, "data1"));
        } finally {
            // The server is also stopped here when an assertion above fails before the stop in the
            // try.
            rotating.stop();
        }
    }
}
