/*
 * Parses a SIP response header block. The status code is required and its absence throws
 * IOException. The To tag, Content-Length and Contact address are optional and fall back to an
 * empty string, 0, and null with -1 respectively.
 */
package com.velbetec.speechtrainer.sip.response;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeaderResponse
{
  // Game plan:
  // * 1st regex: get the numeric value
  // * 2nd regex: get the To tag
  // * 3rd regex: get the Content Length value
  // * 4th regex: in case we should redirect
  private static final Pattern msResponseValueRegex = Pattern.compile("^SIP/2\\.0\\s+(\\d+)\\s+[A-Za-z]+");
  private static final Pattern msToTagValueRegex = Pattern.compile("To:\\s+<sip:\\d+.\\d+.\\d+.\\d+:\\d+>;tag=(\\w+)");
  public static final Pattern msContentLengthValueRegex = Pattern.compile("Content-Length\\s*:\\s*(\\d+)");
  public static final Pattern msRedirectRegex = Pattern.compile("Contact\\s*:\\s*<sip:(\\d+.\\d+.\\d+.\\d+):(\\d+)>");

  
  public final String Header;
  public final int Response;
  public final String ToTag;
  public final int ContentLength;
  public final String ContactIp;
  public final int ContactPort;
  
  public HeaderResponse(String header) throws IOException
  {
    if(TrainerApplication.getConfig().DEBUG())
    {
      SpLog.d("SIP******", "Header:\n" + header);
    }
    Header = header;
    // Without MULTILINE, ^ anchors to the start of the whole header, so the status line must come
    // first. For example, "SIP/2.0 200 OK" gives 200.
    Matcher m = msResponseValueRegex.matcher(Header);
    if(m.find())
    {
      Response = Integer.parseInt(m.group(1));
    }
    else
    {
      throw new IOException("Got an invalid header message while looking for response value!");
    }
    
    m = msToTagValueRegex.matcher(Header);
    if(!m.find())
    {
      ToTag = "";
    }
    else
    {
      ToTag = m.group(1);
    }
    
    // A missing Content-Length header is read as a body length of 0.
    m = msContentLengthValueRegex.matcher(Header);
    if(!m.find())
    {
      ContentLength = 0;
    }
    else
    {
      ContentLength = Integer.parseInt(m.group(1));
    }
    
    // possible media addresses redirection
    m = msRedirectRegex.matcher(Header);
    // Only a Contact with an angle-bracketed dotted address and a port matches. Otherwise
    // ContactIp is null and ContactPort is -1, which callers can test to tell that no redirect
    // applies.
    if(m.find())
    {
      ContactIp = m.group(1);
      ContactPort = Integer.parseInt(m.group(2));
    }
    else
    {
      ContactIp = null;
      ContactPort = -1;
    }
  }
}
