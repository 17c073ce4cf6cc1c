/*
 * Serves local files over a minimal HTTP/1.1 exchange on one accepted socket and restores the
 * stored bytes on the fly. For each request, run calls getFileToStream to parse a GET or HEAD line
 * and check its path. It then calls getActualFileAndInitDecryptor to choose the on-disk file and
 * its encryptor, fills in the header template and, for GET, calls sendFile to stream the decrypted
 * bytes. The encryptor is kept in mDecryptor, so it must be set before sendFile runs. Any
 * IOException, including a read timeout or a rejected path, ends the loop and closes the socket.
 */
package com.velbetec.fileserver;

import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.encrypt.EncryptorFactory;
import com.velbetec.encrypt.FileEncryptor;
import com.velbetec.speechtrainer.TrainerApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * This code runs on separate thread and is responsible for handling request on socket
 * The sequence is this:
 * 		- Read request . It should appear in form "GET /my/file/path HTTP/1.0" (or HEAD) including CRLF at the end.
 * 			Only a path inside the app's storage folder is served; for any other the connection is closed.
 * 		- Send back header as in HEADER string
 * 			This emulates any HTTP server...
 * 		- Send file to socket, decrypting it on the fly (the file is only encrypted and not temp file is created)
 */
public class FileProviderSocketHandler extends Thread {
	private static final String TAG = "SP_ST FSvrHndlr";
	
	/**
	 * Placeholder tokens in HEADER, swapped for real values with String.replace before sending.
	 */
	private static final String FILE_RANDOM_ID = "%media_file_guid%";
	private static final String FILE_CREATION_DATE = "%creation_date%";
	private static final String CURRENT_DATE = "%current_date%";
	private static final String CONTENT_LENGTH = "%media_file_length%";
	private static final String CONTENT_TYPE = "%content_type%";
	
	/**
	 * Content-Length is added as a whole line only for GET; for HEAD this token is replaced by
	 * nothing.
	 */
	private static final String CONTENT_LENGTH_HEADER = "%content_header_line%";
	private static final String CONTENT_LENGTH_HEADER_LINE =
			"Content-Length: " + CONTENT_LENGTH + "\r\n";
	
	private static final String HEADER =
			"HTTP/1.1 200 OK\r\n" +
			"Date: " + CURRENT_DATE + "\r\n" +
			"Server: VelbeTec_File_Server_v1.0\r\n" +
			"Last-Modified: " + FILE_CREATION_DATE + "\r\n" +
			"ETag: \"" + FILE_RANDOM_ID + "\"\r\n" +
			"Accept-Ranges: bytes\r\n" +
			CONTENT_LENGTH_HEADER +
			"Keep-Alive: timeout=5, max=100\r\n" +
			"Connection: Keep-Alive\r\n" +
			"Content-Type: " + CONTENT_TYPE + "\r\n\r\n";
			
	/**
	 * The path is group 1; the greedy match runs to the last whitespace before HTTP, so a path
	 * containing spaces stays whole.
	 */
	private static final Pattern msRemoteFileRequest = Pattern.compile("GET\\s+(.+)\\s+HTTP/\\d+.\\d+");
	private static final Pattern msRemoteFileRequestJustHeaders = Pattern.compile("HEAD\\s+(.+)\\s+HTTP/\\d+.\\d+");

	private final Socket mSocket;
	private FileEncryptor mDecryptor;
	
	public FileProviderSocketHandler(Socket socket) {
		mSocket = socket;
	}

	@Override
	public void run() {
		super.run();
		
		FileRequestDetails fileToStream = null ;
		File actualFileToStream = null;

		try {
			// Wait up to 20 seconds on reads
			mSocket.setSoTimeout(20000);
			
			// Requests arrive in sequence. After sending a file we wait
			// for the next request until the other side closes the connection.
			while (true) {
				// Get a request
			    fileToStream = getFileToStream(mSocket.getInputStream());
			
				// Null means no GET or HEAD line arrived before the blank line or the end of the
				// stream, so the connection is finished.
				if (fileToStream != null) {
					// For a request of a.mp4 when a.mp4.spe2 exists, this returns the .spe2 file
					// and sets mDecryptor to the .spe2 encryptor.
					actualFileToStream = getActualFileAndInitDecryptor(fileToStream.FileToStream);
				
					// And send header
					String headerToSend = HEADER.
							replace(FILE_CREATION_DATE, getDateTimeString(actualFileToStream.lastModified())).
							replace(CURRENT_DATE, getDateTimeString(System.currentTimeMillis())).
							replace(CONTENT_TYPE, getFileType(actualFileToStream)).
							replace(FILE_RANDOM_ID, UUID.randomUUID().toString()); 
					
					if (fileToStream.JustHeaders) {
						headerToSend = headerToSend.replace(CONTENT_LENGTH_HEADER, "");
					} else {
						// The line must be inserted before CONTENT_LENGTH is replaced, because the
						// token exists only inside that line; a 1048576-byte file yields
						// "Content-Length: 1048576". The on-disk length is right because
						// decryption changes bytes in place without changing how many there are.
						headerToSend = headerToSend.replace(CONTENT_LENGTH_HEADER, CONTENT_LENGTH_HEADER_LINE).
								replace(CONTENT_LENGTH, Long.toString(actualFileToStream.length()));
						}
					
					SpLog.d(TAG, "About to send HTTP response:\n" + headerToSend);
					
					sendBytes(mSocket.getOutputStream(), headerToSend.getBytes());
					
					if (!fileToStream.JustHeaders) {
						InputStream inputFile = new FileInputStream(actualFileToStream);
						sendFile(mSocket.getOutputStream(), inputFile);
					}
				} else {
					SpLog.d(TAG, "Other side closed the connection!");
					break;
				}
			}
		} catch (IOException ex) {
			SpLog.exception(TAG, ex);
		} finally {
			if (fileToStream != null) {
				SpLog.d(TAG, "Closing connection for %s", actualFileToStream.getAbsoluteFile().toString());
			} else {
				SpLog.w(TAG, "No file to stream! Exiting!");
			}
			
			try {
				// With linger on, close blocks for up to 10 seconds while queued response bytes
				// are still delivered.
				mSocket.setSoLinger(true, 10000);
				Thread.sleep(1500);
				mSocket.close();
			} catch (IOException ex) {
				SpLog.exception(TAG, ex);
			} catch (InterruptedException ex) {
				SpLog.exception(TAG, ex);
			}
		}
	}

	/**
	 * With no .spe2 or .spe1 copy on disk, the pass-through encryptor is chosen and the requested
	 * path is streamed unchanged.
	 */
	private File getActualFileAndInitDecryptor(File fileToStream) throws FileNotFoundException {
		mDecryptor = EncryptorFactory.getEncryptorForFile(fileToStream);
		File actualFile = mDecryptor.getEncryptedFile(fileToStream);
		
		SpLog.d(TAG, "Will use %s for decrypting file %s", mDecryptor.getClass().getName(), actualFile.getAbsoluteFile().toString());
		
		return actualFile;
	}

	private CharSequence getDateTimeString(long time) {
		return new Date(time).toGMTString();
	}

	/**
	 * Matching uses contains, so "a.mp4.spe2" still maps to video/mp4; any other name gets
	 * "video/" plus its last extension, for example "clip.avi" gives "video/avi".
	 */
	private String getFileType(File fileToStream) {
		String name = fileToStream.getName().toLowerCase();
		
		return name.contains(".mp4")?"video/mp4":
			name.contains(".3gp")?"video/3gpp":
			name.contains(".mp3")?"audio/mpeg":
			name.contains(".png")?"image/png":
			name.contains(".jpg")?"image/jpeg":
			"video/" + fileToStream.getName().substring(name.lastIndexOf('.') + 1);
	}

	private void sendFile(OutputStream out, InputStream fileStream) throws IOException {
		try {
			int totalSent = 0;
			int read;
			// The size should stay a multiple of the 32-entry .spe2 key: that encryptor restarts
			// its key on each call, and 4096 = 128 × 32 keeps the key aligned with the file
			// position when reads return full buffers.
			byte[] buffer = new byte[4096];
			while ((read = fileStream.read(buffer, 0 , buffer.length)) > 0) {
				mDecryptor.decryptBuffer(buffer, 0, read);
				out.write(buffer, 0, read);
				out.flush();
				totalSent += read;
				SpLog.d(TAG, "Sent " + read + " total " + totalSent);
			}
			SpLog.d(TAG, "File stream. Sent " + totalSent);
		} finally {
			fileStream.close();
		}
	}

	private void sendBytes(OutputStream out, byte[] bytes) throws IOException {
		out.write(bytes, 0, bytes.length);
		out.flush();
		SpLog.d(TAG, "Header sent");
	}
	
	/**
	 * Returns the last GET or HEAD line seen, or null; other header lines are only logged.
	 */
	private FileRequestDetails getFileToStream(InputStream in) throws IOException {
		DataInputStream reader = new DataInputStream(in);
		FileRequestDetails frd = null;
		
		String currentLine;
		
		// Reads the request up to the empty line that ends its header, waiting for it to arrive.
		while ((currentLine = reader.readLine()) != null && currentLine.length() > 0) {
			
			SpLog.d(TAG, "Got HTTP request: '%s'", currentLine);
			
			if (!TextUtils.isEmpty(currentLine)) {
				Matcher m = msRemoteFileRequest.matcher(currentLine);
				if (m.find()) { 
					String filePath = m.group(1);
					SpLog.i(TAG, "Got a request to stream '%s'. Loading file.", filePath);
					
					frd = new FileRequestDetails(false, new File(filePath));
				} else {
					m = msRemoteFileRequestJustHeaders.matcher(currentLine);
					if (m.find()) { 
						String filePath = m.group(1);
						SpLog.i(TAG, "Got a request to HEAD '%s'. Loading file.", filePath);
						
						frd = new FileRequestDetails(true, new File(filePath));
					}
				}
			}
		}
		
		// Canonical paths resolve ".." and links before the prefix test. The appended separator
		// rejects the storage folder itself and any sibling sharing its name prefix, such as
		// "/store2" against "/store".
		if (frd != null && !frd.FileToStream.getCanonicalPath().startsWith(new File(TrainerApplication.getConfig().getStoragePath()).getCanonicalPath() + File.separator)) {
			throw new FileNotFoundException("Not a media file: " + frd.FileToStream);
		}
		return frd;
	}
	
	/**
	 * JustHeaders is true for HEAD, and FileToStream is the requested path before any encrypted
	 * suffix is added.
	 */
	private static class FileRequestDetails {
		public final boolean JustHeaders;
		public final File FileToStream;
		
		public FileRequestDetails(boolean justHeaders, File fileToStream) {
			super();
			JustHeaders = justHeaders;
			FileToStream = fileToStream;
		}
	}
	
}
