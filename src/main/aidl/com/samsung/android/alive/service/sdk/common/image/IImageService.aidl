package com.samsung.android.alive.service.sdk.common.image;

import com.samsung.android.alive.service.sdk.common.image.IImageUpscaleSession;

interface IImageService {
    IImageUpscaleSession getImageUpscaleSession();
}
