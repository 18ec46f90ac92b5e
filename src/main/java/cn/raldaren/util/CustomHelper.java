package cn.raldaren.util;

import android.net.Uri;
import android.os.Environment;

import cn.raldaren.R;
import cn.raldaren.log.Logger;

import com.jph.takephoto.app.TakePhoto;

import java.io.File;

/**
 * TakePhoto 调用助手：按照操作表中点中的按钮选择拍照或相册。
 * The limit / size / crop / compress settings describe the wanted photo; the TakePhoto stand-in
 * hands back the single picked file as it is, so they are kept here for logging only.
 */
public class CustomHelper {

    private static final Logger LOGGER = Logger.getLogger(CustomHelper.class);

    /**
     * 拍照的临时保存目录
     */
    private static final String CAPTURE_DIR = "IHealthy/temp";

    private final String mSettings;

    private CustomHelper(String settings) {
        mSettings = settings;
    }

    /**
     * @param limit    最多选几张
     * @param width    裁剪/压缩宽度
     * @param height   裁剪/压缩高度
     * @param crop     是否裁剪
     * @param compress 是否压缩
     * @param rawFile  是否保留原图
     */
    public static CustomHelper of(int limit, int width, int height, boolean crop, boolean compress,
                                  boolean rawFile) {
        return new CustomHelper("limit=" + limit + " size=" + width + "x" + height + " crop=" + crop
                + " compress=" + compress + " rawFile=" + rawFile);
    }

    /**
     * R.id.actionsheet_sr_photo_photo 拍照，R.id.actionsheet_sr_photo_local 从相册选择；其他 id 不处理。
     */
    public void onClick(int viewId, TakePhoto takePhoto) {
        LOGGER.method("onClick").debug(viewId, mSettings);
        if (viewId == R.id.actionsheet_sr_photo_photo) {
            File file = new File(Environment.getExternalStorageDirectory(),
                    CAPTURE_DIR + "/" + System.currentTimeMillis() + ".jpg");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            takePhoto.onPickFromCapture(Uri.fromFile(file));
        } else if (viewId == R.id.actionsheet_sr_photo_local) {
            takePhoto.onPickFromGallery();
        }
    }
}
