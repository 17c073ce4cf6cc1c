/*
 * Contract for mapping a plain file to its encrypted copy and for transforming a buffer range in
 * place.
 */
package com.velbetec.encrypt;

import java.io.File;

public interface FileEncryptor {
	boolean isEncryptedByThis(File file);
	File getEncryptedFile(File fileName);
	void decryptBuffer(byte[] outBuffer, int offset, int read);
	void encryptBuffer(byte[] outBuffer, int offset, int read);
}
