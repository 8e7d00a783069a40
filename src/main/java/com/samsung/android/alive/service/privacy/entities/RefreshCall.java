/*
 * Tells image refresh calls (id 1) apart from video refresh calls (id 2).
 */
package com.samsung.android.alive.service.privacy.entities;

public enum RefreshCall {
    IMAGES(1),
    VIDEOS(2);

    int mId;
    private RefreshCall (int id) {
        mId = id;
    }

    public int getId () {
        return mId;
    }
}
