package tz.co.ewallet.hedhi.chat;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

/**
 * Room generates this implementation at build time.
 */
@Dao
public interface MessageDao{
    /**
     * Returns every message, newest first, with no filter by ticket.
     */
    @Query("select * from Message order by date desc")
    LiveData<Message> getAll();
    @Insert
    int[] create(Message message);
    @Insert
    int[] create(List<Message> messages);
    @Update
    LiveData<Message> save(Message message);
    @Update
    LiveData<Message> save(List<Message> messages);
    @Update
    void setSeen(Message message);
}
