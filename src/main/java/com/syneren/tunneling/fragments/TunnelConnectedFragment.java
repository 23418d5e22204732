/*
 * Drives a single connect button that starts and stops a VPN tunnel, and keeps the button,
 * progress ring, status label, toolbar boost value and improvement gauge in step with the tunnel
 * state. A tap runs handleTurboOnClick, which asks for VPN consent through VpnService.prepare; an
 * approved or already-granted consent reaches onActivityResult, then initialization, then the
 * TunnelInit task, which calls tunConnection.init and, on success, starts the service and its
 * event loop. The outcome comes back through the TunnelConnectionInterface callbacks (success,
 * failed, closed, revoked), each of which redraws the UI on the main thread. State is shared
 * through the static MainActivity.isConnected and isConnecting flags and the instance flags
 * buttonPressed, canChangeRegion, onLongPress and retFlag. Screen, Wi-Fi and network callbacks
 * plus a status check can stop the tunnel and start a delayed reconnect. While connected, two
 * looper threads poll TunnelService every 10 s for loss figures.
 */
package com.syneren.tunneling.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.syneren.tunneling.R;
import com.syneren.tunneling.activity.MainActivity;
import com.syneren.tunneling.api.StatusCodes;
import com.syneren.tunneling.api.TunnelChecker;
import com.syneren.tunneling.api.TunnelConnection;
import com.syneren.tunneling.api.TunnelConnectionInterface;
import com.syneren.tunneling.api.TunnelService;
import com.syneren.tunneling.util.Constants;
import com.syneren.tunneling.util.DrawerLocker;
import com.syneren.tunneling.util.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Each tunnel callback hands its UI work to runOnUiThread, so the callbacks can be invoked from
 * any thread. The static MainActivity flags are set before that hand-off, so other code sees the
 * new state at once.
 */
public class TunnelConnectedFragment extends Fragment implements TunnelConnectionInterface, ServerSelectionFragment.ServerSelectedListener{
    /**
     * Filled by isRegionPrefSaved on each tap and then read by TunnelInit and saveTunnelInfo. It
     * stays null when no domain has been saved.
     */
    private String domain;
    /**
     * One connection object per fragment instance. setRetainInstance keeps it, along with the
     * flags below, across configuration changes.
     */
    private TunnelConnection tunConnection = new TunnelConnection();
    private View view;
    private Context mContext;
    private CardView currentRegionCardView;
    private ToolbarUpdateListener listener;
    private TextView automaticTextView;
    private FragmentActivity mActivity;
    /**
     * Self reference set in onViewCreated and handed to TunnelInit, so init reports its callbacks
     * back to this fragment.
     */
    private TunnelConnectedFragment fragment;
    private FragmentManager mFragManager;
    private EditText customServerView, apsiloglevel;
    private LinearLayout turboLayout;
    private ImageView mTurboButton;
    private ConstraintLayout constraintLayout;
    private ProgressBar pgsBar;
    private TextView mPushToConnectTv;
    private AlertDialog messageDialog;
    private AlertDialog reconnectingDialog;
    /**
     * Result of the last TunnelInit, written in onPostExecute unless a long press cancelled the
     * attempt.
     */
    private int status;
    /**
     * Set when the screen turns off. The screen-on branch of the receiver acts only once this is
     * set.
     */
    private boolean mResume = false;
    /**
     * True while the user wants a tunnel: initialization sets it, and a failure, a long-press
     * cancel, a tap while connected, a revoke, START_FAILED or an idle close clears it. reconnect
     * and the network callback both require it.
     */
    private boolean buttonPressed = false;
    private boolean isUIOnForeground = true;
    /**
     * Set by onTunnelConnectionRevoked and cleared on the next tap. While it is set,
     * registerNetworkCallbacks builds no new callback.
     */
    private boolean isRevoked = false;
    /**
     * One-shot latch for the network callback, so a single registration triggers reconnect at most
     * once. Every caller resets it to false before registering again.
     */
    private boolean onCapabilitiesChanged = false;
    /**
     * False from initialization until an attempt ends. While it is false, the region card shows an
     * alert instead of opening the server list.
     */
    public boolean canChangeRegion = true;
    private ImageView btnBase;
    private boolean onButtonPress = false;
    private boolean onLongPress = false;
    private boolean retFlag = false;
    /**
     * Passed to startActivityForResult for the VPN consent screen. onActivityResult does not
     * compare it, so any result reaching this fragment is treated as the consent answer.
     */
    public int requestCode = 1122;
    /**
     * Set by reconnect just before it calls handleTurboOnClick, which suppresses the toast in
     * onActivityResult. onTunnelConnectionClosed clears it.
     */
    private boolean reConnect = false;
    /**
     * Receives the TunnelChecker result. It is recreated on every checkVPNStatus call.
     */
    private Handler mVPNStatusCheckerHandler;
    private CountDownTimer progressBarTimer;
    /**
     * Written through setErrorCode by the connection and reset to Constants.no_error on success.
     * The reconnect dialog and the idle-close message show its absolute value.
     */
    private int errorCode = 0;
    private RecyclerView newsFeedRecyclerView;
    /**
     * Looper thread started by updateBoostIndicator. Interrupting it stops the polling at its next
     * 10 s run.
     */
    private Thread getBoostThread;
    /**
     * Loss value rounded up to two decimals by updateBoostIndicatorUI. updateUI passes it to the
     * toolbar when the view is shown again.
     */
    private float estimatedLoss = 0;
    private ImageView impGaugeImageView;
    private Thread gaugeUpdateThread;
    /**
     * Last gauge reading. saveGaugeValue persists it so the idle gauge can show it while
     * disconnected.
     */
    private double gaugeEstimatedLoss = 0;
    /**
     * Static so the last registered callback can be unregistered from onDestroy or before a new
     * registration, whichever instance created it.
     */
    public static ConnectivityManager.NetworkCallback networkCallback;
    public static ConnectivityManager connectivityManager;

    /**
     * mContext was set in onAttach, which runs before this. The cast requires the host to be
     * MainActivity.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((MainActivity) getActivity()).adjustFontScale(mContext.getResources().getConfiguration());
        return inflater.inflate(R.layout.content_home, container, false);
    }
    /**
     * The screen and Wi-Fi receiver is registered here and unregistered in onDetach, so it lives
     * for the whole attachment, not just while the view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = getContext();
        registerSleepReceiver();
        registerNetworkReceiver();
    }
    /**
     * Retaining the instance keeps tunConnection, the threads and the flags when the activity is
     * recreated.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Implemented by the host activity, which onViewCreated casts to this type. updateBoost gets
     * true with a loss value while connected, and false with 0 otherwise.
     */
    public interface ToolbarUpdateListener{
        public void updateToolbar(boolean value, int boostLevel);
        public void updateToolbarHeader(boolean newsVal, boolean backVal, String desc, boolean toolbarVal);
        public void updateBoost(boolean value, float boostLevel);
    }

    /**
     * Reached either from the consent screen or directly from handleTurboOnClick with RESULT_OK
     * when consent is already granted. On OK it shows the ring and starts init. Any other code
     * re-enables the button, and RESULT_CANCELED additionally clears the connecting state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (resultCode == Activity.RESULT_OK) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pgsBar.setVisibility(View.VISIBLE);
                        btnBase.setVisibility(View.VISIBLE);
                        // The toast is posted 600 ms later and is skipped during an automatic
                        // reconnect.
                        if (!reConnect) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.tunnel_conn_cancel), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.BOTTOM, 20, 200);
                                    toast.show();
                                }
                            }, 600);
                        }
                    }
                });
                try {
                    // A proxy that is already alive means a tunnel is running, so init is not
                    // started a second time.
                    if (!tunConnection.isProxyAlive()) {
                        initialization();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // The attempt did not go ahead, so region changes and both click paths are enabled
                // again.
                canChangeRegion = true;
                setTurboButtonClickOnceListener();
                mTurboButton.setLongClickable(true);
            }
            // RESULT_CANCELED means the user declined the VPN consent dialog. The progress ring is
            // hidden and the connecting state is dropped.
            if (resultCode == Activity.RESULT_CANCELED) {
                pgsBar.setVisibility(View.INVISIBLE);
                btnBase.setVisibility(View.INVISIBLE);
                MainActivity.isConnecting = false;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are bound on every view creation. Because the instance is retained, the fields are
        // rebound to the new view each time.
        this.view = view;
        mActivity = getActivity();
        fragment = this;
        listener = (TunnelConnectedFragment.ToolbarUpdateListener) mActivity;
        mFragManager = getFragmentManager();
        mTurboButton = view.findViewById(R.id.btn_home_screen_turbo);

        mPushToConnectTv = view.findViewById(R.id.push_to_connect);
        customServerView = view.findViewById(R.id.custom_server_view);
        pgsBar = view.findViewById(R.id.progressBar1);
        btnBase = view.findViewById(R.id.btn_base);

        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((DrawerLocker)mActivity).setDrawerEnabled(true);

        SharedPreferences prefs = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
        // " - " is the sentinel for no saved country and is checked again further down. The region
        // defaults to an empty string.
        String country = prefs.getString(Constants.SELECTED_COUNTRY_KEY, " - ");
        String region = prefs.getString(Constants.SELECTED_REGION_KEY, "");
        setTurboButtonClickOnceListener();

        // Acts only while an attempt is in progress: buttonPressed set, region changes locked and
        // not yet connected. Otherwise it just consumes the press.
        mTurboButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                if (!buttonPressed || canChangeRegion || MainActivity.isConnected) {
                    return true;
                } else {
                    try {
                        // The event thread is interrupted before the stop, and a failure here is
                        // only printed so the cancel still goes ahead.
                        if (tunConnection.tunnelEventThread != null) {
                            tunConnection.tunnelEventThread.interrupt();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // onLongPress makes TunnelInit drop its result and hides the default failure
                    // message. retFlag hides the -3 failure message until the next tap.
                    onLongPress = true;
                    // cancelTurboOnLongClick returns true on every path, so region changes are
                    // always unlocked here.
                    retFlag = cancelTurboOnLongClick();
                    if (retFlag) {
                        canChangeRegion = true;
                    }
                    buttonPressed = false;
                    return retFlag;
                }
            }
        });

        currentRegionCardView = view.findViewById(R.id.region_view);
        currentRegionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canChangeRegion is false during an attempt, so the server list cannot be opened
                // while connecting.
                if(!canChangeRegion){
                    Utils.showMessageDialog(mContext, mActivity.getString(R.string.alertCantChangeRegion));
                }else{
                    changeRegion();
                }
            }
        });
        TextView tv = view.findViewById(R.id.turbo_text_view);
        automaticTextView = view.findViewById(R.id.home_screen_automatic_tv);

        //check in preferences for last selection of region/country

        if(country!=null && !country.equals(" - ")){
            automaticTextView.setText(country +" - "+ region);
        } else {
            automaticTextView.setText("");
        }
        listener.updateToolbarHeader(true, true,null, true);

        constraintLayout = view.findViewById(R.id.home_fragment_parentlayout);
        turboLayout = view.findViewById(R.id.turbo_button_layout);

        impGaugeImageView = view.findViewById(R.id.imp_gauge_img_id);
    }


    private void registerSleepReceiver(){
        IntentFilter screenOnOff = new IntentFilter();
        screenOnOff.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOff.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(ATPTurboWifiNetworkChangeRecvr, screenOnOff);
    }

    private IntentFilter wifiChangeIntentFilter;
    private void registerNetworkReceiver(){
        wifiChangeIntentFilter = new IntentFilter();
        wifiChangeIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(ATPTurboWifiNetworkChangeRecvr, wifiChangeIntentFilter);
    }

    private BroadcastReceiver ATPTurboWifiNetworkChangeRecvr = new BroadcastReceiver() {

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // mContext comes from getContext(), the host activity. No state changes once it is
            // finishing.
            if (!((FragmentActivity) mContext).isFinishing()) {
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                    mResume = true;
                } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {

                    // Screen back on while a tunnel is wanted: when not connected it arms the
                    // network callback to reconnect, and when connected it asks TunnelChecker
                    // whether the tunnel is still up. Both branches need network access.
                    if (buttonPressed && !MainActivity.isConnected && mResume) {
                        if (Utils.isNetworkAvailable(mContext.getApplicationContext())) {
                            registerNetworkCallbacks();
                        }
                    } else if (buttonPressed && MainActivity.isConnected && mResume) {
                        if (Utils.isNetworkAvailable(mContext.getApplicationContext())) {
                            //Internet is active
                            checkVPNStatus();
                        }
                    }
                }

                // Screen broadcasts carry no Wi-Fi extra, so the default 0 applies. 0 equals
                // WIFI_STATE_DISABLING, so those broadcasts end in a case that does nothing.
                int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiStateExtra) {
                    // Wi-Fi off while a tunnel is wanted: the latch is reset and the callback is
                    // armed, so the next network with internet triggers reconnect.
                    case WifiManager.WIFI_STATE_DISABLED:
                        // WIFI is turned OFF
                        if (buttonPressed) {
                            onCapabilitiesChanged = false;
                            registerNetworkCallbacks();
                        }
                        break;

                    // Wi-Fi on: the tunnel is stopped through the no-argument stopConnection. When
                    // it was not connected yet, the callback is also armed for a fresh attempt.
                    case WifiManager.WIFI_STATE_ENABLED:
                        // WIFI is turned ON
                        if (buttonPressed && MainActivity.isConnected) {
                            stopConnection();
                        } else if (buttonPressed && !MainActivity.isConnected) {
                            stopConnection();
                            onCapabilitiesChanged = false;
                            registerNetworkCallbacks();
                        }
                        break;

                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                }
            }
        }
    };

    /**
     * Also loads the saved domain into the domain field as a side effect. TunnelInit depends on
     * that, so this must run before initialization. A missing country falls back to the
     * placeholder string and returns false.
     */
    private boolean isRegionPrefSaved() {
        SharedPreferences prefs = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
        String country = prefs.getString(Constants.SELECTED_COUNTRY_KEY, mActivity.getString(R.string.tunnel_window_current_reg_empty_txt));
        domain = prefs.getString(Constants.SELECTED_DOMAIN_KEY, null);
        if (country.equals(mActivity.getString(R.string.tunnel_window_current_reg_empty_txt))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears the connecting flag and prompts for a region. The OK button only closes the dialog.
     */
    private void showAlertDialogNoAction(){
        MainActivity.isConnecting = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        builder.setTitle(mActivity.getString(R.string.app_name));

        builder.setIcon(R.mipmap.ic_launcher);

        builder.setMessage("Please select a region.");

        builder.setPositiveButton(mActivity.getString(R.string.alert_dialog_ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert1 = builder.create();
        alert1.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        alert1.getWindow().setGravity(Gravity.BOTTOM);

        if (mActivity != null && !mActivity.isFinishing()) {
            alert1.show();

            // The message view is looked up after show(), once the dialog's content exists, and
            // gets the asset typeface.
            TextView messageText = alert1.findViewById(android.R.id.message);
            Typeface myTypeface = Typeface.createFromAsset(mActivity.getAssets(), "magistral_c_regular.ttf");
            messageText.setTypeface(myTypeface);
        }
    }

    /**
     * Resets the button, ring, label and region lock to the idle state, then picks the message
     * from the status code. NO_INTERNET and UNKNOWN_HOST have their own text and every other code
     * shares one text.
     */
    private void showAlertDialogNoConnect(Integer errorCode){
        int errCode = -1;
        MainActivity.isConnecting = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        builder.setTitle(mActivity.getString(R.string.app_name));

        builder.setIcon(R.mipmap.ic_launcher);
        canChangeRegion = true;
        pgsBar.setVisibility(View.INVISIBLE);
        btnBase.setVisibility(View.INVISIBLE);
        setTurboButtonClickOnceListener();
        mTurboButton.setLongClickable(true);
        mTurboButton.setImageResource(R.mipmap.atp_not_connected);
        switch(errorCode){
            case StatusCodes.TUNNEL_CONNECTION_NO_INTERNET:
                builder.setMessage("No Internet available. Please connect to Internet");

                break;

            case StatusCodes.TUNNEL_CONNECTION_UNKNOWN_HOST:
                builder.setMessage("Server is not reachable. Check Internet connection and try again");
                break;

            default:
                builder.setMessage("Failed to connect to server. (" + Math.abs(errCode) + ") Please try again");

        }


        builder.setPositiveButton(mActivity.getString(R.string.alert_dialog_ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageDialog = builder.create();
        messageDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        messageDialog.getWindow().setGravity(Gravity.BOTTOM);

        if (mActivity != null && !mActivity.isFinishing()) {
            messageDialog.show();
            mPushToConnectTv.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.not_connected));
            mPushToConnectTv.setText(mActivity.getString(R.string.not_connected_tv_string));
            mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));

            TextView messageText = messageDialog.findViewById(android.R.id.message);
            Typeface myTypeface = Typeface.createFromAsset(mActivity.getAssets(), "magistral_c_regular.ttf");
            messageText.setTypeface(myTypeface);
        }
        // A reconnecting dialog still on screen is closed, so only the failure dialog remains.
        if (reconnectingDialog != null && (reconnectingDialog.isShowing())) {
            reconnectingDialog.dismiss();
        }
    }

    /**
     * Shows the disconnect notice and counts down 8 s in 1 s ticks. The seconds shown use integer
     * division, so 7600 ms left reads as 7 seconds. The timer closes the dialog at the end if the
     * activity still exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showAlertDialogReconnecting(){
        CountDownTimer counter;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        reconnectingDialog = builder.create();
        reconnectingDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        reconnectingDialog.setTitle(mActivity.getString(R.string.app_name));
        reconnectingDialog.setIcon(R.mipmap.ic_launcher);
        reconnectingDialog.setMessage("You were disconnected from the APSI Server. ");
        try {
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                // Any failure dialog still open is closed first, so the two never stack.
                if (messageDialog != null && (messageDialog.isShowing())) {
                    messageDialog.dismiss();
                }
                reconnectingDialog.show();

                TextView messageText = reconnectingDialog.findViewById(android.R.id.message);
                Typeface myTypeface = Typeface.createFromAsset(mContext.getAssets(), "magistral_c_regular.ttf");
                messageText.setTypeface(myTypeface);
            }
            // The countdown is started even when the activity is finishing, and onFinish checks
            // again before dismissing.
            counter = new CountDownTimer(8000, 1000) {
                public void onTick(long millisUntilFinished) {
                    String message = "You were disconnected from the APSI Server. Error (" + Math.abs(errorCode) + ")\n"+ "Reconnecting in " +  millisUntilFinished / 1000 + " seconds";

                    reconnectingDialog.setMessage(message);
                }

                public void onFinish() {
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        reconnectingDialog.dismiss();
                    }
                }
            };
            counter.start();

        } catch (Exception e) {
            // On any exception both dialog references are dropped, so later isShowing checks skip
            // them.
            reconnectingDialog = null;
            messageDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the static MainActivity flags, which may have changed while the view was
        // paused.
        updateUI();
        isUIOnForeground = true;
        // A short-lived looper thread clears MainActivity.isProcessingBack after 1500 ms, then
        // quits its looper, which ends the thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                final Looper backLooper = Looper.myLooper();
                new Handler(backLooper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.isProcessingBack = false;
                        backLooper.quitSafely();
                    }
                }, 1500);
                Looper.loop();
           }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        isUIOnForeground = false;
        // Stops both pollers while hidden. terminateGaugeThread also saves the last gauge value,
        // and updateUI restarts both on resume.
        if (getBoostThread != null) {
            getBoostThread.interrupt();
        }
        terminateGaugeThread();
    }

    private void changeRegion() {
        Fragment regionFrag = new ServerSelectionFragment();
        loadFrag(regionFrag, mActivity.getString(R.string.region_selection_frag), mFragManager);
    }

    /**
     * When an entry with this name is already on the back stack, popping to it with flags 0 keeps
     * that entry and shows it. Otherwise the fragment replaces the container and is added to the
     * stack under the same name.
     */
    private void loadFrag(Fragment f1, String name, FragmentManager fm) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
                if (mFragManager.popBackStackImmediate(name, 0)) {
                //DO NOTHING
            }
            else {
                ft.replace(R.id.Container, f1, name);
                ft.addToBackStack(name);
                ft.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Stores the chosen server for the next tap. isRegionPrefSaved and onViewCreated read the same
     * keys, and apply() writes asynchronously.
     */
    @Override
    public void onServerSelected(String country, String region, String domain) {
        SharedPreferences prefs = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(Constants.SELECTED_COUNTRY_KEY, country);
        editor.putString(Constants.SELECTED_REGION_KEY, region);
        editor.putString(Constants.SELECTED_DOMAIN_KEY, domain);
        editor.apply();
    }

    /**
     * Three states. Connected: full ring, connected label, boost pollers. Connecting after a tap:
     * ring shown and the click listener removed, so only a long press can cancel. Idle:
     * not-connected icon. The gauge is refreshed in every case.
     */
    private void updateUI() {
        if (MainActivity.isConnected) {
            mTurboButton.setImageResource(R.mipmap.atp_power_connected);
            mPushToConnectTv.setText(mActivity.getString(R.string.connected_tv_string));
            mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
            mPushToConnectTv.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.connected_tv));
            btnBase.setVisibility(View.VISIBLE);
            pgsBar.setVisibility(View.VISIBLE);
            pgsBar.setProgress(100);
            MainActivity.isConnecting = false;
            if (listener != null) {
                listener.updateBoost(true, estimatedLoss);
            }
            updateBoostIndicator();
        } else {
            if (MainActivity.isConnecting && buttonPressed) {
                mPushToConnectTv.setBackground( ContextCompat.getDrawable(mActivity, R.drawable.not_connected));
                mPushToConnectTv.setText(mActivity.getString(R.string.not_connected_tv_string));
                mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
                mTurboButton.setImageResource(R.mipmap.atp_power_connected);
                btnBase.setVisibility(View.VISIBLE);
                pgsBar.setVisibility(View.VISIBLE);
                // With the click listener removed, a tap during the attempt does nothing until a
                // path that ends the attempt reinstalls it.
                mTurboButton.setOnClickListener(null);
                mTurboButton.setLongClickable(true);
            } else {
                mPushToConnectTv.setBackground( ContextCompat.getDrawable(mActivity, R.drawable.not_connected));
                mPushToConnectTv.setText(mActivity.getString(R.string.not_connected_tv_string));
                mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
                mTurboButton.setImageResource(R.mipmap.atp_not_connected);
            }
            if (listener != null) {
                listener.updateBoost(false, 0.0f);
            }
        }
        getImprovementGauge();
    }

    @Override
    public void setErrorCode(int code) {this.errorCode = code;}

    @Override
    public void onTunnelConnectionSuccess() {
        // The flags are set before the UI hand-off, so reconnect and the network callback already
        // see a connected tunnel.
        MainActivity.isConnected = true;
        MainActivity.isConnecting = false;
        setErrorCode(Constants.no_error);
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fake progress stops before the ring is filled to 100, or a late tick
                    // would be overwritten.
                    stopProgressTimer();
                    if (listener != null) {
                        listener.updateBoost(true, 0.0f);
                    }
                    setTurboButtonClickOnceListener();
                    // Long press is disabled while connected, so cancelling applies only during an
                    // attempt.
                    mTurboButton.setLongClickable(false);
                    mTurboButton.setImageResource(R.mipmap.atp_power_connected);
                    mPushToConnectTv.setText(mActivity.getString(R.string.connected_tv_string));
                    mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
                    mPushToConnectTv.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.connected_tv));
                    btnBase.setVisibility(View.VISIBLE);
                    pgsBar.setVisibility(View.VISIBLE);
                    pgsBar.setProgress(100);
                    // The latch is reset and the callback armed, so a later network change can
                    // reconnect once if the tunnel drops.
                    onCapabilitiesChanged = false;
                    saveTunnelInfo();
                    registerNetworkCallbacks();
                    updateBoostIndicator();
                    getImprovementGauge();
                }
            });
        }
        if (reconnectingDialog != null && (reconnectingDialog.isShowing())) {
            reconnectingDialog.dismiss();
        }
    }

    @Override
    public void onTunnelConnectionFailed(final int errorCode) {
        // display error message
        // reset button
        MainActivity.isConnected = false;
        MainActivity.isConnecting = false;
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final WeakReference<Context> mContextRef = new WeakReference<Context>(mContext);
                    final WeakReference<Activity> mActivityRef = new WeakReference<Activity>(mActivity);
                    // The local mActivity shadows the field. The work is skipped when the activity
                    // or context is gone, because the views and dialogs need them.
                    FragmentActivity mActivity = (FragmentActivity)mActivityRef.get();
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
                    {
                        if (null==mContextRef.get()) {
                            return;
                        }
                    } else {
                        return;
                    }
                    pgsBar.setVisibility(View.INVISIBLE);
                    btnBase.setVisibility(View.INVISIBLE);
                    canChangeRegion = true;
                    mTurboButton.setLongClickable(true);
                    mTurboButton.setImageResource(R.mipmap.atp_not_connected);
                    mPushToConnectTv.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.not_connected));
                    mPushToConnectTv.setText(mActivity.getString(R.string.not_connected_tv_string));

                    mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
                    // Failure ends the attempt, so the receiver and network callback no longer try
                    // to reconnect.
                    buttonPressed = false;
                    if (reconnectingDialog != null && (reconnectingDialog.isShowing())) {
                        reconnectingDialog.dismiss();
                    }
                    setTurboButtonClickOnceListener();
                    // Math.abs drops the sign, so a code of -6 shows as "(6)". The connect-failed
                    // case is silent after a long-press cancel, and unlisted codes show a fixed
                    // "(8)" unless a long press ended the attempt.
                    switch (errorCode) {
                        case Constants.error_startclient:
                            Utils.showMessageDialog(mContextRef.get(), "Failed to connect to server. (" + Math.abs(errorCode) + ") Please try again");
                            break;

                        case Constants.error_createtunfailed:
                            Utils.showMessageDialog(mContextRef.get(), "Failed to connect to server. (" + Math.abs(errorCode) + ") Please try again");
                            break;

                        case Constants.error_getipfailed:
                            Utils.showMessageDialog(mContextRef.get(), "Failed to connect to server. (" + Math.abs(errorCode) + ") Please try again");
                            break;

                        case Constants.error_connectfailed:
                            if (!retFlag) {
                                Utils.showMessageDialog(mContextRef.get(), "Failed to connect to server. (" + Math.abs(errorCode) + ") Please try again");
                            }
                            break;
                        case Constants.error_invalidserverip:
                            Utils.showMessageDialog(mContextRef.get(), "Failed to connect to server. (" + Math.abs(errorCode) + ") Please try again");
                            break;

                        case Constants.error_initfailed:
                            Utils.showMessageDialog(mContextRef.get(), "Failed to connect to server. (" + Math.abs(errorCode) + ") Please try again");
                            break;

                        default:
                            if (!onLongPress) {
                                Utils.showMessageDialog(mContextRef.get(), "Failed to connect to server. (8) Please try again");
                            }
                            break;
                    }
                    if (listener != null) {
                        // The boost thread is interrupted only when a listener exists. The gauge
                        // thread is stopped below in every case.
                        if (getBoostThread != null) {
                            getBoostThread.interrupt();
                        }
                        listener.updateBoost(false, 0.0f);
                    }
                    terminateGaugeThread();
                }
            });
        }
    }

    @Override
    public void onTunnelConnectionClosed(final int statusCode) {
        try {
            // Both flags are cleared before the UI work, so the network callback armed below may
            // reconnect when buttonPressed is still set.
            MainActivity.isConnected = false;
            MainActivity.isConnecting = false;
            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pgsBar.setVisibility(View.INVISIBLE);
                            btnBase.setVisibility(View.INVISIBLE);
                            canChangeRegion = true;
                            mTurboButton.setImageResource(R.mipmap.atp_not_connected);
                            mPushToConnectTv.setBackground( ContextCompat.getDrawable(mActivity, R.drawable.not_connected));
                            mPushToConnectTv.setText(mActivity.getString(R.string.not_connected_tv_string));
                            mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
                            mTurboButton.setLongClickable(true);
                            onCapabilitiesChanged = false;
                            // Closing ends any automatic reconnect, so the next consent result
                            // shows its toast again.
                            reConnect = false;
                            if (listener != null) {
                                if (getBoostThread != null) {
                                    getBoostThread.interrupt();
                                }
                                listener.updateBoost(false, 0.0f);
                            }
                            terminateGaugeThread();
                            // error_connectionIdle is treated as a failure: the attempt is not
                            // resumed, and the message shows the errorCode field set through
                            // setErrorCode, not statusCode.
                            if (statusCode == Constants.error_connectionIdle) {
                                buttonPressed = false;
                                Utils.showMessageDialog(mContext, "Failed to connect to server. (" + Math.abs(errorCode) + ") Please try again");
                            }
                            // The callback reconnects only while buttonPressed is true, so after
                            // an idle close it stays passive.
                            registerNetworkCallbacks();
                            setTurboButtonClickOnceListener();
                        } catch (Exception e) {
                            Log.e("APSI", e.getMessage());
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("APSI", e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts a looper thread whose first run is after 10 ms, then repeats every 10 s until the
     * thread is interrupted. Each call starts a new thread and replaces the stored reference.
     */
    void updateBoostIndicator() {
        getBoostThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                final Looper boostLooper = Looper.myLooper();
                final Handler handler = new Handler(boostLooper);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Thread.interrupted()) {
                            final float lastSuccess = TunnelService.getEstimatedLoss(10);
                            updateBoostIndicatorUI(lastSuccess);
                            handler.postDelayed(this, 10000);
                        } else {
                            boostLooper.quitSafely();
                        }
                    }
                }, 10);
                Looper.loop();
            }
        });
        getBoostThread.start();
    }

    /**
     * Rounds up to two decimals, so 0.123 becomes "0.13" and then 0.13f. Infinite values are
     * skipped, and format or parse errors are only printed.
     */
    void updateBoostIndicatorUI(float estimatedLoss) {
        try {
            if (!Float.isInfinite(estimatedLoss)) {
                // A fixed '.' separator, so that parseFloat reads the text in every locale.
                DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                df.setRoundingMode(RoundingMode.UP);
                this.estimatedLoss = Float.parseFloat(df.format(estimatedLoss));
                if (MainActivity.isConnected) {
                    // The parameter shadows the field, so the listener gets the unrounded value.
                    // The rounded copy is the one updateUI passes later.
                    listener.updateBoost(true, estimatedLoss);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // show improvement gauge
    private void getImprovementGauge() {
        // While connected, a looper thread reads TunnelService every 10 s, first after 10 ms.
        // While idle, the value saved by saveGaugeValue is shown once, 0 when nothing is saved.
        if (MainActivity.isConnected) {
            gaugeUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    final Handler handler = new Handler(looper);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!Thread.interrupted()) {
                                gaugeEstimatedLoss = TunnelService.getEstimatedGaugeLoss();
                                updateImprovementGauge(gaugeEstimatedLoss);
                                handler.postDelayed(this, 10000);
                            } else {
                                looper.quitSafely();
                            }
                        }
                    }, 10);
                    Looper.loop();
                }
            });
            gaugeUpdateThread.start();
        } else {
            SharedPreferences prefs = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
            gaugeEstimatedLoss = prefs.getFloat(Constants.LAST_SUCCESSFUL_MOVING_AVERAGE, 0.0f);
            updateImprovementGauge(gaugeEstimatedLoss);
        }
    }

    private void updateImprovementGauge(double estimatedLoss) {
        // Drawing is left to Utils, which gets the image view and the activity.
        Utils.showImprovementGauge(estimatedLoss, impGaugeImageView, mActivity);
    }

    // stop gauge thread
    private void terminateGaugeThread() {
        if (gaugeUpdateThread != null) {
            gaugeUpdateThread.interrupt();
        }
        saveGaugeValue();
    }

    private void saveGaugeValue() {
        SharedPreferences prefs = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a float, so the double reading loses precision.
        editor.putFloat(Constants.LAST_SUCCESSFUL_MOVING_AVERAGE, (float)gaugeEstimatedLoss);
        editor.apply();
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The false flag is passed through to TunnelConnection.stop. onStop-style restarts use the
        // no-argument form instead.
        stopConnection(false);
        // The callback holds this fragment; it may have removed itself already.
        try {
            if (networkCallback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onTunnelConnectionRevoked() {
        // The revoke clears the wanted state and locks out new network callbacks until the next
        // tap.
        buttonPressed = false;
        isRevoked = true;
        canChangeRegion = true;
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgsBar.setVisibility(View.INVISIBLE);
                    btnBase.setVisibility(View.INVISIBLE);
                    mTurboButton.setImageResource(R.mipmap.atp_not_connected);
                    mPushToConnectTv.setBackground( ContextCompat.getDrawable(mActivity, R.drawable.not_connected));
                    mPushToConnectTv.setText(mActivity.getString(R.string.not_connected_tv_string));
                    mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
                    if (getBoostThread != null) {
                        getBoostThread.interrupt();
                    }
                    listener.updateBoost(false, 0.0f);
                    setTurboButtonClickOnceListener();
                    terminateGaugeThread();
                }
            });
        }
        // The stop runs on the calling thread after the UI work has been posted.
        tunConnection.stop();
    }

    /**
     * Passes the restart flag through to TunnelConnection unchanged.
     */
    public void stopConnection(boolean shouldRestart) {
        tunConnection.stop(shouldRestart);
    }

    public void stopConnection() {
        // The no-argument form passes true. The Wi-Fi receiver uses it.
        stopConnection(true);
    }

    /**
     * The init call runs on a worker thread through doInBackground. onPreExecute and onPostExecute
     * run on the main thread, so they can touch the views.
     */
    public class TunnelInit extends AsyncTask<Integer, Integer, Integer> {
        String domain = null;
        TunnelConnectedFragment fragment;

        public TunnelInit(String domain, TunnelConnectedFragment fragment) {
            super();
            this.domain = domain;
            this.fragment = fragment;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Blocks the worker until init returns one of the StatusCodes values that
            // onPostExecute switches on.
            return tunConnection.init(domain, 8192, "6", fragment);
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (onLongPress) {
                return;
            }
            // Kept for reconnect(), which does not retry after UNKNOWN_HOST.
            TunnelConnectedFragment.this.status = status;
            switch (status) {
                // The service and the event loop start only when init succeeded.
                case StatusCodes.TUNNEL_CONNECTION_START_SUCCESS:
                    try {
                        // The Intent names TunnelConnection as the service class to start.
                        Intent serviceStarter = new Intent(mContext, TunnelConnection.class);
                        mActivity.startService(serviceStarter);
                        tunConnection.startEventLoop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the service or event loop fails to start, the latch is reset and
                        // buttonPressed stays true, so a later network callback can retry.
                        onCapabilitiesChanged = false;
                        buttonPressed = true;
                    }
                    break;

                case StatusCodes.TUNNEL_CONNECTION_UNKNOWN_HOST:
                    // UNKNOWN_HOST also blocks reconnect, because status now holds it.
                    showAlertDialogNoConnect(status);
                    break;

                case StatusCodes.TUNNEL_CONNECTION_NO_INTERNET:
                    showAlertDialogNoConnect(status);
                    break;

                case StatusCodes.TUNNEL_CONNECTION_START_FAILED:
                    canChangeRegion = true;
                    // The attempt is over: the button is ready for the next tap.
                    buttonPressed = false;
                    MainActivity.isConnecting = false;
                    pgsBar.setVisibility(View.INVISIBLE);
                    btnBase.setVisibility(View.INVISIBLE);
                    mTurboButton.setImageResource(R.mipmap.atp_not_connected);
                    setTurboButtonClickOnceListener();
                    mTurboButton.setLongClickable(true);
                    if (mActivity != null && !mActivity.isFinishing()) {
                        Utils.showMessageDialog(mContext, "Failed to connect to server (1). Please try again");
                    }
                    break;

                // Any unlisted status is reported like START_FAILED.
                default:
                    showAlertDialogNoConnect(StatusCodes.TUNNEL_CONNECTION_START_FAILED);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            // The ring is shown before init starts, while the worker thread runs.
            pgsBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pgsBar.setVisibility(View.VISIBLE);
            btnBase.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locks region changes and marks the tunnel as wanted on the main thread. It seeds the
     * connection with the last saved gauge value, 0 when none is saved, then starts TunnelInit
     * with the domain loaded during the tap.
     */
    public void initialization(){
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonPressed = true;
                    canChangeRegion = false;
                    SharedPreferences prefs = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
                    tunConnection.setGaugeValue(prefs.getFloat(Constants.LAST_SUCCESSFUL_MOVING_AVERAGE, 0.0f));
                    new TunnelInit(domain, fragment).execute(0);
                }
            });
        }
    }

    /**
     * Connected: clears buttonPressed and stops the tunnel on a new thread so the UI is not held
     * up. Not connected with internet: needs a saved region, then asks for VPN consent. No
     * internet: shows the error and arms the network callback.
     */
    public void handleTurboOnClick() {
        isRevoked = false;
        if (MainActivity.isConnected) {
            buttonPressed = false;
            new Thread(new Runnable() {
                public void run(){
                    tunConnection.stop();
                }
            }).start();
        } else {
            if (Utils.isConnectedToInternet(mContext.getApplicationContext())) {
                // A pending long-press cancel blocks the attempt with the same region prompt, and
                // both click paths are restored.
                if (!isRegionPrefSaved() || onLongPress) {
                    showAlertDialogNoAction();

                    setTurboButtonClickOnceListener();
                    mTurboButton.setLongClickable(true);
                } else {

                    mTurboButton.setImageResource(R.mipmap.atp_power_connected);
                    mPushToConnectTv.setText(getString(R.string.not_connected_tv_string));
                    mPushToConnectTv.setTextColor((ContextCompat.getColor(mContext, R.color.colorWhite)));
                    mPushToConnectTv.setBackground( ContextCompat.getDrawable(mContext, R.drawable.not_connected));

                    pgsBar.setVisibility(View.VISIBLE);
                    btnBase.setVisibility(View.VISIBLE);
                    MainActivity.isConnecting = true;
                    // prepare returns null when consent was already granted. The same OK path is
                    // then run directly, with no consent screen.
                    Intent intent = VpnService.prepare(mActivity.getApplicationContext());
                    if (intent != null) {
                        startActivityForResult(intent, requestCode);
                    } else {
                        onActivityResult(0, Activity.RESULT_OK, null);
                    }
                    // The fake progress starts after consent is requested, so it also runs while
                    // the consent screen is open.
                    startProgressTimer();
                }
            } else {
                noInternet();
                // buttonPressed is not set here, so the callback reconnects only if an earlier
                // attempt left it set.
                onCapabilitiesChanged = false;
                registerNetworkCallbacks();
            }
        }
    }

    public void noInternet() {
        showAlertDialogNoConnect(StatusCodes.TUNNEL_CONNECTION_NO_INTERNET);
    }

    /**
     * Any earlier timer is cancelled first. Over 10 s the ring steps by 5 every 500 ms from 10 and
     * stops at 90, reached on the 17th tick (5 + 17×5), so only success fills it to 100.
     */
    private void startProgressTimer() {
        stopProgressTimer();

        progressBarTimer = new CountDownTimer(10000, 500) {
            int startValue = 5;
            @Override
            public void onTick(long l) {
                startValue += 5;
                if (startValue <= 90) {
                    pgsBar.setProgress(startValue);
                }
            }

            @Override
            public void onFinish() {
                // DO NOTHING HERE
            }
        };
        progressBarTimer.start();
    }

    private void stopProgressTimer() {
        if (progressBarTimer != null) {
            progressBarTimer.cancel();
        }
    }

    // Stop and reconnect when the VPN status check reports it down
    private void checkVPNStatus() {
        // The no-argument Handler binds to the calling thread's looper. The screen-on broadcast
        // runs on the main thread, so messages are handled there.
        mVPNStatusCheckerHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                if (inputMessage.what == 0) {
                    // The old tunnel is stopped before reconnect starts a new attempt.
                    tunConnection.stop();
                    reconnect();
                }
            }
        };

        TunnelChecker.checkVPNStatus(mVPNStatusCheckerHandler);
    }

    // show the reconnecting dialog and connect again
    private void reconnect() {
        // Reconnect is skipped when the last init ended with UNKNOWN_HOST, or when the user no
        // longer wants a tunnel.
        if (status != StatusCodes.TUNNEL_CONNECTION_UNKNOWN_HOST && buttonPressed) {
            mActivity.runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    if (reconnectingDialog != null && (reconnectingDialog.isShowing())) {
                        reconnectingDialog.dismiss();
                    }
                    // Both clicks are disabled while the countdown dialog shows. The attempt that
                    // follows reinstalls the click listener when it ends.
                    mTurboButton.setClickable(false);
                    mTurboButton.setLongClickable(false);
                    showAlertDialogReconnecting();
                    // The attempt starts a second later, without holding up the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reConnect = true;
                            handleTurboOnClick();
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Stops the tunnel with false, reinstalls the click listener, resets the UI and stops the fake
     * progress. Any exception is swallowed, and true is returned on every path.
     */
    public boolean cancelTurboOnLongClick() {
        try {
            tunConnection.stop(false);
            setTurboButtonClickOnceListener();
            mTurboButton.setImageResource(R.mipmap.atp_not_connected);
            mPushToConnectTv.setBackground( ContextCompat.getDrawable(mActivity, R.drawable.not_connected));
            mPushToConnectTv.setText(mActivity.getString(R.string.not_connected_tv_string));
            mPushToConnectTv.setTextColor((ContextCompat.getColor(mActivity, R.color.colorWhite)));
            pgsBar.setVisibility(View.INVISIBLE);
            btnBase.setVisibility(View.INVISIBLE);
            MainActivity.isConnecting = false;
            stopProgressTimer();
        } catch (Exception e) {
            // DO NOTHING
        }
        return true;
    }

    /**
     * Builds a new callback unless the tunnel was revoked. It then unregisters the previous one,
     * ignoring the error when it already removed itself, and registers the current one: the
     * default network on API 24 and up, otherwise any network with the INTERNET capability.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void registerNetworkCallbacks() {
        if (!isRevoked) {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                    super.onCapabilitiesChanged(network, capabilities);
                    // Fires once per registration: it needs the latch clear, internet access, a
                    // wanted tunnel, no attempt in progress and no live connection.
                    if (!onCapabilitiesChanged && Utils.isConnectedToInternet(mContext) && buttonPressed && !MainActivity.isConnecting && !MainActivity.isConnected && mActivity != null && !mActivity.isFinishing()) {
                        onCapabilitiesChanged = true;
                        // The callback removes itself before reconnecting, so further capability
                        // changes during the new attempt are ignored.
                        connectivityManager.unregisterNetworkCallback(this);
                        reconnect();
                    }
                }
            };
        }
        try {
            if (networkCallback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        try{
            if(ATPTurboWifiNetworkChangeRecvr!= null){
                // The receiver was registered in onAttach. An unregister failure is only printed.
                mContext.unregisterReceiver(ATPTurboWifiNetworkChangeRecvr);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Runs on a new thread, so the ping does not block the main thread. The client IP is stored
     * empty and the server IP is taken from TunnelConnection.getTunnelIP.
     */
    private void saveTunnelInfo() {
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {

                SharedPreferences prefs = mActivity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(Constants.TUNNEL_CLIENT_IP, "");
                editor.putString(Constants.TUNNEL_SERVER_IP, TunnelConnection.getTunnelIP());
                editor.apply();
                Utils.pingServer(mContext, domain, mActivity);
            }
        }).start();
    }

    /**
     * The click listener removes itself before doing any work, so a quick double tap cannot start
     * two connect attempts. Every path that ends an attempt (success, failure, close, revoke,
     * cancel) has to install it again, or the button stays dead. It also clears onLongPress, which
     * handleTurboOnClick checks, and retFlag, so a new attempt's -3 failure shows its message.
     */
    public void setTurboButtonClickOnceListener() {
        // A new listener replaces any earlier one, so calling this several times still leaves one
        // listener.
        mTurboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTurboButton.setOnClickListener(null);
                onLongPress = false;
                retFlag = false;
                handleTurboOnClick();
            }
        });
    }
}
