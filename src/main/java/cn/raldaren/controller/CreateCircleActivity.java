/*
 * Creates a new health circle, or edits an existing one when a FriendGroup arrives as JSON in the
 * "friendGroup" extra, with its fields and avatar prefilled. Views are injected by the
 * AndroidAnnotations-generated subclass, after which initView fills them. The avatar comes from
 * the camera or the gallery through a chain of activity results: each pick is followed by a square
 * crop whose bitmap is previewed, and the crop's output file is uploaded on submit. Submitting
 * validates the form and calls the circle service with the group id or -1. On success it returns
 * result 2013 with the server reply and closes.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.FriendGroup;
import cn.raldaren.service.CircleService;
import cn.raldaren.service.ImageLoaderService;
import cn.raldaren.util.ActivityUtil;
import cn.raldaren.util.LoadingUtil;
import cn.raldaren.util.NetworkUtils;
import cn.raldaren.util.PhotoUtil;
import cn.raldaren.util.PromptUtil;
import cn.raldaren.util.StringUtil;
import cn.raldaren.view.ActionSheet;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_create_circle)
public class CreateCircleActivity extends Activity {

    private final static Logger LOGGER = Logger.getLogger(
            CreateCircleActivity.class);

    /**
     * 来自相册的图片
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    /**
     * 来自相册的图片，KITKAT以上版本
     */
    private static final int IMAGE_REQUEST_CODE_KITKAT = 1;
    /**
     * 来自相机的图片
     */
    private static final int CAMERA_REQUEST_CODE = 2;
    /**
     * 裁剪后的图片
     */
    private static final int RESULT_REQUEST_CODE = 3;
    /**
     * 本地保存的头像地址
     */
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "IHealthy");
    /**
     * Output file of the last crop or camera launch. When the file exists it is uploaded as the
     * avatar on submit. It is set when the picker is launched, not when a result arrives.
     */
    private String IMAGE_FILE_PATH = null;
    private Boolean isChangedImage = false;
    @ViewById(R.id.circle_avatar)
    protected ImageView mAvatarView;
    @ViewById(R.id.circle_name_view)
    protected EditText nameView;
    @ViewById(R.id.circle_description_view)
    protected EditText descriptionView;
    @ViewById(R.id.circle_notice_view)
    protected EditText noticeView;
    @ViewById(R.id.create_circle_title_tv)
    protected TextView titleView;
    @ViewById(R.id.create_circle_layout)
    protected RelativeLayout createLayout;
    /**
     * Set by showAvatarDialog and dismissed by onActionSheetClicked, so the sheet must be shown
     * before its buttons are handled.
     */
    private Dialog mActionSheet;
    private Bitmap mAvatar;
    /**
     * Camera target or resolved gallery file, kept across the picker launch so the later result
     * can be passed on to the crop step.
     */
    private File mCurrentPhotoFile;
    /**
     * Null means create mode and non-null means edit mode. It decides the id sent to the service,
     * the success prompt and the result intent's class.
     */
    private FriendGroup mFriendGroup;
    private CircleService mCircleService;
    private ImageLoaderService mImageLoaderService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which the generated subclass calls after this method
        // returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCircleService = ActivityUtil.getApplication(this).getCircleService(this);
        mImageLoaderService = ActivityUtil.getApplication(this).getImageLoaderManager();
        // Parsed here because initView, which runs once the views are injected, reads it.
        if (getIntent().getExtras() != null) {
            mFriendGroup = JSON.parseObject(getIntent().getExtras().getString("friendGroup"), FriendGroup.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("创建圈子");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("创建圈子");
        MobclickAgent.onPause(this);
    }

    @AfterViews
    protected void initView() {

        if (mFriendGroup != null) {
            // The avatar URL is the server base without the mobile API path, then upload/avatar/,
            // then the stored photo path; the circle drawable is passed to the default display
            // options.
            mImageLoaderService.displayImage(IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/" + mFriendGroup.getPhotoPath(),
                    mAvatarView, mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.friend_circle_avatar), null);
            titleView.setText(mFriendGroup.getName());

            nameView.setText(mFriendGroup.getName());
            descriptionView.setText(mFriendGroup.getDescription());
            noticeView.setText(mFriendGroup.getNotice());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker changes nothing here. IMAGE_FILE_PATH may then name a file that was
        // never written, which submit treats as no avatar.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // Pre-KitKat gallery picks are cropped by the picker itself, and crop results
                // carry the bitmap in the "data" extra, so both go straight to the preview.
                case IMAGE_REQUEST_CODE:
                case RESULT_REQUEST_CODE:
                    if (data != null) {
                        isChangedImage = true;
                        getImageToView(data);
                    }
                    break;
                // The document URI is resolved to a file path so it can be handed to the crop
                // activity as a file URI.
                case IMAGE_REQUEST_CODE_KITKAT:
                    mCurrentPhotoFile = new File(PhotoUtil.getPath(this, data.getData()));
                    doCropPhoto(mCurrentPhotoFile);
                    break;
                case CAMERA_REQUEST_CODE:
                    // The camera wrote the full photo to mCurrentPhotoFile, so the crop reads from
                    // that file rather than from the result intent.
                    doCropPhoto(mCurrentPhotoFile);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onTitleBackClicked(View view) {
        onBackPressed();
    }

    public void onCreateCircleClicked(View view) {
        // Name and description are required and the notice may be empty; all three are trimmed
        // before sending.
        if (StringUtil.isEmpty(nameView.getText().toString())) {
            PromptUtil.show(this, "健康圈名称不能为空");
        } else if (StringUtil.isEmpty(descriptionView.getText().toString())) {
            PromptUtil.show(this, "健康圈描述不能为空");
        } else {
            if (mFriendGroup != null) {
                // A null path, or a file the picker never wrote, means no image was picked, so null
                // is passed as the avatar.
                if (IMAGE_FILE_PATH == null || !new File(IMAGE_FILE_PATH).exists()) {
                    tryUpdateCircle(mFriendGroup.getId(), nameView.getText().toString().trim()
                            , descriptionView.getText().toString().trim(), noticeView.getText().toString().trim(), null);
                } else {
                    tryUpdateCircle(mFriendGroup.getId(), nameView.getText().toString().trim()
                            , descriptionView.getText().toString().trim(), noticeView.getText().toString().trim(), new File(IMAGE_FILE_PATH));
                }

            } else {
                // Same rule as the edit branch: the file is sent only if the picker actually wrote
                // it.
                if (IMAGE_FILE_PATH == null || !new File(IMAGE_FILE_PATH).exists()) {
                    tryCreateCircle(nameView.getText().toString().trim(), descriptionView.getText().toString().trim(), noticeView.getText().toString().trim(), null);
                } else {
                    tryCreateCircle(nameView.getText().toString().trim(), descriptionView.getText().toString().trim(), noticeView.getText().toString().trim(), new File(IMAGE_FILE_PATH));
                }
            }
        }
    }

    public void showAvatarDialog(View view) {
        mActionSheet = ActionSheet.showSheet(this,
                R.layout.actionsheet_person_setting_avatar, null, null);
    }

    /**
     * Both paths call the same service method; an update passes the group's id where creation
     * passes -1.
     */
    private void tryUpdateCircle(long id, String name, String description, String notice, File avatar) {
        if (NetworkUtils.isConnectWithTip(this, "您未连接网络，无法创建健康圈")) {
            // The loading indicator stays up until the response handler dismisses it, on success
            // or failure.
            LoadingUtil.show(this);
            mCircleService
                    .tryCreateCircle(id, name, description, notice, avatar, getResponseHandler());
        }
    }

    private void tryCreateCircle(String name, String description, String notice, File avatar) {
        if (NetworkUtils.isConnectWithTip(this, "您未连接网络，无法创建健康圈")) {
            LoadingUtil.show(this);
            mCircleService
                    .tryCreateCircle(-1L, name, description, notice, avatar, getResponseHandler());
        }
    }

    private ResponseHandler getResponseHandler() {

        return new ResponseHandler() {
            @Override
            public void onRequestSucceeded(Object response) {

                LOGGER.method("getResponseHandler").debug("onRequstSuccess", response);
                LoadingUtil.dismiss();

                Intent intent = new Intent();
                // Mode is read again here. Editing gives the prompt "修改成功" with
                // FriendCircleDetaiActivity as the intent class, and creating gives "创建成功" with
                // SearchCircleActivity.
                boolean isCreate = (mFriendGroup == null);
                PromptUtil.show(CreateCircleActivity.this, isCreate ? "创建成功" : "修改成功");
                intent.setClass(CreateCircleActivity.this, isCreate ? SearchCircleActivity.class : FriendCircleDetaiActivity.class);
                // The raw server reply goes back to the caller as the friendGroup extra under
                // result code 2013.
                intent.putExtra("friendGroup", response.toString());
                setResult(2013, intent);
                finish();
            }

            @Override
            public void onRequestFailed(Object errorCode) {

                LOGGER.method("getResponseHandler").debug("onRequstFailed", errorCode);
                LoadingUtil.dismiss();
                try {
                    // A non-negative Integer code goes to the login-error path, a non-Integer code
                    // falls into the catch and its text is shown, and a negative Integer shows
                    // nothing.
                    if ((Integer) errorCode > -1)
                        super.onLoginError(CreateCircleActivity.this, errorCode);
                } catch (Exception e) {
                    PromptUtil.show(CreateCircleActivity.this, errorCode.toString());
                }
            }
        };
    }

    public void onActionSheetClicked(View view) {
        switch (view.getId()) {
            case R.id.actionsheet_avatar_photo:
                // The camera path needs mounted external storage because the photo is written
                // under PHOTO_DIR.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    choosePhotoFromTakePhoto();
                } else {
                    Toast.makeText(this, "没有sd卡", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.actionsheet_avatar_local://相册获取图片
                choosePhotoFromGallery();
                break;
        }
        // Dismissed for every clicked id, so a tap on any other sheet view just closes the sheet.
        mActionSheet.dismiss();
    }

    private void choosePhotoFromGallery() {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // 根据版本号不同使用不同的Action
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = getPhotoPickIntent();
            startActivityForResult(intent, IMAGE_REQUEST_CODE);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            startActivityForResult(intent, IMAGE_REQUEST_CODE_KITKAT);
        }

    }

    private Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        // 设置可以选择的数据的类型
        intent.setType("image/*");
        return getCropIntent(intent);
    }

    private String getPhotoName() {
        // Current time in milliseconds plus .jpg, so each launch gets a fresh name unless two fall
        // in the same millisecond.
        return Calendar.getInstance().getTimeInMillis() + ".jpg";
    }

    private void doCropPhoto(File f) {
        Intent intent = getCropImageIntent(Uri.fromFile(f));
        startActivityForResult(intent, RESULT_REQUEST_CODE);

    }

    private Intent getCropImageIntent(Uri photoUri) {
        // Targets the com.android.camera.action.CROP action with the picked image as its data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        return getCropIntent(intent);
    }

    private Intent getCropIntent(Intent intent) {
        // Asks for a 1:1 crop scaled to 320 by 320, with the bitmap returned in the result's
        // "data" extra, which getImageToView reads.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);

        // Each call points IMAGE_FILE_PATH at a new file. For example, after the camera writes its
        // photo, the crop launch switches the path to a new name, so submit uploads the crop
        // output rather than the raw photo.
        IMAGE_FILE_PATH = new File(PHOTO_DIR, getPhotoName()).getPath();
        isChangedImage = true;

        // mkdir creates only PHOTO_DIR itself, which sits directly under the external storage
        // root.
        if (!PHOTO_DIR.exists()) {
            PHOTO_DIR.mkdir();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(IMAGE_FILE_PATH)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Wrapped in a chooser titled 选择图片 so the user picks which app handles it.
        return Intent.createChooser(intent, "选择图片");
    }

    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        // Without extras the preview keeps its current image.
        if (extras != null) {
            mAvatar =
                    extras.getParcelable("data");
            mAvatarView.setImageBitmap(mAvatar);
        }
    }

    /**
     * 启动相机
     */
    private void choosePhotoFromTakePhoto() {
        if (!PHOTO_DIR.exists()) {
            PHOTO_DIR.mkdirs();// 创建照片的存储目录
        }
        // Only the path is built here; nothing is written yet.
        mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoName());
        Log.i("URI", mCurrentPhotoFile.toString());

        isChangedImage = true;
        IMAGE_FILE_PATH = mCurrentPhotoFile.toString();

        Intent intent = getTakePickIntent(mCurrentPhotoFile);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }
    
    private static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // EXTRA_OUTPUT makes the camera save the full image to f, which is why the camera result
        // is read from that file rather than from the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }
}
