/*
 * Represents the device's own user, kept in the local "me" table with a password and picture URI
 * on top of User's fields. save upserts by email and rereads the row. saveOnline, login and
 * refreshData post a "what" command to /users.php off the caller's thread, copy name, email, _id
 * and level from the JSON reply through resync, save, and then call back. Chat login state is a
 * static expiry time shared by all instances.
 */
package tz.co.ewallet.hedhi.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.common.interfaces.Result;
import tz.co.ewallet.hedhi.common.services.MyFirebaseMessage;

public class UserME extends User{
    /**
     * Milliseconds since the epoch; static and volatile so all instances and threads see one
     * value. It starts at 0 and is not stored, so it reads as logged out after a process restart.
     */
    private static volatile long chatExprirationDate;
    private final static int GYNAECOLOGIST=2;
    private final static long CHAT_SESSION_LENGTH= 60 * 60 * 5;

    public static UserME create(JSONObject data) {

        UserME user = new UserME();
        user.name = data.optString("name");
        user._id = data.optInt("_id");
        user.email= data.optString("email");
        user.token= data.optString("token");
        user.level = data.optInt("level");
        user.picture.setPictureURL(data.optString("picture"));
        return user;

    }

    /**
     * Builds a local user with _id -1 and the token from MyFirebaseMessage.getToken, and saves it
     * to "me" at once; without an image the picture keeps its default.
     */
    public static UserME create(String email, String userName, Uri newUserImage, Context context) {

        DB db =DB.getInstance(context);
        UserME user=new UserME();
        user._id =-1;
        user.email =email;
        user.name =userName;
        user.token= MyFirebaseMessage.getToken(db);
        if(newUserImage != null)
            user.picture.setPictureURI(newUserImage);
        user.save(db);
        return user;
    }

    /**
     * Reads the first row of "me", or returns null when the table is empty; a null token is filled
     * from MyFirebaseMessage.
     */
    public static UserME create(DB db)
    {
        Cursor cursor = db.sqlDB.rawQuery("select * from me",null);
        if(cursor.moveToNext())
        {
            UserME user=new UserME();
            user.name =cursor.getString(cursor.getColumnIndex("name"));
            user.email =cursor.getString(cursor.getColumnIndex("email"));
            user._id =cursor.getInt(cursor.getColumnIndex("_id"));
            user.token =cursor.getString(cursor.getColumnIndex("token"));
            user.level =cursor.getInt(cursor.getColumnIndex("level"));
            user.password =cursor.getString(cursor.getColumnIndex("password"));
            user.picture.setPictureURI(Uri.parse(cursor.getString(cursor.getColumnIndex("picture"))));
            if(user.token== null)
                user.token= MyFirebaseMessage.getToken(db);
            cursor.close();
            return user;

        }

        cursor.close();
        return null;
    }

    @Override
    public void save(DB db)
    {

        ContentValues values = new ContentValues();
        values.put("_id", _id);
        values.put("name", name);
        values.put("email", email);
        values.put("token", token);
        values.put("level", level);
        values.put("password", password);
        // getPictureURI must be non-null here, since its string form is what gets stored.
        values.put("picture", picture.getPictureURI().toString());

        Cursor cursor=db.sqlDB.rawQuery("select * from me where email=?",new String[]{email});

        // After an update the row is read back through initFromCursor; password is not among the
        // fields it reads, so the in-memory password is kept.
        if(cursor.getCount() > 0) {
            Log.e("updating user","updating user");
            db.sqlDB.update("me", values, "email=? ", new String[]{email});
            cursor.close();
            cursor = db.sqlDB.rawQuery("select * from me where email=?", new String[]{email});
            if (cursor.moveToNext())
                initFromCursor(cursor);
        }
        else {
            Log.e("inserting user","inserting user");
            db.sqlDB.insert("me",null,values);
        }


        cursor.close();

    }
    /**
     * Fields are assigned in order and a missing key stops there: a reply without "level" updates
     * name, email and _id only. Token, password and picture are never touched.
     */
    private void resync(JSONObject data)
    {
        if(data == null) return;
        try {
            name = data.getString("name");
            email = data.getString("email");
            _id = data.getInt("_id");
            level = data.getInt("level");

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * oldEmail repeats email, and username is the text before the first @, or the whole email if
     * there is none. A null token is sent as the text "null"; putOpt omits a null name or
     * password.
     */
    private JSONObject getDataForOnlineSaving() {

        JSONObject params = new JSONObject();
        try {
            params.putOpt("name", name);
            params.put("what", "update-user");
            params.put("_id", _id);
            params.put("email", email);
            params.put("oldEmail", email);
            params.put("token", token+"");
            params.put("level", level);
            params.putOpt("password", password);
            params.put("phone","255");
            params.put("picture","picture");
            params.put("username",email.split("@")[0]);
        } catch (JSONException e) { }

        return params;
    }
    /**
     * Runs on a new thread; the callback gets this after the reply is applied and saved, or null
     * when any step throws, including on a null or non-JSON reply.
     */
    public void saveOnline(Context context,Result<UserME> callback) {

        new Thread(()->{
            String data="";
            try {
                Tuma tuma = new Tuma(context);
                data = "data=" + getDataForOnlineSaving();
                Log.e("going", "/users.php");
                data = tuma.tuma("/users.php", data);
                Log.e("returning", data);
                JSONObject result = new JSONObject(data);
                resync(result);
                save(DB.getInstance(context));

                if(callback!=null)
                    callback.run(this);

            } catch (Exception e) {
                Log.e("User.saveOnline()", data, e);
                if(callback!=null)
                    callback.run(null);
            }
        }).start();

    }

    /**
     * The token is fetched on the caller's thread before the request. The callback gets null on a
     * failed or unparsable reply and this after resync and save, unless name is still null; an
     * exception while building the request is swallowed and the callback never runs.
     */
    public void login(String email,String password, Context context, Result<UserME> result)
    {


        JSONObject options = new JSONObject();
        try {
            token = MyFirebaseMessage.getToken(DB.getInstance(context));
            options.put("what", "login");
            options.put("login", email);
            options.put("password", password);
            options.put("token", token);
            new Tuma(context).getJSONAsync("/users.php", "data=" + options, (userData) -> {
                if (userData == null)
                    result.run(null);

                else {
                    resync(userData);
                    save(DB.getInstance(context));
                    result.run(this.name == null ? null : this);
                }
            });
        } catch (Exception e) { }

    }
    /**
     * Matches only another UserME with the same _id, and only when that _id is positive.
     */
    @Override
    public boolean equals(Object other) {
        if(!(other instanceof UserME)) return  false;
        return _id >0 && ((UserME)other)._id == _id;
    }

    public boolean isSetPassword() {
        return password!=null && !password.trim().isEmpty();
    }

    /**
     * A blank stored password never matches, not even blank input.
     */
    public boolean isCorrectPassword(String input) {
        return  password!=null && !password.trim().isEmpty() && password.equals(input);
    }
    /**
     * The update has no where clause, so it sets the password column on every row of "me".
     */
    public void savePassword(String password,DB db) {
        this.password=password;
        ContentValues values=new ContentValues();
        values.put("password",password);
        db.sqlDB.update("me",values,null,null);
    }

    /**
     * With no token the callback gets this at once on the caller's thread and no request is made.
     * Otherwise finally makes the callback run with this on the background thread whether or not
     * the refresh worked; the thread keeps only the application context.
     */
    public void refreshData(Context context,Result<UserME> result) {
        Context appContext = context.getApplicationContext();
        token = MyFirebaseMessage.getToken(DB.getInstance(appContext));
        if(token==null) {result.run(this);return;}
        new Thread(()-> {
            String data="";
            try {
                Tuma tuma = new Tuma(appContext);
                JSONObject options = new JSONObject();
                options.put("what", "refresh-data");
                options.put("token", token);
                options.put("email", email);
                options.put("name", name);
                // _id is sent as a string in this request.
                options.put("_id", String.valueOf(_id));
                data = tuma.tuma("/users.php", "data=" + options);
                if(!tuma.isNone(data)) {
                    resync(new JSONObject(data));
                    save(DB.getInstance(appContext));
                }

            } catch (Exception e) {
                Log.e("User.saveOnline()", data, e);
            } finally {
                result.run(this);
            }
        }
        ).start();

    }

    /**
     * False until setLoggedInChatting has been called, since the expiry starts at 0.
     */
    public boolean isLoggedInChat() {
        return chatExprirationDate > System.currentTimeMillis();
    }
    /**
     * Called at time T ms, this sets the expiry to T + 18,000,000 ms.
     */
    public void setLoggedInChatting() {
        // CHAT_SESSION_LENGTH is in seconds
        chatExprirationDate = System.currentTimeMillis() + CHAT_SESSION_LENGTH * 1000;
    }
    /**
     * Same as User.loadFromOnline but builds a UserME; a null reply from getJSON makes create
     * throw NullPointerException, which is not caught here.
     */
    private static UserME loadFromOnline(int _id,Context context) {
        try {
            JSONObject options = new JSONObject();
            options.put("what", "get-user-minimal");
            options.put("_id",_id);
            String data = "data=" + options;
            Tuma tuma = new Tuma(context);
            Log.e("data", data + "");
            JSONObject result = tuma.getJSON("/users.php", data);
            return create(result);
        }catch (JSONException e) {
            Log.e("User.loadFromOnline",e.toString());
            return null;
        }
    }

}
