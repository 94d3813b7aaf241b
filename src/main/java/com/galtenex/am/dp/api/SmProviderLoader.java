/*
 * Registers a JCE security provider named SM when the SM4 engine class is on the classpath, and
 * reports whether that class was found.
 */
package com.galtenex.am.dp.api;

import java.security.Provider;
import java.security.Security;

public class SmProviderLoader {
    public static boolean registerSm4Provider() {
        try {
            // Only this class check decides the result; a failure to add the provider is swallowed
            // inside addProviderIfMissing, and true is still returned.
            Class.forName("cn.wind.smjce.crypto.engines.SM4Engine");
            addProviderIfMissing("SM", "cn.wind.smjce.jce.provider.SMProvider");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void addProviderIfMissing(String providerName, String providerClass) {
        try {
            // The provider is added only when none is registered under that name, so repeated
            // calls do not stack duplicates.
            if (providerName == null || Security.getProvider(providerName) == null) {
                Security.addProvider((Provider) Class.forName(providerClass).newInstance());
            }
        } catch (Throwable ignored) {
        }
    }
}
