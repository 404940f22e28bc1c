// Stand-in for the host platform's database: the in-memory, schemaless store behind the ORM helpers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        CHANGED.clear();
    }

    /** The entities saved since the last call, which starts a new count. */
    public static synchronized Set<String> takeChanged() {
        Set<String> changed = new LinkedHashSet<>(CHANGED);
        CHANGED.clear();
        return changed;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id != null && id.toString().matches("-?\\d+") ? Long.valueOf(id.toString()) : id;
    }

    private static boolean noId(Object id) {
        return id == null || Long.valueOf(0L).equals(key(id)) || id.toString().isEmpty();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored row a reference points at, as a copy; the reference itself when nothing is stored. */
    public static synchronized DynamicObject resolve(DynamicObject ref) {
        Object id = ref.getPkValue();
        DynamicObject row = id == null || !TABLES.containsKey(ref.getEntityName()) ? null : table(ref.getEntityName()).get(key(id));
        return row == null ? ref : row.copy();
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(key(id));
        return row == null ? null : row.copy();
    }

    public static synchronized void save(DynamicObject object) {
        if (noId(object.getPkValue())) {
            object.set("id", newId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (noId(entry.getPkValue())) {
                        entry.set("id", newId());
                    }
                }
            }
        }
        table(object.getEntityName()).put(key(object.getPkValue()), object.copy());
        CHANGED.add(object.getEntityName());
    }

    /** Copies of the rows of an entity that pass every filter, sorted by "field [asc|desc], ...". */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean pass = true;
            for (int i = 0; filters != null && i < filters.length && pass; i++) {
                pass = filters[i] == null || filters[i].test(row);
            }
            if (pass) {
                rows.add(row.copy());
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> QFilter.compare(QFilter.plain(a.get(words[0])), QFilter.plain(b.get(words[0])));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return rows;
    }
}
