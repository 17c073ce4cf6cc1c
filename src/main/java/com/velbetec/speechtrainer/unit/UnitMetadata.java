/*
 * Describes one unit: id, name, type, level, poster image, size, free flag and sort order, built
 * from plain values, a copy, or a DOM element's attributes. Each constructor derives the numeric
 * level from the level text and the drawable id from that number. The two non-copy constructors
 * map the poster URL to a local file path under the metadata folder. Storage paths come from the
 * application config's storage path, and a unit counts as local when its per-id directory exists.
 * Equality and hashing use only Id.
 */
package com.velbetec.speechtrainer.unit;

import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;

import java.io.File;

import org.w3c.dom.Element;

public class UnitMetadata {
	/**
	 * Each level has a text and a number; calculateLevelNumber maps text to number
	 * case-insensitively and calculateLevelResId maps number to a drawable.
	 */
	public static final String LEVEL_NONE = "None";
	public static final int LEVEL_NONE_NUMBER = 0;
	public static final String LEVEL_BEGINNER = "Beginner";
	public static final int LEVEL_BEGINNER_NUMBER = 1;
	public static final String LEVEL_BASIC = "Basic";
	public static final int LEVEL_BASIC_NUMBER = 2;
	public static final String LEVEL_INTERMEDIATE = "Intermediate";
	public static final int LEVEL_INTERMEDIATE_NUMBER = 3;
	public static final String LEVEL_ADVANCE = "Advanced";
	public static final int LEVEL_ADVANCE_NUMBER = 4;

	private static final String TAG = "SP_ST UMD";


	public final long Id;
	public final String Name;
	public final String Type;
	public final String LevelText;
	public final int Level;
	public final String PosterImageUrl;
	public final String PosterImage;
	public final int UnitSize;
	public final boolean Free;
	public final int SortOrder;
	public final int LevelResourceId;
	
	public UnitMetadata(long id, String name, String posterUrl, String type, String levelText, 
			int unitSize, boolean free, int sortOrder) {
		Id = id;
		Name = name;
		Type = type;
		LevelText = levelText;
		Level = calculateLevelNumber(LevelText);
		PosterImageUrl = posterUrl;
		PosterImage = getFullPathForImage(posterUrl);
		UnitSize = unitSize;
		Free = free;
		SortOrder = sortOrder;
		LevelResourceId = calculateLevelResId(Level);
	}

    /**
     * Copies all fields but recomputes Level and LevelResourceId from LevelText, which yields the
     * same values as the source.
     */
    public UnitMetadata(UnitMetadata md) {
        Id = md.Id;
        Name = md.Name;
        Type = md.Type;
        LevelText = md.LevelText;
        Level = calculateLevelNumber(LevelText);
        PosterImageUrl = md.PosterImageUrl;
        PosterImage = md.PosterImage;
        UnitSize = md.UnitSize;
        Free = md.Free;
        SortOrder = md.SortOrder;
        LevelResourceId = calculateLevelResId(Level);
    }

	public UnitMetadata(Element node) {
		// A missing or non-numeric unitId makes Long.parseLong throw, while unitSize, isFree and
		// sortValue instead fall back to 0 or false through the helpers below.
		Id = Long.parseLong(node.getAttribute("unitId"));
		Name = node.getAttribute("name");
		Type = node.getAttribute("unitType");
		LevelText = node.getAttribute("level");
		UnitSize = parseInt(node, "unitSize");
		Free = parseBoolean(node, "isFree");
		SortOrder = parseInt(node, "sortValue");
		Level = calculateLevelNumber(LevelText);
		PosterImageUrl = node.getAttribute("thumbnailImageUrl");
		PosterImage = getFullPathForImage(PosterImageUrl);
		LevelResourceId = calculateLevelResId(Level);
	}

	public static String getUnitsMetadataFolderPath() {
		return TrainerApplication.getConfig().getStoragePath() + "units/Metadata/";
	}

    private static boolean parseBoolean(Element node, String attributeName) {
        boolean result = false;
        String attribute = node.getAttribute(attributeName);
        if (!TextUtils.isEmpty(attribute)) {
            // Only a case-insensitive "true" yields true; any other non-empty text gives false
            // without a warning.
            result = attribute.equalsIgnoreCase("true");
        } else {
            SpLog.w(TAG, "Could not locate attribute '" + attributeName + "'! Returning false value!");
        }

        return result;
    }

	private static int parseInt(Element node, String attributeName) {
		int result = 0;
        String attribute = node.getAttribute(attributeName);
		if (!TextUtils.isEmpty(attribute)) {
			// Non-empty but non-numeric text throws NumberFormatException here.
			result = Integer.parseInt(attribute);
		} else {
            SpLog.w(TAG, "Could not locate attribute '" + attributeName + "'! Returning 0 value!");
        }

		return result;
	}

	/**
	 * Keeps only the file name of an http or https URL, so a URL ending in /img/a.png becomes the
	 * metadata folder path plus a.png; other values pass through unchanged as file paths.
	 */
	private String getFullPathForImage(String url) {
		String result;
		if (url.toLowerCase().startsWith("http")) {
			int indexOfLastSlash = url.lastIndexOf('/');
			String filename;
			if (indexOfLastSlash > 0) {
				filename = url.substring(indexOfLastSlash + 1);
			} else {
				filename = url;
			}
			result = getUnitsMetadataFolderPath() + filename;
		} else {
			//assume full file system link
			result = url;
		}
		
		return result;
	}


	public static int calculateLevelResId(int level) {
		int resId;
		switch (level) {
			case UnitMetadata.LEVEL_NONE_NUMBER:
				resId = R.drawable.unit_level_none;
				break;
			case UnitMetadata.LEVEL_BEGINNER_NUMBER:
				resId = R.drawable.unit_level_beginner;
				break;
			case UnitMetadata.LEVEL_BASIC_NUMBER:
				resId = R.drawable.unit_level_basic;
				break;
			case UnitMetadata.LEVEL_INTERMEDIATE_NUMBER:
				resId = R.drawable.unit_level_intermediate;
				break;
			case UnitMetadata.LEVEL_ADVANCE_NUMBER:
				// Level 4 uses the hard drawable; any number outside 0 to 4 falls back to the none
				// drawable.
				resId = R.drawable.unit_level_hard;
				break;
			default:
				resId = R.drawable.unit_level_none;
				break;
		}
		return resId;
	}

	/**
	 * For example, "intermediate" gives 3 and any unknown text gives 0; a null level throws
	 * NullPointerException.
	 */
	public static int calculateLevelNumber(final String level) {
		int result;
		if (level.equalsIgnoreCase(LEVEL_BEGINNER)) {
			result = LEVEL_BEGINNER_NUMBER;
		}  else if (level.equalsIgnoreCase(LEVEL_BASIC)) {
				result = LEVEL_BASIC_NUMBER;
		} else if (level.equalsIgnoreCase(LEVEL_INTERMEDIATE)) {
			result = LEVEL_INTERMEDIATE_NUMBER;
		} else if (level.equalsIgnoreCase(LEVEL_ADVANCE)) {
			result = LEVEL_ADVANCE_NUMBER;
		} else {
			result = LEVEL_NONE_NUMBER;
		}

		return result;
	}


	/**
	 * For example, unit id 42 gives the storage path followed by units/42/.
	 */
	public static String calcualteUnitStoragePath(long unitId) {
		return TrainerApplication.getConfig().getStoragePath() + "units/" + unitId + "/";
	}


	public boolean isLocallyStoredUnit() {
		File localStorage = new File(calcualteUnitStoragePath(Id));
		return localStorage.exists() && localStorage.isDirectory();
	}


	public String getStoragePath() {
		// Units without a local directory resolve to the shared metadata folder.
		return isLocallyStoredUnit() ? calcualteUnitStoragePath(Id) : getUnitsMetadataFolderPath();
	}


	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof UnitMetadata) {
			UnitMetadata other = (UnitMetadata) o;
			if (other.Id == this.Id) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
        // Consistent with equals, since equal ids hash alike; an Id of Integer.MAX_VALUE + 1
        // hashes to 1, and negative ids give negative hashes.
        return (int) (Id % Integer.MAX_VALUE);
	}
}
