/*
 * Holds the record of one played material step, meaning its timing, material identity,
 * type-dependent info, result and screenshot, and turns it into one row of an 11-column
 * comma-separated log whose header comes from getHeading. importFrom fills the material fields
 * from a Material and chooses what goes into the info column by material type; timing, offset,
 * result and image are set through setters. toString writes the fields in the header's order and
 * escapes commas and line breaks in the name, info and result fields so each entry stays one CSV
 * row; unescape reverses that escaping.
 */
package com.jalririx.playback;

import com.jalririx.playback.dao.Material;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class PlaybackLogEntry implements Serializable{
	public String getMaterialRid() {
		return materialRid;
	}

	public void setMaterialRid(String materialRid) {
		this.materialRid = materialRid;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public int getMaterialType() {
		return materialType;
	}

	public void setMaterialType(int materialType) {
		this.materialType = materialType;
	}

	public String getMaterialInfo() {
		return materialInfo;
	}

	public void setMaterialInfo(String extra) {
		this.materialInfo = extra;
	}

	public long getStartTimeMs() {
		return startTimeMs;
	}

	public void setStartTimeMs(long startTimeMs) {
		this.startTimeMs = startTimeMs;
	}

	public long getEndTimeMs() {
		return endTimeMs;
	}

	public void setEndTimeMs(long endTimeMs) {
		this.endTimeMs = endTimeMs;
	}

	public long getOffset() {
		return offset;
	}

    public void setOffset(long offset) {
        this.offset = offset;
    }

	public String getResult() {
		return result;
	}

	public void setResult(String s) {
		this.result = s;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setSubType(int i) {
        subType = i;
    }

    public String getAppliedAssetRid() {
        return appliedAssetRid;
    }

    public void setAppliedAssetRid(String appliedAssetRid) {
        this.appliedAssetRid = appliedAssetRid;
    }

    /**
     * Start and end are epoch milliseconds printed in UTC; their difference becomes the Duration
     * column.
     */
    private long startTimeMs;
	private long endTimeMs;
	private long offset;
	private String materialRid;
	private String materialName;
	private int materialType;
	private String appliedAssetRid;
	/**
	 * Written after the type code in the Type column; importFrom sets it from the OCR option for
	 * type 1 and from the option for type 3.
	 */
	private int subType;
	private String materialInfo;
	private String result;
	private String image;
	/**
	 * Column separator; in the name, info and result columns it is escaped as %2c.
	 */
	static public final String delimiter = ",";
	static public final String inline_delimiter1 = ";";
	static public final String inline_delimiter2 = "@";

    /**
     * Types 0 and 2 give a duration or timeout with "s" appended, type 1 the image file name, type
     * 3 the option, types 4 and 5 the content, and type 6 the escaped content with the extra in
     * parentheses; any other type leaves materialInfo as it was.
     */
    public void importFrom(Material material) {
        this.materialRid = material.getRid();
        this.materialName = material.getName();
        this.materialType = material.getMaterialType();
        this.appliedAssetRid = material.getAppliedAsset() == null? null : material.getAppliedAsset().getRid();
        switch (materialType) {
            case 0:
                this.materialInfo = material.getDuration() + "s";
                break;
            case 1:
                // The applied asset's image is used when one is set, and the preview image is
                // chosen over the content while in preview mode.
                Material m = material.getAppliedAsset() == null? material : material.getAppliedAsset();
                this.materialInfo = getFileName(m.isPreviewMode() ? m.getPreviewImgPath() : m.getContent());
                this.subType = material.getOptionImgRecognitionOcr();
                break;
            case 2:
                this.materialInfo = material.getTimeout() + "s";
                break;
            case 3:
                this.materialInfo = material.getOption() + "";
                this.subType = material.getOption();
                break;
            case 4:
                this.materialInfo = material.getContent();
                break;
            case 5:
                this.materialInfo = material.getContent();
                break;
            case 6:
                this.materialInfo = emptyIfNull(material.getContent(), true) + "(" + material.getExtra() + ")";
                break;
        }
    }

    private String getFileName(String filePath) {
        // A null or empty path gives null, which toString writes as an empty column.
        return filePath == null || filePath.length() == 0 ? null : new File(filePath).getName();
    }

    public String toString() {
        //*v1a: time_stamp_offset, START_TS_MILLISECOND, END_TS_MILLISECOND, DURATION, ASSET_RID, TYPE, NAME, INFO, RESULT, SCREEN_SHOT, APPLIED_ASSET_RID
        String line = String.valueOf(offset) + delimiter + formatTime(startTimeMs) + delimiter +
                formatTimeShort(endTimeMs) + delimiter + formatDuration(endTimeMs - startTimeMs) + delimiter;
        line += materialRid + delimiter;
        // Type 100 writes asterisks instead of a looked-up name.
        line += (materialType == 100 ? "******" : PlaybackCtx.getInstance().getName(materialType)) + inline_delimiter2 + materialType + inline_delimiter2 + subType;
        line += delimiter + emptyIfNull(materialName, true);
        line += delimiter + emptyIfNull(materialInfo, true);
        line += delimiter + emptyIfNull(result, true);
        // Screenshot and applied-asset rid are written without escaping.
        line += delimiter + emptyIfNull(image, false);
        line += delimiter + emptyIfNull(appliedAssetRid, false);
        return line;
    }

    public String emptyIfNull(String s, boolean csv) {
        if (s == null) s = "";
        // Null becomes empty; with csv true, commas, LF and CR become %2c, %0a and %0d, e.g.
        // "a,b\nc" becomes "a%2cb%0ac".
        return csv? s.replaceAll(Pattern.quote(","), "%2c").replaceAll("\n", "%0a").replaceAll("\r", "%0d") : s;
    }

    private String formatDuration(long milliseconds) {
        // Pads to at least three digits, e.g. 7 ms gives "007", while 1234 stays "1234".
        return String.format("%03d", milliseconds);
    }

    static public String formatTime(long ts) {
        // A new formatter is made on each call, and its output is in UTC, e.g. epoch 0 gives
        // "01/01/1970 00:00:00.000".
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(ts);
    }

    static public String unescape(String s) {
        // Undoes emptyIfNull's escaping; null comes back as null.
        return (s == null)? s : s.replaceAll("%2c", ",").replaceAll("%0a", "\n").replaceAll("%0d", "\r");
    }

    private String formatTimeShort(long ts) {
        // The end time keeps only the UTC time of day; its date is not written.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(ts);
    }

    static public String getHeading() {
        //*v1a: time_stamp_offset, START_TS_MILLISECOND, END_TS_MILLISECOND, DURATION, ASSET_RID, TYPE, NAME, INFO, RESULT, SCREEN_SHOT, APPLIED_ASSET_RID
        String heading = "#v1a: TimeOffset" + delimiter + "StartTime" + delimiter + "EndTime" + delimiter + "Duration" + delimiter;
        heading += "Rid" + delimiter + "Type" + delimiter + "Name" + delimiter + "Info" + delimiter + "Result" + delimiter + "Screenshot" + delimiter + "AppliedAssetRid";
        return heading;
    }

    public static int getNumOfHeading() {
        // Matches the 11 columns written by getHeading and toString.
        return 11;
    }
}
