/*
 * Wraps two LMS unit calls. Each static method builds a ServiceBase call under one log tag, adds
 * the session id (and, for the download address, the unit id), runs it and wraps the reply text in
 * a response object. Both response classes plug an ElementTextParser into LmsResponseBase through
 * createParser. Once the base constructor returns, they read the text that parser collected for
 * their element.
 */
package com.velbetec.lms.services;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The units catalogue calls: UnitsMetadataList answers the units list as XML text inside its
 * MetadataListXml element, UnitDownloadUrl answers the address of a unit's zip in its Url element.
 */
public class UnitsData
{
	private static final String TAG = "SP WS_UNITS";

	public static MetadataListResponse getUnitsMetadataList(String sessionId)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		ServiceBase ws = ServiceBase.createService(TAG, "UnitsMetadataList");
		ws.addParameter("session_id", sessionId);
		return new MetadataListResponse(ws.callRemoteService());
	}

	public static UrlResponse getUnitDownloadUrl(String sessionId, long unitId)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		ServiceBase ws = ServiceBase.createService(TAG, "UnitDownloadUrl");
		ws.addParameter("session_id", sessionId);
		// The unit id travels as decimal text, e.g. 42 becomes "42".
		ws.addParameter("unit_id", Long.toString(unitId));
		return new UrlResponse(ws.callRemoteService());
	}

	public static class MetadataListResponse extends LmsResponseBase
	{
		public final String MetadataListXml;

		public MetadataListResponse(String response) throws FailedLmsServiceCallException
		{
			super(response);
			// The text is kept as received, untrimmed; it holds the units list as XML text, and is
			// empty when the reply has no MetadataListXml element.
			MetadataListXml = ((ElementTextParser) getParser()).Text;
		}

		@Override
		protected LmsResponseXmlParser createParser() {
			return new ElementTextParser("MetadataListXml");
		}
	}

	public static class UrlResponse extends LmsResponseBase
	{
		public final String Url;

		public UrlResponse(String response) throws FailedLmsServiceCallException
		{
			super(response);
			// Trimmed, unlike the metadata text, so whitespace around the address inside the
			// element is dropped; an absent Url element gives an empty string.
			Url = ((ElementTextParser) getParser()).Text.trim();
		}

		@Override
		protected LmsResponseXmlParser createParser() {
			return new ElementTextParser("Url");
		}
	}

	/**
	 * Collects the text of one element.
	 */
	private static class ElementTextParser extends LmsResponseXmlParser
	{
		private final String mElement;
		private boolean inElement = false;
		public String Text = "";

		ElementTextParser(String element) {
			mElement = element;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) throws SAXException {
			// Elements other than the target go to the base class, so the ResultCode is still
			// recorded while this parser looks for its own element.
			if (localName.equals(mElement)) {
				this.inElement = true;
			} else {
				super.startElement(namespaceURI, localName, qualifiedName, attributes);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (this.inElement) {
				// SAX may split one element's text over several calls, so the pieces are appended;
				// text of elements nested in the target is appended too, since inElement stays
				// true until the target closes.
				this.Text += new String(ch, start, length);
			} else {
				super.characters(ch, start, length);
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
			if (localName.equals(mElement)) {
				this.inElement = false;
			} else {
				super.endElement(namespaceURI, localName, qualifiedName);
			}
		}
	}
}
