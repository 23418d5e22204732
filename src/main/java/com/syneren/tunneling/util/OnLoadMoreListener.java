package com.syneren.tunneling.util;

// Callback invoked when more items should be loaded
public interface OnLoadMoreListener {
    /**
     * Takes no arguments, so the implementer tracks what to load next.
     */
    public void onLoadMore();
}
