/*
 * Keeps unit string resources in memory, keyed by unit id and resource id. Strings arrive one at a
 * time through onStringResourceAvailable, screens read them with getString, and
 * releaseResourcesOfUnit drops every string of one unit. All three methods synchronize on the
 * single shared instance, so a string can be delivered on one thread and looked up on another.
 */
package com.velbetec.speechtrainer.strings;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.downloader.OnResourceAvailableListner;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.ArrayList;
import java.util.HashMap;

public class StringsManager implements OnResourceAvailableListner {
	
//index by id:
	private final HashMap<ResourceKey, String> mDefaultStrings = new HashMap<ResourceKey, String>();
	

    private static final String TAG = "SP_ST RES";
	
	private static final StringsManager msInstance = new StringsManager();
	public static StringsManager getInstance() { return msInstance; }
	
	private static class ResourceKey {
		private final long mUnitId;
		private final int mResourceId;
		public ResourceKey(long unitId, int resourceId) { 
			mUnitId = unitId;
			mResourceId = resourceId;
		}
		public boolean isOfUnit(long unitId) { return (mUnitId == unitId); }
		//hashCode and equality functions for collections usage
		@Override public int hashCode() {
			// For example, unit 512 and resource 3 give (512 >> 8) + 3 = 5, and every unit below
			// 256 shifts to 0. Keys whose hashes collide are still told apart by equals.
			return ((int)((mUnitId >> 8) + mResourceId));
		}
		@Override public boolean equals(Object someObject) {
			boolean retVal = false;
			if (someObject instanceof ResourceKey) {
				ResourceKey otherResourceKey = (ResourceKey)someObject;
				retVal = ((otherResourceKey.mResourceId == mResourceId) && 
						  (otherResourceKey.mUnitId == mUnitId));
			}
			
			return retVal;
		}
	}
	
	private StringsManager() {
	}
	
	public synchronized String getString(long unitId, int stringId) {
		// A missing string is only logged; the caller gets null back.
		String retVal = mDefaultStrings.get(new ResourceKey(unitId, stringId));
		if (retVal == null) {
			SpLog.w(TAG, "String ID " + stringId + " in unit " + unitId + " does not exist!");
		}
		
		return retVal;
	}
	
	
	@Override
	public synchronized void onStringResourceAvailable(long unitId, int resourceId, String resourceValue) {
		// A second delivery for the same unit and resource replaces the earlier value.
		mDefaultStrings.put(new ResourceKey(unitId, resourceId), resourceValue);
	}

	public synchronized void releaseResourcesOfUnit(UnitMetadata md) {
		// Keys are collected first and removed in a second loop, because removing from the map
		// while iterating its key set would throw ConcurrentModificationException.
		ArrayList<ResourceKey> keysToDelete = new ArrayList<ResourceKey>();
		for (ResourceKey aKey : mDefaultStrings.keySet()) {
			if (aKey.isOfUnit(md.Id)) {
				keysToDelete.add(aKey);
			}
		}
		for (ResourceKey aKey : keysToDelete) {
			mDefaultStrings.remove(aKey);
		}
	}
}
