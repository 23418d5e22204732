/*
 * Builds the country-grouped server list for an expandable list and marks the server saved in
 * shared preferences as selected. getData loads the groups from JSONReader.getServers, then scans
 * for the first server whose country and display region match the saved values, flags it and
 * stores its group index in a static field that getGroupToBeExpanded reads, so getData must run
 * first. If nothing matches, that field keeps its earlier value, -1 before any match.
 */
package com.syneren.tunneling.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.syneren.tunneling.items.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ExpandableListDataPump {

    private static int groupToBeExpanded = -1;

    public static LinkedHashMap<String, List<Server>> getData(FragmentActivity activity) {
        LinkedHashMap<String, List<Server>> expandableListDetail = new LinkedHashMap<>();
        // This returns {"country" : [ {"region", "domain"} ] .. }
        boolean isFound = false;
        expandableListDetail.putAll(JSONReader.getServers(activity));
        SharedPreferences prefs = activity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
        // Empty-string defaults mean no server matches until a selection has been saved.
        String currentCountry = prefs.getString(Constants.SELECTED_COUNTRY_KEY, "");
        String currentRegion = prefs.getString(Constants.SELECTED_REGION_KEY, "");
        // Loop on resulted hashmap from JSONReader, {"country" : [ {"region", "domain"} ] .. }
        Set<String> keys = expandableListDetail.keySet();
        for (String key : keys) {
            List<Server> servers = expandableListDetail.get(key); // get list of servers
            for (Server server : servers) {
                if (server.getCountry().equals(currentCountry) && server.getDisplayRegion().equals(currentRegion)) {
                    server.setSelected(true); // set selected to true
                    // Position of the country in insertion order, e.g. the third country read from
                    // the file gives 2; the key set is copied to a list because a Set has no
                    // index.
                    groupToBeExpanded = new ArrayList<>(keys).indexOf(key);
                    isFound = true;
                    // Only the first match is marked; isFound makes the outer loop stop as well.
                    break;
                }
            }
            if (isFound) {
                break;
            }
        }
        return expandableListDetail;
    }

    public static int getGroupToBeExpanded() {
        return groupToBeExpanded;
    }

}
