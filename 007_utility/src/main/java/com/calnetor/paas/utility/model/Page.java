/*
 * Holds one page of results plus paging counters, serialized by Jackson with null fields left out.
 * It either slices a full in-memory list into the requested page or wraps a page already fetched,
 * with a known total.
 */
package com.calnetor.paas.utility.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Page<T> {
    private List<T> data;
    private int totalcount;
    private int pageIndex = 0;
    private int pageSize = 0;

    public Page() {
    }

    public Page(List<T> resList, int pageIndex, int pageSize) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        // With 25 items, pageIndex 3 and pageSize 10: totalcount is 25, startpos 20 and endpos 29.
        // Since 25 is not above 29, data becomes subList(20, 25), five items. If startpos is at or
        // past the end, data stays null and is left out of the JSON.
        if (resList != null && !resList.isEmpty()) {
            totalcount = resList.size();
            // pageIndex从1开始
            int startpos = (pageIndex - 1) * pageSize;
            int endpos = pageIndex * pageSize - 1;
            if (resList.size() > startpos) {
                data = resList.subList(startpos, resList.size() > endpos ? endpos + 1 : resList.size());
            }
        } else {
            totalcount = 0;
            data = new ArrayList<T>();
        }
    }

    public Page(List<T> data, int totalcount, int pageIndex, int pageSize) {
        this.totalcount = totalcount;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
        this.data = data != null ? data : new ArrayList<T>();
    }

    /**
     * Keeps this is-getter from appearing as a JSON property.
     */
    @JsonIgnore
    public boolean isDataNotNullAndEmpty() {
        return data != null && !data.isEmpty();
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public int getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(int totalcount) {
        this.totalcount = totalcount;
    }


    public int getPageIndex() {
        return pageIndex;
    }


    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }


    public int getPageSize() {
        return pageSize;
    }


    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
