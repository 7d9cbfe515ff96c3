/*
 * Moves RSA private keys between Java key objects and a PKCS#11 token. It builds RSA private-key
 * attribute templates from CRT key parts and has the session's key generator create the object,
 * destroys token keys held in p11RSA_PrivateKeyHolder, and lists the token's RSA private keys.
 * refresh refills the inherited cache with PrivKeyImpl entries, each pairing a found key with its
 * label, ID and subject. getPrivateKeyAt and getLabelForPrivKeyAt read that cache by index, so
 * refresh must run first, and an index holds only until the next refresh. Token work goes through
 * the inherited current_ckSession, and ckException failures surface as p11Exception.
 */
package com.mimedex.security.pkcs11.provider.dataprovider;

import com.mimedex.security.pkcs11.ckCore.ckKeyGenerator;
import com.mimedex.security.pkcs11.ckCore.ckKeyType;
import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.objects.ckObject;
import com.mimedex.security.pkcs11.objects.ckPrivateKey;
import com.mimedex.security.pkcs11.objects.ckRSAPrivateKey;
import com.mimedex.security.pkcs11.provider.keys.p11RSA_PrivateKeyHolder;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.templates.auxtempl.PKCS11Attribute;
import com.mimedex.security.pkcs11.templates.auxtempl.PKCS11RSAPrivateKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckObjectTemplateConstants;
import com.mimedex.security.pkcs11.templates.ckPrivateKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckRSAPrivateKeyTemplate;
import com.mimedex.security.pkcs11.utils.PKCS11Utils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Calendar;
import java.util.Vector;

/**
 * Data provider for RSA keys.
 */
public class KeyProvider extends itemProvider {
    /**
     * Holds a private key together with its attribute template.
     */
    class PrivKeyImpl {
        /**
         * Token object as returned by the session's findNext during refresh.
         */
        ckPrivateKey theKey = null;
        /**
         * Template that key.getAttributes filled during refresh; getPrivateKeyAt reads its ID and
         * getLabelForPrivKeyAt reads its label.
         */
        ckPrivateKeyTemplate theInfo = null;
    }

    private Vector public_keys = new Vector();
    /**
     * Passed to PKCS11Utils.buildP11PrivateKey so that every PrivateKey this class returns is
     * built with this p11Session.
     */
    private p11Session current_p11Session;

    /**
     * Object class codes counting up from zero: data 0, certificate 1, public key 2, private key
     * 3, secret key 4. refresh searches with CKO_PRIVATE_KEY.
     */
    public static final int CKO_DATA = 0;
    public static final int CKO_CERTIFICATE = CKO_DATA + 1;
    public static final int CKO_PUBLIC_KEY = CKO_CERTIFICATE + 1;
    public static final int CKO_PRIVATE_KEY = CKO_PUBLIC_KEY + 1;
    public static final int CKO_SECRET_KEY = CKO_PRIVATE_KEY + 1;
    /**
     * As a Java int, 0x80000000 is negative (Integer.MIN_VALUE), so this code compares below all
     * the others.
     */
    public static final int CKO_VENDOR_DEFINED = 0x80000000;
    public static final int CKO_UNDEFINED = -1;

    private static final int PASSWORD_LENGTH = 20;
    private static final int ITERATIONS = 1024;
    private static final int SALT_LENGTH = 20;
    private static final int IV_LENGTH = 8;

    /**
     * Constructor
     */
    public KeyProvider(ckSession session, p11Session p11SessionInst) {
        super(session);
        // The ckSession goes to itemProvider; only the p11Session is stored here.
        current_p11Session = p11SessionInst;
    }

    /**
     * adds a private key to the token
     */
    public void addPrivateKey(PrivateKey key) throws p11Exception, InvalidKeyException {
        // A null label skips CKA_LABEL, and the default usage (sign and decrypt) applies.
        addPrivateKey(key, null);
    }

    public void addPrivateKey(PrivateKey key, String szLabel) throws p11Exception, InvalidKeyException {
        // default key usage: digital signature and key encipherment
        boolean[] key_usage = new boolean[9];
        for (int i = 0; i < 9; i++) {
            key_usage[i] = false;
        }

        key_usage[0] = true; // digital signature
        key_usage[2] = true; // key encipherment

        // With indexes 0 and 2 set, the three-argument overload adds both CKA_SIGN and
        // CKA_DECRYPT.
        addPrivateKey(key, szLabel, key_usage);
    }

    /**
     * adds a private key to the token using explicitly provided key usage
     */
    public void addPrivateKey(PrivateKey key, String szLabel, boolean[] key_usage) throws p11Exception, InvalidKeyException {
        final Calendar rightNow = Calendar.getInstance();

        // Only the CRT form is accepted, because the template needs both primes, both prime
        // exponents and the coefficient. A plain RSAPrivateKey gets InvalidKeyException.
        if (key instanceof RSAPrivateCrtKey) {
            try {
                RSAPrivateCrtKey privKey = (RSAPrivateCrtKey) key;

                BigInteger modulus = privKey.getModulus();
                BigInteger publicExponent = privKey.getPublicExponent();
                BigInteger privateExponent = privKey.getPrivateExponent();
                BigInteger prime1 = privKey.getPrimeP();
                BigInteger prime2 = privKey.getPrimeQ();
                BigInteger exponent1 = privKey.getPrimeExponentP();
                BigInteger exponent2 = privKey.getPrimeExponentQ();
                BigInteger coefficient = privKey.getCrtCoefficient();

                ckRSAPrivateKeyTemplate rsaTemplate = new ckRSAPrivateKeyTemplate(true);
                // BigInteger.toByteArray is two's complement, so a value whose top bit is set
                // gains a leading sign byte. A 2048-bit modulus, for example, gives 257 bytes.
                // Each such value goes through PKCS11Utils.stripSignedBit before it is stored.
                rsaTemplate.addModulus(PKCS11Utils.stripSignedBit(modulus.toByteArray()));
                // The public exponent is stored without stripSignedBit. For 65537 (0x010001)
                // toByteArray gives the three bytes 01 00 01, which carry no sign byte because the
                // top bit is clear.
                rsaTemplate.addPublicExponent(publicExponent.toByteArray());
                rsaTemplate.addPrivateExponent(PKCS11Utils.stripSignedBit(privateExponent.toByteArray()));
                rsaTemplate.addPrime1(PKCS11Utils.stripSignedBit(prime1.toByteArray()));
                rsaTemplate.addPrime2(PKCS11Utils.stripSignedBit(prime2.toByteArray()));
                rsaTemplate.addExponent1(PKCS11Utils.stripSignedBit(exponent1.toByteArray()));
                rsaTemplate.addExponent2(PKCS11Utils.stripSignedBit(exponent2.toByteArray()));
                rsaTemplate.addCoefficient(PKCS11Utils.stripSignedBit(coefficient.toByteArray()));

                // The key is stored as a token object that is private and sensitive.
                rsaTemplate.addToken(true);
                rsaTemplate.addPrivate(true);
                rsaTemplate.addSensitive(true);
                // CKA_MODIFIABLE is removed from the template rather than set to a value.
                rsaTemplate.removeModifiable();

                // A null or empty label adds no CKA_LABEL to the template.
                if (szLabel != null && szLabel.length() != 0) {
                    rsaTemplate.addLabel(szLabel);
                }

                // A null key_usage adds neither CKA_SIGN nor CKA_DECRYPT. A non-null array needs
                // at least three entries, and four unless index 2 is true (the || short-circuits).
                // A shorter array throws ArrayIndexOutOfBoundsException.
                if (key_usage != null) {
                    // digital signature
                    if (key_usage[0]) {
                        rsaTemplate.addSign(true);
                    }
                }

                if (key_usage != null) {
                    // key encipherment or data encipherment
                    if (key_usage[2] ||
                            key_usage[3]) {
                        // Key encipherment and data encipherment both map to CKA_DECRYPT. For
                        // example, usage {true, false, false, true, ...} yields sign and decrypt.
                        rsaTemplate.addDecrypt(true);
                    }
                }

                ckKeyGenerator gen = current_ckSession.getKeyGenerator();
                // The created object is not kept or added to the cache. It shows up through
                // getPrivateKeyAt only after the next refresh.
                gen.create(rsaTemplate);

            } catch (ckException cke) {
                throw new p11Exception("Failed to add private key [" + key + "]");
            }
        } else {
            throw new InvalidKeyException("Must be an RSA CRT private key");
        }
    }

    /**
     * delete one RSA private key
     */
    public void deletePrivateKey(PrivateKey key) throws p11Exception, InvalidKeyException {
        // Only keys that already live on a token, wrapped as p11RSA_PrivateKeyHolder, can be
        // deleted. Software keys get InvalidKeyException.
        if (key instanceof p11RSA_PrivateKeyHolder) {
            p11RSA_PrivateKeyHolder p11Key = (p11RSA_PrivateKeyHolder) key;
            ckRSAPrivateKey ckKey = p11Key.getCKKey();
            // destroy runs through this provider's session, whatever session the key object was
            // attached to before.
            ckKey.setSession(current_ckSession);
            try {
                // The cache is not touched, so cached entries and indexes stay stale until refresh
                // runs.
                ckKey.destroy();
            } catch (ckException cke) {
                throw new p11Exception("Failed to delete PrivateKey [" + key + "]", cke);
            }
        } else {
            throw new InvalidKeyException("Must be a hardware key for update");
        }
    }

    /**
     * returns the private key at index
     */
    public PrivateKey getPrivateKeyAt(int i) {
        // Reads the cache that refresh filled. An out-of-range index throws
        // ArrayIndexOutOfBoundsException from Vector.elementAt. The ID passed on is the one read
        // from the token at refresh time.
        PrivKeyImpl key = (PrivKeyImpl) cache.elementAt(i);
        return PKCS11Utils.buildP11PrivateKey(key.theInfo.getID(), (ckRSAPrivateKey) key.theKey, current_p11Session, false);
    }

    /**
     * returns the label for the private key at index
     */
    public String getLabelForPrivKeyAt(int i) {
        PrivKeyImpl key = (PrivKeyImpl) cache.elementAt(i);
        // Returns the label that getAttributes read into the template during refresh.
        return key.theInfo.getLabel();
    }

    /**
     * refreshes the cache from the token
     */
    public void refresh() throws p11Exception {
        // The cache is replaced before searching. A failure partway leaves only the keys found
        // before it.
        cache = new Vector();
        try {
            ckPrivateKeyTemplate privTemplate = new ckPrivateKeyTemplate();
            // First search: class CKO_PRIVATE_KEY (3) with key type RSA.
            privTemplate.addClass(KeyProvider.CKO_PRIVATE_KEY);
            privTemplate.addKeyType(ckKeyType.CKK_RSA);
            current_ckSession.findInit(privTemplate);
            ckObject obj = null;
            // The first result picks the mode. Any match runs the typed loop; no match falls back
            // to scanning all key objects.
            obj = current_ckSession.findNext();
            if (obj != null) {
                while (obj != null) {
                    // The cast relies on the session returning ckPrivateKey objects for a
                    // private-key-class search.
                    ckPrivateKey key = (ckPrivateKey) obj;
                    ckPrivateKeyTemplate info = new ckPrivateKeyTemplate();
                    String szLabel = "";
                    byte[] baID =null;
                    byte[] baSubj = null;
                    key.setSession(current_ckSession);
                    // Label, ID and subject are added with empty or null values. getAttributes
                    // then reads those attributes from the token into info.
                    info.addLabel(szLabel);
                    info.addID(baID);
                    info.addSubject(baSubj);
                    key.getAttributes(info);
                    // got everything, let's add it to the cache
                    PrivKeyImpl privKey = new PrivKeyImpl();
                    privKey.theKey = key;
                    privKey.theInfo = info;
                    cache.addElement(privKey);
                    // The loop ends when findNext returns null.
                    obj = current_ckSession.findNext();
                }
            } else {
                // fall back to scanning all key objects for RSA private keys
                current_ckSession.findFinal();
                // The fallback uses a key template without the class and type filters and sorts
                // results by their Java type.
                ckKeyTemplate template = new ckKeyTemplate();

                current_ckSession.findInit(template);
                // A failing findNext is swallowed. obj was set to null first, so the scan just
                // ends and nothing is thrown.
                try {
                    obj = null;
                    obj = current_ckSession.findNext();
                } catch (ckException e) {
                }

                while (obj != null) {
                    // Only objects the session returns as ckRSAPrivateKey are cached. Any other
                    // key object is skipped, but the search still advances.
                    if (obj instanceof ckRSAPrivateKey) {
                        ckPrivateKeyTemplate info = new ckPrivateKeyTemplate();
                        ckRSAPrivateKey privKey = (ckRSAPrivateKey) obj;
                        // got it, let's set it up
                        String szLabel = "";
                        byte[] baID = null;
                        byte[] baSubj = null;
                        privKey.setSession(current_ckSession);
                        info.addLabel(szLabel);
                        info.addID(baID);
                        info.addSubject(baSubj);
                        privKey.getAttributes(info);

                        // got everything, let's add it to the cache
                        PrivKeyImpl key = new PrivKeyImpl();
                        key.theKey = privKey;
                        key.theInfo = info;

                        cache.addElement(key);
                    }
                    // Same pattern as the first step: a failing findNext ends the loop quietly and
                    // keeps the entries cached so far.
                    try {
                        obj = null;
                        obj = current_ckSession.findNext();
                    } catch (ckException e) {
                    }
                }
            }
            // Closes the search for both branches. PKCS#11 allows one active find operation per
            // session, so a later findInit needs this.
            current_ckSession.findFinal();
        } catch (ckException e) {
            // end a search left active by the failure
            try {
                // Errors from this cleanup are ignored, so the exception that is rethrown is the
                // original search failure.
                current_ckSession.findFinal();
            } catch (ckException finalError) {
            }
            throw new p11Exception(e);
        }
    }

    /**
     * Injects the given private key to the hardware token, using the attributes supplied in the given template.
     *
     * @param keyPair  the original key-pair
     */
    public PrivateKey injectPrivateKey(KeyPair keyPair, PKCS11RSAPrivateKeyTemplate p11RSAPrivKeyTempl) throws
            p11Exception {

        try {
            RSAPrivateCrtKey rsaPrivCRTKey = null;

            try {
                // A private key that is not CRT is reported with its class name. A null private
                // key passes the cast and fails later, in the generic Exception handler.
                rsaPrivCRTKey = (RSAPrivateCrtKey) keyPair.getPrivate();
            } catch (ClassCastException e) {
                throw new p11Exception("RSAPrivateCrtKey expected, received " + keyPair.getPrivate().getClass(), e);
            }

            // Built like the template in addPrivateKey, and the key parts are encoded the same
            // way.
            ckRSAPrivateKeyTemplate ckRSAPrivKeyTempl = new ckRSAPrivateKeyTemplate(true);

            /* set CKA_COEFFICIENT */
            BigInteger coefficient = rsaPrivCRTKey.getCrtCoefficient();
            ckRSAPrivKeyTempl.addCoefficient(PKCS11Utils.stripSignedBit(coefficient.toByteArray()));

            /* set CKA_EXPONENT1 */
            BigInteger exponent1 = rsaPrivCRTKey.getPrimeExponentP();
            ckRSAPrivKeyTempl.addExponent1(PKCS11Utils.stripSignedBit(exponent1.toByteArray()));

            /* set CKA_EXPONENT2 */
            BigInteger exponent2 = rsaPrivCRTKey.getPrimeExponentQ();
            ckRSAPrivKeyTempl.addExponent2(PKCS11Utils.stripSignedBit(exponent2.toByteArray()));

            /* set CKA_PRIME1 */
            BigInteger prime1 = rsaPrivCRTKey.getPrimeP();
            ckRSAPrivKeyTempl.addPrime1(PKCS11Utils.stripSignedBit(prime1.toByteArray()));

            /* set CKA_PRIME2 */
            BigInteger prime2 = rsaPrivCRTKey.getPrimeQ();
            ckRSAPrivKeyTempl.addPrime2(PKCS11Utils.stripSignedBit(prime2.toByteArray()));

            /* set CKA_PUBLIC_EXPONENT */
            BigInteger publicExponent = rsaPrivCRTKey.getPublicExponent();
            ckRSAPrivKeyTempl.addPublicExponent(publicExponent.toByteArray());

            /* set CKA_PRIVATE_EXPONENT */
            BigInteger privateExponent = rsaPrivCRTKey.getPrivateExponent();
            ckRSAPrivKeyTempl.addPrivateExponent(PKCS11Utils.stripSignedBit(privateExponent.toByteArray()));

            /* set CKA_MODULUS */
            BigInteger modulus = rsaPrivCRTKey.getModulus();
            ckRSAPrivKeyTempl.addModulus(PKCS11Utils.stripSignedBit(modulus.toByteArray()));

            /* set CKA_SIGN */
            PKCS11Attribute p11Attrib = null;

            // Each optional attribute is copied only when the caller's template holds it. An
            // absent one leaves ckRSAPrivateKeyTemplate(true) as constructed.
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_SIGN);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addSign(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* set CKA_DECRYPT */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_DECRYPT);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addDecrypt(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* set CKA_UNWRAP */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_UNWRAP);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addUnwrap(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* remove CKA_DERIVE */
            ckRSAPrivKeyTempl.removeDerive();

            /* set CKA_TOKEN */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_TOKEN);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addToken(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* set CKA_LOCAL */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_LOCAL);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addLocal(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* set CKA_SUBJECT */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_SUBJECT);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addSubject(PKCS11Utils.bytearrayValue(p11Attrib));
            }

            /* set CKA_PRIVATE */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_PRIVATE);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addPrivate(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* set CKA_EXTRACTABLE */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_EXTRACTABLE);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addExtractable(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* set CKA_SENSITIVE */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_SENSITIVE);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addSensitive(PKCS11Utils.booleanValue(p11Attrib));
            }

            /* set CKA_MODIFIABLE */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_MODIFIABLE);
            // If present, the caller's CKA_MODIFIABLE value is used. If absent, the attribute is
            // removed, as in addPrivateKey.
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addModifiable(PKCS11Utils.booleanValue(p11Attrib));
            } else {
                ckRSAPrivKeyTempl.removeModifiable();
            }

            /* set CKA_LABEL */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_LABEL);
            if (p11Attrib != null) {
                ckRSAPrivKeyTempl.addLabel(PKCS11Utils.stringValue(p11Attrib));
            }

            /* set CKA_ID */
            p11Attrib = p11RSAPrivKeyTempl.getAttribute(ckObjectTemplateConstants.CKA_ID);
            // A supplied CKA_ID is used as given.
            if (p11Attrib != null) { // The CKA_ID has been supplied
                ckRSAPrivKeyTempl.addID(PKCS11Utils.bytearrayValue(p11Attrib));

            } else { // we must compute the CKA_ID
                // Otherwise the ID is computed from the key pair's public key by
                // PKCS11Utils.getIdForKey. Its failures land in the NoSuchAlgorithmException or
                // generic handlers below.
                ckRSAPrivKeyTempl.addID(PKCS11Utils.getIdForKey(keyPair.getPublic(), null));
            }

            /* create the key on the token */
            ckKeyGenerator gen = current_ckSession.getKeyGenerator();

            // Unlike addPrivateKey, the created object is kept and wrapped, using the ID stored in
            // the template.
            ckRSAPrivateKey theKey = (ckRSAPrivateKey) gen.create(ckRSAPrivKeyTempl);

            /* return the newly created private key */
            return PKCS11Utils.buildP11PrivateKey(ckRSAPrivKeyTempl.getID(), theKey, current_p11Session, false);

        } catch (ckException cke) {
            // Token failures from any step come through this handler.
            throw new p11Exception("Failed to inject the private to the smart card.", cke);
        } catch (NoSuchAlgorithmException nsae) {
            throw new p11Exception("Failed to generate the digest while injecting  the private key to the smart card.",
                    nsae);
        } catch (Exception ex) {
            // Any exception not caught above, from whatever step, is reported with this CKA_ID
            // message.
            throw new p11Exception("Failed to calculate the CKA_ID attribute for the injected private key", ex);
        }
    }

}
