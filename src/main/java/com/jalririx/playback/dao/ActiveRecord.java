/*
 * Base class for table-backed records: each subclass names its table in the constructor, maps its
 * fields to ContentValues in doFill and reads them back from a Cursor in doLoad. insert, update
 * and destroy each take the database from Dao, run one statement keyed by the rid column and call
 * Dao.close. They therefore must not run while the caller still holds the database, since Dao
 * hands out one permit at a time. The class also packs string maps into key=value pairs joined by
 * ";" and unpacks them.
 */
package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * 
 * A basic active record for C.R.U.D.
 * 
 */

public abstract class ActiveRecord implements Serializable {

    
    //-- consts --//
    //==============
    
    public static final String DELIMITER_PROPERTY = "\t";
    public static final String DELIMITER_NAME_VALUE = "=";
    
    
    //-- attributes --//
    //=================
    
    /**
     * The persistent id for SQLite Dao CRUD.
     */
    protected String rid;
    /**
     * Set once by the subclass constructor; insert, update and destroy all write to this table.
     */
    protected String tableName;
    private boolean modified;
    private boolean newRecord;
    private boolean deleted;


    //-- constructor --//
    //==================
    
    /**
     * Does not auto-generate the id.
     * @param tableName
     */
    public ActiveRecord(String tableName){
        this.tableName = tableName;
    }
    
    
    //-- public methods --//
    //=====================

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isNewRecord() {
        return newRecord;
    }

    public void setNewRecord(boolean newRecord) {
        this.newRecord = newRecord;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Compare the case if rid and getClass().getName().
     * Not by Java Object reference.
     */
    @Override
    public boolean equals(Object obj){
        // A record with a null rid equals nothing, not even itself, and records of different
        // classes never match even when their rids are the same.
        if(rid==null || !(obj instanceof ActiveRecord) || !getClass().getName().equals(obj.getClass().getName()))
            return false;
        ActiveRecord ar = (ActiveRecord)obj;
        return rid.equals(ar.getRid());
    }

    @Override
    public int hashCode(){
        // Uses identity hashing while rid is null, so a record put in a hash set before insert
        // assigns its rid is looked up in a different bucket afterwards.
        return (rid == null) ? super.hashCode() : rid.hashCode();
    }
    
    public String insert(){
        // A rid set by the caller is kept, so a known id can be inserted; otherwise a random UUID
        // is assigned and returned.
        if(rid == null)
            rid = UUID.randomUUID().toString();
        SQLiteDatabase db = Dao.getWritableDatabase();
        db.insert(tableName, null, doFill());
        Dao.close(db);
        return rid;
    }
    
    public void update(){
        SQLiteDatabase db = Dao.getWritableDatabase();
        // String.valueOf turns a null rid into the text "null", so without a rid the statement
        // matches only a row whose rid is that text.
        db.update(tableName, doFill(), "rid=?", new String[]{String.valueOf(rid)});
        Dao.close(db);
    }
    
    public void destroy(){
        SQLiteDatabase db = Dao.getWritableDatabase();
        db.delete(tableName, "rid=?", new String[]{String.valueOf(rid)});
        Dao.close(db);
    }

    /**
     * Collect all key=value pairs as context now.
     * @param context
     * @return
     */
    public HashMap<String, String> decodeContext(String context){
        HashMap<String, String> hashMap = new HashMap<String, String>();
        if(context != null){
            // Pairs that do not split into exactly two parts are dropped: "a=1;b;c=" yields only
            // a=1, because split removes the trailing empty part of "c=". Values are decoded, keys
            // are used as they are.
            String[] tokens = context.split(";");
            for(String nameValue : tokens){
                String[] tuple = nameValue.split("=");
                if(tuple.length == 2){
                    hashMap.put(tuple[0], decode(tuple[1]));
                }
            }
        }
        return hashMap;
    }
    
    /**
     * Join the non-null entries as key=value pairs separated by ";", with "=" and ";" encoded in the values.
     * @param hashMap
     * @return
     */
    public String serializeContext(HashMap<String, String> hashMap){
        if(hashMap == null) return null;
        // Stays null when the map is empty or every value is null. Pair order follows HashMap
        // iteration. Example: key "a" with value "x;y" becomes "a=x%3by".
        String context = null;
        String nameValue = null;
        for(String key : hashMap.keySet()){
            String value = hashMap.get(key);
            if(value != null){
                value = encode(value);
                nameValue = key+"="+value;
                context = (context==null) ? nameValue : context+";"+nameValue;
            }
        }
        return context;
    }
    
    private String encode(String entity){
        if(entity == null)
        	return entity;
        // Escapes both separators so a value cannot break the pair format; decode reverses the two
        // replacements.
        entity = entity.replaceAll("=", "%3d");
        entity = entity.replaceAll(";", "%3b");
        return entity;
    }
    
    private String decode(String entity){
        if(entity == null)
        	return entity;
        entity = entity.replaceAll("%3d", "=");
        entity = entity.replaceAll("%3b", ";");
        return entity;
    }
    
    /**
     * Expects a non-null argument. Pairs with emptyIfNull, so a null written out as an empty
     * string reads back as null.
     */
    protected String sanitize(String dirty){
        if(dirty.isEmpty()) // Reset an empty string to null.
            dirty = null;
        return dirty;
    }
    
    
    //--  internal methods --//
    //=========================
    
    /**
     * Fill properties from object to ContentValues (database).
     * @return
     */
    protected abstract ContentValues doFill();
    
    /**
     * Load properties from Cursor (database) to object.
     * @param cursor
     */
    protected abstract void doLoad(Cursor cursor);
    
    protected String emptyIfNull(String str){
        return (str == null) ? "" : str;
    }
}
