/*
 * Reads one circle from the intent in onCreate, before any view exists, and paints it once
 * @AfterViews has bound the views; the same painting runs again when the edit screen hands back a
 * changed circle. The circle travels as fastjson text in both directions, so the edit screen works
 * on its own copy and the shown circle changes only through onActivityResult.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.model.FriendGroup;
import cn.raldaren.service.ImageLoaderService;
import cn.raldaren.util.ActivityUtil;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the circle passed as the "friendGroup" JSON extra. 编辑 opens the edit form with it, and
 * the circle that comes back with result 2013 is shown instead.
 */
@EActivity(R.layout.activity_friend_circle_detail)
public class FriendCircleDetaiActivity extends Activity {

    /**
     * Only marks the edit request when it is started; the result is matched by its result code
     * 2013.
     */
    private static final int EDIT_CIRCLE_REQUEST_CODE = 1;

    @ViewById(R.id.circle_detail_avatar)
    protected ImageView mAvatarView;
    @ViewById(R.id.circle_detail_name)
    protected TextView mNameView;
    @ViewById(R.id.circle_detail_description)
    protected TextView mDescriptionView;
    @ViewById(R.id.circle_detail_notice)
    protected TextView mNoticeView;
    private FriendGroup mFriendGroup;
    private ImageLoaderService mImageLoaderService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before the layout is set, and for this @EActivity the layout is set after
        // this method returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mImageLoaderService = ActivityUtil.getApplication(this).getImageLoaderManager();
        // With no "friendGroup" extra, fastjson returns null for the null text; the screen then
        // stays blank and 编辑 does nothing.
        mFriendGroup = JSON.parseObject(getIntent().getStringExtra("friendGroup"), FriendGroup.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name has to match the one ended in onPause, so Umeng counts the stay as one
        // page.
        MobclickAgent.onPageStart("健康圈详情");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("健康圈详情");
        MobclickAgent.onPause(this);
    }

    @AfterViews
    protected void initView() {
        showFriendGroup();
    }

    private void showFriendGroup() {
        if (mFriendGroup == null) {
            return;
        }
        // The avatar URL is the file base plus upload/avatar/ plus the stored photo path: a photo
        // path "a.png" gives HOST/ihealth/upload/avatar/a.png.
        mImageLoaderService.displayImage(IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/" + mFriendGroup.getPhotoPath(),
                mAvatarView, mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.friend_circle_avatar), null);
        mNameView.setText(mFriendGroup.getName());
        mDescriptionView.setText(mFriendGroup.getDescription());
        mNoticeView.setText(mFriendGroup.getNotice());
    }

    @Click(R.id.circle_detail_edit)
    protected void onEditClicked(View view) {
        if (mFriendGroup != null) {
            Intent intent = new Intent(this, CreateCircleActivity_.class);
            intent.putExtra("friendGroup", JSON.toJSONString(mFriendGroup));
            startActivityForResult(intent, EDIT_CIRCLE_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CreateCircleActivity answers 2013 with the saved circle's JSON under "friendGroup".
        if (resultCode == 2013 && data != null) {
            // A missing extra parses to null and leaves the shown circle as it was.
            FriendGroup friendGroup = JSON.parseObject(data.getStringExtra("friendGroup"), FriendGroup.class);
            if (friendGroup != null) {
                mFriendGroup = friendGroup;
                showFriendGroup();
            }
        }
    }

    public void onTitleBackClicked(View view) {
        onBackPressed();
    }
}
