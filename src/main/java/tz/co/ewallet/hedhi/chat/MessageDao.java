/*
 * Room DAO for the Message table. getAll gives a LiveData list, newest date first, that updates as
 * the table changes; the inserts return new row ids and the updates match rows by primary key.
 */
package tz.co.ewallet.hedhi.chat;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface MessageDao{
    @Query("select * from Message order by date desc")
    LiveData<List<Message>> getAll();
    @Insert
    long create(Message message);
    @Insert
    long[] create(List<Message> messages);
    @Update
    int save(Message message);
    @Update
    int save(List<Message> messages);
    @Update
    void setSeen(Message message);
}
