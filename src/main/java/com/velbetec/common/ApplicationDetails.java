/*
 * Read-only source of device, platform, vendor, application and user-agent identity values.
 */
package com.velbetec.common;

public interface ApplicationDetails {
    public abstract String getPhonePhysicalIdentification();

    public abstract int getPlatform();

    public abstract String getApplicationId();

    public abstract int getVendorId();

    public abstract String getClientUserAgent();

    public abstract String getAndroidId();
}
