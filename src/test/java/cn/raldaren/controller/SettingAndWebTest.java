package cn.raldaren.controller;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.raldaren.Backend;
import cn.raldaren.R;
import cn.raldaren.service.PersonService;
import cn.raldaren.util.PreferenceUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, account screen, web page and password reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingAndWebTest {

    private static final String PERSONAL = "http://localhost:18080/personal/";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
    }

    /** Settings show version, avatar and name; each entry does its part. */
    @Test
    public void settingsShowAccountAndRunEntries() {
        // Must run before the screen is built, because the screen reads the stored info when it is
        // created.
        storePersonInfo();
        // Clearing the memory cache makes the wait below prove the avatar was loaded during this
        // test.
        ImageLoader.getInstance().clearMemoryCache();
        SettingActivity_ s = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        assertEquals("version 1.0", text(s, R.id.setting_version_info)); // manifest versionName
        assertEquals("张三", text(s, R.id.setting_account_username));
        // Avatar URL under the server's upload path; the wait ends once the image loader has
        // cached a bitmap for it.
        final String avatar = "http://localhost:18080/ihealth/upload/avatar/u1.png";
        Backend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MemoryCacheUtils.findCachedBitmapsForImageUri(avatar,
                        ImageLoader.getInstance().getMemoryCache()).isEmpty();
            }
        });

        s.findViewById(R.id.setting_account_management).performClick();
        // nextStarted pops the queue of started intents, so each check sees only the intent its
        // own tap started.
        assertEquals(PersonSettingActivity_.class.getName(), nextStarted(s).getComponent().getClassName());
        s.findViewById(R.id.basic_record).performClick();
        Intent web = nextStarted(s);
        assertEquals(SimpleWebView.class.getName(), web.getComponent().getClassName());
        assertEquals(PERSONAL + "personArchives/detail.do", web.getStringExtra("URL"));
        SimpleWebView page = Robolectric.buildActivity(SimpleWebView.class, web).setup().get();
        // Opened from settings without a doctorID extra, the page sends the stored login token.
        // web() passes doctorID, which is sent instead.
        assertEquals(Backend.TOKEN, shadowOf(webView(page, R.id.simple_webView))
                .getLastAdditionalHttpHeaders().get("token"));

        // Server: versionCode 2 ("1.1"); installed 1, then 2.
        assertEquals("发现新版本 1.1", toastAfterClick(s, R.id.setting_version));
        // The check reads this code at click time, so raising it to the server's 2 without
        // rebuilding the screen flips the reply.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertEquals("已是最新版本", toastAfterClick(s, R.id.setting_version));

        s.findViewById(R.id.setting_quit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main Looper so the dismissal posted by the button runs before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        // Cancelling keeps both the token and the screen.
        assertEquals(Backend.TOKEN, PreferenceUtils.getPreferToken(app));
        assertFalse(s.isFinishing());
        s.findViewById(R.id.setting_quit).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注销", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out empties the stored token and personal info, then restarts at the splash and
        // closes settings.
        assertEquals("", PreferenceUtils.getPreferToken(app));
        assertEquals("", PreferenceUtils.getPreferPersonInfo(app));
        assertEquals(SplashActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    /** The account screen shows the stored personal info. */
    @Test
    public void accountScreenShowsStoredAccount() {
        storePersonInfo();
        PersonSettingActivity_ a = Robolectric.buildActivity(PersonSettingActivity_.class).setup().get();
        // The account screen fills its fields from the personal info stored just above.
        assertEquals("zhangsan", text(a, R.id.person_setting_username));
        assertEquals("张三", text(a, R.id.person_setting_real_name));
        assertEquals("110101198001010011", text(a, R.id.person_setting_id_no));
    }

    /** Signed headers, links, dialer, goBack page, title, closing to the splash. */
    @Test
    public void webPageLoadsSignedAndFollowsLinks() throws Exception {
        // Taken before the page is built so the timestamp header can be bounded on both sides.
        long before = System.currentTimeMillis();
        SimpleWebView w = web(PERSONAL + "personArchives/detail.do");
        ShadowWebView sw = shadowOf(webView(w, R.id.simple_webView));
        assertEquals(PERSONAL + "personArchives/detail.do", sw.getLastLoadedUrl());
        Map<String, String> headers = sw.getLastAdditionalHttpHeaders();
        assertEquals("doc-1", headers.get("token"));
        // The timestamp header is milliseconds since the epoch as a decimal string.
        long time = Long.parseLong(headers.get("timestamp"));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // sign must be the MD5 hex of token, timestamp and the salt string concatenated in that
        // order, computed here with md5().
        assertEquals(md5("doc-1" + headers.get("timestamp") + "MD5_SALT_PLACEHOLDER"), headers.get("sign"));

        WebViewClient client = sw.getWebViewClient();
        WebView view = webView(w, R.id.simple_webView);
        // A same-origin link is handled (true) and reloaded with the same headers.
        assertTrue(client.shouldOverrideUrlLoading(view, PERSONAL + "index/main.do"));
        assertEquals(PERSONAL + "index/main.do", sw.getLastLoadedUrl());
        assertEquals(headers, sw.getLastAdditionalHttpHeaders());
        // A link to another origin is loaded without any extra headers.
        client.shouldOverrideUrlLoading(view, "http://example.com/a.html");
        assertEquals("http://example.com/a.html", sw.getLastLoadedUrl());
        assertNull(sw.getLastAdditionalHttpHeaders());
        // tel: is not loaded; it starts ACTION_VIEW with the same URI.
        client.shouldOverrideUrlLoading(view, "tel:10086");
        Intent dial = nextStarted(w);
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // When a page finishes, its title is copied into the title bar.
        client.onPageFinished(view, view.getUrl());
        assertEquals(view.getTitle(), text(w, R.id.simple_webview_title_tv));
        // Keys other than back leave the page open.
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(w.isFinishing());

        // With no main screen alive, closing the page must start the splash.
        assertNull(IHealthActivity.INSTANCE);
        // The goBack marker is acted on in onPageStarted, not only in shouldOverrideUrlLoading.
        client.onPageStarted(view, "yjk://page/goBack", null);
        assertTrue(w.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted(w).getComponent().getClassName());

        // With IHealthActivity alive, and INSTANCE therefore set, the title back button only
        // finishes the page and starts nothing.
        ActivityController<IHealthActivity> main = Robolectric.buildActivity(IHealthActivity.class).setup();
        SimpleWebView w2 = web(PERSONAL + "a.do");
        w2.onTitleBackClicked(null);
        assertTrue(w2.isFinishing());
        assertNull(nextStarted(w2));
        // Destroyed so INSTANCE is cleared again.
        main.destroy();
    }

    /** The reset page, its success redirect and the back marker. */
    @Test
    public void resetPasswordStoresLoginAndGoesBack() {
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ShadowWebView sw = shadowOf(webView(r, R.id.webView));
        // On create the reset page loads appgetpsw.do under the page prefix.
        assertEquals(PERSONAL + "appgetpsw.do", sw.getLastLoadedUrl());
        WebViewClient client = sw.getWebViewClient();
        WebView view = webView(r, R.id.webView);

        // With history, the back marker goes back inside the WebView and keeps the screen open.
        sw.setCanGoBack(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "raldaren:back"));
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(r.isFinishing());
        // A hardware back press also goes back once, which brings the count to 2.
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, sw.getGoBackInvocations());
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(r.isFinishing());
        sw.setCanGoBack(false);
        // Without history, the same marker closes the screen.
        client.shouldOverrideUrlLoading(view, "raldaren:back");
        assertTrue(r.isFinishing());

        ResetPasswordActivity r2 = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        client = shadowOf(webView(r2, R.id.webView)).getWebViewClient();
        // The success redirect carries username and token as query parameters; both are stored and
        // the screen closes.
        client.shouldOverrideUrlLoading(webView(r2, R.id.webView),
                PERSONAL + "passwordReset.do?username=lisi&token=token-lisi");
        assertEquals("lisi", PreferenceUtils.getStringValueInPreferences(app, "username"));
        assertEquals("token-lisi", PreferenceUtils.getPreferToken(app));
        assertTrue(r2.isFinishing());
    }

    /** Rule: the name is realName, else username; nothing stored shows empty. */
    @Test
    public void nameFallsBackToUsernameAndEmptyWhenNothingStored() {
        Backend.Result saved = new Backend.Result();
        // Clears realName on the server so the next fetch has none and the screen must fall back
        // to the username.
        new PersonService(app).trySaveInfo("{\"realName\":\"\"}", saved);
        saved.data();
        storePersonInfo();
        SettingActivity_ s = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        assertEquals("zhangsan", text(s, R.id.setting_account_username));

        // With no personal info stored, both screens show empty text instead of failing.
        PreferenceUtils.modifyStringValueInPreferences(app, "personalInfo", null);
        s = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        assertEquals("", text(s, R.id.setting_account_username));
        PersonSettingActivity_ a = Robolectric.buildActivity(PersonSettingActivity_.class).setup().get();
        assertEquals("", text(a, R.id.person_setting_username));
        assertEquals("", text(a, R.id.person_setting_real_name));
    }

    /** Rule: headers go only where host, scheme and port all match the loaded URL. */
    @Test
    public void headersOnlyForSameOrigin() {
        SimpleWebView w = web(PERSONAL + "personArchives/detail.do");
        WebView view = webView(w, R.id.simple_webView);
        ShadowWebView sw = shadowOf(view);
        WebViewClient client = sw.getWebViewClient();
        // Host and scheme match without regard to case, while path and query do not matter.
        String[] same = {"http://LOCALHOST:18080/x.do", "HTTP://localhost:18080/doctor/y.do?a=1"};
        // Each differs from the loaded page in one way: an IP instead of the name, https, another
        // port, the default port, or a longer host that only starts with the same name.
        String[] other = {"http://127.0.0.1:18080/x.do", "https://localhost:18080/x.do",
            "http://localhost:8080/x.do", "http://localhost/x.do", "http://localhost.evil.com:18080/x.do"};
        for (String url : same) {
            client.shouldOverrideUrlLoading(view, url);
            assertEquals(url, "doc-1", sw.getLastAdditionalHttpHeaders().get("token"));
        }
        for (String url : other) {
            client.shouldOverrideUrlLoading(view, url);
            // Such URLs still load, just without headers.
            assertEquals(url, sw.getLastLoadedUrl());
            assertNull(url, sw.getLastAdditionalHttpHeaders());
        }
    }

    /** Rule: the back marker wins over the reset redirect; other URLs load here. */
    @Test
    public void backMarkerWinsOverResetRedirect() {
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        WebView view = webView(r, R.id.webView);
        ShadowWebView sw = shadowOf(view);
        WebViewClient client = sw.getWebViewClient();
        sw.setCanGoBack(true);
        // The token parameter holds the back marker, and the marker wins: the view goes back and
        // nothing is stored.
        client.shouldOverrideUrlLoading(view, PERSONAL + "passwordReset.do?username=lisi&token=raldaren:back");
        assertEquals(1, sw.getGoBackInvocations());
        assertEquals(Backend.TOKEN, PreferenceUtils.getPreferToken(app));
        // An unset username reads as an empty string.
        assertEquals("", PreferenceUtils.getStringValueInPreferences(app, "username"));
        assertFalse(r.isFinishing());

        // The reset path on another host is not taken as the success redirect; it simply loads in
        // the view.
        String elsewhere = "http://example.com/personal/passwordReset.do?username=lisi&token=t";
        assertTrue(client.shouldOverrideUrlLoading(view, elsewhere));
        assertEquals(elsewhere, sw.getLastLoadedUrl());
        assertEquals(Backend.TOKEN, PreferenceUtils.getPreferToken(app));
        assertFalse(r.isFinishing());
    }

    private void storePersonInfo() {
        Backend.Result info = new Backend.Result();
        new PersonService(app).tryGetPersonInfo(info);
        // data() waits for the reply so the info is stored before any screen reads it, and fails
        // the test if the request fails.
        info.data();
    }

    private static SimpleWebView web(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleWebView.class);
        intent.putExtra("URL", url);
        // doctorID is the value sent as the token header and signed.
        intent.putExtra("doctorID", "doc-1");
        return Robolectric.buildActivity(SimpleWebView.class, intent).setup().get();
    }

    private static String toastAfterClick(SettingActivity_ s, int id) {
        // The toast count taken before the click lets the wait tell the new toast from older ones,
        // even when the text repeats.
        final int shown = ShadowToast.shownToastCount();
        s.findViewById(id).performClick();
        Backend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent nextStarted(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static WebView webView(android.app.Activity a, int id) {
        return (WebView) a.findViewById(id);
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // %032x pads to 32 hex digits, keeping the leading zeros that BigInteger would drop.
        return String.format("%032x", new BigInteger(1, d));
    }
}
