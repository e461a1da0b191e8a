/*
 * Opens the app's SQLite database and lends it to one caller at a time. getWritableDatabase takes
 * the only permit of a fair semaphore and opens the file if needed; close shuts it and returns the
 * permit. The schema comes from the dbtables XML resource, where each table carries a since
 * version. A fresh install creates every table, an upgrade only those newer than the old version.
 * Both paths then seed a local company row and a project row that points to it by rid.
 */
package com.jalririx.playback.dao;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.R;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionPool extends SQLiteOpenHelper {

    /**
     * One permit, handed out in request order; a caller that never calls close blocks every later
     * request.
     */
    private Semaphore semaphore = new Semaphore(1, true);
    private SQLiteDatabase db = null;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     */
    private static final int DB_VERSION = 2;
    
    public ConnectionPool(String dbName){
        super(PlaybackApplication.getInstance().getApplicationContext(), dbName, null, DB_VERSION);
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase(){
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // If interrupted while waiting, still take the permit so the caller gets a database,
            // then restore the interrupt flag.
            semaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        if(db == null)
            db = super.getWritableDatabase();
        return db;
    }
    
    public void close(SQLiteDatabase db){
        // Closes the held instance and clears it, so every request after a close opens the file
        // again.
        this.db.close();
        this.db = null;
        semaphore.release();
    }
    
    public boolean isDbOpen(){
        return db != null;
    }
    
    @Override
    public SQLiteDatabase getReadableDatabase(){
        // Reads share the same permit and connection as writes.
        return getWritableDatabase();
    }
    
    @Override
    public void onConfigure(SQLiteDatabase db){
        // Runs on each open, before onCreate or onUpgrade.
        db.execSQL("PRAGMA encoding = \"UTF-8\"");
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db, 0);
    }

    private void createTables(SQLiteDatabase db, int oldVersion){
        Context ctx = PlaybackApplication.getInstance().getApplicationContext();
        XmlResourceParser pullParser = ctx.getResources().getXml(R.xml.dbtables);
        try {
            int eventType = pullParser.next();
            String sql = null;
            int counter = 0;
            String fkey = null;
            int applied = 0;
            while(eventType != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG){
                    String tagName = pullParser.getName();
                    if(tagName.equals("table")){
                        String tableName = pullParser.getAttributeValue(null, "name");
                        applied = Integer.parseInt(pullParser.getAttributeValue(null, "since"));
                        // Columns a integer and b text with reference x(rid) build "create table t
                        // (a integer , b text ,foreign key (b) references x(rid))"; a column
                        // without a constraint leaves a trailing space, and foreign keys follow
                        // all columns.
                        sql = "create table "+tableName+" (";
                        counter = 0;
                        fkey = null;
                    }
                    else if(tagName.equals("column")){
                        String colName = pullParser.getAttributeValue(null, "name");
                        String colType = pullParser.getAttributeValue(null, "type");
                        String constraint = pullParser.getAttributeValue(null, "constraint");
                        if(constraint == null) 
                            constraint = "";
                        String reference = pullParser.getAttributeValue(null, "reference");
                        if(++counter > 1) sql += ", ";
                        sql += colName+" "+colType+" "+constraint;
                        if(reference != null){
                            String fk = "foreign key ("+colName+") references "+reference;
                            if(fkey == null)
                                fkey = fk;
                            else
                                fkey += ","+fk;
                        }
                    }
                }
                else if(eventType == XmlPullParser.END_TAG){
                    String tagName = pullParser.getName();
                    if(tagName.equals("table")){
                        sql += (fkey == null) ? ")" 
                                              : (","+fkey+")");
                        // Only tables whose since is greater than oldVersion run: onCreate passes
                        // 0, so every table with since 1 or more is created, while an upgrade from
                        // 1 creates only tables with since 2 or more.
                        if(applied > oldVersion)
                            db.execSQL(sql);
                    }
                }
                eventType = pullParser.next();
            }
        } catch (IOException e) {} 
          catch (XmlPullParserException e){}
        // Reached whether parsing finished or an IO or parser exception was swallowed above; the
        // seed rows are inserted on create and on every upgrade.
        String initSql = "insert into companies(rid, name, local) values (\"00000000-0000-0000-0000-000000000000\", \"Local Workspace\", 1);";
        db.execSQL(initSql);
        initSql = "insert into projects(rid, company_rid, name, local) values (\"00000000-0000-0000-0000-000000000000\", \"00000000-0000-0000-0000-000000000000\", \"Scratchpad\", 1);";
        db.execSQL(initSql);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        createTables(db, oldVersion);
        // Points every playbacks row's server_project at the rid of the seeded project.
        String sqlUpdate = "update playbacks set server_project=\"00000000-0000-0000-0000-000000000000\";";
        db.execSQL(sqlUpdate);
    }
    
    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on a version decrease, so a
     * file with a higher version opens with its schema untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){}
}
