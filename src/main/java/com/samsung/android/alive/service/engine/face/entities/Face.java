/*
 * Mutable holder for one face: two rectangles, a ratio kept as text and an int of face data.
 * Setters store values unchecked, so unset rectangles and the ratio read back null and the face
 * data reads back 0.
 */
package com.samsung.android.alive.service.engine.face.entities;

import android.graphics.Rect;

public class Face {

    private Rect mRect;
    private Rect mSampledRect;
    private String mRectRatio;
    private int mFaceData;

    public Rect getRect() {
        return mRect;
    }

    public void setRect(Rect rect) {
        this.mRect = rect;
    }

    public Rect getSampledRect() {
        return mSampledRect;
    }

    public void setSampledRect(Rect sampledRect) {
        this.mSampledRect = sampledRect;
    }

    public String getRectRatio() {
        return mRectRatio;
    }

    public void setRectRatio(String rectRatio) {
        this.mRectRatio = rectRatio;
    }

    public int getFaceData() {
        return mFaceData;
    }

    public void setFaceData(int faceData) {
        this.mFaceData = faceData;
    }
}
