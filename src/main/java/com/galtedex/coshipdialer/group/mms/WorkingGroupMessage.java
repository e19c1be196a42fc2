/*
 * Holds a draft group message, made of text, a media type and file paths, and sends it on a
 * background thread. send takes a snapshot of the draft, then starts a thread that notifies the
 * listener, reads the thread id and recipients from the GroupConversation, builds a MesObj and
 * hands it to NetmsgSenderForGroup. After that, the thread calls GroupRecycler for the thread and
 * reports onMessageSent. setConversation and setStatusListener must be called before send, because
 * the worker uses both without null checks. MesObj is the flat record read by the sender; fillMms
 * also fills it from a received PacketMessage.
 */
package com.galtedex.coshipdialer.group.mms;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.mms.transaction.MessageSender;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.packet.PacketMessage;

public class WorkingGroupMessage {
	private static final String TAG = WorkingGroupMessage.class.getSimpleName();

	private Activity ctx;

	private GroupConversation mConversation;

	private CharSequence mtext;
	
	public static final int TYPE_TEXT = 0;
	
	public static final int TYPE_PICTURE = 1;
	
	public static final int TYPE_VOICE = 2;
	
	public static final int TYPE_EXPRESSION = 7;
	
	private int mType;

	/**
	 * For voice messages this holds the duration as a decimal string, because the sender parses it
	 * with Integer.valueOf.
	 */
	private String nailPath;

	private String morigPicPath;

	/**
	 * Set to true once the message has been handed to the sending thread.
	 */
	private boolean mDiscarded;

	public WorkingGroupMessage(Activity activity) {
		ctx = activity;
		mtext = "";
		mType = TYPE_TEXT;
	}

	/**
	 * Creates a new working message.
	 */
	public static WorkingGroupMessage createEmpty(Activity activity) {
		WorkingGroupMessage msg = new WorkingGroupMessage(activity);
		return msg;
	}

	/**
	 * The worker reads the thread id, the recipients and the local phone from this conversation.
	 */
	public void setConversation(GroupConversation tmConversation) {
		mConversation = tmConversation;
	}

	private MessageStatusListener mStatusListener;

	public void setStatusListener(MessageStatusListener tmStatusListener) {
		mStatusListener = tmStatusListener;
	}

	/**
	 * Set the message text.
	 * 
	 * @param s
	 *            the text
	 */
	public void setText(CharSequence s) {
		mtext = s;
	}

	/**
	 * Sends the message on a background thread and marks it as discarded.
	 */
	public void send(String recipentsUI, final boolean freee) {
		Log.d(TAG, "send recipientsInUI: " + recipentsUI);
		Log.d(TAG, "send conv: " + mConversation);

		{
			final GroupConversation conv = mConversation;
			// Null or empty text becomes "".
			final String msgText = TextUtils.isEmpty(mtext) ? "" : mtext.toString();
			final String recipientsInUI = recipentsUI;
			// cloneMsg copies only text, conversation and listener, so type and paths are copied
			// here; later edits to this object do not reach the running send.
			final WorkingGroupMessage snap = cloneMsg();
			snap.mType = mType;
			snap.nailPath = nailPath;
			snap.morigPicPath = morigPicPath;

			Thread thread = new Thread(new Runnable() {
				public void run() {
					snap.preSendSmsWorker(conv, msgText, recipientsInUI);
				}
			}, "WorkingMessage.send SMS");
			thread.start();

			// This is set right after the thread starts, before the send has finished.
			mDiscarded = true;
		}
	}

	/**
	 * this func should execute in thread
	 */
	private void preSendSmsWorker(GroupConversation conv, String msgText,
			String recipientsInUI) {

		// The listener callbacks run on the worker thread, not on the caller's thread.
		mStatusListener.onPreMessageSent();

		long threadId = conv.getThreadId();
		Log.d(TAG, "===preSendthreadId===" + threadId + "," + msgText);

		// sendSmsWorker splits this string on ';', so the serialized form must use that separator.
		String semiSepRecipients = conv.getRecipients().serialize();

		// This always passes true, so the throw in sendSmsWorker is not reached from this path.
		sendSmsWorker(msgText, semiSepRecipients, threadId, true);
	}

	public void setMediaTypeAndPath(int type, String thumbnailPath,
			String origPicPath) {
		mType = type;
		nailPath = thumbnailPath;
		morigPicPath = origPicPath;
	}

	/**
	 * Builds the message object, sends it to the group and notifies the
	 * status listener.
	 */
	private void sendSmsWorker(String msgText, String semiSepRecipients,
			long threadId, boolean bSendFree) {
		// Recipients are semicolon-separated; the sender sends to each.
		String[] dests = TextUtils.split(semiSepRecipients, ";");

		Log.d(TAG, "sendSmsWorker sending message: recipients="
				+ semiSepRecipients + ", threadId=" + threadId);

		// For example, "a;b" gives two members.
		MesObj mo = new MesObj();
		mo.setBody(msgText);
		mo.setAdd(mConversation.getLocalPhone());
		mo.setType(mType).setNailPath(nailPath).setOrig(morigPicPath);
		// This replaces msgText with a body generated for the type, so it must run after setType.
		mo.buildBody();
		Log.d(TAG, "===send=mo===" + mo);

		// This throw sits outside the try, so it would end the worker thread before onMessageSent
		// is called.
		if(!bSendFree) {
			throw new RuntimeException(" req erorr");
		}

		MessageSender sender = new NetmsgSenderForGroup(ctx, dests, threadId, mo);

		try {
			// The boolean result is ignored, so the GroupRecycler call runs even when sendMessage
			// returns false; it is skipped only when sendMessage throws.
			sender.sendMessage(threadId);
			// delete old messages of this thread
			GroupRecycler.getInstance().deleteOldMessagesByThreadId(ctx, threadId);
		} catch (Exception e) {
			Log.e(TAG, "Failed to send SMS message, threadId=" + threadId, e);
		}
		// The catch swallows failures, so the listener is told the message was sent in every case
		// that reaches this line.
		mStatusListener.onMessageSent(mType);
	}

	/**
	 * Returns true if the message has been sent and can't be used any more.
	 */
	public boolean isDiscard() {
		return mDiscarded;
	}

	/**
	 * Returns true if the message has the content its type needs to be sent.
	 */
	public boolean isPrepare() {
		// For example, a picture with an original path but an empty thumbnail gives false.
		boolean b = true;
		if (mType == TYPE_TEXT) {
			b = !TextUtils.isEmpty(mtext);
		} else if (mType == TYPE_PICTURE) {
			b = !(TextUtils.isEmpty( morigPicPath) || TextUtils.isEmpty( nailPath));
		} else if (mType == TYPE_VOICE) {
			b = !(TextUtils.isEmpty( morigPicPath));
		} else if (mType == TYPE_EXPRESSION) {
			b = !(TextUtils.isEmpty( morigPicPath));
		} else {
			b = false;
			Log.d(TAG, "=====type==" + mType);
		}
		return b;
	}

	/**
	 * The copy starts as TYPE_TEXT with no paths and is not marked discarded.
	 */
	public WorkingGroupMessage cloneMsg() {
		WorkingGroupMessage ms = new WorkingGroupMessage(ctx);
		ms.mtext = mtext;
		ms.mConversation = mConversation;
		ms.mStatusListener = mStatusListener;
		return ms;
	}

	/**
	 * Callback to notify the message has been sent out.
	 */
	public interface MessageStatusListener {
		/**
		 * Called before sending message.
		 */
		public void onPreMessageSent();

		/**
		 * Called when sending message complete.
		 */
		public void onMessageSent(int typeM);
	}// end of interface MessageStatusListener.

	/**
	 * NetmsgSenderForGroup reads the public fields directly.
	 */
	public static class MesObj {
		private String account;

		private int boxid;

		private long date;

		private long datesent;

		private int error = 0;

		public String address;

		public String msgText;

		public int qunid;

		public String mark1;

		public String orig;

		public String nail;

		public int type;

		public MesObj buildBody() {
			// This uses the application context rather than an Activity.
			msgText = MmsModule.CommonMethods.GenerateMessageBodyByType(DialerApplication.getApplication(), type, msgText);
			return this;
		}

		public void setAdd(String add) {
			address = add;

		}

		public MesObj setBody(String Text) {
			msgText = Text;
			return this;
		}

		public MesObj setType(int ttype) {
			type = ttype;
			return this;
		}

		public MesObj setNailPath(String ttype) {
			nail = ttype;
			return this;
		}

		public MesObj setOrig(String torig) {
			orig = torig;
			return this;
		}

		public String getText() {
			return msgText;
		}

		/**
		 * Fills the record from a received packet. For voice, the duration goes into nail as text,
		 * which is the reverse of the parse in NetmsgSenderForGroup.Send.
		 */
		public MesObj fillMms(Context context, PacketMessage msg) {
			type = msg.nMessageType;
			// An account of -1 becomes "-1".
			account = msg.lAccount + "";
			date = msg.lMessageTime;
			address = msg.strPhoneNumber;
			msgText = MmsModule.CommonMethods.GenerateMessageBodyByType(context,
					msg.nMessageType, msg.strText);
			if (msg.nMessageType == TYPE_TEXT) {
			} else if (msg.nMessageType == TYPE_PICTURE) {
				if (TextUtils.isEmpty( msg.strSmallPictureUrl)) {
					Log.d(TAG, "======= nail path null====");
					nail = "";
				}
				if (TextUtils.isEmpty( msg.strPictureUrl)) {
					orig = "";
				}
				// These assignments run after the empty checks, so orig and nail end up equal to
				// the packet's URLs, including null.
				orig = msg.strPictureUrl;
				nail = msg.strSmallPictureUrl;
			} else if (msg.nMessageType == TYPE_VOICE) {
				if( TextUtils.isEmpty(msg.strVoiceUrl))
				{
					orig = "";
				}
				orig = msg.strVoiceUrl;
				nail = "" + msg.nVoiceTime;
			} else if (msg.nMessageType == TYPE_EXPRESSION) {
				if( TextUtils.isEmpty( msg.strExpressionUrl))
				{
					orig = "";
				}
				orig = msg.strExpressionUrl;
			}
			return this;
		}

		@Override
		public String toString() {
			return ("==type====" + type + ",==account===" + account + ",==address===" + address
					+ ",==msgText===" + msgText + ",==orig===" + orig
					+ ",==nail===" + nail + ",==ttmsgText===" + msgText);
		}

		public long getDate() {
			return date;
		}

		/**
		 * error is only initialised to 0 in this class, so this always returns 0.
		 */
		public int getErrorCode() {
			return error;
		}

		public String getBody() {
			return msgText;
		}

		/**
		 * return addr.
		 */
		public String getAddr() {
			return address;
		}

		/**
		 * Widens the int qunid to long.
		 */
		public long getThid() {
			return qunid;
		}

		public MesObj setBox(int t) {
			boxid = t;
			return this;
		}

		/**
		 * @return the boxid
		 */
		public int getBox() {
			return boxid;
		}

	}//end of class MesObj.
}// end of class.
