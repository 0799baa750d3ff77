/*
 * A thermal source that starts inactive; initBitmaps gives it two blank RGB_565 bitmaps sized from
 * DeviceInfo, paired as its frame buffers.
 */
package com.midelin.Dalnolor;

import android.content.Context;
import android.graphics.Bitmap;

import com.midelin.SeekThermal.DeviceInfo;

public abstract class PlaceholderItem extends ThermalSource {

    protected PlaceholderItem (Context context, SeekDevice device) {
        super (context, device);
        active = false;
    }

    public void initBitmaps() {
        // Width and height are read from the shared DeviceInfo instance each time this runs.
        Bitmap bitmap1 = Bitmap.createBitmap(DeviceInfo.getInstance().getWidth(), DeviceInfo.getInstance().getHeight(), Bitmap.Config.RGB_565);
        Bitmap bitmap2 = Bitmap.createBitmap(DeviceInfo.getInstance().getWidth(), DeviceInfo.getInstance().getHeight(), Bitmap.Config.RGB_565);
        buffers = new FrameBufferPair(bitmap1, bitmap2);
    }
}
