/*
 * Binds a Post to a forum list row. It shows the text, a short time, the sender's name and
 * initial, the reply count, the like count and icon, and a progress bar while the post is sending.
 * Tapping the reply count opens the post's ReplyList over full_page_fragment. Tapping likes
 * toggles the like through Post and redraws once the server answers.
 */
package tz.co.ewallet.hedhi.forum;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.ViewHolderCustom;
import tz.co.ewallet.hedhi.common.interfaces.Result;

class PostHolder extends ViewHolderCustom<Post> {

    private TextView text;
    private TextView date;
    private TextView senderName;
    private TextView initial;
    private TextView likes, replyCount;
    private ProgressBar progressBar;
    private Post post;
    private Activity activity;

    PostHolder(View itemView) {
        // Views are looked up once here; setData only fills them.
        super(itemView);
        setView(itemView);
    }

    public
    Post getPost() {
        return post;
    }

    @Override
    protected
    void setData(Post msg) {
        // The post is kept so that the click listeners, which are created once, act on whichever
        // post is currently bound.
        post = msg;
        text.setText(msg.getText());
        date.setText(parseDate(msg.getDate()));
        senderName.setText(msg.getSenderName());
        // The initial is the first character of the sender name, upper-cased, so the name must not
        // be empty.
        initial.setText(("" + msg.getSenderName().charAt(0)).toUpperCase());
        replyCount.setText(String.valueOf(msg.getReplyCount()));
        progressBar.setVisibility(msg.isSending() ? View.VISIBLE : View.GONE);
        onLikeToggled();
    }

    private
    void setView(View view) {
        // The row's context must be an Activity, and openReplies further needs an
        // AppCompatActivity.
        activity = (Activity) view.getContext();
        text = view.findViewById(R.id.text);
        date = view.findViewById(R.id.title);
        senderName = view.findViewById(R.id.sender);
        initial = view.findViewById(R.id.sender_initial);
        likes = view.findViewById(R.id.likes);
        replyCount = view.findViewById(R.id.replies);
        progressBar = view.findViewById(R.id.progress);
        replyCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View view) {
                openReplies(view);
            }
        });

        likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View view) {
                onLikeToggled();
                // toggleLike flips the post's state itself and restores it on failure. So the
                // callback simply redraws from the post either way, posted to the UI thread
                // because view changes must happen there.
                post.toggleLike(activity, new Result<Boolean>() {
                    @Override
                    public
                    void run(Boolean aBoolean) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public
                            void run() {
                                onLikeToggled();
                            }
                        });
                    }
                });
            }
        });
    }

    private
    void onLikeToggled() {
        // The icon on the start side shows the liked state, and the text shows the count held by
        // the post.
        likes.setCompoundDrawablesWithIntrinsicBounds(post.isIliked() ? R.drawable.ic_liked : R.drawable.ic_unliked,0,0,0);
        likes.setText(String.valueOf(post.getLikes()));
    }

    private
    void openReplies(View view) {
        AppCompatActivity activity = (AppCompatActivity) view.getContext();
        ReplyList frag = ReplyList.getInstance(post.getId());
        // The replies replace the full_page_fragment content, tagged "message-viewing" and added
        // to the back stack so Back returns to the list.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.full_page_fragment,
                frag, "message-viewing").addToBackStack(
                "message-viewing").commit();
    }

    private
    String parseDate(long longDate) {
        Date date = new Date(longDate), now = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a, MMM d", Locale.ENGLISH);
        long diff = now.getTime() - longDate;
        // Anything older than 86,400,000 ms counts as over a day. For "03:15 PM, Jan 5", recent
        // posts show "03:15 PM" and older ones show " Jan 5", keeping the space after the comma.
        boolean over1day = diff > 24 * 60 * 60 * 1000;
        if (over1day){
            String[] parts = fmt.format(date).split(",");
            return parts[1];
        }
        return fmt.format(date).split(",")[0];
    }
}
