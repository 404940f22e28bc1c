/*
 * Keeps a pre-quotation bill's entry rows in step with the material table that a chat message
 * carries, and prices material rows from the customer's daily averages. editPreQuote loads the
 * bill and rebuilds its entry collection in the table's row order, reusing entries whose ids
 * match. It then saves and writes the saved ids back into the message JSON, so the next edit can
 * match them. queryUnitPrice reads the conversation's customer and takes the newest averaged price
 * row for each material.
 */
package kd.di.aiqia.business.prequote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsServiceImpl;
import kd.di.aiqia.common.assertion.Assert;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.prequote.EditMaterial;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;

/** The pre-quotation (aiqa_prequote) edited from the chat. */
public class PreQuoteService {

    /** The type of a message part whose content is the material table: a JSON array of EditMaterial. */
    private static final String TABLE = "table";

    /**
     * Makes the rows of the message's table the pre-quotation's entries (a row with an entryId updates that
     * entry, others are added, the rest removed); returns the messages with the saved entry ids in the table.
     */
    public List<Msg> editPreQuote(Long conversationId, Long preQuoteId, List<Msg> msgs, String title) {
        // Fails with a business exception before any message is touched when the id matches no
        // bill.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote");
        Assert.notNull(bill, "Pre-quotation not found: " + preQuoteId);
        for (Msg msg : msgs) {
            // Only table parts are rewritten; other parts come back in the returned list
            // unchanged.
            if (!TABLE.equals(msg.getType())) {
                continue;
            }
            List<EditMaterial> rows = JsonUtils.deserializeObject(msg.getContent(), new TypeReference<List<EditMaterial>>() { });
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // Indexes the current entries by id before clearing them. Rows that name an existing
            // entryId then keep that entry and its stored values, and entries no row names are not
            // re-added, so they disappear on save.
            Map<Long, DynamicObject> old = entries.stream().collect(Collectors.toMap(e -> e.getLong("id"), Function.identity()));
            entries.clear();
            for (EditMaterial row : rows) {
                // A row with no entryId, or with one not on the bill, finds nothing here and gets
                // a new entry.
                DynamicObject entry = old.get(row.getEntryId());
                if (entry == null) {
                    entry = entries.addNew();
                } else {
                    entries.add(entry);
                }
                long materialId = ConvertUtil.toLong(row.getMaterialId());
                // Read after the add, so seq runs 1, 2, 3 in table order; for example, the third
                // row gets 3 whatever its old position was.
                entry.set("seq", entries.size());
                // A material id that converts to 0 clears the material reference; any other id is
                // loaded from bd_material.
                entry.set("material", materialId == 0 ? null : BusinessDataServiceHelper.loadSingle(materialId, "bd_material"));
                entry.set("materialname", row.getMaterialName());
                entry.set("brand", row.getBrand());
                entry.set("specification", row.getSpecification());
                entry.set("category", row.getCategory());
                entry.set("qty", row.getQty());
                entry.set("unitprice", row.getUnitPrice());
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // Each row appended exactly one entry, in order, so entry i belongs to row i and hands
            // back its id after the save.
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).setEntryId(entries.get(i).getLong("id"));
            }
            msg.setContent(JsonUtils.serializeObject(rows));
        }
        return msgs;
    }

    /** The materials (JSON array of EditMaterial) each priced by the latest daily price of the conversation's customer. */
    public ArrayList<EditMaterial> queryUnitPrice(Long conversationId, String materials) {
        DynamicObject conversation = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation");
        Assert.notNull(conversation, "Conversation not found: " + conversationId);
        long customerId = conversation.getLong("customerid.id");
        ArrayList<EditMaterial> list = JsonUtils.deserializeObject(materials, new TypeReference<ArrayList<EditMaterial>>() { });
        for (EditMaterial material : list) {
            // Sorted by bizdate descending with a limit of 1, so only the latest price row is
            // read; a material with no row keeps the unit price it came with.
            DynamicObjectCollection prices = QueryServiceHelper.query(AvgPriceOfCustomerMaterialsServiceImpl.ENTITY, "priceandtaxavg",
                    AvgPriceOfCustomerMaterialsServiceImpl.filter(customerId, ConvertUtil.toLong(material.getMaterialId())).toArray(), "bizdate desc", 1);
            if (!prices.isEmpty()) {
                material.setUnitPrice(prices.get(0).getBigDecimal("priceandtaxavg"));
            }
        }
        return list;
    }
}
