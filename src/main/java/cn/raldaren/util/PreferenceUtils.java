package cn.raldaren.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储：所有键值都存在同一个 SharedPreferences 文件 "ihealth" 中。
 */
public class PreferenceUtils {

    private static final String PREFERENCES_NAME = "ihealth";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 写入一个字符串值。A null value removes the key, so it reads back as "".
     */
    public static void modifyStringValueInPreferences(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * 读取字符串值，不存在或为空时返回 ""。
     * The empty case always returns the "" literal itself, because callers compare with
     * `result != ""`.
     */
    public static String getStringValueInPreferences(Context context, String key) {
        String value = getPreferences(context).getString(key, "");
        if (value == null || value.length() == 0) {
            return "";
        }
        return value;
    }

    /**
     * 登录 token
     */
    public static String getPreferToken(Context context) {
        return getStringValueInPreferences(context, "token");
    }

    /**
     * 个人信息（服务器返回的 JSON 原文）
     */
    public static String getPreferPersonInfo(Context context) {
        return getStringValueInPreferences(context, "personalInfo");
    }

    /**
     * 头像相对路径
     */
    public static String getPreferAvatarUrl(Context context) {
        return getStringValueInPreferences(context, "avatar_url");
    }
}
