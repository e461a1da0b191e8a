/*
 * Project record filled from JSON, with the creation date kept as an ISO-8601 string and projects
 * ordered by name.
 */
package com.jalririx.playback.server;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Scrip project information
 *
 */
public class Project implements Serializable, Comparable<Project> {
	private String id;
	private String name;
	private String creationDate;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public Date getCreationDate() {
		try{
			// A null or unparseable string is caught here and yields null.
			return ISODateTimeFormat.dateTimeParser().parseDateTime(creationDate).toDate();
		}
		catch (Exception e){
			return null;
		}
	}

    public long getCreationDate_asMillesecondsSinceEpoch(){
        try{
            // A null date throws here and is caught, so the result falls back to 0.
            return getCreationDate().getTime();
        }
        catch (Exception e){
            return 0;
        }
    }

    public int compareTo(@NonNull Project another) {
		if (another == null){
			return 1;
		}
		// Case-sensitive name order; a null name on this project throws.
		return this.name.compareTo(another.getName());
    }
}
