/*
 * Shows items of type T in a RecyclerView, keeping them in a SparseArray keyed by id so rows stay
 * in ascending id order. The constructor attaches the adapter to the view. setLoadable then
 * registers the Loadable with the activity's DataSynchronizer, installs scroll paging and starts a
 * first load. Each load runs on the activity's runner: it queries the local database with the
 * Loadable's SQL and falls back to the server when that returns nothing and online lookup is
 * allowed. Server items are saved, widen the minId/maxId range and are posted one by one to the UI
 * thread. The optional Result listener gets each loaded list, or null when a load is refused or
 * fails.
 */
package tz.co.ewallet.hedhi.common;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.Hedhi;
import tz.co.ewallet.hedhi.common.interfaces.DBItem;
import tz.co.ewallet.hedhi.common.interfaces.Loadable;
import tz.co.ewallet.hedhi.common.interfaces.Result;
import tz.co.ewallet.hedhi.common.interfaces.ViewHolderManager;

public class CustomAdapter<T> extends RecyclerView.Adapter<ViewHolderCustom<T>> {
    private Loadable<T> loadable;
    private Hedhi hedhiActivity;
    private volatile Result<List<T>> loadResults;
    /**
     * Set before a load is submitted and cleared in that load's finally block, so load never has
     * two tasks in flight; scrolls in the meantime are refused.
     */
    private volatile boolean waitingForResults=false;
    /**
     * minId starts at Integer.MAX_VALUE and maxId at 0, so the first positive id sets both; the
     * pair is passed to the Loadable to build each query or request.
     */
    private volatile int minId=Integer.MAX_VALUE;
    private volatile int maxId;
    private ViewHolderManager<T> viewHolderManager;
    /**
     * SparseArray keeps its keys sorted, so a row's position is the rank of its id: keys 3, 7 and
     * 9 occupy rows 0, 1 and 2.
     */
    private SparseArray<T> itemsList =new SparseArray<>();
    private RecyclerView rv;

    public CustomAdapter(@NonNull RecyclerView recyclerView) {
        Context context = recyclerView.getContext();
        // hedhiActivity is set only when the view's context is a Hedhi; setLoadable, addItem and
        // every load dereference it.
        if(context instanceof Hedhi)
            this.hedhiActivity=(Hedhi)context;
        recyclerView.removeAllViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(hedhiActivity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this);
        this.rv=recyclerView;
    }

    public void setOnItemLoad(Result<List<T>> loadResults) {
        this.loadResults = loadResults;
    }

    public void setLoadable(Loadable<T> loadable) {
        this.loadable = loadable;
        hedhiActivity.getDataSynchronizer().setLoadable(loadable);
        // This also fires the first load, so a result listener set after this call can miss the
        // first result.
        setLoadMore(rv);
    }

    public void setViewHolderManager(@NonNull ViewHolderManager<T> viewHolderManager) {
        this.viewHolderManager = viewHolderManager;
    }

    /**
     * Posts data={"what":"load-ids","id":[...]} and waits for the response on the calling thread;
     * ids 4 and 9 give the array [4,9]. A None response (see KONST.isNone) leaves the list
     * unchanged.
     */
    public void loadFromOnline(List<Integer> ids) {
        try{
            JSONArray array = new JSONArray();
            for(Integer id:ids)
                array.put(id.intValue());
            JSONObject data = new JSONObject();
            data.put("what","load-ids");
            data.put("id",array);
            Tuma tuma = new Tuma(hedhiActivity.getApplicationContext());
            String body = "data="+data;
            String response = tuma.tuma(loadable.getLoadingUrl(), body);
            if(KONST.isNone(response))
                return;
            List<T> itemsFromJSON = loadable.getItemsFromJSON(response);
            saveItems(itemsFromJSON);
            synchronizeItems(itemsFromJSON);
        }catch (JSONException e){
            Log.e("loadFromOnline",e.toString());
        }

    }

    @Override
    @NonNull
    public ViewHolderCustom<T> onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
        // getItemViewType returns the position, so i here is the row position and keyAt(i) picks
        // the item of the row being created.
        return viewHolderManager.create(viewGroup,itemsList.get(itemsList.keyAt(i)));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom<T> viewHolder, int i) {
        // Holders get the Loadable as their Fragment only when it is one.
        if(this.loadable instanceof Fragment)
           viewHolder.setFragment((Fragment) this.loadable);
        viewHolder.setData(itemsList.get(itemsList.keyAt(i)));
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    /**
     * Returning the position gives each row its own view type, which lets onCreateViewHolder map
     * the type back to that row's item.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private void setLoadMore(@NonNull final RecyclerView recyclerView){
        final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Starts at 0, so the first scroll event may go online.
            long lastLookup;
            private boolean isEnoughTimePassedSinceLastLookup(){
                // Opens the online window at most once per SYNCHRONIZATION_INTERVAL/2, 15000 ms,
                // and records the time whenever it opens.
                if(System.currentTimeMillis()-lastLookup > KONST.SYNCHRONIZATION_INTERVAL/2){
                    lastLookup = System.currentTimeMillis();
                    return true;
                }
                return false;
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Computed once per scroll event, before the edge checks, so an event that reaches
                // neither edge still uses up the window.
                boolean enoughTimePassedSinceLastLookup = isEnoughTimePassedSinceLastLookup();
                // The first row fully visible asks for "next", and the last row fully visible asks
                // for "prev"; each runs only if canLoad allows.
                if(layoutManager.findFirstCompletelyVisibleItemPosition()==0)
                    load("next",enoughTimePassedSinceLastLookup);
                if(layoutManager.findLastCompletelyVisibleItemPosition()==itemsList.size()-1)
                    load("prev",enoughTimePassedSinceLastLookup);
            }
        });
        // The first load looks backward and may go online at once.
        load("prev",true);
    }

    /**
     * Moves an item to a new key: its old row is removed, and it is inserted at the rank of newId.
     * The lock covers only posting the work; the change itself runs on the UI thread.
     */
    public synchronized void resetItem(int oldId,int newId, T item){
        hedhiActivity.runOnUiThread(()->{
            int i = itemsList.indexOfKey(oldId);
            itemsList.remove(oldId);
            notifyItemRemoved(i);
            putAndNotify(newId,item);
        });
    }

    /**
     * Runs on the UI thread. Puts the item under its key and tells the list whether that row is
     * new or changed; returns the row.
     */
    private int putAndNotify(int id, T item){
        int i = itemsList.indexOfKey(id);
        itemsList.put(id,item);
        if (i >= 0) notifyItemChanged(i);
        else notifyItemInserted(i = itemsList.indexOfKey(id));
        return i;
    }

    public synchronized void addItem(@NonNull T item){
        hedhiActivity.runOnUiThread(()-> {
            // Items that are not a DBItem have no key and are dropped.
            if(item instanceof DBItem){
                int id = ((DBItem)item).getId();
                // An id of -1 is stored under Integer.MAX_VALUE, which sorts last, so such an item
                // shows as the final row and the list scrolls to it.
                id = id == -1? Integer.MAX_VALUE :id;
                rv.smoothScrollToPosition(putAndNotify(id,item));
            }
        });
    }

    private synchronized boolean canLoad(){
        // A load is refused while another is waiting, before a Loadable is set, or once the
        // activity's runner is shut down.
        return !waitingForResults && loadable != null && !hedhiActivity.getRunner().isShutdown();
    }

    private synchronized void load(final String action, final boolean loadFromOnline) {
        if(!canLoad()){
            // A refused load still reports null to the listener.
            if(loadResults != null)
                notifyResultListener(null);
            return;
        }
        waitingForResults=true;
        hedhiActivity.getRunner().submit(()-> {
            try{
                DB db = DB.getInstance(hedhiActivity.getApplicationContext());
                boolean next = action.equals("next");
                String loadingQuery = loadable.getLoadingQuery(next, minId, maxId);
                Cursor cursor = db.sqlDB.rawQuery(loadingQuery, null);
                List<T> data = loadable.getItemsFromCursor(cursor);
                cursor.close();
                // The server is asked only when the local query returns nothing and the scroll
                // window allows it.
                if(data.size() <= 0 && loadFromOnline)
                    data = loadFromOnline(action);
                for(T datum:data)
                    if(datum instanceof DBItem)
                        setMinMaxID(((DBItem) datum).getId());
                handleResults(data,next);
            }catch (Exception e){
                // Any failure, whether from the Loadable, the database or the request, reports
                // null to the listener.
                Log.e("kuna tatizo", e.toString(),e);
                notifyResultListener(null);
            }finally {
                // Cleared even after a failure, so a failed load does not block later ones.
                waitingForResults = false;
            }
        });
    }

    /**
     * Tracks the range of loaded ids used for paging. ids below 1 (pending items, date separators)
     * leave minId as it is: ids 7 then -1 give minId 7 and maxId 7.
     */
    private synchronized void setMinMaxID(int id){
        maxId = Math.max(maxId, id);
        if(id>0)
            minId = Math.min(minId, id);
    }

    /**
     * Runs on the runner thread. Each item is put and its row notified on the UI thread, and a
     * duplicate id overwrites the earlier entry.
     */
    private void handleResults(List<T> results, boolean movingForward) {
        for(T listItem: results) {
            if(listItem instanceof DBItem) {
                DBItem item = (DBItem) listItem;
                hedhiActivity.runOnUiThread(()->putAndNotify(item.getId(),listItem));
            }
        }
        // The listener runs on the runner thread and can run before the posted puts reach the
        // list.
        notifyResultListener(results);
    }

    private void notifyResultListener(List<T> data){
        if(loadResults!=null)
            loadResults.run(data);

    }

    /**
     * Each DBItem is written to the database and widens the id range used by later loads.
     */
    private void saveItems(List<T> results){
        DB db = DB.getInstance(hedhiActivity.getApplicationContext());
        for (T listItem : results)
            if(listItem instanceof DBItem){
                DBItem item = (DBItem) listItem;
                item.save(db);
                setMinMaxID(item.getId());
            }
    }

    @NonNull
    private List<T> loadFromOnline(String action) {
        Tuma tuma = new Tuma(hedhiActivity.getApplicationContext());
        JSONObject requestData = loadable.getLoadingRequestData(action, minId, maxId);
        String response = tuma.tuma(loadable.getLoadingUrl(),
                "data="+requestData);
        if(KONST.isNone(response))
            return new ArrayList<>();
        List<T> data = loadable.getItemsFromJSON(response);
        saveItems(data);
        return data;
    }

    /**
     * Works like handleResults but without the listener call; loadFromOnline(List) uses it for
     * items fetched by id.
     */
    private void synchronizeItems(List<T> data){
        for(T datum:data){
            if(!(datum instanceof DBItem)) continue;
            DBItem item = (DBItem)datum;
            hedhiActivity.runOnUiThread(()->putAndNotify(item.getId(),datum));
        }
    }
}
