package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.HashMap;

/**
 * A factory for {@link BuilderAlgorithm} objects. Retrieving the algorithm used to download the data
 * needed to instantiate the units is done using this factory.
 * The factory therefore provides methods for registering new builder algorithms and retrieving the algorithms
 * needed.
 */
public class AlgorithmsFactory {

	/**
	 * A stateless creator interface for the unit specific algorithms
	 */
	public static interface BuilderAlgorithmCreator {
		BuilderAlgorithm createAlgorithm(UnitMetadata md);
	}

	/**
	 * Keyed by unit type. Registering the same type again replaces the earlier creator.
	 */
	private static final HashMap<String, BuilderAlgorithmCreator> msBuilders = new HashMap<String, BuilderAlgorithmCreator>();

	/**
	 * Registers a unit builder algorithm for a specific type of unit
	 */
	public static void registerAlgorithm(String unitType,
			BuilderAlgorithmCreator algorithm) {
		msBuilders.put(unitType, algorithm);
	}
	
	/**
	 * Creates a unit builder algorithm object based on the given unit type
	 */
	public static BuilderAlgorithm getAlgorithm(UnitMetadata md) {
		// The metadata's Type must have been registered first. Each call asks the creator for a
		// new algorithm instance.
		return msBuilders.get(md.Type).createAlgorithm(md);
	}
	
	/**
	 * Gets the unit type of all algorithms registered
	 */
	public static String[] getUnitTypes(){
		// Order follows the HashMap and is not specified.
		return msBuilders.keySet().toArray(new String[]{});
	}
	
}
