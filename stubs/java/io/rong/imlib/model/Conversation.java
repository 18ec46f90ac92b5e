/*
 * Small stand-in for the RongCloud IM SDK (io.rong.imlib.model.Conversation), which can't be had
 * from a package registry. Only the conversation types are held.
 */
package io.rong.imlib.model;

public class Conversation {

    /**
     * 会话类型；getName() 是 rong:// Uri 中使用的小写名
     */
    public enum ConversationType {
        PRIVATE("private"),
        DISCUSSION("discussion"),
        GROUP("group"),
        CHATROOM("chatroom"),
        CUSTOMER_SERVICE("customer_service"),
        SYSTEM("system");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
