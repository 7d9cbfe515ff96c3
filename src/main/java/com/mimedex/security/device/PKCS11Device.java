/*
 * Drives an RSA key on a PKCS#11 token: it loads the module file, opens and logs into a slot
 * session, picks a private key by certificate ID, key label or encoded key ID together with its
 * certificate, binds it to the matching device key object, and then signs data or unwraps keys
 * with it. Each setVaultInfo variant runs open, one lookup method and mapKey in that order. The
 * lookup fills m_privateKey, m_certificate and m_PrivateKeyID, and mapKey turns m_privateKey into
 * m_rsaPrivateKey, which signData and unwrapKey use. Before signing, and in isReady, the session
 * is probed and, if it is dead, rebuilt by reconnect from the stored parameters. Signing either
 * hashes locally and wraps a DigestInfo, or hands the raw data to a PIN-policy or WYSIWYS
 * mechanism, depending on the mode flags.
 */
package com.mimedex.security.device;

import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEROctetString;
import com.mimedex.asn1.DEROutputStream;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.AlgorithmIdentifier;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.objects.ckObject;
import com.mimedex.security.pkcs11.objects.ckRSAPrivateKey;
import com.mimedex.security.pkcs11.parameter.ckPINPolicyParameter;
import com.mimedex.security.pkcs11.parameter.ckParameter;
import com.mimedex.security.pkcs11.provider.LCPROVIDER_PKCS11;
import com.mimedex.security.pkcs11.provider.dataprovider.CertificateProvider;
import com.mimedex.security.pkcs11.provider.dataprovider.KeyProvider;
import com.mimedex.security.pkcs11.provider.keys.p11RSA_PrivateKeyHolder;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.query.ckMechanism;
import com.mimedex.security.pkcs11.templates.ckObjectTemplate;
import com.mimedex.security.pkcs11.templates.ckRSAPrivateKeyTemplate;
import com.mimedex.security.util.X509Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Holds one session and one selected key at a time. Calling a setVaultInfo method again overwrites
 * the stored connection parameters and opens a new session without closing the old one here, so
 * callers should call close first.
 */
public class PKCS11Device extends CertIDCryptoDevice {

	private static final LLogger logger = LLoggerFactory.getLogger(PKCS11Device.class);

	/**
	 * When true, findPrivateKey and findLabelAndKey accept a key that has no certificate on the
	 * token. A later setCert can then supply one.
	 */
	private boolean m_AllowNullCert = false;

	/**
	 * Key handle taken from the session's KeyProvider. Its getEncoded bytes serve as the key's
	 * identity: mapKey compares them with each device key's ID attribute, and findPrivateKey
	 * compares them with m_PrivateKeyID.
	 */
	private PrivateKey m_privateKey;
	private X509Certificate m_certificate;

	private p11Session m_session = null; // actual session
	LCPROVIDER_PKCS11 m_jPkcs11 = null; // provider used for managing sessions
										// to p11 module
	private int m_ckMech = -1;
	/**
	 * Device-side key object that actually performs sign and decrypt. It is reset in mapKey so
	 * that a failed rebind after reconnect never leaves a handle from a dead session.
	 */
	private ckRSAPrivateKey m_rsaPrivateKey = null;

	/**
	 * Encoded key identity used by findPrivateKey. It is set by the byte[] setVaultInfo variant or
	 * recorded by the other lookups, so a reconnect can find the same key again.
	 */
	private byte[] m_PrivateKeyID = null;
	private String m_szPkcs11DllName; // DLL filename
	private String m_szPkcs11PIN; // PIN
	private int m_nSlot = 0; // slot
	private String m_szCertID; // certificate ID (optional)
	private String m_szLabel; // label (optional)
	/**
	 * Provider name passed to MessageDigest.getInstance and to X509Utils when parsing
	 * certificates. Change it with setSecurityProvider before the lookups run.
	 */
	private String m_szSecurityProvider = "BC"; // Security Provider name

	/**
	 * When true, signData sends the undigested data to a WYSIWYS mechanism, and the PIN policy
	 * path is ignored.
	 */
	private boolean m_bWysiwysMode = false;
	/*
	 *  CryptoPlus specific
	 */
	private boolean m_bConfirmPIN = false;

	/**
	 * These dialog settings default to the values shown. open pushes them to a new session only
	 * when isCryptoPlusSupport is true, while their setters also push them to any live session.
	 */
	private String m_locale = "cz";
	private int m_dlgTimeout = 0;
	private String m_dlgStyle = "corp";
	private boolean m_cryptoPlusSupport = false;
	
	/** use the batch (WYSIWYS_B) mechanisms in WYSIWYS mode */
	private boolean m_bBatchOper;
	/** DER encoded PIN policy bytes */
	private byte[] m_pinPolicyBytes = null;
	
	public static final String SHA256WITHRSA_OID = 
		PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
	public static final String SHA384WITHRSA_OID = 
		PKCSObjectIdentifiers.sha384WithRSAEncryption.getId();
	public static final String SHA512WITHRSA_OID = 
		PKCSObjectIdentifiers.sha512WithRSAEncryption.getId();
	public static final String SHAWITHRSA_OID = 
		PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
	public static final String MD5WITHRSA_OID = 
		PKCSObjectIdentifiers.md5WithRSAEncryption.getId();
	public static final String RIPEMD160WITHRSA_OID =
		X509ObjectIdentifiers.ripemd160WithRSAEncryption.getId();
	
	/**
	 * Error codes this class attaches to CryptoDevException. open uses E_INCORRECT_PIN as the
	 * fallback when a login failure carries no PKCS#11 code, and each lookup method reports its
	 * own "not acceptable" code.
	 */
	public static final int E_INCORRECT_PIN = 3;
	public static final int E_NOT_ACCEPTABLE_CERTID = 4;
	public static final int E_NOT_ACCEPTABLE_PRIV_KEY = 5;
	public static final int E_NOT_ACCEPTABLE_LABEL = 6;

	/**
	 * Convenience method to initialize the P11 device - opens a session,
	 * logs in and then tries to find private key and certificate
	 * for given parameters.
	 * 
	 * @param szDLLFileName
	 *            the PKCS#11 smart card driver
	 * @param szPIN
	 *            PIN for the smart card
	 * @param nSlot
	 *            the P11 slot id (index, actually)
	 * @param szCertID
	 *            the certificate id (CKA_ID) of the private key that will be
	 *            used for signing.
	 * @throws Exception
	 *             if not successful.
	 * @throws CryptoDevException
	 */
	public void setVaultInfo(String szDLLFileName, String szPIN, int nSlot,
			String szCertID) throws Exception {
		// The parameters are stored before connecting because reconnect later reuses them.
		// m_szCertID in particular is what makes reconnect choose findCertAndKey.
		m_szPkcs11DllName = szDLLFileName;
		m_szPkcs11PIN = szPIN;
		m_nSlot = nSlot;
		m_szCertID = szCertID;

		try {
			open();
			findCertAndKey();
			mapKey();
		}catch(CryptoDevException cde) {
			int errorCode = cde.getErrorCode();
			// Only the generic failure code is renamed, so a caller can tell a vault that could
			// not be opened apart from specific codes such as E_INCORRECT_PIN or
			// E_NOT_ACCEPTABLE_CERTID, which pass through unchanged.
			if(errorCode==E_OPERATION_FAILED) {
				errorCode = E_CANT_OPEN_VAULT;
			}
			throw new CryptoDevException(cde.getMessage(), errorCode);
		}
	}

	/**
	 * Convenience method to initialize the P11 device - opens a session,
	 * logs in and then tries to find private key and certificate
	 * for given parameters. The difference with the former method is that now
	 * the private key is located not using ID but using label.
	 * 
	 * @param szDLLFileName
	 * @param szPIN
	 * @param nSlot
	 * @param szLabel
	 * 
	 * @throws Exception
	 *             if not successful.
	 * @throws CryptoDevException
	 */
	public void setVaultInfoByLabel(String szDLLFileName, String szPIN,
			int nSlot, String szLabel) throws Exception {
		m_szPkcs11DllName = szDLLFileName;
		m_szPkcs11PIN = szPIN;
		m_nSlot = nSlot;
		// m_szCertID is not touched here. reconnect therefore takes the findPrivateKey path, using
		// the m_PrivateKeyID that findLabelAndKey records, unless an earlier call left a
		// certificate ID set.
		m_szLabel = szLabel;

		try {
			open();
			findLabelAndKey();
			mapKey();
		}catch(CryptoDevException cde) {
			int errorCode = cde.getErrorCode();
			if(errorCode==E_OPERATION_FAILED) {
				errorCode = E_CANT_OPEN_VAULT;
			}
			throw new CryptoDevException(cde.getMessage(), errorCode);
		}
	}

	/**
	 * Convenience method to initialize the P11 device - opens a session,
	 * logs in and then tries to find private key and certificate
	 * for given parameters. The difference with both methods above is that now
	 * the private key is located by its encoded ID.
	 * 
	 * @param szDLLFileName
	 *            the PKCS#11 smart card driver
	 * @param szPIN
	 *            PIN for the smart card
	 * @param nSlot
	 *            the P11 slot id (index, actually)
	 * @param privateKeyID
	 *            the encoded ID of the private key that will be used.
	 * @throws Exception
	 *             if not successful.
	 * @throws CryptoDevException
	 */
	public void setVaultInfo(String szDLLFileName, String szPIN, int nSlot,
			byte[] privateKeyID) throws Exception {
		m_szPkcs11DllName = szDLLFileName;
		m_szPkcs11PIN = szPIN;
		m_nSlot = nSlot;
		// The caller supplies the key's encoded bytes directly. findPrivateKey matches keys on the
		// token against these bytes byte for byte.
		m_PrivateKeyID = privateKeyID;

		try {
			open();
			findPrivateKey();
			mapKey();
		} catch (CryptoDevException cde) {
			int errorCode = cde.getErrorCode();
			if (errorCode == E_OPERATION_FAILED) {
				errorCode = E_CANT_OPEN_VAULT;
			}
			throw new CryptoDevException(cde.getMessage(), errorCode);
		}
	}

	/**
	 * Affects only lookups and digests made after this call; the certificate already loaded is not
	 * parsed again.
	 */
	public void setSecurityProvider(String szProvider) {
		this.m_szSecurityProvider = szProvider;
	}

	private void open() throws CryptoDevException {
		try {
			logger.logApp(2, "*** Smart Card Logon ***", null);
			// The module path must name an existing file. Otherwise the code fails early with
			// E_DEVICE_NOT_FOUND instead of letting the provider try to load it.
			File dll = new File(m_szPkcs11DllName);
			if (!dll.exists()) {
				throw new CryptoDevException("Invalid DLL location: "+m_szPkcs11DllName, E_DEVICE_NOT_FOUND);
			}

			m_jPkcs11 = LCPROVIDER_PKCS11.getInstance(false);
			if (m_jPkcs11 == null) {
				throw new CryptoDevException("Critical: smart card libraries have not been correctly initialized.", E_DEVICE_NOT_FOUND);            
			}

			// Binds the provider to the module and slot index. openSession and login must follow
			// in that order before any key or certificate provider is used.
			m_session = m_jPkcs11.startSession(dll.toString(), m_nSlot);

			m_session.openSession();

			try {
				// The dialog settings are applied before login, so they are already in force when
				// login runs.
				if (isCryptoPlusSupport()) {
					logger.logApp(1, "CryptoPlus support ON - going to run setConfirmPIN etc.", null);
					m_session.setConfirmPIN(m_bConfirmPIN);
					m_session.setLocale(m_locale);
					m_session.setDlgStyle(m_dlgStyle);
					m_session.setDlgTimeout(m_dlgTimeout);
				} else {
					logger.logApp(1, "CryptoPlus support OFF", null);
				}
				m_session.login(m_szPkcs11PIN, false);
			} catch (Exception ex) {
				// do not wait for automatic session finalization (garbage collector),
				//  urgently close p11 session
				try {                
					// A session that failed to log in is torn down at once and nulled, so later
					// isValidSession checks see no session rather than a half-open one.
					m_jPkcs11.terminateSession(m_session);
					m_session = null;
				} catch (Exception e) {
					logger.logApp(4, "Terminal session failed, proceeding.", e);
				}
				// Error code selection: a p11Exception supplies its Cryptoki code, a ckException
				// its own code, and any other failure is reported as a wrong PIN.
				int errorCode = E_INCORRECT_PIN;
				if( ex instanceof p11Exception ) {
					errorCode = ((p11Exception)ex).getCkErrorCode();
				} else if( ex instanceof ckException ){
					errorCode = ((ckException)ex).getErrorCode();
				}
				throw new CryptoDevException("Failed to log on to the smart card. Check your DLL, slot and PIN. "+
						ex.getMessage(), errorCode);
			}
			logger.logApp(2, "Logged in OK", null);
		} catch (Exception ex) {
			// Exceptions are rewrapped so only CryptoDevException leaves open. Codes survive for
			// CryptoDevException, but a p11Exception from openSession or startSession keeps only
			// its message.
			if( ex instanceof CryptoDevException ) {
				throw new CryptoDevException(((CryptoDevException)ex).getMessage(), ((CryptoDevException)ex).getErrorCode());
			} else if( ex instanceof p11Exception ) {
				throw new CryptoDevException(((p11Exception)ex).getCkErrorMessage());
			} else {
				throw new CryptoDevException(ex.getMessage());
			}
		}
	}

	/**
	 * Finds the device object whose ID attribute equals m_privateKey's encoded bytes and which can
	 * sign. This works only for a p11RSA_PrivateKeyHolder, so it must run after a lookup has set
	 * m_privateKey within the current session.
	 */
	private void mapKey() throws CryptoDevException {
		try {
			ckSession cksession = m_session.getckSession();
			if (this.m_privateKey instanceof p11RSA_PrivateKeyHolder) {
				ckRSAPrivateKeyTemplate ckrsaprivatekeytemplate;
				this.m_rsaPrivateKey = null; // a key of an earlier session is no longer valid
	
				try {
					// Get proper key via key ID
					ckrsaprivatekeytemplate = new ckRSAPrivateKeyTemplate(
							false);
					ckrsaprivatekeytemplate.addSign(true);
					// The empty ID and the sign flag only declare which attributes getAttributes
					// should fill in. Filtering happens in the loop below, because the search
					// template is empty and returns every object.
					ckrsaprivatekeytemplate.addID(new byte[0]);
					ckObjectTemplate ckobjecttemplate = new ckObjectTemplate();
					cksession.findInit(ckobjecttemplate);
					for (ckObject ckobject = null; (ckobject = cksession
							.findNext()) != null;)
						if (ckobject instanceof ckRSAPrivateKey) {
							// Reloads sign and ID into the same template for each candidate,
							// overwriting the previous object's values before the comparison.
							ckobject.getAttributes(ckrsaprivatekeytemplate);
							// get the ID from our key in keystore and compare it with HW key
							if (ckrsaprivatekeytemplate.getSign()&&
									MessageDigest.isEqual(
									ckrsaprivatekeytemplate.getID(),
									this.m_privateKey.getEncoded())) {
								this.m_rsaPrivateKey = (ckRSAPrivateKey) ckobject;
								break;
							}
						}
						// The search is ended after the loop, whether it stopped at a match or ran
						// out of objects.
						cksession.findFinal();
				} catch (ckException ckexception) {
					ckexception.printStackTrace();
				}
				// A ckException during the search is only printed, so a search error and a missing
				// key both end in this "does not match" failure.
				if (this.m_rsaPrivateKey == null) {
					throw new InvalidKeyException("Passed key does not match any found on device");
				}
			} else {
				throw new InvalidKeyException("Need a H/W Key");
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new CryptoDevException(e.getMessage());
		}
		
	}

	/**
	 * Logs out and closes only what is still active, then releases the session through the
	 * provider and nulls it. A second call does nothing, and only p11Exception is converted to
	 * CryptoDevException.
	 */
	public void close() throws Exception {
		logger.logApp(2, "Disconnecting from the device", null);
		try {
			if (m_session != null) {
				if (m_session.isLoggedIn()) {
					m_session.logout();
				}
				if (m_session.hasOpenSession()) {
					m_session.closeSession();
				}
				m_jPkcs11.finishSession(m_session);
				m_session = null;
			}
		} catch (p11Exception ex) {
			throw new CryptoDevException("Error occurred while logging off the smart card. "+ex.getCkErrorMessage());
		}
	}

	/**
	 * Repeats the setVaultInfo sequence from stored fields. With m_szCertID set, the key is found
	 * again by certificate ID; otherwise it is found by m_PrivateKeyID.
	 */
	private void reconnect() throws Exception {
		logger.logApp(2, "Reconnecting to the device", null);
		open();
		if (m_szCertID != null) {
			findCertAndKey();
		} else {
			findPrivateKey();
		}
		mapKey();
	}

	/**
	 * Uses a certificate refresh as a liveness probe. If m_session is already null, for instance
	 * after close, the call throws NullPointerException, which is caught here, so the result is
	 * false and the caller reconnects.
	 */
	private boolean isValidSession() {
		boolean result = true;

		logger.logApp(2, "Checking the session validity", null);

		try {
			CertificateProvider certProvider = m_session
					.getCertificateProvider();
			certProvider.refresh();
		} catch (Exception ex) {
			logger.logApp(3, "Error while checking the active session, switching to a logoff state.", null);
			result = false;
			// Dropping the session reference without finishing it forces the next reconnect to
			// start a fresh session.
			m_session = null;
		}

		return result;
	}

	/**
	 * Requires an open session, because m_session is dereferenced directly. The flag is stored
	 * before the check, so WYSIWYS mode stays on even when the token lacks the mechanisms, and
	 * signData may fail later.
	 */
	public void setWysiwysMode(boolean bWysiwys) throws p11Exception {
		m_bWysiwysMode = bWysiwys;
		// check mechanisms; this only logs a warning
		if (!m_session.getMechanismInfo().isSupported(-682426362) // CKM_WYSIWYS_RSA_SHA1_PKCS
				|| !m_session.getMechanismInfo().isSupported(-683540474) // CKM_WYSIWYS_B_RSA_SHA1_PKCS
				|| !m_session.getMechanismInfo().isSupported(-682426304) // CKM_WYSIWYS_RSA_SHA256_PKCS
				|| !m_session.getMechanismInfo().isSupported(-683540416)) { // CKM_WYSIWYS_B_RSA_SHA256_PKCS
			logger.logApp(4, "WARNING: At least one of the CKM_WYSIWYS_* mechanisms is unsupported!", null);
		}
	}

	public boolean isWysiwysMode() {
		return m_bWysiwysMode;
	}
	
	public void setPinPolicyBytes(byte[] pinPolicyBytes) {
		m_pinPolicyBytes = pinPolicyBytes;
	}
	
	public void clearPINPolicy() {
		m_pinPolicyBytes = null;
	}

	/**
	 * The value is kept for the next open and also applied to a live session right away. The
	 * warning does not block the change.
	 */
	public void setConfirmPIN(boolean bConfirmPIN) {
		if (this.isCryptoPlusSupport() == false) {
			logger.logApp(4, "Warning: CryptoPlus support OFF, but setConfirmPIN invoked. Programming error?", null);
		}
		m_bConfirmPIN = bConfirmPIN;
		if (m_session != null)
			m_session.setConfirmPIN(bConfirmPIN);
	}

	public boolean isConfirmPIN() {
		return m_bConfirmPIN;
	}

	public void setCryptoPlusSupport(boolean cryptoPlusSupport) {
		logger.logApp(1, String.format("Switching CryptoPlus support to %s",
				(cryptoPlusSupport ? "true" : "false")), null);
		m_cryptoPlusSupport = cryptoPlusSupport;
	}

	public boolean isCryptoPlusSupport() {
		return m_cryptoPlusSupport;
	}

	public String getLocale() {
		return m_locale;
	}

	public void setLocale(String locale) {
		if (this.isCryptoPlusSupport() == false) {
			logger.logApp(4, "Warning: CryptoPlus support OFF, but setLocale invoked. Programming error?", null);
		}
		// Only these four locale codes are accepted. Any other value throws before m_locale
		// changes, so the previous setting stays in force.
		if (!locale.equals("cz") && !locale.equals("cs") && !locale.equals("en") && !locale.equals("sk"))
			throw new IllegalArgumentException("Wrong locale value - "+locale);
		this.m_locale = locale;
		if (m_session != null)
			m_session.setLocale(locale);
	}
	
	public int getDlgTimeout() {
		return m_dlgTimeout;
	}
	
	public void setDlgTimeout(int dlgTimeout) {
		if (this.isCryptoPlusSupport() == false) {
			logger.logApp(4, "Warning: CryptoPlus support OFF, but setDlgTimeout invoked. Programming error?", null);
		}
		// Zero is allowed, and otherwise the value must be 30 to 60 inclusive. For example, 45 and
		// 0 pass, while 29 and 61 throw IllegalArgumentException.
		if (dlgTimeout != 0 && (dlgTimeout < 30 || dlgTimeout > 60))
			throw new IllegalArgumentException("Wrong timeout value - "+dlgTimeout);
		this.m_dlgTimeout = dlgTimeout;
		if (m_session != null)
			m_session.setDlgTimeout(dlgTimeout);
	}
	
	public String getDlgStyle() {
		return m_dlgStyle;
	}
	
	public void setDlgStyle(String dlgStyle) {
		if (this.isCryptoPlusSupport() == false) {
			logger.logApp(4, "Warning: CryptoPlus support OFF, but setDlgStyle invoked. Programming error?", null);
		}
		// Only these four style names pass. A rejected value leaves m_dlgStyle and the session
		// unchanged.
		if (!dlgStyle.equals("corp") && !dlgStyle.equals("dc") && !dlgStyle.equals("kb") && !dlgStyle.equals("profi"))
			throw new IllegalArgumentException("Wrong dlgStyle value - "+dlgStyle);
		this.m_dlgStyle = dlgStyle;
		if (m_session != null)
			m_session.setDlgStyle(dlgStyle);
	}

	/**
	 * Chooses the B variant in translateWysiwysSignMechanism. Like setWysiwysMode, it needs a live
	 * session and only warns when mechanisms are missing.
	 */
	public void setBatchOper(boolean bBatchOper) throws p11Exception {
		m_bBatchOper = bBatchOper;
		// check prerequisites; this only logs a warning
		if (!m_session.getMechanismInfo().isSupported(-683540474) // CKM_WYSIWYS_B_RSA_SHA1_PKCS
				|| !m_session.getMechanismInfo().isSupported(-683540416)) { // CKM_WYSIWYS_B_RSA_SHA256_PKCS
			logger.logApp(4, "WARNING: At least one of the CKM_WYSIWYS_B_* mechanisms is unsupported!", null);
		}
	}

	public boolean isBatchOper() {
		return m_bBatchOper;
	}

	/**
	 * Checks that either CKM_RSA_PKCS or a WYSIWYS SHA1 mechanism is supported.
	 * 
	 * @throws InstantiationException
	 * @throws p11Exception
	 */
	private void mechanismsTest() throws InstantiationException, p11Exception {
		// Passes when mechanism 1 is supported, or when either SHA1 WYSIWYS mechanism is.
		// Otherwise it throws, which the lookup methods turn into a CryptoDevException.
		if (!m_session.getMechanismInfo()
				.isSupported(1)) { // CKM_RSA_PKCS
			logger.logApp(2, "CKM_RSA_PKCS unsupported, trying WYSIWYS mechs", null);
			if (m_session.getMechanismInfo().isSupported(-682426362) ||
					m_session.getMechanismInfo().isSupported(-683540474)) {
				logger.logApp(2, "At least 1 WYSIWYS mechanism is supported, proceeding.", null);
			} else {
				throw new InstantiationException("Neither RSA nor CKM_WYSIWYS_* mechanisms are supported !");
			}
		}
		// Set to 1 on both passing paths, so it is also used on a WYSIWYS-only token. Until this
		// runs, m_ckMech is -1.
		m_ckMech = 1; // CKM_RSA_PKCS
	}

	/**
	 * initializes certificate AND private key
	 * 
	 * @throws CryptoDevException
	 */
	private void findCertAndKey() throws CryptoDevException {
		// Both fields are cleared first, so a failed lookup never leaves a key from the previous
		// session behind.
		m_privateKey = null;
		m_certificate = null;

		try {
			try {
				mechanismsTest(); // throws InstantiationException if RSA is
				// not supported ...
			} catch (Exception ex) {
				throw new InstantiationException(ex.getMessage());
			}

			// read certificate and private key direct from SP by using
			// KeyProvider
			final KeyProvider keyProvider = m_session.getKeyProvider();
			// Both providers are refreshed so indexes and certificates reflect the token's current
			// contents before the search starts.
			keyProvider.refresh();
			final CertificateProvider certProvider = m_session
					.getCertificateProvider();
			certProvider.refresh();
			logger.logApp(2, "There are "+keyProvider.size()+" private keys on the smart card", null);
			CertIdKeyPairFinder<PrivateKey> iterator = new CertIdKeyPairFinder<PrivateKey>() {
				// Index of the next key to return. next post-increments it, so while a key is
				// being matched the current index is i - 1; after the first next, i is 1 and the
				// log reports 0.
				int i = 0;
				public boolean hasNext() {
					return i < keyProvider.size();
				}

				public PrivateKey next() {
					return keyProvider.getPrivateKeyAt(i++);
				}

				public X509Certificate matcher(PrivateKey key) throws Exception {
					byte[] certbytes = certProvider
							.getCertificateForPrivateKey(key);
					if (certbytes != null && certbytes.length > 0) {
						try {
							X509Certificate cert = X509Utils.buildX509Certificate(
									certbytes, m_szSecurityProvider);

							// A non-null result from matchCertId means the certificate carries the
							// requested ID. A null result makes matcher return null, so this key
							// is skipped.
							String szComparedCertID = matchCertId(m_szCertID,
									cert);
							if (szComparedCertID != null) {
								logger.logApp(2, "Found certificate ID: " + szComparedCertID, null);
								return cert;
							} else {
								logger.logApp(2, "Skipping key with certificate ID - ''{0}''", new Object[]{ getCertId(cert) }, null);
								return null;
							}
						} catch (Exception ex) {
							// A certificate that fails to parse aborts the whole search rather
							// than skipping that key.
							throw new InstantiationException(ex.getMessage());
						}
					} else {
						logger.logApp(1, "skipping container at index ''{0}'', no certificate", new Object[] {
								String.valueOf(i - 1) }, null);
						return null;
					}
				}
			};

			// A non-null result is taken as the chosen key, and getMatcher is read as its
			// certificate. Both are then stored together.
			PrivateKey privateKey = findKeyPair(iterator);
			if (privateKey != null) {
				m_privateKey = privateKey;
				// The encoded bytes are recorded so findPrivateKey can later locate this same key.
				m_PrivateKeyID = privateKey.getEncoded();
				m_certificate = iterator.getMatcher();
			}

		} catch (Exception ex) {
			if (ex instanceof p11Exception) {
				throw new CryptoDevException(((p11Exception) ex).getCkErrorMessage());
			} else {
				throw new CryptoDevException(ex.getMessage());
			}
		}
		
		// Both key and certificate are required here, whatever m_AllowNullCert says. A token with
		// keys but no matching ID fails with E_NOT_ACCEPTABLE_CERTID.
		if (m_privateKey == null || m_certificate == null)
			throw new CryptoDevException(
					"No private key found for certificate ID : " + m_szCertID, E_NOT_ACCEPTABLE_CERTID);
	}

	/**
	 * initializes just private key. Certificate not needed.
	 * 
	 * @throws CryptoDevException
	 */
	private void findPrivateKey() throws CryptoDevException {
		m_privateKey = null;
		m_certificate = null;

		try {
			try {
				mechanismsTest(); // throws InstantiationException if RSA is
									// not supported ...
			} catch (Exception ex) {
				throw new InstantiationException(ex.getMessage());
			}

			// read certificate and private key direct from SP by using
			// KeyProvider
			final KeyProvider keyProvider = m_session.getKeyProvider();
			keyProvider.refresh();
			final CertificateProvider certProvider = m_session
					.getCertificateProvider();
			certProvider.refresh();
			logger.logApp(2, "There are "+keyProvider.size()+" private keys on the smart card", null);
			// The first key whose encoded bytes equal m_PrivateKeyID wins, and the loop breaks
			// after handling its certificate.
			for (int i = 0; i < keyProvider.size(); i++) {
				PrivateKey privateKey = keyProvider.getPrivateKeyAt(i);

				if (!MessageDigest.isEqual(privateKey.getEncoded(),
						m_PrivateKeyID))
					continue;
				m_privateKey = privateKey;
				byte[] certbytes = certProvider.getCertificateForPrivateKey(m_privateKey);
				if (certbytes != null && certbytes.length > 0) {
					try {
						m_certificate = X509Utils.buildX509Certificate(certbytes, m_szSecurityProvider);
					} catch (Exception ex) {
						throw new InstantiationException(ex.getMessage());
					}
				} else if (!m_AllowNullCert) {
					// A key without a certificate is rejected unless m_AllowNullCert is set. In
					// that case the key is kept and m_certificate stays null.
					throw new InstantiationException("NO certificate found for existing private key");
				}
				break;
			}
		} catch (Exception ex) {
			if (ex instanceof p11Exception) {
				throw new CryptoDevException(((p11Exception) ex).getCkErrorMessage());
			} else {
				throw new CryptoDevException(ex.getMessage());
			}
		}
		// With m_AllowNullCert set, this returns even when no key matched. m_privateKey then stays
		// null, and mapKey fails on its "Need a H/W Key" path.
		if (m_AllowNullCert)
			return;
		if ((m_privateKey == null) || (m_certificate == null))
			throw new CryptoDevException(
					"No certificate found for private key", E_NOT_ACCEPTABLE_PRIV_KEY);
	}

	/**
	 * initializes just private key by label. Certificate not needed.
	 */
	private void findLabelAndKey() throws CryptoDevException {
		m_privateKey = null;
		m_certificate = null;

		try {
			try {
				mechanismsTest(); // throws InstantiationException if RSA is
									// not supported ...
			} catch (Exception ex) {
				throw new InstantiationException(ex.getMessage());
			}

			// read certificate and private key direct from SP by using
			// KeyProvider
			final KeyProvider keyProvider = m_session.getKeyProvider();
			keyProvider.refresh();
			final CertificateProvider certProvider = m_session
					.getCertificateProvider();
			certProvider.refresh();
			logger.logApp(2, "There are "+keyProvider.size()+" private keys on the smart card", null);
			for (int i = 0; i < keyProvider.size(); i++) {
				PrivateKey privateKey = keyProvider.getPrivateKeyAt(i);

				// Labels are compared exactly and case-sensitively. The first key with an equal
				// label is taken.
				if (!keyProvider.getLabelForPrivKeyAt(i).equals(m_szLabel))
					continue;
				m_privateKey = privateKey;
				m_PrivateKeyID = privateKey.getEncoded(); // reconnect() finds the key again by its ID
				byte[] certbytes = certProvider.getCertificateForPrivateKey(m_privateKey);
				if (certbytes != null && certbytes.length > 0) {
					try {
						m_certificate = X509Utils.buildX509Certificate(certbytes, m_szSecurityProvider);
					} catch (Exception ex) {
						throw new InstantiationException(ex.getMessage());
					}
				} else if (!m_AllowNullCert) {
					throw new InstantiationException("NO certificate found for existing private key");
				}
				break;
			}
		} catch (Exception ex) {
			if (ex instanceof p11Exception) {
				throw new CryptoDevException(((p11Exception) ex).getCkErrorMessage());
			} else {
				throw new CryptoDevException(ex.getMessage());
			}
		}
		if (m_AllowNullCert)
			return;
		if ((m_privateKey == null) || (m_certificate == null))
			throw new CryptoDevException(
					"No private key and certificate found for label : " + m_szLabel, E_NOT_ACCEPTABLE_LABEL);
	}

	/**
	 * Shared by every instance for IV generation. It stays null if no generator could be created,
	 * and generateIV then refuses to work.
	 */
	private static SecureRandom rand;

	static {
		try {
			try {
				rand = SecureRandom.getInstance("SHA1PRNG");
			} catch (Exception x) {
				rand = SecureRandom.getInstance("BBS");
			}
			rand.nextBytes(new byte[1]); // seeds itself first: the seed below only adds to its own
			// The current time and the generator's own string form are mixed in as extra seed
			// bytes.
			rand.setSeed(new String("" + System.currentTimeMillis() + rand)
					.getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
			rand = null;
		}
	}

	/**
	 * Generates an 8 byte IV.
	 * 
	 * @return random bytes for IV
	 * @throws Exception
	 */
	public byte[] generateIV() throws Exception {
		return generateIV(null);
	}

	/**
	 * Generates a 16 byte IV for AES algorithm OIDs, 8 bytes otherwise.
	 * 
	 * @param algorithmOID
	 * @return random bytes for IV
	 * @throws CryptoDevException
	 */
	public byte[] generateIV(String algorithmOID) throws CryptoDevException {
		// Checks the static generator once per call. A failed static initialiser shows up here as
		// IllegalStateException.
		if (rand == null)
			throw new IllegalStateException(
					"random number generator not initialized for VirtualDevice");

		byte[] result;
		// Any OID starting with this prefix gets a 16-byte IV; every other OID, and null, gets 8
		// bytes.
		if (algorithmOID != null
				&& algorithmOID.startsWith("2.16.840.1.101.3.4.1"))
			result = new byte[16];
		else
			result = new byte[8];

		rand.nextBytes(result);
		return result;
	}

	/**
	 * @param szSignAlgOID
	 * @return the digest for the signature algorithm, or null if unknown
	 * @throws SignatureException
	 */
	private MessageDigest prepareMessageDigest(String szSignAlgOID)
			throws SignatureException {
		MessageDigest digest;
		// get proper MessageDigest
		if (szSignAlgOID.equals(SHAWITHRSA_OID)) {
			try {
				// Each supported signature OID maps to its hash algorithm from
				// m_szSecurityProvider. A missing provider and a missing algorithm both become
				// SignatureException.
				digest = MessageDigest.getInstance("SHA1", m_szSecurityProvider);
			} catch (NoSuchProviderException ex) {
				throw new SignatureException("SHA1 could not be found");
			} catch (NoSuchAlgorithmException ex) {
				throw new SignatureException("SHA1 could not be found");
			}
		} else if (szSignAlgOID.equals(MD5WITHRSA_OID)) {
			try {
				digest = MessageDigest.getInstance("MD5", m_szSecurityProvider);
			} catch (NoSuchProviderException ex) {
				throw new SignatureException("MD5 could not be found");
			} catch (NoSuchAlgorithmException ex) {
				throw new SignatureException("MD5 could not be found");
			}
		} else if (szSignAlgOID.equals(RIPEMD160WITHRSA_OID)) {
			try {
				digest = MessageDigest.getInstance("RIPEMD160", m_szSecurityProvider);
			} catch (NoSuchProviderException ex) {
				throw new SignatureException("RIPEMD160 could not be found");
			} catch (NoSuchAlgorithmException ex) {
				throw new SignatureException("RIPEMD160 could not be found");
			}
		} else if (szSignAlgOID.equals(SHA256WITHRSA_OID)) {
			try {
				digest = MessageDigest.getInstance("SHA-256", m_szSecurityProvider);
			} catch (NoSuchProviderException ex) {
				throw new SignatureException("SHA256 could not be found");
			} catch (NoSuchAlgorithmException ex) {
				throw new SignatureException("SHA256 could not be found");
			}
		}  else if (szSignAlgOID.equals(SHA384WITHRSA_OID)) {
			try {
				digest = MessageDigest.getInstance("SHA-384", m_szSecurityProvider);
			} catch (NoSuchProviderException ex) {
				throw new SignatureException("SHA384 could not be found");
			} catch (NoSuchAlgorithmException ex) {
				throw new SignatureException("SHA384 could not be found");
			}
		} else if (szSignAlgOID.equals(SHA512WITHRSA_OID)) {
			try {
				digest = MessageDigest.getInstance("SHA-512", m_szSecurityProvider);
			} catch (NoSuchProviderException ex) {
				throw new SignatureException("SHA512 could not be found");
			} catch (NoSuchAlgorithmException ex) {
				throw new SignatureException("SHA512 could not be found");
			}
		} else {
			// Unknown OIDs yield null. signData rejects such OIDs before it gets here.
			digest = null;
		}
		return digest;
	}

	/**
	 * Wraps a raw digest into a DER encoded DigestInfo structure.
	 * 
	 * @param digest
	 * @param szAlgorithmIdentifier
	 * @return
	 * @throws Exception
	 */
	private byte[] digestToDigestInfoBytes(byte[] digest,
			String szAlgorithmIdentifier) throws Exception {
		// Builds a SEQUENCE of the hash AlgorithmIdentifier followed by an OCTET STRING of the
		// digest, which is the DigestInfo that mechanism 1 signs. For SHA-256, the 32-byte digest
		// is wrapped with the SHA-256 identifier.
		DERConstructedSequence asn1sequence = new DERConstructedSequence();
		DEROctetString asn1octetstring = new DEROctetString(digest);
		AlgorithmIdentifier algorithmidentifier = null;
		// The signature OID is mapped to its bare hash OID, because DigestInfo names the hash and
		// not the signature scheme.
		if (szAlgorithmIdentifier.equals(SHAWITHRSA_OID))
			algorithmidentifier = new AlgorithmIdentifier(
					X509ObjectIdentifiers.id_SHA1, null);
		else if (szAlgorithmIdentifier.equals(SHA256WITHRSA_OID)) {
			algorithmidentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null);
		} else if (szAlgorithmIdentifier.equals(SHA384WITHRSA_OID)) {
			algorithmidentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, null);
		} else if (szAlgorithmIdentifier.equals(SHA512WITHRSA_OID)) {
			algorithmidentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, null);
		} else if (szAlgorithmIdentifier.equals(MD5WITHRSA_OID))
			algorithmidentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.md5, null);
		else if (szAlgorithmIdentifier.equals(RIPEMD160WITHRSA_OID))
			algorithmidentifier = new AlgorithmIdentifier(
					X509ObjectIdentifiers.ripemd160, null);
		else
			throw new Exception("Message digest algorithm not supported: "+szAlgorithmIdentifier);

		// The algorithm must be added before the digest, since DigestInfo fields are ordered.
		asn1sequence.addObject(algorithmidentifier);
		asn1sequence.addObject(asn1octetstring);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DEROutputStream derStream = new DEROutputStream(byteStream);
		derStream.writeObject(asn1sequence);
		return byteStream.toByteArray();
	}

	int translateWysiwysSignMechanism(String szAlgorithmOID, boolean bBatch) {
		// Only SHA1 and SHA256 have WYSIWYS mechanisms here. Other OIDs that pass signData's
		// check, such as SHA-384, throw IllegalStateException in WYSIWYS mode.
		if (szAlgorithmOID.equals(SHAWITHRSA_OID)) {
			return bBatch ? -683540474 : // CKM_WYSIWYS_B_RSA_SHA1_PKCS
				-682426362; // CKM_WYSIWYS_RSA_SHA1_PKCS
		} else if (szAlgorithmOID.equals(SHA256WITHRSA_OID)) {
			return bBatch ? -683540416 : // CKM_WYSIWYS_B_RSA_SHA256_PKCS
				-682426304; // CKM_WYSIWYS_RSA_SHA256_PKCS
		} else if (szAlgorithmOID.equals(SHA256WITHRSA_OID)) {
			return bBatch ? -683540416 :
				-682426304;
		} else {
			throw new IllegalStateException("Unsupported WYSIWYS mechanism - "+szAlgorithmOID+". Batch required: "+(bBatch?"true":"false")); 
		}
	}

	/**
	 * The PIN policy path uses combined hash-and-sign mechanisms, so only SHA1 and SHA256 are
	 * possible. Other OIDs throw even though signData's initial check accepted them.
	 */
	int translatePinPolicyMechanism(String szAlgorithmOID) {
		if (szAlgorithmOID.equals(SHAWITHRSA_OID)) {
			return 6; // CKM_SHA1_RSA_PKCS
		} else if (szAlgorithmOID.equals(SHA256WITHRSA_OID)) {
			return 64; // CKM_SHA256_RSA_PKCS
		} else {
			throw new IllegalStateException("Unsupported PIN policy mechanism - "+szAlgorithmOID); 
		}
	}

	/**
	 * signs input data with private key
	 * 
	 * @param tbsData
	 * @param szAlgorithmOID
	 * @return the signature bytes
	 * @throws Exception
	 */
	public byte[] signData(byte[] tbsData, String szAlgorithmOID)
			throws Exception {
		try {
			// Six signature OIDs are accepted. Anything else fails before the session is checked.
			if (!(szAlgorithmOID.equals(SHAWITHRSA_OID)
					|| szAlgorithmOID.equals(SHA256WITHRSA_OID) 
					|| szAlgorithmOID.equals(SHA384WITHRSA_OID) 
					|| szAlgorithmOID.equals(SHA512WITHRSA_OID) 
					|| szAlgorithmOID.equals(MD5WITHRSA_OID) || szAlgorithmOID
					.equals(RIPEMD160WITHRSA_OID))) {
				throw new Exception("Algorithm not supported. OID: "+szAlgorithmOID);
			}
			// The session is probed and restored before each signature, so a removed and
			// reinserted token is picked up again, including login and key rebinding.
			if (!isValidSession()) {
				reconnect();
			}

			byte[] signBytes = null;
			if (!m_bWysiwysMode) {
				ckMechanism ckmechanism = null;
				
				logger.logApp(2, "non-WYSIWYS mode, calculating the message digest", null);
				// With PIN policy bytes set, the token hashes the raw data itself, and the policy
				// is passed as the mechanism parameter.
				if (m_pinPolicyBytes != null) {
					ckParameter mechParam = new ckPINPolicyParameter(m_pinPolicyBytes);
					int mechID = this.translatePinPolicyMechanism(szAlgorithmOID);
					ckmechanism = new ckMechanism(mechID, mechParam);
					signBytes = m_rsaPrivateKey.sign(ckmechanism, tbsData);
					
				} else {
					// Without a policy, the data is hashed in software, wrapped as DigestInfo, and
					// only that structure is sent to the token under m_ckMech.
					ckmechanism = new ckMechanism(m_ckMech, null);
					
					MessageDigest msgDigest = prepareMessageDigest(szAlgorithmOID);
					msgDigest.update(tbsData, 0, tbsData.length);
					byte[] digestRaw = msgDigest.digest();
					
					byte[] digestStruct = digestToDigestInfoBytes(digestRaw, szAlgorithmOID);

					signBytes = m_rsaPrivateKey.sign(ckmechanism, digestStruct);

				}

			} else {
				// The raw data goes to the device, which hashes it itself. The batch flag picks
				// the B variant of the mechanism.
				logger.logApp(2, "WYSIWYS mode, not calculating the message digest", null);
				int mechID = translateWysiwysSignMechanism(szAlgorithmOID, m_bBatchOper);

				ckMechanism ckmechanism = new ckMechanism(mechID, null);

				signBytes = m_rsaPrivateKey.sign(ckmechanism, tbsData);

			}

			logger.logApp(2, "Signature successful", null);
			return signBytes;
		} catch (Exception ex) {
			// Every failure becomes a CryptoDevException. Codes from CryptoDevException and
			// ckException are kept; any other failure keeps only its message.
			if( ex instanceof CryptoDevException ) {
				throw new CryptoDevException(((CryptoDevException)ex).getMessage(), ((CryptoDevException)ex).getErrorCode());
			} else if( ex instanceof ckException ){
				throw new CryptoDevException(ex.getMessage(), ((ckException)ex).getErrorCode());
			} else {
				throw new CryptoDevException(ex.getMessage());
			}
		}
	}

	/**
	 * verifies the signature for input data
	 * 
	 * @param signedData
	 * @param publicKey
	 * @param signature
	 * @param szAlgorithmOID
	 * @throws Exception
	 */
	public boolean verifyData(byte[] signedData, PublicKey publicKey,
			byte[] signature, String szAlgorithmOID) throws Exception {
		try {
			// Verification is done entirely by the superclass with the given public key. This
			// override only wraps its exceptions.
			return super.verifyData(signedData, publicKey, signature,
					szAlgorithmOID);
		} catch (Exception ex) {
			throw new CryptoDevException(ex.getMessage());
		}
	}

	public X509Certificate getCert() {
		return m_certificate;
	}

	public void setCert(X509Certificate cert) {
		// A certificate can be set only while none is loaded. Since every lookup resets
		// m_certificate, a reconnect makes the field empty or refreshed again.
		if (m_certificate == null)
			m_certificate = cert;
		else
			throw new IllegalArgumentException("PKCS11Device: certificate already set");
	}

	/**
	 * Takes effect on the next findPrivateKey or findLabelAndKey call, including one made during
	 * reconnect.
	 */
	public void setAllowNullCert(boolean allow) {
		m_AllowNullCert = allow;
	}

	/**
	 * Unwraps (decrypts) the key with the private key on the device
	 * 
	 * @param wrappedKey
	 *            - input data
	 * @return - unwrapped key bytes
	 * @throws Exception
	 */
	public byte[] unwrapKey(byte[] wrappedKey, String szAlgorithmOID)
			throws Exception {
		try {
			// Decrypts with the mechanism chosen by mechanismsTest. Unlike signData, it neither
			// probes the session nor reconnects first.
			ckMechanism ckmechanism = new ckMechanism(m_ckMech, null);
			byte[] decryptedData = m_rsaPrivateKey.decrypt(ckmechanism, wrappedKey);
			logger.logApp(2, "Key successfully unwrapped", null);
			return decryptedData;
		} catch (ckException ex) {
			throw new CryptoDevException(ex.getErrorMsg());
		}
	}

	public boolean isReady(boolean propagateCause) throws CryptoDevException {
		// A false result from isValidSession triggers a full reconnect. Success means the session
		// is live and the key is rebound.
		try {
			if (!isValidSession()) {
				reconnect();
			}
			return true;
		}catch(Exception e) {
			// A CryptoDevException is rethrown as is, keeping its code. Any other failure is
			// wrapped with E_DEVICE_NOT_FOUND and the original cause.
			if(propagateCause) {
				if(e instanceof CryptoDevException)
					throw (CryptoDevException) e;
				throw new CryptoDevException("unable to reconnect", E_DEVICE_NOT_FOUND, e);
			} else {
				logger.logApp(1, "device not ready due to - "+e, e);
				return false;
			}
		}
	}

	/**
	 * Returns null until a lookup has succeeded, and after a lookup failure.
	 */
	protected PrivateKey getPrivateKey() {
		return m_privateKey;        
	}

}
