/*
 * Describes a library by its upper-cased name, its byte size and its SHA-1 digest in upper-case
 * hex. It can be built from a pipe-separated record, from explicit values, from a byte array or
 * from a readable file. Only the file constructor keeps the File, and it must set it before
 * computeFileDigest reads it. compare treats two descriptions as the same library when digest and
 * size match, whatever the names. toString caches the NAME|SIZE|DIGEST form, which the string
 * constructor parses back.
 */
package com.mimedex.security.devicemgr.dllverifier;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.common.util.LUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represent information about actual DLL. Its used during verification to find out whether two libraries are actually the same.
 */
public class DllVerificationInfo {
    /**
     * Logger is here mainly for debug/development purposes.
     */
    protected static LLogger logger = LLoggerFactory.getLogger(DllVerificationInfo.class);
    private String m_name;
    /**
     * Set only by the File constructor; null for the other constructors.
     */
    private File m_absoluteFile;
    private String m_digestValue;
    private long m_fileSize;

    /**
     * Cached upper-cased toString result; null until the first toString or setName.
     */
    protected String m_strRepresentation;
    public DllVerificationInfo(String allInOne){
        // Optional leading and trailing pipes, then a name without pipes, a decimal size and a hex
        // digest; e.g. "kernel32.dll|1024|ab12" gives KERNEL32.DLL, 1024 and AB12.
        Pattern pat = Pattern.compile("\\|?([^|]+)\\|([0-9]+)\\|([0-9a-fA-F]+)\\|?");
        Matcher match = pat.matcher(allInOne);
        if (match.matches() && match.groupCount() == 3){
            m_name = match.group(1).toUpperCase();
            // A size with more digits than a long holds makes parseLong throw
            // NumberFormatException.
            m_fileSize = Long.parseLong(match.group(2));
            m_digestValue = match.group(3).toUpperCase();
            m_absoluteFile = null;
        }
        else
            throw new IllegalArgumentException("Bad format supplied:"+allInOne);
    }
    public DllVerificationInfo(String name, long fileSize, String digestValue){
        m_name = name.toUpperCase();
        m_digestValue = digestValue.toUpperCase();
        m_fileSize = fileSize;
        m_absoluteFile = null;
    }
    public DllVerificationInfo(String name,byte[] data){
        m_name = name.toUpperCase();
        m_digestValue = computeDataDigest(data).toUpperCase();
        m_fileSize = data.length;
        m_absoluteFile = null;
    }


    public DllVerificationInfo(File f){
        if (!f.exists() || !f.canRead())
            throw new IllegalArgumentException("cant read file:"+f.getAbsolutePath());
        // Assigned before computeFileDigest, which opens the file through getAbsoluteFile.
        m_absoluteFile = f;
        m_name = f.getName().toUpperCase();
        m_fileSize = f.length();
        m_digestValue = computeFileDigest().toUpperCase();
    }

    public String computeDataDigest(byte[] data){
        try {
            MessageDigest dig = MessageDigest.getInstance("SHA1");
            if (dig == null)
                throw new NullPointerException("can't create SHA1 digest engine");
            // Hashes the whole array in one call; the result is the hex string of the 20-byte
            // SHA-1 value.
            byte[] digestValue = dig.digest(data);
            return LUtils.toHexString(digestValue);
        }
        catch(Exception e){
            e.printStackTrace();
            IllegalArgumentException iae = new IllegalArgumentException("exception during computing digest of file:"+getAbsoluteFile().getAbsolutePath());
            iae.initCause(e);
            throw iae;
        }
    }


    public String computeFileDigest(){
        FileInputStream fis = null;
        try {
            MessageDigest dig = MessageDigest.getInstance("SHA1");
            if (dig == null)
                throw new NullPointerException("can't create SHA1 digest engine");
            fis = new FileInputStream(getAbsoluteFile());
            if (fis == null)
                throw new NullPointerException("can't read dll file:"+getAbsoluteFile().getAbsolutePath());
            // Streams the file in 4096-byte chunks so it is never held whole in memory; each pass
            // hashes only the n bytes actually read.
            byte [] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf))!= -1)
                dig.update(buf,0,n);
            byte[] digestValue = dig.digest();
            return LUtils.toHexString(digestValue);
        }
        catch(Exception e){
            e.printStackTrace();
            IllegalArgumentException iae = new IllegalArgumentException("exception during computing digest of file:"+getAbsoluteFile().getAbsolutePath());
            iae.initCause(e);
            throw iae;
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Digests are compared ignoring case; a name mismatch is only logged, and a size mismatch then
     * rejects the match.
     */
    public boolean compare(DllVerificationInfo testedInfo){
        final String comparisonString = toString()+" vs. "+testedInfo.toString();
        if (testedInfo.getDigestValue().toUpperCase().equals(getDigestValue().toUpperCase())){ // names may differ, only hash and size matter
            if (!getName().equals(testedInfo.getName()))
                logger.logApp(5,"same hash and different filenames - verification continues - "+comparisonString,null);
            if (testedInfo.getFileSize() != getFileSize()){
                logger.logApp(5,"different due to filesize - "+comparisonString,null);
                return false;
            }
            return true;
        }
        else
            return false;
    }

    public String toString(){
        // Built once and reused, so later name changes must go through setName to refresh it.
        if (m_strRepresentation == null)
            m_strRepresentation = prepareStrRepre().toUpperCase();
        return m_strRepresentation;
    }
    private String prepareStrRepre(){
        StringBuffer sb = new StringBuffer();
        sb.append(getName()).append("|");
        sb.append(String.valueOf(getFileSize())).append("|");
        sb.append(getDigestValue());
        return sb.toString();
    }
    public String getName() {
        return m_name;
    }
    protected void setName(String name) {
        m_name = name;
        // Refreshes the cache so toString reflects the new name; the name field itself keeps the
        // case it was given.
        m_strRepresentation = prepareStrRepre().toUpperCase();
    }
    public File getAbsoluteFile() {
        return m_absoluteFile;
    }
    public String getDigestValue() {
        return m_digestValue;
    }
    public long getFileSize() {
        return m_fileSize;
    }
}
