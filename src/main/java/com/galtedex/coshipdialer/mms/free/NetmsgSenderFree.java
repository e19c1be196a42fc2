/*
 * Stores outgoing chat messages as rows in a content provider and sends them over the network as
 * PacketMessage objects, marking a row as box 5 when the network call returns nonzero. An instance
 * is built with a destination list, a thread id and a message object. Its sendMessage writes one
 * outbox row per destination and then passes each row id and address to Send, which builds and
 * sends the packet. setRobot must run before sendMessage, because the row and the packet both read
 * mrobot and convType. The static SendNetmsgNoUI path takes a ready packet instead, works out the
 * address and thread itself, then inserts a row and sends. SendNetmsgNoUI_ForDb only sends a
 * packet for a row id the caller already has.
 */
package com.galtedex.coshipdialer.mms.free;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.mms.WorkingGroupMessage;
import com.galtedex.coshipdialer.mms.LogD;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.MessageSender;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.util.Locale;

public class NetmsgSenderFree implements MessageSender {
    private static final String TAG = NetmsgSenderFree.class.getSimpleName();
    private static final boolean logDebug = true;

    private Context mContext;
    private long mThreadId;
    private String[] mDests;
    private long mSendTime;
    private int mNumberOfDests;
    private boolean mSendToSmsPlatform;
    private WorkingGroupMessage.MesObj mo;

    /**
     * The destination array is copied, so later changes by the caller do not reach the send. A
     * null array gives zero destinations, so sendMessage writes nothing and returns true.
     * mSendTime is read once here, so every row from one sendMessage call gets the same date.
     */
    public NetmsgSenderFree(final Context context, final String[] dests, long threadId,
                            WorkingGroupMessage.MesObj tmo, final boolean bSendToSmsPlatform) {
        convType = 0;
        mContext = context;
        mo = tmo;
        if (dests != null) {
            mNumberOfDests = dests.length;
            mDests = new String[mNumberOfDests];
            System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
        } else {
            mNumberOfDests = 0;
            mDests = null;
        }
        mThreadId = threadId;
        mSendTime = System.currentTimeMillis();
        mSendToSmsPlatform = bSendToSmsPlatform;
    }

    /**
     * Sends the text to the phone as a type 8 packet without writing any database row, and only
     * logs the returned code.
     */
    public static void testCent(String phone, String msgtext) {
        PacketMessage msg = new PacketMessage();
        msg.nMessageType = 8;
        msg.strText = msgtext;
        msg.strPhoneNumber = phone;
        int rrr = NetUtils.sendMessage(msg);
        Log.d(TAG, "==testCent===" + rrr);
    }

    /**
     * Returns false only when an outbox insert throws. Rows already written and sent for earlier
     * destinations stay. A failed network send still returns true and is recorded as box 5.
     */
    public boolean sendMessage(long token) throws MmsException {
        boolean flag = false;
        // Destinations are handled in order, and each one gets its own row and its own network
        // send.
        for (int i = 0; i < mNumberOfDests; i++) {
            ContentValues values = new ContentValues();
            values.put("address", mDests[i]);
            values.put("date", mSendTime);
            values.put("thread_id", mThreadId);
            // Both branches store convType, which setRobot sets to 3 for robot messages and 0
            // otherwise.
            if (mrobot)
                values.put("convtype", convType);//convType=3

            else
                values.put("convtype", convType);//convType=0

            // Rows start in box 4. Send changes this to 5 only when the network call fails.
            values.put("boxid", 4);
            values.put("error_code", 0);
            values.put("seen", 1);
            values.put("type", mo.type);
            values.put("body", mo.msgText);
            // Type 7 stores an emoji kind chosen from the suffix of orig, and types 1 and 2 store
            // orig and nail. Any other type stores no URL columns. For type 2, nail holds the
            // voice length that Send parses.
            if (mo.type == 7) {

                // Case-insensitive suffix test, so "GIF" is stored as EMO_GIF.
                if (mo.orig.toLowerCase(Locale.ROOT).endsWith("gif"))
                    values.put("emojitype", QThread.MessageSQL.EMO_GIF);
                else
                    values.put("emojitype", QThread.MessageSQL.EMO_PNG);

                values.put("originurl", mo.orig);

            } else if (mo.type == 1) {
                values.put("originurl", mo.orig);
                values.put("thumbnailurl", mo.nail);
            } else if (mo.type == 2) {
                values.put("originurl", mo.orig);
                values.put("thumbnailurl", mo.nail);
            } else {
                Log.d(TAG, "");
            }

            long msgID;
            try {

                // The row id parsed from the returned URI becomes the packet's message id, which
                // is how a failure update finds this row. If the insert or the parse throws, the
                // method returns false at once, so this destination and all later ones are never
                // sent.
                Uri uri = mContext.getContentResolver().insert(QThread.MessageSQL.CONTENT_URI_OUTBOX, values);
                msgID = ContentUris.parseId(uri);
                System.out.println("msgID=" + msgID);

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return flag;
            }

            Send(msgID, mDests[i]);
        }


        return true;
    }


    /**
     * Builds one packet from mo. orig is copied into all five URL fields, so the field that
     * matches the message type is always filled.
     */
    private void Send(long msgID, String address) {
        Log.d(TAG, "==Send====" + msgID + "====" + address);
        Log.d(TAG, "==Send========" + mo);
        PacketMessage msg = new PacketMessage();
        msg.nMessageType = mo.type;
        msg.strText = mo.msgText;
        msg.strMessageID = "" + msgID;
        msg.strSmallPictureUrl = mo.nail;//图片消息缩略图
        msg.strExpressionUrl = mo.orig;
        msg.strAttachmentUrl = mo.orig;
        msg.strVoiceUrl = mo.orig;
        msg.strVideoUrl = mo.orig;
        msg.strPictureUrl = mo.orig;
        // For voice messages, nail is parsed as an integer length. A non-numeric nail throws
        // NumberFormatException out of sendMessage.
        if (msg.nMessageType == 2)
            msg.nVoiceTime = Integer.valueOf(mo.nail);//语音消息时间长度

        // If the address begins with the temp-account prefix, the rest is parsed as an account
        // number and the phone field is null. For example, the prefix followed by "12345" gives
        // lAccount 12345. Any other address is sent as a phone number with lAccount -1, and a
        // non-numeric tail throws NumberFormatException.
        String prex = mContext.getString(R.string.msg_prefix_temp_account);
        if (address.startsWith(prex)) {
            msg.lAccount = Long.valueOf(address.substring(prex.length()));
            msg.strPhoneNumber = null;
        } else {
            msg.lAccount = -1L;
            msg.strPhoneNumber = address;
        }
        // The SMS-platform branch switches the type to 8 and appends the center prefix. The robot
        // check runs after it, so a robot packet ends up as type 11 even when the SMS-platform
        // flag is set, while keeping the appended text.
        if (mSendToSmsPlatform) {
            msg.nMessageType = 8;
            //短消息到短信中心时前面加了文字说明
            msg.strText = msg.strText
                    + MessUtil.getPrefixForCenter();
            Log.i(TAG, "send to sms-center, msg=" + msg.strText);
        }

        if (mrobot) {
            msg.nMessageType = 11;
            msg.strText = msg.strText;
            Log.i(TAG, "send to robot, msg=" + msg.strText);
        }
        //debug...
        if (LogD.DEBUG_NETMSGSENDER) {
            StringBuilder builder = new StringBuilder();
            builder.append("[Send] ");
            builder.append("strMessageID=" + msg.strMessageID);
            builder.append(", nMessageType=" + msg.nMessageType);
            builder.append(", lAccount=" + msg.lAccount);
            builder.append(", strText=" + msg.strText);
            builder.append(", strSmallPictureUrl=" + msg.strSmallPictureUrl);
            builder.append(", nVoiceTime=" + msg.nVoiceTime);
            builder.append(", strPictureUrl=strVideoUrl=strVoiceUrl=strAttachmentUrl=strExpressionUrl" + mo.orig);
            Log.i(TAG, builder.toString());
        }

        // A result of 0 counts as success. Any other value triggers the box 5 update below.
        int result = NetUtils.sendMessage(msg);

        // Any nonzero result marks the row as box 5. If that update fails, it is only logged.
        if (result != 0) {
            Uri uri = ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, msgID);
            ContentValues values = new ContentValues();
            values.put("boxid", 5);//5 发送失败的短信

            try {
                mContext.getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
                Log.e(TAG, "[sendmsg:MessageState.STATE_FAIL] update error! e=" + e);
            }

        }
    }

    /**
     * The argument is ignored, so recipients come only from the constructor.
     */
    public void setRecipients(String list) {
    }

    /**
     * Both fields are written only by setRobot. They are read by sendMessage for the row and by
     * Send for the packet type.
     */
    private int convType = 0;
    private boolean mrobot;


    /**
     * 向网络发送消息
     */
    public static void SendNetmsgNoUI_ForDb(PacketMessage msg, long msgID, final boolean tSendToSmsPlatform) {
        // Sends a packet for a row that already exists at msgID, without inserting anything, so
        // the caller must have filled the address and content fields. When sending to the SMS
        // platform, the type becomes 8 and the center prefix string and SMS signature are appended
        // to the text. Only a nonzero result writes box 5 to msgID.
        if (tSendToSmsPlatform) {
            msg.nMessageType = 8;
            msg.strText = msg.strText
                    + DialerApplication.getApplication().getString(R.string.mms_sendtosmscenter_prefix)
                    + MmsConfig.getSmsSignature();
            Log.i(TAG, "send to sms-center, msg=" + msg.strText);
        }
        if (LogD.DEBUG_NETMSGSENDER) {
            StringBuilder builder = new StringBuilder();
            builder.append("[Send] ");
            builder.append("strMessageID=" + msg.strMessageID);
            builder.append(", nMessageType=" + msg.nMessageType);
            builder.append(", lAccount=" + msg.lAccount);
            builder.append(", strText=" + msg.strText);
            builder.append(", strSmallPictureUrl=" + msg.strSmallPictureUrl);
            builder.append(", nVoiceTime=" + msg.nVoiceTime);
            builder.append(", strPictureUrl=strVideoUrl=strVoiceUrl=strAttachmentUrl=strExpressionUrl");
            Log.i(TAG, builder.toString());
        }


        int result = NetUtils.sendMessage(msg);
        if (result != 0) {
            Uri uri = ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, msgID);
            ContentValues values = new ContentValues();
            values.put("boxid", 5);

            try {
                DialerApplication.getApplication().getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
                Log.e(TAG, "[sendmsg:MessageState.STATE_FAIL] update error! e=" + e);
            }

        }
    }

    /**
     * 向网络发送消息
     * 无UI线程的发送
     */
    private static void SendNetmsgNoUI_in(PacketMessage msg, long threadid) {
        Log.i(TAG, "[SendNoUI] "
                        + "strMessageID=" + msg.strMessageID
                        + ", nMessageType=" + msg.nMessageType
                        + ", lAccount=" + msg.lAccount
                        + ", strText=" + msg.strText
                        + ", strSmallPictureUrl=" + msg.strSmallPictureUrl
                        + ", strPictureUrl=" + msg.strPictureUrl
                        + ", strVideoUrl=" + msg.strVideoUrl
                        + ", strVoiceUrl=" + msg.strVoiceUrl
                        + ", nVoiceTime=" + msg.nVoiceTime
                        + ", strAttachmentUrl=" + msg.strAttachmentUrl
                        + ", thread=" + threadid
                        + ", strExpressionUrl=" + msg.strExpressionUrl
        );
        // The address is the phone number when that is non-empty. Otherwise it is the temp-account
        // prefix followed by lAccount, which is the reverse of the split that Send performs.
        Context context = DialerApplication.getApplication().getApplicationContext();
        ContentValues values = new ContentValues();

        String address;
        if (!TextUtils.isEmpty(msg.strPhoneNumber))
            address = msg.strPhoneNumber;
        else
            address = context.getString(R.string.msg_prefix_temp_account) + String.valueOf(msg.lAccount);

        values.put("address", address);
        values.put("date", System.currentTimeMillis());
        values.put("date_sent", System.currentTimeMillis());
        // The stored body is generated from the type and text, so it may differ from the raw
        // strText that is sent.
        values.put("body", MmsModule.CommonMethods.GenerateMessageBodyByType(context, msg.nMessageType, msg.strText));
        values.put("type", msg.nMessageType);
        values.put("boxid", 4);
        // A threadid of zero or less is resolved by looking up or creating a thread for the
        // address. If the result is still not positive, thread_id and convtype are left out of the
        // row.
        if (threadid <= 0) {
            threadid = QThread.getOrCreateThreadId(context, address, 0);
            Log.i(TAG, "[SendNoUI] get thread id for message, threadid=" + threadid);
        }
        if (threadid > 0) {
            values.put("thread_id", threadid);
            values.put("convtype", 0);
        }
        values.put("error_code", 0);
        values.put("read", 1);
        values.put("seen", 1);


        // Uses the same type split as sendMessage, but the URLs come from strPictureUrl. For type
        // 2, thumbnailurl stores the voice length as text, which matches where sendMessage keeps
        // it in nail.
        if (msg.nMessageType == 7) {
            if (msg.strPictureUrl.toLowerCase(Locale.ROOT).endsWith("gif"))
                values.put("emojitype", QThread.MessageSQL.EMO_GIF);
            else
                values.put("emojitype", QThread.MessageSQL.EMO_PNG);
            values.put("originurl", msg.strPictureUrl);
        } else if (msg.nMessageType == 1) {
            values.put("originurl", msg.strPictureUrl);
            values.put("thumbnailurl", msg.strSmallPictureUrl);
        } else if (msg.nMessageType == 2) {
            values.put("originurl", msg.strPictureUrl);
            values.put("thumbnailurl", "" + msg.nVoiceTime);
        } else {
            Log.d(TAG, "=====send errror==");
        }


        Context tcontext = DialerApplication.getApplication().getApplicationContext();

        // msgID stays 0 when the insert throws. The packet is still sent, with strMessageID left
        // as the caller set it.
        long msgID = 0;
        try {

            Uri uri = tcontext.getContentResolver().insert(QThread.MessageSQL.CONTENT_URI_OUTBOX, values);
            msgID = ContentUris.parseId(uri);
            msg.strMessageID = String.valueOf(msgID);
            Log.i(TAG, "[SendNoUI] insert message, strMessageID=" + msg.strMessageID);
        } catch (Exception e) {
            Log.e(TAG, "[SendNoUI] insert exception, e=" + e);
        }

        int result = NetUtils.sendMessage(msg);
        if (result != 0) {
            Uri uri = ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, msgID);
            ContentValues uuvalues = new ContentValues();
            uuvalues.put("boxid", 5);//5 发送失败的短信

            try {
                tcontext.getContentResolver().update(uri, uuvalues, null, null);
            } catch (Exception e) {
                Log.e(TAG, "[sendmsg:MessageState.STATE_FAIL] update error! e=" + e);
            }

        }
    }

    /**
     * 调此函数进行短信发送
     */
    public static void SendNetmsgNoUI(final PacketMessage msg, long tthreadid, boolean block) {
        // With block true the work runs on the caller's thread. Otherwise each call starts a new
        // thread. In neither case does the caller receive the send result.
        if (block)
            SendNetmsgNoUI_in(msg, tthreadid);
        else {
            final long th = tthreadid;
            (new Thread(
                    new Runnable() {
                        public void run() {
                            SendNetmsgNoUI_in(msg, th);
                        }
                    }
            )).start();
        }
    }

    /**
     * convType becomes 3 when b is true and 0 otherwise. Call this before
     * sendMessage.
     */
    public void setRobot(boolean b) {
        mrobot = b;
        convType = b ? 3 : 0;

    }
}
