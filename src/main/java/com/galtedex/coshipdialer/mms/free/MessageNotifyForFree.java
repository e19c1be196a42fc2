package com.galtedex.coshipdialer.mms.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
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
 * Posts and cancels status bar notifications for unseen incoming free messages and for send
 * failures.
 */
public class MessageNotifyForFree {
	/**
	 * Passed as newMsgThreadId to refresh the notification without alerting the user.
	 */
	public static final long THREAD_NONE = -1;

	private static final boolean DEBUG = true;

	// This must be consistent with the column constants below.
	private static final String[] SMS_STATUS_PROJECTION = new String[] {
			"thread_id",//0
			"date",//1
			"address",//2
			"body",//3
	};

	// This must be consistent with the SMS_STATUS_PROJECTION
	private static final int COLUMN_SMS_DATE = 1;
	private static final int COLUMN_SMS_ADDRESS = 2;
	private static final int COLUMN_SMS_BODY = 3;
	private static final int COLUMN_THREAD_ID = 0;

	/**
	 * Only unseen messages with boxid 1 are counted. TYPE_LIMIT is ANDed onto this filter.
	 */
	private static final String NEW_INCOMING_SM_CONSTRAINT = "(boxid = 1 AND seen = 0)";
	
	private static final int NOTIFICATION_ID_FREE = 2000;
	
	/**
	 * Same value as NOTIFICATION_ID_FREE, so both ids address one posted notification.
	 */
	private static final int NOTIFICATION_ID_BEING = 2000;
	
	private static final int NOTIFICATION_ID_FAIL = 2001;
	
	private static final int NOTIFICATION_ID_End = 2002;
	
	private static final String TAG = MessageNotifyForFree.class.getSimpleName();
	
	private static final String TYPE_LIMIT = "convtype= 0";
	
	// This is the volume at which to play the in-conversation notification
	// sound,
	// expressed as a fraction of the system notification volume.
	private static final float IN_CONVERSATION_NOTIFICATION_VOLUME = 0.25f;

	/**
	 * The thread currently shown in the conversation view. New messages for this
	 * thread only play a soft sound instead of posting a notification.
	 * Guarded by sCurrentlyDisplayedThreadLock.
	 */
	private static long sCurrentlyDisplayedThreadId=0;
	

	/**
	 * Refreshes the free message notification for the given thread.
	 * 
	 * <p>This method will update notifications asynchronously
	 * and will return immediately.
	 * 
	 * @param context The context to be used for notifying
	 * @param lastMessageId Thread ID passed on as the new message thread
	 */
	public static void blockingUpdateAllNotifications(
			final Context context, long lastMessageId) {
		Contact.logWithTrace(TAG, "blockingUpdateAllNotifications: newMsgThreadId: " + lastMessageId);
		nonBlockingUpdateNewMessageIndicator(context, lastMessageId,  false);
	}
	
	 public static void setCurrentlyDisplayedThreadId(long threadId) {
	        synchronized (sCurrentlyDisplayedThreadLock) {
	            sCurrentlyDisplayedThreadId = threadId;
			Log.i(TAG, "setCurrentlyDisplayedThreadId: " + sCurrentlyDisplayedThreadId);
	        }
	    }
	 
	 /**
	  * Initialized during class loading, before any static method can take the lock.
	  */
	 private static final Object sCurrentlyDisplayedThreadLock = new Object();
	 
	/**
	 * Checks to see if there are any "unseen" free messages and will update
	 * the notification indicator as needed.
	 *
	 * <p>If there are no messages, we cancel any outstanding notification.
	 *
	 * <p>If there are "unseen" messages, we update the notification indicator.
	 *
	 * <p>This method will update notifications asynchronously and will return immediately.
	 *
	 * @param context The context to use for updating notifications
	 * @param newMsgThreadId Used to determine whether a given message is "new".
	 *   We do some special handling for the case when a user is actively in
	 *   a conversation but newMsgThreadId == currentlyDisplayedThreadId because
	 *   we don't want to show the notification icon.
	 * @param isStatusMessage A boolean indicating whether the update is
	 *   just a change in message status.
	 */
	public static void nonBlockingUpdateNewMessageIndicator(final Context context,
			final long newMsgThreadId, final boolean isStatusMessage) {
		Log.i(TAG, "nonBlockingUpdateNewMessageIndicator: newMsgThreadId: " + newMsgThreadId +
				" sCurrentlyDisplayedThreadId: " + sCurrentlyDisplayedThreadId);
		// Each call starts its own thread, so the caller never waits on the query.
		new Thread(new Runnable() {
			@Override
			public void run() {
				blockingUpdateNewMessageIndicator(context, newMsgThreadId,
						isStatusMessage);
			}
		} , "notifyfree.nonBlockingUpdateNewMessageIndicator").start();
	}
	
	
	// Sorts notifications so that the most recent message comes first.
	private static final NotificationInfoComparator INFO_COMPARATOR =
		new NotificationInfoComparator();
	
	public static void blockingUpdateNewMessageIndicator(Context context,
			long newMsgThreadId, boolean isStatusMessage) {		
		// notificationSet is kept sorted by the incoming message delivery time, with the
		// most recent message first.
		SortedSet<NotificationInfo> notificationSet =
			new TreeSet<NotificationInfo>(INFO_COMPARATOR);

		// Threads that have unseen incoming free messages.
		Set<Long> threadIds = new HashSet<Long>(4);

		addSmsNotificationInfos(context, threadIds, notificationSet);

		// If there is no unseen message then cancels any outstanding "new
		// message" notification.
		if (notificationSet.isEmpty()) {
			Log.d(TAG,"blockingUpdateNewMessageIndicator: "+ "notificationSet is empty, canceling existing notifications");
			// Only the free-message notification is cancelled. The failure notification
			// (NOTIFICATION_ID_FAIL) stays.
			cancelNotification(context, NOTIFICATION_ID_FREE);
		} else {
			Log.d(TAG,"blockingUpdateNewMessageIndicator: "+ "count=" + notificationSet.size()
				+ ", newMsgThreadId=" + newMsgThreadId);
			boolean isnew=false;
			synchronized (sCurrentlyDisplayedThreadLock) {
				// A notification is posted unless all three hold: the id is positive, it equals
				// the displayed thread, and that thread has unseen messages. THREAD_NONE (-1)
				// takes this branch with isnew false, so the notification is refreshed without
				// ticker, sound or vibration.
				if (newMsgThreadId <= 0 ||
						newMsgThreadId != sCurrentlyDisplayedThreadId ||
						!threadIds.contains(newMsgThreadId)) {
					// And deals with the "new message" notification UI.
					isnew = (newMsgThreadId != THREAD_NONE);
				} else {
					// The user is in the thread that's getting this message, don't show a notification,
					// but play a soft "in-conversation" sound.
					Log.d(TAG,"blockingUpdateNewMessageIndicator: "
							+ "newMsgThreadId == sCurrentlyDisplayedThreadId "
							+ "so NOT showing notification, "
							+ "but playing soft sound. threadId: " + newMsgThreadId);
					playInConversationNotificationSound(context);
					return;
				}
			}
			// Passes the number of distinct threads, not the number of messages.
			updateNotification(context, isnew, threadIds.size(), notificationSet);
		}
	}
	
    static void updateNotification(final Context context, 
    		boolean isnew, 
    		int threadsize,
    		SortedSet<NotificationInfo> notifications) {
    	Log.i(TAG,"[updateNotification] ==="+isnew + "threadsize===="+threadsize);
    	final boolean isnewone=isnew;
        int messageCount = notifications.size();
        // first() throws on an empty set; the only caller in this class passes a non-empty set.
        final NotificationInfo mostRecentNotification = notifications.first();

        final Notification.Builder noti = new Notification.Builder(context);
        noti.setWhen(mostRecentNotification.mTimeMillis);
        noti.setSmallIcon(R.drawable.ecall_notification_icon);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        String title = null;
        // Several threads open the main activity on the conversation list with a count title. One
        // thread opens that thread's message list under its parent stack.
        if (threadsize > 1) {
            //if more than one threads, show the message number and go to conversation list
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            mainActivityIntent.putExtra("noti_goto_conversation", true);
            taskStackBuilder.addNextIntent(mainActivityIntent);
            title = context.getString(R.string.message_count_notification, Integer.valueOf(messageCount));
        } 
        //if only one thread, go to that conversation
        else {
            taskStackBuilder.addParentStack(MessageListAct.class);
            taskStackBuilder.addNextIntent(mostRecentNotification.mClickIntent);
            // Index 0 is the root of the parent stack of MessageListAct, not the click intent
            // added above.
            taskStackBuilder.editIntentAt(0).putExtra("noti_goto_conversation", true);
            title = mostRecentNotification.mTitle;
        }

        noti.setContentIntent(getPendingIntent(context, taskStackBuilder));
        noti.setContentTitle(title);
        if (messageCount==1) {
        	 Log.i(TAG,"[updateNotification] "+"single free for notification");
	    } else if (threadsize==1) {
	    	  Log.i(TAG,"[updateNotification] "+"multi free from single th for notification");
		} else {
			  Log.i(TAG,"[updateNotification] "+"multi free from multi th for notification");
		}  
        noti.setContentText(mostRecentNotification.mMessage);

        int defaults = 0;
        if (isnewone) {
            // The user hasn't seen these messages: show the ticker, sound and
            // vibration, and wake the screen.
        	noti.setTicker(mostRecentNotification.mTicker);
        	 String notificationRingtone = MmsConfig.getNotificationRingtone();
	         // An empty ringtone setting posts the notification with no sound.
	         noti.setSound(TextUtils.isEmpty(notificationRingtone) ?
	                null : Uri.parse(notificationRingtone));
	            if(MmsConfig.getVibrate()){
	            	  defaults |= Notification.DEFAULT_VIBRATE;
	            }
          
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // The timeout of 5000 ms releases the wake lock on its own, so it is never released
            // explicitly.
            pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "New adv notification screen on")
                    .acquire(5000);
        }
        // Lights are set for every update, while vibration is added only for new messages and only
        // when MmsConfig enables it.
        defaults |= Notification.DEFAULT_LIGHTS;
        noti.setDefaults(defaults);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID_FREE, noti.getNotification());
      
    }
    

    private static PendingIntent getPendingIntent(Context context, TaskStackBuilder taskStackBuilder) {
        Intent[] intents = taskStackBuilder.getIntents();
        // Clears the flags TaskStackBuilder puts on the root intent, so the root intent goes out
        // with no launch flags of its own.
        intents[0].setFlags(0);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call whose intents match an earlier
        // one replaces that pending intent's extras instead of adding another.
        return PendingIntent.getActivities(context, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	/**
	 * Play the soft "in-conversation" notification sound. This is used when the
	 * user is in the same conversation as the sender of the new message.
	 *
	 * @param context The context used to play the sound.
	 */
	public static void playInConversationNotificationSound(Context context) {
		String ringtoneStr = MmsConfig.getNotificationRingtone();
		Log.i(TAG,"[playInConversationNotificationSound] "+"play sound "+"ringtoneStr="+ringtoneStr);
		if (TextUtils.isEmpty(ringtoneStr)) {
			// Nothing to play
			return;
		}
		Uri ringtoneUri = Uri.parse(ringtoneStr);
		
		// A new player is made for every sound.
		NotificationPlayer player = new NotificationPlayer(TAG);
		
		player.play(context, ringtoneUri, false, AudioManager.STREAM_NOTIFICATION,
				IN_CONVERSATION_NOTIFICATION_VOLUME);
	}
	
	/**
	 * Cancels the notification.
	 */
	public static void cancelNotification(Context context, int notificationId) {
		Log.i(TAG,"[CancelNotification] "+"notificationId="+ notificationId);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
	}
	
	public static final NotificationInfo getNewMessageNotificationInfo(
            Context context,String address,String plainTextForNotification,
            long threadId,long timeMillis) {
        Intent clickIntent = new Intent(context,MessageListAct.class);
        // MessageListAct reads the thread to open from this extra.
        clickIntent.putExtra("thread_id", threadId);

        // With a null body the text is just the name plus ": ", and this is used as the
        // notification title.
        String senderInfo = buildTickerMessage(
                context, address, null)
                .toString();
        String senderInfoName = senderInfo;
        CharSequence ticker = buildTickerMessage(
                context, address, plainTextForNotification);

        return new NotificationInfo(clickIntent,plainTextForNotification, ticker,
                timeMillis, senderInfoName);
    }
		
	private static CharSequence buildTickerMessage(
            Context context, String address, String body) {
        String displayAddress = Contact.get(address, true).getNameString();

		displayAddress= MmsModule.CommonMethods.FilterTempAccountPrefix(displayAddress);

        StringBuilder buf = new StringBuilder(
                displayAddress == null
                    ? ""
                    : displayAddress.replace('\n', ' ').replace('\r', ' '));
        // The bold span ends after ": ". For example, name "Ann" and body "hi" give "Ann: hi",
        // with characters 0 to 5 bold.
        buf.append(':').append(' ');

        int offset = buf.length();
        if (!TextUtils.isEmpty(body)) {
            buf.append(body);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, offset,
                         Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanText;
    }
	
	 /**
	  * Posts the send-failure notification under its own id, so it does not replace the
	  * free-message notification.
	  */
	 public static void showMessageFailFication(Context context, NotificationInfo notification){
		  String title=context.getString(R.string.message_fail_tile);
		  TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
	        taskStackBuilder.addParentStack(MessageListAct.class);
	        taskStackBuilder.addNextIntent(notification.mClickIntent);
	        // The extra is set on the caller's own intent object, after it was added to the
	        // builder but before getPendingIntent builds the intents from the builder.
	        notification.mClickIntent.putExtra("isFail", true);
		  Notification mail_notification = createNotification(
				  	context,
                 title,
                 context.getResources().getString(R.string.message_send_fail),
                 R.drawable.ic_launcher,
                 0,
                 getPendingIntent(context, taskStackBuilder));

		  NotificationManager mNotificationManager = (NotificationManager) context
                  .getSystemService(Context.NOTIFICATION_SERVICE);	
	        // Tapping the notification removes it.
	        mail_notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        mNotificationManager.notify(NOTIFICATION_ID_FAIL, mail_notification);
	        
	 }

    /**
     * Builds a notification that always vibrates and uses the lights. tickerMessage becomes the
     * title and displayMessage the text.
     */
    public static Notification createNotification(Context context, String tickerMessage, String displayMessage,
            int icon, int number, PendingIntent pi) {
        Notification notif = new Notification();
        notif.icon = icon;
        // The number is stored as the icon level, not as a badge count.
        notif.iconLevel = number;
        notif.when = System.currentTimeMillis();
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        notif.setLatestEventInfo(context, tickerMessage, displayMessage, pi);
        return notif;
    }

     public static void nonBlockingUpdateSendFailedNotification(final Context context) {
    }
	 
	 public static void updateSendFailedNotificationForThread(
	            final Context context, final long threadId) {
		    }

	/**
	 * Orders notifications so that the latest timestamp comes first.
	 */
	private static final class NotificationInfoComparator
		implements Comparator<NotificationInfo> {
			
		@Override
		public int compare(NotificationInfo info1, NotificationInfo info2) {
			// Timestamps are compared first; distinct messages with the same date are told apart by
			// identity, so the TreeSet keeps each of them.
			int byTime = Long.signum(info2.getTime() - info1.getTime()); // later timestamp first
			if (byTime != 0) {
				return byTime;
			}
			int hash1 = System.identityHashCode(info1);
			int hash2 = System.identityHashCode(info2);
			return hash1 < hash2 ? -1 : (hash1 == hash2 ? 0 : 1);
		}
	}

	/**
	 * Adds one entry per unseen incoming free message and records its thread id. A null cursor
	 * leaves both sets unchanged.
	 */
	private static final void addSmsNotificationInfos(
			Context context,
		Set<Long> threads, SortedSet<NotificationInfo> notificationSet) {
		ContentResolver resolver = context.getContentResolver();
		// gets all unseen, incoming free messages
		String constraints = DatabaseUtils.concatenateWhere(NEW_INCOMING_SM_CONSTRAINT,
				TYPE_LIMIT);
		

		Cursor cursor = SqliteWrapper.query(
				context,
				resolver, 
				QThread.MessageSQL.CONTENT_URI,
				SMS_STATUS_PROJECTION, 
				constraints, 
				null,
				"date desc");

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String address = cursor.getString(COLUMN_SMS_ADDRESS);
					 String message = cursor.getString(COLUMN_SMS_BODY);
					 
					 long threadId = cursor.getLong(COLUMN_THREAD_ID);
					 long timeMillis = cursor.getLong(COLUMN_SMS_DATE);
					 MessageNotifyForFree.NotificationInfo info = getNewMessageNotificationInfo(
		                        context, 
		                        address,
		                        message,
		                        threadId,
		                        timeMillis);
					 
					 notificationSet.add(info);

						// Duplicate ids collapse, so the set size is the number of distinct
						// threads with unseen messages, which picks the single-thread or
						// multi-thread layout.
						threads.add(threadId);
				}
			} finally {
				cursor.close();
			}
		}
	}
	
	public static void MarkAsReadOfth(Context applicationContext,long th,boolean block) {
		
		if (!block) {
			new Thread(new Runnable() {
				@Override
				public void run() {
				}
			}).start();
		}
	}
	
    /**
     * Holds what one unseen message needs for display: the click intent, body, styled ticker, time
     * and sender title.
     */
    public static final class NotificationInfo {
        public final Intent mClickIntent;
        public final String mMessage;
        public final CharSequence mTicker;
        public final long mTimeMillis;
        public final String mTitle;

        public NotificationInfo(Intent clickIntent,
                String message, CharSequence ticker, long timeMillis, String title) {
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

	
	}
