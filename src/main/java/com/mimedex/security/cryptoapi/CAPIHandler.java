/*
 * Loads a verified native JNI library and wraps the native methods that list, fetch, register and
 * remove certificates in the system store and on smart cards, sign data, and report card space.
 * One shared instance is created lazily by getInstance, and the constructors and loadJNILibrary
 * all consult the static bDllLibLoaded flag so that a library already loaded in this class loader
 * is not loaded again. Each load passes through DllVerifierFacade before System.loadLibrary or
 * System.load is called. The Java wrappers call a native method that fills a CertInfoList or
 * CardFreeInfo in place, then decode the returned certificate bytes into X509Certificate objects.
 * Calling any native method before a successful load fails with UnsatisfiedLinkError.
 */
package com.mimedex.security.cryptoapi;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.common.util.LUtils;
import com.mimedex.security.devicemgr.dllverifier.DllVerifierFacade;
import com.mimedex.security.util.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

public class CAPIHandler {

    /**
     * Shared by every instance and set to true only after a verified load succeeds; nothing in
     * this class resets it.
     */
    public static boolean bDllLibLoaded = false;

    /**
     * <p>
     * Filter class for finding DLL files on the system.
     * </p>
     */
    class DLLFileFilter implements FilenameFilter {

        /**
         * Suffix matched against file names ignoring case.
         */
        String suffix;

        DLLFileFilter(String suffix) {
            this.suffix = suffix;
        }

        /**
         * Ignores dir and compares lower-cased forms, so "LIB.DLL" is accepted for the suffix
         * ".dll".
         */
        public boolean accept(File dir, String name) {
            if (name.toLowerCase().endsWith(suffix.toLowerCase())) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Lazily created singleton; once set, later getInstance calls return it whatever arguments
     * they pass.
     */
    protected static CAPIHandler m_classInst = null;

    public static final String CAPI2_JNI_DLL_NAME = "CAPI2_JNI";

    /**
     * The loading constructor runs first, so with bAskAppletPermissions true the library may
     * already be loaded when UnsupportedOperationException is thrown.
     */
    protected CAPIHandler(boolean bAskAppletPermissions, boolean bLoadJNIDLL)
            throws Exception {

        this(bLoadJNIDLL);

        if (bAskAppletPermissions) {
            throw new UnsupportedOperationException(
                    "not supported, deprecated feature");
        }
    } // constructor

    /**
     * With bLoadJNIDLL false nothing is loaded and the native methods stay unusable until
     * loadJNILibrary succeeds.
     */
    protected CAPIHandler(boolean bLoadJNIDLL)
            throws Exception {

        //
        // One DLL loading in one class loader (or other loader)
        //
        if (bDllLibLoaded) {
            System.out
                    .println("The " + CAPI2_JNI_DLL_NAME + ".dll already loaded, NOT loading it again.");
            return;
        }

        try {
            if (bLoadJNIDLL) {
                System.out
                        .println("Loading the " + CAPI2_JNI_DLL_NAME + ".dll library.");
                if (DllVerifierFacade
                        .verifyDllBeforeLoadLibrary(CAPI2_JNI_DLL_NAME)) {
                    System.loadLibrary(CAPI2_JNI_DLL_NAME);
                    bDllLibLoaded = true;
                    System.out
                            .println("The " + CAPI2_JNI_DLL_NAME + ".dll library successfully loaded.");
                } else {
                    System.out
                            .println("Failed to verify the " + CAPI2_JNI_DLL_NAME + ".dll library.");
                    // Caught by the catch below and rethrown with the "[CAPIHandler.constructor]"
                    // prefix, as is any Error from System.loadLibrary.
                    throw new Exception("Failed to verify the " + CAPI2_JNI_DLL_NAME + ".dll library.");
                }
            }

        } catch (Throwable th) {
            th.printStackTrace();
            throw new Exception("[CAPIHandler.constructor] "
                    + "Failed to load the CAPI JNI library. " + th.getMessage());
        }
    } // constructor

    /**
     * Always asks for the library to be loaded from the library path on first creation.
     */
    public static CAPIHandler getInstance(boolean bAskAppletPermissions)
            throws Exception {
        if (m_classInst == null) {
            m_classInst = new CAPIHandler(bAskAppletPermissions, true);
        }

        return m_classInst;

    } // getInstance

    /**
     * Passing bLoadJNIDLL false defers loading so the caller can supply an explicit path through
     * loadJNILibrary.
     */
    public static CAPIHandler getInstance(boolean bAskAppletPermissions,
            boolean bLoadJNIDLL)
            throws Exception {
        if (m_classInst == null) {
            m_classInst = new CAPIHandler(bAskAppletPermissions, bLoadJNIDLL);
        }

        return m_classInst;

    } // getInstance

    /**
     * Loads the library from an explicit file path; capi2_jniDll must be an existing file and
     * copyDllDir an existing directory, otherwise IllegalArgumentException. If verification fails
     * only a message is printed and the flag stays false. If loading throws, the DLL is copied
     * under a random name into copyDllDir and that copy is verified and loaded instead; exceptions
     * from this fallback propagate to the caller.
     */
    public void loadJNILibrary (final String capi2_jniDll, String copyDllDir) throws Exception {
        //
        // One DLL loading in one class loader (or other loader)
        //
        if (bDllLibLoaded) {
            System.out
                    .println("The " + CAPI2_JNI_DLL_NAME + ".dll already loaded, NOT loading it again.");
            return;
        }

        File dllFile = new File (capi2_jniDll);
        File copyDllFile = new File (copyDllDir);

        boolean bFilesOK = dllFile.exists() && dllFile.isFile()
                && copyDllFile.exists() && copyDllFile.isDirectory();

        if (!bFilesOK) {
            throw new IllegalArgumentException("Some of the files passed as"
                    + " input params do not exist.");
        }

        try {
            System.out
                    .println("Loading the " + CAPI2_JNI_DLL_NAME + ".dll library.");
            if (DllVerifierFacade.verifyDllBeforeLoad(capi2_jniDll)) {
                System.load(capi2_jniDll);
                bDllLibLoaded = true;
                System.out
                        .println("The " + CAPI2_JNI_DLL_NAME + ".dll library successfully loaded.");
            } else {
                System.out
                        .println("Failed to verify the " + CAPI2_JNI_DLL_NAME + ".dll library.");
            }
        } catch (Throwable th) {
            //
            // Something went wrong, copy the DLL in other location
            //
            System .out .println ("Failed to load the " + CAPI2_JNI_DLL_NAME
                    + ".dll library, trying another location. - " + th);

            // Removes every file ending in ".dll" from copyDllDir, not only earlier copies, before
            // writing the new copy.
            cleanUpTheTempDir (copyDllDir);

            String copiedDLLName = getCopiedDLLName (capi2_jniDll, copyDllDir);
            System .out .println ("Loading the COPIED DLL library, file name: "
                    + copiedDLLName);
            if (DllVerifierFacade.verifyDllBeforeLoad(copiedDLLName)) {
                System.load (copiedDLLName);
                bDllLibLoaded = true;
                System.out .println ("The COPIED DLL library successfully loaded.");
            } else {
                System.out .println ("Failed to verify the copied " + CAPI2_JNI_DLL_NAME + ".dll library.");
            }
        }
    }

    /**
     * Copies the DLL byte for byte into copyDllDir under a random hex file name and returns the
     * full path of the copy.
     */
    private String getCopiedDLLName (final String capi2_jniDll, String copyDllDir) throws Exception {
        String completeFile = null;

        try {
            //
            // Create a random number
            //
            Random random = new Random (System.currentTimeMillis());
            //
            // Warm-up the generator
            //
            for (int i = 0; i < 10; i++) {
                random.nextInt();
            }

            byte[] bytes = new byte[10];
            random.nextBytes (bytes);

            String randomName =  LUtils.toHexString (bytes);

            // Adds "/" only when the directory lacks a trailing separator: "C:\tmp" gives
            // "C:\tmp/<hex>.dll", while "C:\tmp\" gives "C:\tmp\<hex>.dll".
            String delim = (!copyDllDir.endsWith("/") && !copyDllDir .endsWith ("\\")) ? "/" : "";
            completeFile = copyDllDir + delim + randomName + ".dll";

            System .out .println ("getCopiedDLLName -> completeFile = " + completeFile);

            int nBytesRead = 0;
            byte[] block = new byte[1024];
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {

                fis = new FileInputStream (capi2_jniDll);
                fos = new FileOutputStream (completeFile);
                // read returns -1 at end of file, which ends the loop; each block of up to 1024
                // bytes is written as read.
                while ((nBytesRead = fis.read (block, 0, block.length)) > 0) {
                    if (nBytesRead > 0) {
                        fos.write (block, 0, nBytesRead);
                        fos.flush();
                    }
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }

            return completeFile;
        } catch (Throwable th) {
            System .out .println ("Failed to copy the DLL to another location. - " + th);
            throw new Exception ("Failed to copy the DLL to another location.");
        }
    }

    /**
     * Directory existence is checked by loadJNILibrary beforehand, which keeps listFiles from
     * returning null here; a failed delete is only logged and the loop continues.
     */
    private void cleanUpTheTempDir (String copyDllDir) {
        File f = new File(copyDllDir);
        DLLFileFilter filter = new DLLFileFilter(".dll");
        File [] fileList;
            fileList = f.listFiles (filter);

        System .out .println ("Cleaning the DLL's in the temp dir.");
        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            boolean res = file.delete();
            if (!res) {
                System .out .println ("Failed to delete " + file.toString());
            } else {
                System .out .println ("File " + file + " successfully deleted.");
            }
        }
    }

    /**
     * Filled by native code with one entry per certificate, each carrying raw certificate bytes.
     */
    public native void listCertificates (CertInfoList certInfoList);

    /**
     * Decodes each entry's bytes as X.509 and stores the result back in the same entry; one
     * undecodable entry throws CertificateException and leaves later entries without a certificate
     * object.
     */
    public CertInfoList getCertificatesFromSystem ()
            throws CertificateException, IOException {

        CertInfoList list = new CertInfoList();
        this.listCertificates(list);

        CertificateFactory certFact = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < list.getNumCertInfos(); i++) {
            ByteArrayInputStream bis = new ByteArrayInputStream(list
                    .getCertInfoAt(i).getCertBytes());
            X509Certificate cert = (X509Certificate) certFact
                    .generateCertificate(bis);
            list.getCertInfoAt(i).setCertificate(cert);
            bis.close();
        }

        return list;
    }

    /**
     * Looks up one certificate by issuer name and serial number and returns its encoded bytes.
     */
    public native byte[] getCertificate (String szIssuerName,
            String szSerialNumber)
            throws Exception, Error;
    
    /**
     * Same decoding as getCertificatesFromSystem but for a single certificate; errors from the
     * native lookup propagate unchanged.
     */
    public X509Certificate getCertificateFromSystem (String szIssuerName,
        String szSerialNumber)
        throws CertificateException, IOException, Exception
    {
        X509Certificate cert = null;
        byte[] certBytes = this.getCertificate(szIssuerName, szSerialNumber);
        
        CertificateFactory certFact = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bis = new ByteArrayInputStream (certBytes);
        cert = (X509Certificate) certFact
                    .generateCertificate(bis);
        bis.close();
    
        return cert;
    }
    

    public native void listContainersOnSC (
            CertInfoList certInfoList); 

    public native void listContainersOnSC (
            CertInfoList certInfoList, String szExplicitCSP); 

    /**
     * Null selects the native overload that takes no CSP name.
     */
    public CertInfoList getContainersFromSC () 
    throws CertificateException, IOException {

        return this.getContainersFromSC(null);

    } // getContainersFromSC

    /**
     * A non-null szExplicitCSP picks the two-argument native overload; the returned entries are
     * then decoded exactly as in getCertificatesFromSystem.
     */
    public CertInfoList getContainersFromSC (String szExplicitCSP) 
        throws CertificateException, IOException {

        CertInfoList list = new CertInfoList();
        
        if (szExplicitCSP != null) {
            this.listContainersOnSC(list, szExplicitCSP);
        } else {
            this.listContainersOnSC(list);
        }


        CertificateFactory certFact = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < list.getNumCertInfos(); i++) {
            ByteArrayInputStream bis = 
                new ByteArrayInputStream(list.getCertInfoAt(i).getCertBytes());
            X509Certificate cert = (X509Certificate)certFact.
                generateCertificate(bis);
            list.getCertInfoAt(i).setCertificate(cert);
            bis.close();
        }

        return list;

    } // getContainersFromSC


    /**
     * Overloads differ in identifying the reader by index or by name and in whether an explicit
     * CSP is given.
     */
    public native void registerCertFromSCToSystem (String szContainer, 
        int nReaderIndex, String szProvider);

    public native void registerCertFromSCToSystem (String szContainer, 
        int nReaderIndex, String szProvider, String szCSP);

    
    /**
     * registers a certificate from the container to the system's certificate storage.
     */
    public native void registerCertFromSCToSystem (String szContainer, 
            String szReaderName, String szProvider);


    public native void registerCertFromSCToSystem (String szContainer, 
            String szReaderName, String szProvider, String szCSP);




    /**
     * Registers an already encoded certificate with the given provider.
     */
    public native void registerCertToSystem (byte[] certBytes, 
        String szProvider);

    /**
     * Passes the command as an argument array, so the file path is not split on spaces; blocks
     * until the process exits and only logs a non-zero exit code.
     */
    public void registerP12WithMSWizard (String szP12FileName) 
        throws Exception {
        String[] command = new String[] {
            "rundll32.exe", "cryptext.dll,CryptExtAddPFX", szP12FileName };

        Process process = Runtime.getRuntime().exec(command);

        int rc = process.waitFor();
        if (rc != 0) {
            System.out.println("[CAPIHandler::registerP12WithMSWizard] " +
                "returned error code " + rc);
        }
    }

    /**
     * Imports a PKCS#12 file, or its raw bytes in the second overload, using the given password.
     */
    public native void registerP12WithCAPI (String szP12FileName, 
        String szPassword);

    public native void registerP12WithCAPI (byte[] p12Bytes, String szPassword);


    public native void unregisterCertFromSystem (String szIssuerName, 
        String szSerialNumber);


    public native byte[] getCryptGenRandomSeed();



    public native String getDefaultContainer (String readerKey);

    public native void setDefaultContainer (String CSP, String container);

    public native boolean isDefaultContainer (String szContainer,
        String szReaderName,String guidContainerFull);
    
    public native byte[] signData (byte[] tbsData, String szIssuerName, 
        String szSerialNumber, String szAlgID);

    /**
     * Signs through the native signData, which returns a PKCS#7 ContentInfo, and extracts the
     * encrypted digest from its first SignerInfo. SignedData holds version, digestAlgorithms and
     * contentInfo, then optional [0] certificates and [1] CRLs, then signerInfos, so the set sits
     * at index 3, 4 or 5 according to how many tagged items precede it; with certificates present
     * and no CRLs, index 3 is tagged and index 4 is not, giving index 4.
     */
    public byte[] signParseData (byte[] tbsData, String szIssuerName, 
        String szSerialNumber, String szAlgID) 
        throws Exception {
        byte[] pkcs7Message = this.signData(tbsData, szIssuerName, 
            szSerialNumber, szAlgID);
        
        try {
            ASN1Sequence sequence = (ASN1Sequence) ASN1Utils
                    .readASN1Object(pkcs7Message);
            ASN1Sequence content = (ASN1Sequence)
                         ((ASN1TaggedObject) sequence.getObjectAt(1)).getObject();
            ASN1Set signerInfos = null;
    
            if( content.getObjectAt(3) instanceof ASN1TaggedObject == false )
                signerInfos = (ASN1Set) content.getObjectAt(3);
            else if( content.getObjectAt(3) instanceof ASN1TaggedObject &&
                     content.getObjectAt(4) instanceof ASN1TaggedObject == false)
                signerInfos = (ASN1Set) content.getObjectAt(4);
    
            else if( content.getObjectAt(3) instanceof ASN1TaggedObject &&
                     content.getObjectAt(4) instanceof ASN1TaggedObject )
               signerInfos = (ASN1Set) content.getObjectAt(5);
    
    
            // In a SignerInfo, optional tagged authenticated attributes at index 3 push the
            // encrypted digest from index 4 to index 5. Any cast or index failure while parsing is
            // caught below and reported as invalid PKCS#7.
            ASN1Sequence signerInfo = (ASN1Sequence) signerInfos.getObjectAt(0);
            ASN1OctetString encrDigest = null;
            if( signerInfo.getObjectAt(3) instanceof ASN1TaggedObject )
                encrDigest = (ASN1OctetString) signerInfo.getObjectAt(5);
            else
                encrDigest = (ASN1OctetString) signerInfo.getObjectAt(4);
    
            return encrDigest.getOctets();
        } catch (Exception e) {
            throw new Exception ("Bytes from CAPI are not valid PKCS#7 data. " +
                e.getMessage());
        }
    
    }


    public native void defragmentCard (String szReaderName);

    /**
     * Creates an empty holder for the native overload to fill in place, then returns it.
     */
    public CardFreeInfo getCardFreeInfo (String szReaderName) {
        CardFreeInfo info = new CardFreeInfo();

        this.getCardFreeInfo(szReaderName, info);

        return info;
    }

    public native void getCardFreeInfo (String szReaderName, 
        CardFreeInfo info);


    /**
     * Returns version information for the named DLL as reported by native code.
     */
    public native String getDLLVersionInfo (String szDllName);




}
