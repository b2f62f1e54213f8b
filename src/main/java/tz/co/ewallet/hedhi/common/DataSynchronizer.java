/*
 * Polls the server every SYNCHRONIZATION_INTERVAL for ids changed since the last sync and hands
 * them to the current Loadable's onDataChanged. The time of the last answered poll is kept per
 * loading URL in the synchronization table. That time is read when a Loadable is set and written
 * after each request that returns JSON. Polling runs on one scheduled thread; it shuts itself down
 * once the activity is destroyed or no Loadable is set, and setLoadable starts a new one.
 */
package tz.co.ewallet.hedhi.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.common.interfaces.Loadable;

public class DataSynchronizer {
    private Activity activity;
    /**
     * A single thread, so two checks never overlap.
     */
    private ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor();
    /**
     * Milliseconds since the epoch; 0 when no row exists for the loading URL.
     */
    private long lastSyncDate;
    private Loadable loadable;
    private Tuma tuma;
    private Future future;

    public DataSynchronizer(Activity activity){
        this.activity = activity;
        tuma = new Tuma(this.activity.getApplicationContext());
    }

    /**
     * CustomAdapter.setLoadable calls this, so each new Loadable replaces the one being polled.
     */
    void setLoadable(final Loadable loadable){
        this.loadable = loadable;
        this.lastSyncDate = this.getLastSyncDate(loadable);
        if(this.runner.isShutdown())
            this.runner = Executors.newSingleThreadScheduledExecutor();
        if(this.future != null)
            this.future.cancel(true);
        // The first check runs after one SYNCHRONIZATION_INTERVAL, then every one after. Any earlier
        // schedule is cancelled first.
        this.future = this.runner.scheduleAtFixedRate(this::checkChangedDataIds,KONST.SYNCHRONIZATION_INTERVAL,
                KONST.SYNCHRONIZATION_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void checkChangedDataIds(){
        if(!this.canContinueWithCheckingId())
            return;
        // A null request body means the Loadable has nothing to sync, and the check ends without a
        // request.
        if(this.loadable.getSynchronizingRequestData(this.lastSyncDate) == null)
            return;
        String syncUrl = this.loadable.getLoadingUrl();
        String requestData = "data="+ this.loadable.getSynchronizingRequestData(this.lastSyncDate);
        JSONObject jsonObject = this.tuma.getJSON(syncUrl, requestData);
        // Saved only when JSON came back, so a failed request is asked again from the same moment.
        if(jsonObject != null) {
            // getResultIdsFromJSON returns null when "ids" is missing or malformed; nothing is
            // notified then, yet the date is still saved.
            this.notifyListenersOfDataChanges(this.getResultIdsFromJSON(jsonObject));
            this.saveLastSyncDate(loadable);
        }
    }

    private long getLastSyncDate(Loadable loadable){
        long syncDate = 0;
        DB db = DB.getInstance(this.activity);
        Cursor cursor = db.sqlDB.rawQuery("select date from synchronization where url=?",
                new String[]{loadable.getLoadingUrl()});
        if(cursor.moveToNext()){
            syncDate = cursor.getLong(cursor.getColumnIndex("date"));
        }
        cursor.close();
        return syncDate;
    }

    private void saveLastSyncDate(Loadable loadable){
        DB db = DB.getInstance(this.activity);
        // The saved date is the time the response was handled, not the time the request was sent.
        this.lastSyncDate = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("url", loadable.getLoadingUrl());
        values.put("date", this.lastSyncDate);
        Cursor cursor = db.sqlDB.rawQuery("select date from synchronization where url=?",
                new String[]{loadable.getLoadingUrl()});
        // One row per URL: it is updated if it exists and inserted otherwise.
        if(cursor.moveToNext())
            db.sqlDB.update("synchronization",values,"url=?", new String[]{loadable.getLoadingUrl()});
        else
            db.sqlDB.insert("synchronization",null,values);
        cursor.close();
    }

    private boolean canContinueWithCheckingId(){
        boolean canContinue = !this.activity.isDestroyed() && this.loadable != null;
        if(!canContinue){
            // Cancelling and shutting down from inside the scheduled task ends all later runs;
            // only setLoadable starts a new runner.
            this.future.cancel(true);
            this.runner.shutdown();
        }
        return canContinue;
    }

    private void notifyListenersOfDataChanges(List<Integer> dataLists){
        // A null or empty list is not passed on.
        if(dataLists != null && dataLists.size()>0)
            this.loadable.onDataChanged(dataLists);
    }

    private List<Integer> getResultIdsFromJSON(JSONObject jsonObject){
        if(jsonObject==null) return null;
        try {
            List<Integer> ids = new ArrayList<>();
            // The value under "ids" is read as a string and parsed as a JSON array; if any element
            // fails to convert to an int, the whole list is dropped.
            JSONArray array = new JSONArray(jsonObject.getString("ids"));
            int length = array.length();
            for(int i=0;i<length;i++)
                ids.add(array.getInt(i));
            return ids;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
