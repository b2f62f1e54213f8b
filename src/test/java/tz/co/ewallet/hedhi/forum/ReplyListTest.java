/*
 * UI and storage tests for the replies to a forum post. The first test opens a post's replies from
 * its row and finds them again after the activity is recreated. It then writes a reply and checks
 * both the server's count and the new row. The others check that messages saved for different
 * posts are kept apart, and how the reply list pages and sorts. It reuses PostListTest's helpers
 * for rows, writing and page ids.
 */
package tz.co.ewallet.hedhi.forum;

import static org.junit.Assert.*;
import static tz.co.ewallet.hedhi.forum.PostListTest.*;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.Main;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;

public class ReplyListTest extends AppTest {
    @Test
    public void opensRepliesAndWritesOne() throws Exception {
        annPosts(1, "Hello forum");
        // One reply from user 1 exists before sign-in, so the post's row must show a reply count
        // of 1.
        ask("replies.php", "{what:'send',post:1,sender:1,text:'Welcome'}");
        UserME me = signIn("Me", "me@example.com");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        PostList list = openForum(main.get(), 0);
        waitUntil(() -> row(list, "Hello forum") != null);
        assertEquals("1", text(row(list, "Hello forum"), R.id.replies));
        row(list, "Hello forum").findViewById(R.id.replies).performClick();
        waitUntil(() -> true);
        // Tapping the count opens the replies in the activity's full_page_fragment container.
        ReplyList first = (ReplyList) main.get().getSupportFragmentManager().findFragmentById(R.id.full_page_fragment);
        waitUntil(() -> row(first, "Welcome") != null);
        // The ReplyList is looked up again after recreation, so it must come back with its post
        // and its replies.
        ReplyList replies = (ReplyList) main.recreate().get().getSupportFragmentManager().findFragmentById(R.id.full_page_fragment);
        waitUntil(() -> row(replies, "Welcome") != null);
        assertEquals("Ann", text(row(replies, "Welcome"), R.id.sender));
        write(replies, "Thanks & +1");
        waitUntil(() -> ask("replies.php", "{what:'list-all',post:1}").contains("Thanks & +1"));
        // The post had one reply, so the new one must bring the server's reply_count to 2.
        assertEquals(2, serverPost(1, me._id).getInt("reply_count"));
        // Waiting for the progress view to hide shows the server confirmed the reply before its
        // sender is checked.
        waitUntil(() -> row(replies, "Thanks & +1") != null && !row(replies, "Thanks & +1").findViewById(R.id.progress).isShown());
        assertEquals("Me", text(row(replies, "Thanks & +1"), R.id.sender));
    }

    @Test
    public void storesEachPostsOwnMessage() throws Exception {
        DB db = DB.getInstance(app);
        Reply.savePostMessage(db, Post.create(PostTest.json(1, 1)));
        Reply.savePostMessage(db, Post.create(PostTest.json(2, 1)));
        // Two different posts must leave two rows in the reply table; one save must not replace
        // the other.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.sqlDB, "reply"));
    }

    @Test
    public void pagesWithinItsPostAndSorts() throws Exception {
        signIn("Me", "me@example.com");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ReplyList list = ReplyList.getInstance(7);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.full_page_fragment, list).commitNow();
        DB db = DB.getInstance(app);
        // Replies whose id is a multiple of 5 belong to post 8; the rest belong to post 7, the
        // post this list was made for.
        for (int id = 1; id <= 30; id++) Reply.create(ReplyTest.json(id, id % 5 == 0 ? 8 : 7, "2019-01-08 12:30:00"), ReplyTest.ann()).save(db);
        assertEquals("29,28,27,26,24,23,22,21,19,18,17,16,14,13,12", pageIds(list.getLoadingQuery(false, 30, 0)));
        assertEquals("4,6,7,8,9,11,12,13,14,16,17,18,19,21,22", pageIds(list.getLoadingQuery(true, 1, 3)));
        JSONObject next = list.getLoadingRequestData("next", 3, 9), prev = list.getLoadingRequestData("prev", 3, 9);
        // The next request names post 7, the post the list was made for.
        assertEquals("list-all next 9 7", next.get("what") + " " + next.get("nextOrPrev") + " " + next.get("startingId") + " " + next.get("post"));
        assertEquals("prev 3", prev.get("nextOrPrev") + " " + prev.get("startingId"));
        List<Reply> replies = new ArrayList<>();
        for (int id : new int[] {3, 1, 2}) replies.add(Reply.create(ReplyTest.json(id, 7, "2019-01-08 12:30:00"), ReplyTest.ann()));
        // A separator is put in the middle of the list, and its id is -1000.
        replies.add(2, Reply.createSeparator(0, app.getResources()));
        // Sorting ascending must move the separator, id -1000, ahead of the replies 1, 2 and 3.
        assertEquals("[-1000, 1, 2, 3]", PostTest.ids(list.sort(replies, true)));
    }
}
