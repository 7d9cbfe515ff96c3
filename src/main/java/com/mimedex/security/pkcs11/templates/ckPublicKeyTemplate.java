/*
 * Public key template that adds nothing to the inherited key attributes.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckPublicKeyTemplate extends ckKeyTemplate implements Serializable {
}
