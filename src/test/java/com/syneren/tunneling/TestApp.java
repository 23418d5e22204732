/*
 * Helpers that the tests call to run the app in Robolectric. newProcess clears the app's static
 * state and belongs in @Before, ahead of launch. launch brings MainActivity to resumed and runs
 * what it posted, and waitFor pumps the main looper while the app's own threads run in real time.
 * The network and VPN consent helpers set Robolectric's shadows so a connect attempt gets past its
 * checks, while text, image and latestDialogMessage read what the screen shows. All settings go
 * through the one preferences file that prefs opens.
 */
package com.syneren.tunneling;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.syneren.tunneling.activity.MainActivity;
import com.syneren.tunneling.fragments.TunnelConnectedFragment;
import com.syneren.tunneling.util.JSONReader;
import com.syneren.tunneling.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its user does: starts MainActivity, taps views and drawer items, waits for
 * the app's threads, reads dialogs.
 */
final class TestApp {

    private TestApp() {
    }

    /** Static state that the app keeps for its process, cleared as at a new start. */
    static void newProcess() {
        // These static flags would otherwise carry a connected or connecting state from an earlier
        // test into the next one.
        MainActivity.isConnected = false;
        MainActivity.isConnecting = false;
        MainActivity.isProcessingBack = false;
        JSONReader.serversList.clear();
        // Utils keeps these in static fields, so they are set to null by reflection to drop any
        // value left by an earlier test.
        ReflectionHelpers.setStaticField(Utils.class, "mContext", null);
        ReflectionHelpers.setStaticField(Utils.class, "mDialog", null);
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks that starting the activity posted to the main looper, so the home screen
        // is filled in when launch returns.
        idle();
        return controller;
    }

    /** The app's settings, where it stores the selected server and the tunnel info. */
    static SharedPreferences prefs() {
        // The name must match the file the app uses, or the tests would read and write settings
        // the app never sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tunnel_pref", Context.MODE_PRIVATE);
    }

    static void validatedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Reports validated Wi-Fi with internet for the active network, which the app checks
        // before it connects; TunnelTest sets null here to take it away.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static void vpnConsentGiven() {
        // A null result from prepare() means consent was already given, so the app goes straight
        // to connecting without the consent screen.
        ShadowVpnService.setPrepareResult(null);
    }

    static void idle() {
        // Runs only the tasks already due, without moving the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper run, in real time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Each round advances the main looper by 20 ms, checks the condition, then sleeps 20 ms so
        // background threads can run. With the 15 s budget that is at most 750 rounds, and fewer
        // as each round's work takes time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError naming what was waited for.
        fail("timed out waiting for " + what);
    }

    static void drawerItem(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        // Runs the item's action as a tap in the drawer would, with flags 0.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The resource id of the image that an ImageView shows. */
    static int image(Activity activity, int viewId) {
        // Throws a NullPointerException when the view shows no drawable.
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a message the user closed isn't read again.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // android.R.id.message holds an AlertDialog's message; other dialogs may lack that view
        // and give null.
        return message == null ? null : message.getText().toString();
    }

    static TunnelConnectedFragment home(MainActivity activity) {
        // Gives null when no fragment with this tag has been added.
        return (TunnelConnectedFragment) activity.getSupportFragmentManager().findFragmentByTag("Tunnel Connect");
    }
}
