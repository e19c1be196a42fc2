package com.galtedex.coshipdialer.group.mms;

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
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;

import java.util.Locale;

/**
 * Stores received group messages, applies send-state reports to outgoing rows, and records the
 * local paths of downloaded resources.
 */
public class NetMessageReceiverForGroup { 
	private final static String TAG=NetMessageReceiverForGroup.class.getSimpleName();
    /**
     * Written to convtype on every inserted row.
     */
    private static final int CONTYPE_MMSCHAT = 2; // MultiMedia Message IM chats
    
    /**
     * strMessageID must be a decimal local row id. Otherwise Integer.valueOf throws
     * NumberFormatException before any update.
     */
    public static void HandleStateChangedNetmsg(Context context,PacketMessageState packetMessageState){
    	  Log.i(TAG,"[HandleStateChangedNetmsg] strMessageID="+packetMessageState.strMessageID+", nMessageState="+getMessageStateStr(packetMessageState.nMessageState)
    		  +", nErrorCode="+packetMessageState.nErrorCode+", nMessagePercent="+packetMessageState.nMessagePercent);    
    	  ContentValues values = new ContentValues();
    	  int localmsgid = Integer.valueOf(packetMessageState.strMessageID).intValue();
    	  final Uri uri=ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI,localmsgid);
    	  switch (packetMessageState.nMessageState) {
          // Success moves the row to box 2. An update error is only logged.
          case 0: // STATE_SUCCESS
        	  values.put("boxid",2);
        	  try{
              	context.getContentResolver().update(uri, values, null, null);  
             }catch(Exception e){
               	  Log.e(TAG, "[HandleStateChangedNetmsg:MessageState.STATE_SUCCESS] update error! e=" + e);
            }
              break;
          // Failure reads the row to build a notice, then moves it to box 5 with the error code.
          case 1: // STATE_FAIL
        	  Cursor cursor =context.getContentResolver().query(uri, null, null, null, null);
        	  String address = null;
        	  String subject = null;
        	  int threadID = 0;
        	  long date = 0;
        	  // If more than one row comes back, the last one read supplies the values.
        	  while (cursor.moveToNext()) {
        	 address= cursor.getString(cursor.getColumnIndex("address"));
        	   subject=cursor.getString(cursor.getColumnIndex("body"));
        	   threadID=cursor.getInt(cursor.getColumnIndex("thread_id"));
        	   date=cursor.getLong(cursor.getColumnIndex("date"));
              }
        	  cursor.close();
			 // The notice is posted before the box update, so it appears even if that update
			 // fails.
			 MessageNotify.NotificationInfo info = MessageNotify.getNewMessageNotificationInfo(context, address, subject, threadID, date);
 		      MessageNotify.showMessageFailFication(context,info);
        	  values.put("boxid", 5);
        	  values.put("error_code",packetMessageState.nErrorCode);
        	  try{
                  	context.getContentResolver().update(uri, values, null, null);  
             }catch(Exception e){
               	  Log.e(TAG, "[HandleStateChangedNetmsg:MessageState.STATE_FAIL] update error! e=" + e);
            } 
              break;
          // The send and wait states leave the row unchanged.
          case 2: // STATE_SEND
              break;
          case 3: // STATE_WAIT
        	  break;
          default:
        	  Log.e(TAG,"[HandleStateChangedNetmsg] Unknow nMessageState="+getMessageStateStr(packetMessageState.nMessageState)); 
        	  break;
    	  }
    }
    
    /**
     * Names the state codes for log output only. Any other code maps to "UNKNOW".
     */
    private static String getMessageStateStr(int state){
    	String str="";
    	 switch (state) {
         case 0: 
        	  str="STATE_SUCCESS";
        	  break;
         case 1:
        	  str= "STATE_FAIL";
        	  break;
          case 2: 
         	  str="STATE_SEND";
        	  break;
          case 3:  
        	  str= "STATE_WAIT";
        	  break;
          default:
        	  str="UNKNOW"; 
    	 }
    	 return str;
    }
    
    /**
     * Turns a received packet into a box-1 message object, sets its address, and stores it.
     */
    public static void HandleReceivedPacketMessage(Context context,PacketMessage packetMessage){
    	Log.i(TAG,"[HandleReceivedPacketMessage] nMessageType="+packetMessage.nMessageType+", lAccount="+packetMessage.lAccount+", strPhoneNumber="+packetMessage.strPhoneNumber+", strMessageID="+packetMessage.strMessageID
    			+", strText="+packetMessage.strText+", strAttachmentUrl="+packetMessage.strAttachmentUrl+", strPictureUrl="+packetMessage.strPictureUrl
    			+", strSmallPictureUrl="+packetMessage.strSmallPictureUrl+", strVideoUrl="+packetMessage.strVideoUrl+", nVoiceTime="+packetMessage.nVoiceTime+", strExpressionUrl="+packetMessage.strExpressionUrl
    			+", lMessageTime="+packetMessage.lMessageTime+", strVoiceUrl="+packetMessage.strVoiceUrl);
    	
    	WorkingGroupMessage.MesObj mo = new WorkingGroupMessage.MesObj();
    	mo.setType(packetMessage.nMessageType).setBox(1).fillMms(context, packetMessage);
    	String num=null;
	   	 // With no phone number and an account of 0 or more, the address is the temporary-account
	   	 // prefix followed by the account number. For example, account 42 gives the prefix then
	   	 // "42".
	   	 if( TextUtils.isEmpty(packetMessage.strPhoneNumber) && packetMessage.lAccount>-1){//网讯用户
	   		 num=DialerApplication.getApplication().getString(R.string.msg_prefix_temp_account)+String.valueOf(packetMessage.lAccount);
	   	 }else{
	  	 num=packetMessage.strPhoneNumber;
	    }
	   	mo.setAdd(num);
    	HandleReceivedNetmsg(context,mo);
    }
    
    /**
     * 处理接受的网讯组消息
     */
    private static void HandleReceivedNetmsg(Context context,WorkingGroupMessage.MesObj mo) { 
        // qunid is forced to 1, so threadID is always 1 and the notification is refreshed after
        // every insert.
        mo.qunid=1;
        long threadID = mo.qunid;
        Log.d(TAG,"======mo======="+mo);
        InsertNetmsg(context,mo); 
        if(threadID>0){
        	Log.i(TAG,"[HandleReceivedNetmsg] start notification, threadId="+threadID);
       	    // Runs the query on the calling thread.
       	    MessageNotify.blockingUpdateNewMessageIndicator(context, threadID, false);
        }
    }  
     
    /**
     * Inserts the message as unread and unseen in the inbox. Always returns 0, even when the
     * insert fails.
     */
    private static long InsertNetmsg(Context context,WorkingGroupMessage.MesObj mo) {// insertsms
        ContentValues values = new ContentValues();
        values.put("read", 0);
        values.put("seen", 0);
        // Local arrival time. It drives "date desc" ordering and the notification time; the
        // sender's time goes to date_sent.
        values.put("date", System.currentTimeMillis());
        values.put("date_sent", mo.getDate());
        values.put("error_code", mo.getErrorCode());
        values.put("body", mo.getBody());  
        final String address = mo.getAddr();
        values.put("address", address);
        values.put("thread_id", mo.getThid());
        values.put("convtype", CONTYPE_MMSCHAT);
        values.put("boxid", mo.getBox());
        values.put("type",mo.type); 
        
        // Type 7 needs a non-null orig. A URL ending in "gif", in any case, stores emojitype 2;
        // anything else stores 1.
        if(mo.type==7){
            if(mo.orig.toLowerCase(Locale.ROOT).endsWith("gif")){
                values.put("emojitype",2);
            }else{
                values.put("emojitype",1);
            }
            values.put("originurl",mo.orig);  
        }
        else if(mo.type==1){
        	values.put("originurl",mo.orig);
            values.put("thumbnailurl",mo.nail);    
       }else if(mo.type==2){
        	values.put("originurl",mo.orig);
         	// The string concatenation stores a null nail as the text "null".
         	values.put("thumbnailurl",""+mo.nail); 
       }else 	if(mo.type!=0)
        	Log.e(TAG, "motype error");
        ContentResolver resolver = context.getContentResolver();
        Uri insertedUri=null;
        try {     
        	// An insert failure is only logged; the deletion step below still runs.
        	insertedUri=SqliteWrapper.insert(context, resolver, QThread.MessageSQL.CONTENT_URI_INBOX, values);
            Log.i(TAG,"[InsertNetmsg] after insert netmsg, insertedUri="+insertedUri.toString());
        }catch(Exception e){
        	Log.e(TAG, "[InsertNetmsg] insert error, e="+e);
        }  
        /**增加删除本地消息的逻辑*/ 
        long threadId=mo.getThid();
        // Runs after each insert and is skipped for thread ids of 0 or below.
        if(threadId>0){   
        	GroupRecycler.getInstance().deleteOldMessagesByThreadId(context, threadId);
        }
        return 0;
    }  
     
    /**
     * Handle download resource complete
     * 
     * @param msgid 消息id
     * @param thumbnailPath 缩略图地址
     * @param origPicPath 原图地址
     */
    public static void HandleDownloadComplete(Context context,final int msgid,String thumbnailPath,String origPicPath){
    	Cursor cursor=null;
		try {
			Log.d(TAG, "[HandleDownloadComplete]  origPicPath="+origPicPath);
        	ContentValues values = new ContentValues();
        	values.put("originurl", origPicPath);
        	if(!TextUtils.isEmpty(thumbnailPath)){
        		  values.put("thumbnailurl", thumbnailPath);
        	}
        	Uri uri = ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, msgid);
        	String where = null;
        	String[] wherearg = null;
        	// Success is logged only when exactly one row changed.
        	if (context.getContentResolver().update(uri, values, where, wherearg) == 1) {
        		Log.i(TAG, "[HandleDownloadComplete] update new path(subject) success");
        	}
		}catch (Exception e) {
			Log.e(TAG, "[HandleDownloadComplete] error, e="+e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}  
    }
}
