/*
 * Lists why a run failed. Each reason carries an explicit id from 1 to 4 and a string value
 * identical to the constant's name.
 */
package com.samsung.android.alive.service.privacy.entities;

public enum FailureReason {
    NO_REASON(1, "NO_REASON"),
    PRE_CONDITIONS_FAILED(2, "PRE_CONDITIONS_FAILED"),
    TAG_DETECTION_FAILED(3, "TAG_DETECTION_FAILED"),
    FACE_SUGGESTIONS_FAILED(4, "FACE_SUGGESTIONS_FAILED");

    int mId;
    String mValue;
    private FailureReason (int id, String value) {
        mId = id;
        mValue = value;
    }

    public int getId () {
        return mId;
    }

    public String getValue () { return mValue; }
}
