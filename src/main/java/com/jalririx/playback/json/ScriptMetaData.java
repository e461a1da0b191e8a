/*
 * Script metadata kept as two index-aligned arrays of attribute names and values, so it can be
 * serialized. Typed getters find an attribute by linear search and parse its text, returning null
 * or a default when it is missing or unreadable; asMap rebuilds a map from the pairs.
 */
package com.jalririx.playback.json;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ScriptMetaData implements Serializable {
	public static SimpleDateFormat dateFormater = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss z");

	private String[] attributes;
	private String[] values;
	
	/**
	 * Leaves both arrays null; getters then catch the resulting exception and return their
	 * fallback, and asMap returns an empty map.
	 */
	public ScriptMetaData() {}

	public ScriptMetaData(HashMap<String, String> metadata) {
		attributes = new String[metadata.keySet().size()];
		values = new String[metadata.keySet().size()];
		
		int i=0;
		for (String k: metadata.keySet()) {
			attributes[i] = k;
			values[i] = metadata.get(k);
			i++;
		}
	}

	private int indexOf(String attribute) {
		for (int i=0; i<attributes.length; i++) {
			if (attribute.equals(attributes[i]))
				return i;
		}
		// -1 for an absent name; callers rely on the array access then failing.
		return -1;
	}
	private String getStringValueOfAttribute(String attribute) {
		try {
			return values[indexOf(attribute)];
		} catch(Exception err) {}
		return null;
	}
	private long getLongValueOfAttribute(String attribute, long defaultValue) {
		try {
			// Missing or non-numeric text, e.g. "abc", yields defaultValue.
			return Long.valueOf(values[indexOf(attribute)]);
		} catch(Exception err) {}
		return defaultValue;
	}

	public long getCreatedAt() { return getLongValueOfAttribute("created_at",0); }
	public long getModifiedAt() { return getLongValueOfAttribute("modified_at",0); }

	/**
	 * A missing created_at falls back to 0, which formats as the epoch instant.
	 */
	public String getCreatedAtString() { return dateFormater.format(new Date(getCreatedAt())); }
	
	public String getDeviceModel() { return getStringValueOfAttribute("device_model"); }
	public String getOsVersion() { return getStringValueOfAttribute("os_version"); }
	public long getDuration() { return getLongValueOfAttribute("duration",0); }
	public String getTestName() { return getStringValueOfAttribute("test_name"); }
	public String getContext() { return getStringValueOfAttribute("context"); }
	public String getDeviceSerialNumber() { return getStringValueOfAttribute("device_serialnumber"); }
	public long getScriptVersion() { return getLongValueOfAttribute("version",0); }
	public String getComment() { return getStringValueOfAttribute("comment"); }
	public String getScriptRid() { return getStringValueOfAttribute("script_r_id"); }
	/**
	 * Narrowing casts wrap out-of-range numbers, e.g. 70000 as a short becomes 4464.
	 */
	public short getLoggingLevel() { return (short)getLongValueOfAttribute("logging_level",-1); }
	public int getNumberOfNodes() { return (int)getLongValueOfAttribute("nodes",-1); }
	public short getResultCode() { return (short)getLongValueOfAttribute("result_code",-1); }
	public int getFormatNumber() { return (int)getLongValueOfAttribute("format_number",0); }
	public String getServerProject() { return getStringValueOfAttribute("project"); }
	
	public Map<String, String> asMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Guarding on attributes handles objects built with the no-arg constructor.
		for (int i=0; attributes != null && i<attributes.length; i++)
			map.put(attributes[i], values[i]);
		return map;
	}
}
