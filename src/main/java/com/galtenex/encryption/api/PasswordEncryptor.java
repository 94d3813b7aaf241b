package com.galtenex.encryption.api;

import com.galtenex.encryption.AbstractEncryptor;
import com.galtenex.encryption.CryptoUtil;
import com.galtenex.encryption.Encryptor;

import java.security.Key;

/**
 * Standard Password Encryption algorithm.
 * To get a new key from this, first call setPassword(yourPassword) before executing the
 * encryptPassphrase command.
 *
 */
public class PasswordEncryptor extends AbstractEncryptor implements Encryptor {
    private String password;
    private char[] passwordChars;

	/** default password to be used if user does not explicitly set a password */
	protected String defaultPassword() {
		return "NoPwd";
	}

    private Key key = null;

    @Override
    public byte[] encrypt(byte[] dataBytes) {
        // The key is derived lazily. A null password falls back to defaultPassword(), so
        // subclasses change the key by overriding it.
        if (key == null) {
            this.setPassword(password);
        }

        try {
            return CryptoUtil.encryptWithKey(key, dataBytes);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    @Override
    protected byte[] decryptBytes(byte[] dataBytes) {
        if (key == null) {
            this.setPassword(password);
        }

        try {
            return CryptoUtil.decryptWithKey(key, dataBytes);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setPassword(String password) {
        // The password is stored before derivation, so if deriveKey throws, getPassword already
        // returns the new value.
        this.password = password;
        this.deriveKey(password);
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean hasUserSalt() {
        return true;
    }

	/** derive the key from the password, or from the default password if none is set */
	private void deriveKey(String pwd) {
		// Null and empty both select defaultPassword(), so setPassword("") and setPassword(null)
		// give the same key.
		if (pwd == null || pwd.length() == 0)
			pwd = defaultPassword();

		this.passwordChars = pwd.toCharArray();
		try {
			this.key = CryptoUtil.createKey(this.passwordChars);
		} catch (Exception ex) {
			throw new SecurityException(ex.getMessage(), ex);
		}
	}

}
