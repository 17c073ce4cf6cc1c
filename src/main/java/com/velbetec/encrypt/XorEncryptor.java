package com.velbetec.encrypt;

import java.io.File;

/*
 * Obfuscate files by XORing their bytes with a single byte and store as .spe1 file. 
 * Not the most secure encryption.
 */
class XorEncryptor implements FileEncryptor {
	@Override
	public boolean isEncryptedByThis(File file) {
		return getEncryptedFile(file).exists();
	}
	
	@Override
	public File getEncryptedFile(File file) {
		return file.getName().endsWith(".spe1")?file:new File(file.getAbsoluteFile().toString() + ".spe1");
	}

	@Override
	public void decryptBuffer(byte[] outBuffer, int offset, int read) {
		for (int i = offset; i<offset + read; i++) {
			outBuffer[i] ^= (byte)0xa3;
		}
	}

	@Override
	public void encryptBuffer(byte[] outBuffer, int offset, int read) {
		decryptBuffer(outBuffer, offset, read);
	}
}
