/*
 * Models the PKCS#7 ContentInfo structure: a SEQUENCE holding a content-type OID and optional
 * content under tag 0. getInstance and the sequence constructor decode it, and getDERObject
 * encodes it back into the same layout.
 */
package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.BERConstructedSequence;
import com.mimedex.asn1.BERTaggedObject;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;

public class ContentInfo implements DEREncodable {
    private DERObjectIdentifier contentType;

    private DEREncodable        content;

    public ContentInfo(DERObjectIdentifier _contentType, DEREncodable _content) {
        this.contentType = _contentType;
        this.content = _content;
    }

    /**
     * Element 0 is cast to an OID and element 1, if present, to a tagged object. Other element
     * types throw ClassCastException, and the tag number itself is not checked.
     */
    public ContentInfo(ASN1Sequence _seq) {
        this.contentType = (DERObjectIdentifier) _seq.getObjectAt(0);

        if (_seq.getSize() > 1) {
            // we have also content
            this.content = ((ASN1TaggedObject) _seq.getObjectAt(1)).getObject();
        }
    }

    /**
     * Tagged input is unwrapped recursively until a sequence or a ContentInfo is reached. For
     * example, [0]{SEQUENCE{oid}} becomes a ContentInfo with null content. An existing ContentInfo
     * is returned as is, and null gives null.
     */
    public static synchronized ContentInfo getInstance(Object _obj) {
        if (_obj == null) {
            return null;
        }

        if (_obj instanceof ContentInfo) {
            return (ContentInfo) _obj;
        }
        else if (_obj instanceof ASN1Sequence) {
            return new ContentInfo((ASN1Sequence) _obj);
        }
        else if (_obj instanceof ASN1TaggedObject) {
            return getInstance(((ASN1TaggedObject) _obj).getObject());
        }
        
        throw new IllegalArgumentException("Invalid ContentInfo");
    }
    
    public DERObjectIdentifier getContentType() {
    	return contentType;
    }
    
    public DEREncodable getContent() {
    	return content;
    }

    /**
     * When content is null the result is a one-element sequence. The sequence constructor reads
     * this back with null content because of its size check.
     */
    public DERObject getDERObject() {
        ASN1Sequence _seq = new BERConstructedSequence();
        _seq.addObject(this.contentType);

        if (this.content != null) {
            _seq.addObject(new BERTaggedObject(0, this.content.getDERObject()));
        }
        
        return _seq;
    }
    
}
