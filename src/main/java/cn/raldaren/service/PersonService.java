/*
 * Turns each server call made through IHealthClient into a callback on a caller-supplied
 * ResponseHandler, and keeps a fetched profile in shared preferences. Every request method hands
 * its arguments, a new anonymous TextHttpResponseHandler and the stored Context to one
 * IHealthClient call, and the outcome comes back later through that callback. A delivered body is
 * parsed as a ValidateResult: status code 1 leads to onRequestSucceeded, and any other code leads
 * to onRequestFailed with the server's message. Any exception while handling the body shows the
 * network_abnormal prompt and reports the int 0, while onFailure reports a fixed text. The only
 * instance state is the Context, used for requests, prompts and preference writes.
 */
package cn.raldaren.service;

import android.content.Context;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.DeviceName;
import cn.raldaren.model.PersonalInfo;
import cn.raldaren.model.ValidateResult;
import cn.raldaren.util.PreferenceUtils;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * Instances hold no per-request state; each call builds its own callback object, so calls in
 * flight never share one.
 */
public class PersonService {
    /**
     * Shared by all instances; each entry is tagged through method(...) with a literal string, so
     * the tag text, not the caller, decides where an entry appears in the log.
     */
    private static final Logger LOGGER = Logger.getLogger(PersonService.class);
    /**
     * Passed to every IHealthClient call, used as the Context for network_abnormal prompts, and
     * used as the preference store's Context in saveUserInfo; it is held for the life of this
     * object.
     */
    private final Context mContext;

    public PersonService(Context context){
        mContext = context;
    }

    /**
     * Sends personInfo as given, with no check in this method; on status 1 the handler gets an
     * empty string, so nothing from the reply reaches the caller on success.
     */
    public void trySaveInfo(String personInfo, final ResponseHandler handler){
        IHealthClient.startPostPersonInfoRequest(personInfo, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The full body is logged before parsing, so a reply that fails to parse still
                // shows up in the debug log.
                LOGGER.method("trySaveInfo").debug("onSuccess", response);
                try {
                    // The handler's callbacks also run inside this try: if onRequestSucceeded
                    // itself throws, the catch below fires and the handler then also receives
                    // onRequestFailed(0).
                    ValidateResult savePersonInfoResult = JSON.parseObject(response, ValidateResult.class);
                    // Only the exact code 1 counts as success; 0, 2 or any other value routes the
                    // server's message to onRequestFailed.
                    if (savePersonInfoResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded("");
                    } else {
                        handler.onRequestFailed(savePersonInfoResult.getMessage());
                    }
                } catch (Exception e) {
                    // Reached when the body cannot be parsed as a ValidateResult, or parses to
                    // null so that getStatusCode throws; the prompt shows first, and the handler
                    // then gets the int 0 rather than a message text.
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Concatenating with an empty string turns a null body into the text "null", so
                // the log call never receives null here.
                LOGGER.method("trySaveInfo").debug("onFailure",  response+"");
                // Every failure delivered through onFailure maps to this one fixed text;
                // statusCode and throwable are not passed on to the handler.
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * Unlike the other fetches, a status-1 reply is not handed straight to the caller: its data
     * string goes through saveUserInfo, which stores it and then calls onRequestSucceeded with
     * that same string.
     */
    public void tryGetPersonInfo(final ResponseHandler handler){
        IHealthClient.tryGetPersonInfo(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryGetPersonInfo").debug("onSuccess", response);
                try {
                    ValidateResult getPersonInfoResult = JSON.parseObject(response, ValidateResult.class);
                    if (getPersonInfoResult.getStatusCode() == 1) {
                        // saveUserInfo has no try of its own, so malformed data throws into the
                        // catch below. Preference writes it finished before the throw stay
                        // written, and the handler gets onRequestFailed(0) instead of a success.
                        saveUserInfo(getPersonInfoResult.getData(), handler);
                    } else {
                        handler.onRequestFailed(getPersonInfoResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryGetPersonInfo").debug("onFailure",  response+"");
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * Uploads the given file, with no check on it in this method, and on status 1 passes the
     * reply's data string to the handler.
     */
    public void postUserAvatar(File file, final ResponseHandler handler) {
        IHealthClient.tryPostUserAvatar(file, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String response) {
                LOGGER.method("postUserAvatar").debug("onSuccess", response);
                try {
                    // Status code 1 passes data on; any other code hands the server's message over.
                    ValidateResult personIcon = JSON.parseObject(response, ValidateResult.class);
                    // Logs the data field on its own, after the raw body, so the value handed to
                    // the handler can be read directly in the log.
                    LOGGER.method("postUserAvatar").debug("onSuccess", "data", personIcon.getData());
                    if (personIcon.getStatusCode() == 1) {
                        handler.onRequestSucceeded(personIcon.getData());
                    } else {
                        handler.onRequestFailed(personIcon.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String response, Throwable throwable) {
                // Logs the throwable rather than the body, and under the tag tryGetPersonInfo, so
                // upload failures appear in the log under that name.
                LOGGER.method("tryGetPersonInfo").debug("onFailure", throwable);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Takes no arguments. On status 1 the handler gets the reply's data string as it is; nothing
     * is parsed or stored here.
     */
    public void tryGetFamilyPersons(final ResponseHandler handler){
        IHealthClient.tryGetFamilyPersons(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryGetFamilyPersons").debug("onSuccess", response);
                try {
                    ValidateResult getFamilyPersonsResult = JSON.parseObject(response, ValidateResult.class);
                    if(getFamilyPersonsResult.getStatusCode()==1){
                        handler.onRequestSucceeded(getFamilyPersonsResult.getData());
                    }
                    else{
                        handler.onRequestFailed(getFamilyPersonsResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Logs the throwable rather than the body, so the cause of a transport failure is
                // what reaches the log.
                LOGGER.method("tryGetFamilyPersons").debug("onFailure", throwable);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Forwards id and cardNum unchanged to IHealthClient.tryInviteFamily. On status 1 the handler
     * receives the data string.
     */
    public void tryInviteFamily(long id,String cardNum, final ResponseHandler handler){
        IHealthClient.tryInviteFamily(id, cardNum, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryInviteFamily").debug("onSuccess", response);
                try {
                    ValidateResult addFamilyResult = JSON.parseObject(response, ValidateResult.class);
                    if(addFamilyResult.getStatusCode()==1){
                        handler.onRequestSucceeded(addFamilyResult.getData());
                    }
                    else{
                        handler.onRequestFailed(addFamilyResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryInviteFamily").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * Forwards id, message and msgType unchanged. On status 1 the handler gets an empty string, so
     * success carries no data from the reply.
     */
    public void tryMindFamilyUser(String id, String message,String msgType, final ResponseHandler handler){
        IHealthClient.tryMindFamilyUser(id,message,msgType,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryMindFamilyUser").debug("onSuccess", response);
                try {
                    ValidateResult mindFamilyUserResult = JSON.parseObject(response, ValidateResult.class);
                    if(mindFamilyUserResult.getStatusCode()==1){
                        handler.onRequestSucceeded("");
                    }
                    else{
                        handler.onRequestFailed(mindFamilyUserResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryMindFamilyUser").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * Persists the profile under fixed preference keys, so renaming a key here breaks every reader
     * of the old name. handler may be null, in which case only the writes happen. Nothing here is
     * wrapped in a try. A null or malformed response throws straight to the caller; a missing
     * photoPath or wristBandVersion is stored as absent.
     */
    public void saveUserInfo(String response, ResponseHandler handler) {
        // Parses the same text twice: the bean supplies only wristBandVersion, and the JSONObject
        // below supplies every other stored field by its literal JSON key.
        PersonalInfo personalInfo = JSONObject.parseObject(response, PersonalInfo.class);
        JSONObject jsonObject = JSON.parseObject(response);
        // The whole raw text is stored under personalInfo before any single field, so this copy is
        // already written even if a later step throws.
        PreferenceUtils.modifyStringValueInPreferences(mContext, "personalInfo", response);
        // getString yields null for an absent key instead of throwing, and a null value removes the
        // preference key.
        PreferenceUtils.modifyStringValueInPreferences(mContext, "sansui_id", jsonObject.getString("wristbandId"));
        // Because a null value removes the key, a profile without weighingScaleId removes a
        // previously stored weight_id rather than keeping the old one; the same holds for each key
        // written from getString.
        PreferenceUtils.modifyStringValueInPreferences(mContext, "weight_id",  jsonObject.getString("weighingScaleId"));
        PreferenceUtils.modifyStringValueInPreferences(mContext, "blood_pressure_id", jsonObject.getString("bloodPressureMonitorId"));
        PreferenceUtils.modifyStringValueInPreferences(mContext, "enterprise_name", jsonObject.getString("enterpriseName"));
        PreferenceUtils.modifyStringValueInPreferences(mContext, "idNo", jsonObject.getString("idNo"));
        // The only value read through the PersonalInfo bean, so its JSON key follows that class's
        // mapping rather than a literal key in this method.
        PreferenceUtils.modifyStringValueInPreferences(mContext, "wrist_version", personalInfo.getWristBandVersion());
        // Backslashes become forward slashes: a photoPath of a\b\c.jpg is stored as a/b/c.jpg. The
        // null check keeps a missing photoPath from reaching replace, and it is stored as null
        // instead.
        String avatarUrl = jsonObject.getString("photoPath") == null ? null : jsonObject.getString("photoPath").replace("\\", "/");
        PreferenceUtils.modifyStringValueInPreferences(mContext, "avatar_url", avatarUrl);
        PreferenceUtils.modifyStringValueInPreferences(mContext, "id", jsonObject.getString("id"));
        // The handler receives the same raw string that was stored under personalInfo, not the
        // parsed bean, and only after every preference write has run.
        if(handler !=null) handler.onRequestSucceeded(response);
    }

    /**
     * Forwards companyNum and customerNum unchanged, and on status 1 passes the data string on. No
     * preference is written here, so values stored by saveUserInfo, such as enterprise_name, stay
     * as they were.
     */
    public void bindCompanyNum(String companyNum, String customerNum, final ResponseHandler handler){
        IHealthClient.tryBindCompanyNum(companyNum, customerNum, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("bindCompanyNum").debug("onSuccess", response);
                try {
                    ValidateResult companyBindResult = JSON.parseObject(response, ValidateResult.class);
                    if(companyBindResult.getStatusCode()==1){
                        handler.onRequestSucceeded(companyBindResult.getData());
                    }
                    else{
                        handler.onRequestFailed(companyBindResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("bindCompanyNum").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * On status 1 the handler gets the server's message text rather than data, and the idNo
     * preference kept by saveUserInfo is not touched here.
     */
    public void bindIDNO(String cardNum, final ResponseHandler handler){
        IHealthClient.tryBindIDNO(cardNum, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("bindIDNO").debug("onSuccess", response);
                try {
                    ValidateResult bindIDNOResult = JSON.parseObject(response, ValidateResult.class);
                    if(bindIDNOResult.getStatusCode()==1){
                        handler.onRequestSucceeded(bindIDNOResult.getMessage());
                    }
                    else{
                        handler.onRequestFailed(bindIDNOResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("bindIDNO").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * Passes the DeviceName and the device string on together, and on status 1 passes the data
     * string on. The device ids stored by saveUserInfo, such as sansui_id, are not updated by this
     * method.
     */
    public void bindDevice(DeviceName deviceName, String device, final ResponseHandler handler){
        IHealthClient.tryBindDevice(deviceName,device, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("bindDevice").debug("onSuccess",response);
                try {
                    ValidateResult bindDeviceResult = JSON.parseObject(response, ValidateResult.class);
                    if(bindDeviceResult.getStatusCode()==1){
                        handler.onRequestSucceeded(bindDeviceResult.getData());
                    }
                    else{
                        handler.onRequestFailed(bindDeviceResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("bindDevice").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Calls IHealthClient.tryFetchFamilyGroup. On status 1 the data string goes to the handler
     * unparsed.
     */
    public void tryFetchFamilyGroupList(final ResponseHandler handler) {
        IHealthClient.tryFetchFamilyGroup(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryFetchFamilyGroupList").debug("onSuccess", response);
                try {
                    ValidateResult familyGroupListResult = JSON.parseObject(response, ValidateResult.class);
                    if (familyGroupListResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(familyGroupListResult.getData());
                    } else {
                        handler.onRequestFailed(familyGroupListResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryFetchFamilyGroupList").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Forwards familyName with no check for null or empty. On status 1 the handler receives the
     * data string.
     */
    public void createFamilyGroup(String familyName, final ResponseHandler handler){
        IHealthClient.tryCreateFamilyGroup(familyName,new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("createFamilyGroup").debug("onSuccess",response);
                try {
                    ValidateResult createFamilyGroupResult = JSON.parseObject(response, ValidateResult.class);
                    if(createFamilyGroupResult.getStatusCode()==1){
                        handler.onRequestSucceeded(createFamilyGroupResult.getData());
                    }
                    else{
                        handler.onRequestFailed(createFamilyGroupResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("createFamilyGroup").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Forwards familyId and familyName. On status 1 the handler gets an empty string, whereas
     * createFamilyGroup passes the reply's data on.
     */
    public void updateFamilyGroup(long familyId, String familyName,final ResponseHandler handler) {
        IHealthClient.tryUpdateFamilyGroup(familyId, familyName,new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("updateFamilyGroup").debug("onSuccess",response);
                try {
                    ValidateResult updateFamilyResult = JSON.parseObject(response, ValidateResult.class);
                    if(updateFamilyResult.getStatusCode()==1){
                        handler.onRequestSucceeded("");
                    }
                    else{
                        handler.onRequestFailed(updateFamilyResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("updateFamilyGroup").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * The familyId is not checked here, so 0 or negative values go out as given. On status 1 the
     * data string for that id goes to the handler.
     */
    public void tryFetchFamilyListByFamilyId(long familyId, final ResponseHandler handler){
        IHealthClient.tryFetchFamilyListByFamilyId(familyId, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response){
                LOGGER.method("tryFetchFamilyListByFamilyId").debug("onSuccess",response);
                try {
                    ValidateResult familyListResult = JSON.parseObject(response, ValidateResult.class);
                    if(familyListResult.getStatusCode()==1){
                        handler.onRequestSucceeded(familyListResult.getData());
                    }
                    else{
                        handler.onRequestFailed(familyListResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryFetchFamilyListByFamilyId").debug("onFailure", response+"");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Takes no arguments. On status 1 the handler receives the data string unparsed.
     */
    public void tryFetchAllFamilyPersonList(final ResponseHandler handler) {
        IHealthClient.tryFetchAllFamilyPersonList(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryFetchAllFamilyPersonList").debug("onSuccess", response);
                try {
                    ValidateResult getAllFamilyPersonsResult = JSON.parseObject(response, ValidateResult.class);
                    if (getAllFamilyPersonsResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(getAllFamilyPersonsResult.getData());
                    } else {
                        handler.onRequestFailed(getAllFamilyPersonsResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryFetchAllFamilyPersonList").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Together with tryAddFriendCircle and tryQuitGroup, one of only three methods here that print
     * the stack trace of a caught exception before showing the prompt.
     */
    public void tryFetchFriendGroupList(final ResponseHandler handler) {
        IHealthClient.tryFetchFriendGroup(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryFetchFriendGroupList").debug("onSuccess", response);
                try {
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getData());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryFetchFriendGroupList").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Forwards id to IHealthClient.tryAddFriendCircle and passes status-1 data on. Its log entries
     * carry the tag tryFetchFriendGroupList, so they mix with that method's entries.
     */
    public void  tryAddFriendCircle(long id,final ResponseHandler handler) {
        IHealthClient.tryAddFriendCircle(id,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryFetchFriendGroupList").debug("onSuccess", response);
                try {
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getData());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryFetchFriendGroupList").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Calls IHealthClient.tryQuitFriendCircle with id. On status 1 the handler gets the server's
     * message text, not data.
     */
    public void  tryQuitGroup(long id, final ResponseHandler handler) {
        IHealthClient.tryQuitFriendCircle(id,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryQuitGroup").debug("onSuccess", response);
                try {
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getMessage());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryQuitGroup").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * The double goes to IHealthClient unchanged. On status 1 the handler gets the message text,
     * not data.
     */
    public void tryUpLoadWeightData(double weightNum,final ResponseHandler handler){
        IHealthClient.tryUpLoadWeightData(weightNum, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryUpLoadWeightData").debug("onSuccess", response);
                try {
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getMessage());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryUpLoadWeightData").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * On status 1 the handler receives getStatusCode(), which can only be 1 at that point, so a
     * success carries no text from the reply.
     */
    public void resetPassword(String username, String authCode, final ResponseHandler handler){
        IHealthClient.resetPassword(username, authCode, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("resetPassword").debug("onSuccess", response);
                try {
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getStatusCode());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // The body is logged without the empty-string concatenation, so a null body
                // reaches the log call as null; the same holds in sendAuthCodeByUsername and
                // tryRegister.
                LOGGER.method("resetPassword").debug("onFailure", response);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Forwards username unchanged. On status 1 the handler receives the data string.
     */
    public void sendAuthCodeByUsername(String username,final ResponseHandler handler){
        IHealthClient.sendAuthCodeByUsername(username, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("sendAuthCodeByUsername").debug("onSuccess", response);
                try{
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getData());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("sendAuthCodeByUsername").debug("onFailure", response);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * All five values go to IHealthClient.tryRegister in the same order they are taken here, with
     * no check in this method. On status 1 the handler receives the data string.
     */
    public void tryRegister(String username,String password,String phone,String authCode,String cardNum,final ResponseHandler handler){
        IHealthClient.tryRegister(username,password,phone,authCode,cardNum, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryRegister").debug("onSuccess", response);
               try{
                   ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                   if (result.getStatusCode() == 1) {
                       handler.onRequestSucceeded(result.getData());
                   } else {
                       handler.onRequestFailed(result.getMessage());
                   }
               } catch (Exception e) {
                   PromptUtil.show(mContext, R.string.network_abnormal);
                   handler.onRequestFailed(0);
               }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryRegister").debug("onFailure", response);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Forwards cardNum unchanged. On status 1 the handler receives the data string.
     */
    public void tryFeychCheckCode(String cardNum,final ResponseHandler handler){
        IHealthClient.tryFeychCheckCode(cardNum,new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryFeychCheckCode").debug("onSuccess", response);
                try{
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getData());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryFeychCheckCode").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * Sends only IDno. On status 1 the handler gets the server's message text rather than data.
     */
    public void tryChangeMobile(String IDno,final ResponseHandler handler){
        IHealthClient.tryChangeMobile(IDno,new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tryChangeMobile").debug("onSuccess", response);
                try{
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if (result.getStatusCode() == 1) {
                        handler.onRequestSucceeded(result.getMessage());
                    } else {
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tryChangeMobile").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        },mContext);
    }

    /**
     * Calls IHealthClient.tryQuitFamilyGroup with familyId. On status 1 the handler gets an empty
     * string, as in updateFamilyGroup.
     */
    public void quitFamilyGroup(long familyId, final ResponseHandler handler) {
        IHealthClient.tryQuitFamilyGroup(familyId, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("quitFamilyGroup").debug("onSuccess", response);
                try {
                    ValidateResult updateFamilyResult = JSON.parseObject(response, ValidateResult.class);
                    if(updateFamilyResult.getStatusCode()==1){
                        handler.onRequestSucceeded("");
                    }
                    else{
                        handler.onRequestFailed(updateFamilyResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("quitFamilyGroup").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * userId goes out as given, with no range check. On status 1 the handler receives the data
     * string.
     */
    public void tyeGetPersonHealthyManageInfoByUserId(long userId,final ResponseHandler handler){
        IHealthClient.tyeGetPersonHealthyManageInfoByUserId(userId, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tyeGetPersonHealthyManageInfoByUserId").debug("onSuccess", response);
                try {
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if(result.getStatusCode()==1){
                        handler.onRequestSucceeded(result.getData());
                    }
                    else{
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tyeGetPersonHealthyManageInfoByUserId").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Same flow as the method above, but through IHealthClient.tyeGetPersonHealthyReportByUserId;
     * on status 1 the handler receives that call's data string.
     */
    public void tyeGetPersonHealthyReportByUserId(long userId,final ResponseHandler handler){
        IHealthClient.tyeGetPersonHealthyReportByUserId(userId, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                LOGGER.method("tyeGetPersonHealthyReportByUserId").debug("onSuccess", response);
                try {
                    ValidateResult result = JSON.parseObject(response, ValidateResult.class);
                    if(result.getStatusCode()==1){
                        handler.onRequestSucceeded(result.getData());
                    }
                    else{
                        handler.onRequestFailed(result.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LOGGER.method("tyeGetPersonHealthyReportByUserId").debug("onFailure", response + "");
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }
}
