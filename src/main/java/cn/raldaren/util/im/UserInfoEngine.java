/*
 * Fetches a user's id, name and avatar from the server and builds a RongIM UserInfo from them. One
 * shared instance keeps the context it was first created with. startEngine records the user id and
 * sends the request through the application's circle service. The handler parses the response,
 * stores the result and hands it to any registered listener. Errors with a non-negative integer
 * code go to the login-error handling, and non-integer errors are shown as a prompt.
 */
package cn.raldaren.util.im;

import android.content.Context;
import android.net.Uri;

import cn.raldaren.application.IHealthApplication;
import cn.raldaren.controller.IHealthActivity;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.model.UserInfo;

public class UserInfoEngine {

    private String userid;
    /**
     * Assigned only by the constructor, which runs once, so the first caller's context is kept.
     * startEngine casts it to IHealthApplication, so it must be that application object.
     */
    private static Context context;
    private static UserInfoEngine instance;
    private UserInfo userInfo;
    private UserInfoListener mListener;

    public static UserInfoEngine getInstance(Context _context) {
        if (instance == null) {
            instance = new UserInfoEngine(_context);
        }
        return instance;
    }

    private UserInfoEngine(Context _context) {
        context = _context;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo startEngine(String userid) {
        setUserid(userid);
        ((IHealthApplication) context).getCircleService(context).tyeGetUserInfoByUid(userid, getGetUserInfoResponseHandler());
        // Returns whatever the field holds when the call returns, which reflects this request only
        // if the handler has already run. The listener is how each new result arrives.
        return getUserInfo();
    }

    private ResponseHandler getGetUserInfoResponseHandler() {
        return new ResponseHandler() {
            @Override
            public void onRequestSucceeded(Object resultObj) {
                JSONObject jsonObject = JSON.parseObject(resultObj.toString());

                // The response fields read are userId, userName and avatar.
                String uId = jsonObject.getString("userId");
                String uName = jsonObject.getString("userName");
                // Unlike group avatars, this avatar is used as given, with no server base
                // prepended. A user without one gets no portrait Uri.
                String uImg = jsonObject.getString("avatar");
                userInfo = new UserInfo(uId, uName, uImg == null ? null : Uri.parse(uImg));
                if (mListener != null) {
                    mListener.onResult(userInfo);
                }
            }

            @Override
            public void onRequestFailed(Object errorObj) {
                try {
                    // Non-negative codes are passed on as a login error and negative codes are
                    // ignored. An error that is not an Integer throws on the cast and is caught,
                    // and its text is shown instead.
                    if (((Integer) errorObj) > -1) {
                        super.onLoginError(IHealthActivity.INSTANCE, errorObj);
                    }
                } catch (Exception e) {
                    PromptUtil.show(IHealthActivity.INSTANCE, errorObj.toString());
                }
            }
        };
    }

    public void setListener(UserInfoListener listener) {
        mListener = listener;
    }

    public interface UserInfoListener {
        void onResult(UserInfo userInfo);
    }
}
