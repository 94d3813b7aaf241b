/*
 * Passes data through unchanged in both directions: bytes and passphrase strings come back exactly
 * as given, so the encrypted form equals the clear text, and no user salt applies.
 */
package com.galtenex.encryption.api;

import com.galtenex.encryption.AbstractEncryptor;
import com.galtenex.encryption.Encryptor;

/**
 * Plain encoding scheme
 *
 */
public class PlainEncryptor extends AbstractEncryptor implements Encryptor {

    @Override
    public byte[] encrypt(byte[] dataBytes) {
        return dataBytes;
    }

    @Override
    protected byte[] decryptBytes(byte[] dataBytes) {
        return dataBytes;
    }

    @Override
    public String encryptPassphrase(String passphrase) {
        return passphrase;
    }

    @Override
    protected String decrypt(String str) {
        return str;
    }

    @Override
    public boolean hasUserSalt() {
        return false;
    }

}
