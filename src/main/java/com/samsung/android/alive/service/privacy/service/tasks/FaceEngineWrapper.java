/*
 * Process-wide singleton that passes face engine calls through to one FaceManager. getInstance
 * builds it lazily with double-checked locking on a volatile field and keeps the FaceManager for
 * the application context, so the context argument matters only on the first call. Callers pair
 * init with deInit around engine work, as the sync task does; getClusters may return null.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.samsung.android.alive.service.engine.face.FaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceEngineWrapper {
    private static final String TAG = "FaceEngineWrapper";
    private FaceManager mFaceManager;
    private volatile static FaceEngineWrapper sInstance;

    private FaceEngineWrapper(Context context) {
        mFaceManager = FaceManager.getInstance(context);
    }

    public static FaceEngineWrapper getInstance(Context context){
        if (sInstance == null){
            synchronized (FaceEngineWrapper.class){
                if (sInstance == null){
                    // Taking the application context keeps the singleton from holding on to the
                    // caller's own context.
                    sInstance = new FaceEngineWrapper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public boolean init() {
        return mFaceManager.init();
    }

    public void deInit() {
        mFaceManager.deInit();
    }

    public int compareTwoImages(FaceManager.FaceInputObject faceObj1, FaceManager.FaceInputObject faceObj2) {
        return mFaceManager.compareTwoImages(faceObj1, faceObj2);
    }

    public int getFacesCount(Bitmap bitmap) {
        return mFaceManager.getFacesCount(bitmap);
    }

    @Nullable
    public Map<Integer, List<Long>> getClusters(Map<Long, ArrayList<FaceManager.FaceInputObject>> newFacesList, Map<Long, ArrayList<FaceManager.FaceInputObject>> existingFaces) {
        return mFaceManager.getClusters(newFacesList, existingFaces);
    }
}
