/*
 * Holds one forum reply: its sender, parent post id, timestamp, text and delivery state. A Reply
 * comes from server JSON in create, from a local row in initFromCursor or createFromCursor, or
 * from the Builder for a reply the user writes, and save persists it to the reply table. send
 * posts it to "/replies.php" asynchronously. On a "wrong sender" error, send re-saves the local
 * user online and calls resend, which posts the same payload again through tuma.tuma. A reply
 * without a sender acts as a date separator, and getType reports its _id as the type.
 */
package tz.co.ewallet.hedhi.forum;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.Tuma;
import tz.co.ewallet.hedhi.common.User;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.common.interfaces.DBItem;
import tz.co.ewallet.hedhi.common.interfaces.Result;

class Reply implements DBItem {
    /**
     * -1 means no server id yet; save skips negative ids and getById rejects ids below 1.
     */
    private int _id = -1;
    private User sender;
    private long date;
    private String text;
    private STATE state;
    private int postId;

    protected Reply() {
        state = STATE.NEW;
    }

    public static Reply create(JSONObject message, User sender) {
        try {
            Reply reply = new Reply();
            reply.sender = sender;
            reply._id = message.getInt("_id");
            reply.postId = message.getInt("post");
            // The parse uses the device's default time zone because none is set; a missing key or
            // a bad date is caught and null is returned.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            reply.date = sdf.parse(message.getString("date")).getTime();
            reply.text = message.getString("text");
            reply.state = STATE.RECEIVED;
            return reply;
        } catch (Exception e) {
            Log.e("Reply.create()", e.toString(), e);
        }
        return null;
    }

    /**
     * The sender is looked up by sender_id, and the whole reply is discarded (null) when that user
     * is not stored locally. The state column must hold an enum name, or valueOf throws
     * IllegalArgumentException.
     */
    static synchronized Reply initFromCursor(Cursor cursor, DB db) {
        Reply reply = new Reply();
        reply.sender = User.loadFromLocalDB(cursor.getString(cursor.getColumnIndex("sender_id")), db);
        reply._id = cursor.getInt(cursor.getColumnIndex("_id"));
        reply.postId = cursor.getInt(cursor.getColumnIndex("post"));
        reply.text = cursor.getString(cursor.getColumnIndex("text"));
        reply.date = cursor.getLong(cursor.getColumnIndex("date"));
        reply.state = STATE.valueOf(cursor.getString(cursor.getColumnIndex("state")));
        return reply.sender == null ? null : reply;
    }

    @Override
    public String toString() {
        return serialize();
    }

    /**
     * Every value is written as a quoted string, numbers included; a reply without a sender yields
     * the literal text null.
     */
    private String serialize() {
        if (sender == null) {
            return "null";
        }
        return "{\"_id\":\"" + _id + "\"" +
                ",\"text\":\"" + text + "\"" +
                ",\"post\":\"" + postId + "\"" +
                ",\"sender_email\":\"" + sender.email + "\"" +
                ",\"sender_level\":\"" + sender.level + "\"" +
                ",\"sender_name\":\"" + sender.name + "\"" +
                "}";
    }

    /**
     * Only the post, sender id and text are sent; the server returns the id and date, which
     * syncDateAndID adopts.
     */
    private JSONObject getSendData() {
        try {
            JSONObject data = new JSONObject();
            data.put("what", "send");
            data.put("post", postId);
            data.put("sender", sender._id);
            data.put("text", text);
            return data;

        } catch (JSONException e) {
            Log.e("error", e.toString(), e);
        }
        return null;
    }

    private boolean isSentSuccessFull(JSONObject jsonObject) {
        // optString turns a missing key into "" and a numeric 1 into "1", so only a status of 1
        // counts as success.
        return "1".equals(jsonObject.optString("status"));
    }

    private void syncDateAndID(JSONObject jsonObject) {
        try {
            // Fields are assigned one by one, so a valid _id followed by a bad date updates the id
            // but keeps the old date.
            _id = jsonObject.getInt("_id");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            date = sdf.parse(jsonObject.getString("date")).getTime();
        } catch (JSONException | ParseException e) {
            Log.e("syncDateAndID", e.toString(), e);
        }
    }

    public void send(@NonNull final Context context, final Result<Boolean> after) {
        // If the response is null, after receives false and the state stays PENDING_SEND; only an
        // explicit server rejection sets SENDING_FAILED.
        state = STATE.PENDING_SEND;
        final Tuma tuma = new Tuma(context);
        // The JSON is sent as a form field named data.
        String data = "data=" + this.getSendData();
        tuma.getJSONAsync("/replies.php", data, jsonObject -> {
            if (jsonObject == null) {
                after.run(false);
                return;
            }
            if (isSentSuccessFull(jsonObject)) {
                state = STATE.SENT;
                syncDateAndID(jsonObject);
                after.run(true);

            } else {
                if ("wrong sender".equals(jsonObject.optString("error"))) {
                    UserME me = UserME.create(DB.getInstance(context));
                    if (me != null) {
                        // The saveOnline callback only logs; resend is called straight after,
                        // without waiting for that callback.
                        me.saveOnline(context, user -> Log.e("emptyuser", "user is not user"));
                    }
                    resend(data, tuma, after);
                } else {
                    state = STATE.SENDING_FAILED;
                    after.run(false);
                }
            }
        });
    }

    /**
     * resend checks "ew_status" for "successful", not the "status" field used by send, and it
     * adopts only the id, not the date. A null result becomes the string "null", which JSONObject
     * rejects, so after receives false. Failure here leaves the state unchanged.
     */
    private synchronized void resend(String data, Tuma tuma, Result<Boolean> after) {
        try {
            String result = tuma.tuma("/replies.php", data);
            JSONObject jsonObject = new JSONObject(String.valueOf(result));
            if ("successful".equals(jsonObject.optString("ew_status"))) {
                _id = jsonObject.getInt("_id");
                setSent();
                after.run(true);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        after.run(false);
    }

    /**
     * Unlike initFromCursor, this keeps the reply even when the sender lookup returns null; the
     * placeholder User is always overwritten.
     */
    private static synchronized Reply createFromCursor(DB db, Cursor cursor) {
        Reply reply = new Reply();
        reply.sender = new User();
        reply._id = cursor.getInt(cursor.getColumnIndex("_id"));
        reply.postId = cursor.getInt(cursor.getColumnIndex("post"));
        reply.text = cursor.getString(cursor.getColumnIndex("text"));
        reply.date = cursor.getLong(cursor.getColumnIndex("date"));
        reply.state = STATE.valueOf(cursor.getString(cursor.getColumnIndex("state")));
        reply.sender = User.loadFromLocalDB(cursor.getString(cursor.getColumnIndex("sender_id")), db);
        return reply;
    }

    public void setSent() {
        state = STATE.SENT;
    }

    public void updatePostReplyCount(DB db) {
        // Adds one to the parent post's stored reply_count.
        db.sqlDB.execSQL("update post set reply_count=reply_count+1" +
                " where _id=" + postId);
    }

    @Override
    public void save(DB db) {
        // Unsent replies (negative id) are not stored. The sender is saved first, then the reply
        // row is inserted or updated depending on whether its id already exists.
        if (_id < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        sender.save(db);
        values.put("_id", _id);
        values.put("text", text);
        values.put("sender_id", sender._id);
        values.put("date", date);
        values.put("post", postId);
        values.put("state", state.name());
        Cursor cursor = db.sqlDB.rawQuery("select * from reply where _id=?",
                new String[]{String.valueOf(_id)});
        if (cursor.getCount() < 1) {
            db.sqlDB.insert("reply", null, values);
        } else {
            db.sqlDB.update("reply", values, "_id=?", new String[]{String.valueOf(_id)});
        }
        cursor.close();
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public User getSender() {
        return this.sender;
    }

    /**
     * Stores a post's own text as a reply row with the negated post id: post 12 becomes reply _id
     * -12 with post=12 and state RECEIVED. The row is inserted only when absent and is never
     * updated here. save() and getById never reach such rows because of their id checks.
     */
    public static void savePostMessage(DB db, Post post) {
        ContentValues values = new ContentValues();
        values.put("_id", -post.getId());
        values.put("text", post.getText());
        values.put("sender_id", post.getSenderId());
        values.put("date", post.getDate());
        values.put("post", post.getId());
        values.put("state", STATE.RECEIVED.name());
        Cursor cursor = db.sqlDB.rawQuery("select * from reply where _id=?",
                new String[]{String.valueOf(-post.getId())});
        if (cursor.getCount() < 1) {
            db.sqlDB.insert("reply", null, values);
        }
        cursor.close();
    }

    public void setSendingFailed() {
        this.state = STATE.SENDING_FAILED;
    }

    public static Reply getById(int replyId, DB db) {
        Reply reply = null;
        if (replyId < 1) {
            return null;
        }
        Cursor query = db.sqlDB.rawQuery("select * from reply where _id=?",
                new String[]{String.valueOf(replyId)});
        if (query.moveToNext()) {
            reply = createFromCursor(db, query);
        }
        query.close();
        return reply;
    }

    public void setPendingSend() {
        this.state = STATE.PENDING_SEND;
    }

    @Override
    public int getId() {
        return _id;
    }

    public int getForumId() {
        return postId;
    }

    public void setReceived() {
        this.state = STATE.RECEIVED;
    }

    public int getType() {
        // Only separators built by createSeparator lack a sender here, so their type is their _id,
        // KONST.MESSAGE_DATE_DIVIDER.
        if (sender == null) {
            return _id;
        }
        return KONST.MESSAGE_NORMAL;
    }

    public static Reply createSeparator(long date, Resources resources) {
        Reply reply = new Reply();
        reply._id = KONST.MESSAGE_DATE_DIVIDER;
        reply.date = date;
        reply.text = KONST.getDateString(date, resources);
        return reply;
    }

    /**
     * Only RECEIVED replies move to RECEIVED_READ and are written back; own replies and replies
     * already read are left untouched.
     */
    public void setSeen(DB db) {
        if (state != STATE.RECEIVED) {
            return;
        }
        state = STATE.RECEIVED_READ;
        save(db);
    }

    /**
     * Requires a sender; callers must not use it on separators.
     */
    public String getSenderName() {
        return sender.name;
    }

    public String getText() {
        return text;
    }

    public long getDate() {
        return date;
    }

    STATE getState() {
        return state;
    }

    /**
     * Names are stored in the state column and read back with valueOf, so renaming a constant
     * breaks existing rows.
     */
    public enum STATE {
        NEW, PENDING_SEND, SENT, RECEIVED, RECEIVED_READ, SENDING_FAILED, UNPAID
    }

    /**
     * Wraps a single Reply, so repeated build() calls return the same instance. The post id stays
     * 0 unless setForum is called.
     */
    public static class Builder {
        Reply reply;

        private Builder() {
            reply = new Reply();
        }

        public Builder setText(String text) {
            reply.text = text;
            return this;
        }

        public Builder setSender(User sender) {
            reply.sender = sender;
            return this;
        }

        public String getText() {
            return reply.text;
        }

        public User getSender() {
            return reply.sender;
        }

        public Reply build() {
            // An empty string passes; only a null text or a null sender makes build return null.
            if (reply.text == null) {
                Log.e("messageNull", "text is not set");
                return null;
            }
            if (reply.sender == null) {
                Log.e("messageNull", "sender_name is not set");
                return null;
            }
            return reply;
        }

        public Builder setForum(int postId) {
            reply.postId = postId;
            return this;
        }


    }

}
