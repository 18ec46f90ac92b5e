/*
 * Fills three text fields from the personal info JSON kept in preferences, once, when the views
 * are bound. Nothing is fetched from the server, so the page shows whatever was stored last.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.util.PreferenceUtils;
import cn.raldaren.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 账号管理: shows the account (username, real name, ID number) from the stored personal info.
 */
@EActivity(R.layout.activity_person_setting)
public class PersonSettingActivity extends Activity {

    @ViewById(R.id.person_setting_username)
    protected TextView mUserNameView;
    @ViewById(R.id.person_setting_real_name)
    protected TextView mRealNameView;
    @ViewById(R.id.person_setting_id_no)
    protected TextView mIdNoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the @EActivity layout is set after this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name closes the stay in onPause.
        MobclickAgent.onPageStart("账号管理");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("账号管理");
        MobclickAgent.onPause(this);
    }

    @AfterViews
    protected void initView() {
        // "" when nothing is stored; the fields then stay empty.
        String personInfo = PreferenceUtils.getPreferPersonInfo(this);
        if (StringUtil.isEmpty(personInfo)) {
            return;
        }
        // fastjson turns the stored text into a key/value object; a key that is absent gives null,
        // which the TextView shows as empty text.
        JSONObject info = JSON.parseObject(personInfo);
        mUserNameView.setText(info.getString("username"));
        mRealNameView.setText(info.getString("realName"));
        mIdNoView.setText(info.getString("idNo"));
    }

    /**
     * Finishes this screen as the Back key would.
     */
    public void onTitleBackClicked(View view) {
        onBackPressed();
    }
}
