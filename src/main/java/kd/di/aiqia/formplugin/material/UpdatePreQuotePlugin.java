/*
 * Removes one material line from a pre-quote bill and tells the conversation that the material was
 * not found. It loads the bill by prequoteId, deletes the entry whose id equals entryId, renumbers
 * the remaining lines from 1 and saves the bill. It then loads the conversation by conversationId
 * and publishes one text robot message carrying a fixed apology. If the bill is missing or has no
 * lines, it returns null instead of a result map and neither saves nor publishes.
 */
package kd.di.aiqia.formplugin.material;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 更新预报价单插件
 */
public class UpdatePreQuotePlugin implements IGPTAction {

    private static final Log logger = LogFactory.getLog(UpdatePreQuotePlugin.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {

        // The key here is "prequoteId" with a lowercase q, unlike the "preQuoteId" key read by the
        // other actions in this package.
        String preQuoteId = map.get("prequoteId");
        String entryId = map.get("entryId");
        String conversationId = map.get("conversationId");
        logger.info("UpdatePreQuotePlugin - preQuoteId：{}，entryID：{}，conversationId:{}", preQuoteId, entryId, conversationId);

        String materialName = map.get("clarifyContent");

        // prequoteId must parse as a long, or the action throws before anything is changed.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(preQuoteId),"aiqa_prequote");

        if (dynObj==null){
            logger.info("预报价单不存在，preQuoteId：{}",preQuoteId);
            return null;
        }

        DynamicObjectCollection materialColls = dynObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(materialColls)){
            logger.info("预报价单中未添加任何物料，preQuoteId：{}",preQuoteId);
            return null;
        }

        logger.info("UpdatePreQuotePlugin.invokeAction materialColls1={}", materialColls.size());

        // The deletion is saved before the conversation is touched, so a failure while loading the
        // conversation or publishing leaves the line already removed.
        deleteNotExistMaterial(entryId,dynObj,materialColls);

        materialColls.forEach(material -> {
           logger.info("删除后的物料序号: {}", material.get("seq"));
        });

        logger.info("UpdatePreQuotePlugin.invokeAction materialColls2={}", JsonUtils.serializeObject(materialColls));

        // conversationId must parse as a long; the conversation is loaded only after the bill has
        // been saved.
        DynamicObject conversation = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(conversationId),"aiqa_conversation");
        List<MessageData> messageDataList = getMessageData(conversation,"抱歉，当前系统中未查询到您需要的物料。建议您检查输入信息是否准确，或稍后再次尝试。");

        MessageManager.publish(conversation.getLong("id"), messageDataList);
        return new HashMap<String, String>(16) {
            {
                put("errCode", "0");
            }
        };
    }

    /**
     * Walks the lines in order, drops each line whose id matches entryId and gives the rest
     * consecutive seq values. Example: lines with ids 11, 12 and 13 and entryId 12 leave 11 as seq
     * 1 and 13 as seq 2. If no id matches, nothing is removed, but every line is still renumbered
     * and the bill is still saved.
     */
    private static void deleteNotExistMaterial(String entryId, DynamicObject dynObj, DynamicObjectCollection materialColls) {
        // 使用Iterator来避免ConcurrentModificationException
        Iterator<DynamicObject> iterator = materialColls.iterator();
        int seq = 1;
        while (iterator.hasNext()) {
            DynamicObject material = iterator.next();
            long curEntryId = material.getLong("id");
            // entryId is parsed again for each line, so a non-numeric value throws on the first
            // line, before the save.
            if (curEntryId == Long.parseLong(entryId)) {
                iterator.remove();  // 安全地删除当前元素
                continue;
            }
            //更新序号
            material.set("seq",seq ++);

        }
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }

    /**
     * Takes the empty robot message list built for the conversation and replaces the content of
     * its first message with one text Msg holding the given text.
     */
    private List<MessageData> getMessageData(DynamicObject conversation, String text) {
        List<MessageData> messageDataList = MessageData.emptyTxtRobotMessage(conversation);
        MessageData messageData = messageDataList.get(0);
        Msg msg = new Msg();
        msg.setType("text");
        msg.setContent(text);
        messageData.setMsg(Collections.singletonList(msg));
        return messageDataList;
    }

    /**
     * Joins brand, specification and name in that order, skipping empty values; brand and
     * specification each carry a trailing space, so brand "Acme" alone gives "Acme ".
     */
    private String getMaterialName(String brand, String specification,String name){
    logger.info("brand:{}, specification:{}, materialName:{}", brand, specification,name);
            String materialName = "";
            if (StringUtils.isNotEmpty(brand)) {
                materialName += brand + " ";
            }
            if (StringUtils.isNotEmpty(specification)) {
                materialName += specification + " ";
            }
            if (StringUtils.isNotEmpty(name)){
                materialName += name;
            }
     return materialName;
}

}
