/*
 * Opens one SQLite database file, diu.db in the app's files directory, shared through a lazily set
 * singleton. An existing file is opened read-write with a corruption handler that deletes and
 * rebuilds it; a missing or near-empty file is created fresh. New files always run the schema
 * script from the raw tables resource. For an existing file, the stored version number decides
 * whether the script runs again.
 */
package tz.co.ewallet.hedhi.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import tz.co.ewallet.hedhi.R;

public class DB {
    /**
     * Compared with version_number in the db table; any other stored value, or none, reruns the
     * schema script.
     */
    private static final int VERSION = 10019;
    private static final long RELEASE_DATE =1546934742000L;

    private static final String DATABASE_FILE = "diu.db";
    public SQLiteDatabase sqlDB;
    private static final DB db = new DB();

    private DB() {
    }

    /**
     * Returns at once when sqlDB is already set; otherwise the first caller's context opens the
     * file.
     */
    public static DB getInstance(Context context){
        if(db.sqlDB != null)
            return db;
        db.initialize(context);
        return DB.db;
    }

    private void initialize(Context context) {
        File file = new File(context.getFilesDir(), DATABASE_FILE);
        // A file of 10 bytes or fewer is treated as absent and created over.
        if(file.isFile() && file.length() > 10) {
            sqlDB = SQLiteDatabase.openDatabase(file.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READWRITE,
                    database -> recreateDB(context));
            checkVersion(context);
        }
        else{
            sqlDB = SQLiteDatabase.openOrCreateDatabase(file, null);
            createTables(context);
        }
    }

    private void recreateDB(Context context){
        // A corrupt file is deleted first, so the schema runs on a new, empty file.
        File file = new File(context.getFilesDir(), DATABASE_FILE);
        SQLiteDatabase.deleteDatabase(file);
        sqlDB = SQLiteDatabase.openOrCreateDatabase(file, null);
        createTables(context);
    }

    private void checkVersion(Context context) {
        if(sqlDB==null){
            recreateDB(context);
            return;
        }
        Cursor cursor = sqlDB.rawQuery("select version_number from db  limit 1", null);
        int currentVersion = 0;
        // An empty db table leaves currentVersion at 0, which differs from VERSION.
        if(cursor.moveToNext()){
            currentVersion = cursor.getInt(cursor.getColumnIndex("version_number"));
        }
        cursor.close();
        if(currentVersion!= VERSION)
            createTables(context);
    }

    private void createTables(Context context){
        InputStream tables = context.getResources().openRawResource(R.raw.tables);
        BufferedReader reader = new BufferedReader(new InputStreamReader(tables));
        try {
            StringBuilder content = new StringBuilder();
            String line;
            // Lines are joined with no separator, so the script must keep a space wherever a line
            // break would otherwise run two words together.
            while((line=reader.readLine()) != null)
                content.append(line);
            reader.close();
            // Statements are split on every semicolon, so a semicolon inside a string literal
            // would cut its statement in two.
            String[] sql=content.toString().split(";");
            sqlDB.beginTransaction();
            for(String str:sql){
                if(!str.trim().isEmpty())
                    sqlDB.execSQL(str.trim());
            }

            // Written inside the same transaction, so the version is stored only when every
            // statement has run.
            updateDBVersionNumber();
            sqlDB.setTransactionSuccessful();
        } catch (IOException e) {
            Log.e("error",e.toString(),e);
        } finally {
            // A statement that throws leaves the transaction unmarked, so ending it here rolls
            // back all statements run so far; an IOException happens before the transaction
            // begins, and the guard skips it.
            if(sqlDB.inTransaction())
                sqlDB.endTransaction();
        }
    }

    private void updateDBVersionNumber() {
        ContentValues values = new ContentValues();
        values.put("version_number",VERSION);
        values.put("release_date",RELEASE_DATE);
        Cursor cursor = sqlDB.rawQuery("select * from db limit 1", null);
        // The db table holds a single row: it is updated when present and inserted otherwise.
        if(cursor.getCount()>0)
            sqlDB.update("db",values,null,null);
        else
            sqlDB.insert("db",null,values);
        cursor.close();
    }
}
