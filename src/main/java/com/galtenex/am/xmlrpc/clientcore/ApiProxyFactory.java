package com.galtenex.am.xmlrpc.clientcore;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Creates proxies to the data protection server at the given URL. XML-RPC extensions are on, so
 * that longs, nulls and the Serializable config travel.
 */
public class ApiProxyFactory {

    private final String url;

    public ApiProxyFactory(String url) {
        this.url = url;
    }

    public ApiProxy createProxy() {
        return createProxy(url);
    }

    /**
     * Each call builds its own config and client, so no two proxies share state.
     */
    public static ApiProxy createProxy(String url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(url));
        } catch (MalformedURLException e) {
            // Turned unchecked, so callers need no throws clause for a bad URL.
            throw new IllegalArgumentException("Invalid data protection server URL: " + url, e);
        }
        // Without this, a long argument such as the module version, or a null, cannot be sent.
        config.setEnabledForExtensions(true);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return new ApiProxy(client);
    }
}
