/*
 * Reads the bundled servers.json asset, whose "servers" array holds objects with country, region,
 * region_display_name and domain, into Server objects. getServers returns them grouped by country
 * in file order; getOldServers returns a flat list cached in the public static serversList, so
 * only its first non-empty parse reads the asset. Both print a JSONException and return what was
 * collected before it.
 */
package com.syneren.tunneling.util;

import android.app.Activity;

import com.syneren.tunneling.items.Server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONReader {

    /**
     * Cache for getOldServers; it is public and mutable, and an empty list makes the next call
     * parse the asset again.
     */
    public static ArrayList<Server> serversList = new ArrayList<Server>();

    private static String loadJSONFromAsset(Activity activity, String assetName) {
        String json = null;
        try {

            InputStream is = activity.getAssets().open(assetName);

            // The buffer is sized from available() and filled by a single read, so the whole asset
            // is taken in one pass.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            // Decoded as UTF-8 so non-ASCII country or region names come through intact.
            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            // Any I/O failure returns null rather than a partial string.
            return null;
        }
        return json;
    }

    public static ArrayList<Server> getOldServers(Activity activity) {
        // A non-empty cache skips parsing; the null check guards against the public field having
        // been set to null.
        if (serversList != null && serversList.size() > 0) {
            return serversList;
        }
        try {
            JSONObject obj = new JSONObject(loadJSONFromAsset(activity, "servers.json"));
            JSONArray groupList = obj.getJSONArray("servers");
            // Replaced before the loop, so after a JSONException midway it holds the servers read
            // up to that point, and later calls return that non-empty list as cached.
            serversList = new ArrayList<>();
            HashMap<String, List<Server>> groupedByCountry = new HashMap<>();
            for (int indx = 0; indx < groupList.length(); indx++) {
                JSONObject temp = groupList.getJSONObject(indx);
                Server server = new Server();
                server.setCountry(temp.getString("country"));
                server.setDisplayRegion(temp.getString("region_display_name"));
                server.setRegion(temp.getString("region"));
                server.setDomain(temp.getString("domain"));
                serversList.add(server);
                if (groupedByCountry.containsKey(temp.getString("country"))) {
                    List<Server> serversInGroup = groupedByCountry.get(temp.getString("country"));
                    serversInGroup.add(server);
                    groupedByCountry.put(temp.getString("country"), serversInGroup);
                } else {
                    List<Server> serversInGroup = new ArrayList<>();
                    serversInGroup.add(server);
                    groupedByCountry.put(temp.getString("country"), serversInGroup);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return serversList;
    }

    public static LinkedHashMap<String, List<Server>> getServers(Activity activity) {
        // LinkedHashMap keeps countries in first-appearance order, which ExpandableListDataPump
        // relies on when turning a key into a group index.
        LinkedHashMap<String, List<Server>> groupedByCountry = new LinkedHashMap<>();
        try {
            JSONObject obj = new JSONObject(loadJSONFromAsset(activity, "servers.json"));
            JSONArray groupList = obj.getJSONArray("servers");
            // e.g. entries for countries A, B, A yield {A: [first, third], B: [second]}, with
            // servers inside a country kept in file order.
            for (int indx = 0; indx < groupList.length(); indx++) {
                JSONObject temp = groupList.getJSONObject(indx);
                Server server = new Server();
                server.setCountry(temp.getString("country"));
                server.setRegion(temp.getString("region"));
                server.setDisplayRegion(temp.getString("region_display_name"));
                server.setDomain(temp.getString("domain"));
                // Country already exists in groupedByCountry
                if (groupedByCountry.containsKey(temp.getString("country"))) {
                    // The list is changed in place; putting it back stores the same reference and
                    // leaves the key order unchanged.
                    List<Server> serversInGroup = groupedByCountry.get(temp.getString("country"));
                    serversInGroup.add(server);
                    groupedByCountry.put(temp.getString("country"), serversInGroup);
                } else {
                    List<Server> serversInGroup = new ArrayList<>();
                    serversInGroup.add(server);
                    groupedByCountry.put(temp.getString("country"), serversInGroup);
                }
            }
        } catch (JSONException ex) {
            // Servers parsed before a malformed entry stay in the returned map.
            ex.printStackTrace();
        }
        return groupedByCountry;
    }
}
