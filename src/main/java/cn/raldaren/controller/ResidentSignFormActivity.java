/*
 * Shows a resident's signing record (name, avatar, ID-card photo and signature photo) and lets the
 * user replace either photo. onCreate fetches the services, the photo folder and the capture
 * helper. initView reads the record ids from the intent extras and requests the record with the
 * stored token; the response handler parses the JSON and loads the images. Tapping a photo records
 * which one in the static flgview and opens an action sheet whose buttons hand off to
 * customHelper. The captured image comes back through takeSuccess into showImg, which puts it into
 * the chosen view and sets isChange.
 */
package cn.raldaren.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.log.Logger;
import cn.raldaren.model.ResidentSignFromData;
import cn.raldaren.service.ImageLoaderService;
import cn.raldaren.service.UserService;
import cn.raldaren.util.ActivityUtil;
import cn.raldaren.util.CommonUtil;
import cn.raldaren.util.CustomHelper;
import cn.raldaren.util.LoadingUtil;
import cn.raldaren.util.NetworkUtils;
import cn.raldaren.util.PreferenceUtils;
import cn.raldaren.util.PromptUtil;
import cn.raldaren.util.StringUtil;
import cn.raldaren.view.ActionSheet;
import cn.raldaren.view.CircleImageView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 居民签约详情Activity
 */
@EActivity(R.layout.activity_sign_from)
public class ResidentSignFormActivity extends TakePhotoActivity implements TakePhoto.TakeResultListener{
    /********************************** static fields *********************************/
    private static final Logger LOGGER = Logger.getLogger(ResidentSignFormActivity.class);

    /******************************** interface fields ********************************/
    /**
     * 信息是否修改过
     */
    public boolean isChange = false;
    /**
     * 数据请求句柄
     */
    private UserService mUserService;
    /**
     * 图片加载类
     */
    private ImageLoaderService mImageLoaderService;
    /**
     * scrollview
     */
    protected ScrollView mScrollView;
    /**
     * 下拉刷新scrollview
     */
    @ViewById(R.id.main_mine_sv)
    protected PullToRefreshScrollView mRefreshScrollView;
    //居民头像
    @ViewById(R.id.iv_avatar)
    protected CircleImageView iv_avatar;
    //身份证照
    @ViewById(R.id.iv_id_card)
    protected ImageView iv_id_card;
    //居民姓名
    @ViewById(R.id.tv_resident_name)
    protected TextView tv_resident_name;
    //签名
    @ViewById(R.id.iv_sign)
    protected ImageView iv_sign;
    //确认更改按钮
    @ViewById(R.id.record_submit_layout)
    protected RelativeLayout submitLayout;
    //返回
    @ViewById(R.id.title_bar_back)
    protected RelativeLayout r_back;
    //头像Path
    protected String ivAvatar;
    //身份证照Path
    protected String idImagePath ;
    //签名Path
    protected String ivSignPath;
    //居民ID
    protected String residentID;
    //性别
    protected String sex;

    /**
     * 身份证照对象
     */
    public File idCardPhoto = null;
    /**
     * 签名照对象
     */
    public File protocolPhoto = null;
    /**
     * TakePhoto工具类对象,用于调用提供照相等方法
     */
    private CustomHelper customHelper;
    /**
     * 拍照上传用 Dialog
     */
    private Dialog mActionSheet, mActionSheet1;
    /**
     * 照片保存地址
     */
    private File PHOTO_DIR;
    /**
     * Set only through setOnSheetClicked; onActionSheetClicked forwards to it, so a listener must
     * be set first or the forward hits null.
     */
    private ActionSheet.OnActionSheetSelected mOnActionSheetSelected, mOnActionSheetSelected1;
    /**
     * 获取图片路径
     */
    private String photoPath = "";
    /**
     * 标志哪个View进行了选择：
     *   flgview==1时，为身份证照
     *   flgview==2时，为签名照
     */
    private static int flgview = 0;

    /**
     * Start empty and are overwritten from the extras when a bundle is present; Bundle.getString
     * returns null for a missing key, so they can become null.
     */
    public String ysid="";
    public String yszid="";
    public String signID="";
    public String state="";

    /********************************** override methods *******************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        mUserService = ActivityUtil.getApplication(this).getUserService(this);
        mImageLoaderService = ActivityUtil.getApplication(this).getImageLoaderManager();
        // Only the path is built here; the folder is created when a photo sheet is built.
        PHOTO_DIR = new File(Environment.getExternalStorageDirectory()+"/jkDoctor");//照片保存地址
        customHelper = CustomHelper.of(1, 600, 780, true, true, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 初始化界面
     */
    @AfterViews
    protected void initView() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            residentID = b.getString("residentID");
            ysid = b.getString("ysid");
            yszid = b.getString("yszid");
            signID = b.getString("qyid");
            state= b.getString("state");
        }

        // The request is issued before the refresh and click listeners are attached, using signID
        // as read above.
        tryGetResidentSignFrom(signID);
        submitLayout.setVisibility(View.GONE);

        mScrollView = mRefreshScrollView.getRefreshableView();
        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            	//初始化信息修改状态
                isChange = false;
                // onRefreshComplete is called right after the request is issued, not from the
                // response handler, so the pull indicator closes while the loading dialog covers
                // the wait.
                tryGetResidentSignFrom(signID);
                //刷新结束
                mRefreshScrollView.onRefreshComplete();

            }});

        r_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping a photo opens the photo sheet for it and sets flgview to that photo's view.
        View.OnClickListener onPhotoClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than iv_id_card maps to 2; only iv_id_card and iv_sign use this
                // listener.
                flgview = v.getId() == R.id.iv_id_card ? 1 : 2;
                showGetPhotoDialog();
            }
        };
        iv_id_card.setOnClickListener(onPhotoClicked);
        iv_sign.setOnClickListener(onPhotoClicked);
    }

    public void onActionSheetClicked(View view){
        mOnActionSheetSelected.onClick(view.getId());
    }

    public void setOnSheetClicked(ActionSheet.OnActionSheetSelected listener) {
        mOnActionSheetSelected = listener;
    }

    /**
     * 弹出添加图片窗口
     */
    private void showGetPhotoDialog(){
        // The dialog is kept in mActionSheet so the listener built here can dismiss it after any
        // button press.
        mActionSheet = ActionSheet.showSheet(this,R.layout.actionsheet_sign_resident_photo,
                getOnActionSheetClicked(), null);

    }

    private ActionSheet.OnActionSheetSelected getOnActionSheetClicked() {
        // The folder is created before any capture can start, so the photo helper has somewhere to
        // write.
        if (!PHOTO_DIR.exists()) {
            PHOTO_DIR.mkdirs();
        }
        return new ActionSheet.OnActionSheetSelected() {
            public void onClick(int whichButton) {
                switch (whichButton) {
                    // Both buttons forward their own id to customHelper with the same TakePhoto
                    // instance, leaving it to tell camera and local pick apart.
                    case R.id.actionsheet_sr_photo_photo:
                        customHelper.onClick(whichButton, getTakePhoto());
                        break;
                    case R.id.actionsheet_sr_photo_local:
                        customHelper.onClick(whichButton, getTakePhoto());
                        break;

                }
                // Runs for every button id, including ones neither case matches, so any press
                // closes the sheet.
                mActionSheet.dismiss();
            }
        };
    }

    /********************************** private methods ********************************/
    /********
     * 获取居民签约信息
     *********/
    private void tryGetResidentSignFrom(String signID) {
        // With no connection only the tip is shown: no loading dialog, no request, and the views
        // keep their content.
        if(NetworkUtils.isConnectWithTip(this, "您未连接网络，无法获取数据")) {
            LoadingUtil.show(this);
            final String USER_TOKEN= PreferenceUtils.getPreferToken(this);
            mUserService.tryGetResidentSignFrom(USER_TOKEN,signID,this.getResponseHandler());
        }
    }

    private ResponseHandler getResponseHandler() {
        return new ResponseHandler() {
            @Override
            public void onRequestSucceeded(Object content) {
                //显示内容
                LoadingUtil.dismiss();

                // A parse or binding error prompts, and views keep whatever they showed before.
                try {
                    ResidentSignFromData residentSignFromData = JSONObject.parseObject(content.toString(), ResidentSignFromData.class);
                    ivAvatar = residentSignFromData.getAvatar();
                    sex = residentSignFromData.getSex();
                    idImagePath = residentSignFromData.getIdCardPhoto();
                    ivSignPath = residentSignFromData.getProtocolPhoto();
                    tv_resident_name.setText(residentSignFromData.getResidentName());

                    //设置头像
                    if (StringUtil.isEmpty(sex)){
                        mImageLoaderService.displayImage(ivAvatar, iv_avatar,
                                mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.alarm_avatar_boy), null);
                    } else if(sex.equals("1")) {
                        mImageLoaderService.displayImage(ivAvatar, iv_avatar,
                                mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.alarm_avatar_boy), null);
                    } else {
                        mImageLoaderService.displayImage(ivAvatar, iv_avatar,
                                mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.alarm_avatar_girl), null);
                    }

                    //设置身份证照
                    mImageLoaderService.displayImage(idImagePath, iv_id_card,
                            mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.id_card), null);

                    //设置签名照
                    mImageLoaderService.displayImage(ivSignPath, iv_sign,
                            mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.id_card), null);

                } catch(Exception e) {
                    e.printStackTrace();
                    PromptUtil.show(ResidentSignFormActivity.this, R.string.network_abnormal);
                }
            }

            @Override
            public void onRequestFailed(Object content) {
                // A failed request only logs and closes the dialog; the user gets no prompt and
                // the views are left unchanged.
                LOGGER.method("getResponseHandler").debug("onRequstFailed", content);
                LoadingUtil.dismiss();
            }
        };
    }


    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // Only successful captures reach showImg; failure and cancel just defer to
        // TakePhotoActivity.
        showImg(result.getImages());
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    /*
	 * 获取图片路径并显示
	 */
    public void showImg(ArrayList<TImage> images) {
        // An empty result is ignored, and only the first image's compressed path is used even if
        // several come back.
        if (images.size() > 0) {
            photoPath = images.get(0).getCompressPath();
            // flgview is 0 until a photo has been tapped, and then neither branch runs; each
            // branch keeps the path, a File for it and the displayed bitmap in step.
            if(flgview == 1) {
                this.idImagePath = photoPath;
                idCardPhoto = new File(this.idImagePath);
                this.iv_id_card.setImageBitmap(CommonUtil.getBitmapInLocal(this.idImagePath));
                // isChange stays true until a pull-to-refresh resets it to false.
                this.isChange = true;
            }else if(flgview == 2) {
                this.ivSignPath = photoPath;
                protocolPhoto= new File(this.ivSignPath);
                this.iv_sign.setImageBitmap(CommonUtil.getBitmapInLocal(this.ivSignPath));
                this.isChange = true;
            }
        }
    }

}
