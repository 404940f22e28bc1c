/*
 * Test form plugin that routes clicks on the keys tbtest to tbtest5 to different business calls.
 * registerListener subscribes those keys for both click and item-click events; click then reads
 * the current form values and switches on the clicked key. tbtest writes 365 days of randomly
 * priced average-price records for the selected customer and material, building them with
 * getAvgPrice and saving them in batches. tbtest1 queries the average-price service with fixed
 * ids, and tbtest3 and tbtest5 call the conversation service. dealData and getClarifyType turn a
 * material selection into clarification entries keyed by type codes.
 */
package kd.di.aiqia.formplugin;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsService;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsServiceImpl;
import kd.di.aiqia.common.entity.material.MaterialSelect;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

import org.apache.commons.collections4.ListUtils;

public class TestPlugin extends AbstractFormPlugin  {
    private static final Log logger = LogFactory.getLog(TestPlugin.class);

    /**
     * Declares NoSuchAlgorithmException because the ran field initializer,
     * SecureRandom.getInstanceStrong(), runs as part of every constructor and can throw that
     * checked exception.
     */
    public TestPlugin() throws NoSuchAlgorithmException {
    }


    @Override
    public void registerListener(EventObject e) {

        // Both listener kinds are registered for the same six keys before the base registration;
        // this class handles only click events.
        addClickListeners("tbtest", "tbtest1", "tbtest2", "tbtest3", "tbtest4", "tbtest5");
        addItemClickListeners("tbtest", "tbtest1", "tbtest2", "tbtest3", "tbtest4", "tbtest5");
        super.registerListener(e);

    }

    @Override
    public void addClickListeners(String... keys) {
        super.addClickListeners(keys);
    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
    }



    /**
     * One generator per plugin instance, shared by all records of a tbtest click through
     * getAvgPrice.
     */
    private Random ran = SecureRandom.getInstanceStrong();

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The five values are read as text; an empty field reads as "null".
        String.valueOf(this.getModel().getValue("conversationid"));
        String.valueOf(this.getModel().getValue("first"));
        String.valueOf(this.getModel().getValue("skuname"));
        String.valueOf(this.getModel().getValue("modelnum"));
        String.valueOf(this.getModel().getValue("category"));
        Object materialidO = this.getModel().getValue("materialid");
        Object customeridO = this.getModel().getValue("customerid");




        // Fixed customer id used only by the tbtest5 branch.
        Long customerId = 2066779283825198080L;


        Control control = (Control)evt.getSource();
        String itemKey = control.getKey();
        ConversationService conversationService = new ConversationService();
        switch (itemKey) {
            case "tbtest":
                // Only this branch casts the materialid and customerid values, and it expects them
                // to hold base-data objects; their ids go into every record.
                DynamicObject materialid = (DynamicObject) materialidO;
                DynamicObject customerid = (DynamicObject) customeridO;

                // 生成最近365天的平均价格数据
                int days = 365;
                List<DynamicObject> dataList = new ArrayList<>(days);
                // The current date is run through DateUtil with the "yyyy-MM-dd 00:00:00" pattern,
                // so the series starts at midnight and every bizdate falls on a day boundary.
                Date date = DateUtil.convert(DateUtil.convert(new Date(), "yyyy-MM-dd 00:00:00"));
                for (int i = 0; i < days; i++) {
                    dataList.add(getAvgPrice(customerid.getLong("id"), materialid.getLong("id"), date, ran));
                    logger.info("tbtest: date={}", DateUtil.convert(date));
                    // Stepping back 24 hours per record gives dates from today (i = 0) to 364 days
                    // earlier (i = 364).
                    date = DateUtil.addTimeHour(date, -24);
                }
                // 分批次保存
                List<List<DynamicObject>> partition = ListUtils.partition(dataList, 50);
                logger.info("tbtest: partition={}", partition.size());
                for (List<DynamicObject> dynamicObjects : partition) {
                    if (null != dynamicObjects && dynamicObjects.size() > 0) {
                        logger.info("tbtest: dynamicObjects={}", dynamicObjects.size());
                        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                        logger.info("tbtest: 保存成功");
                    }
                }

                break;
            case "tbtest1":
                System.out.println("=====");
                AvgPriceOfCustomerMaterialsService avgPricesService = new AvgPriceOfCustomerMaterialsServiceImpl();
                avgPricesService.queryAvgPriceOfCustomerMaterials("last_7_days", 2115387775838620672L, 1997243341699897349L);

                avgPricesService.getMaxMinAvgPrice(2115387775838620672L, 1997243341699897349L);
                break;
            case "tbtest2":
                break;

            case "tbtest3":
                conversationService.getCurCustomerList();
                break;
            case "tbtest4":
                break;
            case "tbtest5":
                conversationService.changeCustomer(ConvertUtil.toLong(customerId));
                break;
            default:
                break;
        }

    }

    /**
     * Builds one aiqa_avgprice_cusmats record with a fresh global id, without saving it. The price
     * is a whole number from 0 to 199 from ran.nextInt(200), or 66.66 when ran is null. For
     * example, nextInt returning 37 stores 37 through ConvertUtil.toBigDecimal.
     */
    private DynamicObject getAvgPrice(long customerId, long materialId, Date date, Random ran) {
        DynamicObject avgPrice = BusinessDataServiceHelper.newDynamicObject("aiqa_avgprice_cusmats");
        avgPrice.set("id", DBServiceHelper.genGlobalLongId());
        avgPrice.set("customerid", customerId);
        avgPrice.set("materialid", materialId);
        double price = null == ran ? 66.66 : ran.nextInt(200);
        logger.info("tbtest: price={}", price);
        avgPrice.set("priceandtaxavg", ConvertUtil.toBigDecimal(price));
        avgPrice.set("bizdate", date);
        return avgPrice;
    }


    /**
     * Appends one map per clarification option to returnList, each carrying paramMap's prequoteId,
     * the clarify type and content type "0". For type "4" the content is each row serialized to
     * JSON. For any other type it is the brand of each select item, and items with an empty brand
     * are skipped.
     */
    private void dealData(Map<String, String> paramMap, List<Map<String, String>> returnList, MaterialSelect materialSelect) {
        String clarifyType = getClarifyType(materialSelect.getPropName().getValue());
        if ("4".equals(clarifyType)) {
            for (Row row : materialSelect.getRowList()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("prequoteId", paramMap.get("prequoteId"));
                    map.put("clarifyType", clarifyType);
                    map.put("clarifyContentType", "0");
                    map.put("clarifyContent", JsonUtils.serializeObject(row));
                    returnList.add(map);
            }
        } else {
            for (MaterialSelect.SelectItem selectItem : materialSelect.getList()) {
                String brand = selectItem.getBrand();
                if (!StringUtil.isEmpty(brand)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("prequoteId", paramMap.get("prequoteId"));
                    map.put("clarifyType", clarifyType);
                    map.put("clarifyContentType", "0");
                    map.put("clarifyContent", brand);
                    returnList.add(map);
                }
            }

        }
    }

    /**
     * Maps a property name to a clarify type code: name gives "6", modelnum "3", and brand or any
     * other name "2". A null type throws NullPointerException, as any switch on a null String
     * does.
     */
    private String getClarifyType(String type){
        String clarifyType = "2";
        switch (type) {
            case "name":
                clarifyType = "6";
                break;
            case "brand":
                clarifyType = "2";
                break;
            case "modelnum":
                clarifyType = "3";
                break;
            default:
                break;
        }
        return clarifyType;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    public void customEvent( CustomEventArgs e) {}

}
