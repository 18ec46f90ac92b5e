package cn.raldaren.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.raldaren.log.Logger;

/**
 * 网络状态工具
 */
public class NetworkUtils {

    private static final Logger LOGGER = Logger.getLogger(NetworkUtils.class);

    /**
     * 当前是否有可用网络；没有时用 tip 提示用户并返回 false。
     */
    public static boolean isConnectWithTip(Context context, String tip) {
        if (isConnected(context)) {
            return true;
        }
        PromptUtil.show(context, tip);
        return false;
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state can't be read: let the request go and fail
            // by itself if there really is no network.
            LOGGER.method("isConnected").debug("no permission to read network state", e);
            return true;
        }
    }
}
