/*
 * Shows the password-reset web page in a full-screen WebView and steers its navigation from Java.
 * configWebViewOption attaches the clients and loads the reset page. Each link the page follows
 * passes through shouldOverrideUrlLoading, which does one of three things: on the back marker it
 * walks back or closes; on the success URL it stores the username and token into preferences and
 * finishes; otherwise it loads the link itself with the progress bar shown. The chrome client
 * hides the bar again at 100%.
 */
package cn.raldaren.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.raldaren.R;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.util.PreferenceUtils;

import com.umeng.analytics.MobclickAgent;

/**
 * 重置密码Activity
 *
 */
public class ResetPasswordActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy; being static, it is shared by every instance, so
	 * any instance's onDestroy nulls it.
	 */
	public static Context mContext;
	private WebView registerWebView;
	private ProgressBar mProgressBar;
	private final Handler mHandler = new Handler();

	/**
	 * Both URLs are built once, when the class loads, from whatever base URL IHealthClient returns
	 * at that moment.
	 */
	private static final String Reset_url = IHealthClient.getPersonalBaseUrl()
			+ "appgetpsw.do";// 重置url
	private static final String successReset_url = IHealthClient
			.getPersonalBaseUrl() + "passwordReset.do";
	/**
	 * Matched with contains, so the marker may appear anywhere in a link, not only at its start.
	 */
	private static final String BACK_URL = "raldaren:back";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.activity_webview);
		initView();
		mContext = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("重置密码");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("重置密码");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContext = null;
	}

	/************************** 初始化 ****************************/
	@SuppressWarnings("deprecation")
	private void initView() {
		mProgressBar = findViewById(R.id.mProgressBar);
		mProgressBar.setMax(100);

		registerWebView = findViewById(R.id.webView);
		findViewById(R.id.webview_title).setVisibility(View.GONE);
		configWebViewOption();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void configWebViewOption() {
		registerWebView.getSettings().setJavaScriptEnabled(true);
		registerWebView.requestFocus();
		registerWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		registerWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 证书错误时既不继续也不取消
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// Pages that ask for HTTP authentication are refused instead of prompting for
				// credentials.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The back marker is checked before the success prefix, so a success URL that also
				// contains the marker is treated as back.
				if (url.contains(BACK_URL)) {
					if (registerWebView.canGoBack()) {
						registerWebView.goBack();
					} else {
						closeResetPage();
					}
				} else if (url.startsWith(successReset_url)) {
					// 存储username和token
					PreferenceUtils.modifyStringValueInPreferences(
							ResetPasswordActivity.this, "username",
							getUserNameByUrl(url));
					PreferenceUtils
							.modifyStringValueInPreferences(
									ResetPasswordActivity.this,
									"token",
									getTokenByUrl(url));
					// Finishing here means the success page itself is never loaded into the
					// WebView.
					finish();
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
					view.loadUrl(url);
				}
				// Returning true for every URL stops WebView from navigating on its own; the else
				// branch above is the only place a followed link gets loaded.
				return true;
			}
		});

		// 进度条
		registerWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				// Only an exact 100 hides the bar; shouldOverrideUrlLoading makes it visible again
				// for the next link.
				if (newProgress == 100) {
					mProgressBar.setVisibility(View.GONE);

				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// js和Java交互
		registerWebView.addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			public void clickOnAndroid() {
				// Bridge methods are called off the UI thread, so the WebView call is posted to
				// mHandler, which was created on the UI thread with the activity.
				mHandler.post(new Runnable() {
					public void run() {
						registerWebView.loadUrl("javascript:wave()");
					}
				});
			}

			public void changeImage(String sUrl) {
			}
		}, "loadGoogle");

		// 设置url
		registerWebView.loadUrl(Reset_url);
	}

	/**
	 * 监听按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// DEL is ignored, BACK walks the page history first, and any other key gets its default
		// handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (registerWebView.canGoBack()) {
				registerWebView.goBack();
			} else {
				closeResetPage();
			}
			break;
		default:
			return super.onKeyDown(keyCode, msg);
		}
		// Returning true consumes DEL and BACK, so the default BACK handling does not also finish
		// the activity.
		return true;
	}

	/**
	 * 
	 * @param url
	 * @return 根据URL返回UserName
	 */
	public String getUserNameByUrl(String url) {
		// Takes the text between the first "=" and the first "&": for
		// "passwordReset.do?username=abc&token=xyz" this gives "abc"; with no "&", indexOf returns
		// -1 and substring throws.
		return url.substring(url.indexOf("=") + 1,
				url.indexOf("&"));
	}

	/**
	 * 
	 * @param url
	 * @return 根据URL返回token
	 */
	public String getTokenByUrl(String url) {
		// Takes everything after the last "=": for "...&token=xyz" this gives "xyz"; with no "="
		// at all, lastIndexOf gives -1, so the whole URL is returned.
		return url.substring(url.lastIndexOf("=") + 1, url.length());
	}

	/**
	 * 关闭重置密码界面
	 */
	public void closeResetPage() {
		finish();
	}
}
