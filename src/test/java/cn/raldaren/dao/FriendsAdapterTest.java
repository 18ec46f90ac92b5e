/*
 * Checks the circle list adapters against the running Backend. FriendsAdapter is tested for rows,
 * headers and its section index, and BaseFriendsAdapter for the unread badge. Groups come either
 * from the circle service's list response, parsed with fastjson, or from group(), which fills in
 * only an id, a name and the isMy flag. receive() feeds RongIM group messages so that unread
 * counts exist before an adapter renders its rows. One FrameLayout serves as the parent for every
 * view the adapters inflate.
 */
package cn.raldaren.dao;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.raldaren.Backend;
import cn.raldaren.R;
import cn.raldaren.application.IHealthApplication;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.model.FriendGroup;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The circle list adapters, their unread badge and their sections. */
@RunWith(RobolectricTestRunner.class)
public class FriendsAdapterTest {

    private IHealthApplication app;
    private FrameLayout parent;

    @Before
    public void setUp() {
        app = (IHealthApplication) RuntimeEnvironment.getApplication();
        Backend.start(app);
        // Used only as the inflation parent; no view is attached to it.
        parent = new FrameLayout(app);
    }

    /** The server's list (mine first) shows as rows with avatar URL, name, description, and two headers. */
    @Test
    public void serverListShowsRowsHeadersAndSections() {
        Backend.Result list = new Backend.Result();
        // The service reports into the Result handler, and data() gives the response body as a
        // JSON array.
        app.getCircleService(app).tryFetchFriendGroupList(list);
        List<FriendGroup> groups = JSON.parseArray(list.data(), FriendGroup.class);
        FriendsAdapter adapter = new FriendsAdapter(app, groups, app.getImageLoaderManager());
        // Three groups: rows 0 and 1 fall under the first header, row 2 under the second.
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(0, null, parent);
        assertEquals("健步走 俱乐部", text(row, R.id.message_title));
        assertEquals("每天一万步", text(row, R.id.message_description));
        String loading = ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.friend_circle_iv));
        // Only the prefix is compared, because the loading URI carries more text after the
        // underscore.
        assertTrue(loading, loading.startsWith(IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/c1.png_"));
        assertEquals("控糖 交流圈", text(adapter.getView(2, null, parent), R.id.message_title));
        assertEquals("我的健康圈", text(adapter.getHeaderView(1, null, parent), R.id.group_name));
        assertEquals("推荐的健康圈", text(adapter.getHeaderView(2, null, parent), R.id.group_name));
        // Header ID 0 marks my circles and 1 the recommended ones. Position 1 is still mine, while
        // position 2 is the first other circle.
        assertEquals(0, adapter.getHeaderId(1));
        assertEquals(1, adapter.getHeaderId(2));
        assertArrayEquals(new Object[]{'M', 'C'}, adapter.getSections());
        // Section 1 ('C') starts at position 2, the first circle that is not mine.
        assertEquals(2, adapter.getPositionForSection(1));
    }

    /** Rule: the badge is hidden below 1, shows 1 to 99 as is and 99+ above; never for others' circles. */
    @Test
    public void unreadBadgeHiddenNumberOr99Plus() {
        // Unread counts 0, 99, 100 and 5 for groups 901 to 904, the last of which is not the
        // user's.
        receive("901", 0);
        receive("902", 99);
        receive("903", 100);
        receive("904", 5);
        BaseFriendsAdapter adapter = new BaseFriendsAdapter(app,
                Arrays.asList(group(901, true), group(902, true), group(903, true), group(904, false)),
                app.getImageLoaderManager());
        // Position 2 is group 903 with 100 unread, which is above 99, so it shows "99+".
        TextView badge = badge(adapter, 2, null);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("99+", badge.getText().toString());
        // The previous row is passed as convertView to check that a recycled view has its text and
        // visibility reset.
        badge = badge(adapter, 1, (View) badge.getParent());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("99", badge.getText().toString());
        // Group 901 has 0 unread, so the badge is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge(adapter, 0, (View) badge.getParent()).getVisibility());
        // Group 904 has 5 unread but is not the user's, so no badge shows.
        assertEquals(View.INVISIBLE, badge(adapter, 3, null).getVisibility());
        // One more message makes 901 show "1", which shows the count is read when getView runs.
        receive("901", 1);
        assertEquals("1", badge(adapter, 0, null).getText().toString());
    }

    /** Rule: sections [0, 2] for [my, my, other, other], clamped; an empty list maps to 0. */
    @Test
    public void sectionMapping() {
        FriendsAdapter adapter = new FriendsAdapter(app,
                Arrays.asList(group(1, true), group(2, true), group(3, false), group(4, false)),
                app.getImageLoaderManager());
        int[] positions = new int[5];
        int[] sections = new int[4];
        for (int i = 0; i < 5; i++) {
            // i - 1 probes sections -1 through 3, outside the valid 0..1 on both sides. Low values
            // clamp to position 0 and high ones to 2.
            positions[i] = adapter.getPositionForSection(i - 1);
        }
        for (int i = 0; i < 4; i++) {
            sections[i] = adapter.getSectionForPosition(i);
        }
        assertArrayEquals(new int[]{0, 0, 2, 2, 2}, positions);
        // Positions 0 and 1 (mine) map to section 0, and positions 2 and 3 to section 1.
        assertArrayEquals(new int[]{0, 0, 1, 1}, sections);
        assertArrayEquals(new Object[]{'M', 'C'}, adapter.getSections());
        FriendsAdapter empty = new FriendsAdapter(app, new ArrayList<FriendGroup>(), app.getImageLoaderManager());
        // With no groups, any section maps to position 0 and there are no section letters.
        assertEquals(0, empty.getPositionForSection(2));
        assertEquals(0, empty.getSections().length);
    }

    private static void receive(String targetId, int messages) {
        for (int i = 0; i < messages; i++) {
            // Each call counts one GROUP message for targetId, which is the group's id written as
            // a string.
            RongIM.getInstance().onMessageReceived(Conversation.ConversationType.GROUP, targetId);
        }
    }

    private TextView badge(BaseFriendsAdapter adapter, int position, View convertView) {
        return (TextView) adapter.getView(position, convertView, parent).findViewById(R.id.number_of_unread_message);
    }

    private static FriendGroup group(long id, boolean isMy) {
        FriendGroup group = new FriendGroup();
        group.setId(id);
        group.setName("圈" + id);
        group.setIsMy(isMy);
        return group;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
