/*
 * Static helpers for the tunneling app. They show at most one bottom-anchored alert dialog per
 * context and message, and check network state in two ways. They measure latency to a tunnel
 * server off the main thread and store it with the client IP in shared preferences, then announce
 * the result with a local broadcast. They also resolve local and public IP addresses, look up a
 * server's IP by domain, parse JSON with one Gson instance, reformat dates and pick an
 * improvement-gauge image. The latency path runs getTunnelIP, then PingTask, then
 * getLocalIpAddress, which may call getPublicIP.
 */
package com.syneren.tunneling.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syneren.tunneling.R;
import com.syneren.tunneling.items.ActiveServerInfo;
import com.syneren.tunneling.items.Server;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Utils {
    /**
     * Context of the last dialog shown; the constructor also sets it, and pingServer sends its
     * broadcast through this context rather than its own arguments.
     */
    private static Context mContext;
    /**
     * Last dialog built and its message; the next showMessageDialog call compares against both to
     * avoid stacking identical dialogs.
     */
    private static AlertDialog mDialog;
    private static String dialogMessage;
    private static Gson gson;

    /**
     * Creating an instance only stores the context in the static field; every other member is
     * static.
     */
    public Utils(Context mContext) {
        Utils.mContext = mContext;
    }

    public static void showMessageDialog(Context mContext, String message) {
        if (mContext == null || message == null) {
            return;
        }
        // Skip if the same message is already showing for this context
        if (mContext != Utils.mContext || !message.equals(dialogMessage) || mDialog == null || !mDialog.isShowing()) {
            Utils.mContext = mContext;
            dialogMessage = message;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
            builder.setMessage(message)
                    .setPositiveButton(mContext.getString(R.string.okay_button_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            builder.setTitle(mContext.getString(R.string.app_name));
            builder.setIcon(R.mipmap.ic_launcher);

            mDialog = builder.create();

            // The window is styled after create() and before show(), so the first frame already
            // has the custom background and bottom placement.
            mDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
            mDialog.getWindow().setGravity(Gravity.BOTTOM);

            mDialog.show();

            // The message view is looked up only after show(), once the dialog's content has been
            // built.
            TextView messageText = mDialog.findViewById(android.R.id.message);
            messageText.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
                    "magistral_c_regular.ttf"));
        }
    }

    /**
     * True only when the active network is available or connecting and its type is mobile or
     * Wi-Fi; any other type, or no active network, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.isAvailable() || info.isConnectedOrConnecting()) {
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI) {
                        // Yes we have the internet connection
                        isNetworkAvailable = true;

                    }
                }
            }
        }
        return isNetworkAvailable;
    }

    /**
     * Needs a cellular, Wi-Fi or VPN transport (or the internet capability) and also a validated
     * network. For example, Wi-Fi that has not passed validation returns false.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                return nc != null
                        && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    /**
     * Does nothing when isNetworkAvailable is false. Otherwise it works on a new thread and writes
     * to TUNNEL_SHAREDPREF_FILE. Any exception is swallowed, so then no broadcast is sent.
     */
    public static void pingServer(Context context, final String domain, final FragmentActivity mActivity) {
        // Checked on the caller's thread, before any background work starts.
        if (!isNetworkAvailable(context)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preference = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = preference.edit();
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // Empty when no known server has this domain; PingTask still receives it.
                    String ip = getTunnelIP(mActivity, domain);
                    Future<ActiveServerInfo> future = executor.submit(new PingTask(domain, ip));
                    // Its thread ends once the ping has run.
                    executor.shutdown();
                    // Blocks only this background thread until the ping finishes, so the caller is
                    // never held up.
                    ActiveServerInfo latencyValue = future.get();

                    // The client IP is resolved against the server IP already saved in
                    // preferences, not against the ip looked up above.
                    prefEditor.putString(Constants.TUNNEL_CLIENT_IP, Utils.getLocalIpAddress(preference.getString(Constants.TUNNEL_SERVER_IP, null)));
                    // A null ping result is stored as "0.00", so readers always find a numeric
                    // string.
                    prefEditor.putString(Constants.TUNNEL_PING_RTT, latencyValue != null ? ("" + latencyValue.getPingTime()) : "0.00");
                    prefEditor.apply();
                    LocalBroadcastManager.getInstance(mContext).
                            sendBroadcast(new Intent("servers_latency_calculated"));
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    public static String getLocalIpAddress(String tunnelIP) {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        boolean isIPv4 = ip.indexOf(':') < 0;

                        if (isIPv4) {
                            if (ip != null && tunnelIP != null && tunnelIP.equals(ip)) {
                                return getPublicIP(ip);
                            } else {
                                return ip;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Makes a blocking HTTP request to an external lookup service and takes the first line of the
     * reply, so it must run off the main thread. Any failure, including an empty reply, returns
     * the ip passed in.
     */
    public static String getPublicIP(String ip) {
        String publicIP = ip;
        try {
            URL url_name = new URL("http://bot.whatismyipaddress.com");

            try (BufferedReader sc =
                    new BufferedReader(new InputStreamReader(url_name.openStream()))) {
                publicIP = sc.readLine().trim();
            }
        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }
        return publicIP;
    }

    /**
     * Linear search of the stored server list, taking the first server whose domain matches;
     * returns an empty string when none matches or reading the list fails.
     */
    public static String getTunnelIP(Activity context, String tunnelEntry) {
        String serverIP = "";
        try {
            for (Server server : JSONReader.getOldServers(context)) {
                if (server.getDomain().equals(tunnelEntry)) {
                    serverIP = server.getIpAddress();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return serverIP;
        }
        return serverIP;
    }

    /**
     * Built with default settings on the first call and reused afterwards.
     */
    public static Gson getGsonParser() {
        if (null == gson) {
            GsonBuilder builder = new GsonBuilder();
            gson = builder.create();
        }
        return gson;
    }

    /**
     * Turns an input of the form yyyy-MM-dd'T'HH:mm:ss into full weekday, short month, day and
     * year in the default locale; any parse failure returns an empty string.
     */
    public static String getPostDate(String responseDate) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = formatter.parse(responseDate);
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMM dd, yyyy");
            return sdf.format(date);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Each range excludes its lower bound and includes its upper bound. A value exactly equal to
     * the POSITION_1 constant shows gauge 1, anything above POSITION_3 shows gauge 4, and a value
     * at or below POSITION_0 shows gauge 0. The image is set on the UI thread, so callers may run
     * on any thread.
     */
    public static void showImprovementGauge(final double averageEstimatedLoss, final ImageView impGaugeImageView, FragmentActivity activity) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (averageEstimatedLoss == Constants.MOVING_AVERAGE_POSITION_0_RANGE) {
                        impGaugeImageView.setImageResource(R.mipmap.improvement_gauge_0);
                    } else if (averageEstimatedLoss > Constants.MOVING_AVERAGE_POSITION_0_RANGE
                            && averageEstimatedLoss <= Constants.MOVING_AVERAGE_POSITION_1_RANGE) {
                        impGaugeImageView.setImageResource(R.mipmap.improvement_gauge_1);
                    } else if (averageEstimatedLoss > Constants.MOVING_AVERAGE_POSITION_1_RANGE
                            && averageEstimatedLoss <= Constants.MOVING_AVERAGE_POSITION_2_RANGE) {
                        impGaugeImageView.setImageResource(R.mipmap.improvement_gauge_2);
                    } else if (averageEstimatedLoss > Constants.MOVING_AVERAGE_POSITION_2_RANGE
                            && averageEstimatedLoss <= Constants.MOVING_AVERAGE_POSITION_3_RANGE) {
                        impGaugeImageView.setImageResource(R.mipmap.improvement_gauge_3);
                    } else if (averageEstimatedLoss > Constants.MOVING_AVERAGE_POSITION_3_RANGE) {
                        impGaugeImageView.setImageResource(R.mipmap.improvement_gauge_4);
                    } else {
                        impGaugeImageView.setImageResource(R.mipmap.improvement_gauge_0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
