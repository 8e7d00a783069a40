/*
 * Binder stub returned by ImageService. Its only session getter always throws
 * IllegalArgumentException, so image upscaling is reached through ImageProvider's call path
 * instead of this binder.
 */
package com.samsung.android.alive.service.image;

import android.content.Context;
import android.os.RemoteException;

import com.samsung.android.alive.service.sdk.common.image.IImageService;
import com.samsung.android.alive.service.sdk.common.image.IImageUpscaleSession;

/**
 * This class is the Binder layer of ImageService.
 */
public class ImageServiceBinder extends IImageService.Stub {
    private static final String TAG = "ImageServiceBinder";
    private Context mContext;

    ImageServiceBinder(Context context) {
        mContext = context;
    }

    @Override
    public IImageUpscaleSession getImageUpscaleSession() throws RemoteException {
        throw new IllegalArgumentException("Not supported");
    }
}
