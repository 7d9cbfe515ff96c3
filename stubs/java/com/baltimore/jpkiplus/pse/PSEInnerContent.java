/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.pse;

/**
 * The content of an opened PSE file.
 */
public interface PSEInnerContent
{
    KeyCertPair[] getKeyPairs();
}
