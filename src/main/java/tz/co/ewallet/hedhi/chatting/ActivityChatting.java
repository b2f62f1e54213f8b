/*
 * Hosts the chat screens in one fragment container. The "open" extra picks the first fragment, and
 * later fragments replace it through the public open methods. While the activity is in the
 * foreground it listens for local "new-message-broadcast" intents, loads the announced message
 * from the local database and passes it to the current fragment. The static active flag tells
 * callers whether that receiver is registered.
 */
package tz.co.ewallet.hedhi.chatting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import tz.co.ewallet.hedhi.Hedhi;
import tz.co.ewallet.hedhi.MenuHandler;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;

public class ActivityChatting extends Hedhi{
    /**
     * Set only by the open methods and read to route new messages and to decide on a back-stack
     * entry; it is null until one of them runs.
     */
    Fragment currentFragment;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context,Intent intent){
            handleNewMessage(intent);}};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatting_activity);
        setSupportActionBar(findViewById(R.id.a_toolbar));
        chooseWhatToOpen();}

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.home,menu);
        return true;}

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return new MenuHandler(this).handle(item);}

    private void chooseWhatToOpen(){
        // A missing extra becomes an empty string because switching on a null String throws
        // NullPointerException; it then falls through to the login screen.
        String open = getIntent().getStringExtra("open");
        if(open == null)
            open = "";
        switch(open){
            case "ticket-viewing":
                openTicketViewing();
                break;
            case "message-viewing":
                // currentFragment is still null here, so no back-stack entry is added.
                openTicketMessagesViewing(0);
                break;
            default:
                openChattingLogin();}}

    public void openTicketViewing(){
        currentFragment = new TicketPager();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.full_page_fragment,currentFragment,"ticket-viewing")
                .commit();}

    public void openChattingLogin(){
        currentFragment = new ChatLogin();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.full_page_fragment,currentFragment,"message-viewing")
                .commit();}

    /**
     * Added to the back stack when it replaces a fragment, so Back returns to that fragment; opened
     * first, Back leaves the activity.
     */
    public void openTicketMessagesViewing(int ticketId){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(currentFragment != null)
            transaction.addToBackStack("message-viewing");
        currentFragment = MessageList.getInstance(ticketId);
        transaction.replace(R.id.full_page_fragment,currentFragment,"message-viewing")
                .commit();}

    private void setActive(){
        // onStart and onResume both call this, and the guard keeps the receiver from being
        // registered twice. The flag is static, so all instances share it.
        if(active)
            return;
        active = true;
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver,new IntentFilter("new-message-broadcast"));}

    private void setInactive(){
        // Called from both onPause and onDestroy, without checking the flag.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        active = false;}

    @Override
    protected void onStart(){
        super.onStart();
        setActive();}

    @Override
    protected void onResume(){
        super.onResume();
        setActive();}

    @Override
    protected void onPause(){
        setInactive();
        super.onPause();}

    @Override
    protected void onDestroy(){
        setInactive();
        super.onDestroy();}

    private void handleNewMessage(Intent intent){
        String messageId = intent.getStringExtra("new-message-receive");
        // Returns on any value KONST.isNone rejects; a non-numeric id would make Integer.parseInt
        // throw NumberFormatException.
        if(KONST.isNone(messageId))
            return;
        // The broadcast carries only the id, so the message must already be in the local table;
        // ids below 1 and unknown ids give null.
        Message message = Message.getById(Integer.parseInt(messageId),DB.getInstance(this));
        if(message == null)
            return;
        if(currentFragment instanceof MessageList){
            MessageList messageList = (MessageList) currentFragment;
            // A message list only takes messages of the ticket it shows.
            if(messageList.getTicketId() == message.getTicketId())
                messageList.adapter.addItem(message);}
        else if(currentFragment instanceof TicketPager){
            TicketPager ticketPager = (TicketPager) currentFragment;
            // Every TicketViewing page of the pager is told which ticket got a message.
            for(Fragment page : ticketPager.getChildFragmentManager().getFragments())
                if(page instanceof TicketViewing)
                    ((TicketViewing) page).setNewMessage(message.getTicketId());
                                    }}

    /**
     * volatile so that threads other than the main one see the latest value through isActive.
     */
    static volatile boolean active;
    public static boolean isActive(){
        return active;}}
