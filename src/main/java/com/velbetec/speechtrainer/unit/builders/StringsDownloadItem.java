/*
 * Holds the downloaded text of a unit's strings file and turns it into Resource entries. The
 * builder hands the file text to setDownloadResult, and getResourcesValues then parses it with
 * StringsSaxHandler. The handler emits one Resource per String element, with its numeric id and
 * text.
 */
package com.velbetec.speechtrainer.unit.builders;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The unit's strings file: {@code <Strings><String id="1">text</String>...</Strings>}.
 */
public class StringsDownloadItem extends ResourceItemToDownload {
	private String mFileText = null;

	public StringsDownloadItem() {
		// File name relative to the unit's storage folder.
		super("Strings.xml");
	}

	/**
	 * Parses the file read by the builder; an absent or broken file gives no strings.
	 */
	@Override
	public List<Resource> getResourcesValues() {
		StringsSaxHandler handler = new StringsSaxHandler();
		if (mFileText != null) {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes the parser fill localName, which the handler matches
				// on; without it localName can be empty.
				factory.setNamespaceAware(true);
				factory.newSAXParser().parse(new InputSource(new StringReader(mFileText)), handler);
			} catch (Exception e) {
				// Strings parsed before the failure stay in the handler's list and are returned.
				e.printStackTrace();
			}
		}
		return handler.Strings;
	}

	@Override
	public void setDownloadResult(String result) {
		mFileText = result;
	}

	/**
	 * Collects each String element's id attribute and text.
	 */
	public static class StringsSaxHandler extends DefaultHandler {
		public final ArrayList<Resource> Strings = new ArrayList<Resource>();
		private StringBuilder mText = null;
		private int mId;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("String")) {
				// A missing or non-numeric id throws NumberFormatException, which ends the parse
				// in the caller's catch.
				mId = Integer.parseInt(attributes.getValue("id"));
				mText = new StringBuilder();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// mText is non-null only between a String's start and end, so text elsewhere is
			// skipped, and pieces split over several calls are joined.
			if (mText != null) {
				mText.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals("String")) {
				Strings.add(new Resource(mId, mText.toString()));
				mText = null;
			}
		}
	}
}
