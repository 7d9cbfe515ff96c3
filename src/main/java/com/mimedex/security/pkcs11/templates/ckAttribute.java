package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

/**
 * One attribute value of a ckTemplate. The data type tells the native side how to read it:
 * 0 = Integer, 1 = String, 2 = Boolean, 3 = ByteArray, 4 = Date.
 */
abstract class ckAttribute implements Serializable {
    private int m_dataType;
    int JNI_length;

    ckAttribute(int dataType, int length) {
        this.m_dataType = dataType;
        this.JNI_length = length;
    }

    int getDataType() {
        return m_dataType;
    }

    abstract void JNI_Alloc(int length);

    abstract boolean isEqual(ckAttribute other);
}
