package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The data protection server's service, called over XML-RPC under this interface's name.
 */
public interface IDataProtectionService {

    /**
     * Returns the module's configuration, or null for an unknown module. currentVersion is the
     * module version the client holds, -1 for none.
     */
    DPClientConfig getDPClientConfig(String tenant, String moduleId, long currentVersion, Map<String, Object> options)
            throws XmlRpcException;
}
