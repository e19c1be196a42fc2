/*
 * Wraps one row of a message cursor as a view model for a conversation list. The constructor
 * copies the thread, id, box, address, body, dates, read and error state, the type codes and two
 * path columns, using the column indexes in the columns map. The accessors then work out outgoing,
 * failed and sending state, the content kind, and day or time strings from those copied fields.
 * The static date helpers share one Calendar, and each resets its time before reading fields from
 * it. markSoundRead is the only method that writes back, through the content resolver.
 */
package com.galtedex.coshipdialer.group;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.transaction.ItemLoadedFuture;
import com.galtedex.coshipdialer.utils.Utils;

import java.util.Calendar;
import java.util.regex.Pattern;

public class GroupMessageItem {
	private final static String TAG = GroupMessageItem.class.getSimpleName();
	
	private static boolean debug = false;

	public static final Uri CONTENT_URI_SMS = Uri.parse("content://sms");
	
	public static int ATTACHMENT_TYPE_NOT_LOADED = -1;
	
	public long mMsgId;
	public int mMessageType;
	public Uri mMessageUri;
	public String mAddress;
	
	private String mContact;
	private String mBody; // Body of SMS, first page of MMS.
	private int mBoxId; // 1 - inbox, 2 - sent
	private long mDate; // Date of this message.
	private String mOrigPath;//大图的url
	private int mRead; // Read status.
	private long mtypeEmo;
	private long mTypeFree;
 	private long msenddate;
	public int mFileTypeId = 0; // 文件类型
	public String mFileSrc = null; // 文件路径	
	public Pattern mHighlight; // Highlight regular expression.

	private CharSequence mCachedFormattedMessage; // Cached formatted message.

	int mLayoutType = 0;

	private Context mContext;

	private long threadid;
	private int mErrorType;
	private int mErrorCode;
	private long mThid; 
	private int mMmsStatus;
	private Cursor c;
	private String service_center;
	private static final String[] prj = { "_id", "body", "service_center","date", "address", "person", "subject", "type", "thread_id","locked", "error_code","date_sent" };

	private  String mNailPath; 

	private Cursor mCursor;
	private GroupMmsAdapter.ColumnsMap mColumnsMap;
	
	public boolean mHaveSomethingToCopyToSDCard;
	
	public SlideshowModel mSlideshow;
	public boolean mReadReport;
	
	private ItemLoadedFuture mItemLoadedFuture;
	 //for send message
    public int mMessageSize;// message size
    public String mTextContentType;// text file type
    public boolean mIsDrmRingtoneWithRights;
    public boolean mIsForwardable;
    public String mTimestamp; // Formatted time stamp

	/**
	 * The cursor must already sit on the row to wrap, since every field is read from its current
	 * position; the cursor and map references are kept as they are. threadid and mThid come from
	 * the same thread-id column.
	 */
	GroupMessageItem(Context context, Cursor cursor,	GroupMmsAdapter.ColumnsMap columnsMap, Pattern highlight) {
		mContext = context;
		threadid = cursor.getLong(columnsMap.mColumnSmsThreadId);
		mMsgId= cursor.getLong(columnsMap.mColumnMsgId);
		mHighlight = highlight;
		mTypeFree = cursor.getInt(columnsMap.mColumnMsgType);
		mtypeEmo = cursor.getInt(columnsMap.mColumnSmsEmoType);
		mOrigPath = cursor.getString(columnsMap.mColumnSmsOrigiUrl);
		mCursor = cursor;
		mColumnsMap = columnsMap;

		//----------------------------------
		mReadReport = false;

		// Appends the message id as the last path segment, so id 42 gives the content URI followed
		// by /42.
		mMessageUri = ContentUris.withAppendedId(
				QThread.MessageSQL.CONTENT_URI, mMsgId);


		mBoxId = cursor.getInt(columnsMap.mColumnSmsBox);
		mAddress = cursor.getString(columnsMap.mColumnSmsAddress);
		mBody = cursor.getString(columnsMap.mColumnSmsBody);
		msenddate = cursor.getLong(columnsMap.mColumnSmsDateSent);
		mDate = cursor.getLong(columnsMap.mColumnSmsDate);
		if(debug){
			Log.d(TAG, "=cre===send==="+msenddate+"==,date==="+mDate);
		}
		mRead = cursor.getInt(columnsMap.mColumnSmsRead);
		mErrorCode = cursor.getInt(columnsMap.mColumnSmsErrorCode);
		mThid = cursor.getLong(columnsMap.mColumnSmsThreadId);
		mOrigPath = cursor.getString(columnsMap.mColumnSmsOrigiUrl);
		mNailPath = cursor.getString(columnsMap.mColumnSmsNail);

	}

	/**
	 * Counts boxes 4, 5 and 6 as outgoing but not box 2, unlike isOutMess and isOutMessage, which
	 * also include 2.
	 */
	public boolean isOutgoingMessage(){
		return mBoxId == 5  || mBoxId == 4 || mBoxId == 6;
	}

	public static  boolean isOutMessage(int box){
		return box == 5  || box == 4 || box == 2 || box == 6 ;
	}

	public boolean isOutMess(){
		return mBoxId == 5  || mBoxId == 4 || mBoxId == 2 || mBoxId == 6 ;
	}

	public int getBoxid(){
		return mBoxId;
	}


	public String getBody(){
		return mBody;
	}
	public String getBigPic(){
		return mOrigPath;
	}

	public String getAddr(){
		return mAddress;
	}
	/**
	 * With debug on, the send date is appended to the full date and time. Otherwise, since
	 * isNetMess returns true, the result is the time of mDate formatted by Utils.formetTimeOnly.
	 */
	public String getTimeString(){
		if(debug){
			return getDayAndTime() + "=====senddate=" + Utils.formatDateTime(msenddate);
		}

		if(isNetMess()){
			return Utils.formetTimeOnly(mDate);
		}else{
			return mTimestamp;
		}
	}

	public boolean isNetMess(){
		boolean isnet = true;
		return isnet;
	}

	public String getDayString(Context c){
		return getDayString(mDate,c);
	}

	public String getDayAndTime(){
		return Utils.formatDateTime(mDate);
	}
	public String toString(){
		return "mBody=="+mBody+",==mTypeFree=="+mTypeFree+",==mBoxId=="+mBoxId +",==orig=="+mOrigPath+",==mNailPath=="+mNailPath+",==mtypeEmo=="+mtypeEmo +",msgid=="+mMsgId;
	}
	public long 	getDate(){
		return mDate;
	}
	/**
	 * Compares this message's date against another timestamp, for example a neighbouring message.
	 */
	public boolean 	isTwoDay(long date){
		return isTwoDay(mDate, date);
	}

	private static Calendar cal = Calendar.getInstance();

	private static final boolean DISPLAY_SENT_TIME=false;


	/**
	 * @param date
	 * @return 是否不是同一天
	 */
	private static boolean isTwoDay(long date,long otherDate){
		int curY,curM,curd,otY,otM,otd  ;
		boolean isdiff = false ;
		cal.setTimeInMillis(date);
		curY =  cal.get(Calendar.YEAR);
		curM = cal.get(Calendar.MONTH) + 1 ;
		curd = cal.get(Calendar.DATE);
		cal.setTimeInMillis(otherDate);
		otY = cal.get(Calendar.YEAR);
		otM = cal.get(Calendar.MONTH) + 1 ;
		otd = cal.get(Calendar.DATE);

		// Dates count as the same day only when year, month and day all match in the Calendar's
		// time zone; 23:59 and 00:01 of the next day give true.
		isdiff = curY == otY && curM ==  otM && curd == otd ? false : true; 
		return isdiff ;
	}

	/**
	 * True for any timestamp inside 1970 in the Calendar's time zone, for instance 0.
	 */
	private static boolean isYear1970(long date){
		int curY;
		boolean isdiff = false ;
		cal.setTimeInMillis(date);
		curY =  cal.get(Calendar.YEAR);
		if(curY == 1970){
			isdiff = true ;
		}
		return isdiff ;
	}




	/**
	 * Builds "year-month-day,weekday" with no zero padding; one is added to the month because
	 * Calendar.MONTH starts at 0. A Friday, 5 March 2021, gives "2021-3-5," followed by arr[5]
	 * from getDayForWeek.
	 */
	private static String getDayString(long date,Context context){
		int curY,curM,curd,curdays  ;
		cal.setTimeInMillis(date);
		curY =  cal.get(Calendar.YEAR);
		curM = cal.get(Calendar.MONTH) + 1 ;
		curd = cal.get(Calendar.DATE);
		curdays = cal.get(Calendar.DAY_OF_WEEK);
		return curY+"-"+curM+"-"+curd+","+getDayForWeek(curdays, context);
	}

	/**
	 * 
	 * @param day  day == 7 means Saturday  day == 1 means Sunday
	 */
	public static String getDayForWeek(int day,Context context){
		String res = null;
		String[] arr = context.getResources().getStringArray(R.array.mms_week_array);
		switch (day) {
		case Calendar.SUNDAY:
			res = arr[day-1];
			break;
		case Calendar.SATURDAY:
			res = arr[day-1];
			break;
		case Calendar.FRIDAY:
			res = arr[day-1];
			break;
		case Calendar.THURSDAY:
			res = arr[day-1];
			break;
		case Calendar.WEDNESDAY:
			res = arr[day-1];
			break;
		case Calendar.TUESDAY:
			res = arr[day-1];
			break;
		case Calendar.MONDAY:
			res = arr[day-1];
			break;
		default:
			System.out.println(" day error");
			break;
		}
		return res;

	}

	

	/**
	 * True only when mOrigPath is non-empty and starts with the external storage path, which marks
	 * a local file rather than a remote one; this matches hasDownloaded(mOrigPath).
	 */
	public boolean hasDownBigPic(){//该大图是否下载了

		boolean hasDown  = false;
				String spickpath = Environment.getExternalStorageDirectory().getPath();
				if(!TextUtils.isEmpty(mOrigPath) &&  mOrigPath.startsWith(spickpath)){
					hasDown = true ;
				}
		return hasDown;
	}

	public long getMsgId(){
		return mMsgId ;
	}
	public long gethid(){
		return threadid ;
	}

	/**
	 * Because box 5 counts as failed, this is true only for boxes 4 and 6.
	 */
	public boolean isSending() {
		return !isFailedMessage() && isOutgoingMessage();
	}

	public boolean isFailedMessage() {
		return mBoxId == 5;
	}

	public long getMessageId() {
		return mMsgId;
	}

	public void setCachedFormattedMessage(CharSequence formattedMessage) {
		mCachedFormattedMessage = formattedMessage;
	}

	public SlideshowModel getSlideshow() {
		return mSlideshow;
	}

	public int	geterrorcode(){
		return mErrorCode;
	}

	/**
	 * The content kind comes from the mTypeFree column: 0 text, 1 picture, 2 voice, 7 emo, 11
	 * robot.
	 */
	public boolean isPic(){
		return mTypeFree == 1L;
	}

	public boolean isYuyin(){
		return mTypeFree == 2L;
	}

	public boolean isEmo(){
		return mTypeFree == 7L;
	}

	/**
	 * Returns false for PNG and for any unknown value, and logs an error only in the unknown case.
	 */
	public boolean isEmoGif(){
		boolean flag = false ;
		if(mtypeEmo == QThread.MessageSQL.EMO_GIF){
			flag = true ;
		}else if(mtypeEmo == QThread.MessageSQL.EMO_PNG){

		}else{
			Log.e(TAG, "=======mtypeEmo error=======");
		}
		return flag  ;
	}

	public boolean isTextMsg(){
		return mTypeFree == 0L;
	}

	public boolean isRobotMsg(){
		return mTypeFree == 11L;
	}

	/**
	 * mOrigPath holds the voice, image, emo or big-picture path depending on the type. mNailPath
	 * holds the image thumbnail, and for voice messages getVoiceLen also returns it.
	 */
	public String getVoicePath(){
		return mOrigPath;
	}

	public String getImgPath(){
		return mOrigPath ;
	}

	public String getImgNail(){
		return mNailPath ;
	}

	public long getThreadId(){
		return threadid ;
	}

	public String getVoiceLen(){
		return mNailPath ;
	}

	public String getEmoPath(){
		return mOrigPath ;
	}

	/**
	 * Builds the message URI plus a "th" query parameter carrying the thread id, so id 42 in
	 * thread 7 gives .../42?th=7.
	 */
	public Uri getUri(){
		return  QThread.MessageSQL.CONTENT_URI.buildUpon().appendPath(mMsgId+"").appendQueryParameter("th", threadid+"").build();
	}

	/**
	 * The argument must be a non-empty path beginning with the external storage directory; null or
	 * "" returns false.
	 */
	public static boolean hasDownloaded(String s){
		String spickpath = Environment.getExternalStorageDirectory().getPath();
		boolean hasDown =  !TextUtils.isEmpty(s) &&  s.startsWith(spickpath);

		return hasDown ;
	}

	/**
	 * For voice messages the emo-type column doubles as the read flag.
	 */
	public boolean isUnreadVoice(){
		boolean isunread = mtypeEmo == QThread.MessageSQL.SOUND_UNREAD; 
		return isunread ;
	}

	/**
	 * Only unread voice messages are updated, by setting the emojitype column to SOUND_READ.
	 * Update failures are logged and not rethrown. mtypeEmo is not changed, so isUnreadVoice still
	 * returns true on this object afterwards.
	 */
	public void markSoundRead(Context context){

		if(isUnreadVoice()){//更新未读为已读
			Uri uri = ContentUris.withAppendedId(
					QThread.MessageSQL.CONTENT_URI, mMsgId);
			ContentValues values = new ContentValues();
			values.put("emojitype", QThread.MessageSQL.SOUND_READ);
				try {
					context.getContentResolver().update(uri, values, null, null);
				} catch (Exception e) {
					Log.e(TAG, "[markSoundRead] update error! e="+e);
				}
		}
	}

}
