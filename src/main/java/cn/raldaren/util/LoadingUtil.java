package cn.raldaren.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import cn.raldaren.log.Logger;

/**
 * 加载中对话框，全局只保留一个。
 */
public class LoadingUtil {

    private static final Logger LOGGER = Logger.getLogger(LoadingUtil.class);

    private static ProgressDialog mDialog;

    /**
     * 显示加载框；之前的加载框先关闭。A finishing activity gets no dialog.
     */
    public static void show(Context context) {
        dismiss();
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage("正在加载...");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            mDialog = dialog;
        } catch (RuntimeException e) {
            // e.g. BadTokenException when the context has no window
            LOGGER.method("show").debug("cannot show loading dialog", e);
            mDialog = null;
        }
    }

    /**
     * 关闭加载框，没有时什么也不做。
     */
    public static void dismiss() {
        ProgressDialog dialog = mDialog;
        mDialog = null;
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            // the window may already be gone with its activity
            LOGGER.method("dismiss").debug("cannot dismiss loading dialog", e);
        }
    }
}
