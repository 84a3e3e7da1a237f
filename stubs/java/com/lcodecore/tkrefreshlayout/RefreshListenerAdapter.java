/*
 * Stand-in for RefreshListenerAdapter of the tkrefreshlayout library (com.lcodecore.tkrefreshlayout),
 * written here because no package registry serves that library. The app overrides the one it needs.
 */
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    /**
     * Called when the child was pulled down past the header height; end it with finishRefreshing.
     */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /**
     * Called when the child was pulled up past the footer height; end it with finishLoadmore.
     */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
