/*
 * Tests DataSynchronizer's private helpers through reflection. It checks parsing the ids array,
 * storing one last sync date per Loadable's URL, and keeping that date when the change check fails
 * because the server is stopped. run picks the method's parameter type from its argument and
 * invokes it on sync, so sync must be set first.
 */
package tz.co.ewallet.hedhi.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.common.interfaces.Loadable;
import tz.co.ewallet.hedhi.forum.PostList;
import tz.co.ewallet.hedhi.forum.ReplyList;

public class DataSynchronizerTest extends AppTest {
    DataSynchronizer sync;

    Object run(String name, Object arg) throws Exception {
        // getDeclaredMethod needs the exact declared parameter type. A JSONObject argument selects
        // the parsing method, and anything else is looked up as a Loadable.
        Class<?> type = arg instanceof JSONObject ? JSONObject.class : Loadable.class;
        Method method = DataSynchronizer.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(sync, arg);
    }

    @Test
    public void readsChangedIds() throws Exception {
        sync = new DataSynchronizer(Robolectric.setupActivity(Activity.class));
        assertEquals("[3, 8]", run("getResultIdsFromJSON", new JSONObject("{ids:[3,8]}")).toString());
        // A missing ids array gives null, and so does an array with a non-integer entry such as
        // 'x'.
        assertNull(run("getResultIdsFromJSON", new JSONObject("{}")));
        assertNull(run("getResultIdsFromJSON", new JSONObject("{ids:[3,'x']}")));
    }

    @Test
    public void keepsOneLastSyncDatePerUrl() throws Exception {
        sync = new DataSynchronizer(Robolectric.setupActivity(Activity.class));
        Loadable posts = new PostList(), replies = new ReplyList();
        assertEquals(0L, run("getLastSyncDate", posts));
        long before = System.currentTimeMillis();
        run("saveLastSyncDate", posts);
        // Saving twice for the same list leaves one row in synchronization. The replies list still
        // reads 0, meaning it was never synced.
        run("saveLastSyncDate", posts);
        long saved = (Long) run("getLastSyncDate", posts);
        assertTrue(saved >= before && saved <= System.currentTimeMillis());
        assertEquals(0L, run("getLastSyncDate", replies));
        assertEquals(1, DatabaseUtils.longForQuery(DB.getInstance(app).sqlDB, "select count(*) from synchronization", null));
    }

    @Test
    public void failedCheckKeepsTheLastSyncDate() throws Exception {
        sync = new DataSynchronizer(Robolectric.setupActivity(Activity.class));
        ReplyList replies = new ReplyList();
        java.lang.reflect.Field user = ReplyList.class.getDeclaredField("user");
        user.setAccessible(true);
        // The check for a ReplyList uses its user field, so one is set by reflection.
        user.set(replies, UserME.create("amina@example.com", "Amina", android.net.Uri.EMPTY, app));
        sync.setLoadable(replies);
        server.stop();
        Method check = DataSynchronizer.class.getDeclaredMethod("checkChangedDataIds");
        check.setAccessible(true);
        // With the server stopped the check fails, and the replies date stays at 0 instead of
        // being saved.
        check.invoke(sync);
        assertEquals(0L, run("getLastSyncDate", replies));
    }
}
