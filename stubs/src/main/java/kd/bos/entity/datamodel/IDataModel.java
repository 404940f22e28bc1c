// Stand-in for the host platform (kd.bos API): a form's data model over one business object.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();
}
