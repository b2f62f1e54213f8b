/*
 * Unit checks for reading a reply from the server's JSON, using `ann` as the sender. The sender
 * name comes from the User passed in, not from the JSON, which holds only sender_id. The test
 * checks the mapped values, parses the date to the minute, and expects Reply.create to return null
 * when _id, post, date or text is missing.
 */
package tz.co.ewallet.hedhi.forum;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tz.co.ewallet.hedhi.common.User;

@RunWith(RobolectricTestRunner.class)
public class ReplyTest {
    static User ann() throws Exception {
        return User.create(new JSONObject().put("_id", 1).put("name", "Ann"));
    }

    static JSONObject json(int id, int post, String date) throws Exception {
        return new JSONObject().put("_id", id).put("post", post).put("sender_id", 1).put("date", date).put("text", "reply " + id);
    }

    @Test
    public void readsServerReplyAndAnswersNullOnMissingField() throws Exception {
        Reply reply = Reply.create(json(5, 7, "2019-01-08 12:30:00"), ann());
        // The post id 7 given as "post" is what getForumId returns.
        assertEquals("5 7 reply 5 Ann", reply.getId() + " " + reply.getForumId() + " " + reply.getText() + " " + reply.getSenderName());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2019-01-08 12:30").getTime(), reply.getDate());
        // Only these four fields are tried; sender_id is not among them.
        for (String field : new String[] {"_id", "post", "date", "text"}) {
            JSONObject json = json(5, 7, "2019-01-08 12:30:00");
            json.remove(field);
            assertNull(field, Reply.create(json, ann()));
        }
    }
}
