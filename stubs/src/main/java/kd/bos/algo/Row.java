// Stand-in for the host platform (kd.bos API): one row of a data set.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
