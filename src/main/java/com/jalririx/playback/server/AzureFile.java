/*
 * Holds one script or result file record, as returned in arrays by the metadata server's
 * getScripts and getResults calls: id, size, last-modified time in epoch milliseconds and attached
 * metadata. The fields have no setters, so the JSON converter fills them. Two comparators sort
 * such records by last-modified time in opposite directions.
 */
package com.jalririx.playback.server;

import com.jalririx.playback.json.ScriptMetaData;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * AzureFile object is synchronised from the metadata server (scripts and result files)
 *
 */
public class AzureFile implements Serializable {
	private String id;
	private long size;
	private long lastModified;
	private ScriptMetaData metadata;

    public enum TYPE {SCRIPT,RESULT}

	public String getId() {
		return id;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

    public String getLastModifiedString() {
        // Formats the millisecond timestamp with the shared formatter held by ScriptMetaData.
        return ScriptMetaData.dateFormater.format(new Date(getLastModified()));
    }

	public ScriptMetaData getMetadata() {
		return metadata;
	}

	public static final Comparator<AzureFile> comparator_LastModified_NewestFirst = new Comparator<AzureFile>() {
		public int compare(AzureFile o1, AzureFile o2) {
			// Uses explicit branches instead of subtraction, so large gaps cannot overflow an int;
			// times 2000 and 1000 give -1, putting the 2000 record first.
			if (o1.getLastModified() > o2.getLastModified()) {
				return -1;
			} else if (o1.getLastModified() < o2.getLastModified()) {
				return 1;
			}
			return 0;
		}
	};

	public static final Comparator<AzureFile> comparator_LastModified_OldestFirst = new Comparator<AzureFile>() {
		public int compare(AzureFile o1, AzureFile o2) {
			if (o1.getLastModified() > o2.getLastModified()) {
				return 1;
			} else if (o1.getLastModified() < o2.getLastModified()) {
				return -1;
			}
			return 0;
		}
	};

}
