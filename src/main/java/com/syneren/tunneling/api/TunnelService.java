/*
 * Declares the JNI entry points of the native library that TunnelConnection loads. As
 * TunnelConnection uses them, init and runEventLoop return 0 on success, connect returns -1 on
 * failure and -2 once stopped, and getIp returns two addresses that get prefixes 32 and 96. The
 * route functions return routes whose prefix lengths come from their array positions.
 */
package com.syneren.tunneling.api;

public class TunnelService {
    public native static int init(String ip, String port, String logLevel);

    public native static int connect();

    public native static int runEventLoop(int fd);

    public native static void stopEventLoop();

    public native static int processKill(boolean isBackgroundProcessing);

    public native static String getBytesRead();

    public native static String getBytesWritten();

    public native static double getEstimatedGaugeLoss();

    public native static float getEstimatedLoss(int score);

    public native static int getErrorStatus();

    public native static String[] getIp();

    public native static String[] getIpv4IncludedRoutes(String ipv4);

    public native static String[] getIpv6IncludedRoutes(String ipv6);

    public native static int setEstimatedGaugeLoss(double score);
}
