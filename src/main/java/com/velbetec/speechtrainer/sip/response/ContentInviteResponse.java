/*
 * Parses the SDP body of the server's INVITE reply for three values: the MRCP TCP port, the MRCP
 * channel identifier and the server's RTP audio port. If any one is missing, the constructor
 * throws IOException, so a constructed object always has all three set.
 */
package com.velbetec.speechtrainer.sip.response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentInviteResponse extends ContentResponse
{
  private static final Pattern msApplicationValueRegex = Pattern.compile("m=application\\s+(\\d+)\\s+TCP/MRCPv2");
  public final int MrcpServerPort;
  
  private static final Pattern msRtpPortValueRegex = Pattern.compile("m=audio\\s*(\\d+)\\s*RTP");
  public final int RtpPort;

  private static final Pattern msChannelValueRegex = Pattern.compile("a=channel:\\s*(.+)@(.+)");
  public final String MrcpChannelId;

  public ContentInviteResponse(String content) throws IOException
  {
    super(content);
    
    Matcher m = msApplicationValueRegex.matcher(Content);
    if(m.find())
    {
      MrcpServerPort = Integer.parseInt(m.group(1));
    }
    else
    {
      throw new IOException("Got an invalid header message while looking for application value!");
    }

    m = msChannelValueRegex.matcher(Content);
    if(m.find())
    {
      // The greedy first group splits at the last '@' on the line, and joining the two groups back
      // rebuilds the full channel value.
      MrcpChannelId = m.group(1) + "@" + m.group(2);
    }
    else
    {
      throw new IOException("Got an invalid content message while looking for MRCP channel ID value!");
    }
    
    m = msRtpPortValueRegex.matcher(Content);
    if(m.find())
    {
      RtpPort = Integer.parseInt(m.group(1));
    }
    else
    {
      throw new IOException("Got an invalid content message while looking for RTP port value!");
    }
  }
}
