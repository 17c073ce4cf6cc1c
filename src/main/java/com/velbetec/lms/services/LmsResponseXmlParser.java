package com.velbetec.lms.services;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler of every LMS response: it keeps the text of the ResultCode element.
 * Subclasses pass it the elements and text they don't handle themselves.
 */
public class LmsResponseXmlParser extends DefaultHandler
{
	private boolean inResultCode = false;
	private String ResultCode = "";

	/**
	 * @return the result code the server sent, or -1 when it is absent or not a number
	 */
	public int getResultCode()
	{
		try
		{
			return Integer.parseInt(ResultCode.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) throws SAXException {
		if (localName.equals("ResultCode")) {
			this.inResultCode = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (this.inResultCode) {
			this.ResultCode += new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		if (localName.equals("ResultCode")) {
			this.inResultCode = false;
		}
	}
}
