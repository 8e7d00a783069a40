/*
 * Kinds of refresh, each with a fixed id from 1 to 5 and a job count. The count is 2 for both
 * image kinds and for MANUAL, and 1 for both video kinds.
 */
package com.samsung.android.alive.service.privacy.entities;

public enum RefreshType {
    AUTO_LIMITED_IMAGES(1, 2),
    AUTO_UNLIMITED_IMAGES(2, 2),
    MANUAL(3, 2),
    AUTO_UNLIMITED_VIDEOS(4, 1),
    AUTO_LIMITED_VIDEOS(5, 1);

    private int mId;
    private int mJobCount;

    private RefreshType (int id, int jobCount) {
        this.mId = id;
        this.mJobCount = jobCount;
    }

    public int getId () {
        return mId;
    }

    public int getJobCount() {
        return mJobCount;
    }
}
