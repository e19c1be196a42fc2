/*
 * Handles WAP Push broadcasts that carry Service Indication (SI) or Service Loading (SL) content,
 * when MmsConfig enables WAP Push. onReceive only filters the broadcast and hands the intent to an
 * AsyncTask, which parses the raw bytes with WapPushParser. An SI push that is not a delete is
 * written to the SMS inbox through storeMessage and extractContentValues, then the notification
 * sound and new-message indicator are updated. An SL push that is not a cache action opens its
 * href in a browser, but only when isWebUri accepts the scheme.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;
import com.galtedex.coshipdialer.mms.pdu.WapPushParser;
import com.galtedex.coshipdialer.mms.pdu.WapPushPdu;

import java.util.Iterator;

public class WapPushReceiver extends BroadcastReceiver{
	private static final String LOG_TAG = "WapPushReceiver";
	
	private static final String MIME_SI = "application/vnd.wap.sic";
    private static final String MIME_SL = "application/vnd.wap.slc";
    
    private static final String[] TAG_TABLE = {
        "si",
        "indication",
        "info",
        "item",
    };

    private static final String[] ATTR_START_TABLE = {
        "action=signal-none",
        "action=signal-low",
        "action=signal-media",
        "action=signal-high",
        "action=delete",
        "created",
        "href",
        "href=http://",
        "href=http://www.",
        "href=https://",
        "href=https://www.",
        "si-expires",
        "si-id",
        "class",
    };

    private static final String[] ATTR_VALUE_TABLE = {
        ".com/",
        ".edu/",
        ".net/",
        ".org/",
    };

	@Override
	public void onReceive(Context context, Intent intent) {
		log("onReceive, action: " + intent.getAction()+",type="+intent.getType());
		// All three conditions must hold: the feature flag is on, the action is WAP_PUSH_RECEIVED,
		// and the MIME type is SI or SL. Any other push is ignored.
		if (MmsConfig.getWapPushEnable() && intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")
				&& (intent.getType().equals(MIME_SI) || intent.getType().equals(MIME_SL))) {
			// Parsing and the content-provider insert run on a background thread, so onReceive
			// itself returns quickly.
			new ReceiveWapPushTask(context).execute(intent);
		}
	}
	
	private class ReceiveWapPushTask extends AsyncTask<Intent, Void, Void> {
    	private Context mContext;
    	
		public ReceiveWapPushTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected Void doInBackground(Intent... params) {
			log("ReceiveWapPushTask doInBackground");
			Intent intent = params[0];
			// The WAP Push PDU body arrives as a byte array in the "data" extra.
			byte[] data = intent.getByteArrayExtra("data");
			
			WapPushParser wapPushParser = new WapPushParser(data);
			WapPushPdu wapPushPdu = wapPushParser.parse();
			// If the parser returns null, the push is dropped without storing or launching
			// anything.
			if (wapPushPdu != null) {
				// Every stored push is tagged as SIM1.
				SimId simId = SimId.SIM1;
				
				if (MIME_SI.equals(intent.getType())) {
					if (WapPushPdu.WAP_PUSH_SI_ACTION_DELETE == wapPushPdu.getAction()) {
						Log.d(LOG_TAG, "delete");
					} else {
						// This value is passed as the servicecenter argument, which storeMessage
						// writes to the address column, so stored pushes show "WAP_PUSH" as the
						// sender.
						String oa = "WAP_PUSH";

						Uri messageUri = storeMessage(mContext, wapPushPdu,
								0, oa, simId);
						Log.d(LOG_TAG, "messageUri = " + messageUri);
						if (messageUri != null) {
							// The thread id of the new inbox row drives the new-message indicator
							// update below.
							long threadId = MessagingNotification.GetSmsThreadId(mContext, messageUri);
							
							if (MmsConfig.getNotificationEnable()) {
								MessagingNotification
										.playInConversationNotificationSound(mContext);
							}
							MessagingNotification.blockingUpdateNewMessageIndicator(
									mContext, threadId, false);
						}
					}
				} else if (MIME_SL.equals(intent.getType())) {
					if (WapPushPdu.WAP_PUSH_SL_ACTION_CACHE == wapPushPdu.getAction()) {
						Log.d(LOG_TAG, "cache");
					} else {
						Log.d(LOG_TAG, "hrefUri = " + wapPushPdu.getHref());
						// A missing href becomes a null Uri, which isWebUri rejects, so nothing is
						// launched.
						Uri hrefUri = wapPushPdu.getHref() == null ? null
								: Uri.parse(wapPushPdu.getHref());
						if (isWebUri(hrefUri)) {
							Intent i = new Intent(Intent.ACTION_VIEW, hrefUri);
							i.addCategory(Intent.CATEGORY_BROWSABLE);
							// NEW_TASK is needed because the activity is started from a receiver's
							// Context rather than from an Activity.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(i);
						}
					}
				}
			}
			
			return null;
		}
		
	}
	
	private void debugIntent(Intent intent) {
    	log("intent type: " + intent.getType() + ", extra keys: " + intent.getExtras().keySet().toString());
    	for (Iterator<String> it = intent.getExtras().keySet().iterator(); it.hasNext();) {
    		final String key = it.next();
    		Object o = intent.getExtras().get(key);
    		log(key + "(" + o.getClass().getSimpleName() + "): " + o.toString());
    	}
    	
    	byte[] data = intent.getByteArrayExtra("header");
    	String buf = byteArray2String(data);
    	log("header(" + buf.length() + ") " + buf);
    	
    	data = intent.getByteArrayExtra("data");
    	buf = byteArray2String(data);
    	log("data(" + buf.length() + ") " + buf);
    }
	
	/**
	 * The empty address is only a placeholder, because storeMessage overwrites it. The subject is
	 * "WAP Push SI" only when the PDU type is SI and "WAP Push SL" for any other type.
	 */
	private ContentValues extractContentValues(WapPushPdu parser) {
        ContentValues values = new ContentValues();

        values.put("address", "");

        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("subject", parser.getWapPushType() == WapPushPdu.WAP_PUSH_SI ? "WAP Push SI" : "WAP Push SL");
        values.put("reply_path_present", 0);

        return values;
    }
	
	private Uri storeMessage(
            Context context, WapPushPdu parser, int proId, String servicecenter, SimId simId) {
		final String address = "WAP PUSH";
		ContentValues values = extractContentValues(parser);
		values.put("address", servicecenter != null ? servicecenter : address);

        // Store the message body
        if (parser.getDescription() != null) {
            values.put("body", address + " - " + parser.getDescription() + " " + parser.getHref());
        } else {
        	values.put("body", address + " - " + parser.getHref());
        }

        // The SIM id column is written only when its column-name constant exists. A null simId is
        // stored as 0, otherwise the enum ordinal is used.
        if (Telephony.Sms.SIM_ID != null) {
            values.put(Telephony.Sms.SIM_ID, simId == null ? 0 : simId.ordinal());
        }

        final ContentResolver resolver = context.getContentResolver();

        Uri insertedUri = SqliteWrapper.insert(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);

        return insertedUri;
    }
	
	private static boolean isWebUri(Uri uri) {
		if (uri == null || uri.getScheme() == null) {
			return false;
		}
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	private String byteArray2String(byte[] data) {
    	String buf = "";
    	for (byte b : data) {
    		buf += b + " ";
    	}
    	return buf;
    }
	
	private void log(String log) {
		Log.d(LOG_TAG, log);
	}
}
