/*
 * Robolectric tests for choosing a region. They drive MainActivity through TestApp helpers and
 * read the server list's rows after forcing a layout. The checks cover the stored preferences, the
 * home card text, surviving a simulated restart, and the block on changing region during a
 * connection attempt. They also cover how ExpandableListDataPump groups servers by country, how
 * Utils formats a post date, and which image the gauge and boost indicators pick at each band
 * edge.
 */
package com.syneren.tunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syneren.tunneling.activity.MainActivity;
import com.syneren.tunneling.fragments.ServerSelectionFragment;
import com.syneren.tunneling.items.Server;
import com.syneren.tunneling.util.ExpandableListDataPump;
import com.syneren.tunneling.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** JOBS 4 and 13: choosing a region, the server list and the helpers it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    @Before
    public void setUp() {
        // Each test begins from a fresh TestApp process, so preferences written by one test do not
        // leak into the next.
        TestApp.newProcess();
    }

    /** The server list's row showing this text. */
    private static View row(MainActivity activity, String text) {
        // Without an exact measure and layout, the RecyclerView creates no child rows, and
        // getChildCount would be 0.
        RecyclerView list = activity.findViewById(R.id.files_auto_download_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Only rows that fit in the 2000-pixel height are created, so a row further down would not
        // be found.
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the row's full text exactly, in the "Country - region code" form, for
            // example "Europe - eu-west-1".
            if (((TextView) row.findViewById(R.id.server_country_name)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean checked(View row) {
        // A row counts as chosen when its checkbox image is visible, not by any checked state.
        return row.findViewById(R.id.server_list_checkbox).getVisibility() == View.VISIBLE;
    }

    private static boolean listShown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.Container) instanceof ServerSelectionFragment;
    }

    @Test
    public void chosenRegionIsStoredShownAtHomeAndKeptAcrossARestart() {
        MainActivity activity = TestApp.launch().get();
        TestApp.drawerItem(activity, R.id.menu_go_region);
        assertTrue(listShown(activity));
        assertEquals("Region Selection", TestApp.text(activity, R.id.header_text));
        // With nothing stored yet, us-west-1 is the checked default, shown with the average signal
        // icon.
        View west = row(activity, "North America - us-west-1");
        assertTrue(checked(west));
        assertFalse(checked(row(activity, "Europe - eu-west-1")));
        assertEquals(R.mipmap.ic_sig_strength_avg, shadowOf(((ImageView) west.findViewById(R.id.server_signal_strength)).getDrawable()).getCreatedFromResId());

        row(activity, "Asia Pacific - ap-northeast-1").performClick();
        // Tapping a row leaves the list on its own. The home card then uses the display region
        // "Tokyo" rather than the row's code, and all three keys are stored.
        TestApp.waitFor("home", () -> !listShown(activity));
        assertEquals("Asia Pacific - Tokyo", TestApp.text(activity, R.id.home_screen_automatic_tv));
        assertEquals("Asia Pacific", TestApp.prefs().getString("selected_country_pref_key", null));
        assertEquals("Tokyo", TestApp.prefs().getString("selected_region_pref_key", null));
        assertEquals("ap-northeast-1.tunnel-service.example", TestApp.prefs().getString("selected_domain_pref_key", null));

        // After a restart the choice stays, and the list reached from the home card checks it.
        TestApp.newProcess();
        MainActivity restarted = TestApp.launch().get();
        assertEquals("Asia Pacific - Tokyo", TestApp.text(restarted, R.id.home_screen_automatic_tv));
        restarted.findViewById(R.id.region_view).performClick();
        TestApp.idle();
        assertTrue(listShown(restarted));
        assertTrue(checked(row(restarted, "Asia Pacific - ap-northeast-1")));
        assertFalse(checked(row(restarted, "North America - us-west-1")));
    }

    @Test
    public void regionCantChangeWhileConnecting() {
        TestApp.validatedNetwork();
        TestApp.vpnConsentGiven();
        MainActivity activity = TestApp.launch().get();
        // A server that resolves, so that the attempt is still going on during the checks.
        TestApp.prefs().edit().putString("selected_domain_pref_key", "::1").commit();
        activity.findViewById(R.id.btn_home_screen_turbo).performClick();
        TestApp.idle();
        // The static flag shows that the attempt started and is still in progress when the drawer
        // item is tapped.
        assertTrue(MainActivity.isConnecting);

        TestApp.drawerItem(activity, R.id.menu_go_region);
        // The list is refused, and a dialog explains why.
        assertFalse(listShown(activity));
        assertEquals("The region can't be changed while the tunnel is connected or connecting.", TestApp.latestDialogMessage());
        activity.findViewById(R.id.btn_home_screen_turbo).performLongClick();
    }

    @Test
    public void dataPumpGroupsServersByCountryAndMarksTheStoredOne() {
        MainActivity activity = TestApp.launch().get();
        // Written after launch, so getData must read the preferences when it is called, not when
        // the activity starts.
        TestApp.prefs().edit().putString("selected_country_pref_key", "Europe").putString("selected_region_pref_key", "Dublin").commit();

        LinkedHashMap<String, List<Server>> groups = ExpandableListDataPump.getData(activity);
        // Groups keep the order of servers.json because the map is a LinkedHashMap.
        assertEquals(List.of("North America", "Europe", "Asia Pacific"), new ArrayList<>(groups.keySet()));
        // Europe is at index 1 in that key order, so its group is the one to expand.
        assertEquals(1, ExpandableListDataPump.getGroupToBeExpanded());
        List<Server> europe = groups.get("Europe");
        assertEquals("Frankfurt", europe.get(0).getDisplayRegion());
        assertFalse(europe.get(0).isSelected());
        // Within Europe, Frankfurt comes first and Dublin second. Only Dublin matches the stored
        // pair.
        assertTrue(europe.get(1).isSelected());
        assertEquals("eu-west-1.tunnel-service.example", europe.get(1).getDomain());
        for (Server server : groups.get("North America")) {
            assertFalse(server.isSelected());
        }
    }

    @Test
    public void postDateIsFormattedAndBadInputGivesEmpty() {
        // An ISO date-time gives a long English date. Input in another format, or null, gives an
        // empty string instead of an exception.
        assertEquals("Sunday May 17, 2020", Utils.getPostDate("2020-05-17T10:30:00"));
        assertEquals("", Utils.getPostDate("17 May 2020"));
        assertEquals("", Utils.getPostDate(null));
    }

    @Test
    public void gaugeAndBoostPickTheirImageAtEachBandEdge() {
        MainActivity activity = TestApp.launch().get();
        ImageView gauge = activity.findViewById(R.id.imp_gauge_img_id);
        // Each pair of losses sits on either side of a band edge. The upper edges 0.005, 0.0075
        // and 0.01 stay in the lower band, and 0.0051, 0.0076 and 0.0101 move up one gauge. A
        // negative loss falls back to gauge 0.
        double[] losses = {0, 0.005, 0.0051, 0.0075, 0.0076, 0.01, 0.0101, -0.1};
        int[] gauges = {R.mipmap.improvement_gauge_0, R.mipmap.improvement_gauge_1, R.mipmap.improvement_gauge_2,
                R.mipmap.improvement_gauge_2, R.mipmap.improvement_gauge_3, R.mipmap.improvement_gauge_3,
                R.mipmap.improvement_gauge_4, R.mipmap.improvement_gauge_0};
        for (int i = 0; i < losses.length; i++) {
            Utils.showImprovementGauge(losses[i], gauge, activity);
            assertEquals("gauge for " + losses[i], gauges[i], shadowOf(gauge.getDrawable()).getCreatedFromResId());
        }

        ImageView boost = activity.findViewById(R.id.boost_indicator_iv);
        // Lower edges are inclusive: 0.49 shows strength 1, 0.5 shows 2, 0.75 shows 3 and only 1.0
        // shows 4. When connected, 0 shows the disconnected image, as does any value while
        // disconnected.
        float[] boosts = {0.3f, 0, 0.49f, 0.5f, 0.74f, 0.75f, 0.99f, 1f};
        int[] images = {R.mipmap.boost_strength_disconnected, R.mipmap.boost_strength_disconnected,
                R.mipmap.boost_strength1, R.mipmap.boost_strength2, R.mipmap.boost_strength2,
                R.mipmap.boost_strength3, R.mipmap.boost_strength3, R.mipmap.boost_strength4};
        for (int i = 0; i < boosts.length; i++) {
            // The first one is a loss reported while not connected.
            activity.updateBoost(i > 0, boosts[i]);
            assertEquals("boost for " + boosts[i], images[i], shadowOf(boost.getDrawable()).getCreatedFromResId());
        }
    }
}
