/*
 * Stores typed attributes keyed by an int type in two parallel vectors, with at most one entry per
 * type. The overloaded add methods either append a new pair or replace the value in place, so
 * insertion order is kept. get, remove and the typed getters find a type by linear scan. The typed
 * getters cast the stored object and fall back to a fixed default when the type is absent.
 * compareIntersection relies on get to check agreement with another template.
 */
package com.mimedex.security.pkcs11.templates;

import com.mimedex.security.pkcs11.ckCore.ckDate;

import java.io.Serializable;
import java.util.Vector;

public class ckTemplate implements Serializable {
    /**
     * Holds Integer type keys. The entry at index i of JNI_attrTypes names the attribute object at
     * index i of JNI_attrObj, so every insert and delete must touch both vectors at the same
     * index.
     */
    private Vector JNI_attrTypes = new Vector();
    private Vector JNI_attrObj = new Vector();

    ckTemplate() {
    }

    /**
     * These positional readers cast without checking, so reading an index whose object has a
     * different attribute class throws ClassCastException.
     */
    private int JNI_getAttributeType(int index) {
        return ((Integer) JNI_attrTypes.elementAt(index)).intValue();
    }

    private boolean JNI_getBooleanAttribute(int index) {
        return ((ckBooleanAttribute) JNI_attrObj.elementAt(index)).valueOf();
    }

    private byte[] JNI_getByteArrayAttribute(int index) {
        return ((ckByteArrayAttribute) JNI_attrObj.elementAt(index)).valueOf();
    }

    private int JNI_getDataType(int index) {
        return ((ckAttribute) JNI_attrObj.elementAt(index)).getDataType();
    }

    private ckDate JNI_getDateAttribute(int index) {
        return ((ckDateAttribute) JNI_attrObj.elementAt(index)).valueOf();
    }

    private int JNI_getIntegerAttribute(int index) {
        return ((ckIntegerAttribute) JNI_attrObj.elementAt(index)).valueOf();
    }

    private String JNI_getStringAttribute(int index) {
        return ((ckStringAttribute) JNI_attrObj.elementAt(index)).valueOf();
    }

    /**
     * indexOf matches by Integer.equals, so a repeated type replaces only the value and keeps the
     * old position. For example, adding type 5 twice to an empty template leaves size() at 1.
     */
    public void add(int type, int value) {
        java.lang.Integer attrType = new java.lang.Integer(type);
        int index = JNI_attrTypes.indexOf(attrType);
        if (index == -1) {
            JNI_attrTypes.addElement(attrType);
            JNI_attrObj.addElement(new ckIntegerAttribute(value));
        } else {
            JNI_attrObj.setElementAt(new ckIntegerAttribute(value), index);
        }
    }

    public void add(int type, ckDate date) {
        java.lang.Integer attrType = new java.lang.Integer(type);
        int index = JNI_attrTypes.indexOf(attrType);
        if (index == -1) {
            JNI_attrTypes.addElement(attrType);
            JNI_attrObj.addElement(new ckDateAttribute(date));
        } else {
            JNI_attrObj.setElementAt(new ckDateAttribute(date), index);
        }
    }

    public void add(int type, String value) {
        java.lang.Integer attrType = new java.lang.Integer(type);
        int index = JNI_attrTypes.indexOf(attrType);
        if (index == -1) {
            JNI_attrTypes.addElement(attrType);
            JNI_attrObj.addElement(new ckStringAttribute(value));
        } else {
            JNI_attrObj.setElementAt(new ckStringAttribute(value), index);
        }
    }

    public void add(int type, boolean value) {
        java.lang.Integer attrType = new java.lang.Integer(type);
        int index = JNI_attrTypes.indexOf(attrType);
        if (index == -1) {
            JNI_attrTypes.addElement(attrType);
            JNI_attrObj.addElement(new ckBooleanAttribute(value));
        } else {
            JNI_attrObj.setElementAt(new ckBooleanAttribute(value), index);
        }
    }

    public void add(int type, byte[] value) {
        java.lang.Integer attrType = new java.lang.Integer(type);
        int index = JNI_attrTypes.indexOf(attrType);
        if (index == -1) {
            JNI_attrTypes.addElement(attrType);
            JNI_attrObj.addElement(new ckByteArrayAttribute(value));
        } else {
            JNI_attrObj.setElementAt(new ckByteArrayAttribute(value), index);
        }
    }

    /**
     * Returns false at the first type present in both templates whose values differ by isEqual.
     * Types found on only one side are skipped. An empty template, or one sharing no types with
     * the other, yields true.
     */
    boolean compareIntersection(ckTemplate other) {
        int i = 0;
        ckAttribute thisAttr = null, otherAttr = null;
        boolean result = true;
        while ((i < JNI_attrTypes.size()) && (result == true)) {
            thisAttr = (ckAttribute) JNI_attrObj.elementAt(i);
            otherAttr = other.get(JNI_getAttributeType(i));
            if ((thisAttr != null) && (otherAttr != null)) {
                if (!thisAttr.isEqual(otherAttr)) result = false;
            }
            i++;
        }
        return result;
    }

    /**
     * The empty check is needed because the do-while reads index 0 before testing size. For
     * example, with types [3, 0, 17], get(17) stops when pos is 3 and returns element 2. For
     * get(9), the loop ends at pos 3 with attrType 17, so the method returns null.
     */
    ckAttribute get(int type) {
        int attrType = 0;
        int pos = 0;

        if (JNI_attrObj.isEmpty()) return null;
        do {
            attrType = ((java.lang.Integer) JNI_attrTypes.elementAt(pos++)).intValue();
        } while ((attrType != type) && (pos < JNI_attrTypes.size()));
        if (attrType == type) {
            return (ckAttribute) JNI_attrObj.elementAt(pos - 1);
        } else return null;
    }

    /**
     * The typed getters cast get's result, so a type stored under a different attribute class
     * throws ClassCastException. When the type is absent, they return false, an empty array, null,
     * -1 or an empty string. A stored -1 therefore looks the same as a missing integer.
     */
    boolean getBool(int type) {
        ckBooleanAttribute bAttr = (ckBooleanAttribute) get(type);
        if (bAttr == null) return false;
        return bAttr.valueOf();
    }

    byte[] getByteArray(int type) {
        ckByteArrayAttribute bArray = (ckByteArrayAttribute) get(type);
        if (bArray == null) return new byte[0];
        return bArray.valueOf();
    }

    ckDate getDate(int type) {
        ckDateAttribute dAttr = (ckDateAttribute) get(type);
        if (dAttr == null) return null;
        return dAttr.valueOf();
    }

    /**
     * Positions follow insertion order, and they shift down after each remove.
     */
    public Object getElementAt(int index) {
        return JNI_attrObj.elementAt(index);
    }

    public int getInteger(int type) {
        ckIntegerAttribute iAttr = (ckIntegerAttribute) get(type);
        if (iAttr == null) return -1;
        return iAttr.valueOf();
    }

    String getString(int type) {
        ckStringAttribute sAttr = (ckStringAttribute) get(type);
        if (sAttr == null) return "";
        return sAttr.valueOf();
    }

    /**
     * Removes the same index from both vectors so that types and values stay paired. An unknown
     * type leaves the template unchanged.
     */
    void remove(int type) {
        int attrType = 0;
        int pos = 0;

        if (JNI_attrTypes.isEmpty()) return;
        do {
            attrType = ((java.lang.Integer) JNI_attrTypes.elementAt(pos++)).intValue();
        } while ((attrType != type) && (pos < JNI_attrTypes.size()));
        if (attrType == type) {
            JNI_attrTypes.removeElementAt(pos - 1);
            JNI_attrObj.removeElementAt(pos - 1);
        }
    }

    int size() {
        return JNI_attrObj.size();
    }
}
