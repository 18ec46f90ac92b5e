/*
 * Whitespace-only text counts as empty, so "  " returns true.
 */
package cn.raldaren.util;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * null、空串或只含空白时为 true
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
