/*
 * Builds a flat table of string properties describing a PKCS#11 token reached through a session.
 * It covers identity, versions, session counts, memory, PIN limits, time and flags, then adds one
 * block of entries per mechanism. Discovery runs once, from the constructor. Keys are dotted
 * names, and each indexed list carries a ".count" entry. Int values go through the private put
 * overload, which stores them as decimal strings.
 */
package com.mimedex.security.pkcs11.provider.capability;

import com.mimedex.security.pkcs11.ckCore.ckToken;
import com.mimedex.security.pkcs11.ckCore.ckTokenMechanisms;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.query.ckMechanismInfo;
import com.mimedex.security.pkcs11.query.ckTokenInfo;

import java.util.Properties;

public class TokenCapabilities extends Properties {

    public TokenCapabilities(p11Session session) {

        discover(session);
    }

    private void discover(p11Session session) {

        try {

            ckToken token = session.getckToken();

            ckTokenInfo info = token.getTokenInfo();

            put("token.label", info.getLabel());

            put("token.manufacturer.id", info.getManufacturerID());

            put("token.model", info.getModel());

            // Versions are joined as major.minor, so major 2 and minor 10 give "2.10".
            put("token.firmware.version", (info.getFirmwareVersion().major() + "." + info.getFirmwareVersion().minor()));

            put("token.hardware.version", (info.getHardwareVersion().major() + "." + info.getHardwareVersion().minor()));

            put("token.serialnumber", info.getSerialNumber());

            put("token.session.count", info.getSessionCount());

            put("token.session.max", info.getMaxSessionCount());

            put("token.session.maxrw", info.getMaxRwSessionCount());

            put("token.session.countrw", info.getRwSessionCount());

            put("token.memory.free.public", info.getFreePublicMemory());

            put("token.memory.free.private", info.getFreePrivateMemory());

            put("token.memory.total.public", info.getTotalPublicMemory());

            put("token.memory.total.private", info.getTotalPrivateMemory());

            put("token.pinlength.max", info.getMaxPinLen());

            put("token.pinlength.min", info.getMinPinLen());

            put("token.utctime", info.getUtcTime());

            String[] flags = info.getFlags().flagsToString();

            put("token.flags.count", flags.length);

            // Flags become token.flags.0 to token.flags.(count-1), matching the count stored
            // above.
            for (int idx = 0; idx < flags.length; idx++) {

                put("token.flags." + idx, flags[idx]);
            }

            ckTokenMechanisms mechanisms = token.getMechanisms();

            int mechanismIdx = 0;

            while (mechanisms.hasMoreElements()) {

                ckMechanismInfo mechanism = (ckMechanismInfo) mechanisms.nextElement();

                // The lowercased name is both the indexed list value and the key prefix for this
                // mechanism's attributes. If two mechanisms give the same name, the later
                // attributes overwrite the earlier ones, while both indexed names remain.
                String mechanismName = mechanism.mechanismToString().toLowerCase();

                put("mechanism." + mechanismIdx, mechanismName);

                put("mechanism." + mechanismName + ".keysize.max", Integer.toString(mechanism.maxKeySize()));

                put("mechanism." + mechanismName + ".keysize.min", Integer.toString(mechanism.minKeySize()));

                put("mechanism." + mechanismName + ".type", String.valueOf(mechanism.mechanismType()));

                String[] flags2 = mechanism.flags().flagsToString();

                for (int idx = 0; idx < flags2.length; idx++) {

                    put("mechanism." + mechanismName + ".flags." + idx, flags2[idx]);
                }

                put("mechanism." + mechanismName + ".flags.count", String.valueOf(flags2.length));

                mechanismIdx += 1;
            }

            // After the loop, mechanismIdx equals the number of mechanisms enumerated.
            put("mechanism.count", String.valueOf(mechanismIdx));
        }

        catch (Exception ex) {

            // A failure is printed and swallowed, so entries put before it remain and construction
            // still succeeds with a partial table.
            ex.printStackTrace();
        }
    }

    // stores an int value as its decimal string
    private Object put(Object key, int value) {

        // Storing 4 as "4" keeps the value readable, because Properties.getProperty returns null
        // for values that are not Strings.
        String stringValue = Integer.toString(value);

        return super.put(key, stringValue);
    }
}
