package com.galtedex.coshipdialer.mms.transaction;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.model.MediaModel;
import com.galtedex.coshipdialer.mms.model.SlideModel;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The message being composed in a conversation of the phone's message store: its text or its
 * media (picture, voice, emoticon), its draft, and its sending, either through the SIM or as a
 * network message kept in the same store.
 */
public class WorkingMessage {
    private static final String TAG = "WorkingMessage";

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PICTURE = 1;
    public static final int TYPE_VOICE = 2;
    public static final int TYPE_EXPRESSION = 7;

    /** Characters of one text sent through the SMS center, suffix included. */
    private static final int SMS_CENTER_MAX_LENGTH = 70;

    private static final String[] SMS_BODY_PROJECTION = { "body" };
    private static final String SMS_DRAFT_WHERE = "type=" + Telephony.Sms.MESSAGE_TYPE_DRAFT;

    /**
     * Callback interface for communicating state changes. Both are called on the sending thread.
     */
    public interface MessageStatusListener {
        /**
         * The message turned from text to multimedia (mms true) or back.
         */
        void onProtocolChanged(boolean mms);

        /**
         * The media of the message changed.
         */
        void onAttachmentChanged();

        void onPreMessageSent();

        /**
         * Called after the message has been handed on; type is the kind that was sent (0 text).
         */
        void onMessageSent(int type);

        /**
         * Too many messages wait to be sent for another to be added.
         */
        void onMaxPendingMessagesReached();

        /**
         * The media could not be added; error tells why.
         */
        void onAttachmentError(int error);
    }

    private final Activity mActivity;
    private final ContentResolver mContentResolver;
    private MessageStatusListener mStatusListener;
    private Conversation mConversation;
    private CharSequence mText;
    private List<String> mWorkingRecipients;
    private boolean mDiscarded;
    private boolean mHasSmsDraft;

    private int mType = TYPE_TEXT;
    private String mNailPath;
    private String mOrigPath;

    /**
     * The listener is the activity when it implements MessageStatusListener.
     */
    private WorkingMessage(Activity activity) {
        mActivity = activity;
        mContentResolver = activity.getContentResolver();
        if (activity instanceof MessageStatusListener) {
            mStatusListener = (MessageStatusListener) activity;
        } else {
            Log.w(TAG, "=======StatusListener null====");
        }
        mText = "";
    }

    public static WorkingMessage createEmpty(Activity activity) {
        return new WorkingMessage(activity);
    }

    public CharSequence getText() {
        return mText;
    }

    public void setText(CharSequence text) {
        mText = text;
    }

    /**
     * Unlike isPrepare(), text that is only whitespace does not count.
     */
    public boolean hasText() {
        return mText != null && TextUtils.getTrimmedLength(mText) > 0;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    /**
     * Numbers typed in the recipients editor; they become the conversation's recipients when the
     * draft is saved.
     */
    public void setWorkingRecipients(List<String> numbers) {
        mWorkingRecipients = numbers;
    }

    /**
     * Makes this a media message. Pictures give a thumbnail and the picture; voice gives its
     * length in seconds as the thumbnail and the recording; emoticons give only the picture.
     */
    public void setMediaTypeAndPath(int type, String thumbnailPath, String origPath) {
        boolean wasText = mType == TYPE_TEXT;
        mType = type;
        mNailPath = thumbnailPath;
        mOrigPath = origPath;
        if (mStatusListener != null) {
            if (wasText != (type == TYPE_TEXT)) {
                mStatusListener.onProtocolChanged(type != TYPE_TEXT);
            }
            mStatusListener.onAttachmentChanged();
        }
    }

    public boolean isTextMsg() {
        return mType == TYPE_TEXT;
    }

    /**
     * Text needs non-empty text; pictures both paths; voice and emoticons the original.
     */
    public boolean isPrepare() {
        switch (mType) {
        case TYPE_TEXT:
            return !TextUtils.isEmpty(mText);
        case TYPE_PICTURE:
            return !TextUtils.isEmpty(mOrigPath) && !TextUtils.isEmpty(mNailPath);
        case TYPE_VOICE:
        case TYPE_EXPRESSION:
            return !TextUtils.isEmpty(mOrigPath);
        default:
            Log.d(TAG, "=====type==" + mType);
            return false;
        }
    }

    /**
     * A new text message in the same conversation that keeps the text typed so far.
     */
    public WorkingMessage cloneMsg() {
        WorkingMessage msg = new WorkingMessage(mActivity);
        msg.mText = mText;
        msg.mConversation = mConversation;
        msg.mStatusListener = mStatusListener;
        return msg;
    }

    /**
     * Only text decides this; media is sent at once and never kept as a draft.
     */
    public boolean isWorthSaving() {
        return hasText();
    }

    public boolean isDiscarded() {
        return mDiscarded;
    }

    public void unDiscard() {
        mDiscarded = false;
    }

    /**
     * Drops the message and its stored draft. Only the first call acts.
     */
    public synchronized void discard() {
        if (mDiscarded) {
            return;
        }
        mDiscarded = true;
        if (mConversation == null) {
            return;
        }
        if (mHasSmsDraft) {
            asyncDeleteDraftSmsMessage(mConversation);
        }
        mConversation.setDraftState(false);
    }

    /**
     * Sends on a worker thread and returns at once.
     *
     * @param recipentsUI the numbers, ';'-separated; the conversation's when empty
     * @param bSendFree true to send as a network message, false through the SIM
     * @param bSendToSmsPlatform for a network text: hand it to the SMS center for a number
     *            without an account
     */
    public void send(final String recipentsUI, final boolean bSendFree, final boolean bSendToSmsPlatform) {
        final Conversation conv = mConversation;
        LogTag.debug("send origThreadId: " + conv.getThreadId());
        LogTag.debug("send recipientsInUI: " + recipentsUI);
        final String msgText = mText == null ? "" : mText.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                preSendSmsWorker(conv, msgText, recipentsUI, bSendFree, bSendToSmsPlatform);
            }
        }, "WorkingMessage.send SMS").start();
        // Set as soon as the worker starts, so a later saveDraft() or discard() does nothing.
        mDiscarded = true;
    }

    private void preSendSmsWorker(Conversation conv, String msgText, String recipientsInUI, boolean bSendFree,
            boolean bSendToSmsPlatform) {
        if (mStatusListener != null) {
            mStatusListener.onPreMessageSent();
        }
        long threadId = conv.ensureThreadId();
        String semiSepRecipients = TextUtils.isEmpty(recipientsInUI) ? conv.getRecipients().serialize()
                : recipientsInUI;
        Log.d(TAG, "===preSendthreadId===" + threadId + "," + semiSepRecipients);
        sendSmsWorker(msgText, semiSepRecipients, threadId, bSendFree, bSendToSmsPlatform);
        if (isTextMsg()) {
            deleteDraftSmsMessage(threadId);
            mHasSmsDraft = false;
            conv.setDraftState(false);
        }
    }

    private void sendSmsWorker(String msgText, String semiSepRecipients, long threadId, boolean bSendFree,
            boolean bSendToSmsPlatform) {
        String[] dests = TextUtils.split(semiSepRecipients, ";");
        Context context = mActivity;
        try {
            if (!bSendFree) {
                new SmsMessageSender(context, dests, msgText, threadId).sendMessage(threadId);
            } else if (mType == TYPE_TEXT) {
                for (String part : splitForSmsCenter(context, msgText, bSendToSmsPlatform)) {
                    new NetmsgSender(context, dests, TYPE_TEXT, part, null, threadId, bSendToSmsPlatform)
                            .sendMessage(threadId);
                }
                Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context, threadId);
            } else {
                String subject = MmsModule.CommonMethods.GenerateSubject(mType, mNailPath, mOrigPath);
                new NetmsgSender(context, dests, mType, "", subject, threadId, false).sendMessage(threadId);
                Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context, threadId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message, threadId=" + threadId, e);
        }
        if (mStatusListener != null) {
            mStatusListener.onMessageSent(mType);
        }
    }

    /**
     * A text for the SMS center is cut into pieces that leave room for the center's suffix (the
     * prefix and the user's signature). Other texts go whole.
     */
    private static List<String> splitForSmsCenter(Context context, String text, boolean bSendToSmsPlatform) {
        List<String> parts = new ArrayList<String>();
        if (!bSendToSmsPlatform) {
            parts.add(text);
            return parts;
        }
        String suffix = context.getString(R.string.mms_sendtosmscenter_prefix) + MmsConfig.getSmsSignature();
        int max = Math.max(1, SMS_CENTER_MAX_LENGTH - suffix.length());
        for (int start = 0; start < text.length(); start += max) {
            parts.add(text.substring(start, Math.min(text.length(), start + max)));
        }
        if (parts.isEmpty()) {
            parts.add(text);
        }
        return parts;
    }

    private void deleteDraftSmsMessage(long threadId) {
        if (threadId <= 0) {
            return;
        }
        SqliteWrapper.delete(mActivity, mContentResolver,
                ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId), SMS_DRAFT_WHERE, null);
    }

    private void asyncDeleteDraftSmsMessage(Conversation conv) {
        mHasSmsDraft = false;
        final long threadId = conv.getThreadId();
        if (threadId <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDraftSmsMessage(threadId);
            }
        }, "WorkingMessage.asyncDeleteDraftSmsMessage").start();
    }

    /**
     * Stores the text as the thread's draft, on a worker thread. Does nothing once discarded;
     * empty text leaves a stored draft as it is.
     */
    public void saveDraft(final boolean isStopping) {
        if (mDiscarded) {
            Log.d(TAG, "saveDraft mDiscarded: " + mDiscarded + " skipping saving draft and bailing");
            return;
        }
        if (mConversation == null) {
            throw new IllegalStateException("saveDraft() called with no conversation");
        }
        LogTag.debug("saveDraft for mConversation " + mConversation);
        syncWorkingRecipients();
        final String contents = mText == null ? "" : mText.toString();
        if (TextUtils.isEmpty(contents)) {
            return;
        }
        final Conversation conv = mConversation;
        mHasSmsDraft = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DraftCache.getInstance().setSavingDraft(true);
                try {
                    if (conv.getRecipients().isEmpty()) {
                        return;
                    }
                    long threadId = conv.ensureThreadId();
                    if (threadId <= 0) {
                        return;
                    }
                    conv.setDraftState(true);
                    // one draft row per thread
                    deleteDraftSmsMessage(threadId);
                    ContentValues values = new ContentValues(3);
                    values.put(Telephony.Sms.THREAD_ID, threadId);
                    values.put(Telephony.Sms.BODY, contents);
                    values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_DRAFT);
                    SqliteWrapper.insert(mActivity, mContentResolver, Telephony.Sms.Draft.CONTENT_URI, values);
                    LogTag.debug("updateDraftSmsMessage tid=%d, contents=\"%s\"", threadId, contents);
                } finally {
                    DraftCache.getInstance().setSavingDraft(false);
                }
            }
        }, "WorkingMessage.asyncUpdateDraftSmsMessage").start();
    }

    /**
     * Applies the pending recipient list once, then drops it.
     */
    private void syncWorkingRecipients() {
        if (mWorkingRecipients != null) {
            mConversation.setRecipients(ContactList.getByNumbers(mWorkingRecipients, false));
            mWorkingRecipients = null;
        }
    }

    /**
     * The draft text of the conversation's thread, "" when it has none. A draft in a thread with
     * no message is removed from the store (its text is still given back), so an empty thread
     * does not stay behind.
     */
    private String readDraftSmsMessage(Conversation conv) {
        long threadId = conv.getThreadId();
        if (threadId <= 0) {
            return "";
        }
        String body = "";
        boolean haveDraft = false;
        Cursor c = SqliteWrapper.query(mActivity, mContentResolver,
                ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId), SMS_BODY_PROJECTION,
                SMS_DRAFT_WHERE, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    body = c.getString(0);
                    haveDraft = true;
                }
            } finally {
                c.close();
            }
        }
        if (haveDraft && conv.getMessageCount() == 0) {
            asyncDeleteDraftSmsMessage(conv);
            conv.setDraftState(false);
        }
        if (!haveDraft) {
            conv.setDraftState(false);
        }
        return body == null ? "" : body;
    }

    /**
     * A working message for the conversation that gets the stored draft's text. The draft is
     * read in the background; onDraftLoaded runs on the UI thread once it is in.
     */
    public static WorkingMessage loadDraft(Activity activity, final Conversation conv, final Runnable onDraftLoaded) {
        LogTag.debug("loadDraft %s", conv);
        final WorkingMessage msg = createEmpty(activity);
        msg.setConversation(conv);
        if (conv.getThreadId() <= 0) {
            if (onDraftLoaded != null) {
                onDraftLoaded.run();
            }
            return msg;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                return msg.readDraftSmsMessage(conv);
            }

            @Override
            protected void onPostExecute(String draftText) {
                if (!TextUtils.isEmpty(draftText)) {
                    msg.mHasSmsDraft = true;
                    msg.setText(draftText);
                }
                if (onDraftLoaded != null) {
                    onDraftLoaded.run();
                }
            }
        }.execute();
        return msg;
    }

    /**
     * Sends a failed message of the phone's store again, the way it went first: as a network
     * message when free, else through the SIM. Runs on a worker thread.
     */
    public static void ReSend(final long msgId, final boolean free) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = DialerApplication.getApplication();
                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
                Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
                        new String[] { "address", "body", "subject" }, null, null, null);
                if (c == null) {
                    return;
                }
                try {
                    if (!c.moveToFirst()) {
                        Log.w(TAG, "ReSend: no message " + msgId);
                        return;
                    }
                    String address = c.getString(0);
                    String body = c.getString(1);
                    String subject = c.getString(2);
                    if (free) {
                        reSendNetmsg(context, uri, msgId, address, body, subject);
                    } else {
                        SmsMessageSender.resendStored(context, uri, address, body);
                    }
                } finally {
                    c.close();
                }
            }
        }, "WorkingMessage.ReSend").start();
    }

    private static void reSendNetmsg(Context context, Uri uri, long msgId, String address, String body,
            String subject) {
        PacketMessage msg = new PacketMessage();
        String thumbnail = null;
        String original = null;
        msg.nMessageType = TYPE_TEXT;
        if (!TextUtils.isEmpty(subject)) {
            String[] fields = subject.split("[|]", -1);
            try {
                msg.nMessageType = Integer.parseInt(fields[0]);
            } catch (NumberFormatException e) {
                Log.w(TAG, "reSendNetmsg: subject without type: " + subject);
            }
            thumbnail = fields.length > 1 && !"null".equals(fields[1]) ? fields[1] : null;
            original = fields.length > 2 && !"null".equals(fields[2]) ? fields[2] : null;
        }
        msg.strMessageID = String.valueOf(msgId);
        msg.strText = msg.nMessageType == TYPE_TEXT ? MmsModule.CommonMethods.FilterNetmsgPrefix(body) : "";
        msg.strSmallPictureUrl = thumbnail;
        msg.strPictureUrl = original;
        msg.strVoiceUrl = original;
        msg.strVideoUrl = original;
        msg.strAttachmentUrl = original;
        msg.strExpressionUrl = original;
        if (msg.nMessageType == TYPE_VOICE && thumbnail != null) {
            try {
                msg.nVoiceTime = Integer.parseInt(thumbnail);
            } catch (NumberFormatException e) {
                Log.w(TAG, "reSendNetmsg: voice length " + thumbnail);
            }
        }
        String prefix = context.getString(R.string.msg_prefix_temp_account);
        boolean temp = address != null && address.startsWith(prefix);
        if (temp) {
            try {
                msg.lAccount = Long.parseLong(address.substring(prefix.length()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "reSendNetmsg: bad temporary account " + address);
                return;
            }
            msg.strPhoneNumber = null;
        } else {
            msg.lAccount = -1;
            msg.strPhoneNumber = address;
        }
        // a text for a contact without an account goes through the SMS center
        if (msg.nMessageType == TYPE_TEXT && !temp && NetUtils.isContactPhoneNumber(address)
                && !MessUtil.isValidACount(NetUtils.getAccount(address))) {
            msg.nMessageType = 8;
            msg.strText += context.getString(R.string.mms_sendtosmscenter_prefix) + MmsConfig.getSmsSignature();
        }

        ContentValues values = new ContentValues(3);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
        values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_NONE);
        values.put(Telephony.Sms.ERROR_CODE, 0);
        SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);

        if (NetUtils.sendMessage(msg) != 0) {
            ContentValues failed = new ContentValues(1);
            failed.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
            SqliteWrapper.update(context, context.getContentResolver(), uri, failed, null, null);
        }
    }

    /**
     * Drops the cached thumbnails of the slideshow's pictures, before its message is deleted.
     */
    public static void removeThumbnailsFromCache(SlideshowModel slideshow) {
        if (slideshow == null) {
            return;
        }
        ThumbnailManager thumbnailManager = DialerApplication.getApplication().getThumbnailManager();
        if (thumbnailManager == null) {
            return;
        }
        for (SlideModel slide : slideshow) {
            for (MediaModel media : slide) {
                if (media.isImage() && media.getUri() != null) {
                    thumbnailManager.removeThumbnail(media.getUri());
                }
            }
        }
    }
}
