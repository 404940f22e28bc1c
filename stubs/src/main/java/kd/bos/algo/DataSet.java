// Stand-in for the host platform (kd.bos API): the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<DynamicObject> rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next()::get;
    }

    @Override
    public void close() {
    }
}
