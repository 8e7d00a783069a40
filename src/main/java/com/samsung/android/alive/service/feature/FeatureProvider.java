/*
 * Exposes feature availability to other apps through ContentProvider.call. The get_feature method
 * returns the Bundle that FeatureStore builds for the feature named in arg. The table-style
 * methods do no work and return null or zero, so call is the only path that yields data.
 */
package com.samsung.android.alive.service.feature;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FeatureProvider extends ContentProvider {
    private static final String TAG = "FeatureProvider";

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {

        Log.i(TAG, "Method :" + method + " arg :" + arg);

        Bundle result = null;

        // For get_feature the result is never null, since FeatureStore.getFeature always builds a
        // Bundle. Any other method leaves result null and falls back to the base call, which
        // returns null.
        switch (method) {
            case "get_feature":
                result = FeatureStore.getFeature(arg);
            default:
                break;
        }

        return result != null ? result : super.call(method, arg, extras);
    }

    @Override
    public boolean onCreate() {
        // Returns false and performs no setup; FeatureStore needs none because its map is filled
        // in a static initializer.
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues contentValues,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
