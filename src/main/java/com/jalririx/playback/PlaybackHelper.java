/*
 * Produces and post-processes playback result files and decodes the screenshots they refer to.
 * completeResults merges a command log and a timestamped KPI log into one CSV, keyed by time.
 * postProcessResults then rewrites that CSV. getPredictedScreenshot swaps repeated full
 * screenshots of the same key for small '+' PNGs that hold only the changed 8x8 blocks, and
 * decodeScreenshot rebuilds a full image from such a file. The two instance fields are shared
 * between postProcessResults and getPredictedScreenshot and exist only during one
 * postProcessResults call; the remaining static helpers handle file names, copies, URIs and the
 * ini configuration.
 */
package com.jalririx.playback;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.rttm.RealtimeKpiTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class PlaybackHelper {
	/**
	 * Separates the base screenshot name from the sequence number in a delta file name, e.g.
	 * "a.png" with count 3 becomes "a+3p.png".
	 */
	private static final String DELIMITER_P_SCREENSHOT = "+";
	private static final int BLK_SIZE = 8;
	/**
	 * Marks the first pixel of each block header in a delta PNG; decodeScreenshot keeps reading
	 * blocks only while it finds this value.
	 */
	private static final int SIGNATURE = 0xff030201;
	/**
	 * Maps a screenshot key (column 4 of a result line) to the last full screenshot kept for it,
	 * which later screenshots with that key are compared against.
	 */
	private HashMap<String, String> capturedScreenshots;
	/**
	 * Full screenshots replaced by a delta or by an identical earlier image, deleted once the
	 * rewritten log is in place.
	 */
	private ArrayList<String> images2Delete;

	public int[] completeResults(PlaybackLog log, String fileName, String appLogFileName, String rttmFileName) {
		String logPath = log.getPath();
		return completeResults(logPath + File.separator + fileName,
				logPath + File.separator + appLogFileName, logPath + File.separator + rttmFileName);
	}

	/**
	 * Returns {id of the last command line read, number of command lines merged}, holding whatever
	 * was reached if reading failed part way.
	 */
	public int[] completeResults(String outputFilePath, String appLogFilePath, String rttmFilePath) {
		PlaybackOutputFile outputFile = new PlaybackOutputFile(outputFilePath);
		BufferedReader bufReader = null;
		BufferedReader rttmReader = null;
		String rttmEntry = null;
		long rttmEntryUtcTime = 0;
		String line = null;
		long utcTime = 0;
		int count = 0;
		int lastNodeId = 0;

		try {
			FileInputStream in;

			in = new FileInputStream(appLogFilePath);
			if (in != null) {
				InputStreamReader streamReader = new InputStreamReader(in);
				bufReader = new BufferedReader(streamReader);
			}

			in = new FileInputStream(rttmFilePath);
			if (in != null) {
				InputStreamReader streamReader = new InputStreamReader(in);
				rttmReader = new BufferedReader(streamReader);
			}

			if ((bufReader != null) && (rttmReader != null)) {
				String cmdHdr = bufReader.readLine();
				String interfaceName;
				// The first line of the command log is its header; the interface name is the text
				// before '@' with any prefix up to ':' removed.
				int pos = cmdHdr.indexOf("@"); // extract interface name
				if (pos > 0) {
					interfaceName = cmdHdr.substring(0, pos);
				} else {
					interfaceName = cmdHdr;
				}

				pos = interfaceName.indexOf(":");
				if (pos > 0) {
					interfaceName = interfaceName.substring(pos + 1).trim();
				}

				outputFile.writeLine(interfaceName + "," + RealtimeKpiTracker.getHeadings(), true);
				// One comma per header field, so a KPI-only line lines up with a merged line: with
				// 3 header fields ",,," leaves three empty columns and the KPI data starts in
				// column 4.
				pos = cmdHdr.split(Pattern.quote(","), -1).length;
				String gaps = null;		// gaps for emulating rttm gap in app.log for
				for (int i = 0; i < pos; i++) {		// alignning rttm and app.log
					if (gaps == null) {
						gaps = ",";		// adding ',' is to separate columns which are sequentially aligned with app log headings plus rttm headings
					} else {
						gaps += ",";
					}
				}

				rttmEntry = rttmReader.readLine();
				rttmEntryUtcTime = parseRttmTimestamp(rttmEntry);
				line = bufReader.readLine();
				while (line != null) {
					String[] part = line.split(Pattern.quote(","), -1);
					// A line with fewer fields than a log entry heading ends the merge.
					if (part.length < PlaybackLogEntry.getNumOfHeading()) {
						break;
					}

					++count;
					lastNodeId = Integer.parseInt(part[0]);
					utcTime = parseUtcTime(part[1]); // start time
					// part[3] is the execution time added to the start time, so the window is
					// [start, start + exec] in milliseconds.
					long endTime = utcTime + Integer.parseInt(part[3]); // to include exec time of a command
					String nameTypeSubType = part[5];
					// The type is the second '@'-separated part of column 5.
					int materialType = Integer.parseInt(nameTypeSubType.split("@")[1]);

					// For a start point the window shrinks to the command's end time, so earlier
					// rttm entries are written as separate lines.
					if(materialType == Material.MT_START_POINT) {
						utcTime = endTime;
					}

					// A timestamp of 0 means the KPI file is exhausted (null line) or its time did
					// not parse, which stops both this loop and the match below.
					while (rttmEntryUtcTime > 0 && rttmEntryUtcTime < utcTime) {
						outputFile.writeLine(gaps+ rttmEntry, true); // flush rttm entries preceding this command
						rttmEntry = rttmReader.readLine();
						rttmEntryUtcTime = parseRttmTimestamp(rttmEntry);
					}

					// At most one KPI entry is appended to a command line; further entries inside
					// the same window are written on their own lines before the next command.
					if (rttmEntryUtcTime >= utcTime && rttmEntryUtcTime <= endTime) {
						line += "," + rttmEntry; // include rttm
						rttmEntry = rttmReader.readLine();
						rttmEntryUtcTime = parseRttmTimestamp(rttmEntry);
					}

					outputFile.writeLine(line, true);
					line = bufReader.readLine(); // read next line from app.log
				}
			}
			
		} catch (Exception e) {
			Log.e("X", Log.getStackTraceString(e));
		} finally {
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {
			}

			try {
				if (rttmReader != null) {
					rttmReader.close();
				}
			} catch (IOException e) {
			}
		}

		// Closed after both readers, also when an exception was caught, so lines written so far
		// stay in the file.
		outputFile.close();
		int[] lastNodeInfo = { lastNodeId, count };
		return lastNodeInfo;
	}

	private long parseRttmTimestamp(String rttmEntry) {
		if (rttmEntry == null) {
			return 0;
		}

		// The timestamp is the text before the first comma of the KPI entry.
		int pos = rttmEntry.indexOf(",");
		String timeEntry = rttmEntry.substring(0, pos);
		return parseUtcTime(timeEntry);
	}

	private long parseUtcTime(String timeString) {
		if (timeString == null) {
			return 0;
		}

		// A new formatter per call; times are read as UTC and an unparsable string yields 0, the
		// same value used for end of input.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		long time = 0;
		try {
			Date date = formatter.parse(timeString);
			time = date.getTime();
		} catch (Throwable e) {
		}

		return time;
	}

	/**
	 * Runs once per result file: the "~"+fileName backup made at the end marks it as done, and its
	 * presence skips the work.
	 */
	private void postProcessResults(String path, String fileName) {
		String outLog = path + File.separator + fileName;
		String tmpLog = path + File.separator + "~.log";
		String bakLog = path + File.separator + "~" + fileName;
		File trge = new File(bakLog);
		if (trge.exists()) {
			return;
		}

		capturedScreenshots = new HashMap<String, String>();
		images2Delete = new ArrayList<String>();
		BufferedReader bufReader = null;
		String line = null;
		try {
			FileInputStream in = new FileInputStream(outLog);
			if (in != null) {
				InputStreamReader streamReader = new InputStreamReader(in);
				bufReader = new BufferedReader(streamReader);
			}

			PlaybackOutputFile outputFile = new PlaybackOutputFile(tmpLog);
			line = bufReader.readLine();
			// A leading "#" header line is copied unchanged.
			if ((line != null) && line.startsWith("#")) {
				outputFile.writeLine(line, true);
				line = bufReader.readLine();
			}

			int count = 0;
			while (line != null) {
				String[] part = line.split(Pattern.quote(","), -1);
				if (part.length < PlaybackLogEntry.getNumOfHeading()) {
					break;
				}

				String nameTypeSubType = part[5];
				int mark = Integer.parseInt(nameTypeSubType.split("@")[1]);
				// Only lines of type 1 with a screenshot name in column 9 are rewritten; count
				// numbers those screenshots so each delta file name is unique.
				if (mark == 1) {
					if(!TextUtils.isEmpty(part[9])) {
						count++;
						String strPath = path + File.separator + part[9];
						String key = part[4];
						strPath = getPredictedScreenshot(count, key, strPath);
						// Only the file name is stored, so the log keeps paths relative to its
						// directory.
						part[9] = new File(strPath).getName();

						line = part[0];
						for (int i = 1; i < part.length; i++) {
							line += "," + part[i];
						}
					}
				}

				outputFile.writeLine(line, true);
				line = bufReader.readLine();
			}
			
			bufReader.close();
			outputFile.close();
		} catch (Exception e) {
			Log.e("X", Log.getStackTraceString(e));
			// With tmpLog null the original file is left in place and no image is deleted.
			tmpLog = null; // exception, get back to original result file
		}

		// The original becomes the backup before the temporary file takes its name; screenshots
		// are deleted only after the rewritten log is in place.
		if (tmpLog != null) {
			File o = new File(outLog);
			o.renameTo(trge);

			o = new File(tmpLog);
			o.renameTo(new File(outLog));

			for (String x : images2Delete) {
				o = new File(x);
				o.delete();
			}
		}

		capturedScreenshots.clear();
		images2Delete.clear();
		capturedScreenshots = null;
		images2Delete = null;
	}

	/**
	 * True only when screenshots are saved, the log has 0 or at least 1024 nodes, and the files
	 * directly in its directory total more than 512 MiB (536870912 bytes); subdirectories are not
	 * counted.
	 */
	private boolean areResultsTooBig(PlaybackLog log) {
		if (!log.isSavingFailedScreenshots() && !log.isSavingSuccessScreenshots()) {
			return false;
		}

		final int MAX_DISK_SPACE = 512;
		final int MIN_NODES = 1024;
		if ((log.getNodes() > 0) && (log.getNodes() < MIN_NODES)) {
			return false;
		}

		File dir = new File(log.getPath());
		File[] files = dir.listFiles();
		long sizeB = 0;
		for (File file : files) {
			if (file.isFile()) {
				sizeB += file.length();
			}
		}

		final int _MEGA = 1024 * 1024;
		return (sizeB > (MAX_DISK_SPACE * _MEGA));
	}

	/**
	 * Returns the file name to store for this screenshot: the new file itself when it becomes the
	 * base for its key, the previous base when nothing changed, or a newly written delta file; in
	 * the last two cases the new file is queued for deletion.
	 */
	private String getPredictedScreenshot(int count, String key, String filename) {
		String captured = capturedScreenshots.get(key);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap1 = (captured == null) ? null : BitmapFactory.decodeFile(captured, options);
		Bitmap bitmap2 = (bitmap1 == null || (filename == null)) ? null : BitmapFactory.decodeFile(filename, options);
		// Only images of equal width are compared; otherwise the new file becomes the base for the
		// key.
		if ((bitmap1 != null) && (bitmap2 != null) && (bitmap1.getWidth() == bitmap2.getWidth())) {
			int w = bitmap1.getWidth();
			int h = bitmap1.getHeight();
			int[] p1 = new int[w * h];
			bitmap1.getPixels(p1, 0, w, 0, 0, w, h);
			int[] p2 = new int[w * h];
			bitmap2.getPixels(p2, 0, w, 0, 0, w, h);
			int[] p = new int[(w * h) >> 1];
			// nrow counts blocks across the width and ncol down the height, rounded up; at
			// 1080x1920 that is 135 by 240 blocks, and maxBlk is 32400 / 5 = 6480.
			int nrow = (w + BLK_SIZE - 1) / BLK_SIZE;
			int ncol = (h + BLK_SIZE - 1) / BLK_SIZE;
			int maxBlk = nrow * ncol / 5;
			int nBlk = 0;
			int p_size = 0;
			for (int i = 0; i < ncol; i++) {
				for (int j = 0; j < nrow; j++) {
					int x1 = j * BLK_SIZE;
					int x2 = x1 + BLK_SIZE;
					int xe = x2;
					if (xe > w) {
						xe = w;
					}

					int y1 = i * BLK_SIZE;
					int y2 = y1 + BLK_SIZE;
					int ye = y2;
					if (ye > h) {
						ye = h;
					}

					boolean has_delta = false;
					int n = 0;
					for (int y = y1; y < ye; y++) {
						for (int x = x1; x < xe; x++) {
							int o = (y * w) + x;
							if (p2[o] == p1[o]) {
								// Unchanged pixels are set to 0, which decodeScreenshot reads as
								// "keep the base pixel".
								p2[o] = 0; // unchanged pixel
							} else {
								++n;
							}
						}
					}

					if (n > 0) {
						has_delta = true;
					}

					if (has_delta) {
						++nBlk;
						// When more than a fifth of the blocks changed a delta is not worth
						// storing, so both loops end and the new file becomes the base.
						if (nBlk > maxBlk) {
							i = ncol; // break out right away, too many blocks
							j = nrow;
							break;
						}

						// block header: signature, block size, block row, block column
						p[p_size + 0] = SIGNATURE;
						// Header values carry an opaque alpha byte; decodeScreenshot masks it off
						// with 0xffffff to get them back.
						p[p_size + 1] = 0xff000000 | BLK_SIZE;
						p[p_size + 2] = 0xff000000 | i;
						p[p_size + 3] = 0xff000000 | j;
						// The header fills a whole row of BLK_SIZE pixels, of which only the first
						// four are used.
						p_size += 8;
						// always a full block, padded with 0 outside the image
						for (int y = y1; y < y2; y++) {
							int z = (y * w);
							for (int x = x1; x < x2; x++) {
								p[p_size++] = (y < h) && (x < w) ? p2[z + x] : 0;
							}
						}
					}
				}
			}

			// with no changed block the captured screenshot is reused
			if (nBlk > 0) {
				if (nBlk <= maxBlk) {
					// Each block takes one header row plus BLK_SIZE pixel rows in a BLK_SIZE-wide
					// image, so 10 blocks give an 8x90 PNG.
					int o = nBlk * (BLK_SIZE + 1);
					String ext = captured.endsWith(".png") ? "p" : "j"; // name with format: jpg/png - indicator for '+' app
					// The base stays registered for the key, so each delta is relative to that
					// full image and decodes from it alone.
					captured = captured.substring(0, captured.lastIndexOf(".")) + DELIMITER_P_SCREENSHOT + count + ext + ".png";
					Bitmap bitmap = Bitmap.createBitmap(BLK_SIZE, o, Bitmap.Config.ARGB_8888);
					bitmap.setPixels(p, 0, BLK_SIZE, 0, 0, BLK_SIZE, o);
					bitmap.setHasAlpha(true);
					try {
						FileOutputStream out = new FileOutputStream(captured);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} catch (Exception e) {
						captured = null; // failure
					}
				} else {
					captured = null;
				}
			}
		} else {
			captured = null;
		}

		if (bitmap1 != null) {
			bitmap1.recycle();
		}

		if (bitmap2 != null) {
			bitmap2.recycle();
		}

		if (captured == null) {
			// The new file becomes the comparison base for this key.
			capturedScreenshots.put(key, filename); // register for later compare
			captured = filename;
		} else {
			images2Delete.add(filename); // used "+" screen capture, delete later
		}

		return captured;
	}

	// Rebuilds a '+' screenshot: the delta blocks stored in the file are applied over its base image
	// (.jpg if the name ends with 'j.png', otherwise .png).
	public static Bitmap decodeScreenshot(String filename) {
		int j = filename.lastIndexOf(DELIMITER_P_SCREENSHOT);
		// Names without '+' after the first character are decoded as plain images.
		if (j > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inMutable = true;
			String ext = filename.endsWith("j.png") ? ".jpg" : ".png";
			String name = filename.substring(0, j) + ext;
			Bitmap bitmap = BitmapFactory.decodeFile(name, options);
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int[] p = new int[w * h];
				bitmap.getPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				options.inMutable = false;
				Bitmap delta = BitmapFactory.decodeFile(filename, options);
				int[] p1 = new int[delta.getWidth() * delta.getHeight()];
				delta.getPixels(p1, 0, delta.getWidth(), 0, 0, delta.getWidth(), delta.getHeight());
				delta.recycle();
				j = 0;
				while (j < p1.length && p1[j] == SIGNATURE) {
					int unit = p1[j + 1] & 0xffffff;
					int p1_blk_i = p1[j + 2] & 0xffffff;
					int p1_blk_j = p1[j + 3] & 0xffffff;
					int o = p1_blk_i * unit;
					// Skips the header row, which is unit pixels wide.
					j += unit; // skip block header
					for (int y = o; y < (o + unit); y++) {
						int x0 = p1_blk_j * unit;
						for (int x = x0; x < (x0 + unit); x++) {
							if ((y < h) && (x < w)) {
								int v = p1[j++];
								if (v != 0) {
									p[(y * w) + x] = v;
								}
							} else {
								// Padding pixels outside the base image are consumed without being
								// drawn.
								++j; // boundary
							}
						}
					}
				}

				bitmap.setPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			return bitmap;
		}

		return BitmapFactory.decodeFile(filename);
	}

	/**
	 * Takes the middle part of a name with exactly three '_'-separated parts, e.g. id "7" and
	 * "a_1080x1920_b.png" give "7_1080x1920_ss.png"; other names give "7__ss.png".
	 */
	public static String assembleScreenshotFileName(String id, String filename) {
		File f = new File(filename);
		String[] s = f.getName().split("_");
		String sz = (s.length == 3) ? s[1] : "";
		return id + "_" + sz + "_ss.png";
	}

	/**
	 * Copies the image and its same-named .xml file, ignoring copy errors; the result only reports
	 * whether the target image exists afterwards.
	 */
	public static boolean copyScreenshot(String src, String trge) {
		try {
			FileUtils.copyFile(new File(src), new File(trge));
		} catch (IOException e) {
		}
		
		String srcXml = PlaybackHelper.changeFileExtName(src, ".xml");
		String trgeXml = PlaybackHelper.changeFileExtName(trge, ".xml");
		try {
			FileUtils.copyFile(new File(srcXml), new File(trgeXml));
		} catch (IOException e) {
		}
		
		File dst = new File(trge);
		return dst.exists();
	}

	/**
	 * Replaces everything from the last dot, e.g. "a/b.png" with ".xml" gives "a/b.xml"; the name
	 * must contain a dot, or substring is called with -1 and throws.
	 */
	public static String changeFileExtName(String fileName, String ext) {
		int i = fileName.lastIndexOf(".");
		return fileName.substring(0, i) + ext;
	}

	/**
	 * Reads width and height from the middle part of a three-part name such as
	 * "a_1080x1920_b.png", giving {1080, 1920}; other names give {1, 1}.
	 */
	public static int[] parseScreenDimension(String fileName) {
		int sw = 1;
		int sh = 1;

		File f = new File(fileName);
		String[] s = f.getName().split("_");
		if (s.length == 3) {
			String[] t = s[1].split("x");
			sw = Integer.parseInt(t[0]);
			sh = Integer.parseInt(t[1]);
		}

		int[] screenDim = { sw, sh };
		return screenDim;
	}

	public static boolean isTouchscreenEnabled(Context context) {
		PackageManager pm = context.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
			return true;
		}

		return false;
	}

	public static Uri getFileProviderUri(Context context, String filePath) {
		Uri fileUri;
		// Up to API 23 a plain file Uri is used; later versions go through the FileProvider whose
		// authority is the package name plus ".provider".
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			fileUri = Uri.fromFile(new File(filePath));
		} else {
			fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
		}
		return fileUri;
	}

	/**
	 * Reads name=value lines from playback.ini with both sides trimmed; lines whose '=' is missing
	 * or first are skipped, a later duplicate name overwrites an earlier one, and any error
	 * returns the entries read so far.
	 */
	public static HashMap<String, String> parsePlaybackConfiguration() {
		HashMap<String, String> env = new HashMap<String, String>();
		try {
			String configFile = PlaybackStorage.getInstance().getConfigFile("playback.ini");
			File f = new File(configFile);
			if (f.exists()) {
				String buffer = com.jalririx.playback.utils.FileUtils.loadFile(configFile);
				String[] lines = buffer.split("\n");
				for (int i = 0; i < lines.length; i++) {
					int p = lines[i].indexOf("=");
					if (p > 0) {
						String name = lines[i].substring(0, p).trim();
						String value = lines[i].substring(p + 1).trim();
						env.put(name, value);
					}
				}
			}
		} catch (Throwable e) {
		}

		return env;
	}
}
