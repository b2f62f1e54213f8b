/*
 * Checks Ticket.create: it reads the server date as local time, reports its fields, and answers
 * null if any of the seven fields is missing. ticket builds variants of the sample JSON for the
 * other tests.
 */
package tz.co.ewallet.hedhi.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;

public class TicketTest extends AppTest {
    static final String JSON = "{_id:7,sender_name:Asha,sender_id:5,text:t7,unseen_replies:2,assigned_to:3,date:'2024-03-05 12:30:00'}";

    static Ticket ticket(int id, int sender, int gynaecologist) throws Exception {
        // The id, the text t plus id, the sender and the assignee are overwritten. Other tests
        // pass 0 as the assignee for an unassigned ticket.
        return Ticket.create(new JSONObject(JSON).put("_id", id).put("text", "t" + id)
                .put("sender_id", sender).put("assigned_to", gynaecologist));
    }

    @Test
    public void createReadsTheServerTimeAndAnswersNullOnAMissingField() throws Exception {
        Ticket t = Ticket.create(new JSONObject(JSON));
        assertEquals(MessageTest.at("2024-03-05 12:30:00"), t.getDate());
        // assigned_to 3 makes isAssigned true, and unseen_replies 2 is read back as is.
        assertEquals("7 Asha 5 t7 2 true", t.getId() + " " + t.getSenderName() + " " + t.getSenderId() + " "
                + t.getText() + " " + t.getUnseenReplies() + " " + t.isAssigned());
        for (String key : new String[]{"_id", "sender_name", "sender_id", "text", "unseen_replies", "assigned_to", "date"}) {
            JSONObject o = new JSONObject(JSON);
            o.remove(key);
            assertNull(key, Ticket.create(o));
        }
    }
}
