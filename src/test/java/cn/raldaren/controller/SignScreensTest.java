/*
 * Drives the signed-history list and the resident sign form through Robolectric, against the
 * backend that Backend.start brings up before each test. history() and form() build each activity
 * with fixed intent extras. They then block in Backend.await until the list holds three rows or
 * the name field is filled, so every check sees loaded data. click() performs an item click and
 * returns the intent it started, which extras() flattens into one pipe-joined string for a single
 * comparison. resId() reports which drawable resource an ImageView was created from, and this
 * tells placeholders apart from loaded images.
 */
package cn.raldaren.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.raldaren.Backend;
import cn.raldaren.R;
import cn.raldaren.model.SignedRecord;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed history and the resident sign form. */
@RunWith(RobolectricTestRunner.class)
public class SignScreensTest {

    @Before
    public void setUp() {
        // Every name, date and ID asserted below comes from this backend, so it must be running
        // before any activity is built.
        Backend.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // avatarPlaceholderFollowsSex sets this property to send requests to its own server;
        // clearing it keeps later tests on the default backend.
        System.clearProperty("ihealth.host");
        // The ImageLoader is a process-wide singleton. If signFormShowsRefreshesAndCloses fails
        // between its pause and resume, later image loads would stay stalled without this.
        ImageLoader.getInstance().resume();
    }

    /** The resident's records fill the list below its header; rows open the form or the protocol page. */
    @Test
    public void signedHistoryListsAndOpensRecords() {
        SignedHistoryActivity history = history();
        ListView list = (ListView) history.findViewById(R.id.list_history);
        // getView takes adapter positions. history() waits for three rows, and the records are
        // checked at positions 1 and 2.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("签约协议", text(row, R.id.signed_history_type));
        assertEquals("2016-04-01", text(row, R.id.signed_history_date));
        assertEquals("王医生", text(row, R.id.signed_history_doctor));
        assertEquals("居民签约", text(list.getAdapter().getView(2, null, list), R.id.signed_history_type));

        // The record at position 2 is expected to open the form, and the one at position 1 the
        // protocol page.
        Intent form = click(history, list, 2);
        assertEquals(ResidentSignFormActivity_.class.getName(), form.getComponent().getClassName());
        // R001 and T001 are the residentID and yszid extras that history() passed in.
        assertEquals("R001|T001|D001|Q001|1", extras(form, "residentID", "yszid", "ysid", "qyid", "state"));

        Intent web = click(history, list, 1);
        assertEquals(SimpleWebView.class.getName(), web.getComponent().getClassName());
        // The URL carries the record's ID Q002. sfimg is the S.png extra from history(), and
        // doctorID equals Backend.TOKEN.
        assertEquals("http://localhost:18080/doctor/sign/protocol.do?id=Q002|签约协议|R001|Q002|T001|S.png|" + Backend.TOKEN,
                extras(web, "URL", "title", "residentID", "signID", "yszid", "sfimg", "doctorID"));
    }

    /** The form shows the resident, placeholders at once, then the loaded images; refresh reloads; a tapped ID card shows the picked photo; back closes. */
    @Test
    public void signFormShowsRefreshesAndCloses() throws Exception {
        // Clearing the memory cache and pausing the loader keeps any image from arriving yet, so
        // the checks below can see only placeholders.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().pause();
        final ResidentSignFormActivity form = form("Q001");
        final TextView name = (TextView) form.findViewById(R.id.tv_resident_name);
        assertEquals("张三", name.getText().toString());
        final int[] views = {R.id.iv_avatar, R.id.iv_id_card, R.id.iv_sign};
        // Expected placeholder for each view, paired by index with views.
        int[] placeholders = {R.drawable.alarm_avatar_boy, R.drawable.id_card, R.drawable.id_card};
        for (int i = 0; i < views.length; i++) {
            assertEquals(placeholders[i], resId(form, views[i]));
        }
        ImageLoader.getInstance().resume();
        // After the resume, this waits until no view reports a creating resource ID
        // (getCreatedFromResId is 0 or below), meaning a loaded image has replaced every
        // placeholder.
        Backend.await(() -> {
            for (int v : views) {
                if (resId(form, v) > 0) {
                    return false;
                }
            }
            return true;
        });

        // Blanking the name lets the wait below pass only once the refresh has reloaded it.
        name.setText("");
        // The pull-to-refresh listener is a private field, so reflection fetches it and calls
        // onRefresh directly instead of simulating a pull gesture.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        field.setAccessible(true);
        PullToRefreshBase<ScrollView> scroll = (PullToRefreshBase<ScrollView>) form.findViewById(R.id.main_mine_sv);
        ((PullToRefreshBase.OnRefreshListener<ScrollView>) field.get(scroll)).onRefresh(scroll);
        Backend.await(() -> name.getText().toString().equals("张三"));

        ImageView idCard = (ImageView) form.findViewById(R.id.iv_id_card);
        // Kept so the check below can prove, by identity, that the picked photo replaced this
        // drawable.
        Drawable shown = idCard.getDrawable();
        idCard.performClick();
        // The local-photo action in the action-sheet dialog starts a picker activity, and that
        // pending intent is answered below.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionsheet_sr_photo_local).performClick();
        File picked = new File(form.getCacheDir(), "id.png");
        // The result URI must point to a real, readable file, so these bytes are written into the
        // form's cache dir first.
        Files.write(picked.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        // Answers the pending picker request with RESULT_OK and the file URI, the way a picker
        // would return one.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertTrue(form.isChange);
        assertNotSame(shown, idCard.getDrawable());

        form.findViewById(R.id.title_bar_back).performClick();
        // isFinishing turns true only after finish(), so the back button closed the form.
        assertTrue(form.isFinishing());
    }

    /** Rule: qylx "0" opens the form, any other value the protocol page, an empty or missing one only toasts. */
    @Test
    public void signTypeChoosesTheScreen() {
        SignedHistoryActivity history = history();
        ListView list = (ListView) history.findViewById(R.id.list_history);
        // The item behind row 2 is changed in place with setQylx, so each click below sees the new
        // type.
        SignedRecord.ListBean record = (SignedRecord.ListBean) list.getItemAtPosition(2);
        // A blank " " is treated like null: neither opens a screen. Only "0" leads to the form.
        String[] types = {"2", " ", null, "0"};
        String[] opened = {SimpleWebView.class.getName(), null, null, ResidentSignFormActivity_.class.getName()};
        for (int i = 0; i < types.length; i++) {
            record.setQylx(types[i]);
            // Resets the toast record so the toast checked belongs to this click alone.
            ShadowToast.reset();
            Intent next = click(history, list, 2);
            // types[i] is the failure message, naming the type under test. A null intent from
            // click() means no screen opened.
            assertEquals(types[i], opened[i], next == null ? null : next.getComponent().getClassName());
            // A toast is expected only when nothing opened; when a screen opened, the latest toast
            // must be null.
            assertEquals(types[i], next == null ? "签约类型为空" : null, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Rule: sex "1" or empty gets the boy placeholder, any other sex the girl one. */
    @Test
    public void avatarPlaceholderFollowsSex() throws Exception {
        // The Q003 resident from the default backend gets the girl placeholder.
        assertEquals(R.drawable.alarm_avatar_girl, resId(form("Q003"), R.id.iv_avatar));

        // A one-element array lets the handler lambda see the later write to sex[0]; a reassigned
        // local could not be captured.
        final String[] sex = {""};
        // Port 0 lets the OS pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            // Every image field is empty and only sex varies between the two requests.
            byte[] body = ("{\"statusCode\":1,\"message\":\"\",\"data\":{\"residentName\":\"王五\",\"sex\":\""
                    + sex[0] + "\",\"avatar\":\"\",\"idCardPhoto\":\"\",\"protocolPhoto\":\"\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length passed is the UTF-8 byte count, which for the Chinese name is larger than
            // the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Points the app at this server for both forms below; tearDown clears the property.
            System.setProperty("ihealth.host", "http://localhost:" + server.getAddress().getPort() + "/");
            // sex "" gives the boy placeholder. The second form, after sex becomes "0", gives the
            // girl one.
            assertEquals(R.drawable.alarm_avatar_boy, resId(form("Q009"), R.id.iv_avatar));
            sex[0] = "0";
            assertEquals(R.drawable.alarm_avatar_girl, resId(form("Q009"), R.id.iv_avatar));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private static SignedHistoryActivity history() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignedHistoryActivity_.class)
                .putExtra("residentID", "R001").putExtra("sfimg", "S.png")
                .putExtra("signID", "Q001").putExtra("yszid", "T001");
        SignedHistoryActivity history = Robolectric.buildActivity(SignedHistoryActivity_.class, intent).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.list_history);
        // The rows have arrived once the count reaches 3.
        Backend.await(() -> list.getCount() == 3);
        return history;
    }

    private static ResidentSignFormActivity form(String qyid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResidentSignFormActivity_.class)
                .putExtra("residentID", "R001").putExtra("yszid", "T001").putExtra("ysid", "D001")
                .putExtra("qyid", qyid).putExtra("state", "1");
        ResidentSignFormActivity form = Robolectric.buildActivity(ResidentSignFormActivity_.class, intent).setup().get();
        final TextView name = (TextView) form.findViewById(R.id.tv_resident_name);
        // A non-empty name means the resident data has arrived and been shown.
        Backend.await(() -> name.getText().length() > 0);
        return form;
    }

    private static Intent click(SignedHistoryActivity history, ListView list, int position) {
        // The position doubles as the row ID. getNextStartedActivity consumes the intent and gives
        // null when nothing started, which signTypeChoosesTheScreen relies on.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(history).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String extras(Intent intent, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            // The separator goes only between values, and a missing extra appends "null".
            out.append(out.length() == 0 ? "" : "|").append(intent.getStringExtra(key));
        }
        return out.toString();
    }

    private static int resId(android.app.Activity activity, int view) {
        // Robolectric's shadow drawable records the resource ID it was created from, or 0 when it
        // came from no resource.
        return shadowOf(((ImageView) activity.findViewById(view)).getDrawable()).getCreatedFromResId();
    }
}
