/*
 * Binds one chat message to a row view and builds the row's time label. The static getViewLayout
 * picks the layout first, from the message type and whether the current user sent it. The holder
 * built on that view finds its child views once in setView, and setData fills them on each bind.
 * System messages only get their text, while user messages also get a time label, a sender name
 * and colour, and a sending indicator.
 */
package tz.co.ewallet.hedhi.chatting;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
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

class MessageHolder extends ViewHolderCustom<Message> {
    private TextView text;
    private TextView date;
    private Message message;
    private TextView senderName;
    private int[] userNameColors = {0xff5500ee, 0xffee0055, 0xff55ee00};
    private Context context;
    private ProgressBar progressBar;
    /**
     * Sender-name colours read from the inflated layout, so a recycled holder that showed the
     * gynaecologist colour can restore the layout's own colour for other senders.
     */
    private ColorStateList nameColors;

    MessageHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        setView(itemView);
    }

    @Override
    protected void setData(Message message) {
        this.message = message;
        // -1001 marks a chat message sent by a user; every other type is a system message
        boolean isSystemMessage = message.getType() != KONST.MESSAGE_NORMAL;
        if (isSystemMessage) {
            text.setText(message.getText());
        } else {
            // Each bind of a user message marks it seen through the local database.
            message.setSeen(DB.getInstance(context));
            text.setText(message.getText());
            if (date == null) {
                text.setText("date null");
                return;
            }

            date.setText(parseDate(message.getDate()));
            senderName.setText(message.getSenderName());
            // Only a message still sending shows the progress bar; a failed one is no longer sending.
            switch (message.getState()) {
                case PENDING_SEND:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
            }
            // Only the third name colour is used, and only for gynaecologist senders; other
            // senders get the layout's own colour back.
            if (message.getSender().isGynaecologist()) {
                senderName.setTextColor(userNameColors[2]);
            }
            else senderName.setTextColor(nameColors);
        }
    }

    public Message getMessage() {
        return message;
    }

    private void setView(View view) {
        context = view.getContext();
        text = view.findViewById(R.id.text);
        date = view.findViewById(R.id.title);
        senderName = view.findViewById(R.id.sender);
        // Colours are captured only when the layout has a sender view; otherwise nameColors stays
        // null.
        if (senderName != null) nameColors = senderName.getTextColors();
        progressBar = view.findViewById(R.id.progress);
    }

    /**
     * Under one minute gives the now string. Under an hour gives the minutes string with whole
     * minutes; for example 5 min 40 s ago is 340000 ms / 60000 = 5. Anything older gives a 12-hour
     * clock time such as 03:15 PM with no day. A timestamp in the future gives a negative
     * difference and so reads as now.
     */
    private String parseDate(long date) {
        long millisAgo = System.currentTimeMillis() - date;
        if (millisAgo < 60 * 1000) {
            return context.getResources().getString(R.string.now);
        } else if (millisAgo < 60 * 60 * 1000) {
            return context.getResources().getString(R.string.minutes, millisAgo / (60 * 1000));
        } else {
            return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date);
        }
    }

    /**
     * Called before any holder exists: user messages go to the sent layout when the sender equals
     * the given user and to the received layout otherwise, and every other type gets the system
     * layout.
     */
    static int getViewLayout(Message message, User user) {

        if (message.getType() == KONST.MESSAGE_NORMAL) {
            Log.e("ujumbe", String.format("mtumaji ni %s, mpokeaji ni %s, na wanalingana ni %s",
                    user._id, message.getSender()._id, user.equals(message.getSender())));
            return user.equals(message.getSender()) ? R.layout.message_sent : R.layout.message_received;
        } else {
            return R.layout.message_system;
        }
    }
}
