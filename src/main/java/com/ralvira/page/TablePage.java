/*
 * Mutable bean passed into listing queries: the caller sets the page number and the page size, and
 * the query fills in that page's rows and the total count.
 */
package com.ralvira.page;

import java.util.List;

/** One page of a listing and the count of all its rows. */
public class TablePage<T> {

    /**
     * Counted from zero by the listing methods the tests use, so page 0 with a size of 2 holds the
     * first two rows.
     */
    private int pageNo;
    private int pageSize;
    private List<T> result;
    /**
     * Counts all matching rows across every page, not only the rows in result.
     */
    private int totalCount;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
