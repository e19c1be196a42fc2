/*
 * Sends outgoing net messages. Each message is first written as an outbox row in the SMS provider,
 * and that row's _id becomes the message ID passed to NetUtils.sendMessage, so later state reports
 * can find the row. A NetmsgSender holds one message for one or more destinations; its constructor
 * splits the pipe-separated media path into thumbnail and original paths, and sendMessage then
 * inserts and sends once per destination. SendNetmsgNoUI sends an already-built PacketMessage,
 * either on the calling thread or on a new one, and finds or creates its thread when none is
 * given.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.utils.NetUtils;

public class NetmsgSender implements MessageSender {
   
    private static final String TAG = "NetmsgSender";
    
    private Context mContext;
    private int mType;
    private String mMediaPath;
    /**
     * Second field of the media path; for voice messages (type 2) Send parses it as the voice
     * time.
     */
    private String mthumbnailPath;
    /**
     * Third field of the media path, copied into every URL field of the outgoing packet.
     */
    private String mOriginalPath;
    private String mMessageText;
    private long mThreadId;
    /**
     * Taken once in the constructor, so every destination's row gets the same date.
     */
    private long mSendTime;
    /**
     * When true, Send switches the packet to type 8 and appends the SMS-center prefix and the
     * signature to its text.
     */
    private boolean mSendToSmsPlatform;

    // Message sending stuff
    protected int mNumberOfDests;
    /**
     * Private copy of the destinations; sendMessage overwrites each entry with its normalized
     * form.
     */
    private String[] mDests;

    public NetmsgSender(Context context, String[] dests, int messageType, String messageText, String path, long threadId, boolean sendToSmsPlatform) {

    	mContext = context;
    	mType = messageType;
        mMediaPath = path;
        mMessageText = messageText;
        mThreadId = threadId;
        mSendToSmsPlatform = sendToSmsPlatform;
        
        // A null dests gives zero destinations, which makes sendMessage return false.
        if (dests != null) {
            mNumberOfDests = dests.length;
            mDests = new String[mNumberOfDests];
            // Copying the array keeps the caller's later changes to it from reaching this sender.
            System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
        } else {
        	mNumberOfDests = 0;
            mDests = null;
        }
        
        mSendTime = System.currentTimeMillis();
        
        // text message
        if(mType == 0)
        {
        	// A text message ignores the given path and uses the subject generated for type 0 with
        	// no URLs.
        	mMediaPath = MmsModule.CommonMethods.GenerateSubject(0, null, null);
        }
        
        // mthumbnailPath and mOriginalPath are set here
        ParseMediaPath();
    }
    
    /**
     * Splits on a literal pipe, since the regex [|] matches only that character, and skips field
     * 0. "a|t|o" gives thumbnail t and original o, while "a|t" gives thumbnail t only. "a|t|" also
     * has two fields, because split drops trailing empty strings. Any other count sets both to
     * null, and an empty path leaves both null.
     */
    private void ParseMediaPath()
    {
    	Log.i(TAG, "[ParseMediaPath] mMediaPath="+mMediaPath);
    	
    	if(!TextUtils.isEmpty(mMediaPath))
    	{
    		String[] str = mMediaPath.split("[|]");
    		
    		// xx|xx|xx
    		if(str.length==3)
    		{
    			mthumbnailPath = str[1];
    			mOriginalPath = str[2];
    		}
    		// xx|xx
    		else if(str.length==2)
    		{
    			mthumbnailPath = str[1];
    			mOriginalPath = null;
    		}
    		else
    		{
    			mthumbnailPath = null;
    			mOriginalPath = null;
    		}
    	}
    }

    
    /**
     * Recipients are fixed by the constructor; this method changes nothing.
     */
    public void setRecipients(String recipients) {
    	
    }

    /**
     * Returns false without touching the provider when a text message has no text, a media message
     * has no path, or there are no destinations. token is not read. An insert failure returns
     * false at once, and destinations handled before it stay sent.
     */
    public boolean sendMessage(long token) throws MmsException {
    	
    	if ((((mType == 0) && (TextUtils.isEmpty(mMessageText)))
    	 || ((mType != 0) && (TextUtils.isEmpty(mMediaPath)))
    	 || (mNumberOfDests==0)))
    	{
    		return false;
    	}
    	
        for (int i = 0; i < mNumberOfDests ; i++) {

        		ContentValues values = new ContentValues();
        		// stripSeparators removes formatting such as spaces and dashes;
        		// verifySingleRecipient may then replace the number it is given.
        		mDests[i] = PhoneNumberUtils.stripSeparators(mDests[i]);
    			mDests[i] = Conversation.verifySingleRecipient(mContext, mThreadId, mDests[i]);
        		values.put("address", mDests[i]);				
        		values.put("date", mSendTime);
        		values.put("subject", mMediaPath);
    			String body = mContext.getString(R.string.msg_free_prefix) + MmsModule.CommonMethods.GenerateMessageBodyByType(mContext,mType,mMessageText);
    			values.put("body", body);
        		values.put("thread_id", mThreadId);		
                // Outgoing rows start read and seen, so they never count as new messages.
                values.put("status", -1);
                values.put("error_code", 0);
                values.put("read", 1);
                values.put("seen", 1);
                values.put("protocol", "netmsg");
                values.put("service_center", "galtedex@vcall");
                long msgID = -1L;
        		try {
        		        Uri uri = mContext.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI,values);
        				// This _id is the strMessageID that HandleStateChangedNetmsg later uses to
        				// find and update this row.
        				msgID = ContentUris.parseId(uri);
        				System.out.println("msgID="+msgID);	
        		 }
        		  catch (Exception e) {
        			Log.e(TAG,"Exception",e);
        			return false;
        	}
        		Send(msgID, mDests[i]);
        }
        return true;
    }
    
    /**
     * Builds and sends the packet for one destination. The original path goes into every URL field
     * whatever the type, and a non-zero result from NetUtils marks the row as failed.
     */
    private void Send(long messageID, String address)
    {	
		
	       	PacketMessage message = new PacketMessage();
	        
	        message.nMessageType = mType;
	        message.strText = mMessageText;
	        message.strMessageID = "" + messageID;
	        message.strSmallPictureUrl = mthumbnailPath;
	        String mOriginalPath1 = mOriginalPath;
	        message.strExpressionUrl=mOriginalPath1;
	        message.strAttachmentUrl=mOriginalPath1;
	        message.strVoiceUrl=mOriginalPath1;
	        message.strVideoUrl=mOriginalPath1;
	        message.strPictureUrl=mOriginalPath1;
	        
	        // Voice time is saved in thumbnail path
	        if(message.nMessageType == 2)
	        {
	        	// The thumbnail field holds the voice time as a decimal string, e.g. "12" gives
	        	// 12.
	        	message.nVoiceTime = Integer.valueOf(mthumbnailPath);
	        }
	        
	        String prex = mContext.getString(R.string.msg_prefix_temp_account);
	        // 判断address是不是tempAccountID
	        if(address.startsWith(prex))
	        {
	        	message.lAccount = Long.valueOf(address.substring(prex.length()));
	        	message.strPhoneNumber = null;
	        }
	        else
	        {
	        	message.lAccount = -1;
	        	message.strPhoneNumber = address;
	        }
	        
	        if(mSendToSmsPlatform)
	        {
	        	// text sent through the sms center
	        	message.nMessageType = 8;
	        	message.strText += DialerApplication.getApplication().getString(R.string.mms_sendtosmscenter_prefix) + MmsConfig.getSmsSignature();
	        	Log.i(TAG, "send to sms-center, msg=" + message.strText);
	        }
	        
	        Log.i(TAG, "[Send] strMessageID=" + message.strMessageID + ", nMessageType=" + message.nMessageType + 
	        		", lAccount=" + message.lAccount +
	        		", strText=" + message.strText +
	        		", strSmallPictureUrl=" + message.strSmallPictureUrl +
	        		", nVoiceTime=" + message.nVoiceTime + 
	        		", strPictureUrl=strVideoUrl=strVoiceUrl=strAttachmentUrl=strExpressionUrl" + mOriginalPath
	        		);
	        
	        boolean isSendSuccess = true;
	        
	        // A return of 0 from NetUtils.sendMessage counts as success; anything else leads to
	        // the update below.
	        isSendSuccess = (NetUtils.sendMessage(message)==0);
		
			if(!isSendSuccess)
    		{
	    		//失败时，往消息库追加“发送失败” 
	    		Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageID);
	    		ContentValues values = new ContentValues();
	    		// Type 5 marks the row as failed; no error code is stored here.
	    		values.put("type", 5);
	    		try {
					mContext.getContentResolver().update(uri, values, null, null);
					}
					catch (Exception e)
				 {
						Log.e(TAG, "[sendmsg:MessageState.STATE_FAIL] update error! e=" + e);
		        }
    		}
    }
    
    public static void SendNetmsgNoUI(final PacketMessage message, final long tthreadid, boolean bn)
    {
    	// bn true sends on the caller's thread; false starts a new thread and returns at once.
    	if(bn)
    	{
    		SendNetmsgNoUI_in(message,tthreadid);
    	}
    	else
    	{
    		final long th = tthreadid;
    		new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				SendNetmsgNoUI_in(message,th);
    			}
    		}).start();
    	}
    }
    
    /**
     * Inserts an outbox row for a prepared message, writes the row's _id into strMessageID, and
     * then sends it. If the insert throws, the message is still sent with the ID it already had.
     */
    private static void SendNetmsgNoUI_in(PacketMessage message, long thread)
    {
    	Log.i(TAG, "[SendNoUI] strMessageID=" + message.strMessageID + ", nMessageType=" + message.nMessageType + ", lAccount=" + message.lAccount + 
        		", strText=" + message.strText +
        		", strSmallPictureUrl=" + message.strSmallPictureUrl +
        		", strPictureUrl=" + message.strPictureUrl +
        		", strVideoUrl=" + message.strVideoUrl +
        		", strVoiceUrl=" + message.strVoiceUrl +
        		", nVoiceTime=" + message.nVoiceTime + 
        		", strAttachmentUrl=" + message.strAttachmentUrl +
        		", thread=" + thread  +
        		", strExpressionUrl=" + message.strExpressionUrl
        		);
    	
    	Context context = DialerApplication.getApplication().getApplicationContext();
    	
    	// insert into outbox
    	Uri uri = null;
    	ContentValues values = new ContentValues();
		
    	String strAddress =  "";
//		テンポラリアカウントの場合
		if(TextUtils.isEmpty(message.strPhoneNumber))
		{
			strAddress = context.getString(R.string.msg_prefix_temp_account) + String.valueOf(message.lAccount);
		}
		else
		{
			strAddress = message.strPhoneNumber;
		}
    	
    	values.put("address", strAddress);
    	String comPath=MmsModule.CommonMethods.GenerateSubject(message);
    	values.put("subject", comPath);
    	values.put("date", System.currentTimeMillis());
		String body = context.getString(R.string.msg_free_prefix) + MmsModule.CommonMethods.GenerateMessageBodyByType(context,message.nMessageType,message.strText);
		values.put("body", body);
    	
    	long threadid = thread;
    	
    	// A non-positive thread is looked up or created from the address; if the result is still
    	// not positive, thread_id is left unset.
    	if(threadid<=0)
    	{
    		threadid = Conversation.getOrCreateThreadId(context, strAddress);
    		Log.i(TAG, "[SendNoUI] get thread id for message, threadid=" + threadid);
    	}
    	
    	if (threadid > 0L)
        {
            values.put("thread_id", threadid);
        }
    	
    	values.put("status", -1);
        values.put("error_code", 0);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("protocol", "netmsg");
        values.put("service_center", "galtedex@vcall");
        
    	try{
			uri = context.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI,values);
			message.strMessageID = String.valueOf(ContentUris.parseId(uri));
			Log.i(TAG, "[SendNoUI] insert message, strMessageID=" + message.strMessageID);
		}
		catch (Exception e)
		{
			Log.e(TAG, "[SendNoUI] insert exception, e=" + e);
		}

	    NetUtils.sendMessage(message);
			
    }
}
