/*
 * SQLite helper that stores single heart-rate records in HeartBeat, plus six per-date summary
 * tables: one for every reading and one for each reading type. A summary row keeps the maximum,
 * minimum, sum and count of the rates for one date, along with their comma-joined list. A fresh
 * database gets every table in onCreate. An older one gets the summary tables in onUpgrade, which
 * then replays each HeartBeat row through update inside one transaction.
 */
package com.teltario.asusheartbeat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


public class NewListDataSQL extends SQLiteOpenHelper{


    /**
     * Summary table that the current update call writes to, reassigned from the type on each call.
     */
    private String mTableNameGraph = "Graphics";
    /**
     * Schema version used by the two-argument constructor; opening a database created with a lower
     * version runs onUpgrade.
     */
    private static final int VERSION = 2;

    /**
     * Reading types as stored in HeartBeat.type; update maps each one to a Graphics_ table, and
     * TYPE_ALL maps to the table that receives every reading.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_GENERAL = 1;
    private static final int TYPE_BEFORE_WORKOUT = 2;
    private static final int TYPE_AFTER_WORKOUT = 3;
    private static final int TYPE_BEFORE_BED = 4;
    private static final int TYPE_AFTER_BED = 5;

    public NewListDataSQL(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
    }

    public NewListDataSQL(Context context, String name) {
        this(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The time column is text whose first space-separated part is a slash-separated date;
        // onUpgrade derives the summary keys from it.
        db.execSQL("create table HeartBeat(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                    "mode_camera INT,mode_setting INT,image VARCHAR,rate INT,time VARCHAR,note VARCHAR,type INT)");
        // In every summary table, time holds the reading count and total the sum of rates, so the
        // day's average is total divided by time.
        db.execSQL("create table Graphics_All(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_General(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_BeforeWorkOut(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_AfterWorkOut(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_BeforeBed(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_AfterBed(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");

        db.execSQL("CREATE INDEX index_type ON HeartBeat (type)");

        db.execSQL("CREATE INDEX index_Graphics_All ON Graphics_All (date)");
        db.execSQL("CREATE INDEX index_Graphics_General ON Graphics_General (date)");
        db.execSQL("CREATE INDEX index_Graphics_BeforeWorkOut ON Graphics_BeforeWorkOut (date)");
        db.execSQL("CREATE INDEX index_Graphics_AfterWorkOut ON Graphics_AfterWorkOut (date)");
        db.execSQL("CREATE INDEX index_Graphics_BeforeBed ON Graphics_BeforeBed (date)");
        db.execSQL("CREATE INDEX index_Graphics_AfterBed ON Graphics_AfterBed (date)");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion){
            // Creates the summary tables first because the replay below writes into them; the
            // plain create statements assume the tables do not exist yet.
            createGraphTable(db);
            // One transaction covers the whole replay, so the summaries are committed together.
            db.beginTransaction();
            Cursor c = db.rawQuery("select rate, time, type from HeartBeat", null);
            int all = c.getCount();
            // Moves to the first row only when there are rows; with zero rows the loop below never
            // reads the cursor.
            if (all != 0) {
                c.moveToFirst();
            }
            for(int i = 0; i < all; i++) {

                int rate = c.getInt(0);
                String time = c.getString(1);
                int type = c.getInt(2);

                // Keeps the date part and drops the slashes, so a time shaped 'YYYY/MM/DD hh:mm'
                // becomes 'YYYYMMDD', the key matched against the date column.
                String s[] = time.split(" ");
                time = s[0];
                time = time.replace("/","");

                // Advancing here is fine because this row's values are already in locals.
                c.moveToNext();
                // Each reading is folded in twice: into its own type's table and into
                // Graphics_All.
                update(db, type, rate, time);
                update(db, TYPE_ALL, rate, time);
            }
            c.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }else {
            onCreate(db);
        }
    }

    private void createGraphTable(SQLiteDatabase db) {

        db.execSQL("create table Graphics_All(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_General(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_BeforeWorkOut(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_AfterWorkOut(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_BeforeBed(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");
        db.execSQL("create table Graphics_AfterBed(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                "date INT,max INT,min INT,total INT,time INT,sequence String)");

        db.execSQL("CREATE INDEX index_Graphics_All ON Graphics_All (date)");
        db.execSQL("CREATE INDEX index_Graphics_General ON Graphics_General (date)");
        db.execSQL("CREATE INDEX index_Graphics_BeforeWorkOut ON Graphics_BeforeWorkOut (date)");
        db.execSQL("CREATE INDEX index_Graphics_AfterWorkOut ON Graphics_AfterWorkOut (date)");
        db.execSQL("CREATE INDEX index_Graphics_BeforeBed ON Graphics_BeforeBed (date)");
        db.execSQL("CREATE INDEX index_Graphics_AfterBed ON Graphics_AfterBed (date)");
    }

    /**
     * Folds one rate into the summary row for date time in the table chosen by type, updating the
     * row if it exists or inserting a new one. Example: a row with max 80, min 60, total 140, time
     * 2 and sequence '60, 80' plus rate 90 becomes max 90, min 60, total 230, time 3, sequence
     * '60, 80, 90'.
     */
    private void update(SQLiteDatabase db, int type, int rate, String time) {

        if (type == TYPE_ALL) {
            mTableNameGraph = "Graphics_All";
        } else if (type == TYPE_GENERAL) {
            mTableNameGraph = "Graphics_General";
        } else if (type == TYPE_BEFORE_WORKOUT) {
            mTableNameGraph = "Graphics_BeforeWorkOut";
        } else if (type == TYPE_AFTER_WORKOUT) {
            mTableNameGraph = "Graphics_AfterWorkOut";
        } else if (type == TYPE_BEFORE_BED) {
            mTableNameGraph = "Graphics_BeforeBed";
        } else if (type == TYPE_AFTER_BED) {
            mTableNameGraph = "Graphics_AfterBed";
        }
        // The table name comes only from the fixed names above; the date is bound as a parameter.
        Cursor mCursor = db.rawQuery("SELECT * FROM "+ mTableNameGraph +" WHERE date = ?", new String[]{time});


        if(mCursor.getCount() != 0) {
            mCursor.moveToFirst();

            // Column indexes follow the creation order: _ID, date, max, min, total, time,
            // sequence.
            int id = mCursor.getInt(0);
            int date = mCursor.getInt(1);
            int max = mCursor.getInt(2);
            int min = mCursor.getInt(3);
            int total = mCursor.getInt(4);
            int count = mCursor.getInt(5);
            String sequence = mCursor.getString(6);

            max = (rate > max) ? rate : max;
            min = (rate < min) ? rate : min;
            total = total + rate;
            count++;
            sequence = sequence + ", " + String.valueOf(rate);

            ContentValues values = new ContentValues();
            values.put("date",date);
            values.put("max", max);
            values.put("min", min);
            values.put("total", total);
            values.put("time", count);
            values.put("sequence", sequence);
            // Rewrites the existing row by its _ID; date is written back with its old value.
            db.update(mTableNameGraph, values, "_ID=" + String.valueOf(id), null);
            values.clear();
        } else {
            // First reading for this date: the rate serves as max, min, total and the whole
            // sequence, with a count of 1.
            ContentValues values = new ContentValues();
            values.put("date", time);
            values.put("max", rate);
            values.put("min", rate);
            values.put("total", rate);
            values.put("time", 1);
            values.put("sequence", rate);
            db.insert(mTableNameGraph, "", values);
            values.clear();
        }
        mCursor.close();
    }
}
