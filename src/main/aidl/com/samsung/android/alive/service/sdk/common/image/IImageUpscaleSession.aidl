package com.samsung.android.alive.service.sdk.common.image;

interface IImageUpscaleSession {
}
