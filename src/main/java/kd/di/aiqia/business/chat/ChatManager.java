/*
 * Runs one synchronous chat round trip. The incoming message is stored through MessageManager, and
 * the conversation's whole stored history is flattened into a single prompt string. That prompt
 * goes to the platform's GaiLlmService through the dispatch service, and the answer comes back
 * through MessageManager.publish. ConversationService supplies both the page binding and the
 * history, so the user's message has to be saved before the history is read if it is to appear in
 * the prompt.
 */
package kd.di.aiqia.business.chat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.utils.ConvertUtil;

/** One chat turn with the platform's language model. */
public class ChatManager {

    /**
     * Binds the conversation to the asking page, saves the user's message, asks the model with the conversation's
     * text ("role: text" lines) and the file message, and publishes its reply.
     */
    @SuppressWarnings("unchecked")
    public static void chat(ChatContext context) {
        MessageData message = context.getNewMessage();
        // The conversation id arrives as a string and is converted once; the same id is then used
        // to bind the page, load the row, read the history and publish the reply.
        long conversationId = ConvertUtil.toLong(message.getConversationId());
        ConversationService conversations = new ConversationService();
        // The customer id is passed as 0, and with a non-zero conversation id the customer
        // argument is never read, so this call only rewrites the page binding of an existing
        // conversation.
        conversations.createConversation(conversationId, 0, context.getPageId());
        DynamicObject conversation = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation");
        // Clearing the id makes MessageManager.save insert a new row rather than overwrite one,
        // and the role is forced to user whatever the client sent.
        message.setMessageId(null);
        message.setRole(MessageData.ROLE_USER);
        MessageManager.save(conversation, message);
        StringBuilder prompt = new StringBuilder();
        // Page 1 with a size of Integer.MAX_VALUE reads the whole history oldest first, including
        // the message just saved. Parts whose type is not "text" are skipped, so a message holding
        // only non-text parts adds no line.
        for (MessageData m : conversations.getMessageList(conversationId, 1, Integer.MAX_VALUE)) {
            for (Msg msg : m.getMsg()) {
                if ("text".equals(msg.getType())) {
                    prompt.append(m.getRole()).append(": ").append(msg.getContent()).append('\n');
                }
            }
        }
        // The file message goes after the history as one JSON line, so the model sees it last.
        if (context.getFileMessage() != null && !context.getFileMessage().isEmpty()) {
            prompt.append("file: ").append(context.getFileMessage().toJsonString()).append('\n');
        }
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiLlmService", "chat", prompt.toString());
        // A missing status or any value other than Boolean.TRUE counts as a failure. In that case
        // nothing is published, but the user's message saved above stays stored.
        if (!Boolean.TRUE.equals(result.get("status"))) {
            throw new KDBizException("the language model failed: " + result.get("errMsg"));
        }
        List<MessageData> reply = MessageData.emptyTxtRobotMessage(conversation);
        // Only the first message of the built list gets the answer, and String.valueOf turns a
        // missing data entry into the text "null".
        reply.get(0).setMsg(Collections.singletonList(MessageManager.text(String.valueOf(result.get("data")))));
        MessageManager.publish(conversationId, reply);
    }
}
