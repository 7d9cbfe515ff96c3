/*
 * Context-specific tagged value written in DER, either explicitly by wrapping the inner encoding
 * or implicitly by replacing its tag. The inner object is first encoded into a separate buffer,
 * which is then wrapped or patched and written out.
 */
package com.mimedex.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DERTaggedObject extends ASN1TaggedObject
{

    public DERTaggedObject(int tagNo)
    {
        super(tagNo);
    }

    public DERTaggedObject(boolean explicit, int tagNo)
    {
        super(explicit, tagNo);
    }

    public DERTaggedObject(int tagNo, DEREncodable obj)
    {
        super(tagNo, obj);
    }

    public DERTaggedObject(boolean explicit, int tagNo, DEREncodable obj)
    {
        super(explicit, tagNo, obj);
    }

    public int toDERLength(int streamType)
    {
        // Explicit tagging adds outer tag and length overhead to the value length, implicit
        // tagging reuses the value length directly, and an empty tag counts as a zero-length
        // element.
        if(!empty)
        {
            if(explicit)
                return DEROutputStream.lengthEncoded(getValueLength(ASN1OutputStream.DER_STREAM));
            else
                return getValueLength(ASN1OutputStream.DER_STREAM);
        } else
        {
            return DEROutputStream.lengthEncoded(0);
        }
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        if(!empty)
        {
            ByteArrayOutputStream bOut;
            if(obj != null)
                bOut = new ByteArrayOutputStream(obj.getDERObject().toDERLength(ASN1OutputStream.DER_STREAM));
            else
                bOut = new ByteArrayOutputStream();
            DEROutputStream dOut = new DEROutputStream(bOut);
            dOut.writeObject(obj);
            dOut.close();
            byte bytes[] = bOut.toByteArray();
            if(explicit)
                out.writeEncoded(TAGGED | CONSTRUCTED | tagNo, bytes);
            else
            {
                // Implicit tagging overwrites the inner identifier octet but keeps its constructed
                // bit, so an inner SEQUENCE stays constructed under the new tag.
                if((bytes[0] & CONSTRUCTED) != 0)
                    bytes[0] = (byte)(TAGGED | CONSTRUCTED | tagNo);
                else
                    bytes[0] = (byte)(TAGGED | tagNo);
                out.write(bytes);
            }
        } else
        {
            // An empty tagged object is written as a constructed element with no content.
            out.writeEncoded(TAGGED | CONSTRUCTED | tagNo, new byte[0]);
        }
    }
}
