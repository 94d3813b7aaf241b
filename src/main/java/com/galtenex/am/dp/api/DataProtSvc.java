package com.galtenex.am.dp.api;

import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.am.xmlrpc.clientcore.DPParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 *
 * Client-side Data Protection Service.
 *
 *
 */
public interface DataProtSvc {

	/**
	 * Initializes the Data Protection Service (DP Service) using the specifed
	 * dpClient and list of DP Module IDs.
	 *
	 * @param dpClient the dpClient to be used.
	 * @param dpModuleIds list of DP Module IDs.
	 * @throws DataProtectionException thrown if an error of any type occurs.
	 */
	void initialize(ApiProxyFactory dpClient, String[] dpModuleIds) throws DataProtectionException;

	/**
	 * Initializes the Data Protection Service (DP Service) using the specifed
	 * URL and list of DP Module IDs.
	 *
	 * @param url the server URL to be used.
	 * @param dpModuleIds list of DP Module IDs.
	 * @throws DataProtectionException thrown if an error of any type occurs.
	 */
	void initialize(String url, String[] dpModuleIds) throws DataProtectionException;

	/**
	 * Returns the current DP Parameters of the given DP Module ID.
	 *
	 * @param dpModuleId the DP Module ID.
	 * @return the current DP Parameters of the given DPModule ID.
	 * @throws DataProtectionException thrown if an error of any type occurs.
	 */
	DPParams getDPParams(ApiProxy apiProxy, String dpModuleId) throws DataProtectionException;
    
    /**
     * Returns the browser cipher parameters of the given DP Module ID; unlike the other lookups it
     * takes no ApiProxy.
     */
    String getBrowserCipherParams(String dpModuleId) throws DataProtectionException;

	/**
	 * Returns a {@link DPParams} for a file upload of the given DP Module ID.
	 * 
	 * @param dpModuleId the DP Module ID.
	 * @param jsonMap input fields.
	 * @return {@link DPParams} for the file upload.
	 * @throws DataProtectionException thrown if an error of any type occurs.
	 */
	DPParams getDPParamsForFileUpload(ApiProxy apiProxy, String dpModuleId, Map<String, String> jsonMap) throws DataProtectionException;

	/**
	 * Returns decrypted data from the given ciphertext.
	 *
	 * @param dpModuleId the DP Module ID.
	 * @param cipherBinHex ciphertext in hexadecimal string.
	 * @param keyIndex the key index.
	 * @param randomNumber the random number handed out with the key index.
	 * @return decrypted data from the given ciphertext.
	 * @throws DataProtectionException.InputException thrown if the given
	 * ciphertext is not valid.
	 * @throws DataProtectionException.OperationException thrown if the
	 * operation failed.
	 * @throws DataProtectionException.SessionKeyException thrown if the
	 * session key is not valid.
	 * @throws DataProtectionException.CipherException thrown if the cipher
	 * operation failed.
	 * @throws DataProtectionException thrown if an error of any type occurs.
	 */
	PlainText decrypt(ApiProxy apiProxy, String dpModuleId, String cipherBinHex, int keyIndex, String randomNumber)
			throws DataProtectionException.InputException,
			DataProtectionException.OperationException,
			DataProtectionException.SessionKeyException,
			DataProtectionException.CipherException,
			DataProtectionException;

	/**
	 * Decrypts the data of the input stream into the given output stream.
	 *
	 * @param dpModuleId the DP Module ID.
	 * @param istream the input stream containing encrypted data.
	 * @param keyIndex the key index.
	 * @param randomNumber the random number handed out with the key index.
	 * @param hmac the HMAC of the encrypted stream in hexadecimal string, or null or blank.
	 * @param ostream the given output stream for the decrypted data.
	 * @return an output stream containing the decrypted data (of the input
	 * stream).
	 * @throws DataProtectionException.InputException thrown if the input is
	 * not valid.
	 * @throws DataProtectionException.OperationException thrown if the
	 * operation failed.
	 * @throws DataProtectionException.SessionKeyException thrown if the
	 * session key is not valid.
	 * @throws DataProtectionException.CipherException thrown if the cipher
	 * operation failed.
	 * @throws IOException thrown if there is an I/O error.
	 * @throws DataProtectionException thrown if an error of any type occurs.
	 */
	OutputStream decrypt(ApiProxy apiProxy, String dpModuleId, InputStream istream, int keyIndex, String randomNumber, String hmac, OutputStream ostream)
			throws DataProtectionException.InputException,
			DataProtectionException.OperationException,
			DataProtectionException.SessionKeyException,
			DataProtectionException.CipherException, IOException, DataProtectionException;

	/**
	 * Closes the service and releases its resources.
	 */
	void close();

	/**
	 * Returns a wrapped session key in hexadecimal string format.
	 *
	 * @param dpModuleId the DP Module ID.
	 * @param encryptedSessionKey the session key, encrypted as a value is for decrypt.
	 * @param keyIndex the key index.
	 * @param randomNumber the random number handed out with the key index.
	 * @return a wrapped session key in hexadecimal string format.
	 * @throws DataProtectionException.InputException thrown if the input is
	 * not valid.
	 * @throws DataProtectionException.OperationException thrown if the
	 * operation failed.
	 * @throws DataProtectionException.SessionKeyException thrown if the
	 * session key is not valid.
	 * @throws DataProtectionException.CipherException thrown if the cipher
	 * operation failed.
	 * @throws DataProtectionException thrown if an error of any type occurs.
	 */
	String wrapSessionKey(ApiProxy apiProxy, String dpModuleId, String encryptedSessionKey, int keyIndex, String randomNumber)
			throws DataProtectionException.InputException,
			DataProtectionException.OperationException,
			DataProtectionException.SessionKeyException,
			DataProtectionException.CipherException,
			DataProtectionException;


    /**
	 * Returns encrypted data from the given plaintext.
	 * 
	 * @param dpModuleId
	 *            the DP Module ID.
	 * @param wrappedSessionKey
	 *            the wrapped session key to encrypt with.
	 * @param plaindata
	 *            The data to be encrypted.
	 * @return encrypted data from the given plaintext.
	 * @throws DataProtectionException.InputException
	 *             thrown if the input is not valid.
	 * @throws DataProtectionException.OperationException
	 *             thrown if the operation failed.
	 * @throws DataProtectionException.CipherException
	 *             thrown if the cipher operation failed.
	 * @throws DataProtectionException
	 *             thrown if an error of any type occurs.
	 */
	CipherText encryptUsingSessionKey(ApiProxy apiProxy, String dpModuleId, String wrappedSessionKey, byte[] plaindata)
			throws DataProtectionException.InputException,
			DataProtectionException.OperationException,
			DataProtectionException.CipherException,
			DataProtectionException;
}
