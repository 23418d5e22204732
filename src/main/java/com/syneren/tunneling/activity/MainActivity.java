/*
 * Hosts the app's one screen: a toolbar, a navigation drawer and a container whose fragment is
 * swapped by fragment transactions. On first creation it checks the stored country and region
 * against the server list from JSONReader. It resets the selection to defaults when there is no
 * match, then shows the tunnel fragment tagged "Tunnel Connect". Fragments report through
 * updateToolbarHeader, updateToolbar and updateBoost; header state is only stored there and is
 * applied to the views in onPrepareOptionsMenu after invalidateOptionsMenu. Back presses close the
 * drawer, defer to a web view fragment, pop the back stack or ask before quitting. The public
 * static flags isConnected, isConnecting and isProcessingBack can be read and set from other
 * classes.
 */
package com.syneren.tunneling.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.syneren.tunneling.R;
import com.syneren.tunneling.fragments.ATPTurboInfoFragment;
import com.syneren.tunneling.fragments.ContactSupportFragment;
import com.syneren.tunneling.fragments.HyperlinkLoaderFragment;
import com.syneren.tunneling.fragments.PrivacyPolicyFragment;
import com.syneren.tunneling.fragments.ServerSelectionFragment;
import com.syneren.tunneling.fragments.ThirdPartyLicensesFragment;
import com.syneren.tunneling.fragments.TunnelConnectedFragment;
import com.syneren.tunneling.items.Server;
import com.syneren.tunneling.util.Constants;
import com.syneren.tunneling.util.DrawerLocker;
import com.syneren.tunneling.util.JSONReader;
import com.syneren.tunneling.util.Utils;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the listener for the tunnel fragment's toolbar updates, the server list's selection and
 * drawer lock requests; each callback only stores state, edits preferences or changes views.
 */
public class MainActivity extends AppCompatActivity implements TunnelConnectedFragment.ToolbarUpdateListener, ServerSelectionFragment.ServerSelectedListener, DrawerLocker {

    final String LOG_TAG = MainActivity.class.getSimpleName();
    private NavigationView navigationView;
    private FragmentManager mFragManager;
    private DrawerLayout drawerLayout;
    private FrameLayout mContainer;
    /**
     * Set to the apsi_logs_s_blue colour in onCreate and replaced whenever updateToolbar is
     * called.
     */
    private int toolbarColor;
    private TextView navHeaderVersionTv;
    private ImageView closeDrawerIV;
    private AlertDialog.Builder builder;
    private Context mCtx;
    private Toolbar toolbar;
    private LinearLayout boostHeaderLayout;
    private ImageView boostIndicatorIV;
    /**
     * Holds the last About dialog built by showAboutDialog; whether it is showing is saved across
     * recreation, and it is dismissed in onDestroy.
     */
    private AlertDialog aboutDialog;
    /**
     * Header state written by updateToolbarHeader; the toolbar views only change when
     * onPrepareOptionsMenu next reads these fields.
     */
    private boolean headerImageVisibility;
    private boolean boostVisibility;
    private String pageName;
    private TextView pageNameTextView;
    private boolean navigationIconVisibility;
    private LinearLayout navigationIconView, backIconView;
    private ImageView toolbarHeaderLogo;

    // Global flag to know if service is connected or not
    public static boolean isConnected = false, isConnecting = false;

    // Set when the region selection screen is loaded as the first screen
    private static boolean isFreshInstall = false;

    // Global flag to handle back press and dialog disappear for go back event
    public static boolean isProcessingBack = false;

    // Connection state last passed in through updateToolbar
    private boolean mShowConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated with the font scale forced to 1
        // whatever the system text size is.
        adjustFontScale(getResources().getConfiguration());
        setContentView(R.layout.activity_main);

        // The boolean comes from resources, so qualified resource folders can lock some devices to
        // portrait and leave others free to rotate.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Kept for the listeners and the background thread below, which need a context outside the
        // activity's own methods.
        mCtx = this;
        // Utils broadcasts the latency results through this context.
        new Utils(getApplicationContext());
        toolbarHeaderLogo = findViewById(R.id.header_logo);
        boostHeaderLayout = findViewById(R.id.header_boost_linear);
        pageNameTextView = findViewById(R.id.header_text);
        navigationIconView = findViewById(R.id.nav_icon_view);
        backIconView = findViewById(R.id.back_icon_view);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.TextViewStyle);
        toolbar.setTitleTextColor(ContextCompat.getColor(mCtx, R.color.colorBlack));
        toolbarColor = ContextCompat.getColor(mCtx, R.color.apsi_logs_s_blue);

        mFragManager = getSupportFragmentManager();

        setSupportActionBar(toolbar);
        // The built-in title is hidden because the header views show either the logo or the page
        // name instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        mContainer = findViewById(R.id.Container);
        navigationView = findViewById(R.id.navigation_view);

        builder = new AlertDialog.Builder(this);
        boostIndicatorIV = findViewById(R.id.boost_indicator_iv);

        //Emulates the navigation view closing and opening on clicking the navigation item.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.menu_about);

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(mCtx, R.color.colorBlack));
        // With the indicator off the toggle draws no hamburger icon; the drawer is opened by the
        // listener that onPrepareOptionsMenu sets on navigationIconView.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        //Sync the state of the DrawerLayout with the linked navigation view
        actionBarDrawerToggle.syncState();

        // Builds the label from the resource prefix, the version name and, in brackets, the
        // version code; for example name "1.2" and code 12 give the prefix followed by "1.2 (12)
        // Release". A failed package lookup is logged and reported to Crashlytics rather than
        // stopping startup.
        try {
            //For Navigation Drawer
            View headerLayout =  navigationView.getHeaderView(0);
            navHeaderVersionTv = headerLayout.findViewById(R.id.nav_header_version_tv);
            navHeaderVersionTv.setText(getString(R.string.nav_header_app_version) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " ("+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")" + " Release");
            closeDrawerIV = headerLayout.findViewById(R.id.nav_drawer_close_icon);
        }catch (Exception e){
            Log.e("APSI",e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Full-screen flag hides the status bar for the whole activity window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initialiseClickListeners();

        // Deletes the cached privacy policy PDF on every creation, so that document is fetched
        // again when next opened.
        deletePrivacyPolicyFile();

        // Only on first creation; after recreation the fragment manager restores the container's
        // fragment itself, and adding one here would stack a second copy.
        if(savedInstanceState == null){

            SharedPreferences sp = getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
            // The " - " default marks that no country has been stored yet.
            String selectedCountry = sp.getString(Constants.SELECTED_COUNTRY_KEY, " - ");
            String selectedRegion = sp.getString(Constants.SELECTED_REGION_KEY, "");
            // Every branch ends in loadTunnelConnectedFragment. Nothing stored writes the
            // defaults. A stored country that is in the server map with a server whose display
            // region equals the stored region is kept as is. Any other stored pair is removed and
            // replaced by the defaults.
            if(selectedCountry.equals(" - ")){
                setDefaultServer(sp);
                loadTunnelConnectedFragment();
            }else{
                boolean isMatchfound = false;
                LinkedHashMap<String, List<Server>> serversByCountry = JSONReader.getServers(MainActivity.this);
                if(serversByCountry.containsKey(selectedCountry)){
                    List<Server> serverList = serversByCountry.get(selectedCountry);
                    for(Server server : serverList){
                        if(server.getDisplayRegion().equals(selectedRegion)){
                            isMatchfound = true;
                            loadTunnelConnectedFragment();
                            break;
                        }
                    }
                    if (!isMatchfound) {
                        // Delete stored server details and set default server
                        deleteSelectedServerDetails(sp);
                        setDefaultServer(sp);
                        loadTunnelConnectedFragment();
                    }

                }else{
                    // Delete stored server details and set default server
                    deleteSelectedServerDetails(sp);
                    setDefaultServer(sp);
                    loadTunnelConnectedFragment();
                }
            }
        }

    }

    /**
     * Each removal is its own synchronous commit; the domain key is left here, but
     * setDefaultServer, which always follows in onCreate, overwrites it.
     */
    private void deleteSelectedServerDetails(SharedPreferences sp) {
        sp.edit().remove(Constants.SELECTED_COUNTRY_KEY).commit();
        sp.edit().remove(Constants.SELECTED_REGION_KEY).commit();
    }

    /**
     * commit writes synchronously, so the defaults are stored before loadTunnelConnectedFragment
     * commits its transaction.
     */
    private void setDefaultServer(SharedPreferences sp) {
        sp.edit().putString(Constants.SELECTED_COUNTRY_KEY, Constants.DEFAULT_VALUE_COUNTRY).commit();
        sp.edit().putString(Constants.SELECTED_REGION_KEY, Constants.DEFAULT_VALUE_REGION).commit();
        sp.edit().putString(Constants.SELECTED_DOMAIN_KEY, "us-west-1.tunnel-service.example").commit();
    }

    /**
     * Runs the file check on a new thread so disk access stays off the main thread; the thread
     * captures mCtx.
     */
    private void deletePrivacyPolicyFile() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The child path resolves under the app's internal files directory even
                        // with its leading slash.
                        File fileReference = new File(mCtx.getFilesDir(),
                                "/pp_pdf/" + "privacypolicy.pdf");
                        if(fileReference.exists()){
                            fileReference.delete();
                        }
                    } catch (Exception e) {
                        // Failures are only printed; startup carries on either way.
                        e.printStackTrace();
                    }
                }
            }).start();
    }

    /**
     * Must run after onCreate has looked up closeDrawerIV, which is used at the end of this
     * method.
     */
    private void initialiseClickListeners() {

        // Applying Divider to the items in drawerView
        NavigationMenuView menuView = (NavigationMenuView) navigationView.getChildAt(0);
        menuView.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));

        //implementing Navigation Drawer click event
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                // The drawer closes before any item action. Each case returns false, so
                // NavigationView does not mark the tapped item as checked.
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()){
                    case R.id.menu_go_privacypolicy: {
                        // Privacy policy and licenses open only with a network connection;
                        // otherwise a message dialog is shown and no fragment changes.
                        if(Utils.isConnectedToInternet(mCtx)){
                            PrivacyPolicyFragment ppFrag = new PrivacyPolicyFragment();
                            loadFrag(ppFrag, getString(R.string.menu_privacy_policy), mFragManager);
                        }else {
                            Utils.showMessageDialog(mCtx, getString(R.string.noInternetMessage));
                        }
                        return false;
                    }
                    case R.id.menu_go_about:{
                        showAboutDialog();
                        return false;
                    }
                    case R.id.menu_go_contactsupport: {
                            ContactSupportFragment contactSupportFragment = new ContactSupportFragment();
                            loadFrag(contactSupportFragment, getString(R.string.menu_contact_support), mFragManager);
                        return false;
                    }
                    case R.id.menu_go_region:{

                        // Same tag that loadTunnelConnectedFragment gives the tunnel fragment, so
                        // this finds it only if it is still held by the manager.
                        Fragment fragment = mFragManager.findFragmentByTag("Tunnel Connect");
                        SharedPreferences sp = getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
                        // With a null default, the third condition below holds only when no
                        // country key is stored at all.
                        String selectedCountry = sp.getString(Constants.SELECTED_COUNTRY_KEY, null);

                        // Region can be changed:
                        // 1) if the tunnel connected fragment allows a region change
                        // 2) if the tunnel is neither connected nor connecting
                        // 3) if none of the servers are selected
                        if((fragment != null && ((TunnelConnectedFragment) fragment).canChangeRegion) || (!isConnected && !isConnecting) || selectedCountry == null){
                            // Example: connected, the fragment reports canChangeRegion false and a
                            // country is stored, so all three conditions fail and
                            // alertCantChangeRegion is shown instead.
                            ServerSelectionFragment regionSelectionFragment = new ServerSelectionFragment();
                            loadFrag(regionSelectionFragment, getString(R.string.region_selection_frag), mFragManager);
                        }else{
                            Utils.showMessageDialog(mCtx, getString(R.string.alertCantChangeRegion));
                        }
                        return  false;
                    }
                    case R.id.menu_licenses:{
                        if(Utils.isConnectedToInternet(mCtx)){
                            ThirdPartyLicensesFragment thirdPartyLicensesFragment = new ThirdPartyLicensesFragment();
                            loadFrag(thirdPartyLicensesFragment, getString(R.string.menu_licenses), mFragManager);
                        }else {
                            Utils.showMessageDialog(mCtx, getString(R.string.noInternetMessage));
                        }
                        return false;
                    }
                    case R.id.menu_atp_info:{
                        ATPTurboInfoFragment atpTurboInfoFragment = new ATPTurboInfoFragment();
                        loadFrag(atpTurboInfoFragment, getString(R.string.menu_atp_info), mFragManager);
                        return false;
                    }
                }
                return false;
            }
        });


        closeDrawerIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Replaces the container's content without adding to the back stack, so back on this screen
     * reaches the quit dialog rather than an empty container.
     */
    private void loadTunnelConnectedFragment() {
        try {
            FragmentTransaction transaction = mFragManager.beginTransaction();
            transaction.replace(R.id.Container, new TunnelConnectedFragment(), "Tunnel Connect");
            transaction.commit();
        } catch (Exception e) {
            Log.e("APSI",e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    private void loadRegionSelectionFragment() {
        try {
            isFreshInstall = true;
            FragmentTransaction transaction = mFragManager.beginTransaction();
            transaction.replace(R.id.Container, new ServerSelectionFragment(), "Region Selection");
            transaction.commit();
        } catch (Exception e) {
            Log.e("APSI",e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Uses name as both the fragment tag and the back stack name. If an entry with that name
     * exists, popBackStackImmediate pops down to it, keeps it and returns true, so f1 is dropped.
     * For example, with Contact Support then Privacy Policy open, opening Contact Support again
     * pops Privacy Policy instead of pushing a third entry.
     */
    private void loadFrag(Fragment f1, String name, FragmentManager fm) {
        try{
            FragmentTransaction ft = fm.beginTransaction();
            if (!mFragManager.popBackStackImmediate(name, 0)) {
                ft.replace(R.id.Container, f1, name);
                ft.addToBackStack(name);
                ft.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("APSI",e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Only stores the values; invalidateOptionsMenu makes the framework call onPrepareOptionsMenu
     * again, which applies them to the views.
     */
    @Override
    public void updateToolbarHeader(boolean headerImageVisibility, boolean boostVisibility, String pageName, boolean navigationIconVisibility){
        this.headerImageVisibility = headerImageVisibility;
        this.boostVisibility = boostVisibility;
        this.pageName = pageName;
        this.navigationIconVisibility = navigationIconVisibility;
        invalidateOptionsMenu();
    }

    // Update the boost indicator from the reported loss value
    @Override
    public void updateBoost(final boolean status, final float loss) {
        // We are making changes to UI thread, so we need to run this method on main UI thread
        runOnUiThread(new Runnable() {
            // Bands are checked in ascending order of the Constants start ranges, so a loss below
            // the strength 2 start gives strength1, and each higher band gives the next image up
            // to strength4.
            @Override
            public void run() {
                // if status is true, means tunnel is connected to server and packets loss is available
                // if loss is 0 then we know that tunnel is disconnected
                if (!status || (loss == 0)) {
                    boostIndicatorIV.setImageResource(R.mipmap.boost_strength_disconnected);
                } else if (loss < Constants.SIGNAL_STRENGTH2_START_RANGE) {
                    boostIndicatorIV.setImageResource(R.mipmap.boost_strength1);
                } else if (loss < Constants.SIGNAL_STRENGTH3_START_RANGE) {
                    boostIndicatorIV.setImageResource(R.mipmap.boost_strength2);
                } else if (loss < Constants.SIGNAL_STRENGTH4_START_RANGE) {
                    boostIndicatorIV.setImageResource(R.mipmap.boost_strength3);
                } else {
                    boostIndicatorIV.setImageResource(R.mipmap.boost_strength4);
                }
            }
        });
    }

    /**
     * Stores the connection state and colour, then refreshes the menu so onPrepareOptionsMenu runs
     * again.
     */
    @Override
    public void updateToolbar(boolean mShowConnected, int toolbarColor) {
        this.mShowConnected = mShowConnected;
        this.toolbarColor = toolbarColor;
        invalidateOptionsMenu();
    }

    /**
     * Returning true makes the menu displayable, which is what gets onPrepareOptionsMenu called;
     * no menu items are inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Guards the calls that can arrive before onCreate has set the toolbar. Exactly one of the
        // drawer icon and back icon is shown, and exactly one of the logo and page name. The click
        // listeners are set again on each call.
        if (null != toolbar) {
            if (boostVisibility) {
                boostHeaderLayout.setVisibility(View.VISIBLE);
            } else {
                boostHeaderLayout.setVisibility(View.GONE);
            }

            if (navigationIconVisibility) {
                navigationIconView.setVisibility(View.VISIBLE);
                backIconView.setVisibility(View.GONE);

                // Setting click listener for drawer open
                navigationIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                });
            } else {
                navigationIconView.setVisibility(View.GONE);
                backIconView.setVisibility(View.VISIBLE);

                // Setting click listener for back navigation
                backIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isProcessingBack is true while the quit dialog is showing, so taps on
                        // the back icon are ignored until it is dismissed.
                        if(!isProcessingBack){
                            onBackPressed();
                        }
                    }
                });
            }

            if (headerImageVisibility) {
                toolbarHeaderLogo.setVisibility(View.VISIBLE);
                pageNameTextView.setVisibility(View.GONE);
            } else {
                toolbarHeaderLogo.setVisibility(View.GONE);
                pageNameTextView.setVisibility(View.VISIBLE);
                pageNameTextView.setText(pageName);
            }
        }
        return true;
    }

    /**
     * Builds a fresh dialog on each call and stores it in aboutDialog before it is shown, so the
     * close button dismisses that same dialog. The version fields come from the package info, and
     * two fixed strings fill the client and server fields.
     */
    private void showAboutDialog() {
        try {
            ViewGroup alertView = findViewById(android.R.id.content);
            View aboutView = LayoutInflater.from(this).inflate(R.layout.about, alertView, false);

            String appName = getResources().getString(R.string.app_name);
            ((TextView) aboutView.findViewById(R.id.app_name_value)).setText(appName);
            ((TextView) aboutView.findViewById(R.id.app_version_value)).setText("" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            ((TextView) aboutView.findViewById(R.id.build_version_value)).setText("" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            ((TextView) aboutView.findViewById(R.id.client_version_value)).setText("86b911b");
            ((TextView) aboutView.findViewById(R.id.server_version_value)).setText("619c208");
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setView(aboutView);
            LinearLayout aboutCloseBtnView = aboutView.findViewById(R.id.about_close_button_view);
            aboutCloseBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aboutDialog.dismiss();
                }
            });
            aboutDialog = builder.create();
            // A transparent window background lets the inflated layout's own shape and colour show
            // instead of the default dialog frame.
            aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            aboutDialog.show();
        }catch (Exception e){
            e.printStackTrace();
            Log.e("APSI",e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A dialog that was never built counts as not showing.
        outState.putBoolean("isAboutDialogShowing", aboutDialog != null ? aboutDialog.isShowing() : false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the About dialog after recreation if it was open when the state was saved.
        if (savedInstanceState.getBoolean("isAboutDialogShowing")) {
            showAboutDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with this activity; onSaveInstanceState kept whether it showed.
        if (aboutDialog != null) {
            aboutDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Order matters: an open drawer takes the press first, then the fresh-install case, then
        // back stack handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if(isFreshInstall){
            // On a fresh install, go to the home screen instead of the default back navigation
            isFreshInstall = false;
            moveBackToHome();
        }else{

            FragmentManager fm = mFragManager;
            // An empty back stack means the screen set by loadTunnelConnectedFragment, which was
            // added without a back stack entry, is showing, so back asks to quit.
            if (fm == null || fm.getBackStackEntryCount() <= 0) {
                loadQuitWindow();
            } else if (fm != null && fm.getBackStackEntryCount() >= 1) {
                // The top entry's name equals the fragment's tag, because loadFrag uses the same
                // string for both.
                String mBackStackFragTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

                Fragment currentCheckFrag = fm.findFragmentByTag(mBackStackFragTag);
                // If current fragment is an instance of HyperlinkLoaderFragment and it is webview, we handle webview back navigation
                if (currentCheckFrag instanceof HyperlinkLoaderFragment && ((HyperlinkLoaderFragment) currentCheckFrag).onBackPressed()) {
                    return;
                } else if (currentCheckFrag instanceof TunnelConnectedFragment) {
                    loadQuitWindow();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }



    }

    /**
     * The message depends on isConnected at build time. Yes stops a connected or connecting tunnel
     * through the fragment tagged "Tunnel Connect", then finishes the activity.
     */
    private void loadQuitWindow() {
        // This blocks the toolbar back icon set up in onPrepareOptionsMenu while the dialog is up.
        // The dialog's dismiss listener clears it.
        isProcessingBack = true;
        String msg = getString(R.string.exit_msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.app_name));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(isConnected ? getString(R.string.exit_msg_turbo_connected) : msg);
        builder.setPositiveButton(getString(R.string.yes_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On press of yes button, stop connection if already connected or is connecting
                if(isConnected || isConnecting){
                    Fragment tunnelConnectedFragment = mFragManager.findFragmentByTag("Tunnel Connect");
                    if(tunnelConnectedFragment != null){
                        ((TunnelConnectedFragment)tunnelConnectedFragment).stopConnection();
                    }
                }
                finish();
            }
        });


        builder.setNegativeButton(getString(R.string.no_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dismiss listener runs for the No button, for cancel and for dismissal after Yes, so
        // the flag is cleared on every exit path.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isProcessingBack = false;
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        // Showing a dialog for an activity that is finishing can fail because its window is going
        // away.
        if (!isFinishing()) {
            alertDialog.show();
        }

    }


    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        return super.onNavigateUpFromChild(child);
    }

    @Override
    public void onServerSelected(String country, String region, String domain) {
        // apply updates the in-memory preferences at once and writes the disk in the background,
        // so later reads see the new country, region and domain.
        SharedPreferences.Editor editor = getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(Constants.SELECTED_COUNTRY_KEY, country);
        editor.putString(Constants.SELECTED_REGION_KEY, region);
        editor.putString(Constants.SELECTED_DOMAIN_KEY, domain);
        editor.apply();

        // Post a delay so that back navigation will happen after saving the selection
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        },50);
    }

    /**
     * Locks or unlocks the navigation drawer.
     */
    @Override
    public void setDrawerEnabled(boolean enabled) {
        // false locks the drawer closed, so user swipes cannot open it.
        int lockMode = enabled ?
                DrawerLayout.LOCK_MODE_UNLOCKED :
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void adjustFontScale(Configuration configuration) {
        // Forcing fontScale to 1 and setting scaledDensity to density makes sp units equal dp
        // units. For example, with density 2.0 and a system font scale of 1.3, text uses 2.0
        // pixels per sp instead of 2.6.
        configuration.fontScale = 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Goes through loadFrag, so the tunnel fragment is pushed under the tunnel_connected_frag
     * name, or the stack pops back to an existing entry with that name.
     */
    private void moveBackToHome() {
        loadFrag(new TunnelConnectedFragment(), getString(R.string.tunnel_connected_frag), mFragManager);
    }
}
