/*
 * Logs a user in to the LMS and turns the XML reply into an AuthenticationResponse. authenticate
 * sends the device, platform, vendor and app details from EntryPoint together with the
 * credentials, then passes the raw reply to the response constructor. The base constructor parses
 * the reply with the parser from createParser and throws unless isResultCodeMeansFail accepts the
 * result code. The parser sets a flag when an element it knows opens, appends text to the field
 * whose flag is set, and clears the flag when the element closes. The constructor then copies the
 * collected text into final fields.
 */
package com.velbetec.lms.services;

import android.text.TextUtils;

import com.velbetec.common.SpLog;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class handles authentication with the backend - logging in user.
 * 
 *
 */
public class Authentication
{
	private static final String TAG = "SP WS_AUTH";
	
	/**
	 * Authentication methods
	 */
	
	/**
	 * This method performs the LMS authentication and returns the session Id (needed for all further LMS calls) and the ResouceKey (used to download resources).
	 * 
	 * @param username
	 *            - username for the LMS authentication
	 * @param password
	 *            - password for the LMS
	 * @return Authentication Object - a wrapper for all the information we need for further processing
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 * @throws com.velbetec.lms.services.FailedLmsServiceCallException 
	 */
	public static AuthenticationResponse authenticate(String username, String password)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		ServiceBase ws = ServiceBase.createService(TAG, "Authenticate");
		
		// EntryPoint.setApplicationDetails must have been called first; otherwise getAppDetails
		// returns null and these calls throw a NullPointerException.
		ws.addParameter("imei", EntryPoint.getAppDetails().getPhonePhysicalIdentification());
		ws.addParameter("user_name", username);
		ws.addParameter("password", password);
		// The platform and vendor ids are ints, so they are sent as decimal text; for example, 2
		// becomes "2".
		ws.addParameter("platform", Integer.toString(EntryPoint.getAppDetails().getPlatform()));
		ws.addParameter("vendor_id", Integer.toString(EntryPoint.getAppDetails().getVendorId()));
		ws.addParameter("app_id", EntryPoint.getAppDetails().getApplicationId());

		// Get the respone and make a response object out of it.
		String serviceResponse = ws.callRemoteService();
		// This throws FailedLmsServiceCallException when the result code counts as a failure, so a
		// returned response always carries an accepted code.
		AuthenticationResponse response = new AuthenticationResponse(serviceResponse);
		
		return response;
	}

	/**
	 * Parser for the Authenticate LMS call
	 * 
	 *
	 */
	public static class AuthenticationResponse extends LmsResponseBase
	{
		public final String MetadataVersion;
		public final String SessionId;
		public final String RemoteResourceKey;
		public final String RemoteResourceSignature;
		public final ServerMessage[] ServerMessages;
		public final String LicenseSignature;
		
		public AuthenticationResponse(String response) throws FailedLmsServiceCallException
		{
			super(response);
			
			// This cast holds because createParser below always returns an
			// AuthenticationResponseParser, and getParser hands back that same instance after the
			// base constructor has parsed the reply.
			AuthenticationResponseParser parser = (AuthenticationResponseParser) getParser();
			this.MetadataVersion = parser.MetadataVersion;
			this.SessionId = parser.SessionId;
			this.RemoteResourceKey = parser.RemoteResourceKey;
			this.RemoteResourceSignature = parser.RemoteResourceSignature;
			this.LicenseSignature = parser.LicenseSignature;
			
			// Only messages with non-empty text reach this list, so a reply without any yields a
			// zero-length array rather than null.
			ServerMessages = parser.ServerMessages.toArray(new ServerMessage[0]);
			
			SpLog.d(TAG, "Authentication response parsed, server messages: " + ServerMessages.length);
		}

		/** (non-Javadoc)
		 * @see com.velbetec.lms.services.LmsResponseBase#createParser()
		 */
		@Override
		protected LmsResponseXmlParser createParser() {
			return new AuthenticationResponseParser();
		}

		/** (non-Javadoc)
		 * @see com.velbetec.lms.services.LmsResponseBase#isResultCodeMeansFail(int)
		 */
		@Override
		protected boolean isResultCodeMeansFail(int resultCode) {
			// Only SUCCESS (0), ERROR_License_Expired (3) and ERROR_User_already_logged_in (11)
			// are accepted, so callers must check ResultCode to tell them apart. A reply that
			// could not be parsed leaves the code at -1, which falls to the default case and
			// throws.
			boolean retval;
			switch(resultCode)
			{
				case LmsErrorCodes.SUCCESS:
				case LmsErrorCodes.ERROR_License_Expired:
				case LmsErrorCodes.ERROR_User_already_logged_in:
					retval = false;
					break;
				default:
					retval = true;
			}
			return retval;
		}
		
		
		/**
		 * an internal class that helps us parsing the Authentication xml.
		 * Elements read:
		 * UnitsMetadataVersion, SessionID, RemoteResourceKey, RemoteResourceSignature,
		 * ServerMessages (with Message children) and LicenseSignature.
		 * 
		 *
		 */
		private static class AuthenticationResponseParser extends LmsResponseXmlParser
		{
			/**
			 * There is one flag per element; characters tests them in a fixed order, and only the
			 * first flag that is set receives text.
			 */
			private boolean inUnitsMetadataVersion = false;
			private boolean inSessionId = false;
			private boolean inKey = false;
			private boolean inSignature = false;
			private boolean inServerMessages = false;
			private boolean inServerMessage = false;
			private boolean inLicenseSignature = false;
			
			public ArrayList<ServerMessage> ServerMessages = new ArrayList<ServerMessage>();
			
			/**
			 * The fields start as empty strings, so += can append text, and an element missing
			 * from the reply leaves "" rather than null.
			 */
			public String MetadataVersion = "";
			public String SessionId = "";
			public String RemoteResourceKey = "";
			public String RemoteResourceSignature = "";
			public String LicenseSignature = "";
			
			/**
			 * This scratch state for the current Message is reset at each Message start and turned
			 * into a ServerMessage when the element ends.
			 */
			private long mMessageId = 0;
			private String mMessageTitle = "";
			private String mMessageText = "";
			private boolean mMessageShowOnce = false;
			
			@Override
			public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) throws SAXException {
				if (localName.equals("UnitsMetadataVersion")) {
					this.inUnitsMetadataVersion = true;
				} else if (localName.equals("SessionID")) {
					this.inSessionId = true;
				} else if (localName.equals("RemoteResourceKey")) {
					this.inKey = true;
				} else if(localName.equals("RemoteResourceSignature")) {
					this.inSignature = true;
				} else if(localName.equals("ServerMessages")) {
					this.inServerMessages = true;
				} else if(inServerMessages && localName.equals("Message")) {
					this.inServerMessage = true;
					mMessageId = getLong(attributes, "id", 0);
					// The title is null when the attribute is missing.
					mMessageTitle = attributes.getValue("title");
					mMessageText = "";
					// Only a case-insensitive "true" sets the flag; a missing attribute or any
					// other value gives false.
					mMessageShowOnce = "true".equalsIgnoreCase(attributes.getValue("showOnce"));
				}  else if(localName.equals("LicenseSignature")) {
					this.inLicenseSignature = true;
				}  else {
					super.startElement(namespaceURI, localName, qualifiedName, attributes);
				}
			}
			
			private long getLong(Attributes attributes, String attributeName, long defaultValue)
			{
				long id;
				try
				{ 
					// Long.parseLong throws NumberFormatException on null as well, so a missing
					// attribute also yields the default; for example, id="abc" gives 0.
					id = Long.parseLong(attributes.getValue(attributeName));
				}
				catch (NumberFormatException e)
				{
					id = defaultValue;
				}
				return id;
			}

			/** (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
			 */
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (this.inUnitsMetadataVersion) {
					// SAX may split the text of one element across several characters calls, which
					// is why every branch appends instead of assigning.
					this.MetadataVersion += new String(ch, start, length);
				} else if (this.inSessionId) {
					this.SessionId += new String(ch, start, length);
				} else if (this.inKey) {
					this.RemoteResourceKey += new String(ch, start, length);
				} else if(this.inSignature) {
					this.RemoteResourceSignature += new String(ch, start, length);
				} else if(this.inServerMessage) {
					this.mMessageText += new String(ch, start, length);
				} else if(this.inLicenseSignature) {
					this.LicenseSignature += new String(ch, start, length);
				} else {
					super.characters(ch, start, length);
				}
			}

			/** (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
			 */
			@Override
			public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
				if (localName.equals("UnitsMetadataVersion")) {
					this.inUnitsMetadataVersion = false;
				} else if (localName.equals("SessionID")) {
					this.inSessionId = false;
				} else if (localName.equals("RemoteResourceKey")) {
					this.inKey = false;
				} else if(localName.equals("RemoteResourceSignature")) {
					this.inSignature = false;
				} else if(localName.equals("ServerMessages")) {
					this.inServerMessages = false;
				} else if(inServerMessages && localName.equals("Message")) {
					this.inServerMessage = false;
					// A Message with empty text is dropped, even when it has an id and a title.
					if(!TextUtils.isEmpty(mMessageText))
					{
						ServerMessage msg = new ServerMessage(mMessageId, mMessageTitle, mMessageText, mMessageShowOnce);
						ServerMessages.add(msg);
					}
				} else if(inLicenseSignature && localName.equals("LicenseSignature")) {
					this.inLicenseSignature = false;
				} else {
					super.endElement(namespaceURI, localName, qualifiedName);
				}
			}
		}
		
		public static class ServerMessage
		{
			public final long MessageId;
			public final String Title;
			public final String Message;
			public final boolean ShowOnce;
			
			ServerMessage(long messageId, String title, String message, boolean showOnce)
			{
				MessageId = messageId;
				Title = title;
				Message = message;
				ShowOnce = showOnce;
			}
			
			@Override
			public String toString() 
			{
				// For example, id 5 with showOnce true prints "Id:5 Show once: true" on the first
				// line, followed by the title and message lines.
				return String.format("Id:%s Show once: %s\nTitle: %s\nMessage: %s", Long.toString(MessageId), Boolean.toString(ShowOnce), Title, Message);
			}
		}
	}

}
