/*
 * Two-valued processing decision with explicit ids 1 and 2, which getId returns instead of the
 * ordinal.
 */
package com.samsung.android.alive.service.privacy.entities;

public enum PolicyCheck {
    TO_BE_PROCESSED(1),
    NOT_TO_BE_PROCESSED(2);

    int mId;

    PolicyCheck(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
