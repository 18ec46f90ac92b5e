/*
 * Small stand-in for the TakePhoto library (com.jph.takephoto.app.TakePhotoActivity), which can't
 * be had from a package registry. It takes a photo with the camera app or picks one from the
 * gallery through intents, and hands the picked file back through the TakeResultListener methods.
 * No crop and no compression.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoActivity extends Activity implements TakePhoto.TakeResultListener {

    private static final String TAG = "TakePhotoActivity";

    private static final int REQUEST_CAPTURE = 0x7A01;
    private static final int REQUEST_GALLERY = 0x7A02;

    private TakePhoto mTakePhoto;
    /**
     * where the camera app was asked to write
     */
    private Uri mCaptureUri;

    public TakePhoto getTakePhoto() {
        if (mTakePhoto == null) {
            mTakePhoto = new TakePhoto() {
                @Override
                public void onPickFromCapture(Uri outPutUri) {
                    mCaptureUri = outPutUri;
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
                    startActivityForResult(intent, REQUEST_CAPTURE);
                }

                @Override
                public void onPickFromGallery() {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_GALLERY);
                }
            };
        }
        return mTakePhoto;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_CANCELED) {
            takeCancel();
        } else {
            Uri uri = requestCode == REQUEST_CAPTURE ? mCaptureUri : data == null ? null : data.getData();
            String path = toLocalFile(uri);
            if (path == null) {
                takeFail(TResult.of(null), requestCode == REQUEST_CAPTURE ? "拍照失败" : "选择图片失败");
            } else {
                takeSuccess(TResult.of(TImage.of(path)));
            }
        }
    }

    /**
     * A file Uri gives its own file when it holds something; a content Uri is copied into the
     * cache folder. Null when there is nothing to read.
     */
    private String toLocalFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.length() > 0 ? file.getPath() : null;
        }
        File target = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return target.getPath();
        } catch (IOException e) {
            Log.d(TAG, "cannot copy " + uri, e);
            return null;
        }
    }

    @Override
    public void takeSuccess(TResult result) {
        Log.d(TAG, "takeSuccess " + result.getImages().size() + " image(s)");
    }

    @Override
    public void takeFail(TResult result, String msg) {
        Log.d(TAG, "takeFail " + msg);
    }

    @Override
    public void takeCancel() {
        Log.d(TAG, "takeCancel");
    }
}
