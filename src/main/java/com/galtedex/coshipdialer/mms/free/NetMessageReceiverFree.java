/*
 * Takes network messages from a packet layer and mirrors them into message content providers.
 * Incoming packets are routed by type. Type 5 goes to an advertisement table. Type 11 is stored as
 * already read in a convtype 3 thread. Every other type is built into a MesObj, stored unread in a
 * convtype 0 thread, and then updates the new-message indicator. State changes for sent messages
 * rewrite the stored row's boxid and error code, and a download callback writes file paths back
 * onto a stored row. All methods are static and share nothing but the resolver reached through the
 * passed Context.
 */
package com.galtedex.coshipdialer.mms.free;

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
import com.galtedex.coshipdialer.group.Group;
import com.galtedex.coshipdialer.group.mms.GroupRecycler;
import com.galtedex.coshipdialer.group.mms.WorkingGroupMessage;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;

import java.util.Locale;

public class NetMessageReceiverFree {
	private static final String TAG = NetMessageReceiverFree.class.getSimpleName();
	
	
	//@Description:receive and handle a state change of a sent message
	public static void HandleStateChangedNetmsg(Context context,PacketMessageState netMessage){
		Log.i(TAG, "[HandleStateChangedNetmsg] strMessageID="+netMessage.strMessageID+
				", nMessageState="+getMessageStateStr(netMessage.nMessageState)+
				", nErrorCode="+netMessage.nErrorCode+
				", nMessagePercent="+netMessage.nMessagePercent);
		ContentValues values = new ContentValues();
		// strMessageID is parsed as the numeric row id, so a non-numeric id throws
		// NumberFormatException before any state is handled.
		Uri messageUri = ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, Integer.valueOf(netMessage.strMessageID));
		// States follow getMessageStateStr: 0 success, 1 fail, 2 send, 3 wait. Send and wait leave
		// the row unchanged.
		switch (netMessage.nMessageState) {
		case 1:{
			{
				// If the query returns several rows, the loop keeps the values of the last row.
				Cursor cur = context.getContentResolver().query(messageUri, null,null, null, null);
				String sAddress = null; 
				String sMessage = null; 
				int iThreadId = 0;
				int convtype = -1;
				long sendtime = 0;
				while (cur.moveToNext()) {
					sAddress = cur.getString(cur.getColumnIndex("address"));
					sMessage = cur.getString(cur.getColumnIndex("body"));
					iThreadId = cur.getInt(cur.getColumnIndex("thread_id"));
					convtype = cur.getInt(cur.getColumnIndex("convtype"));
					sendtime = cur.getLong(cur.getColumnIndex("date"));
				}
				cur.close();
				
				// convtype stays at its initial -1 when the cursor had no rows, so a message that
				// is not found is only logged.
				if (convtype<0) {
					Log.e(TAG, "=======convtype error=========");
					break;
				}
				
				boolean isRobot = convtype==3;
				
				// Rows in convtype 3 threads are marked failed without a failure notification.
				if (isRobot) {
					Log.e(TAG, "======fail=convtype robot=========");
					values.put("boxid", 5);
					values.put("error_code", netMessage.nErrorCode); 
					try{
						context.getContentResolver().update(messageUri, values, null, null);
					} catch (Exception e) {
						Log.e(TAG, "[HandleStateChangedNetmsg:MessageState.STATE_FAIL] update error! e="+e);
					}	
					break;
				}
				
				// Other threads first get a failure notification built from the stored address,
				// body, thread and send date, and then the same boxid and error_code update.
				MessageNotifyForFree.NotificationInfo info = MessageNotifyForFree.getNewMessageNotificationInfo(context, sAddress, sMessage, iThreadId, sendtime);
				MessageNotifyForFree.showMessageFailFication(context, info);	
				
				values.put("boxid", 5);
				values.put("error_code", netMessage.nErrorCode); 
				try{
					context.getContentResolver().update(messageUri, values, null, null);
				}catch (Exception e) {
					Log.e(TAG, "[HandleStateChangedNetmsg:MessageState.STATE_FAIL] update error! e="+e);
				}
			}
			break;
		}
		case 0:{
			// Success writes only boxid 2, so any stored error_code is kept.
			values.put("boxid", 2);
			try{
				context.getContentResolver().update(messageUri, values, null, null);
			}catch (Exception e) {
				Log.e(TAG, "[HandleStateChangedNetmsg:MessageState.STATE_SUCCESS] update error! e="+e);
			}
			break;
		}
		case 3: 
		case 2:{
			break;
		}
		default:
			Log.e(TAG, "[HandleStateChangedNetmsg] Unknow nMessageState="+
					getMessageStateStr(netMessage.nMessageState));
		}
	}
	
	
	
	/**
	 * 消息状态变量
	 */
	private static String getMessageStateStr(int nMessageState){
		// Names are used only in log output, and any value outside 0 to 3 logs as UNKNOW.
		switch(nMessageState){
			case 0: return "STATE_SUCCESS";
			case 1: return "STATE_FAIL";
			case 2: return "STATE_SEND";
			case 3: return "STATE_WAIT";
			default: return "UNKNOW";
		}
	}	
	
	
	//@Description:receive and store an advertisement message
	public static void HandleReceivedAdvMsg(Context context,PacketMessage netMessage){
		Log.i(TAG, "[HandleReceivedAdvMsg] nMessageType="+netMessage.nMessageType+
				", lAccount="+netMessage.lAccount+
				", strText="+netMessage.strText+
				", strAdvertisementUrl="+netMessage.strAdvertisementUrl+
				", strAdvertisementHtml="+netMessage.strAdvertisementHtml);
		ContentValues values = new ContentValues();
		// The account is stored as text and the URL goes into adv_content. strAdvertisementHtml is
		// only logged. adv_time is the local receive time, not the message time.
		values.put("adv_account_id",String.valueOf(netMessage.lAccount));
		values.put("adv_title", netMessage.strText);
		values.put("adv_type", netMessage.nMessageType);
		values.put("adv_content", netMessage.strAdvertisementUrl);
		values.put("adv_time", System.currentTimeMillis());
		values.put("adv_read", 0);
		try{
			// Insert failures are logged and swallowed, so the caller never learns of them.
			Uri advUri = context.getContentResolver().insert(NetmsgDB.NETMSG_ADV_URI, values);
			Log.i(TAG, "[HandleReceivedAdvMsg] insert a new adv, uri="+advUri);
		}catch (Exception e) {
			Log.e(TAG,"[HandleReceivedAdvMsg] insert a new adv error, e="+e);
		}
	}
	
	
	
	public static void HandleReceivedPacketMessage(Context context,PacketMessage netMessage){
		Log.i(TAG, "[HandleReceivedPacketMessage] nMessageType="+netMessage.nMessageType+
				", lAccount="+netMessage.lAccount+
				", strPhoneNumber="+netMessage.strPhoneNumber+
				", strMessageID="+netMessage.strMessageID+
				", strText="+netMessage.strText+
				", strAttachmentUrl="+netMessage.strAttachmentUrl+
				", strPictureUrl="+netMessage.strPictureUrl+
				", strSmallPictureUrl="+netMessage.strSmallPictureUrl+
				", strVideoUrl="+netMessage.strVideoUrl+
				", nVoiceTime="+netMessage.nVoiceTime+
				", strExpressionUrl="+netMessage.strExpressionUrl+
				", lMessageTime="+netMessage.lMessageTime+
				", strVoiceUrl="+netMessage.strVoiceUrl);
		// Only the last branch stores a regular message that then updates the new-message
		// indicator.
		if (netMessage.nMessageType==5) {
			HandleReceivedAdvMsg(context,netMessage);
		} else if(netMessage.nMessageType==11){
			HandleReceivedRobotMsg(context,netMessage); 
		}else{
			WorkingGroupMessage.MesObj mo = new WorkingGroupMessage.MesObj();
			mo.setType(netMessage.nMessageType)
					.setBox(1)
					.fillMms(context, netMessage);
			String addStr;
			// With no phone number and an account of 0 or more, the address is the temp-account
			// prefix plus the account, so account 42 gives the prefix followed by "42". With
			// account -1, the empty or null number is kept.
			if (TextUtils.isEmpty(netMessage.strPhoneNumber) && netMessage.lAccount > -1) {
				addStr = DialerApplication.getApplication()
						.getString(R.string.msg_prefix_temp_account)
						+ String.valueOf(netMessage.lAccount);
			} else {
				addStr = netMessage.strPhoneNumber;
			}
			mo.setAdd(addStr);
			HandleReceivedNetmsg(context, mo);
		}
	}
	
	

	
	private static void HandleReceivedRobotMsg(Context context,PacketMessage netMessage){
		WorkingGroupMessage.MesObj mo = new WorkingGroupMessage.MesObj();
		mo.setType(netMessage.nMessageType)
				.setBox(1)
				.fillMms(context, netMessage);
		// mark1 is non-empty here, so InsertNetmsg stores it in the row.
		mo.mark1 = "text";
		String addr;
		if (TextUtils.isEmpty(netMessage.strPhoneNumber) && netMessage.lAccount > -1) {
			addr = DialerApplication.getApplication()
					.getString(R.string.msg_prefix_temp_account)
					+ String.valueOf(netMessage.lAccount);
		} else {
			addr = netMessage.strPhoneNumber;
		}
						

		// Any address other than "888" is only logged, and the message is stored either way.
		if (!addr.equals("888")) {
			Log.e(TAG, "====address==="+addr);
		}
		
		mo.setAdd(addr);
		Log.d(TAG, "====robot==mo======="+mo);
		// Robot messages are inserted as already read and seen, and never reach the new-message
		// indicator.
		InsertNetmsg(context, mo,true);
	}	
		
	
	private static void HandleReceivedNetmsg(Context context,WorkingGroupMessage.MesObj mo){
		Log.d(TAG, "======mo======="+mo);
		long threadId = InsertNetmsg(context, mo,false);
		// threadId is 0 when the insert failed, and then no indicator update is made.
		if(threadId>0){
			Log.i(TAG, "[HandleReceivedNetmsg] start notification, threadId="+threadId);
			MessageNotifyForFree.blockingUpdateNewMessageIndicator(context,threadId,false);
		}
	}	
	
	//@Description:insert a net-message to mms database
	private static long InsertNetmsg(Context context,WorkingGroupMessage.MesObj  mo, boolean isrobot){
		ContentValues values = new ContentValues();
		if (isrobot) {
			values.put("read", 1);  
			values.put("seen", 1); 
		} else {
			values.put("read", 0);  
			values.put("seen", 0); 
		}
		
		// date is the local insert time, while date_sent carries the time taken from the MesObj.
		values.put("date", System.currentTimeMillis());
		values.put("date_sent", mo.getDate()); 
		values.put("error_code", mo.getErrorCode());
		values.put("body", mo.getBody());
		String addr = mo.getAddr();
		values.put("address", addr);
		values.put("boxid", mo.getBox());
		values.put("type", mo.type);

		if (!TextUtils.isEmpty(mo.mark1)) {
			values.put("mark1", mo.mark1);
		}
		
		// Type 7 stores an emoji origin URL. Type 1 stores origin and thumbnail. Type 2 adds
		// SOUND_UNREAD in emojitype. Type 0 adds no columns. Any other type is logged but still
		// inserted.
		if (mo.type==7) {
			String fileName = mo.orig;
			// Names ending in "gif", in any case, get emojitype 2, all others get 1.
			if (fileName.toLowerCase(Locale.ROOT).endsWith("gif")) {
				values.put("emojitype", 2);
			} else {
				values.put("emojitype", 1);
			}
			values.put("originurl", mo.orig);
		}
		else if (mo.type==1) {
			values.put("originurl", mo.orig);
			values.put("thumbnailurl", mo.nail);
		} else if (mo.type==2) {
			values.put("originurl", mo.orig);
			// String concatenation stores the text "null" when nail is null.
			values.put("thumbnailurl", ""+mo.nail);
			values.put("emojitype", QThread.MessageSQL.SOUND_UNREAD);
		} else if (mo.type==0) {
			
		} else {
			Log.e(TAG, "motype error");			
		}
		
		// Both branches only tag the row with a thread and convtype when getOrCreateThreadId
		// returns a positive id. Otherwise the row is inserted without them.
		long threadId = 0;
		if (isrobot) { 
			int convtype = 3;
			threadId = Group.getOrCreateThreadId(context, addr,convtype,null);
			if (threadId>0) {
				values.put("thread_id", threadId);
				values.put("convtype", convtype);
			}				
		} else {
			threadId = Group.getOrCreateThreadId(context, addr,0,null);
			if (threadId>0) {
				values.put("thread_id", threadId);
				values.put("convtype", 0);
			}		
		}

		Log.i(TAG, "[InsertNetmsg] the related thread of the netmsg, threadId="+threadId);
		ContentResolver contentResolver = context.getContentResolver();	
		// An insert failure is logged and 0 is returned, so nothing is trimmed and no one is notified.
		try{
			// Rows go to the inbox URI whatever the boxid set from the MesObj is.
			Uri insertedUri = SqliteWrapper.insert(context, contentResolver,
						QThread.MessageSQL.CONTENT_URI_INBOX, values);
			Log.i(TAG, "[InsertNetmsg] after insert netmsg, insertedUri="+insertedUri.toString());
		}catch (Exception e) {
			Log.e(TAG, "[InsertNetmsg] insert error, e="+e);
			return 0;
		}
		
		// After a successful insert with a known thread, GroupRecycler deletes old messages of
		// that thread before the id is returned.
		if(threadId>0)
			GroupRecycler.getInstance().deleteOldMessagesByThreadId(context, threadId);
		return threadId;
	}
	
	/**
	 * Writes the original file path, plus the thumbnail path when it is non-empty, onto row msgid.
	 * An update count other than 1 is only left unlogged, and exceptions are logged rather than
	 * thrown.
	 */
	public static void HandleDownloadComplete(Context context,int msgid,String threadimgPath,String origPicPath){	
		int isthumb=0;
		Cursor cursor = null;
		try{
			String selection;
			String[] selectionArgs;
			Log.d(TAG, "[HandleDownloadComplete]  origPicPath="+origPicPath);
			ContentValues values = new ContentValues();
			values.put("originurl", origPicPath);
			if (!TextUtils.isEmpty(threadimgPath))
				values.put("thumbnailurl", threadimgPath);		
			Uri uri = ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, msgid);
			selection = null;
			selectionArgs = null;
			if (context.getContentResolver().update(uri, values, selection, selectionArgs) == 1) {
				Log.i(TAG, "[HandleDownloadComplete] update new path(subject) success");
			}   		
		}catch (Exception e) {
			Log.e(TAG, "[HandleDownloadComplete] error, e="+e);
		} finally {
			if (isthumb!=0) {
				cursor.close();
			}
		}
	}
}
