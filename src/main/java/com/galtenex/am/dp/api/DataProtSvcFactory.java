package com.galtenex.am.dp.api;

import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.encryption.CryptoUtil;

import java.security.KeyPair;
import java.util.Map;

/**
 *
 * Data Protection Service Factory.
 *
 * 
 */
public class DataProtSvcFactory {

    /**
     * Returns an initialized instance of {@link DataProtSvc} given the specified
     * apifactory, dpModuleIDs and config param.
     *
     * @param apifactory the apifactory to be used.
     * @param dpModuleIDs the list of Data Protection Modules.
     * @param config the configuration to be used.
     * @return an instance of {@link DataProtSvc}.
     */
    public static DataProtSvc create(ApiProxyFactory apifactory, String[] dpModuleIDs, Map<String, String> config) {
        // The service is initialized before it is returned, so callers always receive a ready
        // instance; any DataProtectionException from initialize reaches the caller unchecked.
        DataProtSvc dpsvc = new RefreshingDataProtSvc(config);
        dpsvc.initialize(apifactory, dpModuleIDs);
        return dpsvc;
    }

    /**
     * Returns an initialized instance of {@link DataProtSvc} given the specified
     * dpClient, dpModuleIDs and config param.
     *
     * @param dpClient the DP Client to connect to Data Server.
     * @param dpModuleIDs the list of DP Modules to initialize.
     * @param config The Configuration to be used.
     * @return an instance of {@link DataProtSvc}.
     */
    public static DataProtSvc create(String dpClient, String[] dpModuleIDs, Map<String, String> config) {
        // Same as the factory variant above, but the service connects through the given URL string
        // instead of an ApiProxyFactory.
        DataProtSvc dpsvc = new RefreshingDataProtSvc(config);
        dpsvc.initialize(dpClient, dpModuleIDs);
        return dpsvc;
    }

    /**
     * Returns an instance of {@link DataProtSvc} that works with a set of
     * local {@link LiteDPClientConfig} instances.
     *
     * @param dpConfigs the list of {@link LiteDPClientConfig} instances.
     * @param config not used.
     * @return an instance of {@link DataProtSvc}.
     */
    public static DataProtSvc createLiteInstance(LiteDPClientConfig[] dpConfigs, Map<String, String> config) {
        // The config map is ignored; only the given module configurations are used.
        return new UnidirDataProtSvc(dpConfigs);
    }

    /**
     * Returns an instance of a simple {@link DataProtSvc} that works with a
     * single local {@link LiteDPClientConfig} instance.
     *
     * @param dpConfig the {@link LiteDPClientConfig} instance.
     * @param config not used.
     * @return an instance of a simple {@link DataProtSvc}.
     */
    public static DataProtSvc createSimpleLiteInstance(LiteDPClientConfig dpConfig, Map<String, String> config) {
        return new DataProtSvcImpl(dpConfig);
    }

    /**
     * Returns an instance of a simple {@link DataProtSvc} with newly generated
     * RSA keys, without a symmetric cipher.
     *
     * @param numOfKeys number of RSA keys to be included in the returned {@link DataProtSvc}.
     * @return an instance of a simple {@link DataProtSvc}.
     */
    public static DataProtSvc createSimpleLiteInstance(int numOfKeys) {
        // The key length of 128 has no effect here because session keys are disabled.
        return createSimpleLiteInstance(numOfKeys, false, 128);
    }

    /**
     * Returns an instance of a simple {@link DataProtSvc} with newly generated
     * RSA keys, using AES as symmetric cipher if requested.
     *
     * @param numOfKeys number of keys to be included in the returned {@link DataProtSvc}.
     * @param useSessionKeys whether the symmetric cipher is enabled
     * @param symmetricKeyLength AES session key length
     * @return an instance of a simple {@link DataProtSvc}.
     */
    public static DataProtSvc createSimpleLiteInstance(int numOfKeys, boolean useSessionKeys, int symmetricKeyLength) {
        return createSimpleLiteInstance(numOfKeys, useSessionKeys, "AES", symmetricKeyLength, "SHA-256");
    }

    /**
     * Builds a single-module service named "data1" with numOfKeys freshly generated RSA key pairs,
     * an optional symmetric cipher and an integrity check using hashAlgo.
     */
    public static DataProtSvc createSimpleLiteInstance(int numOfKeys, boolean useSessionKeys, String symmetricAlgo, int symmetricKeyLength, String hashAlgo) {
        KeyPair[] pairs = new KeyPair[numOfKeys];
        for (int idx = 0; idx < pairs.length; idx++) {
            // Every key pair is a new 2048-bit RSA pair, so services created by separate calls
            // never share keys.
            pairs[idx] = CryptoUtil.generateKeyPair("RSA", 2048, "SHA1PRNG", null);
        }

        // The bound is reduced by numOfKeys so that the last index, startIdx + numOfKeys - 1,
        // stays within the allowed range; for example, 4 keys give a bound of 996.
        int startIdx = CryptoUtil.randomInt(1000 - numOfKeys);
        LiteDPClientConfig dpConfig = new LiteDPClientConfig("data1");

        if (useSessionKeys) {
            dpConfig.enableSymmetricCipher(symmetricAlgo, symmetricKeyLength);
        }

        // This replaces the SHA-256 default set by the LiteDPClientConfig constructor.
        dpConfig.enableIntegrityCheck(hashAlgo);

        // Fewer than 1 or more than 4 keys are rejected here, and that check runs only after all
        // the key pairs have been generated.
        dpConfig.setAsymKeys(startIdx, pairs);

        return new DataProtSvcImpl(dpConfig);

    }

}
