/*
 * Holds an int template attribute, data type 0, with length 4.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

class ckIntegerAttribute extends ckAttribute implements Serializable {
    private int JNI_value;

    ckIntegerAttribute(int value) {
        super(0, 4);
        this.JNI_value = value;
    }

    /**
     * Records only the length; the int value is kept.
     */
    public void JNI_Alloc(int length) {
        this.JNI_length = length;
    }

    /**
     * The cast requires other to be a ckIntegerAttribute.
     */
    public boolean isEqual(ckAttribute other) {
        return this.JNI_value == ((ckIntegerAttribute)other).JNI_value;
    }

    public int valueOf() {
        return JNI_value;
    }
}
