/*
 * Holds a byte array attribute, data type 3; its length is the array's.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;
import java.util.Arrays;

class ckByteArrayAttribute extends ckAttribute implements Serializable {
    private byte[] JNI_value;

    ckByteArrayAttribute(byte[] value) {
        super(3, 0);
        // A null array keeps the length 0 passed to the super constructor.
        if (value != null)
            this.JNI_length = value.length;
        this.JNI_value = value;
    }

    /**
     * Replaces the value with a zeroed buffer of the given length.
     */
    public void JNI_Alloc(int length) {
        this.JNI_value = new byte[length];
        this.JNI_length = length;
    }

    public boolean isEqual(ckAttribute other) {
        return Arrays.equals(this.JNI_value, ((ckByteArrayAttribute)other).JNI_value);
    }

    public byte[] valueOf() {
        return JNI_value;
    }
}
