/*
 * Checks that the app's local HTTP file server decrypts encrypted media files and serves them with
 * a content type that follows the inner extension, while a plain file keeps its file URI. The
 * tests write files into the storage media folder and call serve to turn each file URI into a
 * loopback URI. They then fetch that URI with get, which returns the body and writes the content
 * type into a one-slot array. A raw socket is used to send a delayed HEAD request.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The local media file server: media files kept encrypted, served decrypted. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
	/**
	 * Decodes the body as UTF-8 and stores the Content-Type in type[0], so one call yields both;
	 * the finally block disconnects even when reading throws.
	 */
	private static String get(Uri uri, String[] type) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(uri.toString()).openConnection();
		try {
			type[0] = http.getContentType();
			return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			http.disconnect();
		}
	}

	/**
	 * Asks the running file server for the URI to fetch; the assertions below show that a name
	 * with an encrypted twin maps to a loopback address, and a plain file comes back as its own
	 * file URI.
	 */
	private static Uri serve(File file) {
		return TrainerApplication.getFileServer().getLuphabackHttpFileServerUriForUri(Uri.fromFile(file));
	}

	@Test
	public void unitVideoServedDecrypted() throws Exception {
		// signIn and download must come first, so that unit 101 is ready when retreiveReadyUnit is
		// called.
		ContentCatalogTest.signIn();
		UnitContentTest.download(101);
		SpeakingUnit unit = (SpeakingUnit) UnitsProvider.getInstance().retreiveReadyUnit(101);
		String[] type = { null };
		assertEquals("placeholder video: coffee shop dialog\n", get(unit.BranchedDialog.RootDeviceSideNode.NodeMedia.Video, type));
		assertEquals("video/mp4", type[0]);
	}

	@Test
	public void decryptionAndContentTypes() throws Exception {
		// Media files sit in the app's storage folder, once the start has put the units there
		assertTrue(AppHost.idleUntil(TrainerApplication.getIniter()::isInitializationDone, 20000));
		File folder = new File(TrainerApplication.getConfig().getStoragePath(), "media");
		folder.mkdirs();
		byte[] text = "sample media".getBytes(StandardCharsets.UTF_8);
		byte[] xored = text.clone();
		// Every byte is XORed with the same one-byte value, and the .spe1 files written from this
		// array are expected to come back as the original text.
		for (int i = 0; i < xored.length; i++) {
			xored[i] ^= (byte) 0xa3;
		}
		Files.write(new File(folder, "a.mp3.spe1").toPath(), xored);
		Files.write(new File(folder, "b.3gp.spe1").toPath(), xored);
		// XorEncryptor2's key in this build is a placeholder of zeros.
		Files.write(new File(folder, "c.png.spe2").toPath(), text);
		Files.write(new File(folder, "d.jpg").toPath(), text);

		String[] type = { null };
		// The request names "a.mp3" without the suffix; the server answers from "a.mp3.spe1", and
		// the type "audio/mpeg" follows from the "mp3" part.
		assertEquals("sample media", get(serve(new File(folder, "a.mp3")), type));
		assertEquals("audio/mpeg", type[0]);
		assertEquals("sample media", get(serve(new File(folder, "b.3gp")), type));
		assertEquals("video/3gpp", type[0]);
		assertEquals("sample media", get(serve(new File(folder, "c.png")), type));
		assertEquals("image/png", type[0]);
		// A plain file is used as it is.
		assertEquals(Uri.fromFile(new File(folder, "d.jpg")), serve(new File(folder, "d.jpg")));

		// HEAD answers the headers alone, and a request that arrives late is still answered.
		Uri uri = serve(new File(folder, "a.mp3"));
		// A raw socket lets the test choose the method and the moment the request is sent, which
		// HttpURLConnection does not.
		try (Socket socket = new Socket("127.0.0.1", uri.getPort())) {
			// The 300 ms pause before anything is written is the late arrival that the comment
			// above describes.
			Thread.sleep(300);
			OutputStream out = socket.getOutputStream();
			out.write(("HEAD " + uri.getPath() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			assertEquals("HTTP/1.1 200 OK", in.readLine());
			String contentLength = null;
			// Header lines are read up to the blank line that ends them; if the server closed
			// early, readLine would return null and the test would fail with an exception.
			for (String line; !(line = in.readLine()).isEmpty();) {
				if (line.startsWith("Content-Length")) {
					contentLength = line;
				}
			}
			// The HEAD reply is expected to carry no Content-Length line at all.
			assertNull(contentLength);
			assertTrue(socket.isConnected());
		}
	}
}
