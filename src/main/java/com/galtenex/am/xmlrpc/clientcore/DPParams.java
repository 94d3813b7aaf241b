package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters that a web application hands on to the browser: "keyIndex", "publicKey",
 * "randomNumber" and, for a file upload, "encryptedCookies".
 */
public class DPParams {

    /**
     * Any name may be set, so entries such as "encryptedCookies" can be added after newInstance.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static DPParams newInstance(int keyIndex, String publicKey, String randomNumber) {
        DPParams params = new DPParams();
        // Autoboxed to Integer; readers cast get("keyIndex") to Integer, so another Number type
        // here would break them.
        params.set("keyIndex", keyIndex);
        params.set("publicKey", publicKey);
        params.set("randomNumber", randomNumber);
        return params;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getRandomNumber() {
        // Null if no random number was set.
        return (String) get("randomNumber");
    }
}
