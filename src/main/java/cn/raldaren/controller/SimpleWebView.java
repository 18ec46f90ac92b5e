/*
 * Hosts a WebView for the URL passed in the intent and sends token, timestamp and sign headers
 * built from the doctorID extra. Links with the same scheme, host and port as that URL are
 * reloaded with those headers, tel: links go to ACTION_VIEW, and all other links load without
 * headers. A yjk: URL ending in goBack, the back key and the title back button all go through
 * closeWebView. It steps back in history or finishes, and it starts SplashActivity when no
 * IHealthActivity instance is alive. A progress bar and a title view follow page loading.
 */
package cn.raldaren.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.util.MD5;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SimpleWebView extends Activity {

    private WebView showContentWebView;
    private String loadUrl = null;
    private static final Logger LOGGER = Logger.getLogger(SimpleWebView.class);
    /**
     * Set in onCreate and cleared in onDestroy; if two instances overlap, the older one's
     * onDestroy nulls it while the newer one is still alive.
     */
    public static Context mContext;
    private static final String BACK_URL = "raldaren:back";
    /**
     * Built once in initView and reused for every same-origin load, so the timestamp stays the one
     * taken when the screen opened.
     */
    private Map<String, String> tokenMap;
    private String doctorID = "";

    /**
     * 进度条
     */
    private ProgressBar mProgressBar;
    /**
     * Web控件的标题
     */
    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_simple_webview);
        mContext = this;
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("webView页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("webView页面");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mContext = null;
    }

    private void initView() {
        Intent intent = getIntent();
        // Both the URL and doctorID extras are read; an intent without extras throws here.
        loadUrl = intent.getExtras().getString("URL");
        doctorID = intent.getExtras().getString("doctorID");

        // 构建header
        tokenMap = new HashMap<>();
        String token = doctorID;
        String timestamp = IHealthClient.getTimestamps(this);
        // sign is MD5Salt over the token followed by the timestamp; with token "t" and timestamp
        // "123", the input is "t123".
        String sign = MD5.MD5Salt(token + timestamp, "MD5_SALT_PLACEHOLDER");
        tokenMap.put("token", token);
        tokenMap.put("timestamp", timestamp);
        tokenMap.put("sign", sign);

        LOGGER.method("initView").debug(loadUrl);
        mProgressBar = findViewById(R.id.simple_progress);
        mTitleView = findViewById(R.id.simple_webview_title_tv);
        // Matches the 0 to 100 progress range that WebChromeClient reports.
        mProgressBar.setMax(100);

        showContentWebView = findViewById(R.id.simple_webView);
        // Must run after the views are looked up, because it ends by loading the start URL.
        configWebViewOption();

    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configWebViewOption() {
        showContentWebView.getSettings().setSupportZoom(true);
        showContentWebView.getSettings().setBuiltInZoomControls(true);
        showContentWebView.getSettings().setJavaScriptEnabled(true);
        showContentWebView.requestFocus();
        showContentWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        showContentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                  String realm) {
                // Every HTTP auth challenge is cancelled, so pages that require one do not load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shown for every intercepted link before the branch; returning true means every
                // navigation is loaded here and not by WebView itself.
                mProgressBar.setVisibility(View.VISIBLE);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (isSameOriginAsLoadUrl(url)) {
                    view.loadUrl(url,tokenMap);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("--URL--", url + "==");

                String[] subUrl = url.split(":");

                String scheme = subUrl[0];
                if (scheme.equals("yjk")) {
                    // 收到goBack指令时关闭页面
                    int idx = url.lastIndexOf("/");
                    if (url.substring(idx+1, url.length()).equals("goBack")) {
                        closeWebView();
                    }
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //将当前网页的标题设定为WebView的标题
                mTitleView.setText(view.getTitle());
            }

        });


        showContentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Hidden at 100; shouldOverrideUrlLoading shows it again on the next link.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        showContentWebView.addJavascriptInterface(new Object() {

            public void clickOnAndroid() {
                // Bridge methods are called off the main thread, so the JavaScript call is posted
                // through mHandler to the thread that built the activity.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showContentWebView.loadUrl("javascript:wave()");
                    }
                });
            }

            public void changeImage(String url) {

            }

        }, "loadGoogle");

        // Clearing with true also drops disk-cached files, so the start page is fetched fresh.
        showContentWebView.clearCache(true);

        //在WebView中加载URL
        showContentWebView.loadUrl(loadUrl,tokenMap);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The delete key is consumed and ignored; back goes through history first and closes the
        // page when no history is left; other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_DEL) {

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showContentWebView.canGoBack()) {
                showContentWebView.goBack();
            } else {
                closeWebView();
            }
        } else {
            return super.onKeyDown(keyCode, msg);
        }
        return true;
    }

    /**
     * If no page is left to go back to, this finishes, and when IHealthActivity.INSTANCE is null
     * it starts SplashActivity in a new task.
     */
    private void closeWebView() {
        if (showContentWebView.canGoBack()) {
            showContentWebView.goBack();
        } else {
            this.finish();

            if (IHealthActivity.INSTANCE == null) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }
    }

    public void onTitleBackClicked(View v) {
        closeWebView();
    }

    private boolean isSameOriginAsLoadUrl(String url) {
        if (loadUrl == null || url == null) {
            return false;
        }
        Uri base = Uri.parse(loadUrl);
        Uri target = Uri.parse(url);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getPort() == target.getPort();
    }

    /**
     * Created during field setup on the thread that builds the activity; the JavaScript bridge
     * posts its work through it.
     */
    private final Handler mHandler = new Handler();

}
