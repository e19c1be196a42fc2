/*
 * Reads group data from the thread provider. A group is one thread row looked up by id, and column
 * 4 of that row holds the members' ids separated by commas. Each of those ids is then looked up in
 * the member table to build a MemberBean. Cursors are closed on every path, including when a row
 * is missing.
 */
package com.galtedex.coshipdialer.group;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galtedex.coshipdialer.mms.db.QThread;

import java.util.ArrayList;

public class GroupUtils {

	public static final int _ID = 0;
	public static final int MACCOUNT = 1;
	public static final int MPHONE = 2;
	public static final String[] MEMBER_PROJECTION = { "_id",
		"address", "phone" };
	/**
	 * 根据群组id获得群组
	 */
	public static Conv getGroupByGroupId(final Context context, final long groupId) {
		// When no thread row exists, an empty Conv is returned instead of null.
		Conv mGroup = new Conv();
		Uri threadUri = null;
		Cursor detailCursor = null;
		threadUri = ContentUris.withAppendedId(QThread.CONTENT_URI, groupId);
		ContentResolver resolver = context.getContentResolver();
		detailCursor = resolver.query(threadUri, GroupListActivity.ALL_THREADS_PROJECTION,
				null, null, null);
		if (detailCursor != null && detailCursor.moveToFirst()) {
			mGroup.fill(detailCursor);
		}
		if (detailCursor != null) {
			detailCursor.close();
		}
		return mGroup;
	}
	
	public static String getMemberIdsByGroupId(final Context context, final long groupId){
		Uri threadUri = null;
		Cursor detailCursor = null;
		String memberIds="";
		threadUri = ContentUris.withAppendedId(QThread.CONTENT_URI, groupId);
		ContentResolver resolver = context.getContentResolver();
		detailCursor = resolver.query(threadUri, GroupListActivity.ALL_THREADS_PROJECTION,
				null, null, null);
		if (detailCursor != null && detailCursor.moveToFirst()) {
			// Column 4 of ALL_THREADS_PROJECTION holds the member ids separated by commas; when no
			// row is found, the method returns "".
			memberIds = detailCursor.getString(4);
		}
		if (detailCursor != null) {
			detailCursor.close();
		}
		return memberIds;
	}
	
	public static ArrayList<MemberBean> getMembersByGroupId(final Context context, final long groupId){
		Uri threadUri = null;
		Cursor detailCursor = null;
		String memberIds="";
		ArrayList<MemberBean> mMembers = new ArrayList<MemberBean>();
		threadUri = ContentUris.withAppendedId(QThread.CONTENT_URI, groupId);
		ContentResolver resolver = context.getContentResolver();
		detailCursor = resolver.query(threadUri, GroupListActivity.ALL_THREADS_PROJECTION,
				null, null, null);
		if (detailCursor != null && detailCursor.moveToFirst()) {
			memberIds = detailCursor.getString(4);
			mMembers=getMembersByids(context,memberIds);
		}
		if (detailCursor != null) {
			detailCursor.close();
		}
		return mMembers;
	}
	
	/**
	 * Runs one query per id; for example, "3,7" queries member 3 and then member 7. An id with no
	 * matching row is skipped, so the list may be shorter than the id string.
	 */
	public static ArrayList<MemberBean> getMembersByids(final Context context, String memberIds){
		Cursor mcursor = null;
		ArrayList<MemberBean> members = new ArrayList<MemberBean>();
		String[] ids = memberIds.trim().split(",");
		try {
			for (int i = 0; i < ids.length; i++) {
				mcursor = context.getContentResolver().query(QThread.MEMBER_URI,
				MEMBER_PROJECTION, "_id=?",
				new String[] { "" + ids[i] }, null);
				if (mcursor != null && mcursor.moveToFirst()) {
					String phone = mcursor.getString(MPHONE);
					long account = mcursor.getLong(MACCOUNT);
					MemberBean member=new MemberBean();
					// The id comes from the input string rather than the row, and parseLong throws
					// if it is not numeric.
					member.memberId=Long.parseLong(ids[i]);
					member.accountId=account;
					member.phone=phone;
					members.add(member);
				}
				// close each per-member cursor before querying the next one
				if (mcursor != null) {
					mcursor.close();
					mcursor = null;
				}
			}
		} finally {
			// Closes the cursor that stays open when an exception cuts the loop short.
			if (mcursor != null) {
				mcursor.close();
			}
		}
		return members;
	}
}
