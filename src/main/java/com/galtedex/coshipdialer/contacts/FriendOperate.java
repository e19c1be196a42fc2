/*
 * A friends header shows the friend count and up to five contact heads, built from a cursor whose
 * column 0 is a contact id and column 1 a name. setContactsCursor stores the cursor, empties the
 * all_friend container when it is present and calls initView. initView fills the container only
 * while it is empty.
 */
package com.galtedex.coshipdialer.contacts;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.widget.ContactHeadImage;

public class FriendOperate extends LinearLayout {
	/**
	 * The number of head views shown at most.
	 */
	private static final int MAX_CONTACTHEAD = 5;
	private LayoutInflater mLayoutInflater ;
	private Cursor mFridensContactCursor ;
	
	public FriendOperate(Context context) {
		this(context,null);
	}
	
	public FriendOperate(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public FriendOperate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLayoutInflater=LayoutInflater.from(context);
	}
	
	public void setContactsCursor(Cursor mFridensContactCursor){
        this.mFridensContactCursor = mFridensContactCursor ;
		LinearLayout mLinearLayout = (LinearLayout) 
		findViewById(R.id.all_friend);
		if (mLinearLayout != null) {
			mLinearLayout.removeAllViews();
			initView() ;
		}
	}
	
	public void initView(){
		LinearLayout mLinearLayout = (LinearLayout) 
		findViewById(R.id.all_friend);
		TextView sort_key_friend = (TextView) findViewById(R.id.contact_friend);
		
		int size = 0 ;
		// A null or closed cursor counts as zero friends.
		if(mFridensContactCursor != null && ! mFridensContactCursor.isClosed()) {
			size = mFridensContactCursor.getCount() ;
		}
		sort_key_friend.setText(getResources().getString(R.string.all_friend,size));
		
		// Filling only an empty container keeps repeated initView calls from duplicating heads.
		if(mLinearLayout.getChildCount() == 0 ){
			if(mFridensContactCursor != null && !mFridensContactCursor.isClosed() && mFridensContactCursor.getCount() > 0){
				try {
					// Both branches give MAX_CONTACTHEAD. Positions past the cursor's end are
					// skipped because moveToPosition returns false.
					int maxindex = size < MAX_CONTACTHEAD ? MAX_CONTACTHEAD : MAX_CONTACTHEAD ;
					for (int i = 0; i < maxindex; i++) {
						if(mFridensContactCursor.moveToPosition(i)){
							mLayoutInflater.inflate(R.layout.contacts_item_friend_head, mLinearLayout, true);
							// The container started empty and gains one child per successful move,
							// so child i belongs to row i.
							View child = mLinearLayout.getChildAt(i);
							
							ContactHeadImage mContactHeadImage = (ContactHeadImage)child.findViewById(R.id.contact_head);
							// Passes the contact id together with the slot index.
							mContactHeadImage.setContactId(mFridensContactCursor.getLong(0), i) ;
							TextView name=(TextView)child.findViewById(R.id.contact_name);
							name.setText(mFridensContactCursor.getString(1));
						}
					}
				} catch (Exception e) {
					e.printStackTrace() ;
				}
			}
		}
	}
}
