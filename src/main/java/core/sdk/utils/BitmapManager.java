/*
 * Helper for resizing bitmaps before they are displayed.
 */
package core.sdk.utils;

import android.graphics.Bitmap;

public class BitmapManager {

    /**
     * Scales the bitmap so that its longer side is maxSize, keeping the aspect ratio.
     */
    public static Bitmap scaleDown(Bitmap bitmap, float maxSize, boolean filter) {
        // Scales by the smaller of the two ratios. For example, 300x450 with maxSize 200 gives
        // min(0.667, 0.444), so the result is 133x200. Bitmaps smaller than maxSize are scaled up.
        float ratio = Math.min(maxSize / bitmap.getWidth(), maxSize / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(ratio * bitmap.getWidth()), Math.round(ratio * bitmap.getHeight()), filter);
    }
}
