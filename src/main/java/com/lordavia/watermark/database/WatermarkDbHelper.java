/*
 * Opens watermark.db at schema version 2 and defines its three tables. A new install gets all
 * three tables from onCreate, while a version-1 database gains only t_unlock_record in onUpgrade.
 * A schema change means bumping databaseVersion and updating both methods, so fresh and upgraded
 * databases match.
 */
package com.lordavia.watermark.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WatermarkDbHelper extends SQLiteOpenHelper {
    private static WatermarkDbHelper instance;
    private static String databaseName = "watermark.db";
    private static int databaseVersion = 2;


    public WatermarkDbHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    public static WatermarkDbHelper getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an activity.
            instance = new WatermarkDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table t_text_mark(_id integer PRIMARY KEY AUTOINCREMENT, _code varchar(50), _text text, alignment int,text_size number,text_style int,text_color int,text_face_path varchar(50),deletable int,visible int)");
        db.execSQL("create table t_recent(_id integer PRIMARY KEY AUTOINCREMENT, _code varchar(50), _data varchar(50), mark_type int,use_at int)");
        db.execSQL("create table t_unlock_record(_id integer PRIMARY KEY AUTOINCREMENT, _data varchar(50) ,resource_type int)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any other version pair leaves the schema unchanged.
        if (oldVersion == 1 && newVersion == 2){
            db.execSQL("create table t_unlock_record(_id integer PRIMARY KEY AUTOINCREMENT, _data varchar(50) ,resource_type int)");
        }
    }

}
