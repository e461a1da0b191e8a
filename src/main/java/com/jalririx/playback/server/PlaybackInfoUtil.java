/*
 * Caches PlaybackInfo records for every local installation in one static list. Lookups return null
 * until refreshPlaybackInfo has run.
 */
package com.jalririx.playback.server;

import java.util.ArrayList;

/**
 * PlaybackInfoUtil class is to provide installation status from memory
 *
 */
public class PlaybackInfoUtil {
	private static ArrayList<PlaybackInfo> playbackInfo;

	public static synchronized void refreshPlaybackInfo() {
		PlaybackInfoUtil.playbackInfo = PlaybackInfo.getAllPlaybackInfo();
	}

	public static synchronized PlaybackInfo getInstallationInfo(AzureFile azureFile) {
		if (playbackInfo == null) {
			return null;
		}
		for (PlaybackInfo installation : PlaybackInfoUtil.playbackInfo) {
			// Files without an id match by test name, others by rid; the first match in list order
			// wins.
			if (azureFile.getId() == null) {
				if (azureFile.getMetadata() != null && azureFile.getMetadata().getTestName() != null && azureFile.getMetadata().getTestName().equals(installation.getTestName())) {
					return installation;
				}
			} else {
				if (azureFile.getId().equals(installation.getRid())) {
					return installation;
				}
			}
		}
		return null;
	}

}
