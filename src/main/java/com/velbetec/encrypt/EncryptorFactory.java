/*
 * Picks the encryptor whose encrypted copy of a file exists, and falls back to a pass-through
 * encryptor when none does.
 */
package com.velbetec.encrypt;

import java.io.File;

public class EncryptorFactory {
	/**
	 * Order matters: when both copies exist, a .spe2 copy wins over a .spe1 copy.
	 */
	private static final FileEncryptor[] msEncryptors = new FileEncryptor [] { new XorEncryptor2(), new XorEncryptor() };
	private static final FileEncryptor msNullEncryptor = new NullEncryptor();
	
	public static FileEncryptor getEncryptorForFile(File file) {
		for (FileEncryptor encryptor: msEncryptors) {
			if (encryptor.isEncryptedByThis(file)) {
				return encryptor;
			}
		}
		
		return msNullEncryptor;
	}
}
