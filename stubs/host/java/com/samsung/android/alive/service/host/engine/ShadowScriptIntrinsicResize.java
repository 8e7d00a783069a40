/*
 * Stand-in for RenderScript's resize kernel (ScriptIntrinsicResize.forEach_bicubic), a device GPU
 * engine that Robolectric runs as a no-op: it scales the input allocation's bitmap into the output
 * allocation's bitmap (bilinear, not bicubic). Only bitmap-backed allocations are handled. The
 * blur kernel that may follow stays Robolectric's no-op, so the picture is left unsmoothed.
 */
package com.samsung.android.alive.service.host.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicResize;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicResize.class)
public class ShadowScriptIntrinsicResize {

    @RealObject
    private ScriptIntrinsicResize mRealResize;

    @Implementation
    protected void forEach_bicubic(Allocation aout, Script.LaunchOptions opt) {
        Allocation ain = ReflectionHelpers.getField(mRealResize, "mInput");
        Bitmap in = ReflectionHelpers.getField(ain, "mBitmap");
        Bitmap out = ReflectionHelpers.getField(aout, "mBitmap");
        if (in != null && out != null) {
            new Canvas(out).drawBitmap(in, null, new Rect(0, 0, out.getWidth(), out.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }
}
