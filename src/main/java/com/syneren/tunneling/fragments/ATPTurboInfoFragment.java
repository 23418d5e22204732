/*
 * Shows the tunnel's live connection details: region, status, ping, client and server IP, and
 * upload and download rates. The values come from the tunnel shared-preferences file and the
 * static MainActivity.isConnected flag. updateUI runs when the view is created, on resume, and on
 * each "servers_latency_calculated" local broadcast, fills in the fixed values, then calls
 * displayData. displayData starts a background thread that, while connected, reads the
 * TunnelService rate getters once a second and posts the text to the UI thread. When the tunnel
 * drops it posts one more updateUI, and it stops once isUIOnForeground turns false.
 */
package com.syneren.tunneling.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syneren.tunneling.R;
import com.syneren.tunneling.activity.MainActivity;
import com.syneren.tunneling.api.TunnelService;
import com.syneren.tunneling.util.Constants;
import com.syneren.tunneling.util.DrawerLocker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ATPTurboInfoFragment extends Fragment {

    /**
     * Cached ping text, shown with a " ms" suffix. It is reset to "0.00" whenever the tunnel is
     * not connected.
     */
    private String pingRTT = "0.00";
    private String clientIP = "";
    private String serverIP = "";

    private TextView pingTextView;
    private TextView currentRegionTextView;
    private TextView statusTextView;
    private TextView clientIPTextView;
    private TextView serverIPTextView;
    private TextView upStreamTextView;
    private TextView downStreamTextView;

    private FragmentActivity mActivity;
    private TunnelConnectedFragment.ToolbarUpdateListener listener;
    private Context mContext;
    /**
     * Written on the UI thread in onPause and onResume, and read by the poller thread, which
     * returns at its next check after a pause.
     */
    private boolean isUIOnForeground = true;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = getContext();
        // The receiver lives from onAttach to onDetach, so it spans view recreation. updateUI
        // needs the text views bound in onViewCreated.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(PingUpdateReceiver,
                new IntentFilter("servers_latency_calculated"));
    }


    /**
     * Every broadcast runs a full updateUI, which also starts another displayData poller.
     */
    private final BroadcastReceiver PingUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //UI Update
            updateUI();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.atp_turbo_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mActivity = getActivity();
        // The host must be an AppCompatActivity with a support action bar and must implement
        // ToolbarUpdateListener and DrawerLocker, or these casts throw ClassCastException.
        listener = (TunnelConnectedFragment.ToolbarUpdateListener) mActivity;
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((DrawerLocker) mActivity).setDrawerEnabled(false);
        listener.updateToolbarHeader(true, false, null, false);

        currentRegionTextView = view.findViewById(R.id.region_value);
        statusTextView = view.findViewById(R.id.status_value);
        pingTextView = view.findViewById(R.id.ping_value);
        clientIPTextView = view.findViewById(R.id.device_ip_value);
        serverIPTextView = view.findViewById(R.id.server_ip_value);
        upStreamTextView = view.findViewById(R.id.up_value);
        downStreamTextView = view.findViewById(R.id.down_value);

        // All seven text views must be bound before this call, because updateUI writes to each of
        // them.
        updateUI();

    }

    private void updateUI() {

        // A broadcast can reach updateUI before onViewCreated has stored the activity, so it is
        // fetched again here.
        if (mActivity == null)
            mActivity = getActivity();
        SharedPreferences sharedPref = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
        // The default is the "empty region" placeholder string, and the comparison below uses it
        // to decide whether to show a region. Example: country "A" and region "B" give "A - B",
        // while the placeholder gives an empty label.
        String selectedCountry = sharedPref.getString(Constants.SELECTED_COUNTRY_KEY,
                mActivity.getString(R.string.tunnel_window_current_reg_empty_txt));
        String region = sharedPref.getString(Constants.SELECTED_REGION_KEY, "");
        String currentRegion = "";

        if (selectedCountry != null && !selectedCountry.equals(mActivity.getString(R.string.tunnel_window_current_reg_empty_txt))) {
            currentRegion = selectedCountry + " - " + region;
        }

        // Only the connected branch reads the ping and IPs the tunnel saved. The rate fields are
        // left for the poller to fill.
        if (MainActivity.isConnected) {
            pingRTT = sharedPref.getString(Constants.TUNNEL_PING_RTT, "0.00");
            clientIP = sharedPref.getString(Constants.TUNNEL_CLIENT_IP, null);
            serverIP = sharedPref.getString(Constants.TUNNEL_SERVER_IP, null);

            statusTextView.setText(mActivity.getString(R.string.info_status_connected));
            statusTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorConnectedGreen));
            clientIPTextView.setText(clientIP);
            serverIPTextView.setText(serverIP);
        } else {
            statusTextView.setText(mActivity.getString(R.string.info_status_not_connected));
            statusTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorBlack));
            clientIPTextView.setText("-");
            serverIPTextView.setText("-");
            // Disconnected branch: the cached ping and both rate labels go back to their defaults,
            // and the IP labels show "-".
            pingRTT = "0.00";
            upStreamTextView.setText(mActivity.getString(R.string.down_up_speed_def_value));
            downStreamTextView.setText(mActivity.getString(R.string.down_up_speed_def_value));
        }

        currentRegionTextView.setText(currentRegion);
        pingTextView.setText(pingRTT + " ms");
        // onResume calls updateUI and then displayData, so one resume starts two pollers. Each
        // broadcast starts another one.
        displayData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Turning off home button
        if (mActivity != null && !mActivity.isFinishing()) {
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Any exception from unregistering is ignored so that detaching still completes.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(PingUpdateReceiver);
         }catch (Exception  ex){

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once this is false, the poller thread returns on its next pass.
        isUIOnForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isUIOnForeground = true;
        updateUI();
        displayData();
    }

    public void displayData() {
        // The thread is not kept in a field, so only the loop conditions and the foreground flag
        // end it.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // If the tunnel is already down when the thread starts, the loop body never
                    // runs and the thread exits at once.
                    while (!isInterrupted() && MainActivity.isConnected) {
                        Thread.sleep(1000);
                        if (MainActivity.isConnected && (mActivity != null) && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // These runnables use the views without a null check and show
                                    // the TunnelService getter values with a " Mb/s" suffix.
                                    upStreamTextView.setText(TunnelService.getBytesWritten() + " Mb/s");
                                    downStreamTextView.setText(TunnelService.getBytesRead() + " Mb/s");
                                }
                            });
                        }

                        // The check comes after the rate post, so one more update can be posted
                        // after the pause.
                        if (!isUIOnForeground) return;

                        // Refresh the whole screen once the tunnel has dropped
                        if (!MainActivity.isConnected) {
                            // On the UI thread, updateUI sees the disconnected state and writes
                            // defaults. Its own displayData thread exits at once, and the while
                            // condition ends this one.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interruption during sleep, ends the thread and
                    // is reported to Crashlytics.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };

        t.start();
    }
}
