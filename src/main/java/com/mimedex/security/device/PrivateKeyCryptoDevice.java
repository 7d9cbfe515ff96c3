/*
 * Visitor acceptance runs the superclass accept first, then passes the visitor this device's
 * private key.
 */
package com.mimedex.security.device;

import java.security.PrivateKey;

public abstract class PrivateKeyCryptoDevice extends CryptoDevice {

	/**
	 * Final, so subclasses cannot drop or reorder the private-key visit.
	 */
	public final void accept(PrivateKeyVisitor visitor) {
		super.accept(visitor);
		visitor.visit(getPrivateKey());
	}

	abstract PrivateKey getPrivateKey();

}
