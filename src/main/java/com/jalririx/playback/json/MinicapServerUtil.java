/*
 * Keeps minicap settings and installs its files. The command and UDP ports are read lazily from
 * the private "minicap_options" preferences and cached in static fields, and the setters update
 * the cache and persist it. installMinicapIfNecessary copies the executable, a shared library
 * matched to the API level and CPU architecture, and helper scripts from app assets into a
 * directory, skipping the copy when the API level and app version recorded at the last install
 * still match. It returns null on success or skip, and an error message otherwise.
 */
package com.jalririx.playback.json;

import android.content.SharedPreferences;
import android.os.Build;

import com.jalririx.playback.PlaybackApplication;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MinicapServerUtil {

	private static final String MINICAP_OPTIONS = "minicap_options";

	private static final String VERSION_NAME_OF_APP_WHEN_MINICAP_WAS_INSTALLED = "version_name_of_app_when_minicap_was_installed";
	private static final String API_LEVEL_OF_LAST_SO_LIBRARY_INSTALLED = "api_level_of_last_so_library_installed";

	private static final int DEFAULT_COMMAND_PORT = 9001;
	private static final int DEFAULT_UDP_PORT_TO_LISTEN_ON = 9000;

	private static final String MINCAP_COMMAND_PORT_OPTION = "minicap_command_port";
	private static final String MINICAP_UDP_BROADCAST_PORT_OPTION = "minicap_udp_broadcast_port";

	/**
	 * Null means not yet loaded; the first get or set fills it.
	 */
	private static Integer command_port;
	private static Integer udp_port;

	/**
	 * Held only in memory, so it starts as false again in a new process.
	 */
	private static boolean ready;

	public static int getUDPBroadcastPort() {
		// After the first read the cached value is returned even if the preferences change
		// elsewhere.
		if (udp_port==null)
			udp_port = getInt(MINICAP_UDP_BROADCAST_PORT_OPTION, DEFAULT_UDP_PORT_TO_LISTEN_ON);
		return udp_port;
	}
	public static int getCommandPort() {
		if (command_port==null)
			command_port = getInt(MINCAP_COMMAND_PORT_OPTION, DEFAULT_COMMAND_PORT);
		return command_port;
	}

	public static void setUPDBroadcastPort(int udp_port) {
		MinicapServerUtil.udp_port = udp_port;
		// apply writes asynchronously, while the cached field makes the new port visible at once.
		saveInt(MINICAP_UDP_BROADCAST_PORT_OPTION,udp_port);
	}
	public static void setCommandPort(int command_port) {
		MinicapServerUtil.command_port = command_port;
		saveInt(MINCAP_COMMAND_PORT_OPTION,command_port);
	}
	public static void setReady(boolean ready) {
		MinicapServerUtil.ready=ready;
	}
	public static boolean isReady() {
		return ready;
	}

	private static int getInt(String name, int defaultValue) {
		return PlaybackApplication.getInstance().getSharedPreferences(MINICAP_OPTIONS, PlaybackApplication.MODE_PRIVATE)
				.getInt(name, defaultValue);
	}
	private static void saveInt(String name, int value) {
		SharedPreferences.Editor editor = PlaybackApplication.getInstance().getSharedPreferences(MINICAP_OPTIONS, PlaybackApplication.MODE_PRIVATE).edit();
		editor.putInt(name, value);
		editor.apply();
	}
	private static String getString(String name, String defaultValue) {
		return PlaybackApplication.getInstance().getSharedPreferences(MINICAP_OPTIONS, PlaybackApplication.MODE_PRIVATE)
				.getString(name, defaultValue);
	}
	private static void saveString(String name, String value) {
		SharedPreferences.Editor editor = PlaybackApplication.getInstance().getSharedPreferences(MINICAP_OPTIONS, PlaybackApplication.MODE_PRIVATE).edit();
		editor.putString(name, value);
		editor.apply();
	}
	
	/**
	 * Synchronized on the class, so concurrent calls install one at a time.
	 */
	public synchronized static String installMinicapIfNecessary(String path) {
		try {
			File installDir = new File(path);
			if (!installDir.exists()) {
				boolean wasCreated = installDir.mkdirs();
				if (!wasCreated) {
					return "Failed to created installation directory: "+path;
				}
			}

			File minicapExe = new File(path, "minicap");
			File minicapSO = new File(path, "minicap.so");
			File primeSHFile = new File(path, "prime.sh");
			File primeBATFile = new File(path, "prime.bat");

			// -1 when never installed, which matches no API level and forces a copy.
			int api_level_of_last_so_library_installed = getInt(API_LEVEL_OF_LAST_SO_LIBRARY_INSTALLED, -1);
			
			String version_name_of_app_when_minicap_was_installed = getString(VERSION_NAME_OF_APP_WHEN_MINICAP_WAS_INSTALLED, null);

			// Fall back to the newest API level (down to 17) for which bundled libraries exist
			int version = Build.VERSION.SDK_INT;

			String assetPath = "minicap/libs/android-"+version;
			try {
				String[] assets = PlaybackApplication.getInstance().getAssets().list(assetPath);
				while (version>17 && (assets==null || assets.length<=0)) {
					version--;
					assetPath = "minicap/libs/android-"+version;
					assets = PlaybackApplication.getInstance().getAssets().list(assetPath);
				}
			} catch(IOException err) {}

			
			// Don't copy already installed files again
			if (minicapExe.exists() &&
					minicapSO.exists() &&
					primeSHFile.exists() &&
					primeBATFile.exists() &&
					api_level_of_last_so_library_installed == version &&
					version_name_of_app_when_minicap_was_installed!=null && version_name_of_app_when_minicap_was_installed.equals(PlaybackApplication.getAppVersionName())) {
				return null;
			}

			// The architecture is resolved only when a copy is needed.
			String architecture = getCompatibleArchitecture();
			if (architecture==null) {
				return "The device architecture ("+getArchitectureName()+") is not supported by Playback functionality.";
			}

			String exeAssetPath = "minicap/executable/"+architecture+"/minicap";
			// The library path uses the fallback API level found above, which is also the level
			// saved as installed.
			assetPath = "minicap/libs/android-"+version+"/"+architecture+"/minicap.so";

			// Install minicap binary
			FileUtils.copyInputStreamToFile(PlaybackApplication.getInstance().getAssets().open(exeAssetPath), new File(path, "minicap"));
			// Install minicap shared library
			FileUtils.copyInputStreamToFile(PlaybackApplication.getInstance().getAssets().open(assetPath), new File(path, "minicap.so"));

			// Both scripts go through the project's text copy, given "\n" for the shell script and
			// "\r\n" for the batch file.
			com.jalririx.playback.utils.FileUtils.copyInputStreamToTextFile(PlaybackApplication.getInstance().getAssets().open("minicap/prime.sh"), new File(path, "prime.sh"), "\n");
			com.jalririx.playback.utils.FileUtils.copyInputStreamToTextFile(PlaybackApplication.getInstance().getAssets().open("minicap/prime.bat"), new File(path, "prime.bat"), "\r\n");
			
			FileUtils.copyInputStreamToFile(PlaybackApplication.getInstance().getAssets().open("minicap/51-android.rules"), new File(path, "51-android.rules"));

			// Only the executable and library are verified; the version markers are saved only
			// after that, so a failed install is retried on the next call.
			if (!minicapExe.exists() || !minicapSO.exists()) {
				return "Attempted Playback Agent installation but failed for unknown reason";
			} else {
				saveInt(API_LEVEL_OF_LAST_SO_LIBRARY_INSTALLED, version);
				saveString(VERSION_NAME_OF_APP_WHEN_MINICAP_WAS_INSTALLED, PlaybackApplication.getAppVersionName());
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR while installing Playback Agent: "+e.getMessage();
		}
	}

	/**
	 * Maps the device ABI to a bundled folder: an exact lower-case match is used as is, otherwise
	 * any "arm" name becomes "armeabi-v7a" and any name containing "86" (e.g. "x86_64") becomes
	 * "x86"; anything else returns null.
	 */
	private static String getCompatibleArchitecture() {
		final String[] architectures = {"armeabi-v7a", "arm64-v8a", "x86"};
		String defaultArhitecture = getArchitectureName();

		if (defaultArhitecture==null) {
			return null;
		}

		defaultArhitecture = defaultArhitecture.toLowerCase();
		
		for (int i=0; i<architectures.length; i++) {
			if (architectures[i].equals(defaultArhitecture)) {
				return defaultArhitecture;
			}
		}
		if (defaultArhitecture.contains("arm")) return "armeabi-v7a";
		if (defaultArhitecture.contains("86")) return "x86";

		return null;
	}
	/**
	 * Tries the Build ABI fields first, then system properties, returning the first non-null
	 * value.
	 */
	private static String getArchitectureName() {
		if (Build.CPU_ABI!=null)
			return Build.CPU_ABI;

		if (Build.CPU_ABI2!=null)
			return Build.CPU_ABI2;

		String property = System.getProperty("ro.product.cpu.abi");
		if (property!=null)
			return property;
		
		property = System.getProperty("ro.product.cpu.abi2");
		if (property!=null)
			return property;
		
		property = System.getProperty("os.arch");
		if (property!=null)
			return property;
		
		return null;
	}

}
