/*
 * States of a run, from SUCCESS (1) to PENDING (6). getId returns these explicit ids, which are
 * one higher than the ordinals.
 */
package com.samsung.android.alive.service.privacy.entities;

public enum Status {
    SUCCESS(1),
    CANCELLED(2),
    FAILED(3),
    TO_BE_CONTINUED(4),
    IN_PROGRESS(5),
    PENDING(6);

    int mId;
    private Status (int id) {
        mId = id;
    }

    public int getId () {
        return mId;
    }
}
