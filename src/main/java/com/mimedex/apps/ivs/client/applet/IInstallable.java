package com.mimedex.apps.ivs.client.applet;

/**
 * Marks an applet that checks at start whether the device it needs is installed.
 */
public interface IInstallable {
}
