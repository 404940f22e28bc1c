/*
 * Form plugin for a form with a material base-data field. Before the material picker opens, it
 * hides every material already recorded in the aiqa_vector_sync entity. When a material is chosen,
 * it loads that material through MaterialService and copies its brand and category into the form
 * fields of the same names. registerListener has to attach this plugin to the field so that
 * beforeF7Select is called.
 */
package kd.di.aiqia.formplugin.material;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.common.entity.material.Material;

public class MaterialVectorPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_MATERIAL = "material";





    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit materialField = getView().getControl(KEY_MATERIAL);

        // addBeforeF7Listener skips a null control, so a form without a "material" control simply
        // gets no picker filter.
        addBeforeF7Listener(this, materialField);
    }

    /**
     * Attaches the same listener to each given picker control; null entries are skipped, and an
     * empty argument list does nothing.
     */
    public static void addBeforeF7Listener(BeforeF7SelectListener listener, BasedataEdit... f7Control) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Control.length; i < len; i++) {
            f7 = f7Control[i];
            if (f7 != null) {
                f7.addBeforeF7SelectListener(listener);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();

        // The listener may be attached to several pickers, so only the material field gets the
        // filter.
        if (KEY_MATERIAL.equalsIgnoreCase(basedataEdit.getKey())) {

            // The query has no condition and reads every sync record, and their material ids
            // become the exclusion list. For example, records for materials 101 and 102 leave only
            // other materials selectable. With no records, the picker's filter is left unchanged.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("aiqa_vector_sync", "id,material.id", new QFilter[0]);
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                List<Long> list = dynamicObjectCollection.stream().map(x -> x.getLong("material.id")).collect(Collectors.toList());
                //设置过滤条件
                QFilter listFilter = new QFilter("id", "not in", list);

                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(listFilter);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        if (key.equalsIgnoreCase(KEY_MATERIAL)) {
            // Only the first entry of the change set is read.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();

            // Clearing the field gives a null new value, which leaves brand and category
            // untouched.
            if (newValue != null) {
                long id = newValue.getLong("id");
                List<Long> materialIds = new ArrayList<>();
                // An id of 0 counts as no material, so the list stays empty and no query runs.
                if (id != 0) {
                    materialIds.add(id);
                }

                if (!CollectionUtils.isEmpty(materialIds)) {
                    MaterialService materialService = new MaterialService();
                    List<Material> materialList = materialService.queryMaterials(materialIds);

                    if (CollectionUtils.isEmpty(materialList)) {
                        return;
                    }

                    // Only one id was queried, so the first result is the chosen material; an
                    // empty result returns above and leaves the form as it is.
                    Material material = materialList.get(0);
                    String brand = material.getBrand();
                    String category = material.getCategory();

                    // Empty brand or category values are not written, so a value already on the
                    // form is kept rather than cleared.
                    if (StringUtils.isNotEmpty(brand)) {
                        this.getModel().setValue("brand", brand);
                    }
                    if (StringUtils.isNotEmpty(category)) {
                        this.getModel().setValue("category", category);
                    }

                }

            }
        }
    }
}
