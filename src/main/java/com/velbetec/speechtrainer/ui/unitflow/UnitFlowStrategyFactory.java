/*
 * Keeps a static registry that maps each unit type string to the flow creator building that type's
 * chain of activity intents.
 */
package com.velbetec.speechtrainer.ui.unitflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class UnitFlowStrategyFactory {
	
	static private Map<String, ActivityFlowCreator> mUnitTypeToFlowStrategy =
	        new HashMap<String, ActivityFlowCreator>();
	
	public static ActivityFlowCreator getStrategy(final String unitType){
		// Returns null for a type that was never registered.
		return mUnitTypeToFlowStrategy.get(unitType);
	}
	
	public static void applyFlowStrategy(final String unitType, final ActivityFlowCreator createActivityFlowFromUnitParams){
		// Registering a type again replaces its earlier creator.
		mUnitTypeToFlowStrategy.put(unitType, createActivityFlowFromUnitParams);
	}
	public interface ActivityFlowCreator{
		public Intent constructNodes(long unitId, Context ctx);
		public Intent constructNodes(long unitId, Context ctx, Bundle extras);
	}
}
