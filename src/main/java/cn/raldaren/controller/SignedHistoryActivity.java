/*
 * Lists a resident's signing records and opens the chosen one. Once views are bound, residentID
 * and three more extras are read from the launch intent and the records are requested through
 * UserService with the saved token. The success handler parses the JSON into SignedRecord and
 * appends its list to mHistoryList, which the adapter shares, then refreshes the list. Tapping a
 * record opens either the native sign form or SimpleWebView, depending on the record's qylx.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.dao.SignedHistoryAdapter;
import cn.raldaren.model.SignedRecord;
import cn.raldaren.service.ImageLoaderService;
import cn.raldaren.service.UserService;
import cn.raldaren.util.ActivityUtil;
import cn.raldaren.util.LoadingUtil;
import cn.raldaren.util.NetworkUtils;
import cn.raldaren.util.PreferenceUtils;
import cn.raldaren.util.PromptUtil;
import cn.raldaren.util.StringUtil;
import cn.raldaren.view.XListView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_signed_history)
public class SignedHistoryActivity extends Activity implements AdapterView.OnItemClickListener {

    @ViewById(R.id.list_history)
    protected XListView historyList;

    /**
     * Built in onCreate over the same list object as mHistoryList, so appending to that list and
     * notifying is how rows appear.
     */
    private SignedHistoryAdapter mAdapter;

    protected UserService mUserService;

    /**
     * Never reassigned after onCreate; only the success handler adds to it.
     */
    private List<SignedRecord.ListBean> mHistoryList;

    private String residentID;

    private ImageLoaderService mImageLoaderService;

    @ViewById(R.id.rl_back)
    protected RelativeLayout rl_back;

    @ViewById(R.id.l_no_message)
    protected LinearLayout NoResult;

    /**
     * Copied from the launch extras and forwarded unchanged to SimpleWebView for web-type records.
     */
    private String sfimg;
    private String signID;
    private String yszid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Still runs before any content view is set, because the generated subclass sets the
        // layout after this method returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mImageLoaderService = ActivityUtil.getApplication(this).getImageLoaderManager();
        this.mHistoryList = new ArrayList<>();
        this.mUserService = ActivityUtil.getApplication(this).getUserService(this);
        // Created before views exist; initView attaches it to the list.
        mAdapter = new SignedHistoryAdapter(this, mHistoryList, mImageLoaderService);
    }

    @AfterViews
    protected void initView() {
        // Pull refresh and load-more are both off, so records are fetched only once per screen.
        historyList.setPullRefreshEnable(false);
        historyList.setPullLoadEnable(false);
        historyList.setOnItemClickListener(this);
        historyList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        historyList.setAdapter(mAdapter);

        // The launch intent must carry extras; with none, getExtras returns null and the next line
        // throws.
        Bundle bundle = getIntent().getExtras();
        residentID = bundle.getString("residentID");
        sfimg = bundle.getString("sfimg");
        signID = bundle.getString("signID");
        yszid = bundle.getString("yszid");
        // Started after the adapter is attached, so the later notifyDataSetChanged updates visible
        // rows.
        tryGetSignRecord(residentID);

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Click positions are taken as one ahead of mHistoryList indices, so position 1 reads
        // element 0.
        String qylx = mHistoryList.get(position - 1).getQylx();
        if(!StringUtil.isEmpty(qylx)){
            Intent intent = new Intent();
            // A qylx of "0" opens the native sign form with the record's ids and state; any other
            // non-empty value opens the record's own url in SimpleWebView.
            if(qylx.equals("0")){
                intent.setClass(this, ResidentSignFormActivity_.class);
                intent.putExtra("residentID", residentID);
                intent.putExtra("yszid", mHistoryList.get(position - 1).getYszid());
                intent.putExtra("ysid", mHistoryList.get(position - 1).getOid());
                intent.putExtra("qyid", mHistoryList.get(position - 1).getQyxyid());
                intent.putExtra("state",mHistoryList.get(position - 1).getState());
                startActivity(intent);
            }else{

                intent.setClass(this, SimpleWebView.class);
                intent.putExtra("title", "签约协议");
                intent.putExtra("residentID", residentID);
                intent.putExtra("signID", mHistoryList.get(position - 1).getQyxyid());
                intent.putExtra("yszid", mHistoryList.get(position - 1).getYszid());
                intent.putExtra("URL",mHistoryList.get(position - 1).getUrl());
                intent.putExtra("sfimg", sfimg);
                // The stored token goes as doctorID, which SimpleWebView turns into the token
                // header.
                intent.putExtra("doctorID", PreferenceUtils.getPreferToken(this));
                startActivity(intent);
            }

        }else{
            // An empty qylx opens nothing and only shows a long toast.
            Toast.makeText(this, "签约类型为空",Toast.LENGTH_LONG).show();
        }



    }

    /**
     * 尝试获取签约记录
     *
     * @param residentID 档案ID
     */
    private void tryGetSignRecord(String residentID) {
        // The request runs only when connected; the loading indicator shown here is dismissed in
        // every path of the handler.
        if (NetworkUtils.isConnectWithTip(this, "您未连接网络，无法获取数据")) {
            LoadingUtil.show(this);
            String userToken = PreferenceUtils.getPreferToken(this);
            mUserService.tryGetSignRecord(userToken, residentID, getSignRecordHandler());
        }

    }

    /**
     * On success, any exception while parsing or updating dismisses the loading indicator and
     * shows the network-abnormal prompt. On failure, the indicator is dismissed and the returned
     * text is shown only when it is non-null.
     */
    private ResponseHandler getSignRecordHandler() {
        return new ResponseHandler() {
            @Override
            public void onRequestSucceeded(Object data) {
                Log.d("--onSuccess--", data.toString());
                try {
                    // Appends instead of replacing; the list is empty before this single load, so
                    // the rows match the response.
                    mHistoryList.addAll(JSONObject.parseObject(data.toString(), SignedRecord.class).getList());
                    mAdapter.notifyDataSetChanged();
                    LoadingUtil.dismiss();
                } catch (Exception ex) {
                    LoadingUtil.dismiss();
                    ex.printStackTrace();
                    PromptUtil.show(SignedHistoryActivity.this, R.string.network_abnormal);
                }
            }

            @Override
            public void onRequestFailed(Object data) {
                LoadingUtil.dismiss();
                if (data != null) {
                    PromptUtil.show(SignedHistoryActivity.this, data.toString());
                }
            }
        };
    }
}
