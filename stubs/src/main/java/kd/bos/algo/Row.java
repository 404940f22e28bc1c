// Stand-in for the host platform (kd.bos API): one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Long.valueOf(value.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : new BigDecimal(value.toString());
    }
}
