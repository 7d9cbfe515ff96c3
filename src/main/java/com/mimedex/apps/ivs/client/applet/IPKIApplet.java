package com.mimedex.apps.ivs.client.applet;

import com.mimedex.apps.ivs.client.manager.IPKIManager;

/**
 * The PKI applet as the page sees it: the PKI manager's operations, implemented by the applet classes.
 */
public interface IPKIApplet extends IPKIManager {
}
