/*
 * Has no layout of its own, and finishing right after it starts IHealthActivity takes it off the
 * back stack, so Back on the main screen does not return here.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Launcher screen: opens the main screen and closes itself.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startActivity(new Intent(this, IHealthActivity.class));
        finish();
    }
}
