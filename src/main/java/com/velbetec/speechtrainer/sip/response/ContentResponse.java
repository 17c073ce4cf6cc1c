/*
 * Holds a SIP response body exactly as received and writes it to the debug log.
 */
package com.velbetec.speechtrainer.sip.response;

import com.velbetec.common.SpLog;

import java.io.IOException;

public class ContentResponse
{
  public final String Content;
  public ContentResponse(String content) throws IOException
  {
    Content = content;
    SpLog.d("ContentResponse", "SIP SERVER RESPONSE:\n" + Content);
  }
}
