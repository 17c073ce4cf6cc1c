/*
 * Pass-through encryptor, used by the factory as its last resort: it claims every file, maps each
 * file to itself and leaves buffers unchanged.
 */
package com.velbetec.encrypt;

import java.io.File;

class NullEncryptor implements FileEncryptor {
	@Override
	public boolean isEncryptedByThis(File file) {
		return true;
	}

	@Override
	public File getEncryptedFile(File file) {
		return file;
	}

	@Override
	public void decryptBuffer(byte[] outBuffer, int offset, int read) {
	}

	@Override
	public void encryptBuffer(byte[] outBuffer, int offset, int read) {
		decryptBuffer(outBuffer, offset, read);
	}

}
