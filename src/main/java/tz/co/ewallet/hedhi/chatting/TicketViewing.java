/*
 * Shows one page of tickets: when its view is created it builds a TicketAdapter over the items
 * list with the stored id and starts an initial load. setGynaecologist must be called before the
 * view is created, as TicketPager does, because the id is read only then. setNewMessage and
 * handleNewTicket pass straight to the adapter, so they need the view created first.
 */
package tz.co.ewallet.hedhi.chatting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tz.co.ewallet.hedhi.R;

/**
 * One page of tickets, filtered by the id given to setGynaecologist.
 */
public class TicketViewing extends Fragment {
    public static final int MY_PATIENT = 0;
    public static final int NEW_PATIENTS = 1;
    public static final int PAGES_COUNT = 2;
    RecyclerView recyclerView;
    TicketAdapter adapter;
    private int gynaecologist;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.non_addable_item_ist,
                container, false);
        recyclerView = view.findViewById(R.id.items);
        adapter = new TicketAdapter(recyclerView, gynaecologist);
        // As MIN_ID starts at Integer.MAX_VALUE, this first "prev" load fetches the 15 highest
        // ids, which addNew places in ascending order; the context must be an AppCompatActivity
        // for the cast.
        adapter.load("prev", (AppCompatActivity)view.getContext());

        return view;
    }

    public void setGynaecologist(int gynaecologistId){
        gynaecologist = gynaecologistId;
    }

    private synchronized int addTicket(Ticket ticket){
        adapter.addNew(true, ticket);
        return adapter.getItemCount();
    }

    public void setNewMessage(int ticketId) {
        // Refreshes only the row for this ticket id, if it is loaded.
        adapter.reload(ticketId, getContext());
    }

    public void handleNewTicket(Ticket ticket) {
        adapter.addNew(true, ticket);
    }
}
