package com.velbetec.speechtrainer.mrcp.response;

public class Grader {

	/**
	 *  Return sentence grade; the confidence is currently ignored
	 */
	public static int getSpSentenceGrade(int pronounciation, int confidence) {
		return getSpSentenceGradeBasedOnScore(pronounciation, confidence);
	}

	/**
	 * 	Return word grade; the confidence is currently ignored
	 */
	public static int getSpWordGrade(int pronounciation, int confidence) {
		return getSpWordGradeBasedOnScore(pronounciation, confidence);
	}

	/**
	 * This is an identity mapping: a score of 3 yields grade 3.
	 */
	private static int getSpSentenceGradeBasedOnScore(int pronounciation, int confidence) {
		return pronounciation;
	}

	private static int getSpWordGradeBasedOnScore(int score, int confidence) {
		return score;
	}

}
