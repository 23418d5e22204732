/*
 * Supplies the home screen's tunnel results, wrapping each value in Result.Success and turning any
 * exception thrown while building it into Result.Error with code 100.
 */
package com.syneren.tunneling.model;

import com.syneren.tunneling.responsemodel.Result;
import com.syneren.tunneling.responsemodel.TunnelServer;
import com.syneren.tunneling.responsemodel.TunnelSpeed;

public class HomeViewNativeDataSource {
    public Result<TunnelServer> initTunnelServer(String conf, int mtu) {
        try {
            TunnelServer server = new TunnelServer(true);
            return new Result.Success<>(server);
        } catch (Exception e) {
            return new Result.Error(100);
        }
    }

    public Result<TunnelSpeed> getSpeedData() {
        try {
            // Read and written figures are fixed strings, passed in that order.
            TunnelSpeed result = new TunnelSpeed("2.90", "1.10");
            return new Result.Success<>(result);
        } catch (Exception e) {
            return new Result.Error(100);
        }
    }
}
