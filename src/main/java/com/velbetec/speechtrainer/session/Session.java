package com.velbetec.speechtrainer.session;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Manages the user's session, including the actual branch selected so far and
 * the score history.
 */
public class Session {
	private final static String TAG = "SP_" + "ST Session";
	
	/**
	 * The speaking unit associated with this session
	 */
	public final SpeakingUnit SessionUnit;
	/**
	 * The session's ID. 
	 * <br>In case of a new session, the ID is a randomly generated positive long number.
	 * <br>In case of a resumed session, the ID will be as stored in the database
	 */
	public final long SessionId;
	
	/**
	 * Each session has its own storage path, under the live sessions
	 * directory, named after the ID of the unit it belongs to.
	 */
	private final String mSessionPath;
	/**
	 * The list of user scores for this session.
	 */
	private final List<UserDialogNodeScores> mSelectedBranch;
	
	
	/**
	 * Shared mutable state for the session in progress. Any class may read or replace it.
	 */
	public static Session CurrentLiveSession;
	public static DialogNodeDeviceSide CurrentLiveSessionDeviceNode;

	/**
	 * Construct a new session for the given unit;
	 * generated a random session ID for it.
	 * @param unit - the session's unit
	 */
	public Session(SpeakingUnit unit) {
		// The ID comes from the application-wide randomizer, not from storage.
		this(unit, Math.abs(TrainerApplication.getApplicationRandomizer().nextLong()));
	}
	
	/**
	 * Construct a session with the data from a stored session,
	 * @param unit - the session's unit
	 * @param sessionId - the ID stored in the database, or the generated ID.
	 */
	public Session(SpeakingUnit unit, long sessionId) {
		SessionId = sessionId;
		SessionUnit = unit;
		mSelectedBranch = new ArrayList<UserDialogNodeScores>();
		// Built from the unit ID only, so every session of the same unit shares this directory.
		mSessionPath =
			TrainerApplication.getConfig().getStoragePath() +
			"/live_sessions/" +
			unit.Metadata.Id +
			"/";
	}

	public String getSessionStoragePath() {
		return mSessionPath;
	}
	
	public void addUserDialogNodeScores(UserDialogNodeScores scores) {
		// Nulls are refused here so replaceScores and getSessionGrade can dereference every entry.
		if (scores == null)
			throw new NullPointerException();

		mSelectedBranch.add(scores);
	}

	/*
	 * Returns a read-only view of the scores of the branch selected so far.
	 */
	public Collection<UserDialogNodeScores> getUserBranch() {
		return Collections.unmodifiableCollection(mSelectedBranch);
	}

	/*
	 * Replaces the stored scores of the node with the same ID as the given scores.
	 */
	public void replaceScores(UserDialogNodeScores newScores) {
		// Only the first entry with a matching node ID is replaced. With no match, the branch is
		// left unchanged and nothing is appended.
		for (int i = 0; i < mSelectedBranch.size(); ++i) {
			UserDialogNodeScores curScore = mSelectedBranch.get(i);
			SpLog.e(TAG, "Checking stored score " + curScore.UserNode.NodeId + " with parameter " + newScores.UserNode.NodeId);
			if (curScore.UserNode.NodeId == newScores.UserNode.NodeId) {
				mSelectedBranch.set(i, newScores);
				return;
			}
		}
		
		SpLog.e(TAG, "Replacing score did not happen!!! Could not find score with ID " + newScores.UserNode.NodeId);
	}
	
	/**
	 * Get an overall session 'grade', as a simple percentage. This is 
	 * similar to how we later calculate overall unit score, only for the 
	 * current session. It may be less accurate or fair. Currently,
	 * we grade sentences by averaging out the word scores
	 * @return an integer between 0 and 100
	 */
	public int getSessionGrade() {
		float userScore = 0;
		float maxScore = 0;
		Collection<UserDialogNodeScores> branch = getUserBranch();
		int wordGradingThreshold = 0; // Word grades above this are counted
		int wordToSentenceMaxScore = 3; // bad, good, excellent
		int sentenceMaxScore = 4; // bad, good, above expectation, excellent
		// Example: an attempted line with word grades 3, 2, 0 adds 5 to userScore and 6 to
		// maxScore. One unattempted line adds 24. Grade = 100*5/30 = 16.
		for (UserDialogNodeScores score : branch) {
			if (score.SentenceScore > 0) {
				for (ContentRecognizeResponse.WordGrade grade : score.WordsScores)
					if (grade.SpGrade > wordGradingThreshold) {
						userScore += grade.SpGrade;
						maxScore += wordToSentenceMaxScore;
					}
			} else {
				// count an unattempted line as a regular attempt 
				maxScore += sentenceMaxScore*2 * wordToSentenceMaxScore;
			}
		}
		
		// maxScore stays 0 for an empty branch or one with no counted words, so this returns 0
		// instead of dividing.
		return maxScore < 1? 0: (int)(100.0f * userScore / maxScore);
	}
}
