/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.pkcs12;

import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jpkiplus.exception.IncorrectPassphraseException;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A PKCS#12 file opened with its passphrase, read through the JDK's KeyStore "PKCS12".
 * The private keys are kept in file order, each with its certificate chain.
 */
public class PFX
{
    private final List<PrivateKey> keys = new ArrayList<PrivateKey>();
    private final List<X509Certificate[]> chains = new ArrayList<X509Certificate[]>();

    /**
     * @param passphrase the passphrase of the file
     * @param pfx the DER encoded PFX
     * @exception IOException if the data is not a PKCS#12 file
     * @exception IncorrectPassphraseException if the passphrase does not open the file
     */
    public PFX(Buffer passphrase, byte[] pfx) throws IOException, GeneralSecurityException
    {
        char[] pass = new String(passphrase.getBuf(), "UTF-8").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try
        {
            store.load(new ByteArrayInputStream(pfx), pass);
            for (Enumeration<String> e = store.aliases(); e.hasMoreElements();)
            {
                String alias = e.nextElement();
                if (!store.isKeyEntry(alias)) continue;
                keys.add((PrivateKey) store.getKey(alias, pass));
                Certificate[] chain = store.getCertificateChain(alias);
                X509Certificate[] x509 = new X509Certificate[chain == null ? 0 : chain.length];
                for (int i = 0; i < x509.length; i++) x509[i] = (X509Certificate) chain[i];
                chains.add(x509);
            }
        }
        catch (IOException e)
        {
            // the JDK reports a wrong passphrase as IOException caused by UnrecoverableKeyException
            if (e.getCause() instanceof UnrecoverableKeyException) throw wrongPassphrase(e);
            throw e;
        }
        catch (UnrecoverableKeyException e)
        {
            throw wrongPassphrase(e);
        }
    }

    private static IncorrectPassphraseException wrongPassphrase(Exception cause)
    {
        IncorrectPassphraseException e = new IncorrectPassphraseException("incorrect passphrase (" + cause.getMessage() + ")");
        e.initCause(cause);
        return e;
    }

    /**
     * @return the private keys, in file order
     */
    public PrivateKey[] getPrivateKeys()
    {
        return keys.toArray(new PrivateKey[keys.size()]);
    }

    /**
     * @return the chain of the key, end-entity certificate first
     */
    public CertificateChain getCertificateChain(PrivateKey key)
    {
        return new CertificateChain(chains.get(indexOf(key)));
    }

    /**
     * @return the certificate of the key
     */
    public X509Certificate getCertificate(PrivateKey key)
    {
        return getCertificateChain(key).getCertificate();
    }

    private int indexOf(PrivateKey key)
    {
        int i = keys.indexOf(key);
        if (i < 0) throw new IllegalArgumentException("key is not in this PFX");
        return i;
    }
}
