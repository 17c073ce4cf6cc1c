/*
 * Parses a recognizer result body with regular expressions. The recognized sentence comes from the
 * first <instance>, the sentence confidence and score from the first .SENTENCE interpretation, and
 * a WordGrade from every word input. Anything not found leaves "", 0 or an empty array. The
 * sentence grade is then derived through Grader, which currently returns the score unchanged.
 */
package com.velbetec.speechtrainer.mrcp.response;

import com.velbetec.common.SpLog;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentRecognizeResponse extends ContentResponse {
	
	/**
	 * The integer part is the confidence, and the digit after ".0" is the score:
	 * confidence="87.034" gives confidence 87 and score 3. "87.5" does not match, which leaves
	 * both at 0.
	 */
	private static final Pattern msSentenceGrade = Pattern.compile("<interpretation\\s+grammar=\"\\.SENTENCE\"\\s+confidence=\"(\\d+)\\.0(\\d)\\d*\"");
	/**
	 * Only letters, digits, underscores and whitespace may appear between the tags, so an instance
	 * containing punctuation leaves the sentence "".
	 */
	private static final Pattern msRecognizedSentence = Pattern.compile("<instance>([\\s\\d\\w]*)</instance>");
	/**
	 * Confidence and score split as in msSentenceGrade, and the word is the \w+ text directly
	 * before "<".
	 */
	private static final Pattern msWordGrade = Pattern.compile("<input mode=\"speech\" confidence=\"(\\d+)\\.0(\\d)\\d*\">(\\w+)<");
	private static final String TAG = "SP_ST MRCP_ContentRecognizeResponse";

	public ContentRecognizeResponse(String content) throws IOException {

		super(content);
		
		//Get the recognized sentence
		String recognizedSentence ="";
		Matcher sentence = msRecognizedSentence.matcher(content);
		if(sentence.find())
			recognizedSentence = sentence.group(1);
		RecognizedSentence = recognizedSentence;		
		
		//get the sentence grade
		int sentenceConfidence =0;
		int sentenceScore =0;
		Matcher gradeRegEx = msSentenceGrade.matcher(content);
		if (gradeRegEx.find()){
			sentenceConfidence = Integer.parseInt(gradeRegEx.group(1));
			sentenceScore = Integer.parseInt(gradeRegEx.group(2));
		}
		SentenceConfidence = sentenceConfidence;
		SentenceScore = sentenceScore;
		
		//Get the words grades
		Vector<WordGrade> wordGradeValues = new Vector<WordGrade>();
		Matcher wordsGradeRegEx = msWordGrade.matcher(content);
		// Every match is taken in document order, so WordGrades follows the order of words in the
		// response.
		while (wordsGradeRegEx.find()){
			String word = wordsGradeRegEx.group(3);		//word
			int confidence = Integer.parseInt(wordsGradeRegEx.group(1)); 	//word confidence
			int grade = Integer.parseInt(wordsGradeRegEx.group(2)); 		//word score grade
			WordGrade wordGrade = new WordGrade(word, grade, confidence);
			SpLog.d(TAG, "Word '"+wordGrade.Word+"' got grade:"+wordGrade.SpGrade+" with confidence:"+wordGrade.Confidence);
			wordGradeValues.add(wordGrade);
			
		}		
		WordGrades = new WordGrade[wordGradeValues.size()];
		for (int i=0; i<WordGrades.length; i++){
			WordGrades[i] = wordGradeValues.get(i);
		}
		SpGrade = Grader.getSpSentenceGrade(SentenceScore, SentenceConfidence);
		
	}
	
	public static class WordGrade
	{
		public final String Word;
		public final int SpGrade;
		public final int Confidence;
		public final int Score;
		/**
		 * The grade argument is stored as Score, and SpGrade is derived from it through Grader.
		 */
		public WordGrade(String word, int grade, int confidence) {
			Word=word;
			Score=grade;
			Confidence=confidence;
			SpGrade = Grader.getSpWordGrade(Score, Confidence);
		}
	}
	
	public final String RecognizedSentence;
	public final int SpGrade;
	final int SentenceScore;
	final int SentenceConfidence;
	public final WordGrade[] WordGrades; 
}
