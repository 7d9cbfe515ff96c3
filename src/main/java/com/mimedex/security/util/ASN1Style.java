package com.mimedex.security.util;

/**
 * An object whose ASN.1 output has a style: which stream (DER or BER) writes it
 * and whether OCTET STRINGs take the primitive or the constructed form.
 * Styles in use: 1 and 12 = DER, primitive; 11 = BER, primitive;
 * 10 (the default) = BER, constructed.
 */
public interface ASN1Style {

    public void setStyle(int style);

    public int getStyle();
}
