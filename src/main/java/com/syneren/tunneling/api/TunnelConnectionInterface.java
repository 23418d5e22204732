/*
 * Callbacks that TunnelConnection makes from init, onRevoke and its event-loop thread, so some
 * arrive off the caller's thread.
 */
package com.syneren.tunneling.api;

public interface TunnelConnectionInterface {
    void onTunnelConnectionRevoked();
    void onTunnelConnectionSuccess();
    void setErrorCode(int errorCode);
    void onTunnelConnectionFailed(int errorCode);
    void onTunnelConnectionClosed(int errorCode);
}
