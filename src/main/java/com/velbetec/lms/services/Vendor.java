/*
 * Builds the banner page URL for a session and the configured vendor id, without making any
 * network call.
 */
package com.velbetec.lms.services;

public class Vendor {
  
  public static String getVendorBannerUrl(String session_id) {
    final String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/GetBannerHtml?session_id=" + session_id + "&vendor_id=" + EntryPoint.getAppDetails().getVendorId();    
    return url;
  }
  
}
