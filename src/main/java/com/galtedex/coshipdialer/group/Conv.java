/*
 * Holds one conversation thread row as public fields, filled from a Cursor by fixed column index,
 * and prints the main fields for debug logging.
 */
package com.galtedex.coshipdialer.group;

import android.database.Cursor;
import android.util.Log;

public class Conv {
    private static final String TAG = "Conv";
    private static final boolean LogDebug = true;

    public long id;
    public int msgcount;
    public String recip_all;
    public String snipt;
    public long updateDate;
    // type = 1 : InCall
    // type = 2 : Chat
    public int type;
    public String name;
    public long owner_id;
    public int capacity;
    public boolean mute;

    public Conv() {
    }

    public Conv(Cursor cur) {
        fill(cur);
    }


    /**
     * The cursor must have this column order: 0 id, 2 update date, 3 message count, 4 recip_all, 5
     * snipt, 10 type, 11 name, 12 owner_id, 13 capacity. No other columns are read.
     */
    public void fill(Cursor cur) {
        this.id = cur.getLong(0);
        this.type = cur.getInt(10);
        this.recip_all = cur.getString(4);//recip_all
        this.name = cur.getString(11);
        this.owner_id  = cur.getLong(12);
        this.capacity  = cur.getInt(13);
        this.snipt = cur.getString(5);
        this.msgcount = cur.getInt(3);
        this.updateDate = cur.getLong(2);
        if(LogDebug)Log.d(TAG, this.toString());
    }

    public String toString(){
        return "[thread]===id==="+id+",recip_all==="+recip_all+",owner_id==="
        +owner_id+",capacity==="+capacity+",msgcount==="+msgcount+",type==="+type;
    }
}
