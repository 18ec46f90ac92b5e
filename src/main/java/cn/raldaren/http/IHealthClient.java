/*
 * Turns each app action into one request on a single shared AsyncHttpClient. The public methods
 * only choose a base URL and a path and list their parameters as key/value pairs, then doGet or
 * doPost convert those pairs through toParams, which also adds the stored login token. Results
 * reach the caller only through the handler passed in; nothing is returned. The mobile API and
 * file bases sit under HOST/ihealth/, the personal and doctor servers beside it, and all of them
 * are rebuilt from the host property on every call.
 */
package cn.raldaren.http;

import android.content.Context;

import cn.raldaren.model.DeviceName;
import cn.raldaren.model.HospitalRecord;
import cn.raldaren.util.PreferenceUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * 网络请求客户端
 * <p>
 * Every request of the app goes out here. The host comes from the System property
 * "ihealth.host" (default http://localhost:18080/) and is read on every call, so a test may
 * point it elsewhere before it sends anything. Three servers sit under that host:
 * HOST/ihealth/ (files; its mobileapi/ holds the mobile API), HOST/personal/ and HOST/doctor/.
 * <p>
 * Parameters are given as key/value pairs: a File value is sent as a multipart file part (so the
 * whole body becomes multipart/form-data), a null value is left out, anything else is sent as
 * its text. Unless a "token" pair is given, the token stored at login goes along, which is how
 * the server knows the user.
 */
public class IHealthClient {
    /**
     * Read only when ihealth.host is unset; a set value replaces it whole.
     */
    private static final String DEFAULT_HOST = "http://localhost:18080/";

    /**
     * Static, so every screen shares this one client and its retry setting; requests run
     * asynchronously and answer through their handler.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    static {
        // One quick retry; an unreachable server should fail fast rather than after five tries.
        CLIENT.setMaxRetriesAndTimeout(1, 1000);
    }

    /********************************** base urls ********************************/
    private static String getHost() {
        String host = System.getProperty("ihealth.host", DEFAULT_HOST);
        return host.endsWith("/") ? host : host + "/";
    }

    /** HOST + "ihealth/": uploaded files are served below it (upload/avatar/...). */
    public static String getBaseUrlWithoutMobileapi() {
        // Built fresh each time from getHost, so a changed ihealth.host shows up in the next URL;
        // screens build avatar links from it, such as upload/avatar/ plus a photo path.
        return getHost() + "ihealth/";
    }

    private static String getMobileApiUrl() {
        // Mobile API paths are appended to this: group/list.do becomes
        // HOST/ihealth/mobileapi/group/list.do.
        return getBaseUrlWithoutMobileapi() + "mobileapi/";
    }

    public static String getPersonalBaseUrl() {
        return getHost() + "personal/";
    }

    private static String getDoctorBaseUrl() {
        return getHost() + "doctor/";
    }

    /** The current time in milliseconds, as text. */
    public static String getTimestamps(Context context) {
        // The context is not used; each call reads the clock anew.
        return String.valueOf(System.currentTimeMillis());
    }

    /********************************** generic requests ********************************/
    /**
     * POST to a path under the mobile API base. The stored token is added unless params
     * already hold one.
     */
    public static void post(RequestParams params, String path, ResponseHandlerInterface handler, Context context) {
        // A null params is replaced by an empty set; a non-null one is changed in place, so the
        // caller's object gains the token.
        RequestParams requestParams = params == null ? new RequestParams() : params;
        // Only the key's presence is checked, so a "token" the caller already put keeps the stored
        // one out.
        if (!requestParams.has("token")) {
            addStoredToken(requestParams, context);
        }
        // AsyncHttpClient groups requests by this context, so cancelling requests for it stops
        // this one too.
        CLIENT.post(context, getMobileApiUrl() + path, requestParams, handler);
    }

    /**
     * GET a path under the personal base, e.g. get("version/latest.do", handler, context) or
     * get("personArchives/hospitalRecordDetail.do", handler, context, "recordId", id).
     */
    public static void get(String path, ResponseHandlerInterface handler, Context context, Object... keyValuePairs) {
        // The pairs become parameters through toParams, with the same token rule as the other
        // helpers.
        doGet(getPersonalBaseUrl() + path, handler, context, keyValuePairs);
    }

    /********************************** 健康圈 ********************************/
    /** 我的健康圈在前，推荐的在后 */
    public static void tryFetchFriendGroup(ResponseHandlerInterface handler, Context context) {
        // No pairs are given, so the only parameter is the stored token, if there is one.
        doGet(getMobileApiUrl() + "group/list.do", handler, context);
    }

    public static void tryAddFriendCircle(long gid, ResponseHandlerInterface handler, Context context) {
        // The long id is sent as text: 42 becomes groupId=42. Quitting uses the same key on
        // group/quit.do.
        doPost(getMobileApiUrl() + "group/join.do", handler, context, "groupId", gid);
    }

    public static void tryQuitFriendCircle(long gid, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "group/quit.do", handler, context, "groupId", gid);
    }

    public static void tryFetchFriendGroupInfo(String cid, ResponseHandlerInterface handler, Context context) {
        // Here the id is a String and is sent as given; a null id leaves groupId out entirely.
        doGet(getMobileApiUrl() + "group/info.do", handler, context, "groupId", cid);
    }

    public static void tyeGetGroupInfoByGid(String gid, ResponseHandlerInterface handler, Context context) {
        // Same key as the info call, but a different path.
        doGet(getMobileApiUrl() + "group/groupInfo.do", handler, context, "groupId", gid);
    }

    public static void tyeGetUserInfoByUid(String uid, ResponseHandlerInterface handler, Context context) {
        // userId goes as given; null leaves the key out.
        doGet(getMobileApiUrl() + "user/info.do", handler, context, "userId", uid);
    }

    /********************************** 账号 ********************************/
    public static void tryRegister(String username, String password, String phone, String authCode, String cardNum,
                                   ResponseHandlerInterface handler, Context context) {
        // The five fields are sent as text; any null one is left out rather than sent empty.
        doPost(getMobileApiUrl() + "user/register.do", handler, context, "username", username, "password", password,
                "phone", phone, "authCode", authCode, "cardNum", cardNum);
    }

    public static void sendAuthCodeByUsername(String username, ResponseHandlerInterface handler, Context context) {
        // Only the username goes along with the stored token.
        doPost(getMobileApiUrl() + "user/sendAuthCode.do", handler, context, "username", username);
    }

    public static void resetPassword(String username, String authCode, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "user/resetPassword.do", handler, context, "username", username, "authCode", authCode);
    }

    public static void tryFeychCheckCode(String cardNum, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "user/checkCode.do", handler, context, "cardNum", cardNum);
    }

    public static void tryChangeMobile(String idNo, ResponseHandlerInterface handler, Context context) {
        // Sent under the key idNo.
        doPost(getMobileApiUrl() + "user/changeMobile.do", handler, context, "idNo", idNo);
    }

    /********************************** 个人资料与设备 ********************************/
    /** personInfo is the profile as JSON text. */
    public static void startPostPersonInfoRequest(String personInfo, ResponseHandlerInterface handler, Context context) {
        // The JSON text goes as one form field named personInfo, not as a JSON body.
        doPost(getMobileApiUrl() + "person/save.do", handler, context, "personInfo", personInfo);
    }

    public static void tryGetPersonInfo(ResponseHandlerInterface handler, Context context) {
        doGet(getMobileApiUrl() + "person/info.do", handler, context);
    }

    public static void tryPostUserAvatar(File file, ResponseHandlerInterface handler, Context context) {
        // The File makes this a multipart body with a part named avatar; a file that cannot be
        // opened is dropped, and the request goes out without it.
        doPost(getMobileApiUrl() + "person/avatar.do", handler, context, "avatar", file);
    }

    public static void tryBindCompanyNum(String companyNum, String customerNum, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "person/bindCompany.do", handler, context, "companyNum", companyNum, "customerNum", customerNum);
    }

    public static void tryBindIDNO(String cardNum, ResponseHandlerInterface handler, Context context) {
        // The argument cardNum is sent under the key idNo.
        doPost(getMobileApiUrl() + "person/bindIdNo.do", handler, context, "idNo", cardNum);
    }

    /** The device goes out under the device's own key, e.g. wristbandId=... */
    public static void tryBindDevice(DeviceName deviceName, String device, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "person/bindDevice.do", handler, context, deviceName.getKey(), device);
    }

    public static void tryUpLoadWeightData(double weightNum, ResponseHandlerInterface handler, Context context) {
        // The double goes through String.valueOf: 65.5 becomes "65.5" and 70 becomes "70.0".
        doPost(getMobileApiUrl() + "person/weight.do", handler, context, "weight", weightNum);
    }

    public static void tyeGetPersonHealthyManageInfoByUserId(long userId, ResponseHandlerInterface handler, Context context) {
        // The user is named explicitly here, besides the stored token.
        doGet(getMobileApiUrl() + "person/healthyManage.do", handler, context, "userId", userId);
    }

    public static void tyeGetPersonHealthyReportByUserId(long userId, ResponseHandlerInterface handler, Context context) {
        doGet(getMobileApiUrl() + "person/healthyReport.do", handler, context, "userId", userId);
    }

    /********************************** 家庭 ********************************/
    public static void tryGetFamilyPersons(ResponseHandlerInterface handler, Context context) {
        doGet(getMobileApiUrl() + "family/persons.do", handler, context);
    }

    public static void tryInviteFamily(long familyId, String cardNum, ResponseHandlerInterface handler, Context context) {
        // familyId and cardNum both go as text; familyId 7 becomes "7".
        doPost(getMobileApiUrl() + "family/invite.do", handler, context, "familyId", familyId, "cardNum", cardNum);
    }

    public static void tryMindFamilyUser(String userId, String message, String msgType, ResponseHandlerInterface handler, Context context) {
        // Three text fields; a null msgType is left out.
        doPost(getMobileApiUrl() + "family/remind.do", handler, context, "userId", userId, "message", message, "msgType", msgType);
    }

    public static void tryFetchFamilyGroup(ResponseHandlerInterface handler, Context context) {
        doGet(getMobileApiUrl() + "family/groups.do", handler, context);
    }

    public static void tryCreateFamilyGroup(String familyName, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "family/create.do", handler, context, "familyName", familyName);
    }

    public static void tryUpdateFamilyGroup(long familyId, String familyName, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "family/update.do", handler, context, "familyId", familyId, "familyName", familyName);
    }

    public static void tryFetchFamilyListByFamilyId(long familyId, ResponseHandlerInterface handler, Context context) {
        // The long familyId is sent as text, as with the other family calls.
        doGet(getMobileApiUrl() + "family/members.do", handler, context, "familyId", familyId);
    }

    public static void tryFetchAllFamilyPersonList(ResponseHandlerInterface handler, Context context) {
        doGet(getMobileApiUrl() + "family/allMembers.do", handler, context);
    }

    public static void tryQuitFamilyGroup(long familyId, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "family/quit.do", handler, context, "familyId", familyId);
    }

    /********************************** 病情记录 ********************************/
    /** parameters are key/value pairs, e.g. "start", 0, "limit", 10. */
    public static void tryGetHealthyRecord(ResponseHandlerInterface handler, Context context, Object... parameters) {
        // The caller's pairs are passed on unchanged; toParams drops a trailing key that has no
        // value.
        doGet(getMobileApiUrl() + "record/list.do", handler, context, parameters);
    }

    public static void tryUpdateHospitalRecord(HospitalRecord record, boolean isNewAdd, ResponseHandlerInterface handler, Context context) {
        // For a new record the id is null and left out, so add.do gets no id, while update.do gets
        // the record's id.
        doPost(getMobileApiUrl() + (isNewAdd ? "record/add.do" : "record/update.do"), handler, context,
                "id", isNewAdd ? null : record.getId(), "hospitalName", record.getHospitalName(),
                "department", record.getDepartment(), "diagnosis", record.getDiagnosis(), "visitDate", record.getVisitDate());
    }

    /** Each file goes as a part named by its key. */
    public static void postHospitalRecordImage(Map<Object, File> files, long recordId, ResponseHandlerInterface handler, Context context) {
        // Two slots per file plus two for recordId: with two files the array holds six entries,
        // recordId first, then each key and file in the map's iteration order.
        Object[] pairs = new Object[files.size() * 2 + 2];
        int i = 0;
        pairs[i++] = "recordId";
        pairs[i++] = recordId;
        for (Map.Entry<Object, File> entry : files.entrySet()) {
            // Keys become part names through String.valueOf, so an Integer key 1 names its part
            // "1".
            pairs[i++] = String.valueOf(entry.getKey());
            pairs[i++] = entry.getValue();
        }
        // An empty map sends only recordId, and with no File the body is not multipart.
        doPost(getMobileApiUrl() + "record/uploadImage.do", handler, context, pairs);
    }

    public static void tryDeleteHospitalRecord(long recordId, ResponseHandlerInterface handler, Context context) {
        doPost(getMobileApiUrl() + "record/delete.do", handler, context, "recordId", recordId);
    }

    public static void tryGetCheckUps(int start, int limit, ResponseHandlerInterface handler, Context context) {
        // start and limit are ints sent as text, for example 0 and 10 for the first ten.
        doGet(getMobileApiUrl() + "record/checkups.do", handler, context, "start", start, "limit", limit);
    }

    /********************************** 健康资讯 ********************************/
    public static void tryGetHealthyNews(int itemId, int start, int limit, ResponseHandlerInterface handler, Context context) {
        // itemId, start and limit are all ints sent as text.
        doGet(getMobileApiUrl() + "news/list.do", handler, context, "itemId", itemId, "start", start, "limit", limit);
    }

    public static void tryGetHealthyNewsData(String idNum, int start, int limit, ResponseHandlerInterface handler, Context context) {
        doGet(getMobileApiUrl() + "news/healthyData.do", handler, context, "idNum", idNum, "start", start, "limit", limit);
    }

    /********************************** 首页 ********************************/
    public static void tryGetMainIndexDataFromPersonalServer(ResponseHandlerInterface handler, Context context) {
        // Asks the personal server's index; the next method asks the doctor server at the same
        // path.
        doGet(getPersonalBaseUrl() + "index/main.do", handler, context);
    }

    public static void getMainIndexDataFromDoctorServer(String personalID, ResponseHandlerInterface handler, Context context) {
        // The doctor server gets the person as idNum on top of the stored token.
        doGet(getDoctorBaseUrl() + "index/main.do", handler, context, "idNum", personalID);
    }

    /********************************** 医生端 ********************************/
    /** nextID is the paging cursor: the id of the last evaluation already shown, empty for the first page. */
    public static void tryGetDoctorEvaluationList(String token, String idNum, String limit, String nextID,
                                                  ResponseHandlerInterface handler, Context context) {
        // An explicit token pair, even with a null value, keeps the stored token out; a null token
        // here then sends no token at all. An empty nextID is not null, so it goes out as an empty
        // value.
        doGet(getDoctorBaseUrl() + "evaluation/list.do", handler, context, "token", token, "idNum", idNum,
                "limit", limit, "nextID", nextID);
    }

    public static void tryUpdateEvaluate(String token, String id, String score, String remark,
                                         ResponseHandlerInterface handler, Context context) {
        // score and remark are Strings sent as given; the explicit token again takes the place of
        // the stored one.
        doPost(getDoctorBaseUrl() + "evaluation/update.do", handler, context, "token", token, "id", id,
                "score", score, "remark", remark);
    }

    public static void tryGetHealthInterveneInfoByIdNum(String token, String idNum, ResponseHandlerInterface handler, Context context) {
        doGet(getDoctorBaseUrl() + "intervention/info.do", handler, context, "token", token, "idNum", idNum);
    }

    public static void tryGetHealthyTreeCountList(String token, String idNum, ResponseHandlerInterface handler, Context context) {
        doGet(getDoctorBaseUrl() + "healthyTree/count.do", handler, context, "token", token, "idNum", idNum);
    }

    public static void tryGetHealthyTreeDetailList(String token, String id, String type, ResponseHandlerInterface handler, Context context) {
        // id and type go as given; a null one is left out.
        doGet(getDoctorBaseUrl() + "healthyTree/detail.do", handler, context, "token", token, "id", id, "type", type);
    }

    public static void tryGetServicePackList(String residentID, ResponseHandlerInterface handler, Context context) {
        // No token pair is given here, so the stored token is added.
        doGet(getDoctorBaseUrl() + "servicePack/list.do", handler, context, "residentID", residentID);
    }

    public static void tryGetServicePackCompleteList(String residentID, ResponseHandlerInterface handler, Context context) {
        doGet(getDoctorBaseUrl() + "servicePack/completed.do", handler, context, "residentID", residentID);
    }

    public static void tryGetServicePackDetailList(String packageID, String residentID, String yszId, String grdabh,
                                                   ResponseHandlerInterface handler, Context context) {
        // The four ids go under their own keys; a null one is left out.
        doGet(getDoctorBaseUrl() + "servicePack/detail.do", handler, context, "packageID", packageID,
                "residentID", residentID, "yszId", yszId, "grdabh", grdabh);
    }

    public static void tryGetLyTsCount(String token, String residentIDNum, ResponseHandlerInterface handler, Context context) {
        // residentIDNum is sent under the key idNum.
        doGet(getDoctorBaseUrl() + "lyts/count.do", handler, context, "token", token, "idNum", residentIDNum);
    }

    public static void tryGetSignRecord(String token, String residentID, ResponseHandlerInterface handler, Context context) {
        doGet(getDoctorBaseUrl() + "sign/records.do", handler, context, "token", token, "residentID", residentID);
    }

    /** id is the sign form's id (qyid). */
    public static void tryGetResidentSignFrom(String token, String id, ResponseHandlerInterface handler, Context context) {
        // The id goes out under the key qyid.
        doGet(getDoctorBaseUrl() + "sign/form.do", handler, context, "token", token, "qyid", id);
    }

    /********************************** private methods ********************************/
    private static void doGet(String url, ResponseHandlerInterface handler, Context context, Object... keyValuePairs) {
        // For a GET, AsyncHttpClient puts the parameters in the query string.
        CLIENT.get(context, url, toParams(context, keyValuePairs), handler);
    }

    private static void doPost(String url, ResponseHandlerInterface handler, Context context, Object... keyValuePairs) {
        // For a POST they form the body: url-encoded, or multipart once any File is present.
        CLIENT.post(context, url, toParams(context, keyValuePairs), handler);
    }

    /**
     * Builds the parameters from key/value pairs. A File that cannot be opened is left out, like
     * a null value, and the request still goes out with the rest.
     */
    private static RequestParams toParams(Context context, Object... keyValuePairs) {
        RequestParams params = new RequestParams();
        boolean hasToken = false;
        // Walks the array two at a time; a trailing key without a value is ignored, so ("a", 1,
        // "b") sends only a=1, and a null array sends no pairs.
        for (int i = 0; keyValuePairs != null && i + 1 < keyValuePairs.length; i += 2) {
            // Keys are turned to text with String.valueOf, so a null key becomes "null".
            String key = String.valueOf(keyValuePairs[i]);
            Object value = keyValuePairs[i + 1];
            // Set by the key alone: a "token" pair whose value is null still counts, and then no
            // token is sent at all.
            hasToken |= "token".equals(key);
            if (value instanceof File) {
                try {
                    params.put(key, (File) value);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (value != null) {
                // Numbers and other objects go as their String.valueOf text.
                params.put(key, String.valueOf(value));
            }
        }
        if (!hasToken) {
            addStoredToken(params, context);
        }
        return params;
    }

    private static void addStoredToken(RequestParams params, Context context) {
        // Without a context no token can be read from preferences; a null or empty stored token
        // adds nothing.
        String token = context == null ? "" : PreferenceUtils.getPreferToken(context);
        if (token != null && token.length() > 0) {
            params.put("token", token);
        }
    }
}
