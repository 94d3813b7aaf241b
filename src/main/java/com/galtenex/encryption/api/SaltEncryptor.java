package com.galtenex.encryption.api;

import com.galtenex.encryption.AbstractEncryptor;
import com.galtenex.encryption.CryptoUtil;
import com.galtenex.encryption.Encryptor;

import java.security.Key;

/**
 * Standard Salt Encryption algorithm that uses DESede with CBC/PKCS5 padding mode.
 * To get a new key from this, first call setPassword(yourPassword) before executing the
 * encryptPassphrase command.
 *
 */
public class SaltEncryptor extends AbstractEncryptor implements Encryptor {

    private String password;

    /** default password to be used if user does not explicitly set a password */
    protected String defaultPassword() {
        return "NoSalt";
    }

    private Key key = null;
    private byte salt[];
    /**
     * Eight bytes is the DESede block size. Encrypt and decrypt share this fixed iv, so changing
     * it makes existing values undecryptable.
     */
    private byte iv[] = {3, 3, 3, 3, 3, 3, 3, 3};

    @Override
    public byte[] encrypt(byte[] dataBytes) {
        // The key is derived lazily. A null password falls back to defaultPassword().
        if (key == null) {
            this.setPassword(password);
        }

        try {
            return CryptoUtil.encryptCbc(key, dataBytes, "DESede/CBC/PKCS5Padding", null, iv);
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
            return CryptoUtil.decryptCbc(key, dataBytes, "DESede/CBC/PKCS5Padding", null, iv);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setPassword(String pwd) {
        this.password = pwd;
        this.deriveKey(pwd);
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public boolean hasUserSalt() {
        return true;
    }

    /** derive a 24-byte DESede key from the password, or from the default password if none is set */
	private void deriveKey(String password) {
		// Null and empty both select defaultPassword(), which HostSaltEncryptor extends with the
		// host address.
		if (password == null || password.length() == 0) {
            password = defaultPassword();
        }

        try {
            byte[] bytes = CryptoUtil.deriveKeyBytes(password);
            // 24 bytes is the DESede key length. deriveKeyBytes output must not exceed it, and
            // shorter output leaves the trailing bytes zero.
            salt = new byte[24];
            System.arraycopy(bytes, 0, salt, 0, bytes.length);

            key = CryptoUtil.createDesKey(salt, null);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        } 
    }
}
