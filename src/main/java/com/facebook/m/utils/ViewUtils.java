/*
 * Layout helpers that read the shared application context: a default background color, and the
 * width of one grid item for a given span count.
 */
package com.facebook.m.utils;

import core.sdk.R;
import core.sdk.base.MyApplication;
import core.sdk.utils.ApplicationUtil;

public class ViewUtils {

    /**
     * Resolved once, when the class is first loaded.
     */
    public static int defaultBackgroundColor = MyApplication.mContext.getResources().getColor(R.color.transparentBlack95);

    public static float getWidthItemView(int span) {
        int widthScreen = ApplicationUtil.getWidthScreen(MyApplication.mContext);
        float spaceHorizontal = MyApplication.mContext.getResources().getDimension(com.arrowee.movie.hd.R.dimen.space_04dp);
        // widthScreen / span is integer division. For example, 1080 px over 3 spans gives 360,
        // minus twice space_04dp in pixels. A span of 0 throws ArithmeticException.
        return widthScreen / span - spaceHorizontal * 2f;
    }
}
