/*
 * Encryptor for ".spe2" files whose buffer work runs in the JNI library. Encrypting uses the same
 * call as decrypting.
 */
package com.velbetec.encrypt;

import java.io.File;

/*
 * Decrypts .spe2 files in native code.
 * 
 * DONT CHANGE CLASS/PACKAGE NAME !!!!!!!! Works with native code
 */
class NativeXorEncryptor2 implements FileEncryptor {
	
	static {
		// Runs once when the class loads; if the library cannot be found, loading this class fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("decryptor_jni");
	}

	@Override
	public boolean isEncryptedByThis(File file) {
		return getEncryptedFile(file).exists();
	}
	
	@Override
	public File getEncryptedFile(File file) {
		return file.getName().endsWith(".spe2")?file:new File(file.getAbsoluteFile().toString() + ".spe2");
	}

	@Override
	public void decryptBuffer(byte[] a_Buffer, int a_Offset, int a_Read) {
		decryptBufferNative(a_Buffer, a_Offset, a_Read);
	}

	@Override
	public void encryptBuffer(byte[] a_outBuffer, int a_Offset, int a_Read) {
		decryptBuffer(a_outBuffer, a_Offset, a_Read);
	}
	
	private native void decryptBufferNative(byte[] a_Buffer, int a_Offset, int a_Read);
}
