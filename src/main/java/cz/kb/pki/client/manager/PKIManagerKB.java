package cz.kb.pki.client.manager;

import com.mimedex.apps.ivs.client.manager.PKIManager;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import cz.kb.common.util.X509KBUtils;

import java.security.cert.X509Certificate;

/**
 * Třída obsluhující PKI akce
 **/
public class PKIManagerKB extends PKIManager
{
  private static final LLogger logger = LLoggerFactory.getLogger(PKIManagerKB.class);

  public PKIManagerKB()
  {
  }

  /**
   * Konstruktor s danou lokalizací
   */
  public PKIManagerKB(String locale)
  {
    super(locale);
  }


  /**
   * Metoda vrací UID uživatele z certifikátu
   *
   * @return UID uživatele, při chybě null
   */
  protected String getUserUniqueId(X509Certificate x509Certificate)
  {
        String userUniqueId = null;
        // Any exception from the lookup is logged and swallowed, so callers receive null rather
        // than an exception.
        try {
            userUniqueId = X509KBUtils.getIDDI_UID(x509Certificate);
        } catch (Exception e) {
          logger.logApp(3, "getIDDI_UID failed", e);
        }
    // Null means the lookup failed, so callers must check for it before use.
    return userUniqueId;
  }
}
