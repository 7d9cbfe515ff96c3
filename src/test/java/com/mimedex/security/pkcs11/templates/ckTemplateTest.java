package com.mimedex.security.pkcs11.templates;

import com.mimedex.security.pkcs11.ckCore.ckDate;
import org.junit.Test;

import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Templates as the lcpkcs11 library sees them: it reads a ckTemplate only through size() and the
 * private JNI_get* methods, choosing the getter by the data type, and writes back through add(int, ...).
 */
public class ckTemplateTest {

    /** "type=<I|S|B|A|D><value>" per attribute, in the order the native side reads them (type in hex). */
    private static String nativeView(ckObjectTemplate t) throws Exception {
        ckTemplate tpl = t.getTemplate();
        // The position in this array is the data type code 0..4, matching the letters of "ISBAD";
        // a new data type needs both changed.
        String[] getters = {"Integer", "String", "Boolean", "ByteArray", "Date"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tpl.size(); i++) {
            int dataType = (Integer) call(tpl, "JNI_getDataType", i);
            Object value = call(tpl, "JNI_get" + getters[dataType] + "Attribute", i);
            if (value instanceof byte[]) {
                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte, e.g. {0xc1, 0x05} gives c105. A null array is
                // not a byte[] and prints as "null".
                for (byte b : (byte[]) value) hex.append(String.format("%02x", b));
                value = hex;
            } else if (value instanceof ckDate) {
                // valueOf gives the date as year, month and day digits, as expected below.
                value = ((ckDate) value).valueOf();
            }
            // Attribute type in hex without padding, e.g. 0x108 gives 108.
            sb.append(sb.length() == 0 ? "" : " ").append(Integer.toHexString((Integer) call(tpl, "JNI_getAttributeType", i)))
              .append('=').append("ISBAD".charAt(dataType)).append(value);
        }
        return sb.toString();
    }

    private static Object call(ckTemplate tpl, String name, int index) throws Exception {
        Method m = ckTemplate.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(tpl, index);
    }

    @Test
    public void rsaPrivateKeyTemplateHoldsDefaultsAndCallerValues() throws Exception {
        // as KeyProvider.addPrivateKey builds it for C_CreateObject
        ckRSAPrivateKeyTemplate t = new ckRSAPrivateKeyTemplate(true);
        // With true the constructor adds five defaults first: class 0=3, key type 0x100=0, token
        // 1, private 2 and derive 0x10c. Caller values follow in call order.
        t.addModulus(new byte[]{(byte) 0xc1, 0x05});
        t.addPublicExponent(new byte[]{1, 0, 1});
        t.addToken(true);
        t.addSensitive(true);
        t.removeModifiable();
        t.addLabel("Signing key");
        t.addSign(true);
        // The value is replaced at its first place, so 1=Bfalse stays among the defaults.
        t.addToken(false);      // an attribute set again keeps its place
        assertEquals("0=I3 100=I0 1=Bfalse 2=Btrue 10c=Bfalse 120=Ac105 122=A010001 103=Btrue 3=SSigning key 108=Btrue",
                nativeView(t));
        // Removing derive (0x10c) takes 10 entries down to 9.
        t.removeDerive();
        assertEquals(9, t.getTemplate().size());
    }

    @Test
    public void certificateTemplateHoldsTypeClassAndCallerValues() throws Exception {
        ckX509CertificateTemplate t = new ckX509CertificateTemplate(true);
        t.addLabel("Jan Novak");
        t.addID(new byte[]{0x0a, 0x0b});
        t.addValue(new byte[]{0x30, 0x00});
        // Defaults are class 1, certificate type 0x80=0, token and private false and modifiable
        // 0x170 true, followed by label, ID 0x102 and value 0x11.
        assertEquals("0=I1 80=I0 1=Bfalse 2=Bfalse 170=Btrue 3=SJan Novak 102=A0a0b 11=A3000", nativeView(t));
        // ckSession reads the type of a found certificate with this template
        ckCertificateTemplate typeOnly = new ckCertificateTemplate();
        typeOnly.addCertificateType(0);
        assertEquals("80=I0", nativeView(typeOnly));
    }

    @Test
    public void findTemplatesStartEmptyAndReportMissingTypesAsMinusOne() throws Exception {
        // the match-all search templates of PKCS11Device.mapKey and the provider fallbacks
        assertEquals("", nativeView(new ckObjectTemplate()));
        // With false no defaults are added, so the template matches every object.
        assertEquals("", nativeView(new ckRSAPrivateKeyTemplate(false)));
        ckKeyTemplate key = new ckKeyTemplate();
        assertEquals("", nativeView(key));
        // -1 means the attribute is absent, which keeps it apart from 0, a valid type.
        assertEquals(-1, key.getClassType());
        assertEquals(-1, key.getKeyType());
        assertEquals(-1, new ckCertificateTemplate().getCertificateType());
    }

    @Test
    public void valuesWrittenBackByTheNativeSideReplaceThePlaceholders() throws Exception {
        // KeyProvider.refresh asks for label, ID and subject of each private key, IDs unknown (null)
        ckPrivateKeyTemplate info = new ckPrivateKeyTemplate();
        // An empty label and null arrays mark the attributes to fetch; a null shows as "Anull".
        info.addLabel("");
        info.addID(null);
        info.addSubject(null);
        assertEquals("3=S 102=Anull 101=Anull", nativeView(info));
        ckTemplate tpl = info.getTemplate();   // C_GetAttributeValue fills it through add(int, ...)
        // add with a type already present replaces its value in place; a new type (0x111) is
        // appended.
        tpl.add(0x3, "Signing key");
        tpl.add(0x102, new byte[]{7, 8});
        // An empty array stays an empty array, distinct from null.
        tpl.add(0x101, new byte[0]);
        tpl.add(0x111, new ckDate(31, 12, 2030));
        assertEquals("3=SSigning key 102=A0708 101=A 111=D20301231", nativeView(info));
        assertEquals("Signing key", info.getLabel());
        assertArrayEquals(new byte[]{7, 8}, info.getID());

        // PKCS11Device.mapKey: sign flag and ID of each private key
        ckRSAPrivateKeyTemplate rsa = new ckRSAPrivateKeyTemplate(false);
        rsa.addSign(true);
        rsa.addID(new byte[0]);
        // The written-back false replaces the requested true.
        rsa.getTemplate().add(0x108, false);
        assertFalse(rsa.getSign());

        // ckSession.createKey: key type placeholder overwritten with the object's type
        ckKeyTemplate key = new ckKeyTemplate();
        key.addKeyType(0);
        key.getTemplate().add(0x100, 1);
        assertEquals(1, key.getKeyType());
    }

    @Test
    public void intersectionComparesEachAttributeBothTemplatesHold() {
        ckTemplate other = new ckTemplate();
        other.add(0x3, "Signing key");
        // With no attribute in common the comparison is true, so an empty template matches
        // anything.
        assertTrue(new ckTemplate().compareIntersection(other));
        ckTemplate mine = new ckTemplate();
        mine.add(0x0, 3);
        mine.add(0x3, "Cipher key");
        // Only attribute 3 is compared; 0x0, absent from the other template, is ignored.
        assertFalse(mine.compareIntersection(other));
        mine.add(0x3, "Signing key");
        assertTrue(mine.compareIntersection(other));
    }
}
