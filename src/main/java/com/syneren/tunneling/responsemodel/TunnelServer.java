/*
 * Carries whether a tunnel server was initiated; the constructor goes through setInitiated, so
 * both write the same package-visible field.
 */
package com.syneren.tunneling.responsemodel;

public class TunnelServer {

    boolean isInitiated;

    public boolean isInitiated() {
        return isInitiated;
    }

    public void setInitiated(boolean initiated) {
        isInitiated = initiated;
    }

    public TunnelServer(boolean isInitiated) {
        setInitiated(isInitiated);
    }
}
