package com.mimedex.security.device;

import com.mimedex.security.util.CDnameParser;

import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Map;

/**
 * Crypto devices that deal with keypairs, their certIds plus the label under which the
 * corresponding certificate bearing that certId is stored by the device, should specialize this class.
 * Full support is provided for such devices to handle keypair oriented signing. While all the sign
 * methods are present in {@link CryptoDevice} (and its specialization {@link PrivateKeyCryptoDevice})
 * the method getting access to the {@link X509Certificate} bearing the CertId is left to specializers of
 * this class.
 *
 */
public abstract class CertIDCryptoDevice extends PrivateKeyCryptoDevice
{
  /**
   * Standard cert Id separator.
   */
  protected static final String CERT_ID_SEPARATOR = "|";

  /**
   * This certificate comparator should be generally used in conjunction with the
   * {@link CertIdKeyPairFinder}. All classes which specialize the mentioned finder, will provide this
   * comparator as a result of the overriden <code>getComparator</code> method.
   * This way the finder will sort-in found certificates according to their expiry date in ascending
   * order. When the finder has finished its necessary iteration, the last certificate from the sorted
   * list, i.e. with the farthest expiry date, will be selected.
   */
  protected static final Comparator<X509Certificate> CERT_NOT_AFTER_COMPARATOR =
    new Comparator<X509Certificate>()
    {
      /**
       * Implementation where the certificates are valued (or actually sorted in) according to their
       * notAfter validity field.
       */
      public int compare(X509Certificate left, // first operand
                         X509Certificate right // second operand
                         )
      {
        // compare the notAfter validity field of the two operands
        return left.getNotAfter().
                 compareTo(right.getNotAfter());
      } // compare
    };

  protected abstract class CertIdKeyPairFinder<E> extends KeyPairFinder<E, X509Certificate>
  {
    /**
     * The iteration is stopped once a match is found and exact certId matching is in use.
     */
    public boolean finished(
                    Map<X509Certificate, E> result)
    {
      return (! result.isEmpty() &&
              doCertIdExactMatch());
    } // finished
    
    /**
     * Provide the {@link #CERT_NOT_AFTER_COMPARATOR}.
     */
    public Comparator<X509Certificate> getComparator()
    {
      return CERT_NOT_AFTER_COMPARATOR;
    } // getComparator
  }  // CertIdKeyPairFinder

  private boolean m_CertIdExactMatch = true;

  /**
   * Matches the certId of a certificate against the expected certId, either exactly or
   * as a prefix depending on {@link #doCertIdExactMatch()}.
   * @param expCertId the expected certId
   * @param toMatch the certificate to match
   * @return the certId of the certificate on a match, null otherwise
   */
  protected String matchCertId(String expCertId,
                               X509Certificate toMatch)
  {
    if (expCertId == null)
      throw new NullPointerException("expCertId cannot be null");
    if (toMatch == null)
      throw new NullPointerException("toMatch cannot be null");

    String certId = getCertId(toMatch);

    if (doCertIdExactMatch()) {
      if (certId.equals(expCertId))
        return certId;
    } else
     if (certId.startsWith(expCertId))
      return certId;
  
    return null;
  } // matchCertId

  public static String getCertId(X509Certificate cert)
  {
    if (cert == null)
      throw new NullPointerException("cert cannot be null");

    String szCommonName;
    try {
      szCommonName =
          CDnameParser.getInstance().getCNfromDN(cert.getSubjectDN().getName());
    } catch (Exception e) {
      throw new IllegalArgumentException(
            "failed to get CN from DName due to - " + e, e);
    }

    String szSerialNumber = cert.getSerialNumber().toString();

    boolean[] bKeyUsage = cert.getKeyUsage();
    String szKeyUsage = "";

    if (bKeyUsage!=null) {
      for (int j=0; j<bKeyUsage.length; j++) {
        if (bKeyUsage[j])
          szKeyUsage = szKeyUsage + "1";
        else
          szKeyUsage = szKeyUsage + "0";
      }
    } else
      szKeyUsage = "000000000";

    // ex: jdoe|1|101000000
    return szCommonName + CERT_ID_SEPARATOR + szSerialNumber + CERT_ID_SEPARATOR + szKeyUsage;
  } // getCertId

  /**
   * Should the certId match be an exact one (the default) or a startsWith match?
   * @return true for exact match, false otherwise
   */
  protected boolean doCertIdExactMatch()
  {
    return m_CertIdExactMatch;
  } // doCertIdExactMatch

  /**
   * Certs are picked up based on their CN and SN attributes. 
   * Some subclasses may want to use "startsWith" matching instead of exact matching.
   * Specialization are supposed to dictate this here by mentioning whether they require exact match on CN or not
   * @param exactMatch true for exact match, false for "startsWith" match
   */
  protected final void setCertIDExactMatch(boolean exactMatch)
  {
    m_CertIdExactMatch = exactMatch;
  } // setCertIDExactMatch
}
