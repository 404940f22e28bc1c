// Stand-in for the host platform (kd.bos API): saves business objects to the in-memory ORM, giving new
// objects and new entry rows their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }
}
