/*
 * Turns call-log cursor rows into list rows, with CallLogGroupBuilder splitting the cursor into
 * groups that are reported back through addGroup. Standalone, group and child rows all inflate the
 * same layout and all go through bindView, passing how many cursor rows the list row covers: 1, or
 * the group size. bindView caches child views in a CallLogTag and reads id, number, date, type and
 * the new-call flag from the cursor, restoring its position after each multi-row read. It then
 * hands name and owner text to CallLogLoader, which fills them in from a worker thread. Each row's
 * detail button opens the call detail screen and marks that number's new calls as old.
 */
package com.galtedex.coshipdialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.PhoneOperate;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.GroupingListAdapter;

public class CallLogAdapter extends GroupingListAdapter
        implements ViewTreeObserver.OnPreDrawListener, CallLogGroupBuilder.GroupCreator {
    private static final String TAG = "CallLogAdapter";

    /**
     * Interface used to initiate a refresh of the content.
     */
    public interface CallFetcher {
        public void fetchCalls();
    }

    /**
     * Asked to load calls again whenever onContentChanged fires.
     */
    private final CallFetcher mCallFetcher;

    /**
     * Set by bindView when no pre-draw listener is pending, and cleared by onPreDraw or
     * invalidateCache, so a new listener is added only after the previous one was removed.
     */
    private ViewTreeObserver mViewTreeObserver = null;

    private final CallLogGroupBuilder mCallLogGroupBuilder;

    private boolean mLoading = true;
    Context mContext;
    PhoneOperate mCallLogOperate;
    CallLogQueryHandler mCallLogQueryHandler;
    
    /**
     * Tag value put on the name view for rows holding a new missed call; initItemStyle compares
     * against it to choose the unread colour.
     */
    private static final String UNREAD = "unread";
    public CallLogAdapter(Context context,
            CallFetcher callFetcher,CallLogQueryHandler callLogQueryHandler) {
        super(context);

        mContext = context;
        mCallFetcher = callFetcher;
                
        // Create a new CallLogGroupBuilder that will be used to divide the call log into groups.
        mCallLogGroupBuilder = new CallLogGroupBuilder(this);
        mCallLogQueryHandler = callLogQueryHandler;
    }

    @Override
    protected void addGroups(Cursor cursor) {
        mCallLogGroupBuilder.addGroups(cursor);
    }

    /**
     * Called back by CallLogGroupBuilder for each group it finds; it only forwards to the
     * superclass.
     */
    @Override
    public void addGroup(int cursorPosition, int size, boolean expanded) {
        super.addGroup(cursorPosition, size, expanded);
    }

    @Override
    protected View newStandAloneView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.calllog_item, parent, false);
        return view;
    }

    @Override
    protected void bindStandAloneView(View view, Context context, Cursor cursor, int position) {
        
        // A standalone row stands for a single call, so count is 1; child rows below do the same.
        bindView(view, cursor, 1, position);
    }

    @Override
    protected View newGroupView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.calllog_item, parent, false);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, int groupSize,
            boolean expanded, int position) {
        // Passing the group size lets bindView collect ids and check the new-call flag across
        // every row of the group.
        bindView(view, cursor, groupSize, position);
    }

    @Override
    protected View newChildView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.calllog_item, parent, false);
        return view;
    }
    
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, int position) {
        bindView(view, cursor, 1, position);
    }

    /**
     * Reapplies theme colours and drawables from ResourceHelp to one row view. The name colour
     * depends on the UNREAD tag that bindView leaves on the name view, so the unread colour
     * appears only after the row has been bound.
     */
    public static void initItemStyle(View mView){
        TextView numberView = (TextView) mView.findViewById(R.id.number);
        TextView nameView = (TextView) mView.findViewById(R.id.name);
        TextView countAndDate = (TextView) mView.findViewById(R.id.count_and_date);
        ImageView dialdetail = (ImageView) mView.findViewById(R.id.calldetail);
        PhoneOperate mPhoneOperate = (PhoneOperate) mView.findViewById(R.id.phone_operate);
        numberView.setTextColor(ResourceHelp.getColor(R.color.number_owner));
        Object mObject = nameView.getTag();
        if(mObject!=null&&mObject.toString().equals(UNREAD)){
            nameView.setTextColor(ResourceHelp.getColor(R.color.unread));
        }else{
            nameView.setTextColor(ResourceHelp.getColor(R.color.name_color));
        }
        countAndDate.setTextColor(ResourceHelp.getColor(R.color.number_owner));
        dialdetail.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.a2_expander_close_light,".png"));
        mPhoneOperate.setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.phone_list_bg,".9.png"));
    }
    
    /**
     * Binds the views in the entry to the data in the call log.
     *
     * @param view the view corresponding to this entry
     * @param c the cursor pointing to the entry in the call log
     * @param count the number of entries in the current item, greater than 1 if it is a group
     * @param position the position of the entry in the list
     */
    private void bindView(View view, Cursor c, final int count, int position) {
        // Column 1 holds the number; the helpers below move the cursor but each puts it back
        // before returning.
        final String number = c.getString(1);
        final long[] ids = getCallIds(c,count);
        // Child views are looked up once per row view and kept in a CallLogTag on the view's tag,
        // so a recycled view skips the findViewById calls.
        CallLogTag tag;
        Object obj = view.getTag();
        if(obj == null || !(obj instanceof CallLogTag)){
            tag = new CallLogTag();
            TextView numberView = (TextView) view.findViewById(R.id.number);
            ContactHeadImage photoImage = (ContactHeadImage)view.findViewById(R.id.photo);
            CallTypeIconsView typeIcons = (CallTypeIconsView)view.findViewById(R.id.call_type_icons);
            TextView nameView = (TextView)view.findViewById(R.id.name);
            TextView countAndDate = (TextView)view.findViewById(R.id.count_and_date);
            ImageView dialdetail = (ImageView)view.findViewById(R.id.calldetail);
            PhoneOperate mPhoneOperate = (PhoneOperate)view.findViewById(R.id.phone_operate);
            tag.numberView = numberView;
            tag.photoImage = photoImage;
            tag.typeIcons = typeIcons;
            tag.nameView = nameView;
            tag.countAndDate = countAndDate;
            tag.dialdetail = dialdetail;
            tag.mPhoneOperate = mPhoneOperate;
        }else{
            tag = (CallLogTag) obj;
        }
        tag.number = number;
        tag.ids = ids;
        view.setTag(tag);

        // Only the current row decides the icon: [0][0] is its type from column 4 and [1][0] is 1
        // when its id is a net call log.
        int[][] num_newCall = getCallTypesCallNews(ids,c,count);
        final int types = num_newCall[0][0];
        final int isnets = num_newCall[1][0];
        tag.typeIcons.clear();
        tag.typeIcons.add(types,isnets == 1);
        
        tag.typeIcons.invalidate();
        // A new missed call anywhere in the group makes the name bold and tags it UNREAD.
        final boolean newFlag = isNewCall(c,count);
        tag.nameView.getPaint().setFakeBoldText(newFlag);
        tag.nameView.setTag(newFlag?UNREAD:null);
        final DialdetailHolder mDialdetailHolder;
        
        // One DialdetailHolder is kept per detail button and overwritten on each bind, so the
        // shared click listener sees the row's current position, id, count and number.
        if(tag.dialdetail.getTag() != null){
            mDialdetailHolder = (DialdetailHolder)tag.dialdetail.getTag();
        }else{
            mDialdetailHolder = new DialdetailHolder();
            tag.dialdetail.setTag(mDialdetailHolder);
        }
        
        mDialdetailHolder.position = c.getPosition();
        mDialdetailHolder.id = c.getLong(0);
        mDialdetailHolder.count = count;
        mDialdetailHolder.number = number;
        tag.dialdetail.setOnClickListener(dialdetaiOnClickListener);
        tag.mPhoneOperate.setContactNumber(null);

        if (mViewTreeObserver == null) {
            mViewTreeObserver = view.getViewTreeObserver();
            mViewTreeObserver.addOnPreDrawListener(this);
        }

        // Stays null for a single call, so setCallCountAndDate shows the date alone.
        Integer cnt = null;
        if (count>1) {
            cnt = count;
        }
        
        // Column 2 is the call time in milliseconds, shown relative to now at minute resolution in
        // abbreviated form.
        long date = c.getLong(2);

        // Set the date/time field as a relative time span.
        CharSequence dateText = DateUtils.getRelativeTimeSpanString(date,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        setCallCountAndDate(tag.countAndDate, cnt, dateText);

        // Name and owner text arrive later from a worker thread; the loader remembers which number
        // each view should show so that results for a recycled row are dropped.
        loader.loadCache(number, mContext, tag.nameView, tag.numberView);
        tag.photoImage.setContactNumber(number,position);
    }

    /**
     * Reads column 0 from count consecutive rows starting at the current one, then moves back;
     * e.g. a group of 3 at position 5 reads rows 5, 6 and 7 and leaves the cursor at 5.
     */
    private long[] getCallIds(Cursor cursor,int count){
         int oldPosition = cursor.getPosition();
         long ids[] = new long[count];
         for (int i = 0; i < count; ++i) {

            // Copy the ID of the call in this row
            ids[i] = cursor.getLong(0);

            // Move to the next call
            cursor.moveToNext();
        }

        // Reset the cursor
        cursor.moveToPosition(oldPosition);
        return ids;
    }

    /**
     * Only the current row is examined, whatever the group size. The result is two one-element
     * arrays so bindView can index type and net flag separately.
     */
    private int[][] getCallTypesCallNews(long[] ids,Cursor c,int count){
        
        final int oldPosition = c.getPosition();
        final int[] callTypes = new int[1];
        final int[] callNews = new int[1];
        callNews[0] = Utils.isNetCallLog(mContext,ids[0]) ? 1 : 0;
        callTypes[0] = c.getInt(4);
        c.moveToPosition(oldPosition);
        int [][] num_new = new int[2][];
        num_new[0] = callTypes;
        num_new[1] = callNews;
        return num_new;
    }

    // Returns true if any call of the group is a missed call flagged in column 9.
    private boolean isNewCall(Cursor c,int count){
        // The position must be restored because bindView reads position, id and date from the same
        // row once this returns.
        final int oldPosition = c.getPosition();
        boolean isNew = false;
        int i =0;
        while(i<count){
            int inType = c.getInt(4);
            if(c.getInt(9) == 1 && inType == CallLog.Calls.MISSED_TYPE) {
                isNew = true;
            }else {
                isNew = false;
            }
            if(isNew){
                break;
            }
            // Move to the next call
            c.moveToNext();
            i++;
        }


        // Reset the cursor
        c.moveToPosition(oldPosition);
        return isNew;
    }

    /**
     * Removes itself on the first pre-draw after registration; returning true lets that draw go
     * ahead.
     */
    @Override
    public boolean onPreDraw() {
        unregisterPreDrawListener();

        return true;
    }

    /**
     * The field is cleared even when the observer is no longer alive, so the next bindView
     * registers on a live observer.
     */
    private void unregisterPreDrawListener() {
        if (mViewTreeObserver != null && mViewTreeObserver.isAlive()) {
            mViewTreeObserver.removeOnPreDrawListener(this);
        }
        mViewTreeObserver = null;
    }

    /**
     * Sets the call count and date.
     *
     * @param views The view that shows the call count and date.
     * @param callCount The number of calls, or null for a single call.
     * @param dateText The date of the call.
     */
    private void setCallCountAndDate(TextView views, Integer callCount, CharSequence dateText) {
        // With a count, the resource string combines count and date; otherwise the date alone is
        // used. Every space is then stripped from the result, so for example "5 min. ago" becomes
        // "5min.ago".
        CharSequence text;
        if (callCount != null) {
            text = mContext.getResources()
                    .getString(R.string.call_log_item_count_and_date,
                            callCount.intValue(), dateText);
        } else {
            text = dateText;
        }
        views.setText(text.toString().replace(" ",""));
    }

    /**
     * Sets the owner information of the number.
     *
     * @param numberOrigin The phone number.
     * @param textView The view to set.
     * @param context The context.
     */
    private static void setNumberOwn(String numberOrigin, TextView textView, Context context) {
        // A null or empty number shows the unknown label; otherwise the owner string is queried on
        // the calling thread.
        if (textView != null) {
            if (TextUtils.isEmpty(numberOrigin)) {
                textView.setText(R.string.unknown);
            } else {
                final String numberOwn = Utils.queryNumberOwn(numberOrigin, context);
                textView.setText(numberOwn);
            }
        }
    }

    @Override
    protected void onContentChanged() {
        // A cursor content change is answered by asking the fetcher to load the calls again.
        mCallFetcher.fetchCalls();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    public void invalidateCache() {
        unregisterPreDrawListener();
    }

    /**
     * View holder kept on each row view's tag; number and ids are rewritten on every bind.
     */
    public class CallLogTag{
        public String number;
        public long[] ids;
        public TextView numberView;
        public ContactHeadImage photoImage;
        public CallTypeIconsView typeIcons;
        public TextView nameView;
        public TextView countAndDate;
        public ImageView dialdetail;
        public PhoneOperate mPhoneOperate;
    }
    /**
     * Data that the detail button's click listener needs, stored on that button's tag.
     */
    class DialdetailHolder{
         public int position;
         public long id;
         public int count;
         public String number;   
    }
    private View.OnClickListener  dialdetaiOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // A null provider does nothing. Otherwise the number's new calls are marked old before
            // the detail screen starts, with the row position and number added as extras.
            DialdetailHolder mDialdetailHolder = (DialdetailHolder)v.getTag();
            IntentProvider intentProvider = IntentProvider.getCallDetailIntentProvider(CallLogAdapter.this
                   , mDialdetailHolder.position, mDialdetailHolder.id, mDialdetailHolder.count);
            if (intentProvider != null) {
                mCallLogQueryHandler.markNewCallToOld(mDialdetailHolder.number);
                final Intent callIntent = intentProvider.getIntent(mContext);
                callIntent.putExtra("lookup_index", mDialdetailHolder.position);
                callIntent.putExtra("phone_number", mDialdetailHolder.number);
                mContext.startActivity(callIntent);
            }
        }
    };
    
    private CallLogLoader loader = new CallLogLoader();    
    
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the adapter. It shows the looked-up name, or the number when the name is empty.
     */
    private final Handler mHandler = new Handler() { // 通知刷新界面
        public void handleMessage(android.os.Message msg) {
            TextView nameView = (TextView)msg.obj;
            String displayNameString = msg.getData().getString("name");
            String phoneNumber = msg.getData().getString("number");
            
            if (!TextUtils.isEmpty(displayNameString)){
                nameView.setText(displayNameString);
            } else {
                nameView.setText(phoneNumber);
            }
     };
    };
    
    /**
     * On a new thread, looks up the display name of the first contact phone row whose number
     * equals number exactly, then posts it with the view to mHandler. With no match the name stays
     * empty and the handler shows the number. Errors are logged, the cursor is closed in every
     * case, and getAccountForce runs afterwards either way.
     */
    public void getNameByNumber(final Context context, final String number, final TextView view){
    new Thread(new Runnable() {
    	@Override	    	
    	public void run() {
    		Cursor c = null;
    		try{	
    		String name="";                
		
    		c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,                        
    		null, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",                        
    		new String[]{number}, null);
		
    		if(c!=null&&c.moveToFirst()){                      
    			name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    		}
		
    		Message msg = new Message();
    		msg.obj = view;
    		Bundle bundle = new Bundle();
    		bundle.putString("name", name);
    		bundle.putString("number", number);
    		msg.setData(bundle);
    		mHandler.sendMessage(msg);                
    		}catch(Exception e){	                  
    			Log.e(TAG, "getname error:", e);
    		}finally{	                   
    			if (c!=null)	                           
    				c.close();
    		}
		     NetUtils.getAccountForce(number);
    	}
    }).start();
}
    
    private static final int START_THREAD = 2;
    private static final int REDRAW = 1;
    /**
     * setScrooling refreshes the list only when scrolling has just stopped and hasLongtiameItem is
     * true.
     */
    boolean scrooling = false;
    boolean hasLongtiameItem = false;
    public void setScrooling(boolean b){
        
        scrooling = b;
        if(!scrooling&&hasLongtiameItem){
            notifyDataSetChanged();
        }
    }
    long lastbindTime = 0;
}
