/*
 * UI tests for the forum's post list, run against the test server and the app's SQLite store.
 * Helpers open Main, pick main tab 2 and then a forum tab. They fetch the nested PostList by the
 * ViewPager tag form "android:switcher:<pager id>:<position>", find rows by their text, send posts
 * through the editor beside the send button, and read ordered ids from a query with group_concat.
 * The tests show that forum position p lists posts of type p + 1. Position 0 shows type 1, 1 sends
 * type 2 and 2 shows type 3.
 */
package tz.co.ewallet.hedhi.forum;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.Main;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.chatting.MessageListTest;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.DataSynchronizer;
import tz.co.ewallet.hedhi.common.UserME;

public class PostListTest extends AppTest {
    /** Ann (server user 1) writes a post in a forum on the server. */
    static void annPosts(int type, String text) {
        // Creates or renames the account with this email to Ann before posting as sender_id 1, so
        // the row's sender reads "Ann" and its initial "A".
        ask("users.php", "{what:'update-user',email:'ann@example.com',name:'Ann'}");
        ask("posts.php", "{what:'create-new',sender_id:1,type:" + type + ",text:'" + text + "'}");
    }

    static JSONObject serverPost(int id, int user) throws Exception {
        // load-ids answers with an array even for one id, so the first element is taken; user_id
        // decides what i_liked reports for that post.
        return new JSONArray(ask("posts.php", "{what:'load-ids',id:[" + id + "],user_id:" + user + "}")).getJSONObject(0);
    }

    /** Opens Main on the forum tab and the forum page at position, as a user would. */
    static PostList openForum(int position) {
        return openForum(Robolectric.buildActivity(Main.class).setup().get(), position);
    }

    static PostList openForum(Main main, int position) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        waitUntil(() -> true);
        // The main pager's pages are found by the tag FragmentPagerAdapter gives them, so position
        // 2 here must stay the forum page.
        Fragment pager = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":2");
        ((TabLayout) pager.getView().findViewById(R.id.forum_tabs)).getTabAt(position).select();
        waitUntil(() -> true);
        // The forum pages belong to the forum fragment's own pager, so they are looked up in its
        // child fragment manager, not the activity's.
        return (PostList) pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.forum_pager + ":" + position);
    }

    static View row(Fragment list, String text) {
        RecyclerView items = list.getView().findViewById(R.id.items);
        // Only rows currently attached to the RecyclerView are checked; a post scrolled out of
        // view yields null just like a missing one.
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) return row;
        }
        return null;
    }

    static void write(Fragment list, String text) {
        View send = list.getView().findViewById(R.id.send);
        ((TextView) ((ViewGroup) send.getParent()).getChildAt(0)).setText(text);
        send.performClick();
    }

    static String pageIds(String query) {
        // group_concat joins the inner query's ids with commas in the order it returns them, e.g.
        // "3,2,1". It gives NULL, and so null here, when the query has no rows.
        return DatabaseUtils.stringForQuery(DB.getInstance(RuntimeEnvironment.getApplication()).sqlDB, "select group_concat(_id) from (" + query + ")", null);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsServerPostsAndStoresThem() {
        annPosts(1, "Hello forum");
        signIn("Me", "me@example.com");
        PostList list = openForum(0);
        TabLayout forums = list.getParentFragment().getView().findViewById(R.id.forum_tabs);
        // The forum pager has three forum tabs, and the third one (position 2, post type 3) is
        // labelled Pregnancy.
        assertEquals(3, forums.getTabCount());
        assertEquals("Pregnancy", ((TextView) forums.getTabAt(2).getCustomView()).getText().toString());
        waitUntil(() -> row(list, "Hello forum") != null);
        assertEquals("Ann", text(row(list, "Hello forum"), R.id.sender));
        assertEquals("A", text(row(list, "Hello forum"), R.id.sender_initial));
        // Ann's post was sent with type 1, the type forum position 0 loads, and it must also be
        // stored locally.
        assertEquals("Hello forum", DatabaseUtils.stringForQuery(DB.getInstance(app).sqlDB, "select text from post where type=1", null));
    }

    @Test
    public void writtenPostReachesServerAndComesBack() throws Exception {
        UserME me = signIn("Me", "me@example.com");
        PostList list = openForum(1);
        write(list, "Pain + cramps");
        // Forum position 1 sends type 2, so the post is looked for in the type-2 listing.
        waitUntil(() -> ask("posts.php", "{what:'list-posts',type:2}").contains("Pain + cramps"));
        // On a fresh server the new post is id 1, and it must carry the signed-in user as sender.
        assertEquals(me._id, serverPost(1, me._id).getInt("sender_id"));
        // The row's progress view stays shown until the send is confirmed, so waiting for it to
        // hide shows the round trip finished.
        waitUntil(() -> row(list, "Pain + cramps") != null && !row(list, "Pain + cramps").findViewById(R.id.progress).isShown());
        // With the server stopped, a newly opened list can only show the post from the local
        // database.
        server.stop();
        PostList again = openForum(1);
        waitUntil(() -> row(again, "Pain + cramps") != null);
    }

    @Test
    public void keepsItsForumWhenRecreated() {
        annPosts(2, "Second forum");
        signIn("Me", "me@example.com");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        PostList list = openForum(main.get(), 1);
        waitUntil(() -> row(list, "Second forum") != null);
        // After the activity is recreated, forum position 1 must still load its own posts.
        PostList again = openForum(main.recreate().get(), 1);
        waitUntil(() -> row(again, "Second forum") != null);
    }

    @Test
    public void likeAndUnlikeReachServer() throws Exception {
        annPosts(1, "Hello forum");
        UserME me = signIn("Me", "me@example.com");
        PostList list = openForum(0);
        waitUntil(() -> row(list, "Hello forum") != null);
        TextView likes = row(list, "Hello forum").findViewById(R.id.likes);
        likes.performClick();
        waitUntil(() -> "1".equals(likes.getText().toString()));
        // The like is read back from the server for this user, not just from the row's counter.
        assertEquals(1, serverPost(1, me._id).getInt("i_liked"));
        likes.performClick();
        waitUntil(() -> "0".equals(likes.getText().toString()));
        // Unliking must bring the server's count back to 0, not only the shown number.
        assertEquals(0, serverPost(1, me._id).getInt("likes"));
    }

    @Test
    public void synchroniserReloadsChangedPosts() throws Exception {
        annPosts(3, "Old news");
        signIn("Me", "me@example.com");
        PostList list = openForum(2);
        waitUntil(() -> row(list, "Old news") != null);
        // Liking post 1 on the server as user 1 changes data already shown, so the sync must
        // refresh its likes to 1 as well as add the new post.
        ask("posts.php", "{what:'like',post:1,user:1}");
        annPosts(3, "Fresh news");
        sync(list);
        waitUntil(() -> row(list, "Fresh news") != null && "1".equals(text(row(list, "Old news"), R.id.likes)));
    }

    static void sync(PostList list) throws Exception {
        // checkChangedDataIds is not public, so it is called through reflection on the activity's
        // DataSynchronizer to force a sync without waiting for one.
        java.lang.reflect.Method check = DataSynchronizer.class.getDeclaredMethod("checkChangedDataIds");
        check.setAccessible(true);
        check.invoke(((Main) list.getActivity()).getDataSynchronizer());
    }

    @Test
    public void synchroniserShowsAChangedPostBelowThoseShownInItsRow() throws Exception {
        for (int i = 1; i <= 21; i++) annPosts(3, "News " + i);
        signIn("Me", "me@example.com");
        // A synchronization row for '/posts.php' stamped with the current time is inserted before
        // the list opens.
        DB.getInstance(app).sqlDB.execSQL("insert into synchronization values('/posts.php'," + System.currentTimeMillis() + ")");
        PostList list = openForum(2);
        RecyclerView rows = list.getView().findViewById(R.id.items);
        // 21 posts exist but the first load shows 20, so post 1 is left off the page.
        waitUntil(() -> rows.getAdapter().getItemCount() == 20);
        ask("posts.php", "{what:'like',post:1,user:1}");
        sync(list);
        // After post 1 is liked on the server, the sync brings it in as the 21st row.
        waitUntil(() -> rows.getAdapter().getItemCount() == 21);
        for (int i = 0; i < rows.getChildCount(); i++) {
            RecyclerView.ViewHolder shown = rows.getChildViewHolder(rows.getChildAt(i));
            // Rebinding each visible position must give the text its holder already shows. The
            // inserted row must not leave any view showing another post.
            assertEquals(text(MessageListTest.bound(rows, shown.getLayoutPosition()).itemView, R.id.text), text(shown.itemView, R.id.text));
        }
    }

    @Test
    public void pagesWithinItsForumAndSorts() throws Exception {
        UserME me = signIn("Me", "me@example.com");
        PostList list = openForum(0);
        DB db = DB.getInstance(app);
        // Posts 1 to 30 are saved locally; every multiple of 5 is type 2, the rest type 1, the
        // type this list shows.
        for (int id = 1; id <= 30; id++) Post.create(PostTest.json(id, id % 5 == 0 ? 2 : 1)).save(db);
        // Starting below id 30 the page runs downwards, skips the type-2 ids 25, 20 and 15, and
        // stops after 15 ids at 12.
        assertEquals("29,28,27,26,24,23,22,21,19,18,17,16,14,13,12", pageIds(list.getLoadingQuery(false, 30, 0)));
        // With true the page runs upwards from after id 3, again skipping multiples of 5, 15 ids
        // from 4 to 22.
        assertEquals("4,6,7,8,9,11,12,13,14,16,17,18,19,21,22", pageIds(list.getLoadingQuery(true, 1, 3)));
        JSONObject next = list.getLoadingRequestData("next", 3, 9), prev = list.getLoadingRequestData("prev", 3, 9);
        // The request carries the forum's type 1 and the signed-in user's id along with the
        // direction and starting id.
        assertEquals("list-posts next 9 1 " + me._id, next.get("what") + " " + next.get("nextOrPrev") + " " + next.get("startingId") + " " + next.get("type") + " " + next.get("user_id"));
        assertEquals("prev 3", prev.get("nextOrPrev") + " " + prev.get("startingId"));
        List<Post> posts = new ArrayList<>();
        for (int id : new int[] {3, 1, 2}) posts.add(Post.create(PostTest.json(id, 1)));
        // Sorting with true orders by ascending id and with false by descending id, whatever the
        // input order.
        assertEquals("[1, 2, 3]", PostTest.ids(list.sort(posts, true)));
        assertEquals("[3, 2, 1]", PostTest.ids(list.sort(posts, false)));
    }
}
