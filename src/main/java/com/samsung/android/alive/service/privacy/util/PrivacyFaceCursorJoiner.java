/*
 * Walks two cursors in step and reports, at each step, which side holds the current key. The
 * constructor resolves the key column indices and moves both cursors to their first row. Each
 * next() first advances the cursor or cursors that the previous result named, then compares the
 * current rows column by column as longs. hasNext() uses that last result to predict which cursors
 * next() will move. The joiner is its own iterator, so a second loop over the same instance
 * continues where the first one stopped.
 */
package com.samsung.android.alive.service.privacy.util;

import android.database.Cursor;

import java.util.Iterator;

/**
 * Merge join of two cursors sorted by the same key columns, read as numbers. Each step says whether
 * the current key is only in the left cursor, only in the right one, or in both, and leaves the
 * cursor(s) named by the result on the row(s) with that key.
 */
public final class PrivacyFaceCursorJoiner implements Iterator<PrivacyFaceCursorJoiner.Result>,
        Iterable<PrivacyFaceCursorJoiner.Result> {

    public enum Result {
        LEFT,
        RIGHT,
        BOTH
    }

    public enum JoinColumnType {
        LONG
    }

    public enum OrderType {
        ASC
    }

    private final Cursor mCursorLeft;
    private final Cursor mCursorRight;
    private final int[] mColumnsLeft;
    private final int[] mColumnsRight;
    private Result mCompareResult;
    private boolean mCompareResultIsValid;

    public PrivacyFaceCursorJoiner(Cursor cursorLeft, String[] columnNamesLeft, Cursor cursorRight,
            String[] columnNamesRight, JoinColumnType joinColumnType, OrderType orderType) {
        // Key columns are paired by position, so both name arrays must have the same length.
        if (columnNamesLeft.length != columnNamesRight.length) {
            throw new IllegalArgumentException("you must have the same number of columns on the left and right");
        }
        mCursorLeft = cursorLeft;
        mCursorRight = cursorRight;
        mColumnsLeft = columnIndices(cursorLeft, columnNamesLeft);
        mColumnsRight = columnIndices(cursorRight, columnNamesRight);
        mCursorLeft.moveToFirst();
        mCursorRight.moveToFirst();
    }

    private static int[] columnIndices(Cursor cursor, String[] columnNames) {
        int[] columns = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            // getColumnIndexOrThrow makes a misspelled key column fail here in the constructor,
            // not at the first comparison.
            columns[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
        }
        return columns;
    }

    @Override
    public Iterator<Result> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        // Before the first next(), neither cursor has been advanced, so a step exists if either
        // cursor has any row; two empty cursors give false at once.
        if (!mCompareResultIsValid) {
            return !mCursorLeft.isAfterLast() || !mCursorRight.isAfterLast();
        }
        // The cursors named by the last result will be advanced, so each must not be on its last
        // row. A cursor it did not name only needs to be before its end. Example: after LEFT, with
        // the left cursor on its last row and the right one exhausted, this gives false.
        switch (mCompareResult) {
            case BOTH:
                return !mCursorLeft.isLast() || !mCursorRight.isLast();
            case LEFT:
                return !mCursorLeft.isLast() || !mCursorRight.isAfterLast();
            default:
                return !mCursorLeft.isAfterLast() || !mCursorRight.isLast();
        }
    }

    @Override
    public Result next() {
        if (!hasNext()) {
            throw new IllegalStateException("you must only call next() when hasNext() is true");
        }
        if (mCompareResultIsValid) {
            if (mCompareResult != Result.RIGHT) {
                mCursorLeft.moveToNext();
            }
            if (mCompareResult != Result.LEFT) {
                mCursorRight.moveToNext();
            }
        }
        boolean hasLeft = !mCursorLeft.isAfterLast();
        boolean hasRight = !mCursorRight.isAfterLast();
        if (hasLeft && hasRight) {
            int compare = compareKeys();
            // Example: left key 3 and right key 5 compare below zero, so the result is LEFT, and
            // the right cursor stays on 5 for the next comparison.
            mCompareResult = compare < 0 ? Result.LEFT : compare > 0 ? Result.RIGHT : Result.BOTH;
        } else {
            // Once one side is exhausted, each remaining row of the other side is reported alone,
            // without comparing.
            mCompareResult = hasLeft ? Result.LEFT : Result.RIGHT;
        }
        mCompareResultIsValid = true;
        return mCompareResult;
    }

    private int compareKeys() {
        for (int i = 0; i < mColumnsLeft.length; i++) {
            // Every key column is read with getLong, so keys are ordered as numbers, and the
            // cursors must be sorted the same way for the merge to pair rows.
            int compare = Long.compare(mCursorLeft.getLong(mColumnsLeft[i]), mCursorRight.getLong(mColumnsRight[i]));
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }
}
