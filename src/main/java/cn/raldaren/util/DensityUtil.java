/*
 * Multiplies dp by the screen density and rounds, so 10dp at density 1.5 gives 15px.
 */
package cn.raldaren.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DensityUtil {

    /**
     * dp 转 px（四舍五入，负值同样取整）
     */
    public static int dip2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }
}
