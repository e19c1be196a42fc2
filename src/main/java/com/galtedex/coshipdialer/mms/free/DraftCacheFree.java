package com.galtedex.coshipdialer.mms.free;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.mms.db.QThread;

import java.util.HashSet;

/**
 * Which free threads hold a draft (rows of box 3 in the app's message store), so the
 * conversation list can mark them without a query per row.
 */
public class DraftCacheFree {
    private static final String TAG = "DraftCacheFree";
    private static final String[] DRAFT_PROJECTION = {QThread.MessageSQL.thread_id};
    private static final String DRAFT_SELECTION = QThread.MessageSQL.boxid + "=?";

    private static DraftCacheFree sInstance;

    private final HashSet<Long> mDraftSet = new HashSet<Long>();
    private boolean mSavingDraft;

    private DraftCacheFree() {
    }

    /**
     * The shared cache; the first call reads the drafts from the store.
     */
    public static synchronized DraftCacheFree getInstance() {
        if (sInstance == null) {
            sInstance = new DraftCacheFree();
            sInstance.refresh();
        }
        return sInstance;
    }

    /**
     * Reads again which threads have a draft row. Skipped while a draft is being written, since
     * its old row is deleted before the new one is stored; a draft write that begins meanwhile
     * waits (setSavingDraft), so the rows read here don't undo the draft state it then sets.
     */
    public synchronized void refresh() {
        Context ctx = DialerApplication.getApplication();
        if (ctx == null || isSavingDraft()) {
            return;
        }
        HashSet<Long> drafts = new HashSet<Long>();
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(QThread.MessageSQL.CONTENT_URI, DRAFT_PROJECTION, DRAFT_SELECTION,
                    new String[]{String.valueOf(QThread.MessageSQL.MESSAGE_TYPE_DRAFT)}, null);
            while (c != null && c.moveToNext()) {
                drafts.add(c.getLong(0));
            }
        } catch (Exception e) {
            Log.w(TAG, "refresh failed: " + e);
            return;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        synchronized (mDraftSet) {
            mDraftSet.clear();
            mDraftSet.addAll(drafts);
        }
    }

    public boolean hasDraft(long threadId) {
        synchronized (mDraftSet) {
            return mDraftSet.contains(threadId);
        }
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        if (threadId <= 0) {
            return;
        }
        synchronized (mDraftSet) {
            if (hasDraft) {
                mDraftSet.add(threadId);
            } else {
                mDraftSet.remove(threadId);
            }
        }
    }

    /**
     * Set while a draft is being written (see refresh).
     */
    public synchronized void setSavingDraft(boolean savingDraft) {
        mSavingDraft = savingDraft;
    }

    private synchronized boolean isSavingDraft() {
        return mSavingDraft;
    }
}
