package com.velbetec.lms.services;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class handles account creation and changing credentials
 * 
 *
 */
public class Credentials
{
	private static final String TAG = "SP WS_REG";
	
	/**
	 * Registration methods
	 */

	/**
	 * Used in order to register a user to the LMS.
	 * 
	 * @param username
	 *            - the username to register
	 * @param password
	 *            - the password to register
	 * @param email
	 *            - an email address to be associated with the account.
	 * @return Credentials object containing the username and password returned by the LMS
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 * @throws com.velbetec.lms.services.FailedLmsServiceCallException 
	 */
	public static CredentialsResponse register(String username, String password, String email)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		// The Register call sends user_name, email, password and, when one is available,
		// marketing_id.
		ServiceBase ws = ServiceBase.createService(TAG, "Register");
		
		// Add the parameters.
		ws.addParameter("user_name", username);
		ws.addParameter("email", email);
		ws.addParameter("password", password);
		// marketing_id is left out entirely when there is no Android id, rather than sent empty.
		String androidId = EntryPoint.getAppDetails().getAndroidId();
		if (androidId != null)
		{		
			ws.addParameter("marketing_id", androidId);
		}
		// Get the response and make a response object out of it.
		String serviceResponse = ws.callRemoteService();
		// Throws unless the result code is SUCCESS or Credentials_already_exist.
		CredentialsResponse response = new CredentialsResponse(serviceResponse);
		
		return response;
	}

	/**
	 * This method is used to modify a user's existing credentials set.
	 * 
	 * @param sessionId
	 * @param newusername
	 *            - the new username to be replaced
	 * @param newpassword
	 *            - the new password to be replaced
	 * @return Credentials object containing the new username and password
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 * @throws com.velbetec.lms.services.FailedLmsServiceCallException 
	 */
	public static CredentialsResponse changeCredentials(String sessionId, String newusername, String newpassword)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		ServiceBase ws = ServiceBase.createService(TAG, "ChangeCredentials");
		
		ws.addParameter("session_id", sessionId);
		ws.addParameter("new_user_name", newusername);
		ws.addParameter("new_password", newpassword);
		String serviceResponse = ws.callRemoteService();
		
		return new CredentialsResponse(serviceResponse);
	}

	/**
	 * Retrieve a user's username and password if it was forgotten.
	 * 
	 * @param email
	 *            - the email associated with the account
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 * @throws com.velbetec.lms.services.FailedLmsServiceCallException 
	 */
	public static CredentialsResponse forgotCredentials(String email) 
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		ServiceBase ws = ServiceBase.createService(TAG, "ForgotCredentials");
		
		ws.addParameter("email", email);
		String serviceResponse = ws.callRemoteService();
		// This reuses CredentialsResponse, so it accepts the same result codes and reads the
		// Username and Password elements.
		CredentialsResponse response = new CredentialsResponse(serviceResponse);
		
		return response;
	}
	
	
	/**
	 * Parser for the Change credentials and Register methods
	 * 
	 *
	 */
	public static class CredentialsResponse extends LmsResponseBase
	{
		public final String Username;
		public final String Password;
		public CredentialsResponse(String response) throws FailedLmsServiceCallException
		{
			super(response);
			// The cast holds because createParser always returns a RegistrationResponseParser.
			RegistrationResponseParser parser = (RegistrationResponseParser) getParser();
			this.Username = parser.Username;
			this.Password = parser.Password;
		}
		/** (non-Javadoc)
		 * @see com.velbetec.lms.services.LmsResponseBase#isResultCodeMeansFail(int)
		 */
		@Override
		protected boolean isResultCodeMeansFail(int resultCode) {
			// Credentials_already_exist is not treated as a failure, so Username and Password are
			// still read. Any other non-success code throws, including -1 for unparseable XML.
			boolean retval;
			switch(resultCode)
			{
				case LmsErrorCodes.SUCCESS:
				case LmsErrorCodes.ERROR_Credentials_already_exist:
					retval = false;
					break;
				default:
					retval = true;
			}
			
			return retval;
		}
		@Override
		protected LmsResponseXmlParser createParser() {
			return new RegistrationResponseParser();
		}
		/**
		 * This parser reads only Username and Password. All other elements go to the base parser,
		 * which reads the result code.
		 */
		private static class RegistrationResponseParser extends LmsResponseXmlParser
		{
			private boolean inUsername = false;
			private boolean inPassword = false;
			/**
			 * These start as "" so that chunked text is appended correctly; a missing element
			 * leaves "".
			 */
			public String Username = "";
			public String Password = "";

			@Override
			public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) throws SAXException {
				if (localName.equals("Username")) {
					this.inUsername = true;
				} else if (localName.equals("Password")) {
					this.inPassword = true;
				} else {
					super.startElement(namespaceURI, localName, qualifiedName, attributes);
				}
			}

			/** (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
			 */
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (this.inUsername) {
					this.Username += new String(ch, start, length);
				} else if (this.inPassword) {
					this.Password += new String(ch, start, length);
				} else {
					super.characters(ch, start, length);
				}
			}

			/** (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
			 */
			@Override
			public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
				if (localName.equals("Username")) {
					this.inUsername = false;
				} else if (localName.equals("Password")) {
					this.inPassword = false;
				} else {
					super.endElement(namespaceURI, localName, qualifiedName);
				}
			}
		}
		
	}
}
