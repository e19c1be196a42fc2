package com.galtedex.coshipdialer.dialer;

import android.database.Cursor;
import android.text.TextUtils;

/**
 * Divides the call log into groups: each run of consecutive rows with the same number becomes
 * one group. Single rows stay stand-alone and are not reported.
 */
public class CallLogGroupBuilder {
    /** Receives the groups found by addGroups. */
    public interface GroupCreator {
        public void addGroup(int cursorPosition, int size, boolean expanded);
    }

    private final GroupCreator mGroupCreator;

    public CallLogGroupBuilder(GroupCreator groupCreator) {
        mGroupCreator = groupCreator;
    }

    /**
     * Finds the groups of the cursor, which is read from its first row; a group is reported
     * collapsed, by the position of its first row and its size. The cursor is left on its first
     * row.
     */
    public void addGroups(Cursor cursor) {
        final int count = cursor.getCount();
        if (count == 0) {
            return;
        }
        int currentGroupSize = 1;
        cursor.moveToFirst();
        String firstNumber = cursor.getString(CallLogQuery.NUMBER);
        while (cursor.moveToNext()) {
            final String currentNumber = cursor.getString(CallLogQuery.NUMBER);
            if (TextUtils.equals(firstNumber, currentNumber)) {
                currentGroupSize++;
            } else {
                if (currentGroupSize > 1) {
                    addGroup(cursor.getPosition() - currentGroupSize, currentGroupSize);
                }
                currentGroupSize = 1;
                firstNumber = currentNumber;
            }
        }
        if (currentGroupSize > 1) {
            addGroup(count - currentGroupSize, currentGroupSize);
        }
        cursor.moveToFirst();
    }

    private void addGroup(int cursorPosition, int size) {
        mGroupCreator.addGroup(cursorPosition, size, false);
    }
}
