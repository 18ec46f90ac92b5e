/*
 * Decodes a local image file into a Bitmap; BitmapFactory returns null on failure.
 */
package cn.raldaren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * 读取本地图片；文件不存在或无法解码时返回 null。
     */
    public static Bitmap getBitmapInLocal(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
