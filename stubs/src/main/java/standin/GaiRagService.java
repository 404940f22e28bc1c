// Stand-in for the host platform's AI cloud: the knowledge-base (RAG) service. A knowledge base is a row
// of the entity gai_repo; its files are kept in memory and must exist in the attachment file service.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.Store;

public final class GaiRagService {

    private static final Map<Long, List<Map<String, Object>>> FILES = new LinkedHashMap<>();

    private GaiRagService() {
    }

    public static synchronized void clear() {
        FILES.clear();
    }

    public static synchronized Map<Long, List<Map<String, Object>>> files() {
        return new LinkedHashMap<>(FILES);
    }

    public static synchronized Map<String, Object> queryRepoFilesInfo(Long repoId) {
        return Store.find("gai_repo", repoId) == null ? result(false, null, "knowledge base not found: " + repoId)
                : result(true, new ArrayList<>(FILES.getOrDefault(repoId, List.of())), null);
    }

    public static synchronized Map<String, Object> deleteRepoFiles(String params) {
        JSONObject json = JSON.parseObject(params);
        Long repoId = json.getLong("repoId");
        if (Store.find("gai_repo", repoId) == null) {
            return result(false, null, "knowledge base not found: " + repoId);
        }
        List<Long> fileIds = json.getJSONArray("fileIds").toJavaList(Long.class);
        FILES.getOrDefault(repoId, new ArrayList<>()).removeIf(file -> fileIds.contains(file.get("fileId")));
        return result(true, fileIds, null);
    }

    public static synchronized Map<String, Object> addRepoFiles(String params) {
        JSONObject json = JSON.parseObject(params);
        Long repoId = json.getLong("repoId");
        if (Store.find("gai_repo", repoId) == null) {
            return result(false, null, "knowledge base not found: " + repoId);
        }
        List<Object> fileIds = new ArrayList<>();
        for (JSONObject info : json.getJSONArray("fileInfos").toJavaList(JSONObject.class)) {
            if (!FileServiceFactory.getAttachmentFileService().exists(info.getString("filePath"))) {
                return result(false, null, "file not found: " + info.getString("filePath"));
            }
            Map<String, Object> file = new LinkedHashMap<>(info);
            file.put("fileId", Store.newId());
            FILES.computeIfAbsent(repoId, k -> new ArrayList<>()).add(file);
            fileIds.add(file.get("fileId"));
        }
        return result(true, fileIds, null);
    }

    private static Map<String, Object> result(boolean status, Object data, String errMsg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("data", data);
        result.put("errMsg", errMsg);
        return result;
    }
}
