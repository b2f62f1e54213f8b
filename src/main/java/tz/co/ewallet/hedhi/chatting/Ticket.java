/*
 * Loads, stores and assigns support tickets using the local ticket table and the /tickets.php
 * endpoint. loadDefault resolves the user's ticket on a worker thread in a fixed order: the latest
 * local ticket, then the ticket of one saved message, then a new ticket created on the server.
 * Tuma's tuma returns the reply string directly, so the online methods wait for it; loadDefault
 * and assign run them on their own threads. Server tickets come in through create, and rows are
 * read back through initFromCursor.
 */
package tz.co.ewallet.hedhi.chatting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.Tuma;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.common.interfaces.Result;

@SuppressWarnings("WeakerAccess")
public class Ticket {
    private String text;
    private String senderName;
    private int _id;
    private long date;
    private int senderId;
    /**
     * unseenReplies starts at 1, and assignedTo at 0 means not assigned, as isAssigned reads it.
     */
    private int unseenReplies = 1;
    private int assignedTo = 0;

    private Ticket() {

    }

    private static Ticket getTheLastSavedLocalTicket(DB db) {
        UserME user = UserME.create(db);
        if (user == null) return null;

        // A gynaecologist's latest ticket is the highest _id assigned to them; for anyone else it
        // is the highest _id they sent.
        String whereClause = user.isGynaecologist() ? ("assigned_to=" + user._id) : ("sender_id=" + user._id);
        Cursor cursor = db.sqlDB.rawQuery("select * from ticket where " + whereClause + " order by _id desc limit 1", null);
        if (cursor.moveToNext()) {
            Ticket ticket = initFromCursor(cursor);
            cursor.close();
            return ticket;
        }
        cursor.close();
        return null;
    }

    private static Ticket inferFromSavedMessages(Context context) {
        DB db = DB.getInstance(context);
        UserME user = UserME.create(db);
        if (user == null)
            return null;
        int userId = user._id;
        // The query has no ordering, so any one of the user's messages may supply the ticket id.
        // getById may then go to the server.
        Cursor cursor = db.sqlDB.rawQuery("select ticket from message where sender_id=" + userId + " limit 1", null);
        if (cursor.moveToNext()) {
            int ticketId = cursor.getInt(cursor.getColumnIndex("ticket"));
            cursor.close();
            return Ticket.getById(ticketId, context);
        }
        cursor.close();
        return null;
    }

    /**
     * Loads the latest local ticket of the current user on a background thread, falling back to
     * the ticket of a saved message and then to a newly created online ticket.
     *
     * @param context activity context
     * @param result  receives the ticket if one was found
     */
    static void loadDefault(Context context, Result<Ticket> result) {
        new Thread(() -> {
            Ticket ticket = getTheLastSavedLocalTicket(DB.getInstance(context));
            if (ticket == null) {
                ticket = inferFromSavedMessages(context);
            }
            if (ticket == null) {
                ticket = getNewOnline(context);
            }
            if (ticket != null) {
                result.run(ticket);
            } else {
                Log.e("haipo", "ticket is not found it is null");
            }
        }).start();
    }

    /**
     * Only the stored row is reset to 0; this object's unseenReplies keeps its value.
     */
    void setSeen(DB db) {
        ContentValues values = new ContentValues();
        values.put("unseen_replies", 0);
        db.sqlDB.update("ticket", values, "_id=?", new String[]{String.valueOf(_id)});
    }

    public String getText() {
        return text;
    }

    String getSenderName() {
        return senderName;
    }

    public long getDate() {
        return date;
    }

    public int getId() {
        return _id;
    }

    /**
     * Every key is required: a missing key, a wrong type or a date not in 24-hour yyyy-MM-dd
     * HH:mm:ss form makes it return null. The date is read in the device's default time zone.
     */
    @Nullable
    public static synchronized Ticket create(JSONObject data) {

        Ticket ticket = new Ticket();

        try {
            ticket.senderName = data.getString("sender_name");
            ticket.senderId = data.getInt("sender_id");
            ticket.text = data.getString("text");
            ticket.unseenReplies = data.getInt("unseen_replies");
            ticket.assignedTo = data.getInt("assigned_to");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            ticket.date = format.parse(data.getString("date")).getTime();
            ticket._id = data.getInt("_id");
            return ticket;
        } catch (Exception e) {
            Log.e("ticket", e.toString(), e);
            return null;
        }
    }

    /**
     * Inserts only when no row with this _id exists; an existing row is left unchanged, fields
     * included.
     */
    public void save(DB db) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("_id", _id);
        values.put("sender_name", senderName);
        values.put("sender_id", senderId);
        values.put("date", date);
        values.put("assigned_to", assignedTo);
        values.put("subject", "hedhi-enquiries");
        values.put("unseen_replies", unseenReplies);
        Cursor cursor = db.sqlDB.rawQuery("select * " +
                "from ticket " +
                "where _id=" + _id, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return;
        }
        cursor.close();
        // save the ticket's message before the ticket itself
        Message.saveTicketMessage(db, this);
        db.sqlDB.insert("ticket", null, values);
    }

    /**
     * sender_id is sent as a string. The created ticket is saved locally before it is returned, so
     * the next getTheLastSavedLocalTicket finds it instead of creating another.
     */
    private static Ticket getNewOnline(Context context) {
        try {
            Tuma tuma = new Tuma(context);
            final UserME user = UserME.create(DB.getInstance(context));
            if (user == null) return null;
            JSONObject data = new JSONObject();
            data.put("what", "create-new");
            data.put("sender_id", String.valueOf(user._id));
            String ticketString = tuma.tuma("/tickets.php", "data=" + data);
            if (KONST.isNone(ticketString)) {
                Log.e("Ticket.getNewOnline", "Online Ticket not created error\n data=" + data);
                return null;
            }
            Ticket ticket = create(new JSONObject(ticketString));
            if (ticket == null) return null;
            ticket.save(DB.getInstance(context));
            return ticket;
        } catch (Exception exception) {
            Log.e("Ticket.getNewOnline", exception.toString(), exception);
            return null;
        }
    }

    /**
     * Copies the message's text and date into its ticket's row; if that ticket is not stored
     * locally, no row matches and nothing changes.
     */
    static void updateLastMessage(DB db, Message message) {
        String ticketId = String.valueOf(message.getTicketId());
        ContentValues values = new ContentValues();
        values.put("text", message.getText());
        values.put("date", message.getDate());
        db.sqlDB.update("ticket", values, "_id=?", new String[]{ticketId});
    }

    /**
     * The cursor must already be on a row that has all seven ticket columns; it is neither moved
     * nor closed here.
     */
    static synchronized Ticket initFromCursor(Cursor cursor) {
        Ticket ticket = new Ticket();
        ticket.text = cursor.getString(cursor.getColumnIndex("text"));
        ticket.senderName = cursor.getString(cursor.getColumnIndex("sender_name"));
        ticket.senderId = cursor.getInt(cursor.getColumnIndex("sender_id"));
        ticket.date = cursor.getLong(cursor.getColumnIndex("date"));
        ticket.assignedTo = cursor.getInt(cursor.getColumnIndex("assigned_to"));
        ticket.unseenReplies = cursor.getInt(cursor.getColumnIndex("unseen_replies"));
        ticket._id = cursor.getInt(cursor.getColumnIndex("_id"));
        return ticket;
    }

    /**
     * Unlike getNewOnline, the fetched ticket is not saved locally. A null reply or an invalid
     * ticket gives null.
     */
    private static Ticket loadFromOnlineById(Context context, int ticketID) {
        try {
            Tuma tuma = new Tuma(context);
            JSONObject data = new JSONObject();
            data.put("ticket_id", ticketID);
            data.put("what", "get-ticket-by-id");
            String returned = tuma.tuma("/tickets.php", "data=" + data);
            if (returned == null) return null;
            return create(new JSONObject(returned));
        } catch (JSONException exception) {
            Log.e("kosa", exception.toString());
            return null;
        }
    }

    // getById returns the locally saved ticket if there is one,
    // otherwise it tries to load it from the remote server, returning null if that fails
    static Ticket getById(int ticketId, Context context) {
        // The id is passed as a bound argument rather than concatenated into the SQL.
        Cursor cursor = DB.getInstance(context).sqlDB.rawQuery("select * from ticket where _id=?", new String[]{String.valueOf(ticketId)});
        if (cursor.moveToNext()) {
            Ticket ticket = initFromCursor(cursor);
            cursor.close();
            return ticket;
        }
        cursor.close();
        return loadFromOnlineById(context, ticketId);
    }

    int getUnseenReplies() {
        return unseenReplies;
    }

    int getSenderId() {
        return senderId;
    }

    /**
     * Only a gynaecologist can take a ticket. The application context keeps the thread from
     * holding an activity. Success means the reply contains "successful"; only then is assignedTo
     * set, on the ticket and in its stored row.
     */
    void assign(Context context) {
        context = context.getApplicationContext();
        DB db = DB.getInstance(context);
        final Tuma tuma = new Tuma(context);
        final UserME user = UserME.create(db);
        if (user == null || !user.isGynaecologist())
            return;

        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("what", "assign-gynaecologist");
                data.put("ticket_id", String.valueOf(_id));
                data.put("gynaecologist", String.valueOf(user._id));
                String returned = tuma.tuma("/tickets.php", "data=" + data);
                // A none reply leaves both the ticket and its stored row unchanged.
                if (KONST.isNone(returned))
                    return;
                if (returned.contains("successful")) {
                    assignedTo = user._id;
                    ContentValues values = new ContentValues();
                    values.put("assigned_to", user._id);
                    db.sqlDB.update("ticket", values, "_id=?", new String[]{String.valueOf(_id)});
                }
            } catch (JSONException exception) {
                Log.e("assign()", exception.toString(), exception);
            }
        }).start();
    }

    /**
     * Any positive assignedTo counts as assigned; the default 0 does not.
     */
    boolean isAssigned() {
        return assignedTo > 0;
    }
}
