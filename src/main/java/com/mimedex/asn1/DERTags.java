/*
 * Identifier octets are made by OR-ing these: SEQUENCE | CONSTRUCTED gives 0x30, SET | CONSTRUCTED
 * gives 0x31, and TAGGED | CONSTRUCTED | n gives an explicit context tag, e.g. 0xA0 for [0].
 */
package com.mimedex.asn1;

/**
 * ASN.1 universal tag numbers and the class/form bits of an identifier octet.
 */
public interface DERTags
{
    public static final int INTEGER = 0x02;
    public static final int BIT_STRING = 0x03;
    public static final int OCTET_STRING = 0x04;
    public static final int NULL = 0x05;
    public static final int OBJECT_IDENTIFIER = 0x06;
    public static final int ENUMERATED = 0x0a;
    public static final int UTF8_STRING = 0x0c;
    public static final int SEQUENCE = 0x10;
    public static final int SET = 0x11;
    public static final int IA5_STRING = 0x16;
    public static final int BMP_STRING = 0x1e;
    public static final int CONSTRUCTED = 0x20;
    public static final int TAGGED = 0x80;
}
