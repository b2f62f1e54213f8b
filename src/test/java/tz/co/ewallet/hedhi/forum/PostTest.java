/*
 * Unit checks for reading a post from the server's JSON. `json` builds a post with all nine fields
 * the server sends, and `ids` turns items into a string such as "[1, 2, 3]" for other tests. The
 * test maps every field, parses the date to the minute, and expects Post.create to return null
 * when any single field is missing.
 */
package tz.co.ewallet.hedhi.forum;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tz.co.ewallet.hedhi.common.interfaces.DBItem;

@RunWith(RobolectricTestRunner.class)
public class PostTest {
    static JSONObject json(int id, int type) throws Exception {
        return new JSONObject().put("_id", id).put("sender_name", "Ann").put("sender_id", 1).put("text", "text " + id)
                .put("type", type).put("date", "2019-01-08 12:30:00").put("likes", 4).put("i_liked", 1).put("reply_count", 2);
    }

    static String ids(List<? extends DBItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (DBItem item : items) ids.add(item.getId());
        return ids.toString();
    }

    @Test
    public void readsServerPostAndAnswersNullOnMissingField() throws Exception {
        Post post = Post.create(json(7, 2));
        assertEquals("7 Ann 1 text 7 4 true 2", post.getId() + " " + post.getSenderName() + " " + post.getSenderId() + " "
                + post.getText() + " " + post.getLikes() + " " + post.isIliked() + " " + post.getReplyCount());
        // The sample date has zero seconds, so parsing it only to the minute in the default time
        // zone must give the same millisecond value.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2019-01-08 12:30").getTime(), post.getDate());
        for (String field : new String[] {"_id", "sender_name", "sender_id", "text", "type", "date", "likes", "i_liked", "reply_count"}) {
            JSONObject json = json(7, 2);
            json.remove(field);
            // The field name is passed as the assertion message so a failure shows which missing
            // field was accepted.
            assertNull(field, Post.create(json));
        }
    }
}
