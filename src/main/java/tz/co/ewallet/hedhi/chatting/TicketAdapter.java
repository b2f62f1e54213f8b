/*
 * Shows a scrolling list of tickets assigned to one id, read in chunks from the local ticket
 * table, with a server request used when the local query finds nothing. The constructor makes this
 * object the adapter, layout manager owner and scroll listener of the RecyclerView, so reaching
 * the top or bottom row starts a "prev" or "next" load. Each load runs on its own thread, queries
 * by _id past the MAX_ID and MIN_ID bounds, and passes the chunk to addNew, which changes the list
 * on the UI thread. Tickets fetched from the server are saved locally and widen the same bounds.
 * TicketHolder binds one ticket to a row, marks it seen, and opens its messages when tapped.
 */
package tz.co.ewallet.hedhi.chatting;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.Tuma;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketHolder> {
    @NonNull
    private List<Ticket> tickets;
    private LinearLayoutManager linearLayoutManager;
    private long last_lookup;
    /**
     * MAX_ID starts at 0 and MIN_ID at Integer.MAX_VALUE, so the first "next" query is _id>0 and
     * the first "prev" query is _id<2147483647; every ticket read widens them, and each local
     * query returns at most CHUNK_SIZE rows.
     */
    private int MAX_ID, MIN_ID = Integer.MAX_VALUE , CHUNK_SIZE = 15, gynaecologistId;
    private Activity activity;

    public TicketAdapter(@NonNull RecyclerView recyclerView, int gynaecologistId) {
        this.gynaecologistId = gynaecologistId;

        // The RecyclerView must sit directly in an Activity, since its context is cast to one and
        // later used for runOnUiThread.
        activity = (Activity) recyclerView.getContext();
        linearLayoutManager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(getScrollListener());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this);

        tickets = new ArrayList<>();
    }

    @NonNull
    private RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Each scroll event that leaves row 0 or the last row fully visible starts a new
                // load, so several loads can queue up; the lock in load runs them one after
                // another.
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                    load("prev", activity);
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == tickets.size() - 1)
                    load("next", activity);
            }
        };
    }

    @NonNull
    @Override
    public TicketHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.ticket, viewGroup, false);
        return new TicketHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TicketHolder ticketHolder, int i) {
        Ticket ticket = tickets.get(i);
        if(ticket == null){
            return;
        }
        ticketHolder.resetTicket(tickets.get(i));
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    public void load(final String nextOrPrev, final Activity activity){
        // Loads run one at a time, so each reads the bounds the previous one left.
        new Thread(() -> { synchronized (this) {
            List<Ticket> _tickets = new ArrayList<>();
            Context context = activity.getApplicationContext();
            DB db = DB.getInstance(context);
            final boolean isNext = nextOrPrev.equals("next");
            // For example, with tickets 26 to 40 shown, "next" asks for "_id>40" in ascending
            // order and "prev" asks for "_id<26" in descending order, so "prev" gets the ids just
            // below the smallest shown, nearest first.
            String nextCondition = isNext ? ">" + MAX_ID : "<" + MIN_ID ;
            String orderBy = isNext ? "asc" : "desc";
            Cursor cursor = db.sqlDB.rawQuery("select * from ticket " +
                    " where _id" + nextCondition +
                    "  and assigned_to="+ gynaecologistId +
                    " order by _id "+ orderBy +" limit "+CHUNK_SIZE, null);
            while (cursor.moveToNext()){
                Ticket ticket = Ticket.initFromCursor(cursor);
                // Bounds grow as rows are read, so the following query starts past the last ticket
                // loaded.
                MAX_ID = Math.max(ticket.getId(), MAX_ID);
                MIN_ID = Math.min(ticket.getId(), MIN_ID);
                _tickets.add(ticket);
            }
            cursor.close();
            int size = _tickets.size();
            // The server is asked only when the local table has nothing past the bound; the result
            // may be null.
            if(size < 1){
                _tickets = loadFromOnline(context, nextOrPrev);
            }
            addNew(isNext, _tickets);
        }}).start();

    }

    /**
     * Does nothing for a null or empty list. "next" appends the chunk at the end. Otherwise each
     * ticket of the chunk goes in front, so a descending chunk ends up in ascending order. For
     * example, a "next" chunk of 15 added to 3 existing items notifies insertions at 3 to 17.
     */
    private void addNew(boolean isNext, List<Ticket> _tickets) {
        if(_tickets == null || _tickets.size() < 1){
            return;
        }
        // The list changes on the UI thread, where rows are bound and counted, so start is read there.
        int size = _tickets.size();
        if(isNext){
            activity.runOnUiThread(() -> {
                int start = tickets.size();
                tickets.addAll(_tickets);
                notifyItemRangeInserted(start, size);
            });
        }
        else {
            activity.runOnUiThread(() -> {
                for (int i = 0; i < size; i++){
                    tickets.add(0, _tickets.get(i));
                }
                notifyItemRangeInserted(0, size);
            });
        }
    }

    public void addNew(boolean isNext, Ticket ticket) {
        if(ticket == null){
            return;
        }
        // The index is taken before the add, so in the append case it is the new ticket's
        // position.
        int start=tickets.size();
        if(isNext) {
            tickets.add(ticket);
            activity.runOnUiThread(() -> notifyItemInserted(start));
        }
        else {
            tickets.add(0,ticket);
            activity.runOnUiThread(() -> notifyItemInserted(0));
        }
    }

    private List<Ticket> loadFromOnline(Context context, String nextOrPrev){
        // last_lookup starts at 0, so the first call goes through; any call within 120000 ms of
        // the previous attempt returns null at once.
        if(System.currentTimeMillis() - last_lookup < 2 * 60 * 1000){
            return null;
        }
        try {
            DB db = DB.getInstance(context);
            // The time is stored before the request, so a failed or empty request also counts for
            // the two-minute wait.
            last_lookup = System.currentTimeMillis();

            // The server gets the same bound the local query used, and may return up to twice
            // CHUNK_SIZE, that is 30, rows.
            final int startingId = nextOrPrev.equals("next") ? MAX_ID : MIN_ID;
            Tuma tuma = new Tuma(context);
            JSONObject data = new JSONObject();
            data.put("what", "list-all");
            data.put("nextOrPrev", nextOrPrev);
            data.put("startingId", startingId);
            data.put("limit", 2 * CHUNK_SIZE);
            data.put("gynaecologist", gynaecologistId);

            // The JSON text is sent as a single form field named data.
            String response = tuma.tuma("/tickets.php", "data=" + data);
            if(tuma.isNone(response)){
                return null;
            }
            // The response must be a JSON array whose elements are read as strings and each parsed
            // as an object; rows for which Ticket.create returns null are skipped.
            JSONArray array = new JSONArray(response);
            List<Ticket> tickets = new ArrayList<>();
            for (int i = 0, size = array.length(); i < size ; i++){
                String row = array.getString(i);
                Ticket ticket = Ticket.create(new JSONObject(row));
                if(ticket == null){
                    continue;
                }
                // Saving locally lets later local queries find these tickets without another
                // request.
                ticket.save(db);
                MAX_ID = Math.max(ticket.getId(), MAX_ID);
                MIN_ID = Math.min(ticket.getId(), MIN_ID);
                tickets.add(ticket);
            }

            return tickets;
        } catch (JSONException e) {
            // A malformed response is logged and null is returned, which addNew ignores.
            Log.e("kosa", e.toString(), e);
        }
        return null;
    }

    /**
     * Re-reads the ticket from storage and replaces the first list row with the same id, then
     * refreshes only that row; nothing happens if the id is not in the list or not found.
     */
    public void reload(int ticketId, Context context){
        Ticket ticket = Ticket.getById(ticketId, context);
        if(ticket == null){
            return;
        }
        int t = 0;
        for (int s = tickets.size(); t < s; t++){
            if(ticket.getId() == tickets.get(t).getId()){
                tickets.set(t, ticket);
                notifyItemChanged(t);
                break;
            }
        }
    }

    private void synchWithOnline(Context context) {
        new Tuma(context);
    }


    public static class TicketHolder extends RecyclerView.ViewHolder{
        private Context context;
        private TextView text, date, senderName, initial, unseenReplies;
        private Ticket ticket;

        private int[] colors = new int[]{
                0xFF556666, 0xFF885555, 0xFF337744, 0xFF332288};
        private int currentColor = 0;
        /**
         * Draws random indices until one differs from currentColor.
         */
        private int getNextRandomColor() {
            int i = currentColor;
            for(; i == currentColor;){
                i = (int)Math.floor(Math.random() * colors.length);
            }
            return colors[i];
        }

        TicketHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            setView(itemView);
        }

        public Ticket getTicket() {
            return ticket;
        }

        void resetTicket(Ticket ticket) {
            this.ticket = ticket;
            // Binding a row writes its seen state to the database each time it is shown.
            ticket.setSeen(DB.getInstance(context));
            text.setText(ticket.getText());
            date.setText(parseDate(ticket.getDate()));
            senderName.setText(ticket.getSenderName());
            // Needs a non-empty sender name, since the badge uses its first character in upper
            // case.
            String firstLetter = String.valueOf(ticket.getSenderName().charAt(0)).toUpperCase();
            initial.setText(firstLetter);
            initial.setTextColor(getNextRandomColor());
            int unseenMsgs = ticket.getUnseenReplies();
            // The unread badge is hidden when there are no unseen replies, and shown with the
            // count otherwise.
            if(unseenMsgs == 0){
                unseenReplies.setVisibility(View.GONE);
            }
            else {
                unseenReplies.setText(String.valueOf(unseenMsgs));
                unseenReplies.setVisibility(View.VISIBLE);
            }
            itemView.setOnClickListener(this::openMessages);
        }

        private void setView(@NonNull View itemView) {
            context = itemView.getContext();
            text = itemView.findViewById(R.id.text);
            date = itemView.findViewById(R.id.title);
            senderName = itemView.findViewById(R.id.sender);
            initial = itemView.findViewById(R.id.sender_initial);
            unseenReplies = itemView.findViewById(R.id.unseen_replies);
        }

        private void openMessages(View view){
            Context context = view.getContext();
            // Taps do nothing unless the row's context is an ActivityChatting; an unassigned
            // ticket is assigned first, then the activity opens its messages by id.
            if(!(context instanceof ActivityChatting)){
                return;
            }
            if(ticket.isAssigned()){
                Log.e("openMessage()", "hapa else else else imefika");
            }
            else {
                ticket.assign(context);
            }
            ((ActivityChatting)context).openTicketMessagesViewing(ticket.getId());
        }

        /**
         * The pattern gives text such as "03:15 PM, Jan 5": a timestamp older than
         * DAY_MILLISECONDS keeps the part after the comma, " Jan 5" with its leading space, and a
         * newer one keeps "03:15 PM".
         */
        private String parseDate(long timestamp){
            Date date = new Date(timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a, MMM d", Locale.ENGLISH);
            long timeDiff = (new Date()).getTime() - timestamp;
            final long overADay = KONST.DAY_MILLISECONDS;
            String s;
            if(timeDiff > overADay){
                s = formatter.format(date).split(",")[1];
            }
            else s = formatter.format(date).split(",")[0];
            return s;
        }
    }

}
