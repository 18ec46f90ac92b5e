package cn.raldaren.dao;

import android.content.Context;

import cn.raldaren.log.Logger;
import cn.raldaren.util.PromptUtil;

/**
 * 请求结果回调。Services call onRequestSucceeded with the envelope's data (or message), and
 * onRequestFailed with either a message String or an Integer code.
 */
public abstract class ResponseHandler {

    private static final Logger LOGGER = Logger.getLogger(ResponseHandler.class);

    public abstract void onRequestSucceeded(Object result);

    public abstract void onRequestFailed(Object error);

    /**
     * 处理带错误码的失败：记录日志，并在有界面时提示“请求失败”。
     * Handlers call it through super with a non-negative Integer code; the context may be null
     * (e.g. IHealthActivity.INSTANCE when the main screen is gone), then only the log is written.
     */
    public void onLoginError(Context context, Object errorCode) {
        LOGGER.method("onLoginError").debug("errorCode", errorCode);
        if (context != null) {
            PromptUtil.show(context, "请求失败");
        }
    }
}
