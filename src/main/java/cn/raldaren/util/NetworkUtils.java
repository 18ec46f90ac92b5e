/*
 * Checks for an active, connected network and, when there is none, shows the tip as a toast.
 */
package cn.raldaren.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkUtils {

    /**
     * 当前是否有可用网络；没有时用 tip 提示用户并返回 false。
     */
    public static boolean isConnectWithTip(Context context, String tip) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, which is treated the same as one that is not
        // connected.
        if (info != null && info.isConnected()) {
            return true;
        }
        PromptUtil.show(context, tip);
        return false;
    }
}
