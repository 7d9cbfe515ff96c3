/*
 * Reads X.509 certificate objects from a PKCS#11 token session, caches them in memory, and writes
 * or destroys certificate objects on the token. refresh() rebuilds three caches: a Vector of every
 * certificate read, a Hashtable keyed by the Base64 text of each certificate ID, and a Hashtable
 * keyed by label. The lookup getters only read these caches, so they see nothing until refresh()
 * has run. Every device search runs findInit, then findNext until it returns null, then findFinal
 * on the inherited current_ckSession. When a templated search finds nothing, deleteCertificate,
 * getCertificateForPrivateKey and refresh close it and rescan with an empty key template, keeping
 * only ckX509Cert objects.
 */
package com.mimedex.security.pkcs11.provider.dataprovider;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.pkcs11.ckCore.ckCertGenerator;
import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.objects.ckCertificate;
import com.mimedex.security.pkcs11.objects.ckObject;
import com.mimedex.security.pkcs11.objects.ckX509Cert;
import com.mimedex.security.pkcs11.provider.x509.p11X509Certificate;
import com.mimedex.security.pkcs11.templates.ckKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckX509CertificateTemplate;
import com.mimedex.security.pkcs11.utils.CertificateEncoder;
import com.mimedex.security.util.Base64Coder;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CertificateProvider extends itemProvider {
   /**
    * Object class codes; the first six take the PKCS#11 values for these class names. Nothing in
    * this class reads them.
    */
   public static final int CKO_DATA = 0;
   public static final int CKO_CERTIFICATE = 1;
   public static final int CKO_PUBLIC_KEY = 2;
   public static final int CKO_PRIVATE_KEY = 3;
   public static final int CKO_SECRET_KEY = 4;
   public static final int CKO_VENDOR_DEFINED = -2147483648;
   public static final int CKO_UNDEFINED = -1;
   /**
    * Keys are ASCII Base64 strings rather than byte arrays, because a Hashtable compares array
    * keys by identity, so a fresh array with the same bytes would never match.
    */
   Hashtable byID = new Hashtable();
   /**
    * When several certificates share a label, the later put replaces the earlier one, so this map
    * can hold fewer entries than certs.
    */
   Hashtable byLabel = new Hashtable();
   /**
    * Holds every certificate read in the last refresh, in search order, including any whose ID or
    * label repeats an earlier one.
    */
   Vector certs = new Vector();
   private static final LLogger logger;

   public CertificateProvider(ckSession cksession) {
      super(cksession);
   }

   /**
    * Collects every object whose value attribute equals the certificate's encoding, closes the
    * search, and only then destroys them. If one destroy fails, objects already destroyed stay
    * gone and the remaining ones are not attempted.
    */
   public void deleteCertificate(p11X509Certificate certificate) throws p11Exception {
      Vector found = new Vector();

      Enumeration enumeration;
      try {
         ckX509CertificateTemplate certTemplate = new ckX509CertificateTemplate(false);
         certTemplate.addCertificateType();
         certTemplate.addClass();
         certTemplate.addValue(certificate.getEncoded());
         current_ckSession.findInit(certTemplate);
         ckObject object = null;

         try {
            // A failing findNext is printed and treated as the end of the results.
            object = current_ckSession.findNext();
         } catch (Exception e) {
            System.out.println("Non-fatal error while searching device: " + e.getMessage());
         }

         if (object != null) {
            try {
               while(object != null) {
                  found.addElement(object);

                  try {
                     // The variable is cleared before the call so that, if findNext throws, the
                     // loop sees null and stops instead of adding the same object again forever.
                     object = null;
                     object = current_ckSession.findNext();
                  } catch (Exception e) {
                     System.out.println("Non-fatal error while searching device: " + e.getMessage());
                  }
               }
            } catch (Exception e) {
               // The search is closed before rethrowing so the session is not left in an open find
               // operation.
               current_ckSession.findFinal();
               throw new p11Exception(e);
            }

            current_ckSession.findFinal();
         } else {
            try {
               // A failure to close the empty search is only logged so that the full scan can
               // still start.
               current_ckSession.findFinal();
            } catch (Exception e) {
               logger.logApp(3, "findFinal failed", e);
            }

            // Fall back to scanning all objects and comparing the encoded value
            ckKeyTemplate keyTemplate = new ckKeyTemplate();
            current_ckSession.findInit(keyTemplate);
            // Unlike the later calls, an exception here is not caught locally; a ckException
            // reaches the outer handler and becomes a p11Exception.
            object = current_ckSession.findNext();

            while(object != null) {
               if (object instanceof ckX509Cert) {
                  ckX509Cert x509Cert = (ckX509Cert)object;
                  x509Cert.setSession(current_ckSession);
                  // The empty array only asks for the value attribute; after getAttributes, the
                  // template's getValue() holds the bytes the token returned.
                  byte[] value = new byte[0];
                  certTemplate = new ckX509CertificateTemplate(false);
                  certTemplate.addValue(value);
                  x509Cert.getAttributes(certTemplate);
                  // MessageDigest.isEqual compares by content, so both arrays must have the same
                  // length and the same bytes.
                  if (MessageDigest.isEqual(certificate.getEncoded(), certTemplate.getValue())) {
                     found.addElement(object);
                  }
               }

               object = current_ckSession.findNext();
            }

            current_ckSession.findFinal();
         }
      } catch (ckException e) {
         throw new p11Exception(e);
      }

      // Destruction runs after the search has been closed, over the objects gathered by whichever
      // path ran.
      enumeration = found.elements();

      try {
         while(enumeration.hasMoreElements()) {
            ((ckObject)enumeration.nextElement()).destroy();
         }

      } catch (ckException e) {
         // The underlying ckException is not attached, so the caller sees only this message.
         throw new p11Exception("Failed to delete certificate");
      }
   }

   /**
    * Vector.clone is shallow: callers may add or remove entries without touching the cache, but
    * the certificate objects are shared.
    */
   public Vector getAllCertificates() {
      return (Vector)this.certs.clone();
   }

   /**
    * Encodes the ID the same way refresh builds its keys, so equal bytes find the same entry.
    * Returns null when no cached certificate has that ID or when encoding throws.
    */
   public p11X509Certificate getCertForID(byte[] id) {
      try {
         String idEncoded = new String(Base64Coder.encode(id), "ASCII");
         return (p11X509Certificate)this.byID.get(idEncoded);
      } catch (Exception e) {
         logger.logApp(3, "id encoding failed", e);
         return null;
      }
   }

   public p11X509Certificate getCertForLabel(String label) {
      // Returns null for an unknown label; a null label makes Hashtable.get throw
      // NullPointerException, which is not caught here.
      return (p11X509Certificate)this.byLabel.get(label);
   }

   /**
    * Searches for certificates whose ID attribute equals the key's encoding and returns the value
    * of each match, or an empty array when none match. There is no full scan here. For example,
    * with three matches the loop runs four times: three passes add values and the fourth gets null
    * and breaks.
    */
   public byte[][] getCertificatesForPrivateKey(PrivateKey privateKey) throws p11Exception {
      try {
         ckX509CertificateTemplate certTemplate = new ckX509CertificateTemplate(false);
         certTemplate.addClass();
         certTemplate.addCertificateType();
         certTemplate.addID(privateKey.getEncoded());
         byte[] emptyValue = new byte[0];
         ckObject foundObject = null;
         byte[] certBytes = null;
         Vector foundCerts = new Vector();
         int safetyCounter = 0;
         current_ckSession.findInit(certTemplate);

         try {
            do {
               // Caps the result at 500 certificates even if the device keeps returning objects.
               if (safetyCounter >= 500) {
                  break;
               }

               ++safetyCounter;

               try {
                  foundObject = null;
                  foundObject = current_ckSession.findNext();
                  if (foundObject == null) {
                     break;
                  }
               } catch (Exception e) {
                  System.out.println("Non-fatal error while searching device: " + e.getMessage());
                  // A failing findNext ends the search; the values collected so far are still
                  // returned.
                  break;
               }

               if (foundObject != null) {
                  ckX509CertificateTemplate attrTemplate = new ckX509CertificateTemplate(false);
                  attrTemplate.addCertificateType();
                  attrTemplate.addClass();
                  attrTemplate.addValue(emptyValue);
                  // The cast assumes every match is a ckCertificate; a ClassCastException escapes
                  // the ckException handler, but the finally block still closes the search.
                  ckCertificate foundCertificate = (ckCertificate)foundObject;
                  foundCertificate.getAttributes(attrTemplate);
                  certBytes = attrTemplate.getValue();
                  foundCerts.addElement(certBytes);
               }
            } while(true);
         } finally {
            // Runs on every exit from the loop, including the breaks and any exception, so the
            // find operation is always closed.
            current_ckSession.findFinal();
         }

         // Passing a zero-length typed array lets toArray allocate a byte[][] of exactly the
         // number of matches.
         return (byte[][])foundCerts.toArray(new byte[0][]);
      } catch (ckException e) {
         e.printStackTrace();
         throw new p11Exception(e);
      }
   }

   /**
    * Returns the value of one certificate whose ID equals the key's encoding, or null when neither
    * the templated search nor the full scan finds one.
    */
   public byte[] getCertificateForPrivateKey(PrivateKey privateKey) throws p11Exception {
      try {
         ckX509CertificateTemplate certTemplate = new ckX509CertificateTemplate(false);
         certTemplate.addClass();
         certTemplate.addCertificateType();
         certTemplate.addID(privateKey.getEncoded());
         byte[] emptyValue = new byte[0];
         ckObject object = null;
         boolean found = false;
         byte[] certBytes = null;
         current_ckSession.findInit(certTemplate);
         object = null;

         try {
            object = current_ckSession.findNext();
         } catch (Exception e) {
            System.out.println("Non-fatal error while searching device: " + e.getMessage());
         }

         if (object != null) {
            // found becomes true on the first pass, so the body runs once; the object fetched at
            // the end of that pass is never used.
            while(!found && object != null) {
               ckX509CertificateTemplate attrTemplate = new ckX509CertificateTemplate(false);
               attrTemplate.addCertificateType();
               attrTemplate.addClass();
               attrTemplate.addValue(emptyValue);
               ckCertificate certificate = (ckCertificate)object;
               certificate.getAttributes(attrTemplate);
               certBytes = attrTemplate.getValue();
               found = true;

               try {
                  object = null;
                  object = current_ckSession.findNext();
               } catch (Exception e) {
                  System.out.println("Non-fatal error while searching device: " + e.getMessage());
               }
            }

            current_ckSession.findFinal();
         } else {
            try {
               current_ckSession.findFinal();
            } catch (Exception e) {
               logger.logApp(3, "findFinal failed", e);
            }

            // Fall back to scanning all objects and matching on the ID attribute
            ckKeyTemplate keyTemplate = new ckKeyTemplate();
            current_ckSession.findInit(keyTemplate);
            object = null;

            try {
               object = current_ckSession.findNext();
            } catch (Exception e) {
               System.out.println("Non-fatal error while searching device: " + e.getMessage());
            }

            found = false;
            while(object != null && !found) {
               if (object instanceof ckX509Cert) {
                  ckX509Cert x509Cert = (ckX509Cert)object;
                  x509Cert.setSession(current_ckSession);
                  byte[] value = new byte[0];
                  String label = "";
                  byte[] id = new byte[0];
                  byte[] issuer = new byte[0];
                  byte[] subject = new byte[0];
                  byte[] serialNumber = new byte[0];
                  certTemplate = new ckX509CertificateTemplate(false);
                  certTemplate.addLabel(label);
                  certTemplate.addValue(value);
                  certTemplate.addID(id);
                  certTemplate.addIssuer(issuer);
                  certTemplate.addSubject(subject);
                  certTemplate.addSerialNumber(serialNumber);
                  x509Cert.getAttributes(certTemplate);
                  // The full scan matches on the ID attribute it read back, comparing by content
                  // with the key's encoding.
                  if (MessageDigest.isEqual(certTemplate.getID(), privateKey.getEncoded())) {
                     certBytes = certTemplate.getValue();
                     found = true;
                  }
               }

               try {
                  object = null;
                  object = current_ckSession.findNext();
               } catch (Exception e) {
                  System.out.println("Non-fatal error while searching device: " + e.getMessage());
               }
            }

            current_ckSession.findFinal();
         }

         return certBytes;
      } catch (ckException e) {
         e.printStackTrace();
         throw new p11Exception(e);
      }
   }

   public byte[][] getIDs() {
      // The zero-length rows are placeholders; each is replaced below by a decoded ID.
      byte[][] idArray = new byte[this.byID.size()][0];
      // Order follows Hashtable enumeration, not the order of certs, and need not line up with
      // getLabels().
      Enumeration enumeration = this.byID.keys();
      int i = 0;

      while(enumeration.hasMoreElements()) {
         String idStr = (String)enumeration.nextElement();
         byte[] idBytes = null;

         try {
            idBytes = Base64Coder.decode(idStr.getBytes("ASCII"));
         } catch (Exception e) {
            // A key that fails to decode leaves a null entry in the array rather than shortening
            // it.
            logger.logApp(3, "ID decoding failed, adding null", e);
         }

         idArray[i++] = idBytes;
      }

      return idArray;
   }

   public String[] getLabels() {
      // One entry per distinct label, in Hashtable enumeration order.
      String[] labels = new String[this.byLabel.size()];
      Enumeration enumeration = this.byLabel.keys();
      int i = 0;

      while(enumeration.hasMoreElements()) {
         labels[i++] = enumeration.nextElement().toString();
      }

      return labels;
   }

   public void refresh() throws p11Exception {
      // The caches are replaced before the device is searched, so a failure partway through leaves
      // them holding only what was read so far.
      this.certs = new Vector();
      this.byID = new Hashtable();
      this.byLabel = new Hashtable();

      try {
         ckX509CertificateTemplate certTemplate = new ckX509CertificateTemplate(false);
         certTemplate.addClass();
         certTemplate.addCertificateType();
         ckKeyTemplate keyTemplate = null;
         current_ckSession.findInit(certTemplate);
         ckObject object = null;

         try {
            object = current_ckSession.findNext();
         } catch (Exception e) {
            System.out.println("Non-fatal error while searching device: " + e.getMessage());
         }

         ckObject nextObject;
         if (object != null) {
            try {
               for(; object != null; object = nextObject) {
                  byte[] value = new byte[0];
                  String label = "";
                  byte[] id = new byte[0];
                  byte[] issuer = new byte[0];
                  byte[] subject = new byte[0];
                  byte[] serialNumber = new byte[0];
                  // A new template per object, with empty placeholders for label, value, ID,
                  // issuer, subject and serial number, which getAttributes fills from the token.
                  certTemplate = new ckX509CertificateTemplate(false);
                  certTemplate.addLabel(label);
                  certTemplate.addValue(value);
                  certTemplate.addID(id);
                  certTemplate.addIssuer(issuer);
                  certTemplate.addSubject(subject);
                  certTemplate.addSerialNumber(serialNumber);
                  ckCertificate certificate = (ckCertificate)object;
                  certificate.getAttributes(certTemplate);
                  p11X509Certificate p11Cert = new p11X509Certificate(certTemplate);
                  this.certs.addElement(p11Cert);
                  // On this path an encoding failure is caught by the handler below, which closes
                  // the search and throws; on the full-scan path the same failure is only logged.
                  this.byID.put(new String(Base64Coder.encode(p11Cert.getID()), "ASCII"), p11Cert);
                  // For example, two certificates labelled "A" leave certs with two entries and
                  // byLabel with one, pointing at the second.
                  this.byLabel.put(p11Cert.getLabel(), p11Cert);

                  try {
                     nextObject = null;
                     nextObject = current_ckSession.findNext();
                  } catch (Exception e) {
                     System.out.println("Non-fatal error while searching device: " + e.getMessage());
                     // A failing findNext ends the loop instead of retrying.
                     nextObject = null;
                  }
               }
            } catch (Exception e) {
               current_ckSession.findFinal();
               throw new p11Exception(e);
            }

            current_ckSession.findFinal();
         } else {
            try {
               current_ckSession.findFinal();
            } catch (Exception e) {
               logger.logApp(3, "findFinal failed", e);
            }

            // Fall back to scanning all objects for X.509 certificates
            keyTemplate = new ckKeyTemplate();
            // The full scan searches with an empty key template and keeps only ckX509Cert objects
            // in the loop below.
            current_ckSession.findInit(keyTemplate);
            nextObject = null;

            try {
               nextObject = current_ckSession.findNext();
            } catch (ckException e) {
               System.out.println("Non-fatal error while searching device: " + e.getMessage());
               nextObject = null;
            }

            while(nextObject != null) {
               if (nextObject instanceof ckX509Cert) {
                  ckX509Cert x509Cert = (ckX509Cert)nextObject;
                  x509Cert.setSession(current_ckSession);
                  byte[] value = new byte[0];
                  String label = "";
                  byte[] id = new byte[0];
                  byte[] issuer = new byte[0];
                  byte[] subject = new byte[0];
                  byte[] serialNumber = new byte[0];
                  certTemplate = new ckX509CertificateTemplate(false);
                  certTemplate.addLabel(label);
                  certTemplate.addValue(value);
                  certTemplate.addID(id);
                  certTemplate.addIssuer(issuer);
                  certTemplate.addSubject(subject);
                  certTemplate.addSerialNumber(serialNumber);
                  x509Cert.getAttributes(certTemplate);
                  p11X509Certificate p11Cert = new p11X509Certificate(certTemplate);
                  this.certs.addElement(p11Cert);

                  try {
                     String idEncoded = new String(Base64Coder.encode(p11Cert.getID()), "ASCII");
                     // If encoding fails, the certificate stays in certs and byLabel but cannot be
                     // found through getCertForID.
                     this.byID.put(idEncoded, p11Cert);
                  } catch (Exception e) {
                     logger.logApp(3, "ID encoding failed, ID not added to the templated", e);
                  }

                  this.byLabel.put(p11Cert.getLabel(), p11Cert);
               }

               try {
                  // Clearing first means a failing findNext below leaves null and ends the loop.
                  nextObject = null;
                  nextObject = current_ckSession.findNext();
               } catch (ckException e) {
                  System.out.println("Non-fatal error while searching device: " + e.getMessage());
               }
            }

            current_ckSession.findFinal();
         }

      } catch (ckException e) {
         throw new p11Exception(e);
      }
   }

   public int size() {
      // Counts every certificate from the last refresh, so it can exceed the number of IDs or
      // labels when those repeat.
      return this.certs.size();
   }

   /**
    * Derives ID, subject, issuer and serial number from the certificate through CertificateEncoder
    * and stores it with both the private and token flags set. Any failure, including encoding
    * errors, becomes a p11Exception.
    */
   public void storeCertificate(X509Certificate x509Certificate, String label) throws p11Exception {
      try {
         CertificateEncoder certificateEncoder = new CertificateEncoder(x509Certificate);
         this.storeCertificate(x509Certificate.getEncoded(), certificateEncoder.getIDForCertificate(), certificateEncoder.getSubjectDN(), certificateEncoder.getIssuerDN(), certificateEncoder.getSerialNumber(), label, true, true);
      } catch (ckException e) {
         throw new p11Exception(e);
      } catch (Exception e) {
         throw new p11Exception(e);
      }
   }

   /**
    * Same as the full form with bToken set to true; it returns true on every path that does not
    * throw.
    */
   public boolean storeCertificate(byte[] derCert, byte[] id, byte[] subject, byte[] issuer, byte[] sn, String szLabel, boolean bPrivate) throws ckException {
      this.storeCertificate(derCert, id, subject, issuer, sn, szLabel, bPrivate, true);
      return true;
   }

   /**
    * Builds a creation template from the given attributes and has ckCertGenerator create the
    * object. The caches are not updated, so the new certificate shows in the getters only after
    * the next refresh().
    */
   public boolean storeCertificate(byte[] derCert, byte[] id, byte[] subject, byte[] issuer, byte[] sn, String szLabel, boolean bPrivate, boolean bToken) throws ckException {
      ckCertGenerator certGenerator = new ckCertGenerator(current_ckSession);
      ckX509CertificateTemplate certTemplate = new ckX509CertificateTemplate(true);
      certTemplate.addLabel(szLabel);
      certTemplate.addValue(derCert);
      certTemplate.addToken(true);
      certTemplate.addSubject(subject);
      certTemplate.addSerialNumber(sn);
      certTemplate.addIssuer(issuer);
      certTemplate.addID(id);
      certTemplate.addPrivate(bPrivate);
      certTemplate.addToken(bToken);
      certGenerator.create(certTemplate);
      return true;
   }

   static {
      // Sets the shared logger when the class loads, before any method can log.
      logger = LLoggerFactory.getLogger(CertificateProvider.class);
   }
}
