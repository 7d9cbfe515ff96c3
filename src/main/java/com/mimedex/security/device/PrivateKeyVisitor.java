package com.mimedex.security.device;

import java.security.PrivateKey;

/**
 * A visitor of a {@link PrivateKeyCryptoDevice}: after the device's own visit it is handed the device's private key.
 */
public interface PrivateKeyVisitor extends CryptoDevice.DeviceVisitor {

	/**
	 * Visit the private key of the device.
	 * @param key the private key, or null if the device has none loaded
	 */
	void visit(PrivateKey key);

}
