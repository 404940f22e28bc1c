/*
 * Stores chat messages as aiqa_message rows and sends them to the page bound to their
 * conversation. save inserts or updates a row and writes the resulting conversation id, message id
 * and time back into the MessageData. publish saves a whole list that way and then pushes it as
 * JSON to the conversation's pageid. text builds a single text part used by the chat and customer
 * code.
 */
package kd.di.aiqia.business.message;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MsgWatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

/** Saves chat messages (aiqa_message) and pushes them to the page bound to their conversation. */
public class MessageManager {

    public static void publish(long conversationId, List<MessageData> messages) {
        DynamicObject conversation = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation");
        messages.forEach(m -> save(conversation, m));
        // Sending comes after every save, so the pushed JSON already carries ids and times. A
        // conversation bound to no page still gets its messages saved.
        MsgWatchServiceHelper.sendMessage(conversation.getString("pageid"), JsonUtils.serializeObject(messages));
    }

    /** Saves the message as a row of the conversation (its own row when it has a message id) and sets its ids and time. */
    public static void save(DynamicObject conversation, MessageData m) {
        // A message id that matches no stored row also leads to a new row.
        DynamicObject row = StringUtil.isEmpty(m.getMessageId()) ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(m.getMessageId()), "aiqa_message");
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("aiqa_message");
            // createtime is set only on new rows, so overwriting a message keeps its original
            // time.
            row.set("createtime", new Date());
        }
        row.set("conversationid", conversation);
        row.set("role", m.getRole());
        row.set("content", JsonUtils.serializeObject(m.getMsg()));
        SaveServiceHelper.save(new DynamicObject[]{row});
        m.setConversationId(String.valueOf(conversation.getPkValue()));
        m.setMessageId(String.valueOf(row.getPkValue()));
        m.setTime(DateUtil.convert(row.getDate("createtime")));
    }

    /**
     * The "text" type is the one ChatManager keeps when it builds its prompt.
     */
    public static Msg text(String content) {
        Msg msg = new Msg();
        msg.setType("text");
        msg.setContent(content);
        return msg;
    }
}
