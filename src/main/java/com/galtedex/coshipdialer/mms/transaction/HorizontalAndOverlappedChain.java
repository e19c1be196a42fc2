package com.galtedex.coshipdialer.mms.transaction;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Queues kept side by side: one first-in first-out queue (vertical list) per key, the keys in a
 * row (horizontal) in the order they first got a member. A key leaves the row when its queue
 * empties. enumMemberKeyLoop walks the keys round, so work of several keys takes turns. With
 * redundancy detection on, a member equal to one already queued under its key is refused.
 */
public class HorizontalAndOverlappedChain<T extends MemberModel> {
	private static final String TAG = "HorizontalAndOverlappedChain";

	private final ArrayList<Object> mKeys = new ArrayList<Object>();
	private final ArrayList<LinkedList<T>> mQueues = new ArrayList<LinkedList<T>>();
	private boolean mRedundancyDetect;
	private int mLoopIndex = -1;

	public synchronized void enableRedundancyDetect(boolean enable) {
		mRedundancyDetect = enable;
	}

	/**
	 * Queues the member under its Key.
	 *
	 * @return false when redundancy detection refused it
	 */
	public synchronized boolean addMember(T member) {
		int index = mKeys.indexOf(member.Key);
		LinkedList<T> queue;
		if (index < 0) {
			queue = new LinkedList<T>();
			mKeys.add(member.Key);
			mQueues.add(queue);
		} else {
			queue = mQueues.get(index);
			if (mRedundancyDetect && queue.contains(member)) {
				Log.i(TAG, "addMember: " + member + " is already queued");
				return false;
			}
		}
		queue.addLast(member);
		return true;
	}

	/**
	 * Takes the oldest member queued under key, or null when it has none.
	 */
	public synchronized T getAndRemoveMember(Object key) {
		int index = mKeys.indexOf(key);
		if (index < 0) {
			return null;
		}
		LinkedList<T> queue = mQueues.get(index);
		T member = queue.poll();
		if (queue.isEmpty()) {
			mKeys.remove(index);
			mQueues.remove(index);
			if (mLoopIndex >= index) {
				mLoopIndex--;
			}
		}
		return member;
	}

	/** How many keys have queued members. */
	public synchronized int getVerticalCount() {
		return mKeys.size();
	}

	/**
	 * The key after the one this gave last, going round; null when nothing is queued.
	 */
	public synchronized Object enumMemberKeyLoop() {
		if (mKeys.isEmpty()) {
			mLoopIndex = -1;
			return null;
		}
		mLoopIndex = (mLoopIndex + 1) % mKeys.size();
		return mKeys.get(mLoopIndex);
	}

	/** Logs every queue. */
	public synchronized void viewChain() {
		if (mKeys.isEmpty()) {
			Log.i(TAG, "viewChain: empty");
			return;
		}
		for (int i = 0; i < mKeys.size(); i++) {
			Log.i(TAG, "viewChain: " + mKeys.get(i) + " -> " + mQueues.get(i));
		}
	}
}
