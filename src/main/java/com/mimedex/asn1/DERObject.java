/*
 * Base type of encodable ASN.1 values. toDERBytes serializes this object through a DER or a BER
 * output stream chosen by the stream type, while subclasses supply encode and getValueLength.
 * toDERLength predicts the full encoded size from the value length, but only after
 * switchDERLength(true); until then it returns a fixed estimate. The prediction only presizes
 * output buffers.
 */
package com.mimedex.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class DERObject
    implements DERTags, DEREncodable
{

    public DERObject()
    {
    }

    public DERObject getDERObject()
    {
        return this;
    }

    public byte[] toDERBytes()
    {
        // Uses BER as the default stream type despite the method's name.
        return toDERBytes(ASN1OutputStream.BER_STREAM);
    }

    public byte[] toDERBytes(int streamType)
    {
        try
        {
            // The length serves only as an initial capacity, so a low estimate just makes the
            // buffer grow.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(toDERLength(streamType));
            ASN1OutputStream aos;
            if(streamType == ASN1OutputStream.DER_STREAM)
                aos = new DEROutputStream(bOut);
            else
            if(streamType == ASN1OutputStream.BER_STREAM)
                aos = new BEROutputStream(bOut);
            else
                throw new IllegalArgumentException((new StringBuffer()).append("unsupported asn.1 stream type - ").append(streamType).toString());
            try
            {
                aos.writeObject(this);
                return bOut.toByteArray();
            }
            finally
            {
                aos.close();
                bOut.close();
            }
        }
        catch(IOException ioe)
        {
            // I/O errors are rethrown as an unchecked NullPointerException with the cause text in
            // its message.
            throw new NullPointerException((new StringBuffer()).append("unable to convert object to DER/BER bytes due to - ").append(ioe).toString());
        }
    }

    abstract void encode(DEROutputStream derout)
        throws IOException;

    public int toDERLength(int streamType)
    {
        if(m_ToDERLengthEnabled)
        {
            int valueLength;
            try
            {
                // If getValueLength fails, the error is printed and the value length counts as
                // zero, so the result covers only tag and length overhead.
                valueLength = getValueLength(streamType);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                valueLength = 0;
            }
            switch(streamType)
            {
            case ASN1OutputStream.DER_STREAM:
                return DEROutputStream.lengthEncoded(valueLength);

            case ASN1OutputStream.BER_STREAM:
                return BEROutputStream.lengthEncoded(valueLength);
            }
            throw new IllegalArgumentException((new StringBuffer()).append("unsupported asn.1 stream type - ").append(streamType).toString());
        }
        else
            // fixed size estimate while exact length computation is switched off
            return 32;
    }

    protected abstract int getValueLength(int streamType)
        throws Exception;

    /**
     * Sets a static flag that all instances share; it is off by default.
     */
    public static synchronized void switchDERLength(boolean enabled)
    {
        m_ToDERLengthEnabled = enabled;
    }

    private static boolean m_ToDERLengthEnabled = false;

}
