/*
 * Scan reply with an array of template matches and the paths of screenshots saved for matched and
 * failed scans; any of these stays null when the JSON lacks it.
 */
package com.jalririx.playback.cmd;

public class ScanGroupResponse extends CommonResponse {
	private String savedMatchedScreenShot;
	private String savedFailedMatchedScreenShot;
	private ScanMatch[] matches;

	public ScanMatch[] getMatches() {
		return matches;
	}

	public String getSavedMatchedScreenShot() {
		return savedMatchedScreenShot;
	}

	public String getSavedFailedMatchedScreenShot() {
		return savedFailedMatchedScreenShot;
	}

}
