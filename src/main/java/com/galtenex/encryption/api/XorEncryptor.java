package com.galtenex.encryption.api;

import com.galtenex.encryption.AbstractEncryptor;
import com.galtenex.encryption.CryptoUtil;
import com.galtenex.encryption.Encryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Encryption not meant to be secure, but to hide clear text from casual viewing
 * (e.g. user staring over shoulder).  The bytes are XOR'ed with key bytes
 * derived from the password.
 *
 */
public class XorEncryptor extends AbstractEncryptor implements Encryptor {

    private byte[] keyBytes;

    /** default salt to be used */
    protected String defaultPassword() {
        // include default salt (NoSalt) along with ipaddress to add variability
		try {
			String addr = getThreadProperty("agentIpAddr");
			if (addr == null || addr.length() == 0)
				addr = InetAddress.getLocalHost().getHostAddress();
			return "NoSalt||" + addr;
		} catch (UnknownHostException ex) {
			// just return default password if we get here
			return "NoSalt";
		}
	}

    @Override
    public byte[] encrypt(byte[] dataBytes) {
        // Derives keyBytes on first use. A null or empty password uses defaultPassword().
        if (this.keyBytes == null)
            setPassword(password);

        // xor the data bytes with the key bytes, wrapping key bytes array if needed
        byte[] encryptedBytes = new byte[dataBytes.length];
        for (int i=0; i<dataBytes.length; ++i) {
            // The key index wraps, so with a 4-byte key, data byte 5 uses key byte 1. keyBytes
            // must be non-empty or the modulo divides by zero.
            encryptedBytes[i] = (byte) (dataBytes[i] ^ keyBytes[i%keyBytes.length]);
        }

        return encryptedBytes;
    }

    @Override
    protected byte[] decryptBytes(byte[] dataBytes) {
        // underlying encryption is nothing more than an xor mechanism, so use same algorithm to decrypt
        return encrypt(dataBytes);
    }

    @Override
    public boolean hasUserSalt() {
        return false;
    }

    private String password;

    @Override
    public void setPassword(String password) {
        // Stores the password as given, possibly null or empty, while the key comes from the
        // default in that case.
        this.password = password;

        // generate the key bytes
        try {
            if (password == null || password.length() == 0)
                password = defaultPassword();
            this.keyBytes = CryptoUtil.deriveKeyBytes(password);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getPassword() {
        return password;
    }
}
