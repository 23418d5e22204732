/*
 * Runs connections end to end against a ServerSocket on ::1 port 8192, which the selected server
 * points to. Tapping the power button starts the app's connect. A background thread accepts the
 * engine's connection while waitFor pumps the main looper, and the accepted socket is the server
 * side of the tunnel. Bytes written to the peer end of the VPN device arrive on that socket, and a
 * read of -1 there shows the app closed the tunnel. setUp must clear static state and store the
 * network, consent and server before launch reads them; tearDown stops any connection before
 * closing the server.
 */
package com.syneren.tunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.syneren.tunneling.activity.MainActivity;
import com.syneren.tunneling.host.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.FutureTask;

/** JOBS 2, 3 and 11: connect, disconnect, cancel and reconnect through the tunnel engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    /**
     * The server the app connects to; each test gets a new one, which tearDown closes.
     */
    private ServerSocket server;
    /**
     * Null until a test launches the app; tearDown stops a connection only when it is set.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.validatedNetwork();
        TestApp.vpnConsentGiven();
        // The selected server is this machine: ::1, where the test listens on the app's port.
        TestApp.prefs().edit().putString("selected_country_pref_key", "North America")
                .putString("selected_region_pref_key", "West")
                .putString("selected_domain_pref_key", "::1").commit();
        // Listens with a backlog of 5 on port 8192; if the port is taken, setUp throws and the
        // test fails before it starts.
        server = new ServerSocket(8192, 5, InetAddress.getByName("::1"));
        // An accept that waits more than 10 s throws SocketTimeoutException, so a test that never
        // connects fails instead of hanging.
        server.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            // Stops the engine first, so it doesn't keep a connection open to a server that is
            // being closed or carry it into the next test.
            TestApp.home(activity).stopConnection();
        }
        server.close();
    }

    private View powerButton() {
        return activity.findViewById(R.id.btn_home_screen_turbo);
    }

    private int powerImage() {
        return TestApp.image(activity, R.id.btn_home_screen_turbo);
    }

    private void tapPower() {
        powerButton().performClick();
        // Runs what the click posted to the main looper.
        TestApp.idle();
    }

    /** Accepts the engine's connection while the test lets the app run. */
    private Socket acceptWhileWaitingForConnected() throws Exception {
        // accept blocks, so it runs on its own thread. On the test thread it would stall the main
        // looper, and the app could never reach connected. get() then returns the socket, or
        // rethrows accept's failure, a timeout included, wrapped in an ExecutionException.
        FutureTask<Socket> accepted = new FutureTask<>(server::accept);
        new Thread(accepted).start();
        TestApp.waitFor("connected", this::showsConnected);
        return accepted.get();
    }

    private boolean showsConnected() {
        // Connected needs both the static flag and the status label to agree.
        return MainActivity.isConnected && TestApp.text(activity, R.id.push_to_connect).equals("Connected");
    }

    private boolean showsNotConnected() {
        // Not connected needs the flag, the label and the button image all back in that state.
        return !MainActivity.isConnected && TestApp.text(activity, R.id.push_to_connect).equals("Not connected")
                && powerImage() == R.mipmap.atp_not_connected;
    }

    @Test
    public void tapConnectsThroughTheTunnelAndTapAgainDisconnects() throws Exception {
        // A locale whose decimal separator is a comma.
        Locale.setDefault(Locale.GERMANY);
        // The last measured loss, which the engine is given and reports back while connected.
        TestApp.prefs().edit().putFloat("las_success_moving_avg_pref_key", 0.006f).commit();
        activity = TestApp.launch().get();
        tapPower();
        Socket tunnel = acceptWhileWaitingForConnected();

        assertEquals(R.mipmap.atp_power_connected, powerImage());
        // The boost indicator and the gauge change some time after connecting, so the test waits
        // for them instead of reading them once.
        TestApp.waitFor("boost and gauge", () -> TestApp.image(activity, R.id.boost_indicator_iv) == R.mipmap.boost_strength1
                && TestApp.image(activity, R.id.imp_gauge_img_id) == R.mipmap.improvement_gauge_2);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
        // Connecting saves the tunnel's addresses in the settings; the server address given here
        // starts with 10.8.
        TestApp.waitFor("tunnel info saved", () -> TestApp.prefs().getString("tunnel_server_ip", "").startsWith("10.8."));
        // The region is locked while connected.
        activity.findViewById(R.id.region_view).performClick();
        assertEquals("The region can't be changed while the tunnel is connected or connecting.", TestApp.latestDialogMessage());

        // A packet written to the tunnel device reaches the server.
        byte[] packet = "packet through the tunnel".getBytes(StandardCharsets.UTF_8);
        // Writing to the peer end makes the bytes readable on the app's device end, and the engine
        // sends them on to the server socket.
        new FileOutputStream(ShadowVpnServiceBuilder.getPeer().getFileDescriptor()).write(packet);
        byte[] received = new byte[packet.length];
        InputStream in = tunnel.getInputStream();
        // read may return fewer bytes than asked, so the loop adds up counts until the whole
        // packet is in; the 25 bytes may come as 10 and then 15.
        for (int n = 0; n < received.length; ) {
            n += in.read(received, n, received.length - n);
        }
        assertEquals(new String(packet, StandardCharsets.UTF_8), new String(received, StandardCharsets.UTF_8));

        tapPower();
        TestApp.waitFor("disconnected", this::showsNotConnected);
        // A read of -1 means the engine closed its side of the connection on disconnect.
        assertEquals(-1, in.read());
    }

    @Test
    public void infoScreenShowsTheTunnelAndIsRefreshedByTheLatencyBroadcast() throws Exception {
        activity = TestApp.launch().get();
        TestApp.drawerItem(activity, R.id.menu_atp_info);
        assertEquals("Not connected", TestApp.text(activity, R.id.status_value));
        assertEquals("North America - West", TestApp.text(activity, R.id.region_value));
        // Before any connection, the screen shows zero values and "-" for the addresses.
        assertEquals("0.00 ms", TestApp.text(activity, R.id.ping_value));
        assertEquals("-", TestApp.text(activity, R.id.device_ip_value));
        assertEquals("-", TestApp.text(activity, R.id.server_ip_value));
        assertEquals("0.00 Mb/s", TestApp.text(activity, R.id.up_value));

        // Back leaves the info screen for home, where the power button is.
        activity.onBackPressed();
        TestApp.idle();
        tapPower();
        Socket tunnel = acceptWhileWaitingForConnected();
        TestApp.drawerItem(activity, R.id.menu_atp_info);
        assertEquals("Connected", TestApp.text(activity, R.id.status_value));
        // The device address comes with the latency results, a second after connecting.
        assertEquals("", TestApp.text(activity, R.id.device_ip_value));
        TestApp.waitFor("latency broadcast", () -> !TestApp.text(activity, R.id.device_ip_value).isEmpty());
        assertEquals(TestApp.prefs().getString("tunnel_client_ip", null), TestApp.text(activity, R.id.device_ip_value));
        assertEquals(TestApp.prefs().getString("tunnel_server_ip", null), TestApp.text(activity, R.id.server_ip_value));
        assertTrue(TestApp.text(activity, R.id.server_ip_value).startsWith("10.8."));
        // The ping label is the stored round-trip time with " ms" appended.
        assertEquals(TestApp.prefs().getString("tunnel_ping_rtt", null) + " ms", TestApp.text(activity, R.id.ping_value));

        // Traffic through the tunnel shows as a live rate each way.
        FileOutputStream device = new FileOutputStream(ShadowVpnServiceBuilder.getPeer().getFileDescriptor());
        // Both receiving ends are drained so their buffers never fill up and block the writes made
        // on the test thread inside waitFor.
        drain(new FileInputStream(ShadowVpnServiceBuilder.getPeer().getFileDescriptor()));
        drain(tunnel.getInputStream());
        OutputStream toDevice = tunnel.getOutputStream();
        // Every waitFor round sends 20000 bytes each way, so traffic keeps flowing until both
        // labels show a nonzero rate.
        byte[] chunk = new byte[20000];
        TestApp.waitFor("live rates", () -> {
            try {
                device.write(chunk);
                toDevice.write(chunk);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return isLiveRate(TestApp.text(activity, R.id.up_value)) && isLiveRate(TestApp.text(activity, R.id.down_value));
        });
    }

    /** Reads what arrives, in the background, until the stream ends. */
    private static void drain(InputStream in) {
        new Thread(() -> {
            try {
                // The loop ends at -1 when the other side closes; an IOException ends it too.
                while (in.read(new byte[65536]) >= 0) {
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    private static boolean isLiveRate(String text) {
        // Accepts a dot with exactly two decimals and a nonzero value: "1.25 Mb/s" passes, while
        // "0.00 Mb/s" and "1,25 Mb/s" fail.
        return text.matches("\\d+\\.\\d\\d Mb/s") && !text.equals("0.00 Mb/s");
    }

    @Test
    public void quittingWhileConnectedStopsTheTunnel() throws Exception {
        activity = TestApp.launch().get();
        tapPower();
        Socket tunnel = acceptWhileWaitingForConnected();

        // Back on home while connected asks the user before quitting.
        activity.onBackPressed();
        TestApp.idle();
        assertEquals("The tunnel is connected and will be stopped. Do you want to quit?", TestApp.latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(activity.isFinishing());
        // A read of -1 shows the engine closed the server connection.
        assertEquals(-1, tunnel.getInputStream().read());
    }

    /** Selects the server, taps power and waits for the attempt to end with the message. */
    private void tapWithServerUntilMessage(String domain, String message) {
        // The domain is stored before the tap, since the connect reads it from the settings.
        TestApp.prefs().edit().putString("selected_domain_pref_key", domain).commit();
        tapPower();
        TestApp.waitFor(message, () -> message.equals(TestApp.latestDialogMessage()));
        // Each failure leaves the app not connected and ready for the next tap.
        assertTrue(showsNotConnected());
    }

    @Test
    public void eachConnectFailureShowsItsMessage() throws Exception {
        activity = TestApp.launch().get();

        // Nothing listens on the server's port: the engine can't connect (code 3).
        server.close();
        tapWithServerUntilMessage("::1", "Failed to connect to server. (3) Please try again");

        // A server on this machine's IPv4 loopback, which the VPN can't route: init fails (-1), and
        // the button is ready for the next tap.
        tapWithServerUntilMessage("127.0.0.1", "Failed to connect to server (1). Please try again");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertFalse(MainActivity.isConnecting);

        // A scoped link-local address, which the engine's init refuses: the attempt ends at init.
        ShadowDialog.getLatestDialog().dismiss();
        tapWithServerUntilMessage("fe80::1%1", "Failed to connect to server (1). Please try again");

        // A server name that can't be resolved.
        tapWithServerUntilMessage("us-west-1.tunnel-service.example", "Server is not reachable. Check Internet connection and try again");

        // No region stored.
        TestApp.prefs().edit().remove("selected_country_pref_key").commit();
        // The message is read right after the tap's idle, with no waiting; this failure needs no
        // background work.
        tapPower();
        assertEquals("Please select a region.", TestApp.latestDialogMessage());

        // No validated internet.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities take away the validated internet that setUp reported.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        tapPower();
        assertEquals("No Internet available. Please connect to Internet", TestApp.latestDialogMessage());
        assertFalse(MainActivity.isConnecting);
    }

    @Test
    public void longPressWhileConnectingCancelsTheAttempt() throws Exception {
        activity = TestApp.launch().get();
        tapPower();
        // The connecting flag is set on the tap and stays set until the attempt ends.
        assertTrue(MainActivity.isConnecting);
        // The event loop has been started and waits before it connects.
        TestApp.waitFor("service started", () -> shadowOf(activity).getNextStartedService() != null);

        // A true result means the long click was handled.
        assertTrue(powerButton().performLongClick());
        TestApp.idle();

        assertFalse(MainActivity.isConnecting);
        assertTrue(showsNotConnected());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
        // Waits 3 s to show that no connection arrives after the cancel.
        server.setSoTimeout(3000);
        try {
            server.accept();
            throw new AssertionError("the cancelled attempt still connected");
        } catch (SocketTimeoutException expected) {
        }
        // Runs anything the cancelled attempt posted during the wait; none of it may connect or
        // show a dialog.
        TestApp.idle();
        assertFalse(MainActivity.isConnected);
        assertNull(TestApp.latestDialogMessage());

        // A later attempt that can't connect shows its message.
        server.close();
        // A new attempt after the cancel still runs and reports its own failure.
        tapPower();
        TestApp.waitFor("connect failure", () -> "Failed to connect to server. (3) Please try again".equals(TestApp.latestDialogMessage()));
    }

    private void networkChanges() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // Calls every callback the app registered with the active network's current capabilities,
        // as the system does on a network change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network));
        }
        TestApp.idle();
    }

    @Test
    public void tunnelThatClosesWhileWantedReconnectsOnNetworkChange() throws Exception {
        activity = TestApp.launch().get();
        tapPower();
        Socket first = acceptWhileWaitingForConnected();

        // The server closes the connection while the user still wants the tunnel.
        first.close();
        TestApp.waitFor("closed", this::showsNotConnected);
        // The network change makes the app tell the user and start a new attempt, which the next
        // accept takes.
        networkChanges();
        assertTrue(TestApp.latestDialogMessage().startsWith("You were disconnected from the APSI Server."));
        Socket second = acceptWhileWaitingForConnected();

        // Wi-Fi coming on stops the tunnel, and the next network change connects again.
        ShadowDialog.getLatestDialog().dismiss();
        // Announcing that Wi-Fi is enabled makes the app stop the tunnel.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        TestApp.waitFor("stopped on Wi-Fi", this::showsNotConnected);
        // A read of -1 shows the app closed the second connection.
        assertEquals(-1, second.getInputStream().read());
        networkChanges();
        assertTrue(TestApp.latestDialogMessage().startsWith("You were disconnected from the APSI Server."));
        Socket third = acceptWhileWaitingForConnected();
        // Closed here; tearDown then stops the app's connection.
        third.close();
    }
}
