/*
 * Sends a quick reply for the respond-via-message action in the background. It checks the action,
 * the extras, the recipients and the text, then splits the recipients on semicolons and sends the
 * text as a plain SMS through SmsMessageSender.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class NoConfirmationSendService extends IntentService {
    public static final String TAG = "NoConfirmationSendService";

    public NoConfirmationSendService() {
        super(NoConfirmationSendService.class.getName());

        // redeliver the intent if the process dies before it has been handled
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "[NoConfirmationSendService] onHandleIntent");
        String action = intent.getAction();
        
        if (!"android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
            Log.w(TAG, "[NoConfirmationSendService] onHandleIntent wrong action: " + action);
            return;
        }
        
        Bundle extras = intent.getExtras();
        MessageSender sender = null;
        // threadId stays 0 throughout, so both the sender and the send token get 0.
        long threadId=0;
        if (extras == null) {
	                Log.w(TAG, "[NoConfirmationSendService] Called to send SMS but no extras");
	            return;
	        }
	        
        final String message = extras.getString(Intent.EXTRA_TEXT);
        // Recipients come from the intent's data Uri; an empty result ends the handling without
        // sending.
        String sendTo = Conversation.getRecipients(intent.getData());
        if (TextUtils.isEmpty(sendTo)) {
            Log.w(TAG, "[NoConfirmationSendService] Recipient(s) cannot be empty");
        	return;
        }
        if (TextUtils.isEmpty(message)) {
	            Log.w(TAG, "[NoConfirmationSendService] Message cannot be empty");
	        	return;
	        }

	        // For example, "123;456" gives two recipients.
	        String[] sendToList =  TextUtils.split(sendTo, ";");

	        sender = new SmsMessageSender(this, sendToList, message, threadId);
        try {
                // A thrown exception is only logged, and the intent still counts as handled.
                sender.sendMessage(threadId);
            	
            }catch (Exception e) {
            	Log.e(TAG, "[NoConfirmationSendService] Failed to send SMS message, threadId=" + threadId + ", e=" + e);
            }
        }
}
