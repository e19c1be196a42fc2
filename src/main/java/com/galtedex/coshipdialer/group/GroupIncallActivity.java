/*
 * Shows the members of a group call in a list and lets the user remove members, open the contact
 * picker, and toggle the speaker and microphone buttons. onCreate reads the member list and the
 * group id from the launching intent. initView then binds the views and hands that same list to
 * IncallAdapter, so the activity's mMembers and the adapter's mPhones are one list object. A row's
 * delete button removes the member from storage through QThread, then removes it from that shared
 * list and redraws. The microphone toggle passes its state to the Linphone core, while the speaker
 * toggle changes only the button's look.
 */
package com.galtedex.coshipdialer.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.linphone.core.LinphoneCore;

public class GroupIncallActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = GroupIncallActivity.class.getSimpleName();
	ListView mIncalllist;
	ImageView mAddMember;
	ImageView mCallQuality;
	TextView mTextViewSpeaker;
	TextView mTextViewMic;
	IncallAdapter mAdapter;
	ArrayList<MemberBean> mMembers = new ArrayList<MemberBean>();
	boolean isSpeakerEnabled =false;
	boolean isMicMuted= false;
	/**
	 * onCreate overwrites this with the intent's group_id extra, which falls back to 0 when the
	 * extra is absent.
	 */
	long mGroupId = -1;
	private static final int REQ_SEL_ECALL_PHONE = 0x100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must supply a "members" list, because the size log below
		// dereferences it directly.
		mMembers = getIntent().getParcelableArrayListExtra("members");
		mGroupId = getIntent().getLongExtra("group_id", 0);
		Log.d(TAG, "members==="+mMembers.size());
		setContentView(R.layout.group_incall);
		initView();
	}
	
	/**
	 * Both toggle buttons start enabled and drawn in their off state, matching the false initial
	 * values of isSpeakerEnabled and isMicMuted; the adapter is filled last, after every view is
	 * bound.
	 */
	private void initView() {
		mIncalllist= (ListView)findViewById(R.id.incall_list);
		mAddMember = (ImageView)findViewById(R.id.add_members);
		 mCallQuality= (ImageView)findViewById(R.id.imageview_callquality);
		mTextViewSpeaker = (TextView)findViewById(R.id.imageview_speaker);
		mTextViewMic  = (TextView)findViewById(R.id.imageview_mic);
		mTextViewSpeaker.setEnabled(true);
		mTextViewMic.setEnabled(true);
		mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_off);
		mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_off);
		mAddMember.setOnClickListener(this);
		mTextViewSpeaker.setOnClickListener(this);
		mTextViewMic.setOnClickListener(this);
		mAdapter = new IncallAdapter(this);
		mIncalllist.setAdapter(mAdapter);
		mAdapter.update(mMembers);
	}

	/**
	 * Caches a row's child views on the row through setTag so recycled rows skip findViewById; _id
	 * holds the member id bound to that row.
	 */
	class ViewHolder {
		ContactHeadImage mImage;
		ImageView mDelete;
		TextView mTitle;
		TextView mDetial;
		public long _id;
	}
	private class IncallAdapter extends BaseAdapter {
		ArrayList<MemberBean> mPhones = new ArrayList<MemberBean>();
		Context mContext;
		LayoutInflater mLayoutInflater;

		public IncallAdapter(Context c) {
			mContext = c;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Keeps the caller's list by reference, so later removals from that list appear after the
		 * next notifyDataSetChanged.
		 */
		public void update(ArrayList<MemberBean> f) {
			mPhones = f;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mPhones.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhones.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are member ids, not positions.
			return mPhones.get(position).memberId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on every call but replaced by the cached one when a row is
			// recycled, so views are looked up only for new rows.
			ViewHolder vh = new ViewHolder();
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.group_member_list_item, parent, false);
				vh.mImage = (ContactHeadImage) convertView
						.findViewById(R.id.photo);
				vh.mDelete = (ImageView)convertView.findViewById(R.id.delete);
				vh.mTitle = (TextView) convertView.findViewById(R.id.title);
				vh.mDetial = (TextView) convertView.findViewById(R.id.summary);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.mImage.setUseOnline(false);
			vh.mImage
					.setContactNumber(mPhones.get(position).phone, position);

			vh.mTitle.setText("Member:"+mPhones.get(position).accountId);
			vh.mDetial.setText(mPhones.get(position).phone);
			vh._id = mPhones.get(position).memberId;
			// A new listener is set on every bind so a recycled row's delete button acts on the
			// position it now shows.
			vh.mDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fetches the group's current member id string and passes it to QThread along
					// with the removed member's id; QThread does the stored deletion.
					String 	ids = GroupUtils.getMemberIdsByGroupId(mContext, mGroupId);
					QThread.deleteMemberInGroup(mContext, mGroupId,mPhones.get(position).memberId,ids);
					// mMembers and mPhones are the same list, so this removal also drops the row's
					// data, and update redraws the list.
					mMembers.remove(mAdapter.getItem(position));
					mAdapter.update(mMembers);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_members:
			Intent selinent = new Intent(
					"com.galtedex.coshipdialer.contacts.SELECT_PHONE");
			selinent.putExtra("isFromoShare", true);
			selinent.putExtra("com.galtedex.coshipdialer.contacts.SELECT_ECALL_CONTACTS", 1);
			startActivityForResult(selinent, REQ_SEL_ECALL_PHONE);

			break;
		case R.id.imageview_speaker:
			toggleSpeaker();
			break;
			
		case R.id.imageview_mic:
			toggleMicro();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}

	/**
	 * Flips the flag and swaps the speaker button's background and text color to match; no audio
	 * call is made here.
	 */
	private void toggleSpeaker() {
		isSpeakerEnabled = !isSpeakerEnabled;
		if (isSpeakerEnabled) {
			mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_on);
			mTextViewSpeaker.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
		} else {
			mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_off);
			mTextViewSpeaker.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
		}
	}

	/**
	 * The flag is flipped before muteMic so the core receives the new state; starting unmuted, the
	 * first tap calls muteMic(true) and draws the mute-on look.
	 */
	private void toggleMicro() {
		LinphoneCore lc = LinphoneManager.getLc();
		isMicMuted = !isMicMuted;
		lc.muteMic(isMicMuted);
		if (isMicMuted) {
			mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_on);
			mTextViewMic.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
		} else {
			mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_off);
			mTextViewMic.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
		}
	}
	

	private boolean inCallFlag = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen to Umeng analytics, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
