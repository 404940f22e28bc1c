/*
 * Holds one message of a conversation as a mutable bean: a role, the ordered list of typed parts
 * and a display time string. emptyTxtRobotMessage builds the starting robot reply for a
 * conversation as a one-element list.
 */
package kd.di.aiqia.common.entity.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.di.aiqia.common.utils.DateUtil;

/** A chat message of a conversation. */
public class MessageData {
    /**
     * Values for role; the factory below uses ROLE_ROBOT.
     */
    public static final String ROLE_USER = "user";
    public static final String ROLE_ROBOT = "robot";

    private String conversationId;
    private String messageId;
    private String role;
    private List<Msg> msg;
    private String time;

    public static List<MessageData> emptyTxtRobotMessage(DynamicObject conversation) {
        MessageData data = new MessageData();
        // The bill's primary key as text, so a key of 1001 becomes "1001".
        data.setConversationId(String.valueOf(conversation.getPkValue()));
        data.setRole(ROLE_ROBOT);
        // An empty, mutable part list, so callers can append parts to the reply.
        data.setMsg(new ArrayList<>());
        // Stamped with the creation time as formatted by DateUtil; messageId stays null.
        data.setTime(DateUtil.convert(new Date()));
        List<MessageData> list = new ArrayList<>();
        list.add(data);
        return list;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public List<Msg> getMsg() {
        return msg;
    }

    public void setMsg(List<Msg> msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
