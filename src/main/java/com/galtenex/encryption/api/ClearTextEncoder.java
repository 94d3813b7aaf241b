package com.galtenex.encryption.api;

/**
 * The clear-text encryptor under the id that AbstractEncryptor falls back to and splits at the
 * first ':'.
 */
public class ClearTextEncoder extends PlainEncryptor {
}
