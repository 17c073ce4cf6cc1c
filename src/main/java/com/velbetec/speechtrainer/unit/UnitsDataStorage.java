/*
 * Supplies metadata of all stored units and the current metadata version.
 */
package com.velbetec.speechtrainer.unit;

public interface UnitsDataStorage {
	public UnitMetadata [] getAllUnitsMetadata();
	public String getCurrentMetadataVersion();
}
