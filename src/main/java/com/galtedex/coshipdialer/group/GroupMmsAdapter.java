/*
 * Binds a cursor of group or free-chat message rows to message list views. Each row becomes a
 * GroupMessageItem, held in a 50-entry cache keyed by message id. The item picks the view type,
 * the layout inflated in newView and the data bound in bindView. Views also call back here to play
 * voice clips through one shared MediaPlayer, open pictures and queue downloads on a static
 * DownMannager2 used by every adapter. Only one voice plays at a time: start and stop pair with
 * requesting and freeing audio focus.
 */
package com.galtedex.coshipdialer.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.mms.DownMannager2;
import com.galtedex.coshipdialer.group.mms.GroupMessItemView;
import com.galtedex.coshipdialer.mms.AudioHelper;
import com.galtedex.coshipdialer.mms.MListBitmapCache;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.MessageItem;
import com.galtedex.coshipdialer.mms.free.RobotMsgListAct;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public class GroupMmsAdapter extends CursorAdapter implements GroupMessItemView.itemClk,MediaPlayer.OnCompletionListener{
    private static final String TAG = "GroupMmsAdapter";
    /**
     * Column order here must match the COLUMN_ constants below and the ColumnsMap defaults, which
     * read rows by index.
     */
    public static final String[] PROJECTION = {
        "_id",
        "thread_id",
        "type",
        "date",
        "date_sent",
        "address",
        "body",
        "boxid",
        "error_code",
        "read",
        "seen",
        "originurl",
        "thumbnailurl",
        "emojitype",
        "mark1",
        "mark2",
        "mark3",
    };
    public static final int COLUMN_ID      = 0;//0 _id  
    static final int COLUMN_THREAD_ID      = 1;//1 thread_id
    static final int COLUMN_MSG_TYPE       = 2;//2 type
    static final int COLUMN_SMS_DATE   	= 3;//3 date  
    static final int COLUMN_SMS_DATE_SENT  = 4;//4 发送时间
    static final int COLUMN_SMS_ADDRESS    = 5;//5 电话
    static final int COLUMN_SMS_BODY       = 6;//6 内容
    static final int COLUMN_Box_ID         = 7;//7 boxid
    static final int COLUMN_ERROR_CODE     = 8;//8 error_code
    static final int COLUMN_SMS_READ   	= 9;//9 readflag
    static final int COLUMN_SMS_SEEN   	= 10;//10 seen
    static final int COLUMN_SMS_originurl  = 11;
    static final int COLUMN_SMS_thumbnailurl    = 12;
    static final int COLUMN_SMS_emojitype       = 13;
    static final int COLUMN_MMS_mark1    	= 14;
    static final int COLUMN_MMS_mark2       = 15;
    static final int COLUMN_MMS_mark3       = 16;
    public static final int INCOMING_ITEM_TYPE_SMS_ERROR   = 7;
    private static final boolean DEBUG_TIME = false;
    private static final int CACHE_SIZE = 50;
	private static final int ID_CONTENT = 256;
	
    public static final int DEF = 0;
    public static final int MULTI = 1;
    
	/**
	 * Static, so it is created by the first adapter constructed and shared by all later ones.
	 */
	public static DownMannager2 dm;
	/**
	 * Shared by all adapters; cleanBmCache recycles it and resets it to null.
	 */
	public static Bitmap robotHead=null;
    private Context mContext;
    private Context mAct;
    private ListView mlv;
    private Handler mMsgListItemHandler;
    private MessageItemCache mMessageItemCache;
    private MListBitmapCache mListBmCache;
    private ColumnsMap mColumnsMap;
    private Pattern mHighlight;
    private OnDataSetChangedListener changelis;
    private GroupMessItemView curVoice;
    private MediaPlayer mediaPlayer;
    //缺省 或 多选
    private int mode;
    //col position
    public static class ColumnsMap {
    	public  int mColumnMsgType=2;
    	public  int mColumnMsgId=0;
    	public  int mColumnSmsThreadId=1;
    	/**
    	 * The string comparison is always true, so the date maps to index 3 and the sent date to
    	 * index 4.
    	 */
    	public  int mColumnSmsDate="date".equals("date")?3:4;
    	public  int mColumnSmsDateSent="date".equals("date")?4:3;
    	public  int mColumnSmsAddress=5;
    	public  int mColumnSmsBody=6;
    	public  int mColumnSmsBox=7;
    	public  int mColumnSmsErrorCode=8;
    	public  int mColumnSmsRead=9;
    	public  int mColumnSmsSeen=10;
    	public  int mColumnSmsOrigiUrl = 11;
    	public  int mColumnSmsNail = 12;
    	public  int mColumnSmsEmoType = 13;
    	public  int COLUMN_mark1 = 14;
    	public  int COLUMN_mark2 = 15;
    	public  int COLUMN_mark3 = 16;

    	public ColumnsMap() {
    	}

    	public ColumnsMap(Cursor cursor) {
    	}
    }
    public static final int TYPE_TEXT=0;
    public static final int TYPE_PIC=1;
    public static final int TYPE_VOICE=2;
    public static final int TYPE_EMO=3;
    public static final int TYPE_EMO_GIF=4;
    public static final int TYPE_MMS_Receive=5;
    public static final int TYPE_MMS_Send=6;
    
    
    
	public void setContentchange(OnDataSetChangedListener lis) {
		changelis = lis;
	}
	
	@Override
	protected void onContentChanged() {
		Log.d(TAG,"=======onContentChanged");
		super.onContentChanged();
        if (changelis != null) {
        	changelis.onContentChanged(this);
        }
	}
    
	/**
	 * Holds the field default of 0, since nothing in this class assigns it.
	 */
	private int INCOMING_ITEM_TYPE_MMS;
    /**
     * The download directory is chosen only when the shared downloader is first created, so a
     * later adapter with a different isgroup keeps the earlier directory.
     */
    public GroupMmsAdapter(final Context context, Cursor c,ListView lv,boolean isgroup) {
        super(context, c);
        if (dm == null) {
        	dm = new DownMannager2(context);
        	if (isgroup) {
        		dm.setDownDir(MessUtil.GroupUtil.PATH_MESS_GroupRoot);
        	} else {
				dm.setDownDir(MessUtil.Free.PATH_MESS_FREE);
			}
		}
        mContext=context;
        mAct=context;
        mlv=lv;
        mMessageItemCache = new MessageItemCache(CACHE_SIZE);
        mListBmCache = MListBitmapCache.createCache();
        mColumnsMap = new ColumnsMap();
        mode=DEF;
        // Views moving to the scrap heap are unbound before ListView hands them back for reuse.
        mlv.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (view instanceof GroupMessItemView) {
					GroupMessItemView mli=(GroupMessItemView)view;
					mli.unbind();
				}
			}
		});
    }
    
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	int position=cursor.getPosition();
    	
		View resVV=null;
		View backInView =null;
		View backsendView =null;
		// isItemViewSmsType returns true, so every row goes through the layout choice below.
		boolean isitemsms=isItemViewSmsType(cursor);
    	if (isitemsms) {
        	if (TYPE_PIC == getItemViewType(position)) {
    	    	View vv=LayoutInflater.from(context).inflate(R.layout.group_message_list_item_pic,parent,false);
    	    	resVV=vv;
    	    	backsendView = vv.findViewById(R.id.send_pic);
    	    	backInView = vv.findViewById(R.id.in_layout);
    		}else if (TYPE_EMO_GIF == getItemViewType(position)) {
    	    	View vv=LayoutInflater.from(context).inflate(R.layout.group_message_list_item_gif,parent,false);
    	    	resVV=vv;
    		}else if (TYPE_EMO == getItemViewType(position)) {
    	    	View vv=LayoutInflater.from(context).inflate(R.layout.group_message_list_item_emo,parent,false);
    	    	resVV=vv;
    		}else if (TYPE_VOICE == getItemViewType(position)) {
    	    	View vv=LayoutInflater.from(context).inflate(R.layout.group_message_list_item_voice,parent,false);
    	    	resVV=vv;
    	    	backsendView = vv.findViewById(R.id.send_voice_out);
    	    	backInView = vv.findViewById(R.id.in_voice_out);
    		}else {
    	    	View vv=LayoutInflater.from(context).inflate(R.layout.group_message_list_item,parent,false);
    	    	resVV=vv;
    	    	backsendView = vv.findViewById(R.id.sendtext);
    	    	backInView = vv.findViewById(R.id.intext);
    		}
		}
        // Only the picture, voice and text layouts supply incoming and outgoing bubble views; the
        // GIF and emoji layouts skip the background step.
        if (null!=backInView) {
        	if (TYPE_PIC == getItemViewType(position)) {
        		// Picture bubbles get the default drawable for both selector states, so they show
        		// no pressed look; other bubbles switch to the click drawable.
        		backInView.setBackgroundDrawable(ResourceHelp.getSelectDrawable(R.drawable.mms_sms_left_bg_def, R.drawable.mms_sms_left_bg_def, 0, ".9.png"));
    		} else {
    			backInView.setBackgroundDrawable(ResourceHelp.getSelectDrawable(R.drawable.mms_sms_left_bg_def, R.drawable.mms_sms_left_bg_clk, 0, ".9.png"));
    		}
		}
        if (null!=backsendView) {
        	if (TYPE_PIC == getItemViewType(position)) {
        		backsendView.setBackgroundDrawable(ResourceHelp.getSelectDrawable(R.drawable.mms_sms_right_bg_def, R.drawable.mms_sms_right_bg_def, 0, ".9.png"));
    		}else {
    			backsendView.setBackgroundDrawable(ResourceHelp.getSelectDrawable(R.drawable.mms_sms_right_bg_def, R.drawable.mms_sms_right_bg_clk, 0, ".9.png"));
    		}
    		
		}
        return resVV;
    }
    
    private boolean isItemViewSmsType(Cursor cursor) {
    	return true;
    }

	@Override
	public int getViewTypeCount() {
		// max(6, 7) gives 7, so the types 0 to 4 returned by getItemViewType stay below the count,
		// as ListView requires.
		int max=TYPE_MMS_Send;
		max=Math.max(max, INCOMING_ITEM_TYPE_SMS_ERROR);
		return max;
	}
	
	@Override
	public int getItemViewType(int position) {
		// getItem moves the shared cursor to this position, so the cache lookup below can build an
		// item from the matching row on a miss.
		Cursor cursor=(Cursor) getItem(position);
		String type = cursor
				.getString(mColumnsMap.mColumnMsgType);
		long msgId = cursor
				.getLong(mColumnsMap.mColumnMsgId);
		int cursorpos=cursor.getPosition();
		GroupMessageItem msgItem = getCachedMessageItem(msgId, cursor);
		
		if (issms()) {
			int re = TYPE_TEXT;
			// Checks run in order: picture first, then voice, then emoji, where the GIF flag picks
			// TYPE_EMO_GIF over TYPE_EMO; anything else is text.
			if (msgItem.isPic()) {
				re = TYPE_PIC;
			} else if(msgItem.isYuyin()){
				re = TYPE_VOICE;
			}else if(msgItem.isEmo() && msgItem.isEmoGif()){
				re = TYPE_EMO_GIF;
			}else if(msgItem.isEmo() && !msgItem.isEmoGif()){
				re = TYPE_EMO;
			}
			return re;
		}
    	throw new RuntimeException("errorr");
	}
	
	private boolean issms() {
		return true;
	}


	
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view instanceof GroupMessItemView) {
      	    isCursorValid(cursor);
		    String type = cursor.getString(mColumnsMap.mColumnMsgType);
			long msgId = cursor.getLong(mColumnsMap.mColumnMsgId);
			GroupMessageItem msgItem = getCachedMessageItem(msgId, cursor);
			int pos=cursor.getPosition();
			boolean flagbeginDate=false;
			int prepos=-1;
			GroupMessageItem msgItemPre=null;
			// Row 0 has no previous message, so the date flag is set directly; for example, pos 5
			// compares against pos 4.
			if (pos>0) {
				prepos=pos -1;
			}
			if (prepos!=-1) {
				long premid=0;
				// The cursor must sit on the previous row here, because a cache miss builds the
				// item from the cursor's current row.
				if (cursor.moveToPosition(prepos)) {
					premid=cursor.getLong(mColumnsMap.mColumnMsgId);
					String prmtype=cursor.getString(mColumnsMap.mColumnMsgType);
				}
				msgItemPre=getCachedMessageItem(premid, cursor);
			}else {
				flagbeginDate=true;
			}
			if (msgItemPre!=null) {
				// The flag passed to bind is set when isTwoDay on the previous item reports true
				// for this item's date.
				if (msgItemPre.isTwoDay(msgItem.getDate())) {
					flagbeginDate=true;
				}
			}
			// Restores the position CursorAdapter expects to stay on after bindView.
			cursor.moveToPosition(pos);
			GroupMessItemView  mli = (GroupMessItemView) view;
			boolean sel = false;
			//缺省 或 多选
			if (mode==MULTI) {
				sel = true;
			}
			
			mli.setBmCache(mListBmCache);
			if (context instanceof RobotMsgListAct && ((RobotMsgListAct) context).isRobot()) {
				mli.setRobot(true);
			} else {
				mli.setRobot(false);
			}
			mli.bind(msgItem,sel,pos,flagbeginDate);
			mli.setMsgListItemHandler(mMsgListItemHandler);
		} else {
			Log.e(TAG, "===bindView error====="+view);
		}
    }
    
    /**
     * On a miss the item is built from the cursor's current row, so callers must first move the
     * cursor to the row for msgId. An invalid cursor, or an exception while building, leaves the
     * result null.
     */
    public GroupMessageItem getCachedMessageItem(long msgId, Cursor c) {
        GroupMessageItem item = mMessageItemCache.get(getKey(msgId));
        if (item == null) {
            if (c != null && isCursorValid(c)) {
                try {
                    item = new GroupMessageItem(mContext, c, mColumnsMap, mHighlight);
                    mMessageItemCache.put(getKey(item.mMsgId), item);
                } catch (Exception e) {
                	Log.e(TAG, "getCachedMessageItem: ", e);
                }
            }
        }
        return item;
    }
    private static long getKey(long id) {
        return id;
    }
    
    private MessageItem getMessfromCache(int mid,Cursor cursor) {
    	return null;
	}
    
    public void cancelBackgroundLoading() {
        // Empties the item cache, so later binds rebuild items from the cursor.
        mMessageItemCache.evictAll();
    }
    public static boolean isCursorValid(Cursor cursor) {
        // Check whether the cursor is valid or not.
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return false;
        }
        return true;
    }

    
    @Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	public int getMsgId(int position){
    	long itemId = getItemId(position);
    	// Ids above Integer.MAX_VALUE are logged, and the cast keeps only their low 32 bits.
    	if (itemId>Integer.MAX_VALUE) {
    		Log.e(TAG, "itemId max !!!======= "+itemId);
		}
    	return (int)itemId;
    }

    public void setmode(int select) {
    	mode=select;
    }
    public int getMode() {
    	return mode;
    }

    @Override
	public void startVoice(GroupMessItemView messV) {
    	curVoice = messV;
    	try{
    	mediaPlayer = null;
    	String fname = curVoice.getSoundPath();
    	Log.d("debug_tmp", TAG+"=====startVoice========="+fname);
        if (!new File(fname).exists()) {
            MessageBox.shortShow(mContext, R.string.mms_mess_record_wrong);
            return;
        } else{
        	mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fname);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepare();
        }
    	}catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		releaseFailedPlayer();
		}catch (SecurityException e) {
			e.printStackTrace();
			releaseFailedPlayer();
		}catch (IllegalStateException e) {
			e.printStackTrace();
			releaseFailedPlayer();
		}catch (IOException e) {
			e.printStackTrace();
			releaseFailedPlayer();
		}
        if (mediaPlayer != null) {
        	// Audio focus is requested before start so the clip plays under focus.
        	onStartVoice();
            mediaPlayer.start();
            messV.startSoundAnim();
        }
	}
    
    private void releaseFailedPlayer() {
    	if (mediaPlayer != null) {
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }

    private void onStartVoice(){
    	if (mAct instanceof UIface) {
    		((UIface)mAct).updateAudioManager(true);
		}
    	AudioHelper.getIns(mAct).requestAudioFocus();
    }

	@Override
	public boolean stopVoice(GroupMessItemView messV) {
        if (curVoice != null && mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            onStopVoice();
            curVoice.stopSoundAnim();
            // When a different view was playing, curVoice still points at it after the stop.
            if (curVoice == messV) {
                curVoice = null;
                return true;
            }
        }
        return false;
	}
	
	private void onStopVoice(){
		if (mAct instanceof UIface) {
    		((UIface)mAct).updateAudioManager(false);
		}
    	AudioHelper.getIns(mAct).freeAudioFocus();
	}

	@Override
	public void showBigPic(GroupMessItemView messV) {
        Intent toshow = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(new File(messV.getImgUrl()));
        String type="image/jpeg";
        toshow.setDataAndType(data,type);
        ((Activity) mContext).startActivity(toshow);
	}
	

	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaPlayer.release();
        mediaPlayer = null;
        if (curVoice != null) {
            curVoice.stopSoundAnim();
        }
        curVoice = null;
        onStopVoice();
	}
	
	public interface UIface{
		public int getConvPoseInList();
		public boolean isRuning();
		public List<Integer> getSelectMsg();
		public void updateAudioManager(boolean isStartPlaye);
		public String getPhone();
	}
	
	public interface OnDataSetChangedListener {
		void onDataSetChanged(GroupMmsAdapter adapter);
		void onContentChanged(GroupMmsAdapter adapter);
	}

	/**
	 * A plain LRU with a limit of CACHE_SIZE entries, counted one per item; the least recently
	 * used item is dropped first.
	 */
	private static class MessageItemCache extends LruCache<Long, GroupMessageItem> {
		public MessageItemCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected void entryRemoved(boolean evicted, Long key, GroupMessageItem oldValue, GroupMessageItem newValue) {

		}
	}
	/**
	 * 追加下载队列
	 * @param messView
	 */
	public void addDownQueen(DownMannager2.MessViewIterface messView) {
		// Queues the view on the shared downloader under its message id and thread id.
		long thid=messView.getThreadId();
		
		dm.addDownTask(messView.getMsgid(), messView, thid);
	}
	
	public void cleanBmCache() {
		mListBmCache.clean();
		if (robotHead!=null) {
			robotHead.recycle();
			robotHead=null;
		}
	}
	public boolean isPlay(){
		// True from a successful prepare until stop, completion or a failed setup releases the
		// player.
		return mediaPlayer!=null;
	}
	public void setMsgListItemHandler(Handler handler) {
		mMsgListItemHandler = handler;
	}

	public Cursor getCursorForItem(MessageItem item) {
		// Scans from the first row; on a match it returns the adapter's own cursor left at that
		// row, so callers share its position. It returns null when no row has both the same id and
		// type.
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(mColumnsMap.mColumnMsgId);
				String type = cursor.getString(mColumnsMap.mColumnMsgType);
				if (id == item.mMsgId && type.equals(item.mType)) {
					return cursor;
				}
			} while (cursor.moveToNext());
		}
		return null;
	}
}
