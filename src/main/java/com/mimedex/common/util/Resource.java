/*
 * Defines typed configuration lookups over a raw getString that subclasses implement, where an
 * answer equal to the asked key means the key is absent. Each getter resolves marker-delimited
 * tokens in the raw value, repeating until it stops changing. $name$ inserts another key, #name# a
 * key of the externalised resource, @name@ a system property or environment variable, and ~name~
 * in a part's value redirects getResourcePart. Doubled markers act as escapes and are made single
 * afterwards. iterateProfiles walks numbered scopes supplied by an IteratorAdapter, calling
 * ProfileIterator callbacks until hasNext fails or onError stops it.
 */
package com.mimedex.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public abstract class Resource
{
    /**
     * Implementations return the key itself when nothing is stored for it; the getters below rely
     * on that.
     */
    protected abstract String getString(String key);

    public String getString(String key, String defaultValue)
    {
        final String value = unescapeTokens(resolveTokens(key, getString(key), key));

        // A result equal to the key means absent: getString("port", "80") with no port entry
        // returns "80".
        return (value == null || value.equals(key)) ? defaultValue : ((value == null) ? defaultValue : value);
    }

    public String[] getStrings(String key, String defaultValues)
    {
        final String value = getString(key, defaultValues);

        if (value == null)
            return null;

        final String TOKENS = "|";
        // StringTokenizer drops empty pieces, so "a||b" gives two values; each piece is resolved
        // again but not unescaped again.
        StringTokenizer st = new StringTokenizer(value, TOKENS);
        List result = new ArrayList();

        while (st.hasMoreTokens())
        {
            String t = st.nextToken();
            result.add(resolveTokens(key, t, t));
        }

        return (String[])result.toArray(new String[result.size()]);
    }

    public String getParamString(String key, Object[] paramValues)
    {
        String value;

        value = unescapeTokens(resolveTokens(key, getString(key), key));
        // A missing key leaves the key text itself as the pattern.
        return MessageFormat.format(value, paramValues);
    }

    public String getParamString(String key, Object paramValue)
    {
        String value;

        value = unescapeTokens(resolveTokens(key, getString(key), key));
        return MessageFormat.format(value, paramValue);
    }

    public int getInt(String key, int defaultValue)
    {
        try
        {
            final String value = unescapeTokens(resolveTokens(key, getString(key), key));
            // Missing or non-numeric values, including the key text returned for an absent entry,
            // reach the default through NumberFormatException.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        String value;

        value = unescapeTokens(resolveTokens(key, getString(key), key));

        // Only "y" or "true", in any case, count as true; "yes" or "1" give false, and an absent
        // key gives the default.
        return value.equals(key) ? defaultValue : (value.equalsIgnoreCase("y") || value.equalsIgnoreCase("true"));
    }

    public long getLong(String key, long defaultValue)
    {
        try
        {
            final String val = unescapeTokens(resolveTokens(key, getString(key), key));
            return Long.parseLong(val);
        }
        catch (NumberFormatException cause)
        {
            return defaultValue;
        }
    }

    public Resource getResourcePart(String partPrefix)
    {
        return getResourcePart(partPrefix, false, true);
    }

    protected Resource getResourcePart(String partPrefix, boolean extrapolating, boolean superpolate)
    {
        String propertyToken;
        String extrapolName;
        Resource result;

        propertyToken = getExtrapolationToken();

        if (propertyToken != null)
        {
            // A value under partPrefix such as "~primary~" redirects the part; with "db=~primary~"
            // and a "primary.id" entry, the part for "primary" is returned.
            extrapolName = detectToken(propertyToken, getString(partPrefix, null));

            if (extrapolName != null)
            {
                result = getResourcePart(extrapolName, true, superpolate);

                // The redirect counts only if the target defines id; otherwise null tells the
                // caller to build its own part.
                if (result.getString("id", null) != null)
                {
                    return result;
                }
            }
        }

        return null;
    }

    protected String resolveTokens(String key, String value, String defaultValue)
    {
        String resolvingValue, resolvedValue;

        resolvingValue = value;

        // resolveToken replaces one token name per call, so "$a$-$b$" takes two passes; the loop
        // ends once nothing changes or the value falls back to the default.
        resolvedValue = resolveToken(key, resolvingValue, defaultValue);

        // keep resolving until the value no longer changes or falls back to the default
        while (resolvedValue != null    &&
               !resolvedValue.equals(resolvingValue) &&
               !resolvedValue.equals(defaultValue))
        {
            resolvingValue = resolvedValue;
            resolvedValue  = resolveToken(key, resolvingValue, defaultValue);
        }

        return resolvedValue;
    }

  protected String unescapeTokens(String value)
  {
    String iToken = getInterpolationToken();

    if (iToken != null)
    {
      // Runs after resolution, so the escaped doubles that detectToken skipped become single
      // markers: "cost $$5" becomes "cost $5".
      value = value.replace(iToken + iToken, iToken);
    }

    String eToken = getExtrapolationToken();

    if (eToken != null)
    {
      value = value.replace(eToken + eToken, eToken);
    }

    String exToken = getExternalToken();

    if (exToken != null)
    {
        value = value.replace(exToken + exToken, exToken);
    }

    String sysToken = getSystemPropertyToken();

    if (sysToken != null)
    {
        value = value.replace(sysToken + sysToken, sysToken);
    }

    return value;
  }

  /**
   * Resolves the passed value by searching for tokens
   * Will first try external tokens, then internal tokens, then system properties
   */
    protected String resolveToken(String key, String value, String defaultValue)
    {
        if (value == null)
    	{
    		return null;
    	}

        String result         = value;
        String propertyToken;

        // Only the first kind of token found is replaced per call, in the order external,
        // interpolation, system; resolveTokens repeats until none are left.
        propertyToken = getExternalToken();

        if (propertyToken != null)
        {
            String externalToken = detectToken(propertyToken, value);

            if (externalToken != null)
            {
                Resource externalResource = getExternalizedResource();

                if (externalResource != null)
                {
                    // With the default getExternalizedResource this looks the name up on this
                    // resource; if a subclass returns null, any #name# raises
                    // UnsupportedOperationException.
                    return replaceToken(propertyToken, externalToken, externalResource.getString(externalToken, defaultValue), value);
                }
                else
                {
                    throw new UnsupportedOperationException("external tokens not supported");
                }
            }
        }

        propertyToken = getInterpolationToken();

        if (propertyToken != null)
        {
            final String interpolToken = detectToken(propertyToken, value);

            if (interpolToken != null)
            {
                // A missing referenced key is replaced by defaultValue, which callers pass as the
                // asked key.
                return replaceToken(propertyToken, interpolToken, getString(interpolToken, defaultValue), value);
            }
        }

        propertyToken = getSystemPropertyToken();

        if (propertyToken != null)
        {
            String       systemPropName;

            systemPropName = detectToken(propertyToken, value);

            if (systemPropName != null)
            {
                // System properties take precedence over environment variables of the same name.
                result          = System.getProperty(systemPropName, null);

                if (result == null)
                {
                    result = System.getenv(systemPropName);
                }

                if (result != null)
                {
                    return replaceToken(propertyToken, systemPropName, result, value);
                }
            }
        }

        // result becomes null only when an @name@ matches neither source, so an unresolved system
        // token makes the whole value fall back to the default, e.g. "@NO_SUCH@/logs" yields the
        // key.
        return (result == null) ? defaultValue : result;
    }

    /**
     * Returns the first non-blank name between two markers, skipping doubled markers and blank
     * pairs: in "a$$b$c$" the "$$" is skipped and "c" is returned.
     */
    protected static final String detectToken(final String token, final String value)
    {
        if (token == null)
            throw new NullPointerException("token cannot be null");

        if (value == null || value.length() <= 0)
		{
            return null;
		}

        int tokenLength = token.length();
        int valueLength = value.length();

        int currentIndex = 0;

        while (currentIndex < valueLength)
        {
            int startIndex = value.indexOf(token, currentIndex);

            if (startIndex == -1) // no opening token, return
            {
                return null;
            }

            // a doubled token is an escaped token, skip it
            if (value.indexOf(token + token, currentIndex) == startIndex)
            {
                currentIndex = startIndex + tokenLength * 2;
                continue;
            }

            currentIndex = startIndex + tokenLength;

            int endIndex = value.indexOf(token, currentIndex);

            if (endIndex > -1) // token found
            {
                String result = value.substring(currentIndex, endIndex);
                if (result.trim().length () > 0)
                {
                    return result;
                }
                else
                {
                    // A blank name such as "$ $" is passed over and the search resumes after its
                    // closing marker.
                    currentIndex = endIndex + tokenLength;
                }
            }
        }

        return null;
    }

    private static final String replaceToken(String token, String tokenValue, String replacement, String value)
    {
        // Every occurrence of the delimited name is replaced, not just the first.
        return value.replace(new StringBuilder(token).append(tokenValue).append(token).toString(), replacement);
    }

    /**
     * Token to mark the system property delimitor
     */
    protected String getSystemPropertyToken()
    {
        // Subclasses may return null from any of these token getters to turn that kind of token
        // off.
        return "@";
    }

    /**
     * Token to mark the interpolation delimitor
     */
    protected String getInterpolationToken()
    {
        return "$";
    }

    /**
     * Token to mark the externalization delimitor
     */
    protected String getExternalToken()
    {
        return "#";
    }

    /**
     * Token to mark the extrapolation delimitor
     */
    protected String getExtrapolationToken()
    {
        return "~";
    }

    /**
     * Gets the resource to use for external token resolution
     */
    protected Resource getExternalizedResource()
    {
        // External tokens resolve against this resource unless a subclass returns another one.
        return this;
    }

    public IteratorAdapter getIteratorAdapter(ProfileIterator iterator)
    {
        return getProfileIteratorAdapter(iterator);
    }

    protected abstract IteratorAdapter getProfileIteratorAdapter(ProfileIterator iterator);

    /**
     * Iterates the resources according to the specified iterator
     * @param profileRoot Root to the entire profile
     * @param iterator The profile iterator
     */
    public void iterateProfiles(String profileRoot, ProfileIterator iterator)
    {
        if (iterator == null)
            throw new NullPointerException("iterator cannot be null");

        IteratorAdapter ia = getProfileIteratorAdapter(iterator);

        Resource PROFILE_SCOPE = ia.getProfileScope(profileRoot);

        // Counts performed iterations only: successful next calls and errors after which onError
        // chose to continue; ignored numbers and the final check are excluded.
        boolean finishedConfiguring = false;
        int iterations = 0;
        // Counts every attempt and supplies the next iteration number, so ignored numbers are
        // still stepped over.
        int totalIterations = 0;
        while (!finishedConfiguring)
        {
            // Iteration numbers start at 1
            int currentIteration = totalIterations + 1;

            // Determine if we should be running
            Resource HASNEXT_ITERATION_SCOPE = ia.getHasNextIterationScope(PROFILE_SCOPE, currentIteration);

            try
            {
                // IGNORE=true skips this number without ending the loop; exceptions from ignore()
                // are not caught and leave the method.
                if (HASNEXT_ITERATION_SCOPE.getBoolean("IGNORE", false))
                {
                    iterator.ignore(HASNEXT_ITERATION_SCOPE, currentIteration);
                }
                else
                {
                    try
                    {
                        if (iterator.hasNext(HASNEXT_ITERATION_SCOPE))
                        {
                            Resource ITERATION_SCOPE = ia.getIterationScope(PROFILE_SCOPE, currentIteration);
                            iterator.next(ITERATION_SCOPE, currentIteration);
                        }
                        else
                        {
                            finishedConfiguring = true;
                        }
                    }
                    catch (Throwable e)
                    {
                        // The default onError throws, which leaves this method without calling
                        // onFinished; returning false continues with the next number.
                        finishedConfiguring = iterator.onError(HASNEXT_ITERATION_SCOPE, currentIteration, e);
                    }
                    finally
                    {
                        if (!finishedConfiguring)
                        {
                            iterations++;
                        }
                    }
                }
            }
            finally
            {
                // Increase counter
                totalIterations++;
            }
        }

        // Example: 1 runs, 2 is ignored and 3 fails hasNext, so the loop ends and onFinished
        // receives 1.
        iterator.onFinished(PROFILE_SCOPE, iterations);
    }

    /**
     * Callbacks driven by iterateProfiles: hasNext decides whether iteration N runs, next performs
     * it, and onFinished runs once after the loop ends without an exception.
     */
    public static abstract class ProfileIterator
    {
        /**
         * Verify preconditions before iteration
         * @param scope The scope from where to pick up the configuration parameters
         * @return True if should continue configuring
         */
        public abstract boolean hasNext(Resource scope) throws Exception;

        /**
         * Performs the current iteration.
         *
         * @param scope The scope from where to pick up the configuration parameters
         * @param iteration Number of the current iteration
         */
        public abstract void next(Resource scope, int iteration) throws Exception;

        /**
         * Called when the iteration scope is marked to be ignored.
         * @param scope The iterator scope
         * @param iteration The current iteration
         */
        public void ignore(Resource scope, int iteration)
        {
            // Default: do nothing
        }

        /**
         * Do something on end of iterations
         * @param scope The parent scope
         * @param iterations Number of iterations
         */
        public void onFinished(Resource scope, int iterations)
        {
            // Default: do nothing
        }

        /**
         * Do something on error
         * @param scope The current iterator scope
         * @param iteration The current iteration
         * @param th The error that occured during iteration
         * @return True if iterations should be stopped
         */
        public boolean onError(Resource scope, int iteration, Throwable th)
        {
            // Default: throw an IllegalStateException
            throw new IllegalStateException("failed configuring iteration '" + iteration + "', cause - " + th.toString(), th);
        }
    }

    /**
     * Supplies the scopes iterateProfiles reads; by default the hasNext check uses the same scope
     * as the iteration itself.
     */
    public static abstract class IteratorAdapter
    {
        public abstract Resource getProfileScope(String resourcePrefix);

        /**
         * Returns safe scope for getting the IGNORE condition
         */
        public Resource getHasNextIterationScope(Resource profileScope, int iteration)
        {
            return getIterationScope(profileScope, iteration);
        }

        /**
         * Returns scope for performing the current iteration
         */
        public abstract Resource getIterationScope(Resource profileScope, int iteration);
    }
}
