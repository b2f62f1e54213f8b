/*
 * Checks Message.create on server JSON. It reads the date string as local time, gives the fields
 * back, and answers null when any required field is missing or the date does not parse. A second
 * test sends a request through Tuma whose answer is not JSON, and expects the callback to receive
 * null.
 */
package tz.co.ewallet.hedhi.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.common.Tuma;
import tz.co.ewallet.hedhi.common.UserME;

public class MessageTest extends AppTest {
    static long at(String date) {
        // Turns "yyyy-MM-dd HH:mm:ss" into epoch millis in the system zone by swapping the space
        // for the ISO T. For example, "2024-03-05 12:30:00" is read as 2024-03-05T12:30 local
        // time.
        return LocalDateTime.parse(date.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void createReadsTheServerTimeAndAnswersNullOnAMissingField() throws Exception {
        String json = "{_id:4,ticket:7,text:Hi,date:'2024-03-05 12:30:00'}";
        Message m = Message.create(new JSONObject(json), null);
        assertEquals(at("2024-03-05 12:30:00"), m.getDate());
        assertEquals("4 7 Hi RECEIVED", m.getId() + " " + m.getTicketId() + " " + m.getText() + " " + m.getState());
        for (String key : new String[]{"_id", "ticket", "text", "date"}) {
            JSONObject o = new JSONObject(json);
            o.remove(key);
            assertNull(key, Message.create(o, null));
        }
        // A date that does not parse, here "soon", gives null just as a missing field does.
        assertNull(Message.create(new JSONObject(json).put("date", "soon"), null));
    }

    @Test
    public void anAnswerThatIsNotJsonReachesTheCallerAsNull() throws Exception {
        UserME doc = signIn("Dr Neema", GYNAECOLOGIST);
        int ticket = MessageListTest.id(ask("tickets.php", "{what:'create-new',sender_id:" + doc._id + "}"));
        boolean[] answered = {false};
        // The assign-gynaecologist answer serves as one that is not JSON. The flag becomes true
        // only when the callback gets null.
        new Tuma(app).getJSONAsync("/tickets.php", "data={what:'assign-gynaecologist',ticket_id:" + ticket + ",gynaecologist:" + doc._id + "}", json -> answered[0] = json == null);
        waitUntil(() -> answered[0]);
    }
}
