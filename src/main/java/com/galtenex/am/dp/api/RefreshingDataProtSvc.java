/*
 * Holds one DataProtector per module id, built from client configs fetched through an API proxy,
 * and serves DP parameters, decryption and session-key operations from them. One of the initialize
 * overloads must run first: it fetches every listed module, then under the lock publishes them
 * together and schedules a daemon timer task per module that re-fetches its config at the module's
 * own interval. refreshModule replaces, keeps or drops a holder depending on the version the
 * server returns, and findKey can trigger it too when a key index is unknown but newer than the
 * held keys. Every read goes through a holder lookup, and getModule throws for any module id not
 * held.
 */
package com.galtenex.am.dp.api;

import com.galtenex.encryption.TextCodec;
import com.galtenex.am.dp.api.DataProtectionException.CipherException;
import com.galtenex.am.dp.api.DataProtectionException.InputException;
import com.galtenex.am.dp.api.DataProtectionException.OperationException;
import com.galtenex.am.dp.api.DataProtectionException.SessionKeyException;
import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData;
import com.galtenex.am.xmlrpc.clientcore.DPParams;
import com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.NoAvailableHostUrlException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class RefreshingDataProtSvc implements DataProtSvc {

    /**
     * Writes to this map happen under lock; readers such as getModule and getBrowserCipherParams
     * call get without taking the lock, which a concurrent map allows.
     */
    private volatile Map<String, DataProtector> holders = new ConcurrentHashMap<String, DataProtector>();
    /**
     * Guards every write to holders and the whole refresh sequence, so a timer refresh and a
     * refresh started from findKey for the same module cannot interleave; close takes it too.
     */
    private Object lock = new Object();
    /**
     * A daemon timer, so pending refreshes do not keep the JVM alive; all modules share its single
     * thread, and close cancels it.
     */
    private final Timer refreshTimer = new Timer("AM-DP-Timer", true);

    /**
     * Whichever initialize overload ran sets one of these two fields; newProxy uses the factory
     * object if it is set and otherwise builds a proxy by name.
     */
    private ApiProxyFactory proxyFactory;
    private String proxyFactoryName;
    /**
     * Set only after loadModules returns, so an initialize that threw can be called again; after a
     * success, later calls return at once and ignore their arguments.
     */
    private volatile boolean initialized = false;
    private Logger logger = Logger.getLogger(RefreshingDataProtSvc.class);
    /**
     * The values of this map, not its keys, name the modules that may be missing on the server;
     * null means every module is required.
     */
    private Map<String, String> optionalModules = null;

    public RefreshingDataProtSvc(Map<String, String> optionalModules) {
        this.optionalModules = optionalModules;
    }

    @Override
    public synchronized void initialize(ApiProxyFactory proxyFactory, String[] moduleIds) {

        // Both overloads are synchronized on this object, so concurrent initialize calls load the
        // modules only once.
        if (initialized)
            return;

        if (proxyFactory == null)
            throw new NullPointerException("proxyFactory should not be null");
        if (moduleIds == null || moduleIds.length == 0)
            throw new IllegalArgumentException("At least one module id must be specified");

        this.proxyFactory = proxyFactory;
        loadModules(moduleIds);

        initialized = true;
    }

    @Override
    public synchronized void initialize(String proxyFactoryName, String[] moduleIds) {

        if (initialized)
            return;

        if (proxyFactoryName == null || proxyFactoryName.trim().isEmpty())
            throw new NullPointerException("proxyFactoryName should not be null or empty");
        if (moduleIds == null || moduleIds.length == 0)
            throw new IllegalArgumentException("At least one module id must be specified");

        this.proxyFactoryName = proxyFactoryName;
        loadModules(moduleIds);

        initialized = true;
    }

    /**
     * Fetches each module with version -1, meaning the client holds none yet. A null config for an
     * optional module is logged and skipped; for a required one it throws and aborts the load
     * before anything is published. Example: ids {a, b} with b optional and missing gives holders
     * {a} and one timer task.
     */
    private void loadModules(final String[] moduleIds) {

        ApiProxy proxy = null;
        try {
            proxy = newProxy();
            // Configs are gathered into a local map first, so a failure on a later module leaves
            // holders untouched.
            Map<String, DataProtector> preparedHolders = new HashMap<String, DataProtector>();
            for (String moduleId : moduleIds) {
                DPClientConfig config = fetchClientConfig(proxy, moduleId, -1);
                if (config == null) {
                    if (optionalModules != null && optionalModules.containsValue(moduleId)) {
                        DataProtectionException e = new DataProtectionException("DP module " + moduleId + " does not exist");
                        logger.error("Error occurs when trying to getClientConfig.", e);
                        continue;
                    }
                    throw new DataProtectionException("DP module " + moduleId + " does not exist");
                }
                preparedHolders.put(moduleId, new DataProtector(config));
            }

            synchronized (lock) {
                for (Map.Entry<String, DataProtector> entry : preparedHolders.entrySet()) {
                    holders.put(entry.getKey(), entry.getValue());

                    // Minutes become milliseconds in long arithmetic, since the 60L operand
                    // promotes the product before it can overflow int: 5 minutes gives 300000 ms,
                    // used as both the first delay and the period. Timer.schedule rejects a zero
                    // or negative period, and that error is wrapped below.
                    final long intervalInMillis = entry.getValue().getConfig().getConfigRefreshIntervalInMinutes() * 60L * 1000L;
                    refreshTimer.schedule(new RefreshTask(entry.getKey()),
                            intervalInMillis, intervalInMillis);
                }
            }

        } catch (Exception e) {
            // Every failure, including a DataProtectionException thrown above, is wrapped in a new
            // DataProtectionException.
            throw new DataProtectionException(e);
        } finally {
            // The proxy is closed on success and failure alike; closeProxy swallows errors from
            // close so they cannot replace the exception already in flight.
            if (proxy != null)
                closeProxy(proxy);
        }
    }

    private ApiProxy newProxy() {
        if (proxyFactory != null)
            return proxyFactory.createProxy();
        else
            return ApiProxyFactory.createProxy(proxyFactoryName);
    }

    private void closeProxy(ApiProxy proxy) {
        try {
            proxy.close();
        } catch (Throwable ex) {
            // swallow the exceptions
        }
    }

    /**
     * Runs under the lock and passes the held module version to the server. A null config drops
     * the module; an equal version only stamps the update time that findKey uses for its 10 s
     * throttle; a higher version swaps in a new DataProtector; a lower one leaves the holder as it
     * is. Example: held version 3, server returns 4, so a new holder replaces the old one, while
     * callers that already took the old one keep using it.
     */
    private void refreshModule(ApiProxy proxy, final String moduleId) {
        synchronized (lock) {
            final DataProtector current = holders.get(moduleId);
            // A module dropped earlier keeps its timer task, which returns here on every later
            // run.
            if (current == null) { // already removed by an earlier refresh
                return;
            }

            final DPClientConfig config = fetchClientConfig(proxy, moduleId, current.getConfig().getModuleVersion());
            if (config == null) { // no longer exists, clean up
                holders.remove(moduleId);
            } else if (config.getModuleVersion() == current.getConfig().getModuleVersion()) { // still the same
                current.refreshLastUpdateTime();
            } else if (config.getModuleVersion() > current.getConfig().getModuleVersion()) { // updated
                final DataProtector replacement = new DataProtector(config);
                holders.put(moduleId, replacement);
            } // otherwise, someone else already did the needful
        }
    }

    /**
     * One task per module, scheduled by loadModules; it keeps only the module id and looks the
     * holder up on each run.
     */
    private class RefreshTask extends TimerTask {

        private final String moduleId;

        public RefreshTask(String moduleId) {
            this.moduleId = moduleId;
        }

        @Override
        public void run() {
            // Each run opens a fresh proxy and always closes it. A failed refresh is logged, so that
            // the timer thread lives on for the next run of every module.
            final ApiProxy proxy = newProxy();
            try {
                refreshModule(proxy, moduleId);
            } catch (RuntimeException e) {
                logger.error("Failed to refresh DP module " + moduleId, e);
            } finally {
                closeProxy(proxy);
            }
        }
    }

    /**
     * Returns null when the server returns null, or when an optional module that the client does
     * not hold yet (currentVersion -1) fails with an RPC or no-host error. The same errors on a
     * required module, or on a refresh, are thrown, so a refresh never takes them for a deletion.
     */
    private DPClientConfig fetchClientConfig(ApiProxy proxy, final String moduleId, long currentVersion) {
        try {
            return proxy.getDataProtectionService().getDPClientConfig("", moduleId, currentVersion,
                    new HashMap<String, Object>());
        } catch (XmlRpcException e) {
            if (currentVersion < 0 && optionalModules != null && optionalModules.containsValue(moduleId)) {
                logger.error("Error occur when trying to getDPClientConfig for Module Id = [" + moduleId + "] : ", e);
            } else {
                throw new DataProtectionException(e);
            }
        }catch (NoAvailableHostUrlException e) {
            if(currentVersion < 0 && optionalModules != null && optionalModules.containsValue(moduleId)) {
                logger.error("Error occur when trying to getDPClientConfig for Module Id = [" + moduleId + "] : ", e);
            } else {
                throw new DataProtectionException(e);
            }

        }
        // Reached only after a logged error on the first load of an optional module; a normal
        // server response returns from inside the try.
        return null;
    }

    @Override
    public DPParams getDPParams(final ApiProxy proxy, final String moduleId) {

        if (proxy == null)
            throw new NullPointerException("proxy should not be null");
        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");

        // The params carry the active key's index and public key plus a new random token, all read
        // from whichever holder is current at call time.
        final DataProtector dp = getModule(moduleId);
        final KeyMetaData kmd = dp.pickActiveKeyMetaData();
        final String randomToken = dp.generateRandomToken();
        return DPParams.newInstance(kmd.getIndex(), kmd.getPublicKey(), randomToken);
    }

    @Override
    public DPParams getDPParamsForFileUpload(final ApiProxy proxy, final String moduleId, final Map<String, String> cookies)
            throws DataProtectionException {

        if (cookies == null)
            throw new NullPointerException("cookies should not be null");

        // getDPParams performs the proxy and moduleId checks. The hex token is decoded to bytes as
        // input to the cookie encryption, and the resulting ciphertext is hex-encoded into the
        // encryptedCookies entry.
        final DPParams params = getDPParams(proxy, moduleId);
        final DataProtector dp = getModule(moduleId);
        final String randomNumber = params.getRandomNumber();
        final String encryptedCookies = TextCodec.hexEncodeToString(dp.encryptCookies(cookies,
                TextCodec.hexDecodeString(randomNumber)));
        params.set("encryptedCookies", encryptedCookies);
        return params;
    }

    @Override
    public PlainText decrypt(final ApiProxy proxy, final String moduleId, final String encrypted, final int keyIndex,
                             final String randomNumber) {

        if (proxy == null)
            throw new NullPointerException("proxy should not be null");

        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");

        // Null input gives null and blank input gives PlainText.EMPTY, both before keyIndex and
        // randomNumber are checked, so those may be invalid in these two cases.
        if (encrypted == null)
            return null;

        if (encrypted.trim().length() == 0)
            return PlainText.EMPTY;

        if (keyIndex < 0)
            throw new IllegalArgumentException("invalid pki: negative number");

        if (randomNumber == null || randomNumber.trim().length() == 0)
            throw new IllegalArgumentException("randomNumber should not be empty");

        // findKey may call the server through the caller's proxy when the index is newer than any
        // held key.
        final KeyLocation kl = findKey(proxy, moduleId, keyIndex);
        final byte[] plaintext = kl.module.decrypt(encrypted, kl.keyMeta, randomNumber);
        return new PlainText(plaintext);
    }

    @Override
    public OutputStream decrypt(final ApiProxy proxy, final String moduleId, final InputStream encrypted,
                                final int keyIndex, final String randomNumber, final String hmac, final OutputStream output) throws IOException {

        if (proxy == null)
            throw new NullPointerException("proxy should not be null");

        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");

        if (encrypted == null || output == null)
            throw new NullPointerException("encryptedInputStream and output stream should not be null");

        if (keyIndex < 0)
            throw new IllegalArgumentException("invalid pki: negative number");

        if (randomNumber == null || randomNumber.trim().length() == 0)
            throw new IllegalArgumentException("randomNumber should not be empty");

        final KeyLocation kl = findKey(proxy, moduleId, keyIndex);
        final DecryptingInputStream in = kl.module.decryptStream(encrypted, kl.keyMeta, randomNumber);

        // The whole stream is decrypted and its HMAC checked before anything is written to output,
        // so on a mismatch no plaintext has been written.
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Reads 256 bytes at a time, and the whole plaintext is kept in memory, so memory use
        // grows with the stream size.
        final byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) != -1)
            plain.write(buf, 0, n);

        // A null or blank hmac skips the comparison. getLastMac is read only after the stream
        // reaches its end, and MessageDigest.isEqual does not stop at the first differing byte.
        if (hmac != null && hmac.trim().length() > 0) {
            if (!MessageDigest.isEqual(in.getLastMac(), TextCodec.hexDecodeString(hmac)))
                throw new CipherException("The supplied HMAC does not match the encrypted stream HMAC");
        }

        plain.writeTo(output);
        output.flush();
        return output;
    }

    @Override
    public String wrapSessionKey(final ApiProxy proxy, final String moduleId, final String encryptedSessionKey,
                                 final int keyIndex, final String randomNumber) throws InputException, OperationException,
            SessionKeyException, CipherException, DataProtectionException {

        if (proxy == null)
            throw new NullPointerException("proxy should not be null");
        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");
        if (encryptedSessionKey == null)
            throw new NullPointerException("encryptedSessionKey should not be null");
        if (keyIndex < 0)
            throw new IllegalArgumentException("invalid pki: negative number");
        if (randomNumber == null || randomNumber.trim().length() == 0)
            throw new IllegalArgumentException("randomNumber should not be empty");

        // Decrypts the client's session key with the key at keyIndex, then re-wraps it under the
        // module's current active key and returns the result as hex. A blank encryptedSessionKey
        // passes the null check above and reaches decrypt, which returns PlainText.EMPTY for it.
        final PlainText psk = decrypt(proxy, moduleId, encryptedSessionKey, keyIndex, randomNumber);
        final byte[] sessionKey = psk.getAsBytes();

        final DataProtector dp = getModule(moduleId);
        final KeyMetaData kmd = dp.pickActiveKeyMetaData();
        final byte[] encryptedData = dp.wrapSessionKey(kmd, sessionKey);
        return TextCodec.hexEncodeToString(encryptedData);
    }

    @Override
    public CipherText encryptUsingSessionKey(final ApiProxy proxy, final String moduleId,
                                             final String wrappedSessionKey, final byte[] plaintext) throws InputException,
            OperationException, CipherException, DataProtectionException {

        if (proxy == null)
            throw new NullPointerException("proxy should not be null");
        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");
        if (wrappedSessionKey == null || wrappedSessionKey.trim().length() == 0)
            throw new IllegalArgumentException("wrappedSessionKey should not be null or empty");
        if (plaintext == null)
            throw new IllegalArgumentException("plaintext should not be null");

        final DataProtector dp = getModule(moduleId);
        // wrappedSessionKey is the hex form that wrapSessionKey returns; it is decoded and
        // unwrapped by the module, and the raw key then encrypts the plaintext.
        final byte[] skData = TextCodec.hexDecodeString(wrappedSessionKey);
        final byte[] encryptedData = dp.encryptWithSessionKey(dp.unwrapSessionKey(skData), plaintext);
        return new CipherText(encryptedData);
    }

    public PlainText decryptWithSessionKey(final ApiProxy proxy, final String moduleId,
                                           final String wrappedSessionKey, final byte[] ciphertext) throws InputException,
            OperationException, CipherException, DataProtectionException {

        if (proxy == null)
            throw new NullPointerException("proxy should not be null");
        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");
        if (wrappedSessionKey == null || wrappedSessionKey.trim().length() == 0)
            throw new IllegalArgumentException("wrappedSessionKey should not be null or empty");
        if (ciphertext == null)
            throw new IllegalArgumentException("ciphertext should not be null");

        // Same decode and unwrap as encryptUsingSessionKey, followed by decryption of the
        // ciphertext.
        final DataProtector dp = getModule(moduleId);
        final byte[] skData = TextCodec.hexDecodeString(wrappedSessionKey);
        final byte[] decryptedData = dp.decryptWithSessionKey(dp.unwrapSessionKey(skData), ciphertext);
        return new PlainText(decryptedData);
    }

    // INTERNAL

    private static class KeyLocation {

        /**
         * Keeping the holder together with the key found in it means decrypt uses the same
         * DataProtector the key came from, even if a refresh replaces the holder in between.
         */
        final DataProtector module;
        final KeyMetaData keyMeta;

        KeyLocation(final DataProtector module, final KeyMetaData keyMeta) {
            this.module = module;
            this.keyMeta = keyMeta;
        }
    }

    /**
     * Looks up keyIndex in the held module. On a miss, and only if the index is newer than the
     * held keys, it checks again under the lock and refreshes from the server at most once per 10
     * s window. Example: last update at t=0, a miss at t=4 s fails without a server call; a miss
     * at t=12 s refreshes and looks again.
     */
    private KeyLocation findKey(final ApiProxy proxy, final String moduleId, final int keyIndex) {

        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");

        DataProtector dp = getModule(moduleId);
        KeyMetaData kmd = dp.getKeyMetaData(keyIndex);
        if (kmd == null) {
            // not found, potentially a new key
            // only take the lock when the index may belong to a newer key
            if (dp.isNewerKeyIndex(keyIndex)) {
                // Checking again inside the lock means only the first of several concurrent misses
                // refreshes; the others then find the key or see a recent update time.
                synchronized (lock) {
                    // reload the module for the latest data
                    dp = getModule(moduleId);
                    kmd = dp.getKeyMetaData(keyIndex);
                    if (kmd == null) { // still not found
                        // refresh from server one more time if at least 10s since we last did
                        if (System.currentTimeMillis() - dp.getLastUpdateTime() > 10000L) {
                            // refreshModule takes the same lock again, which works because Java
                            // monitors are reentrant.
                            refreshModule(proxy, moduleId);
                            // see whether we can find it now
                            dp = getModule(moduleId);
                            kmd = dp.getKeyMetaData(keyIndex);
                        }
                    }
                }
            }
        }

        if (kmd == null)
            throw new InputException("Key with index " + keyIndex + " cannot be found");

        // A key known without its private part cannot decrypt here, so this is reported separately
        // from an unknown index.
        if (!dp.hasPrivateKey(keyIndex)) {
            throw new DataProtectionException("No private key for the corresponding index " + keyIndex +
                    ". Most likely, DP module endpoint is configured to end at server");
        }

        return new KeyLocation(dp, kmd);
    }

    /**
     * Reads without the lock. A module that was never loaded, was dropped by a refresh, or was
     * cleared by close all throw here.
     */
    private DataProtector getModule(final String moduleId) {
        final DataProtector dp = holders.get(moduleId);
        if (dp == null)
            throw new DataProtectionException("Invalid moduleId. Data protection service was not " +
                    "initialized with moduleId: " + moduleId);
        return dp;
    }

    // clean up resources
    @Override
    public synchronized void close() {
        // Cancel and clear happen under the lock; a task already waiting on the lock then finds no
        // holder and returns, so it cannot put a module back.
        synchronized (lock) {
            refreshTimer.cancel();
            holders.clear();
        }
    }

    @Override
    public String getBrowserCipherParams(String moduleId) throws DataProtectionException {
        if (moduleId == null || moduleId.trim().length() == 0)
            throw new IllegalArgumentException("moduleId should not be empty");
        // Unlike getModule, an unknown module id gives null here instead of an exception.
        DataProtector dp = this.holders.get(moduleId);
        if (dp != null) {
            return dp.getConfig().getBrowserCipherParams();
        }
        return null;
    }
}
