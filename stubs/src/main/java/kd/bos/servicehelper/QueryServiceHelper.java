// Stand-in for the host platform (kd.bos API): flat queries over the in-memory ORM; a select list names
// fields or dotted paths, each optionally with an alias ("material.id id"); a reference reads as its id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (DynamicObject row : Store.select(entity, filters, orderBy)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = result.addNew();
            for (String field : selectFields.split(",")) {
                String[] words = field.trim().split("\\s+(as\\s+)?");
                flat.set(words[words.length - 1], QFilter.plain(row.get(words[0])));
            }
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters, null).isEmpty();
    }
}
