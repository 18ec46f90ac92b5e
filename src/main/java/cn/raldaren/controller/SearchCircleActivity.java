/*
 * Keeps one list of circles that the adapter reads directly: a search replaces its contents, a
 * created circle is appended, and each change is followed by notifyDataSetChanged so the rows
 * redraw. Searches go through CircleService behind a loading dialog that both callbacks dismiss,
 * and the failure callback splits error codes from messages.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.raldaren.R;
import cn.raldaren.dao.BaseFriendsAdapter;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.log.Logger;
import cn.raldaren.model.FriendGroup;
import cn.raldaren.service.CircleService;
import cn.raldaren.util.ActivityUtil;
import cn.raldaren.util.LoadingUtil;
import cn.raldaren.util.NetworkUtils;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches circles by keyword and lists them. A row opens the circle's detail; 创建 opens the
 * create screen, and the circle it returns (result 2013) is added to the list.
 */
public class SearchCircleActivity extends Activity {

    /**
     * Shared by both callbacks, which log under the name getSearchResponseHandler.
     */
    private static final Logger LOGGER = Logger.getLogger(SearchCircleActivity.class);

    private static final int CREATE_CIRCLE_REQUEST_CODE = 1;

    private EditText mKeywordView;
    /**
     * The same list object is handed to the adapter, so it must be changed in place and never
     * reassigned.
     */
    private List<FriendGroup> mFriendGroups;
    private BaseFriendsAdapter mAdapter;
    private CircleService mCircleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_circle);
        // The service keeps this activity as the context for its prompts and requests.
        mCircleService = ActivityUtil.getApplication(this).getCircleService(this);

        mFriendGroups = new ArrayList<>();
        mAdapter = new BaseFriendsAdapter(this, mFriendGroups,
                ActivityUtil.getApplication(this).getImageLoaderManager());

        mKeywordView = findViewById(R.id.search_circle_keyword);
        ListView listView = findViewById(R.id.search_circle_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchCircleActivity.this, FriendCircleDetaiActivity_.class);
                // position indexes the same list the adapter shows, so the clicked row's circle
                // goes to the detail screen as JSON text.
                intent.putExtra("friendGroup", JSON.toJSONString(mFriendGroups.get(position)));
                startActivity(intent);
            }
        });

        findViewById(R.id.search_circle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces around the keyword are cut; an empty keyword is still sent.
                trySearchCircle(mKeywordView.getText().toString().trim());
            }
        });
        findViewById(R.id.search_circle_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SearchCircleActivity.this, CreateCircleActivity_.class),
                        CREATE_CIRCLE_REQUEST_CODE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("搜索健康圈");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("搜索健康圈");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CreateCircleActivity answers 2013 with the created circle's JSON under "friendGroup".
        if (resultCode == 2013 && data != null) {
            FriendGroup friendGroup = JSON.parseObject(data.getStringExtra("friendGroup"), FriendGroup.class);
            if (friendGroup != null) {
                // Appended after the current results; the next search clears it along with the
                // rest.
                mFriendGroups.add(friendGroup);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onTitleBackClicked(View view) {
        onBackPressed();
    }

    private void trySearchCircle(String keyword) {
        // When this returns false, nothing is sent and no loading dialog opens.
        if (NetworkUtils.isConnectWithTip(this, "网络异常，请检查")) {
            LoadingUtil.show(this);
            mCircleService.trySearchCircle(keyword, getSearchResponseHandler());
        }
    }

    private ResponseHandler getSearchResponseHandler() {
        return new ResponseHandler() {
            @Override
            public void onRequestSucceeded(Object result) {
                LOGGER.method("getSearchResponseHandler").debug("onRequestSucceeded", result);
                // Dismissed at the start of both callbacks, so the dialog closes whatever the
                // outcome.
                LoadingUtil.dismiss();
                // The data is a JSON array of circles; the list shows this search's result only.
                List<FriendGroup> friendGroups = result == null ? null
                        : JSON.parseArray(result.toString(), FriendGroup.class);
                // Cleared even when the data is null, so an empty reply empties the list.
                mFriendGroups.clear();
                if (friendGroups != null) {
                    mFriendGroups.addAll(friendGroups);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRequestFailed(Object errorCode) {
                LOGGER.method("getSearchResponseHandler").debug("onRequestFailed", errorCode);
                LoadingUtil.dismiss();
                try {
                    // An Integer code of 0 or more goes to the shared onLoginError; a negative one
                    // only closes the dialog. A String message makes the cast throw
                    // ClassCastException, and the catch shows that message instead.
                    if ((Integer) errorCode > -1)
                        super.onLoginError(SearchCircleActivity.this, errorCode);
                } catch (Exception e) {
                    PromptUtil.show(SearchCircleActivity.this, errorCode.toString());
                }
            }
        };
    }
}
