/*
 * Manages the on-disk output and database record of one playback run. The constructor builds a
 * timestamped log folder, derives every output file name from the playback's recommended name, and
 * prepares a log record. start() stamps the start time, inserts the record, writes result.inf and,
 * in mode 11 only, opens the log and RTTM files that logLine and logRttm write to. stop() stamps
 * the end time, writes a closing entry, then updates or destroys the record and closes every open
 * file. Calls must run in the order constructor, start, logging, stop.
 */
package com.jalririx.playback;

import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PlaybackRuntime {
	
	private PlaybackLog pbLog;
	private Playback mPlayback;
    private String logfolder,bareFilename;
    private String videoFileName,outputFileName,resultFileName,rttmFileName,logFileName,xLogFileName;
	private int runningMode;
    private PlaybackOutputFile fOutputFile,fLogFile,fRttmFile;
    private long playbackStartTimeMs,playbackEndTimeMs;
    private int screenshotSeq;
    
	
	public PlaybackRuntime(Playback pb,int mode,int loggingLevel){
		
		mPlayback = pb;
		runningMode = mode;
		String rid = mPlayback.getRid();
		logfolder = prepareLogFolder(rid);
		bareFilename = mPlayback.recommendedFileName();
		videoFileName = bareFilename + ".mp4";
		outputFileName = bareFilename + ".out";
		resultFileName = bareFilename + "_results.csv";
		rttmFileName = bareFilename + "-RTTM.csv";
		logFileName = bareFilename + ".log";
		xLogFileName = bareFilename + "_runtime.log";
		createLogRecord(loggingLevel);
	}
	
	public void start(int width,int height, int orientation) {
		
		playbackStartTimeMs = PlaybackUtils.getCurrentTime();
		playbackEndTimeMs = 0;
		screenshotSeq = 0;
		fOutputFile = null;
		// Only mode 11 opens these files; in any other mode logLine and logRttm find null handles
		// and drop their lines.
		if(runningMode==11){
			fLogFile = new PlaybackOutputFile(logfolder,logFileName);
			fRttmFile = new PlaybackOutputFile(logfolder,rttmFileName);
		}
		pbLog.setCreatedAt(playbackStartTimeMs);
		pbLog.setAccessedAt(playbackStartTimeMs);
		// The record is inserted here in every mode, so stop() must later either update it or
		// destroy it.
		pbLog.insert();
		
		createResultInfo(bareFilename, width, height, orientation);
	}
	
	private String prepareLogFolder(String rid) {
		//create log dir
		PlaybackStorage fs = PlaybackStorage.getInstance();
		String logPath = fs.getLogFolder();
		// The signature tells apart runs started within the same second on different devices or
		// for different playbacks.
		int signature = getDeviceSignatureForPlayback(rid);
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String dateStr = sdFormat.format(Calendar.getInstance().getTime());
        // The folder name is the yyMMddHHmmss timestamp, an underscore and the signature
        // zero-padded to four digits, e.g. signature 37 gives "_0037"; larger signatures keep all
        // their digits.
        String path = logPath + File.separator  + dateStr + "_" + String.format("%04d", signature);
		File theDirectory = new File(path);
		// mkdir creates only this last level, so the storage log folder must already exist; its
		// boolean result is not checked.
		theDirectory.mkdir();
	
		return path;
	}
	
	/**
	 * Must follow start(), which opens the log file, or the heading line is lost. The fourth '@'
	 * field carries the rid of the asset group the run applied, empty when none.
	 */
	public void outputLogHeadings(String assetGroupRid){
		
		String colHeadings = PlaybackLogEntry.getHeading();
		colHeadings += "@logging level " + pbLog.getLoggingLevel();
		colHeadings += "@playback build " + mPlayback.getBuild();
		colHeadings += "@assetgroup " + (assetGroupRid == null ? "" : assetGroupRid);
		
		logLine(colHeadings,true);
	} 
	
	private void createLogRecord(int level) {
		pbLog = new PlaybackLog();
		pbLog.setPbRid(mPlayback.getRid());
		pbLog.setPbVersion(mPlayback.getVersion());
		pbLog.setPbBuild(mPlayback.getBuild());
		pbLog.setPath(logfolder);
		pbLog.setLoggingLevel(level);
		// A level of -1 gives status 0; any other level gives 800.
		pbLog.setStatus(level==-1?0:800);
	}
    
	
	private void createResultInfo(String fileName,int w,int h, int orientation) {
		PlaybackOutputFile f = new PlaybackOutputFile(logfolder,"result.inf");
		f.writeLine("logname="+fileName + ";" + "videowidth="+w+";"+"videoheight="+h+";"+"videoOrientation="+orientation, false);
		f.close();
	}
	
	public int getResultDuration() {
		// End minus start, so it is a run length only after stop() sets the end time; start 1000
		// and end 4500 give 3500.
		return (int)(playbackEndTimeMs - playbackStartTimeMs);
	}
	
	public void stop(int resultCode,int actions){
		// A nonzero end time means stop() has already run, so repeated calls do nothing.
		if(playbackEndTimeMs>0) return;	//check status
		playbackEndTimeMs = PlaybackUtils.getCurrentTime();
		// The ending entry is written before the files are closed and before mPlayback is cleared,
		// since it reads both.
		outputLogEnding(resultCode);
		if(runningMode==11){
			//save log data to playback db and folder
			pbLog.setNodes(actions);
			pbLog.setDuration(this.getResultDuration());
			pbLog.setStatus(0);
			pbLog.setResultCode(resultCode);
			pbLog.update();
		}else{
			// Outside mode 11 the record inserted by start() is removed instead of kept.
			pbLog.destroy();
		}
		if (fLogFile!=null) {
			fLogFile.close();
			fLogFile = null;
		}
		if (fRttmFile!=null) {
			fRttmFile.close();
			fRttmFile = null;
		}
		if (fOutputFile!=null) {
			fOutputFile.close();
			fOutputFile = null;
		}
		mPlayback = null;
	}
	
	private void outputLogEnding(int resultCode) {
		PlaybackLogEntry entry = new PlaybackLogEntry();
		entry.setMaterialRid(mPlayback.getRid());
		entry.setMaterialType(100);
		entry.setStartTimeMs(this.getPlaybackStartTimeMs());
		entry.setOffset(this.getResultDuration());
		entry.setEndTimeMs(this.getPlaybackEndTimeMs());
		entry.setResult("" + resultCode);
		entry.setMaterialInfo(PlaybackCtx.getInstance().getResultCodeMsg(resultCode));
		entry.setMaterialName(mPlayback.getTestName());
		logLine(entry.toString(),true);
	}
	
	public void logLine(String str,boolean writeCsv) {
		if (fLogFile!=null) {
			fLogFile.writeLine(str, writeCsv);
		}
	}
	
	public void logRttm(String str,boolean writeCsv) {
		if (fRttmFile!=null) {
			fRttmFile.writeLine(str, writeCsv);
		}
	}

	public void logOutput(String str,boolean writeCsv) {
		if(runningMode == 11){
			if (fOutputFile != null) {
				fOutputFile.writeLine(str, writeCsv);
			} else{
				// The .out file is opened lazily on the first line, so a mode-11 run that never
				// writes output leaves no such file.
				fOutputFile = new PlaybackOutputFile(logfolder, outputFileName);
				fOutputFile.writeLine(str, writeCsv);
			}
			
			
		}
	}
	
	public long getPlaybackStartTimeMs() {
		return playbackStartTimeMs;
	}
	
	public long getPlaybackEndTimeMs() {
		return playbackEndTimeMs;
	}
	
	public String getLogFolder() {
		return logfolder;
	}
	
	public String getVideoFileName(){
		return videoFileName;
	}
	
	public String getLogFilePath(){
		return logfolder + File.separator + logFileName;
	}
	
	public String getResultFilePath(){
		return logfolder + File.separator + resultFileName;
	}
	
	public String getRttmFilePath(){
		return logfolder + File.separator + rttmFileName;
	}
	
	public String getScriptXLogFilePath(){
		return logfolder + File.separator + xLogFileName;
	}
	
	
	public void setResultComment(String comment){
		pbLog.setComment(comment);
	}
	
	public String getResultComment(){
		return pbLog.getComment();
	}
	
	public boolean isRecordingVideo() {
		return pbLog.isRecordingVideo();
	}
	
	public boolean isKeepVideoFrames() {
		return pbLog.isKeepVideoFrames();
	}
	
	public boolean isSavingFailedScreenshots() {
		return pbLog.isSavingFailedScreenshots();
	}
	
	public boolean isSavingSuccessScreenshots() {
		return pbLog.isSavingSuccessScreenshots();
	}
	
	public int getAndIncScreenshotSeq() {
		// Pre-increment, so the first call after start() returns 1.
		return ++screenshotSeq;
	}
	
	public String sanitizeFileName(String orig) {
		String target = "";
		char ch;
		// Spaces become hyphens, letters and digits are kept and every other character is dropped;
		// "My file_1.png" becomes "My-file1png".
		for (int i=0; i<orig.length(); i++) {
			ch = orig.charAt(i);
			if (ch==' ') {
				target += "-";
			} else if (Character.isLetterOrDigit(ch)) {
				target += ch;
			}
		}
		return target;
	}
	
	private int getDeviceSignatureForPlayback(String rid) {
	    // Adds each rid character's code, then each device serial character's code shifted left by
	    // one; rid "AB" and serial "1" give 65+66+98 = 229.
	    int signature=0;
	    int i;
		String token;
	    if (rid!=null) {
	        token = rid;
	        for (i=0; i<token.length(); i++) {
	            signature += (int)token.charAt(i);
	        }
	    }
	    token = android.os.Build.SERIAL;
	    if (token!=null) {
	    	for (i=0; i<token.length(); i++) {
	    		signature += (((int)token.charAt(i))<<1);
	    	}
	    }   
	    return signature;
	}
	
}
