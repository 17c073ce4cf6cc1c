package com.velbetec.encrypt;

import java.io.File;

/*
 * Obfuscate files by XORing their bytes and store as .spe2 file. 
 * Key is simply sliding key, reapeting  
 */
class XorEncryptor2 implements FileEncryptor {
	// Placeholder key
	private static final int[] msKey =
		{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 }; 
	
	@Override
	public boolean isEncryptedByThis(File file) {
		return getEncryptedFile(file).exists();
	}
	
	@Override
	public File getEncryptedFile(File file) {
		return file.getName().endsWith(".spe2")?file:new File(file.getAbsoluteFile().toString() + ".spe2");
	}

	@Override
	public void decryptBuffer(byte[] outBuffer, int offset, int read) {
		for (int i = offset; i<offset + read; i++) {
			int keyIndex = (i - offset) % msKey.length;
			int toXor = msKey[keyIndex];
			outBuffer[i] ^= toXor;
		}
	}

	@Override
	public void encryptBuffer(byte[] outBuffer, int offset, int read) {
		decryptBuffer(outBuffer, offset, read);
	}
}
