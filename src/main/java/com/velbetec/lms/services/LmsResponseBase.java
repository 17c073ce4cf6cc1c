package com.velbetec.lms.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public abstract class LmsResponseBase
{
	private final LmsResponseXmlParser mParser;
	public final int ResultCode;
	protected LmsResponseBase(String response) throws FailedLmsServiceCallException
	{
		// This runs inside the superclass constructor, before subclass fields are initialised.
		// createParser and isResultCodeMeansFail overrides must therefore not rely on subclass
		// instance fields.
		mParser = createParser();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Don't resolve external entities in server responses; ignored where the parser doesn't support it.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		SAXParser parser;
		// This stays -1 if parsing fails. Every parse exception is swallowed, so the failure shows
		// up only as result code -1.
		int resultCode = -1;
		try 
		{
			parser = factory.newSAXParser();                        
			// The response is encoded with the platform default charset before parsing.
			parser.parse(new ByteArrayInputStream(response.getBytes()), mParser);
			resultCode = mParser.getResultCode();
		}
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		ResultCode = resultCode;
		// This calls the subclass override, so each response type decides which codes are
		// acceptable.
		if(isResultCodeMeansFail(ResultCode))
		{
			throw new FailedLmsServiceCallException(ResultCode);
		}
	}
	
	/**
	 * Determines if we consider the return code meaning failure or not
	 * @param resultCode - the result code we got from the server
	 * @return true if we should consider this an unsuccessful call and throw an exception, false if not
	 */
	protected boolean isResultCodeMeansFail(int resultCode)
	{
		return resultCode != LmsErrorCodes.SUCCESS;
	}
	
	protected LmsResponseXmlParser getParser()
	{
		return mParser;
	}
	
	protected abstract LmsResponseXmlParser createParser();
	
	public static class BasicResponse extends LmsResponseBase
	{
		public BasicResponse(String response) throws FailedLmsServiceCallException
		{
			super(response);
		}

		@Override
		protected LmsResponseXmlParser createParser() {
			return new LmsResponseXmlParser();
		}
	}
}
