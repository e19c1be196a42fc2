/*
 * Holds the text or media being composed for a group conversation, sends it as network messages,
 * and keeps a per-thread text draft in the message provider. The activity given to the constructor
 * supplies the content resolver and, if it implements MessageStatusListener, gets callbacks before
 * and after a send. send captures the text and conversation and starts a thread running
 * preSendSmsWorker, which serialises recipients, runs sendSmsWorker and, for text, deletes the
 * thread's draft rows. Drafts are written by saveDraft on a background thread and read back by
 * loadDraft through an AsyncTask, with mDiscarded and mHasSmsDraft deciding whether saving or
 * deleting happens. The static ReSend path rebuilds a PacketMessage from a stored row and hands it
 * to NetmsgSenderFree.
 */
package com.galtedex.coshipdialer.mms.free;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.mms.GroupConversation;
import com.galtedex.coshipdialer.group.mms.GroupRecycler;
import com.galtedex.coshipdialer.group.mms.WorkingGroupMessage;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.db.QunMMsProvider;
import com.galtedex.coshipdialer.mms.transaction.DraftCache;
import com.galtedex.coshipdialer.mms.transaction.LogTag;
import com.galtedex.coshipdialer.mms.transaction.MessageSender;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.util.List;

public class FreeWorkMessage {
    
    private static final String TAG = "FreeWorkMessage";
    
    private static final boolean LogDebug = false;
    
    /**
     * Set only when the activity implements MessageStatusListener, otherwise null;
     * preSendSmsWorker and sendSmsWorker call it directly, so sending expects a listening
     * activity.
     */
    private MessageStatusListener mStatusListener;
    
    private GroupConversation mConversation;
    
    /**
     * Starts as an empty string but setText may store null, so every reader here checks for null
     * or uses TextUtils before use.
     */
    private CharSequence mtext;
    
    private ContentResolver mContentResolver;
    
    private Activity ctx;
    
    /**
     * Pending numbers that syncWorkingRecipients turns into the conversation's recipients, then
     * resets to null so they are applied only once.
     */
    private List<String> mWorkingRecipients;
    
    private static final String[] SMS_BODY_PROJECTION = {"body"};
    
    private static final int SMS_BODY_INDEX = 0;
    
    /**
     * Set by send and discard; while true saveDraft returns at once and discard does nothing,
     * until unDiscard clears it.
     */
    private boolean mDiscarded;
    
    /**
     * True once a draft was saved or loaded; discard uses it to decide whether the stored draft
     * row must be deleted.
     */
    private boolean mHasSmsDraft;
    
    /**
     * Matches the boxid value 3 that updateDraftSmsMessage writes, so reads and deletes with this
     * filter touch only draft rows.
     */
    private static final String SMS_DRAFT_WHERE = "boxid=3";
    
    /**
     * Message kinds kept in mType and handed to MesObj.setType; isPrepare accepts only these four
     * values and rejects any other.
     */
    public static final int TYPE_TEXT = 0;
    
    public static final int TYPE_PICTURE = 1;
    
    public static final int TYPE_VOICE = 2;
    
    public static final int TYPE_EXPRESSION = 7;
    
    private int mType = TYPE_TEXT;
    
    private String nailPath;
    
    /**
     * Holds the media path for picture, voice and expression messages alike; isPrepare requires it
     * for all three.
     */
    private String morigPicPath;
    
    /**
     * When true, sendSmsWorker overrides each MesObj type with 11 and flags the sender as robot.
     */
    private boolean mrobot;
    
    public interface MessageStatusListener {
        
        public void onPreMessageSent();
        
        public void onMessageSent(int type);
    }
    
    public CharSequence getText() {
        return mtext;
    }
    
    /**
     * Text starts empty and type starts as text, so a fresh instance is an empty text message
     * until setters run.
     */
    public FreeWorkMessage(Activity activity) {
        ctx = activity;
        mContentResolver = ctx.getContentResolver();
        if (activity instanceof MessageStatusListener) {
            mStatusListener = (MessageStatusListener)activity;
        } else {
            Log.w(TAG, "=======StatusListener null====");
        }
        mtext = "";
        mType = TYPE_TEXT;
    }
    
    public static FreeWorkMessage createEmpty(Activity activity) {
        FreeWorkMessage msg = new FreeWorkMessage(activity);
        return msg;
    }
    
    public void setText(CharSequence text) {
        mtext = text;
    }
    
    public void setConversation(GroupConversation conversation) {
        this.mConversation = conversation;
    }
    
    public void setWorkingRecipients(List<String> numbers) {
        this.mWorkingRecipients = numbers;
    }
    
    /**
     * Paths are stored as given; isPrepare decides per type which of them must be non-empty.
     */
    public void setMediaTypeAndPath(int type, String thumbnailPath,
                                    String origPicPath) {
        mType = type;
        nailPath = thumbnailPath;
        morigPicPath = origPicPath;
        
    }
    
    /**
     * Only text, conversation and listener are copied; type, media paths, pending recipients,
     * robot and draft flags take the constructor defaults, so a clone is always a text message.
     */
    public FreeWorkMessage cloneMsg() {
        FreeWorkMessage ms = new FreeWorkMessage(ctx);
        ms.mtext = mtext;
        ms.mConversation = mConversation;
        ms.mStatusListener = mStatusListener;
        return ms;
    }
    
    /**
     * Whitespace-only text counts as empty here, for example "   " has trimmed length 0, so
     * isWorthSaving is false for it.
     */
    public boolean hasText() {
        return mtext != null && TextUtils.getTrimmedLength(mtext) > 0;
    }
    
    public boolean isTextMsg() {
        return mType == TYPE_TEXT;
    }
    
    /**
     * Text needs non-empty mtext, and unlike hasText a whitespace-only string passes; picture
     * needs both paths; voice and expression need only morigPicPath.
     */
    public boolean isPrepare() {
        boolean result = true;
        if (mType == TYPE_TEXT) {
            if (TextUtils.isEmpty(mtext)) {
                result = false;
            }
        } else if (mType == TYPE_PICTURE) {
            if (TextUtils.isEmpty(morigPicPath) ||
                    TextUtils.isEmpty(nailPath)) {
                result = false;
            }
        } else if (mType == TYPE_VOICE) {
            if (TextUtils.isEmpty(morigPicPath)) {
                result = false;
            }
        } else if (mType == TYPE_EXPRESSION) {
            if (TextUtils.isEmpty(morigPicPath)) {
                result = false;
            }
        } else {
            Log.d(TAG, "=====type==" + mType);
            result = false;
        }
        return result;
    }
    
    /**
     * Text and conversation are captured into finals before the thread starts, so later edits to
     * this object do not change what is sent; mType and the media paths are still read from fields
     * on the worker thread.
     */
    public void send(final String recipentsUI,
            boolean bSendFree,
            final boolean bSendToSmsPlatform) {
        long origThreadId = mConversation.getThreadId();
        final GroupConversation conv = mConversation;
        LogTag.debug("send origThreadId: " + origThreadId);
        LogTag.debug("send recipientsInUI: " + recipentsUI);
        final String msgText;
        String sss = TextUtils.isEmpty(mtext) ? "" : mtext.toString();
        msgText = sss;
        final String recipientsInUI = recipentsUI;
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                preSendSmsWorker(conv, msgText, recipientsInUI,
                        bSendToSmsPlatform);
            }
        }, "WorkingMessage.send SMS").start();
        
        // Set without waiting for the worker, so a saveDraft called right after send returns early
        // and does not store the sent text again as a draft.
        mDiscarded = true;
    }
    
    public GroupConversation getConversation() {
        return mConversation;
    }
    
    /**
     * Runs on the send thread, so both listener callbacks arrive off the main thread; recipients
     * are joined into a string that sendSmsWorker splits on ";" again. The draft is removed only
     * for text, after all parts were attempted.
     */
    private void preSendSmsWorker(GroupConversation conv, String msgText,
            String recipientsInUI,
            boolean bSendToSmsPlatform) {
        mStatusListener.onPreMessageSent();
        long threadId = conv.getThreadId();
        boolean bSendFree = true;
        Log.d(TAG, "===preSendthreadId===" + threadId + "," + msgText);
        String semiSepRecipients = conv.getRecipients().serialize();
        sendSmsWorker(msgText, semiSepRecipients, threadId, bSendFree,
                bSendToSmsPlatform);
        if (isTextMsg()) {
            deleteDraftSmsMessage(threadId);
        }
    }
    
    /**
     * Synchronous delete of the draft rows under this thread's conversation URI, run on the
     * calling worker thread.
     */
    private void deleteDraftSmsMessage(long threadId) {
        SqliteWrapper.delete(ctx, mContentResolver,
                ContentUris.withAppendedId(
                        QunMMsProvider.ConvMess_CONTENT_URI, threadId),
                SMS_DRAFT_WHERE, null);
    }
    
    /**
     * Each text part gets its own MesObj and NetmsgSenderFree aimed at every destination.
     * preSendSmsWorker always passes bSendFree true, so the throwing branch is not reached from
     * there.
     */
    private void sendSmsWorker(String msgText, String semiSepRecipients,
            long threadId, boolean bSendFree, boolean bSendToSmsPlatform) {
        String[] dests = TextUtils.split(semiSepRecipients, ";");
        String[] toSendTextArr;
        Log.d(TAG, "sendSmsWorker sending message: recipients="
                + semiSepRecipients + ", threadId=" + threadId);
        if (bSendToSmsPlatform) {
            // each part must leave room for the SMS-center prefix
            int mm = MessUtil.getPrefixForCenter().length();
            // A part may hold 70 characters minus the prefix length, e.g. a 6-character prefix
            // leaves 64 characters per part; without the SMS platform the whole text goes as one
            // part.
            int max = 70 - mm;
            toSendTextArr = MessUtil.splitForMax(msgText, max);
            if (mrobot) {
                
            }
        } else {
            toSendTextArr = new String[]{msgText};
        }
        for (int i = 0; i < toSendTextArr.length; i++) {
            WorkingGroupMessage.MesObj mo = new WorkingGroupMessage.MesObj();
            mo.setBody(toSendTextArr[i]);
            // Type and paths must be set before buildBody so the built body reflects the media
            // fields.
            mo.setType(mType).setNailPath(nailPath).setOrig(morigPicPath);
            mo.buildBody();
            Log.d(TAG, "===send=mo===" + mo);
            // The type is replaced by 11 only after buildBody, so the body was built for the
            // original type; mark1 is set only for text.
            if (mrobot) {
                mo.setType(11);
                if (mType == TYPE_TEXT) {
                    mo.mark1 = "text";
                } else {
                    Log.w(TAG, "====robottype==");
                }
            }
            MessageSender sender;
            if (bSendFree) {
                sender = new NetmsgSenderFree(ctx, dests,
                        threadId, mo, bSendToSmsPlatform);
                if (mrobot)
                    ((NetmsgSenderFree)sender).setRobot(true);
            } else {
                throw new RuntimeException(" req erorr");
            }
            try {
                // Old messages of the thread are pruned after each successful part; when
                // sendMessage throws, pruning is skipped, the failure is logged and the loop moves
                // to the next part.
                sender.sendMessage(threadId);
                
                GroupRecycler.getInstance()
                .deleteOldMessagesByThreadId(ctx, threadId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send SMS message, threadId=" + threadId,
                        e);
            }
        }
        // Called once after every part was tried, even if some failed.
        mStatusListener.onMessageSent(mType);
    }
    
    public void unDiscard() {
        mDiscarded = false;
    }
    
    public boolean isDiscarded() {
        return mDiscarded;
    }
    
    public boolean isWorthSaving() {
        return hasText();
    }
    
    /**
     * Synchronized so only the first call deletes the stored draft and clears the conversation's
     * draft flag; later calls do nothing until unDiscard.
     */
    public synchronized void discard() {
        if (!mDiscarded) {
            mDiscarded = true;
            if (mHasSmsDraft) {
                asyncDeleteDraftSmsMessage(mConversation);
            }
            clearConversation(mConversation, true);
        }
    }
    
    /**
     * The flag is cleared even when the thread id is zero or negative, in which case no row is
     * deleted.
     */
    public void asyncDeleteDraftSmsMessage(GroupConversation conv) {
        mHasSmsDraft = false;
        long threadId = conv.getThreadId();
        if (threadId > 0) {
            asyncDelete(
                    ContentUris
                    .withAppendedId(
                            QunMMsProvider.ConvMess_CONTENT_URI,
                            threadId),
                            SMS_DRAFT_WHERE, null, false);
        }
    }
    
    /**
     * With block true the delete runs on the caller's thread, which the draft-save worker needs so
     * the old draft is gone before the new insert; with block false it runs on its own thread with
     * no ordering against other writes.
     */
    private void asyncDelete(final Uri uri, final String selection,
            final String[] selectionArgs, boolean block) {
        LogTag.debug("asyncDelete %s where %s", uri, selection);
        
        if (block) {
            SqliteWrapper.delete(ctx, ctx.getContentResolver(), uri, selection,
                    selectionArgs);
        } else {
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    SqliteWrapper.delete(ctx, ctx.getContentResolver(), uri,
                            selection, selectionArgs);
                }
            }, "fWorkingMessage.asyncDelete").start();
        }
    }
    
    /**
     * Only the conversation's draft flag is reset.
     */
    public void clearConversation(GroupConversation conv, boolean resetThreadId) {
        conv.setDraftState(false);
    }
    
    /**
     * Order matters: a discarded message is skipped first, then a missing conversation throws
     * IllegalStateException, then pending recipients are applied, and only non-empty text is
     * saved. Empty text writes nothing, leaving any stored draft and mHasSmsDraft as they were.
     */
    public void saveDraft(boolean isStopping) {
        if (mDiscarded) {
            Log.d(TAG, "saveDraft mDiscarded: " + mDiscarded + " mConversation: "
                    + mConversation + " skipping saving draft and bailing");
            return;
        }
        if (mConversation == null) {
            throw new IllegalStateException(
                    "saveDraft() called with no conversation");
        }
        LogTag.debug("saveDraft for mConversation " + mConversation);
        prepareForSave();
        String s = mtext == null ? "" : mtext.toString();
        if (!TextUtils.isEmpty(s)) {
            asyncUpdateDraftSmsMessage(mConversation, s, isStopping);
            mHasSmsDraft = true;
        }
    }
    
    private void prepareForSave() {
        syncWorkingRecipients();
    }
    
    /**
     * Needs mConversation to be set whenever numbers are pending.
     */
    public void syncWorkingRecipients() {
        if (mWorkingRecipients != null) {
            ContactList recipients = ContactList.getByNumbers(
                    mWorkingRecipients, false);
            mConversation.setRecipients(recipients);
            mWorkingRecipients = null;
        }
    }
    
    /**
     * DraftCacheFree's saving flag covers the whole save and is cleared in finally, including the
     * early return for a conversation without recipients. The thread id is ensured first, then old
     * draft rows are deleted blocking and the new row inserted, so a save replaces rather than
     * adds to the previous draft.
     */
    private void asyncUpdateDraftSmsMessage(final GroupConversation conv,
            final String contents,
            final boolean isStopping) {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    DraftCacheFree.getInstance().setSavingDraft(true);
                    if (conv.getRecipients().isEmpty()) {
                        return;
                    }
                    ensureThreadIdIfNeeded(conv, isStopping);
                    conv.setDraftState(true);
                    long th = conv.getThreadId();
                    asyncDelete(
                            ContentUris
                            .withAppendedId(
                                    QunMMsProvider.ConvMess_CONTENT_URI,
                                    th),
                                    SMS_DRAFT_WHERE, null, true);
                    updateDraftSmsMessage(conv, contents);
                    
                } finally {
                    DraftCacheFree.getInstance().setSavingDraft(false);
                }
            }
        }, "WorkingMessage.asyncUpdateDraftSmsMessage").start();
    }
    
    /**
     * ensureThreadId is only called when the conversation has at least one recipient.
     */
    private void ensureThreadIdIfNeeded(GroupConversation conv,
            boolean isStopping) {
        if (conv.getRecipients().isEmpty()) {
            return;
        }
        conv.ensureThreadId();
    }
    
    /**
     * Writes a draft row with boxid 3 so SMS_DRAFT_WHERE finds it, convtype 0 and the serialised
     * recipients as address; nothing is written when the thread id is not positive.
     */
    private void updateDraftSmsMessage(GroupConversation conv, String contents) {
        long threadId = conv.getThreadId();
        LogTag.debug("updateDraftSmsMessage tid=%d, contents=\"%s\"",
                threadId, contents);
        if (threadId > 0) {
            ContentValues values = new ContentValues(3);
            values.put("convtype", Integer.valueOf(0));
            values.put("thread_id", Long.valueOf(threadId));
            values.put("body", contents);
            values.put("boxid", Integer.valueOf(3));
            String serialize = conv.getRecipients().serialize();
            values.put("address", serialize);
            SqliteWrapper.insert(ctx, ctx.getContentResolver(),
                    QThread.MessageSQL.CONTENT_URI, values);
            Log.e(TAG, "threadId = " + threadId + " ADDRESS  = " + serialize
                    + "and BODY = " + contents);
        }
    }
    
    /**
     * Queries only when the thread id is positive and the conversation reports a draft, taking the
     * body of the first matching row; every other case returns an empty string.
     */
    private String readDraftSmsMessage(GroupConversation conv) {
        long thread_id = conv.getThreadId();
        Log.d(TAG, "readDraftSmsMessage conv: " + conv);
        if (thread_id > 0 && conv.hasDraft()) {
            Uri thread_uri = ContentUris.withAppendedId(
                    QThread.ConvMess_Draft, thread_id);
            Log.d(TAG, "readDraftSmsMessage ====" + thread_uri);
            boolean haveDraft = false;
            String body = "";
            Cursor c = SqliteWrapper
                    .query(ctx, mContentResolver, thread_uri,
                            SMS_BODY_PROJECTION, SMS_DRAFT_WHERE, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        body = c.getString(SMS_BODY_INDEX);
                        haveDraft = true;
                    }
                } finally {
                    c.close();
                }
            }
            // A draft on a conversation with no messages is deleted from storage and its draft
            // flag cleared, yet its body is still returned; loadDraft then sets mHasSmsDraft back
            // to true because the body is non-empty.
            if (haveDraft && conv.getMessageCount() == 0) {
                asyncDeleteDraftSmsMessage(conv);
                clearConversation(conv, true);
            }
            if (!haveDraft) {
                conv.setDraftState(false);
            }
            LogTag.debug("readDraftSmsMessage haveDraft: ", !TextUtils.isEmpty(body));
            Log.d(TAG, "readDraftSmsMessage ====" + conv.getRecipients());
            return body;
        } else {
            Log.d(TAG, "readDraftSmsMessage ====there's no draft ");
        }
        return "";
    }
    
    /**
     * Returns the message at once; its text is filled later on the main thread in onPostExecute,
     * before onDraftLoaded runs. For a thread id of zero or less the callback runs synchronously
     * before this returns. The subject is always null.
     */
    public static FreeWorkMessage loadDraft(Activity activity,
            final GroupConversation conv,
            final Runnable onDraftLoaded) {
        LogTag.debug("loadDraft %s", conv);
        final FreeWorkMessage msg = createEmpty(activity);
        if (conv.getThreadId() <= 0) {
            Log.d(TAG, " thid < 0");
            if (onDraftLoaded != null) {
                onDraftLoaded.run();
            }
        } else {
            new AsyncTask<Void, Void, Pair<String, String>>() {
                @Override
                protected Pair<String, String> doInBackground(Void... none) {
                    String draftText = msg.readDraftSmsMessage(conv);
                    String subject = null;
                    return new Pair<String, String>(draftText, subject);
                }
                
                @Override
                protected void onPostExecute(Pair<String, String> result) {
                    if (!TextUtils.isEmpty(result.first)) {
                        msg.mHasSmsDraft = true;
                        msg.setText(result.first);
                    }
                    if (onDraftLoaded != null) {
                        onDraftLoaded.run();
                    }
                };
            }.execute();
        }
        return msg;
    }
    
    /**
     * The work runs on a new thread; with free false it only logs and nothing is sent.
     */
    public static void ReSend(final long id, final boolean free) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (free) {
                    ReSendNetmsg(id);
                } else {
                    Log.d(TAG, " ===nomms ,send error");
                }
            }
        }).start();
    }
    
    /**
     * Reads the row by _id using indexes into projections: 6 type, 7 originurl, 8 thumbnailurl.
     * The same origin path fills every URL field. If no row matches, nothing happens; parse errors
     * are caught and logged, possibly after the row was already moved to boxid 4.
     */
    private static void ReSendNetmsg(final long msgid) {
        final String[] projections = new String[]{
            "_id", "boxid",
            "body", "thread_id",
            "date", "address",
            "type", "originurl",
            "thumbnailurl", "emojitype"};
        final int CINDEX_ID = 0;
        final int CINDEX_BODY = 2;
        final int CINDEX_THDI = 3;
        final int ADDRESS = 5;
        final ContentResolver cr = DialerApplication.getApplication()
                .getContentResolver();
        Log.i(TAG, "[ReSendNetmsg] begin to resend netmsg, id=" + msgid);
        Cursor cursor = null;
        try {
            PacketMessage msg = new PacketMessage();
            cursor = cr.query(QThread.MessageSQL.CONTENT_URI, projections,
                    "_id=" + msgid, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.getLong(CINDEX_THDI);
                String nailPath = cursor
                        .getString(8);
                String oriPath = cursor
                        .getString(7);
                msg.nMessageType = cursor
                        .getInt(6);
                msg.strText = MmsModule.CommonMethods
                        .FilterNetmsgPrefix(cursor.getString(CINDEX_BODY));
                msg.strMessageID = String
                        .valueOf(cursor.getLong(CINDEX_ID));
                msg.strSmallPictureUrl = nailPath;
                msg.strAttachmentUrl = oriPath;
                msg.strVoiceUrl = oriPath;
                msg.strVideoUrl = oriPath;
                msg.strPictureUrl = oriPath;
                // for voice messages the thumbnail column holds the duration
                if (msg.nMessageType == TYPE_VOICE)
                    msg.nVoiceTime = Integer.valueOf(nailPath);
                String dest = cursor.getString(ADDRESS);
                String prex = DialerApplication
                        .getApplication()
                        .getString(
                                R.string.msg_prefix_temp_account);
                // With prefix P, an address P12345 gives account 12345 and no phone number; any
                // other address gives account -1 and the address as phone number.
                if (dest.startsWith(prex)) {
                    msg.lAccount = Long
                            .valueOf(dest.substring(prex.length()));
                    msg.strPhoneNumber = null;
                } else {
                    msg.lAccount = -1l;
                    msg.strPhoneNumber = dest;
                }
                ContentValues values = new ContentValues();
                // The row is moved to boxid 4 before sending, so it leaves its previous box even
                // if the send later fails.
                values.put("boxid", Integer.valueOf(4));
                int count = cr.update(QThread.MessageSQL.CONTENT_URI, values,
                        "_id=" + msgid, null);
                Log.i(TAG, "[ReSendNetmsg] move this msg to outbox, msgid="
                        + msgid + ", (update)count=" + count);
                Log.i(TAG, "[ReSendNetmsg] strMessageID=" + msg.strMessageID
                        + ", nMessageType=" + msg.nMessageType + ", lAccount="
                        + msg.lAccount + ", strText=" + msg.strText
                        + ", strSmallPictureUrl=" + msg.strSmallPictureUrl
                        + ", nVoiceTime=" + msg.nVoiceTime
                        + ", strPictureUrl=strVideoUrl=strVoiceUrl=strAttachmentUrl="
                        + oriPath);
                boolean tSendToSmsPlatform = CheckSendToSmsCenterForOnePersion(
                        dest,
                        msg.nMessageType);
                NetmsgSenderFree.SendNetmsgNoUI_ForDb(msg, msgid,
                        tSendToSmsPlatform);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "[ReSendNetmsg] error, e=" + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * True only when all four hold: the address is a contact phone number, the account derived
     * from it fails MessUtil.isValidACount, the type is text, and the address is not a temp
     * account.
     */
    private static boolean CheckSendToSmsCenterForOnePersion(String add,
            int msgtype) {
        boolean isContact = NetUtils.isContactPhoneNumber(add);
        boolean isReg = !MessUtil
                .isValidACount(NetUtils.getAccount(add));
        boolean isText = msgtype == TYPE_TEXT;
        boolean notemp = !MessUtil.isTempAccout(add);
        if (isContact && isReg && isText && notemp)
            return true;
        return false;
    }
    
    public void setRobot(boolean b) {
        mrobot = b;
    }
    
    /**
     * Throws for non-text types; true for lengths 0 to 255, false for null text or 256 characters
     * and more.
     */
    public boolean isTextCountLenFit() {
        if (mType != TYPE_TEXT)
            throw new RuntimeException("===fun erorr===");
        return mtext != null && mtext.length() < 256;
    }
}
