/*
 * Keeps the text of an outgoing SMS and the ThreadItem it belongs to, and sends that text from a
 * worker thread. The conversation and status listener have to be set before send or canSend, since
 * neither is null-checked where it is used. On send the text and recipient string are copied, the
 * text is divided into SMS-sized parts, each part goes to each number in the semicolon-separated
 * list and is logged into the system sent box, then the listener hears of it and the thread's
 * drafts are deleted.
 */
package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Holds the text of a message being composed and sends it as SMS.
 */
public  class WorkingMessage_Del {
	private static final String TAG = "WorkingMessage";
	// Database access stuff
    private static final Uri SMS_URI = Uri.parse("content://sms");
    
	 private static final String SMS_DRAFT_WHERE = "type=3";
	  
	boolean mDiscarded = false;
    private CharSequence mText; // text of message
    private MessageStatusListener mStatusListener;
    private Activity mActivity;
    private int TYPE_SMS = 1;
    private int TYPE_SMS_NET = 2;
    private int TYPE_NODEF = 0;
    /**
     * The constructor sets this to TYPE_SMS as well and no method changes it, so the SMS branch in
     * send is always taken.
     */
    private int type = TYPE_SMS;
    private ContentResolver mContentResolver;
    private ThreadItem thconv;
    private SmsManager smsManager;
	/**
     * Callback interface for communicating state changes.
     */
    public interface MessageStatusListener {
        void onPreMessageSent();

        /**
         * Called after the message has been sent.
         */
        void onMessageSent();

    }
    private WorkingMessage_Del(Activity activity) {
    	mActivity = activity;
    	mContentResolver = mActivity.getContentResolver();
    	type = TYPE_SMS;
    	
    	mText = "";
    	
    	smsManager = SmsManager.getDefault();
	}
	public void setStatusListener(MessageStatusListener ms)
	{
		mStatusListener = ms;
	}

	public static WorkingMessage_Del createEmpty(Activity activity) {
		WorkingMessage_Del msg = new WorkingMessage_Del(activity);
		
		return msg;
	}
	
	public void setConversation(ThreadItem conv)
	{
		
		thconv  = conv;
	}
	
	public static boolean isEmpty(CharSequence data)
	{
		
		return TextUtils.isEmpty(data);
	}
	
	public void send( final String recipentsUI) {
        // Nothing happens for null or empty text; mDiscarded keeps its value.
        if (!isEmpty(mText)) {
           
        	// Final copies are taken here so that text changed after send returns is not what the
        	// worker sends.
        	final String msgText = mText.toString();
        	final String recf = recipentsUI;
        	
            if (type==TYPE_SMS) {
        		(new Thread(new Runnable() {
                    public void run() {
                        preSendSmsWorker(thconv, msgText,recf);
                    }
                }, "WorkingMessage.send SMS")).start();
                
            }
        	// Becomes true right after the worker is started, while sending may still be under
        	// way.
        	mDiscarded = true;
        }
    }


	private void preSendSmsWorker( ThreadItem conv, String msgText,String recipentsUI) {
		long threadId = conv.getThreadId();
		
		if (isMuliRecipent(recipentsUI)) {
			Log.d(TAG, "it is resend isMuliRecipent ="+recipentsUI);
			sendSms(msgText, recipentsUI);
		} else {
			sendSms(msgText, recipentsUI);

		}
		
		// Called from the worker thread once all parts are handed to SmsManager, not on the thread
		// that called send.
		mStatusListener.onMessageSent();

		// Removes only the draft rows (type=3) whose thread_id equals the id captured at the top.
		deleteDraftSmsMessage(threadId);
	}
	void addsendDb(String ph, String msg)
	{
		ContentValues values = new ContentValues();
		long ldate = System.currentTimeMillis();
		values.put("date", ldate);
		values.put("read", 0);
		values.put("type", 2);
		values.put("address", ph);
		values.put("body", msg);
		long wthreadId = thconv.getThreadId();
		Log.d(TAG, "====wthreadId==" + wthreadId);
		// One sent-box row per part per number, marked type 2 and unread, dated now.
		values.put("thread_id", wthreadId);
		mContentResolver.insert(Uri.parse("content://sms/sent"), values);
	}
	 private void sendSms(String msgText, String semiSepRecipients) {
		 // With a text that divides into 3 parts and one number, the loops send 3 messages and
		 // insert 3 rows.
		 List<String> texts = smsManager.divideMessage(msgText);
		 Log.d(TAG, "texts=========" + texts.size());
		 // Trailing empty pieces are dropped by split, so a list ending in ";" adds no extra
		 // number.
		 String[] phoneArr = semiSepRecipients.split(";");
		 Log.d(TAG, "=======phoneArr=======" + phoneArr.length);
		// Left null, so the send and delivery outcome is never reported back.
		PendingIntent sendPendIntent = null;
		PendingIntent deliverIntent = null;
		 for (int i = 0; i < texts.size(); i++) {
			 String text = texts.get(i);
			 Log.d(TAG, "testsms=========" + text);
			 for (int j = 0; j < phoneArr.length; j++) {
				 String ph = phoneArr[j];
				
				 smsManager.sendTextMessage(ph, null, text, sendPendIntent, deliverIntent);
				 addsendDb(ph, text);
			 }
		}
	}
	
	private boolean isMuliRecipent(String recipentsUI)
	{
		
		return recipentsUI!=null && (recipentsUI.indexOf( ";")!=-1 );
	}
	  private void deleteDraftSmsMessage(long threadId) {
	        mContentResolver.delete(SMS_URI, SMS_DRAFT_WHERE + " AND thread_id=?",
	                new String[] { String.valueOf(threadId) });
	    }

	  
	    public void updateText( CharSequence text)
	    {
	    	mText = text;
	    }
	    
	    public boolean  canSend()
	    {
	    	
	    	// Throws if setConversation was never called, because hasRecipent reads thconv without
	    	// a check.
	    	return mText!=null && !isEmpty(mText) && hasRecipent();
	    }
	private boolean hasRecipent() {
		
		return thconv.hasRecipent();
	}
}
