/*
 * Checks what MainActivity does on its first start. With empty settings it stores a default
 * country, region and domain, and it shows them on home along with the drawer header's version and
 * the disconnected boost image. A stored country, or a known country's region, that the app
 * doesn't list is replaced by that default on the next launch, while a known pair is kept as it
 * is.
 */
package com.syneren.tunneling;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.syneren.tunneling.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JOBS 1: start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Robolectric gives each test fresh settings but keeps static fields, so the app's static
        // flags and server list are cleared before every test.
        TestApp.newProcess();
    }

    @Test
    public void freshInstallStoresDefaultServerAndOpensHome() {
        MainActivity activity = TestApp.launch().get();

        assertEquals("North America", TestApp.prefs().getString("selected_country_pref_key", null));
        assertEquals("West", TestApp.prefs().getString("selected_region_pref_key", null));
        assertEquals("us-west-1.tunnel-service.example", TestApp.prefs().getString("selected_domain_pref_key", null));
        // Home shows the country and the region joined by " - ".
        assertEquals("North America - West", TestApp.text(activity, R.id.home_screen_automatic_tv));

        View header = ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(0);
        assertEquals("Version 1.0 (1) Release",
                ((TextView) header.findViewById(R.id.nav_header_version_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_icon_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_boost_linear).getVisibility());
        assertEquals(R.mipmap.boost_strength_disconnected,
                TestApp.image(activity, R.id.boost_indicator_iv));
    }

    @Test
    public void storedServerThatServersJsonNoLongerHasIsResetToDefault() {
        // commit() writes the pair before the launch below reads it.
        TestApp.prefs().edit().putString("selected_country_pref_key", "Atlantis")
                .putString("selected_region_pref_key", "Central").commit();
        MainActivity activity = TestApp.launch().get();
        assertEquals("North America - West", TestApp.text(activity, R.id.home_screen_automatic_tv));

        // A known country with a display region it no longer has is reset too.
        TestApp.prefs().edit().putString("selected_country_pref_key", "Europe")
                .putString("selected_region_pref_key", "Atlantis").commit();
        // Each launch builds a new activity, but the settings stay, so only the pair written just
        // before the launch decides what it shows.
        activity = TestApp.launch().get();
        assertEquals("North America - West", TestApp.text(activity, R.id.home_screen_automatic_tv));

        TestApp.prefs().edit().putString("selected_country_pref_key", "Europe")
                .putString("selected_region_pref_key", "Dublin").commit();
        activity = TestApp.launch().get();
        // A pair the app knows is kept and shown as stored, not reset.
        assertEquals("Europe - Dublin", TestApp.text(activity, R.id.home_screen_automatic_tv));
    }
}
