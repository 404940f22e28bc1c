package kd.di.aiqia.business.rag;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.milvus.client.MilvusClient;
import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.grpc.GetVersionResponse;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.di.aiqia.common.entity.rag.RagResult;
import kd.di.aiqia.formplugin.material.MaterialVectorListPlugin;

/**
 * Milvus work of the RAG configuration: connection test, collection creation and picture vector sync.
 */
public class RagConfigService {
    private static final Log LOGGER = LogFactory.getLog(RagConfigService.class);

    /**
     * Checks the server's health and version with a 3 s call deadline, so a wrong address fails fast; a failure carries the reason.
     */
    public RagResult testConn(String ip, Integer port, String user, String pwd) {
        MilvusClient client = null;
        try {
            client = new MilvusServiceClient(ConnectParam.newBuilder().withHost(ip).withPort(port).withAuthorization(user, pwd)
                    .withRpcDeadline(3, TimeUnit.SECONDS).build());
            R<CheckHealthResponse> health = client.checkHealth();
            if (health.getStatus() != R.Status.Success.getCode() || !health.getData().getIsHealthy()) {
                return new RagResult(false, "连接失败：" + health.getMessage());
            }
            R<GetVersionResponse> version = client.getVersion();
            if (version.getStatus() != R.Status.Success.getCode()) {
                return new RagResult(false, "连接失败：" + version.getMessage());
            }
            return new RagResult(true, "连接成功，Milvus版本：" + version.getData().getVersion());
        } catch (Exception e) {
            LOGGER.error("milvus连接异常", e);
            return new RagResult(false, "连接失败：" + e.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public RagResult createCollection(DynamicObject config) {
        return new MaterialVectorListPlugin().createCollection(config);
    }

    /**
     * Embeds the pictures of the given materials and inserts their vectors into the config's collection, in one new batch.
     */
    public RagResult syncData(DynamicObject config, List<Long> materialIds) {
        QFilter filter = new QFilter("id", "in", materialIds);
        return new MaterialVectorListPlugin().syncData(config, QueryServiceHelper.query("bd_material",
                "id material.id,name material.name,number material.number,picturefield pictureplane", new QFilter[]{filter}),
                DBServiceHelper.genGlobalLongId());
    }
}
