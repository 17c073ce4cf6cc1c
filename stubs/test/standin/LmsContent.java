/*
 * Stand-in for the LMS's content calls: the units list (UnitsMetadataList), a unit's address
 * (UnitDownloadUrl), the unit zips and posters by plain GET, and ClientProgressReport. Each unit is
 * a folder of plain files (stubs/test/units/<folder>/) that it zips when asked; a unit's size is
 * the size of that zip. Only free units are handed out: a unit that is not free is refused as not
 * licensed (15), as the licence stand-in grants nothing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LmsContent {
	/** Where the sample units' folders are, from the project's root (the tests' working folder). */
	public static final File UNITS = new File("stubs/test/units");

	/** One unit of the catalog. */
	public static class Unit {
		public final long id;
		public final String name;
		public final String type;
		public final String level;
		public final boolean free;
		public final int sortValue;
		/** The folder of plain files the unit's zip is made of. */
		public final File folder;
		/** The file in the folder served as the unit's poster. */
		public final String poster;

		public Unit(long id, String name, String type, String level, boolean free, int sortValue, File folder, String poster) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.level = level;
			this.free = free;
			this.sortValue = sortValue;
			this.folder = folder;
			this.poster = poster;
		}
	}

	/** A ClientProgressReport received: the user of its session and the report's JSON text. */
	public static class Report {
		public final String user;
		public final String json;

		Report(String user, String json) {
			this.user = user;
			this.json = json;
		}
	}

	private final LmsStandIn mLms;
	/** The catalog; a test that changes it raises the stand-in's metadataVersion. */
	public final List<Unit> units = new ArrayList<>();
	public final List<Report> reports = new ArrayList<>();

	private LmsContent(LmsStandIn lms) {
		mLms = lms;
		// For each type, one free unit and one that is not free, made of the same sample folder.
		units.add(new Unit(101, "Ordering Coffee", "Speaking", "Beginner", true, 1, new File(UNITS, "101"), "start.jpg"));
		units.add(new Unit(102, "At the Hotel", "Speaking", "Basic", false, 1, new File(UNITS, "101"), "native.jpg"));
		units.add(new Unit(201, "A Phone Call", "Listening", "Beginner", true, 1, new File(UNITS, "201"), "dialog.jpg"));
		units.add(new Unit(202, "At the Airport", "Listening", "Intermediate", false, 1, new File(UNITS, "201"), "dialog.jpg"));
		units.add(new Unit(301, "Present Simple", "Grammar", "Beginner", true, 1, new File(UNITS, "301"), "lesson.jpg"));
		units.add(new Unit(302, "Past Simple – Verbs", "Grammar", "Basic", false, 1, new File(UNITS, "301"), "lesson.jpg"));
		units.add(new Unit(401, "Break the Ice", "Idioms", "Basic", true, 1, new File(UNITS, "401"), "idiom.jpg"));
		units.add(new Unit(402, "Piece of Cake", "Idioms", "Advanced", false, 1, new File(UNITS, "401"), "idiom.jpg"));
	}

	/** Adds the content calls to the stand-in. */
	public static LmsContent install(LmsStandIn lms) {
		LmsContent content = new LmsContent(lms);
		lms.methods.put("UnitsMetadataList", (put, p) -> content.unitsList(p));
		lms.methods.put("UnitDownloadUrl", (put, p) -> content.unitUrl(p));
		lms.methods.put("ClientProgressReport", (put, p) -> content.progressReport(p));
		return content;
	}

	public synchronized Unit unit(long id) {
		for (Unit unit : units) {
			if (unit.id == id) {
				return unit;
			}
		}
		return null;
	}

	public static String zipPath(long id) {
		return "/units/SP_UNIT_" + id + ".zip";
	}

	public static String posterPath(long id) {
		return "/units/posters/poster_" + id + ".jpg";
	}

	private synchronized String unitsList(Map<String, String> p) {
		if (mLms.sessionUser(p.get("session_id")) == null) {
			return LmsStandIn.response(12, "");
		}
		StringBuilder xml = new StringBuilder("<Units>");
		for (Unit unit : units) {
			// The pages are (re)made for the units listed, so the zips and posters follow the list.
			mLms.pages.put(zipPath(unit.id), exchange -> sendZip(exchange, unit));
			mLms.pages.put(posterPath(unit.id), exchange -> sendFile(exchange, new File(unit.folder, unit.poster)));
			xml.append("<UnitMetadata unitId=\"").append(unit.id)
					.append("\" name=\"").append(LmsStandIn.escape(unit.name))
					.append("\" unitType=\"").append(unit.type)
					.append("\" level=\"").append(unit.level)
					.append("\" unitSize=\"").append(zip(unit.folder).length)
					.append("\" isFree=\"").append(unit.free)
					.append("\" sortValue=\"").append(unit.sortValue)
					.append("\" thumbnailImageUrl=\"").append(mLms.address()).append(posterPath(unit.id))
					.append("\"/>");
		}
		return LmsStandIn.response(0, LmsStandIn.element("MetadataListXml", xml.append("</Units>").toString()));
	}

	private synchronized String unitUrl(Map<String, String> p) {
		if (mLms.sessionUser(p.get("session_id")) == null) {
			return LmsStandIn.response(12, "");
		}
		Unit unit;
		try {
			unit = unit(Long.parseLong(LmsStandIn.nz(p.get("unit_id"))));
		} catch (NumberFormatException e) {
			unit = null;
		}
		if (unit == null) {
			return LmsStandIn.response(10, "");
		}
		if (!unit.free) {
			return LmsStandIn.response(15, "");
		}
		return LmsStandIn.response(0, LmsStandIn.element("Url", mLms.address() + zipPath(unit.id)));
	}

	private synchronized String progressReport(Map<String, String> p) {
		String user = mLms.sessionUser(p.get("session_id"));
		if (user == null) {
			return LmsStandIn.response(12, "");
		}
		if (p.get("report") == null) {
			return LmsStandIn.response(2, "");
		}
		reports.add(new Report(user, p.get("report")));
		return LmsStandIn.response(0, "");
	}

	/** The unit's folder as a zip, its plain files at the zip's root. */
	public static byte[] zip(File folder) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				File[] files = folder.listFiles(File::isFile);
				Arrays.sort(files);
				for (File file : files) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					zip.write(Files.readAllBytes(file.toPath()));
					zip.closeEntry();
				}
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sendZip(HttpExchange exchange, Unit unit) throws IOException {
		LmsStandIn.send(exchange, 200, "application/zip", zip(unit.folder));
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			LmsStandIn.send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
		} else {
			LmsStandIn.send(exchange, 404, "text/plain", "Not found".getBytes());
		}
	}
}
