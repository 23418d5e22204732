/*
 * Measures one server and is meant to run on an executor: call waits one second, resolves domain
 * to an address, runs the system ping three times against ipAddress, and returns an
 * ActiveServerInfo holding the average round-trip time and the resolved address. Any exception, a
 * failed lookup included, yields null instead.
 */
package com.syneren.tunneling.util;

import com.syneren.tunneling.items.ActiveServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.Callable;

public class PingTask implements Callable<ActiveServerInfo> {
    private String domain;
    private String ipAddress;
    /**
     * Stays 0 when no output line starts with "rtt ", so a zero time is returned rather than null
     * in that case.
     */
    private double roundTripTime;

    public PingTask(String domain, String ipAddress) {
        this.domain = domain;
        this.ipAddress = ipAddress;
    }

    @Override
    public ActiveServerInfo call() {
        try {
            Thread.sleep(1000);
            String hostAddress = InetAddress.getByName(domain).getHostAddress();
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 3 " + ipAddress);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Summary line: rtt min/avg/max/mdev = a/b/c/d ms; index 4 is the average
                if (line.startsWith("rtt ")) {
                    // e.g. "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" splits into "rtt min",
                    // "avg", "max", "mdev = 10.1", "12.3", ..., giving 12.3.
                    roundTripTime = Double.parseDouble(line.split("/")[4]);
                    break;
                }
            }
            reader.close();
            process.destroy();
            ActiveServerInfo activeServerInfo = new ActiveServerInfo();
            activeServerInfo.setPingTime(roundTripTime);
            activeServerInfo.setServerAddress(hostAddress);
            return activeServerInfo;
        } catch (Exception ignored) {
            return null;
        }
    }
}
