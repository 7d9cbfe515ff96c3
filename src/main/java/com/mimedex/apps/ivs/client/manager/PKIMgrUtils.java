/*
 * Finds PKCS12 certificate files (.p12 or .pfx) in a given file or directory tree and turns each
 * certificate they contain into a StructCertInfo entry, and also wraps path, file and
 * issuer-and-serial helpers. The public listPFXCertificates creates an empty list and passes it to
 * the private overload, which fills it and calls itself for subdirectories when recursion is on. A
 * file that cannot be read, or a certificate that cannot be built, is logged and skipped. A root
 * that yields no listing makes the method throw IllegalArgumentException.
 */
package com.mimedex.apps.ivs.client.manager;

import com.mimedex.apps.ivs.client.applet.util.AppletUtils;
import com.mimedex.apps.ivs.client.util.PFXUtils;
import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.common.util.LUtils;
import com.mimedex.security.pkcs_7.DERUtils;
import com.mimedex.security.util.CDnameParser;
import com.mimedex.security.util.X509Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SignClient utilities
 */
public class PKIMgrUtils{
    /**
     * Accepts subdirectories so that recursion can reach them, and names ending in .p12 or .pfx in
     * any letter case.
     */
    private static class P12FileNameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File dir1 = new File(dir.getAbsolutePath()+File.separator + name);
            return dir1.isDirectory() ||
                    ( dir1.isFile()+name != null && (
                            name.toLowerCase().endsWith(".p12")
                                    || name.toLowerCase().endsWith(".pfx")  ) );
        }
    }

    /** List PFX/P12 certificate files. */
    private static void listPFXCertificates(StructCertInfoList result, String rootOrFile, boolean recurseSubDirs) {
        if (result == null) {
            throw new NullPointerException("result cannot be null");
        }

        File rofFile = new File(toPathString(rootOrFile));
        String[] list = null;
        // For a directory, list holds only the names that pass the filter.
        if (rofFile.isDirectory()) {
            list = rofFile.list(new P12FileNameFilter());
        }
        else
        if (rofFile.isFile()) {
            // For a single file, list holds its name and rofFile becomes its parent, so the loop's
            // path join builds the full path again; "C:\certs\a.p12" gives list {"a.p12"} and
            // rofFile "C:\certs".
            list = new String[]{ rofFile.getName() };
            rofFile = new File(rofFile.getParent());
        }

        // list stays null when the path is neither a file nor a directory, or when listing the
        // directory fails.
        if(list != null) {
            for(int i=0; i < list.length; i++) {
                File file = new File(rofFile.getAbsolutePath()+File.separator+list[i]);

                if (file.isFile()) {
                    Vector certs = null;
                    try {
                        certs = PFXUtils.getPKCS12Certificates(loadMessage(file.getAbsolutePath()));
                    }
                    catch(Exception e) {
                        // A file that cannot be loaded or parsed is skipped, and the scan goes on
                        // with the next name.
                        logger.logApp(1, "ignoring file - "+list[i], e);
                        continue;
                    }

                    Enumeration e = certs.elements();
                    boolean found = false;
                    while(!found && e.hasMoreElements()) {
                        try {
                            // Each entry holds encoded certificate bytes; if building one fails,
                            // only that certificate is dropped.
                            X509Certificate cert = X509Utils.buildX509Certificate( (byte[])e.nextElement(), PKIMgrConstants.PKIMGR_SECURITY_PROVIDER );
                            // The entry holds the subject CN, the issuer DN, the serial in
                            // decimal, the key usage bit string and the file's absolute path.
                            StructCertInfo info = new StructCertInfo(
                                CDnameParser.getInstance().getCNfromDN(cert.getSubjectDN().getName())
                              , cert.getIssuerDN().getName()
                              , cert.getSerialNumber().toString()
                              , keyUsage2String(cert.getKeyUsage())
                              , file.getAbsolutePath());
                            info.setBaseCertificate(cert);
                            result.add(info);
                        }
                        catch(Exception ex) {
                            logger.logApp(1, "ignoring certificate in - "+list[i], ex);
                        }
                    }
                }
                else
                if (recurseSubDirs) {
                    try{
                        // The recursive call adds to the same result list; an
                        // IllegalArgumentException from a subdirectory that cannot be listed is
                        // printed, and the other names are still processed.
                        listPFXCertificates(result, file.getAbsolutePath(),recurseSubDirs);
                    }catch(IllegalArgumentException iae)
                    {
                       iae.printStackTrace();
                    }

                }
            }
        }
        else {
            throw new IllegalArgumentException("cannot scan for certificates - "+rofFile.getAbsolutePath());
        }
    }

    /** List PFX/P12 certificate files. */
    public static StructCertInfoList listPFXCertificates(String rootOrFile, boolean recurseSubDirs) {
        StructCertInfoList result = new StructCertInfoList();
        listPFXCertificates(result, rootOrFile, recurseSubDirs);
        return result;

    }

    /**
     * Represent keyUsage as sequence of 1 and 0 where position represents bit of keyusage (on:1, off:0).
     * Returns "000000000" if no key usage is given.
     */
    public static String  keyUsage2String(boolean keyUsage[]) {
    	// Each flag becomes one character, so {true,false,true} gives "101"; a null or empty array
    	// gives nine zeros.
    	if (keyUsage!=null && keyUsage.length >0) {
    	  StringBuffer result = new StringBuffer();
    	  for (int i=0; i<keyUsage.length; i++) {
    	     result.append( keyUsage[i] ? "1" : "0" );
    	  }
    	  return result.toString();
    	}
    	else {
    	  return "000000000";
    	}
    }

    /** Get path string that is suitable for opening the file. */
    public static String toPathString(String path) {
      return AppletUtils.toPath(path);
    }

    /** Load entire file. */
    public static byte[] loadMessage(String filename) throws IOException {
      return LUtils.loadMessage(filename);
    }

    /** Save entire file. */
    public static void saveMessage(byte[] filedata, String filename) throws IOException {
      LUtils.saveMessage(filedata, filename);
    }
    /**
     * Builds the ID from the certificate's issuer and serial number, so two certificates with the
     * same issuer and serial get the same ID.
     */
    public static String getUniqCertID(X509Certificate cert) throws Exception {
        return DERUtils.getIssuerAndSN(cert).toString();
    }
    private static final LLogger logger = LLoggerFactory.getLogger( PKIMgrUtils.class );
    
}
