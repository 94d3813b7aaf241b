/*
 * Stores each module setting under a fixed name in the inherited value map, so the getters here
 * and in DPClientConfig read back what these setters wrote. A setting never set reads as false,
 * null or 0 through those getters. The asymmetric algorithm and the browser cipher parameters have
 * setters only here; the inherited getBrowserCipherParams reads the latter.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * The configuration of a module whose data is decrypted at the client, with typed setters and
 * getters over the names that DPClientConfig reads.
 */
public class DPUnidirClientConfig extends DPClientConfig {

    private static final long serialVersionUID = 1L;

    public void setIntegrityCheck(boolean enable) {
        set("hasIntegrityCheck", enable);
    }

    public boolean hasIntegrityCheck() {
        return getboolean("hasIntegrityCheck");
    }

    public void setIntegrityCheckAlgo(String algo) {
        set("integrityCheckAlgo", algo);
    }

    public String getIntegrityCheckAlgo() {
        return getString("integrityCheckAlgo");
    }

    public void setSymmetricCipher(boolean enable) {
        set("useSymmetricCipher", enable);
    }

    public boolean useSymmetricCipher() {
        return getboolean("useSymmetricCipher");
    }

    public void setSymmetricAlgo(String algo) {
        set("symmetricAlgo", algo);
    }

    public String getSymmetricAlgo() {
        return getString("symmetricAlgo");
    }

    public void setSymmetricKeyLength(int length) {
        set("symmetricKeyLength", length);
    }

    public int getSymmetricKeyLength() {
        return getint("symmetricKeyLength");
    }

    public void setAsymmetricAlgo(String algo) {
        set("asymmetricAlgo", algo);
    }

    public void setBrowserCipherParams(String params) {
        set("browserCipherParams", params);
    }

    public void setRandomNumberLength(int length) {
        set("randomNumberLength", length);
    }

    public void setAsymKeys(KeyMetaData[] keys) {
        set("asymKeys", keys);
    }

    /**
     * Unboxes into an int array because getActiveKeyIndexes casts the stored value to int[]. A
     * null element throws NullPointerException while unboxing, and a null array throws before
     * anything is stored.
     */
    public void setActiveKeyIndexes(Integer[] indexes) {
        int[] values = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            values[i] = indexes[i];
        }
        set("activeKeyIndexes", values);
    }
}
