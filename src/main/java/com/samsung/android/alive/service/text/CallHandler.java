/*
 * Handles one provider call method and returns its result Bundle.
 */
package com.samsung.android.alive.service.text;

import android.content.Context;
import android.os.Bundle;

public interface CallHandler {

    Bundle call(Context context, String arg, Bundle extras);
}
