/*
 * Fixes the page id, the newly sent message and any attached file message at construction; the
 * fields are final and exposed only through getters.
 */
package kd.di.aiqia.common.entity.chat;

import kd.di.aiqia.common.entity.json.JsonObject;

/** The input of one chat turn. */
public class ChatContext {
    private final String pageId;
    private final MessageData newMessage;
    private final JsonObject fileMessage;

    public ChatContext(String pageId, MessageData lastMessage, MessageData newMessage, JsonObject fileMessage) {
        this.pageId = pageId;
        this.newMessage = newMessage;
        this.fileMessage = fileMessage;
    }

    public String getPageId() {
        return pageId;
    }

    public MessageData getNewMessage() {
        return newMessage;
    }

    public JsonObject getFileMessage() {
        return fileMessage;
    }
}
