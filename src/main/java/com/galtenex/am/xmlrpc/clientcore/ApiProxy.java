package com.galtenex.am.xmlrpc.clientcore;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.util.ClientFactory;

/**
 * A client of the data protection server at one URL.
 */
public class ApiProxy {

    private final IDataProtectionService dataProtectionService;

    /**
     * Package-private: proxies are made only through ApiProxyFactory.
     */
    ApiProxy(XmlRpcClient client) {
        // Built once. Each call on the returned interface becomes an XML-RPC request through this
        // client.
        this.dataProtectionService = (IDataProtectionService) new ClientFactory(client)
                .newInstance(IDataProtectionService.class);
    }

    public IDataProtectionService getDataProtectionService() {
        return dataProtectionService;
    }

    /** The HTTP transport keeps no connection open between calls, so there is nothing to release. */
    public void close() {
    }
}
