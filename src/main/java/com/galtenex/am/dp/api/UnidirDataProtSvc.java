/*
 * Serves the same data protection calls as the refreshing service from configs supplied at
 * construction, without contacting a server: the ApiProxy arguments are passed along but never
 * read, and initialize does nothing. Holders change only when close clears them. Key lookup has no
 * refresh path, so an unknown key index fails at once, and the session-key operations throw
 * UnsupportedOperationException.
 */
package com.galtenex.am.dp.api;

import com.galtenex.encryption.TextCodec;
import com.galtenex.am.dp.api.DataProtectionException.CipherException;
import com.galtenex.am.dp.api.DataProtectionException.InputException;
import com.galtenex.am.dp.api.DataProtectionException.OperationException;
import com.galtenex.am.dp.api.DataProtectionException.SessionKeyException;
import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData;
import com.galtenex.am.xmlrpc.clientcore.DPParams;
import com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * UNIDIR data protection service implementation.
 */
public class UnidirDataProtSvc implements DataProtSvc {

	/**
	 * Filled once by the constructor and emptied by close; reads take no lock.
	 */
	private volatile Map<String, DataProtector> holders = new HashMap<String, DataProtector>();
	private Object lock = new Object();

	/**
	 * Every config is loaded before the object can be used; a null array throws
	 * NullPointerException from the loop.
	 */
	public UnidirDataProtSvc(final LiteDPClientConfig[] configs) {
		loadConfigs(configs);
	}

	@Override
	public void initialize(ApiProxyFactory proxyFactory, String[] moduleIds) {
		// UNIDIR DP - no initialization required
	}

	@Override
	public void initialize(String proxyFactoryName, String[] moduleIds) throws DataProtectionException {
		// UNIDIR DP - no initialization required
	}

	/**
	 * Prepare the holders based on the initial configuration
	 */
	private void loadConfigs(final LiteDPClientConfig[] configs) {

		// Built in a local map and copied in with putAll; when two configs share a module id, the
		// later one wins.
		Map<String, DataProtector> holders = new HashMap<String, DataProtector>();
		for (LiteDPClientConfig clientConfig : configs) {
			// finalizeConfig runs before the module id and the config are read from the object.
			clientConfig.finalizeConfig();

			final String moduleId = clientConfig.getModuleId();

			// Build DPClientConfig out of the lite contents
			DPUnidirClientConfig dpClientConfig = clientConfig.getConfig();

			holders.put(moduleId, new DataProtector(dpClientConfig));
		}

		this.holders.putAll(holders);
	}

	@Override
	public DPParams getDPParams(final ApiProxy proxy, final String moduleId) {

		// There is no proxy check here, since the proxy is never used.
		if (moduleId == null || moduleId.trim().length() == 0) {
			throw new IllegalArgumentException("moduleId should not be empty");
		}

		final DataProtector dp = getModule(moduleId);

		final KeyMetaData kmd = dp.pickActiveKeyMetaData();

		final String randomToken = dp.generateRandomToken();

		return DPParams.newInstance(kmd.getIndex(), kmd.getPublicKey(), randomToken);
	}

	@Override
	public DPParams getDPParamsForFileUpload(final ApiProxy proxy, final String moduleId,
			final Map<String, String> cookies) throws DataProtectionException {

		if (cookies == null)
			throw new NullPointerException("cookies should not be null");

		final DPParams params = getDPParams(proxy, moduleId);
		final DataProtector dp = getModule(moduleId);
		final String randomNumber = params.getRandomNumber();
		final String encryptedCookies = TextCodec.hexEncodeToString(
				dp.encryptCookies(cookies, TextCodec.hexDecodeString(randomNumber)));
		params.set("encryptedCookies", encryptedCookies);
		return params;
	}

	@Override
	public PlainText decrypt(final ApiProxy proxy, final String moduleId, final String encrypted, final int keyIndex,
			final String randomNumber) {

		if (moduleId == null || moduleId.trim().length() == 0) {
			throw new IllegalArgumentException("moduleId should not be empty");
		}

		// Null input gives null and blank input gives PlainText.EMPTY, before keyIndex and
		// randomNumber are checked.
		if (encrypted == null)
			return null;

		if (encrypted.trim().length() == 0)
			return PlainText.EMPTY;

		if (keyIndex < 0)
			throw new IllegalArgumentException("invalid pki: negative number");

		if (randomNumber == null || randomNumber.trim().length() == 0) {
			throw new IllegalArgumentException("randomNumber should not be empty");
		}

		// findKey throws InputException for any index not in the loaded config.
		final UnidirKeyLocation kl = findKey(proxy, moduleId, keyIndex);
		final byte[] plaintext = kl.module.decrypt(encrypted, kl.keyMeta, randomNumber);
		return new PlainText(plaintext);
	}

	@Override
	public OutputStream decrypt(final ApiProxy proxy, final String moduleId, final InputStream encrypted,
			final int keyIndex, final String randomNumber, final String hmac, final OutputStream output)
			throws IOException {

		// proxy may be null here as well.
		if (moduleId == null || moduleId.trim().length() == 0) {
			throw new IllegalArgumentException("moduleId should not be empty");
		}

		if (encrypted == null || output == null)
			throw new NullPointerException("encryptedInputStream and output stream should not be null");

		if (keyIndex < 0)
			throw new IllegalArgumentException("invalid pki: negative number");

		if (randomNumber == null || randomNumber.trim().length() == 0) {
			throw new IllegalArgumentException("randomNumber should not be empty");
		}

		final UnidirKeyLocation kl = findKey(proxy, moduleId, keyIndex);
		final DecryptingInputStream in = kl.module.decryptStream(encrypted, kl.keyMeta, randomNumber);

		// The plaintext is held back until the stream's HMAC and any supplied HMAC have been checked.
		final ByteArrayOutputStream plain = new ByteArrayOutputStream();
		final byte[] buf = new byte[256];
		int n;
		while ((n = in.read(buf)) != -1)
			plain.write(buf, 0, n);

		// A null or blank hmac skips the comparison, and output then receives whatever the stream
		// yields.
		if (hmac != null && hmac.trim().length() > 0) {
			if (!MessageDigest.isEqual(in.getLastMac(), TextCodec.hexDecodeString(hmac))) {
				throw new CipherException("The supplied HMAC does not match the encrypted stream HMAC");
			}
		}

		// writeTo copies the whole buffered plaintext in one call, and flush then pushes it
		// through the output.
		plain.writeTo(output);
		output.flush();
		return output;
	}

	@Override
	public String wrapSessionKey(final ApiProxy proxy, final String moduleId, final String encryptedSessionKey,
			final int keyIndex, final String randomNumber)
			throws InputException, OperationException, SessionKeyException, CipherException, DataProtectionException {

		// All three session-key methods throw for every input, before any argument is checked.
		throw new UnsupportedOperationException();
	}

	@Override
	public CipherText encryptUsingSessionKey(final ApiProxy proxy, final String moduleId,
			final String wrappedSessionKey, final byte[] plaintext)
			throws InputException, OperationException, CipherException, DataProtectionException {

		throw new UnsupportedOperationException();
	}

	public PlainText decryptWithSessionKey(final ApiProxy proxy, final String moduleId,
			final String wrappedSessionKey, final byte[] ciphertext)
			throws InputException, OperationException, CipherException, DataProtectionException {

		throw new UnsupportedOperationException();
	}

	// INTERNAL

	private static class UnidirKeyLocation {

		/**
		 * Keeps the holder and the key found in it together for decrypt.
		 */
		final DataProtector module;
		final KeyMetaData keyMeta;

		UnidirKeyLocation(final DataProtector module, final KeyMetaData keyMeta) {
			this.module = module;
			this.keyMeta = keyMeta;
		}
	}

	private UnidirKeyLocation findKey(final ApiProxy proxy, final String moduleId, final int keyIndex) {

		if (moduleId == null || moduleId.trim().length() == 0)
			throw new IllegalArgumentException("moduleId should not be empty");

		DataProtector dp = getModule(moduleId);
		KeyMetaData kmd = dp.getKeyMetaData(keyIndex);

		// There is no retry or refresh, so only keys present in the loaded configs can ever be
		// found.
		if (kmd == null)
			throw new InputException("Key with index " + keyIndex + " cannot be found");

		return new UnidirKeyLocation(dp, kmd);
	}

	private DataProtector getModule(final String moduleId) {

		// After close, every module id fails here with DataProtectionException.
		final DataProtector dp = holders.get(moduleId);

		if (dp == null) {
			throw new DataProtectionException("Invalid moduleId. Data protection service was not "
					+ "initialized with moduleId: " + moduleId);
		}

		return dp;
	}

	// clean up resources
	@Override
	public synchronized void close() {
		synchronized (lock) {
			// Nothing reloads the modules after this, because initialize does nothing.
			holders.clear();
		}
	}

	@Override
	public String getBrowserCipherParams(String moduleId) throws DataProtectionException {
		if (moduleId == null || moduleId.trim().length() == 0)
			throw new IllegalArgumentException("moduleId should not be empty");
		// Returns null for an unknown module id instead of throwing.
		DataProtector dp = this.holders.get(moduleId);
		if (dp != null)
			return dp.getConfig().getBrowserCipherParams();
		return null;
	}
}
