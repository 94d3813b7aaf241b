package com.galtenex.encryption.api;

import com.galtenex.encryption.Encryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Password encryptor that includes the host address as salt.
 *
 */
public class HostPasswordEncryptor extends PasswordEncryptor implements Encryptor {

	@Override
	protected String defaultPassword() {
		try {
			// A non-empty thread property "agentIpAddr" takes precedence over the local host
			// address.
			String addr = getThreadProperty("agentIpAddr");
			if (addr == null || addr.length() == 0)
				addr = InetAddress.getLocalHost().getHostAddress();
			// The default key depends on this address string, so values encrypted with the default
			// only decrypt where the same address is derived.
			return super.defaultPassword() + "||" + addr;
		} catch (UnknownHostException ex) {
			// just return default password if we get here
			return super.defaultPassword();
		}
	}

	@Override
	public boolean hasUserSalt() {
		// no user salt; the host address is part of the default password
		return false;
	}


}
