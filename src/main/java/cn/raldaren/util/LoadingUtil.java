/*
 * Keeps at most one progress dialog in a static field; show always dismisses the previous dialog
 * first.
 */
package cn.raldaren.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框，全局只保留一个。
 */
public class LoadingUtil {

    private static ProgressDialog mDialog;

    /**
     * 显示加载框；之前的加载框先关闭。
     */
    public static void show(Context context) {
        dismiss();
        mDialog = new ProgressDialog(context);
        mDialog.setMessage("正在加载...");
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * 关闭加载框，没有时什么也不做。
     */
    public static void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so the old dialog and its
        // context are not kept.
        mDialog = null;
    }
}
