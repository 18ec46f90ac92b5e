package cn.raldaren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * 解码时图片最长边的上限（像素），避免大照片占满内存
     */
    private static final int MAX_SIDE = 1280;

    /**
     * 读取本地图片；路径为空、文件不存在或无法解码时返回 null。
     * Large photos are sampled down by powers of two until the longer side fits MAX_SIDE.
     */
    public static Bitmap getBitmapInLocal(String path) {
        if (StringUtil.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        while (longest / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
