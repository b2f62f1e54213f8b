/*
 * Shows the replies of one post in time order, with date-separator items between days, and sends
 * new replies. It registers with a CustomAdapter in the same way as the posts list, supplying SQL,
 * request bodies and parsers for the post id passed through getInstance. Both parsers insert a
 * separator whenever a reply's date differs from the previous reply's date, then sort the combined
 * list. The sort orders by id, but switches to dates when either item has an id below 1.
 */
package tz.co.ewallet.hedhi.forum;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class ReplyList extends Fragment implements Loadable<Reply> {
    private int postId;
    private CustomAdapter<Reply> adapter;
    private User user;
    private EditText text;


    /**
     * The post id goes into the arguments so that it survives re-creation; onCreateView reads it
     * back.
     */
    protected static ReplyList getInstance(int postId) {
        ReplyList replies = new ReplyList();
        Bundle arguments = new Bundle();
        arguments.putInt("postId", postId);
        replies.setArguments(arguments);
        return replies;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void send() {
        // build returns null when user is null, so nothing is sent without a local user. Empty
        // text still builds.
        Reply reply = Reply.getBuilder()
                .setText(text.getText().toString())
                .setForum(postId)
                .setSender(user)
                .build();
        text.setText("");
        if (reply == null) {
            return;
        }
        // The reply is marked pending before it is added, so its row shows the progress bar.
        reply.setPendingSend();
        adapter.addItem(reply);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        reply.send(activity, success -> {
            if (success) {
                // On success the reply now has its server id, so save stores it and the parent
                // post's reply_count is increased by one.
                DB db = DB.getInstance(activity);
                reply.setSent();
                reply.save(db);
                reply.updatePostReplyCount(db);
            } else {
                reply.setSendingFailed();
            }
            // The row is refreshed in both outcomes so its state and progress bar match the
            // result.
            adapter.resetItem(Integer.MAX_VALUE, reply.getId(), reply);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        postId = getArguments().getInt("postId");
        View view = inflater.inflate(R.layout.addable_item_list, container, false);
        final View loadingView = view.findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);
        TextView textView = view.findViewById(R.id.status_message);
        // Reuses the posts list's empty-state string.
        textView.setText(R.string.no_customer_posts);

        user = UserME.create(DB.getInstance(view.getContext()));
        adapter = new CustomAdapter<>(view.findViewById(R.id.items));
        adapter.setViewHolderManager((parent, item) -> {
            int layout = ReplyHolder.getViewLayout(item, user);
            return new ReplyHolder(inflater.inflate(layout, parent, false));
        });
        adapter.setOnItemLoad(result -> {
            ((Activity) view.getContext()).runOnUiThread(() -> {
                loadingView.setVisibility(View.GONE);
                textView.setVisibility(
                        adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            });
        });
        adapter.setLoadable(this);

        view.findViewById(R.id.send).setOnClickListener(view1 -> send());
        text = view.findViewById(R.id.text);
        return view;
    }

    @Override
    public String getLoadingQuery(boolean isNextPage, int min, int max) {
        // For example, postId=7 with a previous page at min=30 gives "where _id<30 and post=7
        // order by _id desc limit 15".
        return "select * from reply " +
                " where _id" + (isNextPage ? ">" + max : "<" + min) +
                " and post=" + postId +
                " order by _id " + (isNextPage ? "asc" : "desc") +
                " limit " + 15;
    }


    @Override
    public JSONObject getLoadingRequestData(String action, int min, int max) {
        try {
            // The local page and the server page both hold 15 replies.
            int startingId = action.equals("next") ? max : min;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("what", "list-all");
            jsonObject.put("nextOrPrev", action);
            jsonObject.put("startingId", startingId);
            jsonObject.put("limit", 15);
            jsonObject.put("email", user.email);
            jsonObject.put("post", postId);
            return jsonObject;
        } catch (Exception e) {
            Log.e("setRequestData", "failed", e);
            return null;
        }
    }

    @Override
    public JSONObject getSynchronizingRequestData(long lastTimestamp) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("what", "synchronize");
            jsonObject.put("time", lastTimestamp);
            jsonObject.put("email", user.email);
            jsonObject.put("post", postId);
            return jsonObject;
        } catch (Exception e) {
            Log.e("setRequestData", "failed", e);
            return null;
        }

    }


    @Override
    public List<Reply> getItemsFromCursor(Cursor cursor) {
        List<Reply> replies = new ArrayList<>();
        // date starts at 0 and tracks the previous reply's date, in cursor order, for separator
        // insertion.
        long date = 0, d;
        while (cursor.moveToNext()) {
            // Fetches the DB instance again on every row; this needs the fragment to be attached,
            // since getContext() is otherwise null.
            Reply reply = Reply.initFromCursor(cursor, DB.getInstance(this.getContext()));
            if (reply == null || reply.getSender() == null) {
                // skip replies whose sender is not stored locally
                continue;
            }
            d = reply.getDate();
            // When the day changes, a separator carrying the new reply's date is placed before
            // that reply.
            if (!KONST.sameDate(date, d)) {
                replies.add(Reply.createSeparator(d, getResources()));
                date = d;
            }
            replies.add(reply);

        }
        // The cursor may return rows in descending order, so the result is re-sorted to ascending.
        return sort(replies, true);
    }

    @Override
    public List<Reply> getItemsFromJSON(String json) {
        List<Reply> replies = new ArrayList<>();
        long date = 0, d;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The response is an object whose "senders" and "replies" values are parsed a second
            // time. A missing key gives "", which throws, and the list so far is returned
            // unsorted.
            Map<String, User> senders = User.parse(new JSONObject(jsonObject.optString("senders")));
            JSONArray messagesArray = new JSONArray(jsonObject.optString("replies"));
            int length = messagesArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject messageJSON = new JSONObject(messagesArray.getString(i));
                // A sender_id absent from the map gives Reply.create a null sender, and such a
                // reply then has a non-normal type.
                Reply reply = Reply.create(messageJSON, senders.get(messageJSON.getString("sender_id")));
                if (reply == null) {
                    continue;
                }
                d = reply.getDate();
                if (!KONST.sameDate(date, d)) {
                    replies.add(Reply.createSeparator(d, getResources()));
                    date = d;
                }
                replies.add(reply);
            }
            return sort(replies, true);
        } catch (JSONException e) {
            Log.e("parseMessages", "error", e);
            return replies;
        }
    }

    @Override
    public List<Reply> sort(List<Reply> replies, boolean ascending) {
        // ascending is not read; both callers here pass true. When either id is below 1 (-1 for
        // unsent replies, negative for a post's own message row), dates are compared instead. For
        // example, an unsent reply with id -1 dated now sorts after reply 50 dated yesterday.
        Collections.sort(replies, (reply1, reply2) -> {
            long id1 = reply1.getId(), id2 = reply2.getId();
            if (id1 < 1 || id2 < 1) {
                id1 = reply1.getDate();
                id2 = reply2.getDate();
            }
            // Three-way comparison of long values: -1, 0 or 1.
            return (id1 < id2) ? -1 : ((id1 == id2) ? 0 : 1);
        });
        return replies;
    }

    @Override
    public void onDataChanged(List<Integer> ids) {
        adapter.loadFromOnline(ids);
    }

    @Override
    public String getLoadingUrl() {
        return "/replies.php";
    }


}
