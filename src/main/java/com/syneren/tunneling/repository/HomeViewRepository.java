/*
 * Gives the home screen one shared entry point that forwards tunnel start-up and speed requests,
 * arguments unchanged, to a HomeViewNativeDataSource and hands back its Result objects as they
 * are.
 */
package com.syneren.tunneling.repository;

import com.syneren.tunneling.model.HomeViewNativeDataSource;
import com.syneren.tunneling.responsemodel.Result;
import com.syneren.tunneling.responsemodel.TunnelServer;
import com.syneren.tunneling.responsemodel.TunnelSpeed;

public class HomeViewRepository {

    private static volatile HomeViewRepository instance;

    private HomeViewNativeDataSource homeViewNativeDataSource;

    // package-private constructor : use getInstance() for singleton access
    HomeViewRepository(HomeViewNativeDataSource homeViewNativeDataSource) {
        this.homeViewNativeDataSource = homeViewNativeDataSource;
    }

    /**
     * Creates the instance on the first call only; a data source passed on any later call is
     * ignored, so the first caller decides the source every user of the repository shares.
     */
    public static HomeViewRepository getInstance(HomeViewNativeDataSource homeViewNativeDataSource) {
        if (instance == null) {
            instance = new HomeViewRepository(homeViewNativeDataSource);
        }
        return instance;
    }

    public Result<TunnelServer> initTunnelServer(String conf, int mtu) {
        return homeViewNativeDataSource.initTunnelServer(conf, mtu);
    }

    public Result<TunnelSpeed> getSpeedData() {
        return homeViewNativeDataSource.getSpeedData();
    }
}
