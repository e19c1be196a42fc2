/*
 * Supplies the base search screen with the free message table, its columns, the row filter and the
 * item layout. Each result is then named and opened according to its conversation type.
 */
package com.galtedex.coshipdialer.mms.free;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.SearchMmsAct;
import com.galtedex.coshipdialer.mms.db.QThread;

/**
 * Finds free and robot messages of the app's own store by their text; a result opens its
 * conversation at that message.
 */
public class SearchMmsActForFree extends SearchMmsAct {
    /**
     * Column order matters: COLUMN_CONVTYPE reads index 5, which is the last entry.
     */
    private static final String[] FREE_PROJECTION = {"_id", "thread_id", "address", "body", "date", "convtype"};
    private static final int COLUMN_CONVTYPE = 5;

    @Override
    protected Uri searchUri() {
        return QThread.MessageSQL.CONTENT_URI;
    }

    @Override
    protected String[] projection() {
        return FREE_PROJECTION;
    }

    /** Text like the one argument in free and robot threads, drafts left out. */
    @Override
    protected String selection() {
        // In Java, '\\' is a single backslash in the SQL, so a backslash in the argument makes a
        // following % or _ match literally.
        return "body LIKE ? ESCAPE '\\' AND " + QThread.MessageSQL.boxid + "!=" + QThread.MessageSQL.MESSAGE_TYPE_DRAFT
                + " AND " + QThread.MessageSQL.convtype + " IN (" + QThread.CONTYPE_MMSFREE + "," + QThread.CONTYPE_ROBOT + ")";
    }

    @Override
    protected int itemLayout() {
        return R.layout.search_item_free;
    }

    @Override
    protected String nameOf(Cursor c) {
        // Robot results are named by a fixed string instead of the base screen's sender lookup.
        return c.getInt(COLUMN_CONVTYPE) == QThread.CONTYPE_ROBOT ? getString(R.string.mms_robot) : super.nameOf(c);
    }

    @Override
    protected void openResult(Cursor c) {
        boolean robot = c.getInt(COLUMN_CONVTYPE) == QThread.CONTYPE_ROBOT;
        // The result opens the screen that matches its type; select_id carries the message's own
        // id alongside its thread id.
        Intent intent = new Intent(this, robot ? RobotMsgListAct.class : MessageListAct.class);
        intent.putExtra(RobotMsgListAct.KEY_LONG_THREAD_ID, c.getLong(COLUMN_THREAD_ID));
        intent.putExtra("select_id", c.getLong(COLUMN_ID));
        intent.putExtra(RobotMsgListAct.KEY_INT_FROM, RobotMsgListAct.FROM_MMS_SEARCH);
        startActivity(intent);
    }
}
