/*
 * Mutable record of one picture: its bitmap, width and height, sample size, orientation, source
 * path and the faces found in it. Every setter stores its argument as is, with no validation and
 * no copy of the bitmap or face array. So getFaces hands back the very array that was set, and a
 * change made through it is seen by every holder.
 */
package com.samsung.android.alive.service.engine.face.entities;

import android.graphics.Bitmap;

public class Image {

    private Bitmap mBitmap;
    private int mHeight;
    private int mWidth;
    private int mSampleSize;
    private int mOrientation;
    private Face[] mFaces;
    private String mPath;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getSampleSize() {
        return mSampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.mSampleSize = sampleSize;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    public Face[] getFaces() {
        return mFaces;
    }

    public void setFaces(Face[] faces) {
        this.mFaces = faces;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }
}
