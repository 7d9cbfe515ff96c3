/*
 * Adds no attributes to the storage template it extends.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckDataTemplate extends ckStorageTemplate implements Serializable {
}
