package cn.raldaren.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.log.Logger;
import cn.raldaren.model.FriendGroup;
import cn.raldaren.service.CircleService;
import cn.raldaren.util.ActivityUtil;
import cn.raldaren.util.NetworkUtils;
import cn.raldaren.util.PromptUtil;
import cn.raldaren.util.im.RongIMUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.model.Conversation;

public class CircleGroupConversationActivity extends FragmentActivity {

    private static final Logger LOGGER = Logger
            .getLogger(CircleGroupConversationActivity.class);
    private RelativeLayout relative_phb;//排行榜
    private RelativeLayout relative_xq;//详情
    private TextView titleView;
    private FriendGroup mFriendGroup;
    private CircleService mCircleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RongIMUtil.connectRongIM(this);
        mCircleService = ActivityUtil.getApplication(this).getCircleService(this);

        Intent intent = getIntent();

        LOGGER.method("onCreate")
                .debug("friend group json", intent.getStringExtra("friendGroup"));
        // If parsing yields null, the header buttons do nothing and the title waits for the fetch
        // started in onResume.
        mFriendGroup = JSON.parseObject(intent.getStringExtra("friendGroup"), FriendGroup.class);

        if (mFriendGroup == null) {
            intent.setData(intent.getData());
        } else {
            intent.setData(Uri.parse("rong://" + getPackageName()).buildUpon()
                    .appendPath("conversation")
                    .appendPath(Conversation.ConversationType.GROUP.getName().toLowerCase())
                    .appendQueryParameter("targetId", String.valueOf(mFriendGroup.getId()))
                    .appendQueryParameter("title", mFriendGroup.getName())
                    .build());
        }
        setContentView(R.layout.activity_circle_group_conversation);
        relative_phb = findViewById(R.id.qzphb);
        relative_xq = findViewById(R.id.qzxq);
        titleView = findViewById(R.id.quanzichat_title);

        relative_xq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFriendGroup != null) {
                    Intent intent = new Intent(CircleGroupConversationActivity.this, FriendCircleDetaiActivity_.class);
                    intent.putExtra("friendGroup", JSON.toJSONString(mFriendGroup));
                    startActivityForResult(intent, 1014);
                }
            }
        });
        relative_phb.setOnClickListener(new View.OnClickListener() {     //排行榜界面
            @Override
            public void onClick(View view) {
                if (mFriendGroup != null) {
                    Intent intent = new Intent(CircleGroupConversationActivity.this, FriendCircleRankActivity_.class);
                    intent.putExtra("groupId", mFriendGroup.getId());
                    startActivityForResult(intent, 1006);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("圈子会话列表");
        MobclickAgent.onResume(this);

        if (NetworkUtils.isConnectWithTip(this, "网络异常，请检查")) {
            // Reads targetId from the intent data, so it works both for the URI built above and
            // for one supplied by the launcher. When the network check fails, it shows its tip and
            // no fetch is made.
            mCircleService.tryFetchFriendGroupInfo(String.valueOf(getIntent().getData().getQueryParameter("targetId"))
                    , getInfoResponseHandler());
        }

        // Shows the cached name at once; the fetch reply overwrites it later.
        if (mFriendGroup != null) {
            titleView.setText(mFriendGroup.getName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("圈子会话列表");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code, so 2014 or 2006 from either the
        // detail screen (1014) or the ranking screen (1006) finishes this chat.
        switch (resultCode) {
            case 2014:
            case 2006:
                finish();
                break;
            default:
                break;
        }
    }

    private ResponseHandler getInfoResponseHandler() {

        return new ResponseHandler() {

            @Override
            public void onRequestSucceeded(Object response) {

                // The reply's "group" field is parsed and becomes the group that the header
                // buttons pass on.
                JSONObject jsonObject = JSON.parseObject(response.toString());
                mFriendGroup = JSON.parseObject(jsonObject.getString("group"), FriendGroup.class);
                titleView.setText(mFriendGroup.getName());

            }

            @Override
            public void onRequestFailed(Object errorCode) {

                try {
                    // A non-negative Integer code goes to the handler's login-error path. A
                    // non-Integer code throws ClassCastException here, and its text is shown
                    // instead. A negative Integer shows nothing.
                    if ((Integer) errorCode > -1)
                        super.onLoginError(IHealthActivity.INSTANCE, errorCode);
                } catch (Exception e) {
                    PromptUtil.show(IHealthActivity.INSTANCE, errorCode.toString());
                }
            }

        };
    }

    public void onTitleBackClicked(View view) {
        onBackPressed();
    }
}
