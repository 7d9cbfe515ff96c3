/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

/**
 * The JCA provider named "JCRYPTO". It offers the services the project asks it for by name
 * and hands each one to the next installed provider that has it (the JDK's).
 */
public class JCRYPTO extends Provider
{
    /** type, standard name, aliases (OIDs included) */
    private static final String[][] SERVICES = {
        {"Signature", "SHA1withRSA", "1.2.840.113549.1.1.5"},
        {"Signature", "MD5withRSA", "1.2.840.113549.1.1.4"},
        {"Signature", "MD2withRSA", "1.2.840.113549.1.1.2"},
        {"Signature", "SHA256withRSA", "1.2.840.113549.1.1.11"},
        {"Signature", "SHA384withRSA", "1.2.840.113549.1.1.12"},
        {"Signature", "SHA512withRSA", "1.2.840.113549.1.1.13"},
        {"MessageDigest", "SHA-1", "SHA1", "SHA", "1.3.14.3.2.26"},
        {"MessageDigest", "MD5", "1.2.840.113549.2.5"},
        {"MessageDigest", "MD2", "1.2.840.113549.2.2"},
        {"MessageDigest", "SHA-256", "2.16.840.1.101.3.4.2.1"},
        {"MessageDigest", "SHA-384", "2.16.840.1.101.3.4.2.2"},
        {"MessageDigest", "SHA-512", "2.16.840.1.101.3.4.2.3"},
        {"SecureRandom", "BBS"}};

    public JCRYPTO()
    {
        super("JCRYPTO", 1.0, "Stand-in for Baltimore JCRYPTO, delegating to the installed JCA providers");
        for (int i = 0; i < SERVICES.length; i++)
        {
            String[] s = SERVICES[i];
            putService(new Delegate(this, s[0], s[1], Arrays.asList(s).subList(2, s.length)));
        }
    }

    /**
     * A service whose implementation comes from another installed provider ("BBS" wraps the default SecureRandom).
     */
    private static final class Delegate extends Service
    {
        Delegate(Provider p, String type, String algorithm, List<String> aliases)
        {
            super(p, type, algorithm, JCRYPTO.class.getName() + "$Delegate", aliases, null);
        }

        public Object newInstance(Object param) throws NoSuchAlgorithmException
        {
            if ("SecureRandom".equals(getType())) return new BBS();
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++)
            {
                if (providers[i].getName().equals(getProvider().getName())) continue;
                Service s = providers[i].getService(getType(), getAlgorithm());
                if (s != null) return s.newInstance(param);
            }
            throw new NoSuchAlgorithmException(getType() + " " + getAlgorithm() + " not offered by any other provider");
        }
    }

    /**
     * SecureRandom "BBS": the platform's default SecureRandom; seeds given to it supplement its own.
     */
    private static final class BBS extends SecureRandomSpi
    {
        private final SecureRandom random = new SecureRandom();

        protected void engineSetSeed(byte[] seed)
        {
            random.setSeed(seed);
        }

        protected void engineNextBytes(byte[] bytes)
        {
            random.nextBytes(bytes);
        }

        protected byte[] engineGenerateSeed(int numBytes)
        {
            return random.generateSeed(numBytes);
        }
    }
}
