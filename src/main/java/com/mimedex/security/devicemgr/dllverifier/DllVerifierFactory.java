package com.mimedex.security.devicemgr.dllverifier;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton factory class which returns a verifier object according to information
 * provided in DllVerifierFactory.properties resource. If no properties are available,
 * the factory returns an instance of <b>AlwaysApproveDllVerifierImpl</b> class.
 * @see com.mimedex.security.devicemgr.dllverifier.IDllVerifier
 * @see com.mimedex.security.devicemgr.dllverifier.AlwaysApproveDllVerifierImpl
 * @see com.mimedex.security.devicemgr.dllverifier.HashAndSizeDllVerifierImpl
 */
public class DllVerifierFactory {
    private static final LLogger logger = LLoggerFactory.getLogger(DllVerifierFactory.class);


    private DllVerifierFactory() {
    }

    /**
     * Singleton pattern:
     */
    private static IDllVerifier instance;

    /**
     * If there's no instance this will create one according to information
     * in DllVerifierFactory.properties resource. If there's no information provided,
     * AlwaysApproveDllVerifierImpl will be used.
     */
    public static IDllVerifier getInstance() {
        if (instance == null) {
            logger.logApp(1, "Creating new IDllVerifier instance", null);
            try {
                InputStream is = DllVerifierFactory.class.getClassLoader().getResourceAsStream("DllVerifierFactory.properties");
                if (is == null) { // there is no property file
                    instance = new AlwaysApproveDllVerifierImpl();
                } else {
                    Properties props = new Properties();
                    props.load(is);
                    is.close();
                    String clazz = props.getProperty("dll.verifier.implementation");
                    instance = (IDllVerifier)Class.forName(clazz).newInstance();
                }
            } catch (Exception e) {
                logger.logApp(1,
                    "Exception while finding DLlVerifier impl - something is bad, misconfigured", e);
                IllegalStateException ex = new IllegalStateException("Exception while finding DLlVerifier impl - something is bad, misconfigured");
                ex.initCause(e);
                throw ex;
            }
        }
        return instance;
    }
}
