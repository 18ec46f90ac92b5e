/*
 * Small stand-in for the TakePhoto library (com.jph.takephoto.app.TakePhotoActivity), which can't
 * be had from a package registry. It takes a photo with the camera app or picks one from the
 * gallery through intents, and hands the picked file back through the TakeResultListener methods.
 * No crop and no compression.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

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

    private static final String KEY_CAPTURE_URI = "takephoto_capture_uri";

    private TakePhoto mTakePhoto;
    /**
     * where the camera app was asked to write, kept across a recreation of the activity
     */
    private Uri mCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCaptureUri = savedInstanceState.getParcelable(KEY_CAPTURE_URI);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_CAPTURE_URI, mCaptureUri);
    }

    public TakePhoto getTakePhoto() {
        if (mTakePhoto == null) {
            mTakePhoto = new TakePhoto() {
                @Override
                public void onPickFromCapture(Uri outPutUri) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mCaptureUri = outPutUri;
                    startForResult(intent, REQUEST_CAPTURE);
                }

                @Override
                public void onPickFromGallery() {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startForResult(intent, REQUEST_GALLERY);
                }
            };
        }
        return mTakePhoto;
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            takeFail(TResult.of(null), "没有可用的应用");
        } catch (RuntimeException e) {
            // e.g. a file:// Uri refused by the system on newer Android
            takeFail(TResult.of(null), String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri uri;
        if (requestCode == REQUEST_CAPTURE) {
            uri = mCaptureUri;
            mCaptureUri = null;
        } else {
            uri = data == null ? null : data.getData();
        }
        if (resultCode == RESULT_CANCELED) {
            takeCancel();
            return;
        }
        if (resultCode != RESULT_OK) {
            takeFail(TResult.of(null), "resultCode " + resultCode);
            return;
        }
        String path = toLocalFile(uri);
        if (path == null) {
            takeFail(TResult.of(null), requestCode == REQUEST_CAPTURE ? "拍照失败" : "选择图片失败");
        } else {
            takeSuccess(TResult.of(TImage.of(path)));
        }
    }

    /**
     * A file:// Uri gives its own (non-empty) file; a content:// Uri is copied into the cache
     * folder. Null when there is nothing to read.
     */
    private String toLocalFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            File file = new File(uri.getPath());
            return file.isFile() && file.length() > 0 ? file.getAbsolutePath() : null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(getContentResolver().getType(uri));
        File dir = new File(getCacheDir(), "takephoto");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File target = new File(dir, System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            if (total == 0) {
                target.delete();
                return null;
            }
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "cannot copy " + uri, e);
            target.delete();
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.d(TAG, "close failed", e);
            }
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
