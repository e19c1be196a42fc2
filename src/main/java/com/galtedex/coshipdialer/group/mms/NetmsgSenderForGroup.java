/*
 * Stores one outgoing group message in the outbox and then sends a copy of it to each group member
 * over the network. The second constructor takes the context, the member list, the thread id and a
 * MesObj built by WorkingGroupMessage. sendMessage inserts a single row from the MesObj fields,
 * and the id of that row becomes the message id of every per-member packet that Send builds. When
 * a send returns a nonzero result, Send moves that shared row to box 5, so one failing member
 * changes the row for the whole group.
 */
package com.galtedex.coshipdialer.group.mms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.LogD;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.MessageSender;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.util.Locale;

public class NetmsgSenderForGroup implements MessageSender 
{
	private static final String TAG = NetmsgSenderForGroup.class.getSimpleName();
	private Context mContext;

	private WorkingGroupMessage.MesObj mo;
	private String[] mDests;
	private static final int CONTYPE_MMSCHAT = 2;
	/**
	 * Taken when the sender is built, so the stored date is the construction time, not the time
	 * sendMessage runs.
	 */
	private long  mSendTime;

	private long mThreadId;

	public NetmsgSenderForGroup(Context context, String[] dests, int type, String msgText, String imgUri, long threadId,
			boolean bSendToSmsPlatform) {

		// This constructor keeps none of its arguments; it sets only the send time.
		mSendTime = System.currentTimeMillis();
    
	}

	public NetmsgSenderForGroup(Context ctx, String[] dests, long threadId, WorkingGroupMessage.MesObj tmo) {
		mContext = ctx;
		mo = tmo;
		mThreadId= threadId;
		// The group's members: the message goes to each of them.
		mDests = dests;
		mSendTime= System.currentTimeMillis();
	}

	@Override
	public boolean sendMessage(long token) throws MmsException {
		long msgID = 0;
		boolean bRet = true;
		ContentValues values = new ContentValues();

		values.put("address", mo.address);
		values.put("date", mSendTime);
		values.put("thread_id", mThreadId);
		values.put("convtype", CONTYPE_MMSCHAT);
		values.put("boxid", 4);
		values.put("error_code", 0);
		values.put("seen", 1);
		values.put("type", mo.type);
		values.put("body", mo.msgText);
		// Emoji messages take their stored format from the file suffix: an original ending in
		// "gif", in any case, is stored as GIF, anything else as PNG.
		if (mo.type == 7) {
			// This runs outside the try, so a null original path throws out of sendMessage;
			// WorkingGroupMessage.isPrepare requires a non-empty path for type 7.
			if (mo.orig.toLowerCase(Locale.ROOT).endsWith("gif")) {
				values.put("emojitype", QThread.MessageSQL.EMO_GIF);
			} else {
				values.put("emojitype", QThread.MessageSQL.EMO_PNG);
			}
			values.put("originurl", mo.orig);
		} else if (mo.type == 1) {
			values.put("originurl", mo.orig);
			values.put("thumbnailurl", mo.nail);

		} else if (mo.type == 2) {
			values.put("originurl", mo.orig);
			values.put("thumbnailurl", mo.nail);
		}
		// If insert returns null, parseId throws, and the catch returns false before any member is
		// sent to.
		try {
			Uri uri = mContext.getContentResolver().insert(
					QThread.MessageSQL.CONTENT_URI_OUTBOX, values);

			msgID = ContentUris.parseId(uri);
			System.out.println("msgID=" + msgID);

		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			return false;
		}

		// Each member gets its own packet with the same message id; an empty member array leaves
		// the row inserted but sends nothing.
		for (String dest : mDests) {
			Send(msgID, dest);
		}
		// Returns true whenever the row was inserted, whatever the per-member send results were.
		return bRet;
	}

	private void Send(long msgID, String dest) {
		Log.d(TAG, "==Send====" + msgID + "====" + dest);
		Log.d(TAG, "==Send========" + mo);

		PacketMessage msg = new PacketMessage();
		msg.nMessageType = mo.type;
		msg.strText = mo.msgText;
		// The packet id is the outbox row id as decimal text, so row 42 gives "42".
		msg.strMessageID = "" + msgID;
		msg.strSmallPictureUrl = mo.nail;
		// One original path fills all five URL fields, so the receiver finds it in whichever field
		// its type reads.
		msg.strExpressionUrl = msg.strAttachmentUrl = msg.strVoiceUrl  = msg.strVideoUrl = msg.strPictureUrl = mo.orig;
		// for voice messages the thumbnail field carries the duration
		if (msg.nMessageType == 2) {
			// A non-numeric thumbnail throws NumberFormatException here, which leaves sendMessage
			// and skips the remaining members.
			msg.nVoiceTime = Integer.valueOf( mo.nail);
		}

		// A member that starts with this resource prefix is sent by account number, parsed from
		// the text after the prefix; any other member goes by phone number, with account -1.
		String prex = mContext.getString(R.string.msg_prefix_temp_account);
		if (dest.startsWith(prex)) {
			msg.lAccount = Long.valueOf(dest.substring(prex.length()));
			msg.strPhoneNumber = null;
		} else {
			msg.lAccount = -1L;
			msg.strPhoneNumber = dest;
		}

		if (LogD.DEBUG_NETMSGSENDER) {
			Log.i(TAG, "[Send] strMessageID="+msg.strMessageID+", nMessageType="+msg.nMessageType
					+", lAccount="+msg.lAccount+", strText="+msg.strText 
					+", strSmallPictureUrl=" + msg.strSmallPictureUrl 
					+ ", nVoiceTime=" + msg.nVoiceTime
					+ ", strPictureUrl=strVideoUrl=strVoiceUrl=strAttachmentUrl=strExpressionUrl"+mo.orig);
		}

		// Any nonzero result marks the stored row as box 5; if that update fails, the error is
		// only logged.
		if ( NetUtils.sendMessage(msg) != 0) {
			Uri uri = ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, msgID);

			ContentValues values = new ContentValues();
			values.put("boxid", 5);

			try
			{
			mContext.getContentResolver().update(uri, values, null/* where */,
					null/* args */);
			} catch(Exception e)
			{
				Log.e(TAG,
						"[sendmsg:MessageState.STATE_FAIL] update error! e="+e);
			}
		}
	}

	/**
	 * Recipients come only from the constructor, so this method does nothing.
	 */
	@Override
	public void setRecipients(String semiSepRecipients) {

	}

	private void SendNetmsgNoUI() 
	{
	}
}
