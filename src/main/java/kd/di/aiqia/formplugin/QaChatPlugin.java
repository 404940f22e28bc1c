/*
 * Serves the backend of a mobile chat form that hosts an H5 page in the iframe control
 * QA_CHAT_IFRAME and answers its postMessage calls. afterCreateNewData registers the page address,
 * and the page then calls the methods marked PostMessage by their methodKey with named parameters;
 * each method returns a MessageResult success or fail. The methods delegate to the conversation,
 * pre-quote, WeChat, customer, material and price services. The view's page id ties chat requests,
 * new conversations and the websocket address to this form instance. The conversation, pre-quote
 * and WeChat services are held in fields set once by a constructor, while customer and material
 * services are created on each call.
 */
package kd.di.aiqia.formplugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.di.aiqia.business.chat.ChatManager;
import kd.di.aiqia.business.client.CustomerService;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsService;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsServiceImpl;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.job.vo.MaxMinAvgPrice;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.business.prequote.PreQuoteService;
import kd.di.aiqia.business.wechat.WeChatService;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.customer.Customer;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.entity.prequote.EditMaterial;
import kd.di.aiqia.common.exception.AIAPErrorCode;
import kd.di.aiqia.common.iframe.annotation.PostMessage;
import kd.di.aiqia.common.iframe.annotation.PostMessageParam;
import kd.di.aiqia.common.iframe.entity.MessageResult;
import kd.di.aiqia.common.iframe.plugin.AbstractFormIframeH5Plugin;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.UploadUtil;

/**
 * QA问答对话框界面
 */
public class QaChatPlugin extends AbstractFormIframeH5Plugin {

    private static final Log logger = LogFactory.getLog(QaChatPlugin.class);

    /**
     * Every handler in this class names this key, so only messages from this iframe reach them.
     */
    public static final String QA_CHAT_IFRAME = "qa_chat_iframe";

    private final ConversationService conversationService;
    private final PreQuoteService preQuoteService;
    private final WeChatService weChatService;
    /**
     * Not final and created inline, so both constructors end up with the default implementation;
     * unlike the other three services, it cannot be supplied by the caller.
     */
    private AvgPriceOfCustomerMaterialsService avgPriceOfCustomerMaterialsService = new AvgPriceOfCustomerMaterialsServiceImpl();

    /**
     * Takes the three services from the caller instead of creating them.
     */
    public QaChatPlugin(ConversationService conversationService, PreQuoteService preQuoteService,
        WeChatService weChatService) {
        this.conversationService = conversationService;
        this.preQuoteService = preQuoteService;
        this.weChatService = weChatService;
    }

    /**
     * Creates default instances of the three services.
     */
    public QaChatPlugin() {
        this.conversationService = new ConversationService();
        this.preQuoteService = new PreQuoteService();
        this.weChatService = new WeChatService();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        logger.info("kd.di.aiqia.formplugin.QaChatPlugin.afterCreateNewData 移动表单初始化");

        super.afterCreateNewData(e);
        // 注册加载iframe的入口url
        if ("dev".equalsIgnoreCase(System.getProperty("env.type"))) {
            // The development server address is used only when the env.type system property equals
            // dev, ignoring case. A missing property or any other value selects the relative
            // packaged page below.
            registerIFrame(QA_CHAT_IFRAME, "http://172.19.106.81:8001/");
        } else {
            registerIFrame(QA_CHAT_IFRAME, "./kingdee/aiqa/aiqa_h5/aiqa.html");
        }
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "chat")
    public MessageResult<ArrayList<MessageData>> chat(
        @PostMessageParam("lastMessage") JsonObject lastMessageJ,
        @PostMessageParam("newMessage") JsonObject newMessageJ,
        @PostMessageParam("fileMessage") JsonObject fileMessage
    ) {
        logger.info("kd.di.aiqia.formplugin.QaChatPlugin.chat lastMessageJ={}", lastMessageJ.toJsonString());
        logger.info("kd.di.aiqia.formplugin.QaChatPlugin.chat newMessage={}", newMessageJ.toJsonString());

        // Both JSON objects are re-serialized to strings and deserialized into MessageData before
        // they are validated.
        MessageData lastMessage =
            JsonUtils.deserializeObject(lastMessageJ.toJsonString(), MessageData.class);
        MessageData newMessage =
            JsonUtils.deserializeObject(newMessageJ.toJsonString(), MessageData.class);

        // This runs before the try block, so any exception it throws leaves the method instead of
        // becoming a fail result.
        conversationService.checkParams(lastMessage, newMessage);

        try {
            // 处理业务逻辑
            ChatContext context = new ChatContext(this.getView().getPageId(), lastMessage, newMessage, fileMessage);
            // Any exception raised while handling the chat becomes a fail result with
            // ERROR_EXCEPTION and the exception message. On success the result carries null, so
            // this return value holds no reply content.
            ChatManager.chat(context);
        } catch (Exception e) {
            // 系统异常，返回错误信息
            return MessageResult.fail(AIAPErrorCode.ERROR_EXCEPTION.getCode(), e.getMessage());
        }

        return MessageResult.success(null);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "createconversation")
    public MessageResult<HashMap> createConversation(
        @PostMessageParam("conversationId") String conversationId,
        @PostMessageParam("customerId") String customerId
    ) {
        // Both ids arrive as strings and go through Long.parseLong, so a null or non-numeric value
        // throws NumberFormatException rather than returning a fail result. The map from the
        // service is returned unchanged.
        HashMap<String, Object> map =
            conversationService.createConversation(Long.parseLong(conversationId), Long.parseLong(customerId), this.getView().getPageId());
        return MessageResult.success(map);
    }

    /**
     * 创建websocket通信
     */
    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "wsurl")
    public MessageResult<String> getWSUrl() {
        // Builds the websocket address from the current request context. The protocol is wss when
        // the client path starts with https, and ws otherwise.
        logger.info("kd.di.aiqia.formplugin.QaChatPlugin.getWSUrl 创建websocket通信");

        // context
        String hostPath = RequestContext.get().getClientFullContextPath();
        // 标识
        String pageId = this.getView().getPageId();
        // 租户id
        String tenantId = RequestContext.get().getTenantId();
        // session
        String globalSessionId = RequestContext.get().getGlobalSessionId();
        // 协议
        String protocol = hostPath.startsWith("https") ? "wss" : "ws";
        // 去掉http://和https://
        hostPath = hostPath.replace("http://", "").replace("https://", "");

        // The stripped host path is joined directly to msgwatch/, so it needs a trailing slash.
        // identifytype receives the page id and token receives the global session id.
        String url = "{protocol}://{hostPath}msgwatch/?identifytype={identifytype}&token={token}";
        url = url.replace("{protocol}", protocol)
            .replace("{hostPath}", hostPath)
            .replace("{identifytype}", pageId)
            .replace("{tenantId}", tenantId)
            .replace("{token}", globalSessionId);

        return MessageResult.success(url);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "queryMaterial")
    public MessageResult<?> queryMaterial(@PostMessageParam("key") String key, @PostMessageParam("pageIndex") int pageIndex, @PostMessageParam("pageSize") int pageSize) {
        logger.info("MaterialPlugin queryMaterial params key：{} , pageIndex:{} , pageSize:{}", key, pageIndex, pageSize);
        // Searches materials by key with the page's paging values. The page is logged as JSON and
        // then returned unchanged.
        MaterialService materialService = new MaterialService();
        PageData<EditMaterial> materialList = materialService.queryMaterials(key, pageIndex, pageSize);
        logger.info("MaterialPlugin queryMaterial result： {}", JsonUtils.serializeObject(materialList));

        return MessageResult.success(materialList);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "uploadfile")
    public MessageResult<?> uploadFile(
        @PostMessageParam("conversationId") String conversationId,
        @PostMessageParam("fileMessage") InputStream fileMessage
    ) {
        // 上传文件
        String fileUrl = UploadUtil.upload("messageFile_" + DateUtil.currentStrDateTime() + "_" + conversationId, fileMessage);
        // 绑定到会话附件
        UploadUtil.bindAttachment("aiqa_conversation", conversationId, fileUrl, "attachmentpanel", null);

        return MessageResult.success(fileUrl);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "queryCustomer")
    public MessageResult<?> queryClient(
        @PostMessageParam("name") String name,
        @PostMessageParam("pageNo") int pageNo,
        @PostMessageParam("pageSize") int pageSize) {
        // Errors are not caught here, so exceptions from the customer query propagate to the
        // caller.
        CustomerService customerService = new CustomerService();
        PageData<Customer> pageData = customerService.queryCustomer(name, pageNo, pageSize);
        return MessageResult.success(pageData);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "createCustomer")
    public MessageResult<?> createCustomer(
        @PostMessageParam("name") String name,
        @PostMessageParam("phoneNumber") String phoneNumber,
        @PostMessageParam("address") String address) {
        CustomerService customerService = new CustomerService();
        Customer customer = null;
        // Unlike queryClient, failures are caught: any exception is logged and reported as
        // ERROR_CREATE_CUST_FAILD with its message. Otherwise the created Customer is returned.
        try {
            customer = customerService.createCustomer(name, phoneNumber, address);
        } catch (Exception e) {
            logger.info("kd.di.aiqia.formplugin.QaChatPlugin.createCustomer 创建客户异常, error{}", e);
            return MessageResult.fail(AIAPErrorCode.ERROR_CREATE_CUST_FAILD.getCode(), e.getMessage());
        }
        return MessageResult.success(customer);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "parseInput")
    public MessageResult<?> parseInput(@PostMessageParam("input") String input) {
        CustomerService customerService = new CustomerService();
        // Free text, such as a company name, phone number and address on one line as
        // PromptPlugin.test sends, is turned into a Customer. That Customer is returned as is.
        Customer customer = customerService.parseInput(input);
        return MessageResult.success(customer);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "curcustomerlist")
    public MessageResult<?> getCurCustomerList() {
        // Returns the service's customer list with no parameters from the page.
        ArrayList<Map<String, Object>> curCustomerList = conversationService.getCurCustomerList();
        return MessageResult.success(curCustomerList);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "conversationlist")
    public MessageResult<?> conversationList(@PostMessageParam("customerId") String customerId, @PostMessageParam("pageNo") int pageNo, @PostMessageParam("pageSize") int pageSize) {
        // Long.parseLong makes a null or non-numeric customerId throw NumberFormatException.
        // getMessageList below converts its id with ConvertUtil.toLong instead.
        ArrayList<Map<String, Object>> conversations = conversationService.conversationList(Long.parseLong(customerId), pageNo, pageSize);
        return MessageResult.success(conversations);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "messagelist")
    public MessageResult<?> getMessageList(@PostMessageParam("conversationId") String conversationId, @PostMessageParam("pageNo") int pageNo, @PostMessageParam("pageSize") int pageSize) {
        // Pages of the conversation's messages come straight from the service.
        ArrayList<MessageData> messageList = conversationService.getMessageList(ConvertUtil.toLong(conversationId), pageNo, pageSize);
        return MessageResult.success(messageList);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "editPreQuote")
    public MessageResult<?> editPreQuote(@PostMessageParam("lastMessage") JsonObject lastMessage) {
        logger.info("QaChatPlugin.chat - editPreQuote - lastMessage={}", JsonUtils.serializeObject(lastMessage));
        // A null message throws KDBizException, whereas a missing conversation id or a zero
        // pre-quote id return fail code 1.
        if (lastMessage == null) {
            throw new KDBizException("Sorry, lastMessage dose not exist");
        }

        MessageData lastMsg =
                JsonUtils.deserializeObject(lastMessage.toString(), MessageData.class);
        // The message itself names the conversation whose pre-quotation is being edited.
        String conversationStrid = lastMsg.getConversationId();
        if (StringUtils.isEmpty(conversationStrid)) {
            logger.info("QaChatPlugin.chat - editPreQuote - conversationId not exist ：{}", conversationStrid);
            return MessageResult.fail("1", "conversationId not exist");
        }
        Long conversationId = Long.valueOf(conversationStrid);
        // The conversation record is loaded by primary key through the cache. Its prequoteid
        // reference gives the pre-quotation, and its name field becomes the title passed to
        // editPreQuote.
        DynamicObject conversationObj = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        DynamicObject conPreQuoteObj = conversationObj.getDynamicObject("prequoteid");
        if (conPreQuoteObj == null) {
            logger.info("queryUnitPrice-当前会话下预报价单Id不存在，conversationId：{}", conversationId);
            throw new KDBizException("Sorry, pre quotation does not exist");
        }
        Long preQuoteId = conPreQuoteObj.getLong("id");

        // A reference whose id reads as 0 is treated as absent.
        if (preQuoteId == 0) {
            logger.info("QaChatPlugin.chat - editPreQuote - preQuoteId not exist");
            return MessageResult.fail("1", "preQuoteId not exist");
        }
        String title = conversationObj.getString("name");

        // This starts empty, but a KDBizException makes the method return. The list passed to
        // setMsg is therefore always the one the service produced.
        List<Msg> msgList = new ArrayList<>();
        try {
            msgList = preQuoteService.editPreQuote(conversationId, preQuoteId, lastMsg.getMsg(), title);
        } catch (KDBizException kdBizException) {
            logger.info("QaChatPlugin.chat - editPreQuote Exception", kdBizException);
            return MessageResult.fail("1", "Save failed.");
        }
        logger.info("获取返回结果msgList: {}", JsonUtils.serializeObject(msgList));
        // The edited Msg list replaces the message content before updateMessage saves it against
        // the conversation.
        lastMsg.setMsg(msgList);
        // A null message id becomes 0; otherwise the string is parsed, so for example "42" gives
        // 42.
        long messageId = lastMsg.getMessageId() == null ? 0 : Long.parseLong(lastMsg.getMessageId());
        conversationService.updateMessage(lastMsg, conversationObj, messageId);
        return MessageResult.success("Save successful.");
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "queryUnitPrice")
    public MessageResult queryUnitPrice(@PostMessageParam("materials") String materials, @PostMessageParam("conversationId") String conversationId) {
        logger.info("QaChatPlugin.chat - queryUnitPrice - conversationId: {},materials:{}", conversationId, materials);
        ArrayList<EditMaterial> materialRsps = new ArrayList<>();
        try {
            // Only KDBizException is turned into fail code 1. A null or non-numeric conversationId
            // makes Long.valueOf throw NumberFormatException, which is not caught here.
            materialRsps = preQuoteService.queryUnitPrice(Long.valueOf(conversationId), materials);
        } catch (KDBizException kdBizException) {
            logger.info("QaChatPlugin.chat - queryUnitPrice Exception", kdBizException);
            return MessageResult.fail("1", "Sorry , price acquisition failed.");
        }
        logger.info("获取结果: {}", JsonUtils.serializeObject(materialRsps));
        return MessageResult.success(materialRsps);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "changecustomer")
    public MessageResult<String> changeCustomer(@PostMessageParam("customerId") String customerId) {
        // Switches the conversation to the given customer and returns the resulting conversation
        // id as a string.
        long conversationId = conversationService.changeCustomer(ConvertUtil.toLong(customerId));
        return MessageResult.success(ConvertUtil.toString(conversationId));
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "weChatJSSDKSignature")
    public MessageResult<HashMap> weChatJSSDKSignature(@PostMessageParam("url") String url) {
        // Returns the map that WeChatService builds for the page URL it is given.
        HashMap<String, String> map = weChatService.weChatJSSDKSignature(url);
        return MessageResult.success(map);
    }

    /**
     * 查询用户是否已经签署苍穹发模型协议
     */
    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "isUserAgree")
    public MessageResult<?> isUserAgree() {
        logger.info("QaChatPlugin#isUserAgree查询是否签署苍穹发模型协议");
        // Calls GaiPrivacyService.isUserAgree in the ai/gai service with no arguments. A null
        // reply stays null after the cast to Boolean and is passed on as the result data.
        Boolean agree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiPrivacyService", "isUserAgree", new Object[] {});
        return MessageResult.success(agree);
    }

    /**
     * 签署苍穹发模型协议
     */
    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "signPrivacyAgreement")
    public MessageResult<?> signPrivacyAgreement() {
        logger.info("【GPT-微服务服务】隐私协议服务：签署协议接口 - 开始");
        // The arguments are USER_PRIVACY_POLICY and true. Casting to primitive boolean unboxes the
        // reply, so a null reply would throw NullPointerException.
        boolean bResult = (boolean) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiPrivacyService", "signPrivacyAgreement", new Object[] {
                        "USER_PRIVACY_POLICY", true});
        logger.info("签署结果" + (bResult ? "成功" : "失败"));
        logger.info("【GPT-微服务服务】隐私协议服务：签署协议接口 - 结束");
        return MessageResult.success(bResult);
    }


    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "avgPrice")
    public MessageResult<?> avgPrice(
            @PostMessageParam("days") String days,
            @PostMessageParam("materialId") long materialId,
            @PostMessageParam("customerId") long customerId) {
        logger.info("");
        // days stays a string. The service takes customerId before materialId, the reverse of the
        // order the page sends them. The DTO is returned unchanged.
        AvgPriceOfCustomerMaterialsRespDTO avgPriceOfCustomerMaterialsRespDTO = avgPriceOfCustomerMaterialsService.queryAvgPriceOfCustomerMaterials(days, customerId, materialId);
        return MessageResult.success(avgPriceOfCustomerMaterialsRespDTO);
    }

    @PostMessage(controlKey = QA_CHAT_IFRAME, methodKey = "extremePrice")
    public MessageResult<?> extremePrice(
            @PostMessageParam("materialId") long materialId,
            @PostMessageParam("customerId") long customerId) {
        // Returns the MaxMinAvgPrice that the service computes for this customer and material. The
        // ids are passed in customer-then-material order.
        MaxMinAvgPrice maxMinAvgPrice = avgPriceOfCustomerMaterialsService.getMaxMinAvgPrice(customerId, materialId);
        return MessageResult.success(maxMinAvgPrice);
    }
}
