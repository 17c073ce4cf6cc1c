/*
 * Makes sure the live session has a user branch before the sentence-assessment screen is set up.
 * If the branch is empty, it is filled by walking the dialog tree from the root device node, and
 * its length is then logged.
 */
package com.velbetec.speechtrainer.ui;

import android.os.Bundle;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

/**
 * The speaking learning ui activity.
 */
public class SpeakingLearningUiActivity extends SentenceAssessmentUiActivity{

    private static final String TAG = "SP_ST SpkLearn";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Session live = Session.CurrentLiveSession;
        if (live == null){
            // With no live session, only a warning is logged and creation still continues.
            SpLog.w(TAG, "No live session object!");
        } else{
            int size = Session.CurrentLiveSession.getUserBranch().size();

            // The branch is filled only when it is empty, so re-creating the activity does not
            // append a second copy.
            if (size == 0) {
                fillSingularBranch(Session.CurrentLiveSession,
                        Session.CurrentLiveSession.SessionUnit.BranchedDialog.RootDeviceSideNode);

                size = Session.CurrentLiveSession.getUserBranch().size();
            }

            SpLog.d(getTag(), "Singular branch length is " + size);

        }

        // Runs after the branch is filled, so the parent's setup sees the complete branch.
        super.onCreate(savedInstanceState);
    }

    /**
     * Fill singular branch.
     *
     * @param session
     *            the session
     * @param deviceNode
     *            the device node
     */
    static void fillSingularBranch(Session session, DialogNodeDeviceSide deviceNode) {
        // A null next node ends that path of the walk.
        if (deviceNode != null) {
            for (DialogNodeUserSide option : deviceNode.UserOptions) {
                session.addUserDialogNodeScores(new UserDialogNodeScores(deviceNode, option, -1,
                        null, false));
                // The walk is depth-first, so each option's entry comes before the entries of
                // everything reached after it.
                fillSingularBranch(session, option.NextDeviceSide);
            }
        }
    }

}
