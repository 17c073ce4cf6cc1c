/*
 * Holds one sentence the user may say. It keeps the text as given for display, a normalized form
 * for the recognizer grammar, and a zero-based index.
 */
package com.velbetec.speechtrainer.mrcp;

import java.util.Locale;
import java.util.regex.Pattern;

public class RecognizeOption {

	public RecognizeOption(String sentenceText, int sentenceIndex) {
		mOriginalSentenceText = convertStringToView(sentenceText);
		mSentenceText = convertStringToMrcp(sentenceText);
		mSentenceIndex = sentenceIndex;
	}

	private static Pattern msNoneLettersPattern = Pattern.compile("[^\\w\\s]+");
	private static Pattern msWhiteSpacesCompressorPattern = Pattern.compile("[\\s]+");
	
	/**
	 * Example: "Hello,  World!" becomes "hello,  world!", then "hello  world", then "hello world".
	 * Digits and underscores count as \w and are kept.
	 */
	private String convertStringToMrcp(String sentenceText){

		sentenceText = sentenceText.toLowerCase(Locale.ENGLISH);
		sentenceText = msNoneLettersPattern.matcher(sentenceText).replaceAll("");
		return msWhiteSpacesCompressorPattern.matcher(sentenceText).replaceAll(" ").trim();
	}

	private String convertStringToView(String sentence) {
		return sentence;
	}

	private final String mOriginalSentenceText;
	private final String mSentenceText;
	private final int mSentenceIndex;
	
	public String getOriginalSentence() {
		return mOriginalSentenceText;
	}

	public String getSentenceForRecognize() {
		return mSentenceText;
	}

	/**
	 * Index 0 gives "option1". TCPMessages uses this both as the grammar rule name and as its tag.
	 */
	public String getSentenceId() {
		return "option"+(mSentenceIndex+1); // Add 1 since sentence index starts from 0
	}

	public int getSentenceIndex() {
		return mSentenceIndex;
	}

}
