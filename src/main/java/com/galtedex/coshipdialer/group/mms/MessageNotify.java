package com.galtedex.coshipdialer.group.mms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.GroupChatActivity;
import com.galtedex.coshipdialer.group.GroupListActivity;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.transaction.NotificationPlayer;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds, replaces and cancels the single group-message notification from unseen incoming rows,
 * and posts send-failure notices under a separate id.
 */
public class MessageNotify {
    private static final String TAG = MessageNotify.class.getSimpleName();

    private static final boolean DEBUG = true;
    private static final int NOTIFICATION_ID_GROUP = 1000;

    private static final int NOTIFICATION_ID_BEING = 1000;
    private static final int NOTIFICATION_ID_End = 1001;

    private static final float IN_CONVERSATION_NOTIFICATION_VOLUME = 0.25f;

    /**
     * Selects rows counted as new: inbox rows (boxid 1) not yet seen. Rows inserted by
     * NetMessageReceiverForGroup start with seen = 0, so they match until marked seen.
     */
    private static final String NEW_INCOMING_SM_CONSTRAINT = "(boxid = 1 AND seen = 0)";
    /**
     * Thread id of the chat on screen. Read and written only under sCurrentlyDisplayedThreadLock.
     * A value of zero or below never suppresses a notification, because the check also requires a
     * positive id.
     */
    private static long sCurrentlyDisplayedThreadId;
    private static final Object sCurrentlyDisplayedThreadLock = new Object();

    /**
     * These indexes must follow the order of SMS_STATUS_PROJECTION; reordering either one breaks
     * the other.
     */
    private static final int COLUMN_THREAD_ID = 0;

    private static final int COLUMN_DATE = 1;

    private static final int COLUMN_SMS_ADDRESS = 2;

    private static final int COLUMN_SMS_BODY = 3;

    // These are the columns that we need to query to update the notification
    private static final String[] SMS_STATUS_PROJECTION = new String[] {
            "thread_id", "date", "address", "body"
    };

    public static void setCurrentlyDisplayedThreadId(long threadId) {
        synchronized (sCurrentlyDisplayedThreadLock) {
            sCurrentlyDisplayedThreadId = threadId;
            Log.i(TAG, "setCurrentlyDisplayedThreadId: " + sCurrentlyDisplayedThreadId);
        }
    }

    public static final class NotificationInfo {
        public final Intent mClickIntent;

        public final String mMessage;

        public final CharSequence mTicker;

        public final long mTimeMillis;

        public final String mTitle;

        public NotificationInfo(final Intent clickIntent, final String message,
                final CharSequence ticker, final long timeMillis, final String title) {
            mClickIntent = clickIntent;
            mMessage = message;
            mTicker = ticker;
            mTimeMillis = timeMillis;
            mTitle = title;
        }

        public long getTime() {
            return mTimeMillis;
        }
    }

    /**
     * Builds the entry for one message. A tap opens GroupChatActivity with "thid" set to groupid.
     * The title is the sender's display name alone, and the ticker is the name plus the body.
     */
    public static final NotificationInfo getNewMessageNotificationInfo(final Context context,
            final String addr, final String body, final long groupid, final long time) {
        final Intent ci = new Intent(context, GroupChatActivity.class);
        ci.putExtra("thid", groupid);
        String strParam = MessageNotify.buildTickerMessage(context, addr, null).toString();

        // Strip the trailing ": " to keep only the sender name
        strParam = strParam.substring(0, strParam.length() - 2);

        final CharSequence ticker = MessageNotify.buildTickerMessage(context, addr, body);
        return new NotificationInfo(ci, body, ticker, time, strParam);
    }

    /**
     * Returns the display name, then ": ", then the body, with the name and separator in bold.
     * Line breaks in the name become spaces so the ticker stays on one line. A null name gives
     * just ": ".
     */
    private static CharSequence buildTickerMessage(final Context context, final String address,
            String body) {
        final String displayAddress = Contact.get(address, true).getName();
        String onlytxt = MmsModule.CommonMethods.FilterTempAccountPrefix(displayAddress);

        final StringBuilder buf = new StringBuilder(onlytxt == null ? "" : onlytxt.replace('\n',
                ' ').replace('\r', ' '));

        buf.append(':').append(' ');

        // End of the bold span, including the separator. For the name "AB" the offset is 4.
        final int offset = buf.length();

        if (body != null) {
            buf.append(body);
        }

        final SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, offset,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanText;
    }

    /**
     * Posts a send-failure notice whose back stack is GroupChatActivity's parents followed by the
     * message's click intent. It uses a fixed id, so a later failure replaces the earlier notice,
     * and a tap dismisses it.
     */
    public static void showMessageFailFication(Context context, NotificationInfo info) {
        String title = context.getString(R.string.message_fail_tile);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(GroupChatActivity.class);
        stackBuilder.addNextIntent(info.mClickIntent);
        Notification notification = createNotification(
                context,
                title,
                context.getResources().getString(R.string.message_send_fail),
                R.drawable.ic_launcher,
                0,
                getPendingIntent(context, stackBuilder));
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(com.gallavio.android.Constants.MESSAGE_FAIL_NOTICFICATION, notification);
    }

    /**
     * Clears the flags on the root intent before wrapping. With request code 0 and
     * FLAG_UPDATE_CURRENT, a later call with matching intents overwrites the extras of the earlier
     * PendingIntent. The stack is never empty here, because every caller adds an intent first.
     */
    private static PendingIntent getPendingIntent(Context context, TaskStackBuilder stackBuilder) {
        Intent[] intents = stackBuilder.getIntents();
        intents[0].setFlags(0);
        PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, intents,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Builds a notification in the legacy style, timestamped now, with the default vibration and
     * lights.
     */
    public static Notification createNotification(Context context, String title,
            String description, int icon, int iconLevel, PendingIntent appIntent) {
        Notification n = new Notification();
        n.icon = icon;
        n.iconLevel = iconLevel;
        n.when = System.currentTimeMillis();
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_LIGHTS;
        n.setLatestEventInfo(context, title, description, appIntent);
        return n;
    }

    /**
     * Runs the blocking update on a new thread so the caller does not wait on the database query.
     */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            final long newMsgThreadId, final boolean isStatusMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                blockingUpdateNewMessageIndicator(context, newMsgThreadId, isStatusMessage);
            }
        }, "MessagingNotific.nonBlockingUpdateNewMessageIndicator").start();
    }

    private static final NotificationInfoComparator INFO_COMPARATOR = new NotificationInfoComparator();

    /**
     * Rebuilds the summary from every unseen incoming row. With none left, it cancels the summary.
     * If the new message belongs to the chat on screen, it only plays a soft sound. Otherwise it
     * reposts the summary.
     */
    public static void blockingUpdateNewMessageIndicator(final Context context,
            final long newMsgThreadId, final boolean isStatusMessage) {
        // Query for all messages that are currently pending.
        final SortedSet<NotificationInfo> notificationSet = new TreeSet<NotificationInfo>(
                INFO_COMPARATOR);
        // Distinct thread ids among the unseen rows. More than one makes a tap open the group list
        // instead of a single chat.
        final Set<Long> threads = new HashSet<Long>(4);
        addSmsNotificationInfos(context, threads, notificationSet);
        // If we have no unread messages, cancel any notifications
        // that might be displayed.
        if (notificationSet.isEmpty()) {
            if (DEBUG) {
                Log.d(TAG,
                        "blockingUpdateNewMessageIndicator: notificationSet is empty, canceling existing notifications");
            }
            cancelNotification(context, NOTIFICATION_ID_GROUP);
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "blockingUpdateNewMessageIndicator: count=" + notificationSet.size()
                    + ", newMsgThreadId=" + newMsgThreadId);
        }

        // If the user is currently looking at the thread, suppress the notification
        // and only play a soft sound
        synchronized (sCurrentlyDisplayedThreadLock) {
            // Suppresses only when the on-screen thread itself has an unseen row, not merely when
            // the ids match.
            if 	(newMsgThreadId > 0 && newMsgThreadId == sCurrentlyDisplayedThreadId && threads.contains(newMsgThreadId)) {
                if (DEBUG) {
                    Log.d(TAG,
                            "blockingUpdateNewMessageIndicator: newMsgThreadId == sCurrentlyDisplayedThreadId so NOT showing notification,"
                                    + " but playing soft sound. threadId: " + newMsgThreadId);
                }
                playInConversationNotificationSound(context);
                return;
            }
        }

        // Always false here, so updateNotification skips the ticker, sound, vibration and wake
        // lock and sets only the lights.
        boolean isnew=false;
        updateNotification(context, isnew, threads.size(), notificationSet);
    }

    /**
     * Requires a non-empty set: first() throws NoSuchElementException on an empty one.
     */
    static void updateNotification(Context context, boolean isnew, int threadsize,
            SortedSet<NotificationInfo> notifications) {
        // This can only be called from blockingUpdateNewMessageIndicator, so we know
        // there are unseen messages.
        final int messageCount = notifications.size();
        // The newest message, because INFO_COMPARATOR sorts by descending time.
        final NotificationInfo latestNotification = notifications.first();


        Log.i(TAG, "[updateNotification] ===" + isnew + "threadsize====" + threadsize);
        Notification.Builder noti = new Notification.Builder(context);
        noti.setWhen(latestNotification.mTimeMillis);
        noti.setSmallIcon(R.drawable.ic_launcher);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // With more than one thread, a tap opens GroupListActivity. Otherwise it opens the newest
        // message's chat on top of its parent stack.
        if (threadsize > 1) {// 多个会话
            Intent mainActivityIntent = new Intent(context,GroupListActivity.class);
            stackBuilder.addNextIntent(mainActivityIntent);
        } else {// 单个会话
            stackBuilder.addParentStack(GroupChatActivity.class);
            stackBuilder.addNextIntent(latestNotification.mClickIntent);
        }
        noti.setContentIntent(getPendingIntent(context, stackBuilder));

        // The title counts unseen messages, not threads.
        final String title = context.getString(R.string.message_count_notification,
                messageCount);
        noti.setContentTitle(title);
        // These branches only log; the content is the same in every case.
        if (messageCount == 1) {
            Log.i(TAG, "[updateNotification] single adv for notification");
        } else {
            if (threadsize == 1) {
                Log.i(TAG, "[updateNotification] multi advs from single account for notification");
            } else {
                Log.i(TAG, "[updateNotification] multi advs from multi accounts for notification");
            }
        }

        noti.setContentText(latestNotification.mMessage);
        int defaults = 0;
        if (isnew) {
            noti.setTicker(latestNotification.mTicker);
            String ringtoneStr = MmsConfig.getNotificationRingtone();
            // An empty ringtone setting means no sound.
            noti.setSound(TextUtils.isEmpty(ringtoneStr) ? null : Uri.parse(ringtoneStr));
            if (MmsConfig.getVibrate()) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            // Turns the screen on; the lock is released by its 5000 ms timeout.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // noinspection deprecation
            pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "New adv notification screen on")
                    .acquire(5000);
        }
        defaults |= Notification.DEFAULT_LIGHTS;
        noti.setDefaults(defaults);
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means each update replaces the previous summary.
        nm.notify(NOTIFICATION_ID_GROUP, noti.getNotification());
    }

    private static final class NotificationInfoComparator implements Comparator<NotificationInfo> {
        @Override
        public int compare(final NotificationInfo info1, final NotificationInfo info2) {
            // Newest first; distinct entries with the same time are told apart by identity, so the
            // TreeSet keeps each of them.
            int byTime = Long.signum(info2.getTime() - info1.getTime());
            if (byTime != 0) {
                return byTime;
            }
            return Integer.compare(System.identityHashCode(info1), System.identityHashCode(info2));
        }
    }


    /**
     * Plays the configured ringtone once on the notification stream at a quarter of full volume.
     * Does nothing when no ringtone is set.
     */
    public static void playInConversationNotificationSound(Context context) {
        String ringtoneStr = MmsConfig.getNotificationRingtone();
        Log.i(TAG, "[playInConversationNotificationSound] play sound ringtoneStr=" + ringtoneStr);
        if (TextUtils.isEmpty(ringtoneStr)) {
            // Nothing to play
            return;
        }
        Uri ringtoneUri = Uri.parse(ringtoneStr);
        NotificationPlayer player = new NotificationPlayer(TAG);
        player.play(context, ringtoneUri, false, AudioManager.STREAM_NOTIFICATION,
                IN_CONVERSATION_NOTIFICATION_VOLUME);
    }

    /**
     * Cancels the notification.
     *
     * @param context
     * @param noticeid
     */
    public static void cancelNotification(Context context, int noticeid) {
        Log.i(TAG, "[CancelNotification] notificationId=" + noticeid);
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(noticeid);
    }

    /**
     * Fills both sets from the unseen incoming rows. A null cursor leaves them empty, and the
     * cursor is closed even if building an entry throws.
     */
    private static final void addSmsNotificationInfos(final Context context,
            final Set<Long> threads, final SortedSet<NotificationInfo> notificationSet) {
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = SqliteWrapper.query(context, resolver, QThread.MessageSQL.CONTENT_URI,
                SMS_STATUS_PROJECTION, NEW_INCOMING_SM_CONSTRAINT, null, "date desc");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String address = cursor.getString(COLUMN_SMS_ADDRESS);
                    final String body = cursor.getString(COLUMN_SMS_BODY);
                    long threadId = cursor.getLong(COLUMN_THREAD_ID);
                    long time = cursor.getLong(COLUMN_DATE);
                    final NotificationInfo info = getNewMessageNotificationInfo(context, address, body, threadId, time);
                    notificationSet.add(info);
                    threads.add(threadId);
                }
            } finally {
                cursor.close();
            }
        }
    }

}
