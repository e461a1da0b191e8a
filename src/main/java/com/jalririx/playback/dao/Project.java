/*
 * Maps rows of the projects table to objects and back. doLoad reads a cursor row into the fields,
 * and doFill turns the fields into ContentValues that the base class uses to insert or update.
 * Each static finder opens a database handle, runs one query, and closes both the cursor and the
 * handle before returning. insertOrUpdate updates only when the rid is already stored. destroy
 * first deletes every playback found for this project, then removes the row itself unless it has
 * the reserved local rid.
 */
package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Project extends ActiveRecord {

	/**
	 * Reserved rid of the local project; destroy clears this project's playbacks but keeps its
	 * row.
	 */
	public static final String LOCAL_COMPANY_PROJECT_RID = "00000000-0000-0000-0000-000000000000";
	
	private String companyRid;
	private String name;
	private boolean local;

	public Project(){
		super("projects");
	}
	
	public String getCompanyRid() {
		return companyRid;
	}

	public void setCompanyRid(String companyRid) {
		this.companyRid = companyRid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
	
	public void insertOrUpdate(){
		
		// A null rid, or a rid not yet stored, falls through to insert; the existence check is a
		// separate query with its own database open and close.
		if(rid!=null && findByRid(rid)!=null){
			super.update();
		}
		else {
			super.insert();
		}		
	}	
	
	@Override
	public void destroy() {
		//delete all playbacks in this project
		for(Playback playback:Playback.findAllPlaybacks(998, rid)){
			playback.destroy(true);
		}

		//do not remove default project
		if(!LOCAL_COMPANY_PROJECT_RID.equals(rid)){
			super.destroy();
		}
	}
	
	
	public static Project findByRid(String rid) {
		
		Project project = null;
		// A null rid skips the query and returns null, the same as a rid with no matching row.
		if(rid!=null){
			SQLiteDatabase db = Dao.getWritableDatabase();
	    	Cursor cursor = db.rawQuery("select * from projects where rid=?", new String[]{rid});
	    	if(cursor.moveToFirst()){
	    		project = new Project();
	    		project.doLoad(cursor);
	    	}	    	
	    	cursor.close();
	    	Dao.close(db);
		}
		return project;
	}
	
	public static ArrayList<Project> findAllByCompany(String companyRid) {
		
		ArrayList<Project> projects = new ArrayList<>();
		SQLiteDatabase db = Dao.getWritableDatabase();
    	// Sorted first by the local flag stored as 0 or 1, so non-local projects come first, then
    	// by name ignoring case.
    	Cursor cursor = db.rawQuery("select * from projects where company_rid=? order by local, name COLLATE NOCASE", new String[]{companyRid});
    	for (boolean cursorState = cursor.moveToFirst(); cursorState; cursorState = cursor.moveToNext()) {
    		Project project = new Project();
    		project.doLoad(cursor);
    		projects.add(project);
    	}	    	
    	cursor.close();
    	Dao.close(db);
		
    	return projects;
	}	

	public static int countByCompany(String companyRid) {
		int count = 0;
		
		SQLiteDatabase db = Dao.getWritableDatabase();		
    	// Returns 0 when the company has no projects; CopyScriptDialog drops companies that get 0
    	// here.
    	Cursor cursor = db.rawQuery("select count(rid) from projects where company_rid=?", new String[]{companyRid});
    	if(cursor.moveToFirst()){
    		count = cursor.getInt(0);
    	}			    	
    	
    	cursor.close();
    	Dao.close(db);
		
    	return count;
	}	

	
	protected void doLoad(Cursor cursor) {
		super.setRid(cursor.getString(cursor.getColumnIndex("rid")));
		companyRid = cursor.getString(cursor.getColumnIndex("company_rid"));
		name = cursor.getString(cursor.getColumnIndex("name"));		
		// Any stored value other than 1 reads as false.
		local = cursor.getInt(cursor.getColumnIndex("local"))==1;	
	}

	@Override
	protected ContentValues doFill() {
		ContentValues cv = new ContentValues();
		cv.put("rid", rid);
		cv.put("company_rid", companyRid);
		cv.put("name", name);
		// Stored as the integer 1 or 0, which matches the ==1 test in doLoad.
		cv.put("local", isLocal() ? 1 :0);
		return cv;
	}
	
	@Override
	public String toString() {
		
		// Used as the row label when projects fill an ArrayAdapter spinner.
		return name;
	}
}
