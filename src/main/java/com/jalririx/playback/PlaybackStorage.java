/*
 * Lazily created singleton that derives an app folder layout from one path and hands out paths
 * inside it. setFilesFolder must run first: it fixes the root as the given path's parent, creates
 * the shared subfolders and then calls switchAccount, which points the files and logs folders at
 * an optional per-account subfolder. Until then every getter returns null or a path starting with
 * "null".
 */
package com.jalririx.playback;

import android.os.Build;

import com.jalririx.playback.dao.Playback;

import java.io.File;

public class PlaybackStorage {

	private static PlaybackStorage instance = null;
	
	private String filesFolder,rootFolder,activeAccount;
	private String tmpFolder,cacheFolder,minicapFolder,configFolder;
	private String logFolder,tessFolder;
	
	
	public PlaybackStorage(){
		filesFolder = null;
	}
	
	public static PlaybackStorage getInstance(){
		if(instance==null){
			instance = new PlaybackStorage();
		}
		return instance;
	}
	
	/**********************************directory structure******************************************************************************
	 * <parent of given path>/          //rootFolder
	 * |   -- tmp							//tmpFolder
	 * |   -- tess						//tessFolder
	 * |   -- cache						//cacheFolder
	 * |   -- minicap						//minicapFolder
	 * |   -- config						//configFolder
	 * |   -- files[/<account>]				//filesFolder
	 * |   	  -- <rid>                     //playback path
	 * |   -- logs[/<account>]				//logFolder
		***********************************************************************************************************************/
	public void setFilesFolder(String path) {
		// Only the first call sets the layout; later calls, even with another path, are ignored.
		if(rootFolder!=null) return;
		// Below API 23, a path containing "/Android" after its first character is rewritten to
		// "/sdcard" plus the part from "/Android" on, and used only if that rewritten path exists.
		if(Build.VERSION.SDK_INT < 23)
		{
			int pos = path.indexOf("/Android");
			if(pos>0){
				//parent dir of data outside of sandbox
				String tmp = "/sdcard" + path.substring(pos); 
				if(new File(tmp).exists()) path = tmp;
			}
		}
		File dir = new File(path);
		// The root is the parent, so for ".../files" the layout sits beside it and the files
		// folder becomes root/files.
		rootFolder = dir.getParent();
		
		tessFolder = rootFolder + File.separator + "tess";
		createFolder(tessFolder);
		
		tmpFolder = rootFolder + File.separator + "tmp";
		createFolder(tmpFolder);
		
		cacheFolder =  rootFolder + File.separator + "cache";
		createFolder(cacheFolder);
		
		minicapFolder = rootFolder + File.separator + "minicap";
		createFolder(minicapFolder);
		
		configFolder = rootFolder + File.separator + "config";
		createFolder(configFolder);
		
		switchAccount(null, true);
	}
	
	public boolean switchAccount(String email,boolean force){
		// Without force, null and "" count as the same account, and the folders change only when
		// the account differs from the active one.
		if(!force){
			String cur = email;
			if(cur==null) cur = "";
			String tmp = this.activeAccount;
			if(tmp==null) tmp = "";
			force = !cur.equals(tmp);
		}
		if(force){
			this.activeAccount = email;
			// A null email gives no subfolder, so files and logs sit directly in root/files and
			// root/logs.
			String sub = (email==null?"" : (File.separator + email));
			filesFolder = rootFolder + File.separator + "files" + sub;
			logFolder = rootFolder + File.separator + "logs" + sub;
			createFolder(filesFolder);
			createFolder(logFolder);
		}
		// Returns whether the folders were re-pointed.
		return force;
	}
	
	public String getFilesFolder() {
		return filesFolder;
	}
	
	public void initPlayback(Playback pb) {
		// The path follows whichever account is active when this is called; a later switch does
		// not move it.
		pb.setPath(filesFolder + File.separator + pb.getRid());
	}
	
	public String getTessFolder() {
		return tessFolder;
	}
	
	public String getLogFolder() {
		return logFolder;
	}
	
	public String getTmpFolder() {
		return tmpFolder;
	}
	
	public String getTmpFile(String filename) {
		return tmpFolder + File.separator + filename;
	}
	
	public String getCacheFile(String filename) {
		return cacheFolder + File.separator + filename;
	}
	
	public String getConfigFile(String filename) {
		return configFolder + File.separator + filename;
	}
	
	public String getMinicapFolder() {
		return minicapFolder;
	}

	private void createFolder(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdirs also creates missing parents; a failure to create is not reported.
			dir.mkdirs();
		}
	}
}
