/*
 * Exposes debug and verbose switches and the LMS server address.
 */
package com.velbetec.common;

public interface Configuration {
    public abstract boolean DEBUG();

    public abstract String getLmsServerAddress();

    public abstract boolean VERBOSE();
}
