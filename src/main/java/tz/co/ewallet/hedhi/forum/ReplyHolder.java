/*
 * Binds a Reply to a chat-style row whose layout comes from getViewLayout: sent, received, or
 * system for separators. setData sets only the text for items that are not normal messages. For
 * normal messages it marks received replies as read, fills in the date, sender name and pending
 * spinner, and colours the sender name by the sender's role.
 */
package tz.co.ewallet.hedhi.forum;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.User;
import tz.co.ewallet.hedhi.common.ViewHolderCustom;

class ReplyHolder extends ViewHolderCustom<Reply> {

    private TextView date;
    private TextView senderName;
    private TextView text;
    private Context context;
    private ProgressBar progressBar;
    private Reply reply;
    /**
     * Only the third colour is used, for senders where isGynaecologist() is true.
     */
    private int[] userNameColors = new int[]{0xff5500ee, 0xffee0055, 0xff55ee00};
    private ColorStateList senderNameColors;

    ReplyHolder(View view) {
        super(view);
        this.context = view.getContext();
        setView(view);
    }

    public Reply getItem() {
        return reply;
    }

    @Override
    protected void setData(Reply reply) {
        this.reply = reply;
        // Separator rows use the system layout, which has no date, sender or progress views, so
        // only the text is set.
        if (reply.getType() != KONST.MESSAGE_NORMAL) {
            text.setText(reply.getText());
            return;
        }
        // Each bind of a received reply may write to the database, since setSeen saves the state
        // change.
        reply.setSeen(DB.getInstance(context));
        text.setText(reply.getText());
        date.setText(parseDate(reply.getDate()));
        senderName.setText(reply.getSenderName());
        switch (reply.getState()) {
            case PENDING_SEND:
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                progressBar.setVisibility(View.GONE);
                break;
        }
        if (reply.getSender().isGynaecologist()) {
            senderName.setTextColor(userNameColors[2]);
        } else {
            // Restores the colour captured from the layout, so a reused view does not keep an
            // earlier highlight.
            senderName.setTextColor(senderNameColors);
        }
    }

    private void setView(View view) {
        this.context = view.getContext();
        text = view.findViewById(R.id.text);
        date = view.findViewById(R.id.title);
        senderName = view.findViewById(R.id.sender);
        // message_system has no sender view.
        senderNameColors = senderName == null ? null : senderName.getTextColors();
        progressBar = view.findViewById(R.id.progress);
    }

    /**
     * Under 60000 ms shows "now", and a future date (negative diff) does too. Under 3600000 ms
     * shows whole minutes, so a diff of 150000 gives 2. Anything older shows only the clock time,
     * "hh:mm a".
     */
    private String parseDate(long date) {
        long now = System.currentTimeMillis();
        long diff = now - date;
        if (diff < 60 * 1000) {
            return context.getResources().getString(R.string.now);
        } else if (diff < 60 * 60 * 1000) {
            return context.getResources().getString(R.string.minutes,
                    (diff / (60 * 1000)));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * me must be non-null for normal messages; equals decides whether the reply is shown as sent
     * or received.
     */
    static int getViewLayout(Reply reply, User me) {
        if (reply.getType() == KONST.MESSAGE_NORMAL) {
            return me.equals(reply.getSender())
                    ? R.layout.message_sent : R.layout.message_received;
        }
        return R.layout.message_system;
    }

}
