/*
 * Holds one quiz question's id, its string id and the answer text ids, exposing the answers
 * through a read-only view of the given list.
 */
package com.velbetec.speechtrainer.unit;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QuizQuestion {
		
		public final int QuestionId;
		public final int QuestionStringId;
		public final Collection<Integer> Answers;
		public final int CorrectAnswerIndex = 0; //first is the right answer in all cases
		
		public QuizQuestion(int questionId, int questionStringId, List<Integer> answers) {
			QuestionId = questionId;
			QuestionStringId = questionStringId;
			Answers = Collections.unmodifiableCollection(answers);
		}

}
