package com.velbetec.speechtrainer.pools;

/**
 * An object that can be returned to a pool, when no one needs it anymore.
 */
public interface Poolable {
	/**
	 * Returns this object to its pool (if there is one).
	 */
	void release();
}
