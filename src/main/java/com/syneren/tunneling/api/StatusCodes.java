/*
 * Integer codes shared by the tunnel API: TunnelConnection.init returns 1 or one of the negative
 * start codes, while the 100 and 200 range codes name connection failures and tunnel closes.
 */
package com.syneren.tunneling.api;

public class StatusCodes {

    public static final int TUNNEL_CONNECTION_START_SUCCESS = 1;
    public static final int TUNNEL_CONNECTION_START_FAILED = -1;
    public static final int TUNNEL_CONNECTION_NO_INTERNET = -2;
    public static final int TUNNEL_CONNECTION_UNKNOWN_HOST = -3;


    public static final int ERR_TUNNEL_CONN_FAIL_CODE1 = 100;
    public static final int ERR_TUNNEL_CONN_FAIL_CODE2 = 101;

    public static final int ERR_TUNNEL_CLOSED_ON_USER_REQUEST = 201;

    public static final int ERR_TUNNEL_CLOSED_UNEXPECTEDLY = 202;
}
