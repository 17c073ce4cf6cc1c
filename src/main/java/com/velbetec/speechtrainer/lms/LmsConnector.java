/*
 * Contract for the LMS connection: session authentication, a license data response, metadata list
 * XML, a unit zip URL string per unit id, credential changes and user registration, progress
 * reporting with an Android Context, user data and logout. Seven of its eleven methods declare I/O
 * and XML-parsing exceptions together with FailedLmsServiceCallException, and server messages are
 * handed to an LmsMessageListener.
 */
package com.velbetec.speechtrainer.lms;

import android.content.Context;

import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public interface LmsConnector {


	/**
	 * Three overloads: unit id and module type with free arguments, unit id with a server message,
	 * or a message key with its message.
	 */
	public interface LmsMessageListener {
		public void onLmsMessage(int unitId, int moduleType, Object ... args);

		public void onLmsMessage(int unitId, String serverMessage);

		public void onLmsMessage(String serverMessageKey, String serverMessage);
	}


	public void setOnServerMessageListener(LmsMessageListener listener);

    
	public boolean  authenticateForLmsSessionId() throws IOException,  XmlPullParserException,  FailedLmsServiceCallException, ParserConfigurationException, SAXException;
	

	/**
	 * Same boolean result and declared exceptions as authenticateForLmsSessionId.
	 */
	public boolean ensureAuthenticatedForLmsSessionId()  throws IOException,  XmlPullParserException,  FailedLmsServiceCallException, ParserConfigurationException, SAXException;


	public Licensing.LicenseDataResponse requestLicense()  throws IOException,  XmlPullParserException,  FailedLmsServiceCallException, ParserConfigurationException, SAXException;


	public String getMetadataListXml ()  throws IOException,  XmlPullParserException,  FailedLmsServiceCallException, ParserConfigurationException, SAXException;


	public String getUnitZipUrl (long unitId) throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException;

	public Credentials.CredentialsResponse changeCredentials(String password, String confirmPassword, boolean forceChange) throws IOException,  XmlPullParserException,  FailedLmsServiceCallException, ParserConfigurationException, SAXException;

	/**
	 * Declares only I/O, XML-pull and FailedLmsServiceCallException, not the parser-configuration
	 * and SAX exceptions of the other calls.
	 */
	public boolean registerNewUser(String username, String password, String email, boolean isDefaultCredentials) throws IOException,  XmlPullParserException,  FailedLmsServiceCallException;


    /**
     * Takes an Android Context and declares no checked exceptions.
     */
    public void reportClientProgress(Context context);
    


    public UserDataManager getUserData();
    
    public void Logout();
}
