/*
 * Stand-in for the host's VPN device under Robolectric, registered with shadows= in
 * robolectric.properties. Android's String overloads of addAddress, addRoute and addDnsServer
 * need InetAddress.parseNumericAddress, which the JVM lacks: they go to the InetAddress overloads,
 * which keep Android's own checks. establish() hands out a working tunnel device: one end of a
 * connected socket pair, whose other end getPeer() gives.
 */
package com.syneren.tunneling.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    static {
        System.loadLibrary("vpndevice");
    }

    private static ParcelFileDescriptor peer;

    @RealObject
    private VpnService.Builder realBuilder;

    private static native int socketPair(int device, int peer);

    private static InetAddress numeric(String address) {
        try {
            // getByName also resolves host names, where Android's parseNumericAddress accepts only
            // numeric addresses.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor device = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor other = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        if (socketPair(device.getFd(), other.getFd()) != 0) {
            throw new IOException("no socket pair for the tunnel device");
        }
        if (peer != null) {
            peer.close();
        }
        peer = other;
        return device;
    }

    /**
     * The other end of the last tunnel device that establish() handed out.
     */
    public static ParcelFileDescriptor getPeer() {
        return peer;
    }
}
