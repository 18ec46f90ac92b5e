/*
 * Settings screen that shows the app version, the signed-in user's avatar and name, and routes
 * taps to account management, the basic-record web page, an update check and logout. The
 * AndroidAnnotations subclass inflates the layout and binds the @ViewById fields after onCreate,
 * so views are first usable in init; onCreate only prepares the image loader and update service.
 * The static INSTANCE exposes the live screen between onCreate and onDestroy. Logout goes through
 * a confirmation dialog before handing off to ActivityUtil.logout.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.raldaren.R;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.service.ImageLoaderService;
import cn.raldaren.service.UpdateManagerService;
import cn.raldaren.util.ActivityUtil;
import cn.raldaren.util.DensityUtil;
import cn.raldaren.util.NetworkUtils;
import cn.raldaren.util.PreferenceUtils;
import cn.raldaren.view.CircleImageView;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 设置页
 */

@EActivity(R.layout.activity_setting)
public class SettingActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no settings screen is alive
     * and readers must null-check it.
     */
    public static SettingActivity INSTANCE;
    /**
     * Taken from the application object in onCreate; setUserAvatar relies on it being set before
     * views are bound.
     */
    ImageLoaderService myImageLoaderService;
    private static final Logger LOGGER = Logger
            .getLogger(SettingActivity.class);
    /**
     * Created per screen in onCreate and dropped in onDestroy; only the version row uses it, for a
     * passive update check.
     */
    UpdateManagerService mUpdateManagerService;

    @ViewById(R.id.setting_account_avatar)
    protected CircleImageView mAvatar;

    @ViewById(R.id.setting_account_username)
    protected TextView mUserNameTV;

    /**
     * Bound by the generated subclass, so it is null until init runs.
     */
    @ViewById(R.id.setting_version_info)
    public TextView versionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set; the generated
        // subclass sets the layout only after this method returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        INSTANCE = this;
        myImageLoaderService = ActivityUtil.getApplication(this)
                .getImageLoaderManager();
        mUpdateManagerService = new UpdateManagerService(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics agent times each visit under the same
        // page name.
        MobclickAgent.onPageStart("系统设置");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("系统设置");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the update service and the static reference so nothing keeps the destroyed
        // activity reachable.
        mUpdateManagerService = null;
        INSTANCE = null;
    }


    @AfterViews
    protected void init() {
        // 获取当前版本号，并显示
        try {
            // Label becomes "version " plus versionName; if the package lookup fails, the stack
            // trace is printed and the label keeps its layout text.
            versionInfo.setText("version "
                    + getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName
                    .toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setUserAvatar();
        LOGGER.method("onResume").debug("runned");
        // The stored person info is a JSON string; setUserName picks the display name out of it.
        setUserName(PreferenceUtils.getPreferPersonInfo(this));
    }

    /**
     * Public with a View parameter so it can act as a layout click handler; it only delegates to
     * back navigation.
     */
    public void onTitleBackClicked(View v) {
        onBackPressed();
    }

    /**
     * The generated code attaches this one handler to all four listed views; any other id reaches
     * default and does nothing.
     */
    @Click({R.id.setting_quit,
            R.id.setting_account_management,
            R.id.basic_record,
            R.id.setting_version})
    protected void onSettingClicked(View v) {
        switch (v.getId()) {
            case R.id.setting_quit:
                loginOut();
                break;
            case R.id.setting_account_management:
                startActivity(new Intent(this, PersonSettingActivity_.class));
                break;
            case R.id.basic_record:
                // Both the basic-record page and the update check proceed only when
                // isConnectWithTip reports a connection.
                if (NetworkUtils.isConnectWithTip(this, "网络异常，请检查")) {
                    Intent intent = new Intent();
                    intent.setClass(this, SimpleWebView.class);
                    // SimpleWebView reads URL, title and doctorID; the stored token sent as
                    // doctorID becomes the token header it signs requests with.
                    intent.putExtra("URL", IHealthClient.getPersonalBaseUrl() + "personArchives/detail.do");
                    intent.putExtra("title", "基本档案");
                    intent.putExtra("doctorID", PreferenceUtils.getPreferToken(this));
                    startActivity(intent);
                }
                break;
            case R.id.setting_version:
                if (NetworkUtils.isConnectWithTip(this, "网络异常，请检查")) {
                    mUpdateManagerService.checkUpdate_Passive();
                }
                break;


            default:
                break;
        }

    }

    private void changeOnOff(ToggleButton toggle, ImageButton toggleBtn,
                             int id, Boolean isChecked) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleBtn
                .getLayoutParams();
        if (isChecked) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, -1);
            params.addRule(RelativeLayout.ALIGN_LEFT, id);
            toggleBtn.setLayoutParams(params);
            toggleBtn.setImageResource(R.drawable.progress_thumb_selector);
            toggle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            TranslateAnimation animation = new TranslateAnimation(
                    DensityUtil.dip2px(this, 40), 0, 0, 0);
            animation.setDuration(200);
            toggleBtn.startAnimation(animation);
        } else {
            params.addRule(RelativeLayout.ALIGN_RIGHT, id);
            params.addRule(RelativeLayout.ALIGN_LEFT, -1);
            toggleBtn.setLayoutParams(params);
            toggleBtn.setImageResource(R.drawable.progress_thumb_off_selector);
            toggle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            TranslateAnimation animation = new TranslateAnimation(
                    DensityUtil.dip2px(this, -40), 0, 0, 0);
            animation.setDuration(200);
            toggleBtn.startAnimation(animation);
        }

    }

    /**
     * The URL joins the base address without the mobile API part with the stored avatar path;
     * options are built around R.drawable.avatar, and no loading listener is passed.
     */
    public void setUserAvatar() {
        myImageLoaderService.displayImage(
                IHealthClient.getBaseUrlWithoutMobileapi() + PreferenceUtils.getPreferAvatarUrl(this),
                mAvatar,
                myImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.avatar),
                null);
    }

    /**
     * Prefers realName and falls back to username when realName is null or empty; for
     * {"realName":"","username":"u1"} the label shows u1.
     */
    public void setUserName(String result) {
        String resultUserName = "";
        if (result != "") {
            resultUserName = JSON.parseObject(result).getString("realName");
        }
        if ((resultUserName == null || resultUserName.isEmpty()) && result != "") {
            resultUserName = JSON.parseObject(result).getString("username");//如果实名为空，则取用户名
        }
        mUserNameTV.setText(resultUserName);
    }


    /**
     * Only the positive button logs out; both buttons dismiss the dialog first, and cancelling
     * leaves the session as it is.
     */
    private void loginOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("注销");
        builder.setMessage("您确定要注销当前用户吗？");
        builder.setInverseBackgroundForced(true);

        // 按钮
        builder.setPositiveButton("注销", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityUtil.logout(SettingActivity.this);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
