/*
 * Firebase messaging entry point that forwards push payloads and token changes to MessageHandler
 * as service intents. It also serves the current push token from a static cache backed by the
 * token table.
 */
package tz.co.ewallet.hedhi.common.services;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import tz.co.ewallet.hedhi.common.DB;

public class MyFirebaseMessage  extends FirebaseMessagingService{
    /**
     * The token is static, so every instance and caller shares it. It is volatile, so a value
     * written on the messaging thread is seen by readers on other threads.
     */
    public static volatile String token;
    @Override
    public void onNewToken(String tkn) {
        token = tkn;
        // Storing the token is left to MessageHandler, which writes it to the token table and
        // refreshes the user.
        Intent intent = new Intent(this,MessageHandler.class);
        intent.putExtra("token",token);
        startService(intent);
    }

    public static
    String getToken(DB db) {
        // Memory is checked first. Otherwise the first row of the token table is read and cached,
        // and null is returned if neither holds a token.
        if (token != null) return token;
        Cursor c=db.sqlDB.rawQuery("select * from token",null);
        if(c.moveToNext()){
            token= c.getString(c.getColumnIndex("token"));
        }
        c.close();
        return token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        for(Map.Entry<String,String> s :data.entrySet()) {
        }
        // Payloads without a "type" entry are ignored.
        if (data.get("type") != null)
            try {
                String key;
                String type = data.get("type");
                // Only "assigned_to" changes the extra's key; every other type is forwarded under
                // "data".
                switch (type) {
                    case "assigned_to":
                        key = "assigned_to";
                        break;
                    default:
                        key = "data";
                }
                // The whole data map, including "type", becomes one JSON string, so MessageHandler
                // reads the type back out of it.
                String dataJson = new JSONObject(data).toString();
                Intent intent = new Intent(this, MessageHandler.class);
                intent.putExtra(key, dataJson);
                startService(intent);
            } catch (Exception e) {
                Log.e("kosa", e.toString(), e);
            }
    }
}
