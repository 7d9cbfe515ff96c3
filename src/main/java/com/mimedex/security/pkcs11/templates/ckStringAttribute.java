/*
 * Holds one string attribute value and reports its length through JNI_length. Equality is by
 * content, and two null values count as equal.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

class ckStringAttribute extends ckAttribute implements Serializable {
    private String JNI_value;

    ckStringAttribute(String value) {
        super(1, 0);
        if (value != null)
            this.JNI_length = value.length();
        this.JNI_value = value;
    }

    /**
     * The StringBuffer argument sets only capacity, so JNI_value becomes an empty string while
     * JNI_length records the requested length.
     */
    public void JNI_Alloc(int length) {
        this.JNI_value = new String(new StringBuffer(length));
        this.JNI_length = length;
    }

    public boolean isEqual(ckAttribute other) {
        String otherValue = ((ckStringAttribute)other).JNI_value;
        return (this.JNI_value == null) ? (otherValue == null) : this.JNI_value.equals(otherValue);
    }

    public String valueOf() {
        return JNI_value;
    }
}
