/*
 * Shows a paged list of forum posts of one type and lets the user submit a new post. getInstance
 * stores the type in the fragment arguments, and onCreateView reads it back before building a
 * CustomAdapter. onCreateView then registers this fragment with the adapter through setLoadable,
 * so the adapter receives the SQL, the request bodies, the parsers and the sort order below. The
 * value KONST.GENERAL widens both the local query and the server request to every type. send adds
 * the new post to the list before the server answers, then refreshes that row and stores the post
 * locally only when sending succeeded.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.Hedhi;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.CustomAdapter;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.User;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.common.interfaces.Loadable;

public class PostList extends Fragment implements Loadable<Post> {
    /**
     * Post category taken from the arguments bundle; KONST.GENERAL matches every row whose type is
     * greater than zero.
     */
    private int type;
    private CustomAdapter<Post> adapter;
    private User user;
    private EditText text;


    /**
     * The type goes into the arguments bundle rather than a field, so the framework keeps it when
     * it re-creates the fragment; onCreateView reads it back.
     */
    protected static PostList getInstance(int type) {
        PostList postsList = new PostList();
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        postsList.setArguments(arguments);
        return postsList;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() is non-null only when the fragment was built through getInstance.
        type = getArguments().getInt("type");
        View view = inflater.inflate(R.layout.addable_item_list, container, false);
        view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.status_message)).setText(R.string.no_customer_posts);
        // The cast requires the inflater's context to be a Hedhi activity; any other context
        // throws ClassCastException.
        final Hedhi context = (Hedhi) view.getContext();

        // May be null when no local user exists; send returns early in that case, and the request
        // builders throw inside their try blocks and return null.
        user = UserME.create(DB.getInstance(view.getContext()));
        adapter = new CustomAdapter<>(view.findViewById(R.id.items));
        view.findViewById(R.id.send).setOnClickListener(view1 -> send());

        adapter.setViewHolderManager((parent, item) -> {
            return new PostHolder(LayoutInflater.from(context).inflate(R.layout.post, parent, false));
        });
        adapter.setOnItemLoad(result -> {
            // View updates go through runOnUiThread, so they land on the main thread whichever
            // thread runs this callback.
            context.runOnUiThread(() -> {
                view.findViewById(R.id.loading).setVisibility(View.GONE);
                view.findViewById(R.id.status_message).setVisibility(
                        adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            });
        });
        adapter.setLoadable(this);
        text = view.findViewById(R.id.text);
        return view;
    }

    private void send() {
        Activity activity = getActivity();
        if (activity == null || user == null) {
            return;
        }
        // The input is cleared before the null check, so text that Post.create rejects is still
        // discarded.
        Post post = Post.create(user, text.getText().toString(), type);
        text.setText("");
        if (post == null) {
            return;
        }
        // The post appears in the list immediately, before any server response.
        adapter.addItem(post);

        post.send(activity, success -> {
            // The row is refreshed whether or not sending succeeded; only a successful send goes
            // on to persist the post.
            adapter.resetItem(Integer.MAX_VALUE, post.getId(), post);
            if (!success) {
                return;
            }
            post.save(DB.getInstance(activity));
        });
    }

    @Override
    public String getLoadingQuery(boolean isNextPage, int min, int max) {
        // For example, isNextPage=true, max=40, type=3 gives "where _id>40 and type=3 order by _id
        // asc limit 15", and isNextPage=false, min=10 with GENERAL gives "where _id<10 and type>0
        // order by _id desc limit 15".
        return "select * from post " +
                " where _id" + (isNextPage ? ">" + max : "<" + min) +
                " and type" + ((type == KONST.GENERAL) ? ">0" : "=" + type) +
                " order by _id " + (isNextPage ? "asc" : "desc") +
                " limit " + 15;
    }

    @Override
    public JSONObject getLoadingRequestData(String action, int min, int max) {
        try {
            // Only the action "next" starts from max; any other action starts from min. The server
            // page size is 20, while local pages hold 15.
            int postId = action.equals("next") ? max : min;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("what", "list-posts");
            jsonObject.put("nextOrPrev", action);
            jsonObject.put("startingId", postId);
            jsonObject.put("limit", 20);
            jsonObject.put("email", user.email);
            jsonObject.put("user_id", user._id);
            jsonObject.put("type", type == KONST.GENERAL ? "all" : type);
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
            jsonObject.put("type", type == KONST.GENERAL ? "all" : type);
            return jsonObject;
        } catch (Exception e) {
            Log.e("setRequestData", "failed", e);
            return null;
        }

    }

    @Override
    public List<Post> getItemsFromCursor(Cursor cursor) {
        List<Post> posts = new ArrayList<>();
        // Reads every row from the cursor's current position onward; the cursor is left open for
        // the caller.
        while (cursor.moveToNext()) {
            posts.add(Post.initFromCursor(cursor));
        }
        return posts;
    }

    @Override
    public List<Post> getItemsFromJSON(String json) {
        List<Post> posts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            for (int index = 0; index < length; index++) {
                // Each array element is read as a string and parsed again; elements that
                // Post.create turns into null are dropped.
                Post post = Post.create(new JSONObject(array.getString(index)));
                if (post != null) {
                    posts.add(post);
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the posts parsed before the error are still returned.
            Log.e("getItemsFromJSON", "error sending" + json, e);
            return posts;
        }
        return posts;
    }

    @Override
    public List<Post> sort(List<Post> posts, boolean ascending) {
        // Sorts the given list in place by id and returns that same list; descending order swaps
        // the compared operands.
        Collections.sort(posts, (post1, post2) ->
                ascending ? Integer.compare(post1.getId(), post2.getId()) :
                        Integer.compare(post2.getId(), post1.getId()));
        return posts;
    }

    @Override
    public void onDataChanged(List<Integer> ids) {
        adapter.loadFromOnline(ids);
    }

    @Override
    public String getLoadingUrl() {
        return "/posts.php";
    }


}
