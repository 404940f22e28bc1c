// Stand-in for the host platform (kd.bos API): a schemaless business object; a reference field holds
// another DynamicObject, read through the in-memory ORM so it always shows the stored row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.Store;

/**
 * Keeps fields in an insertion-ordered map with no schema, so any name can be set and an unknown
 * name reads as null.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            // A stored reference is handed back through Store.resolve rather than as the object
            // held in the map.
            return value instanceof DynamicObject ? Store.resolve((DynamicObject) value) : value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(name);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Null or blank reads as 0 here; non-numeric text throws NumberFormatException.
        return value == null || value.toString().isBlank() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A copy whose entry collections are copied too; references stay references. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((k, v) -> copy.values.put(k, v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy() : v));
        return copy;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
