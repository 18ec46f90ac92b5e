/*
 * Fetches a chat group's id, name and avatar from the server and builds a RongIM Group from them.
 * One shared instance keeps the context from its first creation. startEngine records the id and
 * sends the request through the application's circle service. The response handler then stores the
 * built Group and passes it to any registered listener. Failures with a non-negative integer code
 * go to the login-error handling, and other non-integer failures are shown as a prompt.
 */
package cn.raldaren.util.im;

import android.content.Context;
import android.net.Uri;

import cn.raldaren.application.IHealthApplication;
import cn.raldaren.controller.IHealthActivity;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.model.Group;

public class GroupInfoEngine {

    private static GroupInfoEngine instance;
    /**
     * Set only when the singleton is first built, so later getInstance calls ignore their
     * argument. It must be the IHealthApplication, because startEngine casts it.
     */
    private static Context context;

    private String groupId;
    private Group group;
    private GroupInfoListeners mListener;

    private GroupInfoEngine(Context context) {
        GroupInfoEngine.context = context;
    }

    public static GroupInfoEngine getInstance(Context _context) {
        if (null == instance) {
            instance = new GroupInfoEngine(_context);
        }
        return instance;
    }

    public Group startEngine(String groupid) {
        setGroupId(groupid);
        ((IHealthApplication) context).getCircleService(context).tyeGetGroupInfoByGid(groupid, getGetGroupInfoResponseHandler());
        // Returns the field as it stands when the call returns, which reflects this request only
        // if the handler has already run. The listener delivers each new result.
        return getGroupInfo();
    }

    private ResponseHandler getGetGroupInfoResponseHandler() {
        return new ResponseHandler() {
            @Override
            public void onRequestSucceeded(Object resultObj) {
                JSONObject jsonObject = JSON.parseObject(resultObj.toString());
                // The portrait Uri is the server base, plus "upload/avatar/", plus the photoPath
                // from the response.
                group = new Group(jsonObject.getString("id"), jsonObject.getString("name"), Uri.parse(IHealthClient.getBaseUrlWithoutMobileapi()+"upload/avatar/" + jsonObject.getString("photoPath")));
                if (mListener != null) {
                    mListener.onResult(group);
                }
            }

            @Override
            public void onRequestFailed(Object errorObj) {
                try {
                    // A code of 0 or more is passed on as a login error, and a negative code is
                    // ignored. A non-Integer error fails the cast and its text is shown instead,
                    // for example a message string.
                    if (((Integer) errorObj) > -1) {
                        super.onLoginError(IHealthActivity.INSTANCE, errorObj);
                    }
                } catch (Exception e) {
                    PromptUtil.show(IHealthActivity.INSTANCE, errorObj.toString());
                }
            }
        };
    }

    public String getGroupId() {
        return groupId;
    }

    public void setListener(GroupInfoListeners listener) {
        mListener = listener;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Group getGroupInfo() {
        return group;
    }

    public void setGroupInfo(Group groupInfo) {
        this.group = groupInfo;
    }

    public interface GroupInfoListeners {
        void onResult(Group group);
    }
}
