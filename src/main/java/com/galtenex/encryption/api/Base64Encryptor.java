/*
 * Encodes bytes as Base64 and decodes them back, so its output can be reversed without any key,
 * and it takes no user salt.
 */
package com.galtenex.encryption.api;

import com.galtenex.encryption.AbstractEncryptor;
import com.galtenex.encryption.Base64Codec;
import com.galtenex.encryption.Encryptor;

/**
 * Base64 encoding scheme
 *
 */
public final class Base64Encryptor extends AbstractEncryptor implements Encryptor {

    @Override
    public byte[] encrypt(byte[] dataBytes) {
        return Base64Codec.encode(dataBytes);
    }

    @Override
    protected byte[] decryptBytes(byte[] dataBytes) {
        return Base64Codec.decode(dataBytes);
    }

    @Override
    public boolean hasUserSalt() {
        return false;
    }

}
