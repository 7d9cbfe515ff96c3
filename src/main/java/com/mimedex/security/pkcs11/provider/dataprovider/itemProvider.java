/*
 * Keeps a session and a cache of items that subclasses fill by implementing refresh(); the read
 * methods only enumerate, index or count that cache.
 */
package com.mimedex.security.pkcs11.provider.dataprovider;

import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.p11Exception;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base class for all providers.
 */
public abstract class itemProvider {
    protected ckSession current_ckSession = null;
    protected Vector cache = new Vector();

    protected itemProvider(ckSession session) {
        super();
        current_ckSession = session;
    }

    public Enumeration elements() {
        return cache.elements();
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException unless i is from 0 to size()-1.
     */
    public Object getElementAt(int i) {
        return cache.elementAt(i);
    }

    public abstract void refresh() throws p11Exception;

    public int size() {
        return cache.size();
    }

}
