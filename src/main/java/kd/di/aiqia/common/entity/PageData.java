/*
 * Carries one page of query results. The constructor keeps the given list reference and numbers as
 * they are, and the getters only read them back.
 */
package kd.di.aiqia.common.entity;

import java.util.List;

/** One page of rows with the total count. */
public class PageData<T> {
    private List<T> rows;
    private long total;
    private int pageNo;
    private int pageSize;

    public PageData(List<T> rows, long total, int pageNo, int pageSize) {
        this.rows = rows;
        this.total = total;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public List<T> getRows() {
        return rows;
    }

    public long getTotal() {
        return total;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }
}
