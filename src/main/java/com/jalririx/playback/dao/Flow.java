/*
 * Persists a link between two material rows in the flows table, with a condition code and a
 * measurement text, and finds flows by rid or by the playback that owns the source material.
 * Besides the Cursor and ContentValues mapping, it has a tab-separated name=value text form,
 * written by serialize and read back by deserialize, for passing a flow as a single string. The
 * source Material and the measurements flag live only on the object: neither the table, the text
 * form nor Java serialization carries them.
 */
package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class Flow extends ActiveRecord implements Serializable {


    //-- consts --//
    //==============

    public static final int CONDITION_FIND = 0;
    public static final int CONDITION_OTHERWISE = 1;
    public static final int CONDITION_ALL_ = 7;
    
    
    //-- attributes --//
    //=================

    private int condition;
    /**
     * Rid of the source material; findAllByPlayback joins materials on this column.
     */
    private String fromMaterialRid;
    private String toMaterialRid;
    private String measurement;
    
    /**
     * Not serialized.
     */
    private transient Material srcMaterial;
    
    /**
     * A transient flag to indicate whether measurements can be applied to the flow.
     * False by default.
     */
    private transient boolean measurementsApplicable;
    
    
    //-- constructor --//
    //==================
    
    public Flow(){
        super("flows");
    }
    
    //-- public methods --//
    //====================

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public String getFromMaterialRid() {
        return fromMaterialRid;
    }

    public void setFromMaterialRid(String fromMaterialRid) {
        this.fromMaterialRid = fromMaterialRid;
    }

    public String getToMaterialRid() {
        return toMaterialRid;
    }

    public void setToMaterialRid(String toMaterialRid) {
        this.toMaterialRid = toMaterialRid;
    }
    
    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }
    
    public boolean isOtherwiseCondition(){
        return condition == CONDITION_OTHERWISE;
    }
    
    public Material getSrcMaterial() {
        return srcMaterial;
    }

    public void setSrcMaterial(Material srcMaterial) {
        this.srcMaterial = srcMaterial;
    }

    public boolean isMeasurementsApplicable() {
        return measurementsApplicable;
    }

    public void setMeasurementsApplicable(boolean measurementsApplicable) {
        this.measurementsApplicable = measurementsApplicable;
    }

    public Flow deepCopy(String srcMatRid, String dstMatRid){
        // The copy carries neither the rid nor the transient fields, so insert assigns it a new
        // rid. The caller passes the material rids the copy should link.
        Flow flow = new Flow();
        flow.setFromMaterialRid(srcMatRid);
        flow.setToMaterialRid(dstMatRid);
        flow.setCondition(condition);
        flow.setMeasurement(measurement);
        return flow;
    }
    
    //-- static methods --//
    //=====================
    
    public static Flow findByRid(String rid){
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from flows where rid=?", new String[]{rid});
        Flow flow = null;
        // Returns null when no row matches.
        if(cursor.moveToFirst()){
            flow = new Flow();
            flow.doLoad(cursor);
        }
        cursor.close();
        Dao.close(db);
        return flow;
    }
    
    public static ArrayList<Flow> findAllByPlayback(String pbRid){
        ArrayList<Flow> list = new ArrayList<Flow>();
        SQLiteDatabase db = Dao.getWritableDatabase();
        // Keeps only flows whose source material belongs to the playback; the destination material
        // is not checked. String.valueOf turns a null pbRid into the text "null".
        String sql = "select flows.* from flows join materials on materials.rid = flows.from_material_rid where materials.pb_rid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pbRid)});
        for(boolean exist=cursor.moveToFirst(); exist; exist=cursor.moveToNext()){
            Flow flow = new Flow();
            flow.doLoad(cursor);
            list.add(flow);
        }
        cursor.close();
        Dao.close(db);
        return list;
    }
    
    
    //-- implements ActiveRecord --//
    //==============================
    
    @Override
    protected void doLoad(Cursor cursor) {
        // Column names mirror the keys doFill writes.
        super.setRid(cursor.getString(cursor.getColumnIndex("rid")));
        condition = cursor.getInt(cursor.getColumnIndex("condition"));
        fromMaterialRid = cursor.getString(cursor.getColumnIndex("from_material_rid"));
        toMaterialRid = cursor.getString(cursor.getColumnIndex("to_material_rid"));
        measurement = cursor.getString(cursor.getColumnIndex("measurement"));
    }

    @Override
    protected ContentValues doFill() {
        ContentValues values = new ContentValues();
        values.put("rid", rid);
        values.put("condition", condition);
        values.put("from_material_rid", fromMaterialRid);
        values.put("to_material_rid", toMaterialRid);
        values.put("measurement", measurement);
        return values;
    }

    
    //-- cross Activity facilities --//
    //================================

    public String serialize(){
        return serialize(false);
    }
    
    public String serialize(boolean attachId){
        ArrayList<String> properties = new ArrayList<String>();
        // Null fields are written as empty strings. Example: measurement null and condition 1
        // without ids give "measurement=", a tab, then "condition=1"; with attachId, srid, drid
        // and rid follow in that order.
        properties.add("measurement=" + emptyIfNull(measurement));
        properties.add("condition=" + condition);
        if(attachId){
            properties.add("srid=" + emptyIfNull(fromMaterialRid));
            properties.add("drid=" + emptyIfNull(toMaterialRid));
            properties.add("rid=" + emptyIfNull(rid));
        }
        String serialized = null;
        for(String prop : properties){
            serialized = (serialized == null) ? prop : serialized+DELIMITER_PROPERTY+prop;
        }
        return serialized;
    }
    
    public void deserialize(String properties){
        if(properties == null) return;
        // Fields not named in the text keep their current values, so text written without ids
        // leaves rid and the material rids as they were. Unknown names are ignored.
        String[] tokens = properties.split(DELIMITER_PROPERTY);
        for(String t : tokens){
            int idx = t.indexOf(DELIMITER_NAME_VALUE); // Split at the first delimiter only.
            // Every token must contain "=": otherwise indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            String name = t.substring(0, idx);
            String value = t.substring(idx+1);
            // Empty values become null through sanitize, undoing emptyIfNull in serialize. The
            // condition value must be an integer or parseInt throws NumberFormatException.
            if(name.equals("measurement"))
                measurement = super.sanitize(value);
            else if(name.equals("condition"))
                condition = Integer.parseInt(value);
            else if(name.equals("srid"))
                fromMaterialRid = super.sanitize(value);
            else if(name.equals("drid"))
                toMaterialRid = super.sanitize(value);
            else if(name.equals("rid"))
                rid = super.sanitize(value);
        }
    }

}
