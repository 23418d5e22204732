/*
 * Tests reachability by opening a TCP connection to a fixed public host on port 443, with a
 * five-second timeout, on a new thread. It then sends the handler an empty message whose what is 1
 * on success and 0 on any exception. The call returns at once, so the result arrives only through
 * the handler.
 */
package com.syneren.tunneling.api;

import android.os.Handler;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

public class TunnelChecker {
    private static boolean vpnStatus;

    public static void checkVPNStatus(final Handler handler) {

        Thread tt = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final Socket s = new Socket();
                    s.connect(new InetSocketAddress("www.google.com", 443), 5000);
                    s.close();
                    vpnStatus = true;
                } catch (Exception e) {
                    Log.i("VPN", "Error in Dummy Socket");
                    vpnStatus =false;
                }
                handler.sendEmptyMessage(vpnStatus?1:0);
            }
        });
        tt.start();
    }
}
