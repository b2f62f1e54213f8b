/*
 * Checks that DB reruns its schema only when the stored version differs from the current one. A
 * dropped table stays gone after reopening at the same version. After the version number changes,
 * reopening recreates the table, writes version 10019 back as the single db row, and keeps the
 * existing me row.
 */
package tz.co.ewallet.hedhi.common;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;

import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;

public class DBTest extends AppTest {
    long count(String sql) {
        DB db = DB.getInstance(app);
        return DatabaseUtils.longForQuery(db.sqlDB, sql, null);
    }

    /**
     * The database is closed and the field set to null, so the next DB.getInstance use must open
     * it again.
     */
    void reopen() {
        DB db = DB.getInstance(app);
        db.sqlDB.close();
        db.sqlDB = null;
    }

    @Test
    public void rerunsSchemaOnlyOnAnotherVersion() {
        DB.getInstance(app).sqlDB.execSQL("insert into me (_id, name) values (3, 'Me')");
        DB.getInstance(app).sqlDB.execSQL("drop table post");
        reopen();
        assertEquals(0, count("select count(*) from sqlite_master where name='post'"));
        // Any other version than the current one, here 10018 against 10019, triggers the rerun.
        DB.getInstance(app).sqlDB.execSQL("update db set version_number=10018");
        reopen();
        assertEquals(1, count("select count(*) from sqlite_master where name='post'"));
        assertEquals(10019, count("select version_number from db"));
        assertEquals(1, count("select count(*) from db"));
        assertEquals(1, count("select count(*) from me"));
    }
}
