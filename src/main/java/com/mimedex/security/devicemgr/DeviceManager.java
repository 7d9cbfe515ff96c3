package com.mimedex.security.devicemgr;

import java.security.cert.X509Certificate;

public abstract class DeviceManager
{

    /**
     * Lists X509 certificates with no private key
     * on the device. Only certificates belonging to the device
     * are returned carrying information about their private
     * key. Typically no PIN is not requested, except for the
     * PKCS11 devices where PIN is requested because private
     * key information is requested also.
     */
    public abstract X509Certificate[] listCertificates() throws Exception;

    /**
     * Close Device Manager
     */
    public abstract void close() throws Exception;
}
