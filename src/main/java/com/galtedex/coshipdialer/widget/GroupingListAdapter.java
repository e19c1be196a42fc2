package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list over a cursor whose consecutive rows may be joined into groups. The subclass marks the
 * groups in addGroups(cursor) by calling addGroup(cursorPosition, size, expanded) for each, in
 * cursor order. Every row outside a group is one stand-alone item; a group is one group item
 * shown at its first row, followed by one child item per row while it is expanded.
 */
public abstract class GroupingListAdapter extends BaseAdapter {
	private static final int ITEM_STAND_ALONE = 0;
	private static final int ITEM_GROUP = 1;
	private static final int ITEM_CHILD = 2;

	private final Context mContext;
	private Cursor mCursor;

	/** Groups as marked by the subclass: their first cursor row, size and expanded state. */
	private final ArrayList<int[]> mGroups = new ArrayList<int[]>();

	/** For each list item: its type, its cursor row and, for a group, its index in mGroups. */
	private int[] mItemTypes = new int[0];
	private int[] mItemRows = new int[0];
	private int[] mItemGroups = new int[0];

	private final ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public GroupingListAdapter(Context context) {
		mContext = context;
	}

	/** Calls addGroup for each group of the cursor. */
	protected abstract void addGroups(Cursor cursor);

	protected abstract View newStandAloneView(Context context, ViewGroup parent);

	protected abstract void bindStandAloneView(View view, Context context, Cursor cursor, int position);

	protected abstract View newGroupView(Context context, ViewGroup parent);

	protected abstract void bindGroupView(View view, Context context, Cursor cursor, int groupSize,
			boolean expanded, int position);

	protected abstract View newChildView(Context context, ViewGroup parent);

	protected abstract void bindChildView(View view, Context context, Cursor cursor, int position);

	/** The cursor's content changed; the subclass fetches a new cursor. */
	protected abstract void onContentChanged();

	/**
	 * Joins size rows from cursorPosition into a group, shown expanded or collapsed.
	 */
	public void addGroup(int cursorPosition, int size, boolean expanded) {
		mGroups.add(new int[] { cursorPosition, size, expanded ? 1 : 0 });
	}

	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * Shows a new cursor, marks its groups, and closes the old one. null empties the list.
	 */
	public void changeCursor(Cursor cursor) {
		if (cursor == mCursor) {
			return;
		}
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mChangeObserver);
			mCursor.unregisterDataSetObserver(mDataSetObserver);
			mCursor.close();
		}
		mCursor = cursor;
		if (cursor != null) {
			cursor.registerContentObserver(mChangeObserver);
			cursor.registerDataSetObserver(mDataSetObserver);
		}
		rebuild();
		if (cursor != null) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	/** Marks the groups of the cursor again and lays out the items. */
	private void rebuild() {
		mGroups.clear();
		int rows = 0;
		if (mCursor != null && !mCursor.isClosed()) {
			rows = mCursor.getCount();
			addGroups(mCursor);
		}
		// at most one item per row plus one group item per group
		int[] types = new int[rows + mGroups.size()];
		int[] cursorRows = new int[types.length];
		int[] groups = new int[types.length];
		int count = 0;
		int row = 0;
		int groupIndex = 0;
		while (row < rows) {
			// skip groups that start before this row (overlapping an earlier group)
			while (groupIndex < mGroups.size() && mGroups.get(groupIndex)[0] < row) {
				groupIndex++;
			}
			int[] group = groupIndex < mGroups.size() ? mGroups.get(groupIndex) : null;
			if (group != null && group[0] == row && group[1] > 0) {
				int size = Math.min(group[1], rows - row);
				types[count] = ITEM_GROUP;
				cursorRows[count] = row;
				groups[count++] = groupIndex;
				if (group[2] != 0) {
					for (int i = 0; i < size; i++) {
						types[count] = ITEM_CHILD;
						cursorRows[count] = row + i;
						groups[count++] = groupIndex;
					}
				}
				row += size;
				groupIndex++;
			} else {
				types[count] = ITEM_STAND_ALONE;
				cursorRows[count] = row++;
				groups[count++] = -1;
			}
		}
		mItemTypes = Arrays.copyOf(types, count);
		mItemRows = Arrays.copyOf(cursorRows, count);
		mItemGroups = Arrays.copyOf(groups, count);
	}

	@Override
	public int getCount() {
		return mCursor == null || mCursor.isClosed() ? 0 : mItemTypes.length;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return mItemTypes[position];
	}

	/** The cursor, moved to the item's row. */
	@Override
	public Object getItem(int position) {
		if (mCursor == null || !mCursor.moveToPosition(mItemRows[position])) {
			return null;
		}
		return mCursor;
	}

	@Override
	public long getItemId(int position) {
		if (mCursor == null || !mCursor.moveToPosition(mItemRows[position])) {
			return -1;
		}
		int idColumn = mCursor.getColumnIndex("_id");
		return idColumn >= 0 ? mCursor.getLong(idColumn) : mItemRows[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mCursor.moveToPosition(mItemRows[position]);
		View view = convertView;
		switch (mItemTypes[position]) {
		case ITEM_GROUP:
			int[] group = mGroups.get(mItemGroups[position]);
			if (view == null) {
				view = newGroupView(mContext, parent);
			}
			bindGroupView(view, mContext, mCursor, Math.min(group[1], mCursor.getCount() - group[0]), group[2] != 0,
					position);
			break;
		case ITEM_CHILD:
			if (view == null) {
				view = newChildView(mContext, parent);
			}
			bindChildView(view, mContext, mCursor, position);
			break;
		default:
			if (view == null) {
				view = newStandAloneView(mContext, parent);
			}
			bindStandAloneView(view, mContext, mCursor, position);
			break;
		}
		return view;
	}
}
