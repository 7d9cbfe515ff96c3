/*
 * Exposes the signing, ciphering, certificate-listing and device-query operations of the inherited
 * raw layer. Each public method wraps the matching _Raw call in AccessController.doPrivileged, so
 * permission checks made by that code stop at this class's frame instead of also requiring the
 * permissions of whatever code called in. The pattern is the same throughout: an anonymous
 * PrivilegedAction captures the final parameters, calls the raw method and returns its result,
 * which is cast back to the declared type. Primitive boolean results are boxed into Boolean inside
 * run and unboxed after doPrivileged returns. The class declares no fields, so any session state
 * lies outside it.
 */
package cz.kb.pki.client.applet;

import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Part of the PKIApplet technology. This class is used to provide security policy checks and execution of raw 
 * PKIApplet methods with policy-defined permissions.
 * <p>
 * PKIApplet is a cryptographic toolkit that enables client data signing (opt. ciphering also). It offers many 
 * signing options, such as:
 * <ul>
 * <li> Signing with digital certificates stored in Web Browser's certificate store
 * <li> Signing with digital certificates on a smartcard (MS CAPI or PKCS#11)
 * <li> Signing using certificate stored in a PKCS#12 file
 * </ul>
 */

public class Sun_PKIAppletKB extends PKIAppletRawKB {

	/**
	 * Runs the inherited initialisation inside the privileged block, so its file, library or
	 * property access is checked against this class's permissions only; run returns null because
	 * there is no result to pass back.
	 */
	public void init() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
					init_Raw();
					return null;
				}
		});
	}

	/**
	 * The cast only narrows the Object that the untyped doPrivileged returns; the string from the
	 * raw layer is passed on unchanged, including null.
	 */
	public String getConfiguredPKCS12Root() {
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return getConfiguredPKCS12Root_Raw();
				}
		});
	}

	/**
	 * Parameters are final because the anonymous action captures them; dll, slot and applyFilter
	 * reach the PKCS#11 listing untouched.
	 */
	public StructCertInfoList getPKCS11Certificates(final String dll,
			final String slot, final boolean applyFilter) {			
		return (StructCertInfoList) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return getPKCS11Certificates_Raw(dll, slot, applyFilter);
				}
		});
	}

	/**
	 * Both flags pass straight through to the CAPI listing; nothing here interprets them.
	 */
	public StructCertInfoList getCAPIRegisteredCertificates(final boolean askMSPerm, final boolean applyFilter) {
		return (StructCertInfoList) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return getCAPIRegisteredCertificates_Raw(askMSPerm, applyFilter);
				}
		});			
	}			

	public boolean loginSigningPKCS11(final String label, final String dll, final String slot,
			final String pin) {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// run must return an Object, so the raw boolean is boxed here and unboxed on the
				// return line; run always builds a new Boolean, so ret is never null and
				// booleanValue cannot throw.
				return new Boolean(loginSigningPKCS11_Raw(label, dll, slot, pin));
				}
		});			
		return ret.booleanValue();
	}

	/**
	 * Same boxing pattern as the PKCS#11 login, with the key identifier and PIN handed straight to
	 * the CAPI login.
	 */
	public boolean loginSigningCAPI(final String keyIdentifier, final String pin) {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(loginSigningCAPI_Raw(keyIdentifier, pin));				}
		});						
		return ret.booleanValue();					
	}

	public StructCertInfoList getPKCS12Certificates(final String pkcs12Root, final boolean applyFilter) {
		return (StructCertInfoList) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return getPKCS12Certificates_Raw(pkcs12Root, applyFilter);
				}
		});										
	}			

	public boolean loginSigningPKCS12(final String pkcs12Location, final String password) {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(loginSigningPKCS12_Raw(pkcs12Location, password));
				}
		});						
		return ret.booleanValue();
	}

	/**
	 * Unlike the store-specific logins, only an identifier and a password or PIN are passed;
	 * choosing the store is left to loginSigning_Raw.
	 */
	public boolean loginSigning(final String keyIdentifier, final String passwordOrPIN) {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(loginSigning_Raw(keyIdentifier, passwordOrPIN));
				}
		});						
		return ret.booleanValue();
	}			

	public boolean loginCipherPKCS12(final String pkcs12Location, final String password) {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(loginCipherPKCS12_Raw(pkcs12Location, password));
				}
		});						
		return ret.booleanValue();
	}

	public boolean loginCipherPKCS11(final String label, final String dll, final String slot,
			final String pin) {			
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(loginCipherPKCS11_Raw(label, dll, slot, pin));
				}
		});						
		return ret.booleanValue();
	}

	public boolean loginCipher(final String keyIdentifier, final String passwordOrPIN) { 
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(loginCipher_Raw(keyIdentifier, passwordOrPIN));
				}
		});						
		return ret.booleanValue();
	}			

	/**
	 * logout, logoutSigning and logoutCipher each call a separate raw method; none calls another
	 * here.
	 */
	public boolean logout() {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(logout_Raw());
				}
		});						
		return ret.booleanValue();
	}	                                                                            

	public boolean logoutSigning() {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(logoutSigning_Raw());
			}
		});						
		return ret.booleanValue();
	}
	
	public boolean logoutCipher() {
		Boolean ret = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(logoutCipher_Raw());
			}
		});						
		return ret.booleanValue();
	}

	/**
	 * The recipient array is passed as the same reference, not copied, so changes the raw code
	 * makes to its elements are visible to the caller.
	 */
	public StructCertInfo locateCipherDevice(final IssuerAndSerialNumber[] recipientInfos) { 
		return (StructCertInfo) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return locateCipherDevice_Raw(recipientInfos);
			}
		});
	}

	public String signLoginChallenge(final String data, final String policy) { 
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return signLoginChallenge_Raw(data, policy);
			}
		});
	}	

	/**
	 * Delegates to signData_Raw rather than a method with the Base64 name. An unchecked exception
	 * from it is not caught and reaches the caller through doPrivileged.
	 */
	public String signDataBase64(final String data) { 
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return signData_Raw(data);
			}
		});
	}		

	/**
	 * The whole doPrivileged call is parenthesised so the Boolean cast applies before booleanValue
	 * is called.
	 */
	public boolean signDataBase64Async(final String data) {
		return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
	    return new Boolean(signDataBase64Async_Raw(data));
	  }
		})).booleanValue();
	}	

	public boolean signFinalAsync(final String data) {
		return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
	    return new Boolean(signFinalAsync_Raw(data));
	  }
		})).booleanValue();
	}	

  public String getCardBlockedInfo_0() { 
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return getCardBlockedInfo_0_Raw();
			}
		});
	}

  /**
   * fileOrDirPath is not declared final but is never reassigned, so the anonymous class can still
   * capture it as effectively final.
   */
  public String getPath(String fileOrDirPath) {		
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return getPath_Raw(fileOrDirPath);
			}
		});		
	}

  /**
   * Returns the raw existence check boxed and unboxed; the privileged block lets the file-system
   * access be checked against this class's permissions.
   */
  public boolean testFileExists(final String filename) {
    Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
    	public Object run () {
    		return new Boolean(testFileExists_Raw(filename));
    	}
    });
    return result.booleanValue();
  }

  public String browseFile(final String filter, final String dialogTitle, final String initialDir, final boolean isIE) {
    return (String) AccessController.doPrivileged(new PrivilegedAction() {
    	public Object run () {
    		return browseFile_Raw(filter, dialogTitle, initialDir, isIE);
    	}
    });
  }
  
  public boolean browseFileAsync(final String filter, final String dialogTitle, final String initialDir, final boolean isIE) {
    return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
    	// run is declared to return Boolean; with the raw PrivilegedAction type this covariant
    	// return still satisfies the Object-returning interface method, so the outer cast is still
    	// needed.
    	public Boolean run () {
    		return new Boolean(browseFileAsync_Raw(filter, dialogTitle, initialDir, isIE));
    	}
    })).booleanValue();
  }  

	/**
	 * hasPinpad and isSomeCardPresent share the boolean boxing pattern and take no input.
	 */
	public boolean hasPinpad() {
    Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
    	public Object run () {
    		return new Boolean(hasPinpad_Raw());
    	}
    });
    return result.booleanValue();
  }
	
	public boolean isSomeCardPresent() {
    Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
    	public Object run () {
    		return new Boolean(isSomeCardPresent_Raw());
    	}
    });
    return result.booleanValue();
  }
	
	/**
	 * Uses the generic PrivilegedAction<String>, so doPrivileged returns String and no cast is
	 * needed.
	 */
	public String getStationID(final String nonce, final String sessId, final String jsValArr) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run () {
				return getStationID_Raw(nonce, sessId, jsValArr);
			}
		});
	}
	
	/**
	 * The Boolean type argument lets booleanValue be called directly on the result.
	 */
	public boolean getStationIDAsync(final String nonce, final String sessId, final String jsValArr) {
		return (AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run () {
				return new Boolean(getStationIDAsync_Raw(nonce, sessId, jsValArr));
			}
		})).booleanValue();
	}
	
	/**
	 * The only wrapper that catches failure: any Exception from the raw call is logged and
	 * printed, and -1 is returned instead. Example: if getProtectedModeAndZoneStatus_Raw throws,
	 * run returns Integer -1, the cast yields it and auto-unboxing gives the int -1.
	 */
	public int getProtectedModeAndZoneStatus()
	{
		 return (Integer) AccessController.doPrivileged(new PrivilegedAction() {
			 public Object run () {
				try {
					return getProtectedModeAndZoneStatus_Raw();
				}		
				catch (Exception e) {
				 // e.getMessage may be null, which string concatenation renders as the text
				 // "null".
				 DEBUG_MSG("An error occured obtaining . Detail: " + e.getMessage());
					e.printStackTrace();
					return new Integer(-1);
				}
			 }
		  });
	}
	
	/**
	 * Typed action, so the version string from the raw layer is returned without a cast.
	 */
	public String getCryptoplusVersion() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run () {
				return getCryptoplusVersion_Raw();				
			}
		});
	}

	/**
	 * Same typed pattern as the version query, returning the raw hash string unchanged.
	 */
	public String getCPHash() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return getCPHash_Raw();
			}
		});
	}
	
	/**
	 * Calls booleanValue directly on the typed result; the boxed value from run is never null.
	 */
	public boolean signLoginChallengeAsync(final String data, final String policy) { 
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run () {
				return new Boolean(signLoginChallengeAsync_Raw(data, policy));
			}
		}).booleanValue();
	}
}
