/*
 * Asks the server for its latest version and compares it with the installed one. The request's
 * handler parses the shared reply wrapper, reads versionCode and versionName from its data text,
 * and shows one of three toasts: the server's message, a new-version notice, or an up-to-date
 * notice. Any exception in parsing or in the version lookup becomes the network-abnormal toast
 * instead.
 */
package cn.raldaren.service;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.raldaren.R;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.ValidateResult;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 版本更新服务
 */
public class UpdateManagerService {

    private static final Logger LOGGER = Logger.getLogger(UpdateManagerService.class);
    private final Context mContext;

    public UpdateManagerService(Context context) {
        this.mContext = context;
    }

    /**
     * 用户主动检查更新：向服务器要最新版本 {"versionCode":N,"versionName":".."}，
     * 与已安装的 versionCode 比较后提示“发现新版本 x”或“已是最新版本”。
     */
    public void checkUpdate_Passive() {
        IHealthClient.get("version/latest.do", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LOGGER.method("checkUpdate_Passive").debug("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSON.parseObject(responseString, ValidateResult.class);
                    // Only statusCode 1 counts as success; any other code shows the server's
                    // message and stops before the data is read.
                    if (validateResult.getStatusCode() != 1) {
                        PromptUtil.show(mContext, validateResult.getMessage());
                        return;
                    }
                    JSONObject latest = JSON.parseObject(validateResult.getData());
                    // If versionCode is absent, getIntValue yields 0, which can never exceed an
                    // installed code of 1 or more.
                    int latestCode = latest.getIntValue("versionCode");
                    String latestName = latest.getString("versionName");
                    int installedCode = getInstalledVersionCode();
                    LOGGER.method("checkUpdate_Passive").debug("latest", latestCode, latestName,
                            "installed", installedCode);
                    // This is a strict comparison: latest 12 against installed 11 announces
                    // version 12, while equal codes such as 11 and 11 report up to date.
                    if (latestCode > installedCode) {
                        PromptUtil.show(mContext, "发现新版本 " + latestName);
                    } else {
                        PromptUtil.show(mContext, "已是最新版本");
                    }
                } catch (Exception e) {
                    // This catch also covers NameNotFoundException from getInstalledVersionCode.
                    e.printStackTrace();
                    PromptUtil.show(mContext, R.string.network_abnormal);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LOGGER.method("checkUpdate_Passive").debug("onFailure", "" + responseString);
                PromptUtil.show(mContext, "网络请求异常");
            }
        }, mContext);
    }

    /**
     * 已安装的版本号（清单里的 versionCode）
     */
    @SuppressWarnings("deprecation")
    private int getInstalledVersionCode() throws PackageManager.NameNotFoundException {
        // Reads the versionCode field from the app's own package info; the field is deprecated,
        // which is why the warning is suppressed.
        return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    }
}
