// Stand-in for the platform's AI stream message: one kind (chat, error or multi_msg) with its data.
package kd.ai.sdk.model.agent;

import java.util.List;

public class AgentMessage {

    public static final String CHAT = "chat";
    public static final String ERROR = "error";
    public static final String MULTI_MSG = "multi_msg";

    private final String type;
    private final Object data;

    public AgentMessage(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static AgentMessage chat(String text) {
        return new AgentMessage(CHAT, new ChatData(text));
    }

    public static AgentMessage error(String desc) {
        return new AgentMessage(ERROR, new ErrorData(desc));
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public boolean isChat() {
        return CHAT.equals(type);
    }

    public boolean isError() {
        return ERROR.equals(type);
    }

    public boolean isMultiMsg() {
        return MULTI_MSG.equals(type);
    }

    public static class ChatData {
        private final String message;

        public ChatData(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ErrorData {
        private final String desc;

        public ErrorData(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static class MultiMsgData {
        private final List<MessageElement> msgList;

        public MultiMsgData(List<MessageElement> msgList) {
            this.msgList = msgList;
        }

        public List<MessageElement> getMsgList() {
            return msgList;
        }
    }

    public static class MessageElement {
        private final String value;

        public MessageElement(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
