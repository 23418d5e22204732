/*
 * Holds one mutable int for tunnel connection progress; the only constructor always overwrites the
 * zero initializer, and the setter enforces no range.
 */
package com.syneren.tunneling.observables;

public class HomeViewTunnelConnObservables {
    private int tunnelConnectionProgress = 0;

    public HomeViewTunnelConnObservables(int tunnelConnectionProgress) {
        this.tunnelConnectionProgress = tunnelConnectionProgress;
    }

    public int getTunnelConnectionProgress() {
        return tunnelConnectionProgress;
    }

    public void setTunnelConnectionProgress(int tunnelConnectionProgress) {
        this.tunnelConnectionProgress = tunnelConnectionProgress;
    }
}
