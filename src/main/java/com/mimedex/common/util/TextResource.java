package com.mimedex.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Handles text resources offering internationalization and localization support and enabling the cutting up of a resource into more "manageable" subresources.
 * It uses standard property resource bundles to hold the localised information.
 */
public class TextResource
		extends Resource {

	protected final static String LOCALE_DELIM = "_";
	protected final static String PROPERTY_SUFFIX = ".properties";
	protected final static String PRIMARY_PROPS = "LogicaConfig";
	/**
	 * Shared cache of all instances, keyed by getResourceName(). Every access synchronizes on the
	 * table itself.
	 */
	protected static Hashtable m_resources = new Hashtable();

	/**
	 * The ResourceBundle used to hold the information for this resource.
	 *
	 * @serial
	 */
	protected ResourceBundle m_bundle;

	/**
	 * Holds the keys which are not defined in the bundle.
	 */
	protected final Hashtable m_unknown = new Hashtable();

	/**
	 * The full name of the resource, used as its key in the cache; it is unique by prefix, locale, parent resource and class loader.
	 * @serial
	 */
	protected String m_resourceName;

	/**
	 * This is the Resource we part off
 	 */
	private final TextResource m_Parent;

	/**
	 * Holds the definition of this resource.
	 *
	 * @serial
	 */
	protected String m_prefix;

	/**
	 * Holds the locale that is being used.
	 *
	 * @serial
	 */
	protected Locale m_locale;

	/**
	 * Language
	 * @serial
	 */
	protected String m_language;

	/**
	 * Holds the country that is being used.
	 *
	 * @serial
	 */
	protected String m_country;

	/**
	 * Holds the locale that is being used as a String.
	 *
	 * @serial
	 */
	protected String m_localeString;

	/**
	 * Each individual resource is loaded by a specific classloader, which is also a key, i.e. each loading environment keeps its own
	 * resources.
	 */
	protected final ClassLoader m_classloader;

	/**
	 * Creates an instance - protected so that the developer has to use the getInstance method as previously loaded instances can only be
	 * retrieved by using the getInstance method.
	 *
	 * @param prefix A prefix for the resource and to use in creating the full key.
	 * @param locale The string specifying the locale to load data for and which will be used to create proper key.
	 */
	protected TextResource(String prefix, String locale) {
		this(prefix, locale, null);
	}

	/**
	 * Creates an instance - protected so that the developer has to use the getInstance method as previously loaded instances can only be
	 * retrieved by using the getInstance method.
	 *
	 * @param prefix A prefix for the resource and to use in creating the full key.
	 * @param locale The string specifying the locale to load data for and which will be used to create proper key.
	 * @param parent the parent resource, null to have none.
	 */
	protected TextResource(String prefix, String locale, TextResource parent) {
		this(prefix, constructLocale(locale), parent);
	}

	/**
	 * Every constructor ends here, and prefix and locale must be non-null. The classloader comes
	 * from the runtime class; for instances built by getInstance this is the same loader used for
	 * the cache key.
	 */
	private TextResource(String prefix, Locale locale, TextResource parent) {
		if (prefix == null) {
			throw new NullPointerException("prefix cannot be null");
		}
		if (locale == null) {
			throw new NullPointerException("locale cannot be null");
		}
		m_prefix = prefix;
		m_locale = locale;
		m_localeString = m_locale.toString();
		m_language = m_locale.getLanguage();
		m_country = m_locale.getCountry();
		m_Parent = parent;
		m_classloader = getClass().getClassLoader();
	}

	/**
	 * Get an instance from the cache, if one with the given definition and locale exists; otherwise get one from the LogicaConfig resources file.
	 *
	 * @return a resource object.
	 */
	public static TextResource getInstance(String locale) {
		return getInstance(PRIMARY_PROPS, locale);
	}

	/**
	 * Get an instance from the cache, if one with the given definition and locale exists; otherwise get one from the LogicaConfig resources file, using an empty locale.
	 *
	 * @return a resource object.
	 */
	public static TextResource getInstance() {
		// An empty string maps to the root locale, not to the JVM default.
		return getInstance("");
	}

	/**
	 * Get an instance from the cache, if one with the given definition and locale exists; otherwise load the data.
	 *
	 * @param prefix The prefix for the resource to load
	 * @param locale The locale to load the resource for.
	 * @return a resource object.
	 */
	public static TextResource getInstance(String prefix, String locale) {
		return getInstance(prefix, locale, null);
	}

	/**
	 * Get an instance from the cache, if one with the given definition and locale exists; otherwise load the data.
	 *
	 * @param prefix The prefix for the resource to load
	 * @param locale The locale to load the resource for.
	 * @param parent the parent resource to restrict search on.
	 */
	public static TextResource getInstance(String prefix, String locale, TextResource parent) {
		if (prefix == null) {
			throw new NullPointerException("prefix cannot be null");
		}

		// use the classloader of this class to get a valid loading classloader as resource bundles map whole classloaders not just classes
		String textResourceKey = getTextResourceKey(prefix, locale, parent, TextResource.class.getClassLoader());

		// Lookup and insertion happen under one lock, so two threads cannot load the same resource
		// twice.
		synchronized (m_resources) {
			TextResource tRes = getInstFromCache(textResourceKey);
			if (tRes == null) {
				tRes = new TextResource(prefix, locale, parent);
				// loadResourceBundle sets the resource name, and that name must equal
				// textResourceKey or later calls miss the cache. An instance whose bundle cannot
				// be found is still cached, and it then answers every key with the key itself.
				tRes.loadResourceBundle();

				if (m_resources.put(tRes.getResourceName(), tRes) != null) {
					throw new IllegalStateException("putting TextResource under existing key - " + tRes.getResourceName());
				}
			}
			return tRes;
		}
	}

	/**
	 * Get an instance from the cache, or <code>null</code> if not present.
	 *
	 * @param textResourceKey The cache key of the resource.
	 */
	protected static TextResource getInstFromCache(String textResourceKey) {
		synchronized (m_resources) {
			return (TextResource)m_resources.get(textResourceKey);
		}
	}

	/**
	 * Returns the current locale language.
	 */
	public String getLanguage() {
		return getLocale().getLanguage();
	}

	/**
	 * Returns the primary resource locale being used for i18n.
	 *
	 * @return the locale value.
	 */
	public Locale getLocale() {
		return m_locale;
	}

    /**
	 * Loads the resource bundle. If no resource bundle can be found, this is reported on the error stream and the bundle stays unset.
     */
    public void loadResourceBundle() {
		m_resourceName = getTextResourceKey(m_prefix, m_locale, m_Parent, m_classloader);
		try {
			m_bundle = ResourceBundle.getBundle(m_prefix, m_locale, m_classloader);
		}
		catch (MissingResourceException mre) {
			System.err.println("No resource bundle found for - " + getResourceName() + " (" + mre + ")");
		}

	}

    /**
     * Release all the instances currently loaded.
     */
    public static void releaseCache() {
        synchronized (m_resources) {
            // Instances already handed out keep working; the next getInstance builds and loads a
            // fresh one.
            m_resources.clear();
        }
    }

	/**
	 * Get a string value for a key.
	 *
	 * @param key the key for the string
	 * @return the string value
	 */
	public String getString(String key) {
		if (key == null) {
			throw new NullPointerException("key cannot be null");
		}
		String result = key;
		try {
			// Hashtable.contains tests values, not keys; it works here only because each unknown
			// key is stored with itself as its value. A key known to be missing skips the bundle
			// lookup, and each such key is reported on the error stream once per instance.
			if (m_bundle != null && ! m_unknown.contains(key)) {
				result = m_bundle.getString(key);
			}
		}
		catch (MissingResourceException mre) {
			if (! m_unknown.contains(key)) {
				System.err.println("No resource found for '" + key + "' in '" + getResourceName());
				m_unknown.put(key, key);
			}
		}

		// search parent resource too
		if(null!=m_Parent) {
			// A miss shows up as the key coming back unchanged, so the parent is also asked when
			// the bundle's value happens to equal the key itself.
			if(key.equals(result)) {
				result = m_Parent.getString(key);
			}
		}
		return result;
	}

	/**
	 * Returns a sub resource for the given prefix.
	 */
	public TextResource getSubResource(String prefix) {
		return getTextResourcePart(prefix);
	}

	/**
	 * Get a sub resource for this resource; this just delegates to a part in this parent.
	 *
	 *    a "part" is a subset of the parent resource specified.
	 */
	public TextResource getTextResourcePart(String prefix) {
		// A new part is built on every call, and parts are never cached.
		return new Part(prefix, this);
	}

	public Resource getResourcePart(String partPrefix) {
		return getResourcePart(partPrefix, true, false);
	}

	public Resource getResourcePart(String partPrefix, boolean superpolate, boolean extrapolate) {
		return getTextResourcePart(partPrefix);
	}

	/**
	 * Returns the keys of the bundle, none if it was not found; a part, which loads no bundle, gives those of its parent.
	 */
	public Enumeration<String> getKeys() {
		// A part never calls loadResourceBundle, so its bundle stays null and the keys it returns
		// are its parent's.
		if (m_bundle == null) {
			return m_Parent != null ? m_Parent.getKeys() : Collections.<String>emptyEnumeration();
		}
		return m_bundle.getKeys();
	}

	public String getResourceName() {
		return m_resourceName;
	}

	// Use the locale as it encapsulates the language and the country - having the country is important!!
	private static final String getTextResourceKey(String prefix, String locale, TextResource parent, ClassLoader loader) {
		return getTextResourceKey(prefix, constructLocale(locale), parent, loader);
	}

	private static final String getTextResourceKey(String prefix, Locale locale, TextResource parent, ClassLoader loader) {
		// Prefix "LogicaConfig", locale "en_GB" and loader hash 1234 give
		// "LogicaConfig_en_GB_1234". With a parent, " -> " and the parent's name are appended. An
		// empty locale gives "LogicaConfig__1234".
		return new StringBuffer(prefix).append(LOCALE_DELIM).append(locale != null ? locale.toString() + LOCALE_DELIM : "").append(loader.hashCode()).append(parent != null ? " -> "
		+ parent.getResourceName() : "").toString();
	}

	/**
	 * A utility method that for a given String locale construct the corresponding Locale.
	 *
	 * @param locale the string that uniquely identifies a locale in the supported locales.
	 * @return a locale or the default locale if no locale found that matches.
	 */
	private static final Locale constructLocale(String locale) {
		if (locale != null) {
			if (locale.trim().equals("")) {
				return new Locale("", "");
			}
			// "en_GB" gives Locale("en","GB") and "fr" gives Locale("fr",""); tokens after the
			// second are ignored. A string of only underscores yields the JVM default locale,
			// while a blank string yields the root locale.
			StringTokenizer st = new StringTokenizer(locale, LOCALE_DELIM);
			String language = null;
			String country = null;
			try {
				language = st.nextToken();
				country = st.nextToken();
			}
			catch (NoSuchElementException nsee) { }

			if (language != null) {
				return country == null ? new Locale(language, "") : new Locale(language, country);
			}
		}
		return Locale.getDefault();
	}

	protected IteratorAdapter getProfileIteratorAdapter(ProfileIterator iterator) {
		throw new UnsupportedOperationException("not supported by a TextResource");
	}

	/**
	 * A part of a text resource: a key is looked up under the part's prefix first, then as it is.
	 */
	public static class Part extends TextResource {
		private final String m_PartPrefix;

		public Part(String partPrefix, TextResource parent) {
			// Takes the parent's prefix and locale but never loads a bundle. Every lookup
			// therefore goes to the parent, and the part's resource name stays null.
			super(parent.m_prefix, parent.m_locale, parent);
			// A dot is added if missing, so prefix "menu" and key "open" look up "menu.open".
			m_PartPrefix = partPrefix.endsWith(".") ? partPrefix : partPrefix + ".";
		}

		public String getString(String key) {
			final String partKey = m_PartPrefix + key;
			String result = super.getString(partKey);
			// If the prefixed key is not found, the plain key is tried, again through the parent.
			return partKey.equals(result) ? super.getString(key) : result;
		}
	}
}
