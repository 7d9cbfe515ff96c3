/*
 * Looks up localized strings from a properties bundle chosen by a locale string such as "en_US",
 * and falls back to the key itself when there is no bundle or no entry. The static getInstance
 * methods hold one shared instance, and passing a locale replaces it. getString and getParamString
 * read the bundle, and getParamString formats parameters with MessageFormat. When a lookup fails,
 * getParamString instead appends the parameters in parentheses through getParams. Keys that fail
 * lookup are reported to standard error once each and tracked in m_unknown.
 */
package com.mimedex.apps.ivs.client.resource;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public final class PKIManagerResource {
	private static final String PROPS = "com.mimedex.apps.ivs.client.resource.PKIManager";

	private static PKIManagerResource m_Resource;
	
	private PKIManagerResource (String locale) {
		System.out.println ("Re-loading a properties for '" + locale + "'.");
		this.m_language = ""; this.m_country = "";
		// The locale is split on underscores: "en_US" gives language "en" and country "US". "cz"
		// leaves the country empty because the second nextToken throws and is ignored.
		StringTokenizer st = new StringTokenizer (locale, "_");
		try {
			this.m_language = st.nextToken();
			this.m_country = st.nextToken();
		}catch (NoSuchElementException e) {
		}
		this.m_locale = new Locale (this.m_language, this.m_country);
		try {
			// A missing bundle leaves m_bundle null, which makes every later lookup return the
			// key.
			this.m_bundle = ResourceBundle.getBundle (PKIManagerResource.PROPS, this.m_locale);
		}catch (MissingResourceException e) {
		}
		if (this.m_bundle == null)
			System.out.println ("No properties found for '" + locale + "' locale.");
	}

	public static PKIManagerResource getInstance () { return getInstance (null); }
	
	/**
	 * Without a locale the shared instance is returned, or a fresh "cz" one if none exists yet;
	 * with a locale a new instance is created and becomes the shared one.
	 */
	public static synchronized PKIManagerResource getInstance (String locale) {
		PKIManagerResource result = null;
		if (locale == null) {
			// This fresh "cz" instance is not stored in m_Resource, so each such call builds
			// another one.
			if (PKIManagerResource.m_Resource == null)
				result = new PKIManagerResource ("cz");
			else
				result = PKIManagerResource.m_Resource;
		}else {
			result = PKIManagerResource.m_Resource = new PKIManagerResource (locale);
		}
		return result;
	}

	public String getCountry () { synchronized (this) { return this.m_country; } }
	
	public String getLanguage () { synchronized (this) { return this.m_language; } }

	public Locale getLocale () { synchronized (this) { return this.m_locale; } }

	public String getString (String key) {
		String string = null;
		try {
			if (this.m_bundle != null) {
				synchronized (this.m_bundle) {
					string = this.m_bundle.getString (key);
				}
			}else {
				string = key;
			}
		}catch (MissingResourceException e) {
			// The check keeps a missing key from being printed more than once, since the key is
			// recorded right after.
			if (this.m_unknown.get (key) == null) {
				System.err.println ("No resource found for '" + key + "' in '" +
					this.m_locale + "' locale.");
				this.m_unknown.put (key, key);
			}
			string = key;
		}
		return string;
	}

	public String getParamString (String key, Object params[]) {
		// Null params behave exactly like getString, so no parentheses are appended.
		if (params == null)
			return this.getString (key);
		
		String string = "";
		try {
			if (this.m_bundle != null) {
				synchronized (this.m_bundle) {
					string = this.m_bundle.getString (key);
				}
				string = MessageFormat.format (string, params);
			}else {
				// Without a bundle, key "err" with params {"x", 3} becomes "err (x, 3)".
				string = key.concat (this.getParams (params));
			}
		}catch (MissingResourceException e) {
			if (this.m_unknown.get (key) == null) {
				System.err.println ("No resource found for '" + key + "' in '" +
					this.m_locale + "' locale.");
				this.m_unknown.put (key, key);
			}
			string = key.concat (this.getParams (params));
		}
		return string;
	}
			
	public String getParamString (String key, Object param) {
		return this.getParamString (key, new Object[] { param } );
	}

	/**
	 * Formats the parameters as " (p1, p2, ...)".
	 */
	private String getParams (Object params[]) {
		StringBuffer s = new StringBuffer ();
		s.append (" (");
		if (params != null) {
			int i = 0;
			while (i < params.length) {
				s.append (String.valueOf (params[i++]));
				if (i < params.length)
					s.append (", ");
			}
		}else {
			s.append ("null");
		}
		s.append (")");
		return s.toString();
	}

	private ResourceBundle m_bundle;
	// keys already reported as missing
	private Hashtable	   m_unknown = new Hashtable ();
	private Locale		   m_locale;
	private String		   m_language;
	private String		   m_country;
}
