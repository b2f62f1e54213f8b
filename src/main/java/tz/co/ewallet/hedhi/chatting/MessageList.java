/*
 * Shows and sends the messages of one ticket in a list fragment backed by CustomAdapter. As the
 * adapter's Loadable, it supplies the local SQL query, the server URL and request body, and the
 * parsing of cursor rows or JSON into messages. Parsing adds a date separator wherever the day
 * changes. When no ticket id was given, the default ticket is resolved in the background before
 * the adapter is set up. Sending adds the message at once as pending and updates its row when the
 * server answers.
 */
package tz.co.ewallet.hedhi.chatting;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.CustomAdapter;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.User;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.common.interfaces.Loadable;

@SuppressWarnings("WeakerAccess")
public class MessageList extends Fragment implements Loadable<Message> {
    CustomAdapter<Message> adapter;
    TextView text;
    /**
     * Ticket whose messages are loaded and sent; 0 means the default ticket is resolved in
     * onCreateView.
     */
    int ticketID;
    UserME user;

    /**
     * The id is kept in a plain field, and 0 asks for the default ticket.
     */
    protected static MessageList getInstance(int ticketId) {
        MessageList ml = new MessageList();
        ml.ticketID = ticketId;
        return ml;
    }


    /**
     * The loading spinner stays until the adapter reports its first load. The view holder manager
     * inflates the layout chosen by MessageHolder.getViewLayout for each message, comparing the
     * sender with the user read in onCreateView.
     */
    private void setAdapter(View view) {
        Log.e("CHECKING", "Haha 1");
        View progress = view.findViewById(R.id.loading);
        progress.setVisibility(View.VISIBLE);
        TextView statusMessage = view.findViewById(R.id.status_message);
        statusMessage.setText(R.string.no_customer_posts);
        adapter.setViewHolderManager((parent, message) -> {
            int layout = MessageHolder.getViewLayout(message, user);
            View v = LayoutInflater.from(view.getContext()).inflate(layout, parent, false);
            return new MessageHolder(v);
        });
        // The load callback is posted to the UI thread, where it hides the spinner and shows the
        // empty-list text only when the adapter holds no items.
        adapter.setOnItemLoad(items -> ((Activity) view.getContext()).runOnUiThread(() -> {
            progress.setVisibility(View.GONE);
            statusMessage.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }));
        // The adapter gets its queries, requests and parsing from this fragment's Loadable
        // methods.
        adapter.setLoadable(this);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.addable_item_list, container, false);
        adapter = new CustomAdapter<>(v.findViewById(R.id.items));
        user = UserME.create(DB.getInstance(v.getContext()));

        v.findViewById(R.id.send).setOnClickListener((v1) -> send());
        text = v.findViewById(R.id.text);


        Activity activity = (AppCompatActivity) v.getContext();

        // Ticket.loadDefault works on its own thread; setAdapter runs only after ticketID is set,
        // so queries use the resolved ticket. If no ticket is found the callback never runs and
        // the adapter is not set up.
        if (ticketID == 0) {
            Log.e("imefika hapa", "hapa ticketID=0");
            Ticket.loadDefault(activity, ticket ->
                    activity.runOnUiThread(() -> {
                        this.ticketID = ticket.getId();
                        setAdapter(v);
                    }));
        } else {
            setAdapter(v);
        }

        return v;
    }


    /**
     * Builds a message from the input box and shows it at once as pending, which makes its holder
     * show the progress bar. The send callback then marks it sent and saves it locally, or marks
     * it failed without saving, and redraws its row.
     */
    private void send() {
        Activity activity = getActivity();
        if (activity == null) return;
        String messageText = text.getText().toString();
        // The box is cleared before the empty check, so whitespace-only input is also cleared.
        text.setText("");
        if (messageText.trim().isEmpty()) return;
        Message.Builder builder = Message.getBuilder();
        builder.setText(messageText);
        builder.setTicket(ticketID);
        builder.setSender(UserME.create(DB.getInstance(activity)));
        Message m = builder.build();
        if (m == null) return;
        m.setPendingSend();
        adapter.addItem(m);
        m.send(activity, isSent -> {
            if (isSent) {
                m.setSent();
                m.save(DB.getInstance(activity));
            } else {
                m.setSendingFailed();
                Log.e("imefeli", "imefeli kutuma");
            }
            adapter.resetItem(Integer.MAX_VALUE, m.getId(), m);

        });
    }

    @Override
    public String getLoadingQuery(boolean isAfter, int leftLimit, int rightLimit) {
        // For example, with ticket 7 and isAfter true with rightLimit 40, the query is _id>40 and
        // ticket =7 order by _id asc limit 15. With isAfter false and leftLimit 20, it is _id<=20
        // with desc order.
        int limit = 15;
        String query = "select * from message  where _id" + (isAfter ? ">" + rightLimit
                : "<=" + leftLimit) + " and ticket =" + ticketID
                + " order by _id " + (isAfter ? "asc" : "desc") + " limit " + limit;
        Log.e("loading", query);
        return query;
    }

    @Override
    public String getLoadingUrl() {
        return "/messages.php";
    }

    @Override
    public JSONObject getLoadingRequestData(String actionName, int leftLimit, int rightLimit) {
        try {
            // Paging forward starts from the right limit, and any other action starts from the
            // left limit.
            int startingId = actionName.equals("next") ? rightLimit : leftLimit;
            JSONObject object = new JSONObject();
            object.put("what", "list-ticket-messages");
            object.put("nextOrPrev", actionName);
            object.put("startingId", startingId);
            // The server is asked for 30 messages while the local query takes 15.
            object.put("limit", 30);
            object.put("email", user.email);
            object.put("ticket", ticketID);
            return object;
        } catch (Exception exception) {
            Log.e("setRequestData", "failed", exception);
            return null;
        }
    }

    @Override
    public JSONObject getSynchronizingRequestData(long lastSave) {
        return null;
    }

    @Override
    public List<Message> getItemsFromCursor(Cursor cursor) {
        // Rows without a sender are skipped. Each kept message is compared with the previous kept
        // one, starting from 0, and a separator is added before it when the day differs. The list
        // is then put in order by sort.
        List<Message> messages = new ArrayList<>();
        Message message;
        long lastDate = 0;
        while (cursor.moveToNext()) {
            message = Message.initFromCursor(cursor, DB.getInstance(getContext()));
            if (message != null && message.getSender() != null) {
                long date = message.getDate();
                if (!KONST.sameDate(lastDate, date)) {
                    // then we should put the date separator message
                    messages.add(Message.createSeparator(date, getResources()));
                    lastDate = date;
                }
                messages.add(message);
            }
        }
        return sort(messages, true);
    }

    @Override
    public List<Message> getItemsFromJSON(String jsonString) {
        List<Message> messages = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The reply carries a senders object parsed into users keyed by id and a replies
            // array. Each reply's sender_id picks its user from that map.
            Map<String, User> map = User.parse(new JSONObject(jsonObject.optString("senders")));
            JSONObject messageJson;
            JSONArray jsonArray = new JSONArray(jsonObject.optString("replies"));
            int count = jsonArray.length(), i = 0;
            long date, lastDate = 0;
            Message message;
            while (i < count) {
                // Each reply is read as a string and parsed again, so an element may be an object
                // or a JSON-encoded string.
                messageJson = new JSONObject(jsonArray.getString(i++));
                String senderId = messageJson.getString("sender_id");
                message = Message.create(messageJson, map.get(senderId));
                if (message != null) {
                    date = message.getDate();
                    if (!KONST.sameDate(lastDate, date)) {
                        messages.add(Message.createSeparator(date, getResources()));
                        lastDate = date;
                    }
                    messages.add(message);
                }
            }
            return messages;
        } catch (JSONException e) {
            Log.e("parseMessages", jsonString + "\n\n\nerror", e);
            return messages;
        }
    }

    @Override
    public List<Message> sort(List<Message> items, boolean desc) {
        // Ascending order by id. When either id is below 1, as with a message not yet stored, both
        // are compared by date instead; for example, id 12 against id 0 compares the two dates.
        Collections.sort(items, (message1, message2) -> {
            long id1 = message1.getId();
            long id2 = message2.getId();
            if (id1 < 1 || id2 < 1) {
                id1 = message1.getDate();
                id2 = message2.getDate();
            }
            return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
        });
        return items;
    }

    @Override
    public void onDataChanged(List<Integer> changingPositions) {
        // Redraws the whole list whatever positions are passed.
        adapter.notifyDataSetChanged();
    }

    public int getTicketId() {
        return ticketID;
    }

    private void attachPhoto() {
    }
}
