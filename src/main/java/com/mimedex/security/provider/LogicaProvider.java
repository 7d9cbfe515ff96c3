package com.mimedex.security.provider;

/**
 * The name of the LogicaCMG JCA provider of the PKCS#11 keys. The code only looks for
 * it (Security.getProvider); nothing here installs it, so keys are built directly.
 */
public final class LogicaProvider {
    public static final String PROVIDER_NAME = "LCPROVIDER";

    private LogicaProvider() {
    }
}
