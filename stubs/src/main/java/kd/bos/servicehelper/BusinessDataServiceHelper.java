// Stand-in for the host platform (kd.bos API): loads and creates business objects in the in-memory ORM.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        // selectFields is ignored in this stub, so each row comes back with all its fields; the
        // platform fills only the listed fields and the id.
        return Store.select(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** One page of rows; pageIndex counts from 0. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> rows = Store.select(entity, filters, orderBy);
        int from = Math.min(rows.size(), Math.max(0, pageIndex) * pageSize);
        return rows.subList(from, Math.min(rows.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.select(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
