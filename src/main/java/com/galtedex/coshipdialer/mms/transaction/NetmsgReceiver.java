/*
 * Bridges the packet-message layer and the SMS content provider. Incoming PacketMessage objects of
 * type 5 are stored as advertisements in a separate table. All other types are turned into a
 * Netmsg, inserted into the SMS inbox under a thread for the sender, trimmed by the recycler, and
 * announced through MessagingNotification. Delivery-state reports rewrite the type column of the
 * row whose _id is the message ID, and a failure also shows a notification. Download completion
 * rewrites the pipe-separated subject of an inbox row so it points at the newly fetched thumbnail
 * and original files.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;
import com.gallavio.android.NotificationUtil;

public class NetmsgReceiver {
	
	public final static String TAG = "NetmsgReceiver";
	
	public NetmsgReceiver()
	{
	}
	
	/**
	 * Maps a numeric state to a label for the log calls; 0 to 3 match the cases of
	 * HandleStateChangedNetmsg, and any other value gives UNKNOW.
	 */
	private static String getMessageStateStr(int nMessageState)
	{
		String strMessageState = "";
		
		switch(nMessageState)
		{
		case 0:
			strMessageState = "STATE_SUCCESS";
			break;
			
		case 1:
			strMessageState = "STATE_FAIL";
			break;
			
		case 2:
			strMessageState = "STATE_SEND";
			break;
			
		case 3:
			strMessageState = "STATE_WAIT";
			break;
			
		default:
			strMessageState = "UNKNOW";
			break;
		}
		
		return strMessageState;
	}
	
	/**
	 * Applies a send-state report to the stored row. strMessageID must parse as an integer,
	 * because it is the provider _id that NetmsgSender got from its outbox insert and it is
	 * appended to Telephony.Sms.CONTENT_URI; a non-numeric ID throws NumberFormatException before
	 * any case runs.
	 */
	public static void HandleStateChangedNetmsg(Context context, PacketMessageState messageStateEntity)
	{
		Log.i(TAG, "[HandleStateChangedNetmsg] strMessageID=" + messageStateEntity.strMessageID + ", nMessageState=" + getMessageStateStr(messageStateEntity.nMessageState) +
				", nErrorCode=" + messageStateEntity.nErrorCode + ", nMessagePercent=" + messageStateEntity.nMessagePercent);
		
		ContentValues values = new ContentValues();
		
        Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, new Integer(messageStateEntity.strMessageID).intValue());
        
		switch(messageStateEntity.nMessageState)
		{
		case 0:
			// sent
			values.put("type", 2);
			
			// Success sets type 2 (sent); a failed update is only logged, so the row keeps its old
			// type.
			try {
				context.getContentResolver().update(uri, values, null, null);
				}
				catch (Exception e)
			 {
					Log.e(TAG, "[HandleStateChangedNetmsg:MessageState.STATE_SUCCESS] update error! e=" + e);
	        }
			
			break;
			
		case 1:
			// Failure first reads the row so the notification can show its address, body, thread
			// and send date; if several rows came back the last one wins, and with no rows the
			// fields stay null and 0.
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
            
			String phoneNbr  = null;
			String strContext=null;
			long sentTime=0;
	        int threadId=0;
	        
	        while (c.moveToNext()) {
	        	phoneNbr  = c.getString(c.getColumnIndex("address"));
				strContext=c.getString(c.getColumnIndex("body"));
				threadId  = c.getInt(c.getColumnIndex("thread_id"));
				sentTime  = c.getLong(c.getColumnIndex("date"));
	        }
	        c.close();
	        
	        MessagingNotification.NotificationInfo Info = MessagingNotification.getNewMessageNotificationInfo(context, phoneNbr, strContext, threadId, sentTime);
			NotificationUtil.showMessageFailFication(context, Info); 
			
			// failed
			values.put("type", 5);
			// Type 5 marks the row as failed, and the report's error code is stored with it.
			values.put("error_code", messageStateEntity.nErrorCode);
			
			try {
				context.getContentResolver().update(uri, values, null, null);
				}
				catch (Exception e)
			 {
					Log.e(TAG, "[HandleStateChangedNetmsg:MessageState.STATE_FAIL] update error! e=" + e);
	        }
			
			break;
			
		// The sending and waiting states leave the stored row unchanged.
		case 2:
			break;
			
		case 3:
			break;
			
		default:
			Log.e(TAG, "[HandleStateChangedNetmsg] Unknow nMessageState=" + getMessageStateStr(messageStateEntity.nMessageState));
			break;
		}
	}
	
	/**
	 * Entry point for an incoming packet message. For non-advertisement types the Netmsg body is
	 * the msg_free_prefix string followed by a type-specific text, and the media path is the
	 * subject built from the message's URLs.
	 */
	public static void HandleReceivedPacketMessage(Context context, PacketMessage messageEntity)
	{
		
		Log.i(TAG, "[HandleReceivedPacketMessage] nMessageType=" + messageEntity.nMessageType + ", lAccount=" + messageEntity.lAccount + ", strPhoneNumber=" + messageEntity.strPhoneNumber +
				", strMessageID=" + messageEntity.strMessageID + ", strText=" + messageEntity.strText + 
				", strAttachmentUrl=" + messageEntity.strAttachmentUrl +
				", strPictureUrl=" + messageEntity.strPictureUrl +
				", strSmallPictureUrl=" + messageEntity.strSmallPictureUrl +
				", strVideoUrl=" + messageEntity.strVideoUrl + 
				", nVoiceTime=" + messageEntity.nVoiceTime + 
				", strExpressionUrl=" + messageEntity.strExpressionUrl +
				", lMessageTime=" + messageEntity.lMessageTime + 
				", strVoiceUrl=" + messageEntity.strVoiceUrl
				);
		
		// advertisement message
		if(messageEntity.nMessageType == 5)
		{
			HandleReceivedAdvMsg(context, messageEntity);
		}
		else
		{
			Netmsg msg = new Netmsg();
			
			msg.setType(messageEntity.nMessageType);
			
			Context appContext = DialerApplication.getApplication();
			
			msg.setMediaPath(MmsModule.CommonMethods.GenerateSubject(messageEntity));
			
			String body = appContext.getString(R.string.msg_free_prefix) + MmsModule.CommonMethods.GenerateMessageBodyByType(context,messageEntity.nMessageType,messageEntity.strText);
			msg.setBody(body);
			
//			ここで、Java layerのlAccountはLong typeになっている。
			msg.setAccount(String.valueOf(messageEntity.lAccount));
			// An empty phone number with a non-negative account is a temporary account, so the
			// address becomes the msg_prefix_temp_account string plus the account, e.g. prefix +
			// "1234"; NetmsgSender strips this prefix off again when replying. With an empty
			// number and account -1 the address stays empty and InsertNetmsg uses unknown_sender
			// instead.
			String strAddress =  "";
//			テンポラリアカウントの場合
			if(TextUtils.isEmpty(messageEntity.strPhoneNumber) && messageEntity.lAccount>-1)
			{
				strAddress = appContext.getString(R.string.msg_prefix_temp_account) + String.valueOf(messageEntity.lAccount);
			}
			else
			{
				strAddress = messageEntity.strPhoneNumber;
			}
			
			msg.setAddress(strAddress);
			msg.setTime(messageEntity.lMessageTime);
			
			HandleReceivedNetmsg(context, msg);
		}
		
	}
	
	
	/**
	 * Stores the message and updates the new-message indicator only for a positive thread ID;
	 * InsertNetmsg returns 0 on a failed insert, so no notification is shown then.
	 */
	private static void HandleReceivedNetmsg(Context context, Netmsg msg)
	{
		Log.i(TAG, "[HandleReceivedNetmsg] msg.getAddress=" + msg.getAddress() + ", msg.getBody()=" + msg.getBody() + ", msg.getErrorCode=" + msg.getErrorCode() + 
				", msg.getMediaPath=" + msg.getMediaPath() + ", msg.getSentTime=" + msg.getTime() + ", msg.getType=" + msg.getType());
		
		// Insert it into the database.
		long threadId = InsertNetmsg(context, msg);
		
		// check if need notification
		if (threadId > 0)
		{
			Log.i(TAG, "[HandleReceivedNetmsg] start notification, threadId=" + threadId);
			// This thread ID just gives us a clue about which conversation we'll open when
	        // the user views the messages.
			boolean isStatusMessage = false;
	        MessagingNotification.blockingUpdateNewMessageIndicator(context, threadId, isStatusMessage);
		}
	}
	
	/**
	 * Builds an unread, unseen inbox row and returns its thread ID, or 0 when the insert fails.
	 * date is the local receipt time, while date_sent keeps the sender's time.
	 */
	private static long InsertNetmsg(Context context, Netmsg msg)
	{
		ContentValues values = new ContentValues();
		
		values.put("read", 0); // Unread
		values.put("seen", 0);
		values.put("protocol", "netmsg");
		values.put("service_center", "galtedex@vcall");
		
		long lTime = System.currentTimeMillis();
		values.put("date", lTime);
		values.put("date_sent", msg.getTime());
		values.put("error_code", msg.getErrorCode());
		values.put("body", msg.getBody());
		
		String strSender = msg.getAddress();
		
		if(!TextUtils.isEmpty(strSender))
		{
			// When Contact.get returns a contact, its number becomes the stored address and the
			// key for the thread lookup.
			Contact contact = Contact.get(strSender, true);
			
			if(contact!=null)
			{
				strSender = contact.getNumber();
			}
		}
		else
		{
			strSender = context.getResources().getString(R.string.unknown_sender);
		}
		
		values.put("address", strSender);
		
		// thread_id is set only for a positive ID. Otherwise the row goes in without it, and the
		// non-positive ID returned below skips both trimming and the notification.
		long msgThreadId = Conversation.getOrCreateThreadId(context, strSender);
		Log.i(TAG, "[InsertNetmsg] the related thread of the netmsg, threadId=" + msgThreadId);
        
        if (msgThreadId > 0L)
        {
            values.put("thread_id", msgThreadId);
        }
        
        // subject holds the pipe-separated media path and is written only for messages that have
        // one.
        if(!TextUtils.isEmpty(msg.getMediaPath()))
        {
        	values.put("subject", msg.getMediaPath());
        }
        
        ContentResolver resolver = context.getContentResolver();
        Uri insertedUri = null;
        
        Uri insertUri = Telephony.Sms.Inbox.CONTENT_URI;
        // A failed insert is logged and 0 is returned, so trimming and the notification are
        // skipped. A null insertedUri also throws inside this try and is caught.
        try
        {
        	insertedUri = SqliteWrapper.insert(context, resolver, insertUri, values);
        	Log.i(TAG, "[InsertNetmsg] after insert netmsg, insertedUri=" + insertedUri.toString());
        }
        catch (Exception e) {
        	
        	Log.e(TAG, "[InsertNetmsg] insert error, e=" + e);
        	return 0;
        }
        
		// trim old messages of the thread
		if(msgThreadId>0)
		{
		Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context,msgThreadId);
		}
        
		return msgThreadId;
	}
	
	/**
	 * Rewrites the subject of inbox row msgid after media downloads. The subject holds
	 * pipe-separated parts, e.g. "1|a|b". With both paths given, everything after the first pipe
	 * is replaced, giving "1|newThumb|newOrig". With only origPicPath, the part after the last
	 * pipe is replaced, giving "1|a|newOrig". Otherwise the text between the first and last pipe
	 * becomes thumbnailPath, giving "1|newThumb|b".
	 */
	public static void HandleDownloadComplete(Context context, int msgid, String thumbnailPath, String origPicPath)
	{
		Log.i(TAG, "[HandleDownloadComplete] msgid=" + msgid + ", thumbnailPath=" + thumbnailPath + ", origPicPath=" + origPicPath);
		
		String subject = "";
		final char split = '|';
		
		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(
					Telephony.Sms.Inbox.CONTENT_URI,
					new String[] {
						"subject"
					 },
					 "_id=" + msgid,
					 null,
					 null
					);
			
			if(cursor!=null && cursor.moveToFirst())
			{
				subject = cursor.getString(0);
				Log.i(TAG, "[HandleDownloadComplete] from db, msgid=" + msgid + ", comPath=" + subject);
			}
			else
			{
				Log.e(TAG, "[HandleDownloadComplete] can't find msgid=" + msgid + "record!");
			}
			
			// start here, create the new subject path
			if(!TextUtils.isEmpty(thumbnailPath) && !TextUtils.isEmpty(origPicPath))
			{
				subject = subject.substring(0, subject.indexOf(split) + 1) + thumbnailPath + split + origPicPath;
			}
			else if(!TextUtils.isEmpty(origPicPath))
			{
				subject = subject.substring(0, subject.lastIndexOf(split) + 1)
							+ origPicPath;
			}
			else
			{
				int firstIndex=subject.indexOf(split);
				int secondIndex=subject.lastIndexOf(split);
				subject = subject.substring(0, firstIndex + 1)
							+ thumbnailPath
							+ subject.substring(secondIndex);
			}
			
			Log.i(TAG, "[HandleDownloadComplete] the new path(subject)="+subject);
			
			ContentValues values = new ContentValues();
			values.put("subject", subject);
			Uri uri = ContentUris.withAppendedId(Telephony.Sms.Inbox.CONTENT_URI, msgid);
	        // update returns the count of changed rows; only exactly one is logged as success, and
	        // any other count passes without a log line.
	        if(context.getContentResolver().update(uri, values, null, null)==1)
	        {
	        	Log.i(TAG, "[HandleDownloadComplete] update new path(subject) success");
	        }
		}
		catch (Exception e) {
			Log.e(TAG, "[HandleDownloadComplete] error, e=" + e);
		}
		finally {
			// The cursor is closed here on every path, including the exceptions caught above.
			if(cursor!=null)
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Stores an advertisement in its own table instead of the SMS inbox. adv_content holds the
	 * advertisement URL, the time is the local receipt time, and the row starts unread.
	 * strAdvertisementHtml is logged but not stored, and a failed insert is only logged.
	 */
	public static void HandleReceivedAdvMsg(Context context, PacketMessage messageEntity)
	{
		Log.i(TAG, "[HandleReceivedAdvMsg] nMessageType=" + messageEntity.nMessageType +
				", lAccount=" + messageEntity.lAccount +
				", strText=" + messageEntity.strText +
				", strAdvertisementUrl=" + messageEntity.strAdvertisementUrl +
				", strAdvertisementHtml=" + messageEntity.strAdvertisementHtml
				);
		
		ContentValues values = new ContentValues();
		
		// adv account
        values.put("adv_account_id", String.valueOf(messageEntity.lAccount));
        // adv title
        values.put("adv_title", messageEntity.strText);
        // adv type
        values.put("adv_type", messageEntity.nMessageType);
        // adv content
        values.put("adv_content", messageEntity.strAdvertisementUrl);
        // adv receive time
        values.put("adv_time", System.currentTimeMillis());
        // adv has read flag
        values.put("adv_read", 0);
        
        try {
			Uri uri = context.getContentResolver().insert(NetmsgDB.NETMSG_ADV_URI, values);
			Log.i(TAG, "[HandleReceivedAdvMsg] insert a new adv, uri=" + uri);
		}
		catch (Exception e)
		{
			Log.e(TAG, "[HandleReceivedAdvMsg] insert a new adv error, e=" + e);
		}
	}
}
