/*
 * One row is laid out per phone number, each showing the number and its owner text with buttons to
 * message, call, free-call and a hidden invite. setContactId appends rows for a contact's numbers
 * and skips numbers already shown. setContactNumber replaces all rows with a single one. Each
 * button carries its number in its tag, and onClick dispatches on the view id. A long press stores
 * the shown number in a static field for numberCopy. onLayout scrolls the enclosing ListView on by
 * one item when these rows extend below the list's bottom.
 */
package com.galtedex.coshipdialer.contacts;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.free.MessageListAct;
import com.galtedex.coshipdialer.settings.AreaCodeSetting;
import com.galtedex.coshipdialer.settings.SettingsMain;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PhoneOperate extends LinearLayout implements OnClickListener,OnCreateContextMenuListener {

	private LayoutInflater mLayoutInflater ;
	
	/**
	 * Tracks numbers already shown. Only setContactId with a negative id clears it.
	 */
	private List<String> numbers ;
	
	/**
	 * This is the separator of the most recently added row. It is hidden so the last row shows no
	 * divider.
	 */
	private View seprateLast = null ;
	
	private boolean dialering = false ;
	
	/**
	 * The selection is posted through a message rather than set during layout; msg.what carries
	 * the target position.
	 */
	private Handler scrollHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mListView.setSelection(msg.what) ;
		};
	} ;
	
	private ListView mListView ;
	public PhoneOperate(Context context) {
		this(context,null);
	}
	
	/**
	 * Both fields are static and shared by all instances. The clipboard manager comes from the
	 * most recently constructed instance.
	 */
	private static String longClickNumber;
	private static ClipboardManager mClipboardManager;


	/**
	 * Copies the number captured by the last context menu to the clipboard.
	 */
	public static void numberCopy(){
		
		if (mClipboardManager != null) {
			mClipboardManager.setText(longClickNumber);
		}
	}

	public PhoneOperate(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public PhoneOperate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLayoutInflater=LayoutInflater.from(context);
		numbers = new ArrayList<String>() ;
		mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

	}
	
	public void setContactId(long contactId){
		// A negative id clears every row and the number list.
		if(contactId >= 0 ){
			Cursor phonesCursor = getContext().getContentResolver()
			.query(Phone.CONTENT_URI,null,Phone.CONTACT_ID + "=" + contactId , null, Phone._ID) ;
			
			while(phonesCursor.moveToNext()){
				String strPhoneNumber
				=phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER)) ;
				// Only exact string duplicates are skipped, so the same number written differently
				// gets its own row.
				if(numbers.indexOf(strPhoneNumber) == -1){
					numbers.add(strPhoneNumber) ;
					try {
						// A failure on one row is logged and the remaining numbers are still
						// processed.
						initNumber(strPhoneNumber) ;
					} catch (Exception e) {
						e.printStackTrace() ;
					}
				}
			}
			phonesCursor.close() ;
		} else {
			numbers.clear() ;
			removeAllViews() ;
		}
		// The control is hidden when no rows exist.
		setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE) ;
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
			// Compares this view's bottom with the nearest ancestor ListView's bottom, both in
			// window coordinates. For example, a list bottom of 800 and a view bottom of 860
			// select first visible position + 1.
			if(getChildCount() > 0){
				int [] location = new int [2] ;
				getLocationInWindow(location) ;
				int bottom = location[1] +  getHeight() ;
				
				// 向上查找所在的ListView，若本控件超出列表底部则下滚一项
				View parent = (View)this.getParent() ;
				while(parent != null){
					if(parent instanceof ListView){
						break ;
					}
					parent = (View)parent.getParent() ; 
				}if(parent != null && parent instanceof  ListView){
					mListView = (ListView)parent ;
					location = new int [2] ;
					mListView.getLocationInWindow(location) ;
					int listbottom = location[1] + mListView.getHeight() ;
					if(listbottom < bottom){
						scrollHandler.sendEmptyMessage(mListView.getFirstVisiblePosition()+1) ;
					}
				}
			} 
		if(seprateLast != null) {
			seprateLast.setVisibility(View.GONE) ;
		}
	}
	
	public void setContactNumber(String strPhoneNumber) {

        // All earlier rows are dropped before the single number is added.
        removeAllViews() ;
        if(strPhoneNumber != null && strPhoneNumber.length() > 0){
            initNumber(strPhoneNumber) ;
        }
        setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE) ;
        if (seprateLast != null){
            seprateLast.setVisibility(View.GONE);
        }
    
    }
	
	private void initNumber(String strPhoneNumber){
		mLayoutInflater.inflate(R.layout.contacts_list_item_phone_operate
				,this,true) ;
		TextView numberText = null ;
		
		// Inflating with attachToRoot true appends the row to this view, so it is read back as the
		// last child.
		View newView = getChildAt(getChildCount()-1) ;
		seprateLast = newView.findViewById(R.id.phone_seprate) ;
		
		numberText = (TextView)newView.findViewById(R.id.phone_number) ;
		// The digit sequence is removed from the displayed text only; the button tags keep the
		// full number.
		numberText.setText(strPhoneNumber.replace("034503450345", ""));
		
		newView.findViewById(R.id.phone_number_root).setOnCreateContextMenuListener(this);
		
		TextView numberTextOwner = (TextView)newView.findViewById(R.id.phone_number_owner) ;
		numberTextOwner.setText(Utils.queryNumberOwn(strPhoneNumber,getContext())) ;
		
		Button mmsButton = (Button)newView.findViewById(R.id.send_message) ;
		mmsButton.setTag(strPhoneNumber);
		mmsButton.setOnClickListener(this);
		
		Button dialerButton = (Button)newView.findViewById(R.id.dialer);
		dialerButton.setOnClickListener(this);
		dialerButton.setVisibility(View.VISIBLE) ;
		dialerButton.setTag(strPhoneNumber) ;
		
		Utils.getOnlineStatus(getContext(),strPhoneNumber) ;
		
		Button inviteButton = (Button)newView.findViewById(R.id.invite) ;
		
		inviteButton.setOnClickListener(this);
		inviteButton.setTag(strPhoneNumber) ;
		// The invite button is wired to this listener but starts hidden.
		inviteButton.setVisibility(View.GONE);
		
		Button freeDialerButton = (Button)newView.findViewById(R.id.free_dialer) ;
		freeDialerButton.setOnClickListener(this);
		freeDialerButton.setTag(strPhoneNumber);
		freeDialerButton.setVisibility(View.VISIBLE) ;
		
		// All four icons are scaled to the same square from the phone_operate_size dimension.
		int size = (int)getResources().
								getDimension(R.dimen.phone_operate_size) ;
		
		Drawable mDrawable = ResourceHelp.getDrawable(R.drawable.btn_mms, ".png") ;
		mDrawable.setBounds(new Rect(0, 0, size,size)) ;
		mmsButton.setCompoundDrawables(null, mDrawable, null, null);
		
		mDrawable = ResourceHelp.getDrawable(R.drawable.btn_call, ".png") ;
		mDrawable.setBounds(new Rect(0, 0, size,size)) ;
		dialerButton.setCompoundDrawables(null, mDrawable, null, null);
		
		mDrawable = ResourceHelp.getDrawable(R.drawable.btn_invitation_normal, ".png") ;
		mDrawable.setBounds(new Rect(0, 0, size,size)) ;
		inviteButton.setCompoundDrawables(null, mDrawable, null, null);
		
		mDrawable = ResourceHelp.getDrawable(R.drawable.btn_freetalk, ".png") ;
		mDrawable.setBounds(new Rect(0, 0, size,size)) ;
		freeDialerButton.setCompoundDrawables(null, mDrawable, null, null);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()){
		case R.id.send_message:
			Intent mIntent = new Intent(getContext(), MessageListAct.class);
			mIntent.putExtra("CONATCT_NUMBERS",
					new String[]{v.getTag().toString()});
			mIntent.putExtra("conv_from", 3);
            mIntent.putExtra("skipTag", 101);
            getContext().startActivity(mIntent);
			break;
		case R.id.dialer:
			// ACTION_CALL places the call directly instead of opening the dial pad.
			Intent phoneIntent = new Intent(Intent.ACTION_CALL,Uri.fromParts("tel", v.getTag().toString(), null)) ;
			MobclickAgent.onEvent(getContext(), "call_sim");
			getContext().startActivity(phoneIntent);
			break;
		case R.id.free_dialer:
			String number =(String)v.getTag();
			// 短号码需要补全区号
			if (number.replaceAll(" ", "").length() <= 8) {
				String areacode=SettingsMain.GetLocalCode("");
				// With no local code configured, the area-code setting screen opens and receives
				// the number.
				if (TextUtils.isEmpty(areacode)) {
					Intent intent=new Intent(getContext(),AreaCodeSetting.class);
					intent.putExtra("number", number);
					getContext().startActivity(intent);
				} else {
					Utils.startCallActivity(getContext(), areacode + number);
				}
			} else {
				Utils.startCallActivity(getContext(), number);
			}
			break;
		}
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Reads the displayed text, which has the digit sequence stripped, rather than a button
		// tag.
		longClickNumber = ((TextView)v.findViewById(R.id.phone_number)).getText().toString();
		// Adds item id 5; numberCopy puts the captured text on the clipboard.
		menu.add(0, 5, 0, R.string.number_copy);
	}
}
