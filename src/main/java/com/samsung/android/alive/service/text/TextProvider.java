/*
 * A ContentProvider whose only working entry point is call(). It looks up a handler by method name
 * and hands it the provider's context, the arg and the extras. If no handler exists, it returns a
 * Bundle holding result_code -4. The query, insert, update, delete and getType methods all throw
 * UnsupportedOperationException.
 */
package com.samsung.android.alive.service.text;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.alive.service.sdk.common.text.AsTextProviderContract;
import com.samsung.android.alive.service.text.utils.LogSvc;

public class TextProvider extends ContentProvider {
    private static final String TAG = "TextProvider";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {

        // Logs each method before the lookup, so an unknown method produces both this info line
        // and the error line below.
        LogSvc.i(TAG, "Call method :" + method);

        // A fresh handler comes back on each call, so handler instance fields do not carry over
        // from one request to the next.
        CallHandler handler = CallHandlerFactory.getHandler(method);
        // The handler's Bundle is returned unchanged, including null, and no result_code is added
        // on this path.
        if (handler != null)
            return handler.call(getContext(), arg, extras);

        LogSvc.e(TAG, "No handler defined for method :" + method);
        Bundle result = new Bundle();
        // -4: no handler for the requested method
        result.putInt(AsTextProviderContract.Keys.RESULT_CODE, -4);
        return result;
    }
}
