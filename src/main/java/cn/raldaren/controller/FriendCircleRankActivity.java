/*
 * Receives the circle id as an injected extra and only logs it once the views are bound; beyond
 * that the screen does Umeng page tracking and goes back.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.raldaren.R;
import cn.raldaren.log.Logger;

import com.umeng.analytics.MobclickAgent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * Ranking of one circle, opened with its "groupId". Only the title bar is shown; no ranking is
 * fetched.
 */
@EActivity(R.layout.activity_friend_circle_rank)
public class FriendCircleRankActivity extends Activity {

    private static final Logger LOGGER = Logger.getLogger(FriendCircleRankActivity.class);

    @Extra("groupId")
    protected long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("排行榜");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("排行榜");
        MobclickAgent.onPause(this);
    }

    @AfterViews
    protected void initView() {
        // Logs the id under the method name initView.
        LOGGER.method("initView").debug("groupId", groupId);
    }

    /**
     * Leaves the same way as the system Back key, finishing this screen.
     */
    public void onTitleBackClicked(View view) {
        onBackPressed();
    }
}
