/*
 * Keeps the current user's chat conversations with customers and reads and writes their messages.
 * Creating a conversation also creates an empty pre-quotation and stores a reference to it. Every
 * call, new or existing, rebinds the conversation to a page id, which MessageManager later reads
 * to push messages. List queries are restricted to conversations whose creator is the current user
 * and are ordered newest first. Rows are exposed as string-keyed maps through toMap, whose
 * conversationId key changeCustomer reads back.
 */
package kd.di.aiqia.business.conversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.assertion.Assert;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

/** The current user's conversations (aiqa_conversation) with customers, and their messages (aiqa_message). */
public class ConversationService {

    private static final String ENTITY = "aiqa_conversation";
    private static final String FIELDS = "name,customerid,customername,prequoteid,creator,pageid,createtime";
    /**
     * The id breaks ties between rows sharing a createtime, so paging stays stable.
     */
    private static final String LATEST = "createtime desc, id desc";

    /**
     * The call throws when the new message is null, its conversation id is blank, or its part list
     * is null or empty. Otherwise it returns without changing anything.
     */
    public void checkParams(MessageData lastMessage, MessageData newMessage) {
        if (newMessage == null || StringUtil.isBlank(newMessage.getConversationId()) || newMessage.getMsg() == null
            || newMessage.getMsg().isEmpty()) {
            throw new KDBizException("the new message, its conversation id or its content is missing");
        }
    }

    /**
     * conversationId 0 makes a new conversation with an empty pre-quotation, keeping the customer's name in full
     * pinyin; either way the page is bound to it.
     */
    public HashMap<String, Object> createConversation(long conversationId, long customerId, String pageId) {
        DynamicObject conversation;
        // A new conversation needs an existing customer, and Assert fails the call otherwise. Its
        // name is the customer's name, a space and the current time.
        if (conversationId == 0) {
            DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerId, "bd_customer");
            Assert.notNull(customer, "customer not found: " + customerId);
            DynamicObject preQuote = BusinessDataServiceHelper.newDynamicObject("aiqa_prequote");
            preQuote.set("billno", "PQ" + DateUtil.currentStrDateTime());
            // The pre-quotation is saved before the conversation so that the conversation's
            // reference points to a stored bill. Its bill number is "PQ" plus the current
            // date-time string.
            SaveServiceHelper.save(new DynamicObject[]{preQuote});
            conversation = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            conversation.set("name", customer.getString("name") + " " + DateUtil.convert(new Date()));
            conversation.set("customerid", customer);
            // toMap reports customerName from the customer reference, not from this stored field.
            conversation.set("customername", UserOperationUtils.getFullSpellByName(customer.getString("name")));
            conversation.set("prequoteid", preQuote);
            // The creator is the field that mine() filters on, so this is what makes the
            // conversation appear in the user's lists.
            conversation.set("creator", RequestContext.get().getCurrUserId());
            conversation.set("createtime", new Date());
        } else {
            conversation = BusinessDataServiceHelper.loadSingle(conversationId, ENTITY);
            Assert.notNull(conversation, "conversation not found: " + conversationId);
        }
        // The page id is overwritten on every call, with null as well, as changeCustomer passes.
        // The last caller therefore owns the binding that publish uses.
        conversation.set("pageid", pageId);
        SaveServiceHelper.save(new DynamicObject[]{conversation});
        return toMap(conversation);
    }

    /** The current user's customers, each with its latest conversation, latest first. */
    public ArrayList<Map<String, Object>> getCurCustomerList() {
        Map<Long, Map<String, Object>> customers = new LinkedHashMap<>();
        // All of the user's conversations are loaded newest first, and putIfAbsent keeps only the
        // first one seen per customer. For example, A (customer 1, day 3), B (customer 2, day 2)
        // and C (customer 1, day 1) give [A, B].
        for (DynamicObject c : BusinessDataServiceHelper.load(ENTITY, FIELDS, mine().toArray(), LATEST)) {
            customers.putIfAbsent(c.getLong("customerid.id"), toMap(c));
        }
        return new ArrayList<>(customers.values());
    }

    /** The current user's conversations with the customer, latest first; pageNo counts from 1. */
    public ArrayList<Map<String, Object>> conversationList(long customerId, int pageNo, int pageSize) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        // pageNo 1 is page index 0, and smaller values are clamped to 0.
        for (DynamicObject c : BusinessDataServiceHelper.load(ENTITY, FIELDS, mine().and("customerid", "=", customerId).toArray(), LATEST,
            Math.max(pageNo - 1, 0), pageSize)) {
            list.add(toMap(c));
        }
        return list;
    }

    /** A page of the conversation's messages counted from the latest (pageNo from 1), oldest first. */
    public ArrayList<MessageData> getMessageList(long conversationId, int pageNo, int pageSize) {
        // The page is cut from the newest end. The loop below then reverses it, so with messages
        // m1 to m5 and a page size of 2, page 1 loads m5, m4 and returns m4, m5.
        DynamicObject[] rows = BusinessDataServiceHelper.load("aiqa_message", "conversationid,role,content,createtime",
            new QFilter("conversationid", "=", conversationId).toArray(), LATEST, Math.max(pageNo - 1, 0), pageSize);
        ArrayList<MessageData> list = new ArrayList<>();
        for (int i = rows.length - 1; i >= 0; i--) {
            MessageData m = new MessageData();
            m.setConversationId(String.valueOf(conversationId));
            m.setMessageId(String.valueOf(rows[i].getPkValue()));
            m.setRole(rows[i].getString("role"));
            // content holds the JSON list of Msg parts that MessageManager.save writes.
            m.setMsg(JsonUtils.deserializeObject(rows[i].getString("content"), new TypeReference<List<Msg>>() { }));
            m.setTime(DateUtil.convert(rows[i].getDate("createtime")));
            list.add(m);
        }
        return list;
    }

    /** Writes the message into its row (a new row when messageId is 0). */
    public void updateMessage(MessageData message, DynamicObject conversation, long messageId) {
        // An id of 0 becomes null, which makes MessageManager.save insert a new row. Any other id
        // overwrites that row, or inserts if no such row exists.
        message.setMessageId(messageId == 0 ? null : String.valueOf(messageId));
        MessageManager.save(conversation, message);
    }

    /** The current user's latest conversation with the customer, else a new one. */
    public long changeCustomer(long customerId) {
        // The first page with size 1 is the newest conversation with this customer.
        ArrayList<Map<String, Object>> latest = conversationList(customerId, 1, 1);
        // A newly created conversation here gets a null page id. In both cases the id is read from
        // the conversationId key that toMap fills.
        return ConvertUtil.toLong((latest.isEmpty() ? createConversation(0, customerId, null) : latest.get(0)).get("conversationId"));
    }

    /**
     * The user is read from the request context at call time, so results depend on who is calling.
     */
    private static QFilter mine() {
        return new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    }

    /**
     * Ids are turned into strings, and the customer and pre-quotation ids are read through the
     * references.
     */
    private static HashMap<String, Object> toMap(DynamicObject c) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("conversationId", String.valueOf(c.getPkValue()));
        map.put("conversationName", c.getString("name"));
        map.put("customerId", String.valueOf(c.getLong("customerid.id")));
        map.put("customerName", c.getString("customerid.name"));
        map.put("preQuoteId", String.valueOf(c.getLong("prequoteid.id")));
        map.put("createTime", DateUtil.convert(c.getDate("createtime")));
        return map;
    }
}
