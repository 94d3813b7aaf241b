/*
 * Serves data-protection requests from one local DataProtector built from a finalized
 * LiteDPClientConfig, with no remote calls. Every tenant id resolves to that same protector, so
 * key selection depends only on the key index supplied. String and stream decryption share
 * lookupContext, which turns a key index into the protector plus that key's metadata. The stream
 * path buffers all decrypted bytes and checks an optional HMAC before anything is written to the
 * caller's stream. Session-key operations are not supported here.
 */
package com.galtenex.am.dp.api;

import com.galtenex.encryption.TextCodec;
import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig;
import com.galtenex.am.xmlrpc.clientcore.DPParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Direct implementation of the DataProtSvc API working on a local config
 * object.
 */
public class DataProtSvcImpl implements DataProtSvc {

    private volatile Map<String, DataProtector> keyManagers = new HashMap<String, DataProtector>();
    private Object lock = new Object();
    private final DataProtector keyManager;

    /**
     * The constructor mutates the passed config by finalizing it before reading its inner config,
     * so the protector is built from the finalized state.
     */
    public DataProtSvcImpl(LiteDPClientConfig config) {
        config.finalizeConfig();
        this.keyManager = new DataProtector(config.getConfig());
    }

    /**
     * @see com.galtenex.am.dp.api.DataProtSvc#initialize(java.lang.String, java.lang.String[])
     */
    @Override
    public void initialize(String name, String[] strings) throws DataProtectionException {
        // No-op for this implementation
    }

    /**
     * @see com.galtenex.am.dp.api.DataProtSvc#getDPParams(com.galtenex.am.xmlrpc.clientcore.ApiProxy,
     *      java.lang.String)
     */
    @Override
    public DPParams getDPParams(ApiProxy proxy, String tenantID) {
        // The proxy argument plays no part; the parameters come entirely from the local protector.
        DataProtector dataProtector = getKeyManager(tenantID);

        // The returned index and public key identify the key a client should use, and the same
        // index comes back later as pki for decryption.
        DPClientConfig.KeyMetaData keyMetaData = dataProtector.pickActiveKeyMetaData();
        String randomNumber = dataProtector.generateRandomToken();

        return DPParams.newInstance(keyMetaData.getIndex(), keyMetaData.getPublicKey(), randomNumber);
    }

    @Override
    public DPParams getDPParamsForFileUpload(ApiProxy psProxy, String tenantId, Map<String, String> cookies)
            throws DataProtectionException {
        // An explicit null check, because a missing cookie map is a caller error rather than an
        // empty set.
        if (cookies == null) {
            throw new NullPointerException("cookies should not be null");
        }
        DPParams dpParams = getDPParams(psProxy, tenantId);
        // The hex random number already placed in dpParams is decoded back to bytes and used with
        // the cookies, so the encrypted cookies are tied to this particular token. The result is
        // stored hex-encoded under "encryptedCookies".
        dpParams.set("encryptedCookies", TextCodec.hexEncodeToString(getKeyManager(tenantId).encryptCookies(cookies,
                TextCodec.hexDecodeString(dpParams.getRandomNumber()))));
        return dpParams;
    }

    /**
     * @see com.galtenex.am.dp.api.DataProtSvc#decrypt(com.galtenex.am.xmlrpc.clientcore.ApiProxy,
     *      java.lang.String, java.lang.String, int, java.lang.String)
     */
    @Override
    public PlainText decrypt(ApiProxy proxy, String tenantID, String cipherTextAsHex, int pki, String randomNumber) {
        // The checks run in a fixed order: null input returns null, and blank input returns
        // PlainText.EMPTY before pki or randomNumber are examined. For example, ("   ", pki -1,
        // null random) yields EMPTY, not an exception.
        if (cipherTextAsHex == null) {
            return null;
        }
        if (cipherTextAsHex.trim().length() == 0) {
            return PlainText.EMPTY;
        }

        if (pki < 0) {
            throw new IllegalArgumentException("invalid pki: negative number");
        }

        if (randomNumber == null || randomNumber.trim().length() == 0) {
            throw new IllegalArgumentException("randomNumber should not be empty");
        }
        // Fails with InputException when the protector has no key for pki.
        KeyContext keyContext = lookupContext(proxy, tenantID, pki);
        byte[] plaintext = keyContext.keyManager.decrypt(cipherTextAsHex, keyContext.keyMetaData, randomNumber);
        return new PlainText(plaintext);
    }

    /**
     * @see com.galtenex.am.dp.api.DataProtSvc#decrypt(com.galtenex.am.xmlrpc.clientcore.ApiProxy,
     *      java.lang.String, java.io.InputStream, int, java.lang.String, java.lang.String, java.io.OutputStream)
     */
    @Override
    public OutputStream decrypt(ApiProxy proxy, String tenantId, InputStream encryptedInputStream, int pki,
                                String randomNumber, String hmac, OutputStream outputStream) throws IOException {
        // Unlike the string variant, the stream variant has no null or empty short-cut and rejects
        // null streams.
        if (encryptedInputStream == null || outputStream == null) {
            throw new NullPointerException("encryptedInputStream and output stream should not be null");
        }

        if (pki < 0) {
            throw new IllegalArgumentException("invalid pki: negative number");
        }

        if (randomNumber == null || randomNumber.trim().length() == 0) {
            throw new IllegalArgumentException("randomNumber should not be empty");
        }

        KeyContext keyContext = lookupContext(proxy, tenantId, pki);
        DecryptingInputStream decryptingInputStream = keyContext.keyManager.decryptStream(encryptedInputStream,
                keyContext.keyMetaData, randomNumber);
        // nothing reaches the output stream before the HMACs have been checked
        ByteArrayOutputStream plainText = new ByteArrayOutputStream();
        // The whole plaintext is held in memory, so memory use grows with the size of the input;
        // 256 is only the read chunk size.
        byte[] buffer = new byte[256];
        int count = 0;
        while ((count = decryptingInputStream.read(buffer)) != -1) {
            plainText.write(buffer, 0, count);
        }
        /*
         * There might be situations where the HMAC value is not provided
         */
        if (hmac != null && hmac.trim().length() > 0) {
            // The MAC is read only after the loop has drained the stream to -1.
            // MessageDigest.isEqual compares the full arrays.
            if (!MessageDigest.isEqual(decryptingInputStream.getLastMac(), TextCodec.hexDecodeString(hmac))) {
                throw new DataProtectionException.CipherException(
                        "The supplied HMAC does not match the encrypted stream HMAC");
            }
        }
        // Reached only when no HMAC was given or it matched; the caller's stream is flushed but
        // not closed, and the same instance is returned.
        plainText.writeTo(outputStream);
        outputStream.flush();
        return outputStream;
    }

    /**
     * Immutable pairing of the protector with the metadata of one key index, so each decrypt path
     * needs a single lookup.
     */
    private static class KeyContext {
        final DataProtector keyManager;
        final DPClientConfig.KeyMetaData keyMetaData;

        KeyContext(DataProtector keyManager, DPClientConfig.KeyMetaData keyMetaData) {
            this.keyManager = keyManager;
            this.keyMetaData = keyMetaData;
        }
    }

    /**
     * Shared by both decrypt methods; the proxy is accepted for signature parity but not
     * consulted.
     */
    private KeyContext lookupContext(ApiProxy proxy, String tenantId, int pki) {
        DataProtector dataProtector = getKeyManager(tenantId);
        DPClientConfig.KeyMetaData keyMetaData = dataProtector.getKeyMetaData(pki);
        if (keyMetaData == null) {
            throw new DataProtectionException.InputException("Key with index " + pki + " cannot be found");
        }
        return new KeyContext(dataProtector, keyMetaData);
    }

    /**
     * The tenant id is ignored; every call returns the protector created in the constructor.
     */
    private DataProtector getKeyManager(String tenantID) {
        return keyManager;
    }

    /**
     * Holds both this instance's monitor and lock while clearing the protector map; the
     * constructor's protector is left in place.
     */
    @Override
    public synchronized void close() {
        synchronized (lock) { // Get all synchronized on lock
            keyManagers.clear();
        }
    }

    /**
     * @see com.galtenex.am.dp.api.DataProtSvc#initialize(com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory,java.lang.String[])
     */
    @Override
    public void initialize(ApiProxyFactory apiProxyFactory, String[] apiProxyKeys) {

    }

    /**
     * @see com.galtenex.am.dp.api.DataProtSvc#encryptUsingSessionKey(com.galtenex.am.xmlrpc.clientcore.ApiProxy,
     *      java.lang.String, java.lang.String, byte[])
     */
    @Override
    public CipherText encryptUsingSessionKey(ApiProxy proxy, String tenantID, String sessionKey,
                                             byte[] plainTextToEncrypt) throws DataProtectionException.InputException,
            DataProtectionException.OperationException, DataProtectionException.CipherException,
            DataProtectionException {
        // Always throws, so session-key encryption cannot be performed through this
        // implementation.
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.galtenex.am.dp.api.DataProtSvc#wrapSessionKey(com.galtenex.am.xmlrpc.clientcore.ApiProxy,
     *      java.lang.String, java.lang.String, int, java.lang.String)
     */
    @Override
    public String wrapSessionKey(ApiProxy proxy, String tenantID, String sessionKey, int keyIndex, String randomNumber)
            throws DataProtectionException.InputException, DataProtectionException.OperationException,
            DataProtectionException.SessionKeyException, DataProtectionException.CipherException,
            DataProtectionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads straight from the protector's config; tenantId does not affect the result.
     */
    @Override
    public String getBrowserCipherParams(String tenantId) throws DataProtectionException {
        return keyManager.getConfig().getBrowserCipherParams();
    }
}
