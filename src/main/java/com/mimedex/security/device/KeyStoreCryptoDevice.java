package com.mimedex.security.device;

import com.mimedex.common.logging.LLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Crypto device whose key and certificates come from a JCA key store file.
 * The constructor loads the store made by {@link #createKeyStore()} and hands the key entry
 * to the setters of the concrete device.
 */
public abstract class KeyStoreCryptoDevice extends PrivateKeyCryptoDevice {

	/**
	 * Loads the key entry from the key store.
	 * @param keyStoreLocation file name of the key store
	 * @param password key store and key password
	 * @param alias alias of the key entry, null for the first key entry
	 * @exception CryptoDevException E_DEVICE_NOT_FOUND if the store has no such key entry,
	 * E_CANT_OPEN_VAULT if the store cannot be read or opened with the password
	 */
	public KeyStoreCryptoDevice(String keyStoreLocation, String password, String alias) throws CryptoDevException {
		try {
			char[] pass = password.toCharArray();
			KeyStore keyStore = createKeyStore();
			InputStream in = new FileInputStream(keyStoreLocation);
			try {
				keyStore.load(in, pass);
			} finally {
				in.close();
			}
			String entry = alias;
			for (Enumeration<String> e = keyStore.aliases(); entry == null && e.hasMoreElements();) {
				String name = e.nextElement();
				if (keyStore.isKeyEntry(name)) entry = name;
			}
			if (entry == null || !keyStore.isKeyEntry(entry))
				throw new CryptoDevException("no key entry " + (alias == null ? "" : alias) + " in " + keyStoreLocation, E_DEVICE_NOT_FOUND);
			setPrivateKey((PrivateKey) keyStore.getKey(entry, pass));
			Certificate[] chain = keyStore.getCertificateChain(entry);
			X509Certificate[] certChain = new X509Certificate[chain == null ? 0 : chain.length];
			for (int i = 0; i < certChain.length; i++) certChain[i] = (X509Certificate) chain[i];
			setCert(certChain.length == 0 ? null : certChain[0]);
			setCertChain(certChain);
		} catch (CryptoDevException e) {
			throw e;
		} catch (Exception e) {
			getLogger().logApp(1, "key store open failed", e);
			throw new CryptoDevException("There was problem reading key store " + keyStoreLocation + " (" + e + ").", E_CANT_OPEN_VAULT, e);
		}
	}

	/**
	 * @return a new, not yet loaded key store of the device's type
	 */
	protected abstract KeyStore createKeyStore() throws NoSuchProviderException, KeyStoreException;

	protected abstract void setPrivateKey(PrivateKey pk);

	protected abstract void setCert(X509Certificate cert);

	protected abstract void setCertChain(X509Certificate[] chain);

	/**
	 * @return the logger of the concrete device
	 */
	protected abstract LLogger getLogger();

}
