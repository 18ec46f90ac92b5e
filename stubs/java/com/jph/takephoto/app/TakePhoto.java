/*
 * Small stand-in for the TakePhoto library (com.jph.takephoto.app.TakePhoto), which can't be had
 * from a package registry. Only the members the app calls: pick from the camera or the gallery.
 */
package com.jph.takephoto.app;

import android.net.Uri;

import com.jph.takephoto.model.TResult;

public interface TakePhoto {

    /**
     * 拍照，照片写入 outPutUri
     */
    void onPickFromCapture(Uri outPutUri);

    /**
     * 从相册选择一张图片
     */
    void onPickFromGallery();

    /**
     * 结果回调
     */
    interface TakeResultListener {

        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
