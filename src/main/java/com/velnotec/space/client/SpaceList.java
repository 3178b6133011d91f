package com.velnotec.space.client;

import java.util.List;

/**
 * One page of a Space listing, with the user's quota state at the time it was read.
 */
public class SpaceList<T> {
    private List<T> data;
    private int page;
    private int pages;
    private int userQuota;
    private int usedQuota;
    private boolean userLocked;

    public SpaceList(List<T> data, int page, int pages, int userQuota, int usedQuota, boolean userLocked) {
        this.data = data;
        this.page = page;
        this.pages = pages;
        this.userQuota = userQuota;
        this.usedQuota = usedQuota;
        this.userLocked = userLocked;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * 1-based.
     */
    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    /**
     * Bytes, or -1 for unlimited.
     */
    public int getUserQuota() {
        return userQuota;
    }

    public int getUsedQuota() {
        return usedQuota;
    }

    public boolean isUserLocked() {
        return userLocked;
    }
}
