package com.velbetec.speechtrainer.managers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

/* Runs the live session's dialog step by step.

   ===================  INTERNAL OPERATION ========================
   
   This class holds a single agent thread for each running session. When the agent thread starts,
   for each node of the dialog it does the following.
   1. Switch to UI thread, create a step manager and wait for it.
   2. Run the step manager's step, waiting for its result.
   3. After results were passed from the step manager, it adds the node scores to the session
   and moves to the next node.
   The switch to the UI thread is achieved using a "waiting" lock.
   
   ================================================================= */
public class SpeakingDialogFlowManager {

    private static final String TAG = "SP_ST SpeakingDialogFlowManager";
    protected final Unit mUnit;
    protected AudioInputWorker mAudioInputWorker;
    protected final DialogFlowUi mUi;
    // Total dialog steps, passed to each step manager.
    private final int mTotalStepsCount;
    
    private DialogStepManager mStepManager;

    private int mStepIndex = 1;
    
    private volatile boolean mFlowAlive = true;

    public SpeakingDialogFlowManager(final DialogFlowUi ui, final long unitId) {
        mUi = ui;
        mUnit = UnitsProvider.getInstance().retreiveReadyUnit(unitId);
        
        // Pre calculate the number of steps we will have, for UI.
        int totalCount = 1; // Adding the final node.
        DialogNodeDeviceSide node = Session.CurrentLiveSessionDeviceNode;

        while (node != null) {
            totalCount++;
            
            if (node.UserOptions == null || node.UserOptions.length <= 0)
            	node = null;
            else
            	node = node.UserOptions[0].NextDeviceSide;
        }
        
        mTotalStepsCount = totalCount;
}

    public void startFlow() {
    	mFlowAlive = true;
    	mAudioInputWorker = TrainerApplication.getAudioInput();
        
        final Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (Session.CurrentLiveSessionDeviceNode != null && mFlowAlive) {
                    final Object waiter = new Object();
                    synchronized (waiter) {
                        mUi.runForMe(new Runnable() {  // Switch to ui thread...
							@Override
                            public void run() {
                                mStepManager = createStepManager(mTotalStepsCount, mStepIndex);
                                synchronized (waiter) { waiter.notifyAll(); }
                            }
                        });
                        // Wait for initialization done signal from Ui.
                        try {
                            waiter.wait(); // Waiting for step manager
                        }
                        catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    final UserDialogNodeScores stepScores = mStepManager.doStep();
                    
                    if (mStepManager.isSkipped()) {
                    	// User has passed this step with "Skip" :)
                    	SpLog.i(TAG, "User pressed Skip!");
                    }
                    
                    if (stepScores == null || mStepManager.isCanceled()) {
                    	// End of session!
                    	// No scores on a final node (no user options) ends the flow normally,
                    	// anything else ends it as failed.
                    	if (stepScores != null || 
                    			Session.CurrentLiveSessionDeviceNode == null || 
                    				(Session.CurrentLiveSessionDeviceNode.UserOptions != null && 
                    				Session.CurrentLiveSessionDeviceNode.UserOptions.length != 0)) {
                        	Session.CurrentLiveSessionDeviceNode = null;
                    		mUi.doneFlow(true);
                    	} else {
							++mStepIndex;
	                        Session.CurrentLiveSessionDeviceNode = null;
                    		mUi.doneFlow(false);
                    	}
                    }
                    else {
                    
                        Session.CurrentLiveSession.addUserDialogNodeScores(stepScores);
                        
                        ++mStepIndex;
                        
                        // Moving to the next node
                        Session.CurrentLiveSessionDeviceNode = getNextDialogDeviceNode(stepScores);

                        // 1-second delay before moving to next step.
                        try {
                            Thread.sleep(1000);
                        }
                        catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                        if (Session.CurrentLiveSessionDeviceNode == null || !mFlowAlive) {
                            // last step was done -- log it
                            SpLog.i(TAG, "No more steps left in session.");
                            mUi.doneFlow(!mFlowAlive);
                        }
                        else {
                        	SpLog.i(TAG, "Moving to next session step.");
                        }
                    }
                }

				closeAudioThread();
            }
        };
        
        thread.start();
    }

    public void cancelFlow() {
    	mFlowAlive = false;
        SpLog.d(TAG, "**************   Cancel flow requested ********************");
        if (mStepManager != null)
        	mStepManager.endManager();
        
    	closeAudioThread();
    }

    private void closeAudioThread() {
		if (mAudioInputWorker != null)
			mAudioInputWorker.stopQueue();
    }
    
    protected InteractiveDialogStepManager createStepManager(final int totalStepsCount,
        final int stepIndex) {
        return new InteractiveDialogStepManager(mUnit, mUi, mAudioInputWorker, 
        		Session.CurrentLiveSessionDeviceNode, 
        		Session.CurrentLiveSession.getSessionStoragePath(), mTotalStepsCount, mStepIndex);
    }

    protected DialogNodeDeviceSide getNextDialogDeviceNode(UserDialogNodeScores stepScores) {
        return stepScores.UserNode.NextDeviceSide;
    }
}
