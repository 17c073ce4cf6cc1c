/*
 * Builds a quiz from XML by running a namespace-aware SAX parse over the string, with
 * QuizSaxHandler collecting one QuizQuestion per Question element, or wraps an already built
 * question array. The handler keeps per-question state between callbacks. A Question start resets
 * the id fields and the answer list, each Answer start appends its text id to that list, and the
 * Question end turns the collected values into a QuizQuestion. Questions therefore come out in
 * document order.
 */
package com.velbetec.speechtrainer.unit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Quiz {

    public final QuizQuestion[] Questions;
	
	/**
	 * Parses quiz XML into Questions. A parser or IO failure is rethrown as an unchecked
	 * exception.
	 */
	public Quiz(String dataXml) {
		QuizSaxHandler saxHandler = new QuizSaxHandler();
    	SAXParserFactory factory = SAXParserFactory.newInstance();
    	// The handler matches on localName, which SAX parsers fill in only when namespace
    	// awareness is on.
    	factory.setNamespaceAware(true);
    	
        QuizQuestion[] questions = null;
        
    	try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(new ByteArrayInputStream(dataXml.getBytes()), saxHandler); // saxHandler receives all parsing event callbacks
            
            questions = saxHandler.getQuestions();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        } catch (SAXException e) {
            // Malformed XML arrives as SAXException and is reported as a bad argument.
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
        	//should not happen, it's an in-memory stream
            throw new IllegalStateException(e);
        }
    	
    	Questions = questions;
	}
	
	public Quiz(QuizQuestion[] questions) {
		Questions = questions;
	}
	

	static class QuizSaxHandler extends DefaultHandler {
		private final ArrayList<QuizQuestion> mQuestion = new ArrayList<QuizQuestion>();
		/**
		 * Both ids are set by each Question start and read at the matching end, so they always
		 * belong to the most recently opened Question.
		 */
		private int mCurrentQuestionId = -1;
		private int mCurrentQuestionTextId = -1;
		private ArrayList<Integer> mCurrentQuestionAnswers = new ArrayList<Integer>();
		
		public QuizQuestion[] getQuestions() {
			return mQuestion.toArray(new QuizQuestion[]{});
		}

		// external entities are never resolved
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}
		
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
			if (localName.equals("Question")) {
				mCurrentQuestionAnswers = new ArrayList<Integer>();
				mCurrentQuestionId = Integer.parseInt(attributes.getValue("questionId"));
				mCurrentQuestionTextId = Integer.parseInt(attributes.getValue("questionStringId"));
			} else if (localName.equals("Answer")) {
				// A missing or non-numeric attribute makes Integer.parseInt throw
				// NumberFormatException, which leaves the constructor without being wrapped.
				int answerTextId = Integer.parseInt(attributes.getValue("answerTextId"));
				mCurrentQuestionAnswers.add(answerTextId);
			}
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if (localName.equals("Question")) {
            	mQuestion.add(new QuizQuestion(mCurrentQuestionId, mCurrentQuestionTextId, mCurrentQuestionAnswers));
            }
        }
    }
}
