package com.samsung.android.alive.service.sdk.common;

/**
 * Base type of the objects that answer a calling app's request.
 */
public abstract class AsResponse {
}
