/*
 * Bean for one page of results: a total count as a String, an int cursor and an untyped payload.
 */
package com.brarania.common.model;

public class ListPaging {
    private String total_count;
    private int cursor;
    /**
     * Untyped, so callers must cast to the expected type, and a wrong cast fails at runtime with
     * ClassCastException.
     */
    private Object obj;

    public void setTotal_count(String total_count) {
        this.total_count = total_count;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public String getTotal_count() {
        return total_count;
    }

    public int getCursor() {
        return cursor;
    }

    public Object getObj() {
        return obj;
    }
}
