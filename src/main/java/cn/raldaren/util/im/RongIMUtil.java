/*
 * Connects to RongIM with the token saved at login. The token is read through PreferenceUtils
 * under the key that logout blanks, so after logout no connection is attempted.
 */
package cn.raldaren.util.im;

import android.content.Context;

import cn.raldaren.log.Logger;
import cn.raldaren.util.PreferenceUtils;
import cn.raldaren.util.StringUtil;

import io.rong.imkit.RongIM;

/**
 * 融云 IM 工具
 */
public class RongIMUtil {

    private static final Logger LOGGER = Logger.getLogger(RongIMUtil.class);

    /**
     * 用登录时保存的 token 连接融云；没有 token 时不连接。
     */
    public static void connectRongIM(Context context) {
        String token = PreferenceUtils.getPreferToken(context);
        // The token is checked with isEmpty, so a blank or whitespace-only token also skips the
        // connection.
        if (StringUtil.isEmpty(token)) {
            LOGGER.method("connectRongIM").debug("no token, not connecting");
            return;
        }
        // Each of the three callback outcomes only logs; none of them retries, clears the token or
        // notifies the user.
        RongIM.connect(token, new RongIM.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                LOGGER.method("connectRongIM").debug("onSuccess", userId);
            }

            @Override
            public void onError(String errorCode) {
                LOGGER.method("connectRongIM").debug("onError", errorCode);
            }

            @Override
            public void onTokenIncorrect() {
                // token 过期或无效，需要重新获取
                LOGGER.method("connectRongIM").debug("onTokenIncorrect");
            }
        });
    }
}
