/*
 * Form plugin for a RAG configuration record that turns toolbar buttons into connection tests,
 * collection creation, a refresh of conversation customer names, and two material sync flows. Each
 * sync flow works in two steps: itemClick opens a modal multi-select list of approved materials
 * tagged with an action id, and closedCallBack receives the chosen ids. The knowledge-base flow
 * first empties each of three configured repositories through searchAndDelete. It then builds
 * three record lists from the materials and pushes each one through addKnowledgeBaseFile, which
 * caches the text, copies it to the attachment file service and calls the remote addRepoFiles
 * service. beforeDoOperation cancels enabling whenever an enabled configuration already exists.
 */
package kd.di.aiqia.formplugin.rag;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.business.rag.RagConfigService;
import kd.di.aiqia.common.assertion.Assert;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.entity.rag.RagData;
import kd.di.aiqia.common.entity.rag.RagMaterial;
import kd.di.aiqia.common.entity.rag.RagNameData;
import kd.di.aiqia.common.entity.rag.RagResult;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * RAG配置表单插件
 */
public class RagConfigPlugin extends AbstractFormPlugin {
    /**
     * 测试连接操作
     */
    public static final String ITEM_CLICK_TEST = "test";

    /**
     * 创建collection操作
     */
    public static final String ITEM_CLICK_CREATE = "createcollection";
    /**
     * 同步collection数据
     */
    public static final String ITEM_CLICK_SYNC = "synccollection";

    /**
     * 同步知识库操作
     */
    public static final String ITEM_CLICK_SYNC_RAG = "syncrag";

    /**
     * 同步对话用户名
     */
    public static final String ITEM_CLICK_SYNC_CONVERSATION_CUSTOMERNAME = "synccustomername";

    /**
     * Shared by the test, create and collection-sync branches; it holds no per-click state here,
     * so one instance per plugin is enough.
     */
    private final RagConfigService ragConfigService = new RagConfigService();

    /**
     * log日志
     */
    private static final Log LOGGER = LogFactory.getLog(RagConfigPlugin.class);


    /**
     * Both toolbars send their clicks to itemClick. The null checks let the plugin run on a layout
     * that lacks either toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar tbMain = getControl("tbmain");
        if (tbMain != null) {
            tbMain.addItemClickListener(this);
        }

        Toolbar toolbar = getControl("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    /**
     * 新增时设置collection名称
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a bill view gets the default. The name is tenant id and account id joined by an
        // underscore, so tenant "t1" and account "a9" give "t1_a9".
        if (getView() instanceof BillView) {
            String collectionName = String.format("%s_%s", RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
            //设置collection名字
            getModel().setValue("collection", collectionName);
        }
    }

    /**
     * Branches are chosen by a case-insensitive match on the item key, and each branch returns, so
     * at most one action runs per click.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (ITEM_CLICK_TEST.equalsIgnoreCase(evt.getItemKey())) {

            // The connection fields go to the service as read, with no checks here.
            // Boolean.TRUE.equals treats a null status as failure and shows the message as an
            // error.
            String ip = (String) getModel().getValue("ip");
            Integer port = (Integer) getModel().getValue("port");
            String username = (String) getModel().getValue("username");
            String pwd = (String) getModel().getValue("pwd");
            RagResult result = ragConfigService.testConn(ip, port, username, pwd);
            if (Boolean.TRUE.equals(result.getStatus())) {
                this.getView().showSuccessNotification(result.getMessage());
            } else {
                this.getView().showErrorNotification(result.getMessage());
            }
            return;
        }

        if (ITEM_CLICK_CREATE.equalsIgnoreCase(evt.getItemKey())) {
            // "1" marks an enabled record. A null value also fails this check, because
            // "1".equalsIgnoreCase(null) is false.
            String enable = (String) getModel().getValue("enable");
            if (!"1".equalsIgnoreCase(enable)) {
                this.getView().showErrorNotification("未启用状态的单据无法创建collection");
                return;
            }
            // The whole data entity is passed, including values edited in the form that may not be
            // saved yet.
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            RagResult result = ragConfigService.createCollection(dynamicObject);
            if (Boolean.TRUE.equals(result.getStatus())) {
                this.getView().showSuccessNotification(result.getMessage());
            } else {
                this.getView().showErrorNotification(result.getMessage());
            }
            return;
        }

        if (ITEM_CLICK_SYNC.equalsIgnoreCase(evt.getItemKey())) {
            String enable = (String) getModel().getValue("enable");
            if (!"1".equalsIgnoreCase(enable)) {
                this.getView().showErrorNotification("未启用状态的单据无法同步知识库");
                return;
            }
            //选择需要同步的物料
            ListShowParameter listShowParameter = new ListShowParameter();
            // Modal, so the callback fires only after the picker closes; the chosen rows come back
            // as ListSelectedRowCollection in closedCallBack.
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setFormId("bos_basedatatreelistf7");
            listShowParameter.setBillFormId("bd_material");
            listShowParameter.setLookUp(true);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCaption("选择需要同步的物料");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //仅查询审核通过的物料
            listFilterParameter.setFilter(new QFilter("status", "=", "C"));
            listShowParameter.setListFilterParameter(listFilterParameter);
            // The action id "btn_ok" is what closedCallBack matches to route the selection to
            // ragConfigService.syncData.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_ok"));
            this.getView().showForm(listShowParameter);
            return;
        }

        if (ITEM_CLICK_SYNC_CONVERSATION_CUSTOMERNAME.equalsIgnoreCase(evt.getItemKey())) {
            //同步用户名拼音到表格
            QFilter filter = new QFilter("customerid", "<>", 0);
            // Pages are 0-based with 100 rows each in id order, and the loop ends on the first empty page.
            // Saving changes only customername, not the customerid filter field, so later pages
            // keep their rows.
            int pageIndex = 0;
            int pageSize = 100;

            // There is no page cap; the loop stops only when a load returns zero rows.
            while (true) {
                DynamicObject[] load = BusinessDataServiceHelper.load("aiqa_conversation",
                        "id,customerid,customerid.name,customername",
                        filter.toArray(), "id", pageIndex, pageSize);
                if (load.length == 0) {
                    break;
                }
                for (DynamicObject dynamicObject : load) {
                    // The filter leaves out a zero customerid, so every row reaching here has a
                    // referenced customer whose name was loaded through customerid.name.
                    DynamicObject customer = dynamicObject.getDynamicObject("customerid");
                    String name = customer.getString("name");
                    LOGGER.info("name={}", name);
                    String py = UserOperationUtils.getFullSpellByName(name);
                    LOGGER.info("py={}", py);
                    // Any value already in customername is overwritten on every run.
                    dynamicObject.set("customername", py);
                }
                // Each page is saved before the next one loads. If a later page fails, the pages
                // before it stay saved.
                SaveServiceHelper.save(load);
                pageIndex++;
            }
            return;
        }

        if (ITEM_CLICK_SYNC_RAG.equalsIgnoreCase(evt.getItemKey())) {
            String enable = (String) getModel().getValue("enable");
            if (!"1".equalsIgnoreCase(enable)) {
                this.getView().showErrorNotification("未启用状态的单据无法同步知识库");
                return;
            }
            // All three repository references must be filled, because the callback reads an id
            // from each one without a null check.
            Object rag1 = getModel().getValue("name_rag");
            Object rag2 = getModel().getValue("name_brand_rag");
            Object rag3 = getModel().getValue("name_brand_model_rag");
            if (null == rag1 || null == rag2 || null == rag3) {
                this.getView().showErrorNotification("未配置知识库无法进行同步");
                return;
            }
            //选择需要同步的物料
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setFormId("bos_basedatatreelistf7");
            listShowParameter.setBillFormId("bd_material");
            listShowParameter.setLookUp(true);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCaption("选择需要同步的物料");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //仅查询审核通过的物料
            listFilterParameter.setFilter(new QFilter("status", "=", "C"));
            listShowParameter.setListFilterParameter(listFilterParameter);
            // A separate action id keeps this selection apart from the collection sync, which uses
            // "btn_ok".
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "syn_rag_btn_ok"));
            this.getView().showForm(listShowParameter);
            return;

        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key tells which form operation is running; only "enable" is intercepted.
        FormOperate operate = (FormOperate) args.getSource();
        // 操作为启用时进行处理
        if ("enable".equals(operate.getOperateKey())) {
            // The query covers every aiqa_ragconfig record, including this one, so re-enabling a
            // record that is already enabled is cancelled as well.
            QFilter qFilter = new QFilter("enable", "=", "1");
            // 是否存在启用状态的RAG配置
            boolean exists = QueryServiceHelper.exists("aiqa_ragconfig", new QFilter[]{qFilter});
            if (exists) {
                this.getView().showErrorNotification("已经存在启用的RAG配置，无法启用！");
                args.setCancel(true);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //同步数据到collection
        if ("btn_ok".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // Nothing is synced when the picker returns no rows.
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(listSelectedRows)) {
                //同步数据物料信息
                List<Long> ids = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .map(Long.class::cast).collect(Collectors.toList());
                // Primary keys are cast straight to Long, so the picked list must be keyed by long
                // ids.
                ragConfigService.syncData(getModel().getDataEntity(), ids);
            }

        } else if ("syn_rag_btn_ok".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            //同步数据到知识库
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(listSelectedRows)) {
                //同步数据物料信息
                List<Long> ids = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .map(Long.class::cast).collect(Collectors.toList());
                DynamicObject rag1 = (DynamicObject) getModel().getValue("name_rag");
                DynamicObject rag2 = (DynamicObject) getModel().getValue("name_brand_rag");
                DynamicObject rag3 = (DynamicObject) getModel().getValue("name_brand_model_rag");
                // A repository id of 0 marks an empty reference. That repository is then skipped
                // for both deletion and upload.
                long repoId1 = rag1.getLong("id");
                LOGGER.info("rag1:{}", repoId1);
                long repoId2 = rag2.getLong("id");
                LOGGER.info("rag2:{}", repoId2);
                long repoId3 = rag3.getLong("id");
                LOGGER.info("rag3:{}", repoId3);
                // All three repositories are cleared before any upload. If a later upload throws,
                // repositories already handled keep their new file and the rest stay empty.
                if (0 != repoId1) {
                    searchAndDelete(repoId1);
                }
                if (0 != repoId2) {
                    searchAndDelete(repoId2);
                }
                if (0 != repoId3) {
                    searchAndDelete(repoId3);
                }
                //查询物料信息
                MaterialService materialService = new MaterialService();
                // Material rows are loaded once and shared by all three generators below.
                List<Material> materialList = materialService.queryMaterials(ids);
                //生成知识库数据
                List<Object> data1 = generateForName(materialList);
                LOGGER.info("data1:{}", JSON.toJSONString(data1));
                List<Object> data2 = generateForNameBrand(materialList);
                LOGGER.info("data2:{}", JSON.toJSONString(data2));
                List<Object> data3 = generateForNameBrandModel(materialList);
                LOGGER.info("data3:{}", JSON.toJSONString(data3));
                //同步知识库
                if (CollectionUtils.isNotEmpty(data1) && 0 != repoId1) {
                    Map<String, Object> res = addKnowledgeBaseFile(data1, repoId1);
                    Boolean status = MapUtils.getBoolean(res, "status");
                    // A false status throws and stops the remaining uploads and the success
                    // message. Repositories already uploaded are not rolled back.
                    if (!status) {
                        throw new KDBizException(ResManager.loadKDString("同步知识库失败", "RagConfigPlugin_3", "di-aiqa-formplugin"));
                    }
                }
                if (CollectionUtils.isNotEmpty(data2) && 0 != repoId2) {
                    Map<String, Object> res = addKnowledgeBaseFile(data2, repoId2);
                    Boolean status = MapUtils.getBoolean(res, "status");
                    if (!status) {
                        throw new KDBizException(ResManager.loadKDString("同步知识库失败", "RagConfigPlugin_3", "di-aiqa-formplugin"));
                    }
                }
                if (CollectionUtils.isNotEmpty(data3) && 0 != repoId3) {
                    Map<String, Object> res = addKnowledgeBaseFile(data3, repoId3);
                    Boolean status = MapUtils.getBoolean(res, "status");
                    if (!status) {
                        throw new KDBizException(ResManager.loadKDString("同步知识库失败", "RagConfigPlugin_3", "di-aiqa-formplugin"));
                    }
                }
                // Reached only when every attempted upload reported status true.
                this.getView().showSuccessNotification(ResManager.loadKDString("知识库同步成功", "RagConfigPlugin_4", "di-aiqa-formplugin"));
            }
        }
    }


    /**
     * 查询删除
     *
     * @param repoId 知识库id
     */
    public void searchAndDelete(Long repoId) {
        List<Long> fileIds = new ArrayList<>(8);
        Object[] params = new Object[]{repoId};
        // The remote queryRepoFilesInfo call gets the repository id as its only argument. The
        // reply map is read for "status" and a "data" array of file entries.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "queryRepoFilesInfo", params);
        LOGGER.info("repoId:{},search res:{}", repoId, JSON.toJSONString(result));
        Boolean status = MapUtils.getBoolean(result, "status");
        if (!status) {
            // 查询失败抛出异常
            throw new KDBizException(ResManager.loadKDString("查询知识库失败", "RagConfigPlugin_1", "di-aiqa-formplugin"));
        }

        // Turning the reply into a JSON string and parsing it back gives a JSONObject whatever
        // concrete map and list types the service returned.
        String dataString = JSON.toJSONString(result);
        // 使用JSON等类库将字符串解析为JSONObject
        JSONObject jsonObject = JSONObject.parseObject(dataString);

        // 获取data字段的值
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        // An empty repository returns early, so deleteRepoFiles is never called with an empty id
        // list.
        if (jsonArray.isEmpty()) {
            LOGGER.info("rag is empty");
            return;
        }

        for (Object object : jsonArray) {
            // Each entry is parsed again as a JSONObject to read fileId. A missing or zero id is
            // dropped, so entries with ids 11, 0 and 12 give [11, 12].
            Long fileId = MapUtils.getLong(JSONObject.parseObject(JSONObject.toJSONString(object)), "fileId");
            if (null != fileId && 0 != fileId) {
                fileIds.add(fileId);
            }
        }
        LOGGER.info("repoId:{},fileIds :{}", repoId, JSON.toJSONString(fileIds));

        // The delete request is one JSON string holding repoId and fileIds, passed as the single
        // service argument.
        Map<String, Object> deleteParams = new HashMap<>();
        deleteParams.put("repoId", repoId);
        deleteParams.put("fileIds", fileIds);
        Object[] deleteParamArray = new Object[]{JsonUtils.serializeObject(deleteParams)};
        LOGGER.info("repoId:{},deleteParamArray:{}", repoId, JSON.toJSONString(deleteParamArray));
        Map<String, Object> deleteResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "deleteRepoFiles", deleteParamArray);
        Boolean deleteStatus = MapUtils.getBoolean(deleteResult, "status");
        LOGGER.info("repoId:{},deleteResult:{}", repoId, JSON.toJSONString(deleteResult));
        // A false status means the files were not removed, and the exception stops the whole
        // knowledge-base sync before anything is uploaded.
        if (!deleteStatus) {
            // 删除失败抛出异常
            throw new KDBizException(ResManager.loadKDString("删除知识库文件失败", "RagConfigPlugin_2", "di-aiqa-formplugin"));
        }
    }

    /**
     * One RagData is built per material, in input order. businessId is the 1-based position, and
     * the chunk joins brand, name and specification with spaces, so brand "Acme", name "Bolt" and
     * spec "M6" give "Acme Bolt M6". The title carries the full material details, including the
     * picture URL.
     */
    private List<Object> generateForNameBrandModel(List<Material> materialList) {
        List<RagData> ragDataList = new ArrayList<>(8);
        for (int i = 0; i < materialList.size(); i++) {
            RagData ragData = new RagData();
            RagMaterial ragMaterial = new RagMaterial();
            ragData.setBusinessId(i + 1);
            ragData.setChunk(String.join(" ", materialList.get(i).getBrand(), materialList.get(i).getMaterialName(), materialList.get(i).getSpecification()));
            ragMaterial.setMaterialId(String.valueOf(materialList.get(i).getId()));
            ragMaterial.setMaterialName(materialList.get(i).getMaterialName());
            ragMaterial.setBrand(materialList.get(i).getBrand());
            ragMaterial.setSpecification(materialList.get(i).getSpecification());
            ragMaterial.setPicture(materialList.get(i).getUrl());
            ragData.setTitle(ragMaterial);
            ragDataList.add(ragData);
        }
        // The records are copied into a List<Object> to match the parameter type of
        // addKnowledgeBaseFile.
        List<Object> objectList = new ArrayList<>(8);
        for (RagData ragData : ragDataList) {
            objectList.add(ragData);
        }
        return objectList;
    }

    /**
     * Same as the name-brand-model builder, but the chunk leaves out specification, so "Acme" and
     * "Bolt" give "Acme Bolt". There is no de-duplication, so two materials with the same brand
     * and name yield equal chunks with different titles.
     */
    private List<Object> generateForNameBrand(List<Material> materialList) {
        List<RagData> ragDataList = new ArrayList<>(8);
        for (int i = 0; i < materialList.size(); i++) {
            RagData ragData = new RagData();
            RagMaterial ragMaterial = new RagMaterial();
            ragData.setBusinessId(i + 1);
            ragData.setChunk(String.join(" ", materialList.get(i).getBrand(), materialList.get(i).getMaterialName()));
            ragMaterial.setMaterialId(String.valueOf(materialList.get(i).getId()));
            ragMaterial.setMaterialName(materialList.get(i).getMaterialName());
            ragMaterial.setBrand(materialList.get(i).getBrand());
            ragMaterial.setSpecification(materialList.get(i).getSpecification());
            ragMaterial.setPicture(materialList.get(i).getUrl());
            ragData.setTitle(ragMaterial);
            ragDataList.add(ragData);
        }
        List<Object> objectList = new ArrayList<>(8);
        for (RagData ragData : ragDataList) {
            objectList.add(ragData);
        }
        return objectList;
    }

    /**
     * Builds simpler RagNameData records, with the material name as the chunk and the brand string
     * as the title. businessId is counted after de-duplication, so the numbers stay consecutive
     * from 1.
     */
    private List<Object> generateForName(List<Material> materialList) {
        // 去除名称和品牌相同的物料
        List<Material> removeDuplicateList = removeDuplicateField(materialList);
        List<RagNameData> ragNameDataList = new ArrayList<>(8);
        for (int i = 0; i < removeDuplicateList.size(); i++) {
            RagNameData ragNameData = new RagNameData();
            ragNameData.setBusinessId(i + 1);
            ragNameData.setChunk(removeDuplicateList.get(i).getMaterialName());
            ragNameData.setTitle(removeDuplicateList.get(i).getBrand());
            ragNameDataList.add(ragNameData);
        }
        List<Object> objectList = new ArrayList<>(8);
        for (RagNameData ragNameData : ragNameDataList) {
            objectList.add(ragNameData);
        }
        return objectList;
    }

    /**
     * Each material is compared on name and brand with every one already kept, which is quadratic
     * in list size. For example, (Bolt, Acme), (Nut, Acme), (Bolt, Acme) keeps the first two.
     */
    private List<Material> removeDuplicateField(List<Material> list) {
        // 保留首次出现的物料，按顺序去重
        List<Material> result = new ArrayList<>(list.size());
        for (Material material : list) {
            boolean duplicate = false;
            for (Material kept : result) {
                if (StringUtil.equals(material.getMaterialName(), kept.getMaterialName()) && StringUtil.equals(material.getBrand(), kept.getBrand())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(material);
            }
        }

        return result;
    }


    /**
     * 使用文本内容进行同步知识库
     *
     * @param data   知识库数据
     * @param repoId 知识库id
     * @return 接口返回结果
     */
    public Map<String, Object> addKnowledgeBaseFile(List<Object> data, Long repoId) {
        // Each record is written as one JSON line ending in CRLF, so two records give a two-line
        // text file.
        String filePath = null;
        final StringBuilder text = new StringBuilder();
        for (Object datas : data) {
            text.append(JsonUtils.serializeObject(datas)).append("\r\n");
        }
        // The cache and upload steps run only when at least one record was serialized.
        if (text.length() > 0) {
            // 把文件写入缓存服务
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeOut = 3600; //1小时
            byte[] bi = text.toString().getBytes(StandardCharsets.UTF_8);
            // The temp cache returns a URL for the cached bytes. That URL is replaced on the next
            // line by the attachment-service path that the remote service reads.
            filePath = tfc.saveAsFullUrl("output.txt", bi, timeOut);
            filePath = uploadTempFile(filePath, "output.txt");// 上传后缓存文件夹全路径

        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // 上传文件size
        long fileSize = fileService.getFileSize(filePath);
        // Every upload uses the fixed name "output.txt" with type "text"; a fresh uuid in the
        // storage path keeps uploads from colliding.
        final Map<String, Object> fileinfo = new HashMap<>(4);
        fileinfo.put("fileName", "output.txt");
        fileinfo.put("fileType", "text");
        fileinfo.put("filePath", filePath);
        fileinfo.put("fileSize", fileSize);
        final List<Object> fileinfos = new LinkedList<>();
        fileinfos.add(fileinfo);
        final Map<String, Object> param = new HashMap<>(2);
        param.put("repoId", repoId);
        param.put("fileInfos", fileinfos);

        // The whole request, repoId plus a one-element fileInfos list, is sent as one JSON string
        // argument.
        String paramsJson = JsonUtils.serializeObject(param);
        Object[] params = {paramsJson};
        LOGGER.info("repoId:{},addKnowledgeBaseFile:{}", repoId, JsonUtils.serializeObject(paramsJson));
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "addRepoFiles", params);
        LOGGER.info("repoId:{},addKnowledgeBaseFile res:{}", repoId, JsonUtils.serializeObject(result));
        // A null reply throws. A non-null reply goes back to the caller, which checks its
        // "status".
        Assert.notNull(result, ResManager.loadKDString("请求新增知识库文件接口失败", "RagConfigPlugin_0", "di-aiqa-formplugin"));
        return result;
    }

    /**
     * Reads the cached temp file back as a stream and uploads it to the attachment service. The
     * path is built from tenant id, account id, a 32-character hex uuid (dashes removed) and the
     * file name, and the path returned by the service is passed on.
     */
    private String uploadTempFile(String url, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
        FileItem fileItem = new FileItem(name, pathParam, in);
        return service.upload(fileItem);
    }


}
