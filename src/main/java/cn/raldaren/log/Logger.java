package cn.raldaren.log;

import android.util.Log;

/**
 * 日志工具：以类的简单名作为 tag，可附带方法名。
 * Logger.getLogger(X.class).method("foo").debug("a", 1) logs "foo: a 1" under tag "X".
 */
public class Logger {

    private final String mTag;
    private final String mMethod;

    private Logger(String tag, String method) {
        mTag = tag;
        mMethod = method;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz == null ? "null" : clazz.getSimpleName(), null);
    }

    /**
     * 以对象的类名作为 tag
     */
    public static Logger getObjLogger(Object obj) {
        return getLogger(obj == null ? null : obj.getClass());
    }

    /**
     * Returns a logger with the same tag that prefixes every line with the method name. The
     * receiver itself is left unchanged, so a static LOGGER can be shared.
     */
    public Logger method(String name) {
        return new Logger(mTag, name);
    }

    public void debug(Object... parts) {
        StringBuilder builder = new StringBuilder();
        if (mMethod != null) {
            builder.append(mMethod).append(": ");
        }
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    builder.append(' ');
                }
                builder.append(String.valueOf(parts[i]));
            }
        } else {
            builder.append("null");
        }
        Log.d(mTag, builder.toString());
    }
}
