package com.galtenex.encryption;

/**
 * All encryptors should implement this interface to support the following:
 * <ul>
 * <li>getName() => return the name of the encryptor
 * <li>hasUserSalt() => return true if additional salt can be added on demand
 * <li>setPassword(...) => set password to be used (or added as salt) in encryption
 * <li>getPassword() => get the password used (or added as salt) in encryption
 * <li>encryptPassphrase(...) => encrypt a clear password
 * </ul>
 */
public interface Encryptor {

	/** get an array of encrypt bytes of given data bytes */
	byte[] encrypt(byte[] dataBytes);

	/** return name of encryptor */
	String getName();

	/** id of the encryptor, which changes when the password is set */
	String getEncryptorId();

	/** encrypt a passphrase */
	String encryptPassphrase(String passphrase);

	/** does THIS encryptor allow user to enter additional salts? */
	boolean hasUserSalt();

	/** set password (which adds additional salt for the encryptor) */
	void setPassword(String pwd);

	/** get the current password (including additional salt) of this encryptor */
	String getPassword();
}
