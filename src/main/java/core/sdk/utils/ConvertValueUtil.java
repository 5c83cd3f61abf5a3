/*
 * Formats download progress as "current / total"; the true argument selects SI units, so 200000
 * bytes shows as 200.0 kB.
 */
package core.sdk.utils;

import com.liulishuo.okdownload.core.Util;

public class ConvertValueUtil {

    /**
     * For example "1.5 MB / 10.0 MB".
     */
    public static String getProgressDisplayLine(long currentOffset, long totalLength) {
        return Util.humanReadableBytes(currentOffset, true) + " / " + Util.humanReadableBytes(totalLength, true);
    }
}
