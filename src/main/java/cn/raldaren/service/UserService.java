/*
 * Wraps a set of asynchronous HTTP requests behind one callback contract. Each public method
 * forwards its arguments, a new anonymous TextHttpResponseHandler and the stored Context to the
 * matching static IHealthClient call, then returns at once. When a reply arrives, the body is
 * parsed into a ValidateResult and the caller's ResponseHandler receives either the payload
 * (status field equal to 1) or a failure argument. Transport errors, non-1 statuses and
 * unparseable bodies all end in onRequestFailed, each with a different kind of argument. The
 * Context set in the constructor is the only shared state, and nothing here orders or serialises
 * calls against each other.
 */
package cn.raldaren.service;

import android.content.Context;
import android.util.Log;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.ValidateResult;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class UserService {
    /**
     * Shared by all instances. The first six request methods log through it, tagging each entry
     * with their own method name. The remaining methods log through android.util.Log instead.
     */
    private static final Logger LOGGER = Logger.getLogger(UserService.class);
    /**
     * Set once and held for the object's whole life. Every request hands it to IHealthClient, and
     * the error paths use it to show prompts, so it must stay usable until the last outstanding
     * response has been handled.
     */
    private final Context mContext;

    public UserService(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Only the handler is supplied, so what is requested is fixed entirely inside IHealthClient.
     * The result is delivered later through handler, never as a return value.
     */
    public void tryGetMainIndexDataFromPersonalServer(final ResponseHandler handler) {
        IHealthClient.tryGetMainIndexDataFromPersonalServer(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The HTTP statusCode argument is never examined. Only the status field inside the
                // JSON body decides which handler callback runs.
                LOGGER.method("tryGetMainIndexDataFromPersonalServer").debug("onSuccess", responseString);
                try {
                    // For example, a body whose status field is 1 goes to onRequestSucceeded with
                    // its data. A body with status 0 and a message goes to onRequestFailed with
                    // that message. A body that is not valid JSON makes the parse throw and drops
                    // into the catch.
                    ValidateResult validateResult = JSON.parseObject(responseString, ValidateResult.class);
                    // Only the exact value 1 counts as success. Any other value, including 0 or a
                    // negative number, takes the failure branch with the server's message.
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    // The catch covers more than parsing. Both handler calls sit inside the try,
                    // so an exception thrown by the caller's own callback also lands here. A
                    // handler can therefore receive onRequestFailed(0) right after
                    // onRequestSucceeded.
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    // Passes the int 0 rather than text, so the handler's failure side must accept
                    // a numeric argument as well as a message. The first eleven request methods
                    // pass 0 here; the last three pass a fixed string instead.
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Concatenating with an empty string turns a null body into the text "null", so
                // the logger always receives a non-null string.
                LOGGER.method("tryGetMainIndexDataFromPersonalServer").debug("onFailure", "" + responseString);
                // Transport-level failures report a fixed message, not anything from the server,
                // and show no prompt, unlike the parse-failure path.
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * start and limit are forwarded unchanged as integers, with no range check here. Negative or
     * zero values reach the client layer as given.
     */
    public void tryGetHealthyNewsData(String idNum, int start, int limit, final ResponseHandler handler) {
        IHealthClient.tryGetHealthyNewsData(idNum, start, limit, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LOGGER.method("tryGetHealthyNewsData").debug("onSuccess", responseString);
                try {
                    // getData() is handed to the caller exactly as parsed, so any typed decoding
                    // of the payload is the handler's responsibility.
                    ValidateResult validateResult = JSON.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    // The prompt is shown before the handler is notified, so the user sees the
                    // network notice even if the handler then reports its own error.
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LOGGER.method("tryGetHealthyNewsData").debug("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Same contract as the methods above, keyed by personalID. Nothing here checks it for null or
     * emptiness before sending.
     */
    public void getMainIndexDataFromDoctorServer(String personalID, final ResponseHandler handler) {
        IHealthClient.getMainIndexDataFromDoctorServer(personalID, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LOGGER.method("getMainIndexDataFromDoctorServer").debug("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSON.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LOGGER.method("getMainIndexDataFromDoctorServer").debug("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * This class keeps no paging state between calls. Every request carries whatever limit and
     * nextID strings the caller supplies, so the next page depends entirely on the caller passing
     * the right values back in.
     */
    public void tryGetDoctorEvaluationList(String userToken, String idNum, String limit, String nextID, final ResponseHandler handler) {
        IHealthClient.tryGetDoctorEvaluationList(userToken, idNum, limit, nextID, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LOGGER.method("tryGetDoctorEvaluationList").debug("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSON.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LOGGER.method("tryGetDoctorEvaluationList").debug("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * token and id are passed through untouched. An invalid token is only reported back through
     * the status field and the failure branch.
     */
    public void tryGetHealthInterveneInfoByIdNum(String token, String id, final ResponseHandler handler) {
        IHealthClient.tryGetHealthInterveneInfoByIdNum(token, id, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LOGGER.method("tryGetHealthInterveneInfoByIdNum").debug("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSON.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LOGGER.method("tryGetHealthInterveneInfoByIdNum").debug("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * A write request: score and remark leave as strings with no local parsing or bounds check. A
     * rejection from the server arrives as a non-1 status and reaches onRequestFailed with the
     * server's message.
     */
    public void tryUpdateEvaluate(String userToken, String id, String score, String remark, final ResponseHandler handler) {
        IHealthClient.tryUpdateEvaluate(userToken, id, score, remark, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LOGGER.method("tryUpdateEvaluate").debug("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSON.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LOGGER.method("tryUpdateEvaluate").debug("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * From here on, logging goes through android.util.Log under the bare tags "onSuccess" and
     * "onFailure". Entries from these methods cannot be told apart by tag.
     */
    public void tryGetHealthyTreeCountList(String token, String idNum, final ResponseHandler handler) {
        IHealthClient.tryGetHealthyTreeCountList(token, idNum, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    // JSONObject.parseObject is the static fastjson parse inherited from JSON, so
                    // parsing behaves the same as in the earlier methods.
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Follows the shared pattern except on a non-1 status, where it also shows a prompt.
     */
    public void tryGetHealthyTreeDetailList(String token, String id, String type, final ResponseHandler handler) {
        IHealthClient.tryGetHealthyTreeDetailList(token, id, type, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else {
                        // The handler is notified first and the prompt follows. If the handler
                        // throws here, the catch below shows the network notice and sends
                        // onRequestFailed(0) instead.
                        handler.onRequestFailed(validateResult.getMessage());
                        // This is the one method that surfaces the server's own message directly
                        // to the user. Handlers for it should not show that message a second time.
                        PromptUtil.show(mContext, validateResult.getMessage());
                    }
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Takes only residentID and the handler. Apart from the endpoint it reaches, it behaves the
     * same as the completed-list request below.
     */
    public void tryGetServicePackList(String residentID, final ResponseHandler handler) {
        IHealthClient.tryGetServicePackList(residentID, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * Same parse, branch and failure rules as tryGetServicePackList. Only the IHealthClient call
     * differs.
     */
    public void tryGetServicePackCompleteList(String residentID,final ResponseHandler handler) {
        IHealthClient.tryGetServicePackCompleteList(residentID, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * The four string arguments are forwarded in exactly this order. Swapping any two still
     * compiles, so call sites must match this order exactly.
     */
    public void tryGetServicePackDetailList(String packageID, String residentID,String yszId,String grdabh, final ResponseHandler handler) {
        IHealthClient.tryGetServicePackDetailList(packageID, residentID, yszId,grdabh, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                handler.onRequestFailed("网络请求异常");
            }
        }, mContext);
    }

    /**
     * This method and the two after it differ in their failure arguments. A parse failure passes a
     * fixed message instead of 0, and onFailure sends a different fixed message from the earlier
     * methods, so handlers that compare failure strings must expect both texts.
     */
    public void tryGetLyTsCount(String token, String residentIDNum, final ResponseHandler handler) {
        IHealthClient.tryGetLyTsCount(token, residentIDNum, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    // The network-abnormal prompt is still shown. The handler, though, gets text
                    // rather than the numeric 0 used by the earlier methods.
                    handler.onRequestFailed("网络请求异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                // Transport failures here carry a different fixed message from the one this method
                // uses for parse failures. A handler can therefore tell the two cases apart by
                // text.
                handler.onRequestFailed("请求失败");
            }
        }, mContext);
    }

    /**
     * Same failure texts as tryGetLyTsCount. The request is keyed by token and residentID, both
     * forwarded without checks.
     */
    public void tryGetSignRecord(String token, String residentID, final ResponseHandler handler) {
        IHealthClient.tryGetSignRecord(token, residentID, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed("网络请求异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                handler.onRequestFailed("请求失败");
            }
        }, mContext);
    }

    /**
     * Last of the three string-failure methods. Apart from its IHealthClient endpoint and
     * arguments, it matches tryGetSignRecord exactly.
     */
    public void tryGetResidentSignFrom(String token, String id, final ResponseHandler handler) {
        IHealthClient.tryGetResidentSignFrom(token, id, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("onSuccess", responseString);
                try {
                    ValidateResult validateResult = JSONObject.parseObject(responseString, ValidateResult.class);
                    if (validateResult.getStatusCode() == 1) {
                        handler.onRequestSucceeded(validateResult.getData());
                    } else
                        handler.onRequestFailed(validateResult.getMessage());
                } catch (Exception e) {
                    PromptUtil.show(mContext, R.string.network_abnormal);
                    handler.onRequestFailed("网络请求异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure", "" + responseString);
                handler.onRequestFailed("请求失败");
            }
        }, mContext);
    }
}
