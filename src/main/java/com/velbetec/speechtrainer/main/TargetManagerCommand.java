package com.velbetec.speechtrainer.main;

import android.app.Activity;
import android.content.Intent;

import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;

/**
 * This class holds a connection between a click on a button in the main menu
 * and the invocation of the right type of Learning Manager. 
 */
public class TargetManagerCommand {

	/** This intent can be filled with extras to be sent to the target activity */
	private final Intent mAction;
	/** The manager class that will be invoked */
	private final Class<?> mTargetClass;
	/** The ID of the button/action */ 
	private final int mActionId;
	/** The flow creator to use in order to invoke this **/
	private final UnitFlowStrategyFactory.ActivityFlowCreator mFlowCreator;
	
	
	/**
	 * The constructor that connects a class to a given action ID, using a regular flow
	 * 
	 * @param targetClass The target activity class to invoke
	 * @param actionId the activity ID that should be clicked in order to invoke the action
	 */
	public TargetManagerCommand(Class<?> targetClass, int actionId) {
		super();
		// A fresh empty Intent. Callers may add extras through getIntent before execute.
		mAction = new Intent();
		mTargetClass = targetClass;
		mActionId = actionId;
		mFlowCreator = null;
	}

	/**
	 * The constructor that associates an action ID with a given flow  
	 * 
	 * @param unitType The unit type whose flow to use
	 * @param actionId the activity ID that should be clicked in order to invoke the action
	 */
	public TargetManagerCommand(String unitType, int actionId) {
		super();
		// A null action marks a flow-based command. Both execute and getName rely on this.
		mAction = null;					// There is no associated action activity when using this command
		mTargetClass = null;
		mActionId = actionId;
		// execute and getName dereference this, so it must not be null for the given unit type.
		mFlowCreator = UnitFlowStrategyFactory.getStrategy(unitType);
	}
	
	
	/** Returns the intent to fire */
	public Intent getIntent() {
		return mAction;
	}
	
	/** Gets the action ID */
	public int getActionId() {
		return mActionId;
	}
	
	/**
	 * Start the target activity
	 * 
	 * @param mainActivity a reference to the main activity
	 */
	public void execute(Activity mainActivity) {
		if (mAction != null) {
			// Reuses the same Intent on every call, so extras added earlier are kept.
			mAction.setClass(mainActivity, mTargetClass);
			// Both paths use request code 1, which the main menu does not check.
			mainActivity.startActivityForResult(mAction, 1);
		} else {
			Intent action = mFlowCreator.constructNodes(0L, mainActivity);
			mainActivity.startActivityForResult(action, 1);
		}
	}

	/**
	 * Returns the class name that would be used to invoke the command 
	 * 
	 * @return the class name
	 */
	public String getName() {
		// Used for logging. It gives the target class, or else the flow creator's class.
		return mTargetClass != null ? mTargetClass.getName() : mFlowCreator.getClass().getName();
	}
	
}
