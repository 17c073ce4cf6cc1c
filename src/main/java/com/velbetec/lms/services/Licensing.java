package com.velbetec.lms.services;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class Licensing
{
	private static final String TAG = "SP WS_LCNS";
	
	/**
	 * The '.' matches any single character between date and time, such as a space or 'T'. Because
	 * find() is used, surrounding text is allowed.
	 */
	private static final Pattern msExpirationTime = Pattern.compile("(\\d+)-(\\d+)-(\\d+).(\\d+):(\\d+):(\\d+)");

	public static String getVelbeTecDateString(Context cnxt, long ms)
	{
		// Formats the date in the device locale's medium style.
		java.text.DateFormat formatter = DateFormat.getMediumDateFormat(cnxt);   
		return formatter.format(new Date(ms));
	}
	/**
	 * Parse a string from LMS to a Date.
	 * 
	 * @param lmsExpirationDate the date in the format "YYYY-MM-DD X:Y:Z"
	 * @return a long/Date of the expiration date, or -1 if it can't be parsed
	 */
	public static long getDateFromLmsString(String lmsExpirationDate)
	{
		long retVal = 0;
		Matcher date = msExpirationTime.matcher(lmsExpirationDate);

		// No match, including an empty string, gives -1. A null argument throws
		// NullPointerException from matcher().
		if(date.find())
		{
			try
			{
				int year = Integer.parseInt(date.group(1));
				int month = Integer.parseInt(date.group(2));
				int day = Integer.parseInt(date.group(3));
				int hour = Integer.parseInt(date.group(4));
				int minute = Integer.parseInt(date.group(5));
				int second = Integer.parseInt(date.group(6));
				// The Date constructor takes the year minus 1900 and a zero-based month, and reads
				// the fields in the default time zone. It is lenient: month 13 rolls into the next
				// year instead of failing.
				Date javaDate = new Date(year - 1900, month - 1, day, hour, minute, second);
				retVal = javaDate.getTime();
			}
			catch (Exception ex)
			{
				// Reached when, for example, a digit group is too long for an int and parseInt
				// throws.
				ex.printStackTrace();
				retVal = -1;
			}
		}
		else
		{
			retVal = -1;
		}
		return retVal;
	}

	/**
	 * Licensing methods
	 */

	/**
	 * requestLicense fetches a users license. When providing the session Id parameter, the server returns the license object.
	 * 
	 * @param sessionId
	 * @return LicenseObject containing all the information we need
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws com.velbetec.lms.services.FailedLmsServiceCallException
	 */
	public static LicenseDataResponse requestLicense(String sessionId)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		ServiceBase ws = ServiceBase.createService(TAG, "UserLicense");
		ws.addParameter("session_id", sessionId);
		String serviceResponse = ws.callRemoteService();
		LicenseDataResponse response = new LicenseDataResponse(serviceResponse);
		return response;
	}

	
	/**
	 * Updates the license of the user identified by the session Id.
	 * 
	 * @param sessionId
	 * @param license_id
	 * @param license_type
	 * @return {@link LmsResponseBase.BasicResponse}
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 * @throws com.velbetec.lms.services.FailedLmsServiceCallException 
	 */
	public static LmsResponseBase.BasicResponse updateLicense(String sessionId, String license_id, String license_type)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		// This uses the same service name as requestLicense, but through createPutService.
		ServiceBase ws = ServiceBase.createPutService(TAG, "UserLicense");
		ws.addParameter("session_id", sessionId);
		ws.addParameter("license_id", license_id);
		ws.addParameter("license_type", license_type);
		String serviceResponse = ws.callRemoteService();
		// BasicResponse accepts only SUCCESS; every other code throws.
		LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(serviceResponse);
		return response;
	}


	/**
	 * This class is a simple class which wraps the "LicenseData" object.
	 * 
	 *
	 */
	public static class LicenseDataResponse extends LmsResponseBase
	{
		public final String Username;
		public final long[] Units;
		public final long ExpirationUtcTime;
		public final boolean TrialLicense;
		public final String Signature;
		
		public LicenseDataResponse(String response) throws FailedLmsServiceCallException
		{
			super(response);
			LicensingResponseParser parser = (LicensingResponseParser)getParser();
			this.Username = parser.Username;
			// A non-numeric entry throws an unchecked NumberFormatException out of this
			// constructor. "1, 2" fails on " 2", while "1,2," gives [1, 2] because split drops
			// trailing empty strings.
			this.Units = parseIntArray(parser.Units);
			// This is -1 when the element is missing or does not match the pattern.
			this.ExpirationUtcTime = getDateFromLmsString(parser.ExpirationUtcTime);
			// Only the text "true", ignoring case, sets TrialLicense; an absent Trial element
			// gives false.
			this.TrialLicense = "true".equalsIgnoreCase(parser.TrialLicense);
			this.Signature = parser.Signature;
		}

		/** (non-Javadoc)
		 * @see com.velbetec.lms.services.LmsResponseBase#isResultCodeMeansFail(int)
		 */
		@Override
		protected boolean isResultCodeMeansFail(int resultCode) {
			boolean retval;
			switch(resultCode)
			{
				case LmsErrorCodes.SUCCESS:
				case LmsErrorCodes.ERROR_License_Expired:
					retval = false;
					break;
				default:
					// Unlike the other responses, other codes defer to the base rule, so only
					// SUCCESS and License_Expired pass.
					retval = super.isResultCodeMeansFail(resultCode);
			}

			return retval;
		}

		private long[] parseIntArray(String delimitedUnits)
		{
			long[] unitIDs;

			if (TextUtils.isEmpty(delimitedUnits))
			{ 
				// We've got an empty string - create an empty array.
				unitIDs = new long[0];
			} else
			{ // string is not empty - we have units.
				
				String[] units = delimitedUnits.split(",");
				unitIDs = new long[units.length];
				for (int i = 0; i < unitIDs.length; i++)
				{
					unitIDs[i] = Long.parseLong(units[i]);
				}
			}
			return unitIDs;
		}

		/** (non-Javadoc)
		 * @see com.velbetec.lms.services.LmsResponseBase#createParser()
		 */
		@Override
		protected LmsResponseXmlParser createParser() {			
			return new LicensingResponseParser();
		}

		/**
		 * This is an internal class for parsing the Licensing xml.
		 * Elements read:
		 * Username, Units (comma separated unit ids), ExpirationUtcTime, Signature and Trial.
		 * 
		 *
		 */
		private static class LicensingResponseParser extends LmsResponseXmlParser
		{
			private boolean inTrialLicense = false;
			public String TrialLicense = "";
			private boolean inUsername = false;
			public String Username = "";
			private boolean inUnits = false;
			public String Units = "";
			private boolean inSignature = false;
			public String Signature = "";
			private boolean inExpirationUtcTime = false;
			public String ExpirationUtcTime = "";

			@Override
			public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) throws SAXException {
				if (localName.equals("Username")) {
					this.inUsername = true;
				} else if (localName.equals("Units")) {
					this.inUnits = true;
				} else if (localName.equals("ExpirationUtcTime")) {
					this.inExpirationUtcTime = true;
				} else if (localName.equals("Signature")) {
					this.inSignature = true;
				} else if (localName.equals("Trial")) {
					this.inTrialLicense = true;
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
				} else if (this.inUnits) {
					this.Units += new String(ch, start, length);
				} else if (this.inExpirationUtcTime) {
					this.ExpirationUtcTime += new String(ch, start, length);
				} else if(this.inSignature) {
					this.Signature += new String(ch, start, length);
				} else if(this.inTrialLicense) {
					this.TrialLicense += new String(ch, start, length);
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
				} else if (localName.equals("Units")) {
					this.inUnits = false;
				} else if (localName.equals("ExpirationUtcTime")) {
					this.inExpirationUtcTime = false;
				} else if(localName.equals("Signature")) {
					this.inSignature = false;
				} else if(localName.equals("Trial")) {
					this.inTrialLicense = false;
				} else {
					super.endElement(namespaceURI, localName, qualifiedName);
				}
			}
		}
	}
}
