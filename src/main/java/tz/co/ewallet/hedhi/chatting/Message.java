/*
 * Models a chat message as it moves between server JSON, the local SQLite table message and the
 * screen. Messages come from server JSON via create, from table rows via initFromCursor or
 * createFromCursor, from the Builder for outgoing text, or from createSeparator for date rows.
 * send posts an outgoing message, moves its STATE from PENDING_SEND to SENT or SENDING_FAILED and
 * takes the server's id and date. save writes the row by _id and then updates the ticket's last
 * message. Received messages go from RECEIVED to RECEIVED_READ through setSeen.
 */
package tz.co.ewallet.hedhi.chatting;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

public class Message implements DBItem{
    /**
     * Sender levels. serialize sends CUSTOMER (4) as the receiver level when a gynaecologist
     * sends, and GYNAECOLOGIST (2) otherwise.
     */
    private static final int GYNAECOLOGY = 1, GYNAECOLOGIST = 2, CUSTOMER = 4;
    /**
     * Stays -1 until the server or a table row assigns an id; save skips any id below 0.
     */
    private int _id = -1;
    private String text;
    private int ticketId;
    private long date;
    private STATE state = STATE.NEW;
    private User sender;

    protected Message(){
    }

    /**
     * Any failure, such as a missing key or a date that does not match the pattern, is logged and
     * gives null, so callers must check the result. The date is read in the device's default time
     * zone.
     */
    public static Message create(JSONObject jsonObject,User sender){
        try{
            Message message = new Message();
            message.sender = sender;
            message._id = jsonObject.getInt("_id");
            message.ticketId = jsonObject.getInt("ticket");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
            message.date = simpleDateFormat.parse(jsonObject.getString("date")).getTime();
            message.text = jsonObject.getString("text");
            message.state = STATE.RECEIVED;
            return message;}
        catch(Exception e){
            Log.e("Message.create()",e.toString(),e);
            return null;}}

    /**
     * Returns null when the sender is not in the local database, unlike createFromCursor, which
     * keeps a null sender. STATE.valueOf throws IllegalArgumentException when the stored state
     * text is not a STATE name.
     */
    static synchronized Message initFromCursor(Cursor cursor,DB db){
        Message message = new Message();
        message.sender = User.loadFromLocalDB(cursor.getString(cursor.getColumnIndex("sender_id")),db);
        message._id = cursor.getInt(cursor.getColumnIndex("_id"));
        message.ticketId = cursor.getInt(cursor.getColumnIndex("ticket"));
        message.text = cursor.getString(cursor.getColumnIndex("text"));
        message.date = cursor.getLong(cursor.getColumnIndex("date"));
        message.state = STATE.valueOf(cursor.getString(cursor.getColumnIndex("state")));
        if(message.sender == null)
            return null;
        return message;}

    /**
     * Messages without a sender, such as separators, report their _id as their type, so a
     * separator gives KONST.MESSAGE_DATE_DIVIDER.
     */
    public int getType(){
        if(sender == null)
            return _id;
        else return KONST.MESSAGE_NORMAL;}

    @Override
    public String toString(){
        return serialize();}

    /**
     * Builds the JSON text by hand, quoting every value as a string and fixing department_id to 1;
     * with no sender it returns the text null.
     */
    private String serialize(){
        if(sender == null) return "null";
        int receiverLevel = sender.isGynaecologist() ? CUSTOMER : GYNAECOLOGIST;
        return "{\"_id\":\"" + _id +
            "\",\"text\":\"" + text +
            "\",\"ticket\":\"" + ticketId +
            "\",\"department_id\":\"1" +
            "\",\"sender_email\":\"" + sender.email +
            "\",\"sender_level\":\"" + sender.level +
            "\",\"receiver_level\":\"" + receiverLevel +
            "\",\"sender_name\":\"" + sender.name +
            "\"}";
    }

    private JSONObject getSendData(){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("what","send-from-customer");
            jsonObject.put("ticket",ticketId);
            jsonObject.put("sender_level",sender.level);
            jsonObject.put("sender",sender._id);
            jsonObject.put("text",text);
            return jsonObject;}
        catch(JSONException e){
            Log.e("error",e.toString(),e);
            return null;}}

    private boolean isSentSuccessFull(JSONObject jsonObject){
        // Success needs status to be the string 1; a missing status gives an empty string and so
        // false.
        return "1".equals(jsonObject.optString("status"));}

    /**
     * _id is set before the date is parsed, so a bad date leaves the server's id paired with the
     * old date.
     */
    private void syncDateAndID(JSONObject jsonObject){
        try{
            _id = jsonObject.getInt("_id");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
            date = simpleDateFormat.parse(jsonObject.getString("date")).getTime();}
        catch(JSONException | ParseException e){
            Log.e("syncDateAndID",e.toString(),e);}}

    /**
     * State becomes PENDING_SEND before the request. In the callback, a null response reports
     * false and leaves PENDING_SEND. Status 1 takes the server's id and date and marks SENT. The
     * error wrong sender refreshes the user's online record and retries through resend. Any other
     * reply marks SENDING_FAILED.
     */
    public void send(@NonNull Context context, Result<Boolean> run){
        state = STATE.PENDING_SEND;
        Tuma tuma = new Tuma(context);
        // Sent as a form field named data whose value is the JSON text.
        final String data = "data="+getSendData();
        tuma.getJSONAsync("/messages.php",data,jsonObject -> {
            Log.e("inatumwa",data);
            if(jsonObject == null){
                run.run(false);
                return;}
            if(isSentSuccessFull(jsonObject)){
                syncDateAndID(jsonObject);
                state = STATE.SENT;
                run.run(true);}
            else if("wrong sender".equals(jsonObject.optString("error"))){
                UserME me = UserME.create(DB.getInstance(context));
                if(me != null){
                    // The callback ignores saveOnline's result, and resend starts as soon as this
                    // call returns.
                    me.saveOnline(context,aBoolean -> {});}
                resend(data,tuma,run);}
            else{
                state = STATE.SENDING_FAILED;
                run.run(false);}});}

    /**
     * Posts the same data synchronously to a second path. Success here means ew_status equals
     * successful, and only _id is taken from the reply, not the date. A null reply becomes the
     * text null, which JSONObject rejects, so run gets false.
     */
    private synchronized void resend(String data,Tuma tuma,Result<Boolean> run){
        try{
            String path = "/message_send.php";
            String responseString = tuma.tuma(path,data);
            JSONObject responseJson = new JSONObject(String.valueOf(responseString));
            if("successful".equals(responseJson.optString("ew_status"))){
                _id = responseJson.getInt("_id");
                setSent();
                run.run(true);
                return;}}
        catch(JSONException e){ e.printStackTrace();}
        run.run(false);}

    /**
     * Used by getById; the placeholder sender is replaced by the local lookup, which may leave it
     * null.
     */
    private static synchronized Message createFromCursor(DB db,Cursor cursor){
        Message message = new Message();
        message.sender = new User();
        message._id = cursor.getInt(cursor.getColumnIndex("_id"));
        message.ticketId = cursor.getInt(cursor.getColumnIndex("ticket"));
        message.text = cursor.getString(cursor.getColumnIndex("text"));
        message.date = cursor.getLong(cursor.getColumnIndex("date"));
        message.state = STATE.valueOf(cursor.getString(cursor.getColumnIndex("state")));
        message.sender = User.loadFromLocalDB(cursor.getString(cursor.getColumnIndex("sender_id")),db);
        return message;}

    public void setSent(){
        state = STATE.SENT;}

    @Override
    public void save(DB db){
        // New unsent messages and separators keep ids below 0 and are never stored.
        if(_id < 0){
            Log.e("Message.save()","invalid _id<0 message not saved");
            return;}
        ContentValues contentValues = new ContentValues();
        // The sender is saved first so that the row's sender_id has a matching stored user.
        sender.save(db);
        contentValues.put("_id",_id);
        contentValues.put("text",text);
        contentValues.put("sender_id",sender._id);
        contentValues.put("date",date);
        contentValues.put("ticket",ticketId);
        contentValues.put("state",state.name());
        // Inserts when no row has this _id and updates otherwise, so saving twice keeps one row.
        Cursor cursor = db.sqlDB.rawQuery("select * from message where _id=?",new String[]{String.valueOf(_id)});
        if(cursor.getCount() < 1)
            db.sqlDB.insert("message",null,contentValues);
        else db.sqlDB.update("message",contentValues,"_id=?",new String[]{String.valueOf(_id)});
        cursor.close();
        Ticket.updateLastMessage(db,this);}

    public static Builder getBuilder(){
        return new Builder();}

    /**
     * Stores a ticket's opening text as a received message with _id 0. The insert happens only
     * when no row with _id 0 exists, so a later call leaves the first row unchanged. getById never
     * returns this row because it rejects ids below 1.
     */
    public static void saveTicketMessage(final DB db,Ticket ticket){
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id",0);
        contentValues.put("text",ticket.getText());
        contentValues.put("sender_id",ticket.getSenderId());
        contentValues.put("date",ticket.getDate());
        contentValues.put("ticket",ticket.getId());
        contentValues.put("state",STATE.RECEIVED.name());
        Cursor cursor = db.sqlDB.rawQuery("select * from message where _id=?",new String[]{"0"});
        if(cursor.getCount() < 1)
            db.sqlDB.insert("message",null,contentValues);
        cursor.close();}

    public User getSender(){
        return sender;}

    public void setSendingFailed(){
        this.state = STATE.SENDING_FAILED;}

    public static Message getById(int id, DB db){
        // Ids below 1, which include the ticket row 0 and separators, return null without a query.
        if(id < 1) return null;
        Cursor cursor = db.sqlDB.rawQuery("select * from message where _id=?", new String[]{String.valueOf(id)});
        Message message = null;
        if(cursor.moveToNext()) message = Message.createFromCursor(db, cursor);
        cursor.close();
        return message;
    }

    public void setPendingSend(){
        state = STATE.PENDING_SEND;}

    @Override
    public int getId(){
        return _id;}

    public int getTicketId(){
        return ticketId;}

    public void setReceived(){
        this.state = STATE.RECEIVED;}

    public void setSeen(DB db){
        // Only RECEIVED moves to RECEIVED_READ and is saved; other states, including an already
        // read message, are left as they are and not written.
        if(this.state != STATE.RECEIVED)
            return;
        state = STATE.RECEIVED_READ;
        save(db);}

    /**
     * A separator has _id -1000 and no sender: save skips it, getType gives -1000, and
     * getSenderName throws NullPointerException. Its date is the start of the given date's day, so
     * it sorts before every message of that day.
     */
    public static Message createSeparator(long date,Resources resources){
        Message message = new Message();
        message._id = KONST.MESSAGE_DATE_DIVIDER;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(date);
        // This call leaves the milliseconds unchanged, so the next line clears them: 14:35:12.250
        // becomes 00:00:00.000 of the same day.
        day.set(day.get(Calendar.YEAR),day.get(Calendar.MONTH),day.get(Calendar.DATE),0,0,0);
        day.set(Calendar.MILLISECOND,0);
        message.date = day.getTimeInMillis();
        message.text = KONST.getDateString(date,resources);
        return message;}

    public String getSenderName(){
        return sender.name;}

    public String getText(){
        return text;}

    public long getDate(){
        return date;}

    STATE getState(){
        return state;}

    /**
     * Stored in the state column by name and read back with valueOf, so renaming a constant makes
     * existing rows unreadable.
     */
    public enum STATE{
        NEW,
        PENDING_SEND,
        SENT,
        RECEIVED,
        RECEIVED_READ,
        SENDING_FAILED,
        UNPAID
    }

    /**
     * Holds one Message. build returns null when text or sender is missing; otherwise it returns
     * that same instance each time, so later setters change what was already built. setTicket
     * returns nothing and cannot be chained, and the ticket id stays 0 if it is never set.
     */
    public static class Builder{
        Message message;

        private Builder(){
            message = new Message();}

        public Builder setText(String text){
            message.text = text;
            return this;}

        public Builder setSender(User user){
            message.sender = user;
            return this;
        }

        public String getText(){
            return message.text;}

        public User getSender(){
            return message.sender;}

        public Message build(){
            if(message.text == null){
                Log.e("messageNull","text is not set");
                return null;}
            if(message.sender == null){
                Log.e("messageNull","sender_name is not set");
                return null;}
            return message;}

        public void setTicket(int id){
            message.ticketId = id;}}}
