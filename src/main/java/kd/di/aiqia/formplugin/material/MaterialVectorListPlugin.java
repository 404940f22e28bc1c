/*
 * Lets users push selected, audited and not yet synced material rows into three text knowledge
 * repositories and one image vector collection, then records the outcome on those rows. A click on
 * the sync toolbar item starts the work. It loads the enabled configuration and rejects the
 * selection unless every chosen row is unsynced and audited. It then builds three deduplicated
 * text datasets, each uploaded as a JSON-lines file through the GaiRagService addRepoFiles call.
 * After that, each material's plane and overlook pictures are embedded over HTTP and inserted into
 * a Milvus collection, which is created with a 1024-dimension IVF_FLAT index if it is absent.
 * Every step writes syncstatus and a shared batch number back to the rows and adds an entry
 * through VectorSyncLogService.
 */
package kd.di.aiqia.formplugin.material;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import io.milvus.client.MilvusClient;
import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.index.CreateIndexParam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.HttpClientUtils;
import kd.di.aiqia.business.sync.VectorSyncLogService;
import kd.di.aiqia.common.assertion.Assert;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.entity.rag.EmbeddingData;
import kd.di.aiqia.common.entity.rag.RagNameData;
import kd.di.aiqia.common.entity.rag.RagResult;
import kd.di.aiqia.common.entity.rag.ServiceResult;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * Holds no instance state. Each Milvus operation gets a fresh client from getClient and closes it
 * before returning a result.
 */
public class MaterialVectorListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(MaterialVectorListPlugin.class);
    /**
     * These two names are used both by the schema in createCollection and by the insert in
     * syncData, so the collection's columns and the inserted fields stay matched.
     */
    private static final String MILVUS_ID = "materialId";
    private static final String MILVUS_VECTOR = "vector";
    /**
     * Compared case-insensitively with the clicked toolbar item key, so "SYNC" or "Sync" also
     * triggers the sync.
     */
    private static final String SYNC = "sync";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, clicks on the list toolbar would never reach itemClick.
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    /**
     * Returns the one configuration record whose enable flag is "1". The caller treats a null
     * result as missing configuration. The brandrag, brandnamerag and brandnamemodelrag references
     * supply the three repository ids read in itemClick.
     */
    public DynamicObject getRagConfig() {
        QFilter qFilter = new QFilter("enable", "=","1");
        return BusinessDataServiceHelper.loadSingle("aiqa_sync_config", "id,ip,port,username,pwd,collection,score,instance.number,rank.number,serviceaddress,token,brandrag,brandnamerag,brandnamemodelrag",new QFilter[]{qFilter});
    }

    /**
     * Runs only for the sync item. The order is: validate the configuration, validate the
     * selection, build the three datasets, upload them in order (brand, brand+name,
     * brand+name+model), and finish with the picture vectors. Each check that fails shows a tip
     * and returns before anything is written.
     */
    @Override
    public void itemClick(ItemClickEvent event) {
        super.itemClick(event);
        String key = event.getItemKey();
        //同步
        if(StringUtils.equalsIgnoreCase(SYNC,key)){
            logger.info("MaterialVectorListPlugin sync begin");
            DynamicObject ragConfig = getRagConfig();
            if (null == ragConfig) {
                getView().showTipNotification(ResManager.loadKDString("请正确配置同步参数","MaterialVectorListPlugin_10","di-aiqa-formplugin"));
                return;
            }
            // 获取三个知识库的id
            long repoId1 = ragConfig.getLong("brandrag.id");
            logger.info("rag1:{}",repoId1);
            long repoId2 = ragConfig.getLong("brandnamerag.id");
            logger.info("rag2:{}",repoId2);
            long repoId3 = ragConfig.getLong("brandnamemodelrag.id");
            logger.info("rag3:{}",repoId3);
            // Port and score are not checked here, so a missing port only surfaces when the Milvus
            // client is built in syncData.
            if (StringUtil.isEmpty(ragConfig.getString("ip")) || StringUtil.isEmpty(ragConfig.getString("username")) || StringUtil.isEmpty(ragConfig.getString("pwd"))
                    || StringUtil.isEmpty(ragConfig.getString("collection")) || StringUtil.isEmpty(ragConfig.getString("serviceaddress")) || StringUtil.isEmpty(ragConfig.getString("token"))
                    || 0 == repoId1 || 0 == repoId2 || 0 == repoId3) {
                getView().showTipNotification(ResManager.loadKDString("请正确配置同步参数","MaterialVectorListPlugin_10","di-aiqa-formplugin"));
                return;
            }
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            // These are primary keys of the sync rows themselves, not material ids; the later
            // status updates work by material id instead.
            List<Object> selectRowIds = listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // 校验选择的数据是否存在已同步完成
            QFilter hasSyncFilter = new QFilter("id", "in",selectRowIds);
            hasSyncFilter.and("syncstatus","=","1");
            DynamicObjectCollection hasSyncCollection = QueryServiceHelper.query("aiqa_vector_sync", "id", new QFilter[]{hasSyncFilter});
            if (CollectionUtils.isNotEmpty(hasSyncCollection)) {
                getView().showTipNotification(ResManager.loadKDString("请勾选未同步的数据进行同步","MaterialVectorListPlugin_8","di-aiqa-formplugin"));
                return;
            }

            // 反审核的过滤掉
            QFilter billStatusFilter = new QFilter("id", "in",selectRowIds);
            billStatusFilter.and("billstatus","!=","C");
            DynamicObjectCollection notBillStatusCollection = QueryServiceHelper.query("aiqa_vector_sync", "id", new QFilter[]{billStatusFilter});
            if (CollectionUtils.isNotEmpty(notBillStatusCollection)) {
                getView().showTipNotification(ResManager.loadKDString("请勾选已审核的数据进行同步","MaterialVectorListPlugin_9","di-aiqa-formplugin"));
                return;
            }

            // After the two checks above, this normally returns every selected row. If it returns
            // none, the method ends silently with no tip.
            QFilter qFilter = new QFilter("id", "in",selectRowIds);
            qFilter.and("syncstatus","=","0");
            qFilter.and("billstatus","=","C");
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("aiqa_vector_sync", "id,material.id,material.name,material.number,material.modelnum,syncstatus,brand,pictureplane,pictureoverlook", new QFilter[]{qFilter});
            // 过滤掉已经同步过的数据
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                return;
            }

            // Rows with material id 0 are dropped here, so materialList can be shorter than the
            // selection.
            List<Material> materialList = generateMaterialList(dynamicObjectCollection);
            // 品牌
            List<Object> data1 = generateForBrand(materialList);
            logger.info("data1:{}", JSON.toJSONString(data1));
            // 品牌+名称
            List<Object> data2 = generateForBrandName(materialList);
            logger.info("data2:{}", JSON.toJSONString(data2));
            // 品牌+名称+规格型号
            List<Object> data3 = generateForBrandNameModel(materialList);
            logger.info("data3:{}", JSON.toJSONString(data3));
            VectorSyncLogService vectorSyncLogService = new VectorSyncLogService();
            // 获取当前时间戳
            long timeStamp = System.currentTimeMillis();
            // 获取这次批量同步时的批次号
            long batchNo = DBServiceHelper.genGlobalLongId();
            // Each of the three repository uploads, and then the picture step, writes syncstatus
            // for the batch. Once a step has failed, the rows stay at "0": a failure on the brand
            // file followed by a success on the brand-name file leaves them unsynced.
            boolean failed = false;
            // An empty dataset skips this upload entirely, so it neither writes status nor adds a
            // log entry. For example, when no material has a brand, no brand step runs.
            if (CollectionUtils.isNotEmpty(data1)) {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                String fileName = "out_" + timeStamp + "_" + uuid + ".txt";
                logger.info("fileName:{},repoId1:{}", fileName, repoId1);
                // The returned map carries "status" and, on failure, "errMsg"; both are read
                // below.
                Map<String, Object> res = addKnowledgeBaseFile(data1, repoId1, fileName);
                Boolean status = MapUtils.getBoolean(res, "status");
                if (!status) {
                    failed = true;
                    // 更新状态及保存日志
                    int failCount = materialList.size();
                    String errorMsg = MapUtils.getString(res, "errMsg");
                    vectorSyncLogService.saveSyncLog(false,0,failCount,fileName + "品牌知识库同步失败:" + errorMsg,batchNo);
                    List<Long> ids = materialList.stream().map(Material::getId).collect(Collectors.toList());
                    // updateStatus matches on material id, so every sync row that references one
                    // of these materials is updated, including rows outside the selection.
                    updateStatus(ids,batchNo,"0");
                    getView().showTipNotification(ResManager.loadKDString("品牌知识库同步失败","MaterialVectorListPlugin_1","di-aiqa-formplugin"));
                } else {
                    // 更新状态及保存日志
                    int successCount = materialList.size();
                    vectorSyncLogService.saveSyncLog(true,successCount,0,"",batchNo);
                    List<Long> ids = materialList.stream().map(Material::getId).collect(Collectors.toList());
                    updateStatus(ids,batchNo,"1");
                }
            }
            if (CollectionUtils.isNotEmpty(data2)) {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                String fileName = "out_" + timeStamp + "_" + uuid + ".txt";
                logger.info("fileName:{},repoId2:{}", fileName, repoId2);
                Map<String, Object> res = addKnowledgeBaseFile(data2, repoId2, fileName);
                Boolean status = MapUtils.getBoolean(res, "status");
                if (!status) {
                    failed = true;
                    // 更新状态及保存日志
                    int failCount = materialList.size();
                    String errorMsg = MapUtils.getString(res, "errMsg");
                    vectorSyncLogService.saveSyncLog(false,0,failCount,fileName + "品牌名称知识库同步失败"+errorMsg,batchNo);
                    List<Long> ids = materialList.stream().map(Material::getId).collect(Collectors.toList());
                    updateStatus(ids,batchNo,"0");
                    getView().showTipNotification(ResManager.loadKDString("品牌名称知识库同步失败","MaterialVectorListPlugin_2","di-aiqa-formplugin"));
                } else {
                    // 更新状态及保存日志
                    int successCount = materialList.size();
                    vectorSyncLogService.saveSyncLog(true,successCount,0,"",batchNo);
                    List<Long> ids = materialList.stream().map(Material::getId).collect(Collectors.toList());
                    // A success here cannot undo an earlier failure: if the brand upload failed,
                    // failed is true and the rows are written "0" again.
                    updateStatus(ids,batchNo,failed ? "0" : "1");
                }
            }

            if (CollectionUtils.isNotEmpty(data3)) {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                String fileName = "out_" + timeStamp + "_" + uuid + ".txt";
                logger.info("fileName:{},repoId3:{}", fileName, repoId3);
                Map<String, Object> res = addKnowledgeBaseFile(data3, repoId3, fileName);
                Boolean status = MapUtils.getBoolean(res, "status");
                if (!status) {
                    failed = true;
                    // 更新状态及保存日志
                    int failCount = materialList.size();
                    String errorMsg = MapUtils.getString(res, "errMsg");
                    vectorSyncLogService.saveSyncLog(false,0,failCount,fileName + "品牌名称型号知识库同步失败" + errorMsg,batchNo);
                    List<Long> ids = materialList.stream().map(Material::getId).collect(Collectors.toList());
                    updateStatus(ids,batchNo,"0");
                    getView().showTipNotification(ResManager.loadKDString("品牌名称型号知识库同步失败","MaterialVectorListPlugin_3","di-aiqa-formplugin"));
                } else {
                    // 更新状态及保存日志
                    int successCount = materialList.size();
                    vectorSyncLogService.saveSyncLog(true,successCount,0,"",batchNo);
                    List<Long> ids = materialList.stream().map(Material::getId).collect(Collectors.toList());
                    // Same rule as the brand-name step: the rows end at "1" only if neither
                    // earlier upload failed.
                    updateStatus(ids,batchNo,failed ? "0" : "1");
                }
            }

            // 获取图片
            RagResult ragResult = syncData(ragConfig,dynamicObjectCollection,batchNo);
            // The picture step marks its materials "1"; after a failed knowledge base they go back to "0".
            if (failed) {
                updateStatus(materialList.stream().map(Material::getId).collect(Collectors.toList()),batchNo,"0");
            }
            // syncData reports success when no picture produced a vector. So a selection without
            // pictures still gets the success tip, as long as no text upload failed.
            if (!ragResult.getStatus()) {
                getView().showTipNotification(ResManager.loadKDString("图知识库同步失败","MaterialVectorListPlugin_4","di-aiqa-formplugin"));
            } else if (!failed) {
                getView().showSuccessNotification(ResManager.loadKDString("知识库同步成功","MaterialVectorListPlugin_5","di-aiqa-formplugin"));
            }
            // Refreshing the list shows the syncstatus and batchno values written above.
            getView().invokeOperation("refresh");
            logger.info("MaterialVectorListPlugin sync end");
        }

    }

    // 批量更新同步状态及操作批次号
    private void updateStatus(List<Long> ids,long batchNo,String syncStatus) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        QFilter qFilter = new QFilter("material.id", "in",ids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("aiqa_vector_sync", "id,syncstatus,batchno", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("syncstatus",syncStatus);
            dynamicObject.set("batchno",String.valueOf(batchNo));
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Embeds each row's pictures one at a time, then inserts all vectors in one Milvus call.
     * Returns false only for null or empty input, a failed insert, or a failed load. If nothing
     * was embedded it returns true with no Milvus call.
     */
    public RagResult syncData(DynamicObject dyRagConfig, DynamicObjectCollection dynamicObjectCollection, long batchNo) {
        if (null == dyRagConfig || CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return new RagResult(false, "无数据需要同步");
        }

        String address = dyRagConfig.getString("serviceaddress");
        String token = dyRagConfig.getString("token");
        String collection = dyRagConfig.getString("collection");
        List<Long> materialIdList = new ArrayList<>();
        List<List<Float>> vectorList = new ArrayList<>();
        List<String> errorMats = new ArrayList<>();
        // A row can add up to two entries, one per picture, both under the same material id. For
        // example, material 42 with both pictures adds [42, 42] and two vectors; the collection's
        // auto id keeps the two rows apart.
        for (DynamicObject material : dynamicObjectCollection) {
            long materialId = material.getLong("material.id");
            if (0 ==materialId) {
                continue;
            }

            String picturePlane = material.getString("pictureplane");
            // 图片
            String pictureOverLook = material.getString("pictureoverlook");
            // The picture path on the row is mapped to a real file service path. The whole image
            // is downloaded into memory, Base64-encoded, and sent for embedding.
            if (StringUtil.isNotEmpty(picturePlane)) {
                logger.info("RagConfigService.syncData picturePlane={}", picturePlane);
                String picturePlaneFileUrl = FileServiceExtFactory.getImageFileServiceExt().getRealPath(picturePlane);
                logger.info("RagConfigService.syncData picturePlane fileUrl={}", picturePlaneFileUrl);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(picturePlaneFileUrl, out, null);
                String fileBase64Str = Base64.getEncoder().encodeToString(out.toByteArray());
                List<Float> vector = getImageEmbeddingVector(address, token, fileBase64Str);
                // An empty vector is how getImageEmbeddingVector reports any failure, so the
                // material name is recorded for the log instead. A material whose two pictures
                // both fail is listed twice.
                if (CollectionUtils.isNotEmpty(vector)) {
                    materialIdList.add(materialId);
                    vectorList.add(vector);
                } else {
                    errorMats.add(material.getString("material.name"));
                    logger.info("RagConfigService.syncData materialId={}, name={}, number={}, pictureplane:{}",materialId,material.getString("material.name"),material.getString("material.number"),picturePlane);
                }
            }

            if (StringUtil.isNotEmpty(pictureOverLook)) {
                logger.info("RagConfigService.syncData pictureOverLook={}", pictureOverLook);
                String pictureOverLookFileUrl = FileServiceExtFactory.getImageFileServiceExt().getRealPath(pictureOverLook);
                logger.info("RagConfigService.syncData pictureOverLook fileUrl={}", pictureOverLookFileUrl);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(pictureOverLookFileUrl, out, null);
                String fileBase64Str = Base64.getEncoder().encodeToString(out.toByteArray());
                List<Float> vector = getImageEmbeddingVector(address, token, fileBase64Str);
                if (CollectionUtils.isNotEmpty(vector)) {
                    materialIdList.add(materialId);
                    vectorList.add(vector);
                } else {
                    errorMats.add(material.getString("material.name"));
                    logger.info("RagConfigService.syncData materialId={}, name={}, number={}, pictureOverLook:{}",materialId,material.getString("material.name"),material.getString("material.number"),pictureOverLook);
                }
            }
        }

        // When no picture could be embedded, the names in errorMats are neither logged nor written
        // to status here.
        if (CollectionUtils.isEmpty(materialIdList) || CollectionUtils.isEmpty(vectorList)) {
            return new RagResult(true, "无数据需要同步");
        }

        MilvusClient client = getClient(dyRagConfig);
        R<Boolean> respHasCollection = client.hasCollection(HasCollectionParam.newBuilder()
                .withCollectionName(collection)
                .build());
        // Creation is attempted only when the server definitely answers false. The result of
        // createCollection is not checked before the insert.
        if (respHasCollection.getData() == Boolean.FALSE) {
            // 先创建集合
            createCollection(dyRagConfig);
        }
        // The two lists are parallel: the n-th material id belongs to the n-th vector. Each vector
        // must match the 1024 dimension set in createCollection.
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collection)
                .withFields(Arrays.asList(
                        new InsertParam.Field(MILVUS_ID, materialIdList),
                        new InsertParam.Field(MILVUS_VECTOR, vectorList)))
                .build();
        R<MutationResult> result = client.insert(insertParam);
        // 更新单据同步状态信息
        VectorSyncLogService vectorSyncLogService = new VectorSyncLogService();
        // 失败了需要更新状态信息
        if (result.getStatus() != 0) {
            int failCount = materialIdList.size();
            StringBuilder errorMsg = new StringBuilder("图片知识库同步失败:").append(result.getMessage());
            if (CollectionUtils.isNotEmpty(errorMats)) {
                failCount += errorMats.size();
                errorMsg.append(";向量化超时物料：");
                errorMsg.append(String.join(",", errorMats));
            }
            vectorSyncLogService.saveSyncLog(false,0,failCount,errorMsg.toString(),batchNo);
            updateStatus(materialIdList,batchNo,"0");
            client.close();
            return new RagResult(false, String.format("milvus插入物料数据异常：%s", result.getMessage()));
        }
        // Counts vectors, not distinct materials: 2 materials, one with both pictures, give a
        // successCount of 3.
        int successCount = materialIdList.size();
        int failCount = 0;
        if (CollectionUtils.isNotEmpty(errorMats)) {
            failCount = errorMats.size();
            String errMsg = "向量化超时物料：" + String.join(",", errorMats);
            // Partial embedding failure is logged as not successful, yet the materials that were
            // inserted are still marked "1"; materials that only appear in errorMats keep their
            // status.
            vectorSyncLogService.saveSyncLog(false,successCount,failCount,errMsg,batchNo);
            updateStatus(materialIdList,batchNo,"1");
        } else {
            vectorSyncLogService.saveSyncLog(true,successCount,failCount,"",batchNo);
            updateStatus(materialIdList,batchNo,"1");
        }

        // The collection is loaded after the insert so the new vectors can be searched. The rows
        // are already marked "1" by this point, even if the load fails.
        LoadCollectionParam loadCollectionParam = LoadCollectionParam.newBuilder()
                .withCollectionName(collection)
                .build();
        R<RpcStatus> r = client.loadCollection(loadCollectionParam);
        client.close();
        if (r.getStatus() != 0) {
            return new RagResult(false, String.format("milvus加载物料数据异常：%s", r.getMessage()));
        }
        return new RagResult(true, "物料数据同步成功");
    }


    /**
     * Posts the Base64 image as {"imageBase64": ...} to <address>/image/embedding, adding the
     * token as a query parameter when it is not blank. It returns the vector from the response's
     * data. A blank address or image, a blank response, a missing data or vector field, or any
     * exception all yield an empty list instead of an error.
     */
    private static List<Float> getImageEmbeddingVector(String address, String token, String file64) {
        if (StringUtil.isBlank(address) || StringUtil.isBlank(file64)) {
            return new ArrayList<>();
        }

        List<Float> vector = new ArrayList<>();
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            Map<String, Object> body = new HashMap<>();
            body.put("imageBase64", file64);
            logger.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 body={}", JsonUtils.serializeObject(body));
            // The token only goes into the request URL; the logged URL is built separately without
            // it.
            String url = StringUtil.isNotBlank(token) ? String.format("%s/image/embedding?token=%s", address, token) : String.format("%s/image/embedding", address);
            // 日志中不输出token
            String logUrl = String.format("%s/image/embedding", address);
            logger.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 url={}", logUrl);
            String responseStr = HttpClientUtils.postAppJson(url,header,body);
            logger.info("调用地址url:{}", logUrl);
            if (StringUtil.isNotBlank(responseStr)) {
                logger.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 responseStr={}", responseStr);
                ServiceResult<EmbeddingData> result = JsonUtils.deserializeObject(responseStr, new TypeReference<ServiceResult<EmbeddingData>>() {});
                if (null != result.getData()) {
                    EmbeddingData data = result.getData();
                    logger.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 data={}", JsonUtils.serializeObject(data));
                    if (null != data.getVector()) {
                        vector = data.getVector();
                        logger.info("RagConfigService.getImageEmbeddingVector 强转list vector={}", JsonUtils.serializeObject(vector));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("RagConfigService.getImageEmbeddingVector 调用search接口失败, error: {}", e.getMessage(), e);
        }
        return vector;
    }


    /**
     * 新增collection
     */
    public RagResult createCollection(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return new RagResult(false,"元数据为空");
        }
        MilvusClient client = getClient(dynamicObject);
        String collectionName = dynamicObject.getString("collection");
        // Embedding vectors inserted later must have exactly this many components.
        int dim = 1024;

        // 主键
        FieldType idField = FieldType.newBuilder()
                .withName("id")
                .withPrimaryKey(true)
                .withAutoID(true)
                .withDataType(DataType.Int64)
                .build();

        // 物料ID
        FieldType materialIdField = FieldType.newBuilder()
                .withName(MILVUS_ID)
                .withPrimaryKey(false)
                .withAutoID(false)
                .withDataType(DataType.Int64)
                .build();
        //  向量字段
        FieldType vectorField = FieldType.newBuilder()
                .withName(MILVUS_VECTOR)
                .withDataType(DataType.FloatVector)
                .withDimension(dim)
                .build();
        List<FieldType> fieldTypes = new ArrayList<>();
        fieldTypes.add(idField);
        fieldTypes.add(materialIdField);
        fieldTypes.add(vectorField);
        CreateCollectionParam createCollectionParam = CreateCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldTypes(fieldTypes)
                .build();
        R<RpcStatus> result = client.createCollection(createCollectionParam);
        if (result.getStatus() != 0) {
            client.close();
            return new RagResult(false, String.format("milvus创建collection异常：%s", result.getMessage()));
        }

        // nlist, the number of IVF clusters, is set to the same value as the dimension, 1024.
        Map<String, Object> extraParam =  new LinkedHashMap<>();
        extraParam.put("nlist", dim);

        CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldName(MILVUS_VECTOR)
                .withIndexType(IndexType.IVF_FLAT)
                .withMetricType(MetricType.IP)
                .withExtraParam(JsonUtils.serializeObject(extraParam))
                .build();
        // The client is closed before the index status is examined, so a failed index still
        // releases the connection.
        result = client.createIndex(createIndexParam);
        client.close();
        if (result.getStatus() != 0) {
            return new RagResult(false, String.format("milvus创建collection索引异常：%s", result.getMessage()));
        }
        return new RagResult(true, "创建成功！");
    }



    /**
     * 新增连接对象
     *
     * @param dynamicObject 元数据
     * @return 连接对象
     */
    public MilvusClient getClient(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        String ip = dynamicObject.getString("ip");
        Integer port = dynamicObject.getInt("port");
        String username = dynamicObject.getString("username");
        String pwd = dynamicObject.getString("pwd");
        return getClient(ip, port, username, pwd);
    }


    /**
     * 新增连接对象
     *
     * @param ip ip地址
     * @param port 端口号
     * @param username 用户名
     * @param pwd 密码
     * @return 连接对象
     */
    public MilvusClient getClient(String ip, Integer port, String username, String pwd) {
        try {
            ConnectParam connectParam = ConnectParam.newBuilder()
                    .withHost(ip)
                    .withPort(port)
                    .withAuthorization(username, pwd)
                    .build();

            // A new client is built on each call; the caller closes it.
            return new MilvusServiceClient(connectParam);
        } catch (Exception e) {
            logger.error("milvus连接异常", e);
            throw new KDException(new ErrorCode("", "milvus连接异常"), e);
        }
    }

    /**
     * Removes every file from one repository. It first asks GaiRagService queryRepoFilesInfo for
     * the file list. It then sends the non-zero fileIds to deleteRepoFiles as a single JSON string
     * holding repoId and fileIds. A false status from either call throws KDBizException.
     */
    public void searchAndDelete(Long  repoId) {
        List<Long> fileIds = new ArrayList<>(8);
        Object[] params=new Object[]{repoId};
        Map<String,Object> result = (Map<String,Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService",
                "queryRepoFilesInfo", params);
        logger.info("repoId:{},search res:{}",repoId,JSON.toJSONString(result));
        Boolean status = MapUtils.getBoolean(result, "status");
        if(!status){
            throw new KDBizException(ResManager.loadKDString("查询知识库失败","RagConfigPlugin_1","di-aiqa-formplugin"));
        }
        // The result map is turned into JSON and parsed back so that "data" can be read as a
        // JSONArray, whatever concrete types the service returned.
        String dataString = JSON.toJSONString(result);
        JSONObject jsonObject = JSONObject.parseObject(dataString);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        // 如果为空则不需要执行删除的逻辑
        if (jsonArray.isEmpty()) {
            logger.info("rag is empty");
            return;
        }
        for (Object object : jsonArray) {
            Long fileId = MapUtils.getLong(JSONObject.parseObject(JSONObject.toJSONString(object)), "fileId");
            // Entries without a fileId, or with 0, are left out; the delete call is still made
            // even if this leaves the list empty.
            if (null != fileId && 0 != fileId) {
                fileIds.add(fileId);
            }
        }
        logger.info("repoId:{},fileIds :{}",repoId, JSON.toJSONString(fileIds));
        Map<String, Object> deleteParams = new HashMap<>();
        deleteParams.put("repoId", repoId);
        deleteParams.put("fileIds", fileIds);
        Object[] deleteParamArray = new Object[]{JsonUtils.serializeObject(deleteParams)};
        logger.info("repoId:{},deleteParamArray:{}",repoId,JSON.toJSONString(deleteParamArray));
        Map<String, Object> deleteResult = (Map) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService",
                "deleteRepoFiles", deleteParamArray);
        Boolean deleteStatus = MapUtils.getBoolean(deleteResult, "status");
        logger.info("repoId:{},deleteResult:{}",repoId,JSON.toJSONString(deleteResult));
        if (!deleteStatus) {
            throw new KDBizException(ResManager.loadKDString("删除知识库文件失败","RagConfigPlugin_2","di-aiqa-formplugin"));
        }
    }

    /**
     * Copies id, name, brand and model number (as specification) into Material objects, in query
     * order. Rows with material id 0 are skipped.
     */
    private List<Material> generateMaterialList(DynamicObjectCollection dynamicObjectCollection) {
        List<Material> materialList =  new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Material material = new Material();
           long materialId =  dynamicObject.getLong("material.id");
           if (0 == materialId) {
               continue;
           }
           material.setId(dynamicObject.getLong("material.id"));
           material.setMaterialName(dynamicObject.getString("material.name"));
           material.setBrand(dynamicObject.getString("brand"));
           material.setSpecification(dynamicObject.getString("material.modelnum"));
           materialList.add(material);
        }
        return materialList;
    }


    /**
     * 生成品牌维度知识库向量化数据
     */
    private List<Object> generateForBrand(List<Material> materialList){
        List<Material> removeDuplicateList = removeDuplicateBrandField(materialList);
        List<RagNameData> ragNameDataList = new ArrayList<>(8);
            for (int i=0;i<removeDuplicateList.size();i++){
                if(StringUtil.isNotEmpty(removeDuplicateList.get(i).getBrand())){
                    RagNameData ragNameData = new RagNameData();
                    ragNameData.setBusinessId(i + 1);
                    ragNameData.setChunk(removeDuplicateList.get(i).getBrand());
                    ragNameData.setTitle(removeDuplicateList.get(i).getBrand());
                    ragNameDataList.add(ragNameData);
                }
            }
        List<Object> objectList = new ArrayList<>(8);
        for (RagNameData ragNameData : ragNameDataList) {
            objectList.add(ragNameData);
        }
        return objectList;
    }

    /**
     * Keeps the first material for each distinct name, brand and specification combination, in
     * input order. The comparator returns 0 only for matching fields and 1 otherwise, so it cannot
     * order the set. Instead, each candidate is checked against every kept element with noneMatch,
     * and because a new element always compares greater it is appended at the end. For example,
     * [x, y, x'] with x' matching x yields [x, y].
     */
    private List<Material> removeDuplicateBrandNumField(List<Material> list) {
        TreeSet<Material> set = new TreeSet<>((o1, o2) -> {
            int compareToResult = 1;
            if(StringUtil.equals(o1.getMaterialName(),o2.getMaterialName()) && StringUtil.equals(o1.getBrand(),o2.getBrand())  && StringUtil.equals(o1.getSpecification(),o2.getSpecification())){
                compareToResult =0;
            }
            return compareToResult;
        });
        list.stream().filter(m -> set.stream().noneMatch(k -> set.comparator().compare(m, k) == 0)).forEach(set::add);
        return new ArrayList<>(set);
    }


    /**
     * Same first-occurrence, order-preserving deduplication as above, keyed on brand alone.
     */
    private List<Material> removeDuplicateBrandField(List<Material> list) {
        TreeSet<Material> set = new TreeSet<>((o1, o2) -> {
            int compareToResult = 1;
            if(StringUtil.equals(o1.getBrand(),o2.getBrand())){
                compareToResult =0;
            }
            return compareToResult;
        });
        list.stream().filter(m -> set.stream().noneMatch(k -> set.comparator().compare(m, k) == 0)).forEach(set::add);
        return new ArrayList<>(set);
    }


    /**
     * Same first-occurrence, order-preserving deduplication, keyed on name and brand.
     */
    private List<Material> removeDuplicateBrandNameField(List<Material> list) {
        TreeSet<Material> set = new TreeSet<>((o1, o2) -> {
            int compareToResult = 1;
            if(StringUtil.equals(o1.getMaterialName(),o2.getMaterialName()) && StringUtil.equals(o1.getBrand(),o2.getBrand())){
                compareToResult =0;
            }
            return compareToResult;
        });
        list.stream().filter(m -> set.stream().noneMatch(k -> set.comparator().compare(m, k) == 0)).forEach(set::add);
        return new ArrayList<>(set);
    }


    /**
     * 生成品牌 +名称维度数据
     */
    private List<Object> generateForBrandName(List<Material> materialList){
        List<RagNameData> ragDataList = new ArrayList<>(8);
        List<Material> removeDuplicateList = removeDuplicateBrandNameField(materialList);
        for (int i = 0; i < removeDuplicateList.size(); i++) {
            RagNameData ragNameData = new RagNameData();
            ragNameData.setBusinessId(i + 1);
            ragNameData.setChunk(String.join("", removeDuplicateList.get(i).getBrand(), removeDuplicateList.get(i).getMaterialName()));
            ragNameData.setTitle(removeDuplicateList.get(i).getMaterialName());
            ragDataList.add(ragNameData);
        }
        List<Object> objectList = new ArrayList<>(8);
        for (RagNameData ragNameData : ragDataList) {
            objectList.add(ragNameData);
        }
        return objectList;
    }

    /**
     * 生成品牌 +型号+名称维度数据
     */
    private List<Object> generateForBrandNameModel(List<Material> materialList){
        List<RagNameData> ragDataList = new ArrayList<>(8);
        List<Material> removeDuplicateList = removeDuplicateBrandNumField(materialList);
        for (int i=0;i<removeDuplicateList.size();i++){
            if(StringUtil.isNotEmpty(removeDuplicateList.get(i).getSpecification())){
                RagNameData ragNameData = new RagNameData();
                ragNameData.setBusinessId(i + 1);
                ragNameData.setChunk(String.join("", removeDuplicateList.get(i).getBrand(), removeDuplicateList.get(i).getMaterialName(), removeDuplicateList.get(i).getSpecification()));
                ragNameData.setTitle(removeDuplicateList.get(i).getSpecification());
                ragDataList.add(ragNameData);
            }
        }
        List<Object> objectList = new ArrayList<>(8);
        for (RagNameData ragNameData : ragDataList) {
            objectList.add(ragNameData);
        }
        return objectList;
    }

    /**
     * 添加知识库文件
     * @param data      数据
     * @param fileName  文件名称
     * @param repoId  知识库id
     * @return 操作结果
     */
    public Map<String, Object> addKnowledgeBaseFile(List<Object> data, Long repoId, String fileName) {
        String filePath = null;
        StringBuilder text = new StringBuilder();
        for (Object datas : data) {
            text.append(JsonUtils.serializeObject(datas)).append("\r\n");
        }
        // Only non-empty text is stored, so with empty data filePath stays null when its size is
        // requested; itemClick calls this only for non-empty lists.
        if(text.length() > 0){
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeOut = 60 * 60;
            byte[] bi = text.toString().getBytes(StandardCharsets.UTF_8);
            filePath = tfc.saveAsFullUrl(fileName, bi, timeOut);
            filePath = uploadTempFile(filePath, fileName);
        }

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        long fileSize = fileService.getFileSize(filePath);
        Map<String, Object> fileinfo = new HashMap<>(4);
        fileinfo.put("fileName", fileName);
        fileinfo.put("fileType", "text");
        fileinfo.put("filePath", filePath);
        fileinfo.put("fileSize", fileSize);
        List<Object> fileinfos = new LinkedList<>();
        fileinfos.add(fileinfo);
        Map<String, Object> param = new HashMap<>(2);
        param.put("repoId", repoId);
        param.put("fileInfos", fileinfos);
        String paramsJson = JsonUtils.serializeObject(param);
        // The service receives a single argument: the JSON string {"repoId":…,
        // "fileInfos":[{fileName, fileType "text", filePath, fileSize}]}.
        Object[] params = new Object[]{paramsJson};
        logger.info("repoId:{},addKnowledgeBaseFile:{}", repoId, JsonUtils.serializeObject(paramsJson));
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService",
                "addRepoFiles", params);
        logger.info("repoId:{},addKnowledgeBaseFile res:{}", repoId, JsonUtils.serializeObject(result));
        // A null service result is turned into an assertion failure with a message, rather than
        // being returned to the caller.
        Assert.notNull(result, ResManager.loadKDString("请求新增知识库文件接口失败","RagConfigPlugin_0","di-aiqa-formplugin"));
        return result;
    }

    /**
     * 将临时文件上传到文件服务器，得到新的filePath
     *
     * @param url  原临时文件 filePath
     * @param name 文件名称
     */
    private String uploadTempFile(String url, String name) {
        // 从临时文件缓存得到原文件 inputstream，准备去上传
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
