package com.galtenex.am.xmlrpc.clientcore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A data protection module's configuration, held as named values. The data protection server
 * sends it to the client, so it is Serializable.
 */
public class DPClientConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not synchronized. Only subclasses can write through set. Every value must itself be
     * Serializable, or the config cannot be sent.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    protected void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        // Null if unset. Throws ClassCastException if the value is not a String.
        return (String) values.get(name);
    }

    /** An unset flag reads as false. */
    public boolean getboolean(String name) {
        // Only a Boolean true counts; the String "true" reads as false.
        return Boolean.TRUE.equals(values.get(name));
    }

    /** An unset number reads as 0. */
    public int getint(String name) {
        Object value = values.get(name);
        // Any Number is accepted and narrowed, e.g. a Long 4294967297 (2^32 + 1) reads as 1.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public KeyMetaData[] getAsymKeys() {
        // Null if unset. The stored array itself is returned, so changes to it change this config.
        return (KeyMetaData[]) values.get("asymKeys");
    }

    public int[] getActiveKeyIndexes() {
        // Null if unset. Stored as int[]; DPUnidirClientConfig converts before storing so this
        // cast holds.
        return (int[]) values.get("activeKeyIndexes");
    }

    public int getRandomNumberLength() {
        return getint("randomNumberLength");
    }

    public String getBrowserCipherParams() {
        return getString("browserCipherParams");
    }

    public long getModuleVersion() {
        Object value = values.get("moduleVersion");
        // Stored as a Long by setModuleVersion. Unset reads as 0.
        return value == null ? 0L : ((Number) value).longValue();
    }

    public void setModuleVersion(long version) {
        set("moduleVersion", version);
    }

    public int getConfigRefreshIntervalInMinutes() {
        return getint("configRefreshIntervalInMinutes");
    }

    public void setConfigRefreshIntervalInMinutes(int minutes) {
        set("configRefreshIntervalInMinutes", minutes);
    }

    /**
     * One RSA key of a module: public and private key as "MODULUS,EXPONENT" in hex, and the time
     * (in milliseconds) after which an inactive key is refused.
     */
    public static class KeyMetaData implements Serializable {

        private static final long serialVersionUID = 1L;

        private int index;
        private String publicKey;
        private String privateKey;
        private long expiryTime;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public long getExpiryTime() {
            return expiryTime;
        }

        public void setExpiryTime(long expiryTime) {
            this.expiryTime = expiryTime;
        }
    }
}
