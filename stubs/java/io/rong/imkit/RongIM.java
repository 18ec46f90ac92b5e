/*
 * Small stand-in for the RongCloud IM SDK (io.rong.imkit.RongIM), which can't be had from a
 * package registry. It holds only the members the app calls: init, getInstance, connect and the
 * unread counts, kept in memory per conversation type + target id.
 */
package io.rong.imkit;

import android.content.Context;
import android.util.Log;

import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.Map;

public class RongIM {

    private static final String TAG = "RongIM";

    private static RongIM sInstance;

    /**
     * unread message counts, keyed by "type:targetId"
     */
    private final Map<String, Integer> mUnreadCounts = new HashMap<String, Integer>();

    private RongIM() {
    }

    /**
     * Creates the single instance; later calls keep it.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new RongIM();
        }
    }

    /**
     * null before init
     */
    public static synchronized RongIM getInstance() {
        return sInstance;
    }

    /**
     * There is no IM server behind the stand-in, so the token itself is taken as the user id.
     * An empty token is reported as incorrect, a call before init as an error. The callback runs
     * on the calling thread before connect returns.
     */
    public static void connect(String token, ConnectCallback callback) {
        if (getInstance() == null) {
            Log.d(TAG, "connect before init");
            callback.onError("NOT_INIT");
            return;
        }
        if (token == null || token.trim().length() == 0) {
            callback.onTokenIncorrect();
            return;
        }
        String userId = token.trim();
        Log.d(TAG, "connected as " + userId);
        callback.onSuccess(userId);
    }

    public synchronized int getUnreadCount(Conversation.ConversationType conversationType, String targetId) {
        Integer count = mUnreadCounts.get(key(conversationType, targetId));
        return count == null ? 0 : count;
    }

    /**
     * Records one arriving message for the conversation, so its unread count grows by one.
     */
    public synchronized void onMessageReceived(Conversation.ConversationType conversationType, String targetId) {
        String key = key(conversationType, targetId);
        Integer count = mUnreadCounts.get(key);
        mUnreadCounts.put(key, count == null ? 1 : count + 1);
    }

    private static String key(Conversation.ConversationType conversationType, String targetId) {
        return (conversationType == null ? "" : conversationType.getName()) + ":" + targetId;
    }

    /**
     * 连接结果回调
     */
    public static abstract class ConnectCallback {

        public abstract void onSuccess(String userId);

        public abstract void onError(String errorCode);

        /**
         * token 无效或过期
         */
        public abstract void onTokenIncorrect();
    }
}
