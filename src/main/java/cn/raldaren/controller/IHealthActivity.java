package cn.raldaren.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import cn.raldaren.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Main screen. INSTANCE holds it while it lives, so other screens can tell whether it is still
 * there. Its two entries lead to the circle search and to the settings.
 */
public class IHealthActivity extends FragmentActivity {

    public static IHealthActivity INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ihealth);
        INSTANCE = this;

        findViewById(R.id.main_circle_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(IHealthActivity.this, SearchCircleActivity.class));
            }
        });
        findViewById(R.id.main_setting_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(IHealthActivity.this, SettingActivity_.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("首页");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("首页");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer main screen may already have taken the place of this one.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }
}
