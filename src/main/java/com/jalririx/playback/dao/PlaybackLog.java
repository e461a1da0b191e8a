/*
 * Stores each run of a playback as a row in the "logs" table, together with a folder on disk at
 * path that holds that run's output. doLoad maps a cursor row onto the fields and doFill maps the
 * fields back into ContentValues. Each static finder opens a database through Dao, passes every
 * matching row through doLoad, then closes the cursor and the database. updateStatus and
 * updateAccessTime each write a single column of the row whose rid matches, so rid must already be
 * set. destroy deletes the folder first and then the row.
 */
package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalririx.playback.json.ScriptMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 *	Playback log entity: one run of a playback.
 */
public class PlaybackLog extends ActiveRecord {
	public static final int STATUS_CREATED = 0;		// a new created record
	public static final int STATUS_UPLOADED = 1;	// uploaded to server
	public static final int STATUS_STARTED	= 800;
	/**
	 * The logging levels form an ordered ladder, and isRecordingVideo depends on that order: every
	 * level from LL_VIDEO_ONLY upward includes video, so a new level inserted into this range
	 * changes its result.
	 */
	public static final int LL_DISCARD				= -1;
	public static final int LL_NONE					= 0;
	public static final int LL_FAILED_SCREENSHOTS	= 1;
	public static final int LL_ALL_SCREENSHOTS		= 2;
	public static final int LL_VIDEO_ONLY			= 3;
	public static final int LL_VIDEO_ONLY_FRAMES	= 4;
	public static final int LL_SCREENSHOTS_VIDEO	= 5;
	public static final int LL_SCREENSHOTS_VIDEO_FRAMES	= 6;
	public static final int LL_DEFAULT_ = LL_ALL_SCREENSHOTS;
	
	// pb's rid, pb_version and pb_build are kept as they were when the log was created
	private String pbRid;			// rid of the playback entity
	private int    pbVersion;		// version of the playback entity
	private String pbBuild;			// build of the playback entity
	/**
	 * Written by updateAccessTime and compared by findOldOnes, which selects logs last touched
	 * before a given time.
	 */
	private long accessedAt;		// last accessed
	private long createdAt;
	private String path;			// process dir, containing all logs and debugging info.
	private int    status;
	
	private int    duration;
	private int    resultCode;
	private String comment;
	
	/**
	 * Holds one of the LL_* values; the is* predicates below derive the capture behaviour from it.
	 */
	private int    loggingLevel;	// LL_*
	private int    nodes;
	
	public PlaybackLog() {
		super("logs");
	}
	
	public String getPbRid() {
		return pbRid;
	}
	public void setPbRid(String Rid) {
		this.pbRid = Rid;
	}
	
	public int getPbVersion() {
		return pbVersion;
	}
	public void setPbVersion(int version) {
		this.pbVersion = version;
	}
	
	public String getPbBuild() {
		return pbBuild;
	}
	public void setPbBuild(String build) {
		this.pbBuild = build;
	}
	
	public long getAccessedAt() {
		return accessedAt;
	}
	public void setAccessedAt(long accessedAt) {
		this.accessedAt = accessedAt;
	}
	
	public long getCreatedAt() {
		return createdAt;
	}
	public String getCreatedAtAsString() {
		// Treats createdAt as milliseconds since the epoch, since that is what Date takes, and
		// formats it with the formatter shared by ScriptMetaData.
		return ScriptMetaData.dateFormater.format(new Date(getCreatedAt()));
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public int getLoggingLevel() {
		return loggingLevel;
	}
	public void setLoggingLevel(int loggingLevel) {
		this.loggingLevel = loggingLevel;
	}
	
	public int getNodes() {
		return nodes;
	}
	public void setNodes(int nodes) {
		this.nodes = nodes;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int errorCode) {
		this.resultCode = errorCode;
	}
	
	public boolean isRecordingVideo() {
		// True for levels 3 to 6; for example LL_SCREENSHOTS_VIDEO (5) gives 5 >= 3, while
		// LL_DISCARD (-1), LL_NONE (0) and the two screenshot-only levels give false.
		return loggingLevel >= LL_VIDEO_ONLY;
	}
	
	public boolean isSavingFailedScreenshots() {
		// True for levels 1, 2, 5 and 6.
		return loggingLevel == LL_FAILED_SCREENSHOTS || loggingLevel == LL_ALL_SCREENSHOTS
				|| loggingLevel == LL_SCREENSHOTS_VIDEO || loggingLevel == LL_SCREENSHOTS_VIDEO_FRAMES;
	}
	
	public boolean isSavingSuccessScreenshots() {
		// True for levels 2, 5 and 6, a subset of the failed-screenshot levels, so any level that
		// saves success screenshots also saves failed ones.
		return loggingLevel == LL_ALL_SCREENSHOTS
				|| loggingLevel == LL_SCREENSHOTS_VIDEO || loggingLevel == LL_SCREENSHOTS_VIDEO_FRAMES;
	}
	
	public boolean isKeepVideoFrames() {
		// Only the two *_FRAMES levels (4 and 6) keep the individual video frames.
		return loggingLevel == LL_VIDEO_ONLY_FRAMES
				|| loggingLevel == LL_SCREENSHOTS_VIDEO_FRAMES;
	}
	
	public void updateStatus(int status) {
		// The field is set before the database write, so the object and the row agree even though
		// only the status column is written.
		this.status = status;
		ContentValues values = new ContentValues();
		values.put("status", status);
		
		SQLiteDatabase db = Dao.getWritableDatabase();
		db.update(tableName, values, "rid=?", new String[]{String.valueOf(rid)});
		Dao.close(db);
	}
	
	public void updateAccessTime(long time) {
		// Only accessed_at is written; the other columns of the row stay as they were.
		this.accessedAt = time;
		ContentValues values = new ContentValues();
		values.put("accessed_at", accessedAt);
		
		SQLiteDatabase db = Dao.getWritableDatabase();
		db.update(tableName, values, "rid=?", new String[]{String.valueOf(rid)});
		Dao.close(db);
	}

	@Override
	public void destroy() {
		// remove sub directories
		File dir = new File(path);
		// path must be non-null here, because new File(null) throws a NullPointerException before
		// the row is deleted.
		deleteFolder(dir);
		
		super.destroy();
	}

	// deletes the folder recursively, hidden entries (starting with '.') are kept
	private void deleteFolder(File folder) {
		// list() returns null when the folder is missing or is not a directory, and in that case
		// nothing is removed.
		String str[] = folder.list();
		if (str == null) return;
		int size=str.length;
		for (int i = 0; i < size; i++) {
			File f = new File(folder, str[i]);
			// Hidden entries are skipped, so a folder that holds any of them stays non-empty and
			// the delete call below leaves it in place without an error.
			if (!f.getName().startsWith(".")) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		// Runs after the children have been handled, because File.delete removes a directory only
		// when it is empty.
		folder.delete();
	}
	
	public static PlaybackLog findByRid(String RID) {
		PlaybackLog ret = null;
		SQLiteDatabase db = Dao.getWritableDatabase();
		// Returns null when no row matches; the first matching row is the one loaded.
		Cursor cursor = db.rawQuery("select * from logs where rid=?",
									new String[]{String.valueOf(RID)});
		if (cursor.moveToFirst()) {
			ret = new PlaybackLog();
			ret.doLoad(cursor);
		}
		cursor.close();
		Dao.close(db);
		
		return ret;
	}
	
	public static int countAllByPlayback(String Rid) {
		SQLiteDatabase db = Dao.getWritableDatabase();
		// Counts in SQL rather than loading rows, and returns 0 when the playback has no logs.
		Cursor cursor = db.rawQuery("select count(rid) from logs where pb_rid=?",
									new String[]{String.valueOf(Rid)});
		int ret = 0;
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		Dao.close(db);
		return ret;
	}
	
	public static ArrayList<PlaybackLog> findAllByStatus(int status) {
		ArrayList<PlaybackLog> ret = new ArrayList<>();
		SQLiteDatabase db = Dao.getWritableDatabase();
		// The status is an int concatenated straight into the SQL, so no bind argument is needed.
		String sql = "select * from logs where status=" + status;
		Cursor cursor = db.rawQuery(sql, null);
		for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
			PlaybackLog instance = new PlaybackLog();
            instance.doLoad(cursor);
            ret.add(instance);
		}
		cursor.close();
		Dao.close(db);
		
		return ret;
	}
	
	public static ArrayList<PlaybackLog> findAllByPlayback(String pb_rid) {
		ArrayList<PlaybackLog> ret = new ArrayList<>();
		SQLiteDatabase db = Dao.getWritableDatabase();
		// Newest first, ordered by created_at.
		String sql = "select * from logs where pb_rid=? order by created_at desc";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pb_rid)});
		for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
			PlaybackLog instance = new PlaybackLog();
            instance.doLoad(cursor);
            ret.add(instance);
		}
		cursor.close();
		Dao.close(db);
		
		return ret;
	}

	public static ArrayList<PlaybackLog> findOldOnes(long epoch) {
		ArrayList<PlaybackLog> ret = new ArrayList<>();
		SQLiteDatabase db = Dao.getWritableDatabase();
		// A strict comparison, so a log whose accessed_at equals epoch is not returned; epoch must
		// use the same unit as the stored values.
		String sql = "select * from logs where accessed_at < " + epoch;
		Cursor cursor = db.rawQuery(sql, null);
		for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
			PlaybackLog instance = new PlaybackLog();
            instance.doLoad(cursor);
            ret.add(instance);
		}
		cursor.close();
		Dao.close(db);
		
		return ret;
	}
	
	@Override
	protected void doLoad(Cursor cursor) {
		// Column names here must match the keys written in doFill; getColumnIndex returns -1 for a
		// missing column, and reading index -1 fails.
		super.setRid(cursor.getString(cursor.getColumnIndex("rid")));
		pbRid = cursor.getString(cursor.getColumnIndex("pb_rid"));
		pbVersion = cursor.getInt(cursor.getColumnIndex("pb_version"));
		pbBuild = cursor.getString(cursor.getColumnIndex("pb_build"));
		duration = cursor.getInt(cursor.getColumnIndex("duration"));
		accessedAt = cursor.getLong(cursor.getColumnIndex("accessed_at"));
		createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
		path = cursor.getString(cursor.getColumnIndex("path"));
		comment = cursor.getString(cursor.getColumnIndex("comment"));
		status = cursor.getInt(cursor.getColumnIndex("status"));
		loggingLevel = cursor.getInt(cursor.getColumnIndex("logging_level"));
		nodes = cursor.getInt(cursor.getColumnIndex("nodes"));
		resultCode = cursor.getInt(cursor.getColumnIndex("result_code"));
	}

	@Override
	protected ContentValues doFill() {
		// Writes the same 13 columns that doLoad reads, rid included, so a row that is inserted
		// and then loaded round-trips every field.
		ContentValues values = new ContentValues();
        values.put("rid", rid);
        values.put("pb_rid", pbRid);
        values.put("duration", duration);
        values.put("pb_version", pbVersion);
        values.put("pb_build", pbBuild);
        values.put("accessed_at", accessedAt);
        values.put("created_at", createdAt);
        values.put("path", path);
        values.put("comment", comment);
        values.put("status", status);
        values.put("logging_level", loggingLevel);
        values.put("nodes", nodes);
        values.put("result_code", resultCode);
        
        return values;
	}
}
