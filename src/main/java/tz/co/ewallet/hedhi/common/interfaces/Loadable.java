/*
 * Contract for lists that load from a local cursor or from server JSON, covering paged queries,
 * request bodies, sorting and notice of changed ids.
 */
package tz.co.ewallet.hedhi.common.interfaces;

import android.database.Cursor;

import java.util.List;

import org.json.JSONObject;

public
interface Loadable<T> {
    String getLoadingQuery(boolean isNextPage, int min, int max);

    List<T> sort(List<T> data, boolean smallToBig);

    JSONObject getSynchronizingRequestData(long lastSyncDate);

    String getLoadingUrl();

    List<T> getItemsFromCursor(Cursor curs);

    List<T> getItemsFromJSON(String s);

    JSONObject getLoadingRequestData(String action,int min,int max);

    void onDataChanged(List<Integer> ids);
}
