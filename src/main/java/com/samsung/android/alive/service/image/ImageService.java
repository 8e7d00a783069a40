package com.samsung.android.alive.service.image;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * This class handle the image feature Engine classes
 */
public class ImageService extends Service {

    /**
     * Instantiates a new Image service.
     */
    public ImageService() {
    }

    /**
     * Bind to the ImageServiceBinder.
     *
     * @param intent The intent is not used.
     * @return IBinder object
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new ImageServiceBinder(getApplicationContext());
    }
}
