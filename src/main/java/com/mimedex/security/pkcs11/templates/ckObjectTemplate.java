package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

/**
 * Template of a token object: the attributes to create it with, to search for
 * or to read. A new template holds no attribute and so matches every object.
 */
public class ckObjectTemplate implements Serializable, ckObjectTemplateConstants {
    protected ckTemplate m_template = new ckTemplate();

    public void addClass(int objectClass) {
        m_template.add(CKA_CLASS, objectClass);
    }

    /**
     * Returns the object class, -1 if the template has none.
     */
    public int getClassType() {
        return m_template.getInteger(CKA_CLASS);
    }

    /**
     * Returns the attribute list handed to the native side.
     */
    public ckTemplate getTemplate() {
        return m_template;
    }

    public void setTemplate(ckTemplate template) {
        m_template = template;
    }
}
