/*
 * Holds a ckDate template attribute, data type 4, with length 8.
 */
package com.mimedex.security.pkcs11.templates;

import com.mimedex.security.pkcs11.ckCore.ckDate;

import java.io.Serializable;

class ckDateAttribute extends ckAttribute implements Serializable {
    private ckDate JNI_value;

    ckDateAttribute(ckDate value) {
        super(4, 8);
        this.JNI_value = value;
    }

    /**
     * Swaps in a fresh ckDate, dropping the current value.
     */
    public void JNI_Alloc(int length) {
        this.JNI_value = new ckDate();
        this.JNI_length = length;
    }

    /**
     * Compares through ckDate.isEqual, so this value must be non-null.
     */
    public boolean isEqual(ckAttribute other) {
        return this.JNI_value.isEqual(((ckDateAttribute)other).JNI_value);
    }

    public ckDate valueOf() {
        return JNI_value;
    }
}
