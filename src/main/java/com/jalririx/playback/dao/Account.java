/*
 * Persists an account row in the accounts table, holding an email, and reaches its companies
 * through Company.findAllByAccount. Each lookup takes the shared database from Dao, loads cursor
 * rows into new Account objects with doLoad, then closes the cursor and calls Dao.close, which
 * returns the single permit the next Dao.getWritableDatabase call waits for. Writes go through the
 * inherited insert and update, which store what doFill builds.
 */
package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Account extends ActiveRecord {


    //-- attributes --//
    //=================

    private String email;
    /**
     * Filled on the first getCompanies call and kept afterwards, so later changes in the database
     * are not seen through this object.
     */
    private ArrayList<Company> companies;
    
    
    //-- constructor --//
    //==================
    
    public Account(){
        super("accounts");
    }
    
    
    //-- public methods --//
    //====================

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
    
    public void insertOrUpdate(){
        // findByRid releases the database before update or insert acquires it again. A null rid
        // skips the probe and goes to insert, which assigns a random UUID.
        if(rid != null && Account.findByRid(rid) != null)
            update();
        else
            insert();
    }
    
    public ArrayList<Company> getCompanies(){
        // Stays null while rid is null.
        if(companies == null && rid != null)
            companies = Company.findAllByAccount(rid);
        return companies;
    }
    
    
    //-- static methods --//
    //=====================

    public static Account findByRid(String rid){
        // A null rid returns null without opening the database.
        if(rid == null) return null;
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from accounts where rid=?", new String[]{rid});
        Account account = null;
        if(cursor.moveToFirst()){
            account = new Account();
            account.doLoad(cursor);
        }
        cursor.close();
        Dao.close(db);
        return account;
    }
    
    @Override
    public void destroy(){
        // Companies are destroyed before the account row. The list also holds companies with no
        // account, and a local company only loses its projects and keeps its row.
        getCompanies();
        if(companies != null)
            for(Company company : companies)
                company.destroy();
        super.destroy();
    }
    
    public static ArrayList<Account> findAllAccounts(){
        ArrayList<Account> list = new ArrayList<Account>();
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from accounts", null);
        for(boolean exist=cursor.moveToFirst(); exist; exist=cursor.moveToNext()){
            Account a = new Account();
            a.doLoad(cursor);
            list.add(a);
        }
        cursor.close();
        Dao.close(db);
        return list;
    }
    
    
    //-- implements ActiveRecord --//
    //==============================
    
    @Override
    protected void doLoad(Cursor cursor){
        super.setRid(cursor.getString(cursor.getColumnIndex("rid")));
        email = cursor.getString(cursor.getColumnIndex("email"));
    }
    
    @Override
    protected ContentValues doFill(){
        ContentValues values = new ContentValues();
        values.put("rid", rid);
        values.put("email", email);
        return values;
    }
    
    
    
}
