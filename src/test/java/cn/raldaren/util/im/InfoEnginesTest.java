/*
 * Runs the user and group profile engines under Robolectric, checking what they pass to their
 * listeners and which toast each failure leaves. Each test starts from engines rebuilt after setUp
 * clears their singletons.
 */
package cn.raldaren.util.im;

import cn.raldaren.Backend;
import cn.raldaren.application.IHealthApplication;
import cn.raldaren.controller.IHealthActivity;
import cn.raldaren.http.IHealthClient;

import com.sun.net.httpserver.HttpServer;

import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** The IM profile engines as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class InfoEnginesTest {
    private IHealthApplication app;

    /** Forgets engines (and application) an earlier test kept. */
    @Before
    public void setUp() throws Exception {
        app = (IHealthApplication) RuntimeEnvironment.getApplication();
        Backend.start(app);
        for (Class<?> engine : new Class<?>[]{UserInfoEngine.class, GroupInfoEngine.class}) {
            // Each engine keeps its singleton in a static field named instance. Setting it to null
            // makes the next getInstance build a new engine, so listeners set by an earlier test
            // don't carry over.
            Field instance = engine.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A user's and a circle's id, name and avatar URL reach the listeners; a user without avatar has none. */
    @Test
    public void enginesHandProfilesToListeners() throws Exception {
        // One-element arrays let the listener lambdas store the delivered profile, because a
        // lambda may capture only effectively final locals.
        UserInfo[] user = {null};
        Group[] group = {null};
        UserInfoEngine.getInstance(app).setListener(info -> user[0] = info);
        GroupInfoEngine.getInstance(app).setListener(info -> group[0] = info);
        UserInfoEngine.getInstance(app).startEngine("1");
        GroupInfoEngine.getInstance(app).startEngine("2");
        Backend.await(() -> user[0] != null && group[0] != null);
        // Expected avatar URLs are the base URL without the mobile API part, then upload/avatar/,
        // then the file name, for example u1.png.
        String avatars = IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/";
        assertEquals("1 张三 " + avatars + "u1.png", user[0].getUserId() + " " + user[0].getName() + " " + user[0].getPortraitUri());
        assertEquals("2 控糖 交流圈 " + avatars + "c2.png", group[0].getId() + " " + group[0].getName() + " " + group[0].getPortraitUri());
        // Cleared so the next await waits for user 2's own callback instead of passing at once on
        // user 1's.
        user[0] = null;
        UserInfoEngine.getInstance(app).startEngine("2");
        Backend.await(() -> user[0] != null);
        assertEquals("李四 null", user[0].getName() + " " + user[0].getPortraitUri());
    }

    /** A refusal prompts its message on the main screen; a body parsing to null reaches onLoginError. */
    @Test
    public void failuresPromptOnTheMainScreen() throws Exception {
        // Port 0 takes any free port, and a 200 with length -1 sends no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress(0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        // The main activity is built so the failure toasts have a screen to appear on.
        ActivityController<IHealthActivity> main = Robolectric.buildActivity(IHealthActivity.class).setup();
        try {
            UserInfoEngine.getInstance(app).startEngine("99");
            Backend.await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
            // Set only after the user refusal has arrived. The group lookup that follows is
            // expected to get the empty body and end in 请求失败.
            System.setProperty("ihealth.host", "http://localhost:" + empty.getAddress().getPort() + "/");
            GroupInfoEngine.getInstance(app).startEngine("2");
            Backend.await(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Runs even when an await fails, so later tests see the default host, a free port and
            // no live activity.
            System.clearProperty("ihealth.host");
            empty.stop(0);
            main.destroy();
        }
    }
}
