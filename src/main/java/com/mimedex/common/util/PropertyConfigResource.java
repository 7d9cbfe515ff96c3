/*
 * Implements Resource lookups over a java.util.Properties table loaded from a stream or a file,
 * returning the key itself for missing or blank entries so Resource can treat them as absent. Part
 * gives a prefixed view of the same table: lookups add the dotted prefix and, when superpolating,
 * fall back to the parent's unprefixed key. Token resolution, externalised resources and
 * extrapolated redirects are passed up to the root. Profile iteration maps a root prefix and each
 * iteration number to nested Parts, so per-iteration keys override profile-level ones.
 */
package com.mimedex.common.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

public class PropertyConfigResource extends Resource implements Serializable
{
    /**
     * A null argument fails with NullPointerException from getClass() rather than
     * IllegalArgumentException.
     */
    public static final PropertyConfigResource cast(Resource resource)
    {
        if (!(resource instanceof PropertyConfigResource))
            throw new IllegalArgumentException("unsupported resource instance - " + resource.getClass().getName());

        return (PropertyConfigResource)resource;
    }

    /**
     * Leaves m_props null; it must be set, for example through loadFromStream, before any lookup.
     */
    protected PropertyConfigResource()
    {

    }

    protected PropertyConfigResource(Properties props)
    {
        if (props == null)
            throw new NullPointerException("props cannot be null");

        m_props = props;
    }

    public PropertyConfigResource(InputStream is)
    {
        loadFromStream(is);
    }

    public PropertyConfigResource(String szFileName)
    {
        FileInputStream fis;

        // The stream is closed in the finally block even when loading fails; open and close
        // failures are both rethrown as IllegalArgumentException.
        try
        {
            fis = new FileInputStream(szFileName);

            try
            {
                loadFromStream(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch (FileNotFoundException fnfe)
        {
            throw new IllegalArgumentException("cannot load config resource - " + fnfe);
        }
        catch (IOException ioe)
        {
            throw new IllegalArgumentException("cannot load config resource - " + ioe);
        }
    }

    public void loadFromStream(InputStream is)
    {
        if (is == null)
            throw new NullPointerException("unable to load from stream - input stream is null");

        // Each load starts a new Properties object, so earlier entries are dropped and Parts built
        // before the reload keep the old table.
        m_props = new Properties();

        try
        {
            m_props.load(is);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("unable to load from stream - " + e);
        }
    }

    public String getString(String key)
    {
        // Missing keys yield the key itself, and blank values fall back to it too: "a= " gives
        // "a", which Resource reads as not set.
        String result = m_props.getProperty(key, key).trim();
        if (result.length() == 0)
            return key;

        return result;
    }

    public Properties getProperties()
    {
        return m_props;
    }

    protected Resource getResourcePart(String partPrefix, boolean extrapolating, boolean superpolate)
    {
        if (partPrefix == null)
            throw new NullPointerException("partPrefix cannot be null");

        Resource result = super.getResourcePart(partPrefix, extrapolating, superpolate);

        // When no extrapolated part is found the prefix becomes a plain Part, e.g. "db" views the
        // keys under "db.".
        return (result != null) ? result : new Part(partPrefix, this, superpolate);
    }

    protected String resolveTokens(String key, String value, String defaultValue)
    {
        String result;

        result    = super.resolveTokens(key, value, defaultValue);

        if (result != null)
        {
            result = result.trim();
            // Blank resolved values collapse to the default, so an empty property behaves like a
            // missing one.
            return (result.length() == 0) ? defaultValue : result;
        }
        else
        {
            return null;
        }
    }

    protected Resource getExternalizedResource()
    {
        // Read on every call, so each external lookup loads the named file anew; without the key,
        // Resource's default of this object is used.
        final String EXTERNAL_RESOURCE = getString("EXTERNAL_RESOURCE", null);

        return (EXTERNAL_RESOURCE != null) ? new PropertyConfigResource(EXTERNAL_RESOURCE) : super.getExternalizedResource();
    }

    protected IteratorAdapter getProfileIteratorAdapter(ProfileIterator iterator)
    {
        return propertiesIteratorAdapter;
    }

    /**
     * Maps a profile root and iteration number to nested Parts: root "svc", iteration 2 gives
     * scopes "svc." and "svc.2.".
     */
    private final IteratorAdapter propertiesIteratorAdapter = new IteratorAdapter()
    {
        public Resource getProfileScope(String resourcePrefix)
        {
            return getResourcePart(resourcePrefix, false, true);
        }

        public Resource getHasNextIterationScope(Resource profileScope, int iteration)
        {
            // No superpolation here, so IGNORE and hasNext checks see only "svc.2." keys, not
            // values inherited from "svc." or the top level.
            return profileScope.getResourcePart(String.valueOf(iteration), false, false);
        }

        public Resource getIterationScope(Resource profileScope, int iteration)
        {
            // Superpolating, so a key missing under "svc.2." falls back to "svc." and then to the
            // unprefixed key.
            return profileScope.getResourcePart(String.valueOf(iteration), false, true);
        }
    };

    /**
     * A view over the parent's Properties object restricted to a dotted key prefix.
     */
    public static class Part extends PropertyConfigResource
    {
        public Part(String partPrefix, PropertyConfigResource parent, boolean superpolate)
        {
            super(parent.m_props);

            if (partPrefix == null)
                throw new NullPointerException("stringPrefix cannot be null");

            if ("".equals(partPrefix.trim()))
                throw new IllegalArgumentException("stringPrefix cannot be empty");

            if (parent instanceof Part)
            {
                // Nested parts concatenate prefixes: parent "a." with "b" becomes "a.b", then
                // "a.b.".
                partPrefix = new StringBuffer(((Part)parent).m_PartPrefix).append(partPrefix).toString();
            }

            if (!partPrefix.endsWith("."))
                partPrefix = new StringBuffer(partPrefix).append(".").toString();

            m_PartPrefix = partPrefix;
            m_Parent = parent;
            m_Superpolate = superpolate;
        }

        public final String getString(String key)
        {
            final String partKey = new StringBuffer(m_PartPrefix).append(key).toString();

            String result = super.getString(partKey);
            if (m_Superpolate && partKey.equals(result))
            {
                result = m_Parent.getString(key);
            }

            result = resolveTokens(key, result, key);

            // Absent keys come back from the base lookup as partKey; mapping that back to key
            // keeps the rule that a result equal to the asked key means not set.
            return partKey.equals(result) ? key : result;
        }

        protected IteratorAdapter getProfileIteratorAdapter(ProfileIterator iterator)
        {
            return propertiesIteratorAdapter;
        }

        protected String resolveTokens(String key, String value, String defaultValue)
        {
            // Resolution runs on the parent chain up to the root, so $name$ tokens inside a part
            // are looked up as unprefixed root keys.
            return m_Parent.resolveTokens(key, value, defaultValue);
        }

        /**
         * Overridden in order to always extrapolate from the parent resource.
         */
        protected Resource getResourcePart(String partPrefix, boolean extrapolating, boolean superpolate)
        {
            if (extrapolating)
            {
                // Extrapolated names climb to the root, so a ~name~ redirect refers to a top-level
                // prefix.
                return m_Parent.getResourcePart(partPrefix, extrapolating, superpolate);
            }
            else
            {
                return super.getResourcePart(partPrefix, false, superpolate);
            }
        }

        protected Resource getExternalizedResource()
        {
            return m_Parent.getExternalizedResource();
        }

        private final IteratorAdapter propertiesIteratorAdapter = new IteratorAdapter()
        {
            public Resource getProfileScope(String resourcePrefix)
            {
                return getResourcePart(resourcePrefix, false, true);
            }

            public Resource getHasNextIterationScope(Resource profileScope, int iteration)
            {
                return profileScope.getResourcePart(String.valueOf(iteration), false, false);
            }

            public Resource getIterationScope(Resource profileScope, int iteration)
            {
                return profileScope.getResourcePart(String.valueOf(iteration), false, true);
            }
        };

        private final String m_PartPrefix;
        private final Resource m_Parent;
        private final boolean m_Superpolate;
    }

    protected Properties m_props;
}
