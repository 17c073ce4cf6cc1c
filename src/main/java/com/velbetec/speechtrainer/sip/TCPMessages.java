/*
 * Turns the session's addresses, ports, Call-ID and sequence numbers, the chosen codec and the
 * app's user data into SIP INVITE, ACK, BYE and OPTIONS requests for a TCP connection. Each create
 * method copies one template, passes it through private helpers that each swap a single token, and
 * returns the bytes in the platform default charset. Only the INVITE carries a body, an SDP offer
 * with an MRCPv2 speech-recognition channel and one outgoing audio stream; the other three
 * requests have an empty body.
 */
package com.velbetec.speechtrainer.sip;

import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.codecs.CodecDetails;
import com.velbetec.speechtrainer.codecs.CodecFactory;

/**
 * Builds SIP request bytes from the templates below by replacing every %name% token.
 * String.replace swaps all occurrences, so a token used in several lines is filled everywhere at
 * once. The Via branch is built from the Call-ID and CSeq, so each transaction has its own, and an
 * ACK carries the branch of the INVITE it answers.
 */
public class TCPMessages
{
  private final SipSessionInformation mSessionInfo;
  /**
   * Fetched once in the constructor and reused for every INVITE this instance builds.
   */
  private final CodecDetails mCodecDetails;
  
  /**
   * SDP body of the INVITE. The audio line offers a single payload type whose number, name and
   * sampling rate come from the codec details and the config, and a=sendonly marks that stream as
   * outgoing only.
   */
  private static final String SIP_INVITE_CONTENT =
          "v=0\r\n"
        + "o=userId123456 2890844526 2890842809 IN IP4 %clientIp%\r\n"
        + "s=-\r\n"
        + "c=IN IP4 %clientIp%\r\n"
        + "a=key:%auth_key%\r\n"
        + "a=sig:%auth_sig%\r\n"
        + "m=application 9 TCP/MRCPv2 1\r\n"
        + "a=setup:active\r\n"
        + "a=connection:new\r\n"
        + "a=resource:speechrecog\r\n"
        + "a=cmid:1\r\n"
        + "m=audio %localRtpPort% RTP/AVP %codecRtpNumber%\r\n"
        + "a=rtpmap:%codecRtpNumber% %codecName%/%audioSamplingRate%\r\n"
        + "a=sendonly\r\n"
        + "a=mid:1\r\n";

  /**
   * The %contentLength% token can only be filled once the body is complete, so the INVITE method
   * builds the body first.
   */
  private static final String SIP_INVITE_HEADER =
          "INVITE sip:%serverIp%:%serverPort% SIP/2.0\r\n"
        + "Via: SIP/2.0/TCP %clientIp%:%clientPort%; rport; branch=z9hG4bK%callId%.%cseq%\r\n"
        + "Max-Forwards: 70\r\n"
        + "To: sip:%serverIp%:%serverPort%\r\n"
        + "From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n"
        + "Call-ID: %callId%\r\n"
        + "User-Agent: %useragent%\r\n"
        + "CSeq: %cseq% INVITE\r\n"
        + "Contact: <sip:%clientIp%:%clientPort%>\r\n"
        + "Content-Type: application/sdp\r\n"
        + "Content-Length: %contentLength%\r\n"
        + "\r\n";

  /**
   * Unlike INVITE, the ACK, BYE and OPTIONS templates have no Content-Type and a fixed zero
   * Content-Length, and they add the server's To tag.
   */
  private static final String SIP_ACK_HEADER =
          "ACK sip:%serverIp%:%serverPort% SIP/2.0\r\n"
        + "Via: SIP/2.0/TCP %clientIp%:%clientPort%;rport;branch=z9hG4bK%callId%.%cseq%\r\n"
        + "Max-Forwards: 70\r\n"
        + "From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n"
        + "To: sip:%serverIp%:%serverPort%; tag=%tag%\r\n"
        + "Call-ID: %callId%\r\n"
        + "CSeq: %cseq% ACK\r\n"
        + "Content-Length: 0\r\n"
        + "\r\n";

  private static final String SIP_BYE_HEADER =
          "BYE sip:%serverIp%:%serverPort% SIP/2.0\r\n"
        + "Via: SIP/2.0/TCP %clientIp%:%clientPort%; rport; branch=z9hG4bK%callId%.%cseq%\r\n"
        + "Max-Forwards: 70\r\n"
        + "From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n"
        + "To: sip:%serverIp%:%serverPort%; tag=%tag%\r\n"
        + "Call-ID: %callId%\r\n"
        + "CSeq: %cseq% BYE\r\n"
        + "Content-Length: 0\r\n"
        + "\r\n";

  private static final String SIP_OPTIONS_HEADER =
          "OPTIONS sip:%serverIp%:%serverPort% SIP/2.0\r\n"
        + "Via: SIP/2.0/TCP %clientIp%:%clientPort%;rport;branch=z9hG4bK%callId%.%cseq%\r\n"
        + "Max-Forwards: 70\r\n"
        + "From: sip:%clientIp%:%clientPort%;tag=1928301774\r\n"
        + "To: sip:%serverIp%:%serverPort%; tag=%tag%\r\n"
        + "Call-ID: %callId%\r\n"
        + "CSeq: %cseq% OPTIONS\r\n"
        + "Content-Length: 0\r\n"
        + "\r\n";
  
  public TCPMessages(final SipSessionInformation session)
  {
    mSessionInfo = session;
    mCodecDetails = CodecFactory.getCodecDetails();
  }
  
  /**
   * localRtpPort goes only into the m=audio line of the body. Each call draws a new sequence
   * number from the session, so every INVITE is a separate transaction.
   */
  public byte[] createMsg_01_SIP_INVITE(final int localRtpPort)
  {
    String content = SIP_INVITE_CONTENT;
    content = replaceLocalIp(content);
    content = replaceRtpNumber(content);
    content = replaceCodecName(content);
    content = replaceSamplingRate(content);
    content = replaceLocalRtpPort(content, localRtpPort);
    content = replaceAuthenticationKey(content);
    
    // The value is the body's String length. For example, a 300-character body yields
    // "Content-Length: 300" in the header.
    final int contentLength = content.length();
    
    String header = SIP_INVITE_HEADER;
    header = replaceServerIp(header);
    header = replaceServerSipPort(header);
    header = replaceLocalIp(header);
    header = replaceLocalSipPort(header);
    header = replaceCallId(header);
    // The number is drawn once and fills both the CSeq line and the Via branch, because replace
    // covers every occurrence of the token.
    header = replaceCSeq(header, mSessionInfo.getNextSequence());
    header = replaceUserAgent(header);
    header = replaceContentLenght(header, contentLength);

    final String msg = header + content;
    
    return msg.getBytes();
  }

  /**
   * Reads the key and signature from the LMS connector's user data on every call. String.replace
   * throws NullPointerException if either value is null.
   */
  private String replaceAuthenticationKey(String content)
  {
    return content.replace("%auth_key%", TrainerApplication.getLmsConnector()
            .getUserData().getSipAuthenticationKey())
            .replace("%auth_sig%", TrainerApplication.getLmsConnector()
                    .getUserData().getSipAuthenticationSig());
  }

  public byte[] createMsg_02_SIP_ACK()
  {
    String msg = SIP_ACK_HEADER;
    msg = replaceServerIp(msg);
    // Reads the current sequence rather than drawing the next one, so the CSeq number stays that
    // of the last request sent.
    msg = replaceCSeq(msg, mSessionInfo.getCurrentSequence());
    msg = replaceServerSipPort(msg);
    msg = replaceLocalIp(msg);
    msg = replaceLocalSipPort(msg);
    msg = replaceCallId(msg);
    msg = replaceServerCallerTag(msg);

    return msg.getBytes();
  }
  
  public byte[] createMsg_03_SIP_BYE()
  {
    String msg = SIP_BYE_HEADER;
    msg = replaceServerIp(msg);
    // BYE starts a new transaction, so it takes the next sequence number just as INVITE does.
    msg = replaceCSeq(msg, mSessionInfo.getNextSequence());
    msg = replaceServerSipPort(msg);
    msg = replaceLocalIp(msg);
    msg = replaceLocalSipPort(msg);
    msg = replaceCallId(msg);
    msg = replaceServerCallerTag(msg);

    return msg.getBytes();
  }
  
  /**
   * Same shape as BYE, but with the OPTIONS method name. Like BYE, it draws a fresh sequence
   * number.
   */
  public byte[] createMsg_0x_SIP_OPTIONS()
  {
    String msg = SIP_OPTIONS_HEADER;
    msg = replaceServerIp(msg);
    msg = replaceCSeq(msg, mSessionInfo.getNextSequence());
    msg = replaceServerSipPort(msg);
    msg = replaceLocalIp(msg);
    msg = replaceLocalSipPort(msg);
    msg = replaceCallId(msg);
    msg = replaceServerCallerTag(msg);

    return msg.getBytes();
  }

  private String replaceUserAgent(String msg)
  {
    return msg.replace("%useragent%", TrainerApplication.getApplicationDetails()
                    .getClientUserAgent());
  }
  
  private String replaceCSeq(final String msg, final int cSeq)
  {
    // For example, a Call-ID of abc and a cseq of 3 produce "CSeq: 3" and a Via branch of
    // z9hG4bKabc.3.
    return msg.replace("%cseq%", Integer.toString(cSeq));
  }
  
  private String replaceServerIp(final String msg)
  {
    return msg.replace("%serverIp%", mSessionInfo.getSipServerIp());
  }
  
  private String replaceServerSipPort(final String msg)
  {
    return msg.replace("%serverPort%", Integer.toString(mSessionInfo.getSipServerPort(), 10));
  }
  
  private String replaceLocalIp(final String msg)
  {
    return msg.replace("%clientIp%", mSessionInfo.getLocalIp());
  }

  private String replaceLocalSipPort(final String msg)
  {
    return msg.replace("%clientPort%", Integer.toString(mSessionInfo.getLocalSipPort(), 10));
  }

  private String replaceLocalRtpPort(final String msg, final int rtpPort)
  {
    return msg.replace("%localRtpPort%", Integer.toString(rtpPort, 10));
  }

  private String replaceContentLenght(final String msg, final int contentLength)
  {
    return msg.replace("%contentLength%", Integer.toString(contentLength, 10));
  }

  /**
   * The tag is known only after the server has answered.
   */
  private String replaceServerCallerTag(final String msg)
  {
    final String callerTag = mSessionInfo.getServerCallerTag();
    
    // When the tag is null or empty, the message is returned unchanged, so the literal %tag% token
    // stays in the To line.
    if (TextUtils.isEmpty(callerTag) == false)
    {
      return msg.replace("%tag%", callerTag);
    }
    else
    {
      return msg;
    }
  }

  private String replaceCallId(final String msg)
  {
    return msg.replace("%callId%", mSessionInfo.getCallId());
  }

  private String replaceRtpNumber(final String msg)
  {
    return msg.replace("%codecRtpNumber%", Integer.toString(mCodecDetails.getRtpNumber()));
  }

  private String replaceCodecName(final String msg)
  {
    return msg.replace("%codecName%", mCodecDetails.getName());
  }
  
  private String replaceSamplingRate(final String msg)
  {
    // The sampling rate is read from the config on every call, whereas the codec details are fixed
    // when the object is built.
    return msg.replace("%audioSamplingRate%", Integer.toString(TrainerApplication.getConfig().getAudioSamplingRate()));
  }
}
