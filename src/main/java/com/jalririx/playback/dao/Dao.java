package com.jalririx.playback.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Static gateway to one ConnectionPool for the currently active database file.
 */
public class Dao {

    
    //-- consts --//
    //==============
    
    private static final String DB_NAME = "playback.db";
    private static String activeDbName = DB_NAME;
    private static ConnectionPool SINGLETON;

    
    //-- public methods --//
    //=====================
    
    /**
     * Prepare database by creating tables if the db is not found and not initiated.
     * Open a Semaphore lock, and return a SQLite database.
     */
    public static SQLiteDatabase getWritableDatabase(){
        // Created lazily, so a switchDb takes effect on the next open.
        if(SINGLETON == null)
            SINGLETON = new ConnectionPool(activeDbName);
        return SINGLETON.getWritableDatabase();
    }
    
    /**
     * Close the database and release the Semaphore lock.
     * @param db
     */
    public static void close(SQLiteDatabase db){
        if(SINGLETON != null)
            SINGLETON.close(db);
    }

    /**
     * Switch the active database.
     * @param userName Use empty name to switch to default playback.db.
     * @return true if the value is changed, false otherwise.
     */
    public static boolean switchDb(String userName){
        String newName;
        if(userName == null || userName.isEmpty())
            newName = DB_NAME;
        else
            newName = userName + ".db";
        // Switching to the current name does nothing. Switching while a connection is still held
        // throws.
        if(newName.equals(activeDbName))
            return false;
        else if(SINGLETON != null && SINGLETON.isDbOpen())
            throw new RuntimeException("The current database is still open when switching database is called");

        activeDbName = newName;
        // Dropping the pool makes the next getWritableDatabase open the new file.
        SINGLETON = null;
        return true;
    }
    
    public static String getActiveDbName(){
        return activeDbName;
    }
}
