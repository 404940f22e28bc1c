/*
 * Writes and saves one log row per call, so each sync step leaves its own record with its success
 * flag, counts, message and the batch it belongs to.
 */
package kd.di.aiqia.business.sync;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records the outcome of a vector sync step as an aiqa_vector_sync_log row.
 */
public class VectorSyncLogService {

    public void saveSyncLog(boolean success, int successCount, int failCount, String message, long batchNo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("aiqa_vector_sync_log");
        log.set("success", success);
        log.set("successcount", successCount);
        log.set("failcount", failCount);
        log.set("message", message);
        // Stored as text, so batch 42 becomes "42".
        log.set("batchno", String.valueOf(batchNo));
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
