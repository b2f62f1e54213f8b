/*
 * Forum post model stored in the local post table and sent to the server endpoint /posts.php.
 * Posts are built from server JSON or a cursor row, or created locally and then sent. Sending
 * moves the state from PENDING_SEND to SENT or SENDING_FAILED. When the server reports a wrong
 * sender, the user is re-saved online and the post is sent once more. Likes are toggled
 * optimistically and written to the table once the server confirms. A reply can copy its text and
 * date onto its parent post row.
 */
package tz.co.ewallet.hedhi.forum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

class Post implements DBItem {

    enum STATE {
        PENDING_SEND,
        SENT,
        RECEIVED,
        SENDING_FAILED,
        RECEIVED_SEEN
    }

    /**
     * This is -1 until an id comes from JSON, a cursor or a successful send. save uses it as the
     * row key.
     */
    private int _id = -1;
    private int senderId;
    private String senderName;
    private long date;
    private String text;

    private boolean iliked;
    private int likes;
    private int replyCount;

    /**
     * The state is null until send starts. isSending is true only while it is PENDING_SEND.
     */
    private STATE state;
    /**
     * Holds the forum id. It is 0 until set, and create rejects forum ids below 1.
     */
    private int type = 0;

    private
    Post() { }

    public static Post create(User sender, String text, int forumId) {
        // Returns null for a sender or text that KONST.isNone rejects, and for forum ids below 1.
        if (KONST.isNone(sender) || KONST.isNone(text) || forumId < 1)
            return null;
        Post msg = new Post();
        msg.senderId = sender._id;
        msg.senderName = sender.name;
        msg.text = text;
        msg.type = forumId;
        // Uses the device clock until syncDateAndID replaces it with the server's date.
        msg.date = System.currentTimeMillis();
        return msg;
    }

    public
    String getText() {
        return text;
    }

    public
    String getSenderName() {
        return senderName;
    }

    public
    long getDate() {
        return date;
    }

    @Override
    public
    int getId() {
        return _id;
    }

    @Nullable
    public static synchronized Post create(JSONObject json) {
        Post msg = new Post();
        try {
            msg.senderName = json.getString("sender_name");
            msg.senderId = json.getInt("sender_id");
            msg.text = json.getString("text");
            msg.type = json.getInt("type");

            // The "yyyy-MM-dd HH:mm:ss" string is read in the device's default time zone and
            // stored as epoch milliseconds.
            msg.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(
                    json.getString(
                            "date")).getTime();
            msg._id = json.getInt("_id");
            msg.likes = json.getInt("likes");
            // i_liked is an integer flag, and only 1 counts as liked.
            msg.iliked = json.getInt("i_liked")==1;
            msg.replyCount = json.getInt("reply_count");
            return msg;
        } catch (Exception e) {
            Log.e("post", e.toString(), e);
            return null;
        }
    }

    @Override
    public
    void save(DB db) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("_id", _id);
        values.put("sender_name", senderName);
        values.put("sender_id", senderId);
        values.put("date", date);
        values.put("type", type);
        // The subject is always the literal "title".
        values.put("subject", "title");
        values.put("likes", likes);
        values.put("i_liked", iliked?1:0);
        values.put("reply_count", replyCount);
        // Upsert: if a row with this _id exists it is updated, otherwise a new row is inserted.
        Cursor c = db.sqlDB.rawQuery("select * from post where _id=?",new String[]{String.valueOf(_id)});
        if(c.getCount()>0){
            db.sqlDB.update("post",values,"_id=?",new String[]{String.valueOf(_id)});
        }else{
            db.sqlDB.insert("post", null, values);
        }
        c.close();
    }

    public static
    void updateLastMessage(DB db, Reply msg) {
        // The reply's forum id is used as the parent post's _id. That row's text and date are
        // overwritten with the reply's.
        String id = String.valueOf(msg.getForumId());
        ContentValues values = new ContentValues();
        values.put("text", msg.getText());
        values.put("date", msg.getDate());
        db.sqlDB.update("post", values, "_id=?", new String[]{id});
    }

    static synchronized
    Post initFromCursor(Cursor cursor) {
        Post msg = new Post();
        msg.text = cursor.getString(cursor.getColumnIndex("text"));
        msg.senderName = cursor.getString(cursor.getColumnIndex("sender_name"));
        msg.senderId = cursor.getInt(cursor.getColumnIndex("sender_id"));
        msg.date = cursor.getLong(cursor.getColumnIndex("date"));
        msg.type = cursor.getInt(cursor.getColumnIndex("type"));
        msg._id = cursor.getInt(cursor.getColumnIndex("_id"));
        msg.likes = cursor.getInt(cursor.getColumnIndex("likes"));
        msg.iliked = cursor.getInt(cursor.getColumnIndex("i_liked"))==1;
        msg.replyCount = cursor.getInt(cursor.getColumnIndex("reply_count"));
        return msg;
    }

    public
    int getSenderId() {
        return senderId;
    }

    public
    void send(final @NonNull Context context, final @NonNull Result<Boolean> result) {
        // The post is marked pending before the request, so a PostHolder drawing it shows the
        // progress bar.
        state = STATE.PENDING_SEND;
        final Tuma tuma = new Tuma(context);
        final String url = "/posts.php";
        // The body is a form field named data that holds the JSON from getSendData.
        final String data = "data=" + getSendData();
        tuma.getJSONAsync(url, data, new Result<JSONObject>() {
            public
            void run(JSONObject json) {
                // A response that KONST.isNone rejects counts as a failed send.
                if (KONST.isNone(json)) {
                    state = STATE.SENDING_FAILED;
                    result.run(false);
                } else {
                    if (isSavedOnlineSuccessful(json)) {
                        syncDateAndID(json);
                        setSent();
                        result.run(true);
                    } else if ("wrong sender".equals(json.optString("error"))) {
                        UserME me = UserME.create(DB.getInstance(context));
                        if (me != null)
                            me.saveOnline(context, new Result<UserME>() {
                                @Override
                                public
                                void run(UserME user) {
                                    resend(data, tuma, result);
                                }
                            });
                    } else {
                        state = STATE.SENDING_FAILED;
                        result.run(false);
                    }
                }
            }
        });
    }

    private
    boolean isSavedOnlineSuccessful(JSONObject json) {
        // The status must read "1". optString turns a numeric 1 into "1" as well, so both forms
        // pass.
        return json != null && "1".equals(json.optString("status"));
    }

    private
    void syncDateAndID(JSONObject json) {
        try {
            // The server's id and date replace the local -1 and device time. If parsing fails
            // partway, fields set before the failure keep their new values and the error is
            // logged.
            _id = json.getInt("_id");
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(json.getString(
                    "date")).getTime();

        } catch (JSONException | ParseException e) {
            Log.e("syncDateAndID", e.toString(), e);
        }
    }

    private
    void setSent() {
        state = STATE.SENT;
    }

    private synchronized
    void resend(String data, Tuma tuma, Result<Boolean> result) {
        try {
            String out = tuma.tuma("/posts.php", data);
            // String.valueOf turns a null response into "null". JSONObject rejects that with a
            // JSONException, which ends in the false result.
            JSONObject json = new JSONObject(String.valueOf(out));
            if ("successful".equals(json.optString("ew_status"))) {
                _id = json.getInt("_id");
                setSent();
                result.run(true);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        result.run(false);
    }

    private
    JSONObject getSendData() {
        try {
            JSONObject json = new JSONObject();
            // "what" selects the server action: create-new here, and like or unlike in toggleLike.
            json.put("what", "create-new");
            json.put("text", text);
            json.put("type", type);
            json.put("sender_id", senderId);
            return json;
        } catch (JSONException e) {
            Log.e("error", e.toString());
            return null;
        }
    }

    public
    int getLikes() {
        return likes;
    }

    public
    int getReplyCount() {
        return replyCount;
    }

    public
    boolean isSending() {
        // True only between the start of send and the server's reply.
        return state == STATE.PENDING_SEND;
    }

    public
    void toggleLike(final Context context,
                    final Result<Boolean> result) {
        // The like is flipped before the request. For example, 4 likes becomes 5 on like, or 3 on
        // unlike. The row is written only after the server confirms; otherwise the flip is undone.
        iliked = !iliked;
        try {
            likes += iliked ? 1 : -1;
            final DB db= DB.getInstance(context);
            final UserME me = UserME.create(db);
            if (me == null) {
                result.run(false);
                return;
            }
            JSONObject json = new JSONObject();
            json.put("what", iliked ? "like" : "unlike");
            // The post id and this user's id tell the server whose like to apply to which post.
            json.put("post", _id);
            json.put("user", me._id);
            new Tuma(context).getJSONAsync("/posts.php", "data=" + json, new Result<JSONObject>() {
                @Override
                public
                void run(JSONObject json) {
                    // On confirmation the caller is told first, and then the new like state and
                    // count are written to the post row.
                    if (isSavedOnlineSuccessful(json)) {
                        result.run(true);
                        save(db);
                        return;
                    }
                    iliked = !iliked;
                    likes += iliked ? 1 : -1;
                    result.run(false);

                }
            });
        } catch (JSONException e) {
            Log.e("error", e.toString());
        }
    }

    public
    boolean isIliked() {
        return iliked;
    }
}
