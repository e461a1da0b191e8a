package com.jalririx.playback.server;

import com.jalririx.playback.dao.Playback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Compact PlaybackInfo (install status and information) for quick access
 *
 */
public class PlaybackInfo implements Serializable {
	private String rid;
	private long createdAt;
	private int status;
	private String deviceModel;
	private String deviceSerial;
	private String osVersion;
	private int duration;
	private String testName;
	private String context;
	private long version;

	public PlaybackInfo() {
		super();
	}

	public PlaybackInfo(Playback playback) {
		super();
		this.rid = playback.getRid();
		this.createdAt = playback.getCreatedAt();
		this.status = playback.getStatus();
		this.deviceModel = playback.getDeviceModel();
		this.deviceSerial = playback.getDeviceSerial();
		this.osVersion = playback.getOsVersion();
		this.duration = playback.getDuration();
		this.testName = playback.getTestName();
		this.context = playback.getContext();
		this.version = playback.getVersion();
	}

	/**
	 * Without metadata, every field keeps its Java default (null or 0).
	 */
	public PlaybackInfo(AzureFile azureFile) {
		super();

		if (azureFile.getMetadata() != null) {
			this.rid = azureFile.getId();
			this.createdAt = azureFile.getMetadata().getCreatedAt();
			// A server file is not an installation, so status is -1 ("Not installed", as getStatus
			// documents).
			this.status = -1;
			this.deviceModel = azureFile.getMetadata().getDeviceModel();
			this.deviceSerial = azureFile.getMetadata().getDeviceSerialNumber();
			this.osVersion = azureFile.getMetadata().getOsVersion();
			this.testName = azureFile.getMetadata().getTestName();
			this.context = azureFile.getMetadata().getContext();
			// The int cast drops any fractional part and wraps values outside the int range.
			this.duration = (int) azureFile.getMetadata().getDuration();
			this.version = azureFile.getMetadata().getScriptVersion();
		}
	}

	/**
	 * Unique identity within the site
	 * @return site ID
	 */
	public String getRid() {
		return rid;
	}
	
	/**
	 * UNIX timestamp of Java of the creation time
	 * @return the UNIX time in milliseconds
	 */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * -1: Not installed
	 *  0: Installed and passed SD card space test
	 *  1: Installed but failed SD card space test
	 *  
	 * @return installation status
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * For display purpose - "Samsung Galaxy 5 SGS5"
	 * 
	 * @return device model name
	 */
	public String getDeviceModel() {
		return deviceModel;
	}
	
	/**
	 * Phone/Device/Tablet serial number
	 * 
	 * @return device serial number
	 */
	public String getDeviceSerial() {
		return deviceSerial;
	}
	
	/**
	 * OS version or equivalent. For display purpose
	 * 
	 * @return OS version
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * Duration of the test in seconds
	 * 
	 * @return the duration in seconds
	 */
	public int getDuration() {
		return this.duration;
	}

	public String getTestName() {
		return testName;
	}

	public String getContext() {
		return context;
	}

	public long getVersion() {
		return version;
	}

	/**
	 * Get an ArrayList containing information of all installations on the device.
	 *
	 * @return the list of installation information objects
	 */
	public static ArrayList<PlaybackInfo> getAllPlaybackInfo() {
		// Builds a fresh list on each call by querying Playback on the calling thread.
		ArrayList<PlaybackInfo> ret = new ArrayList<>();
		for (Playback playback : Playback.findAllPlaybacks(998)) { // find all installations
			ret.add(new PlaybackInfo(playback));
		}
		return ret;
	}
}
