/*
 * Holds a user's profile and moves it between server JSON, rows of a local "user" table and the
 * in-memory object. create builds a user from JSON, initFromCursor and loadFromLocalDB read rows,
 * and save inserts or updates a row matched by email. getUserAsync looks the user up locally first
 * and falls back to a "get-user-minimal" request to /users.php, delivering the result on a
 * background thread.
 */
package tz.co.ewallet.hedhi.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.common.interfaces.Result;
import tz.co.ewallet.ticket.common.Picture;

public class User {
    /**
     * level value that isGynaecologist tests for.
     */
    private final static int GYNAECOLOGIST=2;
    /**
     * 60 * 60 * 5 = 18000 seconds, five hours.
     */
    private final static long CHAT_SESSION_LENGTH= 60 * 60 * 5;
    public Picture picture=new Picture();
    public volatile int _id;
    /**
     * The default of 5 applies only to objects built with new; create and the loaders overwrite
     * it.
     */
    public volatile int level=5;
    public String name;
    public String token;
    public String email;
    public String password;

    /**
     * optString gives "" and optInt gives 0 for missing keys, so JSON without "level" yields level
     * 0, not 5.
     */
    public static User create(JSONObject data) {

        User user = new User();
        user.name = data.optString("name");
        user._id = data.optInt("_id");
        user.email= data.optString("email");
        user.token= data.optString("token");
        user.level = data.optInt("level");
        user.picture.setPictureURL(data.optString("picture"));
        return user;

    }

    /**
     * Reads the row at the cursor's current position; a null picture column becomes "".
     */
    protected void initFromCursor(Cursor cursor)
    {
        this.name =cursor.getString(cursor.getColumnIndex("name"));
        this._id =cursor.getInt(cursor.getColumnIndex("_id"));
        this.level =cursor.getInt(cursor.getColumnIndex("level"));
        this.email =cursor.getString(cursor.getColumnIndex("email"));
        this.token =cursor.getString(cursor.getColumnIndex("token"));
        String pictureUrl=cursor.getString(cursor.getColumnIndex("picture"));
        this.picture.setPictureURL(pictureUrl==null?"":pictureUrl);
    }

    /**
     * Upserts by email: an existing row with that email is updated, otherwise a new row is
     * inserted, in both cases with _id included.
     */
    public void save(DB db)
    {

        ContentValues values = new ContentValues();
        values.put("_id", _id);
        values.put("name", name);
        values.put("email", email);
        values.put("token", token);
        values.put("level", level);
        values.put("picture", this.picture.getPictureURL());

        Cursor cursor=db.sqlDB.rawQuery("select * from user where email=?",new String[]{email});

        if(cursor.getCount() > 0)
            db.sqlDB.update("user",values,"email=? ",new String[]{email});
        else
            db.sqlDB.insert("user",null,values);


        cursor.close();

    }

    public boolean isGynaecologist() {
        Log.e("mtumaiaji",level+"mtumiaji wa hapani "+GYNAECOLOGIST+"    "+(level==GYNAECOLOGIST));
        return level==GYNAECOLOGIST;
    }
    /**
     * Unlike initFromCursor this never reads the picture column, so picture keeps its default.
     * Returns null when no row has that _id.
     */
    public static User loadFromLocalDB(String _id,DB db) {
        Cursor cursor = db.sqlDB.rawQuery("select * from user where _id=?",new String[]{String.valueOf(_id)});
        if(cursor.moveToNext()) {
            User user = new User();
            user.name = cursor.getString(cursor.getColumnIndex("name"));
            user._id = cursor.getInt(cursor.getColumnIndex("_id"));
            user.level = cursor.getInt(cursor.getColumnIndex("level"));
            user.email = cursor.getString(cursor.getColumnIndex("email"));
            user.token = cursor.getString(cursor.getColumnIndex("token"));
            cursor.close();
            return user;
        }
        cursor.close();
        return null;
    }

    /**
     * Each value is read with optString, which gives a nested object's JSON text, and is parsed
     * again; a value that is not a JSON object throws JSONException.
     */
    public static Map<String,User> parse(JSONObject userCollection) throws JSONException {

        Map<String,User> map =new HashMap<>();
        Iterator<String> keys = userCollection.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            map.put(key, create(new JSONObject(userCollection.optString(key))));
        }

        return map;

    }

    /**
     * A user whose _id is 0 or below, such as a new local user with -1, equals nothing.
     */
    public boolean equals(User u) {
       return _id >0 && u._id == _id;
    }

    /**
     * The callback runs only when a user is found, on the background thread; otherwise the lookup
     * only logs and the callback never runs.
     */
    public static void getUserAsync(int senderId, Context context,Result<User> result) {
        new Thread(()->{
            try {
                DB db = DB.getInstance(context);
                User user=loadFromLocalDB(String.valueOf(senderId),db);
                if(user==null)user=loadFromOnline(senderId,context);
                if(user==null)
                {
                    Log.e("User.getUserAsync", "error could not find sender object");
                    return;
                }

                result.run(user);
            }catch (Exception e) {
                Log.e("User.getUserAsync", "error could not find sender object",e);
            }
        }).start();
    }

    /**
     * getJSON returns null on failure, and create(null) then throws NullPointerException, which is
     * not caught here but in getUserAsync. The fetched user is not saved locally.
     */
    private static User loadFromOnline(int _id,Context context) {
        try {
            JSONObject options = new JSONObject();
            options.put("what", "get-user-minimal");
            options.put("_id",_id);
            String data = "data=" + options;
            Tuma tuma = new Tuma(context);
            Log.e("data", data + "");
            JSONObject result = tuma.getJSON("/users.php", data);
            return User.create(result);
        }catch (JSONException e) {
            Log.e("User.loadFromOnline",e.toString());
            return null;
        }
    }
}
