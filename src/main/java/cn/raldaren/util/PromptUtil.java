/*
 * Shows short toasts from a string resource or plain text; either method does nothing when the
 * context is null.
 */
package cn.raldaren.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具（Toast）
 */
public class PromptUtil {

    public static void show(Context context, int resId) {
        // 没有界面时不提示
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
