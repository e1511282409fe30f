/*
 * Callback pair that reports whether loading the configuration succeeded or failed.
 */
package com.solbedor.gtdsmaacoandroid.util;

public interface ConfigListener {
    void configLoaded();
    void configFailed();
}
