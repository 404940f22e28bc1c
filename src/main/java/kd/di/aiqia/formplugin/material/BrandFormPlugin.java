/*
 * Blocks saving a brand record for a material that is already linked. Before a Save operation, if
 * the form's material field is set, it looks up an aiqa_goodsinfo record whose material matches
 * that id. When one is found it cancels the save and shows an error saying the material already
 * has a brand. A blank material, or any operation other than Save, passes through unchecked.
 */
package kd.di.aiqia.formplugin.material;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BrandFormPlugin extends AbstractFormPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject material = dataEntity.getDynamicObject("material");
            if (material != null) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material", "=", materialId);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("aiqa_goodsinfo"
                        , "id", new QFilter[]{filter});
                if (dynamicObject != null) {
                    args.setCancel(Boolean.TRUE);
                    this.getView().showErrorNotification(ResManager.loadKDString("该物料存在品牌，无法再新增品牌。", "BrandFormPlugin_0", "di-aiqa-formplugin"));
                }
            }
        }
    }
}
