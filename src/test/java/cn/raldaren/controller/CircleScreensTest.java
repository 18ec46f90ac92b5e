package cn.raldaren.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.raldaren.Backend;
import cn.raldaren.R;
import cn.raldaren.application.IHealthApplication;
import cn.raldaren.dao.BaseFriendsAdapter;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.model.FriendGroup;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The circle screens against the backend stand-in, and the create form's rules. */
@RunWith(RobolectricTestRunner.class)
public class CircleScreensTest {

    /**
     * Circle JSON passed as the friendGroup extra. Its id 1, name and description match what the
     * chat test expects from the server for circle 1, so screens built from it and from the server
     * agree.
     */
    private static final String C1 = "{\"id\":1,\"name\":\"健步走 俱乐部\",\"description\":\"每天一万步\","
            + "\"notice\":\"周六早上公园集合\",\"photoPath\":\"c1.png\",\"isMy\":true}";
    /**
     * PNG bytes that write() puts on disk as the picked and cropped images; the uploaded avatar
     * fetched back must equal them exactly.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjd"
            + "AAAAD0lEQVR4nGP4z8DA0PAfAAgAAn+cRUBOAAAAAElFTkSuQmCC");

    private IHealthApplication app;

    @Before
    public void setUp() {
        app = (IHealthApplication) RuntimeEnvironment.getApplication();
        // A fresh server per test means circles created in one test never affect another's search
        // counts or ids.
        Backend.start(app);
    }

    /** The manifest's rong:// filter reaches ConversationActivity; the title shows, back closes. */
    @Test
    public void conversationOpensFromRongUri() {
        // The title query parameter is percent-encoded UTF-8, and the screen must decode it before
        // showing it, as the title assertion below requires.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://cn.raldaren/conversation/group?targetId=1&title=%E5%81%A5%E6%AD%A5%E8%B5%B0"));
        // Resolving through the package manager tests the manifest's intent filter itself, not
        // just the activity class.
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ConversationActivity.class.getName(), found.activityInfo.name);
        // setClassName makes the intent explicit for the resolved activity while it keeps the rong
        // data URI the screen parses.
        ConversationActivity a = build(ConversationActivity.class, intent.setClassName(app, found.activityInfo.name));
        assertEquals("健步走", text(a, R.id.conversation_title_bar_title));
        back(a);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            intent.setData(Uri.parse("rong://cn.raldaren/conversation/private?targetId=2&title=lisi"));
            assertEquals("lisi", text(build(ConversationActivity.class, intent), R.id.conversation_title_bar_title));
        } finally {
            // Restored in finally so a failed assertion cannot leave the Turkish locale in force
            // for later tests in the same JVM.
            Locale.setDefault(locale);
        }
    }

    /** The chat connects the IM, swaps the known name for the server's, opens 详情 and 排行榜, closes on 2014/2006. */
    @Test
    public void circleChatShowsServerNameAndOpensDetailAndRank() {
        // Only an id and an outdated name are passed. The screen shows this name first and
        // replaces it once the server's circle arrives.
        Intent intent = new Intent(app, CircleGroupConversationActivity.class)
                .putExtra("friendGroup", "{\"id\":1,\"name\":\"旧名\"}");
        ActivityController<CircleGroupConversationActivity> c =
                Robolectric.buildActivity(CircleGroupConversationActivity.class, intent).create();
        final CircleGroupConversationActivity a = c.get();
        // The IM connection is made during create and logs onSuccess with the stored token under
        // the RongIMUtil tag.
        assertTrue(ShadowLog.getLogsForTag("RongIMUtil").toString().contains("onSuccess " + Backend.TOKEN));
        final List<String> titles = new ArrayList<>();
        ((TextView) a.findViewById(R.id.quanzichat_title)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                titles.add(s.toString());
            }
        });
        // Completes the lifecycle; from here the screen sets the known name and then asks the
        // server for the circle.
        c.start().postCreate(null).resume().visible();
        // Waits for exactly two title changes; the order asserted next proves the local name is
        // shown before the server's reply replaces it.
        Backend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles.size() == 2;
            }
        });
        assertEquals(Arrays.asList("旧名", "健步走 俱乐部"), titles);
        // The detail intent carries the server's circle, which is why a description appears even
        // though the extra had none.
        a.findViewById(R.id.qzxq).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(FriendCircleDetaiActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals("每天一万步", group(detail).getDescription());
        a.findViewById(R.id.qzphb).performClick();
        // The rank screen gets the circle id as a long extra, read back with a default of 0 so a
        // missing extra fails the check.
        Intent rank = shadowOf(a).getNextStartedActivity();
        assertEquals(FriendCircleRankActivity_.class.getName(), rank.getComponent().getClassName());
        assertEquals(1L, rank.getLongExtra("groupId", 0));
        // RESULT_OK leaves the chat open; only the codes 2006 here and 2014 below close it.
        shadowOf(a).receiveResult(rank, Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(rank, 2006, null);
        assertTrue(a.isFinishing());
        // A second screen is needed because the first is already finishing; onActivityResult is
        // called directly with request 1014 and result 2014.
        CircleGroupConversationActivity b = build(CircleGroupConversationActivity.class, intent);
        b.onActivityResult(1014, 2014, null);
        assertTrue(b.isFinishing());
    }

    /** Create: the form goes to group/create.do (id -1); 2013 returns the circle, which the server then finds. */
    @Test
    public void createCircleReturnsNewCircle() {
        // Without a friendGroup extra the form runs in create mode with empty fields.
        CreateCircleActivity_ a = build(CreateCircleActivity_.class, new Intent(app, CreateCircleActivity_.class));
        FriendGroup g = submit(a, "太极 晨练", "每天打拳", "七点");
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // A new circle must get an id above 3, the ids the test expects to be seeded, and must be
        // marked as the user's own.
        assertTrue(g.getId() > 3 && g.isIsMy());
        assertEquals("每天打拳", g.getDescription());
        Backend.Result found = new Backend.Result();
        // Searching one word of the new name proves the circle reached the server; the first hit
        // must carry the returned id.
        app.getCircleService(a).trySearchCircle("太极", found);
        assertEquals(g.getId(), JSON.parseArray(found.data(), FriendGroup.class).get(0).getId());
    }

    /** Edit: prefilled form, avatar through the sheet (gallery then crop) uploaded with group/update.do. */
    @Test
    public void editCircleUploadsCroppedAvatar() throws Exception {
        // Passing C1 switches the form to edit mode and prefills its fields from the JSON.
        CreateCircleActivity_ a = build(CreateCircleActivity_.class,
                new Intent(app, CreateCircleActivity_.class).putExtra("friendGroup", C1));
        assertEquals("健步走 俱乐部", text(a, R.id.circle_name_view));
        assertEquals("周六早上公园集合", text(a, R.id.circle_notice_view));
        // Choosing the camera needs external storage. With none reported here, the form shows a
        // toast instead of starting a camera, and the sheet closes.
        Dialog sheet = sheet(a, R.id.actionsheet_avatar_photo);
        assertEquals("没有sd卡", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
        sheet(a, R.id.actionsheet_avatar_local);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A real file is needed because the crop request points at the picked URI and the cropped
        // output is what gets uploaded.
        File picked = write(new File(app.getCacheDir(), "picked.png"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The picker result makes the form start a chooser that wraps the crop request; the crop's
        // EXTRA_OUTPUT names the file the cropper would write.
        Intent crop = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        // Playing the cropper's part: the PNG is written at the output path so the form finds a
        // cropped image when the chooser returns.
        File cropped = write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result data is empty; the form must read the image from its own output path, not
        // from the returned intent.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        try {
            FriendGroup g = submit(a, "健步走 新名", "每天一万步", "");
            assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
            // Editing keeps id 1; only the name changes, and the empty notice is accepted.
            assertEquals(1, g.getId());
            assertEquals("健步走 新名", g.getName());
            // Fetches the stored avatar from the server's upload path using the returned
            // photoPath; equal bytes prove the cropped file was uploaded unchanged.
            assertArrayEquals(PNG, get(IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/" + g.getPhotoPath()));
        } finally {
            // Deleted even on failure so no later run finds a leftover cropped image at the form's
            // output path.
            cropped.delete();
        }
    }

    /** Keyword search fills BaseFriendsAdapter rows; a row opens the detail; 创建's 2013 circle is listed. */
    @Test
    public void searchListsOpensAndAddsCreatedCircle() {
        SearchCircleActivity a = build(SearchCircleActivity.class, new Intent(app, SearchCircleActivity.class));
        ((EditText) a.findViewById(R.id.search_circle_keyword)).setText("俱乐部");
        a.findViewById(R.id.search_circle_button).performClick();
        final ListView list = (ListView) a.findViewById(R.id.search_circle_list);
        // The search reply arrives through the main Looper, so the count is polled until the
        // single match is listed.
        Backend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        assertTrue(list.getAdapter() instanceof BaseFriendsAdapter);
        assertEquals("健步走 俱乐部", row(list, 0));
        // Position 0 is the matched circle, and the detail intent must carry its id 1.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(FriendCircleDetaiActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, group(detail).getId());
        a.findViewById(R.id.search_circle_create).performClick();
        // The form is started for a result, so its 2013 reply is fed back with the form's own
        // result intent.
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        CreateCircleActivity_ c = build(CreateCircleActivity_.class, create);
        submit(c, "游泳 俱乐部", "周末游泳", "");
        shadowOf(a).receiveResult(create, 2013, shadowOf(c).getResultIntent());
        // The created circle is appended without a new search: the count goes from 1 to 2 and the
        // new row is second.
        assertEquals(2, list.getCount());
        assertEquals("游泳 俱乐部", row(list, 1));
    }

    /** The detail shows the extra; 编辑 opens the form with it and the 2013 circle is shown. */
    @Test
    public void detailShowsCircleAndEditedOne() {
        FriendCircleDetaiActivity_ a = build(FriendCircleDetaiActivity_.class,
                new Intent(app, FriendCircleDetaiActivity_.class).putExtra("friendGroup", C1));
        assertEquals("健步走 俱乐部", text(a, R.id.circle_detail_name));
        assertEquals("每天一万步", text(a, R.id.circle_detail_description));
        assertEquals("周六早上公园集合", text(a, R.id.circle_detail_notice));
        a.findViewById(R.id.circle_detail_edit).performClick();
        // The edit form is started for a result, and the intent it gets must target the form
        // class.
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CreateCircleActivity_.class.getName(), edit.getComponent().getClassName());
        CreateCircleActivity_ c = build(CreateCircleActivity_.class, edit);
        submit(c, "健步走 俱乐部", "每天两万步", "改到周日");
        // Result 2013 makes the detail refresh its texts from the returned circle in place,
        // without reloading.
        shadowOf(a).receiveResult(edit, 2013, shadowOf(c).getResultIntent());
        assertEquals("每天两万步", text(a, R.id.circle_detail_description));
        assertEquals("改到周日", text(a, R.id.circle_detail_notice));
    }

    /** The rank screen opens with a groupId; back closes it. */
    @Test
    public void rankOpensWithGroupIdAndBackCloses() {
        FriendCircleRankActivity_ a = build(FriendCircleRankActivity_.class,
                new Intent(app, FriendCircleRankActivity_.class).putExtra("groupId", 3L));
        // The long extra lands in the activity's groupId field, read directly here.
        assertEquals(3L, a.groupId);
        back(a);
    }

    /** Create form rules: an empty name, then an empty description, each prompts and nothing is sent. */
    @Test
    public void emptyNameOrDescriptionPromptsAndSendsNothing() {
        CreateCircleActivity_ a = build(CreateCircleActivity_.class, new Intent(app, CreateCircleActivity_.class));
        ((EditText) a.findViewById(R.id.circle_description_view)).setText("有描述");
        // The name is empty and the description is filled, so only the name check can fail on this
        // tap.
        a.findViewById(R.id.create_circle_layout).performClick();
        assertEquals("健康圈名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.circle_name_view)).setText("空描述圈");
        ((EditText) a.findViewById(R.id.circle_description_view)).setText("  ");
        a.findViewById(R.id.create_circle_layout).performClick();
        assertEquals("健康圈描述不能为空", ShadowToast.getTextOfLatestToast());
        // No dialog was shown and the screen stayed open, so neither tap went past validation.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
        Backend.Result found = new Backend.Result();
        // The server has no circle of that name, which confirms that neither tap created anything.
        app.getCircleService(a).trySearchCircle("空描述圈", found);
        assertEquals("[]", found.data());
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // when returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the avatar sheet through showAvatarDialog and taps one of its buttons. */
    private static Dialog sheet(Activity a, int button) {
        // Tapping the avatar opens the sheet, which becomes the latest dialog, and the button is
        // looked up inside it.
        a.findViewById(R.id.circle_avatar).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(button).performClick();
        return sheet;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position) {
        // The row view is built straight from the adapter, so position is an adapter position, and
        // message_title holds the circle name.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.message_title)).getText().toString();
    }

    private static FriendGroup group(Intent intent) {
        // fastjson turns the friendGroup extra's JSON into the model; a missing extra yields null.
        return JSON.parseObject(intent.getStringExtra("friendGroup"), FriendGroup.class);
    }

    /** Taps the title bar's back (its first child) and checks the screen closes. */
    private static void back(Activity a) {
        // The first child of content is the layout root, its first child the title bar, and the
        // bar's first child the back button; reordering that layout breaks this path.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }

    /** Fills the form, taps 完成 and returns the circle the 2013 result carries. */
    private static FriendGroup submit(final Activity a, String name, String description, String notice) {
        ((EditText) a.findViewById(R.id.circle_name_view)).setText(name);
        ((EditText) a.findViewById(R.id.circle_description_view)).setText(description);
        ((EditText) a.findViewById(R.id.circle_notice_view)).setText(notice);
        // create_circle_layout is the form's submit button.
        a.findViewById(R.id.create_circle_layout).performClick();
        // Saving is asynchronous; the form finishes only once the server has replied.
        Backend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        // 2013 is the code the form returns for a saved circle, with the circle JSON in its result
        // intent.
        assertEquals(2013, shadowOf(a).getResultCode());
        return group(shadowOf(a).getResultIntent());
    }

    private static File write(File file) throws Exception {
        // Overwrites any existing file, so reused paths always hold exactly the PNG bytes.
        FileOutputStream out = new FileOutputStream(file);
        out.write(PNG);
        out.close();
        return file;
    }

    private static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops when read returns -1 at end of stream, and also on a zero-length read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
