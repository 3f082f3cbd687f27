/*
 * Creates and opens the app's SQLite database at version 1. onCreate builds four tables: users,
 * then userdatas and usermood, whose 14 numbered integer columns come from columns(), then tasks.
 * openDatabase hands out the writable database, and every caller must close it.
 */
package ru.elravio.lifebalance14;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. UserDataStore reads columns by position, so their order is fixed.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper runs onCreate only when the file has no schema yet, so the tables below
        // are built once per install.
        super(context, "lifebalance14.db", null, 1);
    }

    /**
     * The caller closes the database.
     */
    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "gender TEXT, type INTEGER, birthdate TEXT, photo TEXT NOT NULL DEFAULT '', "
                + "created INTEGER)");
        // columns() ends with a comma and a space, so its text can be spliced straight in before
        // the date column.
        db.execSQL("CREATE TABLE userdatas (_id INTEGER PRIMARY KEY AUTOINCREMENT, localid INTEGER, "
                + columns("d") + "date INTEGER, userid INTEGER, note TEXT)");
        // As the fixtures fill it, localuserdatasid holds the localid of the userdatas row that a
        // mood belongs to.
        db.execSQL("CREATE TABLE usermood (_id INTEGER PRIMARY KEY AUTOINCREMENT, localid INTEGER, "
                + columns("m") + "date INTEGER, userid INTEGER, note TEXT, "
                + "localuserdatasid INTEGER, color INTEGER)");
        // title is stored as an integer, and the fixtures use it as the index of one of the 14
        // values.
        db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, iduser INTEGER, "
                + "title INTEGER, startvalue INTEGER, endvalue INTEGER, startdate INTEGER, "
                + "enddate INTEGER, stateready INTEGER, tasktext TEXT, "
                + "startlocaluserdatasid INTEGER, endlocaluserdatasid INTEGER, "
                + "isstatusbytimedown INTEGER)");
    }

    /**
     * The 14 value columns, prefix0 to prefix13.
     */
    private static String columns(String prefix) {
        StringBuilder sql = new StringBuilder();
        // Example: prefix "d" gives "d0 INTEGER, " through "d13 INTEGER, ", and the caller relies
        // on that trailing separator.
        for (int i = 0; i < 14; i++) sql.append(prefix).append(i).append(" INTEGER, ");
        return sql.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
