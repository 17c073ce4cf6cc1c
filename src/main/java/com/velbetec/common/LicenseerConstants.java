/*
 * Shared constants for a user-data update exchange. They cover the success and error result codes,
 * the key for an error message, the keys for the licensing values passed along, and the request
 * code.
 */
package com.velbetec.common;

public class LicenseerConstants {

    public static final int RECEIVER_UPDATED_USERDATE_SUCCESS = 0;
    public static final int RECEIVER_UPDATED_USERDATE_ERROR = -1;
    public static final String RECEIVER_UPDATED_USERDATE_ERROR_MESSAGE = "ERROR_MESSAGE";

    public static final String NOTIFY_LICENSED_USER_NAME = "user_name";
    public static final String NOTIFY_LICENSED_PASSWORD = "password";
    public static final String NOTIFY_LICENSED_APPLICATION = "application_id";
    public static final String NOTIFY_LICENSE_VENDOR = "vendor_id";
    public static final String NOTIFY_LICENSE_PLATFORM = "platform_id";

    public static final int RECEIVER_UPDATE_USERDATE_REQUEST = 61711;

}
