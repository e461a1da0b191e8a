/*
 * Serializable listing of one server directory: subdirectory names and file entries with size,
 * modification time and ScriptMetaData. The sort helpers reorder file arrays in place, newest
 * created_at first, either for this listing's files or for an AzureFile array.
 */
package com.jalririx.playback.json;

import com.jalririx.playback.server.AzureFile;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ServerDirectoryContents extends ResponseBase implements Serializable {
	private Directory[] dirs;
	private File[] files;

	private String directory_name;
	
	public ServerDirectoryContents() {
	}
	public ServerDirectoryContents(String directory_name) {
		this.directory_name = directory_name;
	}

	public File[] getFiles() {
    	return files;
    }
	public void setFiles(File[] files) {
    	this.files = files;
    }
	public Directory[] getDirs() {
    	return dirs;
    }
	public void setDirs(Directory[] dirs) {
    	this.dirs = dirs;
    }
	public String getDirectoryName() {
    	return directory_name;
    }
	
	/**
	 * A null comparator leaves the order unchanged; files must be non-null when a comparator is
	 * given.
	 */
	public void sortFiles(Comparator<File> comparator) {
		if (comparator!=null) {
			Arrays.sort(files, comparator);
		}
    }
	
	public void sortFilesDescendingInTime() {
		sortFiles(new Comparator<File> () {
				@Override
				public int compare(File file1, File file2) {
					if (file1.getMetadata()!=null && file2.getMetadata()!=null) {
						// Arguments are swapped for descending order, so created_at 200 sorts
						// before 100; a pair where either file lacks metadata counts as equal.
						return Long.compare(file2.getMetadata().getCreatedAt(), file1.getMetadata().getCreatedAt());
					} else
						return 0;
				}
			});
	}

	/**
	 * Same ordering as the instance method, applied to AzureFile entries.
	 */
	public static void sortFilesDescendingInTime(AzureFile[] files) {
		Arrays.sort(files,new Comparator<AzureFile> () {
				@Override
				public int compare(AzureFile file1, AzureFile file2) {
					if (file1.getMetadata()!=null && file2.getMetadata()!=null) {
						return Long.compare(file2.getMetadata().getCreatedAt(), file1.getMetadata().getCreatedAt());
					} else
						return 0;
				}
			});
	}
	
	public static class Directory implements Serializable {
		private String name;
		
		public Directory() {
		}
		public Directory(String name) {
			this.name = name;
		}
	    public String getName() {
	    	return name;
	    }
	}

	public static class File implements Serializable {
		private String name;
	    private long size;
	    private long last_modified;
		
		private ScriptMetaData metadata;

	    public String getName() {
	    	return name;
	    }
	    public long getSize() {
	    	return size;
	    }
	    public long getLastModified() {
	    	return last_modified;
	    }

	    /**
	     * Leaves metadata null, so the sort comparators treat this entry as equal to any other.
	     */
	    public File() {	}
		/**
		 * The map is copied into a new ScriptMetaData, so later changes to it don't reach this
		 * entry; a null map makes construction throw.
		 */
		public File(String name, long size, long last_modified, HashMap<String, String> metaData) {
			this.name=name;
			this.size=size;
			this.last_modified=last_modified;
			this.metadata = new ScriptMetaData(metaData);
		}

		public String getLastModifiedString() {
	    	// last_modified is read as milliseconds since the epoch and formatted with the shared
	    	// pattern.
	    	return ScriptMetaData.dateFormater.format(new Date(getLastModified()));
		}
		public ScriptMetaData getMetadata() {
			return metadata;
		}
	}
}
