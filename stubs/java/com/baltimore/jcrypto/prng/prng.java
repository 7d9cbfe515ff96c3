/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.prng;

import java.security.SecureRandom;

/**
 * The toolkit's default random number generator.
 */
public class prng
{
    public static final SecureRandom DefaultRandom = new SecureRandom();
}
