/*
 * Holds a boolean template attribute, data type 2, with length 1.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

class ckBooleanAttribute extends ckAttribute implements Serializable {
    private boolean JNI_value;

    ckBooleanAttribute(boolean value) {
        super(2, 1);
        this.JNI_value = value;
    }

    /**
     * Records only the length; the stored flag is kept.
     */
    public void JNI_Alloc(int length) {
        this.JNI_length = length;
    }

    /**
     * The cast requires other to be a ckBooleanAttribute.
     */
    public boolean isEqual(ckAttribute other) {
        return this.JNI_value == ((ckBooleanAttribute)other).JNI_value;
    }

    public boolean valueOf() {
        return JNI_value;
    }
}
