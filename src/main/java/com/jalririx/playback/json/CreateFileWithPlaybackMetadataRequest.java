/*
 * Builds the body of a file-creation request: file name, overwrite flag, a fixed creation type
 * "file", and playback metadata sent as two index-aligned JSON arrays of attribute names and
 * values. The static helpers also work on their own, to flatten a Playback into a map or to read a
 * script name back from such a map.
 */
package com.jalririx.playback.json;

import com.jalririx.playback.dao.Playback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateFileWithPlaybackMetadataRequest {
	private String file_name;
	private boolean overwrite;
	private String creation_type;

	private HashMap<String, String> metadata = new HashMap<String, String>();
	
	public CreateFileWithPlaybackMetadataRequest(String file_name, boolean overwrite, Playback playback) {
		this.file_name = file_name;
		this.overwrite = overwrite;
		creation_type = "file";
		
		metadata = getMetadata(playback);
	}
	

	public static HashMap<String, String> getMetadata(Playback playback) {
		HashMap<String, String> metadata = new HashMap<String, String>();
		
		// Concatenating with "" turns a null getter result into the text "null"; project and build
		// are stored unconverted.
		metadata.put("test_name", ""+playback.getTestName());
		metadata.put("created_at", ""+playback.getCreatedAt());
		metadata.put("device_code", ""+playback.getDeviceCode());
		metadata.put("device_model", ""+playback.getDeviceModel());
		metadata.put("os_version", ""+playback.getOsVersion());
		metadata.put("context", ""+playback.getContext());
		metadata.put("duration", ""+playback.getDuration());
		metadata.put("device_serialnumber", ""+playback.getDeviceSerial());
		metadata.put("r_id", ""+playback.getRid());
		metadata.put("version", ""+playback.getVersion());
		metadata.put("project", playback.getServerProject());
		metadata.put("build", playback.getBuild());

		return metadata;
	}


	public JSONObject populateJSONObject(JSONObject json) {
		try {
			json.put("creation_type", creation_type);
			json.put("overwrite", overwrite);
			json.put("file_name", file_name);
		
			// Any JSON error is only printed, so the caller may receive a partly filled object.
			addMetadataToJSONObject(json, metadata);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return json;
	}
	

	public static void addMetadataToJSONObject(JSONObject json, HashMap<String, String> metadata) {
		try {
			JSONArray attributes = new JSONArray();
			JSONArray values = new JSONArray();
			int i=0;
			// Names and values are written at the same index, so pairs stay matched even though
			// HashMap order is unspecified.
			for (String k: metadata.keySet()) {
				attributes.put(i, k);
				values.put(i, metadata.get(k));

				i++;
			}
			json.put("metadata_attributes", attributes);
			json.put("metadata_values", values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Null for a null map or when test_name is absent.
	 */
	public static String getScriptNameFromMetadata(HashMap<String, String> metaData) {
		if (metaData==null)
			return null;

		return metaData.get("test_name");
	}
}
