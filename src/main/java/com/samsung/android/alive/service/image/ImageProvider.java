/*
 * Routes ContentProvider.call requests to the image engines. The upscaleImage method hands arg,
 * which carries the session command, and the extras Bundle to the shared ImageUpscaleProvider.
 * Every table-style operation throws IllegalStateException, so call is the only supported entry
 * point.
 */
package com.samsung.android.alive.service.image;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.alive.service.image.imageupscale.ImageUpscaleProvider;

public class ImageProvider extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // A call without extras returns an empty Bundle before any dispatch, so the upscale
        // provider never receives a null argument from here.
        if (extras == null) {
            return result;
        }

        switch (method) {
            case "upscaleImage":
                // The result replaces the empty Bundle and can be null when the sub-command is
                // unknown or fails; methods other than upscaleImage return the empty Bundle.
                result = ImageUpscaleProvider.getInstance().handleCall(
                        getContext(), arg, extras);
                break;

        }
        return result;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        throw new IllegalStateException("Not Supported");
    }

    @Override
    public String getType(@NonNull Uri uri) {
        throw new IllegalStateException("Not Supported");
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new IllegalStateException("Not Supported");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new IllegalStateException("Not Supported");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values,
                      @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new IllegalStateException("Not Supported");
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
