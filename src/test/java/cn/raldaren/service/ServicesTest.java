/*
 * Exercises each service the app builds (circles, users, persons, hospital records, news, images)
 * with real HTTP calls to the backend started by Backend.start, then checks the failure rules.
 * Every service method takes a ResponseHandler. A Backend.Result is passed as that handler, and
 * ok(), obj() and err() send one call and read its data, parsed object or error. runAll() sends a
 * batch, then waits once with Backend.await until every Result is done. The failure tests point
 * the app at another address through the ihealth.host property; tearDown clears it and stops the
 * bad server. Calls inside a test change backend state, so later asserts depend on the order of
 * earlier calls.
 */
package cn.raldaren.service;

import android.widget.ImageView;

import cn.raldaren.Backend;
import cn.raldaren.Backend.Result;
import cn.raldaren.R;
import cn.raldaren.application.IHealthApplication;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.model.DeviceName;
import cn.raldaren.model.HospitalRecord;
import cn.raldaren.model.ResidentSignFromData;
import cn.raldaren.model.SignedRecord;
import cn.raldaren.stubserver.BackendServer;
import cn.raldaren.util.PreferenceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The services as the app makes them, against the backend stand-in; then the rules. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * ID is the resident ID number most user calls take; T is the backend token passed where a
     * method asks for one.
     */
    private static final String ID = "110101198001010011", T = Backend.TOKEN;

    private IHealthApplication app;
    private CircleService circle;
    private UserService user;
    private PersonService person;
    private HealthRecordService records;
    private HealthyNewsService news;
    /**
     * Set only by malformedBodyPromptsAndReportsZero, so tearDown stops it only when it exists.
     */
    private HttpServer bad;

    /**
     * Lets lambdas and method references over any service method be run the same way, with send()
     * supplying the handler.
     */
    interface Call {
        void run(ResponseHandler handler);
    }

    @Before
    public void setUp() {
        app = (IHealthApplication) RuntimeEnvironment.getApplication();
        Backend.start(app);
        circle = app.getCircleService(app);
        user = app.getUserService(app);
        // person, records and news are constructed directly, while circle and user come from the
        // application's getters.
        person = new PersonService(app);
        records = new HealthRecordService(app);
        news = new HealthyNewsService(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("ihealth.host");
        if (bad != null) {
            bad.stop(0);
        }
    }

    /** The placeholder shows at once; the memory cache then holds the shown image. */
    @Test
    public void imagesShowPlaceholderAndLookUpCache() {
        ImageLoaderService images = app.getImageLoaderManager();
        ImageView view = new ImageView(app);
        String url = IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/u1.png";
        images.displayImage(url, view, images.defaultDisplayImageOptionsBuilder(R.drawable.avatar), null);
        assertEquals(R.drawable.avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
        // A URI that was never loaded finds nothing in the cache.
        assertNull(images.loadImageWithUri("unknown"));
        // The shown URL is in the memory cache once loading completes.
        Backend.await(() -> images.loadImageWithUri(url) != null);
    }

    /** List (mine first), join, quit, search, create/update with served avatar, infos. */
    @Test
    public void friendCircles() throws Exception {
        // Method references that take only the handler fit Call directly.
        String list = ok(circle::tryFetchFriendGroupList);
        // Mine first: ids 1 and 3 are the user's, and 2 is not.
        assertEquals("[1, 3, 2][true, true, false]", col(list, "id") + col(list, "isMy"));
        assertEquals("true", obj(h -> circle.tryAddFriendCircle(2, h)).getString("isMy"));
        assertEquals("已退出健康圈", ok(h -> person.tryQuitGroup(1, h)));
        list = ok(person::tryFetchFriendGroupList);
        // After quitting 1 and joining 2, circles 2 and 3 are mine and 1 is not. Fetching through
        // person shows it sees the same state as circle.
        assertEquals("[2, 3, 1][true, true, false]", col(list, "id") + col(list, "isMy"));
        assertEquals("true", obj(h -> person.tryAddFriendCircle(1, h)).getString("isMy"));

        File avatar = file("a.png", "first"), other = file("b.jpg", "second");
        // An id of -1 creates a new circle; passing its real id below updates that circle instead.
        JSONObject made = obj(h -> circle.tryCreateCircle(-1, "太极 俱乐部", "打拳", "每早", avatar, h));
        long id = made.getLongValue("id");
        // The uploaded bytes are served back under upload/avatar/ at the returned photoPath.
        assertEquals("first", fetch(made.getString("photoPath")));
        // Both circles whose names contain the query are returned.
        assertEquals("[健步走 俱乐部, 太极 俱乐部]", col(ok(h -> circle.trySearchCircle("俱乐部", h)), "name"));
        // The update replaces the avatar file, and the second file's bytes are now served.
        JSONObject edited = obj(h -> circle.tryCreateCircle(id, "太极 拳社", "打拳", "每晚", other, h));
        assertEquals("second", fetch(edited.getString("photoPath")));
        String gid = String.valueOf(id);
        JSONObject group = obj(h -> circle.tryFetchFriendGroupInfo(gid, h)).getJSONObject("group");
        assertEquals("太极 拳社 每晚 true", group.getString("name") + " " + group.getString("notice") + " " + group.get("isMy"));
        assertEquals("李四", obj(h -> circle.tyeGetUserInfoByUid("2", h)).getString("userName"));
        // Group info by gid returns the same photoPath that the edit produced.
        assertEquals(edited.get("photoPath"), obj(h -> circle.tyeGetGroupInfoByGid(gid, h)).get("photoPath"));
    }

    /** Register, reset only with the issued code, check code, change mobile. */
    @Test
    public void account() throws Exception {
        String phone = "13900000009", card = "110101199001010033";
        // The reply is the phone number with its middle four digits starred.
        assertEquals("139****0009", ok(h -> person.sendAuthCodeByUsername(phone, h)));
        // The code is taken from the backend's record of the last SMS sent to this phone.
        String code = sms(phone);
        assertEquals("wangwu", obj(h -> person.tryRegister("wangwu", "pw", phone, code, card, h)).getString("username"));
        // Asking by username sends a fresh code to the phone registered above.
        ok(h -> person.sendAuthCodeByUsername("wangwu", h));
        // wrong is chosen to differ from the issued code, so the rejection cannot pass by
        // coincidence.
        String issued = sms(phone), wrong = "000000".equals(issued) ? "111111" : "000000";
        assertEquals("验证码错误", err(h -> person.resetPassword("wangwu", wrong, h)));
        assertEquals("1", ok(h -> person.resetPassword("wangwu", issued, h)));
        // Looking up by the registered ID card number returns the same masked phone.
        assertEquals("139****0009", ok(h -> person.tryFeychCheckCode(card, h)));
        assertEquals("验证码已发送至138****0001", ok(h -> person.tryChangeMobile(ID, h)));
    }

    /** Info, avatar, company, ID number, device come back into saveUserInfo's keys. */
    @Test
    public void profileAndDevices() throws Exception {
        File avatar = file("me.png", "face");
        // trySaveInfo takes a raw JSON string and returns empty data.
        assertEquals("", ok(h -> person.trySaveInfo("{\"realName\":\"张小三\",\"wristBandVersion\":\"3\"}", h)));
        String path = ok(h -> person.postUserAvatar(avatar, h));
        assertEquals("请选择头像", err(h -> person.postUserAvatar(new File("missing.png"), h)));
        // The returned avatar path is relative to the base URL without mobileapi.
        assertEquals("face", read(IHealthClient.getBaseUrlWithoutMobileapi() + path));
        assertEquals("{\"enterpriseName\":\"安康科技有限公司\"}", ok(h -> person.bindCompanyNum("C001", "E1001", h)));
        assertEquals("绑定成功", ok(h -> person.bindIDNO("110101197001010015", h)));
        assertEquals("{\"weighingScaleId\":\"WS-9\"}", ok(h -> person.bindDevice(DeviceName.WEIGHING_SCALE, "WS-9", h)));
        assertEquals("上传成功", ok(h -> person.tryUpLoadWeightData(70.5, h)));
        // The preference keys read below are checked after this call, which returns the full info
        // string.
        String info = ok(person::tryGetPersonInfo);
        List<String> stored = new ArrayList<>();
        for (String key : new String[]{"personalInfo", "sansui_id", "weight_id", "blood_pressure_id", "enterprise_name",
                "idNo", "wrist_version", "avatar_url", "id"}) {
            stored.add(PreferenceUtils.getStringValueInPreferences(app, key));
        }
        // personalInfo holds the whole response. The other keys hold single fields, such as
        // wrist_version "3" from the saved wristBandVersion and avatar_url from the uploaded path.
        assertEquals(Arrays.asList(info, "WB-0001", "WS-9", "", "安康科技有限公司", "110101197001010015", "3", path, "1"), stored);
        // saveUserInfo can be called directly with a null handler, and it overwrites the stored
        // id.
        person.saveUserInfo("{\"id\":2,\"username\":\"lisi\"}", null);
        assertEquals("2", PreferenceUtils.getStringValueInPreferences(app, "id"));
        // latestWeight reflects the 70.5 uploaded above.
        assertEquals("70.5", obj(h -> person.tyeGetPersonHealthyManageInfoByUserId(1, h)).getString("latestWeight"));
        JSONObject report = obj(h -> person.tyeGetPersonHealthyReportByUserId(1, h));
        assertEquals("3 2", report.get("weightCount") + " " + report.get("hospitalRecordCount"));
    }

    /** A family created, renamed, listed, joined by invitation, reminded, left. */
    @Test
    public void family() {
        // Creating a family returns it with its new id.
        long id = obj(h -> person.createFamilyGroup("李家", h)).getLongValue("id");
        assertEquals("", ok(h -> person.updateFamilyGroup(id, "李氏", h)));
        // The renamed family is listed after 张家, which was already there.
        assertEquals("[张家, 李氏]", col(ok(person::tryFetchFamilyGroupList), "name"));
        assertEquals("李四", obj(h -> person.tryInviteFamily(id, "110101198502020022", h)).getString("realName"));
        // Sends a reminder to user 2; the test's last step checks it.
        assertEquals("", ok(h -> person.tryMindFamilyUser("2", "按时吃药", "0", h)));
        assertEquals("[张三, 李四]", col(ok(h -> person.tryFetchFamilyListByFamilyId(id, h)), "realName"));
        assertEquals("[李四]", col(ok(person::tryGetFamilyPersons), "realName"));
        String all = ok(person::tryFetchAllFamilyPersonList);
        // The second family, 李氏, now has two members after the invitation.
        assertEquals("[张家, 李氏] 2", col(all, "name") + " " + JSON.parseArray(all).getJSONObject(1).getJSONArray("members").size());
        assertEquals("", ok(h -> person.quitFamilyGroup(id, h)));
        assertEquals("[张家]", col(ok(person::tryFetchFamilyGroupList), "name"));
        // Switching the stored token to another user's shows that user's main index, whose
        // messages include the reminder sent above.
        PreferenceUtils.modifyStringValueInPreferences(app, "token", "token-lisi");
        assertEquals("[按时吃药]", col(obj(user::tryGetMainIndexDataFromPersonalServer).get("messages"), "message"));
    }

    /** Records added, updated, paged, given images, read, deleted; check-ups paged. */
    @Test
    public void hospitalRecords() throws Exception {
        HospitalRecord record = new HospitalRecord();
        record.setHospitalName("市人民医院");
        record.setDiagnosis("结膜炎");
        record.setVisitDate("2016-06-01");
        // true adds a new record; false, used below after setting an id, updates it.
        assertEquals("", ok(h -> records.tryUpdateHospitalRecord(record, true, h)));
        // Extra arguments are key/value pairs for paging. Offset 0 with limit 2 gives the first
        // two of three records, the new one first.
        String first = ok(h -> records.tryGetHospitalRecordList(h, "start", 0, "limit", 2));
        assertEquals("[市人民医院, 市中医院]", col(first, "hospitalName"));
        assertEquals("[市第一医院]", col(ok(h -> records.tryGetHospitalRecordList(h, "start", 2, "limit", 2)), "hospitalName"));
        // The first row is the record just added, so its id is the one to update.
        record.setId(JSON.parseArray(first).getJSONObject(0).getLongValue("id"));
        record.setDiagnosis("过敏性结膜炎");
        assertEquals("", ok(h -> records.tryUpdateHospitalRecord(record, false, h)));
        File image = file("r.png", "scan");
        // Attaches one image under the key "img" to the record.
        assertEquals("", ok(h -> records.postHospitalRecordImages(Collections.<Object, File>singletonMap("img", image), record.getId(), h)));
        String id = String.valueOf(record.getId());
        JSONObject detail = obj(h -> records.tryGetHospitalRecord(id, h));
        assertEquals("过敏性结膜炎", detail.getString("diagnosis"));
        assertEquals("scan", read(detail.getJSONArray("images").getString(0)));
        assertEquals("", ok(h -> records.tryDeleteHospitalRecord(record.getId(), h)));
        // After deletion, reading the record fails with an error message.
        assertEquals("记录不存在", err(h -> records.tryGetHospitalRecord(id, h)));
        // Check-ups paged one at a time, the later date first.
        assertEquals("[2016-01-15]", col(ok(h -> records.tryGetCheckUps(0, 1, h)), "date"));
        assertEquals("[2015-11-20]", col(ok(h -> records.tryGetCheckUps(1, 1, h)), "date"));
    }

    /** News and the resident's healthy news data, page by page. */
    @Test
    public void healthNews() {
        // Offset 0 with size 2 gives two titles, and offset 2 with size 2 gives the single
        // remaining one.
        assertEquals("[春季养生要点, 每天喝多少水]", col(ok(h -> news.tryGetHealthyNewsBySize(0, 0, 2, h)), "title"));
        assertEquals("[糖尿病饮食]", col(ok(h -> news.tryGetHealthyNewsBySize(0, 2, 2, h)), "title"));
        // Size 1 at 0 and at 1 returns different items.
        assertEquals("[社区义诊通知]", col(ok(h -> user.tryGetHealthyNewsData(ID, 0, 1, h)), "title"));
        assertEquals("[随访提醒]", col(ok(h -> user.tryGetHealthyNewsData(ID, 1, 1, h)), "title"));
    }

    /** Both main indexes, evaluations, intervention, healthy tree, service packs, signing. */
    @Test
    public void residentAndDoctorData() {
        assertEquals("张三", obj(user::tryGetMainIndexDataFromPersonalServer).getString("realName"));
        assertEquals("R001", obj(h -> user.getMainIndexDataFromDoctorServer(ID, h)).getString("residentID"));
        // An empty last argument lists evaluations 3 and 2; "2" narrows the list to evaluation 1.
        assertEquals("[3, 2]", col(ok(h -> user.tryGetDoctorEvaluationList(T, ID, "2", "", h)), "id"));
        assertEquals("[1]", col(ok(h -> user.tryGetDoctorEvaluationList(T, ID, "2", "2", h)), "id"));
        ok(h -> user.tryUpdateEvaluate(T, "3", "4", "很好", h));
        // After evaluation 3 is updated to score 4, the list reads scores 4 and 5 in the same
        // order as before.
        assertEquals("[4, 5]", col(ok(h -> user.tryGetDoctorEvaluationList(T, ID, "2", "", h)), "score"));
        assertEquals("[运动干预]", col(ok(h -> user.tryGetHealthInterveneInfoByIdNum(T, ID, h)), "title"));
        assertEquals("[1, 2, 0]", col(ok(h -> user.tryGetHealthyTreeCountList(T, ID, h)), "count"));
        assertEquals("[2016-05-06, 2016-03-10]", col(ok(h -> user.tryGetHealthyTreeDetailList(T, ID, "2", h)), "date"));
        assertEquals("[P001, P002]", col(ok(h -> user.tryGetServicePackList("R001", h)), "packageID"));
        assertEquals("[P002]", col(ok(h -> user.tryGetServicePackCompleteList("R001", h)), "packageID"));
        assertEquals("高血压服务包", obj(h -> user.tryGetServicePackDetailList("P001", "R001", "T001", "G001", h)).getString("name"));
        assertEquals("{\"count\":2}", ok(h -> user.tryGetLyTsCount(T, ID, h)));
        // Parsed into SignedRecord to check the model mapping; the first record is Q002, as on the
        // history screen.
        SignedRecord signed = JSON.parseObject(ok(h -> user.tryGetSignRecord(T, "R001", h)), SignedRecord.class);
        assertEquals("2 Q002", signed.getList().size() + " " + signed.getList().get(0).getQyxyid());
        assertEquals("张三", JSON.parseObject(ok(h -> user.tryGetResidentSignFrom(T, "Q001", h)), ResidentSignFromData.class).getResidentName());
    }

    /** Rule: a refusal passes the server's message in every request; tree details also prompt it. */
    @Test
    public void refusalsPassTheServerMessage() throws Exception {
        // An empty token makes the backend refuse every call.
        PreferenceUtils.modifyStringValueInPreferences(app, "token", "");
        List<Result> results = runAll(refusable(file("x.png", "x")));
        for (int i = 0; i < results.size(); i++) {
            Object failed = results.get(i).failed;
            // Each failure must contain one of these refusal phrases; i and the value name the
            // failing call.
            assertTrue(i + ": " + failed, String.valueOf(failed).matches(".*(失效|不存在|已存在|缺少|未注册|不正确).*"));
        }
        // The latest toast is the login prompt.
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a malformed body shows network_abnormal and reports 0 ("网络请求异常" from the last three). */
    @Test
    public void malformedBodyPromptsAndReportsZero() throws Exception {
        // Answers every request with status 200 and a six-byte "<html>" body, which is not JSON.
        bad = HttpServer.create(new InetSocketAddress(0), 0);
        bad.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        bad.start();
        // failAt returns the number of requests, so each request must show exactly one toast. Most
        // report 0, and the last three report text.
        assertEquals(failAt(bad.getAddress().getPort(), 0, "网络请求异常"), ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.network_abnormal), ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a transport failure reports the fixed text ("请求失败" from the last three), no prompt. */
    @Test
    public void transportFailureReportsFixedText() throws Exception {
        // Opening and then closing a socket leaves a port with nothing listening, so connections
        // are refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        failAt(socket.getLocalPort(), "网络请求异常", "请求失败");
        // Transport failures report only through the handler and show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Every request but postUserAvatar (which ignores the status), refused when logged out. */
    private List<Call> refusable(File f) {
        // The last three entries (count, sign record, sign form) are the ones failAt expects to
        // report text instead of the shared value.
        return Arrays.asList(circle::tryFetchFriendGroupList, h -> circle.tryAddFriendCircle(99, h),
                h -> circle.trySearchCircle("", h), h -> circle.tryCreateCircle(-1, "n", "d", "n", f, h),
                h -> circle.tryFetchFriendGroupInfo("99", h), h -> circle.tyeGetUserInfoByUid("99", h),
                h -> circle.tyeGetGroupInfoByGid("99", h), h -> person.trySaveInfo("{}", h), person::tryGetPersonInfo,
                person::tryGetFamilyPersons, h -> person.tryInviteFamily(1, ID, h), h -> person.tryMindFamilyUser("2", "m", "0", h),
                h -> person.bindCompanyNum("C001", "E1001", h), h -> person.bindIDNO(ID, h),
                h -> person.bindDevice(DeviceName.WRISTBAND, "w", h), person::tryFetchFamilyGroupList,
                h -> person.createFamilyGroup("f", h), h -> person.updateFamilyGroup(1, "f", h),
                h -> person.tryFetchFamilyListByFamilyId(1, h), person::tryFetchAllFamilyPersonList,
                person::tryFetchFriendGroupList, h -> person.tryAddFriendCircle(1, h), h -> person.tryQuitGroup(1, h),
                h -> person.tryUpLoadWeightData(60, h), h -> person.resetPassword("nobody", "1", h),
                h -> person.sendAuthCodeByUsername("nobody", h), h -> person.tryRegister("zhangsan", "p", "1", "1", "9", h),
                h -> person.tryFeychCheckCode("9", h), h -> person.tryChangeMobile(ID, h), h -> person.quitFamilyGroup(1, h),
                h -> person.tyeGetPersonHealthyManageInfoByUserId(1, h), h -> person.tyeGetPersonHealthyReportByUserId(1, h),
                records::tryGetHospitalRecordList, h -> records.tryUpdateHospitalRecord(new HospitalRecord(), true, h),
                h -> records.postHospitalRecordImages(Collections.<Object, File>singletonMap("i", f), 1, h),
                h -> records.tryDeleteHospitalRecord(1, h), h -> records.tryGetCheckUps(0, 1, h), h -> records.tryGetHospitalRecord("1", h),
                h -> news.tryGetHealthyNewsBySize(0, -1, 1, h), user::tryGetMainIndexDataFromPersonalServer,
                h -> user.tryGetHealthyNewsData(ID, -1, 1, h), h -> user.getMainIndexDataFromDoctorServer("9", h),
                h -> user.tryGetDoctorEvaluationList("", ID, "1", "", h), h -> user.tryGetHealthInterveneInfoByIdNum("", ID, h),
                h -> user.tryUpdateEvaluate("", "1", "5", "", h), h -> user.tryGetHealthyTreeCountList("", ID, h),
                h -> user.tryGetHealthyTreeDetailList("", ID, "1", h), h -> user.tryGetServicePackList("R9", h),
                h -> user.tryGetServicePackCompleteList("R9", h), h -> user.tryGetServicePackDetailList("P9", "R001", "T001", "G001", h),
                h -> user.tryGetLyTsCount("", ID, h), h -> user.tryGetSignRecord("", "R001", h),
                h -> user.tryGetResidentSignFrom("", "Q001", h));
    }

    /** Sends every request to that port: each fails with failed, the last three with lastThree. */
    private int failAt(int port, Object failed, String lastThree) throws Exception {
        // Sends every service request to the given port on localhost.
        System.setProperty("ihealth.host", "http://localhost:" + port + "/");
        File f = file("x.png", "x");
        List<Call> calls = new ArrayList<>();
        // postUserAvatar is added first because refusable leaves it out; against a bad server it
        // fails like the rest.
        calls.add(h -> person.postUserAvatar(f, h));
        calls.addAll(refusable(f));
        List<Result> results = runAll(calls);
        for (int i = 0; i < results.size(); i++) {
            // Indices below size - 3 expect the shared value, and the last three expect the text.
            assertEquals("" + i, i < results.size() - 3 ? failed : lastThree, results.get(i).failed);
        }
        return results.size();
    }

    /**
     * Sends all calls first, then waits once for the whole batch.
     */
    private static List<Result> runAll(List<Call> calls) {
        List<Result> results = new ArrayList<>();
        for (Call call : calls) {
            results.add(send(call));
        }
        Backend.await(() -> results.stream().allMatch(Result::done));
        return results;
    }

    private static Result send(Call call) {
        Result result = new Result();
        // The Result is the handler that receives the call's outcome.
        call.run(result);
        return result;
    }

    private static String ok(Call call) {
        return send(call).data();
    }

    private static JSONObject obj(Call call) {
        return JSON.parseObject(ok(call));
    }

    private static Object err(Call call) {
        return send(call).error();
    }

    /** The values of one key over a JSON array, e.g. "[1, 3, 2]". */
    private static String col(Object array, String key) {
        List<Object> values = new ArrayList<>();
        // String.valueOf accepts either JSON text or an already parsed value, such as the messages
        // array at the end of family.
        for (Object item : JSON.parseArray(String.valueOf(array))) {
            values.add(((JSONObject) item).get(key));
        }
        return values.toString();
    }

    private static File file(String name, String text) throws Exception {
        // Each file gets a fresh temp directory, so repeated names like x.png don't collide.
        File file = new File(Files.createTempDirectory("up").toFile(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String fetch(String photoPath) throws Exception {
        return read(IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/" + photoPath);
    }

    private static String read(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole stream a single token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The code last texted to the phone. */
    private static String sms(String phone) throws Exception {
        // The backend's server sits in a private static field, so reflection reads it.
        Field server = Backend.class.getDeclaredField("server");
        server.setAccessible(true);
        // Removes every non-digit from the SMS text, leaving only the code.
        return ((BackendServer) server.get(null)).lastSms(phone).replaceAll("\\D", "");
    }
}
