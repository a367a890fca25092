package com.privevik.cloud.paascommon.dependencies;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a query. The setters store values as given, without checking that they agree.
 */
@Getter
@Setter
public class PageInfo<T> {

    private int pageNum;
    private int pages;
    private long total;
    private List<T> list;

    public PageInfo() {
    }

    /**
     * The whole list as a single page: page 1, total the list size, one page (none when empty). A
     * null list gives total 0.
     */
    public PageInfo(List<T> list) {
        this.list = list;
        this.pageNum = 1;
        this.total = list == null ? 0 : list.size();
        this.pages = this.total > 0 ? 1 : 0;
    }
}
