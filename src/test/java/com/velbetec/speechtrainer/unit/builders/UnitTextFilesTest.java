/*
 * Checks that Builder.readTextFromStorage picks the decoding from a leading byte order mark, drops
 * the mark and gives null for a missing file, and that StringsDownloadItem turns a Strings XML
 * document into id and text pairs.
 */
package com.velbetec.speechtrainer.unit.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnitTextFilesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the mark, then the text encoded in charset, into a fresh temporary file and reads it
	 * back through Builder by folder and name; an empty mark leaves the bytes unmarked.
	 */
	private String read(byte[] bom, String text, String charset) throws Exception {
		File file = folder.newFile();
		byte[] body = text.getBytes(charset);
		byte[] bytes = new byte[bom.length + body.length];
		System.arraycopy(bom, 0, bytes, 0, bom.length);
		System.arraycopy(body, 0, bytes, bom.length, body.length);
		Files.write(file.toPath(), bytes);
		return Builder.readTextFromStorage(file.getParent(), file.getName());
	}

	@Test
	public void byteOrderMarksChooseTheEncodingAndAreSkipped() throws Exception {
		// Accented Latin and Cyrillic letters make any decoding in the wrong charset change the
		// string.
		String text = "Ça va? Привет";
		assertEquals(text, read(new byte[0], text, "UTF-8"));
		assertEquals(text, read(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, text, "UTF-8"));
		assertEquals(text, read(new byte[] { (byte) 0xFE, (byte) 0xFF }, text, "UTF-16BE"));
		assertEquals(text, read(new byte[] { (byte) 0xFF, (byte) 0xFE }, text, "UTF-16LE"));
		// An empty file gives an empty string, not null.
		assertEquals("", read(new byte[0], "", "UTF-8"));
		assertEquals(null, Builder.readTextFromStorage(folder.getRoot().getPath(), "missing.xml"));
	}

	@Test
	public void stringsFileGivesIdAndText() {
		StringsDownloadItem item = new StringsDownloadItem();
		item.setDownloadResult("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Strings>\n"
				+ "<String id=\"1\">Hello, how are you?</String>\n<String id=\"12\">Fish &amp; chips</String>\n</Strings>");
		List<ResourceItemToDownload.Resource> strings = item.getResourcesValues();
		assertEquals(2, strings.size());
		assertEquals(1, strings.get(0).Id);
		assertEquals("Hello, how are you?", strings.get(0).Value);
		assertEquals(12, strings.get(1).Id);
		// The &amp; entity is decoded.
		assertEquals("Fish & chips", strings.get(1).Value);

		// A null download gives an empty list.
		item.setDownloadResult(null);
		assertTrue(item.getResourcesValues().isEmpty());
	}
}
