/*
 * Checks the rows of a batch material import before they are saved. beforeSave asks getImportType
 * for the mode: "new" skips the checks, while "override" and any other mode run checkIsSync.
 * checkIsSync drops rows with no material number and rows whose material number already appears
 * among synced records in aiqa_vector_sync. Each dropped row is logged with its sheet row number
 * and counted as a failure, and only the remaining rows go on to the base class save.
 */
package kd.di.aiqia.formplugin.material;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ImportDataPlugin extends BatchImportPlugin {

		private static final Log logger = LogFactory.getLog(ImportDataPlugin.class);

		/**
		* 编码
		*/
		public static final String  NUMBER = "number";
    /**
     * 从第五行开始导入数据
     */
    private static final int ROW_START = 4;


    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        String importType = this.getImportType();

        switch (importType) {

            case "new":
                break;
            case "override":
                 this.checkIsSync(billdatas, logger);
                break;
            default:
                this.checkIsSync(billdatas, logger);
                break;
        }

        super.beforeSave(billdatas, logger);
    }



    private void checkNewExist(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    private void checkOverrideNotExist(List<ImportBillData> billdatas, ImportLogger logger) {

    }

    /**
     * 是否符合同步条件
     * @param billdatas
     * @param logger
     */
    private void checkIsSync(List<ImportBillData> billdatas, ImportLogger logger) {

        // Only records with syncstatus "1" count as synced; their numbers are loaded once per call
        // and checked against each row.
        QFilter qFilter = new QFilter("syncstatus", "=", "1");
        // 查询已同步物料
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("aiqa_vector_sync", "id,material.number,syncstatus", new QFilter[]{qFilter});

        List<String> numberList = dynamicObjects.stream().map(x -> x.getString("material.number")).collect(Collectors.toList());

				// Rows are collected here and removed after the loop, so the removal does not
				// shift the indexes the loop walks.
				List<ImportBillData> removedBillDatas = new ArrayList<>(0);
        for (int i = 0; i < billdatas.size(); i++) {
            ImportBillData importBillData = billdatas.get(i);
            JSONObject jsonObject = importBillData.getData();
            JSONObject mat = jsonObject.getJSONObject("material");
            // A missing material object, a missing number key and an empty number all fail the
            // same required-field check.
            if (mat == null || !mat.containsKey(NUMBER) || StringUtils.isEmpty(mat.getString(NUMBER)) ) {

                logger.log((importBillData.getDataIndex() + ROW_START), ResManager.loadKDString("[编码]为必填项", "MaterialVectorListPlugin_7", "di-aiqa-formplugin"))
                        .setFailed(logger.getFailed() + 1);
                removedBillDatas.add(importBillData);
            } else {
                String numberVal = mat.getString(NUMBER);
								if (CollectionUtils.isNotEmpty(numberList) && numberList.contains(numberVal)) {
                    logger.log(importBillData.getDataIndex() + ROW_START, ResManager.loadKDString("该物料已同步", "MaterialVectorListPlugin_6", "di-aiqa-formplugin"))
                        .setFailed(logger.getFailed() + 1);
										removedBillDatas.add(importBillData);
								}
						}

        }
				billdatas.removeAll(removedBillDatas);
    }

	/**
	 * Returns the importtype option as text, or "new" when the options are empty. A missing
	 * importtype key makes toString throw, and the catch logs that and also returns "new".
	 */
	protected String getImportType() {
		try {
			Map<String, Object> option = super.ctx.getOption();
			if (option.isEmpty()) {
				return "new";
			} else {
				return option.get("importtype").toString();
			}
		} catch (Exception e) {
			logger.error(e);
			return "new";
		}
	}

}
