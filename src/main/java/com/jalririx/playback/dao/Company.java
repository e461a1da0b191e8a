/*
 * Persists a company row (owning account rid, name and local flag) in the companies table and
 * reaches its projects through Project.findAllByCompany. Finders take the database from Dao, load
 * each cursor row with doLoad, and close both cursor and database before returning, so the caller
 * can start further queries with the results. Destruction cascades to the projects, and a local
 * company keeps its own row.
 */
package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Company extends ActiveRecord {


    //-- attributes --//
    //=================

    private String acctRid;
    private String name;
    /**
     * Stored as 1 or 0 in the local column; doLoad reads any value other than 1 as false. Local
     * rows sort first in findAllByAccount, and destroy never deletes them.
     */
    private boolean local;
    private ArrayList<Project> projects;

    
    //-- constructor --//
    //==================
    
    public Company(){
        super("companies");
    }
    
    
    //-- public methods --//
    //====================

    public String getAcctRid() {
        return acctRid;
    }

    public void setAcctRid(String acctRid) {
        this.acctRid = acctRid;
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

    public ArrayList<Project> getProjects() {
        // Loaded once and cached; stays null while rid is null, and later database changes are not
        // reflected.
        if(projects == null && rid != null)
            projects = Project.findAllByCompany(rid);
        return projects;
    }
    
    public void insertOrUpdate(){
        // A null rid goes straight to insert, which assigns a UUID; otherwise the row is probed
        // first and its database released before the write.
        if(rid != null && Company.findByRid(rid) != null)
            update();
        else
            insert();
    }
    
    
    //-- static methods --//
    //=====================

    public static Company findByRid(String rid){
        if(rid == null) return null;
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from companies where rid=?", new String[]{rid});
        Company comp = null;
        if(cursor.moveToFirst()){
            comp = new Company();
            comp.doLoad(cursor);
        }
        cursor.close();
        Dao.close(db);
        return comp;
    }
    
    public static ArrayList<Company> findAllCompanies(){
        ArrayList<Company> list = new ArrayList<Company>();
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from companies", null);
        for(boolean exist=cursor.moveToFirst(); exist; exist=cursor.moveToNext()){
            Company comp = new Company();
            comp.doLoad(cursor);
            list.add(comp);
        }
        cursor.close();
        Dao.close(db);
        return list;
    }
    
    public static ArrayList<Company> findAllByAccount(String acctRid){
        ArrayList<Company> list = new ArrayList<Company>();
        // Companies without an account are always included. For account A the clause matches
        // acct_rid A or null, and a null argument matches only unowned rows with no bind
        // arguments. Local rows come first, then names in ascending order.
        String acctClause = (acctRid == null) ? "acct_rid is null" : "acct_rid=? or acct_rid is null";
        String[] args = (acctRid == null) ? null : new String[]{acctRid};
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from companies where " + acctClause + " order by local desc, name asc", args);
        for(boolean exist=cursor.moveToFirst(); exist; exist=cursor.moveToNext()){
            Company comp = new Company();
            comp.doLoad(cursor);
            list.add(comp);
        }
        cursor.close();
        Dao.close(db);
        return list;
    }
    
    @Override
    public void destroy(){
        // Projects are loaded if needed and destroyed before the company row, so a local company
        // survives with no projects left.
        getProjects();
        if(projects != null)
            for(Project proj : projects)
                proj.destroy();
        if(isLocal() == false)
            super.destroy();
    }
    
    
    //-- implements ActiveRecord --//
    //==============================
    
    @Override
    protected void doLoad(Cursor cursor){
        super.setRid(cursor.getString(cursor.getColumnIndex("rid")));
        acctRid = cursor.getString(cursor.getColumnIndex("acct_rid"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        local = cursor.getInt(cursor.getColumnIndex("local")) == 1;
    }
    
    @Override
    protected ContentValues doFill(){
        ContentValues values = new ContentValues();
        values.put("rid", rid);
        values.put("acct_rid", acctRid);
        values.put("name", name);
        values.put("local", isLocal() ? 1 : 0);
        return values;
    }
    
    
    //-- override --//
    //===============
    
    @Override
    public String toString(){
        // Returns null when the name is null.
        return name;
    }
    
    
}
