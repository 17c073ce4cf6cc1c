/*
 * Checks that units downloaded through UnitsProvider come back as typed unit objects, that a unit
 * with a required file missing or an unknown type is neither returned nor kept on disk, and that
 * downloading still works after the app's storage folder is deleted. All tests share the LMS
 * content from AppHost.lms(), so mCatalog copies its unit list and restoreCatalog puts it back
 * after each test, keeping added units out of later tests. Each test signs in through
 * ContentCatalogTest before downloading, and the static download helper waits on UnitsProvider
 * until the downloads end.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloader.Downloader;
import com.velbetec.speechtrainer.edusoft.unit.GrammarUnit;
import com.velbetec.speechtrainer.edusoft.unit.IdiomUnit;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.WelcomeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.LmsContent;

/**
 * Each unit type as UnitsProvider reads it from its stored folder, and a unit that can not be read
 * being deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitContentTest {
	/**
	 * JUnit builds a new instance for each test, so this copy is taken before every test body; it
	 * is a separate list, so units added later do not change it.
	 */
	private final List<LmsContent.Unit> mCatalog = new ArrayList<>(AppHost.lms().content.units);

	@After
	public void restoreCatalog() {
		// Takes the same lock that unreadableUnitDeleted holds while adding units to the shared
		// list.
		synchronized (AppHost.lms().content) {
			AppHost.lms().content.units.clear();
			AppHost.lms().content.units.addAll(mCatalog);
		}
	}

	/** Downloads the units as the catalog does, and waits until the downloader is done with them. */
	static void download(long... ids) {
		// All downloads are started before the single wait below, so they can run side by side.
		for (long id : ids) {
			UnitsProvider.getInstance().downloadUnit(id);
		}
		// The wait ends once no id is still downloading, whether the unit was stored or dropped,
		// so passing here says nothing about success; unreadableUnitDeleted relies on this.
		assertTrue(AppHost.idleUntil(() -> {
			for (long id : ids) {
				if (UnitsProvider.getInstance().isUnitDownloading(id)) {
					return false;
				}
			}
			return true;
		}, 20000));
	}

	@Test
	public void eachTypeParsed() {
		ContentCatalogTest.signIn();
		download(101, 201, 301, 401);

		SpeakingUnit speaking = (SpeakingUnit) UnitsProvider.getInstance().retreiveReadyUnit(101);
		DialogNodeDeviceSide root = speaking.BranchedDialog.RootDeviceSideNode;
		// The first option leads to a node with two more options, while the second leads to a node
		// with none, which ends the dialog.
		assertEquals(2, root.UserOptions.length);
		assertEquals(2, root.UserOptions[0].NextDeviceSide.UserOptions.length);
		assertEquals(0, root.UserOptions[1].NextDeviceSide.UserOptions.length);
		// Nodes hold sentence ids; the text is looked up in StringsManager by unit id and sentence
		// id.
		assertEquals("A coffee, please.", StringsManager.getInstance().getString(101, root.UserOptions[0].UserSentenceId));
		// The video is only there as .spe1: the file server's address; the snapshot is a plain file.
		assertTrue(root.NodeMedia.Video.toString().startsWith("http://127.0.0.1:"));
		assertEquals("file", root.NodeMedia.StartImage.getScheme());
		assertEquals(2, speaking.Dialog.Subtitles.length);

		ListeningUnit listening = (ListeningUnit) UnitsProvider.getInstance().retreiveReadyUnit(201);
		assertEquals(4, listening.Dialog.Subtitles.length);
		assertFalse(listening.Dialog.DialogMedia.IsVideo);
		assertEquals(2, listening.Quiz.Questions.length);
		// Answers are string ids kept in file order; id 11 resolves through StringsManager as the
		// next line shows.
		assertEquals(List.of(11, 12, 13), new ArrayList<>(listening.Quiz.Questions[0].Answers));
		assertEquals("Tom", StringsManager.getInstance().getString(201, 11));

		GrammarUnit grammar = (GrammarUnit) UnitsProvider.getInstance().retreiveReadyUnit(301);
		assertEquals(2, grammar.Quiz.Questions.length);
		assertTrue(grammar.Dialog.DialogMedia.IsVideo);
		assertTrue(new File(grammar.topicPageLocation.getPath()).isFile());

		IdiomUnit idiom = (IdiomUnit) UnitsProvider.getInstance().retreiveReadyUnit(401);
		// An idiom unit has no quiz, so the field stays null.
		assertNull(idiom.Quiz);
		assertEquals(2, idiom.Dialog.Subtitles.length);

		// Unit 0 is read here without being downloaded, and its video is a local file.
		WelcomeUnit welcome = (WelcomeUnit) UnitsProvider.getInstance().retreiveReadyUnit(0);
		assertEquals("file", welcome.Dialog.DialogMedia.Video.getScheme());
		assertEquals(1, welcome.BranchedDialog.RootDeviceSideNode.UserOptions.length);
	}

	@Test
	public void unreadableUnitDeleted() throws Exception {
		synchronized (AppHost.lms().content) {
			List<LmsContent.Unit> units = AppHost.lms().content.units;
			// Units 901 to 904 each copy a sample folder minus one file; 905 uses the intact 201
			// folder but declares the type "Reading".
			units.add(new LmsContent.Unit(901, "No dialog", "Speaking", "Basic", true, 1, without("101", "InteractiveDialog.xml"), "start.jpg"));
			units.add(new LmsContent.Unit(902, "No quiz", "Listening", "Basic", true, 1, without("201", "Quiz.xml"), "dialog.jpg"));
			units.add(new LmsContent.Unit(903, "No listening", "Grammar", "Basic", true, 1, without("301", "Listen.xml"), "lesson.jpg"));
			units.add(new LmsContent.Unit(904, "No listening", "Idioms", "Basic", true, 1, without("401", "Listen.xml"), "idiom.jpg"));
			units.add(new LmsContent.Unit(905, "Unknown type", "Reading", "Basic", true, 1, new File(LmsContent.UNITS, "201"), "dialog.jpg"));
		}
		ContentCatalogTest.signIn();
		download(901, 902, 903, 904, 905);
		// A rejected unit must give null and also be gone from storage.
		for (long id = 901; id <= 905; id++) {
			assertNull(UnitsProvider.getInstance().retreiveReadyUnit(id));
			assertFalse(ContentCatalogTest.stored(id));
		}
	}

	@Test
	public void downloadAfterStorageRemoved() {
		ContentCatalogTest.signIn();
		// As when the storage card was changed: the app's folder is gone.
		Downloader.deleteFile(TrainerApplication.getConfig().getStoragePath());
		// The download has to recreate the deleted storage folder before it can store the unit.
		download(201);
		assertTrue(UnitsProvider.getInstance().retreiveReadyUnit(201) instanceof ListeningUnit);
	}

	/** A copy of a sample unit's folder without one of its files. */
	private static File without(String unit, String file) throws Exception {
		// A fresh temporary folder on each call, so tests never share copies.
		File copy = Files.createTempDirectory("unit").toFile();
		for (File f : new File(LmsContent.UNITS, unit).listFiles()) {
			if (!f.getName().equals(file)) {
				Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
			}
		}
		return copy;
	}
}
