package com.syneren.tunneling;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.syneren.tunneling.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallStoresDefaultServerAndHomeShowsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("tunnel_pref", Context.MODE_PRIVATE);
        assertEquals("North America", prefs.getString("selected_country_pref_key", null));
        assertEquals("West", prefs.getString("selected_region_pref_key", null));
        assertEquals("us-west-1.tunnel-service.example", prefs.getString("selected_domain_pref_key", null));
        assertEquals("North America - West", ((TextView) activity.findViewById(R.id.home_screen_automatic_tv)).getText().toString());
    }
}
