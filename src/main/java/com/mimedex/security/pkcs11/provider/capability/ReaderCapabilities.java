/*
 * Reads a Cryptoki (PKCS#11) library's self-description and its slots into this string-keyed
 * Properties table. Each constructor first records "library.filename", then calls discover, which
 * stores library version, description, manufacturer and flags, and then one "reader.slot.N." key
 * group per slot. The two String constructors load the library themselves through doInit. The
 * other two read from a handle obtained elsewhere. The stored handle is set only by doInit, and
 * only survives when doFinalize is false.
 */
package com.mimedex.security.pkcs11.provider.capability;

import com.mimedex.security.pkcs11.ckCore.ckCryptoki;
import com.mimedex.security.pkcs11.ckCore.ckSlot;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.query.ckFlags;
import com.mimedex.security.pkcs11.query.ckInfo;
import com.mimedex.security.pkcs11.query.ckSlotInfo;
import com.mimedex.security.pkcs11.query.ckVersion;

public class ReaderCapabilities
    extends

        java.util.Properties {

    /**
     * Assigned only in doInit; it stays null for the session and cryptoki constructors.
     */
    private ckCryptoki
        ckcryptoki;

    public ReaderCapabilities(p11Session p11session)
        throws

            ckException {

        put("library.filename", p11session.getDriverDLL());

        // This local shadows the field, so the field remains null and getCryptoki returns null for
        // this constructor.
        ckCryptoki ckcryptoki = p11session.getckCryptoki();

        discover(ckcryptoki);
    }

    public ReaderCapabilities(ckCryptoki cryptoki)
        throws

            ckException {

        // A passed-in handle carries no file name, so a placeholder value fills the key.
        put("library.filename", "unknown");

        discover(cryptoki);
    }

    public ReaderCapabilities(String driverDLL)
        throws

            java.lang.InstantiationException,

            com.mimedex.security.pkcs11.exceptions.ckException {

        // Defaults to finalizing the library after discovery, so no handle is kept.
        this(driverDLL, true);
    }

    public ReaderCapabilities(String driverDLL, boolean doFinalize)
        throws

            java.lang.InstantiationException,

            com.mimedex.security.pkcs11.exceptions.ckException {

        doInit(driverDLL, doFinalize);
    }

    private void doInit(String driverDLL, boolean doFinalize)
        throws

            java.lang.InstantiationException,

            com.mimedex.security.pkcs11.exceptions.ckException {

        put("library.filename", driverDLL);

        ckcryptoki = null;

        try {

            ckcryptoki = new ckCryptoki(driverDLL, true);
        }

        catch (com.mimedex.security.pkcs11.exceptions.ckException ex) {

            // Plain message is the fallback; it is replaced by the full stack trace text when
            // printing succeeds.
            String exceptionMessage = ex.getMessage();

            // report the full stack trace of the load failure, falling back to the plain message
            try {

                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

                java.io.PrintWriter pw = new java.io.PrintWriter(baos);

                ex.printStackTrace(pw);

                pw.close();

                // Decodes with the platform default charset, matching how PrintWriter encoded the
                // bytes.
                exceptionMessage = new String(baos.toByteArray());
            }

            catch (Exception ut) {

                exceptionMessage = ex.getMessage();
            }

            // Only the text of the load failure is carried over; the ckException is not attached
            // as a cause.
            throw new java.lang.InstantiationException("ReaderCapabilities <init>(" + driverDLL + "): " + exceptionMessage);
        }

        try {

            discover(ckcryptoki);
        }

        catch (com.mimedex.security.pkcs11.exceptions.ckException ex) {

            // Releases the library before rethrowing so a failed discovery does not leave it
            // initialized.
            ckcryptoki.Finalize();

            throw ex;
        }

        // Errors from Finalize are swallowed; if it throws, the null assignment is skipped and the
        // field keeps the handle.
        try {

            if (doFinalize) {

                ckcryptoki.Finalize();

                ckcryptoki = null;
            }
        }

        catch (com.mimedex.security.pkcs11.exceptions.ckException ex) {
        }
    }

    private void discover(ckCryptoki ckcryptoki)
        throws

            com.mimedex.security.pkcs11.exceptions.ckException {

        ckInfo ckinfo = ckcryptoki.GetInfo(true);

        ckVersion ckversion = ckinfo.getCryptokiVersion();

        // Version parts are signed bytes written in decimal.
        put("cryptoki.version.major", java.lang.Byte.toString(ckversion.major()));

        put("cryptoki.version.minor", java.lang.Byte.toString(ckversion.minor()));

        put("library.description", ckinfo.getLibraryDescription());

        put("manufacturer.id", ckinfo.getManufacturerID());

        ckversion = ckinfo.getLibraryVersion();

        put("library.version.major", java.lang.Byte.toString(ckversion.major()));

        put("library.version.minor", java.lang.Byte.toString(ckversion.minor()));

        ckFlags flags = new ckFlags(ckinfo.getFlags());

        // Library flags are stored as one binary digit string rather than as names.
        put("cryptoki.flags", flags.toBinaryString());

        ckSlot[] cryptokiSlots = ckcryptoki.getSlots(false);

        // Slot keys use the array index, so a count of 2 yields groups reader.slot.0 and
        // reader.slot.1.
        put("reader.slot.count", java.lang.String.valueOf(cryptokiSlots.length));

        for (int slotIdx = 0; slotIdx < cryptokiSlots.length; slotIdx++) {

            ckSlotInfo ckslotinfo = cryptokiSlots[slotIdx].getSlotInfo(true);

            put("reader.slot." + slotIdx + ".manufacturer.id", ckslotinfo.getManufacturerID());

            put("reader.slot." + slotIdx + ".description", ckslotinfo.getSlotDescription());

            ckVersion slotversion = ckslotinfo.getFirmwareVersion();

            put("reader.slot." + slotIdx + ".firmware.version.major", java.lang.Byte.toString(slotversion.major()));

            put("reader.slot." + slotIdx + ".firmware.version.minor", java.lang.Byte.toString(slotversion.minor()));

            slotversion = ckslotinfo.getHardwareVersion();

            put("reader.slot." + slotIdx + ".hardware.version.major", java.lang.Byte.toString(slotversion.major()));

            put("reader.slot." + slotIdx + ".hardware.version.minor", java.lang.Byte.toString(slotversion.minor()));

            // Each flag name gets its own indexed key plus a count, e.g. two flags give flag.0,
            // flag.1 and flag.count=2.
            String[] slotflags = ckslotinfo.getFlags().flagsToString();

            for (int flagIdx = 0; flagIdx < slotflags.length; flagIdx++) {

                put("reader.slot." + slotIdx + ".flag." + flagIdx, slotflags[flagIdx]);
            }

            put("reader.slot." + slotIdx + ".flag.count", String.valueOf(slotflags.length));
        }
    }

    /**
     * Returns null unless doInit ran with doFinalize false and Finalize was not reached.
     */
    public ckCryptoki getCryptoki() {

        return ckcryptoki;
    }
}
