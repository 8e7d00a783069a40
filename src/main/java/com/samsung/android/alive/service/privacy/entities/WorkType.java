/*
 * Two kinds of analysis work: tag detection (id 1) and face suggestions (id 2).
 */
package com.samsung.android.alive.service.privacy.entities;

public enum WorkType {
    TAG_DETECTION(1),
    FACE_SUGGESTIONS(2);

    private int mId;
    private WorkType (int id) {
        mId = id;
    }

    public int getId () {
        return mId;
    }
}
