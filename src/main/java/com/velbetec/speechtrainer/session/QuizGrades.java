/*
 * Holds one quiz result; the constructor takes total questions before correct answers, and the
 * short form sets unit ID and time to 0.
 */
package com.velbetec.speechtrainer.session;

public class QuizGrades {
	public final long UnitId;
	public final int CorrectAnswers;
	public final int TotalQuestions;
	public final long Time;
	
	public QuizGrades(long unitId, int totalQuestions, int correctAnswers, long time){
		UnitId = unitId;
		CorrectAnswers = correctAnswers;
		TotalQuestions = totalQuestions;
		Time = time;
	}

	public QuizGrades(int totalQuestions, int correctAnswers){
		this(0, totalQuestions, correctAnswers, 0);
	}
}
