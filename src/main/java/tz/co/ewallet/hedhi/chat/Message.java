/*
 * Room entity for a chat message keyed on id; every field except state is final and set by the
 * package-private constructor, and state starts at 0.
 */
package tz.co.ewallet.hedhi.chat;

import android.arch.persistence.room.Entity;

import tz.co.ewallet.hedhi.common.User;

@Entity(primaryKeys = "id")
public class Message{
    public final int id,ticketId,type;
    public final long date;
    public int state = 0;
    public final User sender;
    public final String text;

    Message(int id, int ticketId, int type, long date, String text,User sender){
        this.id = id;
        this.ticketId = ticketId;
        this.date = date;
        this.sender = sender;
        this.text = text;
        this.type = type;
    }
}
