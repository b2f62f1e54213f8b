/*
 * Shows a list of chat messages in a RecyclerView. The view type of each row is its layout
 * resource, chosen by MessageUI.getViewLayout, so onCreateViewHolder inflates it directly and
 * MessageUI binds only the views that layout has. The list belongs to the caller and is changed in
 * place by changeData and add.
 */
package tz.co.ewallet.hedhi.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.UserME;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageUI>{
    /**
     * Held by reference, not copied, so changeData and add also change the caller's list.
     */
    private final List<Message> messages;
    private UserME me;

    public MessageAdapter(List<Message> messages, RecyclerView recyclerView){
        this.messages = messages;
        // The current user is read once here and decides, for every row, whether a normal message
        // uses the sent or the received layout.
        me = UserME.create(DB.getInstance(recyclerView.getContext()));
    }

    // the view type is the layout resource of the item
    @Override
    public int getItemViewType(int position){
        return MessageUI.getViewLayout(messages.get(position),me);
    }

    @Override @NonNull
    public MessageUI onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewLayout){
        return new MessageUI(LayoutInflater.from(
            viewGroup.getContext()).inflate(viewLayout,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageUI messageUI, int i){
        messageUI.setData(messages.get(i));
    }

    @Override
    public int getItemCount(){
        return messages.size();
    }

    public void changeData(List<Message> newMessages){
        messages.clear();
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    public void add(Message message){
        messages.add(message);
        // Only the appended last position is announced, so existing rows are not rebound.
        notifyItemInserted(messages.size()-1);
    }

    public static class MessageUI extends RecyclerView.ViewHolder{
        /**
         * Only index 2 is read, as the name colour for gynaecologist senders.
         */
        private int[] userNameColors = new int[]{0xff5500ee,0xffee0055,0xff55ee00};
        private TextView text,date,senderName;
        private Message message;
        private ProgressBar progressBar;
        /**
         * Keeps the sender view's colours from the layout, so a recycled holder that once showed a
         * gynaecologist can restore them.
         */
        private ColorStateList nameColors;
        private Context context;

        MessageUI(View view){
            super(view);
            context = view.getContext();
            setView(view);
        }

        protected void setData(Message message){
            this.message = message;
            // type -1001 is a message sent by a user, anything else is a system message
            if(message.type != KONST.MESSAGE_NORMAL)
                text.setText(message.text);
            else{
                text.setText(message.text);
                // A normal message whose layout has no R.id.title view shows a fixed text and
                // skips the date, name and progress views.
                if(date == null){
                    text.setText("date null");
                    return;
                }
                date.setText(parseDate(message.date));
                senderName.setText(message.sender.name);
                // State 2 shows the progress bar; 3 (sending failed) and anything else hide it.
                switch(message.state){
                    case KONST.MESSAGE_PENDING_SEND:progressBar.setVisibility(View.VISIBLE);
                        break;
                    default:
                        progressBar.setVisibility(View.GONE);}
                // Other senders get the layout's own colour back.
                if(message.sender.isGynaecologist())
                    senderName.setTextColor(userNameColors[2]);
                else senderName.setTextColor(nameColors);}}

        public Message getMessage(){
            return this.message;}

        /**
         * findViewById gives null for any view the inflated layout lacks, so nameColors is read
         * only when a sender view exists.
         */
        private void setView(View view){
            context = view.getContext();
            text = view.findViewById(R.id.text);
            date = view.findViewById(R.id.title);
            senderName = view.findViewById(R.id.sender);
            if(senderName != null) nameColors = senderName.getTextColors();
            progressBar = view.findViewById(R.id.progress);}

        /**
         * Gives a relative time for recent messages. 45000 ms ago gives R.string.now. 150000 ms
         * ago fills R.string.minutes with 2 whole minutes, rounded down. An hour or more gives
         * only the clock time in English, with no day. A date in the future makes the difference
         * negative and so gives R.string.now.
         */
        private String parseDate(long millies){
            long difference = System.currentTimeMillis() - millies;
            if(difference < 60*1000)
                return context.getResources().getString(R.string.now);
            else if(difference < 3600*1000)
                return context.getResources().getString(R.string.minutes,difference/(60*1000));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
            return simpleDateFormat.format(millies);}

        /**
         * Normal messages from the current user get message_sent, other normal ones get
         * message_received, and every other type gets message_system. Being static, it lets the
         * adapter choose a layout without a holder.
         */
        static int getViewLayout(Message message,UserME me){
            if(message.type == KONST.MESSAGE_NORMAL){
                if(me.equals(message.sender))
                    return R.layout.message_sent;
                else return R.layout.message_received;}
            return R.layout.message_system;}}}
