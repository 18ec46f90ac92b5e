/*
 * Gives access to the typed application object and logs out by blanking every saved login key,
 * then starting the splash page as a new task.
 */
package cn.raldaren.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.raldaren.application.IHealthApplication;
import cn.raldaren.controller.SplashActivity;

/**
 * Activity 相关工具
 */
public class ActivityUtil {

    /**
     * 登录信息保存的键，注销时全部清空
     */
    private static final String[] LOGIN_KEYS = {"token", "username", "personalInfo", "avatar_url", "id"};

    public static IHealthApplication getApplication(Context context) {
        // This cast throws ClassCastException if the app's application class is not
        // IHealthApplication.
        return (IHealthApplication) context.getApplicationContext();
    }

    /**
     * 注销：清空保存的登录信息，回到启动页，并关闭当前页面。
     */
    public static void logout(Activity activity) {
        for (String key : LOGIN_KEYS) {
            // Each key is overwritten with "" rather than removed; it still reads back as ""
            // through the preference getters.
            PreferenceUtils.modifyStringValueInPreferences(activity, key, "");
        }
        Intent intent = new Intent(activity, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot return to a
        // logged-in page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
