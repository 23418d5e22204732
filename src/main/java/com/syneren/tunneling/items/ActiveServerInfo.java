/*
 * Plain holder for a ping result: the average round-trip time in a double and the address the
 * server resolved to. Only the time has a getter.
 */
package com.syneren.tunneling.items;

/**
 * Result of a PingTask: the average round-trip time and the server's resolved address.
 */
public class ActiveServerInfo {
    private double pingTime;
    private String serverAddress;

    public double getPingTime() {
        return pingTime;
    }

    public void setPingTime(double pingTime) {
        this.pingTime = pingTime;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }
}
