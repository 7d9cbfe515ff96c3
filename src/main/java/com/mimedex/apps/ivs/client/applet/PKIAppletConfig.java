package com.mimedex.apps.ivs.client.applet;

/**
 * The applet's own per-user settings (the PKCS#12 root, the PKCS#11 library and slot, the last login certificate),
 * kept as a properties file.
 */
public class PKIAppletConfig extends ApplicationConfig {

    public PKIAppletConfig(String fileName) {
        super(fileName);
    }
}
