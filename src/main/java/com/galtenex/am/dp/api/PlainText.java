package com.galtenex.am.dp.api;

import com.galtenex.encryption.ByteUtils;
import com.galtenex.encryption.TextCodec;

import org.json.JSONArray;

/**
 *
 * An instance of this class contains an output plaintext of the
 * {@link DataProtSvc#decrypt(com.galtenex.am.xmlrpc.clientcore.ApiProxy, java.lang.String, java.lang.String, int, java.lang.String)
 * decrypt(...)} method.
 *
 *
 */
public class PlainText {

    /**
     * An empty plaintext.
     */
    public static final PlainText EMPTY = new PlainText(new byte[0]);
    private final byte[] plaintext;

    /**
     * Keeps the caller's array as given; no copy is made here.
     */
    PlainText(byte[] plaintext) {
        super();
        this.plaintext = plaintext;
    }

    /**
     * Returns the plaintext as a string.
     *
     * @return the plaintext in string.
     */
    public String getAsString() {
        // The bytes are decoded as UTF-8.
        return TextCodec.fromUtf8Bytes(this.plaintext);
    }

    /**
     * Returns the String array of a plaintext holding a JSON array.
     * It will throw a RuntimeException if the plaintext cannot be converted to a String array.
     *
     * @return the plaintext as String array.
     */
    public String[] getAsMultiValues() {
        // Any failure while parsing or reading the array, including plaintext that is not a JSON
        // array, is turned into a single RuntimeException.
        try {
            JSONArray jsonArr = new JSONArray(this.getAsString());
            String[] multivalues = new String[jsonArr.length()];

            for (int i = 0; i < jsonArr.length(); i++) {
                // optString returns a string form of elements that are not strings, so numbers and
                // nested values are still returned rather than rejected.
                multivalues[i] = jsonArr.optString(i);
            }
            return multivalues;
        } catch (Exception e) {
            throw new RuntimeException("plaintext cannot be converted to multivalues");
        }
    }

    /**
     * Returns the plaintext in hexadecimal string.
     *
     * @return the plaintext in hexadecimal string.
     */
    public String getAsHexBinString() {
        return TextCodec.hexEncodeToString(this.plaintext);
    }

    /**
     * Returns a byte array of plaintext.
     *
     * @return a byte array of plaintext.
     */
    public byte[] getAsBytes() {
        // Returns its own copy of the full plaintext, so callers cannot change the stored bytes.
        return ByteUtils.copyRange(this.plaintext, 0, this.plaintext.length);
    }
}
