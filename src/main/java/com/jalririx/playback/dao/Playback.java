package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

// playback scripts, playback file archives (zip files)
public class Playback extends ActiveRecord implements Serializable {
	public static final int STATUS_CREATED = 0;		// default
	public static final int STATUS_UPLOADED = 1;	// uploaded to the server successfully
	public static final int STATUS_MODIFIED = 2;	// modified after uploaded, maybe need to upload again.
	// a special status defined for fast finding all things = STATUS_CREATED + STATUS_UPLOADED + STATUS_MODIFIED;
	// (status isn't defined in this Dao entity, It is a special flag when calling methods in Dao).
	public static final int STATUS_ALL_ = 999;
	// like STATUS_ALL_, but also returns records that are not genuine
	public static final int STATUS_ALL_EX_ = 998;
	
	public static final int OPT_LOCKED = 0x1;
	
	public static final String CTX_BTN_POS = "pos";
    public static String DEV_UUID;
    
    
	private long createdAt;					// archive file creation time
	private long modifiedAt;				// last modification time 
	private int status;						// archive status (uploaded or not)
	private String path;					// archive file path
	private String deviceCode;				// the signature of the record (see getSignature)
	
	// -- device info --
	private String deviceModel;
	private String deviceSerial;
	private String osVersion;
	
	// -- playback info --
	private String testName;
	private String context;     // used to store ancillary data
	private String build;    	// build number and random suffix, like 24_abcdef
	private String serverProject;
	private int duration;
	private int version;
	private int formatNumber;
	private int options;		// flags, OPT_*
	
	// -- subentities --
	private ArrayList<Material> materials;	// contained materials
	private ArrayList<Flow> flows; 			// contained flows
	
	public Playback() {
		super("playbacks");
	}
	
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	public long getModifiedAt() {
		return modifiedAt;
	}
	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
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
	
	public String getDeviceCode() {
		return deviceCode;
	}
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
	
	public String getDeviceModel() {
		return deviceModel;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}
	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}
	
	
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getTestName() {
		return testName;
	}
	public void setTestName(String testName) {
		this.testName = testName;
	}
	
	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return a string, which include 2 parts, the build number and a random suffix, like "0_abcdef"
	 */
	public String getBuild() {
		return build;
	}
	public void setBuild(String build) {
		this.build = build;
	}
	public String getServerProject() {
		return serverProject;
	}
	public void setServerProject(String serverProject) {
		this.serverProject = serverProject;
	}

	public int getFormatNumber() {
		return formatNumber;
	}

	public void setFormatNumber(int formatNumber) {
		this.formatNumber = formatNumber;
	}

	/**
	 * Bit test on the options mask, so other flags stored in the same column do not affect the
	 * result.
	 */
	public boolean isLocked() {
		return (options & OPT_LOCKED) != 0;
	}
	public void setLocked(boolean locked) {
		// Clear the bit first and set it again only if asked, so the other OPT_* bits are kept and
		// repeated calls give the same result.
		options &= ~OPT_LOCKED;
		if (locked) options |= OPT_LOCKED;
	}

	public ArrayList<Material> getMaterials() {
		// Sub-entities load lazily, once, and only for a record that has a rid. After that the
		// cached list is returned, so later database changes are not seen until setMaterials
		// resets it.
		if (rid != null && materials == null) {
			materials = Material.findAllByPlayback(rid, -1);
		}
		return materials;
	}
	public void setMaterials(ArrayList<Material> materials) {
		this.materials = materials;
	}

	public ArrayList<Flow> getFlows() {
		// Same lazy, load-once rule as getMaterials.
		if (rid != null && flows == null) {
			flows = Flow.findAllByPlayback(rid);
		}
		return flows;
	}

	public void setFlows(ArrayList<Flow> flows) {
		this.flows = flows;
	}
	
	/**
	 * Spaces become underscores and all other non letter-or-digit characters are dropped, so "My
	 * Test #1" gives "My_Test_1". A null name, or one with nothing left, gives "playback".
	 */
	public String recommendedFileName() {
		String fn = testName;
		String s = "";
		if (fn != null) {
			for (int i = 0; i < fn.length(); i++) {
				char c = fn.charAt(i);
				if (c == ' ') {
					s += "_";
				} else if (Character.isLetterOrDigit(c)) {
					s += c;
				}
			}
		}
		if (s.isEmpty()) s = "playback";
		return s;
	}

	public String getPlaybackFilePath(String fileName) {
		return path + File.separator + fileName;
	}
	
	/*
	 * Find an instance by rid.
	 * Check also if the record is genuine or not.
	 * @return null on nothing found
	 */
	public static Playback findByRid(String rid) {
		return _findByRid(rid, true);
	}
	
	/*
	 * Find an instance by rid.
	 * @return null on nothing found or checkGenuine = true and the record is not genuine
	 */
	public static Playback _findByRid(String rid, boolean checkGenuine) {
		Playback ret = null;
		if (rid == null) return ret;
		SQLiteDatabase db = Dao.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from playbacks where rid=?",
									new String[]{String.valueOf(rid)});
		if (cursor.moveToFirst()) {
			ret = new Playback();
			ret.doLoad(cursor);
		}
		cursor.close();
		Dao.close(db);
		if (checkGenuine && ret != null && !ret.isGenuine()) {
			ret = null;
		}
		return ret;
	}
	
	// do sanity check, return num of invalid records checked out
	public static int performSanityCheck() {
		int ret = 0;
		ArrayList<Playback> all = findAllPlaybacks(STATUS_ALL_EX_);
		for (int i = all.size() - 1; i >= 0; i--) {
			Playback one = all.get(i);
			if (!one.isGenuine()) {
				one.destroy();
				ret++;
			}
		}
		return ret;
	}
	
	/**
	 * Only STATUS_ALL_ and STATUS_ALL_EX_ are handled here. Any other status returns an empty
	 * list. Results are newest first.
	 */
	public static ArrayList<Playback> findAllPlaybacks(int status) {
		ArrayList<Playback> ret = new ArrayList<>();
		if (status == STATUS_ALL_ || status == STATUS_ALL_EX_) {
			SQLiteDatabase db = Dao.getWritableDatabase();
			Cursor cursor = db.rawQuery("select * from playbacks order by created_at desc", null);
			for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
				Playback instance = new Playback();
                instance.doLoad(cursor);
                // Skip records that are not genuine unless STATUS_ALL_EX_ is asked for.
                if (status == STATUS_ALL_EX_ || instance.isGenuine()) {
                	ret.add(instance);
                }
			}
			cursor.close();
			Dao.close(db);
		}
		
		return ret;
	}
	
	/**
	 * A null serverProject returns an empty list. A concrete status adds an exact match on the
	 * status column. The two special values do not filter by status.
	 */
	public static ArrayList<Playback> findAllPlaybacks(int status, String serverProject) {
		ArrayList<Playback> ret = new ArrayList<>();
		if (serverProject != null) {
			SQLiteDatabase db = Dao.getWritableDatabase();
			String sql = "select * from playbacks where server_project=?";
			if (status != STATUS_ALL_ && status != STATUS_ALL_EX_) {
				sql += " and status=" + status;
			}
			sql += " order by created_at desc";
			
			Cursor cursor = db.rawQuery(sql, new String[]{serverProject});
			for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
				Playback instance = new Playback();
                instance.doLoad(cursor);
                // Skip records that are not genuine unless STATUS_ALL_EX_ is asked for.
                if (status == STATUS_ALL_EX_ || instance.isGenuine()) {
                	ret.add(instance);
                }
			}
			cursor.close();
			Dao.close(db);
		}
		
		return ret;
	}
	
	/**
	 * Writes only the status column. The in-memory value is changed too, so the object and its row
	 * agree.
	 */
	public void updateStatus(int status) {
		this.status = status;
		ContentValues values = new ContentValues();
		values.put("status", status);
		
		SQLiteDatabase db = Dao.getWritableDatabase();
		db.update(tableName, values, "rid=?", new String[]{String.valueOf(rid)});
		Dao.close(db);
	}
	
	/**
	 * Persists the in-memory options. Call it after setLocked, because setLocked alone changes
	 * nothing in the database.
	 */
	public void updateOption() {
		ContentValues values = new ContentValues();
		values.put("opt", options);
		
		SQLiteDatabase db = Dao.getWritableDatabase();
		db.update(tableName, values, "rid=?", new String[]{String.valueOf(rid)});
		Dao.close(db);
	}
	
	/**
	 * Keeps the number before the first '_' and adds one, then appends six random lowercase
	 * letters, so "24_abcdef" becomes "25_" plus six new letters. A null build, no '_', or '_' at
	 * the start gives "0_". A non-numeric prefix makes Integer.parseInt throw.
	 */
	public void incBuildNumber() {
		int number = 0;
		int n;
		if (build != null && (n = build.indexOf("_")) > 0) {
			String s = build.substring(0, n);
			number = Integer.parseInt(s) + 1;
		}
		build = number + "_";
		
		Random r = new Random();
		for (int i = 0; i < 6; i++) {
			char c = (char) ('a' + r.nextInt(26));
			build += c;
		}
	}
	
	@Override
	public String insert() {
		// The rid must exist before getSignature, since the signature is computed from it.
		if (rid == null) {
			rid = UUID.randomUUID().toString();
		}
		
		// Must be set before super.insert so that doFill writes the signature into device_code.
		deviceCode = getSignature();
		
		String _rid = super.insert();
		// create the folder in local device
		File dir = new File(path);
		dir.mkdirs();
		
		return _rid;
	}
	
	/*
	 * Check if the record is a genuine record or not:
	 * its stored device code must match the current signature.
	 */
	public boolean isGenuine() {
		return getSignature().equals(deviceCode);
	}
	
	/*
	 * Signature of the record: SHA-1 of rid + salt + DEV_UUID.
	 */
	public String getSignature() {
		// String concatenation turns a null rid or DEV_UUID into the text "null" rather than
		// throwing.
		return getSha1Hex(rid + getTlas() + DEV_UUID);
	}
	
	/*
	 * Salt mixed into the signature, cut out of two fixed strings.
	 */
	private String getTlas() {
		final String settings = "^Dx8R*f_xvCBx$YE%zCF#h_6mn7Bj@!qX=JK&7duB_WLhH";
		final String key = "2`f,PMktdU=WuJ\"V\\6}7x7\\c[9Wb*^74.zf>:ea${{Z]k";
		String one = settings.substring(0 + 3, 23 + 3);
		String two = key.substring(0 + 10, 22 + 10);
		return "_" + one + two + "_";
	}

	@Override
	public void destroy() {
		// The no-argument form always removes the playback's logs as well.
		destroy(true);
	}

	public void destroy(boolean all) {
		// Materials go first, while the rid still identifies them.
		ArrayList<Material> materials = getMaterials();
		if (materials != null) {
			for (Material m : materials) {
				m.destroy();	
			}
		}
		// Files are removed only when the folder name ends with this record's rid. Only entries
		// directly inside the folder are deleted; subfolders are not descended into.
		if (path != null && path.endsWith(rid)) {
			File dir = new File(path);
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			new File(path).delete();
		}
		super.destroy();
		
		// also remove the logs of this playback
		if (all) {
			for (PlaybackLog one : PlaybackLog.findAllByPlayback(rid)) {
				one.destroy();
			}
		}
	}
	
	@Override
	protected void doLoad(Cursor cursor) {
		super.setRid(cursor.getString(cursor.getColumnIndex("rid")));
		status = cursor.getInt(cursor.getColumnIndex("status"));
		createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
		modifiedAt = cursor.getLong(cursor.getColumnIndex("modified_at"));
		deviceCode = cursor.getString(cursor.getColumnIndex("device_code"));
		deviceModel = cursor.getString(cursor.getColumnIndex("device_model"));
		deviceSerial = cursor.getString(cursor.getColumnIndex("device_serial"));
		osVersion = cursor.getString(cursor.getColumnIndex("os_version"));
		duration = cursor.getInt(cursor.getColumnIndex("duration"));
		testName = cursor.getString(cursor.getColumnIndex("test_name"));
		context = cursor.getString(cursor.getColumnIndex("context"));
		version = cursor.getInt(cursor.getColumnIndex("version"));
		build = cursor.getString(cursor.getColumnIndex("build"));
		path = cursor.getString(cursor.getColumnIndex("path"));
		serverProject = cursor.getString(cursor.getColumnIndex("server_project"));
		formatNumber = cursor.getInt(cursor.getColumnIndex("format_number"));
		options = cursor.getInt(cursor.getColumnIndex("opt"));
	}

	@Override
	protected ContentValues doFill() {
		ContentValues values = new ContentValues();
        values.put("rid", rid);
        values.put("status", status);
        values.put("created_at", createdAt);
        values.put("modified_at", modifiedAt);
        values.put("device_code", deviceCode);
        values.put("device_model", deviceModel);
        values.put("device_serial", deviceSerial);
        values.put("os_version", osVersion);
        values.put("duration", duration);
        values.put("test_name", testName);
        values.put("context", context);
        values.put("version", version);
        values.put("build", build);
        values.put("path", path);
        values.put("server_project", serverProject);
        values.put("format_number", formatNumber);
        values.put("opt", options);
        
        return values;
	}
	
	private String getSha1Hex(String clearString)
	{
	    try
	    {
	        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
	        messageDigest.update(clearString.getBytes("UTF-8"));
	        byte[] bytes = messageDigest.digest();
	        StringBuilder buffer = new StringBuilder();
	        for (byte b : bytes)
	        {
	            // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
	            // pair. For example, byte 0x0a gives "10a", which becomes "0a". The 20 SHA-1 bytes
	            // give 40 characters.
	            buffer.append(Integer.toString((b & 0xff) +0x100, 16).substring(1));
	        }
	        return buffer.toString();
	    }
	    catch (Exception e)
	    {
	        // Any failure returns null instead of a hash.
	        e.printStackTrace();
	        return null;
	    }  
	}
}
